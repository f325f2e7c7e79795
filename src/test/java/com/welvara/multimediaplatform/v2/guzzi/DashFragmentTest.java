package com.welvara.multimediaplatform.v2.guzzi;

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
import com.welvara.multimediaplatform.v2.dash.SpeedFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** J5: the dashboard follows the filtered speed and touches are ignored above 5 km/h. */
@RunWith(RobolectricTestRunner.class)
public class DashFragmentTest {

    @Before
    public void fresh() {
        CoreState.reset();
    }

    @After
    public void stopTimers() {
        CoreState.reset();
    }

    private static double shownSpeed(MainActivity a) {
        Fragment dash = a.getSupportFragmentManager().findFragmentById(R.id.container);
        for (Fragment page : dash.getChildFragmentManager().getFragments())
            if (page instanceof SpeedFragment)
                return Double.parseDouble(((TextView) page.getView().findViewById(android.R.id.text1)).getText().toString());
        throw new AssertionError("no speed page");
    }

    /** Rides at kmh until the dashboard shows it (CTimers filters it every 30 ms on its own thread). */
    private static boolean ride(MainActivity a, double kmh) throws InterruptedException {
        GblPref.Bd.Filter.speed = kmh;
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (Math.abs(shownSpeed(a) - kmh) < 2) return true;
        }
        return false;
    }

    @Test
    public void followsSpeedAndIgnoresTouchesWhileMoving() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DashFragment);
        MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0);

        assertTrue(ride(a, 100));
        assertFalse(GblPref.ENABLE);
        assertFalse(a.dispatchTouchEvent(down));

        assertTrue(ride(a, 0));
        assertTrue(GblPref.ENABLE);
    }
}
