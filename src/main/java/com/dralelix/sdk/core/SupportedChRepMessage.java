/*
 * Reply message with id 17 that decodes a packet's payload into channels keyed by channel id.
 */
package com.dralelix.sdk.core;

import java.util.Arrays;
import java.util.HashMap;

class SupportedChRepMessage extends DQV2Message {
	HashMap<Integer, DQV2Channel> supportedChannels;
	
	SupportedChRepMessage() {
		super();
		mid = 17;
		supportedChannels = new HashMap<Integer, DQV2Channel>();
	}

	SupportedChRepMessage(byte[] packet) {
		this();
		byte[] payload = DQV2ProtocolParser.getPayloadForPacket(packet);
		parsePayload(payload);
	}
	
	private void parsePayload(byte[] payload) {
		int i = 0;
		// Each entry is a type byte, an id byte and a length byte, followed by that many info
		// bytes. For example, 2,5,1,9 gives type 2, id 5 and info {9}. A tail shorter than three
		// bytes is ignored, and a later duplicate id replaces the earlier one.
		while (i + 3 <= payload.length)
		{
			int channelType = payload[i++] & 0xff;
			int channelId = payload[i++] & 0xff;
			int channelInfoLength = payload[i++] & 0xff;
			byte[] channelInfo = Arrays.copyOfRange(payload, i, i + channelInfoLength);
			i += channelInfoLength;
			DQV2Channel channel = DQV2Channel.createChannel(channelId, channelType, 0, channelInfo);
			if (channel != null)
				supportedChannels.put(new Integer(channelId), channel);
		}
	}
}
