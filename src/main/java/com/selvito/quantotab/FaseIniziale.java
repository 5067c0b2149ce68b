/*
 * Holds one mutable record of ids, codes, time and operator values tied to a document row, plus a
 * boolean result and a free-text description. The constructor fills every field except
 * descControllo, which starts empty and can only be set afterwards through setDescControllo.
 * JsonHelper.toJsonArray reads every getter to build one JSON object per record, and it publishes
 * descControllo under the key VALORECAMPO. toString uses that same key.
 */
package com.selvito.quantotab;

public class FaseIniziale {
    /**
     * Starts as an empty string, so the JSON and toString show "" until setDescControllo is
     * called; it is the one field the constructor does not take.
     */
    private String descControllo = "";
    private int N_ID_DITTA;
    private int N_ID_SEDE;
    private int N_ID_TP_DOCP;
    private int N_ID_TP_DOCP_BASE;
    private String C_ANNO_ESERCIZIO;
    private int N_NUM_DOCP;
    private String C_ID_CMSA;
    /**
     * Like C_ID_ARTICOLO, this field is assigned only in the constructor and is afterwards only
     * read, through its getter.
     */
    private String C_ID_TP_ARTICOLO;
    private String C_ID_ARTICOLO;
    private int N_ID_NOMI;
    private String ORA;

    private int OPERATORE;

    private String ID_FASE_INIZIALE;

    /**
     * Serialized by JsonHelper as a JSON boolean, but toString prints it in quotes, for example
     * VALORE='true'.
     */
    private boolean VALORE;
    /**
     * Filled from the constructor's IdRiga argument and read only through getn_ID_R_DOCP;
     * JsonHelper writes it under the same lowercase-n key.
     */
    private int n_ID_R_DOCP;

    // Costruttore
    public FaseIniziale(int nIdDitta, int nIdSede, int nIdTpDocp, int nIdTpDocpBase, String annoEsercizio, int numDocp,
                        String idCmsa, String TipoArticolo,String IdArticolo, int idNomi, String ora, int operatore,String idFaseIniziale,boolean valore, int IdRiga) {


        // Arguments map onto fields in declaration order, with IdRiga last going to n_ID_R_DOCP.
        // Strings are stored as given, so a null argument stays null and later prints as null in
        // toString.
        this.N_ID_DITTA = nIdDitta;
        this.N_ID_SEDE = nIdSede;
        this.N_ID_TP_DOCP = nIdTpDocp;

        this.N_ID_TP_DOCP_BASE=nIdTpDocpBase;

        this.C_ANNO_ESERCIZIO = annoEsercizio;
        this.N_NUM_DOCP = numDocp;
        this.C_ID_CMSA = idCmsa;
        this.C_ID_TP_ARTICOLO = TipoArticolo;
        this.C_ID_ARTICOLO = IdArticolo;
        this.N_ID_NOMI = idNomi;
        this.ORA = ora;
        this.OPERATORE = operatore;
        this.ID_FASE_INIZIALE = idFaseIniziale;
        this.VALORE = valore;
        this.n_ID_R_DOCP=IdRiga;

    }

    public int getN_ID_DITTA() { return N_ID_DITTA; }
    public void setN_ID_DITTA(int N_ID_DITTA) { this.N_ID_DITTA = N_ID_DITTA; }

    public int getN_ID_SEDE() { return N_ID_SEDE; }
    public void setN_ID_SEDE(int N_ID_SEDE) { this.N_ID_SEDE = N_ID_SEDE; }

    public int getN_ID_TP_DOCP() {
        return N_ID_TP_DOCP;
    }

    public void setN_ID_TP_DOCP(int N_ID_TP_DOCP) {
        this.N_ID_TP_DOCP = N_ID_TP_DOCP;
    }

    public int getN_ID_TP_DOCP_BASE() {
        return N_ID_TP_DOCP_BASE;
    }

    public void setN_ID_TP_DOCP_BASE(int N_ID_TP_DOCP_BASE) {
        this.N_ID_TP_DOCP_BASE = N_ID_TP_DOCP_BASE;
    }

    public String getC_ANNO_ESERCIZIO() { return C_ANNO_ESERCIZIO; }
    public void setC_ANNO_ESERCIZIO(String C_ANNO_ESERCIZIO) { this.C_ANNO_ESERCIZIO = C_ANNO_ESERCIZIO; }

    public int getN_NUM_DOCP() { return N_NUM_DOCP; }
    public void setN_NUM_DOCP(int N_NUM_DOCP) { this.N_NUM_DOCP = N_NUM_DOCP; }

    public String getC_ID_CMSA() { return C_ID_CMSA; }

    public String getC_ID_TP_ARTICOLO() { return C_ID_TP_ARTICOLO; }

    public  String getC_ID_ARTICOLO() { return C_ID_ARTICOLO; }


    public void setC_ID_CMSA(String C_ID_CMSA) { this.C_ID_CMSA = C_ID_CMSA; }

    public int getN_ID_NOMI() { return N_ID_NOMI; }
    public void setN_ID_NOMI(int N_ID_NOMI) { this.N_ID_NOMI = N_ID_NOMI; }

    public String getORA() { return ORA; }
    public void setORA(String ORA) { this.ORA = ORA; }

    public int getOPERATORE() { return OPERATORE; }
    public void setOPERATORE(int OPERATORE) { this.OPERATORE = OPERATORE; }

    public String getID_FASE_INIZIALE() { return ID_FASE_INIZIALE; }
    public void setID_FASE_INIZIALE(String ID_FASE_INIZIALE) { this.ID_FASE_INIZIALE = ID_FASE_INIZIALE; }

    /**
     * This value is what JsonHelper emits as VALORECAMPO, so renaming the getter breaks that
     * serializer.
     */
    public String getDescControllo() {
        return descControllo;
    }
    public void setDescControllo(String value) {
        this.descControllo = value;
    }


    public boolean isVALORE() { return VALORE; }

    public int getn_ID_R_DOCP() { return n_ID_R_DOCP; }

    public void setVALORE(boolean VALORE) { this.VALORE = VALORE; }

    @Override
    public String toString() {
        // Labels descControllo as VALORECAMPO to match the JSON key. That label, unlike the
        // others, is not quoted, so an empty description prints as "VALORECAMPO=}".
        return "FaseIniziale{" +
                "N_ID_DITTA=" + N_ID_DITTA +
                ", N_ID_SEDE=" + N_ID_SEDE +
                ", N_ID_TP_DOCP=" + N_ID_TP_DOCP +
                ", N_ID_TP_DOCP_BASE=" + N_ID_TP_DOCP_BASE +
                ", C_ANNO_ESERCIZIO='" + C_ANNO_ESERCIZIO + '\'' +
                ", N_NUM_DOCP=" + N_NUM_DOCP +
                ", C_ID_CMSA='" + C_ID_CMSA + '\'' +
                ", C_ID_TP_ARTICOLO='" + C_ID_TP_ARTICOLO + '\'' +
                ", C_ID_ARTICOLO='" + C_ID_ARTICOLO + '\'' +
                ", N_ID_NOMI=" + N_ID_NOMI +
                ", ORA='" + ORA + '\'' +
                ", OPERATORE=" + OPERATORE +
                ", ID_FASE_INIZIALE='" + ID_FASE_INIZIALE + '\'' +
                ", VALORE='" + VALORE + '\'' +
                ", n_ID_R_DOCP=" + n_ID_R_DOCP +
                ", VALORECAMPO="+descControllo+ '}';

    }
}
