/*
 * Shows the rows of one production order as a table, with a work-status label for each row, after
 * a chain of server calls made through one ConnettiTest instance. onCreate reads the order from
 * intent extras and the terminal data from shared preferences, then starts the chain with a
 * "Bearer" call. Each answer arrives in the callback, which sets the values the next call needs
 * and makes it. RefProd selects the mode: 0 lists the order's top-level rows, and a positive value
 * lists one product and its child rows, then walks that product's machines. The type, base type
 * and year fields are overwritten by the loaded rows and then reused by the later calls.
 */
package com.selvito.quantotab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DettaglioOrdineActivityTest extends AppCompatActivity {

    /**
     * settings supplies the preferences container name and the server URL; connetti is the one
     * client used for every call, so each value a call needs is set on it just before chiamata.
     */
    private Settings settings = new Settings();
    ConnettiTest connetti = new ConnettiTest();
    private TableLayout tableLayout;
    private RecyclerView recyclerView;
    private ComponenteOrdineAdapter adapter;
    /**
     * Gets one RigaCaricoProduzione for every row kept in the GetRigheOrdine answer.
     */
    private ArrayList<RigaCaricoProduzione> listaComponenti = new ArrayList<>();
    private FrameLayout loaderOverlay;
    private TextView textIntestazione;
    private String RefBearer;
    /**
     * idDitta, idSede and codiceTerminale come from shared preferences; 0 or null means the
     * terminal is not configured.
     */
    private int idDitta;
    private int idSede;
    private String codiceTerminale;
    private String Barcode;
    private String NCommessa;
    private int NOrdine;
    private String Cliente;
    private int CodiceCliente;
    private String CntCmsa;
    /**
     * 0 shows the whole order; a positive value is the N_ID_R_DOCP of the selected row, whose
     * child rows carry it as N_ID_R_DOCP_SUP.
     */
    int RefProd = 0;
    /**
     * Distinct machine guids for RefArticolo from GetFasiMacchina, kept in first-seen order and
     * sent one at a time to GetFasiOperatore.
     */
    JSONArray RefIdMacchina = new JSONArray();
    /**
     * Stays empty until the selected row is read, so GetFasiMacchina matches nothing before then.
     */
    String RefArticolo = "";
    /**
     * These three start from the intent extras and are replaced by each row kept in
     * GetRigheOrdine, so later calls use the last kept row's values.
     */
    private int IdTpDc;
    private int IdTpDcBase;
    private String AnnoEsercizio;
    /**
     * Index in RefIdMacchina of the machine last sent to GetFasiOperatore; it starts at 0 because
     * the first request always uses index 0.
     */
    int IndiceFaseOp = 0;
    private void SetRefArticolo(String Valore) {
        this.RefArticolo = Valore;}

    /**
     * Keeps the three values that every later SetValCommessa call receives.
     */
    private void SetDatiXFasi(int InputIdTpDc, int InputIdTpDcBase, String InputAnno) {
        this.IdTpDc = InputIdTpDc;
        this.IdTpDcBase = InputIdTpDcBase;
        this.AnnoEsercizio = InputAnno;}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read and checked before any call starts, so a screen with missing data closes
        // without touching the network.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dettaglio_ordine);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("QuantoTab");


        // A missing extra keeps the field's current value; with no "refprod", for example, RefProd
        // stays 0 and the whole order is shown. The base-type key is spelled "idtpdbase".
        RefProd = getIntent().hasExtra("refprod") ? getIntent().getIntExtra("refprod", 0) : RefProd;
        IdTpDc = getIntent().hasExtra("idtpdc") ? getIntent().getIntExtra("idtpdc", IdTpDc) : IdTpDc;
        IdTpDcBase = getIntent().hasExtra("idtpdbase") ? getIntent().getIntExtra("idtpdbase", IdTpDcBase) : IdTpDcBase;
        // With no "anno" extra, AnnoEsercizio stays null until a row replaces it.
        AnnoEsercizio = getIntent().hasExtra("anno") ? getIntent().getStringExtra("anno") : AnnoEsercizio;

        loaderOverlay = findViewById(R.id.loaderOverlay);
        // Stays visible until the answer with the order's rows has been handled.
        loaderOverlay.setVisibility(FrameLayout.VISIBLE);

        tableLayout = findViewById(R.id.tabContentTable);
        textIntestazione = findViewById(R.id.text_intestazione);
        // Legend for the labels that GetRigheOrdine writes in the Iniziato column.
        textIntestazione.setText("Prodotti\nIn corso = ha una fase di lavoro attiva | In lavorazione = iniziata ma senza fasi attive | SI = avviata ma senza fasi | Coclusa = saldo inviato al server");

        // Recupera i dati salvati
        SharedPreferences prefs = getSharedPreferences(settings.PrefsContainer, MODE_PRIVATE);
        idDitta = prefs.getInt("id_ditta", 0);
        idSede = prefs.getInt("id_sede", 0);
        codiceTerminale = prefs.getString("codice_terminale", null);
        RefBearer = prefs.getString("Bearer", null);
        // CodiceCliente and CntCmsa are only passed on to other screens and are not part of the
        // check below.
        Barcode = getIntent().getStringExtra("barcode");
        NCommessa = getIntent().getStringExtra("ncommessa");
        NOrdine = getIntent().getIntExtra("nordine",0);
        Cliente = getIntent().getStringExtra("cliente");
        CodiceCliente = getIntent().getIntExtra("codcliente",0);
        CntCmsa = getIntent().getStringExtra("cntcmsa");

        // Verifica che tutti i dati siano presenti
        if (idDitta == 0 || idSede == 0 || codiceTerminale == null || Barcode==null || NCommessa==null || NOrdine==0 || Cliente==null ){
            Toast.makeText(this, "Dati terminale mancanti", Toast.LENGTH_LONG).show();
            finish();  // Chiudi la schermata se i dati sono mancanti
            return;
        }

        // Context and callback are set before the first chiamata so its answer reaches the
        // callback; login values missing from preferences arrive as "".
        connetti.setContext(this);
        connetti.setCallback(callback);
        connetti.SetLoginVals(getStringFromPreferences(this, "User"), getStringFromPreferences(this, "Cliente"),getStringFromPreferences(this, "Pass"));
        connetti.SetUrl(settings.standardUrl);
        connetti.setTipo("Bearer");
        connetti.chiamata();
    }

    /**
     * Each success names the call that finished. Whole-order mode runs Bearer, GetConfiguration,
     * GetUser, GetRigheOrdine. Product mode runs Bearer, GetConfiguration, GetUser, GetOperatori,
     * GetFasi, GetFasiIniziali, GetRigheOrdine, GetFasiMacchina, then GetFasiOperatore once per
     * machine. Any other tipo is ignored.
     */
    private final ConnettiCallback callback = new ConnettiCallback() {
        @Override
        public void onSuccess(String tipo, JSONArray dati) {
            Log.w("WND","DettaglioOrdineActivityTest > ConnettiCallback > " + tipo);
            // Views are changed here, so all handling runs on the UI thread.
            runOnUiThread(() -> {
                switch (tipo) {
                    case "Bearer":
                        connetti.setTipo("GetConfiguration");
                        connetti.chiamata();
                        break;
                    case "GetConfiguration":
                        connetti.setTipo("GetUser");
                        connetti.chiamata();
                        break;
                    case "GetUser":
                        connetti.SetDittaSede(String.valueOf(idDitta), String.valueOf(idSede));
                        if (RefProd==0) {
                            connetti.SetTerminale(codiceTerminale);
                            connetti.SetBarcode(Barcode);
                            connetti.setTipo("GetRigheOrdine");
                        } else{

                            connetti.setTipo("GetOperatori");
                        }
                        connetti.chiamata();
                        break;
                    case "GetOperatori":

                        connetti.setTipo("GetFasi");
                        connetti.chiamata();
                        break;
                    case "GetFasi":

                        // Rows are not loaded yet, so these are the extras' type, base type and
                        // year; the machine argument is null.
                        connetti.SetValCommessa(IdTpDc, IdTpDcBase, AnnoEsercizio, NOrdine, NCommessa, null);

                        connetti.setTipo("GetFasiIniziali");
                        connetti.chiamata();
                        break;
                    case "GetFasiIniziali":
                        // Terminal and barcode are set here because product mode skipped the
                        // GetUser branch that sets them.
                        connetti.SetTerminale(codiceTerminale);
                        connetti.SetBarcode(Barcode);
                        connetti.setTipo("GetRigheOrdine");
                        connetti.chiamata();
                        break;
                    case "GetRigheOrdine":
                        Log.d("WND", "GetRigheOrdine: "+dati.length());
                        if (dati != null && dati.length() > 0) {
                            try {
                                // Intestazione
                                List<String> intestazioni = Arrays.asList("Tipo","Articolo", "Descrizione", "Lotto", "Ordinati","Prodotti","Iniziato","Id");
                                List<List<String>> righe = new ArrayList<>();
                                // Maps a row id to the lot text for top-level rows, using the
                                // "FiltroChiusure" preference ("" if unset).
                                Map<Integer, String> lottiChiusure = LottoChiusureHelper.perProdotto(dati,getStringFromPreferences(DettaglioOrdineActivityTest.this, "FiltroChiusure"));
                                // Dati
                                for (int i = 0; i < dati.length(); i++) {
                                    JSONObject obj = dati.getJSONObject(i);
                                    // Whole-order mode keeps only rows with N_ID_R_DOCP_SUP 0.
                                    // Product mode keeps the selected row and its children: with
                                    // RefProd 15, id 15 is kept, a row with SUP 15 is kept, and id
                                    // 16 with SUP 0 is skipped. getInt throws JSONException on a
                                    // missing key, which ends the loop in the catch below.
                                    if((RefProd == 0 && obj.getInt("N_ID_R_DOCP_SUP") > 0)
                                            || (RefProd > 0 && RefProd != obj.getInt("N_ID_R_DOCP") && RefProd != obj.getInt("N_ID_R_DOCP_SUP"))){
                                        continue;
                                    }
                                    IdTpDc = obj.getInt("N_ID_TP_DOCP");
                                    IdTpDcBase = obj.getInt("N_ID_TP_DOCP_BASE");
                                    AnnoEsercizio = obj.getString("C_ANNO_ESERCIZIO");
                                    SetDatiXFasi(IdTpDc, IdTpDcBase, AnnoEsercizio);
                                    // In product mode only the selected row sets RefArticolo,
                                    // which GetFasiMacchina later matches on, and the header.
                                    if (RefProd == obj.getInt("N_ID_R_DOCP")) {
                                        SetRefArticolo(obj.getString("C_ID_ARTICOLO")) ;
                                        textIntestazione.setText("Prodotto selezionato: " + obj.getString("C_ID_ARTICOLO") );
                                    }

                                    RigaCaricoProduzione ordine = new RigaCaricoProduzione();
                                    ordine.C_ID_ARTICOLO = obj.optString("C_ID_ARTICOLO");
                                    ordine.DESCRI_ARTI = obj.optString("DESCRI_ARTI");
                                    // Top-level rows take their lot from lottiChiusure, or "" if
                                    // their id is not there; child rows use their own C_ID_LTT.
                                    ordine.C_ID_LTT = obj.optInt("N_ID_R_DOCP_SUP",0) == 0 ? lottiChiusure.getOrDefault(obj.optInt("N_ID_R_DOCP"), "") : obj.optString("C_ID_LTT", "");
                                    ordine.N_QTA_USR_R_DOCP = obj.optDouble("N_QTA_USR_R_DOCP");
                                    ordine.QTA_DONE = obj.optDouble("QTA_DONE");
                                    ordine.N_ID_R_DOCP = obj.optInt("N_ID_R_DOCP");
                                    listaComponenti.add(ordine);

                                    // CercaInizio's result picks the label below: 0 leaves it to
                                    // the quantity done, any positive value gives at least "SI",
                                    // and 2, 3 and 4 select a specific label.
                                    int Trovato = connetti.CercaInizio(obj.optInt("N_ID_DITTA"), obj.optInt("N_ID_SEDE"), IdTpDc, IdTpDcBase, AnnoEsercizio, obj.optInt("N_NUM_DOCP"),
                                            NCommessa, obj.optString("C_ID_TP_ARTICOLO"), obj.optString("C_ID_ARTICOLO"), obj.optInt("N_ID_R_DOCP"));
                                    // Later lines override earlier ones. Trovato 0 with QTA_DONE
                                    // 3.5 gives "SI", Trovato 1 gives "SI", and Trovato 2 gives
                                    // "In corso" whatever the quantity.
                                    String iniziato=(ordine.QTA_DONE>0 || Trovato>0) ? "SI":"NO";
                                    iniziato= (Trovato==2) ? "In corso":iniziato;
                                    iniziato= (Trovato==3) ? "In lavorazione":iniziato;
                                    iniziato= (Trovato==4) ? "Concluso":iniziato;
                                    // Values follow the order of intestazioni. Descriptions are
                                    // cut to 50 characters, and quantities use Italian format, so
                                    // 12.5 becomes "12,50". Index 7 holds the row id read by the
                                    // click handler.
                                    righe.add(Arrays.asList(
                                            obj.optString("C_ID_TP_ARTICOLO"),
                                            ordine.C_ID_ARTICOLO,
                                            ordine.DESCRI_ARTI.substring(0, Math.min(ordine.DESCRI_ARTI.length(), 50)),
                                            ordine.C_ID_LTT,
                                            String.format(Locale.ITALY, "%.2f", ordine.N_QTA_USR_R_DOCP),
                                            String.format(Locale.ITALY, "%.2f", ordine.QTA_DONE),
                                            iniziato,
                                            String.valueOf(ordine.N_ID_R_DOCP)
                                    ));
                                }
                                getSupportActionBar().setTitle("QuantoTab > " + "Commessa " + NCommessa + " - Ordine " + NOrdine + " - " + Cliente);
                                // creaTabella also hides the loader, before the unconditional hide
                                // below.
                                creaTabella(intestazioni, righe);
                            } catch (JSONException e) {
                                Toast.makeText(DettaglioOrdineActivityTest.this, "Errore nel parsing dati", Toast.LENGTH_LONG).show();
                            }
                        }
                        // No rows, or rows that failed to parse, build no table: the loader goes anyway.
                        loaderOverlay.setVisibility(View.GONE);
                        // Machine phases are requested only in product mode, after RefArticolo has
                        // been set from the rows.
                        if(RefProd > 0) {
                            connetti.setTipo("GetFasiMacchina");
                            connetti.chiamata();
                        }
                        break;
                    // Answer entries without "guidmacchina", or with a different "c_ID_ARTICOLO",
                    // are skipped; note the lowercase c in this key.
                    case "GetFasiMacchina":
                        if (dati != null && dati.length() > 0) {
                            try {
                                for (int i = 0; i < dati.length(); i++) {
                                    JSONObject obj = dati.getJSONObject(i);
                                    if (obj.has("guidmacchina")) {
                                        if (RefArticolo.equals(obj.getString("c_ID_ARTICOLO"))) {


                                            // Estrai il valore dell'ID macchina
                                            String guidMacchina = obj.getString("guidmacchina");
                                            // Controlla se il valore è già presente in RefIdMacchina
                                            boolean exists = false;
                                            // Linear search on the guid strings: with ["A","B"]
                                            // already stored, another "A" is not added again.
                                            for (int z = 0; z < RefIdMacchina.length(); z++) {
                                                if (RefIdMacchina.getString(z).equals(guidMacchina)) {
                                                    exists = true;
                                                    break;
                                                }
                                            }

                                            // Se non esiste, aggiungi il valore a RefIdMacchina
                                            if (!exists) {
                                                RefIdMacchina.put(guidMacchina);
                                            }

                                        }
                                    }
                                }
                                // Only index 0 is sent, because of the break; with no machines
                                // collected the chain stops here.
                                for (int i = 0; i < RefIdMacchina.length(); i++) {
                                    if (i==0) {
                                        connetti.SetValCommessa(IdTpDc, IdTpDcBase, AnnoEsercizio, NOrdine, NCommessa, RefIdMacchina.getString(i));
                                        connetti.setTipo("GetFasiOperatore");
                                        connetti.chiamata();
                                        break;
                                    }
                                }
                            } catch (JSONException e) {
                                Toast.makeText(DettaglioOrdineActivityTest.this, "Errore nel parsing dati", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // With an empty answer, the machines already gathered in RefIdMacchina
                            // are used; on a newly created screen this list is empty and nothing
                            // is sent.
                            try {
                                for (int i = 0; i < RefIdMacchina.length(); i++) {
                                    if (i==0) {
                                        connetti.SetValCommessa(IdTpDc, IdTpDcBase, AnnoEsercizio, NOrdine, NCommessa, RefIdMacchina.getString(i));
                                        connetti.setTipo("GetFasiOperatore");
                                        connetti.chiamata();
                                        break;
                                    }
                                }
                            } catch (JSONException e) {
                                Toast.makeText(DettaglioOrdineActivityTest.this, "Errore nel parsing dati", Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    // Each non-empty answer sends the first machine past IndiceFaseOp. With 3
                    // machines: index 0 went from GetFasiMacchina, the first answer sends 1, the
                    // second sends 2, and the third finds no index above 2 and ends. An empty
                    // answer also ends the chain. The answer's content is not read here.
                    case "GetFasiOperatore":
                        if (dati != null && dati.length() > 0) {

                            try {
                                for (int i = 0; i < RefIdMacchina.length(); i++) {
                                    if (i>IndiceFaseOp) {
                                        connetti.SetValCommessa(IdTpDc, IdTpDcBase, AnnoEsercizio, NOrdine, NCommessa, RefIdMacchina.getString(i));
                                        connetti.setTipo("GetFasiOperatore");
                                        connetti.chiamata();
                                        IndiceFaseOp++;
                                        break;
                                    }
                                }
                            } catch (JSONException e) {
                                Toast.makeText(DettaglioOrdineActivityTest.this, "Errore nel parsing dati", Toast.LENGTH_LONG).show();
                            }
                        }
                        break;

                }});
        }

        @Override
        public void onFailure(String tipo, String error) {
            // The dialog cannot be dismissed by tapping outside. "Riprova" replaces this screen
            // with a new one that has the same extras and restarts the chain from Bearer;
            // "Offline" only closes the dialog.
            runOnUiThread(() -> new AlertDialog.Builder(DettaglioOrdineActivityTest.this)
                    .setTitle("Errore di connessione")
                    .setMessage("Errore: " + error + "\nVuoi riprovare o passare alla versione offline?")
                    .setPositiveButton("Riprova", (dialog, which) -> {
                        // Reinvia l'intent con tutti gli extra
                        Intent intent = new Intent(DettaglioOrdineActivityTest.this, DettaglioOrdineActivityTest.class);
                        // Copies every extra of the current intent, refprod and anno included, so
                        // the retry opens in the same mode.
                        intent.putExtras(getIntent());
                        finish();
                        startActivity(intent);
                    })
                    .setNegativeButton("Offline", (dialog, which) -> {
                    })
                    .setCancelable(false)
                    .show());
        }
    };

    /**
     * Rebuilds the whole table from header and rows; every row needs 8 values, because column 7 is
     * read as the row id.
     */
    private void creaTabella(List<String> intestazioni, List<List<String>> righe) {
        Log.d("WND", "creaTabella");
        // Clears earlier content so a second call does not add to the rows already shown.
        tableLayout.removeAllViews();

        // Aggiungi intestazioni
        TableRow headerRow = new TableRow(this);
        int x=0;
        for (String titolo : intestazioni) {
            TextView tv = new TextView(this);
            tv.setText(titolo);
            tv.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            tv.setPadding(15, 15, 15, 15);
            tv.setBackgroundColor(Color.BLACK);
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(18);
            // Columns 4 and 5 (Ordinati, Prodotti) are right-aligned, matching their values below.
            if ( x==4 || x==5){tv.setGravity(Gravity.END);tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);}
            headerRow.addView(tv);
            x++;
        }
        tableLayout.addView(headerRow);
        Log.d("WND", "creaTabella > Aggiunto Header");
        // Aggiungi righe
        for (int i = 0; i < righe.size(); i++) {
            List<String> riga = righe.get(i);

            final TableRow row = new TableRow(this);
            row.setClickable(true);
            row.setBackgroundResource(android.R.drawable.list_selector_background);
            // Odd rows are shaded grey and even rows white, to tell adjacent rows apart.
            if (i % 2 != 0) {
                row.setBackgroundColor(Color.parseColor("#EFEFEF"));
            } else {
                row.setBackgroundColor(Color.WHITE);
            }

            // In whole-order mode each row opens DettaglioOrdineActivity2Test for its own row id.
            // In product mode every row opens it for the same RefProd and passes no cntcmsa.
            if (RefProd==0){row.setOnClickListener(v -> {
                Intent intent = new Intent(this, DettaglioOrdineActivity2Test.class);
                intent.putExtra("barcode", Barcode);
                intent.putExtra("ncommessa", NCommessa);
                intent.putExtra("nordine", NOrdine);
                intent.putExtra("cliente", Cliente);
                intent.putExtra("codcliente", CodiceCliente);
                // riga is a fresh local for each row, so each listener reads its own row's id,
                // built earlier with String.valueOf.
                intent.putExtra("refprod", Integer.parseInt(riga.get(7)));
                intent.putExtra("cntcmsa", CntCmsa);
                startActivity(intent);
            });} else {
                row.setOnClickListener(v -> {
                    Intent intent = new Intent(this, DettaglioOrdineActivity2Test.class);
                    intent.putExtra("barcode", Barcode);
                    intent.putExtra("ncommessa", NCommessa);
                    intent.putExtra("nordine", NOrdine);
                    intent.putExtra("cliente", Cliente);
                    intent.putExtra("codcliente", CodiceCliente);
                    intent.putExtra("refprod", RefProd);
                    startActivity(intent);
                });
            }

            for (int k = 0; k < riga.size(); k++) {
                String valore = riga.get(k);
                TextView tv = new TextView(this);
                tv.setText(valore);
                tv.setTextAppearance(this, android.R.style.TextAppearance_Holo);
                tv.setPadding(15, 15, 15, 15);
                tv.setTextSize(18);
                // Quantity cells hold Italian text such as "12,50"; the comma is turned back into
                // a dot, giving "12.50", before Formatta formats it for display.
                if (k>=4  && k<=5){valore=valore.replace(",", ".");tv.setText(ConnettiTest.Formatta(valore,"DecimaleView"));tv.setGravity(Gravity.END);tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);}
                row.addView(tv);
            }
            tableLayout.addView(row);
        }
        Log.d("WND", "creaTabella > Fine");
        // Nascondi loader
        loaderOverlay.setVisibility(View.GONE);
    }

    /**
     * Returns "" when the key is missing, never null.
     */
    private String getStringFromPreferences(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(settings.PrefsContainer, context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_dettaglio, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Whole-order mode returns to the order list, reusing an existing instance through
        // CLEAR_TOP and SINGLE_TOP. Product mode restarts this screen without "refprod", so it
        // opens in whole-order mode.
        if (item.getItemId() == android.R.id.home) {
            if (RefProd==0){
                Intent intent = new Intent(this, OrdiniActivityTest.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);} else{
                Intent intent = new Intent(this, this.getClass());
                intent.putExtra("barcode",Barcode);
                intent.putExtra("ncommessa",NCommessa);
                intent.putExtra("nordine",NOrdine);
                intent.putExtra("cliente",Cliente);
                intent.putExtra("codcliente",CodiceCliente);

                finish();
                startActivity(intent);
            }
            return true;
        }

        if (item.getItemId() == R.id.dittasede){
            // Crea un Intent per avviare SelezioneDittaSedeActivityTest
            Intent intent = new Intent(this, SelezioneDittaSedeActivityTest.class);
            // CLEAR_TOP removes the screens above an existing SelezioneDittaSedeActivityTest
            // instead of stacking a new one on them.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        }
        if (item.getItemId() == R.id.commesse){
            // Crea un Intent per avviare OrdiniActivityTest
            Intent intent = new Intent(this, OrdiniActivityTest.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        }
        if (item.getItemId() == R.id.logout) {
            // Crea un Intent per avviare SelezioneDittaSedeActivityTest
            Intent intent = new Intent(this, SelezioneDittaSedeActivityTest.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // Same target as the company/site item; the "Logout" extra is what sets the two apart.
            intent.putExtra("Logout", true);
            startActivity(intent);
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        // The default back handling runs first; then, as with the home button, whole-order mode
        // opens the order list and product mode opens this screen without "refprod".
        super.onBackPressed();
        if (RefProd==0){Intent intent = new Intent(this, OrdiniActivityTest.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);} else {
            Intent intent = new Intent(this, DettaglioOrdineActivityTest.class);
            intent.putExtra("barcode",Barcode);
            intent.putExtra("ncommessa",NCommessa);
            intent.putExtra("nordine",NOrdine);
            intent.putExtra("cliente",Cliente);
            intent.putExtra("codcliente",CodiceCliente);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }
}
