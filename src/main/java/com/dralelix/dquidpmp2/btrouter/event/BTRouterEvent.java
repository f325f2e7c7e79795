/*
 * Turns raw router packets into typed event objects: createEventFromPacket reads the command ID
 * through BTRouterParser and picks the subclass, whose constructor stores the ID and packet here
 * before parsing its own fields.
 */
package com.dralelix.dquidpmp2.btrouter.event;

import com.dralelix.dquidpmp2.btrouter.BTRouterParser;

public class BTRouterEvent {
    private int mCommandId = 0;
    /**
     * getClass() resolves to the runtime subclass, so an event built as InquiryEnd reports the
     * name InquiryEnd.
     */
    private String mName = getClass().getSimpleName();
    private byte[] mData;

    BTRouterEvent() {
        // Nothing to do
    }

    BTRouterEvent(byte[] packet) {
        this();
        mCommandId = BTRouterParser.getCommandIdForPacket(packet);
        // The caller's array is kept as is, so later changes to it show through getPacket.
        mData = packet;
    }

    public static BTRouterEvent createEventFromPacket(byte[] packet) {
        if(packet.length < 8) {
            return null;
        }
        int commandId = BTRouterParser.getCommandIdForPacket(packet);
        if(commandId == 0) {
            return new BluetoothStatus(packet);
        }
        switch(commandId) {
            case 32256:
                return new InquiryEntry(packet);
            case 32257:
                return new InquiryEnd(packet);
            case 32258:
                return new DeviceConnected(packet);
            case 32259:
                return new DeviceDisconnected(packet);
            case 32260:
                return new DeviceAssociationEnd(packet);

        }
        return null;
    }

    public int getCommandId() {
        return mCommandId;
    }

    public String getName() {
        return mName;
    }

    public byte[] getPacket() {
        return mData;
    }
}
