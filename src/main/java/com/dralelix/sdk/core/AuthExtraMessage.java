/*
 * A DQV2Message subtype with only an empty and a raw-packet constructor.
 */
package com.dralelix.sdk.core;

class AuthExtraMessage extends DQV2Message{
    AuthExtraMessage(){
        super();
    }

    AuthExtraMessage(byte[] rawPacket){
        super(rawPacket);
    }
}
