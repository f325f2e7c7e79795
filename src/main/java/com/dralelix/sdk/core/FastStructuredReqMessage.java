/*
 * Builds the request that starts (mid 40) or stops (mid 41) a fast structured subscription. A
 * start payload is a reserved zero byte, the rate as two big-endian bytes, then one entry for each
 * property that has a channel. Alongside it a list records the id and reply byte count of each
 * entry, in the same order. calculateReplyPacketLen then parses that payload again to size the
 * expected reply. A stop carries an empty payload and no structure.
 */
package com.dralelix.sdk.core;

import android.util.SparseArray;

import com.dralelix.sdk.utils.DQLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.json.JSONException;

class FastStructuredReqMessage extends DQV2Message {

    private static final String TAG = "FastStructuredReqMessage";
    private static final int MIN_FAST_STRUCTURED_REQ_MSG_LEN = 6;
    private static final int CAN_SIGNAL_CONFIG_LEN = 8;
    private static final int CAN_FIRST_BIT_LEN_POSITION = 10;
    private static final int ENDIANNESS_SHIFT = 29;

    DQUnit unit;
    private byte[] mPayload;
    private int mRate;
    private ArrayList<FastReplyStructure> mStructuredConfiguration;
    /**
     * Stays 0, with mPayload null, when a start request cannot be built; it is -1 when the payload
     * is too short or holds an unknown channel type.
     */
    private int mReplyPacketLength;

    FastStructuredReqMessage() {
    }

    FastStructuredReqMessage(byte[] message) {
        super(message);
    }

    FastStructuredReqMessage(SparseArray<DraleLixProperty> properties, int rate, boolean isRequest , DQUnit dqUnit) {

        // With isRequest false the properties, rate and unit are ignored.
        if (isRequest) {
            this.mid = 40;
            this.unit = dqUnit;
            this.mRate = rate;
            FastReplyParseDataStructure pds = parseDataToRequest(properties);

            if (pds != null) {
                this.mPayload = pds.payload;
                this.mStructuredConfiguration = pds.structure;
                mReplyPacketLength = calculateReplyPacketLen(mPayload);
            }
        } else {
            this.mid = 41;
            this.mStructuredConfiguration = null;
            this.mReplyPacketLength = 0;
            this.mPayload = new byte[0];
        }
    }

    int getReplyPacketLength() {
        return mReplyPacketLength;
    }

    ArrayList<FastReplyStructure> getStructuredConfiguration() {
        return mStructuredConfiguration;
    }

    @Override
    byte[] getRawPayload() {
        return mPayload;
    }

