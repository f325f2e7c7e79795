/*
 * Describes a channel's configuration and builds it from a type code through createConfiguration,
 * which yields an object only for type 0 and null for every other type.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.DQLog;

class DQV2ChannelConfiguration {

	private static final String TAG = "DQV2ChannelConfiguration";
	
	int channelId;
	int channelType;
	
	DQV2ChannelConfiguration () {
	}
	
	DQV2ChannelConfiguration (int channelId, int channelType) {
		this.channelId = channelId;
		this.channelType = channelType;
	}
	
	DQV2ChannelConfiguration (int channelId, int channelType, byte[] rawData) {
		this (channelId, channelType);
		parseRawData(rawData);
	}
	
	byte[] getRawConfiguration () {
		return new byte[] {};
	}
	
	static DQV2ChannelConfiguration createConfiguration (int channelId, int channelType, byte[] rawData) {
		DQV2ChannelConfiguration toBeReturned = null;
		
		try {
			// only channel type 0 has a configuration
			switch (channelType) {
				case 0:
					if ((rawData != null) && (rawData.length > 0))
						toBeReturned = new DQV2ChannelConfiguration(channelId, channelType, rawData);
					else
						toBeReturned = new DQV2ChannelConfiguration(channelId, channelType);
					break;
			}
		} catch (Exception ex) {
			// Any exception thrown while constructing is logged and turned into a null result.
			DQLog.e(2, TAG, ex.getMessage());
			return null;
		}
		
		return toBeReturned;
	}
	
	/**
	 * Ignores the data and returns false, so a configuration built from rawData carries only its
	 * id and type; getRawConfiguration likewise yields an empty array.
	 */
	boolean parseRawData (byte[] rawData) {
		return false;
	}
}
