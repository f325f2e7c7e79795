package com.dralelix.dquidpmp2.btrouter.commandreply;

/**
 * This class represents the reply of abort association command received from DQ-BTRouterD
 * This class can be used to extract information regarding this reply
 */
public class AbortAssociationReply extends BTRouterCommandReply {

    AbortAssociationReply() {

    }

    /**
     * Result and overrun come from the base constructor. This reply adds no fields.
     */
    AbortAssociationReply(byte[] data) {
        super(data);
    }
}
