/*
 * Robolectric tests of the product line screen. Each test picks a terminal, opens a production
 * order line and reads the header fields and the tab table, then checks Up, menu and back
 * navigation, the attachment, instruction and initial-check sections, and two helpers behind the
 * numeric check fields. testo and tabella turn views into strings, so a whole row is compared with
 * one assertEquals. sezione runs the order a user follows before the table is read: close the
 * checks overlay, tap a section, let one step pass. Values are asserted as the screen shows them,
 * with a comma as decimal mark and a dot for thousands.
 */
package com.selvito.quantotab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import erpstub.ErpStub;

public class ProdottoTest extends AppTest {

    private static String testo(DettaglioOrdineActivity2Test prodotto, int id) {
        // The view found by id is cast to TextView, so an id of another kind of view stops the
        // test with a ClassCastException instead of giving a wrong text.
        return ((TextView) prodotto.findViewById(id)).getText().toString();
    }

    /** The cells of the tab's table, row by row, without empty rows (a CheckBox reads "[x]" or "[ ]"). */
    private static List<List<String>> tabella(DettaglioOrdineActivity2Test prodotto) {
        TableLayout tabella = prodotto.findViewById(R.id.tabContentTable);
        List<List<String>> righe = new ArrayList<>();
        for (int i = 0; i < tabella.getChildCount(); i++) {
            // Every child of the table is cast to TableRow; any other view type placed in the
            // table fails here.
            TableRow riga = (TableRow) tabella.getChildAt(i);
            List<String> celle = new ArrayList<>();
            for (int k = 0; k < riga.getChildCount(); k++) {
                View cella = riga.getChildAt(k);
                // CheckBox is tested before the TextView cast because a CheckBox is itself a
                // TextView: in the other order the cell would read as its label instead of its
                // checked state.
                celle.add(cella instanceof CheckBox ? (((CheckBox) cella).isChecked() ? "[x]" : "[ ]") : ((TextView) cella).getText().toString());
            }
            // Rows with no cells are dropped, so a list index equals the TableRow child index only
            // while no empty row comes before it; the header is index 0 and the first data row
            // index 1.
            if (!celle.isEmpty()) {
                righe.add(celle);
            }
        }
        return righe;
    }

    /** The user closes the initial-checks overlay and taps a section button; its data comes after one step. */
    private List<List<String>> sezione(DettaglioOrdineActivity2Test prodotto, int bottone) {
        // The close button is clicked on every call, also when the overlay is already gone (as
        // after recorded checks), so the helper works on any screen and when called twice on the
        // same one.
        prodotto.findViewById(R.id.close_verificheiniziali).performClick();
        prodotto.findViewById(bottone).performClick();
        // The table is read after passo(), not right after the click, since the section's rows are
        // shown one step later.
        passo();
        return tabella(prodotto);
    }

