package com.dralelix.dquidpmp2.btrouter.commandreply;

/**
 * This class represents the reply of abort inquiry command received from DQ-BTRouterD
 * This class can be used to extract information regarding this reply
 */
public class AbortInquiryReply extends BTRouterCommandReply {

    AbortInquiryReply() {

    }

    /**
     * Result and overrun come from the base constructor. No extra fields.
     */
    AbortInquiryReply(byte[] data) {
        super(data);
    }
}
