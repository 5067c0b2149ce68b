/*
 * Holds one terminal's code and description; the spinner shows its description.
 */
package com.selvito.quantotab;

public class Terminale {
    private String Codice;
    private String Descrizione;

    // Costruttore
    public Terminale(String codice, String descrizione) {
        Codice = codice;
        // Only the description is trimmed, since it is the text the spinner shows through
        // toString; a null description throws NullPointerException here.
        Descrizione = descrizione.trim();
    }

    // Metodi getter
    public String getCodice() {
        return Codice;
    }

    public String getDescrizione() {
        return Descrizione;
    }

    // Per mostrare nello Spinner
    @Override
    public String toString() {
        return Descrizione; // Mostra la descrizione del terminale nello Spinner
    }
}
