/*
 * Wraps a BluetoothDevice as the identifier that the classic Bluetooth module looks for in a unit.
 */
package com.dralelix.sdk.core;

import android.bluetooth.BluetoothDevice;

public class BluetoothClassicIdentifier extends HardwareIdentifier<BluetoothDevice> {

	public BluetoothClassicIdentifier(BluetoothDevice deviceIdentifier) {
		super(deviceIdentifier);
	}

}
