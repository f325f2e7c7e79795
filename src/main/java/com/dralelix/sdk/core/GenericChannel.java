package com.dralelix.sdk.core;

/**
 * A channel of the generic driver type (255), which carries plain property values.
 */
class GenericChannel extends DQV2Channel {

	GenericChannel(int id, int endianness) {
		super(id, endianness);
		channelType = 255;
	}

	GenericChannel(int id, int endianness, byte[] rawOptions) {
		super(id, endianness, rawOptions);
		channelType = 255;
	}
}
