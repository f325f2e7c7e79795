/*
 * Builds a SecondOperand from a type code, which must be 1 or JsonFileisNotValidException is
 * thrown, and an int value taken without any check. createSecondOperand passes the builder to the
 * SecondOperand constructor, which copies both getters.
 */
package com.dralelix.dquidpmp2.datastructures;

import com.dralelix.dquidpmp2.exception.JsonFileisNotValidException;

public class SecondOperandBuilder {
    private short type;
    private int value;

    public short getType() {
        return type;
    }

    public int getValue() {
        return value;
    }

    public SecondOperandBuilder setType(int type) throws JsonFileisNotValidException {
        if (type == 1) {
            this.type = (short) type;
        } else {
            throw new JsonFileisNotValidException("SecondOperand type is not valid!" + "Value: " + type);
        }
        return this;
    }

    /**
     * Any int is accepted, including negative values and zero.
     */
    public SecondOperandBuilder setValue(int value) {
        this.value = value;
        return this;
    }

    public JSONStructure.ObjectProperty.PropertyReadConf.ConversionFormula.SecondOperand createSecondOperand() {
        return new JSONStructure.ObjectProperty.PropertyReadConf.ConversionFormula.SecondOperand(this);
    }
}
