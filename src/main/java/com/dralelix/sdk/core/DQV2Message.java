package com.dralelix.sdk.core;

/**
 * A DQ V2 message. Outgoing messages set their mid in their constructor; incoming ones are built
 * from the whole packet, whose mid is read here.
 */
class DQV2Message {

	int mid;

	DQV2Message() {
	}

	DQV2Message(byte[] packet) {
		mid = DQV2ProtocolParser.getMessageIdForPacket(packet);
	}

	/** The payload to send; a message without one sends an empty payload. */
	byte[] getRawPayload() {
		return new byte[0];
	}
}
