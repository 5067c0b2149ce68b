/*
 * Checks the orders list, the order detail table and the navigation between them, after
 * scegliTerminale has stored a login and a chosen terminal. The list is read from RecyclerView
 * children and the products from TableLayout rows, so assertions compare what is displayed. The
 * Iniziato column combines the server's produced quantity with rows of the local lavorazioni table
 * written through DBHelper, and one test steps a single product through every state.
 * LottoChiusureHelper.perProdotto is tested on hand-built order lines, and both screens must
 * finish when opened without enough terminal data.
 */
package com.selvito.quantotab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class OrdiniTest extends AppTest {

    /**
     * Reads only the rows currently laid out, which is every row for these short lists; each entry
     * joins the name and date with " | ".
     */
    private List<String> ordiniInElenco(RecyclerView elenco) {
        List<String> nomi = new ArrayList<>();
        for (int i = 0; i < elenco.getChildCount(); i++) {
            View riga = elenco.getChildAt(i);
            nomi.add(((TextView) riga.findViewById(R.id.textNomeOrdine)).getText() + " | "
                    + ((TextView) riga.findViewById(R.id.textDataDoc)).getText());
        }
        return nomi;
    }

    /** The cells of one row of the products table (0 = the header). */
    private List<String> riga(DettaglioOrdineActivityTest prodotti, int indice) {
        // Every cell is taken as a TextView, and index 0 is the header row.
        TableRow riga = (TableRow) ((TableLayout) prodotti.findViewById(R.id.tabContentTable)).getChildAt(indice);
        List<String> celle = new ArrayList<>();
        for (int k = 0; k < riga.getChildCount(); k++) {
            celle.add(((TextView) riga.getChildAt(k)).getText().toString());
        }
        return celle;
    }

    @Test
    public void elencoOrdiniDelTerminaleEApreLOrdine() {
        scegliTerminale("mrossi", "COSMLOMB", "Lodi2025!", 1, 1, "LO-RIE1");
        // Built through a controller instead of avvia so that newIntent can later reach this same
        // instance.
        ActivityController<OrdiniActivityTest> controller = Robolectric.buildActivity(OrdiniActivityTest.class,
                new Intent(context, OrdiniActivityTest.class)).setup();
        OrdiniActivityTest ordini = controller.get();
        RecyclerView elenco = ordini.findViewById(R.id.rvElencoOrdini);
        // Waits until both orders of this terminal are bound.
        attendi(() -> elenco.getChildCount() == 2);
        assertEquals(List.of("OP25001201 - Erboristeria Naturalia S.n.c. | 06/05/2025",
                "OP25001202 - Farmacie Riunite Lombarde S.r.l. | 07/05/2025"), ordiniInElenco(elenco));
        assertEquals("QuantoTab > Cosmetica Lombarda S.p.A. / Stabilimento di Lodi / Lodi - Linea 1 riempimento vasetti",
                ordini.getSupportActionBar().getTitle().toString());

        // The extras come from the clicked order, so the second row gives order 1202 with its own
        // commessa and customer code.
        elenco.getChildAt(1).performClick();
        Intent aperto = prossimaActivity(ordini);
        assertEquals(DettaglioOrdineActivityTest.class.getName(), aperto.getComponent().getClassName());
        assertEquals("OP25001202", aperto.getStringExtra("barcode"));
        assertEquals("C25-0088", aperto.getStringExtra("ncommessa"));
        assertEquals(1202, aperto.getIntExtra("nordine", 0));
        assertEquals("Farmacie Riunite Lombarde S.r.l.", aperto.getStringExtra("cliente"));
        assertEquals(5101, aperto.getIntExtra("codcliente", 0));
        assertEquals("CMS-C25-0088", aperto.getStringExtra("cntcmsa"));

        // Another terminal: brought back with CLEAR_TOP | SINGLE_TOP, the screen lists that terminal's orders.
        scegliTerminale("mrossi", "COSMLOMB", "Lodi2025!", 1, 1, "LO-RIE2");
        // The same activity receives the new intent; elenco still points at its list, so the wait
        // sees the reload for the new terminal.
        controller.newIntent(new Intent(context, OrdiniActivityTest.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        attendi(() -> ordiniInElenco(elenco).get(0).startsWith("OP25001203"));
        assertEquals(List.of("OP25001203 - Farmacie Riunite Lombarde S.r.l. | 08/05/2025",
                "OP25001204 - Bellezza Italiana S.p.A. | 09/05/2025"), ordiniInElenco(elenco));
    }

    @Test
    public void menuPortaADittaSedeAgliOrdiniOEsce() {
        scegliTerminale("mrossi", "COSMLOMB", "Lodi2025!", 1, 1, "LO-RIE1");
        OrdiniActivityTest ordini = avvia(OrdiniActivityTest.class, new Intent(context, OrdiniActivityTest.class));

        shadowOf(ordini).clickMenuItem(R.id.dittasede);
        Intent dittaSede = prossimaActivity(ordini);
        assertEquals(SelezioneDittaSedeActivityTest.class.getName(), dittaSede.getComponent().getClassName());
        // getBooleanExtra defaults to false, so this passes whether Logout is absent or set to
        // false; either way no logout happens.
        assertEquals(false, dittaSede.getBooleanExtra("Logout", false));

        shadowOf(ordini).clickMenuItem(R.id.commesse);
        assertEquals(OrdiniActivityTest.class.getName(), prossimaActivity(ordini).getComponent().getClassName());

        shadowOf(ordini).clickMenuItem(R.id.logout);
        // Logout goes through the selection screen, which then opens the login.
        SelezioneDittaSedeActivityTest uscita = avvia(SelezioneDittaSedeActivityTest.class, prossimaActivity(ordini));
        assertEquals(LoginActivity.class.getName(), prossimaActivity(uscita).getComponent().getClassName());
        // The null default shows the keys are kept with an empty value, not removed, and the
        // terminal code is cleared along with the login.
        assertEquals("", prefs().getString("User", null));
        assertEquals("", prefs().getString("codice_terminale", null));
    }

    @Test
    public void prodottiDellOrdineEApreIlProdotto() {
        scegliTerminale("mrossi", "COSMLOMB", "Lodi2025!", 1, 1, "LO-RIE1");
        DettaglioOrdineActivityTest prodotti = apriOrdine("OP25001202");

        assertEquals("QuantoTab > Commessa C25-0088 - Ordine 1202 - Farmacie Riunite Lombarde S.r.l.",
                prodotti.getSupportActionBar().getTitle().toString());
        // Three rows: the header and the two products of this order.
        assertEquals(3, ((TableLayout) prodotti.findViewById(R.id.tabContentTable)).getChildCount());
        assertEquals(List.of("Tipo", "Articolo", "Descrizione", "Lotto", "Ordinati", "Prodotti", "Iniziato", "Id"), riga(prodotti, 0));
        // Something produced, no local work log: "SI".
        assertEquals(List.of("PF", "CR-NOT-050", "Crema notte rigenerante 50 ml", "L25-0415", "960,00", "240,00", "SI", "1021"), riga(prodotti, 1));
        assertEquals(List.of("PF", "CR-IDR-050", "Crema idratante viso 50 ml", "L25-0412", "3.600,00", "0,00", "NO", "1024"), riga(prodotti, 2));
        assertEquals(View.GONE, prodotti.findViewById(R.id.loaderOverlay).getVisibility());

        ((TableLayout) prodotti.findViewById(R.id.tabContentTable)).getChildAt(2).performClick();
        Intent prodotto = prossimaActivity(prodotti);
        assertEquals(DettaglioOrdineActivity2Test.class.getName(), prodotto.getComponent().getClassName());
        assertEquals(1024, prodotto.getIntExtra("refprod", 0));
        assertEquals("OP25001202", prodotto.getStringExtra("barcode"));
        assertEquals("CMS-C25-0088", prodotto.getStringExtra("cntcmsa"));

        // Up and Back return to the orders list, reusing it.
        shadowOf(prodotti).clickMenuItem(android.R.id.home);
        Intent su = prossimaActivity(prodotti);
        assertEquals(OrdiniActivityTest.class.getName(), su.getComponent().getClassName());
        // Both flags are needed so that Up reuses the existing orders screen instead of stacking a
        // new one.
        assertTrue((su.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && (su.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        prodotti.onBackPressed();
        // Back does the same as Up: it starts the orders screen and finishes this one.
        assertEquals(OrdiniActivityTest.class.getName(), prossimaActivity(prodotti).getComponent().getClassName());
        assertTrue(prodotti.isFinishing());
    }

    /** Rows of the local work log for product 1024 of order 1202 (keys as the stand-in's order lines give them). */
    private void scriviLavorazione(SQLiteDatabase db, String inizio) {
        // Start and end are both given inizio, which yields a closed phase with concluso 0, the
        // state the screen shows as In lavorazione.
        DBHelper.insertLavorazione(db, "LO-RIE1", 1, 1, 41, 40, "2025", 1202, "C25-0088", "PF", "CR-IDR-050", inizio, inizio, 0, 1024);
    }

    private void chiudiLavorazione(DBHelper db, String fine, int concluso) {
        // Updates the end time and the concluso flag of the row with these keys.
        db.SaldoLavorazione(1, 1, 41, 40, "2025", 1202, "C25-0088", "PF", "CR-IDR-050", fine, concluso, 1024);
    }

    private String statoProdotto1024() {
        // The order is opened again on each call so the table reads the local log once more; cell
        // 6 is the Iniziato column.
        return riga(apriOrdine("OP25001202"), 2).get(6);
    }

    @Test
    public void statoIniziatoDalRegistroLocale() {
        scegliTerminale("mrossi", "COSMLOMB", "Lodi2025!", 1, 1, "LO-RIE1");
        DBHelper dbHelper = new DBHelper(context);
        // Another line's row does not count.
        DBHelper.insertLavorazione(dbHelper.getWritableDatabase(), "LO-RIE1", 1, 1, 41, 40, "2025", 1202, "C25-0088", "PF", "CR-NOT-050", "2025-05-20T08:00:00", "2025-05-20T08:00:00", 0, 1021);
        assertEquals("NO", statoProdotto1024());

        // Initial phases read back from the server: started, no active phase.
        scriviLavorazione(dbHelper.getWritableDatabase(), "2025-05-20T08:00:00");
        assertEquals("In lavorazione", statoProdotto1024());

        // A machine phase started (its success sets fine "").
        chiudiLavorazione(dbHelper, "", 0);
        // An empty end with concluso 0 means a phase is running.
        assertEquals("In corso", statoProdotto1024());

        // The phase stopped.
        chiudiLavorazione(dbHelper, "2025-05-20T12:00:00", 0);
        assertEquals("In lavorazione", statoProdotto1024());

        // The saldo sent.
        chiudiLavorazione(dbHelper, "2025-05-20T12:30:00", 1);
        // concluso 1 wins over the end time and shows Concluso.
        assertEquals("Concluso", statoProdotto1024());

        // The work log deleted: the product is no longer marked.
        dbHelper.DelLav();
        assertEquals("NO", statoProdotto1024());
    }

    @Test
    public void lottoDelProdottoDaiComponentiDellaClasseChiusure() throws org.json.JSONException {
        // Rows with N_ID_R_DOCP_SUP 0 are products and the others are their components. Product 1
        // has a component of another class, two blank lots and then L-A and L-B, while product 7
        // has only an IMB component.
        org.json.JSONArray righe = new org.json.JSONArray("["
                + "{N_ID_R_DOCP:1, N_ID_R_DOCP_SUP:0, C_ID_V_CLSS_ART_A:'SFUSO', C_ID_LTT:'PRODOTTO'},"
                + "{N_ID_R_DOCP:2, N_ID_R_DOCP_SUP:1, C_ID_V_CLSS_ART_A:'IMB', C_ID_LTT:'IMBALLO'},"
                + "{N_ID_R_DOCP:3, N_ID_R_DOCP_SUP:1, C_ID_V_CLSS_ART_A:'SFUSO', C_ID_LTT:' '},"
                + "{N_ID_R_DOCP:4, N_ID_R_DOCP_SUP:1, C_ID_V_CLSS_ART_A:'SFUSO', C_ID_LTT:null},"
                + "{N_ID_R_DOCP:5, N_ID_R_DOCP_SUP:1, C_ID_V_CLSS_ART_A:'SFUSO', C_ID_LTT:'L-A'},"
                + "{N_ID_R_DOCP:6, N_ID_R_DOCP_SUP:1, C_ID_V_CLSS_ART_A:'SFUSO', C_ID_LTT:'L-B'},"
                + "{N_ID_R_DOCP:7, N_ID_R_DOCP_SUP:0},"
                + "{N_ID_R_DOCP:8, N_ID_R_DOCP_SUP:7, C_ID_V_CLSS_ART_A:'IMB', C_ID_LTT:'IMBALLO'}]");
        // The first component of the closure class with a lot gives the product's lot; none, no lot.
        assertEquals(java.util.Map.of(1, "L-A"), LottoChiusureHelper.perProdotto(righe, "SFUSO"));
        // No FiltroChiusure saved (""): no lots.
        assertTrue(LottoChiusureHelper.perProdotto(righe, "").isEmpty());
    }

    @Test
    public void schermateOrdiniSenzaDatiTerminaleSiChiudono() {
        salvaLogin("mrossi", "COSMLOMB", "Lodi2025!");
        OrdiniActivityTest ordini = avvia(OrdiniActivityTest.class, new Intent(context, OrdiniActivityTest.class));
        // A login alone is not enough: with no terminal chosen the orders screen finishes at once.
        assertTrue(ordini.isFinishing());
        assertEquals("Dati terminale mancanti", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        scegliTerminale("mrossi", "COSMLOMB", "Lodi2025!", 1, 1, "LO-RIE1");
        // Even with a terminal saved, an intent carrying only the barcode extra makes the detail
        // screen finish with the same toast.
        DettaglioOrdineActivityTest prodotti = avvia(DettaglioOrdineActivityTest.class,
                new Intent(context, DettaglioOrdineActivityTest.class).putExtra("barcode", "OP25001202"));
        assertTrue(prodotti.isFinishing());
        assertEquals("Dati terminale mancanti", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
