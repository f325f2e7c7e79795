package com.dralelix.dquidpmp2.btrouter.commandreply;

import com.dralelix.dquidpmp2.btrouter.BTRouterParser;

/**
 * This class represents the reply of associate with device command received from DQ-BTRouterD
 * This class can be used to extract information regarding this reply
 */
public class AssociateWithDeviceReply extends BTRouterCommandReply {

    private boolean mNeedRemote;

    AssociateWithDeviceReply() {

    }

    AssociateWithDeviceReply(byte[] data) {
        super(data);

        // The base constructor has already set result to false for 0x02. This only adds the
        // needRemote flag. 0x82 (overrun set) does not match.
        if((BTRouterParser.getResultForPacket(data) & 0xFF) == 0x02) {
            mResult = false;
            mNeedRemote = true;
        }
    }

    /**
     * Method that specifies that a remote control is needed in this association process
     * @return true if the DQ-BTRouterD needs a remote control associated with the unit
     */
    public boolean needRemote() {
        return mNeedRemote;
    }
}
