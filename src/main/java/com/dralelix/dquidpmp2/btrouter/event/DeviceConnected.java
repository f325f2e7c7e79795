/*
 * Decodes a device-connected event: bytes 3 to 7 of an 8-byte packet become the table row, role,
 * driver, profile and phone values.
 */
package com.dralelix.dquidpmp2.btrouter.event;

public class DeviceConnected extends BTRouterEvent {
    private static final int TABLEROW_DATA_POSITION = 3;
    private static final int ROLE_DATA_POSITION = 4;
    private static final int DRIVER_DATA_POSITION = 5;
    private static final int PROFILE_DATA_POSITION = 6;
    private static final int PHONE_DATA_POSITION = 7;

    private int mTableRow;
    private int mRole;
    private int mDriver;
    private int mProfile;
    private int mPhone;

    DeviceConnected() {
    }

    DeviceConnected(byte[] packet) {
        super(packet);
        parseData(packet);
    }

    public int getTableRow() {
        return mTableRow;
    }

    public int getRole() {
        return mRole;
    }

    public int getDriver() {
        return mDriver;
    }

    public int getProfile() {
        return mProfile;
    }

    public int getPhone() {
        return mPhone;
    }

    private void parseData(byte[] packet) {
        // Other lengths leave every field 0, so a 0 from a getter can also mean the packet was not
        // parsed.
        if (packet.length != 8) {
            return;
        }

        // Masking with 0xFF reads each byte unsigned, so a byte 0xFF gives 255 rather than -1.
        mTableRow = packet[TABLEROW_DATA_POSITION] & 0xFF;
        mRole = packet[ROLE_DATA_POSITION] & 0xFF;
        mDriver = packet[DRIVER_DATA_POSITION] & 0xFF;
        mProfile = packet[PROFILE_DATA_POSITION] & 0xFF;
        mPhone = packet[PHONE_DATA_POSITION] & 0xFF;
    }
}
