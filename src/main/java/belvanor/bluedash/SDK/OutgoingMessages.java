/*
 * Builds the byte frames the SDK sends to the device. Most requests call writeHeader, append a
 * command byte and its payload to a ByteArray, and finish with completeMessage, which writes the
 * length at index 1 and appends a checksum from ProtocolUtils.ComputeChecksum. The ack and
 * data-session frames skip both helpers: they write their own fixed length byte and append the
 * checksum directly. getSetDataMessage and getSetDataMessageNoKLine read selections already stored
 * in the CAN, OBD and K-Line holders, so their output depends on what was selected before the
 * call.
 */
package belvanor.bluedash.SDK;

public class OutgoingMessages {

    /*	insert the message length in the message header
     *	calculate the checksum
     *	add the checksum to the message*/
    private final static ByteArray completeMessage(ByteArray message) {
        // The length excludes the first two bytes (start byte and length byte) and is taken before
        // the checksum is added. For the open message, 8 header bytes plus 3 payload bytes give
        // 11, so 9 is written; the checksum then makes the frame 12 bytes long.
        message.writeByteInPos((byte) (message.length() - 2), 1);
        // The checksum runs over the frame after the length is written, so swapping these two
        // steps would checksum the placeholder instead of the real length.
        message.add(ProtocolUtils.ComputeChecksum(message.toByteArray()));

        return message;
    }

    /* writes the message header in the ByteArray*/
    private static ByteArray writeHeader(ByteArray message) {
        // Header layout is eight bytes: start byte, a length placeholder at index 1 that
        // completeMessage fills in later, a NULL_BYTE, the byte 67 at index 3, and four more
        // NULL_BYTEs.
        message.add(ProtocolUtils.SOP);
        message.add(ProtocolUtils.NULL_BYTE);
        message.add(ProtocolUtils.NULL_BYTE);
        message.add((byte) 67);
        message.add(ProtocolUtils.NULL_BYTE);
        message.add(ProtocolUtils.NULL_BYTE);
        message.add(ProtocolUtils.NULL_BYTE);
        message.add(ProtocolUtils.NULL_BYTE);

        return message;
    }

    /* returns a Belvanor Open Message*/
    static byte[] getOpenMessage() {
        ByteArray message = new ByteArray(150);
        message = writeHeader(message);
        message.add(ProtocolUtils.BELVANOR_SESSION);
        message.add((byte) 1);
        // The final byte is 1 here and 0 in getCloseMessage; otherwise the two frames are
        // identical.
        message.add((byte) 1);
        return completeMessage(message).toByteArray();
    }

    /* returns a Belvanor Close Message*/
    static byte[] getCloseMessage() {
        ByteArray message = new ByteArray(150);
        message = writeHeader(message);
        message.add(ProtocolUtils.BELVANOR_SESSION);
        message.add((byte) 1);
        message.add((byte) 0);
        return completeMessage(message).toByteArray();
    }

    /* returns a Belvanor Auth Message*/
    static byte[] getAuth(byte[] s) {
        ByteArray message = new ByteArray(150);
        int length;
        message = writeHeader(message);
        message.add(ProtocolUtils.SETTING_BD_AUTH);
        // The count byte is fixed at 10. The null branch appends exactly ten zero bytes to match
        // it, while a non-null s is copied in full whatever its length.
        message.add((byte) 10);
        if (s == null) {
            length = 10;
            for (int i = 0; i < length; i++) message.add((byte) 0);
            return completeMessage(message).toByteArray();
        } else {
            for (byte b : s)
                message.add(b);
            return completeMessage(message).toByteArray();
        }
    }

    /* returns a Belvanor setDeviceName  Message*/
    static byte[] getSetNameMessage(String name) {
        ByteArray message = new ByteArray(150);
        message = writeHeader(message);
        message.add(ProtocolUtils.SETTING_BD_NAME);
        if (name != null) {
            // The length prefix and each character are cast to byte, so only the low 8 bits of
            // each are kept. For example, "Car" becomes 3, 'C', 'a', 'r', and a 200-character name
            // stores the length byte 0xC8.
            message.add((byte) name.length());

            for (char c : name.toCharArray())
                message.add((byte) c);
        } else {
            message.add((byte) 0);
        }
        return completeMessage(message).toByteArray();
    }

