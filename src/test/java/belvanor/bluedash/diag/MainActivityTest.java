/*
 * Drives the diag MainActivity through its menu against an attached BlueDashDongle, and checks
 * that OBD and CAN readings appear in its text view.
 */
package belvanor.bluedash.diag;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;
import belvanor.bluedash.SDK.BluetoothManager;
import belvanor.bluedash.SDK.DataManager;
import com.welvara.multimediaplatform.R;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import standin.dongle.BlueDashDongle;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        // Clears the handler first, then detaches the dongle, then drops both singletons so that
        // nothing carries over to the next test.
        BluetoothManager.getInstance().setEventHandler(null);
        BlueDashDongle.detach();
        BluetoothManager.deleteInstance();
        DataManager.deleteInstance();
    }

    @Test
    public void menuConnectsOpensSetsAuthenticatesAndShowsObdAndCanLines() throws Exception {
        BlueDashDongle.attach(RuntimeEnvironment.getApplication());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView text = a.findViewById(R.id.main_text);

        shadowOf(a).clickMenuItem(R.id.diag_connect);
        // Connecting is asynchronous, so the test waits for the toast before sending the session
        // commands.
        waitFor(() -> "Connected".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(a).clickMenuItem(R.id.diag_open_session);
        shadowOf(a).clickMenuItem(R.id.diag_data_setting);
        shadowOf(a).clickMenuItem(R.id.diag_auth);
        // Waits until a CAN signal line has arrived after authentication.
        waitFor(() -> text.getText().toString().contains("Signal: rpm"));

        String lines = text.getText().toString();
        // The text must begin with the PID 12 line for mode 1 and ecu 0.
        assertTrue(lines, lines.startsWith("PID: 12 mode: 1 ecu: 0 value: "));
        assertTrue(lines, lines.contains("PID: 13 mode: 1") && lines.contains("Signal: speed value: "));
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds, each sleeping 30 ms so other threads can run and then running
        // main-looper tasks due in the next 30 ms.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        }
        // The condition is checked one last time, so a wait that times out fails the test.
        assertTrue("timed out", done.getAsBoolean());
    }
}
