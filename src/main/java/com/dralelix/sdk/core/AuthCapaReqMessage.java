package com.dralelix.sdk.core;

/**
 * Class to implement Auth Capa Request Message
 *
 */
class AuthCapaReqMessage extends DQV2Message {
    private final static String TAG = "AuthCapaReqMessage";

    AuthCapaReqMessage() {
        super();

        mid = 1;
    }

    AuthCapaReqMessage(byte[] rawPacket) {
        super(rawPacket);
    }
}