    /* returns a Belvanor passkey  Message*/
    static byte[] getSetPskeyMessage(byte[] key) {

        ByteArray message = new ByteArray(150);
        message = writeHeader(message);
        message.add(ProtocolUtils.SETTING_BD_PSKEY);

        if (key != null) {
            // The key is length-prefixed like the name. A null key becomes a single 0 count with
            // no key bytes after it.
            message.add((byte) key.length);
            for (byte b : key)
                message.add(b);
        } else
            message.add((byte) 0);

        return completeMessage(message).toByteArray();
    }

    /* returns a Belvanor setDataFilters  Message*/
    static byte[] getSetDataMessage() {
        ByteArray message = new ByteArray(150);
        message = writeHeader(message);
        message.add(ProtocolUtils.SETTING_BD_DATA);


        /*	CAN*/
        CANEntities.CANdb selectedDbc = CANEntities.canDbReader.getDatabase().getSelectedDbc();
        // CAN section: a count byte equal to four times the number of selected messages, then each
        // ID as four bytes, most significant first. With no selected database, only a 0 count is
        // written.
        if (selectedDbc != null) {
            long msgList[] = selectedDbc.getSelectedMessagesIDs();

            /*canlineReq -- qty bytes*/
            message.add((byte) (selectedDbc.getSelectedMessagesQuantity() * 4));
            /*canlineReq -- serie of ID values*/
            for (long i : msgList) {
                // For example, the ID 0x18FEF100 is written as 18 FE F1 00. The bits above 32 in
                // the long are dropped.
                message.add((byte) (i >> 24));
                message.add((byte) (i >> 16));
                message.add((byte) (i >> 8));
                message.add((byte) (i >> 0));
            }
        } else {
            message.add((byte) 0);
        }


        /*OBDReq */
        message.add((byte) (OBDEntities.OBDdb.get().getQuantity() * ProtocolUtils.OBD_SETTING_PAYLOAD_LENGTH));

        // Each PID entry writes five bytes: its byte 0, a zero in place of its byte 1, then its
        // bytes 2, 3 and 4. The count byte just before this loop is the entry quantity times
        // OBD_SETTING_PAYLOAD_LENGTH.
        for (ByteArray tempOBDRequest : OBDEntities.OBDdb.get().getPidList()) {
            message.add(tempOBDRequest.byteAt(0));
            if (tempOBDRequest.length() > 1) {
                message.add((byte) 0);
                message.add(tempOBDRequest.byteAt(2));
            } else {
                message.add((byte) 0);
                message.add(tempOBDRequest.byteAt(2));
            }
            message.add(tempOBDRequest.byteAt(3));
            message.add(tempOBDRequest.byteAt(4));
        }

        /*	KLINE*/
        int rliSelectionQty = KLineEntities.getRliSelectionQty();
        // K-Line section: a count of three bytes per selected request, then the diagnostic
        // service, RLI and priority for each request. When the selection count is 0, a single 0
        // byte is written instead.
        if (rliSelectionQty != 0) {
            /*KLINEReq -- qty bytes*/
            message.add((byte) (rliSelectionQty * 3));

            /*KLINEReq -- serie of ID values*/
            for (KLineEntities.KLineReq req : KLineEntities.getKlineReqs()) {
                message.add(req.getDiag_srvc());
                message.add(req.getRli());
                message.add((byte) req.getPrty());
            }
        } else {
            message.add((byte) 0);
        }

        return completeMessage(message).toByteArray();
    }

