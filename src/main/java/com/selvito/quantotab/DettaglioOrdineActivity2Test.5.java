package com.selvito.quantotab;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity showing the detail of a production order: attachments, instructions, machine phases and
 * the closing-balance form loaded from the remote API.
 */
public class DettaglioOrdineActivity2Test extends AppCompatActivity {

    String TAG= "WNDDEF";


    private int idDitta;
    private int idSede;
    private int IdTpDc;
    private int IdTpDcBase;
    private String AnnoEsercizio;
    private String idContainer;
    private String CntCmsa;
    private int NOrdine;
    private String NCommessa;
    JSONArray ListaFasiMacchina;


    enum TipoTabella {
        COMPONENTI,
        ALLEGATI,
        ISTRUZIONI,
        LAVORAZIONI,
        PRESENZE,
        VERIFICHE,
        CONTROLLI
    }


    View overlay_saldocommessa;
    FrameLayout loaderOverlay;
    EditText edtNote;
    EditText edtNoteEtichette;
    EditText edtConsiderazioni;


    ConnettiTest connetti = new ConnettiTest();


    /**
     * One form row. isCheckBox looks only at inputView1, and caricaDatiSaldo casts inputView1 to
     * inputView3 to EditText, so rows passed there must hold EditTexts in those three slots.
     */
    public class RowData {
        public View inputView1;
        public View inputView2;
        public View inputView3;
        public String string1;
        public String string2;
        public View inputView4;

        public RowData(View inputView1, View inputView2,View inputView3, String string1, String string2,View inputView4) {
            this.inputView1 = inputView1;
            this.inputView2 = inputView2;
            this.inputView3 = inputView3;
            this.string1 = string1;
            this.string2 = string2;
            this.inputView4 = inputView4;
        }

        public boolean isCheckBox() {
            return inputView1 instanceof CheckBox;
        }
    }


    private ArrayList<RigaCaricoProduzione> listaComponentiSaldo = new ArrayList<>();

    String RefArticolo = "";
    int RefProd = 0;

    private boolean caricamentoDatiSaldo = false;
    /**
     * Incremented on every load and on "Chiudi". A response is applied only if its captured number
     * still matches, so late replies from an older or dismissed load are dropped.
     */
    private int richiestaDatiSaldo = 0;

