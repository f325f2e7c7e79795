/*
 * Follows a PMP2 from search to live values. The test subscribes on RxBus to the discovered,
 * connected and device-list events. It first feeds the controller a disconnection with nothing
 * connected and a device-list reply built from a raw packet. It then searches, connects to the
 * found serial and waits for both the connected event and a vBatt above zero. Finally it checks
 * that the controller reports the same PMP2 and a vBatt of 13.8.
 */
package com.welvara.multimediaplatform.v2.pmp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dralelix.dquidpmp2.btrouter.commandreply.BTRouterCommandReply;
import com.dralelix.dquidpmp2.core.PMP2;
import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.welvara.multimediaplatform.BlueDashMethod;
import com.welvara.multimediaplatform.GblPref;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.pmp2.Pmp2StandIn;
import standin.sdk.SdkStandIns;

/** From code 1300 up: the PMP2 picked after a search connects and its values reach the filters. */
@RunWith(RobolectricTestRunner.class)
public class Pmp2ControllerTest {

    /**
     * Written by the RxBus subscribers and read in the idleUntil lambdas; volatile makes each
     * write visible to the polling code whatever thread delivers the event.
     */
    private volatile PMP2 found, connected;
    private volatile HashMap<Integer, String> devices;

    @Subscribe(tags = {@Tag(Pmp2Controller.ACTION_PMP2_DISCOVERED)})
    public void onFound(PMP2 pmp2) { found = pmp2; }

    @Subscribe(tags = {@Tag(Pmp2Controller.ACTION_PMP2_CONNECTED)})
    public void onConnected(PMP2 pmp2) { connected = pmp2; }

    @Subscribe(tags = {@Tag(Pmp2Controller.ACTION_GET_DEVICE_LIST)})
    public void onDevices(HashMap<Integer, String> list) { devices = list; }

    @Test
    public void connectsThePickedPmp2AndFeedsItsValuesToTheFilters() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkStandIns.attach(app);
        Pmp2StandIn.attach(app);
        GblPref.vehicleSelected = 1300;
        GblPref.Bd = new BlueDashMethod(app);
        RxBus.get().register(this);
        Pmp2Controller controller = Pmp2Controller.getInstance();
        // nothing connected yet, and an empty device list: neither is posted as null
        controller.onDisconnection();
        controller.onCommandReplyMessageReceived(BTRouterCommandReply.createReplyFromPacket(
                new byte[] {0x40, (byte) 0xFE, 0x0A, 0, 0, 0x55, 0x55, 0x55}));
        // A list must arrive and be empty; a null post would leave devices null, and the wait
        // would fail after 2 s.
        assertTrue(Pmp2StandIn.idleUntil(() -> devices != null, 2000));
        assertTrue(devices.isEmpty());
        controller.searchPmp2();
        assertTrue(Pmp2StandIn.idleUntil(() -> found != null, 10000));
        // The discovered PMP2 must be the one with Pmp2StandIn.SERIAL, and its serial is what the
        // connect call uses.
        assertEquals(Pmp2StandIn.SERIAL, found.getSerial());
        controller.connectToPmp2WithSerial(found.getSerial());
        // The wait needs both conditions, so the checks below never run before the event or the
        // first value has arrived.
        assertTrue(Pmp2StandIn.idleUntil(() -> connected != null && GblPref.Bd.Filter.vBatt > 0, 20000));
        // The controller must hand back the very object the connected event carried, not an equal
        // copy.
        assertSame(connected, controller.getConnectedPMP2());
        assertEquals(13.8, GblPref.Bd.Filter.vBatt, 0.01);
    }
}
