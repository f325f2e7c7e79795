/*
 * Builds a ConversionFormula from two operand objects, an operator code and a result key. The
 * operator and result key setters reject values outside fixed sets with
 * JsonFileisNotValidException. The operand setters store whatever they receive, including null.
 * createConversionFormula copies the current values through the getters, so unset fields arrive as
 * null or 0.
 */
package com.dralelix.dquidpmp2.datastructures;

import com.dralelix.dquidpmp2.exception.JsonFileisNotValidException;

public class ConversionFormulaBuilder {

    private JSONStructure.ObjectProperty.PropertyReadConf.ConversionFormula.FirstOperand firstOperand;
    private short operator;
    private JSONStructure.ObjectProperty.PropertyReadConf.ConversionFormula.SecondOperand secondOperand;
    private String resultKey;

    public JSONStructure.ObjectProperty.PropertyReadConf.ConversionFormula.FirstOperand getFirstOperand() {
        return firstOperand;
    }

    public short getOperator() {
        return operator;
    }

    public JSONStructure.ObjectProperty.PropertyReadConf.ConversionFormula.SecondOperand getSecondOperand() {
        return secondOperand;
    }

    public String getResultKey() {
        return resultKey;
    }

    public ConversionFormulaBuilder setFirstOperand(JSONStructure.ObjectProperty.PropertyReadConf.ConversionFormula.FirstOperand firstOperand) {
        this.firstOperand = firstOperand;
        return this;
    }

    public ConversionFormulaBuilder setOperator(int operator) throws JsonFileisNotValidException {
        // Only codes 0 and 2 pass. A rejected code throws and leaves the earlier operator in
        // place.
        if(operator == 2 || operator == 0) {
            this.operator = (short) operator;
        } else {
            throw new JsonFileisNotValidException("Conversion formula operator is not valid!" + "Value: " + operator);
        }
        return this;
    }

    public ConversionFormulaBuilder setSecondOperand(JSONStructure.ObjectProperty.PropertyReadConf.ConversionFormula.SecondOperand secondOperand) {
        this.secondOperand = secondOperand;
        return this;
    }

    public ConversionFormulaBuilder setResultKey(String resultKey) throws JsonFileisNotValidException {
        // Only the exact, case-sensitive strings "a" and "result" pass. A null key throws
        // NullPointerException from equals instead of the validation exception.
        if(resultKey.equals("a") || resultKey.equals("result")) {
            this.resultKey = resultKey;
        } else {
            throw new JsonFileisNotValidException("ResultKey it is not valid!" + "Value: " + resultKey);
        }
        return this;
    }

    public JSONStructure.ObjectProperty.PropertyReadConf.ConversionFormula createConversionFormula() {
        // Each call makes a new formula that shares the same operand objects as any earlier call.
        return new JSONStructure.ObjectProperty.PropertyReadConf.ConversionFormula(this);
    }
}
