/*
 * Drives the product screen through the start, stop, restart and editing of a job's machine phases
 * and of the operators' attendance on them. It checks both the screen's tables and what the
 * ErpStub server then holds. Most scenarios begin with primoAvvio, which ticks the mandatory
 * initial checks, picks a responsible, a quality responsible and an operator, sends, and loads the
 * restarted screen. The sezione helper then opens the Lavorazioni or Presenze table and waits for
 * the screen's timed steps. Server state is read with plain GET calls that carry the screen's own
 * token, so each posting action is followed by attendiRete before reading.
 */
package com.selvito.quantotab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import erpstub.ErpStub;

public class FasiTest extends AppTest {

    /** Clicks the row of the overlay's list whose label contains testo; valore, when given, goes into its value field. */
    private static void spunta(DettaglioOrdineActivity2Test p, int lista, String testo, String valore) {
        RecyclerView rv = p.findViewById(lista);
        // The list's rows exist after a layout pass.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        // The fixed 4000 px height limits how many rows get bound.
        rv.layout(0, 0, 1000, 4000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View riga = rv.getChildAt(i);
            // Initial-check rows label their box checkBox, while the operator lists use
            // checkbox_controllo. The wrong id would give null and fail on getText.
            CheckBox cb = riga.findViewById(lista == R.id.recycler_controlli ? R.id.checkBox : R.id.checkbox_controllo);
            // The first row whose label contains the text wins, so a check code or a surname is
            // enough to find it.
            if (cb.getText().toString().contains(testo)) {
                riga.performClick();
                if (valore != null) {
                    ((EditText) riga.findViewById(R.id.campoValore)).setText(valore);
                }
                return;
            }
        }
        throw new AssertionError(testo + " non in elenco");
    }

