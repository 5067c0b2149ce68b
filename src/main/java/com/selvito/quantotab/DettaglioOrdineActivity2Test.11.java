package com.selvito.quantotab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DettaglioOrdineActivity2Test extends AppCompatActivity {

    View overlayControlliQualita;
    LinearLayout BtnContainer;
    FrameLayout loaderOverlay;
    View overlay_saldocommessa;
    String TAG = "WNDDEF";
    private int idDitta;
    private int idSede;
    private int NOrdine;
    private String Cliente;
    private int CodiceCliente;
    private String NCommessa;
    private String CntCmsa;
    private String Barcode;
    private String AnnoEsercizio;
    private String codiceTerminale;
    private int IdTpDc;
    private int IdTpDcBase;
    String RefTipoArticolo;
    String RefIdArticolo;
    int RefProd = 0;
    boolean VersamentoSaldo = false;
    private boolean isLoading = true;
    private Settings settings = new Settings();
    JSONArray TestateChiusureInvioFinale;
    JSONArray RotoliInvioFinale;
    ConnettiTest connetti = new ConnettiTest();
    private final Handler handler2 = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself every 300000 ms (5 × 60 × 1000) on the main looper until removeCallbacks is
     * called. Navigating away through the menu or back stops it.
     */
    private final Runnable overlayRunnable = new Runnable() {
        @Override
        public void run() {
            mostraOverlayControlliQualita();
            handler2.postDelayed(this, 5 * 60 * 1000); // ogni 5 minuti
        }
    };

    /**
     * Sends one payload type and, on failure, offers a retry that re-enters at the same step with
     * the same guid and data. ComponentiChiusure, TestateChiusure and RotoliEtichette form a chain
     * in which each success starts the next, so a retry resumes at the failed step rather than at
     * the start.
     */
    private void ApiSendAndRetry(String Tipo, String guid, JSONArray ValComponenti, String InizioFine, String finalDataOra) {
        switch (Tipo) {
            case "ComponentiChiusure":
                ApiHelper.sendComponentiChiusure(
                        guid, ValComponenti, "1.0", idDitta, idSede, codiceTerminale, connetti.RemoteUrl, connetti.Bearer,
                        new LoginCallback() {
                            @Override
                            public void onLoginSuccess() {
                                // The next step reads TestateChiusureInvioFinale, not a parameter,
                                // so that field must be filled before the chain starts.
                                // finalDataOra is not used by the chain and goes on as "".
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
                        // Like the previous step, this reads the RotoliInvioFinale field, which
                        // must already be set when the chain starts.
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
                        // The loader is hidden only at the end of the whole chain, so it stays
                        // visible across the intermediate steps and any retry dialogs.
                        loaderOverlay.setVisibility(View.GONE);
                        // In "Manuale" mode the user stays on this screen and only the saldo
                        // overlay closes; any other value leaves for the order list.
                        if ("Manuale".equals(InizioFine)) {
                            overlay_saldocommessa.setVisibility(View.GONE);
                            return; // non andare ad altre attività
                        }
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
                // The timestamp is taken when the send starts, not when it succeeds. A retry calls
                // this method again, so it gets a new time.
                String DataOra = DateTimeHelper.getCurrentIsoDateTime(false);
                ApiHelper.sendVersamento(guid, ValComponenti, "1.0", idDitta, idSede, codiceTerminale, connetti.RemoteUrl, connetti.Bearer, new LoginCallback() {
                    @Override
                    public void onLoginSuccess() {

                        if(VersamentoSaldo)
                        {
                            // The flag is 1 here and 0 in the FaseMacchina calls; everything else
                            // passed is the same.
                            connetti.SaldoLavorazione(idDitta,idSede,IdTpDc,IdTpDcBase,AnnoEsercizio, NOrdine, NCommessa, RefTipoArticolo, RefIdArticolo, DataOra,1, RefProd);

                            // Seconds are forced to zero: a local time of 14:05 becomes
                            // "…T14:05:00". The date and time come from separate format calls on
                            // separate Date objects.
                            SimpleDateFormat sdfdSend = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                            SimpleDateFormat sdfSend = new SimpleDateFormat("HH:mm", Locale.getDefault());

                            String currentDate = sdfdSend.format(new Date());
                            String currentTime = sdfSend.format(new Date());
                            SendFase("Fine", currentDate + "T" + currentTime + ":00", 0);

                            Toast.makeText(DettaglioOrdineActivity2Test.this, "Componenti inviati con successo", Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            Toast.makeText(DettaglioOrdineActivity2Test.this, "Componenti inviati con successo", Toast.LENGTH_SHORT).show();
                            // Aggiorno la lista
                            Intent intent = getIntent();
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
                        // InizioFine must not be null for this send type, because equals is called
                        // on it directly.
                        if(InizioFine.equals("Fine")) {
                            connetti.SaldoLavorazione(idDitta, idSede, IdTpDc, IdTpDcBase, AnnoEsercizio, NOrdine, NCommessa, RefTipoArticolo, RefIdArticolo, finalDataOra, 0, RefProd);
                        }
                        else
                        {
                            // On the opening phase, the guid and start time are stored so a later
                            // "Fine" can be matched to it. SaldoLavorazione then gets "" as the
                            // time.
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

                        // The table is refreshed only when a time was supplied. An empty
                        // finalDataOra skips the refresh but still shows the toast.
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

                        // The overlay stays visible for 2 s after success before the sound stops,
                        // the overlay closes and the table reloads.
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
     * Nascondi = true hides the loader and re-enables the buttons. isLoading always holds the
     * opposite value. It starts as true, so menu and back stay blocked until this is called with
     * true.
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
     * Recurses into nested groups, so buttons inside inner layouts are also switched, not just
     * direct children.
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
    enum TipoTabella {
        COMPONENTI, ALLEGATI, ISTRUZIONI, LAVORAZIONI, PRESENZE, VERIFICHE, CONTROLLI
    }

    /**
     * Holds the input views and two strings of one table row.
     */
    public class RowData {
        public View inputView1;
        public View inputView2;
        public View inputView3;
        public String string1;
        public String string2;
        public View inputView4;

        public RowData(View inputView1, View inputView2, View inputView3, String string1, String string2, View inputView4) {
            this.inputView1 = inputView1;
            this.inputView2 = inputView2;
            this.inputView3 = inputView3;
            this.string1 = string1;
            this.string2 = string2;
            this.inputView4 = inputView4;
        }

        // Helper per verificare se un input è una CheckBox
        public boolean isCheckBox() {
            // Only inputView1 is checked; the other views may be of any type.
            return inputView1 instanceof CheckBox;
        }
    }

    /**
     * Returns a new array ordered for display; the input array is not changed. Entries with "fine"
     * empty or the text "null" count as in progress and come first. Next, entries are ordered by
     * "data" + "T" + "inizio", newest first. Equal starts are ordered by end, newest first.
     */
    public static JSONArray sortJSONArray(JSONArray jsonArray) {
        // Convert JSONArray into List<JSONObject>
        List<JSONObject> jsonList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            jsonList.add(jsonArray.optJSONObject(i));
        }

        // "inizio" and "fine" must be HH:mm:ss for parsing to work. One formatter is shared by
        // every comparison in this sort.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

        jsonList.sort((o1, o2) -> {
            try {
                String fine1 = o1.optString("fine", "");
                String fine2 = o2.optString("fine", "");

                boolean inCorso1 = fine1.isEmpty() || fine1.equals("null") || fine1 == null;
                boolean inCorso2 = fine2.isEmpty() || fine2.equals("null") || fine2 == null;

                // Il più recente tra quelli in corso in testa
                if (inCorso1 && !inCorso2) return -1;
                // In-progress rows always come before finished ones, whatever their start time.
                if (!inCorso1 && inCorso2) return 1;

                // Altrimenti ordina per inizio discendente
                String data1 = o1.getString("data") + "T" + o1.getString("inizio");
                String data2 = o2.getString("data") + "T" + o2.getString("inizio");
                Date datetime1 = sdf.parse(data1);
                Date datetime2 = sdf.parse(data2);
                // Two rows with the same start that are both in progress get an empty end time.
                // Its parse throws, so they compare as equal. Any parse or missing-key error also
                // gives 0, which leaves such pairs unordered relative to each other.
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

    private String getStringFromPreferences(Context context, String key) {
        // Both readers use the same preferences file. A missing key gives "" or false.
        SharedPreferences sharedPreferences = context.getSharedPreferences(settings.PrefsContainer, Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, "");
    }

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

        // While loading, every menu item, including home, is refused. Returning false marks the
        // item as not handled.
        if (isLoading) {
            Toast.makeText(this, "Caricamento in corso ... Riprovare", Toast.LENGTH_LONG).show();
            return false;
        }
        // The quality-check timer is stopped before any navigation so it does not fire on a screen
        // the user has left.
        handler2.removeCallbacks(overlayRunnable);

        if (item.getItemId() == android.R.id.home) {
            // Goes back to the order detail with the same extras it needs to rebuild itself.
            // CLEAR_TOP drops this activity if that detail is already on the stack.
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
           Intent intent = new Intent(this, SelezioneDittaSedeActivityTest.class);
           intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
           startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.commesse) {
            Intent intent = new Intent(this, OrdiniActivityTest.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.logout) {
            // Vai alla schermata di selezione ditta/sede passando i dati aggiuntivi
            Intent intent = new Intent(this, SelezioneDittaSedeActivityTest.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The only difference from the dittasede item is the Logout extra, which the target
            // screen reads.
            intent.putExtra("Logout", true);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while loading, so the user cannot leave during a send.
        if (isLoading) {
            Toast.makeText(this, "Caricamento in corso ... Riprovare", Toast.LENGTH_LONG).show();
        } else {
            // Besides the default back handling, the order detail is also started explicitly with
            // its extras, matching the home menu item.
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
