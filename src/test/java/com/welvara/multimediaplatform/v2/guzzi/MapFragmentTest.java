/*
 * Opens the map from the navigation drawer and checks where the camera and markers are, first at
 * the start and again after the park button is pressed with a parked position set in GblPref.
 * MapsWeb is attached before each test and detached after it, and setUp builds a new main activity
 * after clearing GblPref.preferences. openMap returns only once the map has at least one marker,
 * so no assertion reads an empty marker list.
 */
package com.welvara.multimediaplatform.v2.guzzi;

import static com.welvara.multimediaplatform.MapsTesting.run;
import static com.welvara.multimediaplatform.MapsTesting.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.welvara.multimediaplatform.GblPref;
import com.welvara.multimediaplatform.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.web.MapsWeb;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

    private MainActivity main;

    @Before
    public void setUp() {
        MapsWeb.attach(RuntimeEnvironment.getApplication());
        GblPref.preferences = null; // the app opens this run's preferences
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        MapsWeb.detach();
    }

    private GoogleMap openMap() throws InterruptedException {
        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
        // Drawer position 1 opens the map screen; the view argument may be null here because only
        // the position and id are used to pick the item.
        drawer.performItemClick(null, 1, 1);
        run(300);
        // The map fragment is nested inside the fragment in R.id.container, so it has to be found
        // through that fragment's child fragment manager and not the activity's.
        GoogleMap map = ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager().findFragmentById(R.id.map)).getMap();
        waitFor("the map set up", () -> !map.getMarkers().isEmpty());
        return map;
    }

    @Test
    public void mapShowsMyPositionAndTheParkedBike() throws InterruptedException {
        GoogleMap map = openMap();
        assertEquals(45.8566, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(9.3977, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(9.3977, map.getMarkers().get(0).getPosition().longitude, 1e-9);

        GblPref.FINDMYBIKE_LAT = 45.8601;
        GblPref.FINDMYBIKE_LON = 9.3912;
        main.findViewById(R.id.iv_navi_park).performClick();
        List<Marker> markers = map.getMarkers();
        // The parked marker is taken as the last one on the map, after the markers that were there
        // before the click.
        Marker park = markers.get(markers.size() - 1);
        assertEquals(main.getString(R.string.VCHERE), park.getTitle());
        assertEquals(45.8601, park.getPosition().latitude, 1e-9);
        assertEquals(9.3912, park.getPosition().longitude, 1e-9);
        // The camera follows the parked marker, moving from latitude 45.8566 to 45.8601.
        assertEquals(45.8601, map.getCameraPosition().target.latitude, 1e-9);
    }
}
