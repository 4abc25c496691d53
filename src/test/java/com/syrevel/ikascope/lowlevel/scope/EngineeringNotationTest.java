/*
 * Checks that 2e-18 with 3 digits is printed as "0.00200 f", still in femto below the smallest
 * prefix.
 */
package com.syrevel.ikascope.lowlevel.scope;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class EngineeringNotationTest {

    @Test
    public void valueBelowFemtoKeepsItsMagnitude() {
        assertEquals("0.00200 f", new EngineeringNotation(2e-18, 3).text());
    }
}
