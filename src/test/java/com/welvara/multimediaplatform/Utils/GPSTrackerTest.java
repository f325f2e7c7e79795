/*
 * Builds GPSTracker twice, once with both location permissions denied and once with fine location
 * granted, the GPS provider enabled and a simulated fix. Each time its getters are called from a
 * worker thread, as the position timer calls them.
 */
package com.welvara.multimediaplatform.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/** The 1 s position timer polls it from its own thread: no fix or no permission must not throw. */
@RunWith(RobolectricTestRunner.class)
public class GPSTrackerTest {

    /**
     * Runs c on a new single-thread executor and blocks for its result, so a getter that throws
     * fails the test through an ExecutionException instead of returning a value.
     */
    private static <T> T offMainThread(Callable<T> c) throws Exception {
        return Executors.newSingleThreadExecutor().submit(c).get();
    }

    @Test
    public void pollsOffTheMainThreadWithAndWithoutPermission() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        GPSTracker denied = new GPSTracker(app);
        assertFalse(offMainThread(denied::canGetLocation));
        // With no permission the latitude must be exactly 0, since the delta is 0.
        assertEquals(0, offMainThread(denied::getLatitude), 0);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        GPSTracker gps = new GPSTracker(app);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.46);
        fix.setLongitude(9.19);
        fix.setTime(System.currentTimeMillis());
        // The fix is simulated after construction, so canGetLocation must see a location that
        // arrived after the tracker was built.
        shadowOf(lm).simulateLocation(fix);
        assertTrue(offMainThread(gps::canGetLocation));
        // A tolerance of 1e-9 means the longitude must come back exactly as it was set, 9.19.
        assertEquals(9.19, offMainThread(gps::getLongitude), 1e-9);
    }
}