    private FastReplyParseDataStructure parseDataToRequest(SparseArray<DraleLixProperty> properties) {
        if (properties == null) {
            return null;
        }

        SparseArray<DQV2PropertyChannel> channelForId = getChannelPropertyFromProperties(properties);

        if (channelForId == null) {
            return null;
        }

        ByteArrayOutputStream payload = new ByteArrayOutputStream();

        ArrayList<FastReplyStructure> structure = new ArrayList<>();

        //reserved
        payload.write(0x00);

        // Only the low 16 bits of the rate are sent, so 70000 becomes 4464; ByteBuffer writes
        // big-endian, so 4464 (0x1170) goes out as 0x11 0x70.
        int len = mRate & 0xffff;

        try {
            payload.write(ByteBuffer.allocate(2).putShort((short)len).array());
        } catch (IOException e) {
            DQLog.e(2, TAG, e.getMessage());
            return null;
        }

        int structuredCount = 0;

        // Entries follow the ascending property ids of the SparseArray, and structure receives
        // them in that same order.
        for (int i = 0; i < channelForId.size(); i++) {
            int propId = channelForId.keyAt(i);
            DQV2PropertyChannel propChannel = channelForId.get(propId);
            DQV2Channel channel = propChannel.channel;

            int channelType = channel.channelType & 0x00FF;
            int channelId = channel.channelId & 0x00FF;

            payload.write(channelType);
            payload.write(channelId);

            // Channel types other than 0 and 1 get only the two header bytes and no structure
            // entry; calculateReplyPacketLen rejects such a payload with -1.
            switch (channelType) {
                // CAN signal
                case 0: {

                    int canId;
                    int endianness;
                    int startBit;
                    int scalingLen;

                    try {
                        // A missing or non-integer key throws JSONException and the whole request
                        // is dropped.
                        canId = propChannel.configuration.getInt("messageId");
                        endianness = propChannel.configuration.getInt("endian") & 0x00FF;
                        startBit = propChannel.configuration.getInt("startBit") & 0x00FF;
                        scalingLen = propChannel.configuration.getInt("len") & 0x00FF;

                        // Endianness sits at bit 29 of the CAN id word: endian 1 with messageId
                        // 0x123 gives 0x20000123.
                        canId |= endianness << ENDIANNESS_SHIFT;
                    } catch (JSONException e) {
                        DQLog.e(2, TAG, e.getMessage());
                        return null;
                    }

                    try {
                        payload.write(ByteBuffer.allocate(4).putInt(canId).array());
                    } catch (IOException e) {
                        DQLog.e(2, TAG, e.getMessage());
                        return null;
                    }

                    // A CAN entry is thus type, channel id, four id bytes, start bit and length, 8
                    // bytes in all, matching CAN_SIGNAL_CONFIG_LEN.
                    payload.write(startBit);
                    payload.write(scalingLen);

                    // Reply bytes are the signal length in bits rounded up to whole bytes: len 12
                    // gives 1 + 1 = 2.
                    FastReplyStructure newReply =
                            new FastReplyStructure(
                                    propId,
                                    (scalingLen / 8) + ((scalingLen % 8 == 0) ? 0 : 1)
                            );

                    structure.add(structuredCount++, newReply);
                    break;
                }

                // sensor
                case 1: {
                    // Only the low byte of the property id is written, making a sensor entry 3
                    // bytes long; its reply is a fixed 2 bytes.
                    payload.write(propId);

                    FastReplyStructure newReply = new FastReplyStructure(propId, 2);

                    structure.add(structuredCount++, newReply);
                    break;
                }
            }
        }

        return new FastReplyParseDataStructure(payload.toByteArray(), structure);
    }

    private class FastReplyParseDataStructure {
        byte[] payload;
        ArrayList<FastReplyStructure> structure;

        FastReplyParseDataStructure(byte[] payload, ArrayList<FastReplyStructure> structure) {
            this.payload = payload;
            this.structure = structure;
        }
    }

    class FastReplyStructure {
        Integer identifier;
        Integer length;

        FastReplyStructure(Integer identifier, Integer length) {
            this.identifier = identifier;
            this.length = length;
        }
    }

    /**
     * Properties whose channel property is null are left out; returns null when none remain, which
     * aborts the request.
     */
    private SparseArray<DQV2PropertyChannel> getChannelPropertyFromProperties(SparseArray<DraleLixProperty> properties) {
        SparseArray<DQV2PropertyChannel> channelForId = new SparseArray<>();

        for (int i = 0; i < properties.size(); i++) {
            int propertyId = properties.keyAt(i);
            DraleLixProperty prop = properties.get(propertyId);
            DQV2PropertyChannel propChannel = prop.getChannelProperty();
            if (propChannel != null) {
                channelForId.put(propertyId, propChannel);
            }
        }

        if (channelForId.size() > 0) {
            return channelForId;
        }

        return null;
    }

    /**
     * The minimum of 6 is the 3-byte prefix plus the smallest entry, a 3-byte sensor entry.
     * Example: one CAN entry with len 12 and one sensor entry give 1 + 2 + 2 = 5.
     */
    private int calculateReplyPacketLen(byte[] request) {
        int replyPacketLen = 1; // 1 Byte for offset value

        if (request == null || request.length < MIN_FAST_STRUCTURED_REQ_MSG_LEN) {
            return -1;
        }

        int i = 3; // skip reserved byte and 2-byte rate

        while (i < request.length) {

            // Each entry starts with its channel type byte, which selects how far to step to the
            // next entry.
            int packetHeader = request[i] & 0x00FF;

            switch (packetHeader) {
                case 0: {
                    // signal length is the last byte of the CAN signal configuration
                    int canl = request[i + CAN_SIGNAL_CONFIG_LEN - 1] & 0x00FF;
                    int canLenBytes = (int) Math.ceil((double) canl / 8);
                    replyPacketLen += canLenBytes;
                    i += CAN_SIGNAL_CONFIG_LEN;
                    continue;
                }
                case 1: {
                    replyPacketLen += 2;
                    i += 3; // channel type, channel id and property id
                    continue;
                }

                default:
                    return -1;
            }
        }

        return replyPacketLen;
    }
}
