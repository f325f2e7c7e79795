package com.dralelix.sdk.core;

/**
 * Class to implement Authentication Reply Message
 *
 */
class AuthRepMessage extends DQV2Message{
    AuthRepMessage(byte[] rawPacket){
        super(rawPacket);
    }

    AuthRepMessage(){
        super();
    }
}
