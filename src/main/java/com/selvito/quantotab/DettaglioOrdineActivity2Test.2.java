package com.selvito.quantotab;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Order detail screen. Without refprod it lists the order's top-level products. With refprod it
 * shows one order row with its components, initial checks, operators, machine phases, quality
 * checks and the saldo data.
 */
public class DettaglioOrdineActivity2Test extends AppCompatActivity {

    String TAG = "WNDDEF";
    private Settings settings = new Settings();
    private int idDitta, idSede;
    private String codiceTerminale;
    ConnettiTest connetti = new ConnettiTest();
    private TextView textIntestazione;
    private Handler handler = new Handler();
    private String Barcode;
    private String NCommessa;
    private int NOrdine;
    private String Cliente, CntCmsa;
    private int CodiceCliente;
    private RecyclerView recyclerView;
    private RecyclerView recyclerViewOperatoriR, recyclerViewOperatoriQ, recyclerViewOperatoriO, recyclerViewControlli, recyclerViewControlliQualita;
    private ComponenteOrdineAdapter adapter;
    CheckboxAdapterOp adapterOpR, adapterOpQ, adapterOpO;
    private CheckboxAdapter adapterControlli;
    private CheckboxAdapterQualita adapterControlliqualita;
    private ArrayList<RigaCaricoProduzione> listaComponenti = new ArrayList<>();
    private ArrayList<RigaCaricoProduzione> listaComponentiSaldo = new ArrayList<>();
    private ArrayList<Operatori> listaOperatori = new ArrayList<>();
    List<ControlloOperatori> OperatoriR = new ArrayList<>();
    List<ControlloOperatori> OperatoriQ = new ArrayList<>();
    List<ControlloOperatori> OperatoriO = new ArrayList<>();
    List<ControlloIniziale> Controlli = new ArrayList<>();
    List<ControlloQualita> ControlliQualita = new ArrayList<>();

    private EditText editRicercaOperatoriR, editRicercaOperatoriQ, editRicercaOperatoriO,editRicercaControlli;

    TextView Intestazione, PzConf,  text_intestazione_elencofasimacchina, text_intestazione_controlliqualita, text_intestazione_operatoriR, text_intestazione_operatoriQ, text_intestazione_operatoriO, text_intestazione_controlli, text_intestazione_elencofasi, text_intestazione_elencofasioperatore;
    private TextView recyclerViewElencoFasiIniziali, recyclerViewElencoFasiMacchina, recyclerViewElencoFasiOperatore;
    TextView ConfezioniLbl, QtaOrdinata, QtaDone;
    Button BtnSendFasiIniziali,BtnSendFaseMacchina,BtnComponenti, BtnIstruzioni, BtnAllegati, BtnLavorazioni, BtnPresenze, BtnVerifiche, BtnControlli, BtnSendVersamento,BtnSendControlliQualita,BtnSendPresenze;
    LinearLayout BtnContainer,LytAzioni,LytAzioni2,LytFunzioni;
    private TableLayout tableLayout, tableSaldoLayout, tableEtichetteLayout, tableLottiLayout, tableConsiderazioniLayout;

    EditText QtaVersata, Collo, Lotto, Confezioni,edtNote,edtNoteEtichette,edtConsiderazioni;
    CheckBox Saldo;

    List<FaseIniziale> Fasi = new ArrayList<FaseIniziale>();
    String guid = "", guidOp="";
    String RefArticolo = "";
    /**
     * ISO-8601 year-month-day taken once when the activity is built. It stays unchanged if the
     * screen is left open past midnight.
     */
    String DataOggi = LocalDate.now().toString();
    JSONArray OperatoriCoinvolti = new JSONArray();
    JSONArray ValFasiOperatore, ValFasiMacchina, ValControlliQualita;
    JSONArray RefIdMacchina, RefIdMacchinaInstallazione, ListaFasiMacchina;
    String RefTipoArticolo, RefIdArticolo;
    private String AnnoEsercizio;
    private int RigaProd;
    int RefProd = 0;
    private int IdTpDc;
    private int IdTpDcBase;
    private String idContainer;
    private String RefBearer;
    private Runnable dopoCaricamentoFasiIniziali;
    View overlayControlliQualita, overlayVerificheIniziali, overlay_saldocommessa;
    FrameLayout loaderOverlay;
    int ValoreCollo = 0;

