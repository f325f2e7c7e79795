package com.dralelix.cobolibrary.interfaces;

import android.bluetooth.BluetoothDevice;

/**
 * Listener for the CoboDeviceDiscoverer class.
 * This should be implemented by the consumer of the library for start the scanning procedure.
 */
public interface CoboDiscovererListener {
    /**
     * This function is triggered when a BT device is discovered, either Classic BT or BLE.
     * It does not garantee that this is a CoboClient device
     *
     * @param device Bluetooth device instance
     */
    void onDeviceDiscovered(BluetoothDevice device);

    /**
     * Caller by the Bluetooth manager when a scan error occurs
     *
     * @param error Error message
     */
    void onDiscoveryError(String error);
}
