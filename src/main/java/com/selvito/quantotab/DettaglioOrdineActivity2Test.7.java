package com.selvito.quantotab;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for order detail tables; creaTabella clears the TableLayout and rebuilds it for one
 * TipoTabella at a time.
 */
public class DettaglioOrdineActivity2Test extends AppCompatActivity {

    //region"Variabili"
    String TAG = "WNDDEF"; // Riferimento standard per la log
    private TableLayout tableLayout; // Riferimento all'oggetto grafico che contiene la tabella dei dettagli

    ConnettiTest connetti = new ConnettiTest(); // Oggetto di riferimento per connessione ai Web Services
    Runnable runnableTimeUPD; // Thread che ripete l'azione di cambio data e ora nei campi data e ora
    String guid = ""; // Codice identificativo univoco della fase commessa
    String guidFiltroFase = ""; // Guid della fase usata come filtro
    /**
     * The stop button parses this as yyyy-MM-dd'T'HH:mm:ss.
     */
    String guidinizio = ""; // Data e ora di inizio della fase in corso
    String RefIdArticolo; // Guid dell'articolo
    String RefTipoArticolo;
    boolean TrovateFasiIniziali = false; // Vero se esiste fase iniziale
    boolean BloccaLav = true; // Blocco delle lavorazioni
    int RefProd = 0; // Riferimento di produzione
    boolean VersamentoSaldo = false; // Vero se il versamento chiude la lavorazione
    private boolean spinnerInitialized = false; // Vero se lo Spinner è inizializzato
    int Riprova = 0; // Contatore di tentativi
    /**
     * Created with the activity, so posted runnables run on the looper of the thread that built
     * it.
     */
    Handler handlerTimeUPD = new Handler(); // Gestore di Aggiornamento Data e Ora
    CheckboxAdapterOp adapterOpR, adapterOpQ, adapterOpO; // Adapter operatori checkbox
    JSONArray RefIdMacchina;
    JSONArray ListaFasiMacchina; // Elenco JSON delle fasi di macchina
    JSONArray ValFasiMacchina; // Fasi della lavorazione
    JSONArray ValFasiMacchinaLav; // Fasi della lavorazione in corso
    private int NOrdine; // Numero Ordine di riferimento
    private String AnnoEsercizio; // Anno di Esercizio in base all'ordine
    private int idDitta; // Riferimento da inserire nei campi per la Ditta
    private int IdTpDc; // Riferimento da inserire nei campi per il Tipo Documento
    private int IdTpDcBase; // Riferimento da inserire nei campi per il Tipo Documento Base
    private int idSede; // Riferimento da inserire nei campi per la sede o Magazzino
    private String NCommessa; // Riferimento da inserire nei campi per il Numero Commessa
    private ComponenteOrdineAdapter adapter; // Adapter Ordine di Componenti
    //endregion"Variabili"

    // Enumeratore dei Tipi di Tabelle usati per gestire la struttura e la logica frontend
    enum TipoTabella {
        COMPONENTI, ALLEGATI, ISTRUZIONI, LAVORAZIONI, PRESENZE, VERIFICHE, CONTROLLI
    }

    // Campi di input e riferimenti di una riga della tabella
    public class RowData {
        /**
         * In presence and work rows, inputView1–3 are the date, start and end fields, string1 and
         * string2 the machine and operator GUIDs, and inputView4 the operator field. In VERIFICHE
         * rows inputView1 is a CheckBox, which isCheckBox() reports.
         */
        public View inputView1;
        public View inputView2;
        public View inputView3;
        public String string1;
        public String string2;
        public View inputView4;

