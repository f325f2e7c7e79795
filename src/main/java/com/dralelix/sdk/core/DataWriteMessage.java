/*
 * Encodes a write request for one or more properties into a binary payload. Each map entry is
 * turned into a property id and bytes by the data translator. parseConfig groups those bytes by id
 * and records each id's channel. createPayload then emits one record per byte array: channel id, a
 * header byte carrying the id and two size flags, a one- or two-byte length, then the data.
 * getRawPayload yields null when no entry could be translated.
 */
package com.dralelix.sdk.core;

import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.dralelix.sdk.utils.DQLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

class DataWriteMessage extends DQV2Message {
    private static final String TAG = "DataWriteMessage";
    /**
     * Keyed by property, and each key's value is handed to the translator, so the map and
     * translator must come from the four-argument constructor before getRawPayload runs.
     */
    private HashMap<DQProperty, DQData> mDataToWrite;

    DQUnit unit;
    private boolean mRequireAck;
    private DQV2DataTranslator mDataTranslator;

    DataWriteMessage() {
        this.mid = 39;
    }

    DataWriteMessage(byte[] message) {
        super(message);
    }

    DataWriteMessage(HashMap<DQProperty, DQData> dataToWrite, DQV2DataTranslator dataTranslator, DQUnit dqunit, boolean requireAck) {
        this.mid = 39;
        this.mDataToWrite = dataToWrite;
        this.unit = dqunit;
        this.mRequireAck = requireAck;
        this.mDataTranslator = dataTranslator;
    }

    @Override
    byte[] getRawPayload() {
        DataWriteProperties p = parseConfig();

        if (p != null) {
            return createPayload(p.dataForId, p.channelForId);
        } else {
            return null;
        }
    }

    /**
     * Returns null unless at least one entry yields an id, bytes and a channel; entries the
     * translator maps to null, or with any null part, are dropped.
     */
    private DataWriteProperties parseConfig() {
        SparseArray<ArrayList<byte[]>> dataForId = new SparseArray<>();
        SparseIntArray channelForId = new SparseIntArray();

        for (DQProperty prop : this.mDataToWrite.keySet()) {
            DQData dataToWrite = this.mDataToWrite.get(prop);

            Pair dataRet = this.mDataTranslator.getData(dataToWrite, prop);
            if (dataRet == null)
                continue;   //skip this data

            // Every key must be a DraleLixProperty, or this cast throws ClassCastException.
            DQV2Channel channel = ((DraleLixProperty) prop).getChannelProperty().channel;
            Integer propId = (Integer) dataRet.first;
            byte[] propData = (byte[]) dataRet.second;

            if (propData != null && propId != null && channel != null) {
                // Several properties can share an id: their arrays accumulate in one list, and the
                // channel of the last one seen for that id is the one kept.
                ArrayList<byte[]> furtherData = dataForId.get(propId);

                if (furtherData == null) {
                    furtherData = new ArrayList<>();
                }

                furtherData.add(propData);
                dataForId.put(propId, furtherData);
                channelForId.put(propId, channel.channelId);
            }
        }

        if (dataForId.size() > 0 && channelForId.size() > 0) {
            return new DataWriteProperties(dataForId, channelForId);
        } else {
            return null;
        }
    }

    /**
     * SparseArray keeps its keys ascending, so records come out ordered by property id; arrays
     * within one id keep the order they were added, which follows HashMap iteration.
     */
    byte[] createPayload(SparseArray<ArrayList<byte[]>> dataForId, SparseIntArray channelForId) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();

        int len = dataForId.size();

        for (int i = 0; i < len; i++) {
            int propId = dataForId.keyAt(i);
            byte[] propsToWrite[] = (byte[][]) dataForId.get(propId).toArray(new byte[][]{});

            for (byte[] props : propsToWrite) {
                int dataId = propId;
                // Only the low byte of the channel id is written.
                int channelId = channelForId.get(propId) & 0x00FF;
                int dataLen = props.length;

                payload.write(channelId);

                // Ids below 64 fit in the six low bits of the header byte; bit 7 flags a two-byte
                // id and bit 6 a two-byte length, used for lengths of 256 and more.
                boolean need2ByteID = (dataId >= 64);
                boolean is2ByteLengthField = (dataLen >= 0x0100);

                int idSizeBitMask = need2ByteID ? 0x1 << 7 : 0x0;
                int lengthSizeBitMask = is2ByteLengthField ? 0x1 << 6 : 0x0;

                int configurationBitMask = 0x00;
                configurationBitMask |= idSizeBitMask;
                configurationBitMask |= lengthSizeBitMask;

                // Example: id 300 (0x12C) with length 300 gives flags 0xC0, header bytes 0xC1 0x2C
                // and length bytes 0x01 0x2C, while id 5 with length 3 gives header 0x05 and
                // length 0x03.
                if (need2ByteID) {
                    int value = ((configurationBitMask & 0x00FF) | (dataId >> 8));
                    value &= 0xFFFF;

                    payload.write(value);
                    payload.write(dataId & 0x00FF);
                } else {
                    int value = ((dataId | (configurationBitMask & 0x00FF)) & 0x00FF);

                    payload.write(value);
                }

                if (is2ByteLengthField) {
                    byte[] lenBytes = new byte[]{(byte) (dataLen >> 8), (byte) dataLen};

                    // write(byte[]) is inherited from OutputStream and declares IOException; if it
                    // is thrown the whole payload is abandoned and null returned.
                    try {
                        payload.write(lenBytes);
                    } catch (IOException e) {
                        DQLog.e(2, TAG, e.getMessage());
                        return null;
                    }
                } else {
                    payload.write(dataLen & 0x00FF);
                }

                try {
                    payload.write(props);
                } catch (IOException e) {
                    DQLog.e(2, TAG, e.getMessage());
                    return null;
                }

            }
        }

        byte[] payloadArray = payload.toByteArray();

        return payloadArray;
    }

    private class DataWriteProperties {
        SparseArray<ArrayList<byte[]>> dataForId;
        SparseIntArray channelForId;

        DataWriteProperties(SparseArray<ArrayList<byte[]>> dataForId, SparseIntArray channelForId) {
            this.dataForId = dataForId;
            this.channelForId = channelForId;
        }
    }

}
