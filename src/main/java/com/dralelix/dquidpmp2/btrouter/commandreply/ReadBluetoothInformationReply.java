package com.dralelix.dquidpmp2.btrouter.commandreply;

import com.dralelix.dquidpmp2.btrouter.BTRouterParser;
import com.dralelix.dquidpmp2.utils.BTRouterUtils;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * This class represents the reply of read bluetooth information command received from DQ-BTRouterD
 * This class can be used to extract information regarding this reply
 */
public class ReadBluetoothInformationReply extends BTRouterCommandReply {

    private static final int BT_VERSION_H_POSITION = 0;
    private static final int BT_VERSION_L_POSITION = 1;
    private static final int BD_ADDRESS_POSITION = 2;
    private static final int BT_NAME_POSITION = 8;

    private String mBtName;
    private String mBdAddress;
    private String mBtVersion;

    ReadBluetoothInformationReply() {

    }

    ReadBluetoothInformationReply(byte[] data) {
        super(data);

        parseData(data);
    }

    /**
     * Method to get the BT name
     * @return The BT name as a string
     */
    public String getBtName() {
        return mBtName;
    }

    /**
     * Method to get the BD Address of the BTRouterD unit
     * @return The BD Address as a string
     */
    public String getBdAddress() {
        return mBdAddress;
    }

    /**
     * Method to get the BT version
     * @return The BT version as a string
     */
    public String getBtVersion() {
        return mBtVersion;
    }

    private void parseData(byte[] data) {
        // Needs a reply longer than 8 bytes. Otherwise all strings stay null and the header result
        // stands.
        if(data.length <= 8) {
            return;
        }

        byte[] rawData = BTRouterParser.getClearDataFromMultipacket(data);

        // Cleared layout: version high and low bytes, the BD address from byte 2, and the name
        // from byte 8. At least 9 bytes are needed.
        if(rawData == null || rawData.length <= BT_NAME_POSITION) {
            return;
        }

        // Each byte is formatted as two unsigned hex digits. For example, 0x02 and 0xA0 give
        // "02.A0".
        mBtVersion = String.format("%02X", rawData[BT_VERSION_H_POSITION]) + "." + String.format("%02X", rawData[BT_VERSION_L_POSITION]);
        mBdAddress = BTRouterUtils.getBDAddressFromRawData(Arrays.copyOfRange(rawData, BD_ADDRESS_POSITION, rawData.length));
        // The final byte is left out of the name.
        mBtName = new String(rawData, BT_NAME_POSITION, rawData.length - BT_NAME_POSITION - 1, Charset.forName("UTF-8"));

        // Overwrites the header-derived result and overrun once the fields are parsed.
        mResult = true;
        mOverrun = false;
    }

}
