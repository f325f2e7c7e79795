// Stand-in: attaches the SDK's stand-ins (server, Bluetooth 2.1 DQ units, MQTT broker and unit) to the app.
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
import org.eclipse.paho.android.service.MqttService;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * attach() starts the server and the broker (once, their addresses go to the SDK through system
 * properties) and makes the Bluetooth 2.1 units of stubs/host/standin/sdk/sdk-standin.json
 * discoverable: while the adapter discovers, each unit is announced with ACTION_FOUND. Their
 * sockets reach the units only under @Config(shadows = DQUnitDeviceShadow.class).
 */
public final class SdkStandIns {

    public static SdkServerStandIn server;
    public static MqttUnitStandIn mqttUnit;
    public static Map<String, DQUnitStandIn> units;
    private static Thread discoveryWatcher;
    private static volatile Application current;

    private SdkStandIns() {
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
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        current = app;
        // MqttAndroidClient binds to Paho's MqttService: hand it a running one.
        MqttService mqttService = Robolectric.buildService(MqttService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                mqttService.onBind(new Intent(app, MqttService.class)));
        units = DQUnitStandIn.attach(data.getJSONObject("units"));
        if (discoveryWatcher == null) {
            discoveryWatcher = new Thread(() -> {
                boolean announced = false;
                while (true) {
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    boolean discovering = adapter != null && adapter.isDiscovering();
                    if (discovering && !announced) {
                        for (DQUnitStandIn unit : DQUnitStandIn.all()) {
                            current.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, unit.device));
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
