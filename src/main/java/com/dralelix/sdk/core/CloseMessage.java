/*
 * Message with id 113 when built locally; parsing delegates to DQV2Message.
 */
package com.dralelix.sdk.core;

class CloseMessage extends DQV2Message {
	
	CloseMessage() {
		mid = 113;
	}

	CloseMessage(byte[] message) {
		super(message);
	}

}
