// Stand-in (test side): a Robolectric shadow of BluetoothDevice that hands the SDK's RFCOMM socket or GATT link to the stand-in DQ unit.
package standin.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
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

    @Implementation
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        DQUnitStandIn unit = DQUnitStandIn.forAddress(device.getAddress());
        if (unit == null) {
            return super.connectGatt(context, autoConnect, callback);
        }
        BluetoothGatt gatt = super.connectGatt(context, autoConnect, unit.gattCallback(callback));
        unit.attachGatt(gatt, callback);
        return gatt;
    }
}
