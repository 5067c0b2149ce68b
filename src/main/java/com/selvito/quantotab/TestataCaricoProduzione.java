/*
 * Holds the header of a production document as public mutable fields with no validation, and
 * builds a display name from its barcode and customer name.
 */
package com.selvito.quantotab;

public class TestataCaricoProduzione {

    public String BARCOD;            // Barcode associato all'impegno di produzione
    public String Ragsoc;            // Ragione sociale
    public double QTA_TOT;           // Quantità totale dell'impegno
    public String D_DATA_DOCP;       // Data del documento di produzione
    public String C_ANNO_ESERCIZIO;  // Anno di esercizio
    public int N_ID_DITTA;           // ID della ditta
    public int N_ID_SEDE;            // ID della sede
    public int N_ID_CAUS_PROD;       // ID della causale di produzione
    public int N_ID_TP_DOCP;         // ID del tipo di documento di produzione
    public int N_ID_NOMI;            // ID della nomina del cliente
    public int N_ID_TP_DOCP_BASE;    // Tipo di documento base
    public String C_ID_UNIPRO;       // ID dell'unità di produzione
    public String C_ID_CMSA;         // ID della commessa
    public String RagSocCli;         // Ragione sociale del cliente
    public int N_NUM_DOCP;           // Numero del documento di produzione
    public String D_DATA_CONS_MAX;   // Data massima di consegna
    public String C_CONTAINER_ID;    // ID del container allegati della commessa

    /**
     * All fields start as null or 0 until callers assign them directly.
     */
    public TestataCaricoProduzione() {
    }

    // Descrizione dell'ordine: barcode e ragione sociale del cliente
    public String getNomeOrdine() {
        // The name uses RagSocCli, not Ragsoc, and unset fields are joined as the text "null".
        // Example: BARCOD "X1" with RagSocCli unset gives "X1 - null".
        return BARCOD + " - " + RagSocCli;
    }
}
