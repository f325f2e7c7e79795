package com.dralelix.sdk.core;

/**
 * Class to implement ACK Message
 *
 */
class AckMessage extends DQV2Message {
    AckMessage() {
        super();
    }

    AckMessage(byte[] rawPacket) {
        super(rawPacket);
    }
}
