// Example (not a stand-in): a caller's use of the SDK against the stand-ins, printing what comes back.
package standin.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import com.dralelix.sdk.core.DQData;
import com.dralelix.sdk.core.DQDataUploadRequestListener;
import com.dralelix.sdk.core.DQError;
import com.dralelix.sdk.core.DQManager;
import com.dralelix.sdk.core.DQManagerListener;
import com.dralelix.sdk.core.DQObject;
import com.dralelix.sdk.core.DQObjectListener;
import com.dralelix.sdk.core.DQObjectPicture;
import com.dralelix.sdk.core.DQObjectPictureListener;
import com.dralelix.sdk.core.DQProperty;
import com.dralelix.sdk.core.DQRequestType;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import org.apache.http.HttpResponse;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Discovers the stand-in units (Bluetooth 2.1, BLE, MQTT), connects to each, reads, writes, subscribes (fast on the DQ V2
 * unit), uploads a value with an OAuth token and fetches an object picture, printing every answer.
 * Run: mvn -q -o test -Dtest=SdkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DQUnitDeviceShadow.class)
public class SdkExample {

    private final Map<String, DQObject> found = new ConcurrentHashMap<>();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkStandIns.attach(app);
        DQManager.MAIN_INSTANCE.setListener(new Printer(app));
        DQManager.MAIN_INSTANCE.startDiscovering();
        waitFor(() -> found.size() >= 4, 20000);
        for (DQObject o : found.values()) {
            o.setListener(new ObjectPrinter(o.getObjectId()));
        }
        // One Bluetooth 2.1 link at a time: the DraleLixIO unit first, then the DQ V2 unit.
        DQObject io = found.get("bike-01");
        DQObject v2 = found.get("bike-02");
        DQObject mqtt = found.get("bike-03");
        say("bike-03", "connect() -> " + mqtt.connect());
        say("bike-01", "connect() -> " + io.connect());
        waitFor(io::isConnected, 15000);
        say("bike-01", "read(speed) -> " + io.read("speed", false));
        say("bike-01", "write(lights=true, ack) -> " + io.write(new DQData(true), "lights", true));
        say("bike-01", "subscribe(speed, ack) -> " + io.subscribe("speed", true));
        pause(1200);
        say("bike-01", "unsubscribe(speed) -> " + io.unsubscribe("speed", false));
        pause(300);
        say("bike-01", "disconnect() -> " + io.disconnect());
        waitFor(() -> !io.isConnected(), 5000);

        say("bike-02", "connect() -> " + v2.connect());
        waitFor(v2::isConnected, 15000);
        say("bike-02", "write(display=010203) -> " + v2.write(new DQData(new byte[] {1, 2, 3}), "display", false));
        say("bike-02", "fastSubscribe(rpm, temperature, 200 ms) -> " + v2.fastSubscribeToProperties(Arrays.asList("rpm", "temperature"), 200, false));
        pause(1000);
        say("bike-02", "fastUnsubscribe -> " + v2.fastUnsubscribeFromProperties(Arrays.asList("rpm", "temperature"), false));

        waitFor(mqtt::isConnected, 5000);
        say("bike-03", "subscribe(fuel) -> " + mqtt.subscribe("fuel", false));
        say("bike-03", "write(mode=sport) -> " + mqtt.write(new DQData("sport"), "mode", false));
        pause(1000);
        say("bike-03", "unsubscribe(fuel) -> " + mqtt.unsubscribe("fuel", false));
        say("bike-03", "unit took writes " + SdkStandIns.mqttUnit.writes);

        DQObject le = found.get("bike-04");
        say("bike-04", "connect() over BLE -> " + le.connect());
        waitFor(le::isConnected, 15000);
        say("bike-04", "read(speed) -> " + le.read("speed", false));
        say("bike-04", "subscribe(speed, ack) -> " + le.subscribe("speed", true));
        pause(1000);
        say("bike-04", "disconnect() -> " + le.disconnect());

