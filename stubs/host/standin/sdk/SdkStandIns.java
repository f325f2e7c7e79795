// Stand-in: attaches the SDK's stand-ins (server, Bluetooth 2.1 and BLE DQ units, MQTT broker and unit) to the app.
package standin.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import com.dralelix.sdk.core.BluetoothLEService;
import java.util.HashSet;
import java.util.Set;
import org.eclipse.paho.android.service.MqttService;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * attach() starts the server and the broker (once, their addresses go to the SDK through system
 * properties) and makes the Bluetooth units of stubs/host/standin/sdk/sdk-standin.json
 * discoverable: while the adapter discovers, each Bluetooth 2.1 unit is announced with
 * ACTION_FOUND, and each LE scan sees the BLE units. Their sockets and GATT links reach the units
 * only under @Config(shadows = DQUnitDeviceShadow.class).
 */
public final class SdkStandIns {

    public static SdkServerStandIn server;
    public static MqttUnitStandIn mqttUnit;
    public static Map<String, DQUnitStandIn> units;
    private static Thread discoveryWatcher;
    private static volatile Application current;

    private SdkStandIns() {
    }

    /** An advertisement as BLEDiscoverer reads it: name "DQIO", the serial byte-reversed. */
    static byte[] scanRecord(String serial) {
        byte[] record = new byte[62];
        record[3] = 5;
        record[4] = 9;
        System.arraycopy("DQIO".getBytes(), 0, record, 5, 4);
        record[9] = 19;
        record[10] = (byte) 0xFF;
        record[11] = (byte) 0xBB;
        record[12] = (byte) 0xBB;
        byte[] s = serial.getBytes();
        for (int i = 0; i < 16; i++) {
            record[13 + i] = s[15 - i];
        }
        record[29] = 17;
        record[30] = 6;
        return record;
    }

    public static synchronized void attach(Application app) {
        try {
            start(app);
        } catch (Exception e) {
            throw new IllegalStateException("SDK stand-ins", e);
        }
    }

    private static void start(Application app) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/host/standin/sdk/sdk-standin.json"))));
        if (server == null) {
            server = new SdkServerStandIn(data);
        }
        if (mqttUnit == null) {
            for (String serial : SdkServerStandIn.names(data.getJSONObject("units"))) {
                if (data.getJSONObject("units").getJSONObject(serial).getJSONArray("hardwareModules").optInt(0) == 3) {
                    mqttUnit = new MqttUnitStandIn(serial, data.getJSONObject("units").getJSONObject(serial));
                }
            }
        }
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // BluetoothLEHardwareModule binds to the SDK's BluetoothLEService: hand it a running one.
        BluetoothLEService bleService = Robolectric.buildService(BluetoothLEService.class).create().get();
        Intent bleIntent = new Intent(app, BluetoothLEService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bleIntent, new ComponentName(app, BluetoothLEService.class),
                bleService.onBind(bleIntent));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        current = app;
        // MqttAndroidClient binds to Paho's MqttService: hand it a running one.
        MqttService mqttService = Robolectric.buildService(MqttService.class).create().get();
        Intent mqttIntent = new Intent(app, MqttService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(mqttIntent, new ComponentName(app, MqttService.class),
                mqttService.onBind(mqttIntent));
        units = DQUnitStandIn.attach(data.getJSONObject("units"));
        if (discoveryWatcher == null) {
            discoveryWatcher = new Thread(() -> {
                boolean announced = false;
                Set<Object> scans = new HashSet<>();
                while (true) {
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    boolean discovering = adapter != null && adapter.isDiscovering();
                    if (discovering && !announced) {
                        for (DQUnitStandIn unit : DQUnitStandIn.all()) {
                            if (!unit.ble) {
                                current.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, unit.device));
                            }
                        }
                    }
                    if (adapter != null) {
                        for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
                            if (scans.add(scan)) {
                                for (DQUnitStandIn unit : DQUnitStandIn.all()) {
                                    if (unit.ble) {
                                        scan.onLeScan(unit.device, -50, scanRecord(unit.serial));
                                    }
                                }
                            }
                        }
                    }
                    announced = discovering;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }, "SdkStandIns-discovery");
            discoveryWatcher.setDaemon(true);
            discoveryWatcher.start();
        }
    }
}
