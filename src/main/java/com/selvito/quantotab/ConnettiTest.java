/*
 * Acts as the app's single client for its REST back end, its locally cached data and its shared UI
 * helpers. A caller sets context, callback, credentials and identifiers, picks an operation with
 * setTipo, then calls chiamata, which builds the URL and body and hands them to postRequest.
 * postRequest sends the request asynchronously with OkHttp. Its response handler runs on a
 * background thread and routes each body through getValori into a setLst… setter. Those setters
 * store the data in static JSONArray fields, rewrite the matching SQLite table through
 * InserisciDati, and post onSuccess to the main thread, depending on the simple class name of
 * context. The remaining helpers format values, read and write SharedPreferences, query the local
 * phase tables and show at most one alert dialog at a time.
 */
package com.selvito.quantotab;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnettiTest {

    /**
     * Static so that the static helpers below, such as isDateTime, log under the same tag as the
     * instance methods.
     */
    static String TAG = "WND";
    /**
     * Every request body is created with this type. Only the POST requests (Bearer and GetUser)
     * actually attach the body.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Selects the branch that chiamata takes. Because it defaults to "Bearer", calling chiamata
     * without setTipo requests a token. The chained calls in onResponse overwrite it with the next
     * operation.
     */
    String Tipo = "Bearer";
    /**
     * In-memory copy of the token. setBearer also saves it under the "Bearer" preference, and
     * postRequest reads the Authorization value from that preference, not from this field.
     */
    String Bearer = "";
    /**
     * Base address for most data endpoints, assigned only by setRemoteUrl after it parses as an
     * HttpUrl. While it is empty, a RemoteUrl-based URL such as "/api/v1.0/Ruoli" contains no
     * "http", so chiamata reports a failure instead of sending.
     */
    String RemoteUrl = "";
    String Username = "";
    /**
     * Appended to Username as "Username@Cliente" only in the token request body. GetUser sends
     * Username alone.
     */
    String Cliente = "";
    String Password = "";
    /**
     * Ditta, Sede and Terminale are concatenated into URL paths as they are. Among path values,
     * only Barcode and NomeFile go through Uri.encode.
     */
    String Ditta = "";
    String Sede = "";
    String Terminale = "";
    String Barcode = "";
    String NomeFile = "";
    /**
     * DbOk and CapCanOk are written by the CheckDatabase and GetDatabase responses and read back
     * through getDbOk and getCapCanOk.
     */
    Boolean DbOk = false;
    Boolean CapCanOk = false;
    String CapCan = "";
    Boolean CapCanErrore = false;
    /**
     * Only stored and returned through setSequenza and getSequenza.
     */
    String Sequenza = "";

    /**
     * The order identifiers from IdTpDc to NCommessa are set together by SetValCommessa and make
     * up the GetFasiIniziali path. If they were never set, the ints appear as 0 and the strings as
     * "null".
     */
    private int IdTpDc;
    private int IdTpDcBase;
    private String AnnoEsercizio;
    private int NOrdine;
    private String NCommessa;
    /**
     * Last segment of the GetFasiOperatore path.
     */
    private String IdMacchina;
    /**
     * GetAllegati puts both container ids in its path. GetAllegato picks one of them according to
     * TabellaAllegato.
     */
    private String IdContainer;
    private String IdContainerCommessa;
    /**
     * Last segment of the GetControlliQualitaMacchina path.
     */
    private String GuidMacchina;
    /**
     * Last segment of the GetIstruzioniRiga path.
     */
    private int RigaProd;
    /**
     * Must be non-null before a GetAllegato request, because chiamata calls equals on it. The
     * value "Commesse" selects IdContainerCommessa; any other value selects IdContainer.
     */
    private String TabellaAllegato;

    /**
     * TipoTimbrata, LatIn, LonIn, Cantiere and Risorsa are set by setValTimbrata.
     * alertBuilderAction passes them back unchanged when the user confirms a forced resend.
     */
    String TipoTimbrata = "Entrata";
    double LatIn = 0.0;
    double LonIn = 0.0;
    /**
     * When it is not empty, a successful updateData clears CampoLettura. A forced resend sets it
     * to "", so the field is left as it is on that second answer.
     */
    public String DataOra = "";
    String Cantiere = "";
    String Risorsa = "";
    /**
     * Set to 1 when the user confirms forcing and back to 0 when updateData answers with a code
     * containing "OK|OK".
     */
    int Forzato = 0;
    boolean Realtime = true;
    boolean Promoted = false;
    String Trasferta = "";
    String TrasfertaCod = "";
    String TrasfertaData = "";
    String TrasfertaOraIn = "";
    String TrasfertaOraOut = "";
    /**
     * OraIn and OraOut start at "00:00" and are replaced by setValTrasferta.
     */
    String OraIn = "00:00";
    String OraOut = "00:00";

    /**
     * Guard shared by alertBuilder and alertBuilderAction. While it is true, new messages are
     * dropped rather than queued. It goes back to false when the dialog is dismissed or its
     * buttons are pressed.
     */
    boolean isAlert = false;
    /**
     * Raw bytes of the last attachment downloaded by GetAllegato. It stays null until the first
     * download.
     */
    byte[] FileContent;
    /**
     * Must be set with setContext before any request. The setters use it for preferences, the
     * database, dialogs, and the simple-class-name checks that decide which onSuccess callbacks
     * fire.
     */
    Context context;
    /**
     * Cleared after a successful updateData when DataOra is non-empty, so it must be set before
     * such a request.
     */
    EditText CampoLettura;
    Dialog DialogTimbra;
    /**
     * All of these lists are static, so they are shared by every instance of the class and each
     * response replaces the previous one for the whole app. The getters return null until the
     * first response arrives.
     */
    static JSONArray lstCapCan;
    static JSONArray lstAnaCan;
    static JSONArray lstAnaRis;
    static JSONArray lstRisCan;
    static JSONArray lstDefTra;
    static JSONArray lstTimbraSng;
    static JSONArray lstSpeVar;
    static JSONArray LstRuoli;
    static JSONArray LstIstruzioniRiga;
    static JSONArray LstTestaOrdini;
    static JSONArray LstRigheOrdine;
    static JSONArray LstAllegati;
    static JSONArray LstControlliQualitaMacchina;
    static JSONArray LstControlliQualita;
    static JSONArray LstFasiMacchina;
    /**
     * The only list held per instance: a new instance starts without the initial phases loaded by
     * another one.
     */
    private JSONArray LstFasiIniziali;
    static JSONArray LstControlliIniziali;
    static JSONArray LstFasi;
    static JSONArray LstOperatori;
    static JSONArray LstFunzioni;
    static JSONArray LstFasiOperatore;
    /**
     * Notified after every response handled by postRequest, whatever the operation, not only after
     * a login.
     */
    private LoginCallback loginCallback;

    Boolean ModificaTrasferta = false;

    /**
     * CercaStatoFase appends a summary of each matching row here. Nothing in this class clears it,
     * so successive searches accumulate in the same builder.
     */
    StringBuilder ElencoStatoLavorazioni = new StringBuilder();

    /**
     * Stores the order identifiers used by GetFasiIniziali (and IdMacchina for GetFasiOperatore)
     * and logs each value. Call it before setTipo and chiamata for those operations.
     */
    public void SetValCommessa(
            int InputIdTpDc,
            int InputIdTpDcBase,
            String InputAnnoEsercizio,
            int InputNOrdine,
            String InputNCommessa,
            String InputIdMacchina
    ) {
        IdTpDc = InputIdTpDc;
        IdTpDcBase = InputIdTpDcBase;
        AnnoEsercizio = InputAnnoEsercizio;
        NOrdine = InputNOrdine;
        NCommessa = InputNCommessa;
        IdMacchina = InputIdMacchina;
        Log.d(TAG, "PD " + IdTpDc);
        Log.d(TAG, "PD " + IdTpDcBase);
        Log.d(TAG, "PD " + AnnoEsercizio);
        Log.d(TAG, "PD " + NOrdine);
        Log.d(TAG, "PD " + NCommessa);
        Log.d(TAG, "PD " + IdMacchina);
    }

    public void SetDittaSede(
            String InputDitta,
            String InputSede
    ) {
        Ditta = InputDitta;
        Sede = InputSede;
    }

    /**
     * The stored name is Uri-encoded into the last segment of the GetAllegato path, so names
     * containing spaces or slashes stay inside one segment.
     */
    public void SetNomeFile(
        String InputNomeFile
    ) throws UnsupportedEncodingException {
        NomeFile = InputNomeFile;
    }

    public void SetTabellaAllegato(
        String InputTabellaAllegato
    ) throws UnsupportedEncodingException {
        TabellaAllegato = InputTabellaAllegato;
    }

    /**
     * Used in the order paths and also written into the lavorazione rows that InserisciDati
     * creates for initial phases.
     */
    public void SetTerminale(
            String InputTerminale
    ) {
        Terminale = InputTerminale;
    }

    /**
     * Uri-encoded by chiamata into the GetRigheOrdine path.
     */
    public void SetBarcode(
            String InputBarcode
    ) {
        Barcode = InputBarcode;
    }

    public void SetGuidMacchina(
            String InputGuid
    ) {
        GuidMacchina = InputGuid;
    }

    public void SetRigaProd(
            int InputRigaProd
    ) {
        RigaProd = InputRigaProd;
    }

    public void SetIdContainer(
            String InputIdContainer
    ) {
        IdContainer = InputIdContainer;
    }

    public void SetIdContainerCommessa(
        String InputIdContainer
    ) {
        IdContainerCommessa = InputIdContainer;
    }

    public void setLoginCallback(LoginCallback callback) {
        this.loginCallback = callback;
    }

    /**
     * The password and username are escaped with JSONObject.quote when chiamata builds the JSON
     * body, so quotes in them do not break the body.
     */
    public void SetLoginVals(
            String InputUsername,
            String InputCliente,
            String InputPassword) {
        Username = InputUsername;
        Cliente = InputCliente;
        Password = InputPassword;
    }

    static JSONArray LstDitte;
    /**
     * Replaces the shared list and rewrites the ditte table without notifying the UI. The GetUser
     * notification is fired by setLstSedi, which onResponse runs right after this one.
     */
    public void setLstDitte(JSONArray Valore) {
        Log.d(TAG, "setLstDitte");
        LstDitte = Valore;
        InserisciDati("Ditte");
    }

    public JSONArray getLstDitte() {
        return LstDitte;
    }

    static JSONArray LstSedi;
    /**
     * Rewrites the sedi table and then fires onSuccess("GetUser") with the sedi array. The
     * DettaglioOrdineActivity2Test context is skipped because onResponse chains that context to
     * GetControlliIniziali instead.
     */
    public void setLstSedi(JSONArray Valore) {
        Log.d(TAG, "setLstSedi");
        LstSedi = Valore;
        InserisciDati("Sedi");
        if (!context.getClass().getSimpleName().contains("DettaglioOrdineActivity2Test")) {
            // Setters run on the OkHttp callback thread, so the callback is posted to the main
            // Looper to let the UI react to it.
            new Handler(Looper.getMainLooper()).post(() -> {
                callback.onSuccess("GetUser", Valore);
            });
        }
    }

    public JSONArray getLstSedi() {
        return LstSedi;
    }

    static JSONArray LstTerminali;
    /**
     * Persists the terminals. Only a SelezioneDittaSedeActivityTest context receives
     * onSuccess("GetTerminali").
     */
    public void setLstTerminali(JSONArray Valore) {
        Log.d(TAG, "setLstTerminali");
        LstTerminali = Valore;
        //Inserisco su db
        InserisciDati("Terminali");
        if (context.getClass().getSimpleName().contains("SelezioneDittaSedeActivityTest")) {
            new Handler(Looper.getMainLooper()).post(() -> {
                callback.onSuccess("GetTerminali", Valore);
            });
        }
    }

    public JSONArray getTerminali() {
        return LstTerminali;
    }

    /**
     * Functions are kept in memory only, with no table write, and are notified only to
     * SelezioneDittaSedeActivityTest.
     */
    public void setLstFunzioni(JSONArray Valore) {
        Log.d(TAG, "LstFunzioni " + Valore);
        LstFunzioni = Valore;
        if (context.getClass().getSimpleName().contains("SelezioneDittaSedeActivityTest")) {
            new Handler(Looper.getMainLooper()).post(() -> {
                callback.onSuccess("GetFunzioni", Valore);
            });
        }
    }

    public JSONArray getLstFunzioni() {
        return LstFunzioni;
    }

    /**
     * Persists operators. LoginActivity and DettaglioOrdineActivity2Test are not notified; for the
     * latter, onResponse chains straight to GetFasi.
     */
    public void setLstOperatori(JSONArray Valore) {
        LstOperatori = Valore;
        //Inserisco su db
        InserisciDati("Operatori");
        if (!context.getClass().getSimpleName().contains("LoginActivity") && !context.getClass().getSimpleName().contains("DettaglioOrdineActivity2Test")) {
            new Handler(Looper.getMainLooper()).post(() -> {
                callback.onSuccess("GetOperatori", Valore);
            });
        }
    }

    public JSONArray getLstOperatori() {
        return LstOperatori;
    }

    /**
     * Only stored: no table write and no callback.
     */
    public void setLstRuoli(JSONArray Valore) {
        LstRuoli = Valore;
    }

    /**
     * Same pattern as setLstOperatori: persist to testate_ordini, then notify every context except
     * LoginActivity and DettaglioOrdineActivity2Test.
     */
    public void setLstTestaOrdini(JSONArray Valore) {
        LstTestaOrdini = Valore;
        //Inserisco su db
        InserisciDati("TestaOrdini");
        if (!context.getClass().getSimpleName().contains("LoginActivity") && !context.getClass().getSimpleName().contains("DettaglioOrdineActivity2Test")) {
            new Handler(Looper.getMainLooper()).post(() -> {
                callback.onSuccess("GetTestaOrdini", Valore);
            });
        }
    }

    public JSONArray getLstTestaOrdini() {
        return LstTestaOrdini;
    }

    public void setLstRigheOrdine(JSONArray Valore) {
        LstRigheOrdine = Valore;
        //Inserisco su db
        InserisciDati("RigheOrdine");
        if (!context.getClass().getSimpleName().contains("LoginActivity") && !context.getClass().getSimpleName().contains("DettaglioOrdineActivity2Test")) {
            new Handler(Looper.getMainLooper()).post(() -> {
                callback.onSuccess("GetRigheOrdine", Valore);
            });
        }
    }

    public JSONArray getLstRigheOrdine() {
        return LstRigheOrdine;
    }

    /**
     * Not persisted. Notified to any context, as long as a callback has been set.
     */
    public void setLstIstruzioniRiga(JSONArray Valore) {
        LstIstruzioniRiga = Valore;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                callback.onSuccess("GetIstruzioniRiga", Valore);
            });
        }
    }

    public JSONArray getLstIstruzioniRiga() {
        return LstIstruzioniRiga;
    }

    public void setLstAllegati(JSONArray Valore) {
        LstAllegati = Valore;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                callback.onSuccess("GetAllegati", Valore);
            });
        }
    }

    public JSONArray getLstAllegati() {
        return LstAllegati;
    }

    /**
     * The callback receives an empty array. The listener has to fetch the bytes through
     * getFileContent.
     */
    public void setFileContent(byte[] Valore) {
        FileContent = Valore;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                callback.onSuccess("GetAllegato", new JSONArray());
            });
        }
    }

    public byte[] getFileContent() {
        return FileContent;
    }

    /**
     * Persists to ctrl_iniziali. In the DettaglioOrdineActivity2Test context, onResponse follows
     * this with GetControlliQualita instead of a notification.
     */
    public void setLstControlliIniziali(JSONArray Valore) {
        LstControlliIniziali = Valore;
        //Inserisco su db
        InserisciDati("CtrlIniziali");
        if (!context.getClass().getSimpleName().contains("LoginActivity") && !context.getClass().getSimpleName().contains("DettaglioOrdineActivity2Test")) {
            new Handler(Looper.getMainLooper()).post(() -> {
                callback.onSuccess("GetControlliIniziali", Valore);
            });
        }
    }

    public JSONArray getLstControlliIniziali() {
        return LstControlliIniziali;
    }

    public void setLstControlliQualita(JSONArray Valore) {
        LstControlliQualita = Valore;
        //Inserisco su db
        InserisciDati("CtrlQualita");
        if (!context.getClass().getSimpleName().contains("LoginActivity") && !context.getClass().getSimpleName().contains("DettaglioOrdineActivity2Test")) {
            new Handler(Looper.getMainLooper()).post(() -> {
                callback.onSuccess("GetControlliQualita", Valore);
            });
        }
    }

    public JSONArray getLstControlliQualita() {
        return LstControlliQualita;
    }

    /**
     * Not persisted. The notification is guarded only by the null check on callback.
     */
    public void setLstControlliQualitaMacchina(JSONArray Valore) {
        LstControlliQualitaMacchina = Valore;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                callback.onSuccess("GetControlliQualitaMacchina", Valore);
            });
        }
    }

    public JSONArray getLstControlliQualitaMacchina() {
        return LstControlliQualitaMacchina;
    }

    /**
     * Persisting these also pre-inserts one lavorazione row per initial phase (see InserisciDati).
     * The callback is null-checked rather than filtered by context.
     */
    public void setLstFasiIniziali(JSONArray Valore) {
        LstFasiIniziali = Valore;
        //Inserisco su db
        InserisciDati("FasiIniziali");
        if(callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                callback.onSuccess("GetFasiIniziali", Valore);
            });
        }
    }

    public JSONArray getLstFasiIniziali() {
        return LstFasiIniziali;
    }

    /**
     * Rewrites testate_fasi, which GetIdFase does not read: GetIdFase scans the in-memory list.
     */
    public void setLstFasi(JSONArray Valore) {
        LstFasi = Valore;
        //Inserisco su db
        InserisciDati("Fasi");
        if (!context.getClass().getSimpleName().contains("LoginActivity") && !context.getClass().getSimpleName().contains("DettaglioOrdineActivity2Test")) {
            new Handler(Looper.getMainLooper()).post(() -> {
                callback.onSuccess("GetFasi", Valore);
            });
        }
    }

    public JSONArray getLstFasi() {
        return LstFasi;
    }

    /**
     * Unlike most setters, this one also notifies DettaglioOrdineActivity2Test; only LoginActivity
     * is excluded.
     */
    public void setLstFasiMacchina(JSONArray Valore) {
        Log.d(TAG, "setLstFasiMacchina");
        LstFasiMacchina = Valore;
        //Inserisco su db
        InserisciDati("FasiMacchina");
        if (!context.getClass().getSimpleName().contains("LoginActivity")) {
            new Handler(Looper.getMainLooper()).post(() -> {
                callback.onSuccess("GetFasiMacchina", Valore);
            });
        }
    }

    public JSONArray getLstFasiMacchina() {
        return LstFasiMacchina;
    }

    /**
     * Notification rule matches setLstFasiMacchina. The table write removes only the rows of the
     * first element's machine.
     */
    public void setLstFasiOperatore(JSONArray Valore) {
        LstFasiOperatore = Valore;
        //Inserisco su db
        InserisciDati("FasiOperatore");
        if (!context.getClass().getSimpleName().contains("LoginActivity")) {
            new Handler(Looper.getMainLooper()).post(() -> {
                callback.onSuccess("GetFasiOperatore", Valore);
            });
        }
    }

    public JSONArray getLstFasiOperatore() {
        return LstFasiOperatore;
    }

    public void setTipo(String Valore) {
        Tipo = Valore;
    }

    /**
     * Saves the token to preferences first, because postRequest reads it from there. avvio is true
     * only on the token-request path; GetUser passes false, so refreshing the token there fires no
     * "Bearer" callback.
     */
    public void setBearer(String Valore, boolean avvio) {
        Bearer = Valore;
        saveStringToPreferences(context, "Bearer", Bearer);
        if (avvio) {
            if (!context.getClass().getSimpleName().contains("LoginActivity") && !context.getClass().getSimpleName().contains("DettaglioOrdineActivity2Test")) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    callback.onSuccess("Bearer", new JSONArray());
                });
            }
        }
    }

    /**
     * Trims and validates the address before storing it. Example: a configuration body without
     * "RemoteUrl" makes getResponseVal return "KO", HttpUrl.parse("KO") is null, a
     * GetConfiguration failure is posted, and the previous RemoteUrl stays.
     */
    public void setRemoteUrl(String Valore) {
        HttpUrl indirizzo = Valore == null ? null : HttpUrl.parse(Valore.trim());
        if (indirizzo == null) {
            if (callback != null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    callback.onFailure("GetConfiguration", "Indirizzo del servizio non valido nella configurazione");
                });
            }
            return;
        }
        // Only a parseable address reaches here. It is saved under the "RemoteUrl" preference as
        // well as in the field.
        RemoteUrl = Valore.trim();
        saveStringToPreferences(context, "RemoteUrl", RemoteUrl);
        if (!context.getClass().getSimpleName().contains("LoginActivity") && !context.getClass().getSimpleName().contains("DettaglioOrdineActivity2Test")) {
            new Handler(Looper.getMainLooper()).post(() -> {
                callback.onSuccess("GetConfiguration", new JSONArray());
            });
        }
    }

    public void setDbOk(boolean Valore) { DbOk = Valore; }
    public void setCapCanOk(boolean Valore) { CapCanOk = Valore; }
    public void setCapCan(String Valore) { CapCan = Valore; }
    public void setContext(Context Valore) { context = Valore; }
    public void setSequenza(String Valore) { Sequenza = Valore; }
    public String getSequenza() { return Sequenza; }
    public void setTrasfertaCod( String Valore ) { TrasfertaCod = Valore; }
    public void setTrasfertaData( String Valore ) { TrasfertaData = Valore; }
    public void setTrasfertaOraIn( String Valore ) { TrasfertaOraIn = Valore; }
    public void setTrasfertaOraOut( String Valore ) { TrasfertaOraOut = Valore; }
    public void setlstAnaCan(JSONArray Valore) {lstAnaCan = Valore;}
    public void setlstAnaRis(JSONArray Valore) {lstAnaRis = Valore;}
    public void setlstRisCan(JSONArray Valore) {lstRisCan = Valore;}
    public void setlstDefTra(JSONArray Valore) {lstDefTra = Valore;}
    public void setlstCapCan(JSONArray Valore) {lstCapCan = Valore;}
    public void setlstTimbraSng(JSONArray Valore) {lstTimbraSng = Valore;}
    public void setlstSpeVar(JSONArray Valore) {lstSpeVar = Valore;}
    public void setCampoLettura(EditText Valore) {CampoLettura = Valore;}
    public void setDialogTimbra(Dialog Valore) {DialogTimbra = Valore;}
    public void setModificaTrasferta(boolean Valore ) {ModificaTrasferta = Valore;}
    /**
     * Sets every field that alertBuilderAction reuses for a forced resend. Passing an empty
     * ValDataOra stops a successful updateData from clearing CampoLettura.
     */
    public void setValTimbrata( String ValTipoTimbrata,
                                String ValCantiere,
                                String ValRisorsa,
                                Double ValLat,
                                Double ValLng,
                                String ValDataOra) {
        TipoTimbrata = ValTipoTimbrata;
        Cantiere = ValCantiere;
        Risorsa = ValRisorsa;
        LatIn = ValLat;
        LonIn = ValLng;
        DataOra = ValDataOra;
    }
    public void SetCantiere( String Valore ) { Cantiere = Valore; }
    public void setValTrasferta( String ValTrasferta, String ValIn, String ValOut ) {
        Trasferta = ValTrasferta;
        OraIn = ValIn;
        OraOut = ValOut;
    }
    public void setValForzato( int ValForzatura ) { Forzato = ValForzatura; }
    /**
     * Reports false only when the token is exactly "". A null token still counts as present,
     * because the null check skips the comparison.
     */
    public boolean getBearer() {
        Boolean Risultato = true;
        if(Bearer!= null && Bearer.equals("")) { Risultato = false; };
        return Risultato;
    }
    /**
     * Same rule as getBearer: "" gives false, and null or any other text gives true.
     */
    public boolean getRemoteUrl() {
        Boolean Risultato = true;
        if(RemoteUrl!= null && RemoteUrl.equals("")) { Risultato = false; };
        return Risultato;
    }

    public boolean getDbOk() { return DbOk; }
    public boolean getCapCanOk() { return CapCanOk; }
    public String getCapCan() { return CapCan; }
    public boolean getCapCanErrore() { return CapCanErrore; }

    public void SetUrl(String Valore) { Url = Valore; }

    /**
     * Receives onSuccess(operation, array) and onFailure(operation, message) on the main thread.
     * Several setters and the failure branch of chiamata post to it without a null check, so it
     * has to be set before those requests.
     */
    private ConnettiCallback callback;

    public void setCallback(ConnettiCallback callback) {
        this.callback = callback;
    }
    /**
     * Overwritten at the start of every chiamata, so a value from SetUrl lasts only until the next
     * call.
     */
    String Url = "";

    /**
     * Turns the operation named in Tipo into a URL and body. Token, configuration and
     * time-tracking operations use the Settings base Url; the data operations use RemoteUrl. Only
     * Bearer and GetUser carry a body and become POSTs; postRequest sends every other operation as
     * a GET with the stored token. An unknown Tipo leaves postUrl empty and ends in onFailure.
     */
    public void chiamata() {
        String Richiesta = "";
        String postUrl = "";
        String postBody = "";
        String Autenticazione = Tipo;
        // Refreshes Url from a new Settings instance on every call, so the token and configuration
        // endpoints always use its standardUrl.
        SetUrl(new Settings().standardUrl);

        switch (Autenticazione) {
            case "Bearer": // Richiesta Token
                Richiesta = "Bearer";
                postUrl = Url + "/api/v1.0/Authentication";
                // The user is sent as "Username@Cliente": Username "u1" with Cliente "c9" is
                // posted as "u1@c9".
                postBody = "{\"Password\":" + JSONObject.quote(Password) + ",\"Username\":" + JSONObject.quote(Username + "@" + Cliente) + "}";
                break;
            case "VerifyUser": // Solo verifica autenticità utente
                Richiesta = "VerifyUser";
                postUrl = Url + "/api/v1.0/Authentication";
                postBody = "";
                break;
            case "GetConfiguration": // Richiesta URL runtime
                Richiesta = "GetConfiguration";
                // When the "devmode" preference holds any non-empty text, "?Development=true" is
                // appended to the configuration request.
                postUrl = Url + "/api/v1.0/Configuration/59D5028F-6824-4E8C-AF35-D4C5868B0204" + (!getStringFromPreferences(context, "devmode").isEmpty() ? "?Development=true" : "");
                postBody = "";
                break;
            case "GetUser": // Autenticazione utente
                Richiesta = "GetUser";
                postUrl = RemoteUrl + "/api/v1.0/Authentication";
                // Authenticates against RemoteUrl with the bare Username, so GetConfiguration must
                // have succeeded first.
                postBody = "{\"Password\":" + JSONObject.quote(Password) + ",\"Username\":" + JSONObject.quote(Username) + "}";
                break;
            case "GetTerminali": // Richiesta elenco terminali
                Richiesta = "GetTerminali";
                postUrl = RemoteUrl + "/api/v1.0/DittaSede/terminali/" + Ditta + "/" + Sede;
                postBody = "";
                break;
            case "GetFunzioni": // Richiesta elenco funzioni
                Richiesta = "GetFunzioni";
                postUrl = RemoteUrl + "/api/v1.0/DittaSede/funzioni-abilitate/" + Ditta + "/" + Sede;
                postBody = "";
                break;
            case "GetOperatori": // Richiesta elenco operatori
                Richiesta = "GetOperatori";
                postUrl = RemoteUrl + "/api/v1.0/Operatori/" + Ditta;
                postBody = "";
                break;
            case "GetRuoli": // Richiesta elenco ruoli
                Richiesta = "GetRuoli";
                postUrl = RemoteUrl + "/api/v1.0/Ruoli";
                postBody = "";
                break;
            case "GetTestaOrdini": // Richiesta elenco testa ordini
                Richiesta = "GetTestaOrdini";
                postUrl = RemoteUrl + "/api/v1.0/CarProT/" + Ditta + "/" + Sede + "/" + Terminale;
                postBody = "";
                break;
            case "GetRigheOrdine": // Richiesta elenco righe ordine
                Richiesta = "GetRigheOrdine";
                // The barcode is percent-encoded so that characters such as "/" or spaces cannot
                // change the path. Ditta, Sede and Terminale are inserted unencoded.
                postUrl = RemoteUrl + "/api/v1.0/CarProR/" + Ditta + "/" + Sede + "/" + Terminale + "/" + Uri.encode(Barcode);
                postBody = "";
                break;
            case "GetFasiIniziali": // Richiesta fasi iniziali
                Richiesta = "GetFasiIniziali";
                // Built entirely from the SetValCommessa values, so call SetValCommessa
                // beforehand.
                postUrl = RemoteUrl + "/api/v1.0/FasiIniziali/" + Ditta + "/" + Sede + "/" + IdTpDc + "/" + IdTpDcBase + "/" + AnnoEsercizio + "/" + NOrdine + "/" + NCommessa;
                postBody = "";
                break;
            // GetTestateFasi and GetFasi request the same URL, but onResponse has a case only for
            // GetFasi, so a GetTestateFasi body is not stored and only loginCallback hears about
            // it.
            case "GetTestateFasi": // Richiesta FASI
                Richiesta = "GetTestateFasi";
                postUrl = RemoteUrl + "/api/v1.0/TestateFasi/" + Ditta;
                postBody = "";
                break;
            case "GetFasi": // Richiesta FASI
                Richiesta = "GetFasi";
                postUrl = RemoteUrl + "/api/v1.0/TestateFasi/" + Ditta;
                postBody = "";
                break;
            case "GetControlliIniziali": // Richiesta Controlli iniziali
                Richiesta = "GetControlliIniziali";
                postUrl = RemoteUrl + "/api/v1.0/CtrlIniziali";
                postBody = "";
                break;
            case "GetControlliQualita": // Richiesta Controlli qualità
                Richiesta = "GetControlliQualita";
                postUrl = RemoteUrl + "/api/v1.0/CtrlQualita";
                postBody = "";
                break;
            case "GetControlliQualitaMacchina": // Richiesta Controlli qualità della macchina
                Richiesta = "GetControlliQualitaMacchina";
                postUrl = RemoteUrl + "/api/v1.0/ControlloQualita/" + GuidMacchina;
                postBody = "";
                break;
            case "GetFasiMacchina": // Richiesta le fasi macchina per ciascuna commessa
                Richiesta = "GetFasiMacchina";
                postUrl = RemoteUrl + "/api/v1.0/FasiMacchina/" + Ditta + "/" + Sede + "/" + NCommessa;
                postBody = "";
                break;
            case "GetFasiOperatore": // Richiesta le fasi operatore per ciascuna fase macchina
                Richiesta = "GetFasiOperatore";
                postUrl = RemoteUrl + "/api/v1.0/FasiOperatore/" + IdMacchina;
                postBody = "";
                break;
            case "GetIstruzioniRiga":
                Richiesta = "GetIstruzioniRiga";
                postUrl = RemoteUrl + "/api/v1.0/IstruzioniRighe/" + Ditta + "/" + Sede + "/" + RigaProd;
                postBody = "";
                break;
            case "GetAllegati":
                Richiesta = "GetAllegati";
                postUrl = RemoteUrl + "/api/v1.0/AllegatiPorduzione/" + Ditta + "/" + IdContainer + "/" + IdContainerCommessa;
                postBody = "";
                break;
            case "GetAllegato":
                Richiesta = "GetAllegato";
                // Picks the commessa container when TabellaAllegato is "Commesse" and the other
                // container otherwise. The file name is encoded as one path segment.
                postUrl = RemoteUrl + "/api/v1.0/AllegatiPorduzione/allegato/" + Ditta + "/" + TabellaAllegato + "/" + (TabellaAllegato.equals("Commesse") ? IdContainerCommessa : IdContainer) + "/" + Uri.encode(NomeFile);
                postBody = "";
                break;
            case "CheckDatabase":
                Richiesta = "CheckDatabase";
                // The time-tracking operations below go to the Settings base Url, not to
                // RemoteUrl.
                postUrl = Url + "/api/v1.0/Timbra/checkDb";
                postBody = "";
                break;
            case "GetDatabase":
                Richiesta = "GetDatabase";
                // CapCan is inserted as it is. The GetDatabase response decides CapCanOk from the
                // lstCapCan list.
                postUrl = Url + "/api/v1.0/Timbra/getDatabase/" + CapCan;
                postBody = "";
                break;
            case "updateData":
                Richiesta = "updateData";
                // updateData and updateDataTrasf differ only in the last path segment. Their
                // answers are read back as the "codice" and "messaggio" fields.
                postUrl = Url + "/api/v1.0/Timbra/updateData/TIMBRA";
                postBody = "";
                break;
            case "updateDataTrasf":
                Richiesta = "updateDataTrasf";
                postUrl = Url + "/api/v1.0/Timbra/updateData/SPEVAR";
                postBody = "";
                break;
            case "getTimbrature":
                Richiesta = "getTimbrature";
                postUrl = Url + "/api/v1.0/Timbra/getTimbrature/" + Cantiere;
                postBody = "";
                break;
        }

        // Check as to whether the required parameters are available
        if (!postUrl.isEmpty() && postUrl.contains("http")) {
            postRequest(postUrl, postBody, Richiesta);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> {
                callback.onFailure(Autenticazione, "Si è verificato un errore di connessione");
            });
        }
    }

    /**
     * Returns the field as text, or "KO" when the body is not a JSON object or lacks the key,
     * because getString throws for a missing key. Callers treat "KO" as failure; updateData checks
     * for it explicitly.
     */
    private String getResponseVal(String Response, String Variabile) {
        String Risultato = "";

        try {
            JSONObject jsonObject = new JSONObject(Response);
            Risultato = jsonObject.getString(Variabile);
        } catch (JSONException e) {
            e.printStackTrace();
            Risultato = "KO";
        }

        return Risultato;
    }

    /**
     * Parses the body according to the key, then passes the array to the matching setter, which
     * stores, persists and notifies. It returns true only when the lstCapCan branch runs with a
     * non-empty array. A JSONException is printed and the setter is skipped.
     */
    private boolean getValori(String ResponseBody, String Chiave, byte[] fileBytes) {
        boolean Risultato = false;

        try {
            JSONArray jsonArray = null;
            JSONObject jsonObject;

            switch (Chiave) {
                // An attachment body is not JSON, so no parsing happens and jsonArray stays null.
                // The second switch uses fileBytes instead.
                case "Allegato":
                    break;
                case "LstDitte":
                case "LstSedi":
                    // The GetUser response is an object holding both lists, so these two keys read
                    // a named array out of it.
                    jsonObject = new JSONObject(ResponseBody);
                    jsonArray = jsonObject.getJSONArray(Chiave);
                    break;
                default:
                    // array outside json object - directly creating JSONArray
                    Log.d(TAG, "parseJson: " + Chiave + "-" + parseJson(ResponseBody));
                    // Any other key expects a top-level array. An object, malformed text or an
                    // empty body becomes an empty array, so the setter still runs and its table is
                    // emptied. Example: "{}" gives parseJson false, then [], then the table is
                    // deleted and nothing is inserted.
                    jsonArray = parseJson(ResponseBody) ? new JSONArray(ResponseBody) : new JSONArray();
                    break;
            }

            switch (Chiave) {
                case "LstDitte":
                    setLstDitte(jsonArray);
                    break;
                case "LstSedi":
                    setLstSedi(jsonArray);
                    break;
                case "Terminali":
                    setLstTerminali(jsonArray);
                    break;
                case "Funzioni":
                    setLstFunzioni(jsonArray);
                    break;
                case "Operatori":
                    setLstOperatori(jsonArray);
                    break;
                case "Ruoli":
                    setLstRuoli(jsonArray);
                    break;
                case "TestaOrdini":
                    setLstTestaOrdini(jsonArray);
                    break;
                case "RigheOrdine":
                    setLstRigheOrdine(jsonArray);
                    break;
                case "IstruzioniRiga":
                    setLstIstruzioniRiga(jsonArray);
                    break;
                case "Allegati":
                    setLstAllegati(jsonArray);
                    break;
                case "Allegato":
                    setFileContent(fileBytes);
                    break;
                case "ControlliIniziali":
                    setLstControlliIniziali(jsonArray);
                    break;
                case "ControlliQualita":
                    setLstControlliQualita(jsonArray);
                    break;
                case "ControlliQualitaMacchina":
                    setLstControlliQualitaMacchina(jsonArray);
                    break;
                case "FasiIniziali":
                    setLstFasiIniziali(jsonArray);
                    break;
                case "Fasi":
                    setLstFasi(jsonArray);
                    break;
                case "FasiMacchina":
                    setLstFasiMacchina(jsonArray);
                    break;
                case "FasiOperatore":
                    setLstFasiOperatore(jsonArray);
                    break;
                // The cases from lstAnaCan down to lstCapCan have no break, so each of these keys
                // also runs every setter below it through setlstCapCan, and all of them end at the
                // length check.
                case "lstAnaCan":
                    setlstAnaCan(jsonArray);
                case "lstAnaRis":
                    setlstAnaRis(jsonArray);
                case "lstRisCan":
                    setlstRisCan(jsonArray);
                case "lstDefTra":
                    setlstDefTra(jsonArray);
                case "lstCapCan":
                    setlstCapCan(jsonArray);
                    // true when the array has at least one element. An empty array gives false,
                    // which GetDatabase turns into CapCanOk false.
                    Risultato = jsonArray.length() > 0 ? true : false;
                    break;
                case "lstTimbraSng":
                    setlstTimbraSng(jsonArray);
                    break;
                case "lstSpeVar":
                    setlstSpeVar(jsonArray);
                    break;

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return Risultato;
    }

    /**
     * Returns true only when the trimmed text starts with "[" and parses as an array. Text
     * starting with "{" is parsed but still yields false, and a parse error also yields false.
     */
    private boolean parseJson(String jsonString) {
        boolean Risultato = false;
        try {
            jsonString = jsonString.trim(); // removing whitespace characters

            if (jsonString.startsWith("[")) {
                JSONArray jsonArray = new JSONArray(jsonString);
                Risultato = true;
            } else if (jsonString.startsWith("{")) {
                JSONObject jsonObject = new JSONObject(jsonString);
            }
        } catch (JSONException e) {
        }
        return Risultato;
    }

    /**
     * Overwrites response.txt in the app's internal files directory on each call. The text is
     * written with the platform default charset, and write errors are only printed.
     */
    public void saveJsonToFile(String jsonResponse) {
        File documentsDir = context.getFilesDir();
        File file = new File(documentsDir, "response.txt");

        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(jsonResponse.getBytes());
            fos.flush();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one request with a newly built client, using the system's default trust store and
     * 15-second timeouts. The answer arrives asynchronously. onResponse dispatches on the
     * operation name and may chain further chiamata calls. Both callback and loginCallback are
     * reached only through the main Looper.
     */
    void postRequest(String postUrl, String postBody, String Richiesta) {
        try {
            // Initialising with a null KeyStore loads the platform's default certificate
            // authorities. The first manager is then used as the X509TrustManager for the client.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            X509TrustManager trustManager = (X509TrustManager) tmf.getTrustManagers()[0];

            final SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, new TrustManager[]{trustManager}, new SecureRandom());

            OkHttpClient client = new OkHttpClient.Builder()
                    .sslSocketFactory(sc.getSocketFactory(), trustManager)

                    // Impongo i timeout della connessione http
                    .connectTimeout(15, TimeUnit.SECONDS)   // tempo massimo per connettersi
                    .readTimeout(15, TimeUnit.SECONDS)      // tempo massimo di lettura della risposta dal server
                    .writeTimeout(15, TimeUnit.SECONDS)     // tempo massimo per inviare la richiesta
                    .build();

            // Create the request body

            RequestBody body = RequestBody.create(JSON, postBody);
            Request request = null;

            // Bearer and GetUser are sent as JSON POSTs. Every other operation becomes a GET that
            // carries the token read from preferences.
            if(!postUrl.isEmpty()) {
                if (Richiesta.equals("Bearer") || Richiesta.equals("GetUser")) {
                    request = new Request.Builder()
                            .url(postUrl)
                            .post(body)
                            .build();
                } else {
                    request = new Request.Builder()
                            .url(postUrl)
                            .header("Authorization", "Bearer " + getStringFromPreferences(context, "Bearer"))
                            .get()
                            .build();
                }
            }

            // Log Request information
            Log.w(TAG, "Request URL: " + request.url());
            // The method and header names are logged without header values.
            Log.w(TAG, "Method: " + request.method());
            Log.w(TAG, "Headers: " + request.headers().names());
            // Only the size in bytes of the body is logged, not its content, so the credentials in
            // the login bodies do not reach the log. GET requests have no body, so this block runs
            // only for POSTs.
            if (request.body() != null) {
                Buffer buffer = new Buffer();
                try {
                    request.body().writeTo(buffer);
                    Log.w(TAG, "Request Body: " + buffer.size() + " byte");
                } catch (IOException e) {
                    Log.w(TAG, "Errore nella lettura del body: " + e.getMessage());
                }
            }

            if(request != null) {
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.d(TAG, "ERRORE" + e.toString());
                        if (callback != null) {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                callback.onFailure(Richiesta, "Si è verificato un errore di connessione");
                            });
                        }
                        alertBuilder(context, "Si è verificato un errore di connessione A1");
                        call.cancel();
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        String ResponseBody = "";

                        // A response body can be consumed only once, so an attachment is not read
                        // as text here. Its bytes are read in the GetAllegato case, and its logged
                        // body is therefore "".
                        if (!Richiesta.equals("GetAllegato")) {
                            ResponseBody = response.body().string();
                        }

                        boolean ok = response.isSuccessful();

                        switch (Richiesta) {
                            case "Bearer": // Reperimento bearer
                                Log.d(TAG, "Body Bearer: " + ResponseBody);
                                Log.d(TAG, "X-Token presente: " + (response.header("X-Token") != null));
                                String MyToken = response.header("X-Token");
                                // A token answer counts as successful only with a 2xx status and a
                                // non-empty X-Token header. A 200 without the header gives ok
                                // false.
                                ok = response.isSuccessful() && MyToken != null && !MyToken.isEmpty();
                                if (ok) {
                                    setBearer(MyToken, true);
                                }
                                break;
                            case "GetConfiguration": // Reperimento RemoteUrl
                                Log.d(TAG, "Body GetConfiguration: " + ResponseBody);
                                String indirizzoConfigurazione = getResponseVal(ResponseBody, "RemoteUrl");
                                // setRemoteUrl validates and stores the address. The chain
                                // continues only in DettaglioOrdineActivity2Test and only when the
                                // address parses.
                                setRemoteUrl(indirizzoConfigurazione);
                                if (HttpUrl.parse(indirizzoConfigurazione) != null
                                        && context.getClass().getSimpleName().contains("DettaglioOrdineActivity2Test")) {
                                    setTipo("GetUser");
                                    // In that context the calls run one after another:
                                    // GetConfiguration, then GetUser, then GetControlliIniziali,
                                    // then GetControlliQualita, where the chain stops.
                                    chiamata();
                                }
                                break;
                            case "GetUser": // Recupero dati utente
                                Log.d(TAG, "Body GetUser: " + ResponseBody);
                                // Stores the token from this response without firing the "Bearer"
                                // callback. Ditte must be parsed before Sedi, because setLstSedi
                                // is the one that notifies the UI.
                                setBearer(response.header("X-Token"), false);
                                getValori(ResponseBody, "LstDitte", null);
                                getValori(ResponseBody, "LstSedi", null);
                                if (context.getClass().getSimpleName().contains("DettaglioOrdineActivity2Test")) {
                                    setTipo("GetControlliIniziali");
                                    chiamata();
                                }
                                break;
                            case "GetTerminali": // Recupero terminali
                                Log.d(TAG, "Body GetTerminali: " + ResponseBody);
                                getValori(ResponseBody, "Terminali", null);
                                break;
                            case "GetFunzioni": // Recupero funzioni
                                Log.d(TAG, "Body GetFunzioni: " + ResponseBody);
                                // La risposta viene racchiusa in un array
                                getValori("[" + ResponseBody + "]", "Funzioni", null);
                                break;
                            case "GetOperatori": // Recupero operatori
                                Log.d(TAG, "Body GetOperatori: " + ResponseBody);
                                getValori(ResponseBody, "Operatori", null);
                                if (context.getClass().getSimpleName().contains("DettaglioOrdineActivity2Test")) {
                                    // In this context a successful operator load is followed
                                    // straight away by the phases request.
                                    setTipo("GetFasi");
                                    chiamata();
                                }
                                break;
                            case "GetRuoli": // Recupero ruoli
                                Log.d(TAG, "Body GetRuoli: " + ResponseBody);
                                getValori(ResponseBody, "Ruoli", null);
                                break;
                            case "GetTestaOrdini": // Recupero testa ordini
                                Log.d(TAG, "Body GetTestaOrdini: " + ResponseBody);
                                getValori(ResponseBody, "TestaOrdini", null);
                                break;
                            case "GetRigheOrdine": // Recupero righe ordine
                                Log.d(TAG, "Body GetRigheOrdine: " + ResponseBody);
                                getValori(ResponseBody, "RigheOrdine", null);
                                break;
                            case "GetControlliIniziali": // Recupero controlli iniziali
                                Log.d(TAG, "Body GetControlliIniziali: " + ResponseBody);
                                getValori(ResponseBody, "ControlliIniziali", null);
                                if (context.getClass().getSimpleName().contains("DettaglioOrdineActivity2Test")) {
                                    setTipo("GetControlliQualita");
                                    chiamata();
                                }
                                break;
                            case "GetControlliQualita": // Recupero controlli qualità
                                Log.d(TAG, "Body GetControlliQualita: " + ResponseBody);
                                getValori(ResponseBody, "ControlliQualita", null);
                                break;
                            case "GetControlliQualitaMacchina": // Recupero controlli qualità della macchina
                                Log.d(TAG, "Body GetControlliQualitaMacchina: " + ResponseBody);
                                getValori(ResponseBody, "ControlliQualitaMacchina", null);
                                break;
                            case "GetFasiIniziali": // Recupero Fasi Iniziali
                                Log.d(TAG, "Body GetFasiIniziali: " + postUrl + " - " + ResponseBody);
                                getValori(ResponseBody, "FasiIniziali", null);
                                break;
                            case "GetFasi": // Recupero Fasi
                                Log.d(TAG, "Body GetFasi: " + ResponseBody);
                                getValori(ResponseBody, "Fasi", null);
                                break;
                            case "GetIstruzioniRiga":
                                Log.d(TAG, "Body GetIstruzioniRiga: " + ResponseBody);
                                getValori(ResponseBody, "IstruzioniRiga", null);
                                break;
                            case "GetAllegati":
                                Log.d(TAG, "Body GetAllegati: " + ResponseBody);
                                getValori(ResponseBody, "Allegati", null);
                                break;
                            case "GetAllegato":
                                Log.d(TAG, "Body GetAllegato: " + ResponseBody);
                                // The bytes are read here, after the switch has skipped the text
                                // read, and passed to getValori, which stores them through
                                // setFileContent.
                                byte[] fileBytes = response.body().bytes();
                                getValori(ResponseBody, "Allegato", fileBytes);
                                break;
                            case "GetFasiMacchina": // Recupero le fasi macchina per ciascuna commessa
                                Log.d(TAG, "Body GetFasiMacchina: " + ResponseBody);
                                getValori(ResponseBody, "FasiMacchina", null);
                                break;
                            case "GetFasiOperatore": // Recupero le fasi operatore per ciascuna fase macchina
                                Log.d(TAG, "Body GetFasiOperatore: " + ResponseBody);
                                getValori(ResponseBody, "FasiOperatore", null);
                                break;
                            case "CheckDatabase":
                                // DbOk only ever changes to true here. Any other code, including
                                // "KO", leaves the previous value.
                                String codice = getResponseVal(ResponseBody, "codice");
                                if(codice.equals("OK")) {
                                    setDbOk(true);
                                }
                                break;
                            case "GetDatabase":
                                // The raw body is saved to response.txt before parsing.
                                saveJsonToFile(ResponseBody);
                                getValori(ResponseBody, "lstAnaCan", null);
                                getValori(ResponseBody, "lstAnaRis", null);
                                getValori(ResponseBody, "lstRisCan", null);
                                getValori(ResponseBody, "lstDefTra", null);
                                // The last call, for lstCapCan, decides CapCanOk. On an empty list
                                // the "not found" alert is skipped only when CapCan equals the
                                // fixed value "000000", and CapCanOk is set to false either way.
                                if(getValori(ResponseBody, "lstCapCan", null)) {
                                    setCapCanOk(true);
                                }
                                else {
                                    if(!CapCan.equals("000000")) {
                                        alertBuilder(context, "Capo cantiere non trovato");
                                    }
                                    setCapCanOk(false);
                                }
                                break;
                            case "updateData":
                                String CodiceEsito = getResponseVal(ResponseBody, "codice");
                                String MessaggioEsito = getResponseVal(ResponseBody, "messaggio");

                                // "KO" means the body or the "codice" field could not be read, and
                                // such answers end in the generic problem alert.
                                if(CodiceEsito != null && !CodiceEsito.equals("") && !CodiceEsito.equals("KO")) {
                                    if(!DataOra.equals("")) {
                                        CampoLettura.setText("");
                                    }

                                    // A code containing "NOSPE" opens an information dialog with a
                                    // single OK button (Trasferta true, Forzatura false), so
                                    // pressing it sends nothing.
                                    if(CodiceEsito.contains("NOSPE")) {
                                        alertBuilderAction(context, "Seleziona trasferta e orario", false, true);
                                    }
                                    else {
                                        // The three stand-by codes open a dialog with OK and No.
                                        // OK resends updateData with Forzato set to 1.
                                        if(CodiceEsito.contains("STBY_NOIN") || CodiceEsito.contains("STBY_NOOUT") || CodiceEsito.contains("STBY_OUTOPEN")) {
                                            alertBuilderAction(context, CodiceEsito + "\n" + MessaggioEsito + "\n\nForzare Invio?", true, false);
                                        }
                                        else {
                                            alertBuilder(context, CodiceEsito + "\n" + MessaggioEsito);

                                            // Only a code containing "OK|OK" resets Forzato. Any
                                            // other shown code leaves a previous forcing value in
                                            // place.
                                            if (CodiceEsito.contains("OK|OK"))
                                                setValForzato(0);
                                        }
                                    }
                                }
                                else {
                                    alertBuilder(context, "Si è verificato un problema");
                                }
                                break;
                            case "updateDataTrasf":
                                String CodiceEsito2 = getResponseVal(ResponseBody, "codice");
                                String MessaggioEsito2 = getResponseVal(ResponseBody, "messaggio");

                                // Plain substring test. "KO" does not contain "OK", so a failed
                                // read falls into the problem alert.
                                if(CodiceEsito2.contains("OK")) {
                                    alertBuilder(context, CodiceEsito2 + "\nTrasferta inviata");
                                }
                                else {
                                    alertBuilder(context, "Si è verificato un problema");
                                }

                                break;
                            case "getTimbrature":
                                getValori(ResponseBody, "lstTimbraSng", null);
                                getValori(ResponseBody, "lstSpeVar", null);
                                break;
                        }

                        // For every operation except Bearer, ok is just the HTTP status, so
                        // loginCallback also hears about data requests. The status code is added
                        // to the message only when the HTTP status itself failed; a 200 token
                        // answer without a token reports "Login non riuscito" alone.
                        if(ok){ // esito positivo: notifico il login riuscito
                            if (loginCallback != null) {
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    loginCallback.onLoginSuccess();
                                });
                            }
                        } else { // esito negativo: ritorno l'errore al chiamante
                            String err = "Login non riuscito";
                            if (!response.isSuccessful()) {
                                err = err + " (HTTP " + response.code() + ")";
                            }
                            if (loginCallback != null) {
                                String finalErr = err;
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    loginCallback.onLoginFailed(finalErr);
                                });
                            }
                        }
                    }
                });
            }
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException error) {
            // These exceptions come from setting up TLS before any request exists. Only a dialog
            // is shown, and callback is not notified.
            error.printStackTrace();
            alertBuilder(context, "Si è verificato un errore di connessione");
        }
    }

    /**
     * Returns the time between two "HH:mm" strings as "HH:mm", parsing both in UTC so that a
     * daylight-saving change cannot shift the difference. "08:30" and "17:15" give "08:45".
     * Reversed times give a negative result: "17:00" and "08:00" give "-9:00". Unparseable input
     * gives "".
     */
    private String ConvertiOra(
            String OraViaE,
            String OreViaU
    ) {
        String Risultato = "";

        try {
            // Create SimpleDateFormat object
            SimpleDateFormat df = new SimpleDateFormat("HH:mm");

            // Impongo l'utilizzo dell'ora UTC
            df.setTimeZone(TimeZone.getTimeZone("UTC"));

            // Parse the time strings
            java.util.Date d1 = df.parse(OraViaE);
            java.util.Date d2 = df.parse(OreViaU);

            // Calculate difference in milliseconds
            long differenceInMillis = d2.getTime() - d1.getTime();

            // Convert milliseconds to hours and minutes
            long hours = TimeUnit.MILLISECONDS.toHours(differenceInMillis);
            // The modulo keeps only the minutes left over after whole hours: 525 minutes becomes
            // 45.
            long minutes = TimeUnit.MILLISECONDS.toMinutes(differenceInMillis) % 60;

            // Format the result
            Risultato = String.format("%02d:%02d", hours, minutes);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return Risultato;
    }

    /**
     * Formatted in the device's default time zone and locale, with 24-hour time.
     */
    public String getCurrentDateTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date());
    }

    private String getCurrentDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(new Date());
    }

    /**
     * Shows a message dialog on the main thread. If another alert is open, the message is
     * discarded. The context must be able to show a dialog.
     */
    public void alertBuilder(
            Context context,
            String Messaggio
    ) {
        if(!isAlert) {
            isAlert = true;
            Handler handler = new Handler(Looper.getMainLooper());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Costruisco un Alert di Warning
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(Messaggio);
                    builder.setCancelable(true);
                    // Dismissing by tapping outside or pressing back also releases the guard, so
                    // later messages can be shown.
                    builder.setOnDismissListener(d -> isAlert = false);
                    builder.setPositiveButton("OK", (dialog, id) -> {
                        dialog.cancel();
                        isAlert = false;
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }
    }

    /**
     * Used for updateData answers that need a choice. With Forzatura it shows OK and No; with only
     * Trasferta, a single OK.
     */
    public void alertBuilderAction(
            Context context,
            String Messaggio,
            boolean Forzatura,
            boolean Trasferta
    ) {
        if(!isAlert) {
            isAlert = true;
            Handler handler = new Handler(Looper.getMainLooper());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(Forzatura || Trasferta) {
                        // Costruisco un Alert di action o informazione
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(Messaggio);
                        builder.setCancelable(true);
                        builder.setOnDismissListener(d -> isAlert = false);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Confirming forcing sets Forzato to 1, resends updateData with
                                // the saved timbratura fields and an empty DataOra, and releases
                                // the guard. The new answer arrives asynchronously, so its own
                                // dialog can appear.
                                if(Forzatura) {
                                    setValForzato(1);
                                    setTipo("updateData");
                                    setValTimbrata(TipoTimbrata, Cantiere, Risorsa, LatIn, LonIn, "");
                                    chiamata();
                                }
                                isAlert = false;
                            }
                        });
                        if(Forzatura) {
                            builder.setNegativeButton("No", (dialog, id) -> {
                                dialog.cancel();
                                isAlert = false;
                            });
                        }
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            });
        }
    }

    /**
     * Searches one of the static lists for objects whose ConfrontaCampo equals ValoreCampo and
     * returns their CercaCampo. lstAnaRis and lstDefTra keep only the last match. lstCapCan and
     * lstRisCan join every match with a trailing comma, so matches "A" and "B" give "A,B,". An
     * unknown list name, or no match, gives "".
     */
    public static String CercaValore(
            String Lista,
            String CercaCampo,
            String ConfrontaCampo,
            String ValoreCampo) {
        String Risultato = "";
        switch (Lista) {
            case "lstAnaRis":
                for (int i = 0; i < lstAnaRis.length(); i++) {
                    try {
                        JSONObject jsonObject = lstAnaRis.getJSONObject(i);

                        // Objects without the compared key are skipped. A missing CercaCampo on a
                        // matching object only prints the exception and moves on.
                        if (jsonObject.has(ConfrontaCampo)) {
                            if (jsonObject.getString(ConfrontaCampo).equals(ValoreCampo)) {
                                Risultato = jsonObject.getString(CercaCampo);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case "lstDefTra":
                for (int i = 0; i < lstDefTra.length(); i++) {
                    try {
                        JSONObject jsonObject = lstDefTra.getJSONObject(i);

                        if (jsonObject.has(ConfrontaCampo)) {
                            if (jsonObject.getString(ConfrontaCampo).equals(ValoreCampo)) {
                                Risultato = jsonObject.getString(CercaCampo);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case "lstCapCan":
                for (int i = 0; i < lstCapCan.length(); i++) {
                    try {
                        JSONObject jsonObject = lstCapCan.getJSONObject(i);

                        if (jsonObject.has(ConfrontaCampo)) {
                            if (jsonObject.getString(ConfrontaCampo).equals(ValoreCampo)) {
                                Risultato = Risultato + jsonObject.getString(CercaCampo) + ",";
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case "lstRisCan":
                for (int i = 0; i < lstRisCan.length(); i++) {
                    try {
                        JSONObject jsonObject = lstRisCan.getJSONObject(i);

                        if (jsonObject.has(ConfrontaCampo)) {
                            if (jsonObject.getString(ConfrontaCampo).equals(ValoreCampo)) {
                                Risultato = Risultato + jsonObject.getString(CercaCampo) + ",";
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Ignores ConfrontaCampo and ValoreCampo and reads every element of lstAnaRis, not
            // lstRisCan. The elements are sorted by their JSON text as strings, then CercaCampo is
            // collected from each one, joined with trailing commas.
            case "lstRisCanAll":
                try {
                    List<String> list = new ArrayList<>();
                    for (int i = 0; i < lstAnaRis.length(); i++) {
                        list.add(lstAnaRis.getString(i));
                    }

                    // Ordinamento della lista
                    Collections.sort(list);

                    // Creare la nuova JSONArray con i dati ordinati
                    JSONArray sortedJsonArray = new JSONArray(list);
                    for (int i = 0; i < sortedJsonArray.length(); i++) {
                        try {
                            JSONObject jsonObject = new JSONObject(sortedJsonArray.getString(i));
                            // Recupero del valore per CercaCampo
                            Risultato = Risultato + jsonObject.getString(CercaCampo) + ",";
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
        return Risultato;
    }

    /**
     * Returns the iD_FASE of the last phase in the in-memory list that matches all three
     * references, or 0 when none match. A missing key in any element throws a RuntimeException.
     */
    public int GetIdFase(
            int RefTpDocBase,
            int RefTpDocP,
            int RefCausProd) {
        int Result = 0;

        if (getLstFasi().length() > 0) {
            for (int i = 0; i < getLstFasi().length(); i++) {
                try {
                    JSONObject obj = getLstFasi().getJSONObject(i);
                    if (obj.getInt("n_ID_TP_DOCP_BASE") == RefTpDocBase
                            && obj.getInt("n_ID_TP_DOCP") == RefTpDocP
                            && obj.getInt("n_ID_CAUS_PROD") == RefCausProd) {
                        Result = obj.getInt("iD_FASE");
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        return Result;
    }

    /**
     * Returns copies of the operators holding the given qualification, keeping only id, name and
     * qualification. An empty Qualifica returns every operator, and a missing list returns an
     * empty array.
     */
    public JSONArray GetOperatoriPerQualifica(String Qualifica) {
        JSONArray Result = new JSONArray();

        if (getLstOperatori() != null && getLstOperatori().length() > 0) {
            for (int i = 0; i < getLstOperatori().length(); i++) {
                try {
                    JSONObject obj1 = new JSONObject();
                    JSONObject obj = getLstOperatori().getJSONObject(i);

                    if (Qualifica.isEmpty() || obj.getString("c_DES_QUALIFICA").equals(Qualifica)) {
                        obj1.put("n_ID_NOMI", obj.getInt("n_ID_NOMI"));
                        obj1.put("nomeOperatore", obj.getString("nomeOperatore"));
                        obj1.put("c_DES_QUALIFICA", obj.getString("c_DES_QUALIFICA"));
                        Result.put(obj1);
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        return Result;
    }

    /**
     * apply writes in the background, but reads made right after through the same preferences file
     * already see the new value.
     */
    public static void saveStringToPreferences(Context context, String key, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(new Settings().PrefsContainer, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Missing keys read as "", which is what the devmode check and the Authorization header rely
     * on.
     */
    public String getStringFromPreferences(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(new Settings().PrefsContainer, Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, "");
    }

    /**
     * Logs the keys only, so stored values such as the token are not printed.
     */
    public static void GetAllPreferences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(new Settings().PrefsContainer, Context.MODE_PRIVATE);

        // Ottieni tutte le preferenze come mappa
        Map<String, ?> tutteLePreferenze = prefs.getAll();

        // Iterare e loggare tutte le chiavi
        for (Map.Entry<String, ?> entry : tutteLePreferenze.entrySet()) {
            String chiave = entry.getKey();

            Log.d(TAG, "PREFS: " + chiave);
        }
    }

    /**
     * Formats a value for display by kind. "Data" and "Ora" split an ISO local date-time into
     * "dd/MM/yyyy" and "HH:mm", with a time of "00:00" shown as "". "DataOra" joins both parts.
     * Empty, "null" or a device below API 26 gives "". A non-ISO string throws while parsing, and
     * an unknown kind gives "".
     */
    public static String Formatta(String Valore, String Tipo) {
        String Result = "";
        String inputDate = Valore;

        switch (Tipo) {
            case "Data":
            case "Ora":
                String dateFormatted = "";
                String timeFormatted = "";

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (!inputDate.isEmpty() && !inputDate.equals("null")) {
                        LocalDateTime dateTime = LocalDateTime.parse(inputDate);

                        // Definisci il formatter personalizzato
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");
                        dateFormatted = dateTime.format(formatter);

                        formatter = DateTimeFormatter.ofPattern("HH:mm");
                        timeFormatted = dateTime.format(formatter);

                        timeFormatted = timeFormatted.equals("00:00") ? "" : timeFormatted;
                    }
                }

                Result = Tipo.equals("Data") ? dateFormatted : timeFormatted;
                break;
            case "DataOra":
                String dateFormattedDO = "";

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (!inputDate.isEmpty() && !inputDate.equals("null")) {
                        LocalDateTime dateTime = LocalDateTime.parse(inputDate);

                        // Definisci il formatter personalizzato
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

                        // Applica il formatter per creare una nuova stringa
                        dateFormattedDO = dateTime.format(formatter);
                    }
                }

                Result = dateFormattedDO;
                break;
            case "Decimale":
                // Throws NumberFormatException for non-numeric text, and the exception is not
                // caught here.
                double numero = Double.parseDouble(inputDate);
                DecimalFormat df = new DecimalFormat("0.00");
                // Two fixed decimals with the comma swapped for a dot, so "3.456" gives "3.46"
                // even on locales that write a decimal comma.
                Result = df.format(numero).replace(",", ".");
                break;
            case "DecimaleView":
                // Converti l'input in double
                double numeroView = Double.parseDouble(inputDate);

                // Definisci il formato personalizzato con separatore decimale e raggruppamento
                DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                // Fixed separators independent of locale: "1234.5" is shown as "1.234,50".
                symbols.setGroupingSeparator('.');  // Separatore delle migliaia
                symbols.setDecimalSeparator(',');   // Separatore decimale

                // Configura il DecimalFormat con il separatore delle migliaia e il formato decimale
                DecimalFormat decimalFormat = new DecimalFormat("#,##0.00", symbols);
                decimalFormat.setGroupingUsed(true);  // Abilita il separatore delle migliaia

                // Restituisci il numero formattato come stringa
                Result = decimalFormat.format(numeroView);
                break;
        }

        return Result;
    }

    /**
     * A value counts as a date-time when it has exactly 19 characters, contains "T" and does not
     * contain "0001". So "yyyy-MM-ddTHH:mm:ss" qualifies, while a year of 0001, or text with
     * milliseconds or a zone offset, does not.
     */
    public static boolean isDateTime(String value) {
        Log.w(TAG, value);
        return value != null && value.contains("T") && !value.contains("0001")&& value.length()==19;
    }

    /**
     * Among the objects for the given article and order row, finds the latest date in the field
     * named by campo and returns "guidmacchina - inizio - fine" for it. Elements with an
     * unparseable date or missing keys are skipped. Equal dates keep the first one found, and no
     * match returns "".
     */
    public static String getLatestFaseMacchina(JSONArray jsonArray, String campo, String RefArticolo, int RefProd) throws JSONException {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); // Formatta per la tua data
        Date latestDate = null;
        String latestObject = "";

            for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject obj = jsonArray.getJSONObject(i);
                String dateStr = obj.getString(campo);
                Date date = formatter.parse(dateStr); // Parsing della data

                // Verifica se è la data più recente
                if (
                    obj.getString("c_ID_ARTICOLO").equals(RefArticolo)
                    && obj.getInt("n_ID_R_DOCP") == RefProd
                    && (latestDate == null || date.after(latestDate))
                ) {
                    latestDate = date;
                    latestObject = obj.getString("guidmacchina") + " - " + obj.getString("inizio") + " - " + obj.getString("fine");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return latestObject;
    }

    /**
     * optString returns "" for a missing key, so an empty articoloDaCercare matches the first
     * object without c_ID_ARTICOLO. Elements that are not objects are skipped.
     */
    public static boolean contieneArticolo(JSONArray array, String articoloDaCercare) {
        // Cicla sull'array JSON
        for (int i = 0; i < array.length(); i++) {
            // Ottieni l'oggetto JSON corrente
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) {
                // Ottieni il valore della chiave "c_ID_ARTICOLO"
                String codice = obj.optString("c_ID_ARTICOLO");
                // Se il codice corrisponde alla stringa cercata, restituisci true
                if (articoloDaCercare.equals(codice)) {
                    return true;
                }
            }
        }
        // Se non trovi articoloDaCercare, restituisci false
        return false;
    }

    /**
     * Clears the stored credentials, company, site and terminal in preferences; each apply writes
     * the edits collected so far. The in-memory fields such as Bearer keep their values, but
     * postRequest reads the token from preferences, so the next request goes out with an empty
     * token.
     */
    public void Logout() {
        SharedPreferences prefs = context.getSharedPreferences(new Settings().PrefsContainer, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("User", "").apply();
        editor.putString("Pass", "").apply();
        editor.putString("Cliente", "").apply();
        editor.putString("Bearer", "").apply();

        editor.putInt("id_ditta", 0).apply();
        editor.putString("rag_soc_ditta", "").apply();
        editor.putInt("id_sede", 0).apply();
        editor.putString("rag_soc_sede", "").apply();

        editor.putString("codice_terminale", "").apply();
        editor.putString("descrizione_terminale", "").apply();
    }

    public boolean CercaStatoFase(
            int Ditta,
            int Sede,
            int IdTpDc,
            int IdTpDcBase,
            String Anno,
            int NumDoc,
            String IdCmsa,
            String TpArt,
            String IdArt,
            int IdRiga
    ) {
        // Returns true when DBHelper.CercaFase finds at least one row. For each row it also
        // appends commessa, order, article, company, site, terminal and row id to
        // ElencoStatoLavorazioni.
        boolean Risultato = false;
        DBHelper dbHelper = new DBHelper(context);
        Cursor cursor = dbHelper.CercaFase(Ditta, Sede, IdTpDc, IdTpDcBase, Anno, NumDoc, IdCmsa, TpArt, IdArt, IdRiga);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                Risultato = true;
                //Solo per capire quali sono i riferimenti nelle lavorazioni sospese
                ElencoStatoLavorazioni.append("Commessa: " + cursor.getString(cursor.getColumnIndexOrThrow("c_id_cmsa")));
                ElencoStatoLavorazioni.append(" | Ord: " + cursor.getString(cursor.getColumnIndexOrThrow("n_num_docp")));
                ElencoStatoLavorazioni.append(" | Art: " + cursor.getString(cursor.getColumnIndexOrThrow("c_id_articolo"))).append("\n");
                ElencoStatoLavorazioni.append(" Ditta: " + cursor.getString(cursor.getColumnIndexOrThrow("n_id_ditta")));
                ElencoStatoLavorazioni.append(" | Sede: " + cursor.getString(cursor.getColumnIndexOrThrow("n_id_sede")));
                ElencoStatoLavorazioni.append(" | Term: " + cursor.getString(cursor.getColumnIndexOrThrow("terminale")));
                ElencoStatoLavorazioni.append(" | ID: " + cursor.getString(cursor.getColumnIndexOrThrow("n_id_r_docp"))).append("\n");
                ElencoStatoLavorazioni.append("------------------------------------------------------" + "\n");
            } while (cursor.moveToNext());
        }
        // The cursor and helper are closed even when no row matched. A missing column makes
        // getColumnIndexOrThrow throw before these lines run.
        if (cursor != null) cursor.close();
        dbHelper.close();

        return Risultato;
    }

    public boolean SaldoLavorazione(
            int Ditta,
            int Sede,
            int IdTpDc,
            int IdTpDcBase,
            String Anno,
            int NumDoc,
            String IdCmsa,
            String TpArt,
            String IdArt,
            String Fine,
            int Concluso,
            int IdRiga
    ) {
        // The result is always true. Whether the DBHelper update changed any row is not reported.
        boolean Risultato = true;
        DBHelper dbHelper = new DBHelper(context);
        dbHelper.SaldoLavorazione(
                Ditta,
                Sede,
                IdTpDc,
                IdTpDcBase,
                Anno,
                NumDoc,
                IdCmsa,
                TpArt,
                IdArt,
                Fine,
                Concluso,
                IdRiga
        );
        dbHelper.close();

        return Risultato;
    }

    public String CercaQualita(
            String IdQualita
    ) {
        // Returns the descrizione of the last row found for the quality id, or "" when there is
        // none.
        String Risultato = "";
        DBHelper dbHelper = new DBHelper(context);
        Cursor cursor = dbHelper.CercaQualita(IdQualita);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                Risultato = cursor.getString(cursor.getColumnIndexOrThrow("descrizione"));
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        dbHelper.close();

        return Risultato;
    }

    //1 = SOSPESA | 2 = DA INIZIARE | 3 RIPRENDERE(da riprendere) | 4 CONCLUSA
    public int CercaInizio(
            int Ditta,
            int Sede,
            int IdTpDc,
            int IdTpDcBase,
            String Anno,
            int NumDoc,
            String IdCmsa,
            String TpArt,
            String IdArt,
            int IdRiga

    ) {
        // Reads the rows from DBHelper.CercaInizio; for each one, later checks override earlier
        // ones, and the last row decides. A blank "fine" with concluso 0 gives 2, a filled "fine"
        // with concluso 0 gives 3, and concluso 1 gives 4. Any other concluso value, for example
        // 2, stays 1. No rows gives 0.
        int Risultato = 0;
        DBHelper dbHelper = new DBHelper(context);
        Cursor cursor = dbHelper.CercaInizio(Ditta, Sede, IdTpDc, IdTpDcBase, Anno, NumDoc, IdCmsa, TpArt, IdArt, IdRiga);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                Risultato = 1;
                if(
                    cursor.getString(cursor.getColumnIndexOrThrow("fine")).equals("")
                    &&  cursor.getInt(cursor.getColumnIndexOrThrow("concluso")) == 0
                ) {
                    Risultato = 2;
                }
                if(
                        !cursor.getString(cursor.getColumnIndexOrThrow("fine")).equals("")
                            && cursor.getInt(cursor.getColumnIndexOrThrow("concluso")) == 0
                ) {
                    Risultato = 3;
                }
                if(cursor.getInt(cursor.getColumnIndexOrThrow("concluso")) == 1) {
                    Risultato = 4;
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        dbHelper.close();

        return Risultato;
    }

    public int CercaLavorazione(
            int Ditta,
            int Sede,
            int IdTpDc,
            int IdTpDcBase,
            String Anno,
            int NumDoc,
            String IdCmsa,
            String TpArt,
            String IdArt,
            int IdRiga
    ) {
        // Runs the same query as CercaInizio but only reports whether a row exists: 1 if any, else
        // 0.
        int Risultato = 0;
        DBHelper dbHelper = new DBHelper(context);
        Cursor cursor = dbHelper.CercaInizio(Ditta, Sede, IdTpDc, IdTpDcBase, Anno, NumDoc, IdCmsa, TpArt, IdArt, IdRiga);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                Risultato = 1;
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        dbHelper.close();

        return Risultato;
    }

    /* INIZIO DB LOCALE */
    private void InserisciDati(String Tabella) {
        // Replaces the named table with the current in-memory list. Each case deletes all rows and
        // then inserts one row per element. There is no transaction, so an error partway keeps the
        // rows already inserted. A null list throws after the delete, and the exception is only
        // printed, which leaves the table empty.
        DBHelper dbHelper = new DBHelper(context);  // Crea il DB se non esiste
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (Tabella) {
            case "Ditte":
                try {
                    // Svuoto la selezione precedente
                    db.execSQL("DELETE FROM ditte;");
                    JSONArray lstDitte = getLstDitte();
                    for (int i = 0; i < lstDitte.length(); i++) {
                        JSONObject d = lstDitte.getJSONObject(i);
                        // Every inserted row passes 0 as the last argument of the DBHelper insert,
                        // here and in the cases below.
                        DBHelper.insertDitta(db, d.getInt("N_ID_DITTA"), d.getString("RagSoc"), 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "Sedi":
                try {
                    // Svuoto la selezione precedente
                    db.execSQL("DELETE FROM sedi;");
                    // Sedi rows keep N_ID_DITTA, so sites of every company sit in one table after
                    // the delete.
                    JSONArray lstSedi = getLstSedi();
                    for (int i = 0; i < lstSedi.length(); i++) {
                        JSONObject d = lstSedi.getJSONObject(i);
                        DBHelper.insertSede(db, d.getInt("N_ID_DITTA"), d.getInt("N_ID_SEDE"), d.getString("RagSoc"), 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "Terminali":
                try {
                    // Svuoto la selezione precedente
                    db.execSQL("DELETE FROM terminali;");
                    JSONArray lstTerminali = getTerminali();
                    for (int i = 0; i < lstTerminali.length(); i++) {
                        JSONObject d = lstTerminali.getJSONObject(i);
                        DBHelper.insertTerminale(db, d.getString("Codice"), d.getString("Descrizione"), 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "CtrlIniziali":
                try {
                    // Svuoto la selezione precedente
                    db.execSQL("DELETE FROM ctrl_iniziali;");
                    JSONArray lstControlliIniziali = getLstControlliIniziali();
                    for (int i = 0; i < lstControlliIniziali.length(); i++) {
                        JSONObject d = lstControlliIniziali.getJSONObject(i);
                        DBHelper.insertCtrlIniziale(
                                db,
                                d.getString("iD_FASE_INIZIALE"),
                                d.getInt("iD_FASE"),
                                d.getString("descrizione"),
                                d.getInt("ordine"),
                                d.getBoolean("vincolante") ? 1 : 0,
                                0,
                                d.getString("tipocampo")
                            );
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "CtrlQualita":
                try {
                    // Svuoto la selezione precedente
                    db.execSQL("DELETE FROM ctrl_qualita;");
                    JSONArray lstControlliQualita = getLstControlliQualita();
                    for (int i = 0; i < lstControlliQualita.length(); i++) {
                        JSONObject d = lstControlliQualita.getJSONObject(i);
                        DBHelper.insertCtrlQualita(
                                db,
                                d.getString("iD_QUALITA"),
                                d.getInt("iD_FASE"),
                                d.getString("descrizione"),
                                d.getInt("ordine"),
                                0,
                                d.getString("tipocampo")
                        );
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "TestaOrdini":
                try {
                    // Svuoto la selezione precedente
                    db.execSQL("DELETE FROM testate_ordini;");
                    JSONArray lstTestaOrdini = getLstTestaOrdini();
                    for (int i = 0; i < lstTestaOrdini.length(); i++) {
                        JSONObject d = lstTestaOrdini.getJSONObject(i);
                        // Every key listed must be present in each element. A missing one throws,
                        // and the order headers from that element onward are not inserted.
                        DBHelper.insertTestataOrdine(
                                db,
                                d.getInt("N_ID_DITTA"),
                                d.getInt("N_ID_SEDE"),
                                d.getInt("N_ID_TP_DOCP"),
                                d.getInt("N_ID_TP_DOCP_BASE"),
                                d.getString("C_ANNO_ESERCIZIO"),
                                d.getInt("N_NUM_DOCP"),
                                d.getString("D_DATA_DOCP"),
                                d.getString("C_ID_UNIPRO"),
                                d.getString("Ragsoc"),
                                d.getString("BARCOD"),
                                d.getString("D_DATA_CONS_MAX"),
                                d.getString("C_ID_CMSA"),
                                d.getDouble("QTA_TOT"),
                                d.getString("RagSocCli"),
                                d.getInt("N_ID_NOMI"),
                                d.getInt("N_ID_CAUS_PROD"),
                                0
                        );
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "RigheOrdine":
                try {
                    // Svuoto la selezione precedente
                    db.execSQL("DELETE FROM righe_ordini;");
                    JSONArray lstRigheOrdine = getLstRigheOrdine();
                    for (int i = 0; i < lstRigheOrdine.length(); i++) {
                        JSONObject d = lstRigheOrdine.getJSONObject(i);
                        DBHelper.insertRigaOrdine(
                                db,
                                d.getInt("N_ID_DITTA"),
                                d.getInt("N_ID_TP_DOCP_BASE"),
                                d.getInt("N_ID_TP_DOCP"),
                                d.getString("C_ANNO_ESERCIZIO"),
                                d.getInt("N_ID_SEDE"),
                                d.getInt("N_NUM_DOCP"),
                                d.getString("BARCOD"),
                                d.getInt("N_ID_R_DOCP"),
                                d.getInt("N_ID_R_DOCP_SUP"),
                                d.getInt("N_ORDER_R_DOCP"),
                                d.getString("BARCOD_INT"),
                                d.getString("BARCOD_EXT"),
                                d.getString("BARCOD_ART"),
                                d.getString("C_ID_TP_ARTICOLO"),
                                d.getString("C_ID_ARTICOLO"),
                                d.getString("C_ID_VAR_ART"),
                                d.getDouble("N_QTA_USR_R_DOCP"),
                                d.getString("C_ID_UM"),
                                d.getInt("N_ID_MAGAZZINO"),
                                d.getString("D_DATA_DOCP"),
                                d.getString("C_ID_UNIPRO"),
                                d.getString("C_ID_UNIPRO_D"),
                                d.getString("C_ID_LTT"),
                                d.getInt("NumCol"),
                                d.getString("C_ID_UBICAZIONE"),
                                d.getString("C_ID_UBICAZIONE_DER"),
                                d.getDouble("TER_QTA"),
                                d.getString("DESCRI_ARTI"),
                                d.getString("DESCRI_VAR"),
                                d.getInt("N_FLAG_NO_UBICAZIONE"),
                                d.getInt("N_FATT_2"),
                                d.getString("NUM_ETICHE"),
                                d.getDouble("QTA_DONE"),
                                d.getString("Ragsoc"),
                                (d.getBoolean("TER_SALDO") ? 1 : 0),
                                d.getString("C_CONTAINER_ID"),
                                0
                        );
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "Operatori":
                try {
                    // Svuoto la selezione precedente
                    db.execSQL("DELETE FROM operatori;");
                    JSONArray lstOperatori = getLstOperatori();
                    for (int i = 0; i < lstOperatori.length(); i++) {
                        JSONObject d = lstOperatori.getJSONObject(i);
                        DBHelper.insertOperatore(
                                db,
                                d.getInt("n_ID_NOMI"),
                                d.getString("nomeOperatore"),
                                d.getString("c_DES_QUALIFICA"),
                                0
                        );
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "Fasi":
                try {
                    // Svuoto la selezione precedente
                    db.execSQL("DELETE FROM testate_fasi;");
                    JSONArray lstfasi = getLstFasi();
                    for (int i = 0; i < lstfasi.length(); i++) {
                        JSONObject d = lstfasi.getJSONObject(i);
                        DBHelper.insertTestataFase(
                                db,
                                d.getInt("iD_FASE"),
                                d.getString("descrizione"),
                                d.getInt("n_ID_TP_DOCP_BASE"),
                                d.getInt("n_ID_TP_DOCP"),
                                d.getInt("n_ID_CAUS_PROD"),
                                0
                        );
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "FasiIniziali":
                try {
                    // Svuoto la selezione precedente
                    db.execSQL("DELETE FROM fasi_iniziali;");
                    // The list is read from the instance field, so this case sees only phases
                    // loaded by this same instance.
                    JSONArray lstfasi = getLstFasiIniziali();
                    for (int i = 0; i < lstfasi.length(); i++) {
                        JSONObject d = lstfasi.getJSONObject(i);
                        DBHelper.insertFaseIniziale(
                                db,
                                d.getInt("n_ID_DITTA"),
                                d.getInt("n_ID_SEDE"),
                                d.getInt("n_ID_TP_DOCP"),
                                d.getInt("n_ID_TP_DOCP_BASE"),
                                d.getString("c_ANNO_ESERCIZIO"),
                                d.getInt("n_NUM_DOCP"),
                                d.getString("c_ID_CMSA"),
                                d.getString("c_ID_TP_ARTICOLO"),
                                d.getString("c_ID_ARTICOLO"),
                                d.getInt("n_ID_NOMI"),
                                d.getString("ora"),
                                d.getInt("operatore"),
                                d.getString("iD_FASE_INIZIALE"),
                                d.getBoolean("valore") ? 1 : 0,
                                0
                        );

                        // Preinserimento delle fasi iniziali in fasi lavorazione per essere attivati e chiusi
                        if(i >= 0) {
                            // Each initial phase is also inserted into the lavorazione table, with
                            // "ora" as both of its times and the order row id last. No lavorazione
                            // rows are deleted beforehand.
                            DBHelper.insertLavorazione(
                                    db,
                                    Terminale,
                                    d.getInt("n_ID_DITTA"),
                                    d.getInt("n_ID_SEDE"),
                                    d.getInt("n_ID_TP_DOCP"),
                                    d.getInt("n_ID_TP_DOCP_BASE"),
                                    d.getString("c_ANNO_ESERCIZIO"),
                                    d.getInt("n_NUM_DOCP"),
                                    d.getString("c_ID_CMSA"),
                                    d.getString("c_ID_TP_ARTICOLO"),
                                    d.getString("c_ID_ARTICOLO"),
                                    d.getString("ora"),
                                    d.getString("ora"),
                                    0,
                                    d.getInt("n_ID_R_DOCP")
                            );
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case "FasiMacchina":
                try {
                    // Svuoto la selezione precedente
                    db.execSQL("DELETE FROM fasi_macchina;");
                    // Loading machine phases also removes every operator phase, for all machines.
                    db.execSQL("DELETE FROM fasi_operatore;");
                    JSONArray lstfasi = getLstFasiMacchina();
                    for (int i = 0; i < lstfasi.length(); i++) {
                        JSONObject d = lstfasi.getJSONObject(i);
                        DBHelper.insertFaseMacchina(
                                db,
                                d.getString("guidmacchina"),
                                d.getInt("n_ID_DITTA"),
                                d.getInt("n_ID_SEDE"),
                                d.getInt("n_ID_TP_DOCP"),
                                d.getInt("n_ID_TP_DOCP_BASE"),
                                d.getString("c_ANNO_ESERCIZIO"),
                                d.getInt("n_NUM_DOCP"),
                                d.getString("c_ID_CMSA"),
                                d.getInt("n_ID_NOMI"),
                                d.getString("c_ID_TP_ARTICOLO"),
                                d.getString("c_ID_ARTICOLO"),
                                d.getString("c_ID_VAR_ART"),
                                d.getString("c_ID_LTT"),
                                d.getString("data"),
                                !d.isNull("inizio") ? d.getString("inizio") : "",
                                !d.isNull("fine") ? d.getString("fine") : "",
                                0
                        );
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case "FasiOperatore":
                try {
                    JSONArray lstfasi = getLstFasiOperatore();
                    for (int i = 0; i < lstfasi.length(); i++) {
                        JSONObject d = lstfasi.getJSONObject(i);

                        // Svuoto la selezione precedente, solo sul primo elemento
                        if (i==0) {
                            // Deletes only the rows for the first element's guidmacchina, so rows
                            // for other machines stay. An empty list deletes nothing. Elements for
                            // a different machine are inserted without clearing that machine's
                            // older rows.
                            db.execSQL(
                                    "DELETE FROM fasi_operatore WHERE guid_macchina = ?;",
                                    new Object[]{d.getString("guidmacchina")}
                            );
                        }

                        DBHelper.insertFaseOperatore(
                                db,
                                d.getString("guidmacchina"),
                                d.getString("guidoperatore"),
                                d.getInt("n_ID_NOMI"),
                                d.getString("iD_RUOLO"),
                                d.getString("data"),
                                !d.isNull("inizio") ? d.getString("inizio") : "",
                                !d.isNull("fine") ? d.getString("fine") : "",
                                0
                        );
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        // The helper is closed after every case, including when the table name matched no case.
        dbHelper.close();
    }

    /**
     * Rejects null, empty and non-ISO values, and any year up to 1900, so a placeholder year-1
     * date gives false.
     */
    public boolean isValidBusinessDate(String value) {
        if (value == null || value.isEmpty()) return false;
        try {
            LocalDateTime date = LocalDateTime.parse(value);
            return date.getYear() > 1900; // exclude year 1
        } catch (Exception e) {
            return false;
        }
    }

}
