/*
 * Lists the orders of the terminal chosen earlier and opens one order's product screen on a tap.
 * Loading reads ditta, sede and terminal from shared preferences. It then runs ConnettiTest calls
 * in a fixed order: Bearer, GetConfiguration, GetUser, GetTestaOrdini. Each call is started from
 * the callback of the one before, on the single connetti object that carries the settings between
 * steps. Only the last step fills listaOrdini, which the inner adapter reads directly, and hides
 * the loader; any failing step shows a dialog offering a retry.
 */
package com.selvito.quantotab;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdiniActivityTest extends AppCompatActivity {

    /**
     * Gives the preferences file name, the base URL for the calls and nothing else here.
     */
    private Settings settings = new Settings();
    /**
     * Reused for every step: setTipo just before each chiamata chooses which call runs.
     */
    ConnettiTest connetti = new ConnettiTest();
    private FrameLayout loaderOverlay;
    private RecyclerView rvElencoOrdini;
    private OrdiniAdapter adapter;
    /**
     * Shared with the inner adapter. It is only cleared and refilled, never reassigned, so the
     * adapter always sees the current contents.
     */
    private List<TestataCaricoProduzione> listaOrdini = new ArrayList<>();
    /**
     * Set by caricaOrdini from preferences and used again in the GetUser step.
     */
    private int idDitta;
    private int idSede;
    private String codiceTerminale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ordini);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        loaderOverlay = findViewById(R.id.loaderOverlay);
        rvElencoOrdini = findViewById(R.id.rvElencoOrdini);
        rvElencoOrdini.setLayoutManager(new LinearLayoutManager(this));
        adapter = new OrdiniAdapter();
        rvElencoOrdini.setAdapter(adapter);

        // Context and callback are set before the first chiamata, so every step's result reaches
        // callback.
        connetti.setContext(this);
        connetti.setCallback(callback);
        caricaOrdini();
    }

    // Callers come back with CLEAR_TOP | SINGLE_TOP: the list is reloaded to show the progress.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the new intent from now on.
        setIntent(intent);
        caricaOrdini();
    }

    private void caricaOrdini() {
        SharedPreferences prefs = getSharedPreferences(settings.PrefsContainer, MODE_PRIVATE);
        // 0 and null mark missing values, so a stored id of 0 also counts as missing.
        idDitta = prefs.getInt("id_ditta", 0);
        idSede = prefs.getInt("id_sede", 0);
        codiceTerminale = prefs.getString("codice_terminale", null);

        // Verifica che tutti i dati siano presenti
        if (idDitta == 0 || idSede == 0 || codiceTerminale == null) {
            Toast.makeText(this, "Dati terminale mancanti", Toast.LENGTH_LONG).show();
            // return stops the chain from starting on an activity that is finishing.
            finish();
            return;
        }
        // For example ditta "Alfa", sede "Nord" and terminal "T1" give "QuantoTab > Alfa / Nord /
        // T1", and a missing name leaves its slot empty.
        getSupportActionBar().setTitle("QuantoTab > " + prefs.getString("rag_soc_ditta", "") + " / " + prefs.getString("rag_soc_sede", "") + " / " + prefs.getString("descrizione_terminale", ""));
        // Hidden only after GetTestaOrdini is handled. A failing step leaves it shown behind the
        // dialog.
        loaderOverlay.setVisibility(View.VISIBLE);

        // The chain starts with the Bearer request; the callback drives each following step.
        connetti.SetLoginVals(connetti.getStringFromPreferences(this, "User"), connetti.getStringFromPreferences(this, "Cliente"), connetti.getStringFromPreferences(this, "Pass"));
        // The login values set just before come from the User, Cliente and Pass preferences, and
        // standardUrl is the base of every step.
        connetti.SetUrl(settings.standardUrl);
        connetti.setTipo("Bearer");
        connetti.chiamata();
    }

    private final ConnettiCallback callback = new ConnettiCallback() {
        @Override
        public void onSuccess(String tipo, JSONArray dati) {
            Log.w("WND", "OrdiniActivityTest > ConnettiCallback > " + tipo);
            // Each step's handling runs on the UI thread, so adapter updates and the next chiamata
            // always start from there. A tipo not listed below is ignored.
            runOnUiThread(() -> {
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
                        // Ditta and sede are passed as text, set together with the terminal just
                        // before GetTestaOrdini.
                        connetti.SetDittaSede(String.valueOf(idDitta), String.valueOf(idSede));
                        connetti.SetTerminale(codiceTerminale);
                        connetti.setTipo("GetTestaOrdini");
                        connetti.chiamata();
                        break;
                    case "GetTestaOrdini":
                        // Cleared first, so a reload through onNewIntent replaces the rows instead
                        // of appending to them.
                        listaOrdini.clear();
                        try {
                            for (int i = 0; i < dati.length(); i++) {
                                JSONObject obj = dati.getJSONObject(i);
                                TestataCaricoProduzione ordine = new TestataCaricoProduzione();
                                // optString and optInt give "" or 0 for missing keys, so a partial
                                // order still becomes a row. Only an element that is not an object
                                // throws, which stops the loop but keeps the rows read so far.
                                ordine.BARCOD = obj.optString("BARCOD");
                                ordine.RagSocCli = obj.optString("RagSocCli");
                                ordine.D_DATA_DOCP = obj.optString("D_DATA_DOCP");
                                ordine.C_ID_CMSA = obj.optString("C_ID_CMSA");
                                ordine.N_NUM_DOCP = obj.optInt("N_NUM_DOCP");
                                ordine.N_ID_NOMI = obj.optInt("N_ID_NOMI");
                                ordine.C_CONTAINER_ID = obj.optString("C_CONTAINER_ID");
                                listaOrdini.add(ordine);
                            }
                        } catch (JSONException e) {
                            Toast.makeText(OrdiniActivityTest.this, "Errore nel parsing dati", Toast.LENGTH_LONG).show();
                        }
                        // Runs after a parse error too, showing whatever rows were read.
                        adapter.notifyDataSetChanged();
                        loaderOverlay.setVisibility(View.GONE);
                        break;
                }
            });
        }

        @Override
        public void onFailure(String tipo, String error) {
            // Not cancelable, so the user must pick one of the two buttons.
            runOnUiThread(() -> new AlertDialog.Builder(OrdiniActivityTest.this)
                    .setTitle("Errore di connessione")
                    .setMessage("Errore: " + error + "\nVuoi riprovare o passare alla versione offline?")
                    .setPositiveButton("Riprova", (dialog, which) -> {
                        // Starts a new instance with a bare intent and finishes this one, so
                        // onCreate runs the whole chain again.
                        Intent intent = new Intent(OrdiniActivityTest.this, OrdiniActivityTest.class);
                        finish();
                        startActivity(intent);
                    })
                    .setNegativeButton("Offline", (dialog, which) -> {
                    })
                    .setCancelable(false)
                    .show());
        }
    };

    // Apre i prodotti dell'ordine
    private void apriOrdine(TestataCaricoProduzione ordine) {
        // These extra keys are what the product screen reads. AppTest.apriOrdine relies on a row
        // tap sending them unchanged.
        Intent intent = new Intent(this, DettaglioOrdineActivityTest.class);
        intent.putExtra("barcode", ordine.BARCOD);
        intent.putExtra("ncommessa", ordine.C_ID_CMSA);
        intent.putExtra("nordine", ordine.N_NUM_DOCP);
        intent.putExtra("cliente", ordine.RagSocCli);
        intent.putExtra("codcliente", ordine.N_ID_NOMI);
        intent.putExtra("cntcmsa", ordine.C_CONTAINER_ID);
        startActivity(intent);
    }

    private class OrdiniAdapter extends RecyclerView.Adapter<OrdiniAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ordine, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            TestataCaricoProduzione ordine = listaOrdini.get(position);
            holder.textNomeOrdine.setText(ordine.getNomeOrdine());
            holder.textDataDoc.setText(ConnettiTest.Formatta(ordine.D_DATA_DOCP, "Data"));
            // Captures this row's order object. Rebinding a recycled row replaces the listener
            // with the new order.
            holder.itemView.setOnClickListener(v -> apriOrdine(ordine));
        }

        @Override
        public int getItemCount() {
            return listaOrdini.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView textNomeOrdine, textDataDoc;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                textNomeOrdine = itemView.findViewById(R.id.textNomeOrdine);
                textDataDoc = itemView.findViewById(R.id.textDataDoc);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_dettaglio, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.dittasede) {
            Intent intent = new Intent(this, SelezioneDittaSedeActivityTest.class);
            // CLEAR_TOP removes the screens above an existing selection screen in the task instead
            // of stacking another one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        }
        if (item.getItemId() == R.id.commesse) {
            // Reopening this screen in either way runs caricaOrdini again, so the list is
            // reloaded.
            Intent intent = new Intent(this, OrdiniActivityTest.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        }
        if (item.getItemId() == R.id.logout) {
            Intent intent = new Intent(this, SelezioneDittaSedeActivityTest.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // The Logout flag tells the selection screen to end the session.
            intent.putExtra("Logout", true);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
