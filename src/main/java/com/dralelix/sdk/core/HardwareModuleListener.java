package com.dralelix.sdk.core;

/**
 * Receives the events of a {@link HardwareModule}: link up and down, data from a unit and errors.
 */
public interface HardwareModuleListener {

	void onConnection(HardwareModule hardwareModule, DQUnit dqUnit);

	void onDisconnection(HardwareModule hardwareModule, DQUnit dqUnit);

	void onDataReceived(HardwareModule hardwareModule, DQUnit dqUnit, byte[] data);

	void onHardwareError(HardwareModule hardwareModule, DQUnit dqUnit, DQError error);
}
