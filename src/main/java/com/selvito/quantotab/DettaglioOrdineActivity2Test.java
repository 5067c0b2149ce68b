package com.selvito.quantotab;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class DettaglioOrdineActivity2Test extends AppCompatActivity {

    String TAG = "WNDDEF";
    private Settings settings = new Settings();
    ConnettiTest connetti = new ConnettiTest();
    private Handler handler = new Handler();

    private int NOrdine;
    private int RigaProd;
    private int CodiceCliente;
    private int idSede;
    private int idDitta;
    private int IdTpDc;
    private int IdTpDcBase;
    private String AnnoEsercizio;
    private String Barcode;
    private String Cliente;
    private String NCommessa;
    private String RefBearer;
    private String codiceTerminale;
    private EditText editRicercaControlli;

    // Azione da eseguire al termine del caricamento delle fasi iniziali
    private Runnable dopoCaricamentoFasiIniziali;

    private final ConnettiCallback callback = new ConnettiCallback() {
        @Override
        public void onSuccess(String tipo, JSONArray dati) {
            // Successes of other types, or arriving once the activity is finishing or destroyed,
            // leave any pending continuation stored and untouched.
            if ("GetFasiIniziali".equals(tipo) && dopoCaricamentoFasiIniziali != null
                    && !isFinishing() && !isDestroyed()) {
                // The continuation is cleared before it runs, so a later GetFasiIniziali success
                // cannot start it a second time; each stored action runs at most once.
                Runnable continua = dopoCaricamentoFasiIniziali;
                dopoCaricamentoFasiIniziali = null;
                continua.run();
            }
        }

        @Override
        public void onFailure(String tipo, String error) {
            // A dialog cannot be shown on a window that is going away, so late failures are
            // dropped without any feedback.
            if (isFinishing() || isDestroyed()) return;
            // Only failures of these two requests are reported to the user; failures of any other
            // type are ignored here.
            if ("GetFasiIniziali".equals(tipo) || "GetConfiguration".equals(tipo)) {
                // The pending action is discarded so that neither choice lets it run: "Riprova"
                // rebuilds the activity, and "Annulla" closes it.
                dopoCaricamentoFasiIniziali = null;
                new AlertDialog.Builder(DettaglioOrdineActivity2Test.this)
                        .setTitle("Errore caricamento")
                        .setMessage(error)
                        .setPositiveButton("Riprova",
                                (dialog, which) -> recreate())
                        .setNegativeButton("Annulla",
                                (dialog, which) -> finish())
                        .show();
            }
        }
    };
    Handler handlerTimeUPD = new Handler();
    Runnable runnableTimeUPD;
    TextView Intestazione;
    LinearLayout LytFunzioni;
    LinearLayout BtnContainer;
    Button BtnIstruzioni;
    Button BtnSendVersamento;
    Button BtnSendPresenze;
    Button BtnSendFaseMacchina;
    Button BtnSendFasiIniziali;
    Button BtnSendControlliQualita;
    Button BtnAllegati;
    Button BtnVerifiche;
    Button BtnComponenti;
    Button BtnLavorazioni;
    Button BtnControlli;
    Button BtnPresenze;
    FrameLayout loaderOverlay;
    TextView ConfezioniLbl;
    TextView PzConf;
    EditText edtNoteEtichette;
    EditText edtNote;
    EditText edtConsiderazioni;
    CheckBox Saldo;
    EditText Collo;
    EditText Lotto;
    EditText Confezioni;
    EditText QtaVersata;
    MediaPlayer mediaPlayer;


    String RefIdArticolo;
    String RefTipoArticolo;
    TextView QtaOrdinata;
    TextView QtaDone;
    TableLayout tabProdTable;
    int RefCausProd;
    int RefTpDocP;
    int RefTpDocBase;
    private String idContainer;

    LinearLayout LytAzioni;
    LinearLayout LytAzioni2;


    private boolean overlaySaldoManuale = false;
    private boolean caricamentoDatiSaldo = false;
    private int richiestaDatiSaldo = 0;
    private ComponenteOrdineAdapter adapter;

    private ArrayList<RigaCaricoProduzione> listaComponenti = new ArrayList<>();
    private ArrayList<RigaCaricoProduzione> listaComponentiSaldo = new ArrayList<>();


    private TableLayout tableSaldoLayout;
    private TableLayout tableConsiderazioniLayout;
    private TableLayout tableEtichetteLayout;
    private TableLayout tableLayout;
    private TextView textIntestazione;
    private TableLayout tableLottiLayout;
    View overlay_saldocommessa;


    List<ControlloOperatori> OperatoriR = new ArrayList<>();
    List<ControlloOperatori> OperatoriQ = new ArrayList<>();
    List<ControlloOperatori> OperatoriO = new ArrayList<>();
    private ArrayList<Operatori> listaOperatori = new ArrayList<>();
    CheckboxAdapterOp adapterOpR;
    CheckboxAdapterOp adapterOpQ;
    CheckboxAdapterOp adapterOpO;

    private RecyclerView recyclerViewOperatoriO;
    private RecyclerView recyclerViewOperatoriQ;
    private RecyclerView recyclerViewOperatoriR;
    private TextView recyclerViewElencoFasiOperatore;
    private EditText editRicercaOperatoriO;
    private EditText editRicercaOperatoriQ;
    private EditText editRicercaOperatoriR;
    TextView text_intestazione_elencofasioperatore;
    TextView text_intestazione_operatoriO;
    TextView text_intestazione_operatoriQ;
    TextView text_intestazione_operatoriR;


    List<ControlloIniziale> Controlli = new ArrayList<>();
    List<ControlloQualita> ControlliQualita = new ArrayList<>();
    JSONArray ValControlliQualita;

    private RecyclerView recyclerViewControlli;
    private CheckboxAdapter adapterControlli;
    TextView text_intestazione_controlli;
    private RecyclerView recyclerViewControlliQualita;
    private CheckboxAdapterQualita adapterControlliqualita;
    View overlayControlliQualita;
    View overlayVerificheIniziali;
    TextView text_intestazione_controlliqualita;


    List<FaseIniziale> Fasi = new ArrayList<>();
    private RecyclerView recyclerView;
    private TextView recyclerViewElencoFasiIniziali;
    TextView text_intestazione_elencofasi;
    private TextView recyclerViewElencoFasiMacchina;
    TextView text_intestazione_elencofasimacchina;

    String guid = "";
    String guiddefault = "";
    String guidiniziodefault = "";
    String guidFiltroFase = "";
    String guidinizio = "";
    String guidOp = "";
    String guidOpinizio = "";
    String RefArticolo = "";
    int IndiceFaseOp = 0;
    /**
     * Taken once when the activity is constructed, in yyyy-MM-dd form, so it does not change if
     * the screen stays open past midnight.
     */
    String DataOggi = LocalDate.now().toString();
    JSONArray OperatoriCoinvolti = new JSONArray();
    int ValoreCollo = 0;

    JSONArray ValFasiMacchinaLav;
    JSONArray ValFasiOperatore;
    JSONArray RefIdMacchina;
    JSONArray RefIdMacchinaInstallazione;

    JSONArray ListaFasiMacchina;
    JSONArray ValFasiMacchina;
    JSONArray ValFasiMacchinaEdit;

    /**
     * Bound to the main looper, so overlayRunnable always runs on the UI thread whatever thread
     * posts it.
     */
    private final Handler handler2 = new Handler(Looper.getMainLooper());
    // Mostra l'overlay dei controlli qualita' ogni 5 minuti
    private final Runnable overlayRunnable = new Runnable() {
        @Override
        public void run() {
            mostraOverlayControlliQualita();
            // The runnable reposts itself, so the overlay keeps returning every 300000 ms (5 * 60
            // * 1000) until the callbacks are removed from handler2.
            handler2.postDelayed(this, 5 * 60 * 1000);
        }
    };


    /**
     * Starts false, before the activity has ever been in the foreground.
     */
    private boolean activityInPrimoPiano = false;

    boolean TrovateFasiIniziali=false;
    boolean OkInvioFasiIniziali=false;
    /**
     * Starts true, so BloccaLav is set until SetBloccaLav changes it.
     */
    boolean BloccaLav=true;
    int RefProd=0;
    boolean UsaDistinta = false;
    boolean VersamentoSaldo = false;
    boolean DistintaCliccato = false;

    int MaxCollo=0;

    private boolean spinnerInitialized = false;
    private boolean isFormatting = false;
    private boolean isFormattingRiga = false;
    private boolean isFormattingConf = false;

    int Riprova=0;

    boolean OkXInvio = true;
    private boolean isLoading = true;
    private boolean RiproduciSuono = true;
    private boolean RiprovaLogin = false;


    HashMap<Integer, RowData> valoriComponentiInvioFinale;

    private String CntCmsa;

    JSONArray valoriComponentiChiusureInvioFinale;

    JSONArray TestateChiusureInvioFinale;

    JSONArray RotoliInvioFinale;

    /**
     * Groups the input views of one row with its two strings. As an inner class, each instance
     * keeps a reference to this activity.
     */
    public class RowData {
        public View inputView1;
        public View inputView2;
        public View inputView3;
        public String string1;
        public String string2;
        public View inputView4;

        /**
         * Only the first view decides the row kind, and a null inputView1 gives false.
         */
        public boolean isCheckBox() {
            return inputView1 instanceof CheckBox;
        }

        public RowData(View inputView1, View inputView2, View inputView3, String string1, String string2, View inputView4) {
            this.inputView1 = inputView1;
            this.inputView2 = inputView2;
            this.inputView3 = inputView3;
            this.string1 = string1;
            this.string2 = string2;
            this.inputView4 = inputView4;
        }
    }

    private void SetAlIst(String InputidContainer,int InputRigaProd) {
        idContainer=InputidContainer;
        RigaProd=InputRigaProd;
    }

    public void SetValFasiMacchina(JSONArray Valore) {
        ValFasiMacchina=Valore;
        Log.d(TAG, "ValFasiMacchina: " + ValFasiMacchina);
    }

    public void SetValFasiOperatore(JSONArray Valore) {
        ValFasiOperatore=Valore;
        Log.d(TAG, "ValFasiOperatore: " + ValFasiOperatore);
    }

    /**
     * The value and its start marker are always replaced together, so the pair stays consistent.
     */
    private void SetGuid(String Valore, String Inizio) {
        guid=Valore;
        guidinizio=Inizio;
        Log.d(TAG, "SetGuid > Valore: " + guid);
        Log.d(TAG, "SetGuid > Inizio: " + guidinizio);
    }

    /**
     * Only the value is logged; guidiniziodefault is set without a log line.
     */
    private void SetGuidDefault(String Valore, String Inizio) {
        guiddefault=Valore;
        guidiniziodefault=Inizio;
        Log.d(TAG, "SetGuidDefault > Valore: " + guiddefault);
    }

    private void SetGuidFiltroFase(String Valore) {
        guidFiltroFase = Valore;
        Log.d(TAG, "SetGuidFiltroFase " + Valore);
    }

    /**
     * Same pairing rule as SetGuid, kept separately for the operator fields.
     */
    private void SetGuidOp(String Valore, String Inizio) {
        guidOp=Valore;
        guidOpinizio=Inizio;
        Log.d(TAG, "SetGuidOp > Valore: " + guidOp);
        Log.d(TAG, "SetGuidOp > Inizio: " + guidOpinizio);
    }

    private void SetRefArticolo(String Valore) {
        RefArticolo=Valore;
        Log.d(TAG, "SetRefArticolo > RefArticolo: " + RefArticolo);
    }

    private void SetDatiXFasi(int InputIdTpDc,int InputIdTpDcBase,String InputAnno) {
        IdTpDc=InputIdTpDc;
        IdTpDcBase=InputIdTpDcBase;
        AnnoEsercizio=InputAnno;
    }

    private void SetRefDoc(int TpDocBase,int TpDocP, int CausProd, String TipoArticolo, String IdArticolo) {
        RefTpDocBase=TpDocBase;
        RefTpDocP=TpDocP;
        RefCausProd=CausProd;
        RefTipoArticolo=TipoArticolo;
        RefIdArticolo=IdArticolo;
    }

    private void SetValoreCollo(Integer Valore) {
        // Stores the next collo number, one past the value given: 4 becomes 5. A null argument
        // throws NullPointerException when it is unboxed.
        ValoreCollo = Valore+1;
    }

    private void SetBloccaLav(boolean Valore) {
        BloccaLav=Valore;
    }

    private void SetRiprova(int Valore) {
        this.Riprova=Valore;
    }

    private void SetOkXInvio(boolean VeroFalso) {
        this.OkXInvio=VeroFalso;
    }

    /**
     * The map itself is kept, not a copy, so later changes made by the caller through its own
     * reference are visible here.
     */
    private void SetvaloriComponentiInvioFinale(HashMap<Integer, RowData> Valori) {
        this.valoriComponentiInvioFinale=Valori;
    }

    /**
     * Stored by reference, so later changes made through the caller's array show up here as well.
     */
    private void SetvaloriComponentiChiusureInvioFinale(JSONArray Valori) {
        this.valoriComponentiChiusureInvioFinale=Valori;
    }

    private void SetTestateChiusureInvioFinale(JSONArray Valori) {
        this.TestateChiusureInvioFinale=Valori;
    }

    private void SetRotoliInvioFinale(JSONArray Valori) {
        this.RotoliInvioFinale=Valori;
    }
}
