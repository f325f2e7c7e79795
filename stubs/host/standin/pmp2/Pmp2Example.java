// Example (not a stand-in): a caller's use of the PMP2 library's calls that the app never makes, against the PMP2 stand-in.
package standin.pmp2;

import android.app.Application;

import com.dralelix.dquidpmp2.btrouter.BTRouter;
import com.dralelix.dquidpmp2.btrouter.command.BTRouterCommand;
import com.dralelix.dquidpmp2.btrouter.commandreply.BTRouterCommandReply;
import com.dralelix.dquidpmp2.btrouter.event.BluetoothStatus;
import com.dralelix.dquidpmp2.btrouter.event.DeviceAssociationEnd;
import com.dralelix.dquidpmp2.btrouter.event.DeviceConnected;
import com.dralelix.dquidpmp2.btrouter.event.DeviceDisconnected;
import com.dralelix.dquidpmp2.btrouter.event.InquiryEnd;
import com.dralelix.dquidpmp2.btrouter.event.InquiryEntry;
import com.dralelix.dquidpmp2.core.DQPMP2Manager;
import com.dralelix.dquidpmp2.core.PMP2;
import com.dralelix.dquidpmp2.interfaces.DQPMP2ManagerListener;
import com.dralelix.dquidpmp2.interfaces.PMP2Listener;
import com.dralelix.sdk.core.DQData;
import com.dralelix.sdk.core.DQProperty;
import com.welvara.multimediaplatform.R;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.sdk.SdkStandIns;

/**
 * Finds and connects the stand-in PMP2 through DQPMP2Manager, then makes the five calls that the
 * app has no caller for (activateIntercom, muteNavigator, shuffleOnOff, setPMP2CustomCanMessage,
 * setPMP2CustomMessage) and one custom CAN message of 9 bytes, which the library refuses. Prints
 * what each call returned and the router's replies; the stand-in prints what the unit received.
 * Run: mvn -q -o test -Dtest=Pmp2Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Pmp2Example {

    private final AtomicReference<PMP2> found = new AtomicReference<>();
    private final AtomicInteger replies = new AtomicInteger();
    private volatile boolean connected;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkStandIns.attach(app);
        Pmp2StandIn.attach(app);
        DQPMP2Manager manager = DQPMP2Manager.getInstance();
        say("init -> " + manager.init(app));
        say("importDbc(caponord) -> " + manager.importDbc(R.raw.caponord));
        DQPMP2ManagerListener finder = new DQPMP2ManagerListener() {
            @Override
            public void onNewPMP2Discovered(PMP2 unit) {
                say("discovered " + unit.getSerial() + " \"" + unit.getName() + "\"");
                found.compareAndSet(null, unit);
            }

            @Override
            public void onErrorOccurred(Error e) {
                say("manager error: " + e.getMessage());
            }
        };
        manager.addListener(finder);
        say("startSearchingPMP2 -> " + manager.startSearchingPMP2());
        Pmp2StandIn.idleUntil(() -> found.get() != null, 10000);
        say("stopSearchingPMP2 -> " + manager.stopSearchingPMP2());
        PMP2 pmp2 = found.get();
        PMP2Listener printer = new Printer();
        pmp2.addListener(printer);
        say("connect -> " + pmp2.connect());
        Pmp2StandIn.idleUntil(() -> connected, 20000);

        int intercom = BTRouter.INTERCOM_STATE_ACTIVATE, mute = BTRouter.DEACTIVATE_MUTE_NAVIGATOR,
                shuffle = BTRouter.SHUFFLE_ACTIVATED;
        say("activateIntercom(" + intercom + ") -> " + pmp2.activateIntercom(intercom));
        Pmp2StandIn.idleUntil(() -> replies.get() >= 1, 5000);
        say("muteNavigator(" + mute + ") -> " + pmp2.muteNavigator(mute));
        Pmp2StandIn.idleUntil(() -> replies.get() >= 2, 5000);
        say("shuffleOnOff(" + shuffle + ") -> " + pmp2.shuffleOnOff(shuffle));
        Pmp2StandIn.idleUntil(() -> replies.get() >= 3, 5000);

        canMessage(pmp2, 0x18FF50E5, new byte[] {0x11, 0x22, 0x33});
        canMessage(pmp2, 0x2A1, new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9}); // 9 bytes: refused
        byte[] text = "Ride safe".getBytes(StandardCharsets.US_ASCII);
        say("setPMP2CustomMessage(\"" + new String(text, StandardCharsets.US_ASCII) + "\", " + text.length + ") -> "
                + pmp2.setPMP2CustomMessage(text, text.length));
        Pmp2StandIn.idleUntil(() -> false, 500);

        say("disconnect -> " + pmp2.disconnect());
        Pmp2StandIn.idleUntil(() -> !connected, 5000);
        Pmp2StandIn.detach();
    }

    private static void canMessage(PMP2 pmp2, int canId, byte[] data) throws InterruptedException {
        say(String.format("setPMP2CustomCanMessage(0x%X, %d, %s) -> %b", canId, data.length, Pmp2Unit.hex(data, 0, data.length),
                pmp2.setPMP2CustomCanMessage(canId, data.length, data)));
        Pmp2StandIn.idleUntil(() -> false, 500);
    }

    static void say(String what) {
        System.out.println("[app] " + what);
    }

    private final class Printer implements PMP2Listener {
        public void onConnection() {
            say("connected");
            connected = true;
        }

        public void onDisconnection() {
            say("disconnected");
            connected = false;
        }

        public void onDataReceived(Map<DQProperty, List<DQData>> data) {
        }

        public void onErrorOccurred(String errorMessage) {
            say("error: " + errorMessage);
        }

        public void onConnectionFailed() {
            say("connection failed");
        }

        public void onReplyTimeoutFiredForCommand(BTRouterCommand command) {
            say(String.format("no reply to command %04X", command.getCommandId()));
            replies.incrementAndGet();
        }

        public void onCommandReplyMessageReceived(BTRouterCommandReply r) {
            say(r.getName() + " reply: " + (r.isResultOk() ? "ok" : "failed"));
            replies.incrementAndGet();
        }

        public void onInquiryEntry(InquiryEntry inquiryEntry) {
        }

        public void onInquiryEnd(InquiryEnd inquiryEnd) {
        }

        public void onDeviceAssociationEnd(DeviceAssociationEnd deviceAssociationEnd) {
        }

        public void onDeviceConnected(DeviceConnected deviceConnected) {
        }

        public void onDeviceDisconnected(DeviceDisconnected deviceDisconnected) {
        }

        public void onBluetoothStatus(BluetoothStatus bluetoothStatus) {
        }
    }
}