    /**
     * Fills the balance form from one header call, one call per component with N_ID_R_DOCP_SUP >
     * 0, and five label-roll calls. The form stays disabled until every call succeeds. Any
     * exception discards the partial results and nothing is filled.
     */
    private void caricaDatiSaldo(HashMap<Integer, RowData> righe) {
        int richiesta = ++richiestaDatiSaldo;
        caricamentoDatiSaldo = true;

        setViewGroupEnabled((ViewGroup) overlay_saldocommessa, false);
        loaderOverlay.setVisibility(View.VISIBLE);

        // URL, token and keys are read here on the UI thread. Field changes made after this point
        // do not affect this request.
        final String remoteUrl = connetti.RemoteUrl;
        final String token = connetti.Bearer;
        final String[] chiavi = new String[] {
                String.valueOf(idDitta),
                String.valueOf(idSede),
                String.valueOf(IdTpDc),
                String.valueOf(IdTpDcBase),
                AnnoEsercizio,
                String.valueOf(NOrdine),
                NCommessa,
                RefTipoArticolo,
                RefArticolo,
                String.valueOf(RefProd)
        };

        // Keys of righe are matched to positions in this filtered list, not in
        // listaComponentiSaldo. Row 0 gets the first component with N_ID_R_DOCP_SUP > 0, and so
        // on.
        final List<RigaCaricoProduzione> componenti = new ArrayList<>();
        for (RigaCaricoProduzione c : listaComponentiSaldo) {
            if (c.N_ID_R_DOCP_SUP > 0) componenti.add(c);
        }

        new Thread(() -> {
            try {
                JSONObject testata = DatiSaldoApi.get(remoteUrl, token, "TestateChiusure", chiavi);

                List<JSONObject> pesi = new ArrayList<>();
                for (RigaCaricoProduzione c : componenti) {
                    pesi.add(DatiSaldoApi.getComponente(remoteUrl, token, chiavi, c.C_ID_TP_ARTICOLO, c.C_ID_ARTICOLO, c.C_ID_LTT));
                }
                Log.w(TAG, pesi.toString());
                List<JSONObject> rotoli = new ArrayList<>();
                // Roll numbers run from 1 to 5. The loop below looks up the views edtRotolo1 to
                // edtRotolo5 and edtResiduo1 to edtResiduo5 by name, so those ids must exist with
                // exactly these names.
                for (int nr = 1; nr <= 5; nr++) {
                    rotoli.add(DatiSaldoApi.get(remoteUrl, token, "RotoliEtichette", chiavi, String.valueOf(nr)));
                }

                runOnUiThread(() -> {
                    if (richiesta != richiestaDatiSaldo || isFinishing() || isDestroyed()) return;

                    impostaValoreSaldo(edtNote, testata, "Note", false);
                    impostaValoreSaldo(edtNoteEtichette, testata, "NoteEtichette", false);
                    impostaValoreSaldo(edtConsiderazioni, testata, "Osservazioni", false);
                    impostaValoreSaldo((EditText) findViewById(R.id.edtLottiFlaconi), testata, "LottiFlaconi", false);
                    impostaValoreSaldo((EditText) findViewById(R.id.edtLottiChiusure), testata, "LottiChiusure", false);
                    impostaValoreSaldo((EditText) findViewById(R.id.edtLottiCache), testata, "LottiCache", false);

                    for (int i = 0; i < pesi.size(); i++) {
                        // A component with no matching row is skipped, so its fetched weights are
                        // not shown anywhere.
                        RowData riga = righe.get(i);
                        if (riga != null) {
                            impostaValoreSaldo((EditText) riga.inputView1, pesi.get(i), "PesoIniziale", true);
                            impostaValoreSaldo((EditText) riga.inputView2, pesi.get(i), "PesoFinale", true);
                            impostaValoreSaldo((EditText) riga.inputView3, pesi.get(i), "Tara", true);
                        }
                    }

                    for (int i = 0; i < rotoli.size(); i++) {
                        // getIdentifier returns 0 when no resource has that name.
                        int inizio = getResources().getIdentifier("edtRotolo" + (i + 1), "id", getPackageName());
                        int fine = getResources().getIdentifier("edtResiduo" + (i + 1), "id", getPackageName());
                        impostaValoreSaldo((EditText) findViewById(inizio), rotoli.get(i), "NrInizio", true);
                        impostaValoreSaldo((EditText) findViewById(fine), rotoli.get(i), "NrFine", true);
                    }

                    caricamentoDatiSaldo = false;
                    setViewGroupEnabled((ViewGroup) overlay_saldocommessa, true);
                    loaderOverlay.setVisibility(View.GONE);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (richiesta != richiestaDatiSaldo || isFinishing() || isDestroyed()) return;
                    // The form is left disabled and the loader flag stays set. The dialog cannot
                    // be cancelled, so the user must pick Riprova, which starts a new numbered
                    // load, or Chiudi.
                    loaderOverlay.setVisibility(View.GONE);
                    // Inside the lambda, this is still the activity, which the dialog needs as its
                    // context.
                    new AlertDialog.Builder(this)
                            .setTitle("Errore recupero dati saldo")
                            .setMessage(e.getMessage())
                            .setCancelable(false)
                            .setPositiveButton("Riprova", (dialog, which) -> caricaDatiSaldo(righe))
                            .setNegativeButton("Chiudi", (dialog, which) -> {
                                // Invalidates any load still in flight before hiding the overlay.
                                richiestaDatiSaldo++;
                                caricamentoDatiSaldo = false;
                                overlay_saldocommessa.setVisibility(View.GONE);
                            })
                            .show();
                });
            }
        }).start();
    }

    private Settings settings = new Settings();
    String RefTipoArticolo;
    JSONArray RefIdMacchina;

    private int RigaProd;

    JSONArray ValFasiMacchinaLav;
    JSONArray ValFasiMacchinaEdit;

