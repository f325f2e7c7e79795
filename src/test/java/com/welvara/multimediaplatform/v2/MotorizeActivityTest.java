/*
 * Clicks one model image on MotorizeActivity and checks that it starts SplashActivity and saves
 * the model's code and DBC name to the default SharedPreferences. It then resets CoreState and
 * builds MotorizeActivity again, expecting it to finish at once and load the saved values into
 * GblPref.
 */
package com.welvara.multimediaplatform.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welvara.multimediaplatform.CoreState;
import com.welvara.multimediaplatform.GblPref;
import com.welvara.multimediaplatform.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The chosen model is saved and the next start goes past the picker. */
@RunWith(RobolectricTestRunner.class)
public class MotorizeActivityTest {

    @Before
    public void fresh() {
        CoreState.reset();
    }

    @Test
    public void chosenModelIsKeptAcrossStarts() {
        MotorizeActivity first = Robolectric.buildActivity(MotorizeActivity.class).setup().get();
        first.findViewById(R.id.iv_selezione_california).performClick();

        assertEquals(SplashActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        // The expected code is entry 13 of sa_motorize_value parsed as an int, so the test follows
        // the resource array rather than a fixed number.
        int code = Integer.parseInt(first.getResources().getStringArray(R.array.sa_motorize_value)[13]);
        SharedPreferences saved = PreferenceManager.getDefaultSharedPreferences(first);
        // The default of 0 makes a missing key fail the check.
        assertEquals(code, saved.getInt("VEICHLE", 0));
        assertEquals("california", saved.getString("DBC", ""));

        CoreState.reset(); // a new process: only the preferences remain
        MotorizeActivity second = Robolectric.buildActivity(MotorizeActivity.class).setup().get();

        // The second start must end the picker without any click, relying only on what was stored.
        assertTrue(second.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertEquals(code, GblPref.vehicleSelected);
        assertEquals("california", GblPref.selectedDbc);
        assertTrue(GblPref.Global);
    }
}
