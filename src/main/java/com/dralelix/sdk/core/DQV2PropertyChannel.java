package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.DQLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The DQ V2 channel a property travels on, with its configuration as given in the JSON
 * ({"type","id","endian","messageId","startBit","len",...}).
 */
class DQV2PropertyChannel {

	private static final String TAG = "DQV2PropertyChannel";

	DQV2Channel channel;
	JSONObject configuration;

	/** Returns null when type or id is missing or the channel type is unknown. */
	static DQV2PropertyChannel createPropertyChannel(JSONObject channel) {
		try {
			DQV2PropertyChannel propertyChannel = new DQV2PropertyChannel();
			propertyChannel.channel = DQV2Channel.createChannel(channel.getInt("id"), channel.getInt("type"), channel.optInt("endian", 0), null);
			propertyChannel.configuration = channel;
			return propertyChannel.channel != null ? propertyChannel : null;
		} catch (JSONException e) {
			DQLog.e(2, TAG, e.getMessage());
			return null;
		}
	}
}
