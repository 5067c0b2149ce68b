/*
 * Fetches one JSON record from a REST service with an HTTP GET carrying a bearer token. get and
 * getComponente both go through getRecord, which builds the path, sends the request and reduces
 * the reply to one JSONObject or null. Null means no record: status 404 or 204, a blank body, a
 * JSON null or an empty array. An array reply yields only its first element. Any other status, or
 * JSON that is neither object nor array, raises an Exception naming the resource.
 */
package com.selvito.quantotab;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class DatiSaldoApi {
    /**
     * Only static methods, so no instances.
     */
    private DatiSaldoApi() {}

    /**
     * Passes a null query, so the URL gets no query string.
     */
    static JSONObject get(String remoteUrl, String token, String risorsa, String[] segmenti,
                          String... segmentiFinali) throws Exception {
        return getRecord(remoteUrl, token, risorsa, segmenti, null, segmentiFinali);
    }

    static JSONObject getComponente(String remoteUrl, String token,
                                    String[] key, String tipo, String componente, String lotto)
            throws Exception {
        // A null componente becomes an empty string, so the codiceComponente parameter is still
        // sent, with an empty value.
        String codice = componente == null ? "" : componente;
        return getRecord(remoteUrl, token, "ComponentiChiusure", key, codice,
                tipo, lotto);
    }

    private static JSONObject getRecord(String remoteUrl, String token, String risorsa,
                                        String[] segmenti, String query, String... segmentiFinali)
            throws Exception {
        // Builds remoteUrl/api/v1.0/risorsa/segmenti/segmentiFinali. For example, key {"A","B"},
        // tipo "T" and lotto "L" give .../ComponentiChiusure/A/B/T/L?codiceComponente=X/1.
        Uri.Builder builder = Uri.parse(remoteUrl).buildUpon()
                .appendPath("api")
                .appendPath("v1.0")
                .appendPath(risorsa);

        // Null segments are replaced by empty strings, so a null never reaches appendPath.
        for (String segmento : segmenti) {
            builder.appendPath(segmento == null ? "" : segmento);
        }
        for (String segmento : segmentiFinali) {
            builder.appendPath(segmento == null ? "" : segmento);
        }
        // Uri.encode escapes everything except "/" here, and encodedQuery keeps the result as it
        // is.
        if (query != null) builder.encodedQuery("codiceComponente=" + Uri.encode(query, "/"));

        Log.w("WND", "uri: " + builder.toString());

        HttpURLConnection connection =
                (HttpURLConnection) new URL(builder.build().toString()).openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Accept", "application/json");
            // Connecting and reading each have 15 seconds; a timeout throws out of this method.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);

            int code = connection.getResponseCode();
            // The status is checked before the body is read, so a 404 or 204 returns without
            // touching the stream.
            if (code == 404 || code == 204) return null;
            if (code != 200) {
                throw new Exception(risorsa + ": errore HTTP " + code);
            }

            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8))) {
                // Lines are joined without separators, so line breaks in the reply are dropped.
                for (String line; (line = reader.readLine()) != null; ) body.append(line);
            }
            if (body.toString().trim().isEmpty()) return null;

            // nextValue reads only the first JSON value in the body.
            Object json = new JSONTokener(body.toString()).nextValue();
            if (json == JSONObject.NULL) return null;
            if (json instanceof JSONObject) return (JSONObject) json;
            if (json instanceof JSONArray) {
                JSONArray rows = (JSONArray) json;
                return rows.length() == 0 ? null : rows.getJSONObject(0);
            }
            throw new Exception(risorsa + ": risposta JSON non valida");
        } finally {
            // Runs on every path, including the early null returns and thrown exceptions.
            connection.disconnect();
        }
    }
}
