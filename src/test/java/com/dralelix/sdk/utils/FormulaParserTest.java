/*
 * Checks FormulaParser.compute: "in" stands for the raw value, so "in*2+1" with 3 gives 7; a null
 * formula returns the raw value unchanged; an incomplete formula returns null; and function names
 * that contain shorter names, such as log10 and asin, are still evaluated correctly.
 */
package com.dralelix.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FormulaParserTest {

    @Test
    public void convertsARawValueWithTheUnitsFormula() {
        assertEquals(7.0, FormulaParser.compute("in*2+1", 3).doubleValue(), 1e-9);
        assertEquals(2.0, FormulaParser.compute("sqrt(in)", 4).doubleValue(), 1e-9);
        assertEquals(5.0, FormulaParser.compute(null, 5).doubleValue(), 1e-9);
        assertNull(FormulaParser.compute("in*", 5));
    }

    @Test
    public void functionsWhoseNameHoldsAnotherAreConverted() {
        assertEquals(2.0, FormulaParser.compute("log10(in)", 100).doubleValue(), 1e-9);
        assertEquals(0.0, FormulaParser.compute("asin(in)", 0).doubleValue(), 1e-9);
    }
}
