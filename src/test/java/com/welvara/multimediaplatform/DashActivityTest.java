package com.welvara.multimediaplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.welvara.multimediaplatform.Functions.CTimers;
import com.welvara.multimediaplatform.Functions.Filters;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The v1 gauges flip to the next measure and their needles follow the live values. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-port-xhdpi")
public class DashActivityTest {

    /** The angle a needle comes to rest at after its last rotation. */
    private static float restAngle(Animation a) {
        Transformation t = new Transformation();
        a.setStartTime(0);
        a.getTransformation(60_000, t);
        float[] m = new float[9];
        t.getMatrix().getValues(m);
        return (float) Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X]));
    }

    private static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void gaugesFlipAndFollowTheLiveValues() throws Exception {
        Dash_Activity dash = startDash();

        // Left big gauge on Km/h (selection 2), full scale 200: 150 km/h is three quarters of 274
        // degrees past -137.
        Filters.speed_filter = 150;
        run(400);
        assertEquals(68.5f, restAngle(Dash_Activity.IMARROWUP_SX.getAnimation()), 0.5f);

        Filters.speed_filter = 40;
        run(400);
        assertEquals(-82.2f, restAngle(Dash_Activity.IMARROWUP_SX.getAnimation()), 0.5f);

        ViewAnimator flipper = dash.findViewById(R.id.viewFlipper);
        int shown = flipper.getDisplayedChild();
        dash.findViewById(R.id.bt6).performClick();
        assertNotEquals(shown, flipper.getDisplayedChild());
        assertEquals("Nm", ((TextView) dash.findViewById(R.id.lbl2)).getText().toString());
    }

    /**
     * As WorkerActivity.Starting leaves the app for the v1 screens; the timers stand still so that
     * the filter values a test sets are the live ones.
     */
    private static Dash_Activity startDash() {
        Application app = RuntimeEnvironment.getApplication();
        new GblPref(app);
        GblPref.ReadPreferences();
        GblPref.Bd = new BlueDashMethod(app);
        GblPref.Tmr = new CTimers(app);
        GblPref.Tmr.running = true;
        return Robolectric.buildActivity(Dash_Activity.class).setup().get();
    }

    private static void touch(View v, int action) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    @Test
    public void eachHoldOfTheLeftSlipIconCountsFromTheStart() throws Exception {
        Dash_Activity dash = startDash();
        View left = dash.findViewById(R.id.slitsx);

        // A hold of about four seconds asks whether to reset the tyres.
        touch(left, MotionEvent.ACTION_DOWN);
        run(4500);
        touch(left, MotionEvent.ACTION_UP);
        Dialog reset = ShadowDialog.getLatestDialog();
        assertTrue(reset.isShowing());
        reset.dismiss();

        // A short press afterwards asks nothing.
        touch(left, MotionEvent.ACTION_DOWN);
        run(500);
        touch(left, MotionEvent.ACTION_UP);
        assertSame(reset, ShadowDialog.getLatestDialog());
    }
}
