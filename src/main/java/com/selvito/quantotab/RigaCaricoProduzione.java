/*
 * Holds one production load row as a plain data record: public, mutable fields grouped into
 * document header, row, article, movement detail and initial-load support, with
 * getDescrizioneProdotto as its only behaviour.
 */
package com.selvito.quantotab;

public class RigaCaricoProduzione {

    //INFORMAZIONI DI USO FREQUENTI

    //TESTATA DOCUMENTO
    public int N_ID_DITTA;
    public int N_ID_SEDE;
    public int N_ID_TP_DOCP;
    public int N_NUM_DOCP;
    public String D_DATA_DOCP;
    public int N_ID_TP_DOCP_BASE;

    //riga
    public int N_ID_R_DOCP;
    public String C_ID_ARTICOLO;
    public String C_ID_VAR_ART;
    public String C_ID_TP_ARTICOLO;
    public String C_ID_UM;
    public double TER_QTA;

    //ARTICOLO
    public String DESCRI_ARTI;
    public String BARCOD_ART;
    public String BARCOD_INT;
    public String NUM_ETICHE;
    public String DESCRI_VAR;

    //DETTAGLIO MOV
    public int NumCol;
    public String C_ANNO_ESERCIZIO;
    public String C_ID_LTT;
    public String C_ID_UNIPRO;
    public String C_ID_UBICAZIONE;
    public String C_CONTAINER_ID;
    public String BARCOD;
    public double QTA_DONE;

    //SUPPORTO CARICO INIZIALE
    public double N_QTA_USR_R_DOCP;
    public String C_ID_UNIPRO_D;
    public String C_ID_UBICAZIONE_DER;
    public String C_ID_UNIPRO_D_DER;
    public int N_ID_R_DOCP_SUP;
    public int N_FATT_2;
    public int N_FLAG_NO_UBICAZIONE;
    public boolean TER_SALDO;

    //INFORMAZIONI DI USO MENO FREQUENTI
    public int N_ID_MAGAZZINO;
    public int N_ORDER_R_DOCP;
    public String Ragsoc;

    public String BARCOD_EXT;

    //funzioni
    public String getDescrizioneProdotto(){
        // Joins the type, article and variant codes with dots, then adds both descriptions after
        // spaces; e.g. type A, article 100, variant 01, descriptions Box and Red give A.100.01 Box
        // Red. A null field is written as the text null.
        return C_ID_TP_ARTICOLO + "." + C_ID_ARTICOLO + "." + C_ID_VAR_ART + " " + DESCRI_ARTI + " " + DESCRI_VAR;
    }
}
