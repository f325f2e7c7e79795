/*
 * Turns a set of formula nodes into one infix expression string. Nodes are indexed by result key,
 * and expansion starts from the node keyed "result". Its text is built first, then each variable
 * operand is expanded recursively and spliced in, with "initialValue" becoming the input symbol "
 * in ". A missing node or any unresolved variable makes the whole result null.
 */
package com.dralelix.sdk.core;

import java.util.HashMap;
import java.util.List;

class FormulaV1Utils {

    /* CONSTANTS */
    private static final String inputKeyDraleLixFormula = "in";
    private static final String resultKey = "result";
    private static final String inKey = "initialValue";

    HashMap<String,FormulaV1> formulasV1ByResultKey;

    /**
     * A later formula with the same result key replaces an earlier one.
     */
    FormulaV1Utils(List<FormulaV1> formulasV1) {
        formulasV1ByResultKey = new HashMap <String, FormulaV1> ();
        for(FormulaV1 formulaString: formulasV1) {
            formulasV1ByResultKey.put(formulaString.resultKey,formulaString);
        }
    }

    /**
     * Example: result = a * 2 and a = initialValue + 1 expand to " ( ( in + 1 ) * 2 ) ".
     */
    String getDraleLixFormula() {
        String draleLixFormula = evaluateVariable(resultKey);

        return draleLixFormula;
    }

    private String evaluateVariable(String variable) {
        String ret = null;
        String subformula;

        if (variable == null) {
            ret = null;
        } else if (variable.equalsIgnoreCase(inKey)) {
            ret = " " + inputKeyDraleLixFormula + " ";
        } else {

            FormulaV1 formulaV1 = formulasV1ByResultKey.get(variable);

            if (formulaV1 == null) {
                return null;
            }

            subformula = getFormulaAsStringForFormulaV1(formulaV1);

            if (subformula == null || subformula.equals("")) {
                return null;
            }

            /* replacing vars with their sub formulas */

            if (formulaV1.firstOperand.type == FormulaV1.operandType.variable) {

                String subformulaKey = formulaV1.firstOperand.value;
                String subsubformula = evaluateVariable(subformulaKey);

                if (subsubformula == null) {
                    return null;
                }

                // Operands sit between single spaces in the built text, so matching " name "
                // replaces whole tokens only, and a variable a leaves one named ab untouched. The
                // expansion keeps its own padding, so neighbouring tokens stay separated.
                subformula = subformula.replaceAll(" " + formulaV1.firstOperand.value + " " , subsubformula);
            }

            // secondOperand may be null for one-operand nodes such as SQRT and REVERSE_BITS.
            if (formulaV1.secondOperand != null) {
                if (formulaV1.secondOperand.type == FormulaV1.operandType.variable) {

                    String subformulaKey = formulaV1.secondOperand.value;
                    String subsubformula = evaluateVariable(subformulaKey);

                    if (subsubformula == null) {
                        return null;
                    }

                    subformula = subformula.replaceAll(" " + formulaV1.secondOperand.value + " " , subsubformula);
                }
            }

            ret = subformula;

        }

        return ret;
    }

    /**
     * Writes the node with raw operand text, every token padded by spaces, which the token
     * replacement above depends on. Binary operators read secondOperand.value, so it must be set
     * for them; SQRT and REVERSE_BITS ignore it.
     */
    private String getFormulaAsStringForFormulaV1 (FormulaV1 formulaV1) {

        String ret = "";
        String firstOperand = formulaV1.firstOperand.value;

        switch (formulaV1.operator) {
            case SUM: {
                ret = " ( " + firstOperand + " + " + formulaV1.secondOperand.value + " ) ";
                break;
            }
            case SUB: {
                ret = " ( " + firstOperand + " - " + formulaV1.secondOperand.value + " ) ";
                break;
            }
            case MULTIPLY: {
                ret = " ( " + firstOperand + " * " + formulaV1.secondOperand.value + " ) ";
                break;
            }
            case DIVIDE: {
                ret = " ( " + firstOperand + " / " + formulaV1.secondOperand.value + " ) ";
                break;
            }
            case POW: {
                ret = " pow ( " + firstOperand + " , " + formulaV1.secondOperand.value + " ) ";
                break;
            }
            case SQRT: {
                ret = " sqrt ( " + firstOperand + " ) ";
                break;
            }
            case SHIFT_LEFT: {
                ret = " ( " + firstOperand + " << " + formulaV1.secondOperand.value + " ) ";
                break;
            }
            case SHIFT_RIGHT: {
                ret = " ( " + firstOperand + " >> " + formulaV1.secondOperand.value + " ) ";
                break;
            }
            case AND: {
                ret = " ( " + firstOperand + " & " + formulaV1.secondOperand.value + " ) ";
                break;
            }
            case OR: {
                ret = " ( " + firstOperand + " | " + formulaV1.secondOperand.value + " ) ";
                break;
            }
            case XOR: {
                ret = " ( " + firstOperand + " ^ " + formulaV1.secondOperand.value + " ) ";
                break;
            }
            case REVERSE_BITS: {
                ret = " reverse ( " + firstOperand + " ) ";
                break;
            }
        }

        return ret;
    }

}
