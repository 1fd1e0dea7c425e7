/*
 * Checks that the validator picks its threshold row by the airwell's height and reports every
 * requirement the airwell misses, the result also carrying the chosen row's required area and
 * width.
 */
package com.renlerex.smc.rule.rule242;

import static org.junit.Assert.assertEquals;

import com.renlerex.smc.rule.rule242.VerticalAirwellValidator.AirwellThreshold;
import com.renlerex.smc.rule.rule242.VerticalAirwellValidator.ValidationResult;
import com.renlerex.smc.rule.rule242.VerticalAirwellValidator.ValidationResult.ResultType;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;

import org.junit.Test;

public class VerticalAirwellValidatorTest
{
    /**
     * Rows of minimum height, required area and required width: from 0 m, 4 m2 and 1.5 m; from 10
     * m, 9 m2 and 2.5 m.
     */
    private final VerticalAirwellValidator validator = new VerticalAirwellValidator(Arrays.asList(
        new AirwellThreshold(0.0, 4.0, 1.5), new AirwellThreshold(10.0, 9.0, 2.5)));

    private static AirwellSpace airwell(double height, double area, double width, boolean contiguous)
    {
        return new AirwellSpace(Collections.emptyList(), height, area, width, contiguous);
    }

    @Test
    public void theRowOfTheAirwellsHeightApplies()
    {
        // 12 m high: the 10 m row asks for 9 m2 and 2.5 m.
        ValidationResult result = validator.validate(airwell(12.0, 8.0, 3.0, true));
        // 8 m2 falls short of 9 while 3 m clears 2.5, so only the area fails.
        assertEquals(EnumSet.of(ResultType.FAILED_AREA), result.getResultTypes());
        assertEquals(9.0, result.getArea(), 0.0);
        assertEquals(2.5, result.getWidth(), 0.0);
        // 6 m high: the 0 m row applies, which the same airwell passes.
        assertEquals(EnumSet.noneOf(ResultType.class),
            validator.validate(airwell(6.0, 8.0, 3.0, true)).getResultTypes());
    }

    @Test
    public void gapsAndEmptyAirwellsAreReported()
    {
        // 3 m high takes the 0 m row: zero area is under 4 and also warns as empty, zero width is
        // under 1.5, and the false flag fails contiguity.
        assertEquals(EnumSet.of(ResultType.FAILED_AREA, ResultType.FAILED_WIDTH,
            ResultType.FAILED_CONTIGUOUS, ResultType.WARN_EMPTY_AREA),
            validator.validate(airwell(3.0, 0.0, 0.0, false)).getResultTypes());
    }
}
