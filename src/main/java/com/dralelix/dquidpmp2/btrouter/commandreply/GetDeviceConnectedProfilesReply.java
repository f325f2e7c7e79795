package com.dralelix.dquidpmp2.btrouter.commandreply;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the reply of get device connected profiles command received from DQ-BTRouterD
 * This class can be used to extract information regarding this reply
 */
public class GetDeviceConnectedProfilesReply extends BTRouterCommandReply {

    private static final int PROFILES_MASK_POSITION = 4;
    private static final int ROLE_POSITION = 5;
    private static final int PHONE_POSITION = 6;

    private List<Integer> mProfiles;
    private int mRole;
    private int mPhone;

    GetDeviceConnectedProfilesReply() {

    }

    GetDeviceConnectedProfilesReply(byte[] data) {
        super(data);

        parseData(data);
    }

    /**
     * Method to get the extracted profiles list
     * @return A list of integers representing the current connected profiles of the selected phone
     */
    public List<Integer> getProfiles() {
        return mProfiles;
    }

    /**
     * Method to get the extracted role list
     * @return An integer representing the current role of the selected phone
     */
    public int getRole() {
        return mRole;
    }

    /**
     * Method to get the extracted selected phone id
     * @return An integer representing the id of the current selected phone
     */
    public int getPhone() {
        return mPhone;
    }

    /**
     * Only an exact 8-byte packet is parsed. Otherwise profiles stay null and role and phone stay
     * 0.
     */
    private void parseData(byte[] data) {
        if(data.length != 8) {
            return;
        }

        // Bits 0 to 6 of byte 4 each mark one profile number, and bit 7 is ignored. For example,
        // 0x05 gives profiles [0, 2].
        int bitVector = (int)(data[PROFILES_MASK_POSITION] & 0xFF);
        final int PROFILES_SIZE = 7;
        ArrayList<Integer> profiles = new ArrayList<Integer>();
        for(int i = 0; i < PROFILES_SIZE; i++) {
            if((maskForProfile(i) & bitVector) != 0) {
                profiles.add(i);
            }
        }
        mProfiles = profiles;

        mRole = (int)(data[ROLE_POSITION] & 0xFF);
        mPhone = (int)(data[PHONE_POSITION] & 0xFF);
    }

    private int maskForProfile(int profile) {
        return (1 << profile) & 0xFF;
    }
}
