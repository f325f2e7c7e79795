/*
 * Builds the two v2 screens directly. The manuals list is clicked at row 5 and must start a PDF
 * viewer on a content URI with read permission, having copied the file into the app's files
 * folder. The map test screen must store a simulated GPS fix as the bike's saved position. Its
 * error dialog fragment must still be found by tag after a recreation.
 */
package com.welvara.multimediaplatform.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import com.welvara.multimediaplatform.GblPref;
import com.welvara.multimediaplatform.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.core.PhoneFiles;

/** The v2 screens nothing opens: the manuals list and the map test screen. */
@RunWith(RobolectricTestRunner.class)
public class V2EntryScreensTest {

    @Test
    public void manualsListOpensTheChosenManualInAViewer() throws Exception {
        PhoneFiles.forgetProviderFolders();
        PdfActivity pdf = Robolectric.buildActivity(PdfActivity.class).setup().get();
        ListView list = pdf.findViewById(R.id.listView);
        shadowOf(list).performItemClick(5); // MP3 300
        Intent view = shadowOf(pdf).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The name matches the file checked below in getFilesDir(), case included.
        assertEquals("content://pak.AndPiaggio.files/files/MP3_300.pdf", view.getDataString());
        // Tested by mask, since other flags may be set as well.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // A non-zero length shows the manual was actually copied before the viewer was started.
        assertTrue(new File(pdf.getFilesDir(), "MP3_300.pdf").length() > 0);
    }

    @Test
    public void testScreenSavesTheBikePosition() {
        Application app = RuntimeEnvironment.getApplication();
        // Only fine location is granted; the fix comes from the enabled GPS provider.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.85);
        here.setLongitude(9.39);
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);

        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        // The saved position is read back from GblPref's static fields to within 1e-9.
        test.findViewById(R.id.iv_save_location).performClick();
        assertEquals(45.85, GblPref.FINDMYBIKE_LAT, 1e-9);
        assertEquals(9.39, GblPref.FINDMYBIKE_LON, 1e-9);
    }

    @Test
    public void aTurnedTestScreenKeepsItsPlayServicesErrorFragment() {
        ActivityController<TestActivity> c = Robolectric.buildActivity(TestActivity.class).setup();
        TestActivity.ErrorDialogFragment error = new TestActivity.ErrorDialogFragment();
        // A plain Dialog on the activity is enough for the fragment to show.
        error.setDialog(new Dialog(c.get()));
        error.show(c.get().getSupportFragmentManager(), "Location Updates");
        // Idling lets the show transaction commit, so the fragment exists before the recreation.
        shadowOf(Looper.getMainLooper()).idle();

        c.recreate(); // the system restores the fragment without its dialog
        assertNotNull(c.get().getSupportFragmentManager().findFragmentByTag("Location Updates"));
    }
}
