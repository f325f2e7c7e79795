/*
 * Message type whose constructors defer wholly to the base message.
 */
package com.dralelix.sdk.core;

class TimeBufferedDataRequestMessage extends DQV2Message
{
	TimeBufferedDataRequestMessage() {
		super();
	}
	
	TimeBufferedDataRequestMessage(byte[] packet)
	{
		super(packet);
	}
	
}
