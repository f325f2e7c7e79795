/*
 * Constants shared by the library: service identifiers, preference keys and the frame layout used
 * by CoboParser to split and rebuild packets.
 */
package com.dralelix.cobolibrary;

/**
 * Utils of the Cobo Library
 */
class CoboUtils {
    static final String FIRST_CHARACTERISTIC_UUD = "1734594A-B8E7-5B1A-B6B1-DD5243059A57";
    static final String SECOND_CHARACTERISTIC_UUD = "9B00ACE7-FB0B-59B0-CBE9-AAEE0A26E1A3";
    static final String SERVICE_UUID= "24839AC4-8D7E-515C-AA42-267340CF2339";
    static final int FIRST_MESSAGE_LENGTH = 7;
    static final int SECOND_MESSAGE_LENGTH =6;
    static final int THIRD_MESSAGE_LENGTH=3;

    static final String SHARED_PREFERENCE_KEY = "com.dralelix.cobolibrary.KEY";
    static final String SHARED_PREFERENCE_FILE_KEY = "com.dralelix.cobolibrary.SHARED_FILE_KEY";
    /**
     * Payload bytes per frame; with its header byte each frame is 128 bytes long.
     */
    static final int BTLE_COBO_SINGLE_PACKET_MAX_SIZE = 127;
    static final int BTLE_COBO_HEADER_SINGLE_PACKET = 0xc0;
    static final int BTLE_COBO_HEADER_FIRST_MULTI_PACKET = 0xc1;
    /**
     * Middle and last headers OR these masks with a counter kept in the low bits.
     */
    static final int BTLE_COBO_HEADER_MULTI_PACKET_MASK = 0xd0;
    static final int BTLE_COBO_HEADER_MULTI_PACKET_LAST_MASK = 0xe0;
    /**
     * Index of the header byte within each frame.
     */
    static final int BTLE_COBO_SOP_POSITION=0;
    static final byte[] MASK = new byte[]{0x46,0x45,0x44,0x45};


}
