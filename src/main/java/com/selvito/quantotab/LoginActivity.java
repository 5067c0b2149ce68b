/*
 * Shows a login form, requires all three fields, and hands the credentials to ConnettiTest. It
 * then waits on a LoginCallback. On success, on the UI thread, it stores credentials and the
 * Bearer value in SharedPreferences. After two seconds it opens SelezioneDittaSedeActivityTest
 * with extra Loggato=true and finishes. On failure it only shows a toast with the error.
 */
package com.selvito.quantotab;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class LoginActivity extends AppCompatActivity {
    private EditText usernameEditText, companyCodeEditText, passwordEditText;
    private Button loginButton;
    /**
     * Created with the activity and given its context in onCreate; saveLoginState later reads its
     * Username, Password, Cliente and Bearer fields.
     */
    ConnettiTest connetti = new ConnettiTest();
    Settings settings = new Settings();



    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // Runs before the button is wired, so the context is set before any login attempt.
        connetti.setContext(LoginActivity.this);
        Log.d("WND","Context "+LoginActivity.this);

        usernameEditText = findViewById(R.id.editTexUsername);
        companyCodeEditText = findViewById(R.id.editTexCompanyCode);
        passwordEditText = findViewById(R.id.editTexPassword);
        loginButton = findViewById(R.id.buttonLogin);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLoginClick();
            }
        });

    }

    private void handleLoginClick() {
        String username = usernameEditText.getText().toString().trim();
        String companyCode = companyCodeEditText.getText().toString().trim();
        // The password is trimmed too, so leading or trailing spaces are dropped before sending.
        String password = passwordEditText.getText().toString().trim();

        if (username.isEmpty() || password.isEmpty() || companyCode.isEmpty()) {
            Toast.makeText(this, "Compila tutti i campi", Toast.LENGTH_LONG).show();
            return;
        }

        // Se tutti i campi sono validi, procedi con il login
        EffettuaLogin(username, password, companyCode);
    }



        private void EffettuaLogin(String username, String password, String cliente) {

            // SetLoginVals takes username, cliente, password, which is a different order from this
            // method's own parameters. Keep the order when editing either call.
            connetti.SetLoginVals(username, cliente, password);
            connetti.SetUrl(settings.standardUrl);
            connetti.setTipo("Bearer");

            // The callback is registered before chiamata so it is in place when the result
            // arrives. Both branches use runOnUiThread because they touch views and start
            // activities.
            connetti.setLoginCallback(new LoginCallback() {
                @Override
                public void onLoginSuccess() {
                    runOnUiThread(() -> {
                        saveLoginState();
                        goToMain();
                    });
                }

                @Override
                public void onLoginFailed(String error) {
                    runOnUiThread(() ->
                            Toast.makeText(
                                    LoginActivity.this,
                                    "Login fallito: " + error,
                                    Toast.LENGTH_LONG
                            ).show()
                    );
                }
            });

            connetti.chiamata();
        }

    private void saveLoginState() {
        SharedPreferences prefs =
                getSharedPreferences(settings.PrefsContainer, MODE_PRIVATE);

        // Values come from connetti's fields, not from the edit texts. Each put is applied
        // separately.
        prefs.edit().putString("User", connetti.Username).apply();
        prefs.edit().putString("Pass", connetti.Password).apply();
        prefs.edit().putString("Cliente", connetti.Cliente).apply();
        prefs.edit().putString("Bearer", connetti.Bearer).apply();

        // Installazione is written true only when absent; an existing value, even false, is left
        // unchanged.
        if (!prefs.contains("Installazione")) {
            prefs.edit().putBoolean("Installazione", true).apply();
        }
    }

    private void goToMain() {
        // The delay is 2000 ms on the main looper. finish() removes the login screen from the back
        // stack, so Back does not return to it.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Intent i = new Intent(LoginActivity.this,
                    SelezioneDittaSedeActivityTest.class);
            i.putExtra("Loggato", true);
            startActivity(i);
            finish();
        }, 2000);
    }
}
