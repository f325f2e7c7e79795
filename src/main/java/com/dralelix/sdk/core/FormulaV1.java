/*
 * One node of a formula: an operator applied to one or two operands, with the result stored under
 * resultKey so other formulas can name it as a variable.
 */
package com.dralelix.sdk.core;

class FormulaV1 {

    String resultKey;
    FormulaV1Operand firstOperand;
    FormulaV1Operand secondOperand;
    operatorType operator;

    FormulaV1 (FormulaV1Operand firstOperand, FormulaV1Operand secondOperand, operatorType operator, String resultKey) {
        this.firstOperand = firstOperand;
        this.secondOperand = secondOperand;
        this.operator = operator;
        this.resultKey = resultKey;
    }

    FormulaV1 (FormulaV1Operand firstOperand, FormulaV1Operand secondOperand, int operator, String resultKey) {
        this.firstOperand = firstOperand;
        this.secondOperand = secondOperand;
        // The int is an ordinal into operatorType, so the enum order is part of the format: 3
        // gives DIVIDE, and values outside 0 to 11 throw ArrayIndexOutOfBoundsException.
        this.operator = operatorType.values()[operator];
        this.resultKey = resultKey;
    }

    enum operatorType {
        SUM,
        SUB,
        MULTIPLY,
        DIVIDE,
        POW,
        SQRT,
        SHIFT_LEFT,
        SHIFT_RIGHT,
        AND,
        OR,
        XOR,
        REVERSE_BITS,
    }

    enum operandType {
        variable,
        number
    }

}
