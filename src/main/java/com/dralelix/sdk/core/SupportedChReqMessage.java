/*
 * Request message; new instances carry message id 16.
 */
package com.dralelix.sdk.core;

class SupportedChReqMessage extends DQV2Message {
	SupportedChReqMessage() {
		super();
		mid = 16;
	}
	SupportedChReqMessage(byte[] packet) {
		super(packet);
	}
}
