/*
 * Changes four settings on the settings screen, tears the main activity down, and resets CoreState
 * to act as a new process. It then builds a new main activity and checks that GblPref holds the
 * changed values. CoreState.reset also runs before and after the test, so every test in this class
 * starts and ends with the same reset.
 */
package com.welvara.multimediaplatform.v2.guzzi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.SeekBar;

import com.welvara.multimediaplatform.CoreState;
import com.welvara.multimediaplatform.GblPref;
import com.welvara.multimediaplatform.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Settings changed on the settings screen are there again after a restart. */
@RunWith(RobolectricTestRunner.class)
public class PrefFragmentTest {

    @Before
    public void fresh() {
        CoreState.reset();
    }

    @After
    public void stopTimers() {
        CoreState.reset();
    }

    @Test
    public void settingsSurviveARestart() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        shadowOf(a).clickMenuItem(R.id.i_settings);
        // Runs the fragment change posted by the menu click, so the settings views can be found.
        shadowOf(Looper.getMainLooper()).idle();

        a.findViewById(R.id.CheckBox0400).performClick(); // miles
        a.findViewById(R.id.CheckBox02).performClick();   // find my bike
        ((SeekBar) a.findViewById(R.id.sbBar_vel)).setProgress(120);
        ((SeekBar) a.findViewById(R.id.sbBar_roll)).setProgress(30);
        // Pausing, stopping and destroying the first activity runs all its teardown callbacks
        // before the reset wipes shared state.
        c.pause().stop().destroy();

        CoreState.reset(); // a new process
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(GblPref.UNITMEASURE);
        assertTrue(GblPref.FINDMYBIKE);
        // The 120 and 30 progress values set on sbBar_vel and sbBar_roll must come back exactly as
        // SPEED and GRAVI; a delta of 0 allows no rounding.
        assertEquals(120, GblPref.SPEED, 0);
        assertEquals(30, GblPref.GRAVI, 0);
    }
}
