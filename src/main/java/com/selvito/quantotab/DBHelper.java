/*
 * Defines and maintains a local SQLite database of reference data (companies, sites, terminals,
 * controls, operators, phases), order headers and lines, recorded phase events and the work
 * sessions kept in the lavorazioni table. Android opens the file through the SQLiteOpenHelper
 * lifecycle: onCreate runs for a new file and onUpgrade runs when the stored version is below
 * DATABASE_VERSION. The static insert helpers each write one row through a database handle the
 * caller supplies. The instance methods open their own handle to query, close or clear lavorazioni
 * rows. They identify a work session by company, site, both document types, year, number, line,
 * cmsa, article type and article, and treat it as open while fine is the text 'null' or empty and
 * concluso is 0.
 */
package com.selvito.quantotab;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "quantotab.db";
    /**
     * onCreate already holds the latest schema, so a schema change must appear both there and in a
     * new oldVersion block in onUpgrade for fresh and existing files to end up alike.
     */
    private static final int DATABASE_VERSION = 7;

    /**
     * The null argument selects the default cursor factory. The file itself is opened lazily, on
     * the first getReadableDatabase or getWritableDatabase call.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet and builds the current schema directly,
     * so onUpgrade is never applied to a fresh install. IF NOT EXISTS leaves an existing table
     * untouched instead of failing.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creazione di tutte le tabelle nel database
        db.execSQL("CREATE TABLE IF NOT EXISTS ditte (id INTEGER PRIMARY KEY AUTOINCREMENT, n_id_ditta INTEGER, rag_soc TEXT, da_inviare INTEGER DEFAULT 0);");
        // Like every table here, sedi has a da_inviare flag defaulting to 0 and no declared
        // foreign keys, so rows relate only through matching id values such as n_id_ditta.
        db.execSQL("CREATE TABLE IF NOT EXISTS sedi (id INTEGER PRIMARY KEY AUTOINCREMENT, n_id_ditta INTEGER, n_id_sede INTEGER, rag_soc TEXT, da_inviare INTEGER DEFAULT 0);");
        db.execSQL("CREATE TABLE IF NOT EXISTS terminali (id INTEGER PRIMARY KEY AUTOINCREMENT, codice TEXT, descrizione TEXT, da_inviare INTEGER DEFAULT 0);");
        // tipocampo sits last, the same position the version-7 ALTER TABLE gives it, so fresh and
        // upgraded control tables have the same column order.
        db.execSQL("CREATE TABLE IF NOT EXISTS ctrl_iniziali (id INTEGER PRIMARY KEY AUTOINCREMENT, iD_fase_iniziale TEXT, iD_fase INTEGER, descrizione TEXT, ordine INTEGER, vincolante INTEGER, da_inviare INTEGER DEFAULT 0, tipocampo TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS ctrl_qualita (id INTEGER PRIMARY KEY AUTOINCREMENT, iD_qualita TEXT, iD_fase INTEGER, descrizione TEXT, ordine INTEGER, da_inviare INTEGER DEFAULT 0, tipocampo TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS testate_ordini (id INTEGER PRIMARY KEY AUTOINCREMENT, n_id_ditta INTEGER, n_id_sede INTEGER, n_id_tp_docp INTEGER, n_id_tp_docp_base INTEGER, c_anno_esercizio TEXT, n_num_docp INTEGER, d_data_docp TEXT, c_id_unipro TEXT, ragsoc TEXT, barcod TEXT, d_data_cons_max TEXT, c_id_cmsa TEXT, qta_tot REAL, ragsoc_cli TEXT, n_id_nomi INTEGER, n_id_caus_prod INTEGER, da_inviare INTEGER DEFAULT 0);");
        // Order lines repeat the document key of testate_ordini (company, site, both document
        // types, year, number) and add n_id_r_docp for the line itself; quantities are REAL, while
        // num_etichette is TEXT.
        db.execSQL("CREATE TABLE IF NOT EXISTS righe_ordini (id INTEGER PRIMARY KEY AUTOINCREMENT, n_id_ditta INTEGER, n_id_tp_docp_base INTEGER, n_id_tp_docp INTEGER, c_anno_esercizio TEXT, n_id_sede INTEGER, n_num_docp INTEGER, barcod TEXT, n_id_r_docp INTEGER, n_id_r_docp_sup INTEGER, n_order_r_docp INTEGER, barcod_int TEXT, barcod_ext TEXT, barcod_art TEXT, c_id_tp_articolo TEXT, c_id_articolo TEXT, c_id_var_art TEXT, n_qta_usr_r_docp REAL, c_id_um TEXT, n_id_magazzino INTEGER, d_data_docp TEXT, c_id_unipro TEXT, c_id_unipro_d TEXT, c_id_ltt TEXT, numcol INTEGER, c_id_ubicazione TEXT, c_id_ubicazione_der TEXT, ter_qta REAL, descri_arti TEXT, descri_var TEXT, n_flag_no_ubicazione INTEGER, n_fatt_2 INTEGER, num_etichette TEXT, qta_done REAL, ragsoc TEXT, ter_saldo INTEGER, c_container_id TEXT, da_inviare INTEGER DEFAULT 0);");
        db.execSQL("CREATE TABLE IF NOT EXISTS operatori (id INTEGER PRIMARY KEY AUTOINCREMENT, n_id_nomi INTEGER, nome_operatore TEXT, c_des_qualifica TEXT, da_inviare INTEGER DEFAULT 0);");
        db.execSQL("CREATE TABLE IF NOT EXISTS testate_fasi (id INTEGER PRIMARY KEY AUTOINCREMENT, iD_fase INTEGER, descrizione TEXT, n_id_tp_docp_base INTEGER, n_id_tp_docp INTEGER, n_id_caus_prod INTEGER, da_inviare INTEGER DEFAULT 0);");
        db.execSQL("CREATE TABLE IF NOT EXISTS fasi_iniziali (id INTEGER PRIMARY KEY AUTOINCREMENT, n_id_ditta INTEGER, n_id_sede INTEGER, n_id_tp_docp INTEGER, n_id_tp_docp_base INTEGER, c_anno_esercizio TEXT, n_num_docp INTEGER, c_id_cmsa TEXT, c_id_tp_articolo TEXT, c_id_articolo TEXT, n_id_nomi INTEGER, ora TEXT, operatore INTEGER, iD_fase_iniziale TEXT, valore INTEGER, da_inviare INTEGER DEFAULT 0);");
        db.execSQL("CREATE TABLE IF NOT EXISTS fasi_macchina (id INTEGER PRIMARY KEY AUTOINCREMENT, guid_macchina TEXT, n_id_ditta INTEGER, n_id_sede INTEGER, n_id_tp_docp INTEGER, n_id_tp_docp_base INTEGER, c_anno_esercizio TEXT, n_num_docp INTEGER, c_id_cmsa TEXT, n_id_nomi INTEGER, c_id_tp_articolo TEXT, c_id_articolo TEXT, c_id_var_art TEXT, c_id_ltt TEXT, data TEXT, inizio TEXT, fine TEXT, da_inviare INTEGER DEFAULT 0);");
        db.execSQL("CREATE TABLE IF NOT EXISTS fasi_operatore (id INTEGER PRIMARY KEY AUTOINCREMENT, guid_macchina TEXT, guid_operatore TEXT, n_id_nomi INTEGER, iD_ruolo TEXT, data TEXT, inizio TEXT, fine TEXT, da_inviare INTEGER DEFAULT 0);");
        // The UNIQUE key leaves out terminale, fine and concluso but includes inizio. The same
        // line can therefore hold several sessions with different start values, while a second
        // start with the same inizio collides even from another terminal. As usual in SQLite, a
        // NULL in any key column never counts as a duplicate.
        db.execSQL("CREATE TABLE IF NOT EXISTS lavorazioni (id INTEGER PRIMARY KEY AUTOINCREMENT, terminale TEXT, n_id_ditta INTEGER, n_id_sede INTEGER, n_id_tp_docp INTEGER, n_id_tp_docp_base INTEGER, c_anno_esercizio TEXT, n_num_docp INTEGER, n_id_r_docp INTEGER, " +
                "c_id_cmsa TEXT, c_id_tp_articolo TEXT, c_id_articolo TEXT, inizio TEXT, fine TEXT, concluso INTEGER DEFAULT 0,UNIQUE(n_id_ditta, n_id_sede, n_id_tp_docp, n_id_tp_docp_base, c_anno_esercizio, n_num_docp," +
                "n_id_r_docp,c_id_cmsa, c_id_tp_articolo, c_id_articolo, inizio));");

    }

    /**
     * The checks are separate ifs rather than else-ifs, so a file at version 4 runs all three
     * steps in order and ends at 7, while a file at 6 runs only the last one. newVersion is not
     * read.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 5) {
            // ADD COLUMN appends the column at the end of the table, and rows already present read
            // NULL in it.
            db.execSQL("ALTER TABLE lavorazioni ADD COLUMN terminale TEXT");
        }

        if (oldVersion < 6) {
            // Nuovo aggiornamento: aggiungo colonna n_id_r_docp
            db.execSQL("ALTER TABLE lavorazioni ADD COLUMN n_id_r_docp INTEGER");
        }
        if (oldVersion < 7) {
            // Both control tables gain tipocampo in the same step; rows stored before the upgrade
            // read NULL there.
            db.execSQL("ALTER TABLE ctrl_iniziali ADD COLUMN tipocampo TEXT"); // Nuovo aggiornamento: aggiungo colonna tipocampo
            db.execSQL("ALTER TABLE ctrl_qualita ADD COLUMN tipocampo TEXT"); // Nuovo aggiornamento: aggiungo colonna tipocampo
        }

    }

    /**
     * The static helpers neither open nor close the database, so the caller decides the handle and
     * any surrounding transaction. The row id returned by insert is dropped, so the caller gets no
     * sign of whether the row was written.
     */
    public static void insertDitta(SQLiteDatabase db, int nIdDitta, String ragSoc, int daInviare) {
        ContentValues values = new ContentValues();
        values.put("n_id_ditta", nIdDitta);
        values.put("rag_soc", ragSoc);
        values.put("da_inviare", daInviare);
        db.insert("ditte", null, values);
    }

    /**
     * Only the autoincrement id is unique in sedi. Calling this twice with the same company and
     * site adds two rows, and nothing checks that nIdDitta exists in ditte.
     */
    public static void insertSede(SQLiteDatabase db, int nIdDitta, int nIdSede, String ragSoc, int daInviare) {
        ContentValues values = new ContentValues();
        values.put("n_id_ditta", nIdDitta);
        values.put("n_id_sede", nIdSede);
        values.put("rag_soc", ragSoc);
        values.put("da_inviare", daInviare);
        db.insert("sedi", null, values);
    }
    /**
     * codice is not unique either, so the same terminal code inserted twice yields two rows.
     */
    public static void insertTerminale(SQLiteDatabase db, String codice, String descrizione, int daInviare) {
        ContentValues values = new ContentValues();
        values.put("codice", codice);
        values.put("descrizione", descrizione);
        values.put("da_inviare", daInviare);
        db.insert("terminali", null, values);
    }

    /**
     * vincolante is stored as a plain integer flag. A null tipoCampo is written as SQL NULL, the
     * same value upgraded rows carry.
     */
    public static void insertCtrlIniziale(SQLiteDatabase db, String idFaseIniziale, int idFase, String descrizione, int ordine, int vincolante, int daInviare, String tipoCampo) {
        ContentValues values = new ContentValues();
        values.put("iD_fase_iniziale", idFaseIniziale);
        values.put("iD_fase", idFase);
        values.put("descrizione", descrizione);
        values.put("ordine", ordine);
        values.put("vincolante", vincolante);
        values.put("da_inviare", daInviare);
        values.put("tipocampo", tipoCampo);
        db.insert("ctrl_iniziali", null, values);
    }

    /**
     * idQualita is the value CercaQualita later searches on to read back descrizione.
     */
    public static void insertCtrlQualita(SQLiteDatabase db, String idQualita, int idFase, String descrizione, int ordine, int daInviare, String tipoCampo) {
        ContentValues values = new ContentValues();
        values.put("iD_qualita", idQualita);
        values.put("iD_fase", idFase);
        values.put("descrizione", descrizione);
        values.put("ordine", ordine);
        values.put("da_inviare", daInviare);
        values.put("tipocampo", tipoCampo);
        db.insert("ctrl_qualita", null, values);
    }

    public static void insertOperatore(SQLiteDatabase db, int idNomi, String nomeOperatore, String qualifica, int daInviare) {
        ContentValues values = new ContentValues();
        values.put("n_id_nomi", idNomi);
        values.put("nome_operatore", nomeOperatore);
        values.put("c_des_qualifica", qualifica);
        values.put("da_inviare", daInviare);
        db.insert("operatori", null, values);
    }

    public static void insertTestataFase(SQLiteDatabase db, int idFase, String descrizione, int idTpDocpBase, int idTpDocp, int idCausProd, int daInviare) {
        ContentValues values = new ContentValues();
        values.put("iD_fase", idFase);
        values.put("descrizione", descrizione);
        values.put("n_id_tp_docp_base", idTpDocpBase);
        values.put("n_id_tp_docp", idTpDocp);
        values.put("n_id_caus_prod", idCausProd);
        values.put("da_inviare", daInviare);
        db.insert("testate_fasi", null, values);
    }

    /**
     * The parameter order here puts nIdTpDocp before nIdTpDocpBase, while insertRigaOrdine takes
     * nIdTpDocpBase first and annoEsercizio before nIdSede. Callers passing positional ints must
     * follow each signature separately, since the compiler cannot catch a swap.
     */
    public static void insertTestataOrdine(SQLiteDatabase db, int nIdDitta, int nIdSede, int nIdTpDocp, int nIdTpDocpBase, String annoEsercizio, int numDocp, String dataDocp, String idUnipro, String ragSoc, String barcod, String dataConsMax, String idCmsa, double qtaTot, String ragSocCli, int idNomi, int idCausProd, int daInviare) {
        ContentValues values = new ContentValues();
        values.put("n_id_ditta", nIdDitta);
        values.put("n_id_sede", nIdSede);
        values.put("n_id_tp_docp", nIdTpDocp);
        values.put("n_id_tp_docp_base", nIdTpDocpBase);
        values.put("c_anno_esercizio", annoEsercizio);
        values.put("n_num_docp", numDocp);
        values.put("d_data_docp", dataDocp);
        values.put("c_id_unipro", idUnipro);
        values.put("ragsoc", ragSoc);
        values.put("barcod", barcod);
        values.put("d_data_cons_max", dataConsMax);
        values.put("c_id_cmsa", idCmsa);
        values.put("qta_tot", qtaTot);
        values.put("ragsoc_cli", ragSocCli);
        values.put("n_id_nomi", idNomi);
        values.put("n_id_caus_prod", idCausProd);
        values.put("da_inviare", daInviare);
        db.insert("testate_ordini", null, values);
    }

    /**
     * Parameters follow the righe_ordini column order and fill every column except id. qtaUsr,
     * terQta and qtaDone are the only doubles, so a swapped int argument would still compile.
     */
    public static void insertRigaOrdine(SQLiteDatabase db, int nIdDitta, int nIdTpDocpBase, int nIdTpDocp, String annoEsercizio, int nIdSede, int numDocp, String barcod, int idRDocp, int idRDocpSup, int orderRDocp, String barcodInt, String barcodExt, String barcodArt, String tpArticolo, String idArticolo, String varArt, double qtaUsr, String idUm, int idMagazzino, String dataDocp, String idUnipro, String idUniproD, String idLtt, int numCol, String ubicazione, String ubicazioneDer, double terQta, String descriArti, String descriVar, int flagNoUbicazione, int fatt2, String numEtichette, double qtaDone, String ragSoc, int terSaldo, String containerId, int daInviare) {
        ContentValues values = new ContentValues();
        values.put("n_id_ditta", nIdDitta);
        values.put("n_id_tp_docp_base", nIdTpDocpBase);
        values.put("n_id_tp_docp", nIdTpDocp);
        values.put("c_anno_esercizio", annoEsercizio);
        values.put("n_id_sede", nIdSede);
        values.put("n_num_docp", numDocp);
        values.put("barcod", barcod);
        values.put("n_id_r_docp", idRDocp);
        values.put("n_id_r_docp_sup", idRDocpSup);
        values.put("n_order_r_docp", orderRDocp);
        values.put("barcod_int", barcodInt);
        values.put("barcod_ext", barcodExt);
        values.put("barcod_art", barcodArt);
        values.put("c_id_tp_articolo", tpArticolo);
        values.put("c_id_articolo", idArticolo);
        values.put("c_id_var_art", varArt);
        values.put("n_qta_usr_r_docp", qtaUsr);
        values.put("c_id_um", idUm);
        values.put("n_id_magazzino", idMagazzino);
        values.put("d_data_docp", dataDocp);
        values.put("c_id_unipro", idUnipro);
        values.put("c_id_unipro_d", idUniproD);
        values.put("c_id_ltt", idLtt);
        values.put("numcol", numCol);
        values.put("c_id_ubicazione", ubicazione);
        values.put("c_id_ubicazione_der", ubicazioneDer);
        values.put("ter_qta", terQta);
        values.put("descri_arti", descriArti);
        values.put("descri_var", descriVar);
        values.put("n_flag_no_ubicazione", flagNoUbicazione);
        values.put("n_fatt_2", fatt2);
        values.put("num_etichette", numEtichette);
        values.put("qta_done", qtaDone);
        values.put("ragsoc", ragSoc);
        values.put("ter_saldo", terSaldo);
        values.put("c_container_id", containerId);
        values.put("da_inviare", daInviare);
        db.insert("righe_ordini", null, values);
    }

    /**
     * ora is stored as text and operatore as an integer. valore is an integer even though the
     * matching control in ctrl_iniziali has a tipocampo describing its field type.
     */
    public static void insertFaseIniziale(SQLiteDatabase db, int nIdDitta, int nIdSede, int nIdTpDocp, int nIdTpDocpBase, String annoEsercizio, int numDocp, String idCmsa, String tpArticolo, String idArticolo, int idNomi, String ora, int operatore, String idFaseIniziale, int valore, int daInviare) {
        ContentValues values = new ContentValues();
        values.put("n_id_ditta", nIdDitta);
        values.put("n_id_sede", nIdSede);
        values.put("n_id_tp_docp", nIdTpDocp);
        values.put("n_id_tp_docp_base", nIdTpDocpBase);
        values.put("c_anno_esercizio", annoEsercizio);
        values.put("n_num_docp", numDocp);
        values.put("c_id_cmsa", idCmsa);
        values.put("c_id_tp_articolo", tpArticolo);
        values.put("c_id_articolo", idArticolo);
        values.put("n_id_nomi", idNomi);
        values.put("ora", ora);
        values.put("operatore", operatore);
        values.put("iD_fase_iniziale", idFaseIniziale);
        values.put("valore", valore);
        values.put("da_inviare", daInviare);
        db.insert("fasi_iniziali", null, values);
    }

    /**
     * Rows share guid_macchina with fasi_operatore, and data, inizio and fine are stored as text
     * exactly as given.
     */
    public static void insertFaseMacchina(SQLiteDatabase db, String guidMacchina, int nIdDitta, int nIdSede, int nIdTpDocp, int nIdTpDocpBase, String annoEsercizio, int numDocp, String idCmsa, int idNomi, String tpArticolo, String idArticolo, String varArt, String idLtt, String data, String inizio, String fine, int daInviare) {
        ContentValues values = new ContentValues();
        values.put("guid_macchina", guidMacchina);
        values.put("n_id_ditta", nIdDitta);
        values.put("n_id_sede", nIdSede);
        values.put("n_id_tp_docp", nIdTpDocp);
        values.put("n_id_tp_docp_base", nIdTpDocpBase);
        values.put("c_anno_esercizio", annoEsercizio);
        values.put("n_num_docp", numDocp);
        values.put("c_id_cmsa", idCmsa);
        values.put("n_id_nomi", idNomi);
        values.put("c_id_tp_articolo", tpArticolo);
        values.put("c_id_articolo", idArticolo);
        values.put("c_id_var_art", varArt);
        values.put("c_id_ltt", idLtt);
        values.put("data", data);
        values.put("inizio", inizio);
        values.put("fine", fine);
        values.put("da_inviare", daInviare);
        db.insert("fasi_macchina", null, values);
    }

    public static void insertFaseOperatore(SQLiteDatabase db, String guidMacchina, String guidOperatore, int idNomi, String idRuolo, String data, String inizio, String fine, int daInviare) {
        ContentValues values = new ContentValues();
        values.put("guid_macchina", guidMacchina);
        values.put("guid_operatore", guidOperatore);
        values.put("n_id_nomi", idNomi);
        values.put("iD_ruolo", idRuolo);
        values.put("data", data);
        values.put("inizio", inizio);
        values.put("fine", fine);
        values.put("da_inviare", daInviare);
        db.insert("fasi_operatore", null, values);
    }

    /**
     * Unlike the other helpers, this one inserts with CONFLICT_IGNORE against the UNIQUE key of
     * lavorazioni, so a repeated start leaves the existing row untouched, including its fine and
     * concluso. For example, two calls with the same key and inizio "08:00" store one row and the
     * second logs the ignored message, while a later call with "08:05" adds a second row.
     */
    public static void insertLavorazione(SQLiteDatabase db, String Terminale, int nIdDitta, int nIdSede, int nIdTpDocp, int nIdTpDocpBase, String annoEsercizio, int numDocp, String idCmsa, String tpArticolo, String idArticolo, String inizio, String fine, int Concluso,int n_id_r_docp) {
        ContentValues values = new ContentValues();
        values.put("terminale", Terminale);
        values.put("n_id_ditta", nIdDitta);
        values.put("n_id_sede", nIdSede);
        values.put("n_id_tp_docp", nIdTpDocp);
        values.put("n_id_tp_docp_base", nIdTpDocpBase);
        values.put("c_anno_esercizio", annoEsercizio);
        values.put("n_num_docp", numDocp);
        values.put("c_id_cmsa", idCmsa);
        values.put("c_id_tp_articolo", tpArticolo);
        values.put("c_id_articolo", idArticolo);
        values.put("inizio", inizio);
        values.put("fine", fine);
        values.put("concluso", Concluso);
        values.put("n_id_r_docp", n_id_r_docp);

        // insertWithOnConflict returns -1 both for an ignored duplicate and for other insert
        // failures, and neither case is passed back to the caller.
        long rowId = db.insertWithOnConflict("lavorazioni", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (rowId == -1) {
            Log.d("DB", "Insert IGNORATO: record già esistente (violazione UNIQUE)");
        } else {
            Log.d("DB", "Insert OK, rowId = " + rowId);
        }
    }

    /**
     * Removes every row of lavorazioni but keeps the table. The result is always true, because
     * execSQL reports failure by throwing rather than by a return value.
     */
    public boolean DelLav() {
        SQLiteDatabase db = getReadableDatabase();

        db.execSQL("DELETE FROM lavorazioni");
        return true;
    }

    /**
     * Matches the full work key, including the line n_id_r_docp, without filtering on fine or
     * concluso, so the cursor holds both open and closed sessions, one per distinct inizio. Text
     * arguments are bound as parameters while the numbers are written into the SQL. The quoted
     * line number still matches the INTEGER column because SQLite applies the column's numeric
     * affinity to the literal. The caller owns the returned cursor and must close it.
     */
    public Cursor CercaInizio(int Ditta,int Sede,int IdTpDc,int IdTpDcBase,String Anno,int NumDoc,String IdCmsa,String TpArt,String IdArt,int n_id_r_docp) {
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery("SELECT * FROM lavorazioni WHERE n_id_ditta = " + Ditta + " AND n_id_sede = " + Sede + " AND n_id_tp_docp = " + IdTpDc + " AND n_id_tp_docp_base = " + IdTpDcBase + " AND c_anno_esercizio = ? AND n_num_docp = " + NumDoc + " AND c_id_cmsa = ? AND c_id_tp_articolo = ? AND c_id_articolo = ? AND n_id_r_docp = '" + n_id_r_docp+"'",
                new String[]{String.valueOf(Anno), String.valueOf(IdCmsa), String.valueOf(TpArt), String.valueOf(IdArt)});

    }

    /**
     * Returns only the descrizione column. An unknown code gives an empty cursor, and since
     * iD_qualita is not unique, a code stored twice gives two rows.
     */
    public Cursor CercaQualita(String IdQualita) {
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery("SELECT descrizione FROM ctrl_qualita WHERE iD_qualita = ?", new String[]{String.valueOf(IdQualita)});
    }

    /**
     * Picks one of three queries, all restricted to open sessions with a positive line number. An
     * empty IdArt lists open sessions on any line except n_id_r_docp. A Ditta of 0 does the same
     * but also excludes the article IdArt. Otherwise it looks up the open session on exactly the
     * given key.
     */
    public  Cursor CercaFase(int Ditta,int Sede,int IdTpDc,int IdTpDcBase,String Anno,int NumDoc,String IdCmsa,String TpArt,String IdArt,int n_id_r_docp) {
        SQLiteDatabase db = getReadableDatabase();
        Log.d("WND","AAA IdArt: " + IdArt);
        Log.d("WND","AAA Ditta: " + Ditta);
        if (IdArt.equals("")) {
            // Quando IdArt è "", si filtra solo sulle lavorazioni aperte diverse dalla riga indicata
            return db.rawQuery("SELECT * FROM lavorazioni WHERE (fine = 'null' OR fine = '') AND concluso = 0 AND n_id_r_docp>0 AND n_id_r_docp<>" + n_id_r_docp, null);
        }
        else {
            if (Ditta==0) {
                return db.rawQuery("SELECT * FROM lavorazioni WHERE c_id_articolo != ? AND (fine = 'null' OR fine = '') AND concluso = 0 AND n_id_r_docp>0 AND n_id_r_docp<>" + n_id_r_docp, new String[]{IdArt});
            }
            else {
                // This query requires the same full key as CercaInizio plus the open-session
                // tests, so it returns the still-open sessions of one line. A row whose fine is
                // SQL NULL, as written by insertLavorazione with a null fine, matches neither
                // 'null' nor '' and is not returned.
                return db.rawQuery("SELECT * FROM lavorazioni WHERE n_id_ditta = " + Ditta + " AND n_id_sede = " + Sede + " AND n_id_tp_docp = " + IdTpDc + " AND n_id_tp_docp_base = " + IdTpDcBase + " AND c_anno_esercizio = ? AND n_num_docp = " + NumDoc + " AND c_id_cmsa = ? AND c_id_tp_articolo = ? AND c_id_articolo = ? AND n_id_r_docp = " +  n_id_r_docp + " AND (fine = 'null' OR fine = '') AND concluso = 0 AND n_id_r_docp>0",
                        new String[]{String.valueOf(Anno), String.valueOf(IdCmsa), String.valueOf(TpArt), IdArt});
            }
        }
    }

    /**
     * Updates every row matching the full key, whatever its inizio, so all sessions on that line
     * receive the same fine and concluso. Fine passes through String.valueOf, so a null Fine is
     * stored as the text "null" and CercaFase still treats the row as open. A null Concluso
     * becomes concluso=null in the SQL, which no longer satisfies concluso = 0. For example, Fine
     * "17:30" with Concluso 1 closes the line's sessions. If no row matches, nothing changes and
     * no error is raised.
     */
    public void SaldoLavorazione(int Ditta,int Sede,int IdTpDc,int IdTpDcBase,String Anno,int NumDoc,String IdCmsa,String TpArt,String IdArt,String Fine,Integer Concluso,int n_id_r_docp) {
        SQLiteDatabase db = getReadableDatabase();
         db.execSQL("UPDATE lavorazioni SET fine = ?, concluso="+Concluso+" WHERE n_id_ditta = " + Ditta + " AND n_id_sede = " + Sede + " AND n_id_tp_docp = " + IdTpDc + " AND n_id_tp_docp_base = " + IdTpDcBase + " AND c_anno_esercizio = ? AND n_num_docp = " + NumDoc + " AND c_id_cmsa = ? AND c_id_tp_articolo = ? AND c_id_articolo = ? AND n_id_r_docp = '"+n_id_r_docp+"'",
                 new Object[]{String.valueOf(Fine), String.valueOf(Anno), String.valueOf(IdCmsa), String.valueOf(TpArt), String.valueOf(IdArt)});
    }
}
