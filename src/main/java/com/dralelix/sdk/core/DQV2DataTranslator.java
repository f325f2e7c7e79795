/*
 * Translates between DQData values and the raw byte payloads of the DraleLix properties of one
 * DQUnit. getData shapes a value into a (write identifier, payload) pair using the property's
 * write configuration. getDQData and getFastDQData decode received payloads into DQData, keyed by
 * the property found for each read identifier. translateFastStructuredMessageData first cuts one
 * message into fields following the layout given to setFastStructuredMessageConfiguration, then
 * decodes them through getFastDQData; without that layout it returns null.
 */
package com.dralelix.sdk.core;

import android.util.Pair;
import android.util.SparseArray;

import com.dralelix.sdk.utils.ByteUtils;
import com.dralelix.sdk.utils.DQLog;
import com.dralelix.sdk.utils.FormulaParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

class DQV2DataTranslator {

    private static final String TAG = "DQV2DataTranslator";
    private DQUnit              mUnit;
    /**
     * Ordered field layout of a fast structured reply; each entry's length is consumed in turn
     * from the message, so entry order must match the byte order of the message.
     */
    private ArrayList<FastStructuredReqMessage.FastReplyStructure> mStructuredConfiguration;

    DQV2DataTranslator (DQUnit unit) {
        mUnit = unit;
    }

    void setFastStructuredMessageConfiguration (ArrayList<FastStructuredReqMessage.FastReplyStructure> configuration) {
        mStructuredConfiguration = configuration;
    }

    /**
     * Returns (write identifier, payload) or null if data or property is null, the unit is
     * disconnected, the property is not writable or has no write configuration, or the raw value
     * is empty. property must be a DraleLixProperty, or the cast throws.
     */
    Pair<Integer, byte[]> getData (DQData data, DQProperty property) {
        DraleLixProperty curProperty;
        DraleLixPropertyConfiguration curPropertyConf = null;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        if ((data == null) || (property == null)) {
            DQLog.e(2, TAG, "getData error");
            return null;
        }

        // Availability is checked before the cast, so a property whose unit is disconnected
        // returns null without reaching the cast.
        if (!property.isAvailable()) {
            DQLog.i(2, TAG, "DQProperty {} not available", property.getName());
            return null;
        }

        curProperty = (DraleLixProperty) property;
        curPropertyConf = curProperty.getWritePropConf();
        if ((!curProperty.isWritable()) || (curPropertyConf == null)){
            DQLog.w(2, TAG, "Trying to write a non-writable DQProperty: {}", property.getName());
            return null;
        }

        byte        auxArray[] = null;
        byte[]      rawValue = data.getRawValue();
        if ((rawValue == null) || (rawValue.length == 0)) {
            DQLog.w(2, TAG, "Unable to get raw data from DQData");
            return null;
        }

        // A positive payloadLength fixes the payload size. Strings are truncated or zero-padded: 3
        // raw bytes with length 5 give those 3 bytes plus 2 zeros. Booleans repeat the first raw
        // byte: raw {1} with length 2 gives {1, 1}. Other types keep the trailing bytes when too
        // long, e.g. 4 raw bytes with length 2 give bytes 2 and 3, but shorter data is copied
        // whole with no padding.
        if (curPropertyConf.payloadLength > 0) {
            switch (curPropertyConf.dataType) {
                case DQ_STRING:
                    auxArray = Arrays.copyOf(rawValue, curPropertyConf.payloadLength);
                    break;
                case DQ_BOOLEAN:
                    auxArray = new byte[curPropertyConf.payloadLength];
                    Arrays.fill(auxArray, rawValue[0]);
                    break;
                default:
                    // get last bytes if the data is longer than needed
                    int start = rawValue.length - curPropertyConf.payloadLength;
                    if (start > 0) {
                        auxArray = new byte[curPropertyConf.payloadLength];
                        System.arraycopy(rawValue, start, auxArray, 0, curPropertyConf.payloadLength - 0);
                    } else {
                        auxArray = new byte[rawValue.length];
                        System.arraycopy(rawValue, 0, auxArray, 0, rawValue.length);
                    }
                    break;
            }
            try {
                outputStream.write(auxArray);
            } catch (IOException e) {
                DQLog.e(2, TAG, e.getMessage());
                return null;
            }
        } else {
            try {
                outputStream.write(rawValue);
            } catch (IOException e) {
                DQLog.e(2, TAG, e.getMessage());
                return null;
            }
        }

        return new Pair<Integer,byte[]> ((int)curPropertyConf.identifier, outputStream.toByteArray());
    }

