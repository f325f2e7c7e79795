package com.dralelix.dquidpmp2.btrouter.commandreply;

/**
 * This class represents the reply of inquiry command received from DQ-BTRouterD
 * This class can be used to extract information regarding this reply
 */
public class InquiryReply extends BTRouterCommandReply {

    InquiryReply() {

    }

    /**
     * Result and overrun come from the base constructor. No extra fields.
     */
    InquiryReply(byte[] data) {
        super(data);
    }
}
