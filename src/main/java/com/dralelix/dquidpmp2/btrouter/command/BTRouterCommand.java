package com.dralelix.dquidpmp2.btrouter.command;

import com.dralelix.dquidpmp2.utils.DQPMP2Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * BTRouterCommand is the class that represents a command to be sent to DQ-BTRouterD.
 */
public class BTRouterCommand {

    private static final String TAG = "BTRouterCommand";

    private int mCommandId;
    private byte[] mPacket;

    /**
     * Package private constructor to allow creation of command in the SDK.
     * @param commandId The command id to be used
     */
    BTRouterCommand(int commandId) {
        // Only the low 16 bits are kept. For example, 0x1FE01 becomes 0xFE01, which is sent high
        // byte first in packet bytes 2 and 3.
        mCommandId = (commandId & 0xFFFF);

        mPacket = createPacket(mCommandId, new ArrayList<Integer>());
    }

    /**
     * Package private constructor to allow creation of command in the SDK.
     * @param commandId The command id to be used
     * @param list His contents will be the parameters, and the list size the number of parameters
     */
    BTRouterCommand(int commandId, Collection<Integer> list) {
        mCommandId = (commandId & 0xFFFF);

        mPacket = createPacket(mCommandId, list);
    }

    /**
     * Package private constructor to allow creation of command in the SDK.
     * @param commandId The command id to be used
     * @param array His contents will be the data used in the command
     */
    BTRouterCommand(int commandId, byte[] array) {
        mCommandId = (commandId & 0xFFFF);

        mPacket = createPacket(mCommandId, array);
    }

    /**
     * Method to get this command id
     * @return The command id of this command
     */
    public int getCommandId() {
        return mCommandId;
    }

    /**
     * Method to get the data packet to be sent to DQ-BTRouterD
     * @return The data packet to be sent
     */
    public byte[] getPacket() {
        return mPacket;
    }

    /**
     * Builds a fixed 9-byte packet: a zero byte, the parameter count, the command id (high byte
     * first), then up to 5 parameters. Unused slots stay 0x55. Each parameter keeps only its low 8
     * bits. More than 5 parameters gives a null packet.
     */
    private byte[] createPacket(int commandId, Collection<Integer> list) {
        if(list.size() > 5) {
            return null;
        }

        final byte NULL_TERMINATOR = (byte) 0;
        final byte ESCAPE_SEQUENCE = (byte) 0x55;

        byte[] array = new byte[9];
        Arrays.fill(array, ESCAPE_SEQUENCE);

        array[0] = NULL_TERMINATOR;
        array[1] = (byte) list.size();
        array[2] = (byte) (commandId >> 8);
        array[3] = (byte) (commandId);

        Iterator<Integer> iterator = list.iterator();
        int i = 4;
        while(iterator.hasNext()) {
            array[i] = (byte) iterator.next().intValue();
            i++;
        }

        return i <= 9 ? array : null;
    }

    /**
     * Builds a zero byte, a 4-byte header (0x80, data length truncated to 8 bits, id high, id
     * low), then the data. A counter byte starting at 0xA1 goes at each 8-byte boundary, and 0x55
     * padding fills the last block. For example, 6 data bytes give 0, header, 4 data, 0xA1, 2
     * data, 5 padding: 17 bytes.
     */
    private byte[] createPacket(int commandId, byte[] data) {
        final int records_toggle_bit_start = 0x80;
        final byte ESCAPE_SEQUENCE = (byte) 0x55;

        int recordCounter = 0xA0;
        int put_bits = 0;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        byte[] header = new byte[4];
        header[0] = (byte) records_toggle_bit_start;
        header[1] = (byte) data.length;
        header[2] = (byte) (commandId >> 8);
        header[3] = (byte) (commandId);

        // This leading zero is not counted in put_bits, so boundaries are measured from the
        // header's first byte.
        stream.write((byte) 0);
        try {
            stream.write(header);
            put_bits += 4;
        } catch (IOException e) {
            DQPMP2Log.error(TAG, e.getMessage());
            return null;
        }

        // A record counter byte is inserted at every 8-byte boundary
        int bytesToWrite = 0;
        int byteOffset = 0;
        int totalBytes = 0;
        while (totalBytes < data.length) {
            byteOffset = (totalBytes + put_bits) % 8;
            if(byteOffset == 0) {
                recordCounter++;
                stream.write(recordCounter);
                put_bits++;
            } else {
                bytesToWrite = Math.min(8 - byteOffset, data.length - totalBytes);
                stream.write(data, totalBytes, bytesToWrite);
                totalBytes += bytesToWrite;
            }
        }

        byteOffset = (totalBytes + put_bits) % 8;
        // The modulo gives no padding when the data already ends on a boundary.
        for(int i = (8 - byteOffset) % 8; i > 0; i--) {
            stream.write(ESCAPE_SEQUENCE);
        }

        return stream.toByteArray();
    }
}
