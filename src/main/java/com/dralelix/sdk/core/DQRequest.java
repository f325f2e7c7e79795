package com.dralelix.sdk.core;

import java.util.Vector;

/**
 * A {@link DQRequest} is an object which includes a request to be sent to a {@link DQObject}.
 * It stores the datagram to be sent in {@link #packet packet}
 */
public abstract class DQRequest {


    /**
     * The Vector is stored as passed, not copied. Changes made to it after construction are seen
     * by getPacket().
     */
    private Vector<Byte> packet = null;
    /**
     * Each subclass constructor sets this. It stays null for a subclass that does not.
     */
    protected DQRequestType reqType;

    /**
     * Constructor
     * @param packet		the packet byte stream to be sent to the device
     */
    DQRequest (Vector<Byte> packet) {
        this.packet = packet;
    }

    /**
     * Returns the packet content
     * @return the packet byte stream to be sent to the device
     */
    Vector<Byte> getPacket () {
        return packet;
    }

    /**
     * A {@link DQRequest} is statically typed given its creator
     * @return A DQRequestType, that'll represent the {@link DQRequest} type
     */
    public DQRequestType getRequestType () {
        return reqType;
    }

}
