/*
 * Callbacks the parser posts on its listener thread, plus the fast-structured length it queries
 * while framing.
 */
package com.dralelix.sdk.core;

interface DQV2ProtocolParserListener {
    boolean onPacketReceived(byte[] packet, int seqNr, byte sessionId);

    boolean onAckRequestedForPacket(int seqNr, byte sessionId);

    boolean onCorruptedPacketReceived(int seqNr, byte sessionId);

    int getFastStructuredDataLength();
}
