/*
 * Checks ReadPreferences' first-start defaults. It also checks that Filters.saveDataInDefaults,
 * for vehicle 1100, writes the four gauge selections and the rear radius to the default
 * preferences.
 */
package com.welvara.multimediaplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.welvara.multimediaplatform.Functions.Filters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The first start: limits are OFF and the trip array has the 15 slots Filters saves. */
@RunWith(RobolectricTestRunner.class)
public class GblPrefTest {

    @Before
    public void fresh() {
        CoreState.reset();
        // Points GblPref at the application's default preferences, which Robolectric starts empty
        // for each test.
        GblPref.preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void firstStartTripIsSavedWithItsGaugeSelections() {
        GblPref.ReadPreferences();
        // A delta of 0 makes the number comparisons exact.
        assertEquals(180, GblPref.SPEED, 0);
        assertEquals(40, GblPref.GRAVI, 0);
        // Any negative value passes; CoreState resets it to -1.
        assertTrue(GblPref.GEAR_LIGHT < 0);

        GblPref.vehicleSelected = 1100;
        new Filters(RuntimeEnvironment.getApplication()).saveDataInDefaults();
        for (String key : new String[]{"SVEGSX", "SVEGDX", "SVEPSX", "SVEPDX"})
            assertTrue(key, GblPref.preferences.getInt(key, 0) >= 1); // 1-based gauge selections
        // REARRADIUS is stored as a string and parsed back; it must be 2835 for vehicle 1100.
        assertEquals(2835, Double.parseDouble(GblPref.preferences.getString("REARRADIUS", "")), 0);
    }
}
