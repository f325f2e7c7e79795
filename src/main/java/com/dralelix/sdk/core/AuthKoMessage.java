/*
 * A DQV2Message subtype with only an empty and a raw-packet constructor.
 */
package com.dralelix.sdk.core;

class AuthKoMessage extends DQV2Message{
    AuthKoMessage(){
        super();
    }

    AuthKoMessage(byte[] rawPacket){
        super(rawPacket);
    }
}