    /**
     * Decodes every byte array in datas as a value for the same read identifier, so the property
     * lookup gives the same result on each pass. Returns null when datas or the unit is null or no
     * DQObject is registered for the unit's objectId; that object is only checked for existence.
     * Entries whose property is missing, unreadable or lacks a read configuration are logged and
     * skipped, so the map can be empty.
     */
    HashMap<DraleLixProperty, List<DQData>> getDQData (List<byte[]> datas, int identifier) {
        HashMap<DraleLixProperty, List<DQData>> toBeReturned = null;

        if (datas == null) {
            DQLog.wtf(TAG, "parseReceivedIDs() called with null datas");
            return toBeReturned;
        }

        if (mUnit == null) {
            DQLog.wtf(TAG, "getDQData() called with null DQUnit");
            return toBeReturned;
        }

        DQObject attachedDQObject = SharedObjects.MAIN_INSTANCE
                .getDQObjectFromId(mUnit.objectId);
        if (attachedDQObject == null) {
            DQLog.wtf(TAG, "Cannot find a DQObject for the passed DQUnit {}",  mUnit.toString ());
            return toBeReturned;
        }

        toBeReturned = new HashMap<DraleLixProperty, List<DQData>> ();

        for (byte[] currentData : datas) {
            DraleLixPropertyConfiguration readPropConf = null;
            // The identifier is narrowed to short, so values above 32767 wrap, e.g. 40000 becomes
            // -25536.
            DraleLixProperty addingProperty = DraleLixProperty.getDraleLixPropertyForReadIdentifier(mUnit, (short) identifier);
            if (addingProperty == null) {
                DQLog.e(TAG, "Cannot find a DraleLixProperty with read identifier {}", identifier);
                continue;
            }

            if (!addingProperty.isReadable()) {
                DQLog.e(TAG, "DraleLixProperty {} is not readable! {}", addingProperty.getName(), identifier);
                continue;
            }

            readPropConf = addingProperty.getReadPropConf();
            if (readPropConf == null) {
                DQLog.e(TAG, "Why the hell a readable DraleLixProperty doesn't contain a readPropConf???");
                continue;
            }

            // A zero payloadLength accepts any size. Data longer than payloadLength is cut down to
            // payloadLength bytes through ByteUtils.getLastBytes, e.g. 4 bytes with length 2 keep
            // 2; shorter data is passed on unchanged.
            if ((readPropConf.payloadLength != 0) && (readPropConf.payloadLength != currentData.length)) {
                if (readPropConf.payloadLength <= currentData.length) {
                    DQLog.i(TAG, "taking the less significant {} bytes", readPropConf.payloadLength);
                    currentData = ByteUtils.getLastBytes(currentData, readPropConf.payloadLength);
                }
            }

            DQData toBeAdded = null;
            // Numbers are turned into a long from the raw bytes, then run through the property's
            // conversion formula and stored as a double; every other type keeps the raw bytes.
            switch (addingProperty.getReadDataType()){
                case DQ_NUMBER:
                    long valueToCompute = DQData.longForRaw(currentData);
                    double resultingValue = (double) FormulaParser.compute(readPropConf.conversionFormula, valueToCompute);
                    toBeAdded = new DQData(resultingValue);
                    break;
                default:
                    toBeAdded = new DQData(currentData);
            }

            // Several payloads for one property accumulate in arrival order under a single key,
            // which depends on DraleLixProperty's equals and hashCode.
            if (toBeReturned.get(addingProperty) == null) {
                toBeReturned.put (addingProperty, new ArrayList<DQData>());
            }
            toBeReturned.get(addingProperty).add (toBeAdded);
        }

        return toBeReturned;
    }

