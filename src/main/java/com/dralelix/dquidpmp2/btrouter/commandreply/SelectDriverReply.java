package com.dralelix.dquidpmp2.btrouter.commandreply;

/**
 * This class represents the reply of select driver command received from DQ-BTRouterD
 * This class can be used to extract information regarding this reply
 */
public class SelectDriverReply extends BTRouterCommandReply {

    SelectDriverReply() {

    }

    /**
     * Result and overrun come from the base constructor. No extra fields.
     */
    SelectDriverReply(byte[] data) {
        super(data);
    }
}
