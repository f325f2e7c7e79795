/*
 * Represents a channel of type 0 whose optional CanConfiguration comes from parsing a list of
 * options. Each option is a length byte, an id byte and a value. Option 0 carries a buffer count,
 * and other ids are skipped.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.DQLog;

class CanChannel extends DQV2Channel {
	
	private static final String TAG = "CanChannel";
	
	CanConfiguration configuration;
	
	CanChannel() {
		channelType  = 0;
		configuration = null;
	}
	
	CanChannel(int chType, int id) {
		super(chType, id);
		channelType  = 0;
		configuration = null;
	}
	
	CanChannel(int chType, int id, byte[] rawOptions) {
		super(chType, id, rawOptions);
		channelType  = 0;
		configuration = null;
	}

	/**
	 * Returns false only for null or empty input or a bad length byte; otherwise true, even if
	 * options were ignored. Example: {1, 0, 4} gives optionLen 2 and id 0, then a configuration
	 * with 4 buffers.
	 */
	@Override
	boolean parseRawOptions(byte[] rawOptions) {
		// check if there is anything to process
		if(rawOptions == null) {
			return false;
		}
		
		if(rawOptions.length <= 0) {
			return false;
		}
		
		// Plow through all the options until you dont find any more
		int pos = 0 ;
			
		while(pos < rawOptions.length) {
			int optionLen;
			int optionID;			
			// Read the option len
			optionLen = (int) (rawOptions[pos++] & 0xFF)+1;
			// The length byte is read unsigned and stored plus one, so 0xFF becomes 256.
			if(optionLen > rawOptions.length || pos >= rawOptions.length) {
				DQLog.e(2, TAG, "Invalid option len parameter");
				return false;
			}
			// read the option id
			optionID = (int) rawOptions[pos++];
			
			switch(optionID) {
			case 0:
				if(pos >= rawOptions.length) {
					DQLog.w(2, TAG, "Option {} for CH_CAN channel has an invalid value!", optionID);
					break;
				}
				configuration = new CanConfiguration(channelId, rawOptions[pos]);
				pos++;
				break;
			default:
				DQLog.w(2, TAG, "Unsupported option {} for CH_CAN channel!", optionID);
				// Skips optionLen - 1 bytes after the id; a skip past the end ends the loop, still
				// returning true.
				pos += optionLen - 1;
				break;
			}
		}
		return true;
	}
}
