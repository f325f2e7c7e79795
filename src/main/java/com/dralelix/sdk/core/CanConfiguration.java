/*
 * Holds a mask and filter pair for each buffer of a type-0 channel and serialises them into a
 * configuration block. The buffer count is fixed at construction, sizes both lists and bounds
 * every lookup.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.DQLog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

class CanConfiguration extends DQV2ChannelConfiguration {
	
	private static final String TAG = "CanConfiguration";
	
	private static final int MAX_NO_OF_BUFFERS = 31;
	
	private static final int DEF_MASK = 0;
	private static final int DEF_FILTER = 0;
	
	int noOfBuffers;
	private ArrayList<Integer> mMasks ;
	private ArrayList<Integer> mFilters ;
	
	CanConfiguration(int id, byte buffers) {
		channelId = id;
		channelType = 0;
		
		noOfBuffers = buffers;
		// Read unsigned, then capped: byte -1 becomes 255, then 31.
		noOfBuffers = noOfBuffers & 0xFF;
		if (noOfBuffers > MAX_NO_OF_BUFFERS) {
			DQLog.w(2, TAG, "Cannot set {} buffers in CanConfiguration, limiting it to {}!", noOfBuffers, MAX_NO_OF_BUFFERS);
			noOfBuffers = MAX_NO_OF_BUFFERS;
		}
		resetMasksAndFilters();
	}
	
	boolean setParams(int mask, int filter, int bufferId) {
		// Only the upper bound is checked; bufferId must also be non-negative for ArrayList.set.
		if (bufferId >= noOfBuffers) {
			return false;
		}
		
		mMasks.set(bufferId, new Integer(mask));
		mFilters.set(bufferId, new Integer(filter));
		return true;
	}
	
	int getMask(int bufferId) {
		if (bufferId >= noOfBuffers) {
			return DEF_MASK;
		}
		
		// Only the low 8 bits of the stored mask come back, so 0x1234 reads as 0x34.
		return (mMasks.get(bufferId).intValue() & 0xFF);
	}
	
	int getFilter(int bufferId) {
		if (bufferId >= noOfBuffers) {
			return DEF_FILTER;
		}
		
		return (mFilters.get(bufferId).intValue() & 0xFF);
	}
	
	private void resetMasksAndFilters() {
		mMasks = new ArrayList<Integer>(noOfBuffers);
		mFilters = new ArrayList<Integer>(noOfBuffers);
		
		for (int i = 0 ; i < noOfBuffers ; i++) {
			mMasks.add(new Integer(DEF_MASK));
			mFilters.add(new Integer(DEF_FILTER));
		}
	}

	@Override
	byte[] getRawConfiguration() {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Layout: channel id, 16-bit big-endian length n*8+2, a zero byte, then a 4-byte mask and
		// a 4-byte filter for each buffer, all big-endian. With 3 buffers the length is 26 (0x00,
		// 0x1A) and the block is 28 bytes.
		int paramsLength = ((noOfBuffers * 8) + 2) & 0xFFFF;
		
		buffer.write(channelId) ;
		buffer.write(paramsLength >> 8) ;
		buffer.write(paramsLength) ;
		buffer.write(0);
				
		for(int i = 0 ; i < noOfBuffers ; i++) {
			Integer mask = mMasks.get(i);
			Integer filter = mFilters.get(i);
			buffer.write(mask >> 24);
			buffer.write(mask >> 16);
			buffer.write(mask >> 8);
			buffer.write(mask);
			buffer.write(filter >> 24);
			buffer.write(filter >> 16);
			buffer.write(filter >> 8);
			buffer.write(filter);
		}
		
		return buffer.toByteArray();
	}
}
