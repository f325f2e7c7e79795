/*
 * Checks the exit screens. Leaving MainActivity with ignition off opens FMBActivity when
 * FINDMYBIKE is on, and TCActivity when it is off. The find-my-bike screen must store the
 * position, show it, close the menu and later finish itself. exitScreen sets both close flags,
 * calls goOut and returns the first started intent that names a component.
 */
package com.welvara.multimediaplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.welvara.multimediaplatform.v2.guzzi.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The exit screens: ignition off opens the find-my-bike screen (or TCActivity), which closes the app. */
@RunWith(RobolectricTestRunner.class)
public class ExitScreensTest {

    private static Intent exitScreen(MainActivity main) {
        GblPref.closeVBatt = true;
        GblPref.closeOk = true;
        main.goOut();
        Intent i;
        // Skips started intents without a component, such as implicit ones, until one names a
        // screen.
        do i = shadowOf(main).getNextStartedActivity(); while (i.getComponent() == null);
        return i;
    }

    @Test
    public void findMyBikeScreenKeepsThePositionAndClosesTheApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu is only created; it lets the test check that the exit finishes it too.
        Menu_Activity menu = Robolectric.buildActivity(Menu_Activity.class).create().get();
        GblPref.FINDMYBIKE = true;
        GblPref.FINDMYBIKE_LAT = 45.85;
        GblPref.FINDMYBIKE_LON = 9.39;

        Intent exit = exitScreen(main);
        assertEquals(FMBActivity.class.getName(), exit.getComponent().getClassName());
        FMBActivity fmb = Robolectric.buildActivity(FMBActivity.class, exit).setup().get();
        // The latitude lands in the default preferences as the string "45.85".
        assertEquals("45.85", PreferenceManager.getDefaultSharedPreferences(fmb).getString("FINDMYBIKE_LAT", ""));
        assertTrue(((TextView) fmb.findViewById(R.id.v1_fmb_text)).getText().toString().endsWith("45.85, 9.39"));
        assertTrue(menu.isFinishing());
        assertTrue(GblPref.close);
        // Two seconds of looper time let FMBActivity finish itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(fmb.isFinishing());

        // With FINDMYBIKE off, the same exit opens TCActivity instead.
        GblPref.FINDMYBIKE = false;
        assertEquals(TCActivity.class.getName(), exitScreen(main).getComponent().getClassName());
    }
}
