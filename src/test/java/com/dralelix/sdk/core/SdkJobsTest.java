/*
 * Exercises the SDK through DQManager and DQObject the way an app does: discovery, connecting,
 * reads, writes, subscriptions, server calls, uploads and pictures. Before each test, discover
 * registers a Recorder and fills found with the four units, reusing objects the SDK already knows.
 * Each test waits on strings that the listener classes add to events. waitFor drives the
 * Robolectric main looper while it polls, so callbacks posted to the main thread run.
 */
package com.dralelix.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.apache.http.HttpResponse;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.sdk.DQUnitDeviceShadow;
import standin.sdk.SdkStandIns;

/** The SDK's jobs against the stand-ins, as a caller does them. */
// The SDK keeps the Bluetooth adapter it first finds (one per process on a phone), while the host gives
// each test a new one; by name, the LE scan test runs first, when the SDK finds the adapter.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DQUnitDeviceShadow.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SdkJobsTest {

    /**
     * Objects keyed by object id, filled by the Recorder and from knownObjects; the tests look
     * units up here by id.
     */
    private final Map<String, DQObject> found = new ConcurrentHashMap<>();
    /**
     * Each callback adds one line, such as "bike-01 speed=10.0" or "upload 5 201"; a
     * CopyOnWriteArrayList lets waitFor iterate while callbacks add.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void discover() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkStandIns.attach(app);
        // A new Recorder is set for each test because found belongs to the test instance and the
        // Recorder writes into it.
        DQManager.MAIN_INSTANCE.setListener(new Recorder(app));
        // The SDK outlives a test: objects found by an earlier test are known already.
        for (DQObject o : DQManager.MAIN_INSTANCE.knownObjects()) {
            found.put(o.getObjectId(), o);
        }
        // Discovery runs only while fewer than four objects are known, and then waits up to 15 s
        // for exactly four.
        if (found.size() < 4) {
            DQManager.MAIN_INSTANCE.startDiscovering();
            assertTrue(waitFor(() -> found.size() == 4, 15000));
            DQManager.MAIN_INSTANCE.stopDiscovering();
        }
    }

    /** A DraleLixIO unit over Bluetooth 2.1: authenticated link, read, acked write and subscription. */
    @Test
    public void bluetooth21Unit() throws Exception {
        DQObject bike = connect("bike-01");
        // The false flag asks for no acknowledgement here, unlike the write and subscribe calls
        // below, whose true flags are each paired with waiting for an "acked" event.
        assertTrue(bike.read("speed", false));
        assertTrue(waitFor(() -> events.contains("bike-01 speed=10.0"), 5000));
        assertTrue(bike.write(new DQData(true), "lights", true));
        assertTrue(waitFor(() -> events.contains("bike-01 write acked"), 5000));
        assertTrue(bike.subscribe("speed", true));
        assertTrue(waitFor(() -> events.contains("bike-01 SUBSCRIBE acked") && events.contains("bike-01 speed=10.1"), 5000));
        // Besides the callbacks, the unit keyed "0000000000000A01" must have recorded this exact
        // message.
        assertTrue(SdkStandIns.units.get("0000000000000A01").received.contains("IO:0002" + "01FF"));
        disconnect(bike);
    }

    /** A DraleLixIO unit over BLE: found by LE scan, authenticated over GATT, read and acked subscription. */
    @Test
    public void bleUnit() throws Exception {
        DQObject bike = connect("bike-04");
        assertTrue(bike.read("speed", false));
        assertTrue(waitFor(() -> events.contains("bike-04 speed=500.0"), 5000));
        assertTrue(bike.subscribe("speed", true));
        assertTrue(waitFor(() -> events.contains("bike-04 SUBSCRIBE acked") && events.contains("bike-04 speed=501.0"), 5000));
        disconnect(bike);
    }

    /** An LE scan started again soon after a stop runs its full 30 s, not cut short by the first scan's timer. */
    @Test
    public void bleScanStartedAgainAfterAStopRunsItsFullTime() throws Exception {
        // Timing: the first scan starts at 0 s and stops at once; 20 s pass; the second scan
        // starts at 20 s. A 30 s timer left over from the first scan would end the second one at
        // 30 s, 10 s in. At 35 s the LE scan callbacks must still be registered.
        DQManager.MAIN_INSTANCE.startDiscovering();
        DQManager.MAIN_INSTANCE.stopDiscovering();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        DQManager.MAIN_INSTANCE.startDiscovering();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        // Stops the second scan so it does not keep running into later tests.
        DQManager.MAIN_INSTANCE.stopDiscovering();
    }

    /** A GPRS unit over MQTT: values by name, writes by name. */
    @Test
    public void mqttUnit() throws Exception {
        DQObject bike = connect("bike-03");
        assertTrue(bike.subscribe("fuel", false));
        // Any fuel value passes, since only the "bike-03 fuel=" prefix is checked.
        assertTrue(waitFor(() -> events.stream().anyMatch(e -> e.startsWith("bike-03 fuel=")), 5000));
        assertTrue(bike.write(new DQData("sport"), "mode", false));
        // The write is checked on the unit side, as recorded by SdkStandIns.mqttUnit, because
        // false asks for no acknowledgement.
        assertTrue(waitFor(() -> SdkStandIns.mqttUnit.writes.contains("mode=sport"), 5000));
        disconnect(bike);
    }

    /** A DQ V2 unit: handshake to Ready, write, fast subscription streaming values. */
    @Test
    public void dqV2Unit() throws Exception {
        DQObject bike = connect("bike-02");
        List<String> received = SdkStandIns.units.get("0000000000000B02").received;
        // By the time connect returns, the unit has recorded three messages: one whose id is 112
        // (the value CiaoMessage.mid has in SdkRulesTest), plus 1 and 16.
        assertTrue(received.stream().anyMatch(r -> r.startsWith("V2:112:")) && received.contains("V2:1:") && received.contains("V2:16:"));
        assertTrue(bike.write(new DQData(new byte[] {1, 2, 3}), "display", false));
        // The written bytes {1, 2, 3} come back as a value whose getStringValue is "010203".
        assertTrue(waitFor(() -> events.contains("bike-02 display=010203"), 5000));
        assertTrue(received.contains("V2:39:010C03010203"));
        // Both properties are fast-subscribed with 100 as the first numeric argument, and both
        // must stream a value before unsubscribing.
        assertTrue(bike.fastSubscribeToProperties(Arrays.asList("rpm", "temperature"), 100, false));
        assertTrue(waitFor(() -> events.contains("bike-02 rpm=3001.0") && events.contains("bike-02 temperature=21.0"), 5000));
        assertTrue(bike.fastUnsubscribeFromProperties(Arrays.asList("rpm", "temperature"), false));
        disconnect(bike);
    }

    /** The server names and configures objects, answers uploads (token needed) and pictures. */
    @Test
    public void sdkServer() throws Exception {
        // Uses bike-01 without connecting; its name and latitude come from the server, not from
        // the unit.
        DQObject bike = found.get("bike-01");
        assertEquals("Red bike", bike.getName());
        assertEquals(45.46, bike.getLat(), 1e-9);
        // Properties arrive later than the object itself, so this waits for speed, lights and
        // label to appear.
        assertTrue(waitFor(() -> bike.getPropertiesByName().keySet().containsAll(Arrays.asList("speed", "lights", "label")), 5000));
        DQProperty speed = bike.getPropertiesByName().get("speed");
        // With the token reset, the upload must be answered with status 401.
        AuthHelper.MAIN_INSTANCE.resetOAuthAccessToken();
        DQManager.MAIN_INSTANCE.uploadData(new Uploads(), bike, speed, new DQData(12.5), false);
        assertTrue(waitFor(() -> events.stream().anyMatch(e -> e.endsWith(" 401")), 5000));
        assertTrue(DQManager.MAIN_INSTANCE.setOAuthAccessToken(SdkStandIns.server.issueToken(), 60));
        // The returned id is the reference passed to Uploads, so the event reads "upload <id>
        // 201".
        long id = DQManager.MAIN_INSTANCE.uploadData(new Uploads(), bike, speed, new DQData(12.5), false);
        assertTrue(waitFor(() -> events.contains("upload " + id + " 201"), 5000));
        // The server stores the value as a quoted string, "12.5", not as a number.
        assertTrue(SdkStandIns.server.uploads.get(SdkStandIns.server.uploads.size() - 1).contains("\"value\":\"12.5\""));
        assertTrue(bike.getPicture().requestPicDrawable(new Pictures()));
        assertTrue(waitFor(() -> events.contains("picture 48x32"), 5000));
    }

    /** An object whose configuration document is cached (as the PMP2 library saves it) is named without the server. */
    @Test
    public void cachedObjectDocumentNamesTheObject() throws Exception {
        String id = "3000AABBCCDDEEFF";
        // The object is cached under the key "DQObject-" followed by its id; with that document
        // present, the info request names the object "PMP2" through onNewObjectDiscovered.
        SharedObjects.MAIN_INSTANCE.saveToCache("DQObject-" + id,
                "{\"objectName\":\"PMP2\",\"serialNumber\":\"" + id + "\",\"unitType\":1,\"visibility\":\"private\",\"objectProperties\":[]}");
        ServerRequests.MAIN_INSTANCE.getDQObjectInfoForId(id);
        assertTrue(waitFor(() -> found.containsKey(id), 5000));
        assertEquals("PMP2", found.get(id).getName());
        // The object is removed from the register so it does not stay known to tests that run
        // later in the same process.
        SharedObjects.MAIN_INSTANCE.removeDQObjectFromRegister(id);
    }

    /**
     * Sets the recording listener before connecting so that onConnectionEstablished is seen, then
     * waits up to 10 s for it; an id missing from found fails with NullPointerException.
     */
    private DQObject connect(String id) throws InterruptedException {
        DQObject bike = found.get(id);
        bike.setListener(new ObjectRecorder(id));
        assertTrue(bike.connect());
        assertTrue(waitFor(() -> events.contains(id + " connected"), 10000));
        return bike;
    }

    /**
     * disconnect returning true is not enough; this also waits until isConnected reports false.
     */
    private void disconnect(DQObject bike) throws InterruptedException {
        assertTrue(bike.disconnect());
        assertTrue(waitFor(() -> !bike.isConnected(), 5000));
    }

    /**
     * Polls every 20 ms until the wall-clock deadline. Each pass first idles the main looper so
     * posted callbacks run, then checks the condition. It returns false on timeout, and with a
     * timeout of 0 the condition is never checked.
     */
    private static boolean waitFor(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        for (long end = System.currentTimeMillis() + timeoutMs; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports each upload as its reference followed by its HTTP status code, or by "failed".
     */
    private final class Uploads implements DQDataUploadRequestListener {
        @Override
        public void onResponseReceived(String reference, HttpResponse response) {
            events.add("upload " + reference + " " + response.getStatusLine().getStatusCode());
        }

        @Override
        public void onRequestFailed(String reference, String response) {
            events.add("upload " + reference + " failed");
        }
    }

    /**
     * Reports a received picture by its intrinsic size, for example "picture 48x32", or reports
     * the error message.
     */
    private final class Pictures implements DQObjectPictureListener {
        @Override
        public void onPicReceived(DQObjectPicture picture, Drawable drawable) {
            events.add("picture " + drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight());
        }

        @Override
        public void onPicRequestError(DQObjectPicture picture, DQError error) {
            events.add("picture error " + error.getMessage());
        }

        @Override
        public void onThumbRequestError(DQObjectPicture picture, DQError error) {
            events.add("thumbnail error " + error.getMessage());
        }
    }

    /**
     * Turns one object's callbacks into events that start with its id; onDataReceived adds one
     * event per value, and request acks print the request type, as in "SUBSCRIBE acked".
     */
    private final class ObjectRecorder implements DQObjectListener {
        private final String id;

        ObjectRecorder(String id) {
            this.id = id;
        }

        @Override
        public void onDataReceived(Map<DQProperty, List<DQData>> update) {
            update.forEach((p, values) -> values.forEach(v -> events.add(id + " " + p.getName() + "=" + v.getStringValue())));
        }

        @Override
        public void onConnectionEstablished() {
            events.add(id + " connected");
        }

        @Override
        public void onConnectionFailed(DQError error) {
            events.add(id + " connection failed");
        }

        @Override
        public void onDisconnection() {
        }

        @Override
        public void onErrorOccurred(DQError error) {
        }

        @Override
        public void onPropertiesUpdated() {
        }

        @Override
        public void onWriteRequestACKed(Map<? extends DQProperty, ? extends DQData> written) {
            events.add(id + " write acked");
        }

        @Override
        public void onCommandRequestACKed(DQRequestType request, Collection<? extends DQProperty> properties) {
            events.add(id + " " + request + " acked");
        }

        @Override
        public void onWriteRequestACKError(Map<? extends DQProperty, ? extends DQData> written, DQError error) {
        }

        @Override
        public void onCommandRequestACKError(DQRequestType request, Collection<? extends DQProperty> properties, DQError error) {
        }
    }

    /**
     * Manager listener that only records discovered objects into found and supplies the
     * application context to the SDK.
     */
    private final class Recorder implements DQManagerListener {
        private final Context context;

        Recorder(Context context) {
            this.context = context;
        }

        @Override
        public void onNewObjectDiscovered(DQObject o) {
            found.put(o.getObjectId(), o);
        }

        @Override
        public void onDiscoveryError(DQError e) {
        }

        @Override
        public void onObjectConnected(DQObject o) {
        }

        @Override
        public void onObjectDisconnected(DQObject o) {
        }

        @Override
        public void onObjectConnectionFail(DQObject o, DQError error) {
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
        }

        @Override
        public Context provideApplicationContext() {
            return context;
        }
    }
}
