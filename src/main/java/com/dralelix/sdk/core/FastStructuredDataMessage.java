/*
 * Wraps a raw fast structured data message: the byte-array constructor sets mid to 50 and keeps
 * the bytes, unparsed, as payload.
 */
package com.dralelix.sdk.core;

class FastStructuredDataMessage extends DQV2Message {
    byte[] payload;

    FastStructuredDataMessage() {
    }

    FastStructuredDataMessage(byte[] message) {
        this.mid = 50;

        this.payload = message;
    }
}
