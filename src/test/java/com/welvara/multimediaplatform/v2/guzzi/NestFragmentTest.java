/*
 * Checks the distance text on drawer screen 3 in kilometres and in miles. setUp hands the default
 * shared preferences to GblPref. Each distanceShown call writes the unit choice under UNITMEASURE,
 * builds a new main activity, opens the screen and waits until the text view exists and is not
 * empty.
 */
package com.welvara.multimediaplatform.v2.guzzi;

import static com.welvara.multimediaplatform.MapsTesting.waitFor;
import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.welvara.multimediaplatform.GblPref;
import com.welvara.multimediaplatform.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.web.MapsWeb;

@RunWith(RobolectricTestRunner.class)
public class NestFragmentTest {

    @Before
    public void setUp() {
        MapsWeb.attach(RuntimeEnvironment.getApplication());
        GblPref.preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        MapsWeb.detach();
    }

    private String distanceShown(boolean miles) throws InterruptedException {
        // commit writes synchronously, unlike apply, so the activity built on the next line finds
        // the new value.
        GblPref.preferences.edit().putBoolean("UNITMEASURE", miles).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(null, 3, 3);
        // A one-element array lets the lambda keep the view it finds, because a lambda may only
        // use effectively final locals.
        TextView[] tv = new TextView[1];
        waitFor("the distance", () -> (tv[0] = (TextView) main.findViewById(R.id.tv_nest_center)) != null
                && tv[0].getText().length() > 0);
        return tv[0].getText().toString();
    }

    @Test
    public void distanceToTheHomePointInKmOrMiles() throws InterruptedException {
        // The two units print with different decimal separators, a comma for km and a point for
        // miles; 8.67 km × 0.6214 ≈ 5.39 miles.
        assertEquals("8,67 KM", distanceShown(false));
        assertEquals("5.39 MILE", distanceShown(true));
    }
}
