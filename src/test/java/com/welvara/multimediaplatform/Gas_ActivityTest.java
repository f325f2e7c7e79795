package com.welvara.multimediaplatform;

import static com.welvara.multimediaplatform.MapsTesting.run;
import static com.welvara.multimediaplatform.MapsTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.welvara.multimediaplatform.v2.guzzi.MainActivity;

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
import org.robolectric.shadows.ShadowDialog;

import standin.web.MapsWeb;

@RunWith(RobolectricTestRunner.class)
public class Gas_ActivityTest {

    @Before
    public void setUp() {
        MapsWeb.attach(RuntimeEnvironment.getApplication());
        GblPref.preferences = null; // the app opens this run's preferences
    }

    @After
    public void tearDown() {
        MapsWeb.detach();
    }

    /**
     * Returns the drawable resource id the row's Logo5 image was made from, which tells the green
     * icon from the red.
     */
    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.Logo5)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void fuelStationsListedByDistanceOutOfRangeInRedAndOnTheMap() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(null, 1, 1);
        run(300);
        GoogleMap map = ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager().findFragmentById(R.id.map)).getMap();
        // The map counts as set up once it carries markers.
        waitFor("the map set up", () -> !map.getMarkers().isEmpty());

        main.findViewById(R.id.iv_navi_dist).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // A 1 km range is set before Gas_Activity is built. The 0.44 Km first row stays green, and
        // the third row, beyond the range, turns red.
        GblPref.AUTONOMIA_KM = 1;
        Gas_Activity gas = Robolectric.buildActivity(Gas_Activity.class, request.intent).setup().get();
        ListView list = (ListView) gas.findViewById(R.id.list1);
        waitFor("the fuel list", () -> list.getAdapter() != null);

        // nearest first; the row shows km, red beyond the remaining range
        assertEquals(GblPref.COUNTGAS, list.getAdapter().getCount());
        // Rows are built straight from the adapter; row 0 is the nearest station.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Distributore del Ponte", ((TextView) first.findViewById(R.id.textView1)).getText().toString());
        // Address and distance share one line, with the distance in km.
        assertEquals("Via del Ponte 4 0.44 Km", ((TextView) first.findViewById(R.id.textView2)).getText().toString());
        assertEquals(R.drawable.i_fuel_green, icon(first));
        assertEquals(R.drawable.i_fuel_red, icon(list.getAdapter().getView(2, null, list)));

        list.performItemClick(first, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A short run lets the dialog's click start the navigation.
        run(50);
        Intent nav = shadowOf(gas).getNextStartedActivity();
        // The target is columns 2 and 3 of the first GasValori row, matching the first listed
        // station.
        assertEquals("google.navigation:q=" + GblPref.GasValori[0][2] + "," + GblPref.GasValori[0][3], nav.getDataString());

        // The map button ends Gas_Activity with a result; handing it to MainActivity puts every
        // station on its map.
        gas.findViewById(R.id.b_map).performClick();
        shadowOf(main).receiveResult(request.intent, shadowOf(gas).getResultCode(), shadowOf(gas).getResultIntent());
        List<String> titles = new ArrayList<>();
        for (Marker m : map.getMarkers()) titles.add(m.getTitle());
        // Column 0 of each GasValori row, the station name, must appear among the marker titles.
        for (String[] station : GblPref.GasValori) assertTrue(station[0], titles.contains(station[0]));
    }
}
