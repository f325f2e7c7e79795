/*
 * Builds a FirstOperand from a type code, which must be 0, and a value string, which must be
 * "initialValue" or "a". A rejected value throws JsonFileisNotValidException. createFirstOperand
 * passes the builder to the FirstOperand constructor, which copies both getters.
 */
package com.dralelix.dquidpmp2.datastructures;

import com.dralelix.dquidpmp2.exception.JsonFileisNotValidException;

public class FirstOperandBuilder {
    private short type;
    private String value;

    public short getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public FirstOperandBuilder setType(int type) throws JsonFileisNotValidException {
        if(type == 0) {
            this.type = (short) type;
        } else {
            throw new JsonFileisNotValidException("FirstOperand type is not valid!" + "Value: " + type);
        }
        return this;
    }

    public FirstOperandBuilder setValue(String value) throws JsonFileisNotValidException {
        // The match is exact and case-sensitive. A null value throws NullPointerException from
        // equals.
        if(value.equals("initialValue") || value.equals("a")) {
            this.value = value;
        } else {
            throw new JsonFileisNotValidException("FirstOperand value is not valid!" + "Value: " + value);
        }
        return this;
    }

    public JSONStructure.ObjectProperty.PropertyReadConf.ConversionFormula.FirstOperand createFirstOperand() {
        return new JSONStructure.ObjectProperty.PropertyReadConf.ConversionFormula.FirstOperand(this);
    }
}
