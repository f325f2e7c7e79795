package com.dralelix.dquidpmp2.btrouter.commandreply;

/**
 * This class represents the reply of set bluetooth name command received from DQ-BTRouterD
 * This class can be used to extract information regarding this reply
 */
public class SetBluetoothNameReply extends BTRouterCommandReply {

    SetBluetoothNameReply() {

    }

    /**
     * Result and overrun come from the base constructor. This reply adds no fields.
     */
    SetBluetoothNameReply(byte[] data) {
        super(data);
    }

}
