/*
 * Lets the user pick a company (ditta), a site (sede) and a terminal, saves the choice to shared
 * preferences and opens OrdiniActivityTest. On creation it reads the stored credentials into the
 * shared ConnettiTest instance and starts a chain of remote calls: Bearer, GetConfiguration,
 * GetUser, GetControlliIniziali and GetControlliQualita. The callback starts each call when the
 * one before it succeeds. When GetControlliQualita returns, the company and site lists are read
 * from connetti and the company spinner is built. Picking a company filters its sites and requests
 * GetTerminali for the chosen site, which fills the terminal spinner and then requests
 * GetFunzioni. The screen also has buttons to delete the processing log, toggle developer mode and
 * log out, which relaunches this activity with a Logout extra.
 */
package com.selvito.quantotab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelezioneDittaSedeActivityTest extends AppCompatActivity {

    /**
     * The spinners are filled in cascade: companies first, then the sites of the selected company,
     * then the terminals of the selected site.
     */
    private Spinner spinnerDitte, spinnerSedi, spinnerTerminali;
    Settings settings = new Settings();
    /**
     * Every remote call goes through this one instance, so its login values, URL and ditta/sede
     * stay set between calls, and setTipo must always come before chiamata.
     */
    ConnettiTest connetti = new ConnettiTest();
    private ArrayAdapter<Ditta> ditteAdapter;
    private ArrayAdapter<Sede> sediAdapter;

    /**
     * sediList holds the sites of all companies, and sediFiltrate holds only those of the selected
     * company; sediFiltrate backs the site spinner and is cleared and refilled in place.
     */
    private List<Ditta> ditteList = new ArrayList<>();
    private List<Sede> sediList = new ArrayList<>();
    private List<Sede> sediFiltrate = new ArrayList<>();
    private List<Terminale> terminaliList = new ArrayList<>();
    private ArrayAdapter<Terminale> terminaliAdapter;

    private String Bearer, User, Pass, Cliente;
    TextView Versione;
    FrameLayout loaderOverlay;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selezione_ditta_sede);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("QuantoTab > Ditta / Sede / Terminale");

        Versione = findViewById(R.id.Versione);
        Versione.setText(settings.AppVersion);

        // The context and callback must be set before the first chiamata, because every result
        // comes back through callback.
        connetti.setContext(this);
        connetti.setCallback(callback);

        boolean Loggato = getIntent().getBooleanExtra("Loggato", false);
        boolean LogOut = getIntent().getBooleanExtra("Logout", false);
        // On a Logout extra the connection is logged out and LoginActivity is brought forward with
        // CLEAR_TOP|SINGLE_TOP. The return stops the spinners and buttons from being set up and no
        // remote call is started.
        if (LogOut) {
            connetti.Logout();
            Intent intentLt;
            intentLt = new Intent(this, LoginActivity.class);
            intentLt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intentLt);
            finish();
            return;
        }

        loaderOverlay = findViewById(R.id.loaderOverlay);
        // The overlay stays visible until showTerminaliSpinner hides it, or until the
        // GetControlliQualita step finds no companies.
        loaderOverlay.setVisibility(View.VISIBLE);

        // Inizializza gli Spinner
        spinnerDitte = findViewById(R.id.spinnerDitte);
        spinnerSedi = findViewById(R.id.spinnerSedi);
        spinnerTerminali = findViewById(R.id.spinnerTerminali);

// codice che prende i valori di preferences e li riscrive in più stringhe
        User = connetti.getStringFromPreferences(this, "User");
        Pass = connetti.getStringFromPreferences(this, "Pass");
        Bearer = connetti.getStringFromPreferences(this, "Bearer");
        Cliente = connetti.getStringFromPreferences(this, "Cliente");

        ConnettiTest.GetAllPreferences(this);

        // Login values and the URL must be on connetti before the first call; tipo "Bearer" starts
        // the chain that the callback's onSuccess continues.
        connetti.SetLoginVals(User, Cliente, Pass);
        connetti.SetUrl(settings.standardUrl);
        connetti.setTipo("Bearer");
        connetti.chiamata();