    /**
     * Starts the remote call, then reads its result after the fixed HANDLERINTERVAL delay on the
     * main thread. Mode 1 is passed for real rows and 0 for the single-cell placeholder.
     */
    private void mostraTabellaAllegati() {
        GestisciLoader(false);

        final List<String> intestazioni = Arrays.asList("Tipo", "Nome File");
        final List<List<String>> dati = new ArrayList<>();

        connetti.SetDittaSede(String.valueOf(idDitta), String.valueOf(idSede));
        connetti.SetIdContainer(idContainer);
        connetti.SetIdContainerCommessa(CntCmsa);
        connetti.setTipo("GetAllegati");
        connetti.chiamata();

        Handler handler6 = new Handler(Looper.getMainLooper());
        handler6.postDelayed(() -> {

            if (connetti.getLstAllegati() != null && connetti.getLstAllegati().length() > 0) {
                JSONArray arrOp = connetti.getLstAllegati();

                if (arrOp.length() > 0) {
                    for (int i = 0; i < arrOp.length(); i++) {
                        JSONObject obj = null;
                        try {
                            obj = arrOp.getJSONObject(i);

                            if (obj.has("nomeFile")) {
                                dati.add(Arrays.asList(
                                        obj.getString("tabella"),
                                        obj.getString("nomeFile")
                                ));
                            }

                        } catch (JSONException e) {
                            // One malformed entry aborts building the whole table instead of being
                            // skipped.
                            throw new RuntimeException(e);
                        }
                    }
                    creaTabella(TipoTabella.ALLEGATI, intestazioni, dati, 1);
                } else {
                    dati.add(Arrays.asList(
                            "Nessun Allegato"
                    ));
                    creaTabella(TipoTabella.ALLEGATI, intestazioni, dati, 0);
                }
            }

            // Covers a null or empty list at read time, and also a list where no entry has
            // "nomeFile".
            if (dati.isEmpty()) {
                dati.add(Arrays.asList(
                        "Nessun Allegato"
                ));
                creaTabella(TipoTabella.ALLEGATI, intestazioni, dati, 0);
            }
        }, settings.HANDLERINTERVAL);
    }

    /**
     * The file bytes are read after the same fixed delay. The loader is turned back on only when
     * some content was returned.
     */
    private void mostraDocumento(String Tabella, String NomeFile) throws UnsupportedEncodingException {
        GestisciLoader(false);

        connetti.SetDittaSede(String.valueOf(idDitta), String.valueOf(idSede));
        connetti.SetNomeFile(NomeFile);
        connetti.SetTabellaAllegato(Tabella);
        connetti.SetIdContainer(idContainer);
        connetti.setTipo("GetAllegato");
        connetti.chiamata();

        Handler handler6 = new Handler(Looper.getMainLooper());
        handler6.postDelayed(() -> {

            if (connetti.getFileContent() != null && connetti.getFileContent().length > 0) {
                Log.w("WND", connetti.getFileContent().toString());
                FileUtils.salvaEApriFile(this, connetti.getFileContent(), NomeFile);
                GestisciLoader(true);
            }

        }, settings.HANDLERINTERVAL);
    }

