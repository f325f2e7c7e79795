package com.dralelix.sdk.core;

/**
 * Wraps what a hardware module needs to reach a unit (a BluetoothDevice, a topic name...).
 */
public abstract class HardwareIdentifier<T> {

	private T deviceIdentifier;

	public HardwareIdentifier(T deviceIdentifier) {
		this.deviceIdentifier = deviceIdentifier;
	}

	public T getDeviceIdentifier() {
		return deviceIdentifier;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + deviceIdentifier + ")";
	}
}
