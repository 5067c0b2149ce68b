package com.selvito.quantotab;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DettaglioOrdineActivity2Test extends AppCompatActivity {
    String TAG = "WNDDEF";
    private Settings settings = new Settings();
    private TextView recyclerViewElencoFasiOperatore;

    ConnettiTest connetti = new ConnettiTest();
    private boolean spinnerInitialized = false;

    enum TipoTabella { COMPONENTI, ALLEGATI, ISTRUZIONI, LAVORAZIONI, PRESENZE, VERIFICHE, CONTROLLI }

    private int IdTpDc;
    private int IdTpDcBase;
    private int idDitta;
    private int idSede;
    private int NOrdine;
    private String NCommessa;
    private String AnnoEsercizio;

    private ArrayList<RigaCaricoProduzione> listaComponenti = new ArrayList<>();

    String guid = "";
    String guiddefault = "";
    String guidiniziodefault = "";
    boolean TrovateFasiIniziali = false;
    boolean BloccaLav = true;
    String RefTipoArticolo;
    String RefIdArticolo;
    int RefProd = 0;
    TextView text_intestazione_elencofasioperatore;
    Button BtnAllegati,BtnComponenti,BtnIstruzioni,BtnLavorazioni,BtnPresenze,BtnControlli, BtnVerifiche;

    EditText Confezioni, QtaVersata;
    TextView QtaOrdinata, QtaDone, PzConf;
    TableLayout tabProdTable;
    
    private TableLayout tableLayout; // Tabella principale
    private TableLayout tableSaldoLayout; // Tabella saldo
    private TextView textIntestazione; // Intestazione principale

    boolean VersamentoSaldo = false;

    private StringBuilder GetFasiOperatore(JSONArray IdMacchina) throws JSONException {
        StringBuilder Append = new StringBuilder();
        for (int j = 0; j < IdMacchina.length(); j++) {
            connetti.SetValCommessa(IdTpDc, IdTpDcBase, AnnoEsercizio, NOrdine, NCommessa, IdMacchina.getString(j));
            connetti.setTipo("GetFasiOperatore");
            connetti.chiamata();
            // The result list is read only after settings.HANDLERINTERVAL, on the main thread.
            // Append is filled inside these callbacks, so it is still empty when the loop ends.
            final Handler handler5 = new Handler(Looper.getMainLooper());
            handler5.postDelayed(() -> {
                if (connetti.getLstFasiOperatore() != null && connetti.getLstFasiOperatore().length() > 0) {
                    JSONArray arrOp = connetti.getLstFasiOperatore();
                    if (arrOp.length() > 0) {
                        for (int i = 0; i < arrOp.length(); i++) {
                            JSONObject obj = null;
                            try {
                                obj = arrOp.getJSONObject(i);
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                            try {
                                if (obj.has("guidmacchina")) {
                                    // Only the row for the current machine guid sets the operator
                                    // guid and start time. Every row with guidmacchina is still
                                    // listed.
                                    if (guid.equals(obj.getString("guidmacchina"))) {
                                        SetGuidOp(obj.getString("guidoperatore"), obj.getString("inizio"));
                                    }
                                    Append.append("\n\n").append("guidmacchina: ").append(obj.getString("guidmacchina")).append("\n").append("guidoperatore: ").append(obj.getString("guidoperatore")).append("\n").append("n_ID_NOMI: ").append(obj.getString("n_ID_NOMI")).append("\n").append("iD_RUOLO: ").append(obj.getString("iD_RUOLO")).append("\n").append("data: ").append(obj.getString("data")).append("\n").append("inizio: ").append(obj.getString("inizio")).append("\n").append("fine: ").append(obj.getString("fine")).append("\n");
                                }
                            } catch (JSONException e) {
                                // A row lacking any of the listed keys stops the callback with a
                                // RuntimeException.
                                throw new RuntimeException(e);
                            }
                        }
                        text_intestazione_elencofasioperatore.setVisibility(View.VISIBLE);
                        recyclerViewElencoFasiOperatore.setText(Append);
                        recyclerViewElencoFasiOperatore.setVisibility(View.VISIBLE);
                    }
                }
            }, settings.HANDLERINTERVAL);

        }
        // Always returns null; the text reaches the screen only through the delayed callbacks.
        return null;
    }

    private void mostraTabella(TipoTabella tipo) {
        // The default guid and start time are restored before every tab switch, unless no default
        // is stored.
        if(!guiddefault.equals("")) {
            SetGuid(guiddefault,guidiniziodefault);
        }

        // Reset before the tables are cleared and rebuilt for the new tab.
        spinnerInitialized = false;
        tableLayout.removeAllViews();
        tableSaldoLayout.removeAllViews();

        // Reset stile bottoni
        BtnComponenti.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));
        BtnAllegati.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));
        BtnIstruzioni.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));
        BtnLavorazioni.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));
        BtnPresenze.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));
        BtnControlli.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));
        BtnVerifiche.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));

        // Imposta bottone cliccato
        switch (tipo) {
            case COMPONENTI:
                BtnComponenti.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button_over));
                // Typed text goes through ApplicaFormattazione so the quantities are recomputed.
                // Otherwise the table is built with nothing delivered.
                if(!QtaVersata.getText().toString().equals("")){
                ApplicaFormattazione();
                } else {
                mostraTabellaComponenti("0",0.0f);
                }
                break;
            case ALLEGATI:
                BtnAllegati.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button_over));
                mostraTabellaAllegati();
                break;
            case ISTRUZIONI:
                BtnIstruzioni.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button_over));
                mostraTabellaIstruzioni();
                break;
            case VERIFICHE:
                BtnVerifiche.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button_over));
                mostraTabellaVerifiche();
                break;
            case LAVORAZIONI:
                BtnLavorazioni.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button_over));
                mostraTabellaLavorazioni();
                break;
            case PRESENZE:
                BtnPresenze.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button_over));
                mostraTabellaPresenze();
                break;
            case CONTROLLI:
                BtnControlli.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button_over));
                mostraTabellaControlli();
                break;
        }
    }
    /**
     * True only when initial phases were found, work is not blocked and at least one component has
     * a nonzero N_ID_R_DOCP_SUP. An empty list gives false.
     */
    private boolean puoInviareDatiOrdine() {
        if(TrovateFasiIniziali && !BloccaLav){
            for (RigaCaricoProduzione componente : listaComponenti) {
                if (componente.N_ID_R_DOCP_SUP != 0 ) {
                    return true;
                }
            }
        } else {
            return  false;
        }
        return false;
    }
    private void mostraTabellaComponenti(String ValQtaOrdineInput,Float ValQtaVersataInput) {
        GestisciLoader(false);
        List<String> intestazioni = Arrays.asList("Tipo", "Codice Prodotto", "Descrizione", "Lotto", "Richiesto", "Versamento");
        List<List<String>> dati = new ArrayList<>();
        int Risultati = 0;

        for (RigaCaricoProduzione c : listaComponenti) {
            // Uses the same filter as puoInviareDatiOrdine: rows with N_ID_R_DOCP_SUP equal to 0
            // are never shown.
            if (c.N_ID_R_DOCP_SUP == 0) continue;

            String QtaDone = "";
            // Each component gets the same share of its requirement as the delivered quantity is
            // of the ordered one. For example, ordered 200 and delivered 50 give Proporzione 25; a
            // component needing 40 then gets 40/100*25 = 10.
            if(ValQtaVersataInput > 0) {
                double ValQtaOrdine = Double.parseDouble(ValQtaOrdineInput);

                double ValQtaVersata = Double.parseDouble(String.valueOf(ValQtaVersataInput));
                // Percentuale della quantità versata rispetto a quella ordinata
                double Proporzione = Double.parseDouble(ConnettiTest.Formatta(String.valueOf(ValQtaVersata*100/ValQtaOrdine).replace(",", "."),"Decimale"));

                Log.d(TAG, "ValQtaOrdine: " + ValQtaOrdine);
                Log.d(TAG, "ValQtaVersata: " + ValQtaVersata);
                Log.d(TAG, "Proporzione: " + Proporzione);
                Log.d(TAG, "Calcolo: " + Double.parseDouble(String.valueOf(c.N_QTA_USR_R_DOCP).replace(",", ".")) + "/100*" + Proporzione);
                Double Calcolo = (Double.parseDouble(String.valueOf(c.N_QTA_USR_R_DOCP).replace(",", ".")) / 100 * Proporzione);
                Log.d(TAG, "ValoreCalcolo: " + Calcolo);
                // The per-component value is capped at the total delivered quantity.
                Double Valore = Calcolo > Double.parseDouble(String.valueOf(ValQtaVersata)) ? Double.parseDouble(String.valueOf(ValQtaVersata)) : Calcolo;
                // A component whose requirement equals the ordered quantity takes the delivered
                // quantity as is, without the proportion.
                QtaDone = String.valueOf(Double.parseDouble(String.valueOf(c.N_QTA_USR_R_DOCP).replace(",", ".")) == Double.parseDouble(String.valueOf(ValQtaOrdine)) ? Double.parseDouble(String.valueOf(ValQtaVersata)) : Valore);
            }

            Log.d(TAG, "ValQtaVersataInput: " + ValQtaVersataInput);
            String DefaultValore = "";
            // In balance mode, rows with no computed quantity show "0,00" instead of a blank cell.
            if(VersamentoSaldo) {
                DefaultValore = "0,00";
            }

            dati.add(Arrays.asList(
                    c.C_ID_TP_ARTICOLO,
                    c.C_ID_ARTICOLO + " " + c.C_ID_VAR_ART,
                    c.DESCRI_ARTI.substring(0, Math.min(c.DESCRI_ARTI.length(), 80)),
                    c.C_ID_LTT,
                    ConnettiTest.Formatta(String.valueOf(c.N_QTA_USR_R_DOCP), "DecimaleView"),
                    !QtaDone.isEmpty() ? ConnettiTest.Formatta(String.valueOf(QtaDone), "DecimaleView") : DefaultValore
            ));
            Risultati++;
        }
        Log.w(TAG, "AAA: " + QtaDone.getText() + " - " + QtaOrdinata.getText());
        // Inside the loop, QtaDone is the local String; here it means the TextView field again.
        // Italian format is parsed by dropping "." and turning "," into ".": "1.234,50" becomes
        // 1234.5. Empty text counts as 0.
        Float ValoreSaldo = !QtaDone.getText().equals("") ? Float.parseFloat(String.valueOf(QtaDone.getText()).replace(".", "").replace(",", ".")) : Float.parseFloat(String.valueOf("0"));
        Float Totale = !QtaOrdinata.getText().equals("")? Float.parseFloat(String.valueOf(QtaOrdinata.getText()).replace(".", "").replace(",", ".")) : Float.parseFloat(String.valueOf("0"));

        creaTabella(TipoTabella.COMPONENTI, intestazioni, dati,Risultati);
        // The production table is only ever enabled here, never disabled. It changes only when
        // CercaStatoFase returns true.
        if (connetti.CercaStatoFase(idDitta, idSede, IdTpDc, IdTpDcBase, AnnoEsercizio, NOrdine, NCommessa, RefTipoArticolo, RefIdArticolo, RefProd)) {
            setViewGroupEnabled(tabProdTable, true);
        }
    }

    /**
     * Delegates with the third flag set to false.
     */
    private void mostraTabellaSaldo(String ValQtaOrdineInput,Float ValQtaVersataInput) {
        mostraTabellaSaldo(ValQtaOrdineInput,ValQtaVersataInput,false);
    }

    private void initViews() {
        textIntestazione = findViewById(R.id.text_intestazione);
    }

    private void ApplicaFormattazione() {
        if (QtaVersata.getText().toString().trim().isEmpty()) return;
        try {
            // Called only to validate the text. Input that does not parse leaves the screen
            // unchanged.
            DecimalFocusFormatter.value(QtaVersata);
        } catch (NumberFormatException e) {
            return;
        }
        String Valore2 = QtaVersata.getText().toString().equals("") ? "0" : QtaVersata.getText().toString();
        String Valore = Valore2.trim();
        // With both separators, "." is a thousands mark: "1.234,5" becomes "1234.5". With a comma
        // only, "12,5" becomes "12.5".
        if (Valore.contains(",") && Valore.contains(".")) {
            Valore = Valore.replace(".", "").replace(",", ".");
        } else if (Valore.contains(",")) {
            Valore = Valore.replace(",", ".");
        }

        // A lone separator is still being typed, so the table is not rebuilt.
        if (!QtaVersata.getText().toString().equals(".") && !QtaVersata.getText().toString().equals(",")) {
            BtnComponenti.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));
            BtnAllegati.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));
            BtnIstruzioni.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));
            BtnLavorazioni.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));
            BtnPresenze.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));
            BtnControlli.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));
            BtnVerifiche.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));

            BtnComponenti.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button_over));

            mostraTabellaComponenti(DecimalFocusFormatter.normalized(QtaOrdinata), (float) DecimalFocusFormatter.value(QtaVersata));
            // Skipped while Confezioni has focus, so the user's own entry is not overwritten.
            // Packs are delivered quantity over pieces per pack, rounded: 25 / 6 gives 4. PzConf
            // must hold a plain integer, or Integer.parseInt throws.
            if (!Confezioni.hasFocus()) {
                Confezioni.setText(ConnettiTest.Formatta(String.valueOf(Math.round(DecimalFocusFormatter.value(QtaVersata) / Integer.parseInt(PzConf.getText().toString()))), "DecimaleView"));
            }

            //Pulisce
            Log.w(TAG, "QtaVersata " + QtaVersata.getText().toString());
            // Zero or empty clears both fields, except in balance mode, where "0,00" stays.
            if ((QtaVersata.getText().toString().equals("0,00") || QtaVersata.getText().toString().equals("")) && !VersamentoSaldo) {
                QtaVersata.setText("");
                Confezioni.setText("");
            }
        }
    }

    /**
     * Same as ApplicaFormattazione, but first rewrites QtaVersata in display format.
     */
    private void ApplicaFormattazioneFinale() {
        if (QtaVersata.getText().toString().trim().isEmpty()) return;
        try {
            DecimalFocusFormatter.value(QtaVersata);
        } catch (NumberFormatException e) {
            return;
        }
        String Valore = QtaVersata.getText().toString().equals("") ? "0" : QtaVersata.getText().toString();
        // Italian text is turned into dot decimal before formatting: "1.234,5" becomes "1234.5".
        QtaVersata.setText(Valore.equals("") ? Valore : ConnettiTest.Formatta(Valore.replace(".", "").replace(",", "."), "DecimaleView"));

        if (!QtaVersata.getText().toString().equals(".") && !QtaVersata.getText().toString().equals(",")) {
            BtnComponenti.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));
            BtnAllegati.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));
            BtnIstruzioni.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));
            BtnLavorazioni.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));
            BtnPresenze.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));
            BtnControlli.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));
            BtnVerifiche.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button));

            BtnComponenti.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button_over));

            mostraTabellaComponenti(DecimalFocusFormatter.normalized(QtaOrdinata), (float) DecimalFocusFormatter.value(QtaVersata));
            if (!Confezioni.hasFocus()) {
                Confezioni.setText(ConnettiTest.Formatta(String.valueOf(Math.round(DecimalFocusFormatter.value(QtaVersata) / Integer.parseInt(PzConf.getText().toString()))), "DecimaleView"));
            }
            // Unlike ApplicaFormattazione, zero is cleared in balance mode too.
            if (QtaVersata.getText().toString().equals("0,00") || QtaVersata.getText().toString().equals("")) {
                QtaVersata.setText("");
                Confezioni.setText("");
            }
        }
    }

}
