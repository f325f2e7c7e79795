/*
 * Seeds two stored switches through GblPref, opens Pref_Activity and checks that the switches and
 * the speed-limit label reflect them. It then flips one switch, pauses the activity and reloads
 * the static flags to see what was stored.
 */
package com.welvara.multimediaplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The v1 settings show the stored switches and keep what the rider leaves them at. */
@RunWith(RobolectricTestRunner.class)
public class PrefActivityTest {

    @Test
    public void switchesShowAndKeepTheSettings() {
        Application app = RuntimeEnvironment.getApplication();
        // Constructed only for its effect; the rest of the test goes through GblPref's static
        // members.
        new GblPref(app);
        // TOUCH is stored false, yet the touch-lock switch is expected on, so the switch shows the
        // inverse of this flag; after the pause ENTOUCH must still read false with the switch left
        // on.
        GblPref.SetPreferences(false, "TOUCH", "false", "Bool");
        GblPref.SetPreferences(false, "FINDBIKE", "true", "Bool");
        GblPref.ReadPreferences();

        ActivityController<Pref_Activity> c = Robolectric.buildActivity(Pref_Activity.class).setup();
        Switch touchLock = c.get().findViewById(R.id.CheckBox01), findMyBike = c.get().findViewById(R.id.CheckBox02);
        assertTrue(touchLock.isChecked()); // on: touch locked while riding
        assertTrue(findMyBike.isChecked());
        assertEquals("OFF", ((TextView) c.get().findViewById(R.id.sbbar_vel_lbl)).getText().toString()); // speed limit at its default, OFF

        findMyBike.setChecked(false);
        // Values are read back only after pause, which is where the screen is expected to store
        // the switches.
        c.pause();
        GblPref.ReadPreferences();
        assertFalse(GblPref.FINDMYBIKE);
        assertFalse(GblPref.ENTOUCH);
    }
}
