package com.dralelix.dquidpmp2.btrouter.commandreply;

/**
 * This class represents the reply of mute navigator command received from DQ-BTRouterD
 * This class can be used to extract information regarding this reply
 */
public class MuteNavigatorReply extends BTRouterCommandReply {

    MuteNavigatorReply() {

    }

    /**
     * Result and overrun come from the base constructor. No extra fields.
     */
    MuteNavigatorReply(byte[] data) {
        super(data);
    }
}
