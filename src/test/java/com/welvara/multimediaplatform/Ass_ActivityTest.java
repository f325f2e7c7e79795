/*
 * Starts Ass_Activity at a fixed position with MapsWeb attached and checks the service-centre list
 * it loads. It then opens the detail dialog for one centre and checks its buttons. MapsWeb is
 * attached before each test and detached after it, and waitFor blocks until the list has an
 * adapter.
 */
package com.welvara.multimediaplatform;

import static com.welvara.multimediaplatform.MapsTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.web.MapsWeb;

@RunWith(RobolectricTestRunner.class)
public class Ass_ActivityTest {

    @Before
    public void setUp() {
        MapsWeb.attach(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        MapsWeb.detach();
    }

    @Test
    public void serviceCentresListedWithTheirDetail() throws InterruptedException {
        // The coordinates are passed as strings, not doubles, and CHECK is false.
        Intent start = new Intent().putExtra("LAT", "45.8566").putExtra("LNG", "9.3977").putExtra("CHECK", false);
        Ass_Activity ass = Robolectric.buildActivity(Ass_Activity.class, start).setup().get();
        ListView list = (ListView) ass.findViewById(R.id.list1);
        // The adapter is set only after the list has loaded, so the count is read only after
        // waiting for it.
        waitFor("the service list", () -> list.getAdapter() != null);
        assertEquals(8, list.getAdapter().getCount());
        assertEquals("Officina Moto Centro",
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textView1)).getText().toString());

        // the third centre has no e-mail
        list.performItemClick(null, 2, 2);
        // Clicking position 2 starts the detail activity; its intent is then fed to a
        // DlgAss_Activity built here.
        Intent detail = shadowOf(ass).getNextStartedActivity();
        DlgAss_Activity dlg = Robolectric.buildActivity(DlgAss_Activity.class, detail).setup().get();
        assertEquals("Moto Service Lago", ((TextView) dlg.findViewById(R.id.maps_dlg_ass_name)).getText().toString());
        // The mail button is disabled because this centre has no e-mail.
        assertFalse(dlg.findViewById(R.id.maps_dlg_ass_b_mail).isEnabled());

        dlg.findViewById(R.id.maps_dlg_ass_b_call).performClick();
        assertEquals("tel:0000/100003", shadowOf(dlg).getNextStartedActivity().getDataString());
        dlg.findViewById(R.id.maps_dlg_ass_b_navigate).performClick();
        // The navigation target reads row 2 of GblPref.AssValori, the same position that was
        // clicked, taking columns 5 and 6 as latitude and longitude.
        assertEquals("google.navigation:q=" + GblPref.AssValori[2][5] + "," + GblPref.AssValori[2][6],
                shadowOf(dlg).getNextStartedActivity().getDataString());
    }
}
