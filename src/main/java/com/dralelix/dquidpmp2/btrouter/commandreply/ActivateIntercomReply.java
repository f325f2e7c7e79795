package com.dralelix.dquidpmp2.btrouter.commandreply;

/**
 * This class represents the reply of activate intercom command received from DQ-BTRouterD
 * This class can be used to extract information regarding this reply
 */
public class ActivateIntercomReply extends BTRouterCommandReply {

    ActivateIntercomReply() {

    }

    /**
     * Result and overrun come from the base constructor. This reply adds no fields.
     */
    ActivateIntercomReply(byte[] data) {
        super(data);
    }
}
