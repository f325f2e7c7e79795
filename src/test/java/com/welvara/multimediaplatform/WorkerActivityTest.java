/*
 * Drives the first-run flow across two activities. WorkerActivity starts Motorize_Activity for a
 * result, and the test clicks the view tagged "311" there. It then hands that activity's result
 * back to WorkerActivity and checks the globals it sets and that DeviceList is started next.
 */
package com.welvara.multimediaplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The v1 start asks for the model once, keeps it, then opens the device picker. */
@RunWith(RobolectricTestRunner.class)
public class WorkerActivityTest {

    /**
     * Depth-first search from v for the first view whose tag equals tag, returning null when none
     * matches; untagged views have a null tag, so tag.equals never matches them.
     */
    private static View withTag(View v, String tag) {
        if (tag.equals(v.getTag())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = withTag(((ViewGroup) v).getChildAt(i), tag);
                if (f != null) return f;
            }
        return null;
    }

    @Test
    public void modelChoiceIsKeptAndLeadsToTheDevicePicker() {
        WorkerActivity worker = Robolectric.buildActivity(WorkerActivity.class).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(worker).getNextStartedActivityForResult();
        assertEquals(Motorize_Activity.class.getName(), pick.intent.getComponent().getClassName());

        Motorize_Activity motorize = Robolectric.buildActivity(Motorize_Activity.class, pick.intent).setup().get();
        // Searching from the decor view covers the whole window; if the tag were missing, withTag
        // would return null and this line would throw a NullPointerException.
        withTag(motorize.getWindow().getDecorView(), "311").performClick();
        assertTrue(motorize.isFinishing());
        assertEquals(311, PreferenceManager.getDefaultSharedPreferences(motorize).getInt("VEICHLE", 0));

        // Robolectric does not route one activity's result to another, so the result code and
        // intent that Motorize_Activity set are passed to WorkerActivity by hand.
        shadowOf(worker).receiveResult(pick.intent, shadowOf(motorize).getResultCode(), shadowOf(motorize).getResultIntent());
        assertEquals(311, GblPref.vehicleSelected);
        assertTrue(GblPref.Global);
        Intent next = shadowOf(worker).getNextStartedActivityForResult().intent;
        assertEquals(DeviceList.class.getName(), next.getComponent().getClassName());
    }
}
