/*
 * Runs the PMP2 library end to end in Robolectric. It attaches SdkStandIns and Pmp2StandIn to the
 * application, initialises DQPMP2Manager, imports a DBC resource and waits for a PMP2 to be
 * discovered. It then connects, subscribes, sends commands, drops the link and reconnects.
 * Listener callbacks write into one shared map, and Pmp2StandIn.idleUntil waits for keys in that
 * map to appear. A second test checks when PropertyReadConfBuilder rejects an identifier.
 */
package com.dralelix.dquidpmp2.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.dralelix.dquidpmp2.btrouter.command.BTRouterCommand;
import com.dralelix.dquidpmp2.btrouter.commandreply.BTRouterCommandReply;
import com.dralelix.dquidpmp2.btrouter.commandreply.ReadSwVersionReply;
import com.dralelix.dquidpmp2.btrouter.event.BluetoothStatus;
import com.dralelix.dquidpmp2.btrouter.event.DeviceAssociationEnd;
import com.dralelix.dquidpmp2.btrouter.event.DeviceConnected;
import com.dralelix.dquidpmp2.btrouter.event.DeviceDisconnected;
import com.dralelix.dquidpmp2.btrouter.event.InquiryEnd;
import com.dralelix.dquidpmp2.btrouter.event.InquiryEntry;
import com.dralelix.dquidpmp2.datastructures.PropertyReadConfBuilder;
import com.dralelix.dquidpmp2.exception.JsonFileisNotValidException;
import com.dralelix.dquidpmp2.interfaces.DQPMP2ManagerListener;
import com.dralelix.dquidpmp2.interfaces.PMP2Listener;
import com.dralelix.sdk.core.DQData;
import com.dralelix.sdk.core.DQProperty;
import com.welvara.multimediaplatform.R;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.pmp2.Pmp2StandIn;
import standin.sdk.SdkStandIns;

/** The PMP2 library finds the unit, connects, streams its values and talks to its router. */
@RunWith(RobolectricTestRunner.class)
public class DQPMP2ManagerTest {

    /**
     * Written by both listeners and read by the idleUntil conditions; the keys are "pmp2",
     * "connected", "disconnected", "reply" and property names such as "engine_speed".
     */
    private final Map<String, Object> got = new ConcurrentHashMap<>();

    @Test
    public void findsConnectsStreamsAndCommandsThePmp2() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkStandIns.attach(app);
        Pmp2StandIn.attach(app);
        DQPMP2Manager manager = DQPMP2Manager.getInstance();
        assertTrue(manager.init(app));
        // Importing the DBC resource comes before the search, so the discovered PMP2 is expected
        // to carry its properties, such as engine_speed.
        assertTrue(manager.importDbc(R.raw.caponord));
        DQPMP2ManagerListener found = new DQPMP2ManagerListener() {
            public void onNewPMP2Discovered(PMP2 pmp2) { got.put("pmp2", pmp2); }
            public void onErrorOccurred(Error error) { }
        };
        manager.addListener(found);
        manager.startSearchingPMP2();
        assertTrue(Pmp2StandIn.idleUntil(() -> got.containsKey("pmp2"), 10000));
        PMP2 pmp2 = (PMP2) got.get("pmp2");
        // engine_speed must be among the properties as soon as the PMP2 is discovered, before any
        // connection.
        assertTrue(pmp2.getProperties().containsKey("engine_speed"));

        PMP2Listener listener = new Recorder();
        // The Recorder is added before connect so the onConnection callback is not missed.
        pmp2.addListener(listener);
        assertTrue(pmp2.connect());
        assertTrue(Pmp2StandIn.idleUntil(() -> got.containsKey("connected"), 20000));
        // Subscribing and the two commands are issued only after onConnection has been seen.
        assertTrue(pmp2.subscribeToAllProperties(100));
        assertTrue(pmp2.readSwVersion());
        assertTrue(pmp2.setLanguage(3));
        // Waits for both the command reply and a streamed value, which may arrive in either order.
        assertTrue(Pmp2StandIn.idleUntil(() -> got.containsKey("reply") && got.containsKey("engine_speed"), 10000));
        assertEquals("2.1", ((ReadSwVersionReply) got.get("reply")).getApplicationSwVersion());
        // Only a lower bound is checked, so any engine speed of 1100 or more passes.
        assertTrue((Double) got.get("engine_speed") >= 1100);
        // setLanguage returning true only means the command was sent; this waits until the unit
        // side actually reports language 3.
        assertTrue(Pmp2StandIn.idleUntil(() -> Pmp2StandIn.language() == 3, 5000));

        // the unit drops the link; the PMP2 connects again
        got.remove("connected");
        Pmp2StandIn.dropLink();
        assertTrue(Pmp2StandIn.idleUntil(() -> got.containsKey("disconnected"), 10000));
        assertTrue(pmp2.connect());
        assertTrue(Pmp2StandIn.idleUntil(() -> got.containsKey("connected"), 20000));
    }

    /**
     * The duplicate check belongs to each builder: a new builder accepts identifier 9 even after
     * another builder took it, but the same builder throws JsonFileisNotValidException when given
     * 9 a second time.
     */
    @Test
    public void aConfigurationReadsAgainButRepeatsNoIdentifier() throws Exception {
        // the reader makes one builder per configuration file
        new PropertyReadConfBuilder().setIdentifier(9);
        PropertyReadConfBuilder again = new PropertyReadConfBuilder().setIdentifier(9);
        try {
            again.setIdentifier(9);
            // Reached only if the second setIdentifier did not throw.
            fail("an identifier twice in one file");
        } catch (JsonFileisNotValidException expected) {
        }
    }

    /**
     * Records PMP2 callbacks into the shared map; callbacks the tests do not check are left empty.
     */
    private class Recorder implements PMP2Listener {
        public void onConnection() { got.put("connected", true); }
        public void onConnectionFailed() { }
        public void onDisconnection() { got.put("disconnected", true); }
        public void onErrorOccurred(String s) { }
        /**
         * Stores only the first value of each property's list under the property name, so a later
         * update overwrites an earlier one and an empty list would throw.
         */
        public void onDataReceived(Map<DQProperty, List<DQData>> map) {
            for (Map.Entry<DQProperty, List<DQData>> e : map.entrySet())
                got.put(e.getKey().getName(), e.getValue().get(0).getDoubleValue());
        }
        public void onCommandReplyMessageReceived(BTRouterCommandReply reply) { got.put("reply", reply); }
        public void onReplyTimeoutFiredForCommand(BTRouterCommand command) { }
        public void onBluetoothStatus(BluetoothStatus status) { }
        public void onInquiryEntry(InquiryEntry entry) { }
        public void onInquiryEnd(InquiryEnd end) { }
        public void onDeviceConnected(DeviceConnected connected) { }
        public void onDeviceDisconnected(DeviceDisconnected disconnected) { }
        public void onDeviceAssociationEnd(DeviceAssociationEnd end) { }
    }
}
