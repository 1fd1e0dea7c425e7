/*
 * Checks which strings a format of one letter, a dash and a two-to-three-digit number accepts,
 * before and after the dash is made optional.
 */
package com.renlerex.constraints.construction;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpaceNumberFormatTest
{
    @Test
    public void spaceNumbersMustFollowTheTokens()
    {
        SpaceNumberFormat format = new SpaceNumberFormat();
        AlphabetToken letters = new AlphabetToken();
        letters.setMaxNrCharacters(1);
        FixedToken dash = new FixedToken();
        dash.setText("-");
        NumberToken number = new NumberToken();
        number.setMinNrDigits(2);
        number.setMaxNrDigits(3);
        format.getTokens().add(letters);
        format.getTokens().add(dash);
        format.getTokens().add(number);

        assertTrue(format.matches("A-12"));
        assertTrue(format.matches("B-123"));
        // Each rejected string breaks one token: one digit is below the minimum of two, two
        // letters exceed the maximum of one, and a dot is not the dash.
        assertFalse(format.matches("A-1"));
        assertFalse(format.matches("AB-12"));
        assertFalse(format.matches("A.12"));

        // An optional token may be left out.
        dash.setOptional(true);
        assertTrue(format.matches("A12"));
    }
}
