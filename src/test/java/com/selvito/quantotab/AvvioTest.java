/*
 * Checks the app's start: the splash opens login or the ditta/sede selection depending on whether
 * a login is saved, and the login form refuses to send with a field left empty.
 */
package com.selvito.quantotab;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AvvioTest extends AppTest {

    @Test
    public void splashSenzaLoginApreLogin() {
        SplashActivity splash = avvia(SplashActivity.class, new Intent());
        // 1.5 s of looper time lets the splash's delayed start run.
        avanza(1500);
        assertEquals(LoginActivity.class.getName(), prossimaActivity(splash).getComponent().getClassName());
    }

    @Test
    public void splashConLoginSalvatoApreDittaSede() {
        salvaLogin("mrossi", "ACME", "segreta");
        SplashActivity splash = avvia(SplashActivity.class, new Intent());
        avanza(1500);
        assertEquals(SelezioneDittaSedeActivityTest.class.getName(), prossimaActivity(splash).getComponent().getClassName());
    }

    @Test
    public void loginConCampoVuotoNonInvia() {
        LoginActivity login = avvia(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.editTexUsername)).setText("mrossi");
        ((EditText) login.findViewById(R.id.editTexPassword)).setText("segreta");
        ((Button) login.findViewById(R.id.buttonLogin)).performClick();
        // Cliente was never filled in, so validation must stop the login: the toast shows and no
        // Bearer is stored.
        avanza(3000);
        assertEquals("Compila tutti i campi", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs().getString("Bearer", ""));
    }
}
