package com.dralelix.sdk.core;

/**
 * The ways a unit can be reached. A type the user disables (isEnabled = false) is neither
 * discovered nor chosen as a unit's hardware module.
 */
public enum DQConnectivityType {
	Bluetooth_LE,
	Bluetooth_2_1,
	Mqtt;

	public boolean isEnabled = true;
}
