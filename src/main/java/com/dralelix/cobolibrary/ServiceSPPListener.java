/*
 * Handles a Bluetooth profile proxy connection by scanning the devices it reports for the first
 * one named "BT-ROUTER" that is bonded and currently connected. It reports that device, or that
 * none was found, to ISppConnectedListener.
 */
package com.dralelix.cobolibrary;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.List;

public class ServiceSPPListener implements BluetoothProfile.ServiceListener {

    /**
     * Covers all four connection states, so the query lists every device known to the proxy; the
     * loop then keeps only connected ones.
     */
    private static final int[] states = new int[] {BluetoothProfile.STATE_DISCONNECTING, BluetoothProfile.STATE_DISCONNECTED, BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_CONNECTING};

    public interface ISppConnectedListener
    {
        void onDeviceFounded(BluetoothDevice dp);
        void onNothingFounded();
    }

    ISppConnectedListener listener;
    public ServiceSPPListener(ISppConnectedListener list)
    {
        listener = list;
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy)
    {
        List<BluetoothDevice> devices = proxy.getDevicesMatchingConnectionStates(states);
        BluetoothDevice original = null;
        for(BluetoothDevice dp : devices)
        {
            String name = dp.getName();
            Log.i("myTag", String.valueOf(name));

            // Calling equals on the literal keeps a device whose name is null from throwing.
            if( ("BT-ROUTER").equals(name) && dp.getBondState() == BluetoothDevice.BOND_BONDED && proxy.getConnectionState(dp) == BluetoothProfile.STATE_CONNECTED )
            {
                original = dp;
                break;
            }

        }
        // Exactly one of the two listener callbacks is called each time the proxy connects.
        if(original == null)
            listener.onNothingFounded();
        else
            listener.onDeviceFounded(original);
    }


    @Override
    public void onServiceDisconnected(int profile)
    {
    }
}
