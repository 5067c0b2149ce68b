package com.selvito.quantotab;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DettaglioOrdineActivity2Test extends AppCompatActivity {
    enum TipoTabella {COMPONENTI,ALLEGATI,ISTRUZIONI,LAVORAZIONI,PRESENZE,VERIFICHE,CONTROLLI}
    private String NCommessa;

    private CheckboxAdapter adapterControlli;
    CheckboxAdapterOp adapterOpR, adapterOpQ, adapterOpO;

    EditText Collo;
    EditText QtaVersata;
    EditText Lotto;
    TextView QtaOrdinata;
    TextView QtaDone;
    FrameLayout loaderOverlay;

    TableLayout tabProdTable;

    ConnettiTest connetti = new ConnettiTest();

    private ArrayList<RigaCaricoProduzione> listaComponenti = new ArrayList<>();
    private ArrayList<RigaCaricoProduzione> listaComponentiSaldo = new ArrayList<>();

    JSONArray ValFasiMacchina;
    JSONArray ValFasiOperatore;

    JSONArray valoriComponentiChiusureInvioFinale;

    private EditText editRicercaOperatoriR,editRicercaOperatoriQ,editRicercaOperatoriO;
    List<ControlloOperatori> OperatoriR = new ArrayList<>();
    List<ControlloOperatori> OperatoriQ = new ArrayList<>();
    List<ControlloOperatori> OperatoriO = new ArrayList<>();
    List<ControlloIniziale> Controlli = new ArrayList<>();
    String guid = "";
    String RefArticolo = "";
    String RefTipoArticolo;
    int ValoreCollo = 0;
    boolean OkInvioFasiIniziali = false;
    int RefProd = 0;
    HashMap<Integer, RowData> valoriComponentiInvioFinale;
    boolean UsaDistinta = false;
    boolean VersamentoSaldo = false;
    boolean OkXInvio = true;

    /**
     * Input views of one generated row plus two strings. inputView1 may be a CheckBox, as
     * isCheckBox tests.
     */
    public class RowData {
        public View inputView1, inputView2, inputView3, inputView4;
        public String string1, string2;

        public RowData(View inputView1, View inputView2, View inputView3,String string1, String string2,View inputView4) {
            this.inputView1 = inputView1;
            this.inputView2 = inputView2;
            this.inputView3 = inputView3;
            this.string1 = string1;
            this.string2 = string2;
            this.inputView4 = inputView4;
        }
        public boolean isCheckBox() {
            return inputView1 instanceof CheckBox;
        }
    }


    private void mostraOverlayVerificheIniziali() {
        // The initial checks are skipped entirely when the "Installazione" preference is set.
        boolean ReadTablet=getBooleanFromPreferences(DettaglioOrdineActivity2Test.this, "Installazione");
        if(!ReadTablet) {
            // A new job cannot start while CercaStatoFase reports other jobs running for RefProd.
            if (connetti.CercaStatoFase(0, 0, 0, 0, "", 0, "", "", "", RefProd)) {
                new AlertDialog.Builder(this)
                        .setTitle("Attenzione")
                        .setMessage("Ci sono altre lavorazioni in Corso.\n" + connetti.ElencoStatoLavorazioni + "Non puoi avviare una nuova lavorazione")
                        .setPositiveButton("OK", null)
                        .show();
            } else {
                View overlay = findViewById(R.id.overlay_verificheiniziali);
                LinearLayout Lyt = findViewById(R.id.LatoControlli);
                Button btn_sendfasiiniziali = findViewById(R.id.btn_sendfasiiniziali);
                Button btn_sendPresenze = findViewById(R.id.btn_sendPresenze);
                Lyt.setVisibility(View.VISIBLE);
                btn_sendfasiiniziali.setVisibility(View.VISIBLE);
                btn_sendPresenze.setVisibility(View.GONE);
                // Operators and controls are cleared so that choices from a previous opening do
                // not carry over.
                azzeraSelezioneOperatori();

                for (ControlloIniziale controllo : Controlli) {
                    controllo.setSelected(false);
                    controllo.setValoreTesto("");
                }
                overlay.setVisibility(View.VISIBLE);
                adapterControlli.filter("");
            }
        }
    }

    /**
     * Clears selections, search text and filters on all three operator lists, so each shows its
     * full unselected content.
     */
    private void azzeraSelezioneOperatori() {
        for (ControlloOperatori operatore : OperatoriR) {
            operatore.setSelected(false);
        }
        for (ControlloOperatori operatore : OperatoriQ) {
            operatore.setSelected(false);
        }
        for (ControlloOperatori operatore : OperatoriO) {
            operatore.setSelected(false);
        }
        editRicercaOperatoriR.setText("");
        editRicercaOperatoriQ.setText("");
        editRicercaOperatoriO.setText("");
        adapterOpR.filter("");
        adapterOpQ.filter("");
        adapterOpO.filter("");
    }

    /**
     * Reuses the initial-checks overlay for attendance only. Controls and the phase button are
     * hidden, and the attendance button is shown.
     */
    private void mostraOverlayPresenze(String DataInizio) {
        azzeraSelezioneOperatori();
        View overlay = findViewById(R.id.overlay_verificheiniziali);
        LinearLayout Lyt = findViewById(R.id.LatoControlli);
        Button btn_sendfasiiniziali = findViewById(R.id.btn_sendfasiiniziali);
        Button btn_sendPresenze = findViewById(R.id.btn_sendPresenze);
        EditText datainizio = findViewById(R.id.datainizio);
        datainizio.setText(DataInizio);
        Lyt.setVisibility(View.GONE);
        btn_sendfasiiniziali.setVisibility(View.GONE);
        btn_sendPresenze.setVisibility(View.VISIBLE);
        overlay.setVisibility(View.VISIBLE);
    }
    /**
     * Public entry point, always in automatic mode, which goes on to the versamento when OkXInvio
     * allows it.
     */
    public void InviaSequenza(HashMap<Integer, RowData> valoriChiusure) {
        this.InviaSequenza(valoriChiusure, false);
    }
    private void InviaSequenza(HashMap<Integer, RowData> valoriChiusure , boolean invioManuale) {
        JSONArray ValComponenti = new JSONArray();
        int k = 0;
        double ValPesoInizio;
        double ValPesoFine;
        double ValTara;
        for (RigaCaricoProduzione c : listaComponentiSaldo) {
            // Rows with N_ID_R_DOCP_SUP 0 are not components, so they get no closing weights.
            if(c.N_ID_R_DOCP_SUP==0) {
                continue;
            }
            ValPesoInizio=0;
            ValPesoFine=0;
            ValTara=0;
            try {
                // Here k advances only for rows that are not skipped, so map keys are positions
                // among sub-component rows, not indexes into listaComponentiSaldo. The three views
                // must be EditText, or the cast throws.
                RowData DatiComponenteGenerati = valoriChiusure.get(k);
                if (DatiComponenteGenerati != null) {
                    EditText editText1 = (EditText) DatiComponenteGenerati.inputView1;
                    // An empty field counts as 0 rather than failing to parse.
                    ValPesoInizio = !editText1.getText().toString().isEmpty() ? DecimalFocusFormatter.value(editText1) : 0.00;

                    EditText editText2 = (EditText) DatiComponenteGenerati.inputView2;
                    ValPesoFine =!editText2.getText().toString().isEmpty() ?  DecimalFocusFormatter.value(editText2):0.00;

                    EditText editText3 = (EditText) DatiComponenteGenerati.inputView3;
                    ValTara =!editText3.getText().toString().isEmpty() ?  DecimalFocusFormatter.value(editText3):0.00;
                }

                JSONObject obj = new JSONObject();
                obj.put("N_ID_DITTA", c.N_ID_DITTA);
                obj.put("N_ID_SEDE", c.N_ID_SEDE);
                obj.put("N_ID_TP_DOCP", c.N_ID_TP_DOCP);
                obj.put("N_ID_TP_DOCP_BASE", c.N_ID_TP_DOCP_BASE);
                obj.put("C_ANNO_ESERCIZIO", c.C_ANNO_ESERCIZIO);
                obj.put("N_NUM_DOCP", c.N_NUM_DOCP);
                obj.put("C_ID_CMSA", NCommessa);
                obj.put("C_ID_TP_ARTICOLO", RefTipoArticolo);
                obj.put("C_ID_ARTICOLO", RefArticolo);
                obj.put("TipoComponente", c.C_ID_TP_ARTICOLO);
                obj.put("CodiceComponente", c.C_ID_ARTICOLO);
                obj.put("C_ID_LTT", c.C_ID_LTT);
                obj.put("Tara", ValTara);
                obj.put("PesoIniziale", ValPesoInizio);
                obj.put("PesoFinale", ValPesoFine);
                obj.put("N_ID_R_DOCP", RefProd);
                ValComponenti.put(obj);
                k += 1;
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        // The array is kept so that SendFase can send it when the phase ends with a balance pour.
        SetvaloriComponentiChiusureInvioFinale(ValComponenti);
        if(invioManuale){
            loaderOverlay.setVisibility(View.VISIBLE);
            // Manual mode sends only the closing weights and stops there, with no versamento.
            ApiSendAndRetry("ComponentiChiusure",this.guid ,ValComponenti,"Manuale","");
        }else {
            if(OkXInvio) {
                loaderOverlay.setVisibility(View.VISIBLE);
                InviaVersamento(this.valoriComponentiInvioFinale);
            }else{
                new AlertDialog.Builder(this)
                        .setTitle("Attenzione")
                        .setMessage("Per procedere è necessario indicare\n- Pesi dei componenti\n- Almeno valori relativi ad 1 rotolo")
                        .setPositiveButton("OK",null )
                        .show();
                // The flag goes back to true after the warning, so the next attempt is allowed
                // again unless it is cleared first.
                SetOkXInvio(true);
            }
        }
    }

    public void InviaVersamento(HashMap<Integer, RowData> valoriDinamici){
        if(!validaNumeri(findViewById(android.R.id.content))){
            return;
        }
        DateTimeHelper.getCurrentIsoDateTime(false);
        QtaOrdinata = findViewById(R.id.qta_ordinata);
        QtaDone = findViewById(R.id.qta_done);
        QtaVersata = findViewById(R.id.qta_versata);
        Collo = findViewById(R.id.Collo);
        Lotto = findViewById(R.id.Lotto);
        // Definisci il formato desiderato con 6 cifre decimali
        DecimalFormat df = new DecimalFormat("0.000000");
        new DecimalFormat("0.00");
        double ValQtaOrdine=DecimalFocusFormatter.value(QtaOrdinata);
        DecimalFocusFormatter.value(QtaDone);

        // Percentage of the ordered quantity being poured, rounded to 6 decimals. Commas become
        // dots so that parseDouble works whatever the locale's decimal separator. For example, 25
        // poured out of 200 ordered gives 12.500000.
        double Proporzione = Double.parseDouble(df.format((DecimalFocusFormatter.value(QtaVersata) * 100.0) / ValQtaOrdine).replace(",", "."));
        Integer ValoreColloDef= Integer.parseInt(String.valueOf(Collo.getText()));
        JSONArray ValComponenti = new JSONArray();
        int k = 0;
        double ValQtaVersataRiga;
        String ValoreLotto;
        for (RigaCaricoProduzione c : listaComponenti) {
            try {
                // Default quantity for this row is its planned quantity scaled by Proporzione. For
                // example, 40 planned at 12.5% gives 5.0. A value typed into the matching dynamic
                // row replaces it.
                ValQtaVersataRiga = Double.parseDouble(String.valueOf(df.format((Double.parseDouble(String.valueOf(c.N_QTA_USR_R_DOCP).toString().replace(",",".")) / 100.0 *Proporzione)).toString().replace(",",".")));
                // k counts every row of listaComponenti, so map key k must be built in the same
                // order as this list.
                RowData DatiComponenteGenerati = valoriDinamici.get(k);
                if (DatiComponenteGenerati != null) {
                    EditText editText = (EditText) DatiComponenteGenerati.inputView1;
                    ValQtaVersataRiga = DecimalFocusFormatter.value(editText);
                }

                // Only rows with N_ID_R_DOCP_SUP 0 carry the lot typed by the user; the others get
                // an empty lot.
                ValoreLotto = String.valueOf(c.N_ID_R_DOCP_SUP).toString().equals("0") ? Lotto.getText().toString() : "";
                JSONObject obj = new JSONObject();
                obj.put("N_ID_DITTA", c.N_ID_DITTA);
                obj.put("N_ID_TP_DOCP_BASE", c.N_ID_TP_DOCP_BASE);

                obj.put("N_ID_TP_DOCP", c.N_ID_TP_DOCP);
                obj.put("C_ANNO_ESERCIZIO", c.C_ANNO_ESERCIZIO);
                obj.put("N_ID_SEDE", c.N_ID_SEDE);
                obj.put("N_NUM_DOCP", c.N_NUM_DOCP);


                obj.put("BARCOD", c.BARCOD);
                obj.put("N_ID_R_DOCP", c.N_ID_R_DOCP);
                obj.put("N_ID_R_DOCP_SUP", c.N_ID_R_DOCP_SUP);
                obj.put("N_ORDER_R_DOCP", c.N_ORDER_R_DOCP);
                obj.put("BARCOD_INT", c.BARCOD_INT);
                obj.put("BARCOD_EXT", c.BARCOD_EXT);

                obj.put("BARCOD_ART", c.BARCOD_ART);

                obj.put("C_ID_TP_ARTICOLO", c.C_ID_TP_ARTICOLO);
                obj.put("C_ID_ARTICOLO", c.C_ID_ARTICOLO);
                obj.put("C_ID_VAR_ART", c.C_ID_VAR_ART);
                obj.put("N_QTA_USR_R_DOCP", c.N_QTA_USR_R_DOCP);
                obj.put("C_ID_UM", c.C_ID_UM);
                obj.put("N_ID_MAGAZZINO", c.N_ID_MAGAZZINO);
                obj.put("D_DATA_DOCP", c.D_DATA_DOCP);
                obj.put("C_ID_UNIPRO", c.C_ID_UNIPRO);
                obj.put("C_ID_UNIPRO_D", c.C_ID_UNIPRO_D);
                obj.put("C_ID_LTT", ValoreLotto);
                obj.put("NumCol", ValoreColloDef);
                obj.put("C_ID_UBICAZIONE", c.C_ID_UBICAZIONE);
                obj.put("C_ID_UBICAZIONE_DER", c.C_ID_UBICAZIONE_DER);
                // With a bill of materials the planned quantity is sent as is. Without one, the
                // sent quantity is the total done so far plus this pour.
                if(UsaDistinta) {
                    obj.put("TER_QTA", c.N_QTA_USR_R_DOCP);
                }else {
                    obj.put("TER_QTA", (c.QTA_DONE + ValQtaVersataRiga));
                }

                obj.put("DESCRI_ARTI", c.DESCRI_ARTI);
                obj.put("DESCRI_VAR", c.DESCRI_VAR);
                obj.put("N_FLAG_NO_UBICAZIONE", c.N_FLAG_NO_UBICAZIONE);
                obj.put("N_FATT_2", c.N_FATT_2);
                obj.put("NUM_ETICHE", c.NUM_ETICHE);
                obj.put("QTA_DONE", c.QTA_DONE);
                obj.put("Ragsoc", c.Ragsoc);
                obj.put("TER_SALDO", VersamentoSaldo);
                obj.put("C_CONTAINER_ID", c.C_CONTAINER_ID);


                Log.d("WND",obj.toString());
                ValComponenti.put(obj);
                k += 1;
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        // A box number lower than ValoreCollo is refused. The loader shown by the caller is hidden
        // here because nothing is sent.
        if(ValoreColloDef<ValoreCollo){
            Toast.makeText(this,"Collo già usato",Toast.LENGTH_LONG).show();
            loaderOverlay.setVisibility(View.GONE);
        }else {
            ApiSendAndRetry("Versamento", this.guid, ValComponenti, "", "");
        }
    }

    public void SendFase(String InizioFine,String DataOraInput,int CosaInvio) {
        String DataOra=DataOraInput;
        // An empty time means the phase is stamped with the current time.
        if (DataOra.equals("")) {
            DataOra = DateTimeHelper.getCurrentIsoDateTime(false);
        }
        // CosaInvio 0 updates machine and operator phases, 1 machine only, 2 operator only. Code 3
        // sends the machine phases without changing them.
        if (CosaInvio == 0 || CosaInvio == 1) {
            for (int i = 0; i < ValFasiMacchina.length(); i++) {
                JSONObject item = null;
                try {
                    item = ValFasiMacchina.getJSONObject(i);
                    if (InizioFine.equals("Inizio")) {
                        // Starting keeps only the first machine phase and removes the others from
                        // ValFasiMacchina itself. i-- makes up for the shift after each removal.
                        if (i > 0) {
                            // Only the first machine phase is kept when starting
                            ValFasiMacchina.remove(i);
                            i--;
                        } else {
                            // Each start creates a new guid. The operator loop below reuses
                            // this.guid, so with CosaInvio 0 it must run after the machine loop.
                            this.guid = UUID.randomUUID().toString();
                            this.SetGuid(this.guid,DataOra);
                            item.put("GUIDMACCHINA", this.guid);
                            item.put("INIZIO", DataOra);
                            item.put("FINE", null);
                        }
                    } else {
                        item.put("FINE", DataOra);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (CosaInvio == 0) {
            for (int i = 0; i < ValFasiOperatore.length(); i++) {
                JSONObject item = null;
                try {
                    item = ValFasiOperatore.getJSONObject(i);
                    item.put("GUIDMACCHINA", this.guid);
                    if (InizioFine.equals("Inizio")) {
                        item.put("INIZIO", DataOra);
                        item.put("FINE", null);
                    } else {
                        // When ending, an operator phase that already has a valid end time keeps
                        // it. The others are closed at DataOra.
                        if(connetti.isValidBusinessDate(item.getString("FINE"))){
                            item.put("FINE", item.getString("FINE"));
                        }else {
                            item.put("FINE", DataOra);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (CosaInvio == 0 || CosaInvio == 1 || CosaInvio == 3) {
            ApiSendAndRetry("FaseMacchina",this.guid ,ValFasiMacchina,InizioFine,DataOra);
        }
        if (CosaInvio == 0 || CosaInvio == 2) {
            ApiSendAndRetry("FaseOperatore",this.guid ,ValFasiOperatore,InizioFine,DataOra);

        }

        if(CosaInvio==2){
            mostraTabella(TipoTabella.PRESENZE);
        }else{
            mostraTabella(TipoTabella.LAVORAZIONI);
            if(InizioFine.equals("Inizio")) {
                setViewGroupEnabled(tabProdTable, true);
                this.SetBloccaLav(false);
                // After a start, the activity is restarted with its own intent so it reloads its
                // state.
                if (OkInvioFasiIniziali) {
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                }
            }else{
                setViewGroupEnabled(tabProdTable, false);
                this.SetBloccaLav(true);
                // At the end of a balance pour, the closing weights saved by InviaSequenza are
                // sent too.
                if(this.VersamentoSaldo) {
                    ApiSendAndRetry("ComponentiChiusure",this.guid ,this.valoriComponentiChiusureInvioFinale,"","");
                }

            }
        }
    }

}
