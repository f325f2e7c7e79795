package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.DQLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the DQ V2 protocol of one unit: it parses what the unit sends into messages, hands them to
 * the current state (Idle, Unauth, Unconfigured, Ready) and sends what the states and the driver
 * ask for through the unit's driver listener. The parser and its threads exist only while the
 * link is up, so a unit that never speaks V2 costs nothing.
 */
class DQV2ProtocolManager implements DQV2ProtocolParserListener {

	private static final String TAG = "DQV2ProtocolManager";

	private static final int MID_AUTH_CAPA_REP = 2;
	private static final int MID_SUPPORTED_CH_REP = 17;
	private static final int MID_VALUE_UPDATED = 0x30;
	private static final int MID_CIAO = 112;
	private static final int MID_CLOSE = 113;

	/** Channel types this SDK translates: CAN, analogic and generic. */
	private static final Collection<Integer> SUPPORTED_CHANNELS = Arrays.asList(0, 1, 255);

	private final DQUnit unit;
	private volatile DQV2ProtocolManagerState state;
	private DQV2ProtocolParser parser;
	final DQV2DataTranslator translator;
	HashMap<Integer, DQV2Channel> availableChannels = new HashMap<Integer, DQV2Channel>();
	private volatile int fastStructuredDataLength = 0;

	DQV2ProtocolManager(DQUnit unit) {
		this.unit = unit;
		this.translator = new DQV2DataTranslator(unit);
		this.state = new IdleState(this);
	}

	// ********************************************* link events (from the driver)

	synchronized void onConnectionEstablished() {
		if (parser == null)
			parser = new DQV2ProtocolParser(this);
		setState(new IdleState(this));
		state.onConnectionEstablished();
	}

	synchronized void onDisconnectionOccurred() {
		state.onDisconnectionOccurred();
		state = new IdleState(this);
		fastStructuredDataLength = 0;
		if (parser != null) {
			parser.destroy();
			parser = null;
		}
	}

	synchronized void onDataReceived(byte[] data) {
		if (parser != null)
			parser.appendData(data);
	}

	/** Sends a data message (write, fast subscription) if the protocol is Ready. */
	boolean sendDataMessage(DQV2Message message) {
		return state.sendDataMessage(message);
	}

	/** Remembers the reply length of the fast subscription in force (0 for none). */
	void setFastStructuredRequest(FastStructuredReqMessage request) {
		translator.setFastStructuredMessageConfiguration(request.getStructuredConfiguration());
		fastStructuredDataLength = request.getReplyPacketLength();
	}

	// ********************************************* used by the states

	boolean sendMessage(DQV2Message message) {
		byte[] packet = DQV2ProtocolParser.createPacket(message.getRawPayload(), message.mid);
		if (packet == null || unit.driverModule == null || unit.driverModule.listener == null) {
			DQLog.e(2, TAG, "Cannot send message {} to unit {}", message.mid, unit.serial);
			return false;
		}
		return unit.driverModule.listener.sendData(unit, packet);
	}

	void setState(DQV2ProtocolManagerState newState) {
		DQLog.d(2, TAG, "Unit {}: {} -> {}", unit.serial, state.getClass().getSimpleName(), newState.getClass().getSimpleName());
		state = newState;
	}

	Collection<Integer> getSupportedChannels() {
		return SUPPORTED_CHANNELS;
	}

	void onTimeoutWaitingForCiao() {
		onHandshakeTimeout("CIAO");
	}

	void onTimeoutWaitingForAuthCapaRep() {
		onHandshakeTimeout("AuthCapaRep");
	}

	void onTimeoutWaitingForSupportedChRep() {
		onHandshakeTimeout("SupportedChRep");
	}