    /**
     * Same decoding as getDQData, except each entry carries its own read identifier as the
     * SparseArray key, and entries are visited in ascending key order rather than message order.
     */
    private HashMap<DraleLixProperty, List<DQData>> getFastDQData (SparseArray<byte[]> replies) {
        byte[]                          currentData;
        int                             identifier;
        HashMap<DraleLixProperty, List<DQData>> toBeReturned = null;

        if (replies == null) {
            DQLog.wtf(TAG, "parseReceivedIDs() called with null datas");
            return toBeReturned;
        }

        if (mUnit == null) {
            DQLog.wtf(TAG, "getDQData() called with null DQUnit");
            return toBeReturned;
        }

        DQObject attachedDQObject = SharedObjects.MAIN_INSTANCE
                .getDQObjectFromId(mUnit.objectId);
        if (attachedDQObject == null) {
            DQLog.wtf(TAG, "Cannot find a DQObject for the passed DQUnit {}",  mUnit.toString ());
            return toBeReturned;
        }

        toBeReturned = new HashMap<DraleLixProperty, List<DQData>> ();

        for (int i = 0; i < replies.size(); i++) {
            DraleLixPropertyConfiguration readPropConf = null;
            identifier = replies.keyAt(i);
            currentData = replies.get(identifier);

            DraleLixProperty addingProperty = DraleLixProperty.getDraleLixPropertyForReadIdentifier (mUnit, (short) identifier);
            if (addingProperty == null) {
                DQLog.e(TAG, "Cannot find a DraleLixProperty with read identifier {}", identifier);
                continue;
            }

            if (!addingProperty.isReadable()) {
                DQLog.e(TAG, "DraleLixProperty {} is not readable! {}", addingProperty.getName(), identifier);
                continue;
            }

            readPropConf = addingProperty.getReadPropConf();
            if (readPropConf == null) {
                DQLog.e(TAG, "Why the hell a readable DraleLixProperty doesn't contain a readPropConf???");
                continue;
            }

            if ((readPropConf.payloadLength != 0) && (readPropConf.payloadLength != currentData.length)) {
                if (readPropConf.payloadLength <= currentData.length) {
                    DQLog.i(TAG, "taking the less significant {} bytes", readPropConf.payloadLength);
                    currentData = ByteUtils.getLastBytes(currentData, readPropConf.payloadLength);
                }
            }

            DQData toBeAdded = null;
            switch (addingProperty.getReadDataType()){
                case DQ_NUMBER:
                    long valueToCompute = DQData.longForRaw(currentData);
                    double resultingValue = (double) FormulaParser.compute(readPropConf.conversionFormula, valueToCompute);
                    toBeAdded = new DQData(resultingValue);
                    break;
                default:
                    toBeAdded = new DQData(currentData);
            }

            if (toBeReturned.get(addingProperty) == null) {
                toBeReturned.put (addingProperty, new ArrayList<DQData>());
            }
            toBeReturned.get(addingProperty).add (toBeAdded);
        }

        return toBeReturned;
    }

    /**
     * Offset starts at 1, so the first byte of the message belongs to no field. With lengths 2
     * then 4, the fields are bytes 1-2 and 3-6, so the message needs at least 7 bytes; copyOfRange
     * zero-pads a field that runs past the end and throws if a field starts beyond it. A later
     * layout entry with the same identifier overwrites the earlier one.
     */
    HashMap<DraleLixProperty, List<DQData>> translateFastStructuredMessageData (byte[] message) {
        SparseArray<byte[]> parsed;
        int                 offset = 1;

        if ((message == null) || (mStructuredConfiguration == null)) {
            return null;
        }

        parsed = new SparseArray<> ();
        for (FastStructuredReqMessage.FastReplyStructure current : mStructuredConfiguration) {
            parsed.put(current.identifier,
                    Arrays.copyOfRange(message, offset, current.length + offset));
            offset += current.length;
        }

        return getFastDQData(parsed);
    }

}
