/*
 * Holds one row for CheckboxAdapter: idFase, description, the vincolante flag, field type and id
 * are fixed at construction. The selection flag and the typed text are changed by the adapter's
 * listeners. The id feeds the adapter's stable ids, and valoreTesto starts empty, so an untouched
 * row shows an empty field.
 */
package com.selvito.quantotab;

public class ControlloIniziale {
    private String idFase;
    private String descrizione;
    private boolean vincolante;
    private boolean selected;
    private int id;
    private String tipocampo;
    private String valoreTesto = "";
    public ControlloIniziale(String idFase, String descrizione, boolean vincolante, String tipocampo, boolean Selezionato, int id) {
        this.idFase = idFase;
        this.descrizione = descrizione;
        this.vincolante = vincolante;
        this.tipocampo = tipocampo;
        this.selected = Selezionato;
        this.id = id;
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
