// Stand-in for a PMP2 unit: a "BT-ROUTER" among the phone's connected headsets that answers over Robolectric's Bluetooth socket.
package standin.pmp2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.shadows.ShadowBluetoothDevice;

public final class Pmp2StandIn {

    static final String ADDRESS = "00:1A:7D:DA:71:13";

    private static BluetoothDevice device;

    private Pmp2StandIn() {
    }

    public static void attach(Application app) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(device).setName("BT-ROUTER");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, new Headset());
    }

    public static void detach() {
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