// preferenze per settare dev mode
        SharedPreferences prefs = getSharedPreferences(settings.PrefsContainer, Context.MODE_PRIVATE);
        // This one editor is captured by both the confirm and the developer-mode listeners.
        SharedPreferences.Editor editor = prefs.edit();
        boolean DevMode;
        // Developer mode is on whenever the "devmode" preference is not empty; the toggle below
        // writes "1" or "".
        if (prefs.getString("devmode", "").isEmpty()) {
            DevMode = false;
        } else {
            DevMode = true;
        }


        // Pulsante per confermare e passare a OrdiniActivityTest
        Button btnConferma = findViewById(R.id.btnConferma);
        btnConferma.setOnClickListener(view -> {
            // getSelectedItem returns null while a spinner has no adapter or an empty list, for
            // example before the terminals have arrived.
            if (spinnerDitte.getSelectedItem() == null || spinnerSedi.getSelectedItem() == null || spinnerTerminali.getSelectedItem() == null) {
                Toast.makeText(this, "Seleziona Ditta, Sede e Terminale", Toast.LENGTH_LONG).show();
                return;
            }
            // The casts hold because each spinner's adapter is built from a list of exactly that
            // type.
            Ditta dittaSel = (Ditta) spinnerDitte.getSelectedItem();
            Sede sedeSel = (Sede) spinnerSedi.getSelectedItem();
            Terminale termSel = (Terminale) spinnerTerminali.getSelectedItem();

            // The values are written with apply, which saves asynchronously, and then
            // OrdiniActivityTest is started and this screen finished.
            editor.putInt("id_ditta", dittaSel.getN_ID_DITTA());
            editor.putString("rag_soc_ditta", dittaSel.getRagSoc());
            editor.putInt("id_sede", sedeSel.getN_ID_SEDE());
            editor.putString("rag_soc_sede", sedeSel.getRagSoc());
            editor.putString("codice_terminale", termSel.getCodice());
            editor.putString("descrizione_terminale", termSel.getDescrizione());
            editor.apply();

            // Passa alla OrdiniActivityTest
            Intent intent = new Intent(this, OrdiniActivityTest.class);
            startActivity(intent);
            finish();
        });

        // Pulsante per eliminare registro lavorazioni
        Button btnDelLav = findViewById(R.id.btnDelLav);
        btnDelLav.setOnClickListener(view -> {
            new AlertDialog.Builder(this).setTitle("Conferma eliminazione").setMessage("Sei sicuro di voler eliminare il registro lavorazioni?").setPositiveButton("Elimina", (dialog, which) -> {
                // Elimina il registro lavorazioni
                DBHelper dbHelper = new DBHelper(SelezioneDittaSedeActivityTest.this);
                // A toast is shown only when DelLav returns true; on false the dialog closes with
                // no message.
                if (dbHelper.DelLav()) {
                    Toast.makeText(this, "Registro lavorazioni eliminato", Toast.LENGTH_LONG).show();
                }
            }).setNegativeButton("Annulla", (dialog, which) -> {
                dialog.dismiss();
            }).setIcon(android.R.drawable.ic_dialog_alert).show();
        });

        // Pulsante per abilitare/disabilitare la developer mode
        Log.d("WND", "devmode: " + DevMode);
        Button btnDevMode = findViewById(R.id.btnDevMode);
        // The button's look follows the flag that was stored when the screen opened.
        if (DevMode) {
            btnDevMode.setText("Developer Mode ON");
            btnDevMode.setBackgroundTintList(ColorStateList.valueOf(Color.GREEN));
            btnDevMode.setTextColor(Color.BLACK);
        } else {
            btnDevMode.setText("Developer Mode OFF");
            btnDevMode.setBackgroundTintList(ColorStateList.valueOf(Color.BLACK));
            btnDevMode.setTextColor(Color.WHITE);
        }
        Log.d("WND", "devmode: " + DevMode);
        btnDevMode.setOnClickListener(view -> {
            // The preference is read again on each click instead of using the captured DevMode, so
            // repeated clicks keep toggling. Example: stored "" gives DevAttivo false, so "1" is
            // written and the button shows ON.
            boolean DevAttivo = !prefs.getString("devmode", "").isEmpty();
            String ValoreDev = DevAttivo ? "" : "1";
            editor.putString("devmode", ValoreDev).apply();
            if (DevAttivo) {
                btnDevMode.setText("Developer Mode OFF");
                btnDevMode.setBackgroundTintList(ColorStateList.valueOf(Color.BLACK));
                btnDevMode.setTextColor(Color.WHITE);
            } else {
                btnDevMode.setText("Developer Mode ON");
                btnDevMode.setBackgroundTintList(ColorStateList.valueOf(Color.GREEN));
                btnDevMode.setTextColor(Color.BLACK);
            }
        });

        // Pulsante per il logout
        Button btnLogOut = findViewById(R.id.btnLogOut);
        btnLogOut.setOnClickListener(view -> {
            // Logout starts this same activity with NEW_TASK|CLEAR_TOP and the Logout extra; the
            // new instance's onCreate does the actual logout and redirect.
            Intent intent = new Intent(this, SelezioneDittaSedeActivityTest.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("Logout", true);
            startActivity(intent);
        });
        Log.d("WND", "devmode: " + DevMode);
    }

    /**
     * Binds ditteList to the company spinner and installs its selection listener, then loads the
     * sites of the first company straight away.
     */
    private void setupDitteSpinner() {
        Log.w("WND", "SelezioneDittaSedeActivityTest > setupDitteSpinner");
        Log.w("WND", "SelezioneDittaSedeActivityTest > setupDitteSpinner > ditteList:" + ditteList.toString());
        ditteAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, ditteList);
        ditteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDitte.setAdapter(ditteAdapter);
        Log.w("WND", "SelezioneDittaSedeActivityTest > setupDitteSpinner");
        spinnerDitte.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes ditteList directly because the adapter is backed by that
                // same list.
                Ditta selectedDitta = ditteList.get(position);
                Log.w("WND", "SelezioneDittaSedeActivityTest > setupDitteSpinner > Ditta selezionata: " + selectedDitta);
                updateSediSpinner(selectedDitta.getN_ID_DITTA());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Seleziona automaticamente la prima ditta
        if (!ditteList.isEmpty()) {
            // The sites for the first company are loaded right away instead of waiting for the
            // listener.
            spinnerDitte.setSelection(0); // Seleziona la prima ditta
            Ditta selectedDitta = ditteList.get(0);
            Log.w("WND", "SelezioneDittaSedeActivityTest > setupDitteSpinner > Ditta selezionata: " + selectedDitta);
            updateSediSpinner(selectedDitta.getN_ID_DITTA());
        } else {
            Log.w("WND", "SelezioneDittaSedeActivityTest > setupDitteSpinner > ditteList è vuoto");
        }
    }

    /**
     * Copies into sediFiltrate the sites of sediList whose company ID equals idDitta, rebinds the
     * site spinner and requests terminals for its first site. Example: sites (ditta 1, sede 10),
     * (ditta 2, sede 20), (ditta 1, sede 11) with idDitta 1 give sediFiltrate [10, 11] and a
     * GetTerminali call for sede 10.
     */
    private void updateSediSpinner(int idDitta) {
        Log.w("WND", "SelezioneDittaSedeActivityTest > updateSediSpinner > idDitta: " + idDitta);
        // Filtra le sedi per la ditta selezionata
        sediFiltrate.clear();
        for (Sede sede : sediList) {
            if (sede.getN_ID_DITTA() == idDitta) {
                sediFiltrate.add(sede);
            }
        }
        sediAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, sediFiltrate);
        sediAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSedi.setAdapter(sediAdapter);
        spinnerSedi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                // Recupera i terminali per la sede selezionata
                if (connetti.getRemoteUrl()) {
                    // The index i points into sediFiltrate, which is the list backing this
                    // adapter.
                    connetti.SetDittaSede(String.valueOf(idDitta), String.valueOf(sediFiltrate.get(i).getN_ID_SEDE()));
                    connetti.setTipo("GetTerminali");
                    connetti.chiamata();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Recupera i terminali per la prima sede
        if (idDitta > 0) {
            if (connetti.getRemoteUrl() && !sediFiltrate.isEmpty()) {
                connetti.SetDittaSede(String.valueOf(idDitta), String.valueOf(sediFiltrate.get(0).getN_ID_SEDE()));
                connetti.setTipo("GetTerminali");
                connetti.chiamata();
            }
        } else {
            Log.w("WND", "SelezioneDittaSedeActivityTest > updateSediSpinner > idDitta è vuoto");
        }
    }

    /**
     * Receives the result of every remote call, with tipo naming the finished call. The work is
     * moved to the UI thread because it touches spinners and the overlay.
     */
    private final ConnettiCallback callback = new ConnettiCallback() {
        @Override
        public void onSuccess(String tipo, JSONArray dati) {
            Log.w("WND", "SelezioneDittaSedeActivityTest > ConnettiCallback > " + tipo);
            runOnUiThread(() -> {
                    // Each step sets the next tipo on the shared connetti and calls chiamata, so
                    // the order is Bearer, GetConfiguration, GetUser, GetControlliIniziali,
                    // GetControlliQualita.
                    switch (tipo) {
                        case "Bearer":
                            connetti.setTipo("GetConfiguration");
                            connetti.chiamata();
                            break;

                        case "GetConfiguration":
                            connetti.setTipo("GetUser");
                            connetti.chiamata();
                            break;

                        case "GetUser":
                            connetti.setTipo("GetControlliIniziali");
                            connetti.chiamata();
                            break;

                        case "GetControlliIniziali":
                            connetti.setTipo("GetControlliQualita");
                            connetti.chiamata();
                            break;

                        case "GetControlliQualita":
                            // Popola ditte e sedi
                            ditteList.clear();
                            sediList.clear();
                            try {
                                // Parsifica il JSON e popola ditteList e sediList
                                JSONArray lstDitte = connetti.getLstDitte();
                                for (int i = 0; i < lstDitte.length(); i++) {
                                    JSONObject d = lstDitte.getJSONObject(i);
                                    // Each entry needs N_ID_DITTA and RagSoc. A missing key
                                    // throws, parsing stops at that entry, and setupDitteSpinner
                                    // is not reached.
                                    ditteList.add(new Ditta(d.getInt("N_ID_DITTA"), d.getString("RagSoc")));
                                }

                                JSONArray lstSedi = connetti.getLstSedi();
                                for (int i = 0; i < lstSedi.length(); i++) {
                                    JSONObject s = lstSedi.getJSONObject(i);
                                    sediList.add(new Sede(s.getInt("N_ID_DITTA"), s.getInt("N_ID_SEDE"), s.getString("RagSoc")));
                                }

                                // Verificare se c'è almeno una ditta per popolare lo spinner
                                if (!ditteList.isEmpty()) {
                                    setupDitteSpinner();
                                } else {
                                    Log.w("WND", "SelezioneDittaSedeActivityTest > GetControlliQualita > ditteList non è valorizzato");
                                    loaderOverlay.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;

                        case "GetTerminali":
                            // Terminals come from dati, and each entry needs Codice and
                            // Descrizione.
                            terminaliList.clear();
                            try {
                                Log.d("WND", "TERMINALI: " + String.valueOf(dati.length()));
                                for (int i = 0; i < dati.length(); i++) {
                                    JSONObject t = dati.getJSONObject(i);
                                    terminaliList.add(new Terminale(t.getString("Codice"), t.getString("Descrizione")));
                                }
                                showTerminaliSpinner();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
// chiamare la funzione GetFunzioni
                            connetti.setTipo("GetFunzioni");
                            connetti.chiamata();
                            break;

                        case "GetFunzioni":
                            try {
                                Log.d("WND", "GetFunzioni: " + String.valueOf(dati.length()));
                                // Each row overwrites FiltroChiusure, so the last row wins: rows
                                // with ClasseArticoliPeso "A" then "B" leave "B" stored.
                                for (int i = 0; i < dati.length(); i++) {
                                    JSONObject d = dati.getJSONObject(i);
                                    SharedPreferences prefs = getSharedPreferences(settings.PrefsContainer, Context.MODE_PRIVATE);
                                    prefs.edit().putString("FiltroChiusure", d.getString("ClasseArticoliPeso")).apply();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;

                        default:
                            break;
                    }

            });
        }

        @Override
        public void onFailure(String tipo, String error) {
            runOnUiThread(() -> {
                new AlertDialog.Builder(SelezioneDittaSedeActivityTest.this).setTitle("Errore di connessione").setMessage("Errore: " + error + "\nVuoi riprovare o passare alla versione offline?").setPositiveButton("Riprova", (dialog, which) -> {
                    Intent intent = new Intent(SelezioneDittaSedeActivityTest.this, SelezioneDittaSedeActivityTest.class);
                    // All extras of the current intent, including Logout, are copied into the
                    // restart intent.
                    intent.putExtras(getIntent());
                    finish(); // Chiudi l'activity corrente
                    startActivity(intent); // Riavvia l'activity
                }).setNegativeButton("Offline", (dialog, which) -> {
                }).setCancelable(false).show();
            });
        }
    };

    /**
     * With an empty list the previous adapter stays in place, but the overlay is hidden in both
     * cases.
     */
    private void showTerminaliSpinner() {
        if (!terminaliList.isEmpty()) {
            terminaliAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, terminaliList);
            terminaliAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerTerminali.setAdapter(terminaliAdapter);
            spinnerTerminali.setVisibility(View.VISIBLE);
        } else {
            Log.w("WND", "SelezioneDittaSedeActivityTest > showTerminaliSpinner > terminaliList è vuoto");
        }
        loaderOverlay.setVisibility(View.GONE);
    }
}
