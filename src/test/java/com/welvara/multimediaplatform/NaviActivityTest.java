package com.welvara.multimediaplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.maps.model.Marker;
import com.welvara.multimediaplatform.Functions.CTimers;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.web.MapsWeb;

/** The v1 map with the position, the fuel stations, the service centres and the parked bike. */
@RunWith(RobolectricTestRunner.class)
public class NaviActivityTest {

    /**
     * The fixed current position that marker distances are measured from.
     */
    private static final double LAT = 45.8566, LNG = 9.3977;

    @After
    public void stopServers() {
        MapsWeb.detach();
    }

    private static List<Marker> markersOnceThere(Navi_Activity navi) throws InterruptedException {
        // Up to 100 waits of 50 ms, about 5 seconds, then returns whatever markers there are,
        // possibly none.
        for (int t = 0; t < 100 && navi.getMapView().getMap().getMarkers().isEmpty(); t++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return navi.getMapView().getMap().getMarkers();
    }

    /**
     * Flat approximation in metres. The latitude and longitude differences are taken in radians,
     * the longitude one scaled by the cosine of LAT, and their hypotenuse is multiplied by
     * 6371000. Over a kilometre or so this stays well inside the 5 m the asserts allow.
     */
    private static double metres(Marker m) {
        double dLat = Math.toRadians(m.getPosition().latitude - LAT), dLng = Math.toRadians(m.getPosition().longitude - LNG);
        return 6371000 * Math.hypot(dLat, dLng * Math.cos(Math.toRadians(LAT)));
    }

    @Test
    public void mapShowsStationsCentresAndTheParkedBike() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MapsWeb.attach(app);
        Gas_Activity.PLACES_URL = MapsWeb.base() + MapsWeb.PLACES_PATH;
        GblPref.WebServiceURL = MapsWeb.base() + MapsWeb.SERVICE_PATH;
        new GblPref(app);
        GblPref.ReadPreferences();
        GblPref.Bd = new BlueDashMethod(app);
        GblPref.Tmr = new CTimers(app);
        GblPref.Tmr.running = true; // the position below stands for the timers' one
        GblPref.LATITUDINE = LAT;
        GblPref.LONGITUDINE = LNG;
        Navi_Activity navi = Robolectric.buildActivity(Navi_Activity.class, new Intent().putExtra("CHEK", false)).setup().get();

        navi.BtnDistClick(null);
        Intent gas = shadowOf(navi).getNextStartedActivityForResult().intent;
        assertEquals(Gas_Activity.class.getName(), gas.getComponent().getClassName());
        // The result intent is empty; the code alone tells Navi_Activity to show the stations.
        shadowOf(navi).receiveResult(gas, 1001, new Intent()); // Gas_Activity's map button
        List<Marker> stations = markersOnceThere(navi);
        assertEquals("Distributore del Ponte", stations.get(0).getTitle());
        // The nearest station must lie about 450 m from the position, within 5 m.
        assertEquals(450, metres(stations.get(0)), 5);

        navi.AssClick(null);
        Intent ass = shadowOf(navi).getNextStartedActivityForResult().intent;
        // The map is cleared so that markersOnceThere waits for the centres rather than returning
        // the stations.
        navi.getMapView().getMap().clear();
        shadowOf(navi).receiveResult(ass, 1000, null); // Ass_Activity's map button
        List<Marker> centres = markersOnceThere(navi);
        assertEquals("Officina Moto Centro", centres.get(0).getTitle());
        // The nearest centre must lie about 1200 m away, within 5 m.
        assertEquals(1200, metres(centres.get(0)), 5);

        GblPref.FINDMYBIKE = true;
        navi.BtnParkClick(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the confirm before the markers are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Marker> bike = navi.getMapView().getMap().getMarkers();
        // The bike marker is the last one added; it carries the VCHERE title and shows its info
        // window.
        assertEquals(navi.getString(R.string.VCHERE), bike.get(bike.size() - 1).getTitle());
        assertTrue(bike.get(bike.size() - 1).isInfoWindowShown());
        // The saved latitude is String.valueOf(45.8566).
        assertEquals(String.valueOf(LAT), GblPref.preferences.getString("FINDMYBIKE_LAT", ""));
    }
}
