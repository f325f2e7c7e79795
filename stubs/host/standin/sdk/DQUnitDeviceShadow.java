// Stand-in (test side): a Robolectric shadow of BluetoothDevice that hands the SDK's RFCOMM socket to the stand-in DQ unit.
package standin.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Use with @Config(shadows = DQUnitDeviceShadow.class). */
@Implements(BluetoothDevice.class)
public class DQUnitDeviceShadow extends ShadowBluetoothDevice {

    @RealObject private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        DQUnitStandIn unit = DQUnitStandIn.forAddress(device.getAddress());
        if (unit != null) {
            unit.attachSocket(socket);
        }
        return socket;
    }
}
