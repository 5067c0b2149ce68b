package com.selvito.quantotab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import erpstub.ErpStub;

/** Base of the app's tests: a fresh ERP stand-in (reached through the proxy setting of the argLine) and helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Context context;

    @Before
    public void avviaStub() {
        ErpStub.start(Integer.getInteger("erpstub.port", 47811));
        ErpStub.reset();
        context = RuntimeEnvironment.getApplication();
    }

    protected SharedPreferences prefs() {
        return context.getSharedPreferences(new Settings().PrefsContainer, Context.MODE_PRIVATE);
    }

    /** Lets the network answer and the main looper run until the condition holds (10 s at most). */
    protected void attendi(BooleanSupplier condizione) {
        long fine = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condizione.getAsBoolean() || System.currentTimeMillis() > fine) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void avanza(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected Intent prossimaActivity(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected <T extends Activity> T avvia(Class<T> classe, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(classe, intent);
        return controller.setup().get();
    }

    protected void salvaLogin(String user, String cliente, String pass) {
        prefs().edit().putString("User", user).putString("Cliente", cliente).putString("Pass", pass)
                .putString("Bearer", "x").apply();
    }
}