    private void mostraTabellaIstruzioni() {
        GestisciLoader(false);

        final List<String> intestazioni = Arrays.asList("Fase", "Descrizione");
        final List<List<String>> dati = new ArrayList<>();
        connetti.SetDittaSede(String.valueOf(idDitta), String.valueOf(idSede));
        connetti.SetRigaProd(RigaProd);

        connetti.setTipo("GetIstruzioniRiga");
        connetti.chiamata();

        Handler handler5 = new Handler(Looper.getMainLooper());
        handler5.postDelayed(() -> {

            if (connetti.getLstIstruzioniRiga() != null && connetti.getLstIstruzioniRiga().length() > 0) {
                JSONArray arrOp = connetti.getLstIstruzioniRiga();

                if (arrOp.length() > 0) {
                    for (int i = 0; i < arrOp.length(); i++) {
                        JSONObject obj = null;
                        try {
                            obj = arrOp.getJSONObject(i);

                            // Entries without "c_DES_LVRZN_DOCP" are ignored, and the fallback row
                            // below then shows when none qualify.
                            if (obj.has("c_DES_LVRZN_DOCP")) {
                                dati.add(Arrays.asList(
                                        obj.getString("c_DES_LVRZN_DOCP"),
                                        obj.getString("c_DES_I_LVRZN")
                                ));
                            }

                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    creaTabella(TipoTabella.ISTRUZIONI, intestazioni, dati, 1);
                } else {
                    dati.add(Arrays.asList(
                            "Nessuna istruzione"
                    ));
                    creaTabella(TipoTabella.ISTRUZIONI, intestazioni, dati, 0);
                }
            }

            if (dati.isEmpty()) {
                dati.add(Arrays.asList(
                        "Nessuna istruzione"
                ));
                creaTabella(TipoTabella.ISTRUZIONI, intestazioni, dati, 0);
            }
        }, settings.HANDLERINTERVAL);
    }

    /**
     * Rebuilds the phase tables from the full machine-phase list, keeping only entries for
     * RefArticolo and RefProd. It marks the running phase as current. If no phase is running, it
     * falls back to the most recent one.
     */
    private void mostraTabellaLavorazioni() {
        GestisciLoader(false);

        final List<String> intestazioni = Arrays.asList("Data", "Inizio", "Fine");
        final List<List<String>> dati = new ArrayList<>();

        connetti.SetDittaSede(String.valueOf(idDitta), String.valueOf(idSede));

        connetti.setTipo("GetFasiMacchina");
        connetti.chiamata();

        Handler handler6 = new Handler(Looper.getMainLooper());
        handler6.postDelayed(() -> {

            if (connetti.getLstFasiMacchina() != null && connetti.getLstFasiMacchina().length() > 0) {
                JSONArray arrOp = connetti.getLstFasiMacchina();
                boolean TrovataFase = false;

                if (arrOp.length() > 0) {
                    // Recreated on every response, so these arrays reflect only the latest call.
                    ValFasiMacchinaLav = new JSONArray();
                    ValFasiMacchinaEdit = new JSONArray();
                    RefIdMacchina = new JSONArray();
                    ListaFasiMacchina = new JSONArray();
                    for (int i = 0; i < arrOp.length(); i++) {
                        JSONObject obj;
                        try {
                            obj = arrOp.getJSONObject(i);
                            if (obj.has("guidmacchina")) {
                                if (obj.getString("c_ID_ARTICOLO").equals(RefArticolo) && obj.getInt("n_ID_R_DOCP") == RefProd) {
                                    // Each row has four cells: guid, date, start and end. The
                                    // headers name only the last three. The sort below relies on
                                    // date at index 1 and start at index 2.
                                    dati.add(Arrays.asList(
                                            obj.getString("guidmacchina"),
                                            ConnettiTest.Formatta(obj.getString("data"), "Data"),
                                            ConnettiTest.Formatta(obj.getString("inizio"), "Ora"),
                                            ConnettiTest.Formatta(obj.getString("fine"), "Ora")
                                    ));


                                    // Payload for later edits. Keys are upper case except
                                    // n_ID_R_DOCP, which keeps the server's casing.
                                    JSONObject obj1 = new JSONObject();
                                    obj1.put("GUIDMACCHINA", obj.getString("guidmacchina"));
                                    obj1.put("N_ID_DITTA", obj.getInt("n_ID_DITTA"));
                                    obj1.put("N_ID_SEDE", obj.getInt("n_ID_SEDE"));
                                    obj1.put("N_ID_TP_DOCP", obj.getInt("n_ID_TP_DOCP"));
                                    obj1.put("N_ID_TP_DOCP_BASE", obj.getInt("n_ID_TP_DOCP_BASE"));
                                    obj1.put("C_ANNO_ESERCIZIO", obj.getString("c_ANNO_ESERCIZIO"));
                                    obj1.put("N_NUM_DOCP", obj.getInt("n_NUM_DOCP"));
                                    obj1.put("C_ID_CMSA", obj.getString("c_ID_CMSA"));
                                    obj1.put("N_ID_NOMI", obj.getInt("n_ID_NOMI"));
                                    obj1.put("C_ID_TP_ARTICOLO", obj.getString("c_ID_TP_ARTICOLO"));
                                    obj1.put("C_ID_ARTICOLO", obj.getString("c_ID_ARTICOLO"));
                                    obj1.put("C_ID_VAR_ART", obj.getString("c_ID_VAR_ART"));
                                    obj1.put("C_ID_LTT", obj.getString("c_ID_LTT"));
                                    obj1.put("DATA", obj.getString("data"));
                                    obj1.put("INIZIO", obj.getString("inizio"));
                                    obj1.put("FINE", obj.getString("fine"));
                                    obj1.put("n_ID_R_DOCP", obj.getInt("n_ID_R_DOCP"));
                                    ValFasiMacchinaEdit.put(obj1);

                                    boolean exists = false;
                                    // Linear search that deduplicates guids, so ListaFasiMacchina
                                    // keeps only the first phase seen per machine guid.
                                    for (int z = 0; z < RefIdMacchina.length(); z++) {
                                        if (RefIdMacchina.getString(z).equals(obj.getString("guidmacchina"))) {
                                            exists = true;
                                            break;
                                        }
                                    }
                                    if (!exists) {
                                        RefIdMacchina.put(obj.getString("guidmacchina"));
                                        try {
                                            JSONObject fase1 = new JSONObject();
                                            fase1.put("guid", obj.getString("guidmacchina"));
                                            fase1.put("data", obj.getString("data"));
                                            fase1.put("inizio", obj.getString("inizio"));
                                            fase1.put("fine", obj.getString("fine"));

                                            ListaFasiMacchina.put(fase1);
                                        } catch (JSONException e) {
                                            // Gestisce l'eccezione se si verifica un errore nella creazione dell'oggetto JSON
                                            e.printStackTrace();
                                        }
                                    }
                                    // Android's org.json returns the text "null" from getString
                                    // for a JSON null. The isNull checks cover that case here, and
                                    // the inner test compares with "null" explicitly.
                                    if (obj.getString("inizio").isEmpty() || obj.isNull("inizio") || obj.getString("fine").isEmpty() || obj.isNull("fine")) {
                                        ValFasiMacchinaLav.put(obj1);
                                        Log.w(TAG, "Fine: " + obj.getString("fine"));
                                        // No end time means the phase is still running and becomes
                                        // the current guid. If several are open, the setters run
                                        // once per open phase in array order.
                                        if (obj.getString("fine").equals("null") || obj.getString("fine").equals("")) {
                                            SetGuid(obj.getString("guidmacchina"), obj.getString("inizio"));
                                            SetGuidDefault(obj.getString("guidmacchina"), obj.getString("inizio"));
                                            SetGuidFiltroFase(obj.getString("guidmacchina"));
                                            SetPresenze(obj.getString("guidmacchina"));
                                            TrovataFase = true;
                                        }
                                    }
                                }
                            }


                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    if (!TrovataFase) {
                        try {
                            // The value is expected as "guid - value", split on " - ". Part 0 is
                            // used as the guid and part 1 in the same position as a start time.
                            String guidFaseRecente = ConnettiTest.getLatestFaseMacchina(arrOp, "fine", RefArticolo, RefProd);
                            // Ora puoi utilizzare l'ID della fase più recente.
                            String[]  Val = guidFaseRecente.split(" - ");
                            // The fallback path skips SetGuidDefault and SetGuidFiltroFase, which
                            // the running-phase path also calls.
                            if (Val.length >= 2) {
                                SetGuid(Val[0], Val[1]);
                                SetPresenze(Val[0]);
                                Log.d(TAG, "AAA: " + Val[0]);
                                Log.d(TAG, "AAA: " + Val[1]);
                            }

                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }


                    // Matches the formatted text joined as date + "T" + time. For example, a row
                    // with "dd/MM/yyyy" and "08:30" parses as "dd/MM/yyyyT08:30".
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy'T'HH:mm");

                    dati.sort((l1, l2) -> {
                        try {
                            Date d1 = sdf.parse(l1.get(1) + "T" + l1.get(2));
                            Date d2 = sdf.parse(l2.get(1) + "T" + l2.get(2));
                            // Newest start first.
                            return d2.compareTo(d1); // Ordinamento discendente
                        } catch (ParseException e) {
                            // Rows whose date or time text does not parse compare as equal to
                            // everything else.
                            return 0; // In caso di errore, considera uguali i due elementi
                        }
                    });


                    creaTabella(TipoTabella.LAVORAZIONI, intestazioni, dati, 1);
                } else {
                    dati.add(Arrays.asList(
                            "Nessuna fase macchina"
                    ));
                    creaTabella(TipoTabella.LAVORAZIONI, intestazioni, dati, 0);
                }
            }

            if (dati.isEmpty()) {
                dati.add(Arrays.asList(
                        "Nessuna fase macchina"
                ));
                creaTabella(TipoTabella.LAVORAZIONI, intestazioni, dati, 0);
            }
        }, settings.HANDLERINTERVAL);
    }

}
