package com.selvito.quantotab;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DettaglioOrdineActivity2Test extends AppCompatActivity {



    String TAG = "WNDDEF";

    private Settings settings = new Settings();

    ConnettiTest connetti = new ConnettiTest();

    private ArrayList<Operatori> listaOperatori = new ArrayList<>();
    List<ControlloIniziale> Controlli = new ArrayList<>();
    JSONArray ValFasiOperatore;
    JSONArray ValFasiMacchina;
    JSONArray RefIdMacchina;
    private int idDitta;
    private int idSede;
    String guid = "";
    String guidFiltroFase = "";

    enum TipoTabella { COMPONENTI, ALLEGATI, ISTRUZIONI, LAVORAZIONI, PRESENZE, VERIFICHE, CONTROLLI}
    private int IdTpDc;
    private int IdTpDcBase;

    private int NOrdine;
    private String NCommessa;

    private String AnnoEsercizio;

    private void SetPresenze(String RefMacchina)
    {
        Log.w(TAG, "SetPresenze > RefIdMacchina.length(): " + RefMacchina);

        ValFasiOperatore = new JSONArray();
        connetti.SetValCommessa(this.IdTpDc, this.IdTpDcBase, this.AnnoEsercizio, this.NOrdine, this.NCommessa, RefMacchina);
        connetti.setTipo("GetFasiOperatore");
        connetti.chiamata();

        Handler handler5 = new Handler(Looper.getMainLooper());
        // The result is read after a fixed delay of settings.HANDLERINTERVAL rather than on
        // completion, so the list read here is whatever connetti holds at that moment. If nothing
        // has arrived yet, the check below skips all work.
        handler5.postDelayed(() -> {

            if (connetti.getLstFasiOperatore() != null && connetti.getLstFasiOperatore().length() > 0) {
                JSONArray arrOp = connetti.getLstFasiOperatore();
                if (arrOp.length() > 0) {
                    for (int i = 0; i < arrOp.length(); i++) {
                        try {
                            JSONObject obj = arrOp.getJSONObject(i);
                            if (obj.has("guidoperatore")) {
                                // Only rows for the requested machine are kept. A row with
                                // "guidoperatore" but no "guidmacchina" throws here.
                                if(obj.getString("guidmacchina").equals(RefMacchina)) {
                                    String GuidMacchina = obj.getString("guidmacchina");
                                    String GuidOperatore = obj.getString("guidoperatore");

                                    JSONObject obj1 = new JSONObject();
                                    try {
                                        obj1.put("GUIDMACCHINA", GuidMacchina);
                                        obj1.put("GUIDOPERATORE", GuidOperatore);
                                        obj1.put("n_ID_NOMI",obj.getInt("n_ID_NOMI"));
                                        obj1.put("ID_RUOLO", obj.getString("iD_RUOLO"));
                                        obj1.put("DATA", obj.getString("data"));
                                        obj1.put("INIZIO", obj.getString("inizio"));
                                        obj1.put("FINE", obj.getString("fine"));
                                        ValFasiOperatore.put(obj1);
                                    } catch (JSONException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // Any missing key or wrong type is rethrown unchecked from the posted
                            // runnable and is not caught on the main looper.
                            throw new RuntimeException(e);
                        }
                    }
                }
                Log.w(TAG, "SetPresenze > ValFasiOperatore: " + ValFasiOperatore.toString());
                SetValFasiOperatore(ValFasiOperatore);
                // Empties the shared list once it has been consumed, so a later delayed read
                // cannot pick up these rows again.
                connetti.setLstFasiOperatore(new JSONArray());
            }

        }, settings.HANDLERINTERVAL);

    }





    /**
     * Unlike SetPresenze, this issues no call of its own. It filters whatever
     * connetti.getLstFasiMacchina() already holds.
     */
    private void SetMacchine(String RefMacchina) {

        // RefIdMacchina must be non-null before this runs, because its length is read here.
        Log.w(TAG, "SetMacchine > RefIdMacchina.length(): " + RefIdMacchina.length());

        ValFasiMacchina = new JSONArray();
        if (connetti.getLstFasiMacchina() != null && connetti.getLstFasiMacchina().length() > 0) {
            JSONArray arrOp = connetti.getLstFasiMacchina();
            if (arrOp.length() > 0) {
                for (int i = 0; i < arrOp.length(); i++) {
                    try {
                        JSONObject obj = arrOp.getJSONObject(i);
                        if (obj.has("guidmacchina")) {

                            if (obj.getString("guidmacchina").equals(RefMacchina)) {
                                JSONObject obj1 = new JSONObject();
                                try {
                                    // Response keys are copied under upper-case names, for example
                                    // "n_ID_DITTA" becomes "N_ID_DITTA". "n_ID_R_DOCP" keeps its
                                    // original spelling.
                                    obj1.put("GUIDMACCHINA", obj.getString("guidmacchina"));
                                    obj1.put("N_ID_DITTA",obj.getInt("n_ID_DITTA"));
                                    obj1.put("N_ID_SEDE",obj.getInt("n_ID_SEDE"));
                                    obj1.put("N_ID_TP_DOCP",obj.getInt("n_ID_TP_DOCP"));
                                    obj1.put("N_ID_TP_DOCP_BASE",obj.getInt("n_ID_TP_DOCP_BASE"));
                                    obj1.put("C_ANNO_ESERCIZIO",obj.getString("c_ANNO_ESERCIZIO"));
                                    obj1.put("N_NUM_DOCP",obj.getInt("n_NUM_DOCP"));
                                    obj1.put("C_ID_CMSA",obj.getString("c_ID_CMSA"));
                                    obj1.put("N_ID_NOMI",obj.getInt("n_ID_NOMI"));
                                    obj1.put("C_ID_TP_ARTICOLO",obj.getString("c_ID_TP_ARTICOLO"));
                                    obj1.put("C_ID_ARTICOLO",obj.getString("c_ID_ARTICOLO"));
                                    obj1.put("C_ID_VAR_ART",obj.getString("c_ID_VAR_ART"));
                                    obj1.put("C_ID_LTT",obj.getString("c_ID_LTT"));
                                    obj1.put("DATA", obj.getString("data"));
                                    obj1.put("INIZIO", obj.getString("inizio"));
                                    obj1.put("FINE", obj.getString("fine"));
                                    obj1.put("n_ID_R_DOCP", obj.getInt("n_ID_R_DOCP"));
                                    ValFasiMacchina.put(obj1);
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            }


            Log.w(TAG, "SetMacchine > ValFasiMacchina: " + ValFasiMacchina.toString());
            SetValFasiMacchina(ValFasiMacchina);
            // Cleared after use so the same rows are not filtered again on the next call.
            connetti.setLstFasiMacchina(new JSONArray());
        }

    }

    private void mostraTabellaPresenze() {
        GestisciLoader(false);
        List<String> intestazioni = Arrays.asList("Operatore", "Ruolo", "Data", "Inizio", "Fine");
        // Rows are filled inside the delayed callbacks, after this method has returned. Each row
        // holds seven values while the header lists five.
        List<List<String>> dati = new ArrayList<>();

        // An empty RefIdMacchina yields a single placeholder row with no request. A null
        // RefIdMacchina throws here.
        if (RefIdMacchina.length() == 0) {

            dati.add(Arrays.asList("Nessuna fase operatore"));
            creaTabella(TipoTabella.PRESENZE, intestazioni, dati, 0);

            return;
        }

        connetti.SetDittaSede(String.valueOf(idDitta), String.valueOf(idSede));
        // RefIdMacchina is replaced by a single entry, so the loop below runs once with j == 0.
        // When guidFiltroFase is "", guid is used.
        RefIdMacchina = new JSONArray();
        RefIdMacchina.put(!guidFiltroFase.equals("")?guidFiltroFase:guid);

        Log.d(TAG, "RefIdMacchina xxx: " + RefIdMacchina);

        for (int j = 0; j < RefIdMacchina.length(); j++) {
            try {
                // The single entry always equals either guid or guidFiltroFase, so this branch is
                // always taken.
                if ((RefIdMacchina.getString(j).equals(guid)) || ((RefIdMacchina.getString(j).equals(guidFiltroFase)))) {
                    int finalJ1 = j;

                    Handler handler6 = new Handler(Looper.getMainLooper());
                    // Two nested delays: the request is sent one interval from now and its result
                    // is read one interval after that.
                    handler6.postDelayed(() -> {

                        try {
                            Log.d("WND", "RefIdMacchina: " + RefIdMacchina.getString(finalJ1));

                            connetti.SetValCommessa(this.IdTpDc, this.IdTpDcBase, this.AnnoEsercizio, this.NOrdine, this.NCommessa, RefIdMacchina.getString(finalJ1));
                            connetti.setTipo("GetFasiOperatore");
                            connetti.chiamata();

                            Handler handler5 = new Handler(Looper.getMainLooper());
                            handler5.postDelayed(() -> {

                                Log.w("WND", "getLstFasiOperatore: " +connetti.getLstFasiOperatore().toString());

                                if (connetti.getLstFasiOperatore() != null && connetti.getLstFasiOperatore().length() > 0) {
                                    JSONArray arrOp = connetti.getLstFasiOperatore();
                                    Log.w("WND", "Dim Arr: " + arrOp.length());
                                    if (arrOp.length() > 0) {
                                        for (int i = 0; i < arrOp.length(); i++) {
                                            try {
                                                JSONObject obj = arrOp.getJSONObject(i);
                                                if (obj.has("guidoperatore")) {
                                                    String NomeOperatore = "";
                                                    String Qualifica = obj.getString("iD_RUOLO");
                                                    for (Operatori c : listaOperatori) {
                                                        if (c.n_ID_NOMI == obj.getInt("n_ID_NOMI")) {
                                                            // Shown as "id - name". The name stays empty when no
                                                            // operator in listaOperatori has that n_ID_NOMI.
                                                            NomeOperatore = c.n_ID_NOMI + " - " + c.nomeOperatore;
                                                            break;
                                                        }
                                                    }
                                                    String GuidMacchina = obj.getString("guidmacchina");
                                                    String GuidOperatore = obj.getString("guidoperatore");
                                                    dati.add(Arrays.asList(GuidMacchina, GuidOperatore, NomeOperatore, Qualifica, ConnettiTest.Formatta(obj.getString("data"), "Data"), ConnettiTest.Formatta(obj.getString("inizio"), "Ora"), ConnettiTest.Formatta(obj.getString("fine"), "Ora")));
                                                }
                                            } catch (JSONException e) {
                                                throw new RuntimeException(e);
                                            }
                                        }
                                    }
                                    connetti.setLstFasiOperatore(new JSONArray());
                                }

                                Log.d("WND", "RefIdMacchina = " + RefIdMacchina.length());
                                Log.d("WND", "finalJ = " + finalJ1);

                                // The table is built only for the first entry. With the
                                // single-entry list above, that is the only pass.
                                if (finalJ1 == 0) {

                                    if (dati.isEmpty()){
                                        dati.add(Arrays.asList("Nessuna fase operatore"));
                                        // Placeholder rows pass 0 as the last argument, and rows
                                        // with data pass 1.
                                        creaTabella(TipoTabella.PRESENZE, intestazioni, dati, 0);
                                    }else{
                                        final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy'T'HH:mm");

                                        // Ordine decrescente per data e ora
                                        dati.sort((l1, l2) -> {
                                            try {
                                                Date d1 = sdf.parse(l1.get(1)+"T"+l1.get(2));
                                                Date d2 = sdf.parse(l2.get(1)+"T"+l2.get(2));
                                                return d2.compareTo(d1);
                                            } catch (ParseException e) {
                                                // A row that fails to parse compares equal to every
                                                // other row. The list sort is stable, so such rows
                                                // keep their relative order.
                                                return 0;
                                            }
                                        });
                                        creaTabella(TipoTabella.PRESENZE, intestazioni, dati, 1);
                                    }
                                }
                                // Runs after every response, once the filter value read above is
                                // no longer needed.
                                SetGuidFiltroFase(guid);
                            }, settings.HANDLERINTERVAL);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }, settings.HANDLERINTERVAL);
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

    }
    private void mostraTabellaVerifiche() {

        GestisciLoader(false);
        List<String> intestazioni = Arrays.asList("Descrizione", "Valore", "Stato");
        List<List<String>> dati = new ArrayList<>();
        for (ControlloIniziale c : this.Controlli) {

            // A null value text is shown as "". The state is shown as "true" or "false".
            dati.add(Arrays.asList(c.getDescrizione(), c.getValoreTesto() == null? "" : c.getValoreTesto(), String.valueOf(c.isSelected())));
        }
        creaTabella(TipoTabella.VERIFICHE, intestazioni, dati, 1);
    }


    private void mostraTabellaControlli() {
        GestisciLoader(false);

        List<String> intestazioni = Arrays.asList("Operatore", "Data e Ora", "Controllo", "Valore", "Positivo");
        List<List<String>> dati = new ArrayList<>();

        // An empty guidFiltroFase means no phase filter, so the controls for guid are requested.
        connetti.SetGuidMacchina(!guidFiltroFase.equals("")?guidFiltroFase:guid);
        connetti.setTipo("GetControlliQualitaMacchina");
        connetti.chiamata();
        Handler handler5 = new Handler(Looper.getMainLooper());
        handler5.postDelayed(() -> {
            // A null or empty result skips to the empty-table check below.
            if (connetti.getLstControlliQualitaMacchina() != null && connetti.getLstControlliQualitaMacchina().length() > 0) {
                JSONArray arrOp = connetti.getLstControlliQualitaMacchina();
                if (arrOp.length() > 0) {
                    for (int i = 0; i < arrOp.length(); i++) {
                        try {
                            JSONObject obj = arrOp.getJSONObject(i);
                            // Entries without "guidqualita" are skipped, so a non-empty response
                            // can still leave dati empty.
                            if (obj.has("guidqualita")) {
                                String NomeOperatore = "";
                                String Qualita = obj.getString("iD_QUALITA") + " - " + connetti.CercaQualita(obj.getString("iD_QUALITA"));
                                String VeroFalso;
                                // "valore" must be a boolean, or a string that JSONObject accepts
                                // as one. Anything else throws.
                                if (obj.getBoolean("valore")) {
                                    VeroFalso = "SI";
                                } else {
                                    VeroFalso = "NO";
                                }

                                for(Operatori c:listaOperatori){
                                    if(c.n_ID_NOMI == obj.getInt("n_ID_NOMI"))
                                    {
                                        // Unlike the attendance table, only the name is shown
                                        // here. It is empty when no operator matches.
                                        NomeOperatore = c.nomeOperatore;
                                        break;
                                    }
                                }


                                // Falls back to "descControllo" when "VALORECAMPO" gives an empty
                                // value.
                                String valoreCampo = valoreSaldo(obj, "VALORECAMPO");
                                if (valoreCampo.isEmpty()) {
                                    valoreCampo = valoreSaldo(obj, "descControllo");
                                }
                                dati.add(Arrays.asList( NomeOperatore, ConnettiTest.Formatta(obj.getString("ora"), "DataOra"), Qualita, valoreCampo, VeroFalso));
                            }
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }

                    // The pattern must match the "DataOra" output of ConnettiTest.Formatta in
                    // column 1. Otherwise every parse fails and the rows keep their response
                    // order.
                    final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy' 'HH:mm");



                    // Ordine decrescente per data e ora (colonna 1)
                    dati.sort((l1, l2) -> {
                        try {
                            Date d1 = sdf.parse(l1.get(1));
                            Date d2 = sdf.parse(l2.get(1));
                            return d2.compareTo(d1);
                        } catch (ParseException e) {
                            return 0;
                        }
                    });


                    creaTabella(TipoTabella.CONTROLLI, intestazioni, dati, 1);
                } else {
                    dati.add(Arrays.asList("Nessun controllo"));
                    creaTabella(TipoTabella.CONTROLLI, intestazioni, dati, 0);
                }


            }
            // Covers a null or empty response and the case where no entry carried "guidqualita".
            if (dati.isEmpty()) {
                dati.add(Arrays.asList("Nessun controllo"));
                creaTabella(TipoTabella.CONTROLLI, intestazioni, dati, 0);
            }
        }, settings.HANDLERINTERVAL);
    }





}
