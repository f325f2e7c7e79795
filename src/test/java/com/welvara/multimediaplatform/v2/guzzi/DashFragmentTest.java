/*
 * Drives MainActivity's DashFragment by writing the input speed into GblPref.Bd.Filter.speed and
 * giving PhoneMotion a supplier of that speed and the test's curvature. It then polls the pager's
 * child pages until the speed or roll page shows the expected value. The second test checks that a
 * recreated MainActivity holds a single set of pages.
 */
package com.welvara.multimediaplatform.v2.guzzi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.widget.TextView;

import com.welvara.multimediaplatform.CoreState;
import com.welvara.multimediaplatform.GblPref;
import com.welvara.multimediaplatform.R;
import com.welvara.multimediaplatform.v2.SplashActivity;
import com.welvara.multimediaplatform.v2.dash.RollFragment;
import com.welvara.multimediaplatform.v2.dash.SpeedFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.DoublePredicate;

import standin.core.PhoneMotion;

/** The dashboard follows the filtered speed and the phone's lean; touches are ignored above 5 km/h. */
@RunWith(RobolectricTestRunner.class)
public class DashFragmentTest {
    /** The road's curvature in 1/m, which the phone's motion sensors feel at the ridden speed. */
    private volatile double curve;

    @Before
    public void fresh() {
        // GblPref's fields are static and outlive any activity, so CoreState is reset before and
        // after each test.
        CoreState.reset();
    }

    @After
    public void stopTimers() {
        // Detached before the reset, the reverse of the order the test attaches it in.
        PhoneMotion.detach();
        CoreState.reset();
    }

    /** Waits up to 10 s for the value that the dashboard's page of this kind shows to pass. */
    private static boolean shows(MainActivity a, Class<?> kind, DoublePredicate pass) throws InterruptedException {
        // The dashboard is looked up once, but its pages are read again on every pass, as the
        // child fragment list can change.
        Fragment dash = a.getSupportFragmentManager().findFragmentById(R.id.container);
        // 200 passes, each sleeping 50 ms of real time and idling the main looper 100 ms of its
        // own clock, so up to 20 s of looper time pass.
        for (int i = 0; i < 200; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Fragment page : dash.getChildFragmentManager().getFragments())
                if (kind.isInstance(page) && pass.test(Double.parseDouble(
                        ((TextView) page.getView().findViewById(android.R.id.text1)).getText().toString()))) return true;
        }
        return false;
    }

    /** Rides at kmh until the dashboard shows it (CTimers filters it every 30 ms on its own thread). */
    private static boolean ride(MainActivity a, double kmh) throws InterruptedException {
        // Only the input is set; any shown value within 2 km/h passes, so 98.5 counts as 100.
        GblPref.Bd.Filter.speed = kmh;
        return shows(a, SpeedFragment.class, shown -> Math.abs(shown - kmh) < 2);
    }

    @Test
    public void followsSpeedAndLeanAndIgnoresTouchesWhileMoving() throws Exception {
        PhoneMotion.attach(RuntimeEnvironment.getApplication(),
                () -> GblPref.Bd == null ? null : new double[] {GblPref.Bd.Filter.speed, curve});
        // The splash screen is only created; ride later writes through GblPref.Bd, which must be
        // non-null by then.
        Robolectric.buildActivity(SplashActivity.class).create();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DashFragment);
        // A down event at (10, 10) with no meta state, dispatched while riding.
        MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0);

        assertTrue(ride(a, 100));
        assertFalse(GblPref.ENABLE);
        // The down must be reported as unhandled while ENABLE is off.
        assertFalse(a.dispatchTouchEvent(down));

        // At 100 km/h, about 27.8 m/s, a curvature of 1/150 per metre gives a sideways
        // acceleration of v²κ ≈ 5.1 m/s².
        curve = 1 / 150.0;
        assertTrue(shows(a, RollFragment.class, deg -> deg > 10));
        curve = 0;
        // Exactly 0 is required once the road is straight, not just a value close to it.
        assertTrue(shows(a, RollFragment.class, deg -> deg == 0));

        assertTrue(ride(a, 0));
        assertTrue(GblPref.ENABLE);
    }

    @Test
    public void showsItsPagesOnceAfterARotation() {
        Robolectric.buildActivity(SplashActivity.class).create();
        // setup() and recreate() are chained, so the pages are built, torn down and rebuilt once.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment dash = a.getSupportFragmentManager().findFragmentById(R.id.container);
        // Fifteen child fragments means one set of pages, not a restored set plus a newly added
        // one.
        assertEquals(15, dash.getChildFragmentManager().getFragments().size());
    }
}
