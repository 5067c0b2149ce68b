/*
 * Turns a list of FaseIniziale into a JSONArray with one object per element. The keys copy the
 * field names, except that descControllo is written as VALORECAMPO.
 */
package com.selvito.quantotab;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonHelper {

    public static JSONArray toJsonArray(List<FaseIniziale> fasi) {
        JSONArray jsonArray = new JSONArray();

        // The try wraps the whole loop. An exception stops at the failing element and returns
        // whatever objects were already added. A null list throws at the loop, is caught, and
        // yields an empty array.
        try {
            for (FaseIniziale f : fasi) {
                JSONObject obj = new JSONObject();

                obj.put("N_ID_DITTA", f.getN_ID_DITTA());
                obj.put("N_ID_SEDE", f.getN_ID_SEDE());
                obj.put("N_ID_TP_DOCP", f.getN_ID_TP_DOCP());
                obj.put("N_ID_TP_DOCP_BASE", f.getN_ID_TP_DOCP_BASE());
                // org.json's put removes the key when the value is null, so null String fields are
                // left out of the object rather than written as null.
                obj.put("C_ANNO_ESERCIZIO", f.getC_ANNO_ESERCIZIO());
                obj.put("N_NUM_DOCP", f.getN_NUM_DOCP());
                obj.put("C_ID_CMSA", f.getC_ID_CMSA());
                obj.put("C_ID_TP_ARTICOLO", f.getC_ID_TP_ARTICOLO());
                obj.put("C_ID_ARTICOLO", f.getC_ID_ARTICOLO());
                obj.put("N_ID_NOMI", f.getN_ID_NOMI());
                obj.put("ORA", f.getORA());
                obj.put("OPERATORE", f.getOPERATORE());
                obj.put("ID_FASE_INIZIALE", f.getID_FASE_INIZIALE());
                obj.put("VALORE", f.isVALORE());
                obj.put("VALORECAMPO",f.getDescControllo());
                obj.put("n_ID_R_DOCP",f.getn_ID_R_DOCP());

                jsonArray.put(obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonArray;
    }
}
