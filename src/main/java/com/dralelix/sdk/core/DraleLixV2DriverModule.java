/*
 * Passes a unit's link events and raw bytes to that unit's protocolManager, which owns the parser
 * and the protocol state. Writes and fast subscriptions go out only through
 * protocolManager.sendDataMessage, so the current protocol state decides whether they are sent.
 * The fast-subscription request is stored in the protocol manager before it is sent, so the parser
 * can size the structured packets that come back.
 */
package com.dralelix.sdk.core;

import android.util.SparseArray;

import com.dralelix.sdk.utils.DQLog;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Driver of DQ V2 units (the PMP2 among them). The unit's DQV2ProtocolManager runs the handshake
 * and delivers the values; this driver turns the SDK requests into V2 messages. Properties come,
 * like for DraleLixIO units, from the cached configuration or from the server.
 * DQ V2 has messages for writes and fast (structured) subscriptions only: reads and plain
 * subscriptions are refused, values being pushed by the unit.
 */
class DraleLixV2DriverModule extends DraleLixIODriverModule {

	private static final String TAG = "DraleLixV2DriverModule";

	DraleLixV2DriverModule() {
	}

	@Override
	public Integer getIdentifier() {
		return Defs.DMID_DRALELIX_V2;
	}

	@Override
	public void onConnection(DQUnit unit) {
		DQLog.i(TAG, "onConnection({})", unit.serial);
		// Creates the parser if there is none and restarts the handshake from the Idle state.
		// unit.protocolManager must already exist.
		unit.protocolManager.onConnectionEstablished();
	}

	@Override
	public void onDisconnection(DQUnit unit) {
		DQLog.i(TAG, "onDisconnection({})", unit.serial);
		// The protocol state hears of the disconnection, and the parser is destroyed, before the
		// listener is told.
		unit.protocolManager.onDisconnectionOccurred();
		if (listener != null)
			listener.onDQUnitDisonnected(this, unit);
	}

	@Override
	public void onDataReceivedFromUnit(DQUnit unit, byte[] data) {
		// Empty or null chunks never reach the parser.
		if (unit == null || data == null || data.length == 0)
			return;
		unit.protocolManager.onDataReceived(data);
	}

	@Override
	boolean readProperties(DQUnit unit, Collection<? extends DQProperty> properties, boolean requireAck) {
		return false;
	}

	@Override
	boolean subscribeToProperties(DQUnit unit, Collection<? extends DQProperty> properties, boolean requireAck) {
		return false;
	}

	@Override
	boolean unsubscribeFromProperties(DQUnit unit, Collection<? extends DQProperty> properties, boolean requireAck) {
		return false;
	}

	@Override
	boolean writeToProperties(DQUnit unit, Map<DQProperty, DQData> properties, boolean requireAck) {
		if (unit == null || properties == null || properties.isEmpty())
			return false;
		// The map is copied, so later changes to the caller's map do not alter the message.
		DataWriteMessage message = new DataWriteMessage(new HashMap<DQProperty, DQData>(properties), unit.protocolManager.translator, unit, requireAck);
		return unit.protocolManager.sendDataMessage(message);
	}

	@Override
	boolean fastSubscribeToProperties(DQUnit unit, Collection<? extends DQProperty> properties, int rate, boolean requireAck) {
		if (unit == null || properties == null)
			return false;
		// Keyed by read identifier. If two properties share an identifier, the later one replaces
		// the earlier.
		SparseArray<DraleLixProperty> byReadId = new SparseArray<DraleLixProperty>();
		for (DQProperty property : properties) {
			if (property instanceof DraleLixProperty && ((DraleLixProperty) property).getReadPropConf() != null)
				byReadId.put(((DraleLixProperty) property).getReadPropConf().identifier, (DraleLixProperty) property);
			else
				DQLog.w(TAG, "DQProperty {} cannot be fast subscribed", property.getName());
		}
		FastStructuredReqMessage request = new FastStructuredReqMessage(byReadId, rate, true, unit);
		// An empty or unusable property set yields no payload or a zero reply length, and nothing
		// is sent.
		if (request.getRawPayload() == null || request.getReplyPacketLength() <= 0) {
			DQLog.e(TAG, "No property of unit {} can be fast subscribed", unit.serial);
			return false;
		}
		// Set before sending so the reply length is known when the first structured packet
		// arrives. It stays set even if the send is refused.
		unit.protocolManager.setFastStructuredRequest(request);
		return unit.protocolManager.sendDataMessage(request);
	}

	@Override
	boolean fastUnsubscribeFromProperties(DQUnit unit, Collection<? extends DQProperty> properties, boolean requireAck) {
		if (unit == null)
			return false;
		// The properties argument is not used. A null map with rate 0 and false ends every fast
		// subscription of the unit.
		FastStructuredReqMessage request = new FastStructuredReqMessage(null, 0, false, unit);
		unit.protocolManager.setFastStructuredRequest(request);
		return unit.protocolManager.sendDataMessage(request);
	}
}
