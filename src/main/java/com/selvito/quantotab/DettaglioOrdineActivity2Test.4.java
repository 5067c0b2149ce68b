package com.selvito.quantotab;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DettaglioOrdineActivity2Test extends AppCompatActivity {

    EditText edtNote;
    EditText edtNoteEtichette;
    EditText edtConsiderazioni;
    View overlay_saldocommessa;

    private int idDitta;
    private int idSede;
    private int IdTpDc;
    private int IdTpDcBase;
    private String AnnoEsercizio;
    private int NOrdine; // NumeroOrdine
    private String NCommessa;
    private TableLayout tableEtichetteLayout;
    private TableLayout tableSaldoLayout;
    private TableLayout tableLottiLayout;
    private Handler handler = new Handler();
    private ArrayList<RigaCaricoProduzione> listaComponentiSaldo = new ArrayList<>();
    String RefTipoArticolo;
    String RefArticolo = "";
    int RefProd = 0;
    private boolean isFormatting = false;
    private boolean overlaySaldoManuale = false;
    private boolean caricamentoDatiSaldo = false;

    /**
     * This holds the input views of one balance row. Here inputView1 to inputView3 are the three
     * weights and inputView4 is an EditText that is never placed in the row; string1 and string2
     * are always empty in mostraTabellaSaldo.
     */
    public class RowData {
        public View inputView1;
        public View inputView2;
        public View inputView3;
        public String string1;
        public String string2;
        public View inputView4;

        public RowData(View inputView1, View inputView2, View inputView3, String string1, String string2, View inputView4) {
            this.inputView1 = inputView1;
            this.inputView2 = inputView2;
            this.inputView3 = inputView3;
            this.string1 = string1;
            this.string2 = string2;
            this.inputView4 = inputView4;
        }

        // Metodo per sapere se inputView1 è una CheckBox
        public boolean isCheckBox() {
            return inputView1 instanceof CheckBox;
        }
    }

    /**
     * This builds the closing overlay with one editable row per component plus the send button.
     * When invioManuale is true, the weight ordering checks are off and the button reads "Invia
     * dati".
     */
    private void mostraTabellaSaldo(String ValQtaOrdineInput, Float ValQtaVersataInput, boolean invioManuale) {
        overlaySaldoManuale = invioManuale;
        GestisciLoader(false);
        List<String> intestazioni = Arrays.asList("Tipo","Codice Prodotto", "Descrizione","Lotto", "Peso inizio" , "Peso Fine" , "Tara" );
        List<List<String>> dati = new ArrayList<>();
        int Risultati = 0;
        for (RigaCaricoProduzione c : listaComponentiSaldo) {
            // Components with N_ID_R_DOCP_SUP equal to 0 get no row.
            if (c.N_ID_R_DOCP_SUP == 0) {
                continue;
            }
            String Tipo = c.C_ID_TP_ARTICOLO;
            String Codice = c.C_ID_ARTICOLO + " " + c.C_ID_VAR_ART;
            String Descrizione = c.DESCRI_ARTI;
            String Lotto = c.C_ID_LTT;
            String PesoInizio = "";
            String PesoFine = "";
            String Tara = "";

            dati.add(Arrays.asList(Tipo,Codice, Descrizione, Lotto, PesoInizio, PesoFine, Tara
            ));
            Risultati += 1;
        }
        // Contesto con lo stile dei pulsanti azione
        ContextThemeWrapper themedContext = new ContextThemeWrapper(this, R.style.MyButtonStyleAzioni);

        // Both containers are cleared so reopening the overlay does not stack old rows or buttons.
        tableSaldoLayout.removeAllViews();

// Riferimento al contenitore della riga
        ViewGroup azioniDatiChiusura = (ViewGroup) findViewById(R.id.azioniDatiChiusura);

// Rimuove il pulsante precedente, se esiste
        azioniDatiChiusura.removeAllViews();

        //intestazione
        TableRow headerRow = new TableRow(this);
        int indiceIntestazione = 0;
        for (String colonna : intestazioni) {
            TextView tv = new TextView(this);
            tv.setText(colonna);
            tv.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            tv.setPadding(4,4,4,4);
            tv.setTextSize(14);
            tv.setBackgroundColor(Color.BLACK);
            tv.setTextColor(Color.WHITE);

            // Header columns 4 to 6 are right-aligned to line up with the right-aligned weight
            // fields below them.
            if(indiceIntestazione > 3) {
                tv.setGravity(Gravity.END);  // Imposta l'allineamento del contenuto a destra
            }
            headerRow.addView(tv);
            indiceIntestazione++;
        }
        tableSaldoLayout.addView(headerRow);

        // mappa che collega ogni riga ai suoi campi di input
        HashMap<Integer, RowData> valoriDinamici = new HashMap<>();

        // Aggiunta delle righe
        for (int i = 0; i < dati.size(); i++) {
            List<String> riga = dati.get(i);
            TableRow row = new TableRow(this);

            // Colori alternati
            if (i % 2 != 0) {
                row.setBackgroundColor(Color.parseColor("#EFEFEF"));  // Grigio chiaro
            } else {
                row.setBackgroundColor(Color.WHITE);  // Bianco
            }

            String GuidMacchina = "";
            String GuidOperatore = "";
            EditText RefOperatore = new EditText(this);
            EditText PesoInizio = new EditText(this);
            EditText PesoFine = new EditText(this);
            EditText Tara = new EditText(this);

            for (int j = 0; j < riga.size(); j++) {
                String valore = riga.get(j);
                // The last three columns are the editable weights. With seven columns, j = 4, 5
                // and 6 give Peso inizio, Peso fine and Tara; the earlier columns are plain text.
                if (j == riga.size() - 3) {
                    PesoInizio.setHint("Scrivi...");
                    PesoInizio.setTag("edit_" +  i);
                    PesoInizio.setMinEms(3);
                    PesoInizio.setTextSize(14);
                    PesoInizio.setText(valore);
                    PesoInizio.setGravity(Gravity.END);
                    PesoInizio.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    preparaCampoNumerico(PesoInizio);
                    PesoInizio.addTextChangedListener(new TextWatcher() {
                        // Each watcher has its own handler and pending Runnable, so the two weight
                        // fields debounce independently.
                        Handler handler = new Handler(Looper.getMainLooper());
                        Runnable workRunnable;

                        boolean isFormatting = false;
                        private String current = "";

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Each keystroke cancels the check still waiting, so only the last
                            // edit within the delay is validated.
                            if (workRunnable != null) {
                                handler.removeCallbacks(workRunnable); // Cancella il Runnable precedente
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            if (DecimalFocusFormatter.isUpdating(PesoInizio)) {
                                return;
                            }
                            // Values written while the saved data is loaded must not trigger
                            // validation or alerts.
                            if (caricamentoDatiSaldo) {
                                return;
                            }
                            if (isFormatting) {
                                return;
                            }
                            // The check runs one second after the last keystroke. Text like
                            // "1.234,5" becomes "1234.5" and "12,5" becomes "12.5", while "12.5"
                            // stays as is. Text that still fails to parse leaves the field as
                            // typed with no message.
                            workRunnable = () -> {
                                String text = s.toString().trim();
                                if (text.isEmpty()) {
                                    return;
                                }
                                try {
                                    String valore = text.trim();
                                    if (valore.contains(",") && valore.contains(".")) {
                                        valore = valore.replace(".", "").replace(",", ".");
                                    } else if (valore.contains(",")) {
                                        valore = valore.replace(",", ".");
                                    }
                                    // An empty Peso fine counts as 0, which turns the comparison
                                    // off.
                                    Double ValConfronto = PesoFine.getText().toString().equals("") ? 0 : DecimalFocusFormatter.value(PesoFine);

                                    // Unless sending manually, Peso inizio may not be below a
                                    // nonzero Peso fine. With Peso fine 10, typing 8 clears this
                                    // field and shows the alert.
                                    if (!invioManuale && ValConfronto > 0 && Double.parseDouble(valore) < ValConfronto) {
                                        // setText calls this watcher straight away, so the flag
                                        // makes that call return early instead of scheduling a new
                                        // check.
                                        isFormatting = true;
                                        PesoInizio.setText("");
                                        isFormatting = false;
                                        new AlertDialog.Builder(DettaglioOrdineActivity2Test.this)
                                                .setTitle("Attenzione")
                                                .setMessage("Il valore non può essere minore di Peso fine")
                                                .setPositiveButton("OK", null)
                                                .show();
                                    } else {
                                        isFormatting = true;
                                        isFormatting = false;

                                    }
                                } catch (Exception ignored) {
                                }
                            };

                            handler.postDelayed(workRunnable, 1000);

                        }
                    });
                    row.addView(PesoInizio);
                } else if (j == riga.size() - 2) {
                    PesoFine.setHint("Scrivi...");
                    PesoFine.setTag("edit_" +  i);
                    PesoFine.setMinEms(3);
                    PesoFine.setTextSize(14);
                    PesoFine.setText(valore);
                    PesoFine.setGravity(Gravity.END);
                    PesoFine.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    preparaCampoNumerico(PesoFine);
                    PesoFine.addTextChangedListener(new TextWatcher() {
                        Handler handler = new Handler(Looper.getMainLooper());
                        Runnable workRunnable;

                        boolean isFormatting = false;
                        private String current = "";

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            if (workRunnable != null) {
                                handler.removeCallbacks(workRunnable); // Cancella il Runnable precedente
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            if (DecimalFocusFormatter.isUpdating(PesoFine)) {
                                return;
                            }
                            if (caricamentoDatiSaldo) {
                                return;
                            }
                            if (isFormatting) {
                                return;
                            }
                            workRunnable = () -> {
                                String text = s.toString().trim();
                                if (text.isEmpty()) {
                                    return;
                                }
                                try {
                                    String valore = text.trim();
                                    if (valore.contains(",") && valore.contains(".")) {
                                        valore = valore.replace(".", "").replace(",", ".");
                                    } else if (valore.contains(",")) {
                                        valore = valore.replace(",", ".");
                                    }
                                    Double ValConfronto = PesoInizio.getText().toString().equals("") ? 0 : DecimalFocusFormatter.value(PesoInizio);
                                    // This is the mirror rule: with Peso inizio at 10, a Peso fine
                                    // of 12 is cleared. Manual sending skips the check.
                                    if (!invioManuale && ValConfronto > 0 && Double.parseDouble(valore) > ValConfronto) {
                                        isFormatting = true;
                                        PesoFine.setText("");
                                        isFormatting = false;
                                        new AlertDialog.Builder(DettaglioOrdineActivity2Test.this)
                                                .setTitle("Attenzione")
                                                .setMessage("Il valore non può essere maggiore di Peso inizio")
                                                .setPositiveButton("OK", null)
                                                .show();
                                    } else {
                                        isFormatting = true;
                                        isFormatting = false;

                                    }
                                } catch (Exception ignored) {
                                }
                            };

                            handler.postDelayed(workRunnable, 1000);

                        }
                    });
                    row.addView(PesoFine);
                } else if (j == riga.size() - 1) {
                    Tara.setHint("Scrivi...");
                    Tara.setTag("edit_" +  i);
                    Tara.setMinEms(3);
                    Tara.setTextSize(14);
                    Tara.setText(valore);
                    Tara.setGravity(Gravity.END);
                    Tara.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    preparaCampoNumerico(Tara);
                    row.addView(Tara);
                } else {
                    TextView tv = new TextView(this);
                    tv.setText(valore);
                    tv.setTextAppearance(this, android.R.style.TextAppearance_Holo);
                    tv.setPadding(4, 4, 4, 4);
                    tv.setTextSize(14);
                    row.addView(tv);
                }
                // This runs on every column with the same views, so the map ends up with one entry
                // per data row, keyed by row index.
                valoriDinamici.put(i, new RowData(PesoInizio, PesoFine, Tara, GuidMacchina, GuidOperatore, RefOperatore));
            }
            tableSaldoLayout.addView(row);
        }
        TableRow buttonRow = new TableRow(this);
        HashMap<Integer, RowData> valoriDinamici1 = valoriDinamici;
// Aggiungi il pulsante "Versamento" alla fine
        Button VersamentoBtn = new Button(themedContext);
        VersamentoBtn.setText(invioManuale ? "Invia dati" : "Chiudi lavorazione");
        VersamentoBtn.setOnClickListener(v -> {
            // Both conditions are checked again at click time, even though the button is only
            // added when sending was allowed while the table was built.
            if (!puoInviareDatiOrdine()) {
                return;
            }
            if (!validaNumeri(overlay_saldocommessa)) {
                return;
            }

            // La riga 1 della tabella etichette contiene i numeri iniziali dei rotoli, la riga 2 i residui
            List<String> valoriRotoli = new ArrayList<>();
            List<String> valoriResiduo = new ArrayList<>();
            for (int r = 0; r < tableEtichetteLayout.getChildCount(); r++) {
                View rowView = tableEtichetteLayout.getChildAt(r);
                if (rowView instanceof TableRow) {
                    TableRow rigaEtichette = (TableRow) rowView;
                    for (int k = 0; k < rigaEtichette.getChildCount(); k++) {
                        View cell = rigaEtichette.getChildAt(k);
                        if (cell instanceof EditText) {
                            EditText et = (EditText) cell;
                            String text = et.getText().toString().trim();
                            if (text.isEmpty()) {
                                // An empty roll field is sent as zero.
                                text = "0,00";
                            }
                            // Only the second and third child rows are read. Start numbers and
                            // residues are matched by column position.
                            if (r == 1) {
                                valoriRotoli.add(String.valueOf(DecimalText.parse(text, et.hasFocus()).intValueExact()));
                            } else if (r == 2) {
                                valoriResiduo.add(String.valueOf(DecimalText.parse(text, et.hasFocus()).intValueExact()));
                            }
                        }
                    }
                }
            }

            List<String> valoriLotti = new ArrayList<>();
            for (int r = 0; r < tableLottiLayout.getChildCount(); r++) {
                View rowView = tableLottiLayout.getChildAt(r);
                if (rowView instanceof TableRow) {
                    TableRow rigaLotti = (TableRow) rowView;
                    for (int k = 0; k < rigaLotti.getChildCount(); k++) {
                        View cell = rigaLotti.getChildAt(k);
                        if (cell instanceof EditText) {
                            EditText et = (EditText) cell;
                            valoriLotti.add(et.getText().toString());
                        }
                    }
                }
            }

            String Note = edtNote.getText().toString();
            String NoteEtichette = edtNoteEtichette.getText().toString();
            String Considerazioni = edtConsiderazioni.getText().toString();

            JSONArray ValTestataChiusura = new JSONArray();
            try {
                JSONObject testata = new JSONObject();
                testata.put("N_ID_DITTA", idDitta);
                testata.put("N_ID_SEDE", idSede);
                testata.put("N_ID_TP_DOCP", IdTpDc);
                testata.put("N_ID_TP_DOCP_BASE", IdTpDcBase);
                testata.put("C_ANNO_ESERCIZIO", AnnoEsercizio);
                testata.put("N_NUM_DOCP", NOrdine);
                testata.put("C_ID_CMSA", NCommessa);
                testata.put("C_ID_TP_ARTICOLO", RefTipoArticolo);
                testata.put("C_ID_ARTICOLO", RefArticolo);
                testata.put("Note", Note);
                // This is positional: the lot table must hold at least three edit fields, in the
                // order flaconi, chiusure, cache, or get throws.
                testata.put("LottiFlaconi", valoriLotti.get(0));
                testata.put("LottiChiusure", valoriLotti.get(1));
                testata.put("LottiCache", valoriLotti.get(2));
                testata.put("Osservazioni", Considerazioni);
                testata.put("NoteEtichette", NoteEtichette);
                testata.put("N_ID_R_DOCP", RefProd);
                ValTestataChiusura.put(testata);
            } catch (JSONException e) {
                // A JSON error aborts the click with an unchecked exception instead of sending a
                // partial header.
                throw new RuntimeException(e);
            }
            SetTestateChiusureInvioFinale(ValTestataChiusura);

            // Un record per ciascuno dei 5 rotoli
            JSONArray ValRotoli = new JSONArray();
            // Exactly five roll records are built, numbered 1 to 5. Both roll lists must hold at
            // least five values or get throws.
            for (int k = 0; k < 5; k++) {
                try {
                    JSONObject rotolo = new JSONObject();
                    rotolo.put("N_ID_DITTA", idDitta);
                    rotolo.put("N_ID_SEDE", idSede);
                    rotolo.put("N_ID_TP_DOCP", IdTpDc);
                    rotolo.put("N_ID_TP_DOCP_BASE", IdTpDcBase);
                    rotolo.put("C_ANNO_ESERCIZIO", AnnoEsercizio);
                    rotolo.put("N_NUM_DOCP", NOrdine);
                    rotolo.put("C_ID_CMSA", NCommessa);
                    rotolo.put("C_ID_TP_ARTICOLO", RefTipoArticolo);
                    rotolo.put("C_ID_ARTICOLO", RefArticolo);
                    rotolo.put("NrRotolo", k + 1);
                    rotolo.put("NrInizio", Integer.parseInt(valoriRotoli.get(k)));
                    rotolo.put("NrFine", Integer.parseInt(valoriResiduo.get(k)));
                    rotolo.put("N_ID_R_DOCP", RefProd);
                    ValRotoli.put(rotolo);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
            SetRotoliInvioFinale(ValRotoli);

            InviaSequenza(valoriDinamici1, invioManuale);
        });
        // Aggiungi una riga con il pulsante
        if (puoInviareDatiOrdine()) {
            buttonRow.addView(VersamentoBtn);
            azioniDatiChiusura.addView(buttonRow);
        }

        // Navigation is wired after every field exists so the new EditTexts join the focus chain.
        // The saved values are loaded last, after the watchers are attached.
        configuraNavigazioneSaldo();
        GestisciLoader(true);
        overlay_saldocommessa.setVisibility(View.VISIBLE);
        caricaDatiSaldo(valoriDinamici1);
    }

    /**
     * This collects EditTexts depth-first in layout order. A view that is not VISIBLE is skipped
     * together with its whole subtree.
     */
    private void raccogliCampiSaldo(View view, List<EditText> campi) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }

        if (view instanceof EditText) {
            campi.add((EditText) view);
            return;
        }

        if (view instanceof ViewGroup) {
            ViewGroup gruppo = (ViewGroup) view;
            for (int i = 0; i < gruppo.getChildCount(); i++) {
                raccogliCampiSaldo(gruppo.getChildAt(i), campi);
            }
        }
    }

    /**
     * This chains the visible fields of the overlay so Next moves through them in order, with each
     * roll start followed by its residue.
     */
    private void configuraNavigazioneSaldo() {
        List<EditText> campi = new ArrayList<>();
        raccogliCampiSaldo(findViewById(R.id.overlay_saldocommessa_content), campi);

        List<EditText> campiRotoli = new ArrayList<>();
        int[] ordineRotoli = new int[]{
                R.id.edtRotolo1,
                R.id.edtResiduo1,
                R.id.edtRotolo2,
                R.id.edtResiduo2,
                R.id.edtRotolo3,
                R.id.edtResiduo3,
                R.id.edtRotolo4,
                R.id.edtResiduo4,
                R.id.edtRotolo5,
                R.id.edtResiduo5
        };
        for (int id : ordineRotoli) {
            EditText campo = (EditText) findViewById(id);
            // Hidden roll fields are left out of the reordering.
            if (campi.contains(campo)) {
                campiRotoli.add(campo);
            }
        }

        if (!campiRotoli.isEmpty()) {
            // The pair order is rebuilt at the index the first listed visible roll field had in
            // layout order, e.g. Rotolo1..5 then Residuo1..5 becomes Rotolo1, Residuo1, Rotolo2,
            // Residuo2 and so on.
            int posizione = campi.indexOf(campiRotoli.get(0));
            campi.removeAll(campiRotoli);
            campi.addAll(posizione, campiRotoli);
        }

        for (EditText campo : campi) {
            // Next-focus links work through ids, so fields created in code get a generated one.
            if (campo.getId() == View.NO_ID) {
                campo.setId(View.generateViewId());
            }
        }

        for (int i = 0; i < campi.size(); i++) {
            EditText campo = campi.get(i);
            EditText successivo = i + 1 < campi.size() ? campi.get(i + 1) : null;
            campo.setNextFocusForwardId(successivo == null ? View.NO_ID : successivo.getId());
            campo.setNextFocusDownId(successivo == null ? View.NO_ID : successivo.getId());

            // Without the multi-line flag, the keyboard shows Next or Done instead of inserting a
            // newline.
            if ((campo.getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT) {
                campo.setRawInputType(campo.getInputType() & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            }

            // The last field gets Done and all others get Next. NO_EXTRACT_UI stops the
            // full-screen editor in landscape.
            campo.setImeOptions((successivo == null ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT)
                    | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            campo.setOnEditorActionListener((textView, actionId, event) -> {
                if (actionId != EditorInfo.IME_ACTION_NEXT && actionId != EditorInfo.IME_ACTION_DONE) {
                    return false;
                }

                if (successivo != null) {
                    successivo.requestFocus();
                    // The cursor goes to the end so typing appends to the existing value.
                    successivo.setSelection(successivo.getText().length());
                } else {
                    // Focus moves to the overlay so no field stays active; it must be focusable in
                    // touch mode for requestFocus to succeed.
                    overlay_saldocommessa.setFocusableInTouchMode(true);
                    overlay_saldocommessa.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(campo.getWindowToken(), 0);
                    }
                }
                // Returning true consumes the action so the keyboard does not also apply its
                // default handling.
                return true;
            });
        }
    }

    // Legge il valore di un campo del record ignorando maiuscole/minuscole nel nome della chiave
    private String valoreSaldo(JSONObject record, String campo) {
        if (record == null) {
            return "";
        }
        Iterator<String> keys = record.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equalsIgnoreCase(campo)) {
                return !record.isNull(key) ? record.optString(key, "") : "";
            }
        }
        return "";
    }

    private void impostaValoreSaldo(EditText campo, JSONObject record, String key, boolean numero) {
        String value = valoreSaldo(record, key);
        // Only non-empty numeric values are formatted, so blank fields stay blank.
        if (numero && !value.isEmpty()) {
            value = ConnettiTest.Formatta(value, "DecimaleView");
        }
        campo.setText(value);
    }

}
