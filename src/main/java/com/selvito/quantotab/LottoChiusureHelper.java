/*
 * Builds a map from each parent row id to its first non-blank lot code. Only JSON rows whose class
 * field equals the given filter are considered.
 */
package com.selvito.quantotab;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class LottoChiusureHelper {

    private LottoChiusureHelper() {
    }

    static Map<Integer, String> perProdotto(JSONArray righe, String filtroChiusure) {
        Map<Integer, String> lotti = new HashMap<>();
        // Null or empty input gives an empty map, never null.
        if (righe == null || filtroChiusure == null || filtroChiusure.isEmpty()) {
            return lotti;
        }

        for (int i = 0; i < righe.length(); i++) {
            JSONObject riga = righe.optJSONObject(i);
            if (riga == null) {
                continue;
            }

            int prodotto = riga.optInt("N_ID_R_DOCP_SUP", 0);
            // Rows with a missing or non-positive N_ID_R_DOCP_SUP are skipped.
            if (prodotto <= 0
                    || !filtroChiusure.equals(riga.optString("C_ID_V_CLSS_ART_A", ""))) {
                continue;
            }

            // The isNull check turns a JSON null into "" rather than the string "null".
            String lotto = riga.isNull("C_ID_LTT") ? "" : riga.optString("C_ID_LTT", "");
            // The first match wins: rows for id 7 with lots "", "L1", "L2" give 7 mapped to "L1".
            // The stored lot is not trimmed.
            if (!lotto.trim().isEmpty() && !lotti.containsKey(prodotto)) {
                lotti.put(prodotto, lotto);
            }
        }
        return lotti;
    }
}
