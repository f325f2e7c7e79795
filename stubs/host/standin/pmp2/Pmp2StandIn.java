// Stand-in for a PMP2 unit: a "BT-ROUTER" among the phone's connected headsets that answers over Robolectric's Bluetooth socket.
package standin.pmp2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.os.Looper;

import com.dralelix.cobolibrary.CoboBtClassicService;
import com.dralelix.sdk.core.DQUnit;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;

public final class Pmp2StandIn {

    static final String ADDRESS = "00:1A:7D:DA:71:13";
    /** The unit serial the PMP2 library gives it. */
    public static final String SERIAL = "3000" + ADDRESS.replace(":", "");

    private static Application app;
    private static BluetoothDevice device;
    private static BtRouter router;
    private static volatile Pmp2Unit unit;
    /** Links still to be left unanswered (-Dpmp2.silentFirstLink=true: the first one). */
    private static int silentLinks;

    private Pmp2StandIn() {
    }

    public static void attach(Application application) {
        app = application;
        silentLinks = Boolean.getBoolean("pmp2.silentFirstLink") ? 1 : 0;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(device).setName("BT-ROUTER");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, new Headset());
        router = new BtRouter(frame -> {
            Pmp2Unit u = unit;
            if (u != null && u.isOpen()) u.routerFrame(frame);
        });
        CoboBtClassicService service = Robolectric.buildService(Link.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CoboBtClassicService.class), service.onBind(null));
    }

    public static void detach() {
        if (unit != null) unit.close();
        if (router != null) router.stop();
        unit = null;
    }

    /** The link drops: the unit stops and closes its end, so the app's next read ends. */
    public static void dropLink() {
        if (unit != null) unit.close();
    }

    /** Runs the main looper, where the link's broadcasts arrive, until done or ms have passed. */
    public static boolean idleUntil(BooleanSupplier done, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** The road of the ride the unit streams now, {speed km/h, curvature 1/m}, or null while it streams none. */
    public static double[] road() {
        Pmp2Unit u = unit;
        double t = u == null ? -1 : u.rideTime();
        return t < 0 ? null : new double[] {Ride.at(t).get("front_speed") / 100, Ride.curvature(t)};
    }

    static BtRouter router() {
        return router;
    }

    /** The Bluetooth name of the unit's router. */
    public static String routerName() {
        return router.name;
    }

    /** The language the app last wrote to the unit, or -1. */
    public static int language() {
        return unit == null ? -1 : unit.language;
    }

    /**
     * The app's Cobo service: when the app opens the link to the PMP2, the unit starts on a fresh
     * RFCOMM socket, the one the service then creates and connects.
     */
    public static class Link extends CoboBtClassicService {
        @Override
        public void authenticateWithDevice(BluetoothDevice d, DQUnit u) {
            if (device.equals(d)) {
                try {
                    if (unit != null) unit.close();
                    ShadowBluetoothDevice.reset();
                    unit = new Pmp2Unit(app, SERIAL,
                            d.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
                    unit.silent = silentLinks-- > 0;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            super.authenticateWithDevice(d, u);
        }
    }

    /** The phone's headset profile, with the PMP2 connected to it. */
    private static final class Headset implements BluetoothProfile {
        @Override
        public List<BluetoothDevice> getConnectedDevices() {
            return Collections.singletonList(device);
        }

        @Override
        public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
            List<BluetoothDevice> found = new ArrayList<>();
            for (int s : states) if (s == STATE_CONNECTED) found.add(device);
            return found;
        }

        @Override
        public int getConnectionState(BluetoothDevice d) {
            return d == device ? STATE_CONNECTED : STATE_DISCONNECTED;
        }

        public BluetoothAdapter getAdapter() {
            return BluetoothAdapter.getDefaultAdapter();
        }

        public void onServiceConnected(android.os.IBinder binder) {
        }

        public void onServiceDisconnected() {
        }
    }
}
