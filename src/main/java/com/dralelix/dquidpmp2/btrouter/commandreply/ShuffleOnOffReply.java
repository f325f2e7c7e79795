package com.dralelix.dquidpmp2.btrouter.commandreply;

/**
 * This class represents the reply of shuffle on off command received from DQ-BTRouterD
 * This class can be used to extract information regarding this reply
 */
public class ShuffleOnOffReply extends BTRouterCommandReply {

    ShuffleOnOffReply() {

    }

    /**
     * Result and overrun come from the base constructor. No extra fields.
     */
    ShuffleOnOffReply(byte[] data) {
        super(data);
    }

}
