/*
 * Decodes an 8-byte status event (command ID 0) into mode, connection count, counter and
 * configuration fields.
 */
package com.dralelix.dquidpmp2.btrouter.event;

public class BluetoothStatus extends BTRouterEvent {
    private static final int MODE_DATA_POSITION = 3;
    private static final int CONNECTIONS_DATA_POSITION = 4;
    private static final int COUNTER_DATA_POSITION = 6;
    private static final int CURR_CONFIG_DATA_POSITION = 7;

    private int mCurrentConfiguration;
    private int mCounter;
    private int mConnections;
    private int mMode;

    BluetoothStatus() {
    }

    BluetoothStatus(byte[] packet) {
        super(packet);
        parseData(packet);
    }

    public int getCurrentConfiguration() {
        return mCurrentConfiguration;
    }

    public int getCounter() {
        return mCounter;
    }

    public int getConnections() {
        return mConnections;
    }

    public int getMode() {
        return mMode;
    }

    private void parseData(byte[] packet) {
        // Any other length leaves all four fields at 0.
        if(packet.length != 8) {
            return;
        }

        // Each mask keeps only the low bits: a byte 0x0E at position 3 gives mode 2, and the same
        // byte at position 4 would give 6 connections; byte 5 is not read.
        mMode = packet[MODE_DATA_POSITION] & 0x3;
        mConnections = packet[CONNECTIONS_DATA_POSITION] & 0x7;
        mCounter = packet[COUNTER_DATA_POSITION] & 0xF;
        mCurrentConfiguration = packet[CURR_CONFIG_DATA_POSITION] & 0xFF;
    }
}
