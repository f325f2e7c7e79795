package com.dralelix.sdk.core;

/**
 * Class to implement Authentication OK Message
 *
 */
class AuthOkMessage extends DQV2Message {
    AuthOkMessage() {
        super();

        mid = 6;
    }

    AuthOkMessage(byte[] rawPacket) {
        super(rawPacket);
    }
}
