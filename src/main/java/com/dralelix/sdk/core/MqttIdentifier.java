/*
 * Hardware identifier for MQTT units; the string goes unchanged to the base class.
 */
package com.dralelix.sdk.core;

public class MqttIdentifier extends HardwareIdentifier
{
	public MqttIdentifier(String identifier) {
		super(identifier);
	}
}
