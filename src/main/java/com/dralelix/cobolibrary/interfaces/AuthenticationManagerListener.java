package com.dralelix.cobolibrary.interfaces;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;

/**
 * Defines the interface that notify the outcome of an authentication process when a CoboClient device has been discovered and need
 * to be authenticated
 */
public interface AuthenticationManagerListener {
    /**
     * Called when the BLE authentication ends successfully
     *
     * @param txCharacteristic Characteristic for TX operation
     * @param rxCharacteristic Characteristic for RX operation
     */
    void onAuthenticationSucceded(BluetoothGattCharacteristic txCharacteristic, BluetoothGattCharacteristic rxCharacteristic);

    /**
     * Called when the Classic BT authentication ends successfully
     *
     * @param socket BluetoothSocket instance for BT operations
     */
    void onAuthenticationClassicSucceded(BluetoothSocket socket);

    /**
     * Called when the authentication fails
     */
    void onAuthenticationFailed();
}