	/** The unit did not answer the handshake: the session is closed and the link dropped. */
	private void onHandshakeTimeout(String what) {
		DQLog.w(2, TAG, "Unit {} did not send {} in time", unit.serial, what);
		sendMessage(new CloseMessage());
		setState(new IdleState(this));
		if (unit.driverModule != null && unit.driverModule.listener != null)
			unit.driverModule.listener.onDriverError(unit.driverModule, unit, new DQError(DQError.E_TIMEOUT, "waiting for " + what));
		if (unit.hardwareModule != null)
			unit.hardwareModule.disconnect(unit);
	}

	/**
	 * Posted by the ReadyState constructor before setState has made it the state: the lock, held
	 * by onPacketReceived through that transition, keeps the unit from being reported connected
	 * (and written to) while the state is still Unconfigured.
	 */
	synchronized void onProtocolConnected() {
		if (unit.driverModule != null && unit.driverModule.listener != null)
			unit.driverModule.listener.onDQUnitConnected(unit.driverModule, unit);
	}

	void onValueUpdated(ValueUpdatedMessage message) {
		if (message.dataForId == null)
			return;
		Map<DQProperty, List<DQData>> values = new HashMap<DQProperty, List<DQData>>();
		for (int i = 0; i < message.dataForId.size(); i++) {
			List<byte[]> datas = new ArrayList<byte[]>();
			datas.add(message.dataForId.valueAt(i));
			Map<DraleLixProperty, List<DQData>> translated = translator.getDQData(datas, message.dataForId.keyAt(i));
			if (translated != null)
				values.putAll(translated);
		}
		deliver(values);
	}

	void onTimeBufferedValueUpdated(TimeBufferedDataRequestMessage message) {
		DQLog.w(2, TAG, "Time buffered data is not supported (unit {})", unit.serial);
	}

	void onFastStructuredUpdate(FastStructuredDataMessage message) {
		Map<DraleLixProperty, List<DQData>> translated = translator.translateFastStructuredMessageData(message.payload);
		if (translated != null)
			deliver(new HashMap<DQProperty, List<DQData>>(translated));
	}

	private void deliver(Map<DQProperty, List<DQData>> values) {
		DQObject dqObject = SharedObjects.MAIN_INSTANCE.getDQObjectFromId(unit.objectId);
		if (values.isEmpty() || dqObject == null || unit.driverModule == null || unit.driverModule.listener == null)
			return;
		unit.driverModule.listener.onDQPropertyValueUpdate(dqObject, values);
	}

	// ********************************************* DQV2ProtocolParserListener (parser's thread)

	@Override
	public synchronized boolean onPacketReceived(byte[] packet, int seqNr, byte sessionId) {
		if (DQV2ProtocolParser.packetIsFastStructured(packet))
			return state.onFastStructuredUpdate(new FastStructuredDataMessage(packet));
		switch (DQV2ProtocolParser.getMessageIdForPacket(packet)) {
			case MID_CIAO:
				return state.onCiaoReceived(new CiaoMessage(packet));
			case MID_AUTH_CAPA_REP:
				return state.onAuthCapaRepReceived(new AuthCapaRepMessage(packet));
			case MID_SUPPORTED_CH_REP:
				return state.onSupportedChRepReceived(new SupportedChRepMessage(packet));
			case MID_VALUE_UPDATED:
				return state.onValueUpdated(new ValueUpdatedMessage(packet));
			case MID_CLOSE:
				return state.onCloseReceived(new CloseMessage(packet));
			default:
				DQLog.w(2, TAG, "Unhandled message {} from unit {}", DQV2ProtocolParser.getMessageIdForPacket(packet), unit.serial);
				return false;
		}
	}

	@Override
	public boolean onAckRequestedForPacket(int seqNr, byte sessionId) {
		DQLog.w(2, TAG, "Unit {} asked an ack for packet {}, acks are not supported", unit.serial, seqNr);
		return false;
	}

	@Override
	public boolean onCorruptedPacketReceived(int seqNr, byte sessionId) {
		DQLog.w(2, TAG, "Corrupted packet from unit {}", unit.serial);
		return false;
	}

	@Override
	public int getFastStructuredDataLength() {
		return fastStructuredDataLength;
	}
}