    /* returns a Belvanor setDataFilters  Message*/
    static byte[] getSetDataMessageNoKLine() {
        // Same CAN and OBD encoding as getSetDataMessage, but the K-Line section is always just a
        // 0 count, so no K-Line state is read.
        ByteArray message = new ByteArray(150);
        message = writeHeader(message);
        message.add(ProtocolUtils.SETTING_BD_DATA);

        /*	CAN*/
        CANEntities.CANdb selectedDbc = CANEntities.canDbReader.getDatabase().getSelectedDbc();
        if (selectedDbc != null) {
            long msgList[] = selectedDbc.getSelectedMessagesIDs();

            /*canlineReq -- qty bytes*/
            message.add((byte) (selectedDbc.getSelectedMessagesQuantity() * 4));
            /*canlineReq -- serie of ID values*/
            for (long i : msgList) {
                message.add((byte) (i >> 24));
                message.add((byte) (i >> 16));
                message.add((byte) (i >> 8));
                message.add((byte) (i >> 0));
            }
        } else {
            message.add((byte) 0);
        }


        /*OBDReq */
        message.add((byte) (OBDEntities.OBDdb.get().getQuantity() * ProtocolUtils.OBD_SETTING_PAYLOAD_LENGTH));

        for (ByteArray tempOBDRequest : OBDEntities.OBDdb.get().getPidList()) {
            message.add(tempOBDRequest.byteAt(0));
            if (tempOBDRequest.length() > 1) {
                message.add((byte) 0);
                message.add(tempOBDRequest.byteAt(2));
            } else {
                message.add((byte) 0);
                message.add(tempOBDRequest.byteAt(2));
            }
            message.add(tempOBDRequest.byteAt(3));
            message.add(tempOBDRequest.byteAt(4));
        }

        /*KLineReq */
        message.add((byte) 0);


        return completeMessage(message).toByteArray();

    }

    /* create and get a General Ack message*/
    static byte[] getGeneralAck(byte tranactionId) {
        // Built without writeHeader or completeMessage. The length 6 counts the six bytes between
        // the length byte and the checksum, which gives a 9-byte frame.
        ByteArray message = new ByteArray(40);
        message.add(ProtocolUtils.SOP);
        message.add((byte) 6);
        message.add(ProtocolUtils.NULL_BYTE);
        message.add(ProtocolUtils.GENERAL_ACK);
        message.add(ProtocolUtils.NULL_BYTE);
        message.add(ProtocolUtils.NULL_BYTE);
        message.add(ProtocolUtils.ANDROID_SIGN);
        message.add(tranactionId);
        message.add(ProtocolUtils.ComputeChecksum(message.toByteArray()));

        return message.toByteArray();
    }

    /* create and get a General Ack message*/
    static byte[] getAck(byte tranactionId) {
        ByteArray message = new ByteArray(40);
        message.add(ProtocolUtils.SOP);
        message.add((byte) 6);
        message.add(ProtocolUtils.NULL_BYTE);
        message.add(ProtocolUtils.GENERAL_ACK);
        message.add(ProtocolUtils.NULL_BYTE);
        message.add(ProtocolUtils.NULL_BYTE);
        // The only difference from getGeneralAck is a 0 in place of ANDROID_SIGN.
        message.add((byte) 0);
        message.add(tranactionId);
        message.add(ProtocolUtils.ComputeChecksum(message.toByteArray()));

        return message.toByteArray();
    }

    /* create and get a General Ack message*/
    static byte[] getAckWithTransactions(byte tranactionId, byte first, byte second) {
        ByteArray message = new ByteArray(40);
        message.add(ProtocolUtils.SOP);
        message.add((byte) 6);
        message.add(ProtocolUtils.NULL_BYTE);
        message.add(ProtocolUtils.GENERAL_ACK);
        // The two caller-supplied bytes go at indexes 4 and 5, where the other ack builders put
        // NULL_BYTEs.
        message.add(first);
        message.add(second);
        message.add((byte) 0);
        message.add(tranactionId);
        message.add(ProtocolUtils.ComputeChecksum(message.toByteArray()));
        return message.toByteArray();
    }

