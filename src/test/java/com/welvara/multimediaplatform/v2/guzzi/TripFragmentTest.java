/*
 * Covers the trip screen's trip values and their reset, and the datalogger started either from the
 * trip screen's log button or from a settings checkbox. Each test starts with CoreState.reset and
 * a new main activity, and the reset runs again afterwards. openTrip selects drawer item 2
 * directly and idles the main looper. shown polls a text view until it matches or the rounds run
 * out, and returns whatever the view then shows.
 */
package com.welvara.multimediaplatform.v2.guzzi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.welvara.multimediaplatform.CoreState;
import com.welvara.multimediaplatform.GblPref;
import com.welvara.multimediaplatform.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** The trip computer and the datalogger, both on the trip screen. */
@RunWith(RobolectricTestRunner.class)
public class TripFragmentTest {

    private MainActivity a;

    @Before
    public void tripScreen() {
        CoreState.reset();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopTimers() {
        CoreState.reset();
    }

    private void openTrip() {
        a.onNavigationDrawerItemSelected(2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Its count timer posts the values from its own thread at once. */
    private String shown(int id, String expected) throws InterruptedException {
        // Gives up after 100 rounds, about 5 s; the caller's assertEquals then reports the last
        // text seen.
        for (int i = 0; i < 100 && !text(id).equals(expected); i++) {
            // The real sleep lets the timer thread post its update, and idleFor runs those posts
            // on Robolectric's paused main looper.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return text(id);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheTripInMilesAndResets() throws Exception {
        // Slots 0 and 1 show up as distance and top speed. With UNITMEASURE on, they are divided
        // by about 1.61 km per mile: 161 → 100.0 and 120.75 → 75.0.
        GblPref.datiUtenteCorrenti[0] = 161;
        GblPref.datiUtenteCorrenti[1] = 120.75;
        GblPref.UNITMEASURE = true;
        openTrip();
        // Only the distance is awaited; the top speed and unit are read right after it, in the
        // same update.
        assertEquals("100.0", shown(R.id.TrpDistnmb, "100.0"));
        assertEquals("75.0", text(R.id.TrpMaxVelnmb));
        assertEquals("mls", text(R.id.TrpDistUm));

        // Reset clears three things: the shown distance, slot 0 and the TOTALDIST preference
        // string.
        a.findViewById(R.id.bn_reset).performClick();
        assertEquals("0.0", text(R.id.TrpDistnmb));
        assertEquals(0, GblPref.datiUtenteCorrenti[0], 0);
        assertEquals("0.0", GblPref.preferences.getString("TOTALDIST", ""));
    }

    @Test
    public void logButtonWritesOneRowEvery200ms() throws Exception {
        // The GPS provider is turned on in the shadow location manager before logging starts.
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        openTrip();
        a.findViewById(R.id.bn_log).performClick();
        assertTrue(GblPref.STARTLOG);
        // Waits up to 100 × 50 ms for the header plus five data rows before the second click stops
        // logging.
        for (int i = 0; i < 100 && Files.readAllLines(GblPref.file.toPath()).size() < 6; i++)
            Thread.sleep(50);
        a.findViewById(R.id.bn_log).performClick();
        assertFalse(GblPref.STARTLOG);

        List<String> rows = Files.readAllLines(GblPref.file.toPath());
        assertTrue(rows.get(0).startsWith("CLOCK (s);RPM;SPEED"));
        assertTrue(rows.size() >= 6);
        for (int i = 1; i < rows.size(); i++) {
            String[] f = rows.get(i).split(";");
            assertEquals(15, f.length);
            // Row i must carry clock 0.2 × i s, e.g. row 5 at 1.0. A comma decimal, as some
            // locales write it, is changed to a point before parsing.
            assertEquals(0.2 * i, Double.parseDouble(f[0].replace(',', '.')), 0.001);
        }
    }

    @Test
    public void settingsSwitchLogsUnderTheSameHeader() throws Exception {
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(a).clickMenuItem(R.id.i_settings);
        shadowOf(Looper.getMainLooper()).idle();
        // This checkbox on the settings screen starts the logger without the trip screen, and a
        // second click stops it.
        a.findViewById(R.id.CheckBox04).performClick();
        for (int i = 0; i < 100 && Files.readAllLines(GblPref.file.toPath()).size() < 3; i++)
            Thread.sleep(50);
        a.findViewById(R.id.CheckBox04).performClick();
        assertFalse(GblPref.STARTLOG);

        List<String> rows = Files.readAllLines(GblPref.file.toPath());
        assertEquals(15, rows.get(0).split(";").length);
        assertTrue(rows.get(0).endsWith(";ECORIDE"));
        // The first data row's clock is 0.2 s, not 0, as with the log button.
        assertEquals(0.2, Double.parseDouble(rows.get(1).split(";")[0].replace(',', '.')), 0.001);
    }
}
