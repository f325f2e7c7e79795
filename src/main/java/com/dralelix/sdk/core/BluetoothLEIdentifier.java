/*
 * Wraps a BluetoothDevice as the identifier that the LE module looks for in a unit.
 */
package com.dralelix.sdk.core;

import android.bluetooth.BluetoothDevice;

public class BluetoothLEIdentifier extends HardwareIdentifier<BluetoothDevice> {
	public BluetoothLEIdentifier(BluetoothDevice deviceIdentifier) {
		super(deviceIdentifier);
	}
}
