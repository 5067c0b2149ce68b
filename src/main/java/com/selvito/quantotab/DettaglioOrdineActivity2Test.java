/*
 * Runs one production-order screen on a landscape tablet. onCreate reads the order keys from the
 * intent and preferences, then chains delayed calls on a shared connector (bearer, configuration,
 * order rows, operators, initial phases, machine phases). Their results fill the component list,
 * the operator and check lists, and the current machine-phase guid. Tabs built by mostraTabella
 * and creaTabella show components, attachments, instructions, machine phases, operator presences,
 * initial checks and quality checks; most of them come from a fresh connector per request, read in
 * a main-thread callback. Overlays and buttons send initial checks, presences, quality checks,
 * deposits and closing data through ApiSendAndRetry, which offers a retry on failure and chains
 * the closing sends. Shared fields such as guid, guiddefault, guidFiltroFase, ValFasiMacchina and
 * ValFasiOperatore carry state from loading to table building to sending, so the order in which
 * these methods run decides what gets sent.
 */
package com.selvito.quantotab;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DettaglioOrdineActivity2Test extends AppCompatActivity {

    /**
     * Log tag used by most messages of this screen. A few calls log under "WND" or "SPINNER"
     * instead, so a trace of one run needs all three tags.
     */
    String TAG = "WNDDEF";
    private Settings settings = new Settings();
    /**
     * Connector shared by the start-up chain and by several table builders. Its results are mostly
     * read from its getters one settings.HANDLERINTERVAL after chiamata(), not from a callback, so
     * a slow answer leaves the reader with whatever the connector held before. Only
     * GetFasiIniziali continues from the callback below. Requests that could overlap use
     * nuovaRichiesta instead.
     */
    ConnettiTest connetti = new ConnettiTest();
    private Handler handler = new Handler();

    /**
     * Order and product keys. NOrdine, NCommessa, Barcode, Cliente and CodiceCliente come from the
     * intent. RigaProd, IdTpDc, IdTpDcBase and AnnoEsercizio are taken during start-up from the
     * order row whose N_ID_R_DOCP equals RefProd, and every payload and remote lookup below
     * repeats them.
     */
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
    /**
     * Search box over the initial-check list; its text is passed whole to the check adapter's
     * filter on every edit.
     */
    private EditText editRicercaControlli;

    // Azione da eseguire al termine del caricamento delle fasi iniziali
    private Runnable dopoCaricamentoFasiIniziali;

    /**
     * Callback of the shared connector. Successes of any type other than GetFasiIniziali are
     * ignored here, because their results are read by delayed handlers. A GetFasiIniziali success
     * runs the continuation stored by the start-up chain, once, and only while the activity is
     * alive, so no view of a closing screen is touched.
     */
    private final ConnettiCallback callback = new ConnettiCallback() {
        @Override
        public void onSuccess(String tipo, JSONArray dati) {
            if ("GetFasiIniziali".equals(tipo) && dopoCaricamentoFasiIniziali != null
                    && !isFinishing() && !isDestroyed()) {
                // The field is copied and cleared before run(), which makes the continuation
                // one-shot: a second GetFasiIniziali answer, or one arriving while it runs, finds
                // null and does nothing.
                Runnable continua = dopoCaricamentoFasiIniziali;
                dopoCaricamentoFasiIniziali = null;
                continua.run();
            }
        }

        @Override
        public void onFailure(String tipo, String error) {
            // Failures after finish or destroy are dropped, so no dialog is attached to a window
            // that is going away.
            if (isFinishing() || isDestroyed()) return;
            // Only the two start-up calls get this dialog. Riprova recreates the activity, which
            // runs onCreate and the whole chain again; Annulla closes the screen. The continuation
            // is cleared first so a late success for the same call can no longer run it.
            if ("GetFasiIniziali".equals(tipo) || "GetConfiguration".equals(tipo)) {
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
    /**
     * Timer that rewrites the start and end time fields of the LAVORAZIONI controls with the
     * current minute every 60 s. creaTabella removes it before each rebuild and posts a new
     * runnable; picking a time or pressing a phase button removes it so the chosen value is not
     * overwritten.
     */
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
    /**
     * Looping alert of the quality-check overlay. fermaSuonoControlli takes it out of this field
     * before stopping and releasing it, so at most one player is held at a time.
     */
    MediaPlayer mediaPlayer;


    /**
     * Product descriptors set by SetRefDoc from the selected row. RefTpDocBase, RefTpDocP and
     * RefCausProd go to connetti.GetIdFase to pick the phase whose quality checks are offered;
     * RefTipoArticolo and RefIdArticolo are matched against saved initial checks and sent with
     * phase calls.
     */
    String RefIdArticolo;
    String RefTipoArticolo;
    TextView QtaOrdinata;
    TextView QtaDone;
    TableLayout tabProdTable;
    int RefCausProd;
    int RefTpDocP;
    int RefTpDocBase;
    /**
     * Container id of the selected product row, sent with attachment list and file requests
     * together with CntCmsa.
     */
    private String idContainer;

    /**
     * Action layouts, made visible only when a single product row is open (RefProd > 0).
     */
    LinearLayout LytAzioni;
    LinearLayout LytAzioni2;


    /**
     * True while the closing overlay was opened from the Dati saldo button. The roll and residue
     * watchers then skip their range checks, so saved values can be corrected in any order.
     */
    private boolean overlaySaldoManuale = false;
    /**
     * True while caricaDatiSaldo writes remote values into the closing fields. The roll, residue
     * and weight watchers return early while it is set, so those programmatic writes trigger no
     * range check and no alert.
     */
    private boolean caricamentoDatiSaldo = false;
    /**
     * Generation number of closing-data loads. Each load takes the next value and remembers it;
     * closing the overlay or choosing Chiudi increments it, so an answer whose number no longer
     * matches is discarded on the UI thread instead of overwriting fields.
     */
    private int richiestaDatiSaldo = 0;
    /**
     * Adapter of the product/component list; in product-list mode its row click opens this screen
     * again for that row.
     */
    private ComponenteOrdineAdapter adapter;

    /**
     * All order rows kept by the start-up filter: in product-list mode the top-level products, in
     * single-product mode the selected row and its components. The component table,
     * puoInviareDatiOrdine and InviaVersamento all iterate it in this same order.
     */
    private ArrayList<RigaCaricoProduzione> listaComponenti = new ArrayList<>();
    /**
     * Subset of listaComponenti whose C_ID_V_CLSS_ART_A equals the FiltroChiusure preference. Only
     * these rows appear in the closing overlay, and InviaSequenza and caricaDatiSaldo walk it in
     * the same order, so row indexes line up between them.
     */
    private ArrayList<RigaCaricoProduzione> listaComponentiSaldo = new ArrayList<>();


    private TableLayout tableSaldoLayout;
    private TableLayout tableConsiderazioniLayout;
    private TableLayout tableEtichetteLayout;
    private TableLayout tableLayout;
    private TextView textIntestazione;
    private TableLayout tableLottiLayout;
    View overlay_saldocommessa;


    /**
     * Operators split by role: R responsibles, Q quality responsibles, O other operators. They are
     * filled once by the GetFasiIniziali continuation and shown as checkbox lists; the send
     * buttons need at least one selected R and one selected Q.
     */
    List<ControlloOperatori> OperatoriR = new ArrayList<>();
    List<ControlloOperatori> OperatoriQ = new ArrayList<>();
    List<ControlloOperatori> OperatoriO = new ArrayList<>();
    /**
     * Flat list of every operator loaded at start-up, used to turn n_ID_NOMI into names in the
     * presence and quality-check tables; an id not found here shows an empty name.
     */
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


    /**
     * Initial checks offered in the overlay, with tick and text restored from saved records that
     * match this product.
     */
    List<ControlloIniziale> Controlli = new ArrayList<>();
    /**
     * Quality checks of the current product phase, rebuilt by aggiornaControlliQualita; existing
     * entries are reused by id so their state survives a refresh.
     */
    List<ControlloQualita> ControlliQualita = new ArrayList<>();
    /**
     * Payload of the last quality-check send, one record per check.
     */
    JSONArray ValControlliQualita;

    private RecyclerView recyclerViewControlli;
    private CheckboxAdapter adapterControlli;
    TextView text_intestazione_controlli;
    private RecyclerView recyclerViewControlliQualita;
    private CheckboxAdapterQualita adapterControlliqualita;
    View overlayControlliQualita;
    View overlayVerificheIniziali;
    TextView text_intestazione_controlliqualita;


    /**
     * Payload of initial-check records, cleared and rebuilt on each press of the send button so a
     * retry never doubles the list.
     */
    List<FaseIniziale> Fasi = new ArrayList<>();
    private RecyclerView recyclerView;
    private TextView recyclerViewElencoFasiIniziali;
    TextView text_intestazione_elencofasi;
    private TextView recyclerViewElencoFasiMacchina;
    TextView text_intestazione_elencofasimacchina;

    /**
     * Machine-phase guid used by every send and by the table filters. It starts as a random UUID,
     * becomes the open or latest phase found at load, and SendFase with Inizio replaces it with a
     * fresh one.
     */
    String guid = "";
    /**
     * Open phase found at load or just started, with its start time. When not empty, mostraTabella
     * copies it back into guid on every tab change, which undoes a guid set elsewhere in the
     * meantime.
     */
    String guiddefault = "";
    String guidiniziodefault = "";
    /**
     * Phase picked in the PRESENZE/CONTROLLI spinner. When not empty it wins over guid for those
     * two tables; mostraTabellaPresenze sets it back to guid after each load.
     */
    String guidFiltroFase = "";
    /**
     * Start time of guid as yyyy-MM-dd'T'HH:mm:ss; the stop button compares the chosen end time
     * against its hour and minute.
     */
    String guidinizio = "";
    /**
     * Operator-phase guid. A fresh UUID is drawn for each selected operator while building
     * records, and GetFasiOperatore sets it from a record of the current machine.
     */
    String guidOp = "";
    String guidOpinizio = "";
    /**
     * Article code of the selected row; machine phases are matched on it together with RefProd.
     */
    String RefArticolo = "";
    int IndiceFaseOp = 0;
    /**
     * Today's date as LocalDate.toString gives it, yyyy-MM-dd, taken once when the activity is
     * created. It becomes DATA of new operator and default machine records, so a screen left open
     * past midnight keeps the earlier day.
     */
    String DataOggi = LocalDate.now().toString();
    /**
     * Ids of operators preselected from saved initial checks, one entry per match found.
     */
    JSONArray OperatoriCoinvolti = new JSONArray();
    /**
     * Next free package number: highest NumCol over all order rows plus one. InviaVersamento
     * refuses a Collo below it.
     */
    int ValoreCollo = 0;

    /**
     * Open phases of this article and row from the last LAVORAZIONI load. Non-empty makes
     * creaTabella show the stop controls, and these records become what SendFase closes.
     */
    JSONArray ValFasiMacchinaLav;
    /**
     * Operator-phase records for the next operator send. Several paths replace it with a new array
     * before filling it, so its content depends on the last of them to run.
     */
    JSONArray ValFasiOperatore;
    /**
     * Distinct machine guids of this article and row, built at start-up and by
     * mostraTabellaLavorazioni; mostraTabellaPresenze narrows it to one guid.
     */
    JSONArray RefIdMacchina;
    /**
     * Distinct type|article|RefProd keys of phases seen in installation mode; created only when
     * the Installazione preference is true at start.
     */
    JSONArray RefIdMacchinaInstallazione;

    /**
     * One summary object per distinct machine guid (guid, data, inizio, fine) feeding the phase
     * spinner.
     */
    JSONArray ListaFasiMacchina;
    /**
     * Machine-phase records for the next FaseMacchina send. At start-up it holds the default
     * record built from the selected row, or a copy of the open phase when one is found.
     */
    JSONArray ValFasiMacchina;
    /**
     * Editable copies of every phase of this article and row, changed by Azione before a
     * LAVORAZIONI edit is sent.
     */
    JSONArray ValFasiMacchinaEdit;

    /**
     * Main-looper handler owning the repeating quality-check overlay. The first post is in
     * onCreate; it is removed in onDestroy, on menu selection, on back and before leaving in
     * installation mode.
     */
    private final Handler handler2 = new Handler(Looper.getMainLooper());
    // Mostra l'overlay dei controlli qualita' ogni 5 minuti
    private final Runnable overlayRunnable = new Runnable() {
        @Override
        public void run() {
            mostraOverlayControlliQualita();
            // Reposts itself after 5 × 60 × 1000 = 300000 ms even when the overlay did not open,
            // so the cycle keeps running until the callback is removed from handler2.
            handler2.postDelayed(this, 5 * 60 * 1000);
        }
    };


    /**
     * Set in onResume and cleared in onPause. The quality overlay refuses to open while the screen
     * is not in front, so the timer never plays the alert in the background.
     */
    private boolean activityInPrimoPiano = false;

    /**
     * True when a saved initial check matches this article and row. Validation and the check
     * overlay are then skipped, the send buttons only start a phase, and deposits and manual
     * quality checks become possible.
     */
    boolean TrovateFasiIniziali=false;
    /**
     * Set once the initial checks are accepted remotely; SendFase then restarts the activity after
     * the phase start so the screen reloads with the saved checks.
     */
    boolean OkInvioFasiIniziali=false;
    /**
     * Work lock: true until an open phase is found or started, and again after a phase end or when
     * other running work is reported. puoInviareDatiOrdine returns false while it is set.
     */
    boolean BloccaLav=true;
    /**
     * 0 opens the list of products of the order; a positive N_ID_R_DOCP opens that single product
     * with its components, phases and checks.
     */
    int RefProd=0;
    /**
     * Set by the No answer of the Saldo dialog: InviaVersamento then sends each row's ordered
     * quantity as TER_QTA instead of done plus this deposit.
     */
    boolean UsaDistinta = false;
    /**
     * Closing mode: the deposit button becomes Chiudi lavorazione, the closing overlay is shown
     * before sending, and a successful deposit ends the phase.
     */
    boolean VersamentoSaldo = false;
    /**
     * Remembers that the Saldo dialog was opened, so the next click unchecks the box and resets
     * the mode instead of asking again.
     */
    boolean DistintaCliccato = false;

    int MaxCollo=0;

    /**
     * Cleared by mostraTabella. The first onItemSelected after a spinner is built comes from
     * setSelection and is skipped while this is false.
     */
    private boolean spinnerInitialized = false;
    /**
     * Shared guard of the QtaVersata and Confezioni watchers, set while ApplicaFormattazione
     * rewrites either field so neither watcher reacts to those writes.
     */
    private boolean isFormatting = false;
    private boolean isFormattingRiga = false;
    private boolean isFormattingConf = false;

    /**
     * Set to 1 whenever creaTabella shows the empty-result row and to 0 otherwise.
     */
    int Riprova=0;

    /**
     * Checked by InviaSequenza before sending a closing deposit; when false it shows the
     * missing-data alert and sets it back to true.
     */
    boolean OkXInvio = true;
    /**
     * Mirrors the loader: true while GestisciLoader shows it. Menu items and back are refused with
     * a toast while it is set.
     */
    private boolean isLoading = true;
    /**
     * False only for an overlay opened from the Aggiungi Controllo button, which stays silent; it
     * is set back to true after each opening or closing.
     */
    private boolean RiproduciSuono = true;
    /**
     * Chooses between restarting the screen and opening login when no bearer is obtained at
     * start-up.
     */
    private boolean RiprovaLogin = false;


    /**
     * Row inputs of the component table, kept while the closing overlay is open; InviaSequenza
     * hands them to InviaVersamento after the closing data are built.
     */
    HashMap<Integer, RowData> valoriComponentiInvioFinale;

    /**
     * Container id of the whole order, passed to child screens and sent with attachment requests.
     */
    private String CntCmsa;

    /**
     * ComponentiChiusure payload prepared by InviaSequenza; SendFase sends it after a phase end in
     * closing mode.
     */
    JSONArray valoriComponentiChiusureInvioFinale;

    /**
     * TestateChiusure payload (header, notes, lots) built by the closing button and sent when
     * ComponentiChiusure succeeds.
     */
    JSONArray TestateChiusureInvioFinale;

    /**
     * RotoliEtichette payload, five roll records, sent when TestateChiusure succeeds.
     */
    JSONArray RotoliInvioFinale;

    /**
     * Inputs of one table row plus two identifiers; the meaning of each slot depends on the table.
     * PRESENZE and LAVORAZIONI keep date, start and end fields, the machine and operator guids and
     * a hidden operator field; COMPONENTI keeps the deposit field in inputView1; the closing table
     * keeps start weight, end weight and tare; VERIFICHE keeps a disabled CheckBox in inputView1.
     */
    public class RowData {
        public View inputView1;
        public View inputView2;
        public View inputView3;
        public String string1;
        public String string2;
        public View inputView4;

        /**
         * True only for VERIFICHE rows; the other tables store EditTexts in the first slot, and
         * Azione casts it without checking.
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

    /**
     * Stores the selected row's container and row id; attachments use the container and
     * instructions use RigaProd.
     */
    private void SetAlIst(String InputidContainer,int InputRigaProd) {
        idContainer=InputidContainer;
        RigaProd=InputRigaProd;
    }

    /**
     * Replaces the machine-phase records that the next FaseMacchina send will carry.
     */
    public void SetValFasiMacchina(JSONArray Valore) {
        ValFasiMacchina=Valore;
        Log.d(TAG, "ValFasiMacchina: " + ValFasiMacchina);
    }

    /**
     * Replaces the operator records for the next FaseOperatore send; callers usually pass the same
     * array they just filled.
     */
    public void SetValFasiOperatore(JSONArray Valore) {
        ValFasiOperatore=Valore;
        Log.d(TAG, "ValFasiOperatore: " + ValFasiOperatore);
    }

    /**
     * Makes Valore the current machine phase and Inizio its start. The stop button parses Inizio
     * as yyyy-MM-dd'T'HH:mm:ss, so any other form makes it report an invalid time.
     */
    private void SetGuid(String Valore, String Inizio) {
        guid=Valore;
        guidinizio=Inizio;
        Log.d(TAG, "SetGuid > Valore: " + guid);
        Log.d(TAG, "SetGuid > Inizio: " + guidinizio);
    }

    /**
     * Remembers the phase that mostraTabella restores on every tab change; set only for an open
     * phase found at load or one just started.
     */
    private void SetGuidDefault(String Valore, String Inizio) {
        guiddefault=Valore;
        guidiniziodefault=Inizio;
        Log.d(TAG, "SetGuidDefault > Valore: " + guiddefault);
    }

    /**
     * Phase shown by the PRESENZE and CONTROLLI tables while not empty.
     */
    private void SetGuidFiltroFase(String Valore) {
        guidFiltroFase = Valore;
        Log.d(TAG, "SetGuidFiltroFase " + Valore);
    }

    /**
     * Sets the operator-phase guid and its start, taken from a record whose machine guid is the
     * current one.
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

    /**
     * Called for the selected row only; these values feed the quality-check phase lookup and are
     * sent with phase and closing data.
     */
    private void SetRefDoc(int TpDocBase,int TpDocP, int CausProd, String TipoArticolo, String IdArticolo) {
        RefTpDocBase=TpDocBase;
        RefTpDocP=TpDocP;
        RefCausProd=CausProd;
        RefTipoArticolo=TipoArticolo;
        RefIdArticolo=IdArticolo;
    }

    /**
     * Receives the highest NumCol and keeps the next one: with packages up to 4 already used,
     * ValoreCollo becomes 5 and Collo is prefilled with it.
     */
    private void SetValoreCollo(Integer Valore) {
        ValoreCollo = Valore+1;
    }

    /**
     * Locks or unlocks work; see BloccaLav.
     */
    private void SetBloccaLav(boolean Valore) {
        BloccaLav=Valore;
    }

    private void SetRiprova(int Valore) {
        this.Riprova=Valore;
    }

    /**
     * See OkXInvio.
     */
    private void SetOkXInvio(boolean VeroFalso) {
        this.OkXInvio=VeroFalso;
    }

    /**
     * Keeps the component table's row inputs for the deposit sent after the closing data.
     */
    private void SetvaloriComponentiInvioFinale(HashMap<Integer, RowData> Valori) {
        this.valoriComponentiInvioFinale=Valori;
    }

    private void SetvaloriComponentiChiusureInvioFinale(JSONArray Valori) {
        this.valoriComponentiChiusureInvioFinale=Valori;
    }

    private void SetTestateChiusureInvioFinale(JSONArray Valori) {
        this.TestateChiusureInvioFinale=Valori;
    }

    private void SetRotoliInvioFinale(JSONArray Valori) {
        this.RotoliInvioFinale=Valori;
    }

    /**
     * Builds the screen: views and listeners first, then, when intent and preferences hold the
     * needed keys, the delayed start-up chain and the first quality timer. If keys are missing the
     * activity finishes before anything remote starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dettaglio_ordine2);
        // The layout is built for a fixed landscape screen; a rotation would recreate the activity
        // and run the start-up chain again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("QuantoTab");
        // Logs the preference that selects closing rows (listaComponentiSaldo).
        Log.d(TAG, "FiltroChiusure: "+getStringFromPreferences(this,"FiltroChiusure"));
        // Fresh containers for phase data collected at start-up; mostraTabellaLavorazioni later
        // replaces both.
        RefIdMacchina = new JSONArray();
        ListaFasiMacchina= new JSONArray();
        // The installation list exists only when the preference is true; later code reads it only
        // behind the same check.
        if (getBooleanFromPreferences(this,"Installazione")) {
            RefIdMacchinaInstallazione = new JSONArray();
        }
        loaderOverlay = findViewById(R.id.loaderOverlay);
        tabProdTable = findViewById(R.id.tabProdTable);
        // Without the extra the screen lists the order's products; with it, the screen opens that
        // product row.
        RefProd = getIntent().hasExtra("refprod")
                ? getIntent().getIntExtra("refprod",0)
                : 0;

        // Table containers: the main tab table, the closing component table, and the label, lot
        // and notes sections of the closing overlay.
        tableLayout = findViewById(R.id.tabContentTable);
        tableSaldoLayout = findViewById(R.id.tabSaldoContentTable);
        tableEtichetteLayout = findViewById(R.id.tabEtichette);
        tableLottiLayout = findViewById(R.id.tabLotti);
        tableConsiderazioniLayout = findViewById(R.id.tabConsiderazioni);
        edtNote = findViewById(R.id.edtNote);
        edtNoteEtichette= findViewById(R.id.edtNoteEtichette);
        edtConsiderazioni = findViewById(R.id.edtConsiderazioni);
        // The shared connector reports to callback; connectors made by nuovaRichiesta get their
        // own callbacks.
        connetti.setContext(this);
        connetti.setCallback(callback);
        // Random guids give new records a unique id before any phase is found; both are replaced
        // when an open phase is found or a phase starts.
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
        // The seven tab buttons, in the order their colours are reset.
        List<Button> buttons = Arrays.asList(BtnComponenti, BtnIstruzioni, BtnAllegati, BtnLavorazioni, BtnPresenze,BtnVerifiche,BtnControlli);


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
        // The product table stays disabled until mostraTabellaComponenti sees a running phase, or
        // a phase is started.
        setViewGroupEnabled(tabProdTable,false);
        // Shows the loader and disables the tab buttons until the first table is built.
        GestisciLoader(false);
        // Product-list mode header; single-product mode keeps the layout's header.
        if (RefProd==0)
            Intestazione.setText("Prodotti");
        // Binds textIntestazione, which the start-up chain fills with the selected product.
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
        // Component list; its adapter is set only when the intent data are complete.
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

        // Each edit of the search box passes its whole text to the check adapter's filter.
        editRicercaControlli.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapterControlli.filter(s.toString());
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // Adattatori
        adapterOpR = new CheckboxAdapterOp(OperatoriR);
        // The three role lists each get their own adapter and search box wired the same way, so
        // searching one role leaves the others unchanged.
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

        // Five roll/residue pairs, edtRotolo1 to edtRotolo5 and edtResiduo1 to edtResiduo5, are
        // looked up by resource name; each field is attached to the decimal formatter and gets a
        // watcher that checks its pair one second after typing stops.
        for (int i = 1; i <= 5; i++) {
            String idName = "edtRotolo" + i;
            int resID = getResources().getIdentifier(idName, "id", getPackageName());
            EditText edtRotolo = findViewById(resID);

            String idName2 = "edtResiduo" + i;
            int resID2 = getResources().getIdentifier(idName2, "id", getPackageName());
            EditText edtResiduo = findViewById(resID2);

            preparaCampoNumerico(edtRotolo);
            // Roll start watcher: a roll start below its residue is refused.
            edtRotolo.addTextChangedListener(new TextWatcher() {
                private String current = "";
                Runnable workRunnable;
                Handler handler = new Handler(Looper.getMainLooper());
                boolean isFormatting = false;

                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Any new edit cancels the check still waiting, so only the value left after a
                    // one-second pause is checked.
                    if (workRunnable != null) {
                        handler.removeCallbacks(workRunnable);
                    }
                }
                @Override
                public void afterTextChanged(Editable s) {
                    // Writes by the decimal formatter, by the closing-data load and by this
                    // watcher's own clearing are ignored.
                    if (DecimalFocusFormatter.isUpdating(edtRotolo)) return;
                    if (caricamentoDatiSaldo || isFormatting)
                        return;

                    // The runnable reads s when it runs, not when it was posted, so it sees the
                    // text after the last edit.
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

                            // An empty residue counts as 0, which turns the check off, and manual
                            // mode turns it off too. Otherwise, with residue 120 and roll start
                            // 100, 100 < 120 so the start is cleared and the alert shown; a start
                            // of 130 passes.
                            Double ValConfronto = edtResiduo.getText().toString().equals("")?0:DecimalFocusFormatter.value(edtResiduo);

                                if (!overlaySaldoManuale && ValConfronto > 0 && DecimalFocusFormatter.value(edtRotolo) < ValConfronto) {
                                    // The flag makes this watcher ignore its own clearing write.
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
            // Residue watcher, the mirror check: a residue above its roll start is refused.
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

                            // An empty roll start counts as 0 and disables the check; with start
                            // 100, a residue of 150 is cleared and 80 passes.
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


        // Quality-check list adapter over ControlliQualita, redrawn by aggiornaControlliQualita
        // and by the overlay before opening.
        adapterControlliqualita = new CheckboxAdapterQualita(ControlliQualita);
        recyclerViewControlliQualita.setAdapter(adapterControlliqualita);

        // Terminal identity and token from preferences. idDitta, idSede and codiceTerminale are
        // required below, and every ApiHelper send repeats them.
        SharedPreferences prefs = getSharedPreferences(settings.PrefsContainer, MODE_PRIVATE);
        idDitta = prefs.getInt("id_ditta", 0);
        idSede = prefs.getInt("id_sede", 0);
        codiceTerminale = prefs.getString("codice_terminale", null);
        RefBearer = prefs.getString("Bearer", null);

        // The Saldo checkbox toggles closing mode. A click after the dialog was opened unchecks
        // the box and clears UsaDistinta and VersamentoSaldo. The first click asks a question that
        // cannot be dismissed without answering: Sì sets closing mode only, No also sets
        // UsaDistinta so the ordered quantities are sent as they are.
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

                // Dialog buttons exist only after show(), so their text size is changed
                // afterwards.
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                positiveButton.setTextSize(20);
                negativeButton.setTextSize(20);
            }
        });

        // Order identity from the intent; barcode, commessa, order number and customer are
        // required below.
        Barcode = getIntent().getStringExtra("barcode");
        NCommessa = getIntent().getStringExtra("ncommessa");
        NOrdine = getIntent().getIntExtra("nordine",0);
        Cliente = getIntent().getStringExtra("cliente");
        CodiceCliente = getIntent().getIntExtra("codcliente",0);
        CntCmsa = getIntent().getStringExtra("cntcmsa");
        // Empty payloads from the start, so sends before any load carry empty arrays rather than
        // null.
        ValFasiMacchina = new JSONArray();
        ValFasiOperatore = new JSONArray();
        ValControlliQualita = new JSONArray();



        // Any missing key ends the screen with a toast before listeners or remote calls are set.
        if(idDitta == 0 || idSede == 0 || codiceTerminale == null || Barcode == null || NCommessa == null || NOrdine == 0 || Cliente == null) {
            Toast.makeText(this, "Dati terminale mancanti", Toast.LENGTH_LONG).show();
            finish();
        } else {
            // In product-list mode a row click opens a new instance of this screen for that
            // product, passing its N_ID_R_DOCP as refprod; in single-product mode clicks do
            // nothing.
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

            // Deposit field: after a one-second pause in typing, ApplicaFormattazione rebuilds the
            // component table for the new quantity and updates the package count.
            preparaCampoNumerico(QtaVersata);
            QtaVersata.addTextChangedListener(new TextWatcher() {
                private Handler handler = new Handler(Looper.getMainLooper());
                private Runnable formattazioneRunnable = new Runnable() {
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
                    // Only the user's own typing counts: formatter writes, writes while the field
                    // is not focused and writes made during ApplicaFormattazione all return here.
                    if (DecimalFocusFormatter.isUpdating(QtaVersata)) return;
                    if (!QtaVersata.hasFocus()) return;
                    if (isFormatting) return;

                    // Each keystroke restarts the one-second wait.
                    handler.removeCallbacks(formattazioneRunnable);
                    if (!s.toString().equals(QtaVersata.getText()))
                        handler.postDelayed(formattazioneRunnable, 1000);
                }
                @Override public void afterTextChanged(Editable s) {}
            });

            // Package field: each keystroke sets the deposit to packages × pieces per package,
            // e.g. 3 packages with PzConf 12 gives 36.
            preparaCampoNumerico(Confezioni);
            Confezioni.addTextChangedListener(new TextWatcher() {
                private Handler handlerConf = new Handler(Looper.getMainLooper());
                private Runnable formattazioneRunnableConf = new Runnable() {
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
                    // Same guards as the deposit field, so the deposit written below does not loop
                    // back here.
                    if (DecimalFocusFormatter.isUpdating(Confezioni)) return;
                    if (!Confezioni.hasFocus()) return;
                    if (isFormatting) return;

                    if (!s.toString().equals("")) {
                        double ValConf = 0;
                        try {
                            // Text the formatter cannot read leaves the deposit as it was.
                            ValConf = DecimalFocusFormatter.value(Confezioni);
                        } catch (NumberFormatException e) {
                            return;
                        }
                        // The package count is cut to an int before multiplying, so 2,7 packages
                        // with 12 per package gives 2 × 12 = 24.
                        String ValoreVersamento = String.valueOf(Math.round((int) ValConf * Integer.parseInt(PzConf.getText().toString())));
                        QtaVersata.setText(!QtaVersata.hasFocus() ? ConnettiTest.Formatta(ValoreVersamento,"DecimaleView") : ValoreVersamento);
                    } else {
                        // Emptying the package field empties the deposit too.
                        QtaVersata.setText("");
                    }

                    // After the same one-second pause ApplicaFormattazione runs and rebuilds the
                    // table.
                    handlerConf.removeCallbacks(formattazioneRunnableConf);
                    if (!s.toString().equals(Confezioni.getText()))
                        handlerConf.postDelayed(formattazioneRunnableConf, 1000);
                }
                @Override public void afterTextChanged(Editable s) {}
            });

            // Each tab button rebuilds the main table through mostraTabella, which also sets the
            // button backgrounds.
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

            // Closing the initial-check overlay only hides it; nothing is sent and selections stay
            // as they are.
            closeButtonVerificheIniziali.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    overlayVerificheIniziali.setVisibility(View.GONE);
                }
            }));

            // Closing the closing overlay: the increment makes any load still running discard its
            // answer, and clearing the loading flag re-arms the field watchers.
            closesaldocommessa.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    richiestaDatiSaldo++;
                    caricamentoDatiSaldo = false;
                    loaderOverlay.setVisibility(View.GONE);
                    overlay_saldocommessa.setVisibility(View.GONE);
                }
            }));

            // Closing the quality overlay stops the sound without sending; the next automatic
            // opening plays it again.
            closeButtonControlliQualita.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fermaSuonoControlli();
                    overlayControlliQualita.setVisibility(View.GONE);
                    RiproduciSuono = true;
                }
            }));

            // Stops only the sound; the overlay stays open.
            stop_audio.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fermaSuonoControlli();
                    RiproduciSuono = true;
                }
            }));

            // Sends the initial checks and starts the phase. Binding checks must be ticked, and
            // those with a field type also need a value; missing ones are listed and nothing is
            // sent. When saved checks exist (TrovateFasiIniziali) the checks are neither validated
            // nor resent, and only the phase start goes out.
            BtnSendFasiIniziali.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both payloads are rebuilt on each press, so RIPROVA, which presses again,
                    // never appends twice.
                    Fasi.clear();
                    ValFasiOperatore = new JSONArray();
                    boolean OperatoriOk = false, OperatoriQOk=false;
                    // One timestamp for every record of this send.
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
                    // Selections are read from the three adapters, one per role.
                    List<ControlloOperatori> operatorisR = adapterOpR.getItems();
                    List<ControlloOperatori> operatorisQ = adapterOpQ.getItems();
                    List<ControlloOperatori> operatorisO = adapterOpO.getItems();

                    String RefRuolo = "";

                    // Three passes, R, Q and O. Each selected operator gets a fresh GUIDOPERATORE
                    // and a record with INIZIO null and FINE now; SendFase overwrites
                    // GUIDMACCHINA, INIZIO and FINE before sending.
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
                            // Unselected operators are skipped; a selected R or Q operator sets
                            // the matching flag.
                            if (!c.isSelected())
                                continue;
                            else
                            if (RefRuolo.equals("R"))
                                OperatoriOk = true;
                            if (RefRuolo.equals("Q"))
                                OperatoriQOk = true;
                        guidOp = UUID.randomUUID().toString();

                        // Check records are built only in the R pass and only when no checks were
                        // saved: one FaseIniziale per check for each selected responsible. E.g. 2
                        // responsibles and 5 checks give 10 records, each with that operator's id,
                        // the check id, its tick and its text.
                        for(ControlloIniziale c1 :controlli) {
                            if (i > 0 || TrovateFasiIniziali) {
                                continue;
                            }
                            // The operator id is stored as text and parsed with Integer.parseInt
                            // here, so it must be numeric.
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
                        // One operator record per selected operator and role, keyed by the current
                        // machine guid.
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
                        // Needs at least one R and one Q operator, and either saved checks or new
                        // check records. With saved checks the phase start is sent at once;
                        // otherwise the checks go first and the start follows only when they are
                        // accepted.
                        if (OperatoriOk && OperatoriQOk && (TrovateFasiIniziali || !Fasi.isEmpty())) {
                            if (TrovateFasiIniziali) {
                                // Empty time: SendFase uses now; CosaInvio 0 sends machine and
                                // operator phases together.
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
                                            // Marks the checks as sent, so SendFase restarts the
                                            // activity after the start and the reloaded screen
                                            // finds them saved.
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
                                                        // RIPROVA presses the button again, so validation
                                                        // and payloads are rebuilt from the current
                                                        // selections.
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

            // Starts a new phase from the presence overlay: only operators are chosen, since
            // mostraOverlayPresenze hides the check side. The same check validation runs, but it
            // is skipped once checks are saved.
            BtnSendPresenze.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Holds the start date and time chosen in the phase table, as
                    // yyyy-MM-dd'T'HH:mm:00.
                    EditText datainizio = findViewById(R.id.datainizio);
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
                    // Whether an R and a Q operator were selected.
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
                            // A new operator guid for each selected operator.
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
                        // Needs an R and a Q operator; the phase starts at the time held in
                        // datainizio, not at now.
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

            // Sends the open quality checks. Only a value is required, and only for checks with a
            // field type; an unticked check is sent with VALORE false.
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

                    // One record per check, each with its own GUIDQUALITA, under the current
                    // machine guid and the same ORA.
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
                    // On success the overlay closes after two seconds and the CONTROLLI table is
                    // shown.
                    ApiSendAndRetry(
                            "ControlliQualita",
                            guid,
                            ValControlliQualita,
                            "",
                            ""
                    );
                }
            }));

            // Start-up chain. Each step waits settings.HANDLERINTERVAL after the previous
            // chiamata() and then reads the shared connector, so it relies on each answer arriving
            // within that interval. Order: bearer, configuration, order rows, operators, initial
            // phases (continued from the callback), machine phases, then presences, quality checks
            // and the component table.
            Handler handlerPre = new Handler(Looper.getMainLooper());
            handlerPre.postDelayed(() -> {
                // Login values come from preferences, empty strings when absent.
                connetti.SetLoginVals(getStringFromPreferences(this, "User"),getStringFromPreferences(this, "Cliente"),getStringFromPreferences(this, "Pass"));
                connetti.SetUrl(settings.standardUrl);
                connetti.setTipo("Bearer");
                connetti.chiamata();
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> {
                        // Continue only with a bearer; otherwise the else branch restarts the
                        // screen or opens login.
                        if (connetti.getBearer()) {
                            connetti.setTipo("GetConfiguration");
                            connetti.chiamata();
                            Handler handler2 = new Handler(Looper.getMainLooper());
                            handler2.postDelayed(() -> {
                                // Terminal and order keys for GetRigheOrdine, which is keyed on
                                // the order barcode.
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
                                            // Lot to show for each product row, chosen by
                                            // LottoChiusureHelper with the FiltroChiusure
                                            // preference; Lotto is filled from this map below.
                                            Map<Integer, String> map = LottoChiusureHelper.perProdotto(arr,getStringFromPreferences(this,"FiltroChiusure"));
                                            if(arr.length() > 0) {
                                                StringBuilder AppendProdotto = new StringBuilder();
                                                int MaxCollo =0;
                                                for(int i=0; i< arr.length();i++) {
                                                    obj = arr.getJSONObject(i);
                                                    // The highest NumCol is taken over every row before
                                                    // filtering, so packages already used by other
                                                    // products also count.
                                                    MaxCollo = obj.getInt("NumCol")>MaxCollo?obj.getInt("NumCol"):MaxCollo;
                                                    // Product-list mode keeps only top-level rows
                                                    // (N_ID_R_DOCP_SUP 0). Single-product mode keeps the
                                                    // selected row and the rows whose N_ID_R_DOCP_SUP is
                                                    // RefProd, which are its components.
                                                    if ((RefProd==0 && obj.getInt("N_ID_R_DOCP_SUP")>0) || (RefProd>0 && RefProd!=obj.getInt("N_ID_R_DOCP") && RefProd!=obj.getInt("N_ID_R_DOCP_SUP")))
                                                        continue;
                                                    // Selected row: keys, descriptors, ordered and done
                                                    // quantities, lot and pieces per package are taken
                                                    // from it.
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
                                                        // Same values as given to SetRefDoc; later phase
                                                        // lookups read these fields.
                                                        IdTpDc = obj.getInt("N_ID_TP_DOCP");
                                                        IdTpDcBase = obj.getInt("N_ID_TP_DOCP_BASE");
                                                        AnnoEsercizio = obj.getString("C_ANNO_ESERCIZIO");
                                                        // A top-level product also gets the default machine
                                                        // record: INIZIO null and FINE now, both rewritten
                                                        // by SendFase when a phase starts.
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
                                                    // Every kept row is copied into the list. getX
                                                    // throws when a key is missing, which ends the loop
                                                    // in the outer catch with a parsing toast; only
                                                    // C_ID_UNIPRO_D_DER is optional.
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
                                                    // Rows outside the FiltroChiusure class are not
                                                    // closing rows.
                                                    if (!obj.getString("C_ID_V_CLSS_ART_A").equals(getStringFromPreferences(this,"FiltroChiusure")))
                                                        continue;
                                                    listaComponentiSaldo.add(ordine);
                                                    if (!obj.getString("C_ID_V_CLSS_ART_A").equals(""))
                                                        Log.d(TAG, "valSaldo: " + obj.getString("C_ID_V_CLSS_ART_A") + " " + obj.getString("C_ID_ARTICOLO"));
                                                }
                                                // Collo is prefilled with the next free package.
                                                SetValoreCollo(MaxCollo);
                                                Collo.setText(String.valueOf(ValoreCollo));
                                                getSupportActionBar().setTitle("QuantoTab > Commessa " + NCommessa + " - Ordine " + NOrdine + " - " + Cliente);
                                                adapter.notifyDataSetChanged();
                                                // Single-product mode: shows the action layouts,
                                                // loads operators, and one interval later asks for
                                                // initial phases.
                                                if(RefProd > 0) {
                                                    LytAzioni.setVisibility(View.VISIBLE);
                                                    LytAzioni2.setVisibility(View.VISIBLE);
                                                    connetti.setTipo("GetOperatori");
                                                    connetti.chiamata();
                                                    Handler handler4 = new Handler(Looper.getMainLooper());
                                                    handler4.postDelayed(() -> {

                                                        // Saved initial phases collected by the continuation
                                                        // and matched below against operators and checks.
                                                        JSONArray arrFasiIniziali = new JSONArray();
                                                        // GetFasiIniziali is the one step continued from the
                                                        // callback: the continuation is stored first and
                                                        // chiamata() is called after it, so the answer
                                                        // cannot arrive before there is something to run.
                                                        connetti.SetValCommessa(IdTpDc, IdTpDcBase, AnnoEsercizio, NOrdine, NCommessa, null);
                                                        connetti.setTipo("GetFasiIniziali");
                                                        dopoCaricamentoFasiIniziali = () -> {
                                                            // Flag and list are reset before refilling, so they
                                                            // reflect only this answer.
                                                            TrovateFasiIniziali = false;
                                                            Controlli.clear();
                                                        if (connetti.getLstFasiIniziali() != null && connetti.getLstFasiIniziali().length() > 0) {
                                                            JSONArray arrOp = connetti.getLstFasiIniziali();
                                                            if (arrOp.length() > 0) {

                                                                StringBuilder AppendFase = new StringBuilder();
                                                                // Each saved phase is kept, and those with an ora
                                                                // are also listed in the text shown below.
                                                                for (int i = 0; i < arrOp.length(); i++) {
                                                                    JSONObject obj2;

                                                                    try {
                                                                        obj2 = arrOp.getJSONObject(i);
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
                                                                text_intestazione_elencofasi.setVisibility(View.VISIBLE);
                                                                recyclerViewElencoFasiIniziali.setText(AppendFase);
                                                                recyclerViewElencoFasiIniziali.setVisibility(View.VISIBLE);
                                                            }
                                                        }

                                                        // Operators of each role from the connector. An
                                                        // operator is preselected when a saved phase names
                                                        // it as operatore for this article type, article and
                                                        // row; preselected ones also get an operator record
                                                        // for the current machine.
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
                                                                            // listaOperatori gets one entry per role list, so an
                                                                            // operator with two roles appears twice; name
                                                                            // lookups take the first match.
                                                                            listaOperatori.add(op);
                                                                            boolean Selezionato = false;
                                                                            // Several matching phases set the same flag; one is
                                                                            // enough to preselect.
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
                                                                                obj1.put("ID_RUOLO", Ref);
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
                                                        // Checks offered for this product. A check is ticked
                                                        // from a matching saved record; when several match,
                                                        // the last one decides both tick and text.
                                                        if ((connetti.getLstControlliIniziali() != null && connetti.getLstControlliIniziali().length() > 0)) {
                                                            JSONArray arrOp = connetti.getLstControlliIniziali();
                                                            if (arrOp.length() > 0) {

                                                                for (int i = 0; i < arrOp.length(); i++) {
                                                                    try {
                                                                        JSONObject obj2 = arrOp.getJSONObject(i);
                                                                        boolean Selezionato = false;
                                                                        String descControllo = "";

                                                                        // Same match as for operators, keyed on
                                                                        // iD_FASE_INIZIALE. The tick is the recorded valore;
                                                                        // the saved value comes from VALORECAMPO, or from
                                                                        // descControllo when that is empty.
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
                                                                            Selezionato = controllo.optBoolean("valore");
                                                                            // Any matching record means checks were saved
                                                                            // earlier.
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
                                                                        // The saved text, or "" when none, becomes the value
                                                                        // shown in the overlay.
                                                                        Controlli.get(Controlli.size()-1).setValoreTesto(descControllo);

                                                                    } catch (JSONException e) {
                                                                        throw new RuntimeException(e);
                                                                    }
                                                                }
                                                                text_intestazione_controlli.setVisibility(View.VISIBLE);
                                                                recyclerViewControlli.setVisibility(View.VISIBLE);

                                                            }
                                                        }
                                                        // Machine phases of the order, read one interval
                                                        // later; installation mode closes phases here and
                                                        // may leave the screen.
                                                        connetti.setTipo("GetFasiMacchina");
                                                        connetti.chiamata();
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
                                                                                // Installation mode records each article once as
                                                                                // "type|article|RefProd", for the closing pass after
                                                                                // the loop.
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
                                                                                // When CercaLavorazione returns 1 for this article
                                                                                // and the phase has no end, SaldoLavorazione is
                                                                                // called with an empty end and flag 0.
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
                                                                                    // fine counts as missing when it reads "null" (a
                                                                                    // JSON null read as a string) or is empty.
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

                                                                                // Only phases of this article and row change the
                                                                                // current state. An open one becomes current and
                                                                                // default, replaces ValFasiMacchina with a copy of
                                                                                // its record, loads its presences and unlocks work.
                                                                                // A closed one, while no open one has been seen in
                                                                                // this loop, makes the latest closed phase current
                                                                                // instead.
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
                                                                                            // The latest phase text is split on " - " and used
                                                                                            // only when it gives at least a guid and a start.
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

                                                                                    // Each machine guid is recorded once, with a summary
                                                                                    // for the spinner.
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

                                                                                // The listing shows every phase with a machine guid,
                                                                                // of any article.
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
                                                                    // Installation mode with collected articles: for
                                                                    // each one, the latest phase of that article is
                                                                    // split on " - ", and with exactly three parts the
                                                                    // third goes to SaldoLavorazione as the end. The
                                                                    // preference is then cleared.
                                                                    if (getBooleanFromPreferences(this, "Installazione") && RefIdMacchinaInstallazione.length()>0) {
                                                                        for (int z = 0; z < RefIdMacchinaInstallazione.length(); z++) {
                                                                            try {
                                                                                String[] partsArt = RefIdMacchinaInstallazione.getString(z).split("\\|");
                                                                                String[] parts = ConnettiTest.getLatestFaseMacchina(arrOp, "fine", partsArt[1],RefProd).split(" - ");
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
                                                                        prefs.edit().putBoolean("Installazione",false).apply();
                                                                    }
                                                                    // Still true only when installation mode collected
                                                                    // no article: the quality timer is stopped and the
                                                                    // screen returns to DettaglioOrdineActivityTest with
                                                                    // the order extras.
                                                                    if (getBooleanFromPreferences(this, "Installazione")) {
                                                                        DettaglioOrdineActivity2Test.this.handler2.removeCallbacks(overlayRunnable);
                                                                        Intent intent = new Intent(DettaglioOrdineActivity2Test.this, DettaglioOrdineActivityTest.class);
                                                                        intent.putExtra("barcode", Barcode);
                                                                        intent.putExtra("ncommessa", NCommessa);
                                                                        intent.putExtra("nordine", NOrdine);
                                                                        intent.putExtra("cliente", Cliente);
                                                                        intent.putExtra("codcliente", CodiceCliente);
                                                                        intent.putExtra("cntcmsa", CntCmsa);
                                                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                        // finish comes before startActivity, with CLEAR_TOP,
                                                                        // so this screen is not left under the new one.
                                                                        finish();
                                                                        startActivity(intent);
                                                                    }
                                                                    else {
                                                                        // Normal path: loads operator phases for every known
                                                                        // machine, shows the phase listing, then one
                                                                        // interval later refreshes the quality checks and
                                                                        // shows the components.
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
                                                            else {
                                                                // No machine phase at all: installation mode is
                                                                // cleared and the components are shown.
                                                                prefs.edit().putBoolean("Installazione", false).apply();
                                                                mostraTabella(TipoTabella.COMPONENTI);
                                                            }
                                                            // No saved checks: open the check overlay with
                                                            // cleared selections. Saved checks outside
                                                            // installation mode: warn and lock when
                                                            // CercaStatoFase reports other work.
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
                                                        // Sent only after the continuation is stored above.
                                                        connetti.chiamata();
                                                    }, settings.HANDLERINTERVAL);
                                                }
                                            }
                                        } catch (Exception e) {
                                            // Any error in the chain, including a missing key in a
                                            // row, ends here with a toast.
                                            Log.d("WND", e.toString());
                                            Toast.makeText(this, "Errore nel parsing dati", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }, settings.HANDLERINTERVAL);
                            }, settings.HANDLERINTERVAL);
                        } else {
                            // The first failure restarts the screen; otherwise the login screen
                            // opens.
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
            // Posted only after the keys passed the check above; the runnable then repeats on its
            // own.
            handler2.postDelayed(overlayRunnable, 300000); // partenza dopo 5 min
        }

    }

    enum TipoTabella { COMPONENTI, ALLEGATI, ISTRUZIONI, LAVORAZIONI, PRESENZE, VERIFICHE, CONTROLLI}

    /**
     * Requests operator phases for each machine guid with a separate connector, so answers cannot
     * replace one another. Each answer sets guidOp and its start from a record of the current
     * guid, and redraws the operator-phase text with all records collected so far.
     */
    private StringBuilder GetFasiOperatore(JSONArray IdMacchina) throws JSONException {
        StringBuilder Append = new StringBuilder();
        for (int j = 0; j < IdMacchina.length(); j++) {
            ConnettiTest connettiOp = nuovaRichiesta();
            connettiOp.SetValCommessa(IdTpDc, IdTpDcBase, AnnoEsercizio, NOrdine, NCommessa, IdMacchina.getString(j));
            connettiOp.setTipo("GetFasiOperatore");
            // Each machine's list is read on the main thread when its own answer arrives.
            // Append is filled inside these callbacks, so it is still empty when the loop ends.
            connettiOp.setCallback(allaRisposta(arrOp -> {
                if (arrOp != null && arrOp.length() > 0) {
                    if (arrOp.length() > 0) {
                        for (int i = 0; i < arrOp.length(); i++) {
                            JSONObject obj = null;
                            try {
                                obj = arrOp.getJSONObject(i);
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                            try {
                                if (obj.has("guidmacchina")) {
                                    // A record of the current machine sets guidOp; with several,
                                    // the last one read wins.
                                    if (guid.equals(obj.getString("guidmacchina"))) {
                                        SetGuidOp(obj.getString("guidoperatore"), obj.getString("inizio"));
                                    }
                                    Append.append("\n\n").append("guidmacchina: ").append(obj.getString("guidmacchina")).append("\n").append("guidoperatore: ").append(obj.getString("guidoperatore")).append("\n").append("n_ID_NOMI: ").append(obj.getString("n_ID_NOMI")).append("\n").append("iD_RUOLO: ").append(obj.getString("iD_RUOLO")).append("\n").append("data: ").append(obj.getString("data")).append("\n").append("inizio: ").append(obj.getString("inizio")).append("\n").append("fine: ").append(obj.getString("fine")).append("\n");
                                }
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }
                        text_intestazione_elencofasioperatore.setVisibility(View.VISIBLE);
                        recyclerViewElencoFasiOperatore.setText(Append);
                        recyclerViewElencoFasiOperatore.setVisibility(View.VISIBLE);
                    }
                }
            }));
            connettiOp.chiamata();

        }
        // Always returns null; the text reaches the screen only through the callbacks.
        return null;
    }

    /**
     * Common entry for every tab. It restores the default phase as guid, clears both tables,
     * resets all tab backgrounds, highlights the chosen one and dispatches. For COMPONENTI a
     * filled deposit goes through ApplicaFormattazione so proportional quantities are shown; an
     * empty one builds the table with no deposit.
     */
    private void mostraTabella(TipoTabella tipo) {
        if(!guiddefault.equals("")) {
            SetGuid(guiddefault,guidiniziodefault);
        }

        // The next spinner's first selection event is again ignored.
        spinnerInitialized = false;
        tableLayout.removeAllViews();
        tableSaldoLayout.removeAllViews();

        // Reset stile bottoni
        BtnComponenti.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));
        BtnAllegati.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));
        BtnIstruzioni.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));
        BtnLavorazioni.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));
        BtnPresenze.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));
        BtnControlli.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));
        BtnVerifiche.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));

        // Imposta bottone cliccato
        switch (tipo) {
            case COMPONENTI:
                BtnComponenti.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button_over));
                if(!QtaVersata.getText().toString().equals("")){
                ApplicaFormattazione();
                } else {
                mostraTabellaComponenti("0",0.0f);
                }
                break;
            case ALLEGATI:
                BtnAllegati.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button_over));
                mostraTabellaAllegati();
                break;
            case ISTRUZIONI:
                BtnIstruzioni.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button_over));
                mostraTabellaIstruzioni();
                break;
            case VERIFICHE:
                BtnVerifiche.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button_over));
                mostraTabellaVerifiche();
                break;
            case LAVORAZIONI:
                BtnLavorazioni.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button_over));
                mostraTabellaLavorazioni();
                break;
            case PRESENZE:
                BtnPresenze.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button_over));
                mostraTabellaPresenze();
                break;
            case CONTROLLI:
                BtnControlli.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button_over));
                mostraTabellaControlli();
                break;
        }
    }

    /**
     * True only when initial checks are saved, work is not locked and at least one component row
     * (N_ID_R_DOCP_SUP not 0) exists. The deposit and closing buttons are added only then, and the
     * closing button checks it again when pressed.
     */
    private boolean puoInviareDatiOrdine() {
        if(TrovateFasiIniziali && !BloccaLav){
            for (RigaCaricoProduzione componente : listaComponenti) {
                if (componente.N_ID_R_DOCP_SUP != 0 ) {
                    return true;
                }
            }
        } else {
            return  false;
        }
        return false;
    }

    /**
     * Lists component rows only. With a deposit, each row's quantity is its ordered quantity times
     * the deposit's share of the product's order, capped at the deposit; a row whose ordered
     * quantity equals the product's gets the deposit itself. E.g. ordered 200 and deposit 50 give
     * 25 %: a component of 80 shows 20, one of 200 shows 50.
     */
    private void mostraTabellaComponenti(String ValQtaOrdineInput,Float ValQtaVersataInput) {
        GestisciLoader(false);
        List<String> intestazioni = Arrays.asList("Tipo", "Codice Prodotto", "Descrizione", "Lotto", "Richiesto", "Versamento");
        List<List<String>> dati = new ArrayList<>();
        int Risultati = 0;

        for (RigaCaricoProduzione c : listaComponenti) {
            // The product row itself is not listed.
            if (c.N_ID_R_DOCP_SUP == 0) continue;

            String QtaDone = "";
            // No deposit: quantities stay empty, or 0,00 in closing mode.
            if(ValQtaVersataInput > 0) {
                double ValQtaOrdine = Double.parseDouble(ValQtaOrdineInput);

                double ValQtaVersata = Double.parseDouble(String.valueOf(ValQtaVersataInput));
                // Percentuale della quantità versata rispetto a quella ordinata
                double Proporzione = Double.parseDouble(ConnettiTest.Formatta(String.valueOf(ValQtaVersata*100/ValQtaOrdine).replace(",", "."),"Decimale"));

                Log.d(TAG, "ValQtaOrdine: " + ValQtaOrdine);
                Log.d(TAG, "ValQtaVersata: " + ValQtaVersata);
                Log.d(TAG, "Proporzione: " + Proporzione);
                Log.d(TAG, "Calcolo: " + c.N_QTA_USR_R_DOCP + "/100*" + Proporzione);
                // Share of the component: ordered / 100 × percentage, e.g. 80 / 100 × 25 = 20.
                Double Calcolo = (c.N_QTA_USR_R_DOCP / 100 * Proporzione);
                Log.d(TAG, "ValoreCalcolo: " + Calcolo);
                // Never more than the deposit itself.
                Double Valore = Calcolo > ValQtaVersata ? ValQtaVersata : Calcolo;
                QtaDone = String.valueOf(c.N_QTA_USR_R_DOCP == ValQtaOrdine ? ValQtaVersata : Valore);
            }

            Log.d(TAG, "ValQtaVersataInput: " + ValQtaVersataInput);
            String DefaultValore = "";
            if(VersamentoSaldo) {
                DefaultValore = "0,00";
            }

            // Description cut to 80 characters.
            dati.add(Arrays.asList(
                    c.C_ID_TP_ARTICOLO,
                    c.C_ID_ARTICOLO + " " + c.C_ID_VAR_ART,
                    c.DESCRI_ARTI.substring(0, Math.min(c.DESCRI_ARTI.length(), 80)),
                    c.C_ID_LTT,
                    ConnettiTest.Formatta(String.valueOf(c.N_QTA_USR_R_DOCP), "DecimaleView"),
                    !QtaDone.isEmpty() ? ConnettiTest.Formatta(QtaDone, "DecimaleView") : DefaultValore
            ));
            Risultati++;
        }
        Log.w(TAG, "AAA: " + QtaDone.getText() + " - " + QtaOrdinata.getText());
        Float ValoreSaldo = !QtaDone.getText().equals("") ? Float.parseFloat(String.valueOf(QtaDone.getText()).replace(".", "").replace(",", ".")) : Float.parseFloat("0");
        Float Totale = !QtaOrdinata.getText().equals("")? Float.parseFloat(String.valueOf(QtaOrdinata.getText()).replace(".", "").replace(",", ".")) : Float.parseFloat("0");

        // Risultati counts the listed components; 0 still draws headers for COMPONENTI.
        creaTabella(TipoTabella.COMPONENTI, intestazioni, dati,Risultati);
        // The product table is enabled when CercaStatoFase reports a phase for this product.
        if (connetti.CercaStatoFase(idDitta, idSede, IdTpDc, IdTpDcBase, AnnoEsercizio, NOrdine, NCommessa, RefTipoArticolo, RefIdArticolo, RefProd)) {
            setViewGroupEnabled(tabProdTable, true);
        }
    }

    /**
     * Automatic closing overlay, with range checks on.
     */
    private void mostraTabellaSaldo(String ValQtaOrdineInput,Float ValQtaVersataInput) {
        mostraTabellaSaldo(ValQtaOrdineInput,ValQtaVersataInput,false);
    }

    private void initViews() {
        textIntestazione = findViewById(R.id.text_intestazione);
    }

    /**
     * Runs after typing pauses in the deposit or package field. Empty or unreadable text stops it.
     * Otherwise it highlights the components tab, rebuilds the table for the new deposit and, when
     * the package field is not focused, sets packages = deposit / PzConf rounded, e.g. 50 with 12
     * per package gives 4.
     */
    private void ApplicaFormattazione() {
        if (QtaVersata.getText().toString().trim().isEmpty()) return;
        try {
            DecimalFocusFormatter.value(QtaVersata);
        } catch (NumberFormatException e) {
            return;
        }
        String Valore2 = QtaVersata.getText().toString().equals("") ? "0" : QtaVersata.getText().toString();
        String Valore = Valore2.trim();
        if (Valore.contains(",") && Valore.contains(".")) {
            Valore = Valore.replace(".", "").replace(",", ".");
        } else if (Valore.contains(",")) {
            Valore = Valore.replace(",", ".");
        }

        // A lone separator is not a number to show.
        if (!QtaVersata.getText().toString().equals(".") && !QtaVersata.getText().toString().equals(",")) {
            BtnComponenti.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));
            BtnAllegati.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));
            BtnIstruzioni.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));
            BtnLavorazioni.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));
            BtnPresenze.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));
            BtnControlli.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));
            BtnVerifiche.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));

            BtnComponenti.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button_over));

            // The ordered quantity goes in as normalized text, the deposit as a float.
            mostraTabellaComponenti(DecimalFocusFormatter.normalized(QtaOrdinata), (float) DecimalFocusFormatter.value(QtaVersata));
            if (!Confezioni.hasFocus()) {
                Confezioni.setText(ConnettiTest.Formatta(String.valueOf(Math.round(DecimalFocusFormatter.value(QtaVersata) / Integer.parseInt(PzConf.getText().toString()))), "DecimaleView"));
            }

            //Pulisce
            Log.w(TAG, "QtaVersata " + QtaVersata.getText().toString());
            // A zero deposit outside closing mode empties both fields.
            if ((QtaVersata.getText().toString().equals("0,00") || QtaVersata.getText().toString().equals("")) && !VersamentoSaldo) {
                QtaVersata.setText("");
                Confezioni.setText("");
            }
        }
    }

    private void ApplicaFormattazioneFinale() {
        if (QtaVersata.getText().toString().trim().isEmpty()) return;
        try {
            DecimalFocusFormatter.value(QtaVersata);
        } catch (NumberFormatException e) {
            return;
        }
        String Valore = QtaVersata.getText().toString().equals("") ? "0" : QtaVersata.getText().toString();
        // The text is read as the field's formatter reads it before formatting: "1.234,5" becomes
        // "1234.5", and while typing "12.5" stays "12.5".
        QtaVersata.setText(Valore.equals("") ? Valore : ConnettiTest.Formatta(DecimalFocusFormatter.normalized(QtaVersata), "DecimaleView"));

        if (!QtaVersata.getText().toString().equals(".") && !QtaVersata.getText().toString().equals(",")) {
            BtnComponenti.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));
            BtnAllegati.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));
            BtnIstruzioni.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));
            BtnLavorazioni.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));
            BtnPresenze.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));
            BtnControlli.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));
            BtnVerifiche.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));

            BtnComponenti.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button_over));

            mostraTabellaComponenti(DecimalFocusFormatter.normalized(QtaOrdinata), (float) DecimalFocusFormatter.value(QtaVersata));
            if (!Confezioni.hasFocus()) {
                Confezioni.setText(ConnettiTest.Formatta(String.valueOf(Math.round(DecimalFocusFormatter.value(QtaVersata) / Integer.parseInt(PzConf.getText().toString()))), "DecimaleView"));
            }
            if (QtaVersata.getText().toString().equals("0,00") || QtaVersata.getText().toString().equals("")) {
                QtaVersata.setText("");
                Confezioni.setText("");
            }
        }
    }

    /**
     * Builds the closing overlay: one row per closing component with empty start weight, end
     * weight and tare, the send button when puoInviareDatiOrdine allows it, keyboard navigation,
     * then shows it and loads saved values. invioManuale (Dati saldo button) turns the weight
     * range checks off and makes the button send only the closing data.
     */
    private void mostraTabellaSaldo(String ValQtaOrdineInput, Float ValQtaVersataInput, boolean invioManuale) {
        // Also turns off the roll and residue checks.
        overlaySaldoManuale = invioManuale;
        GestisciLoader(false);
        List<String> intestazioni = Arrays.asList("Tipo","Codice Prodotto", "Descrizione","Lotto", "Peso inizio" , "Peso Fine" , "Tara" );
        List<List<String>> dati = new ArrayList<>();
        int Risultati = 0;
        for (RigaCaricoProduzione c : listaComponentiSaldo) {
            if (c.N_ID_R_DOCP_SUP == 0) {
                continue;
            }
            String Tipo = c.C_ID_TP_ARTICOLO;
            String Codice = c.C_ID_ARTICOLO + " " + c.C_ID_VAR_ART;
            String Descrizione = c.DESCRI_ARTI;
            String Lotto = c.C_ID_LTT;
            String PesoInizio = "";
            String PesoFine = "";
            String Tara = "";

            dati.add(Arrays.asList(Tipo,Codice, Descrizione, Lotto, PesoInizio, PesoFine, Tara
            ));
            Risultati += 1;
        }
        // Contesto con lo stile dei pulsanti azione
        ContextThemeWrapper themedContext = new ContextThemeWrapper(this, R.style.MyButtonStyleAzioni);

        // Rows of a previous opening are dropped.
        tableSaldoLayout.removeAllViews();

// Riferimento al contenitore della riga
        ViewGroup azioniDatiChiusura = findViewById(R.id.azioniDatiChiusura);

// Rimuove il pulsante precedente, se esiste
        azioniDatiChiusura.removeAllViews();

        //intestazione
        TableRow headerRow = new TableRow(this);
        // Weight columns, after the fourth, are right-aligned.
        int indiceIntestazione = 0;
        for (String colonna : intestazioni) {
            TextView tv = new TextView(this);
            tv.setText(colonna);
            tv.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            tv.setPadding(4,4,4,4);
            tv.setTextSize(14);
            tv.setBackgroundColor(Color.BLACK);
            tv.setTextColor(Color.WHITE);

            if(indiceIntestazione > 3) {
                tv.setGravity(Gravity.END);  // Imposta l'allineamento del contenuto a destra
            }
            headerRow.addView(tv);
            indiceIntestazione++;
        }
        tableSaldoLayout.addView(headerRow);

        // mappa che collega ogni riga ai suoi campi di input
        HashMap<Integer, RowData> valoriDinamici = new HashMap<>();

        // Aggiunta delle righe
        for (int i = 0; i < dati.size(); i++) {
            List<String> riga = dati.get(i);
            TableRow row = new TableRow(this);

            // Colori alternati
            if (i % 2 != 0) {
                row.setBackgroundColor(Color.parseColor("#EFEFEF"));  // Grigio chiaro
            } else {
                row.setBackgroundColor(Color.WHITE);  // Bianco
            }

            // Per-row fields; the guid and hidden operator slots stay empty in this table.
            String GuidMacchina = "";
            String GuidOperatore = "";
            EditText RefOperatore = new EditText(this);
            EditText PesoInizio = new EditText(this);
            EditText PesoFine = new EditText(this);
            EditText Tara = new EditText(this);

            for (int j = 0; j < riga.size(); j++) {
                String valore = riga.get(j);
                // The last three cells are input fields: start weight, end weight, tare.
                if (j == riga.size() - 3) {
                    PesoInizio.setHint("Scrivi...");
                    PesoInizio.setTag("edit_" +  i);
                    PesoInizio.setMinEms(3);
                    PesoInizio.setTextSize(14);
                    PesoInizio.setText(valore);
                    PesoInizio.setGravity(Gravity.END);
                    PesoInizio.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    preparaCampoNumerico(PesoInizio);
                    PesoInizio.addTextChangedListener(new TextWatcher() {
                        Handler handler = new Handler(Looper.getMainLooper());
                        Runnable workRunnable;

                        boolean isFormatting = false;
                        private String current = "";

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            if (workRunnable != null) {
                                handler.removeCallbacks(workRunnable); // Cancella il Runnable precedente
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Formatter writes and the saved-data load are ignored; the check
                            // waits for a one-second pause.
                            if (DecimalFocusFormatter.isUpdating(PesoInizio)) {
                                return;
                            }
                            if (caricamentoDatiSaldo) {
                                return;
                            }
                            if (isFormatting) {
                                return;
                            }
                            workRunnable = () -> {
                                String text = s.toString().trim();
                                if (text.isEmpty()) {
                                    return;
                                }
                                try {
                                    String valore = text.trim();
                                    // Text with both separators is read Italian style, "1.234,5"
                                    // as 1234.5; a lone comma is the decimal sign, so "12,5" reads
                                    // as 12.5.
                                    if (valore.contains(",") && valore.contains(".")) {
                                        valore = valore.replace(".", "").replace(",", ".");
                                    } else if (valore.contains(",")) {
                                        valore = valore.replace(",", ".");
                                    }
                                    // An empty end weight counts as 0 and turns the check off.
                                    Double ValConfronto = PesoFine.getText().toString().equals("") ? 0 : DecimalFocusFormatter.value(PesoFine);

                                    // A start below the end is refused: with end 12, a start of 10
                                    // is cleared and 15 passes.
                                    if (!invioManuale && ValConfronto > 0 && Double.parseDouble(valore) < ValConfronto) {
                                        isFormatting = true;
                                        PesoInizio.setText("");
                                        isFormatting = false;
                                        new AlertDialog.Builder(DettaglioOrdineActivity2Test.this)
                                                .setTitle("Attenzione")
                                                .setMessage("Il valore non può essere minore di Peso fine")
                                                .setPositiveButton("OK", null)
                                                .show();
                                    } else {
                                        isFormatting = true;
                                        isFormatting = false;

                                    }
                                } catch (Exception ignored) {
                                }
                            };

                            handler.postDelayed(workRunnable, 1000);

                        }
                    });
                    row.addView(PesoInizio);
                } else if (j == riga.size() - 2) {
                    PesoFine.setHint("Scrivi...");
                    PesoFine.setTag("edit_" +  i);
                    PesoFine.setMinEms(3);
                    PesoFine.setTextSize(14);
                    PesoFine.setText(valore);
                    PesoFine.setGravity(Gravity.END);
                    PesoFine.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    preparaCampoNumerico(PesoFine);
                    PesoFine.addTextChangedListener(new TextWatcher() {
                        Handler handler = new Handler(Looper.getMainLooper());
                        Runnable workRunnable;

                        boolean isFormatting = false;
                        private String current = "";

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            if (workRunnable != null) {
                                handler.removeCallbacks(workRunnable); // Cancella il Runnable precedente
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            if (DecimalFocusFormatter.isUpdating(PesoFine)) {
                                return;
                            }
                            if (caricamentoDatiSaldo) {
                                return;
                            }
                            if (isFormatting) {
                                return;
                            }
                            workRunnable = () -> {
                                String text = s.toString().trim();
                                if (text.isEmpty()) {
                                    return;
                                }
                                try {
                                    String valore = text.trim();
                                    if (valore.contains(",") && valore.contains(".")) {
                                        valore = valore.replace(".", "").replace(",", ".");
                                    } else if (valore.contains(",")) {
                                        valore = valore.replace(",", ".");
                                    }
                                    Double ValConfronto = PesoInizio.getText().toString().equals("") ? 0 : DecimalFocusFormatter.value(PesoInizio);
                                    // An end above the start is refused: with start 15, an end of
                                    // 18 is cleared.
                                    if (!invioManuale && ValConfronto > 0 && Double.parseDouble(valore) > ValConfronto) {
                                        isFormatting = true;
                                        PesoFine.setText("");
                                        isFormatting = false;
                                        new AlertDialog.Builder(DettaglioOrdineActivity2Test.this)
                                                .setTitle("Attenzione")
                                                .setMessage("Il valore non può essere maggiore di Peso inizio")
                                                .setPositiveButton("OK", null)
                                                .show();
                                    } else {
                                        isFormatting = true;
                                        isFormatting = false;

                                    }
                                } catch (Exception ignored) {
                                }
                            };

                            handler.postDelayed(workRunnable, 1000);

                        }
                    });
                    row.addView(PesoFine);
                } else if (j == riga.size() - 1) {
                    Tara.setHint("Scrivi...");
                    Tara.setTag("edit_" +  i);
                    Tara.setMinEms(3);
                    Tara.setTextSize(14);
                    Tara.setText(valore);
                    Tara.setGravity(Gravity.END);
                    Tara.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    // Tare has no range check.
                    preparaCampoNumerico(Tara);
                    row.addView(Tara);
                } else {
                    TextView tv = new TextView(this);
                    tv.setText(valore);
                    tv.setTextAppearance(this, android.R.style.TextAppearance_Holo);
                    tv.setPadding(4, 4, 4, 4);
                    tv.setTextSize(14);
                    row.addView(tv);
                }
                // Row i maps to its three weight fields; InviaSequenza and caricaDatiSaldo read
                // them by the same index, which follows listaComponentiSaldo order.
                valoriDinamici.put(i, new RowData(PesoInizio, PesoFine, Tara, GuidMacchina, GuidOperatore, RefOperatore));
            }
            tableSaldoLayout.addView(row);
        }
        TableRow buttonRow = new TableRow(this);
// Aggiungi il pulsante "Versamento" alla fine
        Button VersamentoBtn = new Button(themedContext);
        // Manual mode reads Invia dati, automatic mode Chiudi lavorazione.
        VersamentoBtn.setText(invioManuale ? "Invia dati" : "Chiudi lavorazione");
        VersamentoBtn.setOnClickListener(v -> {
            // Checked again at press time, since the lock may have changed since the overlay
            // opened.
            if (!puoInviareDatiOrdine()) {
                return;
            }
            // Every visible numeric field must parse, and roll fields must be whole; errors are
            // marked on the fields themselves.
            if (!validaNumeri(overlay_saldocommessa)) {
                return;
            }

            // La riga 1 della tabella etichette contiene i numeri iniziali dei rotoli, la riga 2 i residui
            List<String> valoriRotoli = new ArrayList<>();
            // Row 1 of the label table holds the five roll starts and row 2 the five residues;
            // empty cells count as 0, and intValueExact refuses fractions.
            List<String> valoriResiduo = new ArrayList<>();
            for (int r = 0; r < tableEtichetteLayout.getChildCount(); r++) {
                View rowView = tableEtichetteLayout.getChildAt(r);
                if (rowView instanceof TableRow) {
                    TableRow rigaEtichette = (TableRow) rowView;
                    for (int k = 0; k < rigaEtichette.getChildCount(); k++) {
                        View cell = rigaEtichette.getChildAt(k);
                        if (cell instanceof EditText) {
                            EditText et = (EditText) cell;
                            String text = et.getText().toString().trim();
                            if (text.isEmpty()) {
                                text = "0,00";
                            }
                            if (r == 1) {
                                valoriRotoli.add(String.valueOf(DecimalText.parse(text, et.hasFocus()).intValueExact()));
                            } else if (r == 2) {
                                valoriResiduo.add(String.valueOf(DecimalText.parse(text, et.hasFocus()).intValueExact()));
                            }
                        }
                    }
                }
            }

            // The lot table yields three texts, in the order flaconi, chiusure, cache, read by
            // position below.
            List<String> valoriLotti = new ArrayList<>();
            for (int r = 0; r < tableLottiLayout.getChildCount(); r++) {
                View rowView = tableLottiLayout.getChildAt(r);
                if (rowView instanceof TableRow) {
                    TableRow rigaLotti = (TableRow) rowView;
                    for (int k = 0; k < rigaLotti.getChildCount(); k++) {
                        View cell = rigaLotti.getChildAt(k);
                        if (cell instanceof EditText) {
                            EditText et = (EditText) cell;
                            valoriLotti.add(et.getText().toString());
                        }
                    }
                }
            }

            String Note = edtNote.getText().toString();
            String NoteEtichette = edtNoteEtichette.getText().toString();
            String Considerazioni = edtConsiderazioni.getText().toString();

            // One header record for the order product, with notes, lots and remarks.
            JSONArray ValTestataChiusura = new JSONArray();
            try {
                JSONObject testata = new JSONObject();
                testata.put("N_ID_DITTA", idDitta);
                testata.put("N_ID_SEDE", idSede);
                testata.put("N_ID_TP_DOCP", IdTpDc);
                testata.put("N_ID_TP_DOCP_BASE", IdTpDcBase);
                testata.put("C_ANNO_ESERCIZIO", AnnoEsercizio);
                testata.put("N_NUM_DOCP", NOrdine);
                testata.put("C_ID_CMSA", NCommessa);
                testata.put("C_ID_TP_ARTICOLO", RefTipoArticolo);
                testata.put("C_ID_ARTICOLO", RefArticolo);
                testata.put("Note", Note);
                testata.put("LottiFlaconi", valoriLotti.get(0));
                testata.put("LottiChiusure", valoriLotti.get(1));
                testata.put("LottiCache", valoriLotti.get(2));
                testata.put("Osservazioni", Considerazioni);
                testata.put("NoteEtichette", NoteEtichette);
                testata.put("N_ID_R_DOCP", RefProd);
                ValTestataChiusura.put(testata);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            SetTestateChiusureInvioFinale(ValTestataChiusura);

            // Un record per ciascuno dei 5 rotoli
            JSONArray ValRotoli = new JSONArray();
            // Five roll records; NrInizio and NrFine come from the two lists by position, so each
            // label row must yield five values.
            for (int k = 0; k < 5; k++) {
                try {
                    JSONObject rotolo = new JSONObject();
                    rotolo.put("N_ID_DITTA", idDitta);
                    rotolo.put("N_ID_SEDE", idSede);
                    rotolo.put("N_ID_TP_DOCP", IdTpDc);
                    rotolo.put("N_ID_TP_DOCP_BASE", IdTpDcBase);
                    rotolo.put("C_ANNO_ESERCIZIO", AnnoEsercizio);
                    rotolo.put("N_NUM_DOCP", NOrdine);
                    rotolo.put("C_ID_CMSA", NCommessa);
                    rotolo.put("C_ID_TP_ARTICOLO", RefTipoArticolo);
                    rotolo.put("C_ID_ARTICOLO", RefArticolo);
                    rotolo.put("NrRotolo", k + 1);
                    rotolo.put("NrInizio", Integer.parseInt(valoriRotoli.get(k)));
                    rotolo.put("NrFine", Integer.parseInt(valoriResiduo.get(k)));
                    rotolo.put("N_ID_R_DOCP", RefProd);
                    ValRotoli.put(rotolo);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
            SetRotoliInvioFinale(ValRotoli);

            // Builds the component weights and starts the send chain.
            InviaSequenza(valoriDinamici, invioManuale);
        });
        // Aggiungi una riga con il pulsante
        if (puoInviareDatiOrdine()) {
            // No button when sending is not allowed; the overlay still opens for reading.
            buttonRow.addView(VersamentoBtn);
            azioniDatiChiusura.addView(buttonRow);
        }

        // Navigation is set before the load, following the fields as laid out.
        configuraNavigazioneSaldo();
        // Hides the loader that mostraTabellaSaldo showed; caricaDatiSaldo shows it again while
        // loading.
        GestisciLoader(true);
        overlay_saldocommessa.setVisibility(View.VISIBLE);
        caricaDatiSaldo(valoriDinamici);
    }

    /**
     * Depth-first collection of visible EditTexts in layout order; a hidden group hides all its
     * fields.
     */
    private void raccogliCampiSaldo(View view, List<EditText> campi) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }

        if (view instanceof EditText) {
            campi.add((EditText) view);
            return;
        }

        if (view instanceof ViewGroup) {
            ViewGroup gruppo = (ViewGroup) view;
            for (int i = 0; i < gruppo.getChildCount(); i++) {
                raccogliCampiSaldo(gruppo.getChildAt(i), campi);
            }
        }
    }

    /**
     * Builds the Next/Done chain over the overlay's visible fields. The ten roll fields are
     * regrouped in the order roll 1, residue 1, up to roll 5, residue 5, at the position of the
     * first one found, so the keyboard moves across each pair. Fields without an id get a
     * generated one for the focus links.
     */
    private void configuraNavigazioneSaldo() {
        List<EditText> campi = new ArrayList<>();
        raccogliCampiSaldo(findViewById(R.id.overlay_saldocommessa_content), campi);

        List<EditText> campiRotoli = new ArrayList<>();
        int[] ordineRotoli = new int[]{
                R.id.edtRotolo1,
                R.id.edtResiduo1,
                R.id.edtRotolo2,
                R.id.edtResiduo2,
                R.id.edtRotolo3,
                R.id.edtResiduo3,
                R.id.edtRotolo4,
                R.id.edtResiduo4,
                R.id.edtRotolo5,
                R.id.edtResiduo5
        };
        for (int id : ordineRotoli) {
            EditText campo = findViewById(id);
            if (campi.contains(campo)) {
                campiRotoli.add(campo);
            }
        }

        if (!campiRotoli.isEmpty()) {
            // removeAll then addAll at the first roll's old index keeps the rest of the order
            // unchanged.
            int posizione = campi.indexOf(campiRotoli.get(0));
            campi.removeAll(campiRotoli);
            campi.addAll(posizione, campiRotoli);
        }

        for (EditText campo : campi) {
            if (campo.getId() == View.NO_ID) {
                campo.setId(View.generateViewId());
            }
        }

        for (int i = 0; i < campi.size(); i++) {
            EditText campo = campi.get(i);
            EditText successivo = i + 1 < campi.size() ? campi.get(i + 1) : null;
            campo.setNextFocusForwardId(successivo == null ? View.NO_ID : successivo.getId());
            campo.setNextFocusDownId(successivo == null ? View.NO_ID : successivo.getId());

            // Single-line text, so Enter triggers the IME action instead of adding a line.
            if ((campo.getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT) {
                campo.setRawInputType(campo.getInputType() & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            }

            // The last field gets Done, the others Next; NO_EXTRACT_UI keeps the keyboard from
            // replacing the landscape screen with a full-screen editor.
            campo.setImeOptions((successivo == null ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT)
                    | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            campo.setOnEditorActionListener((textView, actionId, event) -> {
                if (actionId != EditorInfo.IME_ACTION_NEXT && actionId != EditorInfo.IME_ACTION_DONE) {
                    return false;
                }

                // Next moves focus with the cursor at the end; Done on the last field moves focus
                // to the overlay and hides the keyboard.
                if (successivo != null) {
                    successivo.requestFocus();
                    successivo.setSelection(successivo.getText().length());
                } else {
                    overlay_saldocommessa.setFocusableInTouchMode(true);
                    overlay_saldocommessa.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(campo.getWindowToken(), 0);
                    }
                }
                return true;
            });
        }
    }

    // Legge il valore di un campo del record ignorando maiuscole/minuscole nel nome della chiave
    private String valoreSaldo(JSONObject record, String campo) {
        // A null record, a missing key and a JSON null all give ""; the first key matching without
        // regard to case wins.
        if (record == null) {
            return "";
        }
        Iterator<String> keys = record.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equalsIgnoreCase(campo)) {
                return !record.isNull(key) ? record.optString(key, "") : "";
            }
        }
        return "";
    }

    /**
     * Numbers are shown with DecimaleView formatting; empty stays empty.
     */
    private void impostaValoreSaldo(EditText campo, JSONObject record, String key, boolean numero) {
        String value = valoreSaldo(record, key);
        if (numero && !value.isEmpty()) {
            value = ConnettiTest.Formatta(value, "DecimaleView");
        }
        campo.setText(value);
    }

    /**
     * Loads saved closing data on a background thread: the header, one weight record per closing
     * component and five roll records, then writes them on the UI thread. The overlay is disabled
     * and the loader shown meanwhile.
     */
    private void caricaDatiSaldo(HashMap<Integer, RowData> righe) {
        // This load's number; only the newest load may write to the fields.
        int richiesta = ++richiestaDatiSaldo;
        // Watchers stay quiet while the values are written.
        caricamentoDatiSaldo = true;

        setViewGroupEnabled((ViewGroup) overlay_saldocommessa, false);
        loaderOverlay.setVisibility(View.VISIBLE);

        // URL, token and keys are copied before the thread starts, so the thread reads no activity
        // field.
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

        // Components with N_ID_R_DOCP_SUP > 0, in listaComponentiSaldo order, so weight record i
        // goes to row i.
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
                for (int nr = 1; nr <= 5; nr++) {
                    rotoli.add(DatiSaldoApi.get(remoteUrl, token, "RotoliEtichette", chiavi, String.valueOf(nr)));
                }

                runOnUiThread(() -> {
                    // An overlay closed or reopened meanwhile makes this answer stale, and it is
                    // dropped.
                    if (richiesta != richiestaDatiSaldo || isFinishing() || isDestroyed()) return;

                    impostaValoreSaldo(edtNote, testata, "Note", false);
                    impostaValoreSaldo(edtNoteEtichette, testata, "NoteEtichette", false);
                    impostaValoreSaldo(edtConsiderazioni, testata, "Osservazioni", false);
                    impostaValoreSaldo(findViewById(R.id.edtLottiFlaconi), testata, "LottiFlaconi", false);
                    impostaValoreSaldo(findViewById(R.id.edtLottiChiusure), testata, "LottiChiusure", false);
                    impostaValoreSaldo(findViewById(R.id.edtLottiCache), testata, "LottiCache", false);

                    // Missing rows are skipped; a null weight record leaves the fields empty.
                    for (int i = 0; i < pesi.size(); i++) {
                        RowData riga = righe.get(i);
                        if (riga != null) {
                            impostaValoreSaldo((EditText) riga.inputView1, pesi.get(i), "PesoIniziale", true);
                            impostaValoreSaldo((EditText) riga.inputView2, pesi.get(i), "PesoFinale", true);
                            impostaValoreSaldo((EditText) riga.inputView3, pesi.get(i), "Tara", true);
                        }
                    }

                    // Roll record i fills edtRotolo(i+1) and edtResiduo(i+1).
                    for (int i = 0; i < rotoli.size(); i++) {
                        int inizio = getResources().getIdentifier("edtRotolo" + (i + 1), "id", getPackageName());
                        int fine = getResources().getIdentifier("edtResiduo" + (i + 1), "id", getPackageName());
                        impostaValoreSaldo(findViewById(inizio), rotoli.get(i), "NrInizio", true);
                        impostaValoreSaldo(findViewById(fine), rotoli.get(i), "NrFine", true);
                    }

                    // Loading done: watchers re-armed, overlay enabled, loader hidden.
                    caricamentoDatiSaldo = false;
                    setViewGroupEnabled((ViewGroup) overlay_saldocommessa, true);
                    loaderOverlay.setVisibility(View.GONE);
                });
            } catch (Exception e) {
                // Any error in the three fetches shows one dialog: Riprova starts a new load,
                // Chiudi invalidates it and hides the overlay.
                runOnUiThread(() -> {
                    if (richiesta != richiestaDatiSaldo || isFinishing() || isDestroyed()) return;
                    loaderOverlay.setVisibility(View.GONE);
                    new AlertDialog.Builder(this)
                            .setTitle("Errore recupero dati saldo")
                            .setMessage(e.getMessage())
                            .setCancelable(false)
                            .setPositiveButton("Riprova", (dialog, which) -> caricaDatiSaldo(righe))
                            .setNegativeButton("Chiudi", (dialog, which) -> {
                                richiestaDatiSaldo++;
                                caricamentoDatiSaldo = false;
                                overlay_saldocommessa.setVisibility(View.GONE);
                            })
                            .show();
                });
            }
        }).start();
    }

    /**
     * A connector of its own for one request, so that no other request's answer can take the
     * place of the one its reader gets.
     */
    private ConnettiTest nuovaRichiesta() {
        ConnettiTest richiesta = new ConnettiTest();
        richiesta.setContext(this);
        // Only the remote URL is copied from the shared connector.
        richiesta.RemoteUrl = connetti.RemoteUrl;
        return richiesta;
    }

    /**
     * Runs lettura on the main thread once the request's answer has arrived, with that answer
     * (GetAllegato keeps its bytes in the connector), or with an empty list if the request failed.
     */
    private ConnettiCallback allaRisposta(java.util.function.Consumer<JSONArray> lettura) {
        return new ConnettiCallback() {
            @Override
            public void onSuccess(String tipo, JSONArray dati) {
                lettura.accept(dati);
            }

            @Override
            public void onFailure(String tipo, String errore) {
                // A failed request reaches the reader as an empty array, so the table builders
                // fall back to their empty message.
                lettura.accept(new JSONArray());
            }
        };
    }

    /**
     * Starts the remote call, then reads its result on the main thread when it arrives. Mode 1 is
     * passed for real rows and 0 for the single-cell placeholder.
     */
    private void mostraTabellaAllegati() {
        GestisciLoader(false);

        final List<String> intestazioni = Arrays.asList("Tipo", "Nome File");
        final List<List<String>> dati = new ArrayList<>();

        // Attachments of the row container and of the order container.
        ConnettiTest connettiAllegati = nuovaRichiesta();
        connettiAllegati.SetDittaSede(String.valueOf(idDitta), String.valueOf(idSede));
        connettiAllegati.SetIdContainer(idContainer);
        connettiAllegati.SetIdContainerCommessa(CntCmsa);
        connettiAllegati.setTipo("GetAllegati");

        connettiAllegati.setCallback(allaRisposta(arrOp -> {

            // Rows without nomeFile are skipped; when none remain, the fallback below shows Nessun
            // Allegato.
            if (arrOp != null && arrOp.length() > 0) {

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
                            throw new RuntimeException(e);
                        }
                    }
                    // Risultati 1 marks real rows; 0 with the single message cell makes
                    // creaTabella show Nessun risultato.
                    creaTabella(TipoTabella.ALLEGATI, intestazioni, dati, 1);
                } else {
                    dati.add(Arrays.asList(
                            "Nessun Allegato"
                    ));
                    creaTabella(TipoTabella.ALLEGATI, intestazioni, dati, 0);
                }
            }

            if (dati.isEmpty()) {
                dati.add(Arrays.asList(
                        "Nessun Allegato"
                ));
                creaTabella(TipoTabella.ALLEGATI, intestazioni, dati, 0);
            }
        }));
        connettiAllegati.chiamata();
    }

    /**
     * The file bytes are read the same way, from this file's own connector when they arrive. The
     * loader is turned back on only when some content was returned.
     */
    private void mostraDocumento(String Tabella, String NomeFile) throws UnsupportedEncodingException {
        GestisciLoader(false);

        ConnettiTest connettiFile = nuovaRichiesta();
        connettiFile.SetDittaSede(String.valueOf(idDitta), String.valueOf(idSede));
        connettiFile.SetNomeFile(NomeFile);
        connettiFile.SetTabellaAllegato(Tabella);
        connettiFile.SetIdContainer(idContainer);
        connettiFile.SetIdContainerCommessa(CntCmsa);
        connettiFile.setTipo("GetAllegato");

        connettiFile.setCallback(allaRisposta(risposta -> {

            // Nothing is saved for empty or missing content, and the loader stays on.
            if (connettiFile.getFileContent() != null && connettiFile.getFileContent().length > 0) {
                Log.w("WND", connettiFile.getFileContent().toString());
                FileUtils.salvaEApriFile(this, connettiFile.getFileContent(), NomeFile);
                GestisciLoader(true);
            }

        }));
        connettiFile.chiamata();
    }

    /**
     * Work instructions of the selected row (RigaProd): phase description and instruction text,
     * with the same empty fallback as attachments.
     */
    private void mostraTabellaIstruzioni() {
        GestisciLoader(false);

        final List<String> intestazioni = Arrays.asList("Fase", "Descrizione");
        final List<List<String>> dati = new ArrayList<>();
        ConnettiTest connettiIstruzioni = nuovaRichiesta();
        connettiIstruzioni.SetDittaSede(String.valueOf(idDitta), String.valueOf(idSede));
        connettiIstruzioni.SetRigaProd(RigaProd);

        connettiIstruzioni.setTipo("GetIstruzioniRiga");

        connettiIstruzioni.setCallback(allaRisposta(arrOp -> {

            if (arrOp != null && arrOp.length() > 0) {

                if (arrOp.length() > 0) {
                    for (int i = 0; i < arrOp.length(); i++) {
                        JSONObject obj = null;
                        try {
                            obj = arrOp.getJSONObject(i);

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
        }));
        connettiIstruzioni.chiamata();
    }

    /**
     * Loads all machine phases of the order and rebuilds phase state from those of this article
     * and row: the table rows, the editable copies, the distinct guids and spinner summaries, and
     * the open phases that make creaTabella show the stop controls.
     */
    private void mostraTabellaLavorazioni() {
        GestisciLoader(false);

        final List<String> intestazioni = Arrays.asList("Data", "Inizio", "Fine");
        final List<List<String>> dati = new ArrayList<>();

        ConnettiTest connettiFasi = nuovaRichiesta();
        connettiFasi.SetDittaSede(String.valueOf(idDitta), String.valueOf(idSede));
        connettiFasi.SetValCommessa(IdTpDc, IdTpDcBase, AnnoEsercizio, NOrdine, NCommessa, null);

        connettiFasi.setTipo("GetFasiMacchina");

        connettiFasi.setCallback(allaRisposta(arrOp -> {

            if (arrOp != null && arrOp.length() > 0) {
                boolean TrovataFase = false;

                if (arrOp.length() > 0) {
                    // All four containers start empty, so phases of another article never remain
                    // from an earlier load.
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
                                    // Column 0 is the guid, kept for editing but not drawn; date
                                    // and times are formatted for display.
                                    dati.add(Arrays.asList(
                                            obj.getString("guidmacchina"),
                                            ConnettiTest.Formatta(obj.getString("data"), "Data"),
                                            ConnettiTest.Formatta(obj.getString("inizio"), "Ora"),
                                            ConnettiTest.Formatta(obj.getString("fine"), "Ora")
                                    ));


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
                                    // A phase is open when start or end is missing; only a missing
                                    // end makes it current, default and spinner filter, and loads
                                    // its presences.
                                    if (obj.getString("inizio").isEmpty() || obj.isNull("inizio") || obj.getString("fine").isEmpty() || obj.isNull("fine")) {
                                        ValFasiMacchinaLav.put(obj1);
                                        Log.w(TAG, "Fine: " + obj.getString("fine"));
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
                    // No open phase: the latest closed one becomes current.
                    if (!TrovataFase) {
                        try {
                            String guidFaseRecente = ConnettiTest.getLatestFaseMacchina(arrOp, "fine", RefArticolo, RefProd);
                            // Ora puoi utilizzare l'ID della fase più recente.
                            String[]  Val = guidFaseRecente.split(" - ");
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


                    // Newest first by date and start; unparsable rows compare equal.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy'T'HH:mm");

                    dati.sort((l1, l2) -> {
                        try {
                            Date d1 = sdf.parse(l1.get(1) + "T" + l1.get(2));
                            Date d2 = sdf.parse(l2.get(1) + "T" + l2.get(2));
                            return d2.compareTo(d1); // Ordinamento discendente
                        } catch (ParseException e) {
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
        }));
        connettiFasi.chiamata();
    }

    /**
     * Loads operator phases of one machine into ValFasiOperatore. The field is emptied at once and
     * refilled only when the answer arrives, so a send made in between carries an empty list.
     */
    private void SetPresenze(String RefMacchina)
    {
        Log.w(TAG, "SetPresenze > RefIdMacchina.length(): " + RefMacchina);

        ValFasiOperatore = new JSONArray();
        ConnettiTest connettiPresenze = nuovaRichiesta();
        connettiPresenze.SetValCommessa(this.IdTpDc, this.IdTpDcBase, this.AnnoEsercizio, this.NOrdine, this.NCommessa, RefMacchina);
        connettiPresenze.setTipo("GetFasiOperatore");

        // The result is read on the main thread when this machine's own answer arrives.
        connettiPresenze.setCallback(allaRisposta(arrOp -> {

            if (arrOp != null && arrOp.length() > 0) {
                if (arrOp.length() > 0) {
                    for (int i = 0; i < arrOp.length(); i++) {
                        try {
                            JSONObject obj = arrOp.getJSONObject(i);
                            if (obj.has("guidoperatore")) {
                                // Only records of this machine are kept.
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
                            throw new RuntimeException(e);
                        }
                    }
                }
                Log.w(TAG, "SetPresenze > ValFasiOperatore: " + ValFasiOperatore.toString());
                SetValFasiOperatore(ValFasiOperatore);
                // Also empties the shared connector's operator list.
                connetti.setLstFasiOperatore(new JSONArray());
            }

        }));
        connettiPresenze.chiamata();

    }

    private void SetMacchine(String RefMacchina) {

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
            connetti.setLstFasiMacchina(new JSONArray());
        }

    }

    /**
     * Presence table of one phase. With no known machine it shows the empty message at once.
     * Otherwise it narrows RefIdMacchina to the spinner's phase or the current guid, requests its
     * operator phases one interval later and lists them newest first, with names from
     * listaOperatori.
     */
    private void mostraTabellaPresenze() {
        GestisciLoader(false);
        List<String> intestazioni = Arrays.asList("Operatore", "Ruolo", "Data", "Inizio", "Fine");
        List<List<String>> dati = new ArrayList<>();

        if (RefIdMacchina.length() == 0) {

            dati.add(Arrays.asList("Nessuna fase operatore"));
            creaTabella(TipoTabella.PRESENZE, intestazioni, dati, 0);

            return;
        }

        connetti.SetDittaSede(String.valueOf(idDitta), String.valueOf(idSede));
        // From here on RefIdMacchina holds one guid, so later tables and GetFasiOperatore see just
        // that machine.
        RefIdMacchina = new JSONArray();
        RefIdMacchina.put(!guidFiltroFase.equals("")?guidFiltroFase:guid);

        Log.d(TAG, "RefIdMacchina xxx: " + RefIdMacchina);

        for (int j = 0; j < RefIdMacchina.length(); j++) {
            try {
                if ((RefIdMacchina.getString(j).equals(guid)) || ((RefIdMacchina.getString(j).equals(guidFiltroFase)))) {
                    int finalJ1 = j;

                    Handler handler6 = new Handler(Looper.getMainLooper());
                    // The request is sent one interval from now and its result is read when it
                    // arrives.
                    handler6.postDelayed(() -> {

                        try {
                            Log.d("WND", "RefIdMacchina: " + RefIdMacchina.getString(finalJ1));

                            ConnettiTest connettiPresenze = nuovaRichiesta();
                            connettiPresenze.SetValCommessa(this.IdTpDc, this.IdTpDcBase, this.AnnoEsercizio, this.NOrdine, this.NCommessa, RefIdMacchina.getString(finalJ1));
                            connettiPresenze.setTipo("GetFasiOperatore");

                            connettiPresenze.setCallback(allaRisposta(arrOp -> {

                                Log.w("WND", "getLstFasiOperatore: " + arrOp.toString());

                                if (arrOp != null && arrOp.length() > 0) {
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
                                                            NomeOperatore = c.n_ID_NOMI + " - " + c.nomeOperatore;
                                                            break;
                                                        }
                                                    }
                                                    String GuidMacchina = obj.getString("guidmacchina");
                                                    String GuidOperatore = obj.getString("guidoperatore");
                                                    // Columns 0 and 1 are the machine and operator
                                                    // guids, not drawn; creaTabella keeps them in
                                                    // RowData for editing.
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

                                // The list holds one guid, so its answer builds the table.
                                if (finalJ1 == 0) {

                                    if (dati.isEmpty()){
                                        dati.add(Arrays.asList("Nessuna fase operatore"));
                                        creaTabella(TipoTabella.PRESENZE, intestazioni, dati, 0);
                                    }else{
                                        final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy'T'HH:mm");

                                        // Ordine decrescente per data e ora
                                        dati.sort((l1, l2) -> {
                                            try {
                                                Date d1 = sdf.parse(l1.get(4)+"T"+l1.get(5));
                                                Date d2 = sdf.parse(l2.get(4)+"T"+l2.get(5));
                                                return d2.compareTo(d1);
                                            } catch (ParseException e) {
                                                return 0;
                                            }
                                        });
                                        creaTabella(TipoTabella.PRESENZE, intestazioni, dati, 1);
                                    }
                                }
                                // The spinner choice applies to one load; the next PRESENZE or
                                // CONTROLLI table starts again from the current guid.
                                SetGuidFiltroFase(guid);
                            }));
                            connettiPresenze.chiamata();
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

    /**
     * Built from memory: the initial checks with their text and tick, shown read-only.
     */
    private void mostraTabellaVerifiche() {

        GestisciLoader(false);
        List<String> intestazioni = Arrays.asList("Descrizione", "Valore", "Stato");
        List<List<String>> dati = new ArrayList<>();
        for (ControlloIniziale c : this.Controlli) {

            dati.add(Arrays.asList(c.getDescrizione(), c.getValoreTesto() == null? "" : c.getValoreTesto(), String.valueOf(c.isSelected())));
        }
        creaTabella(TipoTabella.VERIFICHE, intestazioni, dati, 1);
    }

    /**
     * Quality checks recorded for the spinner's phase or the current guid, newest first: operator
     * name, time, check id with its description, value and SI/NO.
     */
    private void mostraTabellaControlli() {
        GestisciLoader(false);

        List<String> intestazioni = Arrays.asList("Operatore", "Data e Ora", "Controllo", "Valore", "Positivo");
        List<List<String>> dati = new ArrayList<>();

        ConnettiTest connettiControlli = nuovaRichiesta();
        connettiControlli.SetGuidMacchina(!guidFiltroFase.equals("")?guidFiltroFase:guid);
        connettiControlli.setTipo("GetControlliQualitaMacchina");
        connettiControlli.setCallback(allaRisposta(arrOp -> {
            if (arrOp != null && arrOp.length() > 0) {
                if (arrOp.length() > 0) {
                    for (int i = 0; i < arrOp.length(); i++) {
                        try {
                            JSONObject obj = arrOp.getJSONObject(i);
                            if (obj.has("guidqualita")) {
                                String NomeOperatore = "";
                                // The description comes from connetti.CercaQualita for this id.
                                String Qualita = obj.getString("iD_QUALITA") + " - " + connetti.CercaQualita(obj.getString("iD_QUALITA"));
                                String VeroFalso;
                                if (obj.getBoolean("valore")) {
                                    VeroFalso = "SI";
                                } else {
                                    VeroFalso = "NO";
                                }

                                for(Operatori c:listaOperatori){
                                    if(c.n_ID_NOMI == obj.getInt("n_ID_NOMI"))
                                    {
                                        NomeOperatore = c.nomeOperatore;
                                        break;
                                    }
                                }


                                // Value from VALORECAMPO, or from descControllo when that is
                                // empty.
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

                    // Must match the DataOra display format of column 1, or rows compare equal.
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
            if (dati.isEmpty()) {
                dati.add(Arrays.asList("Nessun controllo"));
                creaTabella(TipoTabella.CONTROLLI, intestazioni, dati, 0);
            }
        }));
        connettiControlli.chiamata();
    }

    // creaTabella(...) costruisce la griglia dei dettagli dell'ordine in base al tipo di tabella
    private void creaTabella(TipoTabella Tipo, List<String> intestazioni, List<List<String>> righe, int Risultati) {
        // Ferma l'aggiornamento automatico dell'ora
        handlerTimeUPD.removeCallbacks(runnableTimeUPD);
        // Builds the main table in layers: an empty-result row, for LAVORAZIONI the start or stop
        // controls, headers, for PRESENZE an insert row, for PRESENZE and CONTROLLI a phase
        // spinner, the data rows with per-table cells, then edit and action buttons, and finally
        // hides the loader. Risultati 0 means the rows hold only a message.
        Log.w(TAG, "creaTabella > RefIdMacchina: " + RefIdMacchina);

        //region"Preparazioni Pre-Creazione Tabella"
        SimpleDateFormat sdfd = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // Date and time of the start/stop controls use the device locale and clock.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());

        // Creiamo un contesto con il tuo stile personalizzato
        ContextThemeWrapper themedContext = new ContextThemeWrapper(this, R.style.MyButtonStyleAzioni);

        // Resetta tutte le viste della tabella
        tableLayout.removeAllViews();

        //Controlli Pre inizio
        if(Risultati == 0 && !Tipo.equals(TipoTabella.COMPONENTI) && !Tipo.equals(TipoTabella.CONTROLLI)){
            // Tables other than COMPONENTI and CONTROLLI stop here with Nessun risultato; those
            // two still draw headers and buttons.
            TableRow row = new TableRow(this);
            TextView NoResult = new TextView(this);
            NoResult.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            NoResult.setPadding(8, 8, 8, 8);
            NoResult.setText("Nessun risultato");
            row.addView(NoResult);
            tableLayout.addView(row);
            GestisciLoader(true);
            SetRiprova(1);
            // Gestione automatizzata del campo se non trova risultato
            if(Tipo.equals(TipoTabella.PRESENZE) && Riprova == 0){
                mostraTabella(Tipo); // Ricrea la tabella nella UI
            }
            return;
        }SetRiprova(0);

        TableRow headerRow = new TableRow(this);

        //region"Aggiunta di pulsanti inizio/fine (solo nella tabella di lavorazione)"
        if (Tipo.equals(TipoTabella.LAVORAZIONI) && !connetti.CercaStatoFase(0, 0, 0, 0, "", 0, "", "", RefIdArticolo, RefProd)) {
            // Start or stop controls, shown when CercaStatoFase with empty keys for this article
            // and row returns false.
            TableRow buttonRow = new TableRow(this);

            //region"Preparazione di Ora/Data"
            String currentDate = sdfd.format(new Date()); // Data di ora
            // currentDate is fixed when the table is built; start and stop combine it with the
            // chosen time.
            String currentTime = sdf.format(new Date()); // Ora Minuti

            // Campo ora di inizio fase
            EditText FaseCampoInizio = new EditText(this);
            // Not focusable: tapping opens a 24-hour picker at the field's time, or at now when it
            // does not parse.
            FaseCampoInizio.setText(currentTime); // Ora di ora
            FaseCampoInizio.setFocusable(false);
            FaseCampoInizio.setClickable(true);
            FaseCampoInizio.setOnClickListener(v -> {
                Calendar calendar = Calendar.getInstance();
                String currentValue = FaseCampoInizio.getText().toString();
                if (!currentValue.isEmpty() && currentValue.contains(":")) {
                    try {

                        String[] parts = currentValue.split(":");
                        int hour = Integer.parseInt(parts[0]);
                        int minute = Integer.parseInt(parts[1]);
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                    } catch (Exception e) {
                        // In caso di errore resta l'ora attuale
                        e.printStackTrace();
                    }
                }
                TimePickerDialog timePickerDialog = new TimePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar, (view, hourOfDay, minute) -> {
                    String time = String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute);
                    FaseCampoInizio.setText(time);
                    // A chosen time stops the refresh so it is kept.
                    handlerTimeUPD.removeCallbacks(runnableTimeUPD);

                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                timePickerDialog.show();
            });

            // Campo ora di fine fase
            EditText FaseCampoFine = new EditText(this);
            FaseCampoFine.setText(currentTime); // Ora di ora
            FaseCampoFine.setFocusable(false);
            FaseCampoFine.setClickable(true);
            FaseCampoFine.setOnClickListener(v -> {
                Log.w(TAG, "guidinizio: " + guidinizio);
                Calendar calendar = Calendar.getInstance();
                String currentValue = FaseCampoFine.getText().toString();
                if (!currentValue.isEmpty() && currentValue.contains(":")) {
                    try {
                        String[] parts = currentValue.split(":");
                        int hour = Integer.parseInt(parts[0]);
                        int minute = Integer.parseInt(parts[1]);
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                    } catch (Exception e) {
                        // In caso di errore resta l'ora attuale
                        e.printStackTrace();
                    }
                }
                TimePickerDialog timePickerDialog = new TimePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar, (view, hourOfDay, minute) -> {
                    String time = String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute);
                    FaseCampoFine.setText(time);
                    handlerTimeUPD.removeCallbacks(runnableTimeUPD);
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                timePickerDialog.show();
            });

            // Thread per l'aggiornamento dell'ora
            runnableTimeUPD = new Runnable() {
                @Override
                public void run() {
                    // Aggiorna l'ora attuale
                    updateDateTime(FaseCampoInizio);
                    updateDateTime(FaseCampoFine);

                    // Poi ripeti l'operazione dopo un certo intervallo
                    handlerTimeUPD.postDelayed(this, 60000); // Ogni 60 secondi
                }
            };
            // The first refresh runs now, then every 60 s until removed.
            handlerTimeUPD.post(runnableTimeUPD);
            //endregion"Preparazione di Ora/Data"

            //region"Setup del pulsante di caricamento tipo"
            Button FaseInizioBtn = new Button(themedContext);
            FaseInizioBtn.setText("Inizia lavorazione");
            // Opens the presence overlay with the start as currentDate, T, HH:mm and :00; the
            // phase itself starts when the presences are sent.
            FaseInizioBtn.setOnClickListener(v -> {
                handlerTimeUPD.removeCallbacks(runnableTimeUPD);
                mostraOverlayPresenze(currentDate + "T" + FaseCampoInizio.getText().toString() + ":00");
                adapterOpR.filter("");
                adapterOpQ.filter("");
                adapterOpO.filter("");
            });
            //endregion"Setup del pulsante di caricamento tipo"

            //region"Setup del pulsante di interruzione tipo"
            // Creazione del Bottone FINE tipo
            Button FaseFineBtn = new Button(themedContext);
            FaseFineBtn.setText("Interrompi lavorazione");
            // Stop sends the end at currentDate with the chosen time and seconds :00, once it
            // passes the check below.
            FaseFineBtn.setOnClickListener(v -> {
                try {
                    SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                    // Only hour and minute are compared. guidinizio must be in
                    // yyyy-MM-dd'T'HH:mm:ss form; its time part is formatted to HH:mm and parsed
                    // again so both sides fall on the same base day. With a start of T08:15:00, an
                    // end of 08:15 is rejected and 08:16 is accepted. If either string fails to
                    // parse, nothing is sent and the time is reported as not valid.
                    Date fullDate = isoFormat.parse(guidinizio);

                    SimpleDateFormat timeOnlyFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    Date comparisonTime = timeOnlyFormat.parse(FaseCampoFine.getText().toString());

                    String fullDateTimeAsHourMin = timeOnlyFormat.format(fullDate);
                    Date extractedTime = timeOnlyFormat.parse(fullDateTimeAsHourMin);

                    if (extractedTime.before(comparisonTime)) {
                        handlerTimeUPD.removeCallbacks(runnableTimeUPD);
                        SendFase("Fine", currentDate + "T" + FaseCampoFine.getText().toString() + ":00",0);
                    } else {
                        new AlertDialog.Builder(this)
                                .setTitle("Attenzione")
                                .setMessage("Orario NON valido: deve essere successivo alle " + fullDateTimeAsHourMin)
                                .setPositiveButton("OK", null)
                                .show();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    new AlertDialog.Builder(this)
                            .setTitle("Attenzione")
                            .setMessage("Orario NON valido")
                            .setPositiveButton("OK", null)
                            .show();
                }
            });
            //endregion"Setup del pulsante di interruzione tipo"
            Log.w("WND", "ValFasiMacchinaLav: " + ValFasiMacchinaLav.toString());
            //region"Aggiunta campi per inizio o fine fase"
            if(ValFasiMacchinaLav.length()>0){
                // Open phases become the records that SendFase closes.
                ValFasiMacchina = ValFasiMacchinaLav;
                buttonRow.addView(FaseCampoFine);
                buttonRow.addView(FaseFineBtn);
            }else{
                // No open phase: start controls.
                buttonRow.addView(FaseCampoInizio);
                buttonRow.addView(FaseInizioBtn);
            }
            tableLayout.addView(buttonRow);
            //endregion"Aggiunta campi per inizio o fine fase"

        }
        //endregion"Aggiunta di pulsanti inizio/fine (solo nella tabella di lavorazione)"

        //endregion"Preparazioni Pre-Creazione Tabella"

        //region"Formattazione Intestazioni e Aggiunta Intestazioni"
        int colIndex = 0;
        for (String colonna : intestazioni) {
            TextView tv = new TextView(this);
            tv.setText(colonna);
            tv.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            tv.setPadding(8, 8, 8, 8);
            tv.setBackgroundColor(Color.BLACK); // Sfondo nero
            tv.setTextColor(Color.WHITE);       // Testo bianco

            // Caso speciale: tipo = COMPONENTI
            if (Tipo.equals(TipoTabella.COMPONENTI)) {
                if (colIndex > 3) {
                    // Le colonne con indice > 3 sono allineate a destra
                    tv.setGravity(Gravity.END);
                }
            }
            headerRow.addView(tv);
            colIndex++;
        }
        tableLayout.addView(headerRow);
        //endregion"Formattazione Intestazioni e Aggiunta Intestazioni"

        //region"Intestazioni di qualifiche x DROPDOWN"
        if(Tipo.equals(TipoTabella.PRESENZE)) {
            // Insert row for a new presence, only when CercaStatoFase reports a phase for this
            // product.
            if (connetti.CercaStatoFase(idDitta, idSede, IdTpDc, IdTpDcBase, AnnoEsercizio, NOrdine, NCommessa, RefTipoArticolo, RefIdArticolo, RefProd )) {
                HashMap<Integer, RowData> valoriDinamiciIns = new HashMap<>();
                TableRow row = new TableRow(this);

                // RefOperatore (campo nascosto)
                EditText valoreOp = new EditText(this);
                // Hidden field receiving the chosen "id - name - qualifica"; Azione splits it on "
                // - ".
                valoreOp.setVisibility(View.GONE);
                row.addView(valoreOp);

                // Dropdown Operatori (AutoComplete)
                AutoCompleteTextView dropdown = new AutoCompleteTextView(this);
                dropdown.setHint("Cerca ...");
                dropdown.setTag("Op");
                dropdown.setMinEms(5);
                dropdown.setThreshold(1);
                dropdown.setGravity(Gravity.END);

                // Costruisci la lista delle opzioni
                List<String> opzioni = new ArrayList<>();
                // Options from the three role lists, an operator listed once per role.
                for (int indx = 0; indx < 3; indx++) {
                    String Ref = "";
                    if (indx == 0) Ref = "R";
                    else if (indx == 1) Ref = "Q";
                    else if (indx == 2) Ref = "O";

                    if (connetti.GetOperatoriPerQualifica(Ref).length() > 0) {
                        JSONArray arrOp = connetti.GetOperatoriPerQualifica(Ref);
                        if (arrOp.length() > 0) {
                            for (int i = 0; i < arrOp.length(); i++) {
                                try {
                                    JSONObject obj = arrOp.getJSONObject(i);
                                    opzioni.add(obj.getInt("n_ID_NOMI") + " - " +
                                            obj.getString("nomeOperatore") + " - " +
                                            obj.getString("c_DES_QUALIFICA"));
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        }
                    }
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, opzioni);
                dropdown.setAdapter(adapter);
                // aggiornare valoreOp quando viene selezionato un elemento
                dropdown.setOnItemClickListener((parent, view, position, id) -> {
                    // Only a choice from the list fills the hidden field; typed text alone leaves
                    // it empty, which Azione reports as a missing operator.
                    String selected = parent.getItemAtPosition(position).toString();
                    valoreOp.setText(selected);
                });
                row.addView(dropdown);

                // Colonna vuota
                TextView tv = new TextView(this);
                tv.setText("\u2007");
                tv.setTextAppearance(this, android.R.style.TextAppearance_Holo);
                tv.setPadding(8, 8, 8, 8);
                row.addView(tv);

                // Data
                EditText editTextData = new EditText(this);
                editTextData.setHint("Scrivi...");
                editTextData.setTag("Data");
                editTextData.setFocusable(false);
                editTextData.setClickable(true);
                editTextData.setGravity(Gravity.END);
                editTextData.setOnClickListener(v -> {
                    final Calendar calendar = Calendar.getInstance();
                    DatePickerDialog datePickerDialog = new DatePickerDialog(
                            this,
                            (view, year, month, dayOfMonth) -> {
                                // Dates are written as dd/MM/yyyy, the form Azione parses.
                                String date = String.format(Locale.getDefault(), "%02d/%02d/%04d", dayOfMonth, month + 1, year);
                                editTextData.setText(date);
                            },
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH)
                    );
                    datePickerDialog.show();
                });
                row.addView(editTextData);

                // In
                EditText editTextIn = new EditText(this);
                editTextIn.setHint("Scrivi...");
                editTextIn.setTag("In");
                editTextIn.setFocusable(false);
                editTextIn.setClickable(true);
                editTextIn.setGravity(Gravity.END);
                editTextIn.setOnClickListener(v -> {
                    final Calendar calendar = Calendar.getInstance();
                    TimePickerDialog timePickerDialog = new TimePickerDialog(
                            this,

                            android.R.style.Theme_Holo_Light_Dialog_NoActionBar,
                            (view, hourOfDay, minute) -> {
                                String time = String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute);
                                editTextIn.setText(time);
                            },
                            calendar.get(Calendar.HOUR_OF_DAY),
                            calendar.get(Calendar.MINUTE),
                            true
                    );
                    timePickerDialog.show();
                });
                row.addView(editTextIn);

                // Out
                EditText editTextOut = new EditText(this);
                editTextOut.setHint("Scrivi...");
                editTextOut.setTag("Out");
                editTextOut.setFocusable(false);
                editTextOut.setClickable(true);
                editTextOut.setGravity(Gravity.END);
                editTextOut.setOnClickListener(v -> {
                    final Calendar calendar = Calendar.getInstance();
                    TimePickerDialog timePickerDialog = new TimePickerDialog(
                            this,
                            android.R.style.Theme_Holo_Light_Dialog_NoActionBar,
                            (view, hourOfDay, minute) -> {
                                String time = String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute);
                                editTextOut.setText(time);
                            },
                            calendar.get(Calendar.HOUR_OF_DAY),
                            calendar.get(Calendar.MINUTE),
                            true
                    );
                    timePickerDialog.show();
                });
                row.addView(editTextOut);

                // Key 0 with the current guid: an added presence belongs to the current machine
                // phase.
                valoriDinamiciIns.put(0, new RowData(editTextData, editTextIn, editTextOut, guid, "",valoreOp));
                tableLayout.addView(row);

                TableRow row1 = new TableRow(this);
                Button PrezenzaBtn = new Button(themedContext);
                PrezenzaBtn.setText("Aggiungi");
                // Insert mode of Azione.
                PrezenzaBtn.setOnClickListener(v -> Azione(Tipo, valoriDinamiciIns, 0));

                // Four spacer cells push the button to the fifth column.
                for (int jj = 0; jj < 4; jj++) {
                    TextView tvv = new TextView(this);
                    tvv.setText("\u2007");
                    tvv.setTextAppearance(this, android.R.style.TextAppearance_Holo);
                    tvv.setPadding(8, 8, 8, 8);
                    row1.addView(tvv);
                }

                TableRow buttonRowS = new TableRow(this);
                buttonRowS.addView(PrezenzaBtn);
                row1.addView(buttonRowS);
                tableLayout.addView(row1);
            }
        }
        //endregion"Intestazioni di qualifiche x DROPDOWN"

        // Creazione dello Spinner da inserire prima della tabella
        if (Tipo.equals(TipoTabella.PRESENZE)|| Tipo.equals(TipoTabella.CONTROLLI)) {
            // Phase spinner; position 0 is a hint and position i + 1 is phase i of the sorted
            // list.
            Spinner spinnerFasi = new Spinner(themedContext);
            // Popola lo spinner con le fasi disponibili
            List<String> guidFasi = new ArrayList<>();
            List<String> dataFasi = new ArrayList<>();
            List<String> inizioFasi = new ArrayList<>();
            List<String> fineFasi = new ArrayList<>();
            List<String> testoFasi = new ArrayList<>();
            // Ordina la lista delle fasi
            ListaFasiMacchina = sortJSONArray(ListaFasiMacchina);
            // Preselects the spinner filter's phase, otherwise the first phase when any exist.
            int pos = 0;
            pos = ListaFasiMacchina.length()>0?1:0;

            for (int i = 0; i < ListaFasiMacchina.length(); i++) {
                JSONObject obj = ListaFasiMacchina.optJSONObject(i);
                if (obj != null) {
                    guidFasi.add(obj.optString("guid", ""));
                    dataFasi.add(obj.optString("data", ""));
                    inizioFasi.add(obj.optString("inizio", ""));
                    fineFasi.add(obj.optString("fine", ""));
                    try {
                        testoFasi.add(ConnettiTest.Formatta(obj.getString("data"), "Data") + " Da " + ConnettiTest.Formatta(obj.getString("inizio"), "Ora") + " a " + ConnettiTest.Formatta(obj.getString("fine"), "Ora"));
                        Log.w(TAG, "Fase ciclo: " + obj.optString("guid", ""));
                        Log.w(TAG, "guidFiltroFase: " + guidFiltroFase);
                        // Phase i sits at spinner position i + 1.
                        pos = obj.optString("guid", "").equals(guidFiltroFase) ?  i+ 1  : pos;
                        Log.w(TAG, "pos: " + pos);

                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            testoFasi.add(0, "Seleziona una fase...");
            // Collega la lista al tuo spinner personalizzato
            ArrayAdapter<String> adapter = new ArrayAdapter<>(themedContext, R.layout.spinner_item, testoFasi);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerFasi.setAdapter(adapter);
            spinnerFasi.setSelection(pos);

            //region" Gestione del click su una fase specifica"
            // Gestione del click su una fase specifica
            spinnerFasi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The first call comes from setSelection above and is skipped.
                    if (!spinnerInitialized) {
                        spinnerInitialized = true;
                        return; // ignora la prima chiamata
                    }
                    // The hint selects nothing.
                    if (position == 0) return;

                    // Dati della fase scelta (la posizione 0 è il suggerimento)
                    String guidSelezionato = guidFasi.get(position - 1);
                    String inizioSelezionato = inizioFasi.get(position - 1);
                    String fineSelezionato = fineFasi.get(position - 1);

                    Log.d("SPINNER", "Scelto: " + guidSelezionato + " -> " + inizioSelezionato + " -> " + fineSelezionato);
                    // Rebuilds the same table for the chosen phase.
                    SetGuidFiltroFase(guidSelezionato);
                    mostraTabella(Tipo);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            //endregion" Gestione del click su una fase specifica"
            // Imposta larghezza dello spinner
            spinnerFasi.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Riga Unica
            LinearLayout combinedLayout = new LinearLayout(this);
            combinedLayout.setOrientation(LinearLayout.HORIZONTAL);
            combinedLayout.addView(spinnerFasi);

            // Aggiungi la riga alla tabella
            TableRow row = new TableRow(this);
            TableRow.LayoutParams params = new TableRow.LayoutParams();
            // The spinner row spans four columns.
            params.span = 4;  // Imposta il numero di colonne che la riga deve occupare
            combinedLayout.setLayoutParams(params);
            row.addView(combinedLayout);
            tableLayout.addView(row);

        }


        // Row inputs by row index, handed to the edit and send buttons.
        HashMap<Integer, RowData> valoriDinamici = new HashMap<>();


        //region"Creazione della Tabella Fisica"
        for (int i = 0; i < righe.size(); i++) {
            List<String> riga = righe.get(i);
            TableRow row = new TableRow(this);

            //region"Inserisci campi in base alla Tabella"
            if (i % 2 != 0) {
                row.setBackgroundColor(Color.parseColor("#EFEFEF"));
            } else {
                row.setBackgroundColor(Color.WHITE);
            }

            // Inizializzazioni per tabelle
            String GuidMacchina = "";
            String GuidOperatore = "";
            String Tabella = "";
            EditText RefOperatore = new EditText(this);
            EditText EditData = new EditText(this);
            EditText EditInzio = new EditText(this);
            EditText EditFine = new EditText(this);

            for (int j = 0; j < riga.size(); j++) {

                String valore = riga.get(j);
                // PRESENZE and LAVORAZIONI rows start with the machine guid; PRESENZE adds the
                // operator guid, then "id - name" and role, copied into the hidden operator field
                // as "id - name - role".
                if (Tipo.equals(TipoTabella.PRESENZE) || Tipo.equals(TipoTabella.LAVORAZIONI)) {
                    if (j == 0) {
                        GuidMacchina = valore;
                    }
                }

                // Riconfigurazioni per ogni tipo di tabella
                if (Tipo.equals(TipoTabella.PRESENZE)) {
                    if (j == 1) {
                        GuidOperatore = valore;
                    }
                    if (j == 2) {
                        RefOperatore.setText(valore);
                    }
                    if (j == 3) {
                        RefOperatore.setText(RefOperatore.getText() + " - " + valore);
                    }
                }
                if (Tipo.equals(TipoTabella.ALLEGATI)) {
                    if (j == 0) {
                        Tabella = valore;
                    }
                }

                // PRESENZE and LAVORAZIONI: the last three columns are date, start and end
                // pickers, columns after index 1 are plain text, and columns 0 and 1 are not
                // drawn.
                TextView tv = new TextView(this); // Crea l'oggetto grafico card
                // Logiche specifiche per le singole tabelle iniziali
                if (Tipo.equals(TipoTabella.PRESENZE) || Tipo.equals(TipoTabella.LAVORAZIONI)) {
                    //region"Singole logiche di campi per la tabella Presenze o Lavorazioni"
                    if (j == riga.size() - 3) {
                        // Data
                        EditData.setHint("Scrivi...");
                        EditData.setTag("edit_" + i);
                        EditData.setMinEms(5);
                        EditData.setText(valore);
                        EditData.setFocusable(false);
                        EditData.setClickable(true);
                        // Tapping opens a date picker.
                        EditData.setOnClickListener(v -> openDatePicker(EditData, v));
                        row.addView(EditData);
                    } else if (j == riga.size() - 2) {
                        // In
                        EditInzio.setHint("Scrivi...");
                        EditInzio.setTag("edit_" + i);
                        EditInzio.setMinEms(5);
                        EditInzio.setText(valore);
                        if (Tipo.equals(TipoTabella.PRESENZE)) {
                            EditInzio.setGravity(Gravity.END);
                        }
                        EditInzio.setFocusable(false);
                        EditInzio.setClickable(true);
                        // The start picker keeps the start not after the end.
                        EditInzio.setOnClickListener(v -> openStartTimePicker(EditInzio, EditFine, v));
                        row.addView(EditInzio);
                    } else if (j == riga.size() - 1) {
                        // Out
                        EditFine.setHint("Scrivi...");
                        EditFine.setTag("edit_" + i);
                        EditFine.setMinEms(5);
                        EditFine.setText(valore);
                        if (Tipo.equals(TipoTabella.PRESENZE)) {
                            EditFine.setGravity(Gravity.END);
                        }
                        EditFine.setFocusable(false);
                        EditFine.setClickable(true);
                        // The end picker keeps the end not before the start; for an open phase it
                        // points to the stop button.
                        EditFine.setOnClickListener(v -> openEndTimePicker(EditFine, Tipo, EditInzio, v));
                        row.addView(EditFine);
                    } else if (j > 1) {
                        // Altri
                        tv.setText(valore);
                        tv.setTextAppearance(this, android.R.style.TextAppearance_Holo);
                        tv.setPadding(8, 8, 8, 8);
                        row.addView(tv);
                    } //j==
                    // Stored for each column with the same field objects, so the last write holds
                    // both final guids.
                    valoriDinamici.put(i, new RowData(EditData, EditInzio, EditFine,GuidMacchina,GuidOperatore,RefOperatore));

                    //endregion"Singole logiche di campi per la tabella Presenze o Lavorazioni"

                } else

                {
                    // Per le altre tipologie di tabella: ultima colonna
                    if (j == riga.size() - 1) {
                        // COMPONENTI: the last column is the editable deposit quantity of the row.
                        if (Tipo.equals(TipoTabella.COMPONENTI)) {
                            EditData.setHint("Scrivi...");
                            EditData.setTag("edit_" + i);
                            EditData.setMinEms(5);
                            EditData.setText(valore);
                            EditData.setGravity(Gravity.END);
                            EditData.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                            preparaCampoNumerico(EditData);
                            row.addView(EditData);
                            // Key i is the row's index among the listed components;
                            // InviaVersamento counts component rows the same way.
                            valoriDinamici.put(i, new RowData(EditData, EditInzio, EditFine,GuidMacchina,GuidOperatore,RefOperatore));
                            continue;
                        }
                        if (Tipo.equals(TipoTabella.VERIFICHE)) {
                            CheckBox checkBox = new CheckBox(themedContext);
                            checkBox.setTag("check_" + i);
                            if (valore.equals("true")) {
                                checkBox.setChecked(true);
                            }
                            // Read-only display of the saved tick.
                            checkBox.setEnabled(false);

                            checkBox.setScaleX(1.5f);
                            checkBox.setScaleY(1.5f);

                            row.addView(checkBox);
                            valoriDinamici.put(i, new RowData(checkBox, EditInzio, EditFine,GuidMacchina,GuidOperatore,RefOperatore ));
                            continue;
                        }
                        // Intestazione generica delle celle
                        tv.setText(valore);
                        tv.setTextAppearance(this, android.R.style.TextAppearance_Holo);
                        tv.setPadding(8, 8, 8, 8);

                        // Set listener for specific table types
                        if (Tipo.equals(TipoTabella.ALLEGATI)) {
                            // File names look like links and open the file through
                            // mostraDocumento.
                            tv.setTextColor(Color.BLUE);
                            tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                            String finalTabella = Tabella;
                            tv.setOnClickListener(v -> {
                                try {
                                    mostraDocumento(finalTabella,valore);
                                } catch (UnsupportedEncodingException e) {
                                    throw new RuntimeException(e);
                                }
                            });
                        }
                        row.addView(tv);
                        continue;
                    }
                    // Altre colonne
                    tv.setText(valore);
                    tv.setTextAppearance(this, android.R.style.TextAppearance_Holo);
                    tv.setPadding(8, 8, 8, 8);
                    // Requested quantity right-aligned.
                    if (Tipo.equals(TipoTabella.COMPONENTI) && j == riga.size() - 2) {
                        tv.setGravity(Gravity.END);
                    }
                    row.addView(tv);
                }
            }
            tableLayout.addView(row);
            //endregion"Inserisci campi in base alla Tabella"

        }
        //endregion"Creazione della Tabella Fisica"



        // Pulsanti aree e Tabella Presenze / Lavorazioni
        if (Tipo.equals(TipoTabella.PRESENZE) ) {

            // Edit mode of Azione for every listed presence.
            Button ModificaPresenze = new Button(themedContext);
            ModificaPresenze.setText("Modifica");
            ModificaPresenze.setOnClickListener(v -> onPresenzeClick(valoriDinamici, v));

            TableRow row = new TableRow(this);
            TextView tv = new TextView(this);
            tv.setText("\u2007");
            tv.setTextAppearance(this, android.R.style.TextAppearance_Holo);
            tv.setPadding(8, 8, 8, 8);
            row.addView(tv);

            tv = new TextView(this);
            tv.setText("\u2007");
            tv.setTextAppearance(this, android.R.style.TextAppearance_Holo);
            tv.setPadding(8, 8, 8, 8);
            row.addView(tv);

            tv = new TextView(this);
            tv.setText("\u2007");
            tv.setTextAppearance(this, android.R.style.TextAppearance_Holo);
            tv.setPadding(8, 8, 8, 8);
            row.addView(tv);

            tv = new TextView(this);
            tv.setText("\u2007");
            tv.setTextAppearance(this, android.R.style.TextAppearance_Holo);
            tv.setPadding(8, 8, 8, 8);
            row.addView(tv);

            TableRow buttonRowS = new TableRow(this);
            buttonRowS.addView(ModificaPresenze);
            row.addView(buttonRowS);
            tableLayout.addView(row);
        }
        if (Tipo.equals(TipoTabella.LAVORAZIONI)) {

            Button ModificaLavorazioni = new Button(themedContext);
            ModificaLavorazioni.setText("Modifica");
            // Edit mode of Azione for every listed phase.
            ModificaLavorazioni.setOnClickListener(v -> onLavorazioniClick(valoriDinamici, v));

            TableRow row = new TableRow(this);
            TextView tv = new TextView(this);
            tv.setText("\u2007");
            tv.setTextAppearance(this, android.R.style.TextAppearance_Holo);
            tv.setPadding(8, 8, 8, 8);
            row.addView(tv);

            tv = new TextView(this);
            tv.setText("\u2007");
            tv.setTextAppearance(this, android.R.style.TextAppearance_Holo);
            tv.setPadding(8, 8, 8, 8);
            row.addView(tv);

            TableRow buttonRowS = new TableRow(this);
            buttonRowS.addView(ModificaLavorazioni);
            row.addView(buttonRowS);
            tableLayout.addView(row);
        }


        Log.d(TAG, "TrovateFasiIniziali: " + TrovateFasiIniziali);
        Log.d(TAG, "Risultati: " + Risultati);
        Log.d(TAG, "BloccaLav: " + BloccaLav);

        // Pulsanti Azioni
        TableRow buttonRow = new TableRow(this);

        // Deposit button only when sending is allowed; in closing mode it opens the closing
        // overlay first.
        if (Tipo.equals(TipoTabella.COMPONENTI) && puoInviareDatiOrdine()) {
            Button VersamentoBtn = new Button(themedContext);
            VersamentoBtn.setText(VersamentoSaldo ? "Chiudi lavorazione" : "Effettua un versamento");
            VersamentoBtn.setOnClickListener(v -> onInvioClick(valoriDinamici, v));
            buttonRow.addView(VersamentoBtn);

        }

        // Manual quality check only after initial checks and when CercaStatoFase reports a phase.
        if (Tipo.equals(TipoTabella.CONTROLLI) && TrovateFasiIniziali) {
            Button VersamentoBtn = new Button(themedContext);
            VersamentoBtn.setText("Aggiungi Controllo");
            VersamentoBtn.setOnClickListener(this::onControlliClick);
            if (connetti.CercaStatoFase(idDitta, idSede, IdTpDc, IdTpDcBase, AnnoEsercizio, NOrdine, NCommessa, RefTipoArticolo, RefIdArticolo, RefProd )) {
                buttonRow.addView(VersamentoBtn);
            }
        }

        tableLayout.addView(buttonRow);
        // Loader off and tab buttons enabled once the table is built.
        GestisciLoader(true); // Ferma il loader
    }//creaTabella

    private void onLavorazioniClick(HashMap<Integer, RowData> valoriDinamici, View v) {
        Azione(TipoTabella.LAVORAZIONI, valoriDinamici, 1);
    }

    private void onPresenzeClick(HashMap<Integer, RowData> valoriDinamici, View v) {
        Azione(TipoTabella.PRESENZE, valoriDinamici, 1);
    }

    /**
     * An empty deposit only warns. In closing mode the row inputs are kept and the closing overlay
     * opens, and the deposit is sent after the closing data; otherwise the deposit is sent at
     * once.
     */
    private void onInvioClick(HashMap<Integer, RowData> valoriDinamici, View v) {
        if (QtaVersata.getText().toString().equals(""))
            Toast.makeText(this, "Attenzione, valore versamento necessario", Toast.LENGTH_LONG).show();
        else //invio versamento
        {
            if (VersamentoSaldo) {
                SetvaloriComponentiInvioFinale(valoriDinamici);
                mostraTabellaSaldo(DecimalFocusFormatter.normalized(QtaOrdinata),
                        (float) DecimalFocusFormatter.value(QtaVersata));
            } else {
                InviaVersamento(valoriDinamici);
            }
        }
    }

    /**
     * Opens the quality overlay without sound when CercaStatoFase reports a phase; otherwise
     * nothing happens.
     */
    private void onControlliClick(View v) {
        if (connetti.CercaStatoFase(
                idDitta, idSede, IdTpDc, IdTpDcBase, AnnoEsercizio,
                NOrdine, NCommessa, RefTipoArticolo, RefIdArticolo, RefProd
        )) {
            RiproduciSuono = false;
            mostraOverlayControlliQualita();
        }
    }

    /**
     * Prefills with the field's dd/MM/yyyy date when it matches, else today; Calendar months are
     * 0-based.
     */
    private void openDatePicker(EditText EditData, View v) {
        final Calendar calendar = Calendar.getInstance();

        String currentDate = EditData.getText().toString();
        if (!currentDate.isEmpty() && currentDate.matches("\\d{2}/\\d{2}/\\d{4}")) {
            try {
                String[] parts = currentDate.split("/");
                int day = Integer.parseInt(parts[0]);
                int month = Integer.parseInt(parts[1]) - 1; // 0-based
                int year = Integer.parseInt(parts[2]);
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(
                this,
                (view, year, month, day) -> {
                    String date = String.format(Locale.getDefault(), "%02d/%02d/%04d", day, month + 1, year);
                    EditData.setText(date); // Imposta la data nel campo EditText
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );
         datePickerDialog.show();
    }

    /**
     * Start picker. A start after the current end is refused: with end 10:00, picking 10:30
     * restores the previous start and reopens after OK, while 10:00 passes. An empty or unreadable
     * end makes the parse fail and restores the previous start.
     */
    private void openStartTimePicker(EditText EditInzio, EditText EditFine, View v) {
        Calendar calendar = Calendar.getInstance();

        String currentValue = EditInzio.getText().toString();
        if (!currentValue.isEmpty() && currentValue.contains(":")) {
            try {
                String[] parts = currentValue.split(":");
                int hour = Integer.parseInt(parts[0]);
                int minute = Integer.parseInt(parts[1]);

                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The end is read when the picker opens.
        String oraConfronto = EditFine.getText().toString();

        TimePickerDialog timePickerDialog = new TimePickerDialog(
                this,
                android.R.style.Theme_Holo_Light_Dialog_NoActionBar,
                (view, hourOfDay, minute1) -> {
                    String time = String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute1);
                    EditInzio.setText(time); // Imposta l'ora nel campo EditText

                    try {
                        SimpleDateFormat sdfh = new SimpleDateFormat("HH:mm", Locale.getDefault());
                        Date timeSelected = sdfh.parse(time);
                        Date timeMin = sdfh.parse(oraConfronto);

                        if (timeSelected != null && timeMin != null) {
                            if (timeSelected.after(timeMin)) {
                                EditInzio.setText(currentValue);

                                new AlertDialog.Builder(this)
                                        .setTitle("Attenzione")
                                        .setMessage("Orario non valido. Seleziona un orario prima delle " + oraConfronto)
                                        .setPositiveButton("OK", (dialogTime, which) -> {
                                            try {
                                                String[] originalParts = currentValue.split(":");
                                                int originalHour = Integer.parseInt(originalParts[0]);
                                                int originalMinute = Integer.parseInt(originalParts[1]);

                                                // Opens the picker again 200 ms after OK on the main
                                                // looper, once the alert has closed, at the previous
                                                // value and with the same range check. If the
                                                // previous value does not split into hour and
                                                // minute, the catch skips the retry and no picker
                                                // opens.
                                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                                    openStartTimePicker(EditInzio, EditFine, v);
                                                }, 200);

                                            } catch (Exception e2) {
                                                e2.printStackTrace();
                                            }
                                        })
                                        .setCancelable(false)
                                        .show();

                            } else {
                                // A valid time turns both fields back to black after an earlier
                                // error.
                                EditInzio.setTextColor(Color.parseColor("#000000"));
                                EditFine.setTextColor(Color.parseColor("#000000"));
                            }
                        }

                    } catch (ParseException e) {
                        e.printStackTrace();
                        EditInzio.setText(currentValue);
                    }
                },
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                true // formato 24 ore
        );

        timePickerDialog.show();
    }

    /**
     * End picker. For LAVORAZIONI an end that is empty, lacks ':' or is 00:00 cannot be set here,
     * and the stop button must be used. Otherwise an end before the start is refused and the
     * picker reopens.
     */
    private void openEndTimePicker(EditText EditFine, TipoTabella Tipo, EditText EditInzio, View v) {
        Calendar calendar = Calendar.getInstance();
        String currentValue = EditFine.getText().toString();

        // Per le lavorazioni senza ora di fine valida si deve usare il tasto di interruzione
        boolean Interrompi = false;
        if (Tipo.equals(TipoTabella.LAVORAZIONI))
            if (currentValue.isEmpty() || !currentValue.contains(":") || currentValue.equals("00:00"))
                Interrompi = true;

        if (!Interrompi) {
            try {
                String[] parts = currentValue.split(":");
                int hour = Integer.parseInt(parts[0]);
                int minute = Integer.parseInt(parts[1]);
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String OraConfronto = EditInzio.getText().toString();

            TimePickerDialog timePickerDialog = new TimePickerDialog(
                    this,
                    android.R.style.Theme_Holo_Light_Dialog_NoActionBar,
                    (view, hourOfDay, minute1) -> {
                        String time = String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute1);
                        EditFine.setText(time);

                        try {
                            SimpleDateFormat sdfh = new SimpleDateFormat("HH:mm", Locale.getDefault());
                            Date timeSelected = sdfh.parse(time);
                            Date timeMin = sdfh.parse(OraConfronto);

                            if (timeSelected != null && timeMin != null) {
                                // Equal times pass, e.g. start 08:00 and end 08:00.
                                if (timeSelected.before(timeMin)) {
                                    EditFine.setText(currentValue);

                                    new AlertDialog.Builder(this)
                                            .setTitle("Attenzione")
                                            .setMessage("Orario non valido. Seleziona un orario dopo le " + OraConfronto)
                                            .setPositiveButton("OK", (dialogTime, which) -> {
                                                try {
                                                    String[] originalParts = currentValue.split(":");
                                                    int originalHour = Integer.parseInt(originalParts[0]);
                                                    int originalMinute = Integer.parseInt(originalParts[1]);

                                                    // The picker opens again with the same range check.
                                                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                                        openEndTimePicker(EditFine, Tipo, EditInzio, v);
                                                    }, 200);

                                                } catch (Exception e2) {
                                                    e2.printStackTrace();
                                                }
                                            })
                                            .setCancelable(false)
                                            .show();

                                } else {
                                    EditInzio.setTextColor(Color.parseColor("#000000"));
                                    EditFine.setTextColor(Color.parseColor("#000000"));
                                }
                            }

                        } catch (ParseException e) {
                            e.printStackTrace();
                            EditFine.setText(currentValue);
                        }
                    },
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    true
            );

            timePickerDialog.show();

        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Attenzione")
                    .setMessage("Usare il tasto \"Interrompi lavorazione\"")
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    /**
     * Writes the current HH:mm into the field.
     */
    private void updateDateTime(EditText Campo) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String currentDateTime = sdf.format(new Date());
        Campo.setText(currentDateTime);
    }

    /**
     * Validates and sends edits from LAVORAZIONI and PRESENZE; InsEdit 1 edits listed rows, 0 adds
     * the insert row. Dates arrive as dd/MM/yyyy and go out as yyyy-MM-dd with T and the time; an
     * end before its start colours both fields and stops the send, naming the first such row.
     */
    private void Azione(TipoTabella Tipo, HashMap<Integer, RowData> valoriDinamici, int InsEdit) {
        String stringVuoto = "";
        String LogErrore = "";
        SimpleDateFormat inputFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String stringTrattino = " - ";
        String stringTZero = "T";
        String stringErrore = "Attenzione";
        String stringAttenzioneDttempi = "Attenzione, controllare data e ora";
        String stringOK = "OK";
        String stringErrorePresenze = "Inserire Operatore, data e ora";
        boolean ErroreControlloTempo = false;
        boolean ErroreControlloCampiInput = false;

        // Suffix giving DATA the time 00:00.
        String stringT0000 = "T00:00";
        String stringGuidmacchina = "GUIDMACCHINA";
        String stringFine = "FINE";

        switch (Tipo) {
            case COMPONENTI:
                break;
            case ALLEGATI:
                break;
            case LAVORAZIONI:

                //Controllo che la data fine sia successiva alla data inizio
                for (Map.Entry<Integer, RowData> entry : valoriDinamici.entrySet()) {
                    Integer id = entry.getKey();
                    RowData row = entry.getValue();


                    // Slots of LAVORAZIONI rows: date, start, end, hidden operator field; string1
                    // is the machine guid.
                    EditText editText = (EditText) row.inputView1;
                    String text = editText.getText().toString();
                    Log.w("WND", "ID: " + id + " - Testo: " + text);

                    editText = (EditText) row.inputView2;
                    String text2 = editText.getText().toString();
                    Log.w("WND", "ID: " + id + " - Testo 2: " + text2);
                    editText = (EditText) row.inputView3;
                    String text3 = editText.getText().toString();
                    Log.w("WND", "ID: " + id + " - Testo 3: " + text3);
                    editText = (EditText) row.inputView4;
                    String text4 = editText.getText().toString();

                    Log.w("WND", "ID: " + id + " - Testo 4: " + text4);
                    Log.w("WND", "row.string1: " + row.string1);  // GUID macchina
                    Log.w("WND", "row.string2: " + row.string2);

                    String[] RefDatiOp = text4.split(stringTrattino);
                    if (RefDatiOp.length >= 1) {
                        RefDatiOp[0].trim();
                    }
                    if (RefDatiOp.length >= 2) {
                        RefDatiOp[1].trim();
                    }
                    if (RefDatiOp.length >= 3) {
                        RefDatiOp[2].trim();
                    }

                    // An unparsable date is a time error and leaves formattedDate empty.
                    String formattedDate = "";
                    try {
                        // Parsing della data di input
                        Date date = inputFormat.parse(text);
                        // Conversione nel formato di output
                        formattedDate = outputFormat.format(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        ErroreControlloTempo = true;
                    }

                    // Only edit mode changes phases; the insert row exists only for PRESENZE.
                    if (InsEdit == 1) { // Modifica

                        Log.w(TAG,"ValFasiMacchinaEdit: "+ValFasiMacchinaEdit.toString());
                        // Modifica righe esistenti

                        for (int i = 0; i < ValFasiMacchinaEdit.length(); i++) {
                            try {
                                JSONObject jsonObjectInner = ValFasiMacchinaEdit.getJSONObject(i);
                                // guid takes the row's machine guid, so after the loop the current
                                // guid is that of the last row read.
                                guid = row.string1;
                                if (jsonObjectInner.optString(stringGuidmacchina).equals(guid)) {

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        // The order check needs an end; an open phase is not
                                        // checked.
                                        if (!text3.isEmpty() && !text3.equals("null")){

                                                // LocalDateTime.parse accepts "yyyy-MM-ddTHH:mm":
                                                // start 14:00 and end 13:30 is an error, and
                                                // malformed text ends in DateTimeParseException,
                                                // also counted as a time error.
                                                LocalDateTime firstDateTime = LocalDateTime.parse(formattedDate + stringTZero + text2);
                                                LocalDateTime secondDateTime = LocalDateTime.parse(formattedDate + stringTZero + text3);

                                                if (secondDateTime.isBefore(firstDateTime)) {
                                                    ErroreControlloTempo = true;
                                                    TextView textView = (TextView) row.inputView2;
                                                    String coloreErrore = "#C62828";
                                                    textView.setTextColor(Color.parseColor(coloreErrore));
                                                    textView = (TextView) row.inputView3;
                                                    textView.setTextColor(Color.parseColor(coloreErrore));
                                                    if (LogErrore.equals(stringVuoto)) {
                                                        LogErrore = "\n\n" + text + " " + text2 + stringTrattino + text3;
                                                    }
                                                }

                                        }
                                    }
                                        jsonObjectInner.put(stringGuidmacchina, guid);

                                        // DATA at midnight; INIZIO and FINE on the same day as the
                                        // row's date.
                                        jsonObjectInner.put("DATA", formattedDate + stringT0000);
                                        jsonObjectInner.put("INIZIO", formattedDate + stringTZero + text2);
                                        String dataOraFine = null;

                                        // An empty end leaves the record without FINE.
                                        if (!text3.equals(stringVuoto)) {
                                            dataOraFine = formattedDate + stringTZero + text3;
                                        }
                                        jsonObjectInner.put(stringFine, dataOraFine);

                                        Log.w(TAG,"Azione > guid: "+ guid);
                                        Log.w(TAG,"Azione > guiddefault: "+ guiddefault);
                                        Log.w(TAG,"Azione > text3: "+ text3);
                                        // Runs per matching row inside the loop, unless this row or
                                        // one before it failed the time check.
                                        if (guid.equals(guiddefault) && !ErroreControlloTempo) {
                                            // Only the default phase, with an end, is closed
                                            // remotely here.
                                            if (!text3.equals(stringVuoto)) {
                                                connetti.SaldoLavorazione(idDitta, idSede, IdTpDc, IdTpDcBase,
                                                        AnnoEsercizio, NOrdine, NCommessa, RefTipoArticolo,
                                                        RefIdArticolo, formattedDate + stringTZero + text3, 0 ,RefProd);
                                            }
                                        }

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (DateTimeParseException e) {
                                ErroreControlloTempo = true;
                            }
                        }
                        // The edited copies become the records of the send.
                        ValFasiMacchina = ValFasiMacchinaEdit;


                    }
                }

                if (ErroreControlloTempo) {
                    new AlertDialog.Builder(this)
                            .setTitle(stringErrore)
                            .setMessage(stringAttenzioneDttempi + LogErrore)
                            .setPositiveButton(stringOK, null)
                            .show();
                    return;
                }



                // Both modes send the machine list as it is (CosaInvio 3), then the phase table is
                // rebuilt.
                if (InsEdit == 1) { // Modifica

                    SendFase("Inizio", stringVuoto, 3);


                } else if (InsEdit == 0) { // Inserimento

                    SendFase("Inizio", stringVuoto, 3);
                }


                // Reminds the user to check the linked table.
                String StrMessagio = "hai modificato date ed ore.\nVerificare la coerenza con le "
                        + (Tipo.equals(TipoTabella.PRESENZE) ? "lavorazioni" : "presenze")
                        + " collegate";
                new AlertDialog.Builder(this)
                        .setTitle("Attenzione")
                        .setMessage(StrMessagio)
                        .setPositiveButton(stringOK, null)
                        .show();


                break;

            case ISTRUZIONI:
                break;

            case PRESENZE:

                // The operator list is rebuilt from the rows.
                ValFasiOperatore = new JSONArray();
                // Cicla i valori dalla mappa
                for (Map.Entry<Integer, RowData> entry : valoriDinamici.entrySet()) {
                    Integer id = entry.getKey();
                    RowData row = entry.getValue();

                    EditText editText = (EditText) row.inputView1;
                    String text = editText.getText().toString();
                    Log.w("WND", "ID: " + id + " - Testo: " + text);  // data

                    editText = (EditText) row.inputView2;
                    String text2 = editText.getText().toString();
                    Log.w("WND", "ID: " + id + " - Testo 2: " + text2);  // ora iniziale
                    editText = (EditText) row.inputView3;
                    String text3 = editText.getText().toString();
                    Log.w("WND", "ID: " + id + " - Testo 3: " + text3);  // ora finale
                    editText = (EditText) row.inputView4;
                    String text4 = editText.getText().toString();
                    Log.w("WND", "ID: " + id + " - Testo 4: " + text4);


                    // The hidden field holds "id - name - role": the id is the first part and the
                    // role the third.
                    String[] RefDatiOp = text4.split(stringTrattino);
                    String IdOp = stringVuoto;
                    String RuoloOp = stringVuoto;

                    if (RefDatiOp.length > 0 && !RefDatiOp[0].isEmpty()) {
                        IdOp = RefDatiOp[0];
                    }
                    if (RefDatiOp.length > 1 && !RefDatiOp[1].isEmpty()) {
                        String RuoOp = RefDatiOp[1];
                    }
                    if (RefDatiOp.length > 2 && !RefDatiOp[2].isEmpty()) {
                        RuoloOp = RefDatiOp[2];
                    }


                    String formattedDate = "";
                    try {
                        // Parsing della data di input
                        Date date = inputFormat.parse(text);
                        // Conversione nel formato di output
                        formattedDate = outputFormat.format(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        ErroreControlloTempo = true;
                    }



                    if (InsEdit == 1) { // Modifica

                        // Modifica righe esistenti
                        JSONObject jsonObjectInner = new JSONObject();

                        try {

                            // Same order check as LAVORAZIONI, for rows with an end.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                if (!text3.isEmpty() && !text3.equals("null")){

                                    LocalDateTime firstDateTime = LocalDateTime.parse(formattedDate + stringTZero + text2);
                                    LocalDateTime secondDateTime = LocalDateTime.parse(formattedDate + stringTZero + text3);

                                    if (secondDateTime.isBefore(firstDateTime)) {
                                        ErroreControlloTempo = true;
                                        TextView textView = (TextView) row.inputView2;
                                        String coloreErrore = "#C62828";
                                        textView.setTextColor(Color.parseColor(coloreErrore));
                                        textView = (TextView) row.inputView3;
                                        textView.setTextColor(Color.parseColor(coloreErrore));
                                        if (LogErrore.equals(stringVuoto)) {
                                            LogErrore = "\n\n" + text + " " + text2 + stringTrattino + text3;
                                        }
                                    }
                                }
                            }

                            jsonObjectInner.put(stringGuidmacchina, row.string1);
                            jsonObjectInner.put("GUIDOPERATORE", row.string2);
                            jsonObjectInner.put("n_ID_NOMI", IdOp);
                            jsonObjectInner.put("ID_RUOLO", RuoloOp);
                            jsonObjectInner.put("DATA", formattedDate + stringT0000);
                            jsonObjectInner.put("INIZIO", formattedDate + stringTZero + text2);
                            String dataOraFine = null;

                            if (!text3.equals(stringVuoto)) {
                                dataOraFine = formattedDate + stringTZero + text3;
                            }
                            jsonObjectInner.put(stringFine, dataOraFine);

                            ValFasiOperatore.put(jsonObjectInner);

                        } catch (JSONException e) {
                            // Gestisci l'eccezione
                            throw new RuntimeException(e);
                        } catch (DateTimeParseException e) {
                            ErroreControlloTempo = true;
                        }




                    } else if (InsEdit == 0) { // Inserimento

                        // Insert: a missing operator or date is a field error; the new presence
                        // gets its own GUIDOPERATORE.
                        JSONObject jsonObjectInner = new JSONObject();
                        try {
                            if (IdOp.equals(stringVuoto) || formattedDate.equals(stringVuoto)){
                                ErroreControlloCampiInput = true;
                            }

                            jsonObjectInner.put(stringGuidmacchina, row.string1);
                            jsonObjectInner.put("GUIDOPERATORE", UUID.randomUUID().toString());
                            jsonObjectInner.put("n_ID_NOMI", IdOp);
                            jsonObjectInner.put("ID_RUOLO", RuoloOp);
                            jsonObjectInner.put("DATA", formattedDate + stringT0000);
                            jsonObjectInner.put("INIZIO", formattedDate + stringTZero + text2);
                            // Putting null removes the key, so a presence inserted without an
                            // exit time carries no FINE.
                            jsonObjectInner.put(stringFine, text3.equals(stringVuoto) ? null : formattedDate + stringTZero + text3);

                            ValFasiOperatore.put(jsonObjectInner);

                        } catch (JSONException e) {
                            // Gestisci l'eccezione
                            throw new RuntimeException(e);
                        }

                    }

                }

                // The field error is checked first, so at most one alert is shown. In insert mode
                // the time error is set only with the field error, by a date that does not parse.
                if (ErroreControlloCampiInput) {
                    new AlertDialog.Builder(this)
                            .setTitle(stringErrore)
                            .setMessage(stringErrorePresenze)
                            .setPositiveButton(stringOK, null)
                            .show();
                    return;
                }

                if (ErroreControlloTempo) {
                    new AlertDialog.Builder(this)
                            .setTitle(stringErrore)
                            .setMessage(stringAttenzioneDttempi + LogErrore)
                            .setPositiveButton(stringOK, null)
                            .show();
                    return;
                }

                // Both modes send only the operator list (CosaInvio 2), then the presence table is
                // rebuilt.
                if (InsEdit == 1) { // Modifica

                    SendFase("Inizio", stringVuoto, 2);


                } else if (InsEdit == 0) { // Inserimento

                    SendFase("Inizio", stringVuoto, 2);
                }


                break;
            case VERIFICHE:
                break;
            case CONTROLLI:
                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the callback and removing the timers keeps any queued work from running after
        // destroy.
        dopoCaricamentoFasiIniziali = null;
        handler2.removeCallbacks(overlayRunnable);
        handlerTimeUPD.removeCallbacks(runnableTimeUPD);
        fermaSuonoControlli();
    }

    /**
     * Walks visible views. Each EditText tagged by the decimal formatter and not empty must parse,
     * and roll and residue fields must also be whole numbers. Bad fields get an error and good
     * ones lose it; the result is false if any failed.
     */
    private boolean validaNumeri(View view) {
        boolean valido = true;

        if (view instanceof EditText
                && view.getTag(R.id.tag_decimal_updating) != null) {
            EditText edit = (EditText) view;
            String testo = edit.getText().toString().trim();
            if (!testo.isEmpty()) {
                try {
                    BigDecimal valore = DecimalText.parse(edit.getText().toString(),
                            edit.hasFocus());
                    // Generated ids have a zero top byte and no resource name, so only resource
                    // ids are looked up by name.
                    if (edit.getId() != View.NO_ID
                            && (edit.getId() & 0xff000000) != 0) {
                        String resourceName = getResources().getResourceEntryName(edit.getId());
                        if (resourceName.startsWith("edtRotolo")
                                || resourceName.startsWith("edtResiduo")) {
                            valore.intValueExact();
                        }
                    }
                    edit.setError(null);
                } catch (NumberFormatException | ArithmeticException e) {
                    edit.setError("Valore numerico non valido");
                    valido = false;
                }
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE) {
                    // The call comes first, so every child is visited even after a failure.
                    valido = validaNumeri(child) && valido;
                }
            }
        }

        return valido;
    }

    private void preparaCampoNumerico(EditText campo) {
        DecimalFocusFormatter.attach(campo);
    }

    /**
     * Takes the player out of the field first, so a call from its own error listener finds null
     * and returns. stop() may throw in some states; release always runs.
     */
    private void fermaSuonoControlli() {
        MediaPlayer player = mediaPlayer;
        mediaPlayer = null;
        if (player == null) {
            return;
        }

        try {
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            player.setLooping(false);
            player.stop();
        } catch (IllegalStateException ignored) {
            // Il player era già stato rilasciato o non era in uno stato fermabile.
        } finally {
            player.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityInPrimoPiano = true;
    }

    @Override
    protected void onPause() {
        activityInPrimoPiano = false;
        fermaSuonoControlli();
        super.onPause();
    }

    /**
     * Allinea i controlli della fase <strong>già selezionata</strong> dall'utente
     * ({@link #RefTpDocBase}/{@link #RefTpDocP}/{@link #RefCausProd}) con il catalogo remoto.
     */
    private boolean aggiornaControlliQualita() {
        JSONArray jsonArray = connetti.getLstControlliQualita();
        if (jsonArray == null) {
            return false;
        }

        // Phase of the selected product from its document types and production cause; none found
        // gives false and leaves the list unchanged.
        int idFaseProdotto = connetti.GetIdFase(RefTpDocBase, RefTpDocP, RefCausProd);
        if (idFaseProdotto <= 0) {
            Log.w(TAG, "Controlli qualità: fase non individuata per il prodotto selezionato");
            return false;
        }

        // Previous entries are reused by check id, so their state survives a refresh.
        Map<String, ControlloQualita> erogazioniPrecedenti = new HashMap<>();
        for (ControlloQualita precedente : ControlliQualita) {
            erogazioniPrecedenti.put(precedente.getIdFase(), precedente);
        }

        List<ControlloQualita> controlliFase = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject record = jsonArray.optJSONObject(i);
            if (record == null) {
                continue;
            }
            // Only catalogue rows of this phase with a check id are kept, in catalogue order.
            String idFase = valoreSaldo(record, "ID_FASE");
            if (!String.valueOf(idFaseProdotto).equals(idFase)) {
                continue;
            }
            String idQualita = valoreSaldo(record, "ID_QUALITA");
            if (idQualita.isEmpty()) {
                continue;
            }
            ControlloQualita controllo = erogazioniPrecedenti.get(idQualita);
            if (controllo == null) {
                controllo = new ControlloQualita(
                        idQualita, valoreSaldo(record, "descrizione"), false, valoreSaldo(record, "tipocampo"), false, i);
            }
            controlliFase.add(controllo);
        }

        ControlliQualita.clear();
        ControlliQualita.addAll(controlliFase);
        adapterControlliqualita.filter("");
        text_intestazione_controlliqualita.setVisibility(View.VISIBLE);
        recyclerViewControlliQualita.setVisibility(View.VISIBLE);
        Log.d(TAG, "Controlli qualità: fase " + idFaseProdotto + ", righe " + ControlliQualita.size());
        // True when the phase has checks.
        return !ControlliQualita.isEmpty();
    }

    /**
     * Opens the quality overlay, only in front and when not already open. With no active phase it
     * warns and locks; with no checks for the phase it warns. Otherwise all ticks and values are
     * cleared, the overlay opens and, unless opened by the button, a looping sound starts.
     */
    private void mostraOverlayControlliQualita() {
        if (!activityInPrimoPiano || isFinishing() || isDestroyed())
            return;
        if (overlayControlliQualita.getVisibility() == View.VISIBLE)
            return;

        boolean ControlliDisponibili = aggiornaControlliQualita();

        if (!connetti.CercaStatoFase(idDitta,idSede, IdTpDc,IdTpDcBase,AnnoEsercizio,NOrdine, NCommessa, RefTipoArticolo,RefIdArticolo,RefProd)){
            new AlertDialog.Builder(this)
                    .setTitle("Attenzione")
                    .setMessage("Non ci sono Fasi Attive di lavorazione")
                    .setPositiveButton("OK", null)
                    .show();

            // Bloccaggio della maschera
            SetBloccaLav(true);

        }
        else {
            if (!ControlliDisponibili) {
                new AlertDialog.Builder(this)
                        .setTitle("Controlli qualità")
                        .setMessage("Non sono disponibili controlli qualità per la fase del prodotto selezionato. " +
                                "Ricaricare la schermata e verificare la configurazione della fase.")
                        .setPositiveButton("OK", null)
                        .show();
                return;
            }

            for (ControlloQualita controllo : ControlliQualita) {
                controllo.setSelected(false);
                controllo.setValoreTesto("");
            }
            adapterControlliqualita.filter("");

            View overlay = findViewById(R.id.overlay_controlliqualita);
            overlay.setVisibility(View.VISIBLE);

            // Any previous player is released before a new one.
            fermaSuonoControlli();
            if (RiproduciSuono) {
                // suona di nuovo
                mediaPlayer = MediaPlayer.create(DettaglioOrdineActivity2Test.this,
                        R.raw.alert_suono);
                if (mediaPlayer != null) {
                    mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                        fermaSuonoControlli();
                        return true; // evento gestito: non rilanciare IllegalStateException
                    });
                    mediaPlayer.setLooping(true);
                    mediaPlayer.start();
                }
            }

            // The next opening plays sound again.
            RiproduciSuono = true;
        }

    }

    /**
     * Opens the initial-check overlay with all selections cleared. In installation mode nothing
     * happens; when CercaStatoFase reports other running work only a warning is shown.
     */
    private void mostraOverlayVerificheIniziali() {
        boolean ReadTablet=getBooleanFromPreferences(DettaglioOrdineActivity2Test.this, "Installazione");
        if(!ReadTablet) {
            if (connetti.CercaStatoFase(0, 0, 0, 0, "", 0, "", "", "", RefProd)) {
                new AlertDialog.Builder(this)
                        .setTitle("Attenzione")
                        .setMessage("Ci sono altre lavorazioni in Corso.\n" + connetti.ElencoStatoLavorazioni + "Non puoi avviare una nuova lavorazione")
                        .setPositiveButton("OK", null)
                        .show();
            } else {
                View overlay = findViewById(R.id.overlay_verificheiniziali);
                LinearLayout Lyt = findViewById(R.id.LatoControlli);
                Button btn_sendfasiiniziali = findViewById(R.id.btn_sendfasiiniziali);
                Button btn_sendPresenze = findViewById(R.id.btn_sendPresenze);
                Lyt.setVisibility(View.VISIBLE);
                btn_sendfasiiniziali.setVisibility(View.VISIBLE);
                // Check side visible, with the send button for checks instead of the one for
                // presences.
                btn_sendPresenze.setVisibility(View.GONE);
                azzeraSelezioneOperatori();

                for (ControlloIniziale controllo : Controlli) {
                    controllo.setSelected(false);
                    controllo.setValoreTesto("");
                }
                overlay.setVisibility(View.VISIBLE);
                adapterControlli.filter("");
            }
        }
    }

    /**
     * Clears selections and search boxes of the three role lists.
     */
    private void azzeraSelezioneOperatori() {
        for (ControlloOperatori operatore : OperatoriR) {
            operatore.setSelected(false);
        }
        for (ControlloOperatori operatore : OperatoriQ) {
            operatore.setSelected(false);
        }
        for (ControlloOperatori operatore : OperatoriO) {
            operatore.setSelected(false);
        }
        editRicercaOperatoriR.setText("");
        editRicercaOperatoriQ.setText("");
        editRicercaOperatoriO.setText("");
        adapterOpR.filter("");
        adapterOpQ.filter("");
        adapterOpO.filter("");
    }

    /**
     * Reuses the initial-check overlay for a new phase: check side hidden, presence send button
     * shown, start time stored in datainizio for BtnSendPresenze.
     */
    private void mostraOverlayPresenze(String DataInizio) {
        azzeraSelezioneOperatori();
        View overlay = findViewById(R.id.overlay_verificheiniziali);
        LinearLayout Lyt = findViewById(R.id.LatoControlli);
        Button btn_sendfasiiniziali = findViewById(R.id.btn_sendfasiiniziali);
        Button btn_sendPresenze = findViewById(R.id.btn_sendPresenze);
        EditText datainizio = findViewById(R.id.datainizio);
        datainizio.setText(DataInizio);
        Lyt.setVisibility(View.GONE);
        btn_sendfasiiniziali.setVisibility(View.GONE);
        btn_sendPresenze.setVisibility(View.VISIBLE);
        overlay.setVisibility(View.VISIBLE);
    }

    /**
     * Automatic mode.
     */
    public void InviaSequenza(HashMap<Integer, RowData> valoriChiusure) {
        this.InviaSequenza(valoriChiusure, false);
    }

    /**
     * Builds one ComponentiChiusure record per closing component with its three weights, empty
     * fields counting as 0, reading row k of valoriChiusure. Manual mode sends the closing chain
     * directly. Otherwise the stored deposit is sent first; its success ends the phase, and
     * SendFase then starts the closing chain.
     */
    private void InviaSequenza(HashMap<Integer, RowData> valoriChiusure , boolean invioManuale) {
        JSONArray ValComponenti = new JSONArray();
        int k = 0;
        double ValPesoInizio;
        double ValPesoFine;
        double ValTara;
        for (RigaCaricoProduzione c : listaComponentiSaldo) {
            if(c.N_ID_R_DOCP_SUP==0) {
                continue;
            }
            ValPesoInizio=0;
            ValPesoFine=0;
            ValTara=0;
            try {
                // k counts closing components in listaComponentiSaldo order, the same index
                // mostraTabellaSaldo used.
                RowData DatiComponenteGenerati = valoriChiusure.get(k);
                if (DatiComponenteGenerati != null) {
                    EditText editText1 = (EditText) DatiComponenteGenerati.inputView1;
                    ValPesoInizio = !editText1.getText().toString().isEmpty() ? DecimalFocusFormatter.value(editText1) : 0.00;

                    EditText editText2 = (EditText) DatiComponenteGenerati.inputView2;
                    ValPesoFine =!editText2.getText().toString().isEmpty() ?  DecimalFocusFormatter.value(editText2):0.00;

                    EditText editText3 = (EditText) DatiComponenteGenerati.inputView3;
                    ValTara =!editText3.getText().toString().isEmpty() ?  DecimalFocusFormatter.value(editText3):0.00;
                }

                JSONObject obj = new JSONObject();
                obj.put("N_ID_DITTA", c.N_ID_DITTA);
                obj.put("N_ID_SEDE", c.N_ID_SEDE);
                obj.put("N_ID_TP_DOCP", c.N_ID_TP_DOCP);
                obj.put("N_ID_TP_DOCP_BASE", c.N_ID_TP_DOCP_BASE);
                obj.put("C_ANNO_ESERCIZIO", c.C_ANNO_ESERCIZIO);
                obj.put("N_NUM_DOCP", c.N_NUM_DOCP);
                obj.put("C_ID_CMSA", NCommessa);
                obj.put("C_ID_TP_ARTICOLO", RefTipoArticolo);
                obj.put("C_ID_ARTICOLO", RefArticolo);
                obj.put("TipoComponente", c.C_ID_TP_ARTICOLO);
                obj.put("CodiceComponente", c.C_ID_ARTICOLO);
                obj.put("C_ID_LTT", c.C_ID_LTT);
                obj.put("Tara", ValTara);
                obj.put("PesoIniziale", ValPesoInizio);
                obj.put("PesoFinale", ValPesoFine);
                obj.put("N_ID_R_DOCP", RefProd);
                ValComponenti.put(obj);
                k += 1;
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        SetvaloriComponentiChiusureInvioFinale(ValComponenti);
        if(invioManuale){
            loaderOverlay.setVisibility(View.VISIBLE);
            // The guid passed is the current machine phase.
            ApiSendAndRetry("ComponentiChiusure",this.guid ,ValComponenti,"Manuale","");
        }else {
            if(OkXInvio) {
                loaderOverlay.setVisibility(View.VISIBLE);
                // Deposit of the stored component rows.
                InviaVersamento(this.valoriComponentiInvioFinale);
            }else{
                new AlertDialog.Builder(this)
                        .setTitle("Attenzione")
                        .setMessage("Per procedere è necessario indicare\n- Pesi dei componenti\n- Almeno valori relativi ad 1 rotolo")
                        .setPositiveButton("OK",null )
                        .show();
                SetOkXInvio(true);
            }
        }
    }

    /**
     * Sends a deposit. Each row of listaComponenti gets TER_QTA = done + this deposit's share, the
     * share being ordered × deposit / product order, or the typed value for a listed component.
     * E.g. order 200 and deposit 50 give 25 %, so a row of 80 gets 20 unless its field holds
     * another value. The product row carries the lot from Lotto, components an empty lot; all
     * carry the package from Collo.
     */
    public void InviaVersamento(HashMap<Integer, RowData> valoriDinamici){
        // Every visible numeric field must be valid; otherwise the loader is hidden and nothing is
        // sent.
        if(!validaNumeri(findViewById(android.R.id.content))){
            loaderOverlay.setVisibility(View.GONE);
            return;
        }
        QtaOrdinata = findViewById(R.id.qta_ordinata);
        QtaDone = findViewById(R.id.qta_done);
        QtaVersata = findViewById(R.id.qta_versata);
        Collo = findViewById(R.id.Collo);
        Lotto = findViewById(R.id.Lotto);
        // Definisci il formato desiderato con 6 cifre decimali
        DecimalFormat df = new DecimalFormat("0.000000");
        double ValQtaOrdine=DecimalFocusFormatter.value(QtaOrdinata);
        DecimalFocusFormatter.value(QtaDone);

        // Percentage with six decimals: 50 × 100 / 200 = 25.000000; the comma replace covers
        // locales that format with one.
        double Proporzione = Double.parseDouble(df.format((DecimalFocusFormatter.value(QtaVersata) * 100.0) / ValQtaOrdine).replace(",", "."));
        Integer ValoreColloDef= Integer.parseInt(String.valueOf(Collo.getText()));
        JSONArray ValComponenti = new JSONArray();
        int k = 0;
        double ValQtaVersataRiga;
        String ValoreLotto;
        for (RigaCaricoProduzione c : listaComponenti) {
            try {
                // Proportional share of the row, e.g. 80 / 100 × 25 = 20.
                ValQtaVersataRiga = Double.parseDouble(df.format((c.N_QTA_USR_R_DOCP / 100.0 *Proporzione)).replace(",","."));
                // k counts only the rows the table shows (N_ID_R_DOCP_SUP not 0), in the order of
                // this list, as the map keys do.
                RowData DatiComponenteGenerati = c.N_ID_R_DOCP_SUP == 0 ? null : valoriDinamici.get(k);
                if (DatiComponenteGenerati != null) {
                    EditText editText = (EditText) DatiComponenteGenerati.inputView1;
                    ValQtaVersataRiga = DecimalFocusFormatter.value(editText);
                }

                // Only the product row (N_ID_R_DOCP_SUP 0) carries the typed lot.
                ValoreLotto = String.valueOf(c.N_ID_R_DOCP_SUP).equals("0") ? Lotto.getText().toString() : "";
                JSONObject obj = new JSONObject();
                obj.put("N_ID_DITTA", c.N_ID_DITTA);
                obj.put("N_ID_TP_DOCP_BASE", c.N_ID_TP_DOCP_BASE);

                obj.put("N_ID_TP_DOCP", c.N_ID_TP_DOCP);
                obj.put("C_ANNO_ESERCIZIO", c.C_ANNO_ESERCIZIO);
                obj.put("N_ID_SEDE", c.N_ID_SEDE);
                obj.put("N_NUM_DOCP", c.N_NUM_DOCP);


                obj.put("BARCOD", c.BARCOD);
                obj.put("N_ID_R_DOCP", c.N_ID_R_DOCP);
                obj.put("N_ID_R_DOCP_SUP", c.N_ID_R_DOCP_SUP);
                obj.put("N_ORDER_R_DOCP", c.N_ORDER_R_DOCP);
                obj.put("BARCOD_INT", c.BARCOD_INT);
                obj.put("BARCOD_EXT", c.BARCOD_EXT);

                obj.put("BARCOD_ART", c.BARCOD_ART);

                obj.put("C_ID_TP_ARTICOLO", c.C_ID_TP_ARTICOLO);
                obj.put("C_ID_ARTICOLO", c.C_ID_ARTICOLO);
                obj.put("C_ID_VAR_ART", c.C_ID_VAR_ART);
                obj.put("N_QTA_USR_R_DOCP", c.N_QTA_USR_R_DOCP);
                obj.put("C_ID_UM", c.C_ID_UM);
                obj.put("N_ID_MAGAZZINO", c.N_ID_MAGAZZINO);
                obj.put("D_DATA_DOCP", c.D_DATA_DOCP);
                obj.put("C_ID_UNIPRO", c.C_ID_UNIPRO);
                obj.put("C_ID_UNIPRO_D", c.C_ID_UNIPRO_D);
                obj.put("C_ID_LTT", ValoreLotto);
                // Every row carries the same package number.
                obj.put("NumCol", ValoreColloDef);
                obj.put("C_ID_UBICAZIONE", c.C_ID_UBICAZIONE);
                obj.put("C_ID_UBICAZIONE_DER", c.C_ID_UBICAZIONE_DER);
                // UsaDistinta sends the ordered quantity instead of done plus this deposit.
                if(UsaDistinta) {
                    obj.put("TER_QTA", c.N_QTA_USR_R_DOCP);
                }else {
                    obj.put("TER_QTA", (c.QTA_DONE + ValQtaVersataRiga));
                }

                obj.put("DESCRI_ARTI", c.DESCRI_ARTI);
                obj.put("DESCRI_VAR", c.DESCRI_VAR);
                obj.put("N_FLAG_NO_UBICAZIONE", c.N_FLAG_NO_UBICAZIONE);
                obj.put("N_FATT_2", c.N_FATT_2);
                obj.put("NUM_ETICHE", c.NUM_ETICHE);
                obj.put("QTA_DONE", c.QTA_DONE);
                obj.put("Ragsoc", c.Ragsoc);
                // TER_SALDO carries the closing mode of this deposit.
                obj.put("TER_SALDO", VersamentoSaldo);
                obj.put("C_CONTAINER_ID", c.C_CONTAINER_ID);


                Log.d("WND",obj.toString());
                ValComponenti.put(obj);
                // k advances only on listed component rows, matching the map keys.
                if (c.N_ID_R_DOCP_SUP != 0) k += 1;
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        // A package below the next free one is refused: with ValoreCollo 5, Collo 4 is refused and
        // 5 or more accepted.
        if(ValoreColloDef<ValoreCollo){
            Toast.makeText(this,"Collo già usato",Toast.LENGTH_LONG).show();
            loaderOverlay.setVisibility(View.GONE);
        }else {
            ApiSendAndRetry("Versamento", this.guid, ValComponenti, "", "");
        }
    }

    /**
     * Stamps and sends phase records. CosaInvio 0 sends machine and operator records, 1 machine
     * only, 2 operator only as built, 3 machine records as they are. Inizio keeps only the first
     * machine record, with a new guid, start DataOra and no end, and operators take that guid and
     * start. Fine sets the end on machine records; operators keep a valid FINE or get DataOra.
     */
    public void SendFase(String InizioFine,String DataOraInput,int CosaInvio) {
        String DataOra=DataOraInput;
        // No time given: now.
        if (DataOra.equals("")) {
            DataOra = DateTimeHelper.getCurrentIsoDateTime(false);
        }
        if (CosaInvio == 0 || CosaInvio == 1) {
            for (int i = 0; i < ValFasiMacchina.length(); i++) {
                JSONObject item = null;
                try {
                    item = ValFasiMacchina.getJSONObject(i);
                    if (InizioFine.equals("Inizio")) {
                        if (i > 0) {
                            // Only the first machine phase is kept when starting
                            ValFasiMacchina.remove(i);
                            // remove shifts the rest down, so the index steps back to read the
                            // next record.
                            i--;
                        } else {
                            // A new phase guid, made current with DataOra as its start.
                            this.guid = UUID.randomUUID().toString();
                            this.SetGuid(this.guid,DataOra);
                            item.put("GUIDMACCHINA", this.guid);
                            item.put("INIZIO", DataOra);
                            item.put("FINE", null);
                        }
                    } else {
                        item.put("FINE", DataOra);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (CosaInvio == 0) {
            for (int i = 0; i < ValFasiOperatore.length(); i++) {
                JSONObject item = null;
                try {
                    item = ValFasiOperatore.getJSONObject(i);
                    // All operator records follow the current machine guid.
                    item.put("GUIDMACCHINA", this.guid);
                    if (InizioFine.equals("Inizio")) {
                        item.put("INIZIO", DataOra);
                        item.put("FINE", null);
                    } else {
                        // An operator end already holding a valid business date is kept.
                        if(connetti.isValidBusinessDate(item.optString("FINE"))){
                            item.put("FINE", item.getString("FINE"));
                        }else {
                            item.put("FINE", DataOra);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (CosaInvio == 0 || CosaInvio == 1 || CosaInvio == 3) {
            ApiSendAndRetry("FaseMacchina",this.guid ,ValFasiMacchina,InizioFine,DataOra);
        }
        if (CosaInvio == 0 || CosaInvio == 2) {
            ApiSendAndRetry("FaseOperatore",this.guid ,ValFasiOperatore,InizioFine,DataOra);

        }

        // The table is rebuilt at once, before the answers arrive.
        if(CosaInvio==2){
            mostraTabella(TipoTabella.PRESENZE);
        }else{
            mostraTabella(TipoTabella.LAVORAZIONI);
            if(InizioFine.equals("Inizio")) {
                // A started phase unlocks the product table; after fresh initial checks the screen
                // restarts so it reloads with them.
                setViewGroupEnabled(tabProdTable, true);
                this.SetBloccaLav(false);
                if (OkInvioFasiIniziali) {
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                }
            }else{
                // An ended phase locks the product table; in closing mode the closing chain
                // starts.
                setViewGroupEnabled(tabProdTable, false);
                this.SetBloccaLav(true);
                if(this.VersamentoSaldo) {
                    ApiSendAndRetry("ComponentiChiusure",this.guid ,this.valoriComponentiChiusureInvioFinale,"","");
                }

            }
        }
    }

    /**
     * Single entry for every remote send: each case calls its ApiHelper method with the terminal
     * keys and the shared connector's URL and token. A failure offers RIPROVA, which calls this
     * again with the same arguments, or ANNULLA. Closing data go ComponentiChiusure,
     * TestateChiusure, RotoliEtichette, each started by the previous success with its payload from
     * the stored fields.
     */
    private void ApiSendAndRetry(String Tipo, String guid, JSONArray ValComponenti, String InizioFine, String finalDataOra) {
        switch (Tipo) {
            case "ComponentiChiusure":
                ApiHelper.sendComponentiChiusure(
                        guid, ValComponenti, "1.0", idDitta, idSede, codiceTerminale, connetti.RemoteUrl, connetti.Bearer,
                        new LoginCallback() {
                            @Override
                            public void onLoginSuccess() {
                                // The next step takes the header stored by the closing button.
                                ApiSendAndRetry("TestateChiusure", guid, TestateChiusureInvioFinale, InizioFine, "");

                                Toast.makeText(DettaglioOrdineActivity2Test.this, "Componenti chiusure inviate con successo", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onLoginFailed(String error) {
                                // Mostra errore e RIPROVA
                                new AlertDialog.Builder(DettaglioOrdineActivity2Test.this)
                                        .setTitle("Errore")
                                        .setMessage("Errore invio Componenti chiusure\n\n" + error)
                                        .setPositiveButton("RIPROVA", (dialog, which) -> {
                                            // Richiama di nuovo l’invio
                                            ApiSendAndRetry("ComponentiChiusure", guid, ValComponenti, InizioFine, "");
                                        })
                                        .setNegativeButton("ANNULLA", null)
                                        .show();
                            }
                        }
                );
                break;
            case "TestateChiusure":
                ApiHelper.sendTestateChiusure(guid, ValComponenti , "1.0", idDitta, idSede, codiceTerminale, connetti.RemoteUrl, connetti.Bearer, new LoginCallback() {
                    @Override
                    public void onLoginSuccess() {
                        // The last step takes the stored roll records.
                        ApiSendAndRetry("RotoliEtichette", guid, RotoliInvioFinale, InizioFine, "");

                        Toast.makeText(DettaglioOrdineActivity2Test.this, "Testate chiusure inviate inviate con successo", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onLoginFailed(String error) {
                        // Mostra errore e RIPROVA
                        new AlertDialog.Builder(DettaglioOrdineActivity2Test.this)
                                .setTitle("Errore")
                                .setMessage("Errore invio Testate chiusure\n\n" + error)
                                .setPositiveButton("RIPROVA", (dialog, which) -> {
                                    // Richiama di nuovo l’invio
                                    ApiSendAndRetry("TestateChiusure", guid, ValComponenti, InizioFine, "");
                                })
                                .setNegativeButton("ANNULLA", null)
                                .show();
                    }
                });
                break;
            case "RotoliEtichette":
                ApiHelper.sendRotoliEtichette(guid, ValComponenti, "1.0", idDitta, idSede, codiceTerminale, connetti.RemoteUrl, connetti.Bearer, new LoginCallback() {
                    @Override
                    public void onLoginSuccess() {

                        Toast.makeText(DettaglioOrdineActivity2Test.this, "Rotoli etichette inviati con successo", Toast.LENGTH_SHORT).show();
                        loaderOverlay.setVisibility(View.GONE);
                        // Manual sending only closes the overlay and stays here.
                        if ("Manuale".equals(InizioFine)) {
                            overlay_saldocommessa.setVisibility(View.GONE);
                            return; // non andare ad altre attività
                        }
                        // Automatic closing returns to the orders list, CLEAR_TOP removing screens
                        // above it.
                        Intent intent = new Intent(DettaglioOrdineActivity2Test.this, OrdiniActivityTest.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }

                    @Override
                    public void onLoginFailed(String error) {
                        // Mostra errore e RIPROVA
                        new AlertDialog.Builder(DettaglioOrdineActivity2Test.this)
                                .setTitle("Errore")
                                .setMessage("Errore invio Rotoli etichette\n\n" + error)
                                .setPositiveButton("RIPROVA", (dialog, which) -> {
                                    // Richiama di nuovo l’invio
                                    ApiSendAndRetry("RotoliEtichette", guid, ValComponenti, InizioFine, "");
                                })
                                .setNegativeButton("ANNULLA", null)
                                .show();
                    }
                });
                break;
            case "Versamento":
                // End time of a closing deposit, taken when the deposit is sent.
                String DataOra = DateTimeHelper.getCurrentIsoDateTime(false);
                ApiHelper.sendVersamento(guid, ValComponenti, "1.0", idDitta, idSede, codiceTerminale, connetti.RemoteUrl, connetti.Bearer, new LoginCallback() {
                    @Override
                    public void onLoginSuccess() {

                        if(VersamentoSaldo)
                        {
                            // The flag is 1 here; the FaseMacchina "Fine" that follows keeps it at 1
                            // while VersamentoSaldo is set. Everything else passed is the same.
                            connetti.SaldoLavorazione(idDitta,idSede,IdTpDc,IdTpDcBase,AnnoEsercizio, NOrdine, NCommessa, RefTipoArticolo, RefIdArticolo, DataOra,1, RefProd);

                            SimpleDateFormat sdfdSend = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                            SimpleDateFormat sdfSend = new SimpleDateFormat("HH:mm", Locale.getDefault());

                            String currentDate = sdfdSend.format(new Date());
                            String currentTime = sdfSend.format(new Date());
                            // End of the phase at the current minute with seconds :00; this leads
                            // to the closing chain.
                            SendFase("Fine", currentDate + "T" + currentTime + ":00", 0);

                            Toast.makeText(DettaglioOrdineActivity2Test.this, "Componenti inviati con successo", Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            Toast.makeText(DettaglioOrdineActivity2Test.this, "Componenti inviati con successo", Toast.LENGTH_SHORT).show();
                            // Aggiorno la lista
                            Intent intent = getIntent();
                            // Plain deposit: the screen restarts so done quantities are reloaded.
                            finish(); // chiudi l'Activity corrente
                            startActivity(intent); // riavvia la stessa
                        }


                    }

                    @Override
                    public void onLoginFailed(String error) {
                        // Mostra errore e RIPROVA
                        new AlertDialog.Builder(DettaglioOrdineActivity2Test.this)
                                .setTitle("Errore")
                                .setMessage("Errore invio componenti\n\n" + error)
                                .setPositiveButton("RIPROVA", (dialog, which) -> {
                                    // Richiama di nuovo l’invio

                                    ApiSendAndRetry("Versamento", guid, ValComponenti, "", "");
                                })
                                .setNegativeButton("ANNULLA", null)
                                .show();
                    }
                });
                break;
            case "FaseMacchina":

                ApiHelper.sendFaseMacchina(guid, ValComponenti, "1.0", idDitta, idSede, codiceTerminale, connetti.RemoteUrl, connetti.Bearer, new LoginCallback() {
                    @Override
                    public void onLoginSuccess() {
                        // Fine closes with the end time and closing flag; Inizio makes the new
                        // guid current, default and spinner filter.
                        if(InizioFine.equals("Fine")) {
                            connetti.SaldoLavorazione(idDitta, idSede, IdTpDc, IdTpDcBase, AnnoEsercizio, NOrdine, NCommessa, RefTipoArticolo, RefIdArticolo, finalDataOra, VersamentoSaldo ? 1 : 0, RefProd);
                        }
                        else
                        {
                            SetGuid(guid,finalDataOra);
                            SetGuidDefault(guid,finalDataOra);
                            SetGuidFiltroFase(guid);
                            connetti.SaldoLavorazione(idDitta, idSede, IdTpDc, IdTpDcBase, AnnoEsercizio, NOrdine, NCommessa, RefTipoArticolo, RefIdArticolo, "", 0, RefProd);
                        }

                        Toast.makeText(DettaglioOrdineActivity2Test.this, "Fase macchina inviata con successo", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onLoginFailed(String error) {
                        // Mostra errore e RIPROVA
                        new AlertDialog.Builder(DettaglioOrdineActivity2Test.this)
                                .setTitle("Errore")
                                .setMessage("Errore invio fase macchina\n\n" + error)
                                .setPositiveButton("RIPROVA", (dialog, which) -> {
                                    // Richiama di nuovo l’invio
                                    ApiSendAndRetry("FaseMacchina", guid, ValComponenti, InizioFine, finalDataOra);
                                })
                                .setNegativeButton("ANNULLA", null)
                                .show();
                    }
                });
                break;
            case "FaseOperatore":

                ApiHelper.sendFaseOperatore(guid, ValComponenti, "1.0", idDitta, idSede, codiceTerminale, connetti.RemoteUrl, connetti.Bearer, new LoginCallback() {
                    @Override
                    public void onLoginSuccess() {

                        Toast.makeText(DettaglioOrdineActivity2Test.this, "Fasi operatore inviate con successo", Toast.LENGTH_SHORT).show();

                        // Sends from SendFase always carry a time, so the phase table is
                        // refreshed.
                        if (!finalDataOra.equals("")) {
                            mostraTabella(TipoTabella.LAVORAZIONI);
                        }
                    }

                    @Override
                    public void onLoginFailed(String error) {
                        // Mostra errore e RIPROVA
                        new AlertDialog.Builder(DettaglioOrdineActivity2Test.this)
                                .setTitle("Errore")
                                .setMessage("Errore invio fase operatore\n\n" + error)
                                .setPositiveButton("RIPROVA", (dialog, which) -> {
                                    // Richiama di nuovo l’invio
                                    ApiSendAndRetry("FaseOperatore", guid, ValComponenti, InizioFine, finalDataOra);
                                })
                                .setNegativeButton("ANNULLA", null)
                                .show();
                    }
                });
                break;
            case "ControlliQualita":
            {
                ApiHelper.sendControlliQualita(guid, ValComponenti, "1.0", idDitta, idSede, codiceTerminale, connetti.RemoteUrl, connetti.Bearer, new LoginCallback() {
                    @Override
                    public void onLoginSuccess() {

                        Toast.makeText(DettaglioOrdineActivity2Test.this, "Controlli Qualità inviati con successo", Toast.LENGTH_SHORT).show();

                        // The overlay closes and the table is shown two seconds after success,
                        // leaving the toast visible.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                fermaSuonoControlli();
                                overlayControlliQualita.setVisibility(View.GONE);
                                mostraTabella(TipoTabella.CONTROLLI);
                            }
                        }, 2000);
                    }

                    @Override
                    public void onLoginFailed(String error) {
                        // Mostra errore e RIPROVA
                        new AlertDialog.Builder(DettaglioOrdineActivity2Test.this)
                                .setTitle("Errore")
                                .setMessage("Errore invio Controlli Qualità\n\n" + error)
                                .setPositiveButton("RIPROVA", (dialog, which) -> {
                                    // Richiama di nuovo l’invio
                                    ApiSendAndRetry("ControlliQualita", guid, ValComponenti, "", "");
                                })
                                .setNegativeButton("ANNULLA", null)
                                .show();
                    }
                });
            }
        }
    }

    /**
     * false shows the loader and disables the tab buttons, true hides it and enables them;
     * isLoading follows, so menu and back wait.
     */
    private void GestisciLoader(boolean Nascondi) {

        isLoading = !Nascondi;
        Log.d(TAG, "isLoading " + isLoading);

        if (!Nascondi) {
            // Disabilita tutti i pulsanti
            setViewGroupEnabled(BtnContainer, false);
            loaderOverlay.setVisibility(View.VISIBLE);
        } else {
            // Riabilita tutti i pulsanti
            setViewGroupEnabled(BtnContainer, true);
            loaderOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Enables or disables a group and all its descendants.
     */
    private void setViewGroupEnabled(ViewGroup viewGroup, boolean enabled) {
        viewGroup.setEnabled(enabled);
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            child.setEnabled(enabled);
            if (child instanceof ViewGroup) {
                setViewGroupEnabled((ViewGroup) child, enabled);
            }
        }
    }

    /**
     * Orders phases: those without an end first, then by data + inizio descending, equal starts by
     * end descending. A parse failure on either side makes the pair equal. E.g. an open phase
     * comes before a closed one however old, and a closed phase starting at 10:00 before one
     * starting at 08:00 on the same day.
     */
    public static JSONArray sortJSONArray(JSONArray jsonArray) {
        // Convert JSONArray into List<JSONObject>
        List<JSONObject> jsonList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            jsonList.add(jsonArray.optJSONObject(i));
        }

        // data + "T" + inizio must read as yyyy-MM-dd'T'HH:mm:ss.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

        jsonList.sort((o1, o2) -> {
            try {
                String fine1 = o1.optString("fine", "");
                String fine2 = o2.optString("fine", "");

                boolean inCorso1 = fine1.isEmpty() || fine1.equals("null") || fine1 == null;
                boolean inCorso2 = fine2.isEmpty() || fine2.equals("null") || fine2 == null;

                // Il più recente tra quelli in corso in testa
                if (inCorso1 && !inCorso2) return -1;
                if (!inCorso1 && inCorso2) return 1;

                // Altrimenti ordina per inizio discendente
                String data1 = o1.getString("data") + "T" + o1.getString("inizio");
                String data2 = o2.getString("data") + "T" + o2.getString("inizio");
                Date datetime1 = sdf.parse(data1);
                Date datetime2 = sdf.parse(data2);
                if (datetime1 == null || datetime2 == null) return 0;

                int result = datetime2.compareTo(datetime1);
                if (result == 0) {
                    Date end1 = sdf.parse(o1.getString("data") + "T" + fine1);
                    Date end2 = sdf.parse(o2.getString("data") + "T" + fine2);
                    if (end1 != null && end2 != null) return end2.compareTo(end1);
                }
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        });

        // Rebuild JSONArray
        JSONArray sortedArray = new JSONArray();
        for (JSONObject obj : jsonList) {
            sortedArray.put(obj);
        }

        return sortedArray;
    }

    /**
     * A missing key gives "".
     */
    private String getStringFromPreferences(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(settings.PrefsContainer, Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, "");
    }

    /**
     * A missing key gives false.
     */
    private boolean getBooleanFromPreferences(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(settings.PrefsContainer, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key, false);
    }

    //Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_dettaglio, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // No navigation while loading; otherwise the quality timer stops before any item is
        // handled.
        if (isLoading) {
            Toast.makeText(this, "Caricamento in corso ... Riprovare", Toast.LENGTH_LONG).show();
            return false;
        }
        handler2.removeCallbacks(overlayRunnable);

        // Up goes to DettaglioOrdineActivityTest with the order extras; CLEAR_TOP removes screens
        // above it.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, DettaglioOrdineActivityTest.class);
            intent.putExtra("barcode", Barcode);
            intent.putExtra("ncommessa", NCommessa);
            intent.putExtra("nordine", NOrdine);
            intent.putExtra("cliente", Cliente);
            intent.putExtra("codcliente", CodiceCliente);
            intent.putExtra("cntcmsa", CntCmsa);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.dittasede) {
           // Choose company and site again.
           Intent intent = new Intent(this, SelezioneDittaSedeActivityTest.class);
           intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
           startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.commesse) {
            // Back to the orders list.
            Intent intent = new Intent(this, OrdiniActivityTest.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.logout) {
            // Vai alla schermata di selezione ditta/sede passando i dati aggiuntivi
            Intent intent = new Intent(this, SelezioneDittaSedeActivityTest.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Logout flag read by the selection screen.
            intent.putExtra("Logout", true);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back waits while loading; otherwise the default back runs, the timer stops and the order
        // screen opens with the order extras.
        if (isLoading) {
            Toast.makeText(this, "Caricamento in corso ... Riprovare", Toast.LENGTH_LONG).show();
        } else {
            super.onBackPressed();
            handler2.removeCallbacks(overlayRunnable);

            Intent intent = new Intent(this, DettaglioOrdineActivityTest.class);
            intent.putExtra("barcode", Barcode);
            intent.putExtra("ncommessa", NCommessa);
            intent.putExtra("nordine", NOrdine);
            intent.putExtra("cliente", Cliente);
            intent.putExtra("codcliente", CodiceCliente);
            intent.putExtra("cntcmsa", CntCmsa);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }
}
