/*
 * Message type with no fields; construction delegates to DQV2Message.
 */
package com.dralelix.sdk.core;

class ChConfigMessage extends DQV2Message {
	
	ChConfigMessage() {
	}

	ChConfigMessage(byte[] message) {
		super(message);
	}
}
