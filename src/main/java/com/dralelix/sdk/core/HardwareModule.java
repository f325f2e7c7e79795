package com.dralelix.sdk.core;

/**
 * Base type for the modules that carry bytes to and from units (BLE, Bluetooth 2.1, MQTT...).
 * Events go to the listener, which must be set before connecting.
 */
public abstract class HardwareModule {

	protected HardwareModuleListener listener;

	public HardwareModule() {
	}

	public void setListener(HardwareModuleListener listener) {
		this.listener = listener;
	}

	public abstract Integer getIdentifier();

	public abstract DQConnectivityType getDQConnectivityType();

	public abstract boolean isAvailable();

	public abstract boolean connect(DQUnit dqUnit);

	public abstract boolean disconnect(DQUnit dqUnit);

	public abstract boolean sendData(DQUnit dqUnit, byte[] data);
}
