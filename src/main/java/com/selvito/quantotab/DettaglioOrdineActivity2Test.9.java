package com.selvito.quantotab;

import android.app.AlertDialog;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DettaglioOrdineActivity2Test extends AppCompatActivity {

    private String AnnoEsercizio;
    private int IdTpDc;
    private int IdTpDcBase;
    private String NCommessa;
    private int NOrdine;
    int RefCausProd;
    String RefIdArticolo;
    String RefTipoArticolo;
    int RefTpDocBase;
    int RefTpDocP;
    private CheckboxAdapterQualita adapterControlliqualita;
    private int idDitta;
    private int idSede;

    private RecyclerView recyclerViewControlliQualita;

    String TAG = "WNDDEF";

    TextView text_intestazione_controlliqualita;
    MediaPlayer mediaPlayer;

    enum TipoTabella {COMPONENTI, ALLEGATI, ISTRUZIONI, LAVORAZIONI, PRESENZE, VERIFICHE, CONTROLLI}

    View overlayControlliQualita;

    ConnettiTest connetti = new ConnettiTest();

    List<ControlloQualita> ControlliQualita = new ArrayList<ControlloQualita>();

    String guid = "";
    String guiddefault = "";
    private final Handler handler2 = new Handler(Looper.getMainLooper());
    // Ripropone l'overlay dei controlli qualità ogni 5 minuti
    private final Runnable overlayRunnable = new Runnable() {
        @Override
        public void run() {
            mostraOverlayControlliQualita();
            // Reschedules itself after each run, so it repeats every 300000 ms (5 minutes) until
            // onDestroy removes it; pausing does not stop it, only the foreground check skips the
            // work.
            handler2.postDelayed(this, 300000);
        }
    };
    private boolean activityInPrimoPiano = false;
    int RefProd = 0;
    private boolean RiproduciSuono = true;
    JSONArray ValFasiMacchina;
    JSONArray ValFasiMacchinaEdit;
    JSONArray ValFasiOperatore;

    // Callback da eseguire dopo il completamento del caricamento di ProdottiCommessa e ValFasiMacchina
    private Runnable dopoCaricamentoFasiIniziali;

    /**
     * Reads the dynamic rows for the given table. For LAVORAZIONI, edit mode rewrites matching
     * entries of ValFasiMacchinaEdit; PRESENZE rebuilds ValFasiOperatore. Both check that the end
     * is not before the start and then call SendFase. Other table types do nothing.
     */
    private void Azione(TipoTabella Tipo, HashMap<Integer, RowData> valoriDinamici, int InsEdit) {
        String stringVuoto = "";
        String LogErrore = "";
        SimpleDateFormat inputFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String stringTrattino = " - ";
        String stringTZero = "T";
        String stringErrore = "Attenzione";
        String stringAttenzioneDttempi = "Attenzione, controllare data e ora";
        String stringOK = "OK";
        String stringErrorePresenze = "Inserire Operatore, data e ora";
        boolean ErroreControlloTempo = false;
        boolean ErroreControlloCampiInput = false;

        String stringT0000 = "T00:00";
        String stringGuidmacchina = "GUIDMACCHINA";
        String stringFine = "FINE";

        switch (Tipo) {
            case COMPONENTI:
                break;
            case ALLEGATI:
                break;
            case LAVORAZIONI:

                //Controllo che la data fine sia successiva alla data inizio
                for (Map.Entry<Integer, RowData> entry : valoriDinamici.entrySet()) {
                    Integer id = entry.getKey();
                    RowData row = entry.getValue();


                    EditText editText = (EditText) row.inputView1;
                    String text = editText.getText().toString();
                    Log.w("WND", "ID: " + id + " - Testo: " + text);

                    editText = (EditText) row.inputView2;
                    String text2 = editText.getText().toString();
                    Log.w("WND", "ID: " + id + " - Testo 2: " + text2);
                    editText = (EditText) row.inputView3;
                    String text3 = editText.getText().toString();
                    Log.w("WND", "ID: " + id + " - Testo 3: " + text3);
                    editText = (EditText) row.inputView4;
                    String text4 = editText.getText().toString();

                    Log.w("WND", "ID: " + id + " - Testo 4: " + text4);
                    Log.w("WND", "row.string1: " + row.string1);  // GUID macchina
                    Log.w("WND", "row.string2: " + row.string2);

                    String[] RefDatiOp = text4.split(stringTrattino);
                    if (RefDatiOp.length >= 1) {
                        RefDatiOp[0].trim();
                    }
                    if (RefDatiOp.length >= 2) {
                        RefDatiOp[1].trim();
                    }
                    if (RefDatiOp.length >= 3) {
                        RefDatiOp[2].trim();
                    }

                    String formattedDate = "";
                    try {
                        // Parsing della data di input
                        Date date = inputFormat.parse(text);
                        // Conversione nel formato di output
                        formattedDate = outputFormat.format(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (InsEdit == 1) { // Modifica

                        Log.w(TAG,"ValFasiMacchinaEdit: "+ValFasiMacchinaEdit.toString());
                        // Modifica righe esistenti

                        for (int i = 0; i < ValFasiMacchinaEdit.length(); i++) {
                            try {
                                JSONObject jsonObjectInner = ValFasiMacchinaEdit.getJSONObject(i);
                                guid = row.string1;
                                // Only entries whose GUIDMACCHINA matches the row are rewritten; a
                                // row with no match changes nothing.
                                if (jsonObjectInner.optString(stringGuidmacchina).equals(guid)) {

                                    // java.time needs API 26, so on older devices rows are saved
                                    // without the time-order check.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        // The end time is compared only when present and not the
                                        // literal text "null". Both times share the same date, so
                                        // an end past midnight counts as before the start and is
                                        // flagged.
                                        if (!text3.isEmpty() && !text3.equals("null")){

                                                LocalDateTime firstDateTime = LocalDateTime.parse(formattedDate + stringTZero + text2);
                                                LocalDateTime secondDateTime = LocalDateTime.parse(formattedDate + stringTZero + text3);

                                                if (secondDateTime.isBefore(firstDateTime)) {
                                                    ErroreControlloTempo = true;
                                                    TextView textView = (TextView) row.inputView2;
                                                    String cutString21 = "#C62828";
                                                    textView.setTextColor(Color.parseColor(cutString21));
                                                    textView = (TextView) row.inputView3;
                                                    textView.setTextColor(Color.parseColor(cutString21));
                                                    // Every bad row is coloured red, but only the first
                                                    // one's date and times go into the alert text.
                                                    if (LogErrore.equals(stringVuoto)) {
                                                        LogErrore = "\n\n" + text + " " + text2 + stringTrattino + text3;
                                                    }
                                                }

                                        }
                                    }
                                        // The entry is updated even when the time check above
                                        // failed; the alert after the loop only stops the send,
                                        // not these edits.
                                        jsonObjectInner.put(stringGuidmacchina, guid);

                                        jsonObjectInner.put("DATA", formattedDate + stringT0000);
                                        jsonObjectInner.put("INIZIO", formattedDate + stringTZero + text2);
                                        String cutStringFine = null;

                                        if (!text3.equals(stringVuoto)) {
                                            cutStringFine = formattedDate + stringTZero + text3;
                                        }
                                        // With org.json, put with a null value removes the key, so
                                        // an empty end time leaves the entry without FINE.
                                        jsonObjectInner.put(stringFine, cutStringFine);

                                        Log.w(TAG,"Azione > guid: "+ guid);
                                        Log.w(TAG,"Azione > guiddefault: "+ guiddefault);
                                        Log.w(TAG,"Azione > text3: "+ text3);
                                        // Runs per matching row inside the loop, before the time
                                        // error is checked after the loop, so it is not held back
                                        // by a bad row elsewhere.
                                        if (guid.equals(guiddefault)) {
                                            if (!text3.equals(stringVuoto)) {
                                                connetti.SaldoLavorazione(idDitta, idSede, IdTpDc, IdTpDcBase,
                                                        AnnoEsercizio, NOrdine, NCommessa, RefTipoArticolo,
                                                        RefIdArticolo, formattedDate + stringTZero + text3, 0 ,RefProd);
                                            }
                                        }

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // This assigns the same JSONArray object, so later changes through either
                        // field show in both.
                        ValFasiMacchina = ValFasiMacchinaEdit;


                    }
                }

                if (ErroreControlloTempo) {
                    new AlertDialog.Builder(this)
                            .setTitle(stringErrore)
                            .setMessage(stringAttenzioneDttempi + LogErrore)
                            .setPositiveButton(stringOK, null)
                            .show();
                    return;
                }



                // Insert and edit both send code 3 here, and 2 for PRESENZE; any other InsEdit
                // value sends nothing but still shows the alert below.
                if (InsEdit == 1) { // Modifica

                    SendFase("Inizio", stringVuoto, 3);


                } else if (InsEdit == 0) { // Inserimento

                    SendFase("Inizio", stringVuoto, 3);
                }


                // In this branch Tipo is LAVORAZIONI, so the message always names the linked
                // presenze.
                String StrMessagio = "hai modificato date ed ore.\nVerificare la coerenza con le "
                        + (Tipo.equals(TipoTabella.PRESENZE) ? "lavorazioni" : "presenze")
                        + " collegate";
                new AlertDialog.Builder(this)
                        .setTitle("Attenzione")
                        .setMessage(StrMessagio)
                        .setPositiveButton(stringOK, null)
                        .show();


                break;

            case ISTRUZIONI:
                break;

            case PRESENZE:

                // Rebuilt from scratch on every call, and it keeps all collected rows even when an
                // alert below stops the send.
                ValFasiOperatore = new JSONArray();
                // Cicla i valori dalla mappa
                for (Map.Entry<Integer, RowData> entry : valoriDinamici.entrySet()) {
                    Integer id = entry.getKey();
                    RowData row = entry.getValue();

                    EditText editText = (EditText) row.inputView1;
                    String text = editText.getText().toString();
                    Log.w("WND", "ID: " + id + " - Testo: " + text);  // data

                    editText = (EditText) row.inputView2;
                    String text2 = editText.getText().toString();
                    Log.w("WND", "ID: " + id + " - Testo 2: " + text2);  // ora iniziale
                    editText = (EditText) row.inputView3;
                    String text3 = editText.getText().toString();
                    Log.w("WND", "ID: " + id + " - Testo 3: " + text3);  // ora finale
                    editText = (EditText) row.inputView4;
                    String text4 = editText.getText().toString();
                    Log.w("WND", "ID: " + id + " - Testo 4: " + text4);


                    // The operator text is split on " - ": "12 - X - 3" gives IdOp "12" and
                    // RuoloOp "3". Missing pieces leave the values empty.
                    String[] RefDatiOp = text4.split(stringTrattino);
                    String IdOp = stringVuoto;
                    String RuoloOp = stringVuoto;

                    if (RefDatiOp.length > 0 && !RefDatiOp[0].isEmpty()) {
                        IdOp = RefDatiOp[0];
                    }
                    if (RefDatiOp.length > 1 && !RefDatiOp[1].isEmpty()) {
                        String RuoOp = RefDatiOp[1];
                    }
                    if (RefDatiOp.length > 2 && !RefDatiOp[2].isEmpty()) {
                        RuoloOp = RefDatiOp[2];
                    }


                    String formattedDate = "";
                    try {
                        // Parsing della data di input
                        Date date = inputFormat.parse(text);
                        // Conversione nel formato di output
                        formattedDate = outputFormat.format(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }



                    if (InsEdit == 1) { // Modifica

                        // Modifica righe esistenti
                        JSONObject jsonObjectInner = new JSONObject();

                        try {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                if (!text3.isEmpty() && !text3.equals("null")){

                                    LocalDateTime firstDateTime = LocalDateTime.parse(formattedDate + stringTZero + text2);
                                    LocalDateTime secondDateTime = LocalDateTime.parse(formattedDate + stringTZero + text3);

                                    if (secondDateTime.isBefore(firstDateTime)) {
                                        ErroreControlloTempo = true;
                                        TextView textView = (TextView) row.inputView2;
                                        String cutString21 = "#C62828";
                                        textView.setTextColor(Color.parseColor(cutString21));
                                        textView = (TextView) row.inputView3;
                                        textView.setTextColor(Color.parseColor(cutString21));
                                        if (LogErrore.equals(stringVuoto)) {
                                            LogErrore = "\n\n" + text + " " + text2 + stringTrattino + text3;
                                        }
                                    }
                                }
                            }

                            jsonObjectInner.put(stringGuidmacchina, row.string1);
                            jsonObjectInner.put("GUIDOPERATORE", row.string2);
                            jsonObjectInner.put("n_ID_NOMI", IdOp);
                            jsonObjectInner.put("ID_RUOLO", RuoloOp);
                            jsonObjectInner.put("DATA", formattedDate + stringT0000);
                            jsonObjectInner.put("INIZIO", formattedDate + stringTZero + text2);
                            String cutStringFine = null;

                            if (!text3.equals(stringVuoto)) {
                                cutStringFine = formattedDate + stringTZero + text3;
                            }
                            jsonObjectInner.put(stringFine, cutStringFine);

                            ValFasiOperatore.put(jsonObjectInner);

                        } catch (JSONException e) {
                            // Gestisci l'eccezione
                            throw new RuntimeException(e);
                        }




                    } else if (InsEdit == 0) { // Inserimento

                        JSONObject jsonObjectInner = new JSONObject();
                        try {
                            // Insert needs an operator id and a parseable date; the start time is
                            // not checked.
                            if (IdOp.equals(stringVuoto) || formattedDate.equals(stringVuoto)){
                                ErroreControlloCampiInput = true;
                            }

                            jsonObjectInner.put(stringGuidmacchina, row.string1);
                            // Each inserted row gets a fresh random GUID; the edit branch keeps
                            // the row's existing string2 instead.
                            jsonObjectInner.put("GUIDOPERATORE", UUID.randomUUID().toString());
                            jsonObjectInner.put("n_ID_NOMI", IdOp);
                            jsonObjectInner.put("ID_RUOLO", RuoloOp);
                            jsonObjectInner.put("DATA", formattedDate + stringT0000);
                            jsonObjectInner.put("INIZIO", formattedDate + stringTZero + text2);
                            // Putting null removes the key, so a newly inserted presence never
                            // carries FINE.
                            jsonObjectInner.put(stringFine, null);

                            ValFasiOperatore.put(jsonObjectInner);

                        } catch (JSONException e) {
                            // Gestisci l'eccezione
                            throw new RuntimeException(e);
                        }

                    }

                }

                // The field error is checked first, so at most one alert is shown. In insert mode
                // the time error is never set.
                if (ErroreControlloCampiInput) {
                    new AlertDialog.Builder(this)
                            .setTitle(stringErrore)
                            .setMessage(stringErrorePresenze)
                            .setPositiveButton(stringOK, null)
                            .show();
                    return;
                }

                if (ErroreControlloTempo) {
                    new AlertDialog.Builder(this)
                            .setTitle(stringErrore)
                            .setMessage(stringAttenzioneDttempi + LogErrore)
                            .setPositiveButton(stringOK, null)
                            .show();
                    return;
                }

                if (InsEdit == 1) { // Modifica

                    SendFase("Inizio", stringVuoto, 2);


                } else if (InsEdit == 0) { // Inserimento

                    SendFase("Inizio", stringVuoto, 2);
                }


                break;
            case VERIFICHE:
                break;
            case CONTROLLI:
                break;
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the callback and removing the timer keeps any queued work from running after
        // destroy.
        dopoCaricamentoFasiIniziali = null;
        handler2.removeCallbacks(overlayRunnable);
        fermaSuonoControlli();
    }


    private boolean validaNumeri(View view) {
        boolean valido = true;

        if (view instanceof EditText
                && view.getTag(R.id.tag_decimal_updating) != null) {
            EditText edit = (EditText) view;
            String testo = edit.getText().toString().trim();
            if (!testo.isEmpty()) {
                try {
                    BigDecimal valore = DecimalText.parse(edit.getText().toString(),
                            edit.hasFocus());
                    if (edit.getId() != View.NO_ID
                            && (edit.getId() & 0xff000000) != 0) {
                        String resourceName = getResources().getResourceEntryName(edit.getId());
                        if (resourceName.startsWith("edtRotolo")
                                || resourceName.startsWith("edtResiduo")) {
                            // intValueExact throws ArithmeticException for a nonzero fraction or a
                            // value outside int range, so "3.0" passes in an edtRotolo or
                            // edtResiduo field while "3.5" is rejected.
                            valore.intValueExact();
                        }
                    }
                    edit.setError(null);
                } catch (NumberFormatException | ArithmeticException e) {
                    edit.setError("Valore numerico non valido");
                    valido = false;
                }
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE) {
                    // The child is validated before the && so the walk never short-circuits and
                    // every invalid visible field gets its error shown, not just the first.
                    // INVISIBLE and GONE children are skipped.
                    valido = validaNumeri(child) && valido;
                }
            }
        }

        return valido;
    }

    private void preparaCampoNumerico(EditText campo) {
        DecimalFocusFormatter.attach(campo);
    }

    private void fermaSuonoControlli() {
        // The field is cleared before stopping, so a nested call, such as the error listener
        // calling back in, finds null and returns instead of releasing the same player twice.
        MediaPlayer player = mediaPlayer;
        mediaPlayer = null;
        if (player == null) {
            return;
        }

        try {
            // Listeners are detached first so nothing fires on a player that is about to be
            // released.
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            player.setLooping(false);
            player.stop();
        } catch (IllegalStateException ignored) {
            // Il player era già stato rilasciato o non era in uno stato fermabile.
        } finally {
            // Release runs even when stop() threw, so the native player is never left held.
            player.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityInPrimoPiano = true;
    }

    @Override
    protected void onPause() {
        // The flag is cleared first so a timer tick during pause shows nothing, and the looping
        // sound stops here.
        activityInPrimoPiano = false;
        fermaSuonoControlli();
        super.onPause();
    }

    /**
     * Allinea i controlli della fase <strong>già selezionata</strong> dall'utente
     * ({@link #RefTpDocBase}/{@link #RefTpDocP}/{@link #RefCausProd}) con il catalogo remoto.
     */
    private boolean aggiornaControlliQualita() {
        JSONArray jsonArray = connetti.getLstControlliQualita();
        if (jsonArray == null) {
            return false;
        }

        // A non-positive id means no phase was found; the current list and views are left
        // untouched.
        int idFaseProdotto = connetti.GetIdFase(RefTpDocBase, RefTpDocP, RefCausProd);
        if (idFaseProdotto <= 0) {
            Log.w(TAG, "Controlli qualità: fase non individuata per il prodotto selezionato");
            return false;
        }

        // A later duplicate key overwrites an earlier one. Matching objects are reused below, so
        // their instance and state carry over.
        Map<String, ControlloQualita> erogazioniPrecedenti = new HashMap<>();
        for (ControlloQualita precedente : ControlliQualita) {
            erogazioniPrecedenti.put(precedente.getIdFase(), precedente);
        }

        List<ControlloQualita> controlliFase = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject record = jsonArray.optJSONObject(i);
            if (record == null) {
                continue;
            }
            String idFase = valoreSaldo(record, "ID_FASE");
            // Compared as text, so phase 12 matches "12" but not "012" or "12.0".
            if (!String.valueOf(idFaseProdotto).equals(idFase)) {
                continue;
            }
            String idQualita = valoreSaldo(record, "ID_QUALITA");
            if (idQualita.isEmpty()) {
                continue;
            }
            ControlloQualita controllo = erogazioniPrecedenti.get(idQualita);
            if (controllo == null) {
                controllo = new ControlloQualita(
                        idQualita, valoreSaldo(record, "descrizione"), false, valoreSaldo(record, "tipocampo"), false, i);
            }
            controlliFase.add(controllo);
        }

        // Updated in place, so the same List instance stays in use, and the adapter filter is
        // rerun with empty text.
        ControlliQualita.clear();
        ControlliQualita.addAll(controlliFase);
        adapterControlliqualita.filter("");
        text_intestazione_controlliqualita.setVisibility(View.VISIBLE);
        recyclerViewControlliQualita.setVisibility(View.VISIBLE);
        Log.d(TAG, "Controlli qualità: fase " + idFaseProdotto + ", righe " + ControlliQualita.size());
        // True only when at least one control belongs to the phase.
        return !ControlliQualita.isEmpty();
    }




    private void mostraOverlayControlliQualita() {
        // The timer keeps firing in the background, so nothing is shown unless the activity is
        // resumed and still alive.
        if (!activityInPrimoPiano || isFinishing() || isDestroyed())
            return;
        // An overlay still open is left as it is, keeping its selections and not restarting the
        // sound.
        if (overlayControlliQualita.getVisibility() == View.VISIBLE)
            return;

        // The list is refreshed before the phase-state check, but its result is used only when a
        // phase is active.
        boolean ControlliDisponibili = aggiornaControlliQualita();

        // With no active phase the alert and lock repeat on every timer tick, and the overlay is
        // not shown.
        if (!connetti.CercaStatoFase(idDitta,idSede, IdTpDc,IdTpDcBase,AnnoEsercizio,NOrdine, NCommessa, RefTipoArticolo,RefIdArticolo,RefProd)){
            new AlertDialog.Builder(this)
                    .setTitle("Attenzione")
                    .setMessage("Non ci sono Fasi Attive di lavorazione")
                    .setPositiveButton("OK", null)
                    .show();

            // Bloccaggio della maschera
            SetBloccaLav(true);

        }
        else {
            if (!ControlliDisponibili) {
                new AlertDialog.Builder(this)
                        .setTitle("Controlli qualità")
                        .setMessage("Non sono disponibili controlli qualità per la fase del prodotto selezionato. " +
                                "Ricaricare la schermata e verificare la configurazione della fase.")
                        .setPositiveButton("OK", null)
                        .show();
                return;
            }

            // Each round starts with no selections and empty text, including for controls carried
            // over from the previous list.
            for (ControlloQualita controllo : ControlliQualita) {
                controllo.setSelected(false);
                controllo.setValoreTesto("");
            }
            adapterControlliqualita.filter("");

            View overlay = findViewById(R.id.overlay_controlliqualita);
            overlay.setVisibility(View.VISIBLE);

            // Any earlier player is released before a new one is assigned, so only one looping
            // sound exists.
            fermaSuonoControlli();
            if (RiproduciSuono) {
                // suona di nuovo
                mediaPlayer = MediaPlayer.create(DettaglioOrdineActivity2Test.this,
                        R.raw.alert_suono);
                // create returns null when the sound cannot be prepared; the overlay stays shown
                // without sound.
                if (mediaPlayer != null) {
                    mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                        fermaSuonoControlli();
                        // Returning true marks the error as handled, so the completion listener is
                        // not invoked after it.
                        return true; // evento gestito: non rilanciare IllegalStateException
                    });
                    mediaPlayer.setLooping(true);
                    mediaPlayer.start();
                }
            }

            // A false value therefore suppresses the sound for a single showing only.
            RiproduciSuono = true;
        }

    }

    /**
     * Azione casts all four views to EditText, so rows passed to it must not use a CheckBox. The
     * constructor takes inputView4 after the two strings.
     */
    public class RowData {
        public boolean isCheckBox() {
            // Only the first view decides whether the row is a checkbox row.
            return inputView1 instanceof CheckBox;
        }
        public View inputView1;
        public View inputView2;
        public View inputView3;
        public View inputView4;
        public String string1; // guid macchina
        public String string2; // guid operatore
        public RowData(View inputView1, View inputView2, View inputView3, String string1, String string2, View inputView4) {
            this.inputView1 = inputView1;
            this.inputView2 = inputView2;
            this.inputView3 = inputView3;
            this.string1 = string1; // guid
            this.string2 = string2; // guid
            this.inputView4 = inputView4; // Valore dinamico id operatore
        }
    }
}
