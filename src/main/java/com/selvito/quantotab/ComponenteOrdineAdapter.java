/*
 * Lists RigaCaricoProduzione rows with their code fields, description and two quantities, and
 * passes the tapped row to a listener the caller supplies. The list is used as given, with no
 * copy, so after changing it the caller has to notify this adapter.
 */
package com.selvito.quantotab;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ComponenteOrdineAdapter extends RecyclerView.Adapter<ComponenteOrdineAdapter.ViewHolder> {

    private List<RigaCaricoProduzione> listaComponenti;
    private OnRigaOrdineClickListener listener;

    /**
     * Receives the row object that was tapped, not its position.
     */
    public interface OnRigaOrdineClickListener {
        void onRigaOrdineClick(RigaCaricoProduzione riga);
    }

    public ComponenteOrdineAdapter(List<RigaCaricoProduzione> listaComponenti, OnRigaOrdineClickListener listener) {
        this.listaComponenti = listaComponenti;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_componente_ordine, parent, false);
        return new ViewHolder(v);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        RigaCaricoProduzione c = listaComponenti.get(position);
        // The three code fields are joined by single spaces; a null field prints as "null".
        holder.codice.setText(c.C_ID_TP_ARTICOLO + " " + c.C_ID_ARTICOLO + " " + c.C_ID_VAR_ART);
        holder.descrizione.setText(c.DESCRI_ARTI);
        // Both quantities are printed as the fields hold them, with no formatting.
        holder.quantita.setText("Q.tà ord: " + c.N_QTA_USR_R_DOCP + " - Q.tà vers: " + c.QTA_DONE);


        // ✅ Click su tutta la riga
        holder.itemView.setOnClickListener(v -> listener.onRigaOrdineClick(c));
    }

    @Override
    public int getItemCount() {
        return listaComponenti.size();
    }

    /**
     * Holds the three text views, looked up once per inflated layout.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView codice, descrizione, quantita;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            codice = itemView.findViewById(R.id.text_codice);
            descrizione = itemView.findViewById(R.id.text_descrizione);
            quantita = itemView.findViewById(R.id.text_quantita);
        }
    }
}
