/*
 * Holds one row shown by CheckboxAdapterQualita, with the same fields and accessors as
 * ControlloIniziale. The five-argument constructor leaves tipocampo as an empty string. The
 * six-argument one runs the five-argument one and then overwrites tipocampo with whatever it gets,
 * null included. Only selected and valoreTesto change after construction, written by the adapter's
 * listeners.
 */
package com.selvito.quantotab;

public class ControlloQualita {
    private String idFase;
    private String descrizione;
    private boolean vincolante;
    private boolean selected;
    private int id;
    private String tipocampo = "";
    private String valoreTesto = "";

    public ControlloQualita(String idFase, String descrizione, boolean vincolante, boolean Selezionato, int id) {
        this.idFase = idFase;
        this.descrizione = descrizione;
        this.vincolante = vincolante;
        this.selected = Selezionato;
        this.id = id;
    }

    public ControlloQualita(String idFase, String descrizione, boolean vincolante, String tipocampo, boolean Selezionato, int id) {
        this(idFase, descrizione, vincolante, Selezionato, id);
        this.tipocampo = tipocampo;
    }

    public String getIdFase() { return idFase; }
    public String getDescrizione() { return descrizione; }
    public boolean isVincolante() { return vincolante; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
    public String getTipoCampo() {
        return tipocampo;
    }
    public String getValoreTesto() {
        return valoreTesto;
    }

    public void setValoreTesto(String valoreTesto) {
        this.valoreTesto = valoreTesto;
    }
    public int getId() {
        return id;
    }



}
