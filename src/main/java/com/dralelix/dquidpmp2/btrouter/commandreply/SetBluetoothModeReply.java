package com.dralelix.dquidpmp2.btrouter.commandreply;

/**
 * This class represents the reply of set bluetooth mode command received from DQ-BTRouterD
 * This class can be used to extract information regarding this reply
 */
public class SetBluetoothModeReply extends BTRouterCommandReply {

    SetBluetoothModeReply() {

    }

    /**
     * Result and overrun come from the base constructor. This reply adds no fields.
     */
    SetBluetoothModeReply(byte[] data) {
        super(data);
    }
}
