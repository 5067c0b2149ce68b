/*
 * Runs the app from its manifest launcher inside Robolectric and follows the started activities
 * one at a time with apri, printing each screen reached. Real sleeps give background network work
 * time, while idling the main looper runs what that work posts and moves the looper clock.
 */
package com.selvito.quantotab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The README's start command: runs the manifest's launcher activity in Robolectric and prints the screens it reaches.
 * With -Duser, -Dcompany and -Dpassword it logs in on the Login screen (the ERP stand-in must be running).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher class is loaded by name and asSubclass fails fast if it is not an Activity;
        // setup() takes it through create, start and resume.
        Activity screen = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup().get();
        System.out.println("Launcher: " + screen.getClass().getSimpleName());
        // 1500 ms of looper time run the messages the first screen posts with a delay before its
        // next activity is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        screen = apri(screen);
        if (screen instanceof LoginActivity && System.getProperty("user") != null) {
            ((EditText) screen.findViewById(R.id.editTexUsername)).setText(System.getProperty("user"));
            ((EditText) screen.findViewById(R.id.editTexCompanyCode)).setText(System.getProperty("company"));
            ((EditText) screen.findViewById(R.id.editTexPassword)).setText(System.getProperty("password"));
            screen.findViewById(R.id.buttonLogin).performClick();
            // Up to 100 rounds, each sleeping 50 ms of real time for the login request and idling
            // 500 ms of looper time; peekNextStartedActivity leaves the intent in place for apri
            // to take.
            for (int i = 0; i < 100 && shadowOf(screen).peekNextStartedActivity() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            }
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            screen = apri(screen);
            // screen is not reassigned inside the loop, so on that screen it runs all 100 rounds,
            // about 5 s, letting the spinners fill before they are printed.
            for (int i = 0; i < 100 && screen instanceof SelezioneDittaSedeActivityTest; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (screen instanceof SelezioneDittaSedeActivityTest) {
                for (int id : new int[]{R.id.spinnerDitte, R.id.spinnerSedi, R.id.spinnerTerminali}) {
                    Spinner spinner = screen.findViewById(id);
                    System.out.println("  " + screen.getResources().getResourceEntryName(id) + ": " + spinner.getSelectedItem());
                }
            }
        }
    }

    private Activity apri(Activity from) throws Exception {
        // getNextStartedActivity removes the intent it returns, so each started activity is opened
        // once; with none, the current screen is returned unchanged.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return from;
        }
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " - " + screen.getTitle());
        return screen;
    }
}
