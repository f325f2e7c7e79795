/*
 * Holds the identity, type code and byte order of one channel, and builds the matching channel
 * kind from a numeric type code through createChannel.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.DQLog;

class DQV2Channel {

	private static final String TAG = "DQV2Channel";
	
	int channelId	= -1;
	int channelType	= 255;
	int endianness	= 0;

	DQV2Channel () {}
	
	DQV2Channel (int id) {
		this ();
		this.channelId = id;
	}
	
	DQV2Channel (int id, int endianness) {
		this ();
		this.channelId = id;
		this.endianness = endianness;
	}
	
	DQV2Channel (int id, int endianness, byte[] rawOptions) {
		this (id, endianness);
		parseRawOptions(rawOptions);
	}
	
	/**
	 * Unknown type codes fall through the switch and return null, as does any exception thrown
	 * while constructing, after it is logged. A non-empty rawOptions array selects the constructor
	 * that parses it.
	 */
	static DQV2Channel createChannel (int id, int type, int endianness, byte[] rawOptions) {
		DQV2Channel retChannel = null;
		
		try {
			// 0: CAN channel, 1: analogic channel, 255: generic driver channel
			switch (type) {
				case 0:
					if ((rawOptions != null) && (rawOptions.length > 0))
						retChannel = new CanChannel(id, endianness, rawOptions);
					else
						retChannel = new CanChannel(id, endianness);
					break;
				case 1:
					retChannel = new AnalogicChannel(id);
					break;
				case 255:
					if ((rawOptions != null) && (rawOptions.length > 0))
						retChannel = new GenericChannel(id, endianness, rawOptions);
					else
						retChannel = new GenericChannel (id, endianness);
					break;
			}
		} catch (Exception ex) {
			DQLog.e(2, TAG, ex.getMessage());
			return null;
		}

		return retChannel;
	}

	/**
	 * The base version ignores the options and reports false; the constructors call it after id
	 * and endianness are already set.
	 */
	boolean parseRawOptions (byte[] rawOptions) {
		return false;
	}
}
