/*
 * Sends each kind of production data as a POST of a JSON array to a REST resource, sharing one
 * OkHttpClient and keeping no state between calls. Every public send method only picks the
 * resource name, adding the guid where there is one, and passes the rest to invia. invia builds
 * the URL and the authorized request, then enqueues it. The outcome comes back to LoginCallback
 * through a Handler on the main looper, so callers may touch views from it.
 */
package com.selvito.quantotab;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;

/**
 * Sends the data of the product screen to {remoteUrl}/api/v{versione}/... as a JSON array. The
 * call is asynchronous and the callback runs on the main thread: onLoginSuccess on a 2xx answer,
 * onLoginFailed otherwise or on a connection error. idDitta, idSede and terminale are not part of
 * any path.
 */
public class ApiHelper {
    private static final String TAG = "WND";

    /**
     * Shared by every send, so all calls use one connection pool and dispatcher. Each 15 s limit
     * applies on its own to connecting, reading and writing, and reaching any of them ends in
     * onFailure.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            // Impongo i timeout della connessione http
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build();

    public static void sendFasiIniziali(List<FaseIniziale> fasi, String versione, int idDitta, int idSede, String terminale, String remoteUrl, String bearer, LoginCallback callback) {
        // FasiIniziali is the only resource without a guid, and the only one whose array
        // JsonHelper builds here from a list.
        invia(remoteUrl, versione, "FasiIniziali", JsonHelper.toJsonArray(fasi), bearer, callback);
    }

    public static void sendFaseMacchina(String guid, JSONArray dati, String versione, int idDitta, int idSede, String terminale, String remoteUrl, String bearer, LoginCallback callback) {
        // The guid is joined by plain concatenation, so guid "abc" with versione "2" posts to
        // {remoteUrl}/api/v2/FasiMacchina/abc.
        invia(remoteUrl, versione, "FasiMacchina/" + guid, dati, bearer, callback);
    }

    public static void sendFaseOperatore(String guid, JSONArray dati, String versione, int idDitta, int idSede, String terminale, String remoteUrl, String bearer, LoginCallback callback) {
        invia(remoteUrl, versione, "FasiOperatore/" + guid, dati, bearer, callback);
    }

    public static void sendControlliQualita(String guid, JSONArray dati, String versione, int idDitta, int idSede, String terminale, String remoteUrl, String bearer, LoginCallback callback) {
        invia(remoteUrl, versione, "ControlloQualita/" + guid, dati, bearer, callback);
    }

    public static void sendVersamento(String guid, JSONArray dati, String versione, int idDitta, int idSede, String terminale, String remoteUrl, String bearer, LoginCallback callback) {
        invia(remoteUrl, versione, "Versamento/" + guid, dati, bearer, callback);
    }

    public static void sendComponentiChiusure(String guid, JSONArray dati, String versione, int idDitta, int idSede, String terminale, String remoteUrl, String bearer, LoginCallback callback) {
        invia(remoteUrl, versione, "ComponentiChiusure/" + guid, dati, bearer, callback);
    }

    public static void sendTestateChiusure(String guid, JSONArray dati, String versione, int idDitta, int idSede, String terminale, String remoteUrl, String bearer, LoginCallback callback) {
        invia(remoteUrl, versione, "TestateChiusure/" + guid, dati, bearer, callback);
    }

    public static void sendRotoliEtichette(String guid, JSONArray dati, String versione, int idDitta, int idSede, String terminale, String remoteUrl, String bearer, LoginCallback callback) {
        invia(remoteUrl, versione, "RotoliEtichette/" + guid, dati, bearer, callback);
    }

    private static void invia(String remoteUrl, String versione, String risorsa, JSONArray dati, String bearer, LoginCallback callback) {
        // remoteUrl is used as given. If the result is not a valid http or https URL,
        // Request.Builder.url throws IllegalArgumentException on the caller's thread, and neither
        // callback method runs.
        String url = remoteUrl + "/api/v" + versione + "/" + risorsa;
        Log.w(TAG, "Request URL: " + url);
        // The token follows "Bearer " verbatim, and the media type is the one ConnettiTest.JSON
        // holds.
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + bearer)
                .post(RequestBody.create(ConnettiTest.JSON, dati.toString()))
                .build();

        // enqueue returns at once. OkHttp runs the call on its own threads and then calls exactly
        // one of the two methods below.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "ERRORE " + risorsa + ": " + e);
                // Both OkHttp callbacks run off the main thread, so the outcome is posted to the
                // main looper before callback is touched.
                new Handler(Looper.getMainLooper()).post(() ->
                        callback.onLoginFailed("Si è verificato un errore di connessione: " + e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() does blocking I/O and consumes the body, so it is read here on the
                // worker thread. The status and success flag go into locals so the posted lambda
                // needs nothing more from response.
                String risposta = response.body().string();
                // True only for codes 200 to 299. For example 204 calls onLoginSuccess, while 401
                // calls onLoginFailed with "HTTP 401 " and the body text.
                boolean ok = response.isSuccessful();
                int codice = response.code();
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (ok) {
                        callback.onLoginSuccess();
                    } else {
                        callback.onLoginFailed("HTTP " + codice + " " + risposta);
                    }
                });
            }
        });
    }
}