        public RowData(View inputView1, View inputView2, View inputView3, String string1, String string2,
                View inputView4) {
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

    // creaTabella(...) costruisce la griglia dei dettagli dell'ordine in base al tipo di tabella
    private void creaTabella(TipoTabella Tipo, List<String> intestazioni, List<List<String>> righe, int Risultati) {
        // Ferma l'aggiornamento automatico dell'ora
        handlerTimeUPD.removeCallbacks(runnableTimeUPD);
        // The refresh was stopped first because runnableTimeUPD writes into the time fields of the
        // previous table. Left running, it would keep updating detached views, and a new runnable
        // posted below would run alongside it.
        Log.w(TAG, "creaTabella > RefIdMacchina: " + RefIdMacchina);

        //region"Preparazioni Pre-Creazione Tabella"
        SimpleDateFormat sdfd = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());

        // Creiamo un contesto con il tuo stile personalizzato
        ContextThemeWrapper themedContext = new ContextThemeWrapper(this, R.style.MyButtonStyleAzioni);

        // Resetta tutte le viste della tabella
        tableLayout.removeAllViews();

        //Controlli Pre inizio
        if(Risultati == 0 && !Tipo.equals(TipoTabella.COMPONENTI) && !Tipo.equals(TipoTabella.CONTROLLI)){
            // Only COMPONENTI and CONTROLLI are built with zero results, so they still get headers
            // and action buttons. Every other type shows "Nessun risultato" and returns before the
            // header row. GestisciLoader(true) is called here because the normal end of the method
            // is not reached.
            TableRow row = new TableRow(this);
            TextView NoResult = new TextView(this);
            NoResult.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            NoResult.setPadding(8, 8, 8, 8);
            NoResult.setText("Nessun risultato");
            row.addView(NoResult);
            tableLayout.addView(row);
            GestisciLoader(true);
            SetRiprova(1);
            // Gestione automatizzata del campo se non trova risultato
            if(Tipo.equals(TipoTabella.PRESENZE) && Riprova == 0){
                // An empty PRESENZE table is rebuilt through mostraTabella only when Riprova reads
                // 0 after SetRiprova(1).
                mostraTabella(Tipo); // Ricrea la tabella nella UI
            }
            return;
        }SetRiprova(0);

        TableRow headerRow = new TableRow(this);

        //region"Aggiunta di pulsanti inizio/fine (solo nella tabella di lavorazione)"
        if (Tipo.equals(TipoTabella.LAVORAZIONI) && !connetti.CercaStatoFase(0, 0, 0, 0, "", 0, "", "", RefIdArticolo, RefProd)) {
            // The start/stop controls appear only for LAVORAZIONI, and only when CercaStatoFase
            // returns false. That call passes zeroed order fields with just the article and
            // production references.
            TableRow buttonRow = new TableRow(this);

            //region"Preparazione di Ora/Data"
            String currentDate = sdfd.format(new Date()); // Data di ora
            String currentTime = sdf.format(new Date()); // Ora Minuti

            // Campo ora di inizio fase
            EditText FaseCampoInizio = new EditText(this);
            FaseCampoInizio.setText(currentTime); // Ora di ora
            FaseCampoInizio.setFocusable(false);
            FaseCampoInizio.setClickable(true);
            FaseCampoInizio.setOnClickListener(v -> {
                Calendar calendar = Calendar.getInstance();
                String currentValue = FaseCampoInizio.getText().toString();
                if (!currentValue.isEmpty() && currentValue.contains(":")) {
                    try {

                        String[] parts = currentValue.split(":");
                        int hour = Integer.parseInt(parts[0]);
                        int minute = Integer.parseInt(parts[1]);
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                    } catch (Exception e) {
                        // In caso di errore resta l'ora attuale
                        e.printStackTrace();
                    }
                }
                // The picker opens on the time already in the field. If that text is not "HH:mm",
                // the parse error is printed and the picker uses the current time. Picking a time
                // stops the 60-second refresh, so the chosen value is not overwritten by the
                // clock.
                TimePickerDialog timePickerDialog = new TimePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar, (view, hourOfDay, minute) -> {
                    String time = String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute);
                    FaseCampoInizio.setText(time);
                    handlerTimeUPD.removeCallbacks(runnableTimeUPD);

                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                timePickerDialog.show();
            });

            // Campo ora di fine fase
            EditText FaseCampoFine = new EditText(this);
            FaseCampoFine.setText(currentTime); // Ora di ora
            FaseCampoFine.setFocusable(false);
            FaseCampoFine.setClickable(true);
            FaseCampoFine.setOnClickListener(v -> {
                Log.w(TAG, "guidinizio: " + guidinizio);
                Calendar calendar = Calendar.getInstance();
                String currentValue = FaseCampoFine.getText().toString();
                if (!currentValue.isEmpty() && currentValue.contains(":")) {
                    try {
                        String[] parts = currentValue.split(":");
                        int hour = Integer.parseInt(parts[0]);
                        int minute = Integer.parseInt(parts[1]);
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                    } catch (Exception e) {
                        // In caso di errore resta l'ora attuale
                        e.printStackTrace();
                    }
                }
                TimePickerDialog timePickerDialog = new TimePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar, (view, hourOfDay, minute) -> {
                    String time = String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute);
                    FaseCampoFine.setText(time);
                    handlerTimeUPD.removeCallbacks(runnableTimeUPD);
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                timePickerDialog.show();
            });

            // Thread per l'aggiornamento dell'ora
            runnableTimeUPD = new Runnable() {
                @Override
                public void run() {
                    // Aggiorna l'ora attuale
                    updateDateTime(FaseCampoInizio);
                    updateDateTime(FaseCampoFine);

                    // Poi ripeti l'operazione dopo un certo intervallo
                    handlerTimeUPD.postDelayed(this, 60000); // Ogni 60 secondi
                }
            };
            // The first update runs at once, then once a minute.
            handlerTimeUPD.post(runnableTimeUPD);
            //endregion"Preparazione di Ora/Data"

            //region"Setup del pulsante di caricamento tipo"
            Button FaseInizioBtn = new Button(themedContext);
            FaseInizioBtn.setText("Inizia lavorazione");
            FaseInizioBtn.setOnClickListener(v -> {
                handlerTimeUPD.removeCallbacks(runnableTimeUPD);
                // The start timestamp is currentDate + "T" + the HH:mm field + ":00", so a field
                // reading 09:30 gives "...T09:30:00". The refresh is stopped first so the field
                // stops changing once the overlay opens.
                mostraOverlayPresenze(currentDate + "T" + FaseCampoInizio.getText().toString() + ":00");
                adapterOpR.filter("");
                adapterOpQ.filter("");
                adapterOpO.filter("");
            });
            //endregion"Setup del pulsante di caricamento tipo"

            //region"Setup del pulsante di interruzione tipo"
            // Creazione del Bottone FINE tipo
            Button FaseFineBtn = new Button(themedContext);
            FaseFineBtn.setText("Interrompi lavorazione");
            FaseFineBtn.setOnClickListener(v -> {
                try {
                    SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                    // Only hour and minute are compared. guidinizio must be in
                    // yyyy-MM-dd'T'HH:mm:ss form; its time part is formatted to HH:mm and parsed
                    // again so both sides fall on the same base day. With a start of T08:15:00, an
                    // end of 08:15 is rejected and 08:16 is accepted. If either string fails to
                    // parse, the ParseException is only printed and nothing is sent.
                    Date fullDate = isoFormat.parse(guidinizio);

                    SimpleDateFormat timeOnlyFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    Date comparisonTime = timeOnlyFormat.parse(FaseCampoFine.getText().toString());

                    String fullDateTimeAsHourMin = timeOnlyFormat.format(fullDate);
                    Date extractedTime = timeOnlyFormat.parse(fullDateTimeAsHourMin);

                    if (extractedTime.before(comparisonTime)) {
                        handlerTimeUPD.removeCallbacks(runnableTimeUPD);
                        // The date part is currentDate, taken when the table was built, not when
                        // the button is pressed.
                        SendFase("Fine", currentDate + "T" + FaseCampoFine.getText().toString() + ":00",0);
                    } else {
                        new AlertDialog.Builder(this)
                                .setTitle("Attenzione")
                                .setMessage("Orario NON valido: deve essere successivo alle " + fullDateTimeAsHourMin)
                                .setPositiveButton("OK", null)
                                .show();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            });
            //endregion"Setup del pulsante di interruzione tipo"
            Log.w("WND", "ValFasiMacchinaLav: " + ValFasiMacchinaLav.toString());
            //region"Aggiunta campi per inizio o fine fase"
            if(ValFasiMacchinaLav.length()>0){
                // A non-empty ValFasiMacchinaLav means a phase is running. ValFasiMacchina is
                // replaced by it, and only the end-time field and stop button are shown; otherwise
                // only the start-time field and start button are shown.
                ValFasiMacchina = ValFasiMacchinaLav;
                buttonRow.addView(FaseCampoFine);
                buttonRow.addView(FaseFineBtn);
            }else{
                buttonRow.addView(FaseCampoInizio);
                buttonRow.addView(FaseInizioBtn);
            }
            tableLayout.addView(buttonRow);
            //endregion"Aggiunta campi per inizio o fine fase"

        }
        //endregion"Aggiunta di pulsanti inizio/fine (solo nella tabella di lavorazione)"

        //endregion"Preparazioni Pre-Creazione Tabella"

        //region"Formattazione Intestazioni e Aggiunta Intestazioni"
        int colIndex = 0;
        for (String colonna : intestazioni) {
            TextView tv = new TextView(this);
            tv.setText(colonna);
            tv.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            tv.setPadding(8, 8, 8, 8);
            tv.setBackgroundColor(Color.BLACK); // Sfondo nero
            tv.setTextColor(Color.WHITE);       // Testo bianco

            // Caso speciale: tipo = COMPONENTI
            if (Tipo.equals(TipoTabella.COMPONENTI)) {
                // In COMPONENTI, headers from index 4 on are right-aligned to match the
                // right-aligned value columns below.
                if (colIndex > 3) {
                    // Le colonne con indice > 3 sono allineate a destra
                    tv.setGravity(Gravity.END);
                }
            }
            headerRow.addView(tv);
            colIndex++;
        }
        tableLayout.addView(headerRow);
        //endregion"Formattazione Intestazioni e Aggiunta Intestazioni"

        //region"Intestazioni di qualifiche x DROPDOWN"
        SimpleDateFormat sdfp = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        sdfp.format(new Date());
        if(Tipo.equals(TipoTabella.PRESENZE)) {
            // The insert row for a new presence appears only when CercaStatoFase returns true for
            // the full order key.
            if (connetti.CercaStatoFase(idDitta, idSede, IdTpDc, IdTpDcBase, AnnoEsercizio, NOrdine, NCommessa, RefTipoArticolo, RefIdArticolo, RefProd )) {
                HashMap<Integer, RowData> valoriDinamiciIns = new HashMap<>();
                TableRow row = new TableRow(this);

                // RefOperatore (campo nascosto)
                EditText valoreOp = new EditText(this);
                // Hidden field that receives the whole dropdown text "id - nome - qualifica". It
                // is passed as inputView4 of the insert RowData.
                valoreOp.setVisibility(View.GONE);
                row.addView(valoreOp);

                // Dropdown Operatori (AutoComplete)
                AutoCompleteTextView dropdown = new AutoCompleteTextView(this);
                dropdown.setHint("Cerca ...");
                dropdown.setTag("Op");
                dropdown.setMinEms(5);
                // Suggestions start after the first typed character.
                dropdown.setThreshold(1);
                dropdown.setGravity(Gravity.END);

                // Costruisci la lista delle opzioni
                List<String> opzioni = new ArrayList<>();
                // Options are collected one qualification at a time in the order R, Q, O, so the
                // list is grouped in that order. A missing key in any operator object aborts the
                // whole build with a RuntimeException.
                for (int indx = 0; indx < 3; indx++) {
                    String Ref = "";
                    if (indx == 0) Ref = "R";
                    else if (indx == 1) Ref = "Q";
                    else if (indx == 2) Ref = "O";

                    if (connetti.GetOperatoriPerQualifica(Ref).length() > 0) {
                        JSONArray arrOp = connetti.GetOperatoriPerQualifica(Ref);
                        if (arrOp.length() > 0) {
                            for (int i = 0; i < arrOp.length(); i++) {
                                try {
                                    JSONObject obj = arrOp.getJSONObject(i);
                                    opzioni.add(obj.getInt("n_ID_NOMI") + " - " +
                                            obj.getString("nomeOperatore") + " - " +
                                            obj.getString("c_DES_QUALIFICA"));
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        }
                    }
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, opzioni);
                dropdown.setAdapter(adapter);
                // aggiornare valoreOp quando viene selezionato un elemento
                dropdown.setOnItemClickListener((parent, view, position, id) -> {
                    String selected = parent.getItemAtPosition(position).toString();
                    valoreOp.setText(selected);
                });
                row.addView(dropdown);

                // Colonna vuota
                TextView tv = new TextView(this);
                tv.setText("\u2007");
                tv.setTextAppearance(this, android.R.style.TextAppearance_Holo);
                tv.setPadding(8, 8, 8, 8);
                row.addView(tv);

                // Data
                EditText editTextData = new EditText(this);
                editTextData.setHint("Scrivi...");
                editTextData.setTag("Data");
                editTextData.setFocusable(false);
                editTextData.setClickable(true);
                editTextData.setGravity(Gravity.END);
                editTextData.setOnClickListener(v -> {
                    final Calendar calendar = Calendar.getInstance();
                    DatePickerDialog datePickerDialog = new DatePickerDialog(
                            this,
                            (view, year, month, dayOfMonth) -> {
                                // DatePickerDialog months are zero-based, hence month + 1. Day 5
                                // with month 2 gives "05/03/" followed by the four-digit year.
                                String date = String.format(Locale.getDefault(), "%02d/%02d/%04d", dayOfMonth, month + 1, year);
                                editTextData.setText(date);
                            },
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH)
                    );
                    datePickerDialog.show();
                });
                row.addView(editTextData);

                // In
                EditText editTextIn = new EditText(this);
                editTextIn.setHint("Scrivi...");
                editTextIn.setTag("In");
                editTextIn.setFocusable(false);
                editTextIn.setClickable(true);
                editTextIn.setGravity(Gravity.END);
                editTextIn.setOnClickListener(v -> {
                    final Calendar calendar = Calendar.getInstance();
                    TimePickerDialog timePickerDialog = new TimePickerDialog(
                            this,

                            android.R.style.Theme_Holo_Light_Dialog_NoActionBar,
                            (view, hourOfDay, minute) -> {
                                String time = String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute);
                                editTextIn.setText(time);
                            },
                            calendar.get(Calendar.HOUR_OF_DAY),
                            calendar.get(Calendar.MINUTE),
                            true
                    );
                    timePickerDialog.show();
                });
                row.addView(editTextIn);

                // Out
                EditText editTextOut = new EditText(this);
                editTextOut.setHint("Scrivi...");
                editTextOut.setTag("Out");
                editTextOut.setFocusable(false);
                editTextOut.setClickable(true);
                editTextOut.setGravity(Gravity.END);
                editTextOut.setOnClickListener(v -> {
                    final Calendar calendar = Calendar.getInstance();
                    TimePickerDialog timePickerDialog = new TimePickerDialog(
                            this,
                            android.R.style.Theme_Holo_Light_Dialog_NoActionBar,
                            (view, hourOfDay, minute) -> {
                                String time = String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute);
                                editTextOut.setText(time);
                            },
                            calendar.get(Calendar.HOUR_OF_DAY),
                            calendar.get(Calendar.MINUTE),
                            true
                    );
                    timePickerDialog.show();
                });

                // Key 0 is the only entry, and the Aggiungi button passes this map with index 0 to
                // Azione. guid is read now, when the table is built, not at click time.
                valoriDinamiciIns.put(0, new RowData(editTextData, editTextIn, editTextOut, guid, "",valoreOp));
                tableLayout.addView(row);

                TableRow row1 = new TableRow(this);
                Button PrezenzaBtn = new Button(themedContext);
                PrezenzaBtn.setText("Aggiungi");
                PrezenzaBtn.setOnClickListener(v -> Azione(Tipo, valoriDinamiciIns, 0));

                // Four figure-space spacers push the Aggiungi button into the fifth column.
                for (int jj = 0; jj < 4; jj++) {
                    TextView tvv = new TextView(this);
                    tvv.setText("\u2007");
                    tvv.setTextAppearance(this, android.R.style.TextAppearance_Holo);
                    tvv.setPadding(8, 8, 8, 8);
                    row1.addView(tvv);
                }

                TableRow buttonRowS = new TableRow(this);
                buttonRowS.addView(PrezenzaBtn);
                row1.addView(buttonRowS);
                tableLayout.addView(row1);
            }
        }
        //endregion"Intestazioni di qualifiche x DROPDOWN"

        // Creazione dello Spinner da inserire prima della tabella
        if (Tipo.equals(TipoTabella.PRESENZE)|| Tipo.equals(TipoTabella.CONTROLLI)) {
            Spinner spinnerFasi = new Spinner(themedContext);
            // Popola lo spinner con le fasi disponibili
            List<String> guidFasi = new ArrayList<>();
            List<String> dataFasi = new ArrayList<>();
            List<String> inizioFasi = new ArrayList<>();
            List<String> fineFasi = new ArrayList<>();
            List<String> testoFasi = new ArrayList<>();
            // Ordina la lista delle fasi
            ListaFasiMacchina = sortJSONArray(ListaFasiMacchina);
            int pos = 0;
            pos = ListaFasiMacchina.length()>0?1:0;

            for (int i = 0; i < ListaFasiMacchina.length(); i++) {
                JSONObject obj = ListaFasiMacchina.optJSONObject(i);
                // Entries that are not JSON objects are skipped. Inside an object, a missing
                // "data", "inizio" or "fine" stops the build with a RuntimeException, because the
                // label uses getString while the lists use optString.
                if (obj != null) {
                    guidFasi.add(obj.optString("guid", ""));
                    dataFasi.add(obj.optString("data", ""));
                    inizioFasi.add(obj.optString("inizio", ""));
                    fineFasi.add(obj.optString("fine", ""));
                    try {
                        testoFasi.add(ConnettiTest.Formatta(obj.getString("data"), "Data") + " Da " + ConnettiTest.Formatta(obj.getString("inizio"), "Ora") + " a " + ConnettiTest.Formatta(obj.getString("fine"), "Ora"));
                        Log.w(TAG, "Fase ciclo: " + obj.optString("guid", ""));
                        Log.w(TAG, "guidFiltroFase: " + guidFiltroFase);
                        // Spinner position 0 is the "Seleziona una fase..." hint, so the phase at
                        // index i sits at position i + 1. If guidFiltroFase matches the third
                        // phase (i = 2), the spinner opens on position 3. When nothing matches,
                        // pos keeps its start value: 1 (the first phase) for a non-empty list, 0
                        // (the hint) for an empty one.
                        pos = obj.optString("guid", "").equals(guidFiltroFase) ?  i+ 1  : pos;
                        Log.w(TAG, "pos: " + pos);

                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            testoFasi.add(0, "Seleziona una fase...");
            // Collega la lista al tuo spinner personalizzato
            ArrayAdapter<String> adapter = new ArrayAdapter<>(themedContext, R.layout.spinner_item, testoFasi);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerFasi.setAdapter(adapter);
            spinnerFasi.setSelection(pos);

            //region" Gestione del click su una fase specifica"
            // Gestione del click su una fase specifica
            spinnerFasi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The spinner reports the selection made by setSelection as a normal
                    // onItemSelected call. Skipping the first call while spinnerInitialized is
                    // false keeps table construction from calling mostraTabella again straight
                    // away.
                    if (!spinnerInitialized) {
                        spinnerInitialized = true;
                        return; // ignora la prima chiamata
                    }
                    if (position == 0) return;

                    // Dati della fase scelta (la posizione 0 è il suggerimento)
                    String guidSelezionato = guidFasi.get(position - 1);
                    String inizioSelezionato = inizioFasi.get(position - 1);
                    String fineSelezionato = fineFasi.get(position - 1);

                    Log.d("SPINNER", "Scelto: " + guidSelezionato + " -> " + inizioSelezionato + " -> " + fineSelezionato);
                    SetGuidFiltroFase(guidSelezionato);
                    mostraTabella(Tipo);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            //endregion" Gestione del click su una fase specifica"
            // Imposta larghezza dello spinner
            spinnerFasi.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Riga Unica
            LinearLayout combinedLayout = new LinearLayout(this);
            combinedLayout.setOrientation(LinearLayout.HORIZONTAL);
            combinedLayout.addView(spinnerFasi);

            // Aggiungi la riga alla tabella
            TableRow row = new TableRow(this);
            TableRow.LayoutParams params = new TableRow.LayoutParams();
            // The spinner row spans four columns instead of setting the width of the first column
            // on its own.
            params.span = 4;  // Imposta il numero di colonne che la riga deve occupare
            combinedLayout.setLayoutParams(params);
            row.addView(combinedLayout);
            tableLayout.addView(row);

        }


        HashMap<Integer, RowData> valoriDinamici = new HashMap<>();


        //region"Creazione della Tabella Fisica"
        for (int i = 0; i < righe.size(); i++) {
            List<String> riga = righe.get(i);
            TableRow row = new TableRow(this);

            //region"Inserisci campi in base alla Tabella"
            if (i % 2 != 0) {
                // Odd rows get a light grey background and even rows white, counting from the
                // first data row.
                row.setBackgroundColor(Color.parseColor("#EFEFEF"));
            } else {
                row.setBackgroundColor(Color.WHITE);
            }

            // Inizializzazioni per tabelle
            String GuidMacchina = "";
            String GuidOperatore = "";
            String Tabella = "";
            // These four fields are created for every row, even when unused, so each RowData holds
            // non-null views whatever the table type.
            EditText RefOperatore = new EditText(this);
            EditText EditData = new EditText(this);
            EditText EditInzio = new EditText(this);
            EditText EditFine = new EditText(this);

            for (int j = 0; j < riga.size(); j++) {

                String valore = riga.get(j);
                if (Tipo.equals(TipoTabella.PRESENZE) || Tipo.equals(TipoTabella.LAVORAZIONI)) {
                    // Column 0 carries the machine GUID; in PRESENZE, column 1 carries the
                    // operator GUID. Neither gets a view, since only columns with j > 1 or one of
                    // the last three are added to the row.
                    if (j == 0) {
                        GuidMacchina = valore;
                    }
                }

                // Riconfigurazioni per ogni tipo di tabella
                if (Tipo.equals(TipoTabella.PRESENZE)) {
                    if (j == 1) {
                        GuidOperatore = valore;
                    }
                    if (j == 2) {
                        // Columns 2 and 3 are joined as "col2 - col3" in the hidden RefOperatore
                        // field. Unless they fall among the last three, they are also shown as
                        // plain text.
                        RefOperatore.setText(valore);
                    }
                    if (j == 3) {
                        RefOperatore.setText(RefOperatore.getText() + " - " + valore);
                    }
                }
                if (Tipo.equals(TipoTabella.ALLEGATI)) {
                    if (j == 0) {
                        Tabella = valore;
                    }
                }

                TextView tv = new TextView(this); // Crea l'oggetto grafico card
                // Logiche specifiche per le singole tabelle iniziali
                if (Tipo.equals(TipoTabella.PRESENZE) || Tipo.equals(TipoTabella.LAVORAZIONI)) {
                    //region"Singole logiche di campi per la tabella Presenze o Lavorazioni"
                    if (j == riga.size() - 3) {
                        // Data
                        EditData.setHint("Scrivi...");
                        // The last three columns are always date, start and end, and they are
                        // checked before the j > 1 case. In a 7-column row, j = 4, 5 and 6 become
                        // editable fields and j = 2 and 3 plain text.
                        EditData.setTag("edit_" + i);
                        EditData.setMinEms(5);
                        EditData.setText(valore);
                        EditData.setFocusable(false);
                        EditData.setClickable(true);
                        EditData.setOnClickListener(v -> _lambda$creaTabella$48(EditData, v));
                        row.addView(EditData);
                    } else if (j == riga.size() - 2) {
                        // In
                        EditInzio.setHint("Scrivi...");
                        EditInzio.setTag("edit_" + i);
                        EditInzio.setMinEms(5);
                        EditInzio.setText(valore);
                        if (Tipo.equals(TipoTabella.PRESENZE)) {
                            EditInzio.setGravity(Gravity.END);
                        }
                        EditInzio.setFocusable(false);
                        EditInzio.setClickable(true);
                        EditInzio.setOnClickListener(v -> _lambda$creaTabella$53(EditInzio, EditFine, v));
                        row.addView(EditInzio);
                    } else if (j == riga.size() - 1) {
                        // Out
                        EditFine.setHint("Scrivi...");
                        EditFine.setTag("edit_" + i);
                        EditFine.setMinEms(5);
                        EditFine.setText(valore);
                        if (Tipo.equals(TipoTabella.PRESENZE)) {
                            EditFine.setGravity(Gravity.END);
                        }
                        EditFine.setFocusable(false);
                        EditFine.setClickable(true);
                        EditFine.setOnClickListener(v -> _lambda$creaTabella$58(EditFine, Tipo, EditInzio, v));
                        row.addView(EditFine);
                    } else if (j > 1) {
                        // Altri
                        tv.setText(valore);
                        tv.setTextAppearance(this, android.R.style.TextAppearance_Holo);
                        tv.setPadding(8, 8, 8, 8);
                        row.addView(tv);
                    } //j==
                    // The entry for row i is rewritten on every column with the same view objects.
                    // The map ends up holding row i's fields with the GUIDs read from columns 0
                    // and 1.
                    valoriDinamici.put(i, new RowData(EditData, EditInzio, EditFine,GuidMacchina,GuidOperatore,RefOperatore));

                    //endregion"Singole logiche di campi per la tabella Presenze o Lavorazioni"

                } else

                {
                    // Per le altre tipologie di tabella: ultima colonna
                    if (j == riga.size() - 1) {
                        if (Tipo.equals(TipoTabella.COMPONENTI)) {
                            EditData.setHint("Scrivi...");
                            EditData.setTag("edit_" + i);
                            EditData.setMinEms(5);
                            EditData.setText(valore);
                            EditData.setGravity(Gravity.END);
                            // Numeric input with decimals. Only the last column of a COMPONENTI
                            // row is editable, and the continue skips the generic text cell.
                            EditData.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                            preparaCampoNumerico(EditData);
                            row.addView(EditData);
                            valoriDinamici.put(i, new RowData(EditData, EditInzio, EditFine,GuidMacchina,GuidOperatore,RefOperatore));
                            continue;
                        }
                        if (Tipo.equals(TipoTabella.VERIFICHE)) {
                            CheckBox checkBox = new CheckBox(themedContext);
                            checkBox.setTag("check_" + i);
                            // Only the exact string "true" checks the box. The box is disabled, so
                            // here the value is display only.
                            if (valore.equals("true")) {
                                checkBox.setChecked(true);
                            }
                            checkBox.setEnabled(false);

                            checkBox.setScaleX(1.5f);
                            checkBox.setScaleY(1.5f);

                            row.addView(checkBox);
                            valoriDinamici.put(i, new RowData(checkBox, EditInzio, EditFine,GuidMacchina,GuidOperatore,RefOperatore ));
                            continue;
                        }
                        // Intestazione generica delle celle
                        tv.setText(valore);
                        tv.setTextAppearance(this, android.R.style.TextAppearance_Holo);
                        tv.setPadding(8, 8, 8, 8);

                        // Set listener for specific table types
                        if (Tipo.equals(TipoTabella.ALLEGATI)) {
                            tv.setTextColor(Color.BLUE);
                            tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                            // Copied into an effectively final local so the click lambda can
                            // capture this row's column 0.
                            String finalTabella = Tabella;
                            tv.setOnClickListener(v -> {
                                try {
                                    mostraDocumento(finalTabella,valore);
                                } catch (UnsupportedEncodingException e) {
                                    throw new RuntimeException(e);
                                }
                            });
                        }
                        row.addView(tv);
                        continue;
                    }
                    // Altre colonne
                    tv.setText(valore);
                    tv.setTextAppearance(this, android.R.style.TextAppearance_Holo);
                    tv.setPadding(8, 8, 8, 8);
                    // Together with the header rule, the second-to-last COMPONENTI column is
                    // right-aligned like the numeric field in the last column.
                    if (Tipo.equals(TipoTabella.COMPONENTI) && j == riga.size() - 2) {
                        tv.setGravity(Gravity.END);
                    }
                    row.addView(tv);
                }
            }
            tableLayout.addView(row);
            //endregion"Inserisci campi in base alla Tabella"

        }
        //endregion"Creazione della Tabella Fisica"



        // Pulsanti aree e Tabella Presenze / Lavorazioni
        if (Tipo.equals(TipoTabella.PRESENZE) ) {

            Button ModificaPresenze = new Button(themedContext);
            ModificaPresenze.setText("Modifica");
            ModificaPresenze.setOnClickListener(v -> _lambda$creaTabella$60(valoriDinamici, v));

            // Four spacers place the Modifica button in the fifth column; the LAVORAZIONI row
            // below uses two, placing it third.
            TableRow row = new TableRow(this);
            TextView tv = new TextView(this);
            tv.setText("\u2007");
            tv.setTextAppearance(this, android.R.style.TextAppearance_Holo);
            tv.setPadding(8, 8, 8, 8);
            row.addView(tv);

            tv = new TextView(this);
            tv.setText("\u2007");
            tv.setTextAppearance(this, android.R.style.TextAppearance_Holo);
            tv.setPadding(8, 8, 8, 8);
            row.addView(tv);

            tv = new TextView(this);
            tv.setText("\u2007");
            tv.setTextAppearance(this, android.R.style.TextAppearance_Holo);
            tv.setPadding(8, 8, 8, 8);
            row.addView(tv);

            tv = new TextView(this);
            tv.setText("\u2007");
            tv.setTextAppearance(this, android.R.style.TextAppearance_Holo);
            tv.setPadding(8, 8, 8, 8);
            row.addView(tv);

            TableRow buttonRowS = new TableRow(this);
            buttonRowS.addView(ModificaPresenze);
            row.addView(buttonRowS);
            tableLayout.addView(row);
        }
        if (Tipo.equals(TipoTabella.LAVORAZIONI)) {

            Button ModificaLavorazioni = new Button(themedContext);
            ModificaLavorazioni.setText("Modifica");
            ModificaLavorazioni.setOnClickListener(v -> _lambda$creaTabella$61(valoriDinamici, v));

            TableRow row = new TableRow(this);
            TextView tv = new TextView(this);
            tv.setText("\u2007");
            tv.setTextAppearance(this, android.R.style.TextAppearance_Holo);
            tv.setPadding(8, 8, 8, 8);
            row.addView(tv);

            tv = new TextView(this);
            tv.setText("\u2007");
            tv.setTextAppearance(this, android.R.style.TextAppearance_Holo);
            tv.setPadding(8, 8, 8, 8);
            row.addView(tv);

            TableRow buttonRowS = new TableRow(this);
            buttonRowS.addView(ModificaLavorazioni);
            row.addView(buttonRowS);
            tableLayout.addView(row);
        }


        Log.d(TAG, "TrovateFasiIniziali: " + TrovateFasiIniziali);
        Log.d(TAG, "Risultati: " + Risultati);
        Log.d(TAG, "BloccaLav: " + BloccaLav);

        // Pulsanti Azioni
        TableRow buttonRow = new TableRow(this);

        // The transfer button appears only for COMPONENTI, and only when puoInviareDatiOrdine()
        // allows it. Its label changes to "Chiudi lavorazione" when VersamentoSaldo is true.
        if (Tipo.equals(TipoTabella.COMPONENTI) && puoInviareDatiOrdine()) {
            Button VersamentoBtn = new Button(themedContext);
            VersamentoBtn.setText(VersamentoSaldo ? "Chiudi lavorazione" : "Effettua un versamento");
            VersamentoBtn.setOnClickListener(v -> _lambda$creaTabella$62(valoriDinamici, v));
            buttonRow.addView(VersamentoBtn);

        }

        // The control button needs both TrovateFasiIniziali and a true CercaStatoFase for the full
        // order key.
        if (Tipo.equals(TipoTabella.CONTROLLI) && TrovateFasiIniziali) {
            Button VersamentoBtn = new Button(themedContext);
            VersamentoBtn.setText("Aggiungi Controllo");
            VersamentoBtn.setOnClickListener(this::_lambda$creaTabella$63);
            if (connetti.CercaStatoFase(idDitta, idSede, IdTpDc, IdTpDcBase, AnnoEsercizio, NOrdine, NCommessa, RefTipoArticolo, RefIdArticolo, RefProd )) {
                buttonRow.addView(VersamentoBtn);
            }
        }

        // The action row is added even when it holds no button.
        tableLayout.addView(buttonRow);
        // Reached on every path that builds the table, so the loader stops whether or not rows
        // were found.
        GestisciLoader(true); // Ferma il loader
    }//creaTabella

}// DettaglioOrdineActivity2Test