    /**
     * Main-looper handler for the quality-check overlay. The runnable reposts itself every 300000
     * ms (5 min).
     */
    private final Handler handler2 = new Handler(Looper.getMainLooper());
    private final Runnable overlayRunnable = new Runnable() {
        @Override
        public void run() {
            mostraOverlayControlliQualita();
            handler2.postDelayed(this, 300000); // ogni 5 minuti
        }
    };
    TableLayout tabProdTable;
    /**
     * Wires the views and listeners, checks the required extras, then starts the delayed chain of
     * server calls that fills the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dettaglio_ordine2);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("QuantoTab");
        Log.d(TAG, "FiltroChiusure: "+getStringFromPreferences(this,"FiltroChiusure"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        RefIdMacchina = new JSONArray();
        ListaFasiMacchina= new JSONArray();
        // The installation list exists only when the preference is set at creation. Every later
        // use of it is guarded by the same preference.
        if (getBooleanFromPreferences(this,"Installazione")) {
            RefIdMacchinaInstallazione = new JSONArray();
        }
        loaderOverlay = findViewById(R.id.loaderOverlay);
        tabProdTable = findViewById(R.id.tabProdTable);
        // 0 means list mode, showing top-level products. A value above 0 is the order row shown in
        // detail, with its components, phases and operators.
        RefProd = getIntent().hasExtra("refprod")
                ? getIntent().getIntExtra("refprod",0)
                : 0;

        tableLayout = findViewById(R.id.tabContentTable);
        tableSaldoLayout = findViewById(R.id.tabSaldoContentTable);
        tableEtichetteLayout = findViewById(R.id.tabEtichette);
        tableLottiLayout = findViewById(R.id.tabLotti);
        tableConsiderazioniLayout = findViewById(R.id.tabConsiderazioni);
        edtNote = findViewById(R.id.edtNote);
        edtNoteEtichette= findViewById(R.id.edtNoteEtichette);
        edtConsiderazioni = findViewById(R.id.edtConsiderazioni);
        connetti.setContext(this);
        connetti.setCallback(callback);
        // One machine guid per activity instance. It is the GUIDMACCHINA of rows built here unless
        // replaced from an existing open phase.
        guid = UUID.randomUUID().toString();
        guidOp = UUID.randomUUID().toString();
        LytAzioni = findViewById(R.id.Lyt_Azioni);
        LytAzioni2 = findViewById(R.id.Lyt_Azioni2);
        LytFunzioni = findViewById(R.id.Lyt_Funzioni);
        Intestazione = findViewById(R.id.text_intestazione_tipoprod);
        BtnSendFasiIniziali = findViewById(R.id.btn_sendfasiiniziali);
        BtnSendFaseMacchina = findViewById(R.id.btn_sendfase);
        BtnSendControlliQualita = findViewById(R.id.btn_sendclqualita);
        BtnSendVersamento = findViewById(R.id.btn_sendversamento);
        BtnSendPresenze = findViewById(R.id.btn_sendPresenze);
        BtnContainer = findViewById(R.id.BtnContainer);
        BtnComponenti = findViewById(R.id.BtnComponenti);
        BtnIstruzioni = findViewById(R.id.BtnIstruzioni);
        BtnAllegati = findViewById(R.id.BtnAllegati);
        BtnLavorazioni = findViewById(R.id.BtnLavorazioni);
        BtnPresenze = findViewById(R.id.BtnPresenze);
        BtnVerifiche = findViewById(R.id.BtnVerificheIniziali);
        BtnControlli = findViewById(R.id.BtnControlli);
        List<Button> buttons = Arrays.asList(BtnComponenti, BtnIstruzioni, BtnAllegati, BtnLavorazioni, BtnPresenze,BtnVerifiche,BtnControlli);


        // Only one section button is highlighted at a time: every click resets all seven, then
        // highlights the clicked one.
        for (Button button : buttons) {
            button.setOnClickListener(v -> {
                // reset di tutti i bottoni
                for (Button b : buttons) {
                    b.setBackgroundColor(Color.parseColor("#6200EE")); // colore normale
                    b.setTextColor(Color.WHITE);                       // testo normale
                }

                // evidenzia quello cliccato
                button.setBackgroundColor(Color.parseColor("#336699")); // colore evidenziato
                button.setTextColor(Color.WHITE);                       // testo evidenziato
            });
        }
        // The product table starts disabled.
        setViewGroupEnabled(tabProdTable,false);
        GestisciLoader(false);
        if (RefProd==0)
            Intestazione.setText("Prodotti");
        initViews();
        QtaOrdinata = findViewById(R.id.qta_ordinata);
        QtaDone = findViewById(R.id.qta_done);
        PzConf = findViewById(R.id.PzxConf);
        QtaVersata = findViewById(R.id.qta_versata);
        Collo = findViewById(R.id.Collo);
        Lotto = findViewById(R.id.Lotto);
        Confezioni = findViewById(R.id.Confezioni);
        ConfezioniLbl = findViewById(R.id.ConfezioniLbl);
        Saldo = findViewById(R.id.Saldo);
        recyclerView = findViewById(R.id.recycler_componenti);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        text_intestazione_operatoriR = findViewById(R.id.text_intestazione_operatoriR);
        text_intestazione_operatoriQ = findViewById(R.id.text_intestazione_operatoriQ);
        text_intestazione_operatoriO = findViewById(R.id.text_intestazione_operatoriO);
        recyclerViewOperatoriR = findViewById(R.id.recycler_operatoriR);
        recyclerViewOperatoriR.setLayoutManager(new LinearLayoutManager(this));
        editRicercaOperatoriR = findViewById(R.id.edit_ricerca_responsabili);
        recyclerViewOperatoriQ = findViewById(R.id.recycler_operatoriQ);
        recyclerViewOperatoriQ.setLayoutManager(new LinearLayoutManager(this));
        editRicercaOperatoriQ = findViewById(R.id.edit_ricerca_responsabili_qualita);
        recyclerViewOperatoriO = findViewById(R.id.recycler_operatoriO);
        recyclerViewOperatoriO.setLayoutManager(new LinearLayoutManager(this));
        editRicercaOperatoriO = findViewById(R.id.edit_ricerca_operatori);
        recyclerViewControlli = findViewById(R.id.recycler_controlli);
        recyclerViewControlli.setLayoutManager(new LinearLayoutManager(this));
        editRicercaControlli = findViewById(R.id.edit_ricerca_controlli);


        // Adattatori
        adapterControlli = new CheckboxAdapter(Controlli);
        recyclerViewControlli.setAdapter(adapterControlli);

        editRicercaControlli.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapterControlli.filter(s.toString());
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // Adattatori
        adapterOpR = new CheckboxAdapterOp(OperatoriR);
        recyclerViewOperatoriR.setAdapter(adapterOpR);
        editRicercaOperatoriR.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapterOpR.filter(s.toString());
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        adapterOpQ = new CheckboxAdapterOp(OperatoriQ);
        recyclerViewOperatoriQ.setAdapter(adapterOpQ);
        editRicercaOperatoriQ.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapterOpQ.filter(s.toString());
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        adapterOpO = new CheckboxAdapterOp(OperatoriO);
        recyclerViewOperatoriO.setAdapter(adapterOpO);
        editRicercaOperatoriO.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapterOpO.filter(s.toString());
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        text_intestazione_controlli = findViewById(R.id.text_intestazione_controlli);

        recyclerViewElencoFasiIniziali = findViewById(R.id.recycler_elencofasi);
        text_intestazione_elencofasi = findViewById(R.id.text_intestazione_elencofasi);

        text_intestazione_elencofasimacchina = findViewById(R.id.text_intestazione_elencofasimacchina);
        recyclerViewElencoFasiMacchina = findViewById(R.id.recycler_elencofasimacchina);

        text_intestazione_elencofasioperatore = findViewById(R.id.text_intestazione_elencofasioperatore);
        recyclerViewElencoFasiOperatore = findViewById(R.id.recycler_elencofasioperatore);

        text_intestazione_controlliqualita = findViewById(R.id.text_intestazione_controlliqualita);
        recyclerViewControlliQualita = findViewById(R.id.recycler_controlliqualita);
        recyclerViewControlliQualita.setLayoutManager(new LinearLayoutManager(this));

        ImageView closesaldocommessa = findViewById(R.id.close_saldocommessa);
        overlay_saldocommessa = findViewById(R.id.overlay_saldocommessa);
        findViewById(R.id.BtnDatiSaldo).setOnClickListener(v->mostraTabellaSaldo("",0.00f,true));

        // The layout must define edtRotolo1..5 and edtResiduo1..5. getIdentifier returns 0 for an
        // unknown name, findViewById then gives null, and the listener setup fails.
        for (int i = 1; i <= 5; i++) {
            String idName = "edtRotolo" + i;
            int resID = getResources().getIdentifier(idName, "id", getPackageName());
            EditText edtRotolo = findViewById(resID);

            String idName2 = "edtResiduo" + i;
            int resID2 = getResources().getIdentifier(idName2, "id", getPackageName());
            EditText edtResiduo = findViewById(resID2);

            preparaCampoNumerico(edtRotolo);
            // Debounced check: onTextChanged cancels the pending run and afterTextChanged posts a
            // new one. So the check runs 1 s after the last keystroke. Changes made while saldo
            // data loads, or by this watcher's own setText, are ignored.
            edtRotolo.addTextChangedListener(new TextWatcher() {
                private String current = "";
                Runnable workRunnable;
                Handler handler = new Handler(Looper.getMainLooper());
                boolean isFormatting = false;

                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (workRunnable != null) {
                        handler.removeCallbacks(workRunnable);
                    }
                }
                @Override
                public void afterTextChanged(Editable s) {
                    // Skips text rewrites made by DecimalFocusFormatter, so reformatting on focus
                    // change does not trigger the check.
                    if (DecimalFocusFormatter.isUpdating(edtRotolo)) return;
                    if (caricamentoDatiSaldo || isFormatting)
                        return;

                    workRunnable = () -> {
                        String text = s.toString().trim();
                        if (text.isEmpty())
                            return;

                        try {
                            // Parsing del testo inserito
                            double val = DecimalText.parse(text,true).doubleValue();

                            // Formattazione alla localizzazione italiana (usa la virgola come separatore decimale)
                            NumberFormat nf = NumberFormat.getNumberInstance(Locale.ITALY);
                            nf.setMinimumFractionDigits(2);
                            nf.setMaximumFractionDigits(2);
                            String formattato = nf.format(val);

                            // An empty residual counts as 0, which disables the check.
                            Double ValConfronto = edtResiduo.getText().toString().equals("")?0:DecimalFocusFormatter.value(edtResiduo);

                                // Rule: the initial roll value may not be below the residual when
                                // a residual is set and the overlay is not in manual mode. For
                                // example, roll 10,00 with residual 12,50 clears the roll and
                                // shows the dialog. Empty text ends the run early, and text that
                                // fails to parse is ignored without a message.
                                if (!overlaySaldoManuale && ValConfronto > 0 && DecimalFocusFormatter.value(edtRotolo) < ValConfronto) {
                                    // Raised around setText("") so this watcher does not schedule
                                    // a check for its own clearing.
                                    isFormatting = true;
                                    edtRotolo.setText("");
                                    isFormatting = false;
                                    new AlertDialog.Builder(DettaglioOrdineActivity2Test.this)
                                            .setTitle("Attenzione")
                                            .setMessage("Il valore non può essere inferiore al residuo")
                                            .setPositiveButton("OK", null)
                                            .show();
                                } else {
                                    isFormatting = true;
                                    isFormatting = false;
                                }

                        } catch (Exception e) {
                            // Ignora errori di parsing
                        }
                    };

                    handler.postDelayed(workRunnable, 1000); // attendi 1s dopo l'ultimo input
                }
            });

            preparaCampoNumerico(edtResiduo);
            // Mirror of the roll watcher. The residual may not exceed a roll value above 0. For
            // example, roll 10,00 with residual 12,50 clears the residual.
            edtResiduo.addTextChangedListener(new TextWatcher() {
                private String current = "";
                Runnable workRunnable;
                Handler handler = new Handler(Looper.getMainLooper());
                boolean isFormatting = false;

                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (workRunnable != null) {
                        handler.removeCallbacks(workRunnable);
                    }
                }
                @Override
                public void afterTextChanged(Editable s) {
                    if (DecimalFocusFormatter.isUpdating(edtResiduo)) return;
                    if (caricamentoDatiSaldo || isFormatting)
                        return;
                    if (isFormatting) return;

                    workRunnable = () -> {
                        String text = s.toString().trim();
                        if (text.isEmpty())
                            return;

                        try {
                            // Parsing del testo inserito
                            double val = DecimalText.parse(text,true).doubleValue();

                            // Formattazione alla localizzazione italiana (usa la virgola come separatore decimale)
                            NumberFormat nf = NumberFormat.getNumberInstance(Locale.ITALY);
                            nf.setMinimumFractionDigits(2);
                            nf.setMaximumFractionDigits(2);
                            String formattato = nf.format(val);

                            // An empty roll counts as 0, which disables the check.
                            Double ValConfronto = edtRotolo.getText().toString().equals("")?0:DecimalFocusFormatter.value(edtRotolo);
                                if (!overlaySaldoManuale && ValConfronto > 0 && DecimalFocusFormatter.value(edtResiduo) > ValConfronto) {
                                    isFormatting = true;
                                    edtResiduo.setText("");
                                    isFormatting = false;
                                    new AlertDialog.Builder(DettaglioOrdineActivity2Test.this)
                                            .setTitle("Attenzione")
                                            .setMessage("Il valore non può essere superiore al valore iniziale")
                                            .setPositiveButton("OK", null)
                                            .show();
                                } else {
                                    isFormatting = true;
                                    isFormatting = false;
                                }

                        } catch (Exception e) {
                            // Ignora errori di parsing
                        }
                    };

                    handler.postDelayed(workRunnable, 1000); // attendi 1s dopo l'ultimo input
                }
            });
        }

        ImageView closeButtonVerificheIniziali = findViewById(R.id.close_verificheiniziali);
        overlayVerificheIniziali = findViewById(R.id.overlay_verificheiniziali);

        ImageView closeButtonControlliQualita = findViewById(R.id.close_controlliqualita);
        ImageView stop_audio = findViewById(R.id.stop_audio);
        overlayControlliQualita = findViewById(R.id.overlay_controlliqualita);


        adapterControlliqualita = new CheckboxAdapterQualita(ControlliQualita);
        recyclerViewControlliQualita.setAdapter(adapterControlliqualita);

        SharedPreferences prefs = getSharedPreferences(settings.PrefsContainer, MODE_PRIVATE);
        idDitta = prefs.getInt("id_ditta", 0);
        idSede = prefs.getInt("id_sede", 0);
        codiceTerminale = prefs.getString("codice_terminale", null);
        RefBearer = prefs.getString("Bearer", null);

        // First click: asks a non-cancelable question, so one of the two answers always sets
        // VersamentoSaldo to true and ticks the box. A second click clears all three flags and
        // unticks it.
        Saldo.setOnClickListener(view -> {
            if (DistintaCliccato) {
                UsaDistinta = false;
                VersamentoSaldo = false;
                DistintaCliccato = false;
                ((CheckBox) view).setChecked(false);
            }
            else {
                DistintaCliccato = true;
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle("ATTENZIONE!")
                        .setMessage("Vuoi utilizzare i valori dei componenti esattamente come sono nell'ordine?\n\nRispondendo SI, le quantità dei componenti verranno ricalcolate.\n\nRispondendo NO i valori verranno riportati così come sono")
                        .setPositiveButton("Sì", (dialogInterface, which) -> {
                            UsaDistinta = false;
                            VersamentoSaldo = true;
                            ((CheckBox) view).setChecked(true);
                        })
                        .setNegativeButton("No", (dialogInterface, which) -> {
                            UsaDistinta = true;
                            VersamentoSaldo = true;
                            ((CheckBox) view).setChecked(true);
                        })
                        .setCancelable(false)
                        .create();

                dialog.show();

                // The dialog buttons exist only after show(), so they are fetched and resized
                // after it.
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                positiveButton.setTextSize(20);
                negativeButton.setTextSize(20);
            }
        });

        Barcode = getIntent().getStringExtra("barcode");
        NCommessa = getIntent().getStringExtra("ncommessa");
        NOrdine = getIntent().getIntExtra("nordine",0);
        Cliente = getIntent().getStringExtra("cliente");
        CodiceCliente = getIntent().getIntExtra("codcliente",0);
        CntCmsa = getIntent().getStringExtra("cntcmsa");
        ValFasiMacchina = new JSONArray();
        ValFasiOperatore = new JSONArray();
        ValControlliQualita = new JSONArray();



        // All these values are required. Without them the activity finishes, and none of the
        // listeners or loads in the else branch are set up.
        if(idDitta == 0 || idSede == 0 || codiceTerminale == null || Barcode == null || NCommessa == null || NOrdine == 0 || Cliente == null) {
            Toast.makeText(this, "Dati terminale mancanti", Toast.LENGTH_LONG).show();
            finish();
        } else {
            // Tapping a row opens a detail copy of this activity, only from list mode. It carries
            // the same order extras plus that row's N_ID_R_DOCP as refprod.
            adapter = new ComponenteOrdineAdapter(listaComponenti, ordine -> {
                if (RefProd==0) {
                    Intent intent = new Intent(DettaglioOrdineActivity2Test.this, DettaglioOrdineActivity2Test.class);
                    intent.putExtra("barcode", Barcode);
                    intent.putExtra("ncommessa", NCommessa);
                    intent.putExtra("nordine", NOrdine);
                    intent.putExtra("cliente", Cliente);
                    intent.putExtra("codcliente", CodiceCliente);
                    intent.putExtra("refprod", ordine.N_ID_R_DOCP);
                    intent.putExtra("cntcmsa", CntCmsa);
                    startActivity(intent);
                }
            });
            recyclerView.setAdapter(adapter);

            preparaCampoNumerico(QtaVersata);
            // Reformats 1 s after the last keystroke, only for user typing with focus.
            // isFormatting is raised around ApplicaFormattazione so the text it writes is not
            // handled again.
            QtaVersata.addTextChangedListener(new TextWatcher() {
                private Handler handler = new Handler(Looper.getMainLooper());
                private Runnable hideKeyboardRunnable = new Runnable() {
                    @Override
                    public void run() {
                        isFormatting = true;
                        ApplicaFormattazione();
                        isFormatting = false;
                    }
                };
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (DecimalFocusFormatter.isUpdating(QtaVersata)) return;
                    if (!QtaVersata.hasFocus()) return;
                    if (isFormatting) return;

                    handler.removeCallbacks(hideKeyboardRunnable);
                    if (!s.toString().equals(QtaVersata.getText()))
                        handler.postDelayed(hideKeyboardRunnable, 1000);
                }
                @Override public void afterTextChanged(Editable s) {}
            });

            preparaCampoNumerico(Confezioni);
            // Derives the quantity poured from the packs, only while the user types in Confezioni.
            // Text set by code, or without focus, is ignored.
            Confezioni.addTextChangedListener(new TextWatcher() {
                private Handler handlerConf = new Handler(Looper.getMainLooper());
                private Runnable hideKeyboardRunnableConf = new Runnable() {
                    @Override
                    public void run() {
                        isFormatting = true;
                        ApplicaFormattazione();
                        isFormatting = false;
                    }
                };
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (DecimalFocusFormatter.isUpdating(Confezioni)) return;
                    if (!Confezioni.hasFocus()) return;
                    if (isFormatting) return;

                    if (!s.toString().equals("")) {
                        double ValConf = 0;
                        try {
                            ValConf = DecimalFocusFormatter.value(Confezioni);
                        } catch (NumberFormatException e) {
                            return;
                        }
                        // The cast binds to ValConf before the multiply, so fractional packs are
                        // dropped. For example, 3,7 packs with PzConf 12 give 3 × 12 = 36. PzConf
                        // must hold an integer, since only the pack parse is guarded.
                        String ValoreVersamento = String.valueOf(Math.round((int) ValConf * Integer.parseInt(PzConf.getText().toString())));
                        // Confezioni holds focus here, so QtaVersata does not. The formatted value
                        // is written, and QtaVersata's own watcher ignores the change because it
                        // lacks focus.
                        QtaVersata.setText(!QtaVersata.hasFocus() ? ConnettiTest.Formatta(ValoreVersamento,"DecimaleView") : ValoreVersamento);
                    } else {
                        QtaVersata.setText("");
                    }

                    handlerConf.removeCallbacks(hideKeyboardRunnableConf);
                    if (!s.toString().equals(Confezioni.getText()))
                        handlerConf.postDelayed(hideKeyboardRunnableConf, 1000);
                }
                @Override public void afterTextChanged(Editable s) {}
            });

            BtnComponenti.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mostraTabella(TipoTabella.COMPONENTI);
                }
            }));

            BtnIstruzioni.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mostraTabella(TipoTabella.ISTRUZIONI);
                }
            }));

            BtnAllegati.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mostraTabella(TipoTabella.ALLEGATI);
                }
            }));

            BtnVerifiche.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mostraTabella(TipoTabella.VERIFICHE);
                }
            }));

            BtnLavorazioni.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mostraTabella(TipoTabella.LAVORAZIONI);
                }
            }));

            BtnPresenze.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mostraTabella(TipoTabella.PRESENZE);
                }
            }));

            BtnControlli.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mostraTabella(TipoTabella.CONTROLLI);
                }
            }));

            closeButtonVerificheIniziali.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    overlayVerificheIniziali.setVisibility(View.GONE);
                }
            }));

            closesaldocommessa.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clearing caricamentoDatiSaldo lets the roll and residual watchers act on
                    // input again after the saldo overlay is closed.
                    richiestaDatiSaldo++;
                    caricamentoDatiSaldo = false;
                    loaderOverlay.setVisibility(View.GONE);
                    overlay_saldocommessa.setVisibility(View.GONE);
                }
            }));

            // Closing the quality overlay also stops the alert sound and sets RiproduciSuono back
            // to true.
            closeButtonControlliQualita.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fermaSuonoControlli();
                    overlayControlliQualita.setVisibility(View.GONE);
                    RiproduciSuono = true;
                }
            }));

            stop_audio.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fermaSuonoControlli();
                    RiproduciSuono = true;
                }
            }));

            // Sends the initial checks. Mandatory checks are enforced only when no initial phases
            // exist yet. A mandatory check is incomplete if it is not ticked, or if it has a field
            // type and an empty value.
            BtnSendFasiIniziali.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Fasi.clear();
                    ValFasiOperatore = new JSONArray();
                    boolean OperatoriOk = false, OperatoriQOk=false;
                    String DataOra = DateTimeHelper.getCurrentIsoDateTime(false);
                    List<ControlloIniziale> controlli = adapterControlli.getItems();
                    StringBuilder controlliDaCompletare = new StringBuilder();
                    for(ControlloIniziale c: controlli){
                        if (!TrovateFasiIniziali && c.isVincolante()) {
                            boolean campoRichiesto = c.getTipoCampo()!=null && !c.getTipoCampo().trim().isEmpty();
                            boolean campoVuoto = c.getValoreTesto()==null || c.getValoreTesto().trim().isEmpty();
                            if (!c.isSelected() || (campoRichiesto && campoVuoto)) {
                                controlliDaCompletare.append("\n• ").append(c.getIdFase()).append(" - ").append(c.getDescrizione());
                                if (!c.isSelected()) {
                                    controlliDaCompletare.append(" (selezionare)");
                                }
                                if (campoRichiesto && campoVuoto) {
                                    controlliDaCompletare.append(" (compilare il valore)");
                                }
                            }
                        }
                    }
                    if (controlliDaCompletare.length() > 0) {
                        new AlertDialog.Builder(DettaglioOrdineActivity2Test.this)
                                .setTitle("Controlli obbligatori")
                                .setMessage("Per proseguire completare i seguenti controlli:" + controlliDaCompletare)
                                .setPositiveButton("OK", null)
                                .show();
                        return;
                    }
                    List<ControlloOperatori> operatorisR = adapterOpR.getItems();
                    List<ControlloOperatori> operatorisQ = adapterOpQ.getItems();
                    List<ControlloOperatori> operatorisO = adapterOpO.getItems();

                    String RefRuolo = "";

                    // Roles are walked in the fixed order R, Q, O. Only R builds FaseIniziale
                    // rows, and only when no phases exist. For example, 2 responsible operators
                    // and 4 checks give 8 rows.
                    for(int i=0;i<3;i++) {
                        List<ControlloOperatori> operatoris = Collections.emptyList();

                        if(i == 0) {
                            operatoris = operatorisR;
                            RefRuolo = "R";
                        }
                        else if(i == 1) {
                            operatoris = operatorisQ;
                            RefRuolo = "Q";
                        }
                        else if(i == 2) {
                            operatoris = operatorisO;
                            RefRuolo = "O";
                        }

                        for (ControlloOperatori c :operatoris)  {
                            if (!c.isSelected())
                                continue;
                            else
                            if (RefRuolo.equals("R"))
                                OperatoriOk = true;
                            if (RefRuolo.equals("Q"))
                                OperatoriQOk = true;
                        // Each selected operator gets a fresh guidOp, so each operator row has its
                        // own GUIDOPERATORE under the shared machine guid.
                        guidOp = UUID.randomUUID().toString();

                        for(ControlloIniziale c1 :controlli) {
                            if (i > 0 || TrovateFasiIniziali) {
                                continue;
                            }
                            Fasi.add(new FaseIniziale(
                                    idDitta,
                                    idSede,
                                    IdTpDc,
                                    IdTpDcBase,
                                    AnnoEsercizio,
                                    NOrdine,
                                    NCommessa,
                                    RefTipoArticolo,
                                    RefIdArticolo,
                                    CodiceCliente,
                                    DataOra,
                                    Integer.parseInt(c.getIdOperatore()),
                                    c1.getIdFase(),
                                    c1.isSelected(),
                                    RefProd));
                            Fasi.get(Fasi.size()-1).setDescControllo(c1.getValoreTesto());
                        }
                        JSONObject obj1 = new JSONObject();
                        try {
                            obj1.put("GUIDMACCHINA", guid);
                            obj1.put("GUIDOPERATORE", guidOp);
                            obj1.put("n_ID_NOMI", c.getIdOperatore());
                            obj1.put("ID_RUOLO", RefRuolo);
                            obj1.put("DATA", DataOggi);
                            obj1.put("INIZIO", null);
                            obj1.put("FINE", DataOra);
                            ValFasiOperatore.put(obj1);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        }
                    }
                        // Needs at least one responsible (R) and one quality responsible (Q). When
                        // no checks are loaded and no phases exist, Fasi stays empty and this also
                        // falls to the warning dialog.
                        if (OperatoriOk && OperatoriQOk && (TrovateFasiIniziali || !Fasi.isEmpty())) {
                            if (TrovateFasiIniziali) {
                                SendFase("Inizio", "", 0);
                                overlayVerificheIniziali.setVisibility(View.GONE);
                            } else
                                ApiHelper.sendFasiIniziali(
                                    Fasi,
                                    "1.0",
                                    idDitta,
                                    idSede,
                                    codiceTerminale,
                                    connetti.RemoteUrl,
                                    connetti.Bearer,
                                    new LoginCallback() {
                                        @Override
                                        public void onLoginSuccess() {
                                            OkInvioFasiIniziali = true;
                                            SendFase("Inizio", "", 0);
                                            Toast.makeText(DettaglioOrdineActivity2Test.this, "Controlli iniziali inviati con successo", Toast.LENGTH_SHORT).show();
                                            overlayVerificheIniziali.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onLoginFailed(String error) {
                                            new AlertDialog.Builder(DettaglioOrdineActivity2Test.this)
                                                    .setTitle("Errore")
                                                    .setMessage("Errore invio controlli iniziali\n" + error)
                                                    .setPositiveButton("RIPROVA", (dialog, which) -> {
                                                        // Retry runs the whole click again. Fasi,
                                                        // ValFasiOperatore and guidOp are all rebuilt from
                                                        // the current selections.
                                                        BtnSendFasiIniziali.performClick();
                                                    })
                                                    .setNegativeButton("ANNULLA", null)
                                                    .show();
                                        }
                                    }
                            );
                        } else
                            new AlertDialog.Builder(DettaglioOrdineActivity2Test.this)
                                    .setTitle("Attenzione")
                                    .setMessage("Per proseguire selezionare almeno un responsabile e un responsabile qualità")
                                    .setPositiveButton("OK", null)
                                    .show();
                }
            }));

            // Same mandatory-check rule as the initial-phase button, but no FaseIniziale rows are
            // built. The operator rows are handed over with SetValFasiOperatore before SendFase,
            // so the phase starts with them. The text of datainizio is passed as the start.
            BtnSendPresenze.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditText datainizio = (EditText) findViewById(R.id.datainizio);
                    Fasi.clear();
                    ValFasiOperatore = new JSONArray();
                    String DataOra = DateTimeHelper.getCurrentIsoDateTime(false);
                    List<ControlloIniziale> controlli = adapterControlli.getItems();
                    StringBuilder controlliDaCompletare = new StringBuilder();
                    for(ControlloIniziale c: controlli){
                        if (!TrovateFasiIniziali && c.isVincolante()) {
                            boolean campoRichiesto = c.getTipoCampo()!=null && !c.getTipoCampo().trim().isEmpty();
                            boolean campoVuoto = c.getValoreTesto()==null || c.getValoreTesto().trim().isEmpty();
                            if (!c.isSelected() || (campoRichiesto && campoVuoto)) {
                                controlliDaCompletare.append("\n• ").append(c.getIdFase()).append(" - ").append(c.getDescrizione());
                                if (!c.isSelected()) {
                                    controlliDaCompletare.append(" (selezionare)");
                                }
                                if (campoRichiesto && campoVuoto) {
                                    controlliDaCompletare.append(" (compilare il valore)");
                                }
                            }
                        }
                    }
                    if (controlliDaCompletare.length() > 0) {
                        new AlertDialog.Builder(DettaglioOrdineActivity2Test.this)
                                .setTitle("Controlli obbligatori")
                                .setMessage("Per proseguire completare i seguenti controlli:" + controlliDaCompletare)
                                .setPositiveButton("OK", null)
                                .show();
                        return;
                    }
                    List<ControlloOperatori> operatorisR = adapterOpR.getItems();
                    List<ControlloOperatori> operatorisQ = adapterOpQ.getItems();
                    List<ControlloOperatori> operatorisO = adapterOpO.getItems();

                    String RefRuolo = "";
                    boolean TrovatoResponsabile = false, TrovatoResponsabileQ = false;
                    for(int i=0;i<3;i++) {
                        List<ControlloOperatori> operatoris = Collections.emptyList();
                        if(i == 0) {
                            operatoris = operatorisR;
                            RefRuolo = "R";
                        }
                        else if(i == 1) {
                            operatoris = operatorisQ;
                            RefRuolo = "Q";
                        }
                        else if(i == 2) {
                            operatoris = operatorisO;
                            RefRuolo = "O";
                        }

                        for (ControlloOperatori c :operatoris)  {
                            if (!c.isSelected())
                                continue;
                            guidOp = UUID.randomUUID().toString();

                                if (RefRuolo.equals("R")) { TrovatoResponsabile = true; }
                                if (RefRuolo.equals("Q")) { TrovatoResponsabileQ = true; }
                                JSONObject obj1 = new JSONObject();
                                try {
                                    obj1.put("GUIDMACCHINA", guid);
                                    obj1.put("GUIDOPERATORE", guidOp);
                                    obj1.put("n_ID_NOMI", c.getIdOperatore());
                                    obj1.put("ID_RUOLO", RefRuolo);
                                    obj1.put("DATA", DataOggi);
                                    obj1.put("INIZIO", null);
                                    obj1.put("FINE", DataOra);
                                    ValFasiOperatore.put(obj1);
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                        }
                    }
                        // Needs both an R and a Q operator. At least one built row is implied by
                        // those two flags.
                        if (TrovatoResponsabile && TrovatoResponsabileQ &&(ValFasiOperatore.length()!=0)) {
                            SetValFasiOperatore(ValFasiOperatore);
                            SendFase("Inizio",datainizio.getText().toString(),0);
                            overlayVerificheIniziali.setVisibility(View.GONE);
                        }
                        else
                            new AlertDialog.Builder(DettaglioOrdineActivity2Test.this)
                                .setTitle("Attenzione")
                                .setMessage("Per proseguire selezionare un responsabile e un responsabile qualità")
                                .setPositiveButton("OK", null)
                                .show();
                }
            }));

            // Every control that has a field type must carry a value before sending. Each control,
            // ticked or not, is sent as its own row with a new GUIDQUALITA under the current
            // machine guid.
            BtnSendControlliQualita.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String DataOra = DateTimeHelper.getCurrentIsoDateTime(false);
                    List<ControlloQualita> controlli = adapterControlliqualita.getItems();
                    StringBuilder campiDaCompilare = new StringBuilder();

                    for (ControlloQualita c : controlli) {
                        boolean campoPresente = c.getTipoCampo()!=null && !c.getTipoCampo().trim().isEmpty();
                        boolean valoreVuoto = c.getValoreTesto()==null || c.getValoreTesto().trim().isEmpty();

                        if (campoPresente && valoreVuoto) {
                            campiDaCompilare.append("\n• ")
                                    .append(c.getIdFase())
                                    .append(" - ")
                                    .append(c.getDescrizione());
                        }
                    }

                    if (campiDaCompilare.length() > 0) {
                        new AlertDialog.Builder(DettaglioOrdineActivity2Test.this)
                                .setTitle("Valori mancanti")
                                .setMessage("Per inviare i controlli qualità compilare il valore dei seguenti controlli:" + campiDaCompilare)
                                .setPositiveButton("OK", null)
                                .show();
                        return;
                    }

                    ValControlliQualita = new JSONArray();
                    for(ControlloQualita c: controlli) {
                        try {
                            JSONObject obj1 = new JSONObject();
                    obj1.put("GUIDQUALITA", UUID.randomUUID().toString());
                    obj1.put("GUIDMACCHINA",guid);
                    obj1.put("ORA",DataOra);
                    obj1.put("N_ID_NOMI",2);
                    obj1.put("ID_QUALITA",c.getIdFase());
                    obj1.put("VALORE",c.isSelected());
                    obj1.put("VALORECAMPO",c.getValoreTesto());
                    ValControlliQualita.put(obj1);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    ApiSendAndRetry(
                            "ControlliQualita",
                            guid,
                            ValControlliQualita,
                            "",
                            ""
                    );
                }
            }));

            // Startup is a chain of delayed steps, not callbacks. Each step sets a request type,
            // calls chiamata, then reads the result from connetti after settings.HANDLERINTERVAL.
            // So each call must have finished within that interval, or the next step reads empty
            // or old data. All steps share the one connetti, so a new request type must not be set
            // while an earlier one is still pending.
            Handler handlerPre = new Handler(Looper.getMainLooper());
            handlerPre.postDelayed(() -> {
                connetti.SetLoginVals(getStringFromPreferences(this, "User"),getStringFromPreferences(this, "Cliente"),getStringFromPreferences(this, "Pass"));
                connetti.SetUrl(settings.standardUrl);
                connetti.setTipo("Bearer");
                connetti.chiamata();
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> {
                        if (connetti.getBearer()) {
                            connetti.setTipo("GetConfiguration");
                            connetti.chiamata();
                            Handler handler2 = new Handler(Looper.getMainLooper());
                            handler2.postDelayed(() -> {
                                connetti.SetDittaSede(String.valueOf(idDitta),String.valueOf(idSede));
                                connetti.SetTerminale(codiceTerminale);
                                connetti.SetBarcode(Barcode);
                                connetti.setTipo("GetRigheOrdine");
                                connetti.chiamata();
                                Handler handler3 = new Handler(Looper.getMainLooper());
                                handler3.postDelayed(() -> {
                                    if(connetti.getLstRigheOrdine().length() > 0) {
                                        JSONObject obj;
                                        try {

                                            JSONArray arr = connetti.getLstRigheOrdine();
                                            // Lot text per order row, keyed by N_ID_R_DOCP. A row
                                            // missing from the map gets an empty lot.
                                            Map<Integer, String> map = LottoChiusureHelper.perProdotto(arr,getStringFromPreferences(this,"FiltroChiusure"));
                                            if(arr.length() > 0) {
                                                StringBuilder AppendProdotto = new StringBuilder();
                                                int MaxCollo =0;
                                                for(int i=0; i< arr.length();i++) {
                                                    obj = arr.getJSONObject(i);
                                                    // The largest NumCol over all rows, including rows
                                                    // filtered out below. For example, NumCol values of
                                                    // 2, 5 and 3 give 5.
                                                    MaxCollo = obj.getInt("NumCol")>MaxCollo?obj.getInt("NumCol"):MaxCollo;
                                                    // In list mode (RefProd 0), only rows with no parent
                                                    // (N_ID_R_DOCP_SUP not above 0) are kept. In detail
                                                    // mode, the kept rows are the row itself and its
                                                    // direct children (SUP equal to RefProd). MaxCollo
                                                    // is taken before this filter, so it spans every row
                                                    // of the order.
                                                    if ((RefProd==0 && obj.getInt("N_ID_R_DOCP_SUP")>0) || (RefProd>0 && RefProd!=obj.getInt("N_ID_R_DOCP") && RefProd!=obj.getInt("N_ID_R_DOCP_SUP")))
                                                        continue;
                                                    // Only the row whose N_ID_R_DOCP equals RefProd
                                                    // fills the header fields, the quantities, Lotto,
                                                    // PzConf and the document keys used by later calls.
                                                    if (RefProd==obj.getInt("N_ID_R_DOCP")) {
                                                        idContainer = obj.getString("C_CONTAINER_ID");
                                                        RigaProd = obj.getInt("N_ID_R_DOCP");
                                                        SetAlIst(idContainer,RigaProd);
                                                        SetRefArticolo(obj.getString("C_ID_ARTICOLO"));
                                                        SetRefDoc(obj.getInt("N_ID_TP_DOCP_BASE"),obj.getInt("N_ID_TP_DOCP"),obj.getInt("C_ID_UNIPRO"),obj.getString("C_ID_TP_ARTICOLO"),obj.getString("C_ID_ARTICOLO"));
                                                        AppendProdotto.append("\n\nArticolo: "+obj.getString("C_ID_TP_ARTICOLO"))
                                                                .append(" "+obj.getString("C_ID_ARTICOLO"))
                                                                .append(" "+obj.getString("C_ID_VAR_ART"))
                                                                .append(" "+obj.getString("DESCRI_ARTI"));
                                                        QtaOrdinata.setText(ConnettiTest.Formatta(String.valueOf(obj.getDouble("N_QTA_USR_R_DOCP")),"DecimaleView"));
                                                        QtaDone.setText(ConnettiTest.Formatta(String.valueOf(obj.getDouble("QTA_DONE")),"DecimaleView"));
                                                        Lotto.setText(map.getOrDefault(obj.optInt("N_ID_R_DOCP"),""));
                                                        PzConf.setText(String.valueOf(obj.getInt("N_FATT_2")));
                                                        IdTpDc = obj.getInt("N_ID_TP_DOCP");
                                                        IdTpDcBase = obj.getInt("N_ID_TP_DOCP_BASE");
                                                        AnnoEsercizio = obj.getString("C_ANNO_ESERCIZIO");
                                                        // A top-level selected row queues a machine-phase
                                                        // row with INIZIO null and FINE now. If an open
                                                        // machine phase for this product is found later,
                                                        // ValFasiMacchina is replaced by that phase's row.
                                                        if(obj.getInt("N_ID_R_DOCP_SUP")==0) {
                                                            JSONObject obj1 = new JSONObject();
                                                            obj1.put("GUIDMACCHINA", guid);
                                                            obj1.put("N_ID_DITTA", obj.getInt("N_ID_DITTA"));
                                                            obj1.put("N_ID_SEDE", obj.getInt("N_ID_SEDE"));
                                                            obj1.put("N_ID_TP_DOCP", obj.getInt("N_ID_TP_DOCP"));
                                                            obj1.put("N_ID_TP_DOCP_BASE", obj.getInt("N_ID_TP_DOCP_BASE"));
                                                            obj1.put("C_ANNO_ESERCIZIO", obj.getString("C_ANNO_ESERCIZIO"));
                                                            obj1.put("N_NUM_DOCP", obj.getInt("N_NUM_DOCP"));
                                                            obj1.put("C_ID_CMSA", NCommessa);
                                                            obj1.put("N_ID_NOMI", CodiceCliente);
                                                            obj1.put("C_ID_TP_ARTICOLO", obj.getString("C_ID_TP_ARTICOLO"));
                                                            obj1.put("C_ID_ARTICOLO", obj.getString("C_ID_ARTICOLO"));
                                                            obj1.put("C_ID_VAR_ART", obj.getString("C_ID_VAR_ART"));
                                                            obj1.put("C_ID_LTT", obj.getString("C_ID_LTT"));
                                                            String DataOra = DateTimeHelper.getCurrentIsoDateTime(false);
                                                            obj1.put("DATA", DataOggi);
                                                            obj1.put("INIZIO", null);
                                                            obj1.put("FINE", DataOra);
                                                            obj1.put("n_ID_R_DOCP", RefProd);
                                                            ValFasiMacchina.put(obj1);
                                                            textIntestazione.setText("Prodotto selezionato: "+obj.getString("C_ID_TP_ARTICOLO")+" "+obj.getString("C_ID_ARTICOLO")+" "+obj.getString("DESCRI_ARTI"));
                                                        }
                                                    }
                                                    RigaCaricoProduzione ordine = new RigaCaricoProduzione();
                                                    ordine.N_ID_DITTA = obj.getInt("N_ID_DITTA");
                                                    ordine.N_ID_TP_DOCP_BASE = obj.getInt("N_ID_TP_DOCP_BASE");
                                                    ordine.N_ID_TP_DOCP = obj.getInt("N_ID_TP_DOCP");
                                                    ordine.C_ANNO_ESERCIZIO = obj.getString("C_ANNO_ESERCIZIO");
                                                    ordine.N_ID_SEDE = obj.getInt("N_ID_SEDE");
                                                    ordine.N_NUM_DOCP = obj.getInt("N_NUM_DOCP");
                                                    ordine.BARCOD = obj.getString("BARCOD");
                                                    ordine.N_ID_R_DOCP = obj.getInt("N_ID_R_DOCP");
                                                    ordine.N_ID_R_DOCP_SUP = obj.getInt("N_ID_R_DOCP_SUP");
                                                    ordine.N_ORDER_R_DOCP = obj.getInt("N_ORDER_R_DOCP");
                                                    ordine.BARCOD_INT = obj.getString("BARCOD_INT");
                                                    ordine.BARCOD_EXT = obj.getString("BARCOD_EXT");
                                                    ordine.BARCOD_ART = obj.getString("BARCOD_ART");
                                                    ordine.C_ID_TP_ARTICOLO = obj.getString("C_ID_TP_ARTICOLO");
                                                    ordine.C_ID_ARTICOLO = obj.getString("C_ID_ARTICOLO");
                                                    ordine.C_ID_VAR_ART = obj.getString("C_ID_VAR_ART");
                                                    ordine.N_QTA_USR_R_DOCP = obj.getDouble("N_QTA_USR_R_DOCP");
                                                    ordine.C_ID_UM = obj.getString("C_ID_UM");
                                                    ordine.N_ID_MAGAZZINO = obj.getInt("N_ID_MAGAZZINO");
                                                    ordine.D_DATA_DOCP = obj.getString("D_DATA_DOCP");
                                                    ordine.C_ID_UNIPRO = obj.getString("C_ID_UNIPRO");
                                                    ordine.C_ID_UNIPRO_D = obj.getString("C_ID_UNIPRO_D");
                                                    ordine.C_ID_UNIPRO_D_DER = obj.optString("C_ID_UNIPRO_D_DER","");
                                                    ordine.C_ID_LTT = obj.getString("C_ID_LTT");
                                                    ordine.NumCol = obj.getInt("NumCol");
                                                    ordine.C_ID_UBICAZIONE = obj.getString("C_ID_UBICAZIONE");
                                                    ordine.C_ID_UBICAZIONE_DER = obj.getString("C_ID_UBICAZIONE_DER");
                                                    ordine.TER_QTA = obj.getDouble("TER_QTA");
                                                    ordine.DESCRI_ARTI = obj.getString("DESCRI_ARTI");
                                                    ordine.DESCRI_VAR = obj.getString("DESCRI_VAR");
                                                    ordine.N_FLAG_NO_UBICAZIONE = obj.getInt("N_FLAG_NO_UBICAZIONE");
                                                    ordine.N_FATT_2 = obj.getInt("N_FATT_2");
                                                    ordine.NUM_ETICHE = obj.getString("NUM_ETICHE");
                                                    ordine.QTA_DONE = obj.getDouble("QTA_DONE");
                                                    ordine.Ragsoc = obj.getString("Ragsoc");
                                                    ordine.TER_SALDO = obj.getBoolean("TER_SALDO");
                                                    ordine.C_CONTAINER_ID = obj.getString("C_CONTAINER_ID");
                                                    listaComponenti.add(ordine);
                                                    // listaComponenti gets every kept row. Only rows
                                                    // whose C_ID_V_CLSS_ART_A equals the FiltroChiusure
                                                    // preference also go into listaComponentiSaldo.
                                                    if (!obj.getString("C_ID_V_CLSS_ART_A").equals(getStringFromPreferences(this,"FiltroChiusure")))
                                                        continue;
                                                    listaComponentiSaldo.add(ordine);
                                                    if (!obj.getString("C_ID_V_CLSS_ART_A").equals(""))
                                                        Log.d(TAG, "valSaldo: " + obj.getString("C_ID_V_CLSS_ART_A") + " " + obj.getString("C_ID_ARTICOLO"));
                                                }
                                                // Collo shows ValoreCollo after SetValoreCollo has
                                                // been given the largest NumCol.
                                                SetValoreCollo(MaxCollo);
                                                Collo.setText(String.valueOf(ValoreCollo));
                                                getSupportActionBar().setTitle("QuantoTab > Commessa " + NCommessa + " - Ordine " + NOrdine + " - " + Cliente);
                                                adapter.notifyDataSetChanged();
                                                // Only detail mode loads operators, initial phases
                                                // and machine phases, and shows the action bars.
                                                if(RefProd > 0) {
                                                    LytAzioni.setVisibility(View.VISIBLE);
                                                    LytAzioni2.setVisibility(View.VISIBLE);
                                                    connetti.setTipo("GetOperatori");
                                                    connetti.chiamata();
                                                    Handler handler4 = new Handler(Looper.getMainLooper());
                                                    handler4.postDelayed(() -> {

                                                        JSONArray arrFasiIniziali = new JSONArray();
                                                        connetti.SetValCommessa(IdTpDc, IdTpDcBase, AnnoEsercizio, NOrdine, NCommessa, null);
                                                        connetti.setTipo("GetFasiIniziali");
                                                        // The runnable must be assigned before chiamata runs
                                                        // at the end of this block, so it is in place when
                                                        // the GetFasiIniziali result comes back. It rebuilds
                                                        // operators, controls and machine phases from
                                                        // scratch each time it runs.
                                                        dopoCaricamentoFasiIniziali = () -> {
                                                            // Reset on every load. It turns true only when an
                                                            // existing initial phase matches a control for this
                                                            // article and row. Once true, the send buttons skip
                                                            // the mandatory-control check and no new
                                                            // FaseIniziale rows are built.
                                                            TrovateFasiIniziali = false;
                                                            Controlli.clear();
                                                        if (connetti.getLstFasiIniziali() != null && connetti.getLstFasiIniziali().length() > 0) {
                                                            JSONArray arrOp = connetti.getLstFasiIniziali();
                                                            if (arrOp.length() > 0) {

                                                                StringBuilder AppendFase = new StringBuilder();
                                                                for (int i = 0; i < arrOp.length(); i++) {
                                                                    JSONObject obj2;

                                                                    try {
                                                                        obj2 = arrOp.getJSONObject(i);
                                                                        // A copy of every initial-phase row, used below to
                                                                        // preselect operators and controls.
                                                                        arrFasiIniziali.put(arrOp.getJSONObject(i));
                                                                    } catch (JSONException e) {
                                                                        throw new RuntimeException(e);
                                                                    }
                                                                    try {
                                                                        if (obj2.has("ora")) {
                                                                            AppendFase.append("\n\nOra: " + obj2.getString("ora") +
                                                                                            "\n" +
                                                                                            "Operatore: " + obj2.getString("operatore") +
                                                                                            "\n" +
                                                                                            "ID Fase: " + obj2.getString("iD_FASE_INIZIALE") +
                                                                                            "\n" +
                                                                                            "Valore: " + obj2.getString("valore") +
                                                                                            "\n")
                                                                                    .toString();
                                                                        }
                                                                    } catch (JSONException e) {
                                                                        throw new RuntimeException(e);
                                                                    }

                                                                }
                                                                // Existing initial phases are listed as text, but
                                                                // only rows that carry an "ora" field.
                                                                text_intestazione_elencofasi.setVisibility(View.VISIBLE);
                                                                recyclerViewElencoFasiIniziali.setText(AppendFase);
                                                                recyclerViewElencoFasiIniziali.setVisibility(View.VISIBLE);
                                                            }
                                                        }

                                                        for (int ruolo = 0; ruolo < 3; ruolo++) {
                                                            List<ControlloOperatori> Operatori = Collections.emptyList();
                                                            String Ref = "";
                                                            if (ruolo == 0) {
                                                                Ref = "R";
                                                                Operatori = OperatoriR;
                                                            } else if (ruolo == 1) {
                                                                Ref = "Q";
                                                                Operatori = OperatoriQ;
                                                            } else if (ruolo == 2) {
                                                                Ref = "O";
                                                                Operatori = OperatoriO;
                                                            }
                                                            // Roles R, Q and O fill OperatoriR, OperatoriQ and
                                                            // OperatoriO in that order. Each operator keeps its
                                                            // position in the reply as its index.
                                                            if (connetti.GetOperatoriPerQualifica(Ref) != null && connetti.GetOperatoriPerQualifica(Ref).length() > 0) {
                                                                JSONArray arrOp = connetti.GetOperatoriPerQualifica(Ref);
                                                                if (arrOp.length() > 0) {
                                                                    for (int i = 0; i < arrOp.length(); i++) {
                                                                        try {
                                                                            JSONObject obj2 = arrOp.getJSONObject(i);
                                                                            Operatori op = new Operatori();
                                                                            op.n_ID_NOMI = obj2.getInt("n_ID_NOMI");
                                                                            op.nomeOperatore = obj2.getString("nomeOperatore");
                                                                            op.c_DES_QUALIFICA = obj2.getString("c_DES_QUALIFICA");
                                                                            listaOperatori.add(op);
                                                                            boolean Selezionato = false;
                                                                            // An operator counts as selected only if an existing
                                                                            // initial phase names it as "operatore" and matches
                                                                            // this article type, article and RefProd. The id is
                                                                            // compared as text.
                                                                            for (int j = 0; j < arrFasiIniziali.length(); j++) {

                                                                                JSONObject controllo = arrFasiIniziali.getJSONObject(j);
                                                                                String idControlloFase = controllo.optString("operatore","");

                                                                                if (!idControlloFase.equals(obj2.getString("n_ID_NOMI")))
                                                                                    continue;
                                                                                else if (!controllo.getString("c_ID_TP_ARTICOLO").equals(RefTipoArticolo))
                                                                                    continue;
                                                                                else if (!controllo.getString("c_ID_ARTICOLO").equals(RefIdArticolo))
                                                                                    continue;
                                                                                else if (controllo.getInt("n_ID_R_DOCP") != RefProd)
                                                                                    continue;
                                                                                Selezionato = true;
                                                                            }
                                                                            if (Selezionato) {
                                                                                OperatoriCoinvolti.put(obj2.getInt("n_ID_NOMI"));
                                                                                JSONObject obj1 = new JSONObject();
                                                                                obj1.put("GUIDMACCHINA", guid);
                                                                                obj1.put("GUIDOPERATORE", guidOp);
                                                                                obj1.put("n_ID_NOMI", obj2.getString("n_ID_NOMI"));
                                                                                obj1.put("ID_RUOLO", "R");
                                                                                String DataOra = DateTimeHelper.getCurrentIsoDateTime(false);
                                                                                obj1.put("DATA", DataOggi);
                                                                                obj1.put("INIZIO", null);
                                                                                obj1.put("FINE", DataOra);
                                                                                ValFasiOperatore.put(obj1);
                                                                            }
                                                                            Operatori.add(new ControlloOperatori(
                                                                                    obj2.getString("n_ID_NOMI"),
                                                                                    obj2.getString("nomeOperatore"),
                                                                                    Selezionato,
                                                                                    i
                                                                            ));

                                                                        } catch (JSONException e) {
                                                                            throw new RuntimeException(e);
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        if ((connetti.getLstControlliIniziali() != null && connetti.getLstControlliIniziali().length() > 0)) {
                                                            JSONArray arrOp = connetti.getLstControlliIniziali();
                                                            if (arrOp.length() > 0) {

                                                                for (int i = 0; i < arrOp.length(); i++) {
                                                                    try {
                                                                        JSONObject obj2 = arrOp.getJSONObject(i);
                                                                        boolean Selezionato = false;
                                                                        String descControllo = "";

                                                                        // Same match as for operators, keyed on
                                                                        // iD_FASE_INIZIALE. The saved value comes from
                                                                        // VALORECAMPO, or from descControllo when that is
                                                                        // empty.
                                                                        for (int j = 0; j < arrFasiIniziali.length(); j++) {

                                                                            JSONObject controllo = arrFasiIniziali.getJSONObject(j);
                                                                            String idControlloFase = controllo.optString("iD_FASE_INIZIALE","");

                                                                            if (!idControlloFase.equals(obj2.getString("iD_FASE_INIZIALE")))
                                                                                continue;
                                                                            if (!controllo.getString("c_ID_TP_ARTICOLO").equals(RefTipoArticolo))
                                                                                continue;
                                                                            if (!controllo.getString("c_ID_ARTICOLO").equals(RefIdArticolo))
                                                                                continue;
                                                                            if (controllo.getInt("n_ID_R_DOCP") != RefProd)
                                                                                continue;
                                                                            Selezionato = true;
                                                                            TrovateFasiIniziali = true;
                                                                            descControllo = valoreSaldo(controllo,"VALORECAMPO");
                                                                            if (descControllo.isEmpty()) {
                                                                                descControllo = valoreSaldo(controllo,"descControllo");
                                                                            }

                                                                        }
                                                                        Controlli.add(new ControlloIniziale(
                                                                                obj2.getString("iD_FASE_INIZIALE"),
                                                                                obj2.getString("descrizione"),
                                                                                obj2.getBoolean("vincolante"),
                                                                                obj2.optString("tipocampo",""),
                                                                                Selezionato,
                                                                                i
                                                                        ));
                                                                        Controlli.get(Controlli.size()-1).setValoreTesto(descControllo);

                                                                    } catch (JSONException e) {
                                                                        throw new RuntimeException(e);
                                                                    }
                                                                }
                                                                text_intestazione_controlli.setVisibility(View.VISIBLE);
                                                                recyclerViewControlli.setVisibility(View.VISIBLE);

                                                            }
                                                        }
                                                        connetti.setTipo("GetFasiMacchina");
                                                        Handler handler6 = new Handler(Looper.getMainLooper());
                                                        handler6.postDelayed(() -> {
                                                            if (connetti.getLstFasiMacchina() != null && connetti.getLstFasiMacchina().length() > 0) {
                                                                JSONArray arrOp = connetti.getLstFasiMacchina();
                                                                if (arrOp.length() > 0) {

                                                                    boolean FaseAperta = false;
                                                                    StringBuilder AppendFaseMacchina = new StringBuilder();
                                                                    for (int i = 0; i < arrOp.length(); i++) {
                                                                        JSONObject obj3;
                                                                        try {
                                                                            obj3 = arrOp.getJSONObject(i);
                                                                        } catch (JSONException e) {
                                                                            throw new RuntimeException(e);
                                                                        }

                                                                        try {
                                                                            // Le fasi senza guid macchina non vengono elencate
                                                                            if (obj3.has("guidmacchina")) {
                                                                                // In installation mode, each distinct article gets a
                                                                                // "type|article|RefProd" key. For example, type A,
                                                                                // article 123 and row 45 give "A|123|45". The
                                                                                // existence check keeps each key once.
                                                                                if (getBooleanFromPreferences(this, "Installazione")) {
                                                                                    boolean exists = false;
                                                                                    for (int z = 0; z < RefIdMacchinaInstallazione.length(); z++) {
                                                                                        if (RefIdMacchinaInstallazione.getString(z).equals(obj3.getString("c_ID_TP_ARTICOLO") + "|" + obj3.getString("c_ID_ARTICOLO") + "|" + RefProd)) {
                                                                                            exists = true;
                                                                                            break; // esce subito dal ciclo
                                                                                        }
                                                                                    }

                                                                                    if (!exists) {
                                                                                        RefIdMacchinaInstallazione.put(obj3.getString("c_ID_TP_ARTICOLO") + "|" + obj3.getString("c_ID_ARTICOLO") + "|" + RefProd);
                                                                                    }
                                                                                }
                                                                                // For a phase that CercaLavorazione reports as 1 and
                                                                                // that is still open, the work is settled before the
                                                                                // phase list is built.
                                                                                if (connetti.CercaLavorazione(
                                                                                        idDitta,
                                                                                        idSede,
                                                                                        obj3.getInt("n_ID_TP_DOCP"),
                                                                                        obj3.getInt("n_ID_TP_DOCP_BASE"),
                                                                                        obj3.getString("c_ANNO_ESERCIZIO"),
                                                                                        NOrdine,
                                                                                        NCommessa,
                                                                                        obj3.getString("c_ID_TP_ARTICOLO"),
                                                                                        obj3.getString("c_ID_ARTICOLO"),
                                                                                        RefProd
                                                                                ) == 1) {
                                                                                    // Through getString, a JSON null reads back as the
                                                                                    // text "null". So "null" and an empty string both
                                                                                    // count as a phase still open, and the work is
                                                                                    // settled with an empty value and 0.
                                                                                    if (obj3.getString("fine").equals("null") || obj3.getString("fine") == null || obj3.getString("fine").isEmpty()) {
                                                                                        connetti.SaldoLavorazione(
                                                                                                idDitta,
                                                                                                idSede,
                                                                                                obj3.getInt("n_ID_TP_DOCP"),
                                                                                                obj3.getInt("n_ID_TP_DOCP_BASE"),
                                                                                                obj3.getString("c_ANNO_ESERCIZIO"),
                                                                                                NOrdine,
                                                                                                NCommessa,
                                                                                                obj3.getString("c_ID_TP_ARTICOLO"),
                                                                                                obj3.getString("c_ID_ARTICOLO"),
                                                                                                "",
                                                                                                0,
                                                                                                RefProd
                                                                                        );
                                                                                    }
                                                                                }

                                                                                // Only phases for this article and this order row
                                                                                // drive the guid. An open one wins: once FaseAperta
                                                                                // is set, later closed phases no longer call
                                                                                // SetGuid. A closed phase seen before any open one
                                                                                // sets the guid from the latest closed phase, and a
                                                                                // later open phase then overrides it.
                                                                                if (RefArticolo.equals(obj3.getString("c_ID_ARTICOLO")) && RefProd == obj3.getInt("n_ID_R_DOCP")) {
                                                                                    String guidMacchina = obj3.getString("guidmacchina");

                                                                                    if (obj3.getString("fine").equals("null") || obj3.getString("fine") == null || obj3.getString("fine").isEmpty()) {
                                                                                        Log.w(TAG, "fine: " + obj3.getString("fine"));
                                                                                        SetGuid(guidMacchina, obj3.getString("inizio"));
                                                                                        SetGuidDefault(guidMacchina, obj3.getString("inizio"));
                                                                                        ValFasiMacchina = new JSONArray();
                                                                                        JSONObject obj1 = new JSONObject();
                                                                                        try {
                                                                                            obj1.put("GUIDMACCHINA", obj3.getString("guidmacchina"));
                                                                                            obj1.put("N_ID_DITTA", obj3.getInt("n_ID_DITTA"));
                                                                                            obj1.put("N_ID_SEDE", obj3.getInt("n_ID_SEDE"));
                                                                                            obj1.put("N_ID_TP_DOCP", obj3.getInt("n_ID_TP_DOCP"));
                                                                                            obj1.put("N_ID_TP_DOCP_BASE", obj3.getInt("n_ID_TP_DOCP_BASE"));
                                                                                            obj1.put("C_ANNO_ESERCIZIO", obj3.getString("c_ANNO_ESERCIZIO"));
                                                                                            obj1.put("N_NUM_DOCP", obj3.getInt("n_NUM_DOCP"));
                                                                                            obj1.put("C_ID_CMSA", obj3.getString("c_ID_CMSA"));
                                                                                            obj1.put("N_ID_NOMI", obj3.getInt("n_ID_NOMI"));
                                                                                            obj1.put("C_ID_TP_ARTICOLO", obj3.getString("c_ID_TP_ARTICOLO"));
                                                                                            obj1.put("C_ID_ARTICOLO", obj3.getString("c_ID_ARTICOLO"));
                                                                                            obj1.put("C_ID_VAR_ART", obj3.getString("c_ID_VAR_ART"));
                                                                                            obj1.put("C_ID_LTT", obj3.getString("c_ID_LTT"));
                                                                                            obj1.put("DATA", obj3.getString("data"));
                                                                                            obj1.put("INIZIO", obj3.getString("inizio"));
                                                                                            obj1.put("FINE", obj3.getString("fine"));
                                                                                            obj1.put("n_ID_R_DOCP", obj3.getInt("n_ID_R_DOCP"));
                                                                                            ValFasiMacchina.put(obj1);
                                                                                        } catch (JSONException e) {
                                                                                            throw new RuntimeException(e);
                                                                                        }
                                                                                        SetPresenze(obj3.getString("guidmacchina"));
                                                                                        FaseAperta = true;
                                                                                        SetBloccaLav(false);
                                                                                    } else if (!FaseAperta) {
                                                                                        try {
                                                                                            // getLatestFaseMacchina returns fields joined by " -
                                                                                            // ". The first two are used as guid and start, so a
                                                                                            // result with fewer than two parts is ignored.
                                                                                            String[] parts = ConnettiTest.getLatestFaseMacchina(arrOp, "fine", RefArticolo, RefProd).split(" - ");
                                                                                            if (parts.length >= 2) {
                                                                                                SetGuid(parts[0], parts[1]);
                                                                                                Log.d(TAG, "AAA: " + parts[0]);
                                                                                                Log.d(TAG, "AAA: " + parts[1]);
                                                                                            }
                                                                                        } catch (JSONException e) {
                                                                                            throw new RuntimeException(e);
                                                                                        }
                                                                                    }

                                                                                    // RefIdMacchina holds each machine guid once.
                                                                                    // ListaFasiMacchina keeps the data, start and end of
                                                                                    // the first phase seen for that guid.
                                                                                    boolean exists = false;
                                                                                    for (int z = 0; z < RefIdMacchina.length(); z++) {
                                                                                        if (RefIdMacchina.getString(z).equals(guidMacchina)) {
                                                                                            exists = true;
                                                                                            break; // esce subito dal ciclo
                                                                                        }
                                                                                    }

                                                                                    if (!exists) {
                                                                                        RefIdMacchina.put(guidMacchina);
                                                                                        try {
                                                                                            JSONObject fase = new JSONObject();
                                                                                            fase.put("guid", guidMacchina);
                                                                                            fase.put("data", obj3.getString("data"));
                                                                                            fase.put("inizio", obj3.getString("inizio"));
                                                                                            fase.put("fine", obj3.getString("fine"));
                                                                                            ListaFasiMacchina.put(fase);
                                                                                        } catch (JSONException e) {
                                                                                            e.printStackTrace();
                                                                                        }
                                                                                    }
                                                                                }

                                                                                // Every phase that has a guidmacchina is listed,
                                                                                // whether or not it belongs to this product.
                                                                                AppendFaseMacchina.append("\n\nGuidMacchina: " + obj3.getString("guidmacchina"))
                                                                                        .append("\n" + "Data: " + obj3.getString("data"))
                                                                                        .append("\n" + "Inizio: " + obj3.getString("inizio"))
                                                                                        .append("\n" + "Fine: " + obj3.getString("fine"))
                                                                                        .append("\n");
                                                                            }
                                                                        } catch (JSONException e) {
                                                                            throw new RuntimeException(e);
                                                                        }
                                                                    }
                                                                        Log.w(TAG, "Installazione: " + getBooleanFromPreferences(this, "Installazione"));
                                                                        Log.w(TAG, "Installazione: RefIdMacchinaInstallazione: " + RefIdMacchinaInstallazione);
                                                                        Log.w(TAG, "Installazione: arrOp: " + arrOp);
                                                                    if (getBooleanFromPreferences(this, "Installazione") && RefIdMacchinaInstallazione.length()>0) {
                                                                        for (int z = 0; z < RefIdMacchinaInstallazione.length(); z++) {
                                                                            try {
                                                                                // split takes a regex, so the pipe is escaped. An
                                                                                // article code that contains "|" would shift
                                                                                // partsArt, and partsArt[1] would no longer be the
                                                                                // article.
                                                                                String[] partsArt = RefIdMacchinaInstallazione.getString(z).split("\\|");
                                                                                String[] parts = ConnettiTest.getLatestFaseMacchina(arrOp, "fine", partsArt[1],RefProd).split(" - ");
                                                                                // Only a result with exactly three " - " parts is
                                                                                // settled. The third part is passed as the value to
                                                                                // SaldoLavorazione.
                                                                                if(parts.length==3) {
                                                                                    Log.w(TAG, "Installazione > SaldoLavorazione: "+partsArt[0]+"|"+partsArt[1]+" - "+parts[0]+" - "+parts[1]+" - "+parts[2]);
                                                                                    connetti.SaldoLavorazione(
                                                                                            idDitta,
                                                                                            idSede,
                                                                                            IdTpDc,
                                                                                            IdTpDcBase,
                                                                                            AnnoEsercizio,
                                                                                            NOrdine,
                                                                                            NCommessa,
                                                                                            partsArt[0],
                                                                                            partsArt[1],
                                                                                            parts[2],
                                                                                            0,
                                                                                            RefProd
                                                                                    );
                                                                                }
                                                                            } catch (JSONException e) {
                                                                                throw new RuntimeException(e);
                                                                            }
                                                                        }
                                                                        // apply() updates the in-memory values at once. A
                                                                        // later read of the same preferences file in this
                                                                        // runnable already sees false.
                                                                        prefs.edit().putBoolean("Installazione",false).apply();
                                                                    }
                                                                    // Still in installation mode: the five-minute
                                                                    // quality timer must be removed first. Its runnable
                                                                    // reposts itself on a main-looper handler and would
                                                                    // otherwise keep firing after finish(). The same
                                                                    // order extras are forwarded, with CLEAR_TOP.
                                                                    if (getBooleanFromPreferences(this, "Installazione")) {
                                                                        // Qualified with the activity so it reaches the
                                                                        // field handler, not the local handler2 declared in
                                                                        // the GetConfiguration step.
                                                                        DettaglioOrdineActivity2Test.this.handler2.removeCallbacks(overlayRunnable);
                                                                        Intent intent = new Intent(DettaglioOrdineActivity2Test.this, DettaglioOrdineActivityTest.class);
                                                                        intent.putExtra("barcode", Barcode);
                                                                        intent.putExtra("ncommessa", NCommessa);
                                                                        intent.putExtra("nordine", NOrdine);
                                                                        intent.putExtra("cliente", Cliente);
                                                                        intent.putExtra("codcliente", CodiceCliente);
                                                                        intent.putExtra("cntcmsa", CntCmsa);
                                                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                        finish();
                                                                        startActivity(intent);
                                                                    }
                                                                    else {
                                                                        // Outside installation mode, operator phases load
                                                                        // for all collected machine guids. After one more
                                                                        // interval, the quality checks refresh and the
                                                                        // components table opens.
                                                                        try {
                                                                            GetFasiOperatore(RefIdMacchina);
                                                                        } catch (JSONException e) {
                                                                            throw new RuntimeException(e);
                                                                        }
                                                                        text_intestazione_elencofasimacchina.setVisibility(View.VISIBLE);
                                                                        recyclerViewElencoFasiMacchina.setText(AppendFaseMacchina);
                                                                        recyclerViewElencoFasiMacchina.setVisibility(View.VISIBLE);
                                                                        Handler handler7 = new Handler(Looper.getMainLooper());
                                                                        handler7.postDelayed(() -> {
                                                                            aggiornaControlliQualita();
                                                                            mostraTabella(TipoTabella.COMPONENTI);
                                                                        }, settings.HANDLERINTERVAL);
                                                                    }
                                                                }
                                                            }
                                                            else
                                                                mostraTabella(TipoTabella.COMPONENTI);
                                                            // With no initial phases on record, the verification
                                                            // overlay opens and the operator filters are reset
                                                            // to empty. With phases on record, and outside
                                                            // installation mode, a positive CercaStatoFase locks
                                                            // new work with SetBloccaLav(true) but keeps editing
                                                            // possible.
                                                            if (!TrovateFasiIniziali) {
                                                                mostraOverlayVerificheIniziali();
                                                                adapterOpR.filter("");
                                                                adapterOpQ.filter("");
                                                                adapterOpO.filter("");
                                                            }
                                                            else if (!getBooleanFromPreferences(this, "Installazione")) {
                                                                if (connetti.CercaStatoFase(0,0,0,0,"",0,"","", RefIdArticolo, RefProd)) {
                                                                    new AlertDialog.Builder(DettaglioOrdineActivity2Test.this)
                                                                            .setTitle("Attenzione")
                                                                            .setMessage("Ci sono altre lavorazioni in Corso.\n" + connetti.ElencoStatoLavorazioni + "Non puoi avviare una nuova fase di lavorazione ma puoi modificare i dati già presenti")
                                                                            .setPositiveButton("OK", null)
                                                                            .show();
                                                                    SetBloccaLav(true);
                                                                }
                                                            }
                                                        }, settings.HANDLERINTERVAL);
                                                        };
                                                        connetti.chiamata();
                                                    }, settings.HANDLERINTERVAL);
                                                }
                                            }
                                        } catch (Exception e) {
                                            Log.d("WND", e.toString());
                                            Toast.makeText(this, "Errore nel parsing dati", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }, settings.HANDLERINTERVAL);
                            }, settings.HANDLERINTERVAL);
                        } else {
                            // When the bearer is not obtained: if RiprovaLogin is false, the
                            // activity restarts with the same intent; otherwise the login screen
                            // opens and this one closes.
                            if (!RiprovaLogin) {
                                Intent intent = getIntent();
                                finish();
                                startActivity(intent);
                                RiprovaLogin=true;
                            }
                            else {
                                startActivity(new Intent(this, LoginActivity.class));
                                finish();
                            }
                        }
                    }, settings.HANDLERINTERVAL);
            }, settings.HANDLERINTERVAL);
            // First quality overlay 5 min after a valid start. The runnable repeats every 5 min
            // after that.
            handler2.postDelayed(overlayRunnable, 300000); // partenza dopo 5 min
        }

    }

}
