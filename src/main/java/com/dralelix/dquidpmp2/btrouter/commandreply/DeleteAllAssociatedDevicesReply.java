package com.dralelix.dquidpmp2.btrouter.commandreply;

/**
 * This class represents the reply of delete all association command received from DQ-BTRouterD
 * This class can be used to extract information regarding this reply
 */
public class DeleteAllAssociatedDevicesReply extends BTRouterCommandReply {

    DeleteAllAssociatedDevicesReply() {

    }

    /**
     * Result and overrun come from the base constructor. This reply adds no fields.
     */
    DeleteAllAssociatedDevicesReply(byte[] data) {
        super(data);
    }
}
