/*
 * Keeps one synchronous Paho client subscribed to every announcement topic on the SDK broker and
 * turns each message into a discovered unit. Starting again first tears down the previous client,
 * and client is null whenever no discovery runs.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.DQLog;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Finds the GPRS units present on the SDK's MQTT broker: each unit announces itself (retained) on
 * "dqunits/SERIAL".
 */
class MqttDiscoverer extends Discoverer {

	private static final String TAG = "MqttDiscoverer";
	private static final String ANNOUNCE_TOPIC = "dqunits/";

	private MqttClient client;

	MqttDiscoverer(DiscovererListener listener) {
		super(listener);
	}

	@Override
	public synchronized void startDiscovering() {
		stopDiscovering();
		try {
			client = new MqttClient(Defs.NET_MQTT_BROKER_URI, MqttClient.generateClientId(), new MemoryPersistence());
			client.setCallback(new MqttCallback() {
				@Override
				public void connectionLost(Throwable cause) {
					listener.onDiscoveryError(new DQError(DQError.E_GENERIC, "MQTT broker connection lost"));
				}

				@Override
				public void messageArrived(String topic, MqttMessage message) {
					// The serial is whatever follows the prefix: topic "dqunits/AB12" gives
					// "AB12", since the prefix is 8 characters long.
					String serial = topic.substring(ANNOUNCE_TOPIC.length());
					DQLog.d(TAG, "Unit {} announced on the broker", serial);
					// Every unit found this way is reached through the same broker, so its
					// identifier carries the broker URI and nothing specific to the unit.
					listener.onDQUnitDiscovered(serial, new MqttIdentifier(Defs.NET_MQTT_BROKER_URI));
				}

				@Override
				public void deliveryComplete(IMqttDeliveryToken token) {
				}
			});
			client.connect();
			// The single-level wildcard matches exactly one level below the prefix: "dqunits/AB12"
			// matches, "dqunits/AB12/x" does not. Retained announcements are delivered right after
			// subscribing.
			client.subscribe(ANNOUNCE_TOPIC + "+");
		} catch (MqttException e) {
			// Nulled so a later stopDiscovering returns at once and does not touch a client that
			// failed.
			client = null;
			listener.onDiscoveryError(new DQError(DQError.E_GENERIC, "MQTT discovery: " + e.getMessage()));
		}
	}

	@Override
	public synchronized void stopDiscovering() {
		if (client == null)
			return;
		try {
			client.disconnect();
			client.close();
		} catch (MqttException e) {
			DQLog.w(TAG, "Error while stopping: {}", e.getMessage());
		}
		client = null;
	}

	@Override
	public DQConnectivityType getDQConnectivityType() {
		return DQConnectivityType.Mqtt;
	}

	@Override
	public Integer getIdentifier() {
		return 3;
	}
}
