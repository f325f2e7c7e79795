/*
 * One formula operand, either a variable name or a number kept as text; the int constructor maps 0
 * to variable and 1 to number.
 */
package com.dralelix.sdk.core;

class FormulaV1Operand {

    FormulaV1.operandType type;
    String value;

    FormulaV1Operand(FormulaV1.operandType type, String value) {
        this.type = type;
        this.value = value;
    }

    FormulaV1Operand(int type, String value) {
        this.type = FormulaV1.operandType.values()[type];
        this.value = value;
    }

}
