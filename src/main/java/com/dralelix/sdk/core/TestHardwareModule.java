/*
 * Simulated hardware module with identifier 0 that is always available. connect and disconnect
 * flip the unit's connected flag and notify the listener from a Timer thread after a random delay.
 * sendData only logs the bytes in hex and reports failure.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.DQLog;
import com.dralelix.sdk.utils.StringUtils;

import java.util.Timer;
import java.util.TimerTask;

class TestHardwareModule extends HardwareModule
{
	private static final String TAG = "TestHardwareModule";

	@Override
	public Integer getIdentifier() {
		return 0;
	}

	@Override
	public DQConnectivityType getDQConnectivityType() {
		return null;
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public boolean connect(final DQUnit finalDQUnit)
	{
		// Refuses a unit that is already flagged connected. The listener is captured now, so the
		// pending task reports to the listener that was set at call time.
		if (finalDQUnit.connected)
			return false;
		final HardwareModuleListener moduleListener = listener;
		final TestHardwareModule finalHwModule = this;
		Timer timer = new Timer();
		// The delay is 1000 plus a whole number below 8000, so 1000 to 8999 ms; disconnect uses
		// 1000 to 4999 ms.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				DQLog.d(TAG, "Module connected for DQUnit " + finalDQUnit.serial);
				finalDQUnit.connected = true;
				moduleListener.onConnection(finalHwModule, finalDQUnit);
			}
		}, 1000 + (int) (Math.random() * 8000));
		return true;
	}

	@Override
	public boolean disconnect(final DQUnit finalDQUnit)
	{
		if (!finalDQUnit.connected)
			return false;
		final HardwareModuleListener moduleListener = listener;
		final TestHardwareModule finalHwModule = this;
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				finalDQUnit.connected = false;
				DQLog.d(TAG, "Module disconnected for DQUnit " + finalDQUnit.serial);
				moduleListener.onDisconnection(finalHwModule, finalDQUnit);
			}
		}, 1000 + (int) (Math.random() * 4000));
		return true;
	}

	@Override
	public boolean sendData(DQUnit dqUnit, byte[] data) {
		DQLog.d(TAG, "Sending data: "+StringUtils.bytesToHex(data));
		return false;
	}

	/**
	 * Waits 1000 to 4999 ms, then calls disconnect on the unit's own hardware module; for this
	 * module, that adds a second delay before onDisconnection.
	 */
	public static void simulateDQUnitOutOfRange(final DQUnit dqUnit) {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				DQLog.d(TAG, "Disconnecting DQUnit " + dqUnit.serial);
				dqUnit.hardwareModule.disconnect(dqUnit);
			}
		}, 1000 + (int) (Math.random() * 4000));
	}
}
