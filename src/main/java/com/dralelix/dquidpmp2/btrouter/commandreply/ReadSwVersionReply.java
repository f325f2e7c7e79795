package com.dralelix.dquidpmp2.btrouter.commandreply;

/**
 * This class represents the reply of read sw version command received from DQ-BTRouterD
 * This class can be used to extract information regarding this reply
 */
public class ReadSwVersionReply extends BTRouterCommandReply {

    /**
     * Both versions are read from the raw packet, not from cleared multipacket data.
     */
    private static final int APP_SW_VERSION_POSITION = 4;
    private static final int LOADER_SW_VERSION_POSITION = 5;

    private String mApplicationSwVersion;
    private String mLoaderSwVersion;

    ReadSwVersionReply() {

    }

    ReadSwVersionReply(byte[] data) {
        super(data);

        parseData(data);
    }

    /**
     * Method to get the version of the DQ-BTRouterD unit as string
     * @return the version of the DQ-BTRouterD unit
     */
    public String getApplicationSwVersion() {
        return mApplicationSwVersion;
    }

    /**
     * Method to get the version of the DQ-BTRouterD unit loader as string
     * @return the version of the DQ-BTRouterD unit loader
     */
    public String getLoaderSwVersion() {
        return mLoaderSwVersion;
    }

    private void parseData(byte[] data) {
        // Only an exact 8-byte packet is parsed. Otherwise both versions stay null.
        if (data.length != 8) {
            return;
        }

        mApplicationSwVersion = getStringVersionFromHex(data[APP_SW_VERSION_POSITION]);
        mLoaderSwVersion = getStringVersionFromHex(data[LOADER_SW_VERSION_POSITION]);
    }

    /**
     * The byte always formats to two unsigned hex digits, split by a dot. For example, 0x12 gives
     * "1.2" and 0xA3 gives "A.3".
     */
    private String getStringVersionFromHex(byte hexVersion) {
        String version = String.format("%02X", hexVersion);

        return version.substring(0, 1) + "." + version.substring(1, version.length());
    }
}
