package com.welvara.multimediaplatform;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welvara.multimediaplatform.Functions.CTimers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.core.PhoneFiles;

/** The engine's stored fault codes, and the title and description of one. */
@RunWith(RobolectricTestRunner.class)
public class StatoEngActivityTest {

    @Test
    public void listsTheKnownCodesAndOpensOnesDetail() throws Exception {
        PhoneFiles.forgetProviderFolders();
        Application app = RuntimeEnvironment.getApplication();
        new GblPref(app);
        GblPref.ReadPreferences();
        GblPref.vehicleSelected = 311;
        GblPref.Bd = new BlueDashMethod(app);
        GblPref.Tmr = new CTimers(app);
        GblPref.Bd.btManager_ = null; // no dongle: the codes read last time
        GblPref.Bd.KDTCmessage = new String[] {"P0115", "P0999"};

        StatoEng_Activity check = Robolectric.buildActivity(StatoEng_Activity.class).setup().get();
        ListView list = check.findViewById(R.id.listView1);
        assertEquals(1, list.getAdapter().getCount()); // a code with no text is left out
        assertEquals("P0115 Coolant temperature", list.getAdapter().getItem(0));
        assertEquals(View.GONE, check.findViewById(R.id.iv_ok_indicator).getVisibility()); // a fault is listed: no OK

        shadowOf(list).performItemClick(0);
        Intent detail = shadowOf(check).getNextStartedActivity();
        assertEquals("P0115", detail.getStringExtra("CODICE"));
        Check_det_Activity det = Robolectric.buildActivity(Check_det_Activity.class, detail).setup().get();
        assertEquals("P0115 Coolant temperature", ((TextView) det.findViewById(R.id.txTitle)).getText().toString());
        assertEquals(app.getString(R.string.P0115_desc), ((TextView) det.findViewById(R.id.txDescri)).getText().toString());

        GblPref.vehicleSelected = 311; // the screens read it again from the settings
        check.ClickMenuBardx(null); // the manual, read by a PDF viewer from the app's own copy
        Intent manual = shadowOf(check).getNextStartedActivity();
        assertEquals("content://pak.AndPiaggio.files/files/mp3_300.pdf", manual.getDataString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, manual.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
