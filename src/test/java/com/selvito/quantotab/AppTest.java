/*
 * Base class for Robolectric tests that drive the real screens against ErpStub, which is started
 * on a fixed port and reset before each test. Helpers write the preferences the screens read,
 * start activities and move time forward. Network answers arrive on OkHttp threads, while
 * main-thread work runs only when a helper idles the looper, so the helpers alternate between real
 * waiting and idling. apriOrdine, apriProdotto and caricaProdotto build on each other to reach the
 * product screen the way a user would.
 */
package com.selvito.quantotab;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import erpstub.ErpStub;

/** Base of the app's tests: a fresh ERP stand-in (reached through the proxy setting of the argLine) and helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Context context;

    @Before
    public void avviaStub() {
        // The port comes from the erpstub.port system property, or 47811 if it is unset. reset
        // runs before every test.
        ErpStub.start(Integer.getInteger("erpstub.port", 47811));
        ErpStub.reset();
        context = RuntimeEnvironment.getApplication();
    }

    protected SharedPreferences prefs() {
        // The same file the activities open through Settings.PrefsContainer, so values written
        // here reach them.
        return context.getSharedPreferences(new Settings().PrefsContainer, Context.MODE_PRIVATE);
    }

    /** Lets the network answer and the main looper run until the condition holds (10 s at most). */
    protected void attendi(BooleanSupplier condizione) {
        // The deadline is wall-clock time because answers come from real threads. On timeout it
        // returns without failing and leaves the caller's assert to report.
        long fine = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs whatever the network callbacks posted to the main thread before the condition
            // is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condizione.getAsBoolean() || System.currentTimeMillis() > fine) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void avanza(long millis) {
        // Moves the looper clock forward, running delayed posts such as the splash wait or
        // HANDLERINTERVAL timers without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected Intent prossimaActivity(Activity activity) {
        // Consumes the started intent, so a second call does not return the same one again.
        return shadowOf(activity).getNextStartedActivity();
    }

    protected <T extends Activity> T avvia(Class<T> classe, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(classe, intent);
        // setup takes the activity through create, start and resume, so the network chain started
        // in onCreate is already enqueued on return.
        return controller.setup().get();
    }

    protected void salvaLogin(String user, String cliente, String pass) {
        // Keys match those OrdiniActivityTest reads: User, Cliente and Pass.
        prefs().edit().putString("User", user).putString("Cliente", cliente).putString("Pass", pass)
                .putString("Bearer", "x").apply();
    }

    /**
     * The login (as LoginActivity saves it, without the one-off "Installazione" flag) and the choice of ditta, sede
     * and terminal as the Ditta/Sede screen saves it: ids, names and the sede's FiltroChiusure from stubs/data.json.
     */
    protected void scegliTerminale(String user, String cliente, String pass, int idDitta, int idSede, String codiceTerminale) {
        salvaLogin(user, cliente, pass);
        SharedPreferences.Editor editor = prefs().edit().putInt("id_ditta", idDitta).putInt("id_sede", idSede)
                .putString("codice_terminale", codiceTerminale);
        try {
            // Read relative to the test run's working directory. A missing file or field fails the
            // test through RuntimeException.
            JSONObject dati = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")), StandardCharsets.UTF_8));
            JSONArray ditte = dati.getJSONArray("Ditte");
            for (int i = 0; i < ditte.length(); i++) {
                // With no matching ditta the name key stays unset, and the title shows an empty
                // slot.
                if (ditte.getJSONObject(i).getInt("N_ID_DITTA") == idDitta) {
                    editor.putString("rag_soc_ditta", ditte.getJSONObject(i).getString("RagSoc"));
                }
            }
            JSONArray sedi = dati.getJSONArray("Sedi");
            for (int i = 0; i < sedi.length(); i++) {
                JSONObject sede = sedi.getJSONObject(i);
                if (sede.getInt("N_ID_DITTA") == idDitta && sede.getInt("N_ID_SEDE") == idSede) {
                    // FiltroChiusure is filled from the sede's ClasseArticoliPeso field.
                    editor.putString("rag_soc_sede", sede.getString("RagSoc")).putString("FiltroChiusure", sede.getString("ClasseArticoliPeso"));
                    JSONArray terminali = sede.getJSONArray("Terminali");
                    for (int t = 0; t < terminali.length(); t++) {
                        if (terminali.getJSONObject(t).getString("Codice").equals(codiceTerminale)) {
                            editor.putString("descrizione_terminale", terminali.getJSONObject(t).getString("Descrizione"));
                        }
                    }
                }
            }
        } catch (IOException | JSONException e) {
            throw new RuntimeException(e);
        }
        // apply updates the in-memory preferences at once, so a screen started right after reads
        // these values.
        editor.apply();
    }

    /**
     * Opens the products screen of the order with this barcode as the user does (orders list of the chosen terminal,
     * tap on the order's row: same extras) and waits until its products table is filled.
     */
    protected DettaglioOrdineActivityTest apriOrdine(String barcode) {
        OrdiniActivityTest ordini = avvia(OrdiniActivityTest.class, new Intent(context, OrdiniActivityTest.class));
        RecyclerView elenco = ordini.findViewById(R.id.rvElencoOrdini);
        // Rows appear only after the whole login and orders chain. If it never completes, the
        // assertNotNull below reports the order as missing.
        attendi(() -> elenco.getChildCount() > 0);
        for (int i = 0; i < elenco.getChildCount(); i++) {
            View riga = elenco.getChildAt(i);
            // Matching on the barcode followed by a space keeps "12" from matching an order "123
            // …".
            if (((TextView) riga.findViewById(R.id.textNomeOrdine)).getText().toString().startsWith(barcode + " ")) {
                riga.performClick();
            }
        }
        Intent intent = prossimaActivity(ordini);
        assertNotNull("ordine " + barcode + " non in elenco", intent);
        DettaglioOrdineActivityTest prodotti = avvia(DettaglioOrdineActivityTest.class, intent);
        TableLayout tabella = prodotti.findViewById(R.id.tabContentTable);
        attendi(() -> tabella.getChildCount() > 0);
        return prodotti;
    }

    /** Waits (10 s at most) until no HTTP call of the app runs (OkHttp names its thread after the URL while it runs one), idling the main looper. */
    protected void attendiRete() {
        // Three quiet polls in a row, about 60 ms, are needed, because a callback run by idle may
        // start the next call right away.
        int quiete = 0;
        long fine = System.currentTimeMillis() + 10000;
        while (quiete < 3 && System.currentTimeMillis() < fine) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean occupata = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // startsWith "OkHttp http" covers both http and https URLs.
                occupata |= t.getName().startsWith("OkHttp http");
            }
            quiete = occupata ? 0 : quiete + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        // Runs the callbacks of the last answer before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One timed step of the product screen (its reads come 1 s after each request): network, then 1 s, then the network it started. */
    protected void passo() {
        attendiRete();
        // Advances by Settings.HANDLERINTERVAL, so the timed reads posted after the first answers
        // fire and start their own calls.
        avanza(new Settings().HANDLERINTERVAL);
        attendiRete();
    }

    /**
     * Opens product refprod (N_ID_R_DOCP of a line with N_ID_R_DOCP_SUP 0) of the order with this barcode as the user does
     * (apriOrdine, tap on the product's row) and runs its 1 s loading steps until the loader is gone (at most 20 steps).
     */
    protected DettaglioOrdineActivity2Test apriProdotto(String barcode, int refprod) {
        DettaglioOrdineActivityTest prodotti = apriOrdine(barcode);
        TableLayout tabella = prodotti.findViewById(R.id.tabContentTable);
        // Starts at 1, skipping the table's first row. Each product row's last cell holds the
        // number compared with refprod.
        for (int i = 1; i < tabella.getChildCount(); i++) {
            ViewGroup riga = (ViewGroup) tabella.getChildAt(i);
            if (((TextView) riga.getChildAt(riga.getChildCount() - 1)).getText().toString().equals(String.valueOf(refprod))) {
                riga.performClick();
            }
        }
        Intent intent = prossimaActivity(prodotti);
        assertNotNull("prodotto " + refprod + " non in elenco", intent);
        return caricaProdotto(intent);
    }

    /** Starts the product screen with this intent (the one a tap or the screen itself sends) and runs its 1 s loading steps until the loader is gone. */
    protected DettaglioOrdineActivity2Test caricaProdotto(Intent intent) {
        DettaglioOrdineActivity2Test prodotto = avvia(DettaglioOrdineActivity2Test.class, intent);
        View loader = prodotto.findViewById(R.id.loaderOverlay);
        // At most 20 steps, about 20 s of looper time. It returns even if the loader is still
        // visible.
        for (int i = 0; i < 20 && loader.getVisibility() == View.VISIBLE; i++) {
            passo();
        }
        return prodotto;
    }

    /** Title and message of the last alert shown. */
    protected static String avviso() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Joined as "title: message" so one assertEquals checks both.
        return shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
    }
}
