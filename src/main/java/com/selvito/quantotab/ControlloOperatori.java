/*
 * Holds two strings, IdOperatore and NomeOperatore, an int id and a selection flag. Only the flag
 * can change after construction, through setSelected.
 */
package com.selvito.quantotab;

public class ControlloOperatori {
    private String IdOperatore;
    private String NomeOperatore;
    private boolean selected;
    private int id;
    public ControlloOperatori(String IdOperatore, String NomeOperatore, boolean Selezionato, int id) {
        this.IdOperatore = IdOperatore;
        this.NomeOperatore = NomeOperatore;
        this.selected = Selezionato;
        this.id = id;
    }

    public String getIdOperatore() { return IdOperatore; }
    public String getNomeOperatore() { return NomeOperatore; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }

    public int getId() {
        return id;
    }
}
