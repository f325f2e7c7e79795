/*
 * Message type with no fields of its own; both constructors defer wholly to the base message.
 */
package com.dralelix.sdk.core;

class NakMessage extends DQV2Message {
	NakMessage() {
		super();
	}
	NakMessage(byte[] packet) {
		super(packet);
	}
}
