/*
 * Decodes one inquiry result from the payload BTRouterParser extracts, giving entry number,
 * address, signal strength and friendly name.
 */
package com.dralelix.dquidpmp2.btrouter.event;

import com.dralelix.dquidpmp2.btrouter.BTRouterParser;
import com.dralelix.dquidpmp2.utils.BTRouterUtils;

import java.nio.charset.Charset;
import java.util.Arrays;

public class InquiryEntry extends BTRouterEvent {
    private static final int ENTRY_NUMBER_POSITION = 0;
    private static final int BDADDRESS_POSITION = 1;
    private static final int RSSI_POSITION = 7;
    private static final int FRIENDLY_NAME_POSITION = 8;

    private int mEntryNumber;
    private int mRssi;
    private String mBdAddress;
    private String mFriendlyName;

    InquiryEntry() {
    }

    InquiryEntry(byte[] packet) {
        super(packet);
        parseData(packet);
    }

    public int getEntryNumber() {
        return mEntryNumber;
    }

    public int getRssi() {
        return mRssi;
    }

    public String getBdAddress() {
        return mBdAddress;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    private void parseData(byte[] packet) {
        byte[] dataPacket = BTRouterParser.getClearDataFromMultipacket(packet);
        // Fewer than 9 payload bytes, or no payload, leaves the fields at 0 or null.
        if (dataPacket == null || dataPacket.length < FRIENDLY_NAME_POSITION + 1) {
            return;
        }

        mEntryNumber = dataPacket[ENTRY_NUMBER_POSITION] & 0xFF;
        // Bytes 1 to the end go to BTRouterUtils to build the address string.
        byte[] bdAddressByteArray = Arrays.copyOfRange(dataPacket, 1, dataPacket.length);
        mBdAddress = BTRouterUtils.getBDAddressFromRawData(bdAddressByteArray);
        // No mask here, so the byte stays signed: 0xC4 gives -60.
        mRssi = dataPacket[RSSI_POSITION];
        // The last payload byte is left out of the name: a 20-byte payload yields an 11-byte name
        // from bytes 8 to 18.
        mFriendlyName = new String(dataPacket, FRIENDLY_NAME_POSITION, dataPacket.length
                - FRIENDLY_NAME_POSITION - 1, Charset.forName("UTF-8"));
    }
}
