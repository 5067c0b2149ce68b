/*
 * Shows ControlloIniziale rows, each a checkbox with a wrapped label and a text field, and writes
 * the user's edits straight back into the item objects. The constructor keeps the caller's list as
 * the full set and a separate copy as the shown list. filter rebuilds the shown list from the full
 * set and redraws everything. Positions and stable ids always refer to the shown list, while
 * getItems returns the full set, including rows hidden by a filter.
 */
package com.selvito.quantotab;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CheckboxAdapter extends RecyclerView.Adapter<CheckboxAdapter.ViewHolder> {
    /**
     * The caller's own list, not a copy, so items the caller adds or removes are picked up by the
     * next filter call.
     */
    private final List<ControlloIniziale> items;
    /**
     * Holds the same objects as items, so edits made through the views also update the entries in
     * items.
     */
    private final List<ControlloIniziale> listaFiltrata;

    public CheckboxAdapter(List<ControlloIniziale> items) {
        this.items = items;
        this.listaFiltrata = new ArrayList<>(items);  // copia iniziale
        // Stable ids come from getId, so RecyclerView relies on each item's id being unique.
        setHasStableIds(true);
    }
    @Override
    public long getItemId(int position) {
        return listaFiltrata.get(position).getId();
    }
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_controllo_valore, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ControlloIniziale item = listaFiltrata.get(position);

        String label = item.getIdFase() + " - " + item.getDescrizione();
        if (item.isVincolante()) {
            label += " - (!)";
        }
        label = wrapTextEveryNChars(label, 40); // Va a capo al primo spazio dopo 40 caratteri
        // Testo della checkbox
        holder.checkBox.setText(label);
        // Rimuovi eventuale watcher precedente
        if (holder.valoreWatcher != null) {
            // Holders are reused for other rows, so the old watcher would otherwise keep writing
            // this field's text into the item bound before.
            holder.campoValore.removeTextChangedListener(holder.valoreWatcher);
        }
        // Configura in base al tipo
        CampoControllo.configure(holder.campoValore, item.getTipoCampo());

        // Reimposta testo e aggiungi nuovo watcher
        holder.campoValore.setText(item.getValoreTesto());
        // The stored value was restored while no watcher was attached, so restoring it does not
        // write back into any item.
        holder.valoreWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change stores the whole text in the item, so the value survives scrolling
                // and refiltering.
                item.setValoreTesto(s.toString());
            }
            @Override
            public void afterTextChanged(Editable s) {}
        };
        holder.campoValore.addTextChangedListener(holder.valoreWatcher);

        // Gestione checkbox
        holder.checkBox.setOnCheckedChangeListener(null); // prima di setChecked
        // The listener is cleared first because on a recycled holder setChecked would otherwise
        // fire the previous row's listener and overwrite that item.
        holder.checkBox.setChecked(item.isSelected());
        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) ->
                item.setSelected(isChecked));
        // GESTIONE CLICK INTERO ELEMENTO
        holder.itemView.setOnClickListener(v -> {
            // Alterna stato
            boolean nuovoStato = !item.isSelected();
            // The model is changed directly, so the checkbox is set with its listener detached and
            // then reattached, which keeps box and item in step.
            item.setSelected(nuovoStato);

            // Sincronizza subito checkbox
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(nuovoStato);
            holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) ->
                    item.setSelected(isChecked));
        });
    }
    @Override
    public int getItemCount() {
        return listaFiltrata.size();
    }
    public List<ControlloIniziale> getItems() {
        // Returns the full list, not the filtered one, so selections and values of hidden rows are
        // included.
        return items;
    }
    public void filter(String query) {
        Log.d("FILTRO", "items size = " + items.size());
        Log.d("FILTRO", "query = " + query);
        Log.d("FILTRO", "prima = " + listaFiltrata.size());
        listaFiltrata.clear();

        // A null or empty query shows every item.
        if (TextUtils.isEmpty(query)) {
            Log.d("FILTRO", "Query vuota");
            Log.d("FILTRO", "items size = " + items.size());
            listaFiltrata.addAll(items);
        } else {
            // Only the description is matched, ignoring case, so "Temp" finds "Controllo
            // temperatura". A query of only spaces passes isEmpty, trims to "", and every
            // description contains "", so all rows are shown.
            String q = query.toLowerCase(Locale.ROOT).trim();
            for (ControlloIniziale item : items) {
                if (item.getDescrizione().toLowerCase(Locale.ROOT).contains(q)) {
                    Log.d("FILTRO", "trovato = " + item.getDescrizione());
                    listaFiltrata.add(item);
                }
            }
        }

        Log.d("FILTRO", "dopo = " + listaFiltrata.size());
        // The shown list can change in any way, so the whole list is redrawn.
        notifyDataSetChanged();
    }

    /**
     * Counts characters since the last break and inserts a newline right after the first space
     * reached once the count is at least n, leaving the space at the line end. With n = 40 and
     * spaces at positions 38 and 42, the break follows position 42. A label with no space after
     * its 40th character stays on one line.
     */
    private String wrapTextEveryNChars(String text, int n) {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (char c : text.toCharArray()) {
            sb.append(c);
            count++;
            if (count >= n && c == ' ') { // Interrompe su spazio dopo n caratteri
                sb.append("\n");
                count = 0;
            }
        }
        return sb.toString();
    }
    /**
     * Keeps the found views and the watcher currently on campoValore, so the next bind can remove
     * that watcher.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        EditText campoValore;
        TextWatcher valoreWatcher;

        public ViewHolder(View view) {
            super(view);
            checkBox = view.findViewById(R.id.checkBox);
            campoValore = view.findViewById(R.id.campoValore);
        }
    }
}
