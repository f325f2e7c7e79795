/*
 * A DQV2Message subtype with mid 2 that carries a set of supported protocols. The no-argument
 * constructor sets the message id and an empty set. The packet constructor lets the parent handle
 * the raw packet, then passes the payload from DQV2ProtocolParser.getPayloadForPacket to
 * parsePayload.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.DQLog;

import java.util.HashSet;

/**
 * Class to implement Auth Capability Reply Message
 *
 */
class AuthCapaRepMessage extends DQV2Message{
    private final static String TAG = "AuthCapaRepMessage";

    /**
     * Only the no-argument constructor creates this set; after the packet constructor it stays
     * null.
     */
    HashSet<Object> supportedProtocols;

    AuthCapaRepMessage(){
        super();

        mid = 2;
        supportedProtocols = new HashSet<Object>();
    }

    AuthCapaRepMessage(byte[] rawPacket){
        super(rawPacket);

        byte[] rawPayload = DQV2ProtocolParser.getPayloadForPacket(rawPacket);
        parsePayload(rawPayload);
    }

    void parsePayload(byte[] rawPayload){
        DQLog.i(2, TAG, "Unimplemented method \"parsePayload\" for AuthCapaRepMessage");
    }

    @Override
    byte[] getRawPayload() {
        DQLog.i(2, TAG, "Unimplemented method \"getRawPayload\" for AuthCapaRepMessage");
        return new byte[]{};
    }
}
