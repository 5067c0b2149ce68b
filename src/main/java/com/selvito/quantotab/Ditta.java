/*
 * Holds a numeric id and a name trimmed of surrounding spaces; toString returns the name, so list
 * widgets display it.
 */
package com.selvito.quantotab;

public class Ditta {
    private int N_ID_DITTA;
    private String RagSoc;

    public Ditta(int id, String RagSoc) {
        this.N_ID_DITTA = id;
        this.RagSoc = RagSoc.trim();
    }

    public int getN_ID_DITTA() {
        return N_ID_DITTA;
    }

    public String getRagSoc() {
        return RagSoc;
    }

    @Override
    public String toString() {
        return RagSoc;
    }
}