    @Test
    public void apreIlProdottoConQuantitaLottoEProssimoCollo() {
        scegliTerminale("mrossi", "COSMLOMB", "Lodi2025!", 1, 1, "LO-RIE1");
        DettaglioOrdineActivity2Test prodotto = apriProdotto("OP25001202", 1021);

        assertEquals("QuantoTab > Commessa C25-0088 - Ordine 1202 - Farmacie Riunite Lombarde S.r.l.",
                prodotto.getSupportActionBar().getTitle().toString());
        assertEquals("Prodotto selezionato: PF CR-NOT-050 Crema notte rigenerante 50 ml", testo(prodotto, R.id.text_intestazione));
        assertEquals("960,00", testo(prodotto, R.id.qta_ordinata));
        assertEquals("240,00", testo(prodotto, R.id.qta_done));
        assertEquals("24", testo(prodotto, R.id.PzxConf));
        assertEquals("L25-0415", testo(prodotto, R.id.Lotto));
        assertEquals("11", testo(prodotto, R.id.Collo));
        // Row 1 is the first data row after the header; the trailing space in the second cell and
        // the empty last cell are asserted exactly as shown.
        assertEquals(Arrays.asList("SF", "SF-CR-NOT ", "Sfuso crema notte rigenerante", "L25-0415", "50,90", ""), tabella(prodotto).get(1));
        // The initial-checks overlay is visible because no checks are recorded for this line;
        // verificheMostranoIControlliRegistrati finds it hidden after posting them.
        assertEquals(View.VISIBLE, prodotto.findViewById(R.id.overlay_verificheiniziali).getVisibility());
        assertEquals(View.GONE, prodotto.findViewById(R.id.loaderOverlay).getVisibility());
        // The phase headers the chain downloads (GetFasi) are not taken for the product's machine phases, which it has none of.
        prodotto.connetti.setTipo("GetFasi");
        prodotto.connetti.chiamata();
        attendiRete();
        assertEquals(0, prodotto.connetti.getLstFasiMacchina().length());

        shadowOf(prodotto).clickMenuItem(android.R.id.home);
        // Up returns to the order detail screen carrying the barcode and cntcmsa extras, with
        // FLAG_ACTIVITY_CLEAR_TOP so an existing instance of it is brought back rather than a new
        // one stacked on top.
        Intent su = prossimaActivity(prodotto);
        assertEquals(DettaglioOrdineActivityTest.class.getName(), su.getComponent().getClassName());
        assertEquals("OP25001202", su.getStringExtra("barcode"));
        assertEquals("CMS-C25-0088", su.getStringExtra("cntcmsa"));
        assertTrue((su.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        shadowOf(prodotto).clickMenuItem(R.id.commesse);
        assertEquals(OrdiniActivityTest.class.getName(), prossimaActivity(prodotto).getComponent().getClassName());
        shadowOf(prodotto).clickMenuItem(R.id.dittasede);
        // In these asserts the company/site item and logout are told apart only by the Logout
        // extra: false for the first, true for the second.
        assertFalse(prossimaActivity(prodotto).getBooleanExtra("Logout", false));
        shadowOf(prodotto).clickMenuItem(R.id.logout);
        assertTrue(prossimaActivity(prodotto).getBooleanExtra("Logout", false));
        // Back leads to the same order detail screen as Up and also finishes this activity.
        prodotto.onBackPressed();
        assertEquals(DettaglioOrdineActivityTest.class.getName(), prossimaActivity(prodotto).getComponent().getClassName());
        assertTrue(prodotto.isFinishing());
    }

    @Test
    public void duranteIlCaricamentoMenuEIndietroSonoRifiutati() {
        scegliTerminale("mrossi", "COSMLOMB", "Lodi2025!", 1, 1, "LO-RIE1");
        // Started directly and checked at once, while its data is still loading, as the toast
        // below confirms; the extras are the order and line keys that identify the product.
        DettaglioOrdineActivity2Test prodotto = avvia(DettaglioOrdineActivity2Test.class,
                new Intent(context, DettaglioOrdineActivity2Test.class).putExtra("barcode", "OP25001202").putExtra("ncommessa", "C25-0088")
                        .putExtra("nordine", 1202).putExtra("cliente", "Farmacie Riunite Lombarde S.r.l.").putExtra("codcliente", 5101)
                        .putExtra("refprod", 1021).putExtra("cntcmsa", "CMS-C25-0088"));
        shadowOf(prodotto).clickMenuItem(android.R.id.home);
        prodotto.onBackPressed();
        // Neither Up nor back starts an activity or finishes this one while loading; only the
        // retry toast is shown.
        assertNull(prossimaActivity(prodotto));
        assertFalse(prodotto.isFinishing());
        assertEquals("Caricamento in corso ... Riprovare", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void allegatiDellaRigaEDellOrdineSiAprono() throws Exception {
        scegliTerminale("mrossi", "COSMLOMB", "Lodi2025!", 1, 1, "LO-RIE1");
        DettaglioOrdineActivity2Test prodotto = apriProdotto("OP25001201", 1011);
        // A header, then the line's two files in name order, then the order's file; the Tipo
        // column tells the two sources apart.
        assertEquals(Arrays.asList(Arrays.asList("Tipo", "Nome File"),
                Arrays.asList("RigheProduzione", "parametri_riempimento.csv"),
                Arrays.asList("RigheProduzione", "pulizia_linea.txt"),
                Arrays.asList("Commesse", "scheda_commessa.txt")), sezione(prodotto, R.id.BtnAllegati));

        // A file of the line (its container) and one of the order (the order's container), each opened from the cache.
        String[][] file = {{"2", "RDP-1011", "pulizia_linea.txt"}, {"3", "CMS-C25-0087", "scheda_commessa.txt"}};
        // Each entry is {table child index, folder under stubs/allegati, file name}: child 0 is
        // the header, so 2 is the second line file and 3 the order file.
        for (String[] f : file) {
            TableLayout tabella = prodotto.findViewById(R.id.tabContentTable);
            ((TableRow) tabella.getChildAt(Integer.parseInt(f[0]))).getChildAt(1).performClick();
            // Clicking the name cell (child 1) fetches the file; after passo() it has been written
            // to the cache and a viewer activity has been started.
            passo();
            Intent apri = prossimaActivity(prodotto);
            assertEquals(Intent.ACTION_VIEW, apri.getAction());
            assertEquals("content://com.selvito.quantotab.provider/cache/" + f[2], apri.getData().toString());
            assertEquals("text/plain", apri.getType());
            // The viewer gets a content URI from the app's provider with read permission granted,
            // since another app cannot read this app's cache directory directly.
            assertTrue((apri.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // The cached copy must match the source file byte for byte; the relative path means
            // the test has to run from the project root.
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/allegati", f[1], f[2])),
                    Files.readAllBytes(new File(context.getCacheDir(), f[2]).toPath()));
            assertEquals(View.GONE, prodotto.findViewById(R.id.loaderOverlay).getVisibility());
        }
    }

    @Test
    public void allegatiEFileGiuntiDopoIlSecondoSiMostrano() throws Exception {
        scegliTerminale("mrossi", "COSMLOMB", "Lodi2025!", 1, 1, "LO-RIE1");
        sezione(apriProdotto("OP25001202", 1024), R.id.BtnAllegati);
        DettaglioOrdineActivity2Test prodotto = apriProdotto("OP25001201", 1011);
        prodotto.findViewById(R.id.close_verificheiniziali).performClick();
        // The stand-in answers (it serves under its class lock) only after the screen's 1 s.
        synchronized (ErpStub.class) {
            // The click and avanza(1000) both sit inside the block, so no reply is handled before
            // the screen's clock has moved 1000 ms; attendiRete() comes only after the block ends.
            prodotto.findViewById(R.id.BtnAllegati).performClick();
            avanza(1000);
        }
        attendiRete();
        assertEquals(4, tabella(prodotto).size());

        TableLayout tabella = prodotto.findViewById(R.id.tabContentTable);
        ((TableRow) tabella.getChildAt(2)).getChildAt(1).performClick();
        passo();
        synchronized (ErpStub.class) {
            ((TableRow) tabella.getChildAt(3)).getChildAt(1).performClick();
            avanza(1000);
        }
        attendiRete();
        // The order's file still reaches the cache when its answer arrives late.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/allegati", "CMS-C25-0087", "scheda_commessa.txt")),
                Files.readAllBytes(new File(context.getCacheDir(), "scheda_commessa.txt").toPath()));
    }

    @Test
    public void istruzioniDellaRiga() {
        scegliTerminale("mrossi", "COSMLOMB", "Lodi2025!", 1, 1, "LO-RIE1");
        DettaglioOrdineActivity2Test prodotto = apriProdotto("OP25001201", 1011);
        assertEquals(Arrays.asList(Arrays.asList("Fase", "Descrizione"),
                Arrays.asList("Riempimento vasetti 50 ml", "Dosatore a pistone tarato a 51 g; scarto se fuori tolleranza +-2%."),
                Arrays.asList("Tappatura", "Coppia di serraggio capsula 1,2 Nm; controllare ogni 30 minuti.")),
                sezione(prodotto, R.id.BtnIstruzioni));
    }

    @Test
    public void rigaSenzaAllegatiNeIstruzioni() {
        scegliTerminale("mrossi", "COSMLOMB", "Lodi2025!", 1, 1, "LO-RIE1");
        DettaglioOrdineActivity2Test prodotto = apriProdotto("OP25001202", 1024);
        // A line with nothing to show gives a single one-cell row, with no header, for both
        // sections; the second sezione call clicks close again on the same screen.
        assertEquals(Arrays.asList(Arrays.asList("Nessun risultato")), sezione(prodotto, R.id.BtnAllegati));
        assertEquals(Arrays.asList(Arrays.asList("Nessun risultato")), sezione(prodotto, R.id.BtnIstruzioni));
    }

    @Test
    public void verificheMostranoIControlliRegistrati() {
        scegliTerminale("mrossi", "COSMLOMB", "Lodi2025!", 1, 1, "LO-RIE1");
        DettaglioOrdineActivity2Test prodotto = apriProdotto("OP25001201", 1011);
        // Initial checks recorded for product 1011 by responsible 2001 (as the overlay sends them): two ticked, one with a value left unticked.
        List<FaseIniziale> fasi = new ArrayList<>();
        // Each entry is {control code, ticked, value}: VI-01 ticked with no value, VI-02 ticked
        // with a lot, VI-03 unticked with a reading.
        String[][] controlli = {{"VI-01", "true", ""}, {"VI-02", "true", "L25-0412"}, {"VI-03", "false", "22,5"}};
        for (String[] c : controlli) {
            FaseIniziale fase = new FaseIniziale(1, 1, 41, 40, "2025", 1201, "C25-0087", "PF", "CR-IDR-050", 5102,
                    "2025-05-20T08:00:00", 2001, c[0], Boolean.parseBoolean(c[1]), 1011);
            fase.setDescControllo(c[2]);
            fasi.add(fase);
        }
        // A one-element array lets the anonymous callback set the flag, since a captured local
        // must be effectively final.
        boolean[] inviato = {false};
        // The checks are posted with the screen's own RemoteUrl and Bearer token, so they go to
        // the server the reopened screen reads from.
        ApiHelper.sendFasiIniziali(fasi, "1.0", 1, 1, "LO-RIE1", prodotto.connetti.RemoteUrl, prodotto.connetti.Bearer, new LoginCallback() {
            @Override
            public void onLoginSuccess() {
                inviato[0] = true;
            }

            // onLoginFailed leaves the flag false, so a failed post is caught by the assertTrue
            // after the wait.
            @Override
            public void onLoginFailed(String message) {
            }
        });
        attendi(() -> inviato[0]);
        assertTrue(inviato[0]);

        prodotto = apriProdotto("OP25001201", 1011);
        assertEquals(View.GONE, prodotto.findViewById(R.id.overlay_verificheiniziali).getVisibility());
        List<List<String>> verifiche = sezione(prodotto, R.id.BtnVerificheIniziali);
        assertEquals(Arrays.asList("Descrizione", "Valore", "Stato"), verifiche.get(0));
        assertEquals(Arrays.asList("Linea pulita e libera da materiali della lavorazione precedente", "", "[x]"), verifiche.get(1));
        assertEquals(Arrays.asList("Lotto sfuso conforme all'ordine", "L25-0412", "[x]"), verifiche.get(2));
        // VI-03 keeps its value 22,5 although unticked, so value and state are shown
        // independently.
        assertEquals(Arrays.asList("Temperatura sfuso (°C)", "22,5", "[ ]"), verifiche.get(3));
        // The fourth check was never posted but is still listed, empty and unticked: the table
        // shows every configured check, not only recorded ones.
        assertEquals(Arrays.asList("Etichette e astucci corrispondenti all'articolo", "", "[ ]"), verifiche.get(4));
    }

    @Test
    public void decimalTextLeggeLeDueForme() {
        // With false the dot is only a thousands separator and the comma the decimal mark:
        // "1.234,50" gives 1234.50 and "1.234" gives 1234. BigDecimal.equals also compares scale,
        // so 1234.50 and 1234.5 would not match here.
        assertEquals(new BigDecimal("1234.50"), DecimalText.parse("1.234,50", false));
        assertEquals(new BigDecimal("1234"), DecimalText.parse("1.234", false));
        // With true either mark alone is read as the decimal one, and "1.234,5" with both still
        // gives 1234.5, the dot taken as grouping.
        assertEquals(new BigDecimal("1234.5"), DecimalText.parse("1234.5", true));
        assertEquals(new BigDecimal("1234.5"), DecimalText.parse("1234,5", true));
        assertEquals(new BigDecimal("1234.5"), DecimalText.parse("1.234,5", true));
        // Letters and an empty string are rejected with NumberFormatException rather than read as
        // zero.
        assertThrows(NumberFormatException.class, () -> DecimalText.parse("12a", true));
        assertThrows(NumberFormatException.class, () -> DecimalText.parse("", false));
    }

    @Test
    public void campoControlloSecondoIlTipo() {
        EditText campo = new EditText(context);
        // An empty type hides the field.
        CampoControllo.configure(campo, "");
        assertEquals(View.GONE, campo.getVisibility());

        CampoControllo.configure(campo, "numerico");
        assertEquals(View.VISIBLE, campo.getVisibility());
        // "numerico" shows the field for decimal number input and installs DecimalFocusFormatter.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, campo.getInputType());
        assertTrue(campo.getOnFocusChangeListener() instanceof DecimalFocusFormatter);
        campo.setText("1234,5");
        // onFocusChange(campo, false) stands for leaving the field, when "1234,5" is rewritten as
        // "1.234,50": two decimals, dot grouping.
        campo.getOnFocusChangeListener().onFocusChange(campo, false);
        assertEquals("1.234,50", campo.getText().toString());

        // The holder is recycled for a text check, then for a numeric one again.
        CampoControllo.configure(campo, "testo");
        // For "testo" the input type becomes plain text and the listener is removed, so a recycled
        // field does not reformat free text; choosing "numerico" again installs a formatter anew.
        assertEquals(InputType.TYPE_CLASS_TEXT, campo.getInputType());
        assertNull(campo.getOnFocusChangeListener());
        CampoControllo.configure(campo, "numerico");
        assertTrue(campo.getOnFocusChangeListener() instanceof DecimalFocusFormatter);
    }
}
