/*
 * Test discoverer with identifier 0 and no connectivity type; its start and stop do nothing, so
 * units appear only through discoverNewUnit.
 */
package com.dralelix.sdk.core;

import java.util.Timer;
import java.util.TimerTask;

class TestDiscoverer extends Discoverer {
	
	TestDiscoverer(DiscovererListener listener) {
		super(listener);
	}
	
	@Override
	public Integer getIdentifier() {
		return 0;
	}
	
	@Override
	public DQConnectivityType getDQConnectivityType() {
		return null;
	}
	@Override
	public void startDiscovering() {
	}
	@Override
	public void stopDiscovering() {
	}
	
	/**
	 * After delayToDiscover milliseconds, on a Timer thread, reports the serial to CoreLogic as a
	 * discovered unit and reuses the serial as its hardware identifier.
	 */
	public static void discoverNewUnit(final String serial, final int delayToDiscover) {
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				CoreLogic.MAIN_INSTANCE.onDQUnitDiscovered(serial, new TestHardwareIdentifier(serial));
			}
		}, delayToDiscover);
	}
}
