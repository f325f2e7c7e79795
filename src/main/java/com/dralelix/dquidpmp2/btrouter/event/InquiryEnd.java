/*
 * Inquiry-end event carrying only the base command ID and raw packet.
 */
package com.dralelix.dquidpmp2.btrouter.event;

public class InquiryEnd extends BTRouterEvent {
    InquiryEnd() {

    }

    InquiryEnd(byte[] packet) {
        super(packet);
    }
}
