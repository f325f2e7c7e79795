/*
 * Stores model code 1100 before MainActivity starts, opens drawer item 4 and expects the PDF view
 * to show that model's manual. It then picks the app-guide menu item and expects the guide file,
 * each shown as the file name followed by a page line.
 */
package com.welvara.multimediaplatform.v2.guzzi;

import static com.welvara.multimediaplatform.MapsTesting.run;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.welvara.multimediaplatform.GblPref;
import com.welvara.multimediaplatform.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppGuideFragmentTest {

    @Test
    public void manualForTheModelAndGuideForTheLanguage() throws InterruptedException {
        GblPref.preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() writes synchronously, so the stored model is in place when MainActivity is
        // built.
        GblPref.preferences.edit().putInt("VEICHLE", 1100).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        ((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(null, 4, 4);
        run(300);
        assertEquals("mb_manual_v7.pdf\npage 1 of 1", ((TextView) main.findViewById(R.id.pdfview)).getText().toString());

        shadowOf(main).clickMenuItem(R.id.i_app_guide);
        run(300);
        assertEquals("manuale_eng.pdf\npage 1 of 1", ((TextView) main.findViewById(R.id.pdfview)).getText().toString());
    }
}
