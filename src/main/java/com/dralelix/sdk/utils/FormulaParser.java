package com.dralelix.sdk.utils;

import java.util.HashMap;

import org.apache.commons.jexl2.Expression;
import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.jexl2.JexlException;
import org.apache.commons.jexl2.MapContext;

public class FormulaParser {
    // JEXL variables
    static JexlEngine jexl;
    /**
     * compute writes "in" into this single shared context, so calls must not overlap across
     * threads.
     */
    static JexlContext context;
    static HashMap<String, String> dralelixSymbolsAndroidCorrespondance;

    static {
        // Creating JEXL engine
        jexl = new JexlEngine();
        HashMap<String, Object> ordinaryFunctions = new HashMap<String, Object>();
        // Registering a class as a namespace lets an expression such as "math:abs(x)" call that
        // class's static method.
        ordinaryFunctions.put("math", Math.class);
        ordinaryFunctions.put("dralelixOperations", ByteUtils.class);
        jexl.setFunctions(ordinaryFunctions);

        // Creating the context (the context is modifiable and is not thread-safe)
        context = new MapContext();

        // define all the correspondance between the symbols used in the expression language
        // and the JEXL ones
        dralelixSymbolsAndroidCorrespondance = new HashMap<String, String>();
        // getJEXLReadyFormula matches these keys as whole words, in HashMap iteration order.
        dralelixSymbolsAndroidCorrespondance.put("abs", "math:abs");
        dralelixSymbolsAndroidCorrespondance.put("asin", "math:asin");
        dralelixSymbolsAndroidCorrespondance.put("acos", "math:acos");
        dralelixSymbolsAndroidCorrespondance.put("atan", "math:atan");
        dralelixSymbolsAndroidCorrespondance.put("cbrt", "math:cbrt");
        dralelixSymbolsAndroidCorrespondance.put("ceil", "math:ceil");
        dralelixSymbolsAndroidCorrespondance.put("cos", "math:cos");
        dralelixSymbolsAndroidCorrespondance.put("cosh", "math:cosh");
        dralelixSymbolsAndroidCorrespondance.put("exp", "math:exp");
        dralelixSymbolsAndroidCorrespondance.put("floor", "math:floor");
        dralelixSymbolsAndroidCorrespondance.put("log", "math:log");
        dralelixSymbolsAndroidCorrespondance.put("log10", "math:log10");
        dralelixSymbolsAndroidCorrespondance.put("max", "math:max");
        dralelixSymbolsAndroidCorrespondance.put("min", "math:min");
        dralelixSymbolsAndroidCorrespondance.put("pow", "math:pow");
        dralelixSymbolsAndroidCorrespondance.put("sin", "math:sin");
        dralelixSymbolsAndroidCorrespondance.put("sinh", "math:sinh");
        dralelixSymbolsAndroidCorrespondance.put("sqrt", "math:sqrt");
        dralelixSymbolsAndroidCorrespondance.put("tan", "math:tan");
        dralelixSymbolsAndroidCorrespondance.put("tanh", "math:tanh");
        dralelixSymbolsAndroidCorrespondance.put("toDegrees", "math:toDegrees");
        dralelixSymbolsAndroidCorrespondance.put("toRadians", "math:toRadians");
        dralelixSymbolsAndroidCorrespondance.put("reverse", "dralelixOperations:reverseBits");
    }

    /**
     * Compute the output from the input based on the expression string.
     *
     * @param expression the expression to use, with the input referenced as "in"
     * @param input      input of the expression
     * @return the number computed with the correspondent formula, null if the expression can't be evaluated
     */
    public static Number compute(String expression, double input) {
        String jexlReadyExpression = getJEXLReadyFormula(expression);
        // Only a null expression gets here, and then the input comes back unchanged rather than
        // null.
        if (jexlReadyExpression == null) {
            // keep the input
            return input;
        }

        // Updating the context with the new input
        context.set("in", input);

        Number result = null;
        try {
            // The expression is recompiled on every call.
            Expression e = jexl.createExpression(jexlReadyExpression);
            // Only JexlException becomes null; a non-numeric result raises ClassCastException,
            // which propagates.
            result = ((Number) e.evaluate(context));
        } catch (JexlException e) {
            // invalid expression: the result stays null
        }
        return result;
    }

    /**
     * Change the expression syntax to a JEXL ready one
     *
     * @param expression the original expression
     * @return the new expression in JEXL language
     */
    static String getJEXLReadyFormula(String expression) {
        if (expression == null) {
            return null;
        }
        String transformedExpression = expression;
        // Example: "sqrt(in)" becomes "math:sqrt(in)".
        for (String key : dralelixSymbolsAndroidCorrespondance.keySet()) {
            // replace the key with the JEXL value
            transformedExpression = transformedExpression.replaceAll("\\b" + key + "\\b", dralelixSymbolsAndroidCorrespondance.get(key));
        }
        return transformedExpression;
    }

}
