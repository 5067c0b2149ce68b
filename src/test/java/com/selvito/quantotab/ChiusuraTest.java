/*
 * Drives the order-detail screen through a running job and checks what it shows and sends: the
 * periodic quality checks with their alarm sound, a production posting with its parcel number and
 * per-component quantities, the closing-data overlay, and the limits on end weights and residual
 * rolls. Every scenario starts from lavorazioneAvviata. It picks the terminal, opens product 1011
 * of order OP25001201, passes the initial checks and returns the restarted screen, so the later
 * helpers act on that fresh instance. Results are read from the screen's views and back from the
 * server through DatiSaldoApi and the screen's connetti. Each network step is therefore awaited
 * before its assertions.
 */
package com.selvito.quantotab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChiusuraTest extends AppTest {

    /** The rows of a list of an overlay, laid out tall enough to show them all. */
    private static List<View> voci(DettaglioOrdineActivity2Test p, int lista) {
        // Measuring at an exact 1000x4000 and laying out makes the RecyclerView bind its rows.
        // Without this pass getChildCount is 0. Only the rows that fit in the 4000 px height are
        // bound.
        RecyclerView rv = p.findViewById(lista);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 4000);
        List<View> voci = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            voci.add(rv.getChildAt(i));
        }
        return voci;
    }

    /** The texts of a table's row (an EditText gives its text; views that are no TextView are left out). */
    private static List<String> testi(View riga) {
        List<String> testi = new ArrayList<>();
        // The cast assumes the row is a ViewGroup such as a TableRow; any other view throws
        // ClassCastException here.
        ViewGroup g = (ViewGroup) riga;
        for (int k = 0; k < g.getChildCount(); k++) {
            // Buttons and EditTexts are TextView subclasses, so their texts are collected too.
            // Only non-TextView children are dropped, and callers' indexes count the filtered
            // list.
            if (g.getChildAt(k) instanceof TextView) {
                testi.add(((TextView) g.getChildAt(k)).getText().toString());
            }
        }
        return testi;
    }

    private static EditText cella(TableLayout t, int riga, int colonna) {
        // Row 0 of these tables is the header, so callers pass 1 for the first data row. A cell
        // that is not an EditText fails the cast.
        return (EditText) ((ViewGroup) t.getChildAt(riga)).getChildAt(colonna);
    }

    /** The screen the app restarted itself with its own intent, run until loaded. */
    private DettaglioOrdineActivity2Test ricarica(DettaglioOrdineActivity2Test p) {
        // The restart is the intent the screen fired; null means the screen did not restart
        // itself, and the assert reports that.
        Intent intent = prossimaActivity(p);
        assertNotNull("schermata non riavviata", intent);
        DettaglioOrdineActivity2Test nuova = caricaProdotto(intent);
        // passo lets the new screen's queued loading run before the screen is handed to the test.
        passo();
        return nuova;
    }

    /**
     * Product 1011 of order OP25001201 with its job running, as the user starts it: the initial checks ticked (with
     * their values), responsible Colombo and quality responsible Galli, send; the screen restarts itself.
     */
    private DettaglioOrdineActivity2Test lavorazioneAvviata() {
        // Terminal and login are set before anything else, because the product screen opens under
        // them.
        scegliTerminale("mrossi", "COSMLOMB", "Lodi2025!", 1, 1, "LO-RIE1");
        DettaglioOrdineActivity2Test p = apriProdotto("OP25001201", 1011);
        // Every initial check is ticked by tapping its row. A row whose value field is shown also
        // needs a value to be accepted, so "1" is typed there.
        for (View v : voci(p, R.id.recycler_controlli)) {
            v.performClick();
            EditText valore = v.findViewById(R.id.campoValore);
            if (valore.getVisibility() == View.VISIBLE) {
                valore.setText("1");
            }
        }
        // The first row of each list is picked: sending needs at least one responsible and one
        // quality responsible.
        voci(p, R.id.recycler_operatoriR).get(0).performClick();
        voci(p, R.id.recycler_operatoriQ).get(0).performClick();
        p.findViewById(R.id.btn_sendfasiiniziali).performClick();
        // Waiting for the send makes the restart intent available when ricarica reads it.
        attendiRete();
        return ricarica(p);
    }

    /** Types the quantity produced as the user does (focused field, the screen reacts 1 s later). */
    private void versa(DettaglioOrdineActivity2Test p, String quantita) {
        EditText qta = p.findViewById(R.id.qta_versata);
        // Focus comes first because the screen reacts to this field as the user edits it. The 1000
        // ms advance runs the delayed reaction; for example, 240 turns Confezioni into 10,00.
        qta.requestFocus();
        qta.setText(quantita);
        avanza(1000);
    }

    private static View bottone(ViewGroup contenitore, String testo) {
        ArrayList<View> trovati = new ArrayList<>();
        // findViewsWithText matches a case-insensitive substring, so the first match is used. The
        // assert turns a missing button into a readable failure.
        contenitore.findViewsWithText(trovati, testo, View.FIND_VIEWS_WITH_TEXT);
        assertTrue(testo + " non presente", trovati.size() > 0);
        return trovati.get(0);
    }

    /** Ticks Saldo ("Sì": quantities recomputed), types the quantity and taps "Chiudi lavorazione": the closing overlay, loaded. */
    private void apriChiusura(DettaglioOrdineActivity2Test p, String quantita) {
        // Ticking Saldo asks for confirmation in an ATTENZIONE dialog, and only the positive
        // answer leaves the box ticked.
        p.findViewById(R.id.Saldo).performClick();
        AlertDialog domanda = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ATTENZIONE!", shadowOf(domanda).getTitle());
        domanda.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(((CheckBox) p.findViewById(R.id.Saldo)).isChecked());
        versa(p, quantita);
        // The closing button is in the products table. Its work shows the loader, so the overlay's
        // visibility is checked only after the loader is gone.
        bottone(p.findViewById(R.id.tabContentTable), "Chiudi lavorazione").performClick();
        View loader = p.findViewById(R.id.loaderOverlay);
        attendi(() -> loader.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, p.findViewById(R.id.overlay_saldocommessa).getVisibility());
    }

    /** Produced quantity (QTA_DONE) of each line of the order the screen last loaded from the stand-in, as "id=qta". */
    private static List<String> quantitaProdotte(DettaglioOrdineActivity2Test p) throws Exception {
        // These are the order lines the screen received last. Each is rendered as id=QTA_DONE
        // using Java's double formatting, for example 1012=13.0.
        JSONArray righe = p.connetti.getLstRigheOrdine();
        List<String> qta = new ArrayList<>();
        for (int i = 0; i < righe.length(); i++) {
            JSONObject r = righe.getJSONObject(i);
            qta.add(r.getInt("N_ID_R_DOCP") + "=" + r.getDouble("QTA_DONE"));
        }
        return qta;
    }

    /** The products table of the order screen, row of product refprod. */
    private List<String> rigaOrdine(String barcode, int refprod) {
        // The order screen is opened afresh so the row reflects the server's current state. Row 0
        // is the header and is skipped, and the product id is the last text of each row.
        TableLayout t = apriOrdine(barcode).findViewById(R.id.tabContentTable);
        for (int i = 1; i < t.getChildCount(); i++) {
            List<String> riga = testi(t.getChildAt(i));
            // The match is on the last collected text, so every row of this table must end in a
            // TextView holding the product id.
            if (riga.get(riga.size() - 1).equals(String.valueOf(refprod))) {
                return riga;
            }
        }
        throw new AssertionError(refprod + " non in tabella");
    }

    private static void scrivi(DettaglioOrdineActivity2Test p, int id, String testo) {
        ((EditText) p.findViewById(id)).setText(testo);
    }

    private static String testo(DettaglioOrdineActivity2Test p, int id) {
        return ((TextView) p.findViewById(id)).getText().toString();
    }

    /** The closing overlay's fields the tests fill: weights of the one SFUSO component, roll 1, lots, notes. */
    private static List<String> datiChiusura(DettaglioOrdineActivity2Test p) {
        // Row 1 of the weights table is the single SFUSO component. Cells 4, 5 and 6 are start
        // weight, end weight and tare, as the header in the saldo test confirms.
        TableLayout pesi = p.findViewById(R.id.tabSaldoContentTable);
        return Arrays.asList(cella(pesi, 1, 4).getText().toString(), cella(pesi, 1, 5).getText().toString(),
                cella(pesi, 1, 6).getText().toString(), testo(p, R.id.edtRotolo1), testo(p, R.id.edtResiduo1),
                testo(p, R.id.edtLottiFlaconi), testo(p, R.id.edtNote), testo(p, R.id.edtNoteEtichette), testo(p, R.id.edtConsiderazioni));
    }

    private void compilaChiusura(DettaglioOrdineActivity2Test p, String inizio, String fine, String rotolo, String residuo) {
        TableLayout pesi = p.findViewById(R.id.tabSaldoContentTable);
        cella(pesi, 1, 4).setText(inizio);
        cella(pesi, 1, 5).setText(fine);
        // The tare is always 1,2 in these tests; it is read back formatted as 1,20.
        cella(pesi, 1, 6).setText("1,2");
        scrivi(p, R.id.edtRotolo1, rotolo);
        scrivi(p, R.id.edtResiduo1, residuo);
        scrivi(p, R.id.edtLottiFlaconi, "LF-77");
        scrivi(p, R.id.edtNote, "Fine turno");
        scrivi(p, R.id.edtNoteEtichette, "Etichette ok");
        scrivi(p, R.id.edtConsiderazioni, "Nessuna");
        // The 1 s advance lets the screen's delayed checks on these fields run before any button
        // is pressed.
        avanza(1000);
    }

    @Test
    public void controlliQualitaOgniCinqueMinutiConSuono() {
        // Every media source gets a 1000 ms duration and no preparation delay, so the alarm can
        // reach STARTED under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(sorgente -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        DettaglioOrdineActivity2Test p = lavorazioneAvviata();
        View overlay = p.findViewById(R.id.overlay_controlliqualita);
        assertEquals(View.GONE, overlay.getVisibility());

        // Only after five minutes of clock does the quality overlay appear; before that it is
        // hidden.
        avanza(5 * 60 * 1000);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The alarm plays looping until the overlay is sent or closed.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(p.mediaPlayer).getState());
        assertTrue(p.mediaPlayer.isLooping());
        List<View> voci = voci(p, R.id.recycler_controlliqualita);
        List<String> controlli = new ArrayList<>();
        for (View v : voci) {
            // A label is marked [valore] when its value field is visible, so the expected list
            // fixes which checks require a value.
            controlli.add(((TextView) v.findViewById(R.id.checkBox)).getText() + (v.findViewById(R.id.campoValore).getVisibility() == View.VISIBLE ? " [valore]" : ""));
        }
        assertEquals(Arrays.asList("CQ-101 - Peso netto medio (g) [valore]", "CQ-102 - Tenuta tappo verificata",
                "CQ-103 - Codice lotto e scadenza leggibili", "CQ-104 - Note aspetto prodotto [valore]"), controlli);

        // CQ-101 is ticked with a value and CQ-102 is ticked without one. CQ-104 needs a value but
        // has none, so the first send is refused and the overlay stays open.
        voci.get(0).performClick();
        ((EditText) voci.get(0).findViewById(R.id.campoValore)).setText("50,5");
        voci.get(1).performClick();
        p.findViewById(R.id.btn_sendclqualita).performClick();
        assertEquals("Valori mancanti: Per inviare i controlli qualità compilare il valore dei seguenti controlli:\n"
                + "• CQ-104 - Note aspetto prodotto", avviso());
        assertEquals(View.VISIBLE, overlay.getVisibility());

        ((EditText) voci.get(3).findViewById(R.id.campoValore)).setText("Omogeneo");
        // The current player is held in a local so its state can still be read after the send,
        // once the screen may have replaced or cleared its field.
        MediaPlayer suono = p.mediaPlayer;
        p.findViewById(R.id.btn_sendclqualita).performClick();
        attendiRete();
        // The extra 2000 ms lets the overlay close after the send; the player then reaches END.
        avanza(2000);
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(suono).getState());
        passo();
        TableLayout t = p.findViewById(R.id.tabContentTable);
        List<List<String>> righe = new ArrayList<>();
        // The loop reads from row 2 up to the one before the last, which are the check rows. Their
        // timestamp cell changes on every run, so it is matched as dd/MM/yyyy HH:mm and then
        // removed.
        for (int i = 2; i < t.getChildCount() - 1; i++) {
            List<String> riga = testi(t.getChildAt(i));
            assertTrue(riga.get(1), riga.get(1).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
            riga.remove(1);
            righe.add(riga);
        }
        // Operator: the screen sends the fixed N_ID_NOMI 2, no operator of the ditta.
        assertEquals(Arrays.asList(Arrays.asList("", "CQ-101 - Peso netto medio (g)", "50,5", "SI"),
                Arrays.asList("", "CQ-102 - Tenuta tappo verificata", "", "SI"),
                Arrays.asList("", "CQ-103 - Codice lotto e scadenza leggibili", "", "NO"),
                Arrays.asList("", "CQ-104 - Note aspetto prodotto", "Omogeneo", "NO")), righe);

        // Five minutes later it comes back with its sound; closed, then opened by "Aggiungi Controllo": cleared, no alarm.
        avanza(5 * 60 * 1000);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Each alarm uses a new player, so the field is read again.
        suono = p.mediaPlayer;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(suono).getState());
        p.findViewById(R.id.close_controlliqualita).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(suono).getState());
        // Opening the overlay from the button instead of the timer shows the values emptied and
        // starts no alarm, which the null mediaPlayer confirms.
        bottone(t, "Aggiungi Controllo").performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("", ((EditText) voci(p, R.id.recycler_controlliqualita).get(0).findViewById(R.id.campoValore)).getText().toString());
        assertNull(p.mediaPlayer);
    }

    @Test
    public void versamentoConColliEQuoteDeiComponenti() throws Exception {
        DettaglioOrdineActivity2Test p = lavorazioneAvviata();
        TableLayout t = p.findViewById(R.id.tabContentTable);
        // Posting with no quantity typed only shows a toast.
        bottone(t, "Effettua un versamento").performClick();
        assertEquals("Attenzione, valore versamento necessario", ShadowToast.getTextOfLatestToast());

        versa(p, "240");
        // Both component rows scale their totals by 240/1200: the jars go from 1.200,00 to 240,00,
        // and the bulk from 62,40 to 12,48.
        assertEquals("10,00", testo(p, R.id.Confezioni));
        assertEquals(Arrays.asList("SF", "SF-CR-IDR ", "Sfuso crema idratante viso", "L25-0412", "62,40", "12,48"), testi(t.getChildAt(1)));
        assertEquals(Arrays.asList("MP", "VAS-050-VT ", "Vasetto vetro 50 ml con capsula", "", "1.200,00", "240,00"), testi(t.getChildAt(2)));
        cella(t, 1, 5).setText("13");
        // The parcel field proposes 1. A parcel of 0 is refused with the already-used toast.
        assertEquals("1", testo(p, R.id.Collo));
        scrivi(p, R.id.Collo, "0");
        bottone(t, "Effettua un versamento").performClick();
        assertEquals("Collo già usato", ShadowToast.getTextOfLatestToast());

        scrivi(p, R.id.Collo, "1");
        bottone(t, "Effettua un versamento").performClick();
        attendiRete();
        assertEquals("Componenti inviati con successo", ShadowToast.getTextOfLatestToast());
        // After the reload, produced reads 240,00 and the next proposed parcel is 2.
        p = ricarica(p);
        assertEquals("240,00", testo(p, R.id.qta_done));
        assertEquals("2", testo(p, R.id.Collo));
        // Each component gets its own quantity: the typed 13 kg of bulk, the 240 jars.
        assertEquals(Arrays.asList("1011=240.0", "1012=13.0", "1013=240.0", "1014=0.0", "1015=0.0", "1016=0.0"), quantitaProdotte(p));
        // Column 5 of the order row is the produced quantity.
        assertEquals("240,00", rigaOrdine("OP25001201", 1011).get(5));
    }

    @Test
    public void saldoChiudeLaLavorazioneETornaAgliOrdini() throws Exception {
        DettaglioOrdineActivity2Test p = lavorazioneAvviata();
        // 1200 is typed as the produced quantity before the closing overlay opens.
        apriChiusura(p, "1200");
        assertEquals(Arrays.asList("Tipo", "Codice Prodotto", "Descrizione", "Lotto", "Peso inizio", "Peso Fine", "Tara"),
                testi(((TableLayout) p.findViewById(R.id.tabSaldoContentTable)).getChildAt(0)));
        // A first closing opens with all nine fields empty.
        assertEquals(Arrays.asList("", "", "", "", "", "", "", "", ""), datiChiusura(p));
        // An end weight of 7,5 is below the start of 70, and a residual of 20 is below the roll of
        // 500, so both pass the limits.
        compilaChiusura(p, "70", "7,5", "500", "20");
        bottone(p.findViewById(R.id.azioniDatiChiusura), "Chiudi lavorazione").performClick();
        attendiRete();

        // Closing leaves the screen for the orders list. CLEAR_TOP drops any activities stacked
        // above that list.
        Intent ordini = prossimaActivity(p);
        assertEquals(OrdiniActivityTest.class.getName(), ordini.getComponent().getClassName());
        assertTrue((ordini.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("Rotoli etichette inviati con successo", ShadowToast.getTextOfLatestToast());
        List<String> riga = rigaOrdine("OP25001201", 1011);
        // Columns 5 and 6 hold the produced 1.200,00 and the state Concluso.
        assertEquals(Arrays.asList("1.200,00", "Concluso"), riga.subList(5, 7));
        // The stand-in now holds the closing data of the line and no open phase.
        String[] chiavi = {"1", "1", "41", "40", "2025", "1201", "C25-0087", "PF", "CR-IDR-050", "1011"};
        assertEquals("Fine turno", DatiSaldoApi.get(p.connetti.RemoteUrl, p.connetti.Bearer, "TestateChiusure", chiavi).getString("note"));
        // The 7,5 typed in Italian format is stored as 7.5; a delta of 0 demands that exact value.
        assertEquals(7.5, DatiSaldoApi.getComponente(p.connetti.RemoteUrl, p.connetti.Bearer, chiavi, "SF", "SF-CR-IDR", "L25-0412").getDouble("pesoFinale"), 0);
        assertEquals(20, DatiSaldoApi.get(p.connetti.RemoteUrl, p.connetti.Bearer, "RotoliEtichette", chiavi, "1").getInt("nrFine"));
        // (DatiSaldoApi reads the first record of any list: the order's one machine phase and its first operator are closed.)
        JSONObject macchina = DatiSaldoApi.get(p.connetti.RemoteUrl, p.connetti.Bearer, "FasiMacchina", new String[]{"1", "1", "C25-0087"});
        assertFalse(macchina.isNull("fine"));
        assertFalse(DatiSaldoApi.get(p.connetti.RemoteUrl, p.connetti.Bearer, "FasiOperatore", new String[]{macchina.getString("guidmacchina")}).isNull("fine"));
    }

    @Test
    public void datiSaldoCaricatiModificatiERiletti() {
        DettaglioOrdineActivity2Test p = lavorazioneAvviata();
        // BtnDatiSaldo opens the same overlay without closing the job, and the loader shows while
        // it loads.
        p.findViewById(R.id.BtnDatiSaldo).performClick();
        View loader = p.findViewById(R.id.loaderOverlay);
        attendi(() -> loader.getVisibility() == View.GONE);
        View overlay = p.findViewById(R.id.overlay_saldocommessa);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(Arrays.asList("", "", "", "", "", "", "", "", ""), datiChiusura(p));

        // Manual data: the start/end checks are off.
        compilaChiusura(p, "5", "8", "100", "150");
        // Invia dati only saves the data: the overlay hides and no other activity is started.
        bottone(p.findViewById(R.id.azioniDatiChiusura), "Invia dati").performClick();
        attendiRete();
        assertEquals(View.GONE, overlay.getVisibility());
        assertNull(prossimaActivity(p));

        p.findViewById(R.id.BtnDatiSaldo).performClick();
        attendi(() -> loader.getVisibility() == View.GONE);
        // Read back, numbers come with two decimals in Italian format: 5 becomes 5,00, the tare
        // 1,2 becomes 1,20 and the roll 100 becomes 100,00.
        assertEquals(Arrays.asList("5,00", "8,00", "1,20", "100,00", "150,00", "LF-77", "Fine turno", "Etichette ok", "Nessuna"), datiChiusura(p));
    }

    @Test
    public void pesoFineERotoloResiduoOltreLInizioRifiutati() {
        DettaglioOrdineActivity2Test p = lavorazioneAvviata();
        apriChiusura(p, "1200");
        TableLayout pesi = p.findViewById(R.id.tabSaldoContentTable);
        // With a start of 10, an end of 12 is cleared and warned about, while 9 is kept.
        cella(pesi, 1, 4).setText("10");
        avanza(1000);
        cella(pesi, 1, 5).setText("12");
        avanza(1000);
        assertEquals("", cella(pesi, 1, 5).getText().toString());
        assertEquals("Attenzione: Il valore non può essere maggiore di Peso inizio", avviso());
        cella(pesi, 1, 5).setText("9");
        avanza(1000);
        assertEquals("9", cella(pesi, 1, 5).getText().toString());

        // The residual follows the same rule against the roll: 150 against 100 is cleared, while
        // 40 is kept.
        scrivi(p, R.id.edtRotolo1, "100");
        avanza(1000);
        scrivi(p, R.id.edtResiduo1, "150");
        avanza(1000);
        assertEquals("", testo(p, R.id.edtResiduo1));
        assertEquals("Attenzione: Il valore non può essere superiore al valore iniziale", avviso());
        scrivi(p, R.id.edtResiduo1, "40");
        avanza(1000);
        assertEquals("40", testo(p, R.id.edtResiduo1));

        // A component quantity that is no number stops the closing at the versamento, and the loader closes.
        cella(p.findViewById(R.id.tabContentTable), 1, 5).setText("1,2,3");
        compilaChiusura(p, "70", "7,5", "500", "20");
        bottone(p.findViewById(R.id.azioniDatiChiusura), "Chiudi lavorazione").performClick();
        // The loader has been hidden again and no activity was started, so the closing stopped
        // before leaving the screen.
        assertEquals(View.GONE, p.findViewById(R.id.loaderOverlay).getVisibility());
        assertNull(prossimaActivity(p));
    }

    @Test
    public void datiSaldoApiNullSenzaRecordEccezioneSuErrore() throws Exception {
        // A standalone connection logs in only to obtain a bearer token. The empty callbacks
        // ignore the result, and the wait ends once Bearer is filled.
        ConnettiTest connetti = new ConnettiTest();
        connetti.setContext(context);
        connetti.setCallback(new ConnettiCallback() {
            @Override
            public void onSuccess(String tipo, JSONArray dati) {
            }

            @Override
            public void onFailure(String tipo, String errore) {
            }
        });
        connetti.SetLoginVals("mrossi", "COSMLOMB", "Lodi2025!");
        connetti.setTipo("Bearer");
        connetti.chiamata();
        attendi(() -> !connetti.Bearer.isEmpty());
        String[] chiavi = {"1", "1", "41", "40", "2025", "1201", "C25-0087", "PF", "CR-IDR-050", "1011"};
        // A valid token with no record behind these keys gives null instead of an exception.
        assertNull(DatiSaldoApi.get("http://erp.example", connetti.Bearer, "TestateChiusure", chiavi));
        assertNull(DatiSaldoApi.getComponente("http://erp.example", connetti.Bearer, chiavi, "SF", "SF-CR-IDR", "L25-0412"));
        // A rejected token surfaces as an exception whose message names the resource and the HTTP
        // status 401.
        Exception errore = assertThrows(Exception.class, () -> DatiSaldoApi.get("http://erp.example", "scaduto", "RotoliEtichette", chiavi, "1"));
        assertEquals("RotoliEtichette: errore HTTP 401", errore.getMessage());
    }
}
