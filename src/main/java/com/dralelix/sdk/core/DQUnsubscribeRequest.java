package com.dralelix.sdk.core;

import java.util.Collection;
import java.util.Vector;

public class DQUnsubscribeRequest extends DQCommandRequest {

    /**
     * Constructor
     * @param datagram		the packet byte stream to be sent to the device
     * @param properties	the properties involved
     */
    DQUnsubscribeRequest(Vector<Byte> datagram, Collection<? extends DQProperty> properties) {
        super(datagram, properties);
        // The type is fixed here, so getRequestType() reports UNSUBSCRIBE whatever the datagram
        // holds.
        super.reqType = DQRequestType.UNSUBSCRIBE;
    }
}
