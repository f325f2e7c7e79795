/*
 * Checks, in a Robolectric environment, which events BluetoothManager posts to its event handler
 * when a session is opened and then closed.
 */
package belvanor.bluedash.SDK;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest {

    @After
    public void tearDown() {
        // Resets the singleton so the next test starts with a fresh manager.
        BluetoothManager.deleteInstance();
    }

    @Test
    public void sessionCommandsWithoutALinkReportNotConnected() {
        List<Integer> events = new ArrayList<>();
        BluetoothManager manager = BluetoothManager.getInstance();
        manager.setEventHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                events.add(msg.what);
            }
        });

        manager.openBelvanorSession();
        manager.closeBelvanorSession();
        // Messages reach the main-looper handler only when the looper runs, so it is drained
        // before the assertion.
        shadowOf(Looper.getMainLooper()).idle();

        // Each of the two calls posts two events, 400 and then 402.
        assertEquals(List.of(400, 402, 400, 402), events);
    }
}
