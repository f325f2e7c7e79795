/*
 * Holds one pending send to a unit: the listener that performs the transfer, the unit, its
 * DQObject looked up at construction, and the request whose packet is sent. isReady checks that
 * the listener, unit and request are set and that the unit is connected. send hands the request's
 * packet, as a byte array, to the listener's sendData. The public wasAcked and error fields are
 * volatile, so a write from one thread is visible to reads on others.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.ByteUtils;

public class DraleLixIOSenderBlock {
    private DQUnit unit;
    private DQObject object;
    private DQRequest request;
    private DriverModuleListener listener;
    private boolean requiresAck;

    public volatile boolean wasAcked = false;
    public volatile DQError error = null;

    private DraleLixIOSenderBlock() {}

    /**
     * unit must be non-null, since its objectId is read here to look up the DQObject.
     */
    public DraleLixIOSenderBlock(DriverModuleListener drvModListener,  DQUnit unit, DQRequest request, boolean requiresAck) {
        this.listener = drvModListener;
        this.requiresAck = requiresAck;
        this.unit = unit;
        this.object = SharedObjects.MAIN_INSTANCE.getDQObjectFromId(unit.objectId);
        this.request = request;
    }

    //per capire se il blocco è pronto all'invio dei dati
    public boolean isReady() {
        return (listener != null && unit != null && unit.connected && request != null);
    }

    public DQObject getDQObject() {
        return this.object;
    }

    public DQRequest getDQRequest() {
        return this.request;
    }

    public DriverModuleListener getListener() {
        return listener;
    }

    public boolean requiresAck() {
        return this.requiresAck;
    }

    /**
     * Dereferences listener and request without null checks, which isReady covers, and returns
     * whatever sendData reports.
     */
    public boolean send() {
        return this.listener.sendData(unit, ByteUtils.getPrimitiveArray(this.request.getPacket()));
    }
}
