/*
 * Writes a 31-row ride log under external storage, then opens it in the app. The path goes through
 * the drawer's trip screen, the file manager, the first file, the telemetry button and the confirm
 * dialog. It checks the replay on the map: the map holds one marker per sampled row, and the seek
 * bar position picks which marker is visible and which row fills the speed and clock texts.
 * Holding the next button moves the bar by one step. MapsWeb is attached before each test and
 * detached after it.
 */
package com.welvara.multimediaplatform.v2.guzzi;

import static com.welvara.multimediaplatform.MapsTesting.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.welvara.multimediaplatform.GblPref;
import com.welvara.multimediaplatform.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.web.MapsWeb;

@RunWith(RobolectricTestRunner.class)
public class TelemetryFragmentTest {

    /** A ride of 31 rows 0.2 s apart, heading north at 36..66 km/h, as the datalogger writes it. */
    private static void writeRide() throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "GuzziMultimediaPlatform_log");
        dir.mkdirs();
        // The time in the file name, 10:15:30, is the base that the replay clock text is checked
        // against below.
        try (FileWriter w = new FileWriter(new File(dir, "GMP_2024_05_01_10.15.30.txt"))) {
            w.write("CLOCK (s);RPM;SPEED (Km/h);ACCELERATION (g);ROLL (deg);CRANK TORQUE (Nm);CRANK POWER (kW);"
                    + "INST_FUEL_CONSUMPTION (km/l);FORWARD_THRUST (Kgf);LATITUDE;LONGITUDE;ACC. SLIP;GEAR;GAS;ECORIDE\r\n");
            for (int i = 0; i < 31; i++) {
                // Locale.US forces a decimal point whatever the default locale. Row i has clock i
                // × 0.2 s, speed 36 + i, roll i and latitude 45.85660 + i × 0.0005; row 17, for
                // example, has 3.4 s, 53 km/h and 45.86510.
                w.write(String.format(Locale.US, "%.1f;3000;%d;0.10;%d;60;20;20;30;%.5f;9.39770;0;3;40;50\r\n",
                        i * 0.2, 36 + i, i, 45.85660 + i * 0.0005));
            }
        }
    }

    @Before
    public void setUp() {
        MapsWeb.attach(RuntimeEnvironment.getApplication());
        GblPref.preferences = null; // the app opens this run's preferences
    }

    @After
    public void tearDown() {
        MapsWeb.detach();
    }

    @Test
    public void loggedRideReplaysOnTheMap() throws Exception {
        writeRide();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(null, 2, 2);
        run(300);
        main.findViewById(R.id.file_manager).performClick();
        run(300);
        ListView files = (ListView) main.findViewById(R.id.listView);
        // Position 0 is the first entry of the file list, which the test expects to be the ride
        // just written.
        files.performItemClick(null, 0, 0);
        main.findViewById(R.id.btn_telemetry).performClick();
        // The telemetry button opens an alert dialog, and the replay starts only after its
        // positive button is clicked.
        Dialog open = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) open).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(500);

        GoogleMap map = ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager().findFragmentById(R.id.map)).getMap();
        // every fifth row of the data (which starts at the file's third line): file rows 2, 7, 12, 17, 22
        List<Marker> points = map.getMarkers();
        assertEquals(5, points.size());
        // Marker 3 is ride row 17: latitude 45.85660 + 17 × 0.0005 = 45.86510.
        assertEquals(45.85660 + 17 * 0.0005, points.get(3).getPosition().latitude, 1e-9);
        assertFalse(points.get(3).isVisible());

        ((SeekBar) main.findViewById(R.id.seekBar)).setProgress(3);
        // At progress 3 marker 3 is shown, with row 17's values: speed 36 + 17 = 53.0, and clock
        // 3.4 s after 10:15:30, shown as 10:15:33.
        assertTrue(points.get(3).isVisible());
        assertEquals("53.0", ((TextView) main.findViewById(R.id.tv_telemetry_2)).getText().toString());
        assertEquals("10:15:33", ((TextView) main.findViewById(R.id.tv_hour)).getText().toString());

        // holding the next button steps the marker on to the last point
        View next = main.findViewById(R.id.btn_next_point);
        // A 300 ms press: the down event, then 300 ms in which the app and looper run, then the up
        // event with an event time 300 ms after the down.
        long down = SystemClock.uptimeMillis();
        next.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        run(300);
        next.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, 1, 1, 0));
        run(100);
        // That hold stepped the bar once, from 3 to 4. Marker 3 is hidden again, and the speed
        // text shows the next sampled row, 22: 36 + 22 = 58.0.
        assertEquals(4, ((SeekBar) main.findViewById(R.id.seekBar)).getProgress());
        assertFalse(points.get(3).isVisible());
        assertEquals("58.0", ((TextView) main.findViewById(R.id.tv_telemetry_2)).getText().toString());
    }
}
