/*
 * Checks how the operator constants accept a value against an argument: wildcard patterns must
 * cover the whole text, Matches ignores case while MatchesCase keeps it, null matches null but not
 * *, a non-string value is matched by its text, OneOf and NoneOf test a list of patterns, and
 * IsEmpty and IsNotEmpty look only at the value array.
 */
package com.renlerex.smc.api.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class OperatorTypeTest
{
    @Test
    public void matchesUsesAnchoredWildcards()
    {
        assertTrue(OperatorType.Matches.accept("Office 101", "office*"));
        assertTrue(OperatorType.Matches.accept("A-12", "A-1?"));
        // ? stands for exactly one character, so A-123, one character longer, fails.
        assertFalse(OperatorType.Matches.accept("A-123", "A-1?"));
        // The pattern is anchored at the start, so office later in the text does not match.
        assertFalse(OperatorType.Matches.accept("Main office", "office*"));
        // Characters that are special in regular expressions match themselves.
        assertTrue(OperatorType.Matches.accept("1.5 (x)", "1.5 (x)"));
        // The dot is literal here, so a 0 in its place fails.
        assertFalse(OperatorType.Matches.accept("105 (x)", "1.5 (x)"));
    }

    @Test
    public void caseSensitivityAndNulls()
    {
        assertFalse(OperatorType.MatchesCase.accept("Office", "office"));
        assertTrue(OperatorType.NotMatchesCase.accept("Office", "office"));
        assertTrue(OperatorType.Matches.accept(null, null));
        assertFalse(OperatorType.Matches.accept(null, "*"));
        // A non-string value is matched by its text.
        assertTrue(OperatorType.Matches.accept(Integer.valueOf(250), "2*"));
    }

    @Test
    public void oneOfMatchesAnyPatternOfTheCollection()
    {
        assertTrue(OperatorType.OneOf.accept("Kitchen", Arrays.asList("bath*", "kit*")));
        assertFalse(OperatorType.OneOf.accept("Hall", Arrays.asList("bath*", "kit*")));
        assertTrue(OperatorType.NoneOf.accept("Hall", Arrays.asList("bath*", "kit*")));
    }

    @Test
    public void emptinessIsThatOfThePropertyArray()
    {
        assertTrue(OperatorType.IsEmpty.accept(new String[0], null));
        assertFalse(OperatorType.IsNotEmpty.accept(new String[0], null));
        assertTrue(OperatorType.IsNotEmpty.accept(new String[] {"A"}, null));
    }
}
