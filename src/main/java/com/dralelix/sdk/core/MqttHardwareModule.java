/*
 * Drives one asynchronous Paho Android client for one unit at a time. connect finds the unit's
 * broker URI and replaces any earlier client, and connectedUnit is set only once the broker
 * accepts the session. Incoming property messages are flattened to text bytes for the driver.
 * writeData and the subscription methods refuse to act until connectedUnit is set, and connect,
 * disconnect, writeData and the subscription methods are synchronized on the module.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.DQLog;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import java.util.Map;

/**
 * Reaches GPRS units through an MQTT broker (the broker URI is the unit's MqttIdentifier). A unit
 * publishes each property value on "OBJECTID/PROPERTY"; such a message reaches the driver as the
 * text "OBJECTID/PROPERTY/VALUE". A write is published on "OBJECTID/PROPERTY/set".
 */
class MqttHardwareModule extends HardwareModule {

	private static final String TAG = "MqttHardwareModule";

	private MqttAndroidClient client;
	private DQUnit connectedUnit;

	MqttHardwareModule() {
	}

	@Override
	public Integer getIdentifier() {
		return Defs.HWID_GPRS;
	}

	@Override
	public DQConnectivityType getDQConnectivityType() {
		return DQConnectivityType.Mqtt;
	}

	@Override
	public boolean isAvailable() {
		try {
			return SharedObjects.MAIN_INSTANCE.getAppCtx() != null;
		} catch (DQNullContextException e) {
			return false;
		}
	}

	@Override
	public synchronized boolean connect(final DQUnit unit) {
		if (unit == null || unit.connected)
			return false;
		String brokerUri = null;
		// If the unit carries more than one MQTT identifier, the last one in the list wins.
		for (HardwareIdentifier identifier : unit.hardwareIdentifiers) {
			if (identifier instanceof MqttIdentifier)
				brokerUri = (String) identifier.getDeviceIdentifier();
		}
		if (brokerUri == null)
			return false;
		try {
			// Drops the client of an earlier connect first, so the old session's callbacks do not
			// keep running.
			disconnectClient();
			client = new MqttAndroidClient(SharedObjects.MAIN_INSTANCE.getAppCtx(), brokerUri, MqttClient.generateClientId());
			client.setCallback(new MqttCallback() {
				@Override
				public void connectionLost(Throwable cause) {
					DQLog.w(TAG, "Connection to the broker lost");
					connectedUnit = null;
					listener.onDisconnection(MqttHardwareModule.this, unit);
				}

				@Override
				public void messageArrived(String topic, MqttMessage message) {
					// The driver gets topic and payload joined as one string: payload "42" on
					// "OBJ/speed" becomes the bytes of "OBJ/speed/42".
					listener.onDataReceived(MqttHardwareModule.this, unit, (topic + "/" + new String(message.getPayload())).getBytes());
				}

				@Override
				public void deliveryComplete(IMqttDeliveryToken token) {
				}
			});
			// Asynchronous: true only means the attempt started. Success or failure arrives later
			// through onConnection or onHardwareError.
			client.connect(null, new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					connectedUnit = unit;
					listener.onConnection(MqttHardwareModule.this, unit);
				}

				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
					listener.onHardwareError(MqttHardwareModule.this, unit, new DQError(DQError.E_GENERIC, String.valueOf(exception)));
				}
			});
			return true;
		} catch (Exception e) {
			DQLog.e(TAG, "Cannot connect to {}: {}", brokerUri, e.getMessage());
			return false;
		}
	}

	@Override
	public synchronized boolean disconnect(DQUnit unit) {
		disconnectClient();
		connectedUnit = null;
		// Reported even when no client was open, and the result is always true.
		listener.onDisconnection(this, unit);
		return true;
	}

	private void disconnectClient() {
		if (client == null)
			return;
		try {
			// Clearing the callback first keeps late messages or a lost-connection event of the
			// old client from reaching the listener.
			client.setCallback(null);
			client.disconnect();
		} catch (Exception e) {
			DQLog.w(TAG, "Error while disconnecting: {}", e.getMessage());
		} finally {
			// In finally so the service resources are released even when disconnect throws.
			client.unregisterResources();
		}
		client = null;
	}

	/** Units over MQTT take property names and values (see writeData), not raw bytes. */
	@Override
	public boolean sendData(DQUnit unit, byte[] data) {
		return false;
	}

	synchronized boolean writeData(DQUnit unit, Map<String, String> propertyNameToValue) {
		// Writes go only to the unit that finished connecting; any other unit, or one still
		// connecting, gets false.
		if (client == null || connectedUnit != unit)
			return false;
		try {
			// Each entry is its own QoS 1, non-retained publish: "lights" to "on" sends "on" on
			// "OBJ/lights/set". If one publish throws, the earlier ones have already gone out.
			for (Map.Entry<String, String> entry : propertyNameToValue.entrySet())
				client.publish(unit.objectId + "/" + entry.getKey() + "/set", entry.getValue().getBytes(), 1, false);
			return true;
		} catch (MqttException e) {
			DQLog.e(TAG, "Write failed: {}", e.getMessage());
			return false;
		}
	}

	synchronized boolean subscribeToProperties(String[] names) {
		if (client == null || connectedUnit == null)
			return false;
		try {
			// The zero-filled array asks for QoS 0, one entry per topic.
			client.subscribe(topics(names), new int[names.length]);
			return true;
		} catch (MqttException e) {
			DQLog.e(TAG, "Subscribe failed: {}", e.getMessage());
			return false;
		}
	}

	synchronized boolean unsubscribeToProperties(String[] names) {
		if (client == null || connectedUnit == null)
			return false;
		try {
			client.unsubscribe(topics(names));
			return true;
		} catch (MqttException e) {
			DQLog.e(TAG, "Unsubscribe failed: {}", e.getMessage());
			return false;
		}
	}

	private String[] topics(String[] names) {
		String[] topics = new String[names.length];
		// Built from connectedUnit, which every caller has checked is non-null: name "speed" gives
		// "OBJ/speed".
		for (int i = 0; i < names.length; i++)
			topics[i] = connectedUnit.objectId + "/" + names[i];
		return topics;
	}
}
