/*
 * Shows the splash layout for 1.5 seconds and then opens the company/site selection screen when
 * the stored Bearer, User and Pass are all non-empty, or the login screen otherwise.
 */
package com.selvito.quantotab;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Mostra il logo per 1.5 secondi
        int SPLASH_DELAY = 1500;
        // The task is posted to the main looper, so it runs on the UI thread, where starting an
        // activity is allowed.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Recupera le preferenze per verificare se l'utente ha già effettuato l'accesso
                Settings settings = new Settings();
                SharedPreferences prefs = getSharedPreferences(settings.PrefsContainer, MODE_PRIVATE);

                boolean loggedIn = false;
                // All three values must be non-empty; if any one is missing the user is sent to
                // login.
                if (!prefs.getString("Bearer", "").isEmpty() && !prefs.getString("User", "").isEmpty() && !prefs.getString("Pass", "").isEmpty()) {
                    loggedIn = true;
                }

                Log.d("WND", "loggedIn: " + loggedIn);
                // Se l'utente è già loggato, vai direttamente alla schermata principale,
                // altrimenti vai alla schermata di login
                Class<?> nextActivity;
                if (loggedIn) {
                    nextActivity = SelezioneDittaSedeActivityTest.class;
                } else {
                    nextActivity = LoginActivity.class;
                }

                // Avvia la nuova Activity
                Intent intent = new Intent(SplashActivity.this, nextActivity);
                startActivity(intent);
                // Finishing means Back from the next screen does not return to the splash.
                finish(); // Chiude la SplashActivity
            }
        }, SPLASH_DELAY);
    }
}
