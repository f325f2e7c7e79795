/*
 * Attaches MapsWeb to the app before each test and detaches it after. The first test starts
 * Navi_Activity_v2 with AUT set and expects it to ask Gas_Activity for a result at once. It waits
 * for the map's single position marker, returns result code 1001 and expects COUNTGAS station
 * markers with the camera near them. The second denies location and clears the saved bike position
 * before pressing park.
 */
package com.welvara.multimediaplatform.v2;

import static com.welvara.multimediaplatform.MapsTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.welvara.multimediaplatform.Gas_Activity;
import com.welvara.multimediaplatform.GblPref;
import com.welvara.multimediaplatform.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.web.MapsWeb;

@RunWith(RobolectricTestRunner.class)
public class Navi_Activity_v2Test {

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
    public void lowRangeOpensTheFuelListThenItsMap() throws InterruptedException {
        Navi_Activity_v2 navi = Robolectric.buildActivity(Navi_Activity_v2.class, new Intent().putExtra("AUT", true)).setup().get();
        ShadowActivity.IntentForResult gas = shadowOf(navi).getNextStartedActivityForResult();
        assertEquals(Gas_Activity.class.getName(), gas.intent.getComponent().getClassName());
        // Markers are added asynchronously, so each marker count is awaited with waitFor rather
        // than checked at once.
        GoogleMap map = ((SupportMapFragment) navi.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        waitFor("the map at my position", () -> map.getMarkers().size() == 1);

        // the list's Map button
        shadowOf(navi).receiveResult(gas.intent, 1001, new Intent());
        // More than COUNTGAS markers means the stations plus at least the position marker.
        waitFor("the stations", () -> map.getMarkers().size() > GblPref.COUNTGAS);
        List<String> stations = new ArrayList<>();
        // Only markers with a snippet count as stations; since the total exceeds COUNTGAS while
        // this count equals it, at least one marker has no snippet.
        for (Marker m : map.getMarkers()) if (m.getSnippet() != null) stations.add(m.getTitle());
        assertEquals(GblPref.COUNTGAS, stations.size());
        assertEquals("Distributore del Ponte", stations.get(0));
        // the camera takes in the stations around me
        assertEquals(45.8566, map.getCameraPosition().target.latitude, 0.02);
        assertEquals(9.3977, map.getCameraPosition().target.longitude, 0.02);
    }

    @Test
    public void parkWithNoSavedBikeAndNoPositionLeavesTheScreenOpen() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Navi_Activity_v2 navi = Robolectric.buildActivity(Navi_Activity_v2.class).setup().get();
        // Set after setup, so anything loaded during create is overwritten; zero latitude and
        // longitude together stand for no saved bike here.
        GblPref.FINDMYBIKE_LAT = 0;
        GblPref.FINDMYBIKE_LON = 0;

        navi.findViewById(R.id.iv_navi_park).performClick();
        assertFalse(navi.isFinishing());
    }
}
