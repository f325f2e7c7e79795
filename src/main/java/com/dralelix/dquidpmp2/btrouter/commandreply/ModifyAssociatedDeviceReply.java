package com.dralelix.dquidpmp2.btrouter.commandreply;

/**
 * This class represents the reply of modify association with specified device command received from DQ-BTRouterD
 * This class can be used to extract information regarding this reply
 */
public class ModifyAssociatedDeviceReply extends BTRouterCommandReply {

    ModifyAssociatedDeviceReply() {

    }

    /**
     * Result and overrun come from the base constructor. This reply adds no fields.
     */
    ModifyAssociatedDeviceReply(byte[] data) {
        super(data);
    }
}
