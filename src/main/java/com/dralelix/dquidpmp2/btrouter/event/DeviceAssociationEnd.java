/*
 * Decodes the association-end event into a success flag and a table row.
 */
package com.dralelix.dquidpmp2.btrouter.event;

public class DeviceAssociationEnd extends BTRouterEvent {
    private static final int RESULT_DATA_POSITION = 3;
    private static final int TABLEROW_DATA_POSITION = 4;

    private boolean mResult;
    private int mTableRow;

    DeviceAssociationEnd() {
    }

    DeviceAssociationEnd(byte[] packet) {
        super(packet);
        parseData(packet);
    }

    public boolean isSuccess() {
        return mResult;
    }

    public int getTableRow() {
        return mTableRow;
    }

    private void parseData(byte[] packet) {
        if(packet.length != 8) {
            return;
        }

        mTableRow = packet[TABLEROW_DATA_POSITION] & 0xFF;
        // Success means the result byte is exactly 0; a packet that is not 8 bytes leaves it false
        // and the row 0.
        mResult = ((packet[RESULT_DATA_POSITION] & 0xFF) == 0);
    }
}
