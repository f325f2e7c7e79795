package com.welvara.multimediaplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.welvara.multimediaplatform.Functions.CTimers;
import com.welvara.multimediaplatform.Utils.GPSTracker;
import com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.pmp2.Pmp2StandIn;
import standin.sdk.SdkStandIns;

/**
 * The first link to the PMP2 goes unanswered; the background service searches again, finds the
 * stored PMP2, connects, reads its version and stops; the ride's values then flow.
 */
@RunWith(RobolectricTestRunner.class)
public class Pmp2BackgroundServiceTest {

    @Test
    public void reconnectsToTheStoredPmp2AndStopsOnceItsVersionIsRead() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkStandIns.attach(app);
        System.setProperty("pmp2.silentFirstLink", "true");
        Pmp2StandIn.attach(app);
        System.clearProperty("pmp2.silentFirstLink");
        GblPref.vehicleSelected = 1300;
        GblPref.Bd = new BlueDashMethod(app);
        GblPref.Tmr = new CTimers(app);
        GblPref.gps = new GPSTracker(app);
        Pmp2Controller.getInstance().saveMyPmp2Serial(Pmp2StandIn.SERIAL);
        final Pmp2BackgroundService service = Robolectric.buildService(Pmp2BackgroundService.class)
                .create().startCommand(0, 1).get();
        assertTrue(Pmp2StandIn.idleUntil(() -> shadowOf(service).isStoppedBySelf(), 40000));
        assertEquals("2.1", GblPref.pmp2SwVersion);
        assertEquals(Pmp2StandIn.SERIAL, GblPref.pmp2SerialNum);
        assertTrue(Pmp2Controller.getInstance().getConnectedPMP2().isConnected());
        // the ride's values flow, so Menu_Activity stops waiting for them
        assertTrue(Pmp2StandIn.idleUntil(() -> !GblPref.CONNECTEDMODE, 5000));
    }
}
