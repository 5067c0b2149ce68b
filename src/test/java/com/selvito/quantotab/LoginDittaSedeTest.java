/*
 * Drives the login screen and the Ditta/Sede/Terminale screen with Robolectric against ErpStub,
 * and checks what each flow writes to the shared preferences and which activity it starts next.
 * The AppTest helpers start activities, move the clock and wait for network answers. The local
 * helpers fill the login form, open the selection screen once its loading chain has settled, and
 * read spinner contents as text. Tests that change the server data write a temporary JSON file,
 * point erpstub.data at it and reset ErpStub, then clear the property and reset again in finally
 * so later tests see the default data.
 */
package com.selvito.quantotab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import erpstub.ErpStub;

/** Login, the Ditta/Sede/Terminale screen, work log, developer mode, logout. */
public class LoginDittaSedeTest extends AppTest {

    /**
     * Only fills the three fields and presses the button; it does not wait, so each caller waits
     * for its own outcome (a saved preference, a toast or a dialog).
     */
    private LoginActivity accedi(String user, String azienda, String password) {
        LoginActivity login = avvia(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.editTexUsername)).setText(user);
        ((EditText) login.findViewById(R.id.editTexCompanyCode)).setText(azienda);
        ((EditText) login.findViewById(R.id.editTexPassword)).setText(password);
        ((Button) login.findViewById(R.id.buttonLogin)).performClick();
        return login;
    }

    /** Opens the Ditta/Sede screen with mrossi's saved login and waits until its chain has filled the terminals. */
    private SelezioneDittaSedeActivityTest apriDittaSede() {
        // A saved login must exist before the screen starts, because its loading chain runs from
        // the stored credentials.
        salvaLogin("mrossi", "COSMLOMB", "Lodi2025!");
        SelezioneDittaSedeActivityTest sds = avvia(SelezioneDittaSedeActivityTest.class, new Intent());
        Spinner terminali = sds.findViewById(R.id.spinnerTerminali);
        // Waiting for the terminals alone is not enough: the tests also assert FiltroChiusure, and
        // attendiRete then drains any request still pending, so assertions see a settled screen.
        attendi(() -> terminali.getCount() > 0 && !prefs().getString("FiltroChiusure", "").isEmpty());
        attendiRete();
        return sds;
    }

    /**
     * Uses String.valueOf on each item so assertions compare display text; an empty adapter gives
     * an empty list.
     */
    private static List<String> voci(Spinner spinner) {
        List<String> voci = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            voci.add(String.valueOf(spinner.getItemAtPosition(i)));
        }
        return voci;
    }

    /**
     * Picks an item as the user does; the screen's listener runs on the next layout. A new ditta asks the terminals
     * twice (its own call and the sede spinner's), so this waits for every answer.
     */
    private void scegli(Spinner spinner, int posizione) {
        spinner.setSelection(posizione);
        // setSelection does not fire the listener by itself; advancing 100 ms lets the layout pass
        // deliver it, and only after that are there requests for attendiRete to wait on.
        avanza(100);
        attendiRete();
    }

    @Test
    public void loginGiustoSalvaEApreDittaSede() {
        LoginActivity login = accedi("mrossi", "COSMLOMB", "Lodi2025!");
        // The User preference is written only after a successful answer, so its presence marks the
        // end of the login request.
        attendi(() -> !prefs().getString("User", "").isEmpty());
        assertEquals("mrossi", prefs().getString("User", ""));
        assertEquals("Lodi2025!", prefs().getString("Pass", ""));
        assertEquals("COSMLOMB", prefs().getString("Cliente", ""));
        assertFalse(prefs().getString("Bearer", "").isEmpty());
        // The jump to the next screen is delayed: at 1900 ms nothing has started, and 100 ms later
        // the intent is there, so the delay falls in that window.
        avanza(1900);
        assertNull(prossimaActivity(login));
        avanza(100);
        assertEquals(SelezioneDittaSedeActivityTest.class.getName(), prossimaActivity(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginRifiutatoNonSalvaNulla() {
        LoginActivity login = accedi("mrossi", "COSMLOMB", "sbagliata");
        attendi(() -> ShadowToast.getTextOfLatestToast() != null);
        // The server's HTTP status reaches the toast text, and nothing is stored when the login is
        // refused.
        assertEquals("Login fallito: Login non riuscito (HTTP 401)", ShadowToast.getTextOfLatestToast());
        avanza(2000);
        assertNull(prossimaActivity(login));
        assertEquals("", prefs().getString("User", ""));
        assertEquals("", prefs().getString("Bearer", ""));
    }

    @Test
    public void loginConServerIrraggiungibileMostraErrore() throws Exception {
        // Saved so finally can restore it and later tests reach the server again.
        String porta = System.getProperty("http.proxyPort");
        int chiusa;
        // Binding port 0 lets the OS choose a free port; closing the socket at once leaves a port
        // with no listener, so a connection through the proxy setting is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            chiusa = s.getLocalPort();
        }
        System.setProperty("http.proxyPort", String.valueOf(chiusa));
        try {
            LoginActivity login = accedi("mrossi", "COSMLOMB", "Lodi2025!");
            attendi(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            // A connection failure shows a dialog rather than a toast, and the login screen stays
            // open with nothing saved.
            assertEquals("Si è verificato un errore di connessione A1",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            avanza(2000);
            assertNull(prossimaActivity(login));
            assertEquals("", prefs().getString("User", ""));
        } finally {
            System.setProperty("http.proxyPort", porta);
        }
    }

    @Test
    public void scegliDittaSedeTerminaleEConferma() {
        SelezioneDittaSedeActivityTest sds = apriDittaSede();
        Spinner ditte = sds.findViewById(R.id.spinnerDitte);
        Spinner sedi = sds.findViewById(R.id.spinnerSedi);
        Spinner terminali = sds.findViewById(R.id.spinnerTerminali);
        // With no choice made, the first ditta and its first sede are selected, and the terminals
        // are those of that sede.
        assertEquals(Arrays.asList("Cosmetica Lombarda S.p.A.", "Detergenti Emiliani S.r.l."), voci(ditte));
        assertEquals(Arrays.asList("Stabilimento di Lodi", "Stabilimento di Crema"), voci(sedi));
        assertEquals(Arrays.asList("Lodi - Linea 1 riempimento vasetti", "Lodi - Linea 2 riempimento flaconi"), voci(terminali));
        // The closure filter belongs to the ditta: it becomes BULK once the second ditta is
        // chosen.
        assertEquals("SFUSO", prefs().getString("FiltroChiusure", ""));

        scegli(sedi, 1);
        // Changing only the sede reloads the terminals and leaves the ditte as they are.
        attendi(() -> voci(terminali).contains("Crema - Linea tubetti"));
        assertEquals(Arrays.asList("Crema - Linea tubetti", "Crema - Astucciatrice"), voci(terminali));

        scegli(ditte, 1);
        // A new ditta replaces the sedi, the terminals and the filter, and each arrives in its own
        // answer, so the wait covers both.
        attendi(() -> voci(terminali).contains("Reggio - Linea flaconi 1 L") && prefs().getString("FiltroChiusure", "").equals("BULK"));
        assertEquals(Arrays.asList("Reggio Emilia - Via dell'Industria"), voci(sedi));
        assertEquals(Arrays.asList("Reggio - Linea flaconi 1 L", "Reggio - Linea flaconi 750 ml"), voci(terminali));
        assertEquals("BULK", prefs().getString("FiltroChiusure", ""));

        scegli(terminali, 1);
        ((Button) sds.findViewById(R.id.btnConferma)).performClick();
        // The saved ids are the server's ids, not spinner positions: the ditta at position 1 has
        // id 2 and the sede at position 0 has id 1, while terminal position 1 saves code RE-FL02.
        assertEquals(2, prefs().getInt("id_ditta", 0));
        assertEquals("Detergenti Emiliani S.r.l.", prefs().getString("rag_soc_ditta", ""));
        assertEquals(1, prefs().getInt("id_sede", 0));
        assertEquals("Reggio Emilia - Via dell'Industria", prefs().getString("rag_soc_sede", ""));
        assertEquals("RE-FL02", prefs().getString("codice_terminale", ""));
        assertEquals("Reggio - Linea flaconi 750 ml", prefs().getString("descrizione_terminale", ""));
        // After a confirmed choice the orders screen opens and the selection screen finishes.
        assertEquals(OrdiniActivityTest.class.getName(), prossimaActivity(sds).getComponent().getClassName());
        assertTrue(sds.isFinishing());
    }

    @Test
    public void confermaSenzaSceltaAvvisa() {
        salvaLogin("mrossi", "COSMLOMB", "Lodi2025!");
        SelezioneDittaSedeActivityTest sds = avvia(SelezioneDittaSedeActivityTest.class, new Intent());
        // the spinners are still empty: nothing is chosen
        ((Button) sds.findViewById(R.id.btnConferma)).performClick();
        assertEquals("Seleziona Ditta, Sede e Terminale", ShadowToast.getTextOfLatestToast());
        assertNull(prossimaActivity(sds));
        // contains, not an empty-string check: confirming without a choice must not write the key
        // at all.
        assertFalse(prefs().contains("codice_terminale"));
    }

    /** The stand-in's data, to change before usaDati hands it to the stand-in. */
    private static JSONObject dati() throws Exception {
        // Reads the file again on each call, so edits made by one test never reach another test
        // through a shared object.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")), StandardCharsets.UTF_8));
    }

    /** The stand-in serves these data from now on (until the property is cleared and it is reset). */
    private static File usaDati(JSONObject dati) throws Exception {
        // A temporary copy keeps the data file on disk unchanged; the caller deletes the copy.
        File copia = File.createTempFile("data", ".json");
        Files.write(copia.toPath(), dati.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("erpstub.data", copia.getPath());
        // ErpStub reads its data again only after reset, so the new property takes effect from
        // here.
        ErpStub.reset();
        return copia;
    }

    @Test
    public void senzaTerminaliOSenzaDitteIlCaricamentoSiChiude() throws Exception {
        JSONObject dati = dati();
        // The first sede keeps its place but has no terminals.
        dati.getJSONArray("Sedi").getJSONObject(0).put("Terminali", new JSONArray());
        File copia = usaDati(dati);
        try {
            salvaLogin("mrossi", "COSMLOMB", "Lodi2025!");
            SelezioneDittaSedeActivityTest sds = avvia(SelezioneDittaSedeActivityTest.class, new Intent());
            attendi(() -> !prefs().getString("FiltroChiusure", "").isEmpty());
            // The loading overlay must be hidden even when the chain ends with an empty terminal
            // list.
            assertEquals(View.GONE, sds.findViewById(R.id.loaderOverlay).getVisibility());
            ((Button) sds.findViewById(R.id.btnConferma)).performClick();
            assertEquals("Seleziona Ditta, Sede e Terminale", ShadowToast.getTextOfLatestToast());

            // An empty Accessi object for the first user leaves no ditte at all.
            dati.getJSONArray("Utenti").getJSONObject(0).put("Accessi", new JSONObject());
            // The earlier copy is deleted here because finally deletes only the last one.
            copia.delete();
            copia = usaDati(dati);
            sds = avvia(SelezioneDittaSedeActivityTest.class, new Intent());
            attendiRete();
            // With no ditte the chain stops at the first spinner, yet the overlay is still hidden.
            assertEquals(0, ((Spinner) sds.findViewById(R.id.spinnerDitte)).getCount());
            assertEquals(View.GONE, sds.findViewById(R.id.loaderOverlay).getVisibility());
        } finally {
            System.clearProperty("erpstub.data");
            copia.delete();
            ErpStub.reset();
        }
    }

    @Test
    public void remoteUrlNonValidoMostraErroreDiConnessione() throws Exception {
        JSONObject dati = dati();
        // A RemoteUrl with no scheme is rejected when the configuration is read, and the screen
        // shows a connection error dialog.
        dati.getJSONObject("Impostazioni").put("RemoteUrl", "erp.example");
        File copia = usaDati(dati);
        try {
            salvaLogin("mrossi", "COSMLOMB", "Lodi2025!");
            avvia(SelezioneDittaSedeActivityTest.class, new Intent());
            attendi(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Errore di connessione", shadowOf(dialogo).getTitle().toString());
            assertTrue(shadowOf(dialogo).getMessage().toString()
                    .startsWith("Errore: Indirizzo del servizio non valido nella configurazione"));
        } finally {
            System.clearProperty("erpstub.data");
            copia.delete();
            ErpStub.reset();
        }
    }

    @Test
    public void eliminaRegistroLavorazioniDopoConferma() {
        DBHelper db = new DBHelper(context);
        // The row is written before the screen opens, and the counts below read through this same
        // helper.
        DBHelper.insertLavorazione(db.getWritableDatabase(), "LO-RIE1", 1, 1, 41, 40, "2025", 1201, "C25-0087", "PF",
                "VAS050", "2025-05-06T08:00:00", "", 0, 1011);
        SQLiteDatabase lettura = db.getReadableDatabase();
        SelezioneDittaSedeActivityTest sds = apriDittaSede();
        Button elimina = sds.findViewById(R.id.btnDelLav);

        elimina.performClick();
        // Cancelling leaves the row; avanza(0) runs the tasks queued by the click before the
        // count.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        avanza(0);
        assertEquals(1, DatabaseUtils.queryNumEntries(lettura, "lavorazioni"));

        elimina.performClick();
        // Confirming deletes every row of lavorazioni, not only this terminal's row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        avanza(0);
        assertEquals(0, DatabaseUtils.queryNumEntries(lettura, "lavorazioni"));
        assertEquals("Registro lavorazioni eliminato", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void developerModeOnUsaUrlDiSviluppoOffTorna() {
        SelezioneDittaSedeActivityTest sds = apriDittaSede();
        Button dev = sds.findViewById(R.id.btnDevMode);
        // RemoteUrl on the screen's connetti object comes from the configuration read while it
        // loads.
        assertEquals("http://erp.example", sds.connetti.RemoteUrl);
        assertEquals("Developer Mode OFF", dev.getText().toString());

        // The button label changes at once, but the development URL is used only from the next
        // configuration request.
        dev.performClick();
        assertEquals("Developer Mode ON", dev.getText().toString());
        // the next GetConfiguration (the screen opened again) asks ?Development=true
        sds = apriDittaSede();
        assertEquals("http://erp-dev.example", sds.connetti.RemoteUrl);
        dev = sds.findViewById(R.id.btnDevMode);
        assertEquals("Developer Mode ON", dev.getText().toString());

        dev.performClick();
        assertEquals("Developer Mode OFF", dev.getText().toString());
        sds = apriDittaSede();
        assertEquals("http://erp.example", sds.connetti.RemoteUrl);
        assertEquals("Developer Mode OFF", ((Button) sds.findViewById(R.id.btnDevMode)).getText().toString());
    }

    @Test
    public void logoutCancellaLoginEMostraLogin() {
        SelezioneDittaSedeActivityTest sds = apriDittaSede();
        ((Button) sds.findViewById(R.id.btnLogOut)).performClick();
        // Logout does not open the login directly: it restarts this same screen with an intent
        // that makes the new instance do the exit.
        Intent riavvio = prossimaActivity(sds);
        assertEquals(SelezioneDittaSedeActivityTest.class.getName(), riavvio.getComponent().getClassName());

        SelezioneDittaSedeActivityTest uscita = avvia(SelezioneDittaSedeActivityTest.class, riavvio);
        assertEquals(LoginActivity.class.getName(), prossimaActivity(uscita).getComponent().getClassName());
        assertTrue(uscita.isFinishing());
        // The default "x" shows the keys are kept with an empty value rather than removed.
        assertEquals("", prefs().getString("User", "x"));
        assertEquals("", prefs().getString("Pass", "x"));
        assertEquals("", prefs().getString("Bearer", "x"));

        SplashActivity splash = avvia(SplashActivity.class, new Intent());
        // After logout the splash screen finds no stored login and moves to the login screen after
        // 1500 ms.
        avanza(1500);
        assertEquals(LoginActivity.class.getName(), prossimaActivity(splash).getComponent().getClassName());
    }
}
