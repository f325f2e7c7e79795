/*
 * Holds the handshake parameters of message id 112: protocol version, supported message ids,
 * window size, delayed-ack time and maximum segment size. Parsing starts from defaults and
 * overwrites only the parameters found well-formed in an id/length/value list. getRawPayload
 * writes the four scalars in a fixed order, then the id list if it is non-empty.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.DQLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

class CiaoMessage extends DQV2Message {

	private static final String TAG = "CiaoMessage";
	
	static final int CIAO_PARAM_PROTOCOL_VERSION = 0;
	static final int CIAO_PARAM_SUPPORTED_MIDS = 1;
	static final int CIAO_PARAM_WIN_SIZE = 2;
	static final int CIAO_PARAM_ACK_DELAYED_TIME_MS = 3;
	static final int CIAO_PARAM_MSS = 4;
	
	static final int CIAO_DEF_PROTOCOL_VERSION = 1;
	static final int CIAO_DEF_WIN_SIZE = 1;
	static final int CIAO_DEF_ACK_DELAYED_TIME_MS = 0;
	static final int CIAO_DEF_MSS = 255;
	
	/**
	 * A scalar parameter whose length differs from these is skipped, keeping its current value.
	 */
	static final int CIAO_LEN_PROTOCOL_VERSION = 1;
	static final int CIAO_LEN_WIN_SIZE = 1;
	static final int CIAO_LEN_ACK_DELAYED_TIME_MS = 2;
	static final int CIAO_LEN_MSS = 2;
	
	int protocolVersion;
	ArrayList<Integer> supportedMids;
	int winSize;
	int ackDelayedTimeMs;
	int maximumSegmentSize;
	
	CiaoMessage() {
		mid = 112;
		loadDefaultParameters();
	}

	/**
	 * Defaults come first, so a payload holding only a window size still reports MSS 255.
	 */
	CiaoMessage(byte[] message) {
		super(message);
		loadDefaultParameters();
		parsePayload(DQV2ProtocolParser.getPayloadForPacket(message));
	}
	
	private void loadDefaultParameters() {		
		protocolVersion = CIAO_DEF_PROTOCOL_VERSION;
		
		supportedMids = new ArrayList<Integer>();
		
		winSize = CIAO_DEF_WIN_SIZE;
		
		ackDelayedTimeMs = CIAO_DEF_ACK_DELAYED_TIME_MS;
		
		maximumSegmentSize = CIAO_DEF_MSS;
	}
	
	private void parsePayload(byte[] payload) {
		int pos = 0;
		
		// each parameter needs at least an id, a length and a value byte
		while (pos + 2 < payload.length) {
			int len ;
			
			// read paramID
			int paramID = (int)payload[pos++];		
			
			// read paramLen
			len = (int)payload[pos++] & 0xFF;
			
			// A length reaching past the payload pushes pos beyond its end, ending the loop
			// unread.
			if (len > payload.length - pos) {
				DQLog.w(2, TAG, "Excessive length {} for parameter {} in CIAO message", len, paramID);
				pos += len;
				continue;
			}
		
			// read param value in a buffer
			switch (paramID) {			
			case CIAO_PARAM_PROTOCOL_VERSION:
				if (len != CIAO_LEN_PROTOCOL_VERSION) {
					DQLog.w(2, TAG, "Invalid length {} for PROTOCOL_VERSION in CIAO message", len);
					break;
				}
				
				// parse protocol version
				protocolVersion = (int)payload[pos] & 0xFF;
				break;
				
			case CIAO_PARAM_SUPPORTED_MIDS:
				// Each byte is one unsigned id, appended, so repeats add duplicates.
				for (int i = 0 ; i < len ; i++) {
					supportedMids.add((int)payload[pos + i] & 0xFF);
				}
				break;
				
			case CIAO_PARAM_WIN_SIZE:
				if (len != CIAO_LEN_WIN_SIZE) {
					DQLog.w(2, TAG, "Invalid length {} for WIN_SIZE in CIAO message", len);
					break;
				}
				
				// parse winSize
				winSize = (int)payload[pos] & 0xFF;
				break;
				
			case CIAO_PARAM_ACK_DELAYED_TIME_MS:
				if (len != CIAO_LEN_ACK_DELAYED_TIME_MS) {
					DQLog.w(2, TAG, "Invalid length {} for ACK_DELAYED_TIME_MS in CIAO message", len);
					break;
				}
				
				// parse ackDelayedTime
				ackDelayedTimeMs  = ((int)payload[pos] << 8);
				ackDelayedTimeMs |= (int)payload[pos + 1] & 0xFF;
				ackDelayedTimeMs  = ackDelayedTimeMs & 0xFFFF;
				break;
				
			case CIAO_PARAM_MSS:
				if (len != CIAO_LEN_MSS) {
					DQLog.w(2, TAG, "Invalid length {} for MSS in CIAO message", len);
					break;
				}
				
				// parse maximum segment size
				maximumSegmentSize  = ((int)payload[pos] << 8);
				maximumSegmentSize |= (int)payload[pos + 1] & 0xFF;
				maximumSegmentSize  = maximumSegmentSize & 0xFFFF;
				break;
				
			default:
				DQLog.w(2, TAG, "nhandled parameter id {} in CIAO message", paramID);
				break;
			}
			
			// skip to the next parameter
			pos += len;
		}
	}
	
	@Override
	byte[] getRawPayload() {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
		// Order is version, delayed-ack time, window size, MSS, each as id, length, value;
		// defaults give 0,1,1, 3,2,0,0, 2,1,1, 4,2,0,255.
		byte[] simpleParams = {	
			CIAO_PARAM_PROTOCOL_VERSION,
			CIAO_LEN_PROTOCOL_VERSION,
			(byte)protocolVersion,
			CIAO_PARAM_ACK_DELAYED_TIME_MS,
			CIAO_LEN_ACK_DELAYED_TIME_MS,
			(byte)(ackDelayedTimeMs >> 8),
			(byte)(ackDelayedTimeMs & 0xFF),
			CIAO_PARAM_WIN_SIZE,
			CIAO_LEN_WIN_SIZE,
			(byte)winSize,
			CIAO_PARAM_MSS,
			CIAO_LEN_MSS,
			(byte)(maximumSegmentSize >> 8),
			(byte)(maximumSegmentSize & 0xFF)
		};
		try {
			buffer.write(simpleParams);
			
			// The length byte of the supported-ids parameter is the list size.
			if (supportedMids.size() > 0) {
				byte[] supportedMidsParam = {
					CIAO_PARAM_SUPPORTED_MIDS,
					(byte) supportedMids.size()
				};
				
				buffer.write(supportedMidsParam);
				for (Integer mid : supportedMids){
					buffer.write(mid.byteValue());
				}
			}
		} catch (IOException e) {
			DQLog.e(2, TAG, e.getMessage()) ;
			return null ;
		}
					
		// The scalar block alone is 14 bytes, so null comes only from the IOException path.
		if(buffer.size() > 0) return buffer.toByteArray();
		else return null ;
	}
}