        HttpURLConnection c = (HttpURLConnection) new URL(SdkStandIns.server.baseUrl() + "api/v1/oauth/token").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("YOUR_USERNAME:YOUR_PASSWORD".getBytes()));
        JSONObject token = new JSONObject(new String(c.getInputStream().readAllBytes()));
        say("server", "setOAuthAccessToken -> " + DQManager.MAIN_INSTANCE.setOAuthAccessToken(token.getString("access_token"), token.getLong("expires_in")));
        DQProperty speed = io.getPropertiesByName().get("speed");
        say("server", "uploadData -> id " + DQManager.MAIN_INSTANCE.uploadData(new DQDataUploadRequestListener() {
            @Override
            public void onResponseReceived(String reference, HttpResponse response) {
                say("server", "upload " + reference + " answered " + response.getStatusLine());
            }

            @Override
            public void onRequestFailed(String reference, String response) {
                say("server", "upload " + reference + " failed: " + response);
            }
        }, io, speed, new DQData(12.5), false));
        say("server", "requestPicDrawable -> " + io.getPicture().requestPicDrawable(new DQObjectPictureListener() {
            @Override
            public void onPicReceived(DQObjectPicture picture, Drawable drawable) {
                say("server", "picture of bike-01: " + drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight()
                        + ", dominant colour " + picture.getDominantColor());
            }

            @Override
            public void onPicRequestError(DQObjectPicture picture, DQError error) {
                say("server", "picture error: " + error.getMessage());
            }

            @Override
            public void onThumbRequestError(DQObjectPicture picture, DQError error) {
                say("server", "thumbnail error: " + error.getMessage());
            }
        }));
        pause(1500);
        say("bike-02", "disconnect() -> " + v2.disconnect());
        say("bike-03", "disconnect() -> " + mqtt.disconnect());
        pause(1000);
    }

    static void say(String who, String what) {
        System.out.println("[" + who + "] " + what);
    }

    static void pause(long ms) throws InterruptedException {
        waitFor(() -> false, ms);
    }

    /** Runs the main looper (where broadcasts and service connections land) until done or timeout. */
    static boolean waitFor(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    static String values(Map<DQProperty, List<DQData>> update) {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<DQProperty, List<DQData>> e : update.entrySet()) {
            for (DQData d : e.getValue()) {
                s.append(e.getKey() == null ? "?" : e.getKey().getName()).append('=').append(d.getStringValue()).append(' ');
            }
        }
        return s.toString().trim();
    }

    private final class Printer implements DQManagerListener {
        private final Context context;

        Printer(Context context) {
            this.context = context;
        }

        @Override
        public void onNewObjectDiscovered(DQObject o) {
            say("manager", "discovered " + o.getObjectId() + " \"" + o.getName() + "\" at " + o.getLat() + "," + o.getLon()
                    + " properties " + o.getPropertiesByName().keySet());
            found.put(o.getObjectId(), o);
        }

        @Override
        public void onDiscoveryError(DQError e) {
            say("manager", "discovery error: " + e.getMessage());
        }

        @Override
        public void onObjectConnected(DQObject o) {
            say("manager", "connected " + o.getObjectId());
        }

        @Override
        public void onObjectDisconnected(DQObject o) {
            say("manager", "disconnected " + o.getObjectId());
        }

        @Override
        public void onObjectConnectionFail(DQObject o, DQError error) {
            say("manager", "connection to " + o.getObjectId() + " failed: " + error.getMessage());
        }

        @Override
        public void onObjectPropertiesUpdated(DQObject o) {
        }

        @Override
        public void onDataReceived(DQObject o, Map<DQProperty, List<DQData>> update) {
        }

        @Override
        public void onWriteRequestACKed(DQObject o, Map<? extends DQProperty, ? extends DQData> written) {
        }

        @Override
        public void onCommandRequestACKed(DQObject o, DQRequestType type, Collection<? extends DQProperty> properties) {
        }

        @Override
        public void onWriteRequestACKError(DQObject o, Map<? extends DQProperty, ? extends DQData> written, DQError error) {
        }

        @Override
        public void onCommandRequestACKError(DQObject o, DQRequestType type, Collection<? extends DQProperty> properties, DQError error) {
        }

        @Override
        public void onErrorOccurred(DQError error) {
            say("manager", "error: " + error.getMessage());
        }

        @Override
        public Context provideApplicationContext() {
            return context;
        }
    }

    private static final class ObjectPrinter implements DQObjectListener {
        private final String id;

        ObjectPrinter(String id) {
            this.id = id;
        }

        @Override
        public void onDataReceived(Map<DQProperty, List<DQData>> update) {
            say(id, "values " + values(update));
        }

        @Override
        public void onConnectionEstablished() {
            say(id, "connection established");
        }

        @Override
        public void onConnectionFailed(DQError error) {
            say(id, "connection failed: " + error.getMessage());
        }

        @Override
        public void onDisconnection() {
            say(id, "disconnected");
        }

        @Override
        public void onErrorOccurred(DQError error) {
            say(id, "error: " + error.getMessage());
        }

        @Override
        public void onPropertiesUpdated() {
            say(id, "properties updated");
        }

        @Override
        public void onWriteRequestACKed(Map<? extends DQProperty, ? extends DQData> written) {
            say(id, "write acked " + written.keySet().iterator().next().getName());
        }

        @Override
        public void onCommandRequestACKed(DQRequestType request, Collection<? extends DQProperty> properties) {
            say(id, request + " acked");
        }

        @Override
        public void onWriteRequestACKError(Map<? extends DQProperty, ? extends DQData> written, DQError error) {
            say(id, "write ack error: " + error.getMessage());
        }

        @Override
        public void onCommandRequestACKError(DQRequestType request, Collection<? extends DQProperty> properties, DQError error) {
            say(id, request + " ack error: " + error.getMessage());
        }
    }
}
