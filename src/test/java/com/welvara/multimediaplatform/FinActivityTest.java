/*
 * Exercises FinActivity's error dialog. When a screen was running, the positive button finishes
 * with result 12, sets errorMessage to "EXIT" and marks the app to close. While the app was still
 * starting, the negative button restarts MainActivity with WORK_NOT_CONNECTED set. The second test
 * lets Menu_Activity reach its connection timeout, returns the error screen's result to the menu,
 * and checks that the menu starts nothing more. CoreState.reset runs before each test and between
 * the two cases, because the outcome depends on GblPref statics.
 */
package com.welvara.multimediaplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.welvara.multimediaplatform.Functions.CTimers;
import com.welvara.multimediaplatform.v2.guzzi.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The error screen offers close (from a running screen) and going on offline. */
@RunWith(RobolectricTestRunner.class)
public class FinActivityTest {

    @Before
    public void fresh() {
        CoreState.reset();
    }

    private FinActivity lostLink() {
        // TIPO 1 with an ERR text, the same type BlueDashMethodTest expects after a dropped link.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FinActivity.class).putExtra("TIPO", 1).putExtra("ERR", "lost");
        return Robolectric.buildActivity(FinActivity.class, i).setup().get();
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling the main looper lets work posted by the click run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void errorScreenClosesOrGoesOnOffline() {
        GblPref.ACTIVITY_CALLER = 1; // the dashboard was running
        FinActivity fin = lostLink();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(fin.isFinishing());
        // The test below hands this same code back to the menu.
        assertEquals(12, shadowOf(fin).getResultCode());
        assertEquals("EXIT", GblPref.errorMessage);
        assertTrue(GblPref.close);

        // The first press left close and errorMessage set, so state is reset before the second
        // case.
        CoreState.reset();
        GblPref.ACTIVITY_CALLER = 0; // still starting
        fin = lostLink();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(MainActivity.class.getName(), shadowOf(fin).getNextStartedActivity().getComponent().getClassName());
        // The flag marks the offline run that MainActivity is restarted in.
        assertTrue(GblPref.WORK_NOT_CONNECTED);
    }

    @Test
    public void closingTheMenusTimeoutErrorClosesTheMenu() throws InterruptedException {
        // GblPref gets a context and reads the preferences before the menu is built.
        new GblPref(RuntimeEnvironment.getApplication());
        GblPref.ReadPreferences();
        GblPref.Tmr = new CTimers(RuntimeEnvironment.getApplication());
        GblPref.CONNECTEDMODE = true;
        GblPref.ERRKO = false;
        GblPref.WORK_NOT_CONNECTED = false;
        GblPref.countext = 501; // the connection timed out
        Menu_Activity menu = Robolectric.buildActivity(Menu_Activity.class).setup().get();
        Intent error = null;
        // Up to 100 waits of 50 ms, about 5 seconds, for the menu to start the error screen by
        // itself.
        for (int i = 0; i < 100 && error == null; i++) {
            Thread.sleep(50);
            error = shadowOf(menu).getNextStartedActivity();
        }

        FinActivity fin = Robolectric.buildActivity(FinActivity.class, error).setup().get();
        press(DialogInterface.BUTTON_POSITIVE);
        // The fin screen's result reaches the menu as the answer to its request; the menu must
        // then start nothing.
        shadowOf(menu).receiveResult(error, shadowOf(fin).getResultCode(), null);
        assertNull(shadowOf(menu).getNextStartedActivity());
    }
}
