package com.welvara.multimediaplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import belvanor.bluedash.SDK.BluetoothManager;
import belvanor.bluedash.SDK.DataManager;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.dongle.BlueDashDongle;

@RunWith(RobolectricTestRunner.class)
public class BlueDashMethodTest {
    private Activity screen;

    /**
     * Also called between the loop's vehicle codes, so each code gets a newly attached dongle and
     * new SDK singletons.
     */
    @After
    public void tearDown() {
        BluetoothManager.getInstance().setEventHandler(null);
        BlueDashDongle.detach();
        BluetoothManager.deleteInstance();
        DataManager.deleteInstance();
    }

    private BlueDashMethod connect(int code, String dbc) {
        // The vehicle code and DBC name are set before the method object is built and the device
        // is chosen.
        GblPref.vehicleSelected = code;
        GblPref.selectedDbc = dbc;
        BlueDashDongle.attach(RuntimeEnvironment.getApplication());
        screen = Robolectric.buildActivity(Activity.class).setup().get();
        GblPref.Bd = new BlueDashMethod(screen);
        GblPref.Bd.deviceSelected(BlueDashDongle.MAC);
        return GblPref.Bd;
    }

    @Test
    public void dongleUsersReachLiveValues() throws Exception {
        // Code 1000 goes with the "california" DBC; 1100 and 1200 go with "vsette".
        for (int code : new int[] {1000, 1100, 1200}) {
            BlueDashMethod bd = connect(code, code == 1000 ? "california" : "vsette");
            waitFor(() -> bd.Filter.speed > 5);
            // Analogic[0] divided by 3640 must read 13.8 within 0.01; a raw 50232, for example,
            // gives 50232 / 3640 = 13.8.
            assertEquals(13.8, bd.Analogic[0] / 3640, 0.01);
            // No activity was started, so no error screen opened while the values flowed.
            assertNull(shadowOf(screen).getNextStartedActivity());
            tearDown();
        }
    }

    @Test
    public void aDroppedLinkOpensTheErrorScreen() throws Exception {
        BlueDashMethod bd = connect(1100, "vsette");
        // The link is dropped only after GOTDATA turns true, so the error comes from losing a live
        // link rather than from a failed connect.
        waitFor(() -> bd.GOTDATA);
        BlueDashDongle.dropLink();
        // Peek leaves the intent queued, so getNextStartedActivity below still reads it.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);

        Intent error = shadowOf(screen).getNextStartedActivity();
        assertEquals(FinActivity.class.getName(), error.getComponent().getClassName());
        // The default is 0, so a missing TIPO extra fails the check instead of passing.
        assertEquals(1, error.getIntExtra("TIPO", 0));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of 30 ms, about 9 seconds of real and looper time, ending early once
        // the condition holds.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        }
        // Checks once more after the loop, so that a condition never met fails with "timed out".
        assertTrue("timed out", done.getAsBoolean());
    }
}
