package com.dralelix.sdk.core;

/**
 * Layout of a DQ V2 packet header: 'D' 'Q' flags [seq] mid [midExt] len [lenExt], then the payload
 * and a checksum. Flags: 0x80 ack requested, 0x40 fragmented (either one adds the sequence
 * number), 0x20 two-byte length, low nibble session id. A mid with bit 7 set takes a second byte.
 */
class DQV2Defines {

	private static final int FLAG_ACK = 0x80;
	private static final int FLAG_FRAGMENTED = 0x40;
	private static final int FLAG_LEN_EXT = 0x20;
	private static final int MID_EXT = 0x80;

	static boolean haveSeqN(int flags) {
		return (flags & (FLAG_ACK | FLAG_FRAGMENTED)) != 0;
	}

	static boolean haveMidExt(int mid) {
		return (mid & MID_EXT) != 0;
	}

	static boolean haveLenExt(int flags) {
		return (flags & FLAG_LEN_EXT) != 0;
	}

	static int getMidIdx(int flags) {
		return haveSeqN(flags) ? 4 : 3;
	}

	static int getMidExtIdx(int flags, int mid) {
		return getMidIdx(flags) + 1;
	}

	static int getLenIdx(int flags, int mid) {
		return getMidIdx(flags) + (haveMidExt(mid & 0xff) ? 2 : 1);
	}

	static int getLenExtIdx(int flags, int mid) {
		return getLenIdx(flags, mid) + 1;
	}

	/** Offset of the payload: the whole header length. */
	static int headerLenght(int flags, int midByte) {
		return getLenIdx(flags, midByte) + (haveLenExt(flags) ? 2 : 1);
	}
}
