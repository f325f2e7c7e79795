package com.dralelix.sdk.core;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.Arrays;

/**
 * Decoded field values keyed by field ID, each with the channel it arrived on. Both maps stay null
 * until a payload yields at least one field.
 */
class ValueUpdatedMessage extends DQV2Message {
    SparseIntArray channelForId;
    SparseArray<byte[]> dataForId;

    byte[] payload;

    ValueUpdatedMessage() {
        super();
        mid = 0X30;
    }

    ValueUpdatedMessage(byte[] data) {
        super(data);
        payload = DQV2ProtocolParser.getPayloadForPacket(data);

        parsePayload(payload);
    }


    /**
     * Payload parsing logic, repeated for every field:
     * <ol>
     * <li>Channel (1 byte)</li>
     * <li>Configuration (1 byte)</li>
     * <ul>
     * <li>bit 7: Extended ID (if 0 the ID is the low 6 bits of this byte, else the ID is 10 bits: the low 2 bits of this byte concatenated with the next byte)</li>
     * <li>bit 6: Extended data length (if 0 the data length is expressed in 1 byte, else in 2 bytes)</li>
     * </ul>
     * <li>Data length (1 or 2 bytes, big endian)</li>
     * <li>Data (number of bytes defined by the data length)</li>
     * </ol>
     *
     * @param payload the message payload
     */
    private void parsePayload(final byte[] payload) {
        // General consistency check
        if (payload.length < 3) {
            // Payloads shorter than the shortest field header leave both maps unset.
            return;
        }

        // Values to parse
        int pos = 0;
        SparseArray tempDataForId = new SparseArray<byte[]>();
        SparseIntArray tempChannelForId = new SparseIntArray();

        // At least three bytes must remain. That is the shortest possible header (channel, config,
        // one length byte); longer headers are checked against the remaining bytes below.
        while (pos + 2 < payload.length) {
            // REQ 1: Channel
            int channel = 0xFF & (int) payload[pos++];
            // REQ 2: Configuration
            int configBits = 0xFF & (int) payload[pos++];
            boolean isIDExtended = (configBits & 0x80) != 0;
            boolean isDataLenExtended = (configBits & 0x40) != 0;
            if ((isIDExtended ? 1 : 0) + (isDataLenExtended ? 2 : 1) > payload.length - pos) {
                break;
            }

            int fieldID;
            // Binary first bit: if 0 ID(6bits), else ID(10bits, using the next byte)
            if (isIDExtended) {
                // Example: config 0x83 followed by 0x10 gives 0x8310. The mask keeps the low 10
                // bits, 0x310 (784), dropping both flag bits.
                fieldID = (configBits << 8) | (0xFF & (int) payload[pos++]);
                fieldID &= 0x3FF;
            } else {
                // Bit 6 is the length flag, so only 6 bits belong to the ID here.
                fieldID = configBits & 0x3F;
            }

            int dataLength;
            if (isDataLenExtended) {
                int first8bits = 0xFF & (int) payload[pos++];
                int last8bits = 0xFF & (int) payload[pos++];
                // Example: bytes 0x01 0x2C give a length of 300.
                dataLength = ((first8bits << 8) | last8bits) & 0xFFFF;
            } else {
                dataLength = 0xFF & (int) payload[pos++];
            }

            // Field data extraction: stop on a data length that exceeds the remaining payload
            if (dataLength > payload.length - pos) {
                // Fields decoded before the truncated one are still published below.
                break;
            }
            // A repeated field ID overwrites the earlier entry in both maps.
            tempDataForId.put(fieldID, Arrays.copyOfRange(payload, pos, pos + dataLength));
            tempChannelForId.put(fieldID, channel);
            pos += dataLength;
        }

        // When nothing was decoded, the previous maps are kept.
        if (tempDataForId.size() > 0 && tempChannelForId.size() > 0) {
            // Update new features
            dataForId = tempDataForId;
            channelForId = tempChannelForId;
        }
    }


}
