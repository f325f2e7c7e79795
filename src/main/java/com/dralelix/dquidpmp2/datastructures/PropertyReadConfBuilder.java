/*
 * Validates and collects the fields of a PropertyReadConf. Visibility must be "public" or
 * "private", payload length must be 2, data type must be 0, and an identifier may not repeat
 * within the builder's lifetime. Each setter throws JsonFileisNotValidException on a rejected
 * value and returns the builder. Because idList keeps every accepted identifier, reusing one
 * builder for several entries carries the seen identifiers forward while the other fields are
 * overwritten.
 */
package com.dralelix.dquidpmp2.datastructures;

import com.dralelix.dquidpmp2.exception.JsonFileisNotValidException;

import java.util.ArrayList;
import java.util.List;

public class PropertyReadConfBuilder {
    private String mPropertyVisibility;
    private List<JSONStructure.ObjectProperty.PropertyReadConf.ConversionFormula> mConversionFormulas;
    private short mPayLoadLen;
    private short mIdentifier;
    private short mDataType;

    /**
     * The identifiers of this builder, so an identifier can be used only once per configuration
     * file; the reader makes one builder per file.
     */
    private ArrayList<Integer> idList = new ArrayList<Integer>();

    public String getPropertyVisibility() {
        return mPropertyVisibility;
    }

    public List<JSONStructure.ObjectProperty.PropertyReadConf.ConversionFormula> getConversionFormulas() {
        return mConversionFormulas;
    }

    public short getPayloadLen() {
        return mPayLoadLen;
    }

    public short getIdentifier() {
        return mIdentifier;
    }

    public short getDataType() {
        return mDataType;
    }

    public PropertyReadConfBuilder setPropertyVisibility(String propertyVisibility) throws JsonFileisNotValidException {
        // The match is exact and case-sensitive. A null value throws NullPointerException from
        // equals.
        if(propertyVisibility.equals("public") || propertyVisibility.equals("private")) {
            this.mPropertyVisibility = propertyVisibility;
        }else {
            throw new JsonFileisNotValidException("PropertyVisibility is not valid!" + "Value: " + propertyVisibility);
        }
        return this;
    }

    public PropertyReadConfBuilder setConversionFormulas(List<JSONStructure.ObjectProperty.PropertyReadConf.ConversionFormula> conversionFormulas) {
        this.mConversionFormulas = conversionFormulas;
        return this;
    }

    public PropertyReadConfBuilder setPayloadLen(int payLoadLen) throws JsonFileisNotValidException {
        if (payLoadLen == 2) {
            this.mPayLoadLen = (short) payLoadLen;
        }else {
            throw new JsonFileisNotValidException("PropertyReadConf payloadLen is not valid!" + "Value " + payLoadLen);
        }
        return this;
    }

    public PropertyReadConfBuilder setIdentifier(int identifier) throws JsonFileisNotValidException {
        // contains boxes the int and compares with equals, so duplicates are found by value. A
        // rejected identifier leaves both idList and the stored identifier unchanged.
        if(idList.contains(identifier)) {
            throw new JsonFileisNotValidException("PropertyReadConf identifier is not valid!"+ "Value: " + identifier);
        }else {
            idList.add(identifier);
            // The check runs on the int, but the field stores a short. For example, 70000 is new
            // to idList yet is stored as 70000 - 65536 = 4464.
            this.mIdentifier = (short) identifier;
        }
        return this;
    }

    public PropertyReadConfBuilder setDataType(int dataType) throws JsonFileisNotValidException {
        if (dataType == 0) {
            this.mDataType = (short) dataType;
        }else {
            throw new JsonFileisNotValidException("PropertyReadConf dataType is not valid!" + "Value " + dataType);
        }
        return this;
    }

    public JSONStructure.ObjectProperty.PropertyReadConf createPropertyReadConf() {
        return new JSONStructure.ObjectProperty.PropertyReadConf(this);
    }
}
