package com.dralelix.dquidpmp2.btrouter.commandreply;

import com.dralelix.dquidpmp2.btrouter.BTRouterParser;

/**
 * This class represents the reply of the command received from DQ-BTRouterD
 * This class can be used to extract information regarding the reply
 */
public class BTRouterCommandReply {

    protected boolean mResult;
    protected boolean mOverrun;
    private int mCommandId = 0;
    /**
     * getClass() gives the runtime subclass, so this holds that subclass's name.
     */
    private String mName = this.getClass().getSimpleName();
    private byte[] mData;

    /**
     * Leaves the id at 0, result and overrun false, and the packet null.
     */
    BTRouterCommandReply() {

    }

    BTRouterCommandReply(byte[] data) {
        this();
        this.mCommandId = BTRouterParser.getCommandIdForPacket(data);

        // Bit 7 of the result byte is the overrun flag, and the low 7 bits must be zero for
        // success. For example, 0x80 is ok with overrun, and 0x02 is a failure without overrun.
        int rawResult = BTRouterParser.getResultForPacket(data) & 0xFF;

        this.mResult = (rawResult & 0x7F) == 0;
        this.mOverrun = (rawResult & 0x80) != 0;

        // Keeps the caller's array as given. getPacket returns this same reference.
        this.mData = data;
    }

    /**
     * Constructs a command reply object from a received packet from the DQ-BTRouterD
     * @param data The packet which represents a DQ-BTRouterD reply
     * @return The command reply object if this is a supported command, or null otherwise
     */
    public static BTRouterCommandReply createReplyFromPacket(byte[] data) {

        // Packets under 8 bytes and unknown ids both give null, so callers must check for it.
        if(data.length < 8) {
            return null;
        }

        // Masking keeps the id in the unsigned 16-bit range, so it matches case values like
        // 0xFE01.
        int replyCode = BTRouterParser.getCommandIdForPacket(data) & 0xFFFF;

        switch(replyCode) {
            case 0xFF06:
                return new ReadSwVersionReply(data);

            case 0xFE0B:
                return new ReadBluetoothInformationReply(data);

            case 0xFE00:
                return new SetBluetoothModeReply(data);

            case 0xFE0C:
                return new SetBluetoothNameReply(data);

            case 0xFE0E:
                return new AbortAssociationReply(data);

            case 0xFD05:
                return new ActivateIntercomReply(data);

            case 0xFE03:
                return new AssociateWithDeviceReply(data);

            case 0xFE02:
                return new AbortInquiryReply(data);

            case 0xFE01:
                return new InquiryReply(data);

            case 0xFE06:
                return new DeleteAssociatedDeviceReply(data);

            case 0xFE07:
                return new DeleteAllAssociatedDevicesReply(data);

            case 0xFE05:
                return new ModifyAssociatedDeviceReply(data);

            case 0xFE08:
                return new SelectDriverReply(data);

            case 0xFE04:
                return new ReadAssociatedDeviceTableRowReply(data);

            case 0xFE0A:
                return new GetDevicesListReply(data);

            case 0xFE0D:
                return new GetDeviceConnectedProfilesReply(data);

            case 0xFB00:
                return new MuteNavigatorReply(data);

            case 0xF909:
                return new ShuffleOnOffReply(data);

            default:
                return null;
        }
    }

    /**
     * Method to get the id of the reply
     * @return The id of the reply
     */
    public int getCommandId() {
        return mCommandId;
    }

    /**
     * Method to get the name of the command reply
     * @return The name of the command reply
     */
    public String getName() {
        return mName;
    }

    /**
     * Method to get if the reply has specified the operation the sender wanted to do was a success or not
     * @return the result of the reply regarding the operation that has been requested by the sender
     */
    public boolean isResultOk() {
        return mResult;
    }

    /**
     * Method to get if the overrun flag is set in the result of the reply
     * @return true if the overrun flag is set, false otherwise
     */
    public boolean isOverrun() {
        return mOverrun;
    }

    /**
     * Method to get the packet corresponding to the received reply
     * @return the packet corresponding to the received reply
     */
    public byte[] getPacket() {
        return mData;
    }

}
