package com.dralelix.dquidpmp2.btrouter.commandreply;

import com.dralelix.dquidpmp2.btrouter.BTRouterParser;
import com.dralelix.dquidpmp2.utils.BTRouterUtils;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * This class represents the reply of read associated device table row command received from DQ-BTRouterD
 * This class can be used to extract information regarding this reply
 */
public class ReadAssociatedDeviceTableRowReply extends BTRouterCommandReply {

    private final static int TOTAL_ROWS_POSITION = 4;

    private final static int TABLE_ROWS_POSITION = 0;
    private final static int ROLE_POSITION = 1;
    private final static int DRIVER_POSITION = 2;
    private final static int PRIORITY_POSITION = 3;
    private final static int BD_ADDRESS_POSITION = 4;
    private final static int FRIENDLY_NAME_POSITION = 10;

    /**
     * A value of -1 or null means this reply form did not carry that field.
     */
    private int mTotalRows = -1;
    private int mTableRow = -1;
    private boolean mMultipacket = false;
    private int mRole = -1;
    private int mDriver = -1;
    private int mPriority = -1;
    private String mBdAddress = null;
    private String mFriendlyName = null;

    ReadAssociatedDeviceTableRowReply() {

    }

    ReadAssociatedDeviceTableRowReply(byte[] data) {
        super(data);

        parseData(data);
    }

    /**
     * Method to get the total rows of the association table row
     * @return The total rows of the association table row
     */
    public int getTotalRows() {
        return mTotalRows;
    }

    /**
     * Method to get if the association table row data has been received split in multiple packets
     * @return True if the association table row data has been sent over multiple packets, false if only one packet contains all the data
     */
    public boolean isMultipacket() {
        return mMultipacket;
    }

    /**
     * Method to get the association table row
     * @return The association table row
     */
    public int getTableRow() {
        return mTableRow;
    }

    /**
     * Method to get the role in the association table
     * @return The role in the association table
     */
    public int getRole() {
        return mRole;
    }

    /**
     * Method to get the driver in the association table
     * @return The driver in the association table
     */
    public int getDriver() {
        return mDriver;
    }

    /**
     * Method to get the priority in the association table
     * @return The priority in the association table
     */
    public int getPriority() {
        return mPriority;
    }

    /**
     * Method to get the BD address in the association table
     * @return The BD address in the association table as a string
     */
    public String getBdAddress() {
        return mBdAddress;
    }

    /**
     * Method to get the friendly name in the association table
     * @return The friendly name in the association table
     */
    public String getFriendlyName() {
        return mFriendlyName;
    }


    private void parseData(byte[] data) {
        if(data.length < 8) {
            return;
        }

        // An 8-byte reply carries only the total row count at byte 4. A longer reply carries one
        // table row, spread over several packets.
        if(data.length == 8) {
            // Total rows
            mTotalRows = (int)(data[TOTAL_ROWS_POSITION] & 0xFF);
        } else {
            // Cleared layout: row, role, driver, priority, BD address from byte 4, and friendly
            // name from byte 10. At least 11 bytes are needed, so the name length is never
            // negative.
            byte[] rawData = BTRouterParser.getClearDataFromMultipacket(data);
            if(rawData == null || rawData.length <= FRIENDLY_NAME_POSITION) {
                return;
            }

            mMultipacket = true;

            mTableRow = (int)(rawData[TABLE_ROWS_POSITION] & 0xFF);
            mRole = (int)(rawData[ROLE_POSITION] & 0xFF);
            mDriver = (int)(rawData[DRIVER_POSITION] & 0xFF);
            mPriority = (int)(rawData[PRIORITY_POSITION] & 0xFF);

            // The slice runs from byte 4 to the end of the data, name bytes included.
            mBdAddress = BTRouterUtils.getBDAddressFromRawData(Arrays.copyOfRange(rawData, BD_ADDRESS_POSITION, rawData.length));
            // The final byte is left out. For example, 16 cleared bytes give a name from bytes 10
            // to 14.
            mFriendlyName = new String(rawData, FRIENDLY_NAME_POSITION, rawData.length - FRIENDLY_NAME_POSITION - 1, Charset.forName("UTF-8"));
        }

        // Reached by both reply forms. This replaces the header result and overrun with ok and no
        // overrun, but is not reached when parsing returns early.
        mResult = true;
        mOverrun = false;
    }
}
