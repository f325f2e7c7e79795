package com.dralelix.sdk.core;

import java.util.Collection;
import java.util.Vector;

public class DQReadRequest extends DQCommandRequest {

    /**
     * Constructor
     * @param packet		the packet byte stream to be sent to the device
     * @param properties	the properties involved
     */
    DQReadRequest(Vector<Byte> packet, Collection<? extends DQProperty> properties){
        super(packet, properties);
        // The type is fixed here, so getRequestType() reports READ whatever the packet holds.
        super.reqType = DQRequestType.READ;
    }

}
