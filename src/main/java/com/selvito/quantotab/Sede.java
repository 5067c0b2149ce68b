/*
 * Immutable pairing of company and site ids with a trimmed business name, which toString returns
 * as the object's text.
 */
package com.selvito.quantotab;

public class Sede {
    private int N_ID_DITTA;
    private int N_ID_SEDE;
    private String RagSoc;

    public Sede(int idDitta, int idSede, String ragSoc) {
        this.N_ID_DITTA = idDitta;
        this.N_ID_SEDE = idSede;
        // A null ragSoc throws NullPointerException here.
        this.RagSoc = ragSoc.trim();
    }

    public int getN_ID_DITTA() {
        return N_ID_DITTA;
    }

    public int getN_ID_SEDE() {
        return N_ID_SEDE;
    }

    public String getRagSoc() {
        return RagSoc;
    }

    @Override
    public String toString() {
        return RagSoc;
    }
}
