/*
 * Reports a request's JSON array result or its error text, tagged by type.
 */
package com.selvito.quantotab;

import org.json.JSONArray;

public interface ConnettiCallback {
    void onSuccess(String tipo, JSONArray dati);
    void onFailure(String tipo, String errore);
}