    private static void scegliOra(View campo, int ora, int minuti) {
        campo.performClick();
        // The tap opens a TimePickerDialog, which is taken as the latest dialog, set and
        // confirmed. Idling the main looper runs the screen's reaction to the chosen time before
        // the test continues.
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(ora, minuti);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void scegliData(View campo, LocalDate data) {
        campo.performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at 0 while LocalDate months start at 1, hence the -1: May,
        // 5, is passed as 4.
        d.updateDate(data.getYear(), data.getMonthValue() - 1, data.getDayOfMonth());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows of the tab's table. */
    private static List<ViewGroup> righe(DettaglioOrdineActivity2Test p) {
        TableLayout t = p.findViewById(R.id.tabContentTable);
        List<ViewGroup> righe = new ArrayList<>();
        for (int i = 0; i < t.getChildCount(); i++) {
            // The cast assumes every child of the table is a row ViewGroup.
            righe.add((ViewGroup) t.getChildAt(i));
        }
        return righe;
    }

    /** The texts of a row's visible cells, trimmed. */
    private static List<String> testi(ViewGroup riga) {
        List<String> testi = new ArrayList<>();
        for (int k = 0; k < riga.getChildCount(); k++) {
            View c = riga.getChildAt(k);
            // Hidden cells are skipped and texts trimmed, so callers' indexes count only the
            // visible cells, and trailing spaces never break a comparison.
            if (c instanceof TextView && c.getVisibility() == View.VISIBLE) {
                testi.add(((TextView) c).getText().toString().trim());
            }
        }
        return testi;
    }

    /** The first row of the table holding a cell with this text. */
    private static ViewGroup riga(DettaglioOrdineActivity2Test p, String testo) {
        for (ViewGroup r : righe(p)) {
            // Rows are searched top to bottom, so a text found in several rows returns the topmost
            // one.
            if (testi(r).contains(testo)) {
                return r;
            }
        }
        throw new AssertionError(testo + " non in tabella");
    }

    /** The button with this text anywhere in the tab's table. */
    private static View bottone(DettaglioOrdineActivity2Test p, String testo) {
        ArrayList<View> trovati = new ArrayList<>();
        // findViewsWithText matches a case-insensitive substring, so the first hit in layout order
        // is the one used.
        p.findViewById(R.id.tabContentTable).findViewsWithText(trovati, testo, View.FIND_VIEWS_WITH_TEXT);
        if (trovati.isEmpty()) {
            throw new AssertionError(testo + " non in tabella");
        }
        return trovati.get(0);
    }

    /** GET of the stand-in with the screen's token. */
    private static JSONArray erp(DettaglioOrdineActivity2Test p, String percorso) throws Exception {
        // The URL joins RemoteUrl, /api/v1.0/ and the path. A non-2xx status makes getInputStream
        // throw. The body, read whole as UTF-8, must be a JSON array or a JSONException follows.
        HttpURLConnection c = (HttpURLConnection) new URL(p.connetti.RemoteUrl + "/api/v1.0/" + percorso).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + p.connetti.Bearer);
        return new JSONArray(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Machine phases of order 1201 in the stand-in, in posting order. */
    private static List<JSONObject> fasiMacchina(DettaglioOrdineActivity2Test p) throws Exception {
        JSONArray a = erp(p, "FasiMacchina/1/1/C25-0087");
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            l.add(a.getJSONObject(i));
        }
        return l;
    }

    /** Operator phases of a machine phase in the stand-in as "id ruolo inizio fine". */
    private static List<String> fasiOperatore(DettaglioOrdineActivity2Test p, String guid) throws Exception {
        JSONArray a = erp(p, "FasiOperatore/" + guid);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            // An open phase's fine is JSON null and prints as "null", which the expected strings
            // spell out.
            l.add(o.get("n_ID_NOMI") + " " + o.get("iD_RUOLO") + " " + o.get("inizio") + " " + o.get("fine"));
        }
        return l;
    }

    /** The user ticks the mandatory checks (VI-02 with a value). */
    private static void spuntaObbligatori(DettaglioOrdineActivity2Test p) {
        // These are the three checks the mandatory-check warning lists; VI-02 also needs a value.
        spunta(p, R.id.recycler_controlli, "VI-01", null);
        spunta(p, R.id.recycler_controlli, "VI-02", "L25-0412");
        spunta(p, R.id.recycler_controlli, "VI-04", null);
    }

    /** Then picks responsible 2001, quality responsible 2003 and operator 2005 and sends: the screen restarts itself and loads again. */
    private DettaglioOrdineActivity2Test avviaConOperatori(DettaglioOrdineActivity2Test p) {
        // One operator is picked per list: R for responsible, Q for quality and O for operator.
        // After the send, the test continues on the screen loaded from the restart intent, not on
        // p.
        spunta(p, R.id.recycler_operatoriR, "Colombo", null);
        spunta(p, R.id.recycler_operatoriQ, "Galli", null);
        spunta(p, R.id.recycler_operatoriO, "Barbieri", null);
        p.findViewById(R.id.btn_sendfasiiniziali).performClick();
        attendiRete();
        return caricaProdotto(prossimaActivity(p));
    }

    private DettaglioOrdineActivity2Test primoAvvio() {
        scegliTerminale("mrossi", "COSMLOMB", "Lodi2025!", 1, 1, "LO-RIE1");
        DettaglioOrdineActivity2Test p = apriProdotto("OP25001201", 1011);
        spuntaObbligatori(p);
        return avviaConOperatori(p);
    }

    /** The user taps a tab button; its table comes after the screen's timed steps (the phase's attendance is read 1 s after the table). */
    private void sezione(DettaglioOrdineActivity2Test p, int bottone) {
        // The first passo lets the table build, and the second runs the attendance read the screen
        // makes 1 s after it.
        p.findViewById(bottone).performClick();
        passo();
        passo();
    }

    @Test
    public void verificheInizialiEPrimoAvvio() throws Exception {
        scegliTerminale("mrossi", "COSMLOMB", "Lodi2025!", 1, 1, "LO-RIE1");
        DettaglioOrdineActivity2Test p = apriProdotto("OP25001201", 1011);
        // With no checks on record the overlay opens by itself. The responsible list filters on
        // the search text, going from two entries to one for "ferr"; clearing the text restores
        // the list for the later picks.
        assertEquals(View.VISIBLE, p.findViewById(R.id.overlay_verificheiniziali).getVisibility());
        RecyclerView.Adapter<?> responsabili = ((RecyclerView) p.findViewById(R.id.recycler_operatoriR)).getAdapter();
        assertEquals(2, responsabili.getItemCount());
        ((EditText) p.findViewById(R.id.edit_ricerca_responsabili)).setText("ferr");
        assertEquals(1, responsabili.getItemCount());
        ((EditText) p.findViewById(R.id.edit_ricerca_responsabili)).setText("");

        // Sending with nothing ticked lists every missing mandatory check and what each lacks.
        p.findViewById(R.id.btn_sendfasiiniziali).performClick();
        assertEquals("Controlli obbligatori: Per proseguire completare i seguenti controlli:"
                + "\n• VI-01 - Linea pulita e libera da materiali della lavorazione precedente (selezionare)"
                + "\n• VI-02 - Lotto sfuso conforme all'ordine (selezionare) (compilare il valore)"
                + "\n• VI-04 - Etichette e astucci corrispondenti all'articolo (selezionare)", avviso());
        spuntaObbligatori(p);
        spunta(p, R.id.recycler_operatoriR, "Colombo", null);
        // With only a responsible picked, the send is refused until a quality responsible is
        // chosen too.
        p.findViewById(R.id.btn_sendfasiiniziali).performClick();
        assertEquals("Attenzione: Per proseguire selezionare almeno un responsabile e un responsabile qualità", avviso());
        spunta(p, R.id.recycler_operatoriR, "Colombo", null);

        DettaglioOrdineActivity2Test q = avviaConOperatori(p);
        assertTrue(ShadowToast.showedToast("Controlli iniziali inviati con successo"));
        assertEquals(View.GONE, p.findViewById(R.id.overlay_verificheiniziali).getVisibility());
        // Every initial check is posted, ticked or not, with true or false and its typed value.
        // The operator recorded on each is the responsible, 2001.
        JSONArray iniziali = erp(q, "FasiIniziali/1/1/41/40/2025/1201/C25-0087");
        List<String> controlli = new ArrayList<>();
        for (int i = 0; i < iniziali.length(); i++) {
            JSONObject f = iniziali.getJSONObject(i);
            controlli.add(f.get("operatore") + " " + f.get("n_ID_R_DOCP") + " " + f.get("iD_FASE_INIZIALE") + " " + f.get("valore") + " " + f.get("valorecampo"));
        }
        assertEquals(Arrays.asList("2001 1011 VI-01 true ", "2001 1011 VI-02 true L25-0412", "2001 1011 VI-03 false ",
                "2001 1011 VI-04 true ", "2001 1011 VI-05 false ", "2001 1011 VI-06 false "), controlli);
        List<JSONObject> macchina = fasiMacchina(q);
        assertEquals(1, macchina.size());
        assertEquals(1011, macchina.get(0).getInt("n_ID_R_DOCP"));
        assertTrue(macchina.get(0).isNull("fine"));
        String inizio = macchina.get(0).getString("inizio");
        assertEquals(Arrays.asList("2001 R " + inizio + " null", "2003 Q " + inizio + " null", "2005 O " + inizio + " null"),
                fasiOperatore(q, macchina.get(0).getString("guidmacchina")));

        // The screen, loaded again, has its initial checks and shows the running phase.
        assertEquals(View.GONE, q.findViewById(R.id.overlay_verificheiniziali).getVisibility());
        sezione(q, R.id.BtnLavorazioni);
        riga(q, "Interrompi lavorazione");
        // Row 2 of Lavorazioni shows the start's date and time, formatted by
        // ConnettiTest.Formatta, and an empty end.
        assertEquals(Arrays.asList(ConnettiTest.Formatta(inizio, "Data"), ConnettiTest.Formatta(inizio, "Ora"), ""), testi(righe(q).get(2)));
        // The local work log marks the product running on the order screen.
        DettaglioOrdineActivityTest prodotti = apriOrdine("OP25001201");
        // Column 6 of the product's row on the order screen holds its state.
        assertEquals("In corso", testi((ViewGroup) ((TableLayout) prodotti.findViewById(R.id.tabContentTable)).getChildAt(1)).get(6));
    }

    @Test
    public void unTabletAlPrimoLoginSenzaFasiSulServerApreLeVerificheIniziali() {
        scegliTerminale("mrossi", "COSMLOMB", "Lodi2025!", 1, 1, "LO-RIE1");
        // Even with the Installazione flag set, the screen opens the initial checks when the
        // server has no phase. It then stores the flag as false, since a default of true would
        // otherwise be read back.
        prefs().edit().putBoolean("Installazione", true).apply();
        DettaglioOrdineActivity2Test p = apriProdotto("OP25001201", 1011);
        assertEquals(View.VISIBLE, p.findViewById(R.id.overlay_verificheiniziali).getVisibility());
        assertFalse(prefs().getBoolean("Installazione", true));
    }

    @Test
    public void lavorazioneInterrottaRipresaEModificata() throws Exception {
        DettaglioOrdineActivity2Test q = primoAvvio();
        // The pickers set times on the current day, so expected timestamps are built from today's
        // date.
        String oggi = LocalDate.now().toString();
        sezione(q, R.id.BtnLavorazioni);
        // Cell 0 of the stop row is the end time. 00:00 precedes the phase's start, so the stop is
        // refused and the phase stays open.
        View fine = riga(q, "Interrompi lavorazione").getChildAt(0);
        scegliOra(fine, 0, 0);
        bottone(q, "Interrompi lavorazione").performClick();
        assertTrue(avviso().startsWith("Attenzione: Orario NON valido: deve essere successivo alle "));
        assertTrue(fasiMacchina(q).get(0).isNull("fine"));

        // Stopped at 23:59: the phase and its operators' phases end.
        scegliOra(fine, 23, 59);
        bottone(q, "Interrompi lavorazione").performClick();
        attendiRete();
        String prima = fasiMacchina(q).get(0).getString("guidmacchina");
        String inizio = fasiMacchina(q).get(0).getString("inizio");
        // Stored ends are today's date followed by T23:59:00, with the seconds always 00.
        String fineOggi = " " + oggi + "T23:59:00";
        assertEquals(oggi + "T23:59:00", fasiMacchina(q).get(0).getString("fine"));
        assertEquals(Arrays.asList("2001 R " + inizio + fineOggi, "2003 Q " + inizio + fineOggi, "2005 O " + inizio + fineOggi),
                fasiOperatore(q, prima));

        // A new phase from 08:30 with two other operators, chosen in the attendance overlay.
        passo();
        scegliOra(riga(q, "Inizia lavorazione").getChildAt(0), 8, 30);
        bottone(q, "Inizia lavorazione").performClick();
        // A new start reuses the initial overlay for attendance only: the checks side and its send
        // button are hidden, and datainizio shows the chosen start.
        assertEquals(View.VISIBLE, q.findViewById(R.id.overlay_verificheiniziali).getVisibility());
        assertEquals(View.GONE, q.findViewById(R.id.LatoControlli).getVisibility());
        assertEquals(View.GONE, q.findViewById(R.id.btn_sendfasiiniziali).getVisibility());
        assertEquals(oggi + "T08:30:00", ((TextView) q.findViewById(R.id.datainizio)).getText().toString());
        spunta(q, R.id.recycler_operatoriR, "Ferri", null);
        spunta(q, R.id.recycler_operatoriQ, "Moretti", null);
        // Only the newly picked operators join the new phase; the first phase's operators are not
        // carried over, as the two-entry list shows.
        q.findViewById(R.id.btn_sendPresenze).performClick();
        attendiRete();
        passo();
        passo();
        List<JSONObject> macchina = fasiMacchina(q);
        assertEquals(2, macchina.size());
        assertEquals(oggi + "T08:30:00", macchina.get(1).getString("inizio"));
        assertTrue(macchina.get(1).isNull("fine"));
        assertEquals(Arrays.asList("2002 R " + oggi + "T08:30:00 null", "2004 Q " + oggi + "T08:30:00 null"),
                fasiOperatore(q, macchina.get(1).getString("guidmacchina")));

        // Presenze shows the new phase's operators; the phase spinner switches to the first phase's.
        sezione(q, R.id.BtnPresenze);
        riga(q, "2004 - Moretti Luca");
        Spinner fasi = null;
        for (ViewGroup r : righe(q)) {
            // The phase spinner sits inside the first cell of its row, and the last such row found
            // is the one used.
            if (r.getChildAt(0) instanceof ViewGroup && ((ViewGroup) r.getChildAt(0)).getChildAt(0) instanceof Spinner) {
                fasi = (Spinner) ((ViewGroup) r.getChildAt(0)).getChildAt(0);
            }
        }
        for (int i = 0; i < fasi.getCount(); i++) {
            // The first phase's label ends with its end time, 23:59. Selecting it reloads the
            // table during the two passo steps.
            if (fasi.getItemAtPosition(i).toString().endsWith(" a 23:59")) {
                fasi.setSelection(i);
            }
        }
        passo();
        passo();
        // Operator 2005 belongs only to the first phase, so that phase's start and its 23:59 end
        // appear in the row.
        assertEquals(Arrays.asList("2005 - Barbieri Anna", "O", ConnettiTest.Formatta(inizio, "Data"), ConnettiTest.Formatta(inizio, "Ora"), "23:59"),
                testi(riga(q, "2005 - Barbieri Anna")));

        // Modifica: the first phase from 07:15.
        sezione(q, R.id.BtnLavorazioni);
        // Cell 1 of the first phase's row is its start time.
        scegliOra(riga(q, "23:59").getChildAt(1), 7, 15);
        bottone(q, "Modifica").performClick();
        // Changed times first raise a warning about the linked attendance and are then posted. The
        // second phase keeps no end.
        assertEquals("Attenzione: hai modificato date ed ore.\nVerificare la coerenza con le presenze collegate", avviso());
        attendiRete();
        assertEquals(oggi + "T07:15:00", fasiMacchina(q).get(0).getString("inizio"));
        assertEquals(oggi + "T23:59:00", fasiMacchina(q).get(0).getString("fine"));
        assertTrue(fasiMacchina(q).get(1).isNull("fine"));

        // An end before the start: the picker refuses it.
        passo();
        passo();
        // Cell 2 is the end. 06:00 is before the 07:15 start, so it is refused and the cell keeps
        // 23:59.
        View finePrima = riga(q, "07:15").getChildAt(2);
        scegliOra(finePrima, 6, 0);
        assertEquals("Attenzione: Orario non valido. Seleziona un orario dopo le 07:15", avviso());
        assertEquals("23:59", ((TextView) finePrima).getText().toString());

        // A phase started at midnight shows no start time: Modifica asks to check date and time.
        scegliOra(riga(q, "07:15").getChildAt(1), 0, 0);
        bottone(q, "Modifica").performClick();
        attendiRete();
        // The first Modifica is accepted and stores T00:00:00. After the reload the start shows
        // empty, so the second Modifica is refused.
        assertEquals(oggi + "T00:00:00", fasiMacchina(q).get(0).getString("inizio"));
        passo();
        passo();
        bottone(q, "Modifica").performClick();
        assertEquals("Attenzione: Attenzione, controllare data e ora", avviso());
    }

    @Test
    public void fasiOperatoreDiDueFasiEPresenzeGiunteDopoIlSecondo() throws Exception {
        DettaglioOrdineActivity2Test q = primoAvvio();
        sezione(q, R.id.BtnLavorazioni);
        // As in the previous test, the phase is stopped at 23:59 and restarted at 08:30 with two
        // new operators, leaving two machine phases.
        scegliOra(riga(q, "Interrompi lavorazione").getChildAt(0), 23, 59);
        bottone(q, "Interrompi lavorazione").performClick();
        attendiRete();
        passo();
        scegliOra(riga(q, "Inizia lavorazione").getChildAt(0), 8, 30);
        bottone(q, "Inizia lavorazione").performClick();
        spunta(q, R.id.recycler_operatoriR, "Ferri", null);
        spunta(q, R.id.recycler_operatoriQ, "Moretti", null);
        q.findViewById(R.id.btn_sendPresenze).performClick();
        attendiRete();

        // Loaded again, the screen lists the operators of both machine phases.
        DettaglioOrdineActivity2Test p = apriProdotto("OP25001201", 1011);
        // This view is read as a TextView; every machine phase's guid must appear in its text.
        String elenco = ((TextView) p.findViewById(R.id.recycler_elencofasioperatore)).getText().toString();
        for (JSONObject fase : fasiMacchina(p)) {
            assertTrue(elenco.contains("guidmacchina: " + fase.getString("guidmacchina")));
        }

        // Presenze again, the stand-in (serving under its class lock) answering after the screen's 1 s.
        sezione(p, R.id.BtnPresenze);
        // While the test holds the ErpStub class lock, the server cannot answer, yet both 1 s
        // advances still let the screen send its delayed request. Releasing the lock lets the
        // answer arrive, and the new phase's operator must still be listed.
        synchronized (ErpStub.class) {
            p.findViewById(R.id.BtnPresenze).performClick();
            avanza(1000);
            avanza(1000);
        }
        attendiRete();
        riga(p, "2004 - Moretti Luca");
    }

    @Test
    public void presenzeElencoAggiuntaEModifica() throws Exception {
        DettaglioOrdineActivity2Test q = primoAvvio();
        String oggi = LocalDate.now().toString();
        // This is the guid of the only machine phase after the first start.
        String guid = fasiMacchina(q).get(0).getString("guidmacchina");
        sezione(q, R.id.BtnPresenze);
        // Aggiungi with empty fields is refused.
        bottone(q, "Aggiungi").performClick();
        assertEquals("Attenzione: Inserire Operatore, data e ora", avviso());

        // Operator 2006 from tomorrow 06:00.
        ViewGroup inserimento = null;
        for (ViewGroup r : righe(q)) {
            // The insertion row is the one whose second cell is an AutoCompleteTextView. Its cells
            // are 1 for the operator, 3 for the date, 4 for the start and 5 for the end.
            if (r.getChildCount() > 1 && r.getChildAt(1) instanceof AutoCompleteTextView) {
                inserimento = r;
            }
        }
        AutoCompleteTextView operatore = (AutoCompleteTextView) inserimento.getChildAt(1);
        // Robolectric builds no suggestion list: the tap on "2006 - Costa Davide - O" reaches the field's listener as from that list.
        ListView suggerimenti = new ListView(context);
        suggerimenti.setAdapter(operatore.getAdapter());
        for (int i = 0; i < operatore.getAdapter().getCount(); i++) {
            if (operatore.getAdapter().getItem(i).toString().startsWith("2006 ")) {
                // The matching index is passed as both the position and the id.
                operatore.getOnItemClickListener().onItemClick(suggerimenti, null, i, i);
            }
        }
        // Tomorrow from 06:00 to 14:00 becomes the fourth operator phase of the same machine
        // phase, after 2001, 2003 and 2005.
        LocalDate domani = LocalDate.now().plusDays(1);
        scegliData(inserimento.getChildAt(3), domani);
        scegliOra(inserimento.getChildAt(4), 6, 0);
        scegliOra(inserimento.getChildAt(5), 14, 0);
        bottone(q, "Aggiungi").performClick();
        attendiRete();
        List<String> presenze = fasiOperatore(q, guid);
        assertEquals(4, presenze.size());
        assertEquals("2006 O " + domani + "T06:00:00 " + domani + "T14:00:00", presenze.get(3));

        // Listed newest first by date and start.
        passo();
        passo();
        sezione(q, R.id.BtnPresenze);
        List<String> nomi = new ArrayList<>();
        for (ViewGroup r : righe(q)) {
            // Attendance rows have five cells, and their first text reads as "id - name".
            if (r.getChildCount() == 5 && testi(r).get(0).matches("\\d+ - .*")) {
                nomi.add(testi(r).get(0));
            }
        }
        // 2006 starts tomorrow, so it comes ahead of the three operators who started with the
        // phase today.
        assertEquals(Arrays.asList("2006 - Costa Davide", "2001 - Colombo Paolo", "2003 - Galli Chiara", "2005 - Barbieri Anna"), nomi);
        // The tablet's copy of the phase's attendance, read again with each list, holds each of them once.
        assertEquals(4, DatabaseUtils.queryNumEntries(new DBHelper(context).getReadableDatabase(), "fasi_operatore", "guid_macchina = ?", new String[]{guid}));

        // Modifica: operator 2005 leaves at 23:58.
        scegliOra(riga(q, "2005 - Barbieri Anna").getChildAt(4), 23, 58);
        bottone(q, "Modifica").performClick();
        attendiRete();
        assertTrue(fasiOperatore(q, guid).get(2).matches("2005 O " + oggi + "T\\d\\d:\\d\\d:00 " + oggi + "T23:58:00"));
    }

    @Test
    public void unaLavorazioneApertaDiUnAltroProdottoBloccaIlNuovoAvvio() {
        scegliTerminale("mrossi", "COSMLOMB", "Lodi2025!", 1, 1, "LO-RIE1");
        // Product 1011 (CR-IDR-050) running in the local work log.
        DBHelper.insertLavorazione(new DBHelper(context).getWritableDatabase(), "LO-RIE1", 1, 1, 41, 40, "2025", 1201, "C25-0087", "PF", "CR-IDR-050",
                "2025-05-20T08:00:00", "", 0, 1011);
        DettaglioOrdineActivity2Test p = apriProdotto("OP25001201", 1014);
        // The warning names the running job's keys, and the initial-checks overlay stays closed.
        assertEquals("Attenzione: Ci sono altre lavorazioni in Corso.\nCommessa: C25-0087 | Ord: 1201 | Art: CR-IDR-050\n"
                + " Ditta: 1 | Sede: 1 | Term: LO-RIE1 | ID: 1011\n------------------------------------------------------\n"
                + "Non puoi avviare una nuova lavorazione", avviso());
        assertEquals(View.GONE, p.findViewById(R.id.overlay_verificheiniziali).getVisibility());
        // Its own running job does not block the product.
        p = apriProdotto("OP25001201", 1011);
        assertEquals(View.VISIBLE, p.findViewById(R.id.overlay_verificheiniziali).getVisibility());
    }
}
