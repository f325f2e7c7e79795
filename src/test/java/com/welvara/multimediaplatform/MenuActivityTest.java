/*
 * Builds the v1 menu screens with GblPref set up for vehicle 311 opened from a dashboard. It
 * checks the intent each button starts: navigation, engine status, the manual PDF, the legal page
 * and the trip screen in MainActivity. press builds a new menu for each button and returns the
 * first intent it started. assertPdf checks that a manual reaches a viewer as a readable content
 * URI of a non-empty copy in the app's files folder.
 */
package com.welvara.multimediaplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.welvara.multimediaplatform.Functions.CTimers;
import com.welvara.multimediaplatform.v2.guzzi.MainActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.core.PhoneFiles;

/** Each v1 menu button opens its screen; the manuals open in a PDF viewer. */
@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    private Application app;

    @Before
    public void v1AppOnADashboard() throws Exception {
        PhoneFiles.forgetProviderFolders();
        app = RuntimeEnvironment.getApplication();
        new GblPref(app);
        GblPref.ReadPreferences();
        GblPref.vehicleSelected = 311;
        GblPref.Bd = new BlueDashMethod(app);
        GblPref.Tmr = new CTimers(app);
        GblPref.DashActive = true; // opened from a dashboard, the menu stays
    }

    private Intent press(int button) {
        Menu_Activity menu = Robolectric.buildActivity(Menu_Activity.class).setup().get();
        // The menu must still be open, as set by DashActive, before its button is clicked.
        assertFalse(menu.isFinishing());
        menu.findViewById(button).performClick();
        return shadowOf(menu).getNextStartedActivity();
    }

    private static void assertPdf(Activity from, Intent view, String name) {
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // the app's own copy, lent to the viewer through the file provider
        assertEquals("content://pak.AndPiaggio.files/files/" + name, view.getDataString());
        // The viewer gets read access to the content URI through this flag.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The copy must exist in the app's files folder and must not be empty.
        assertTrue(new File(from.getFilesDir(), name).length() > 0);
    }

    @Test
    public void buttonsOpenTheirScreens() {
        assertEquals(Navi_Activity.class.getName(), press(R.id.btnavi1).getComponent().getClassName());
        assertEquals(StatoEng_Activity.class.getName(), press(R.id.btcheck1).getComponent().getClassName());

        Menu_Activity menu = Robolectric.buildActivity(Menu_Activity.class).setup().get();
        menu.findViewById(R.id.btmanu1).performClick();
        // From the menu the file name is lower case; Manual_Activity below expects "MP3_300.pdf".
        assertPdf(menu, shadowOf(menu).getNextStartedActivity(), "mp3_300.pdf");

        // Credits is called directly with a null view rather than through a button.
        menu.Credits(null);
        Intent credits = shadowOf(menu).getNextStartedActivity();
        Legal_note_Act legal = Robolectric.buildActivity(Legal_note_Act.class, credits).setup().get();
        WebView page = legal.findViewById(R.id.v1_legal_web);
        // The legal text is expected from assets as en.html.
        assertEquals("file:///android_asset/legal/en.html", shadowOf(page).getLastLoadedUrl());

        Intent trip = press(R.id.bttrip1);
        assertEquals(MainActivity.class.getName(), trip.getComponent().getClassName());
        // Building MainActivity from the trip intent must leave nameFragment at "TripFragment".
        Robolectric.buildActivity(MainActivity.class, trip).setup();
        assertEquals("TripFragment", GblPref.nameFragment);
    }

    @Test
    public void manualScreenOpensTheManualInAViewer() {
        Manual_Activity manual = Robolectric.buildActivity(Manual_Activity.class).setup().get();
        // Manual_Activity starts the viewer on setup, with no click.
        assertPdf(manual, shadowOf(manual).getNextStartedActivity(), "MP3_300.pdf");
    }
}
