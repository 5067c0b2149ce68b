/*
 * Lists operators as checkboxes whose checked state lives on each ControlloOperatori item, with a
 * name filter over a separate visible list. Binding copies the item's state into the checkbox and
 * wires both the box and the whole row to write back to that same item. Selections made while
 * filtered therefore show up in getItems.
 */
package com.selvito.quantotab;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows listaFiltrata, which is a copy of the list passed in. Later changes to that list appear
 * only after filter runs. getItems returns the full list, filtered-out rows included.
 */
public class CheckboxAdapterOp extends RecyclerView.Adapter<CheckboxAdapterOp.ViewHolder> {
    private final List<ControlloOperatori> items;
    private final List<ControlloOperatori> listaFiltrata;

    public CheckboxAdapterOp(List<ControlloOperatori> items) {
        this.items = items;
        this.listaFiltrata = new ArrayList<>(items);  // copia iniziale
        // Stable ids need each item's getId to be unique.
        setHasStableIds(true);
    }
    @Override
    public long getItemId(int position) {
        // Ids come from the visible list's items, so a row keeps its id when filtering moves it to
        // another position.
        return listaFiltrata.get(position).getId();
    }
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_checkbox, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ControlloOperatori item = listaFiltrata.get(position);

        // Testo della checkbox
        holder.checkBox.setText(item.getNomeOperatore());

        // Gestione checkbox
        holder.checkBox.setOnCheckedChangeListener(null); // prima di setChecked
        // A recycled holder still carries the previous item's listener. Without the null listener
        // set just above, setChecked would write this state onto that other item.
        holder.checkBox.setChecked(item.isSelected());
        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) ->
                item.setSelected(isChecked));
        // GESTIONE CLICK INTERO ELEMENTO
        holder.itemView.setOnClickListener(v -> {
            // Alterna stato
            boolean nuovoStato = !item.isSelected();
            // The item is updated first, then the box is synced with its listener detached, so the
            // state is written only once. For example, a selected item becomes unselected and its
            // box unticks.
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
    public List<ControlloOperatori> getItems() {
        return items;
    }
    /**
     * Matches only on the operator name, case-insensitively. A null or empty query restores every
     * item.
     */
    public void filter(String query) {
        // Rebuilt from the full list each time, so queries do not narrow each other: "ro" followed
        // by "ma" matches "ma" against all items.
        listaFiltrata.clear();

        if (TextUtils.isEmpty(query)) {
            listaFiltrata.addAll(items);
        } else {
            // Only the query is trimmed, after lowering. A blank query such as "  " passes
            // isEmpty, becomes "", and every name contains "", so all items show.
            String q = query.toLowerCase(Locale.ROOT).trim();
            for (ControlloOperatori item : items) {
                if (item.getNomeOperatore().toLowerCase(Locale.ROOT).contains(q)) {
                    listaFiltrata.add(item);
                }
            }
        }
        // Rows may appear or disappear anywhere, so the whole list is signalled.
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;

        public ViewHolder(View view) {
            super(view);
            checkBox = view.findViewById(R.id.checkbox_controllo);
        }
    }
}