    static byte[] getOpenDataSession() {
        ByteArray message = new ByteArray(40);
        message.add(ProtocolUtils.SOP);
        // The length 7 counts the NULL_BYTE, the command byte, the two transaction bytes and the
        // three trailing NULL_BYTEs.
        message.add((byte) 7);
        message.add(ProtocolUtils.NULL_BYTE);
        message.add(ProtocolUtils.OPEN_DATA_SESSION_FOR_PROTOCOL);
        message.add(ProtocolUtils.TRANS_ID_16);
        message.add(ProtocolUtils.TRANS_ID_8);
        message.add(ProtocolUtils.NULL_BYTE);
        message.add(ProtocolUtils.NULL_BYTE);
        message.add(ProtocolUtils.NULL_BYTE);
        message.add(ProtocolUtils.ComputeChecksum(message.toByteArray()));
        return message.toByteArray();
    }

    static byte[] getCloseDataSession() {
        ByteArray message = new ByteArray(40);
        message.add(ProtocolUtils.SOP);
        // The length 6 covers the NULL_BYTE, the command byte and four NULL_BYTEs; unlike the open
        // frame, this one carries no transaction bytes.
        message.add((byte) 6);
        message.add(ProtocolUtils.NULL_BYTE);
        message.add(ProtocolUtils.CLOSE_DATA_SESSION_FOR_PROTOCOL);
        message.add(ProtocolUtils.NULL_BYTE);
        message.add(ProtocolUtils.NULL_BYTE);
        message.add(ProtocolUtils.NULL_BYTE);
        message.add(ProtocolUtils.NULL_BYTE);
        message.add(ProtocolUtils.ComputeChecksum(message.toByteArray()));
        return message.toByteArray();
    }

    static byte[] getSetFiltersMessage(String msgFilter1, String msgFilter2, String msgFilter3, String msgFilter4,
                                       String msgFilter5, String msgFilter6, String msgFilter7, String msgFilter8) {
        ByteArray message = new ByteArray(150);
        message = writeHeader(message);
        // 0x10 is 16, the number of filter bytes that follow: eight filters at two bytes each.
        message.add((byte) 0x14);
        message.add((byte) 0x10);
        short shortBuff;

        /*1st filter*/
        shortBuff = (short) (Short.parseShort(msgFilter1, 16) << 5);
        // Each filter is a hex string parsed as a short, shifted left by 5, and written high byte
        // first. For example, "7DF" gives 0x7DF << 5 = 0xFBE0, written as FB E0. A null or non-hex
        // string, or a value above 7FFF, makes parseShort throw a NumberFormatException before the
        // frame is finished.
        message.add((byte) ((shortBuff >> 8) & 0xff));
        message.add((byte) ((shortBuff >> 0) & 0xff));

        /*2nd filter*/
        shortBuff = (short) (Short.parseShort(msgFilter2, 16) << 5);
        message.add((byte) ((shortBuff >> 8) & 0xff));
        message.add((byte) ((shortBuff >> 0) & 0xff));

        /*3rd filter*/
        shortBuff = (short) (Short.parseShort(msgFilter3, 16) << 5);
        message.add((byte) ((shortBuff >> 8) & 0xff));
        message.add((byte) ((shortBuff >> 0) & 0xff));

        /*4th filter*/
        shortBuff = (short) (Short.parseShort(msgFilter4, 16) << 5);
        message.add((byte) ((shortBuff >> 8) & 0xff));
        message.add((byte) ((shortBuff >> 0) & 0xff));

        /*5th filter*/
        shortBuff = (short) (Short.parseShort(msgFilter5, 16) << 5);
        message.add((byte) ((shortBuff >> 8) & 0xff));
        message.add((byte) ((shortBuff >> 0) & 0xff));

        /*6th filter*/
        shortBuff = (short) (Short.parseShort(msgFilter6, 16) << 5);
        message.add((byte) ((shortBuff >> 8) & 0xff));
        message.add((byte) ((shortBuff >> 0) & 0xff));

        /*7th filter*/
        shortBuff = (short) (Short.parseShort(msgFilter7, 16) << 5);
        message.add((byte) ((shortBuff >> 8) & 0xff));
        message.add((byte) ((shortBuff >> 0) & 0xff));

        /*8th filter*/
        shortBuff = (short) (Short.parseShort(msgFilter8, 16) << 5);
        message.add((byte) ((shortBuff >> 8) & 0xff));
        message.add((byte) ((shortBuff >> 0) & 0xff));

        return completeMessage(message).toByteArray();
    }

}
