package com.dralelix.sdk.core;

/**
 * Class to implement Authentication Request Message
 *
 */
class AuthReqMessage extends DQV2Message{
    AuthReqMessage(){
        super();
    }

    AuthReqMessage(byte[] rawPacket){
        super(rawPacket);
    }
}
