/*
 * Checks that a length written by the length format is read back into the same millimetre value,
 * whatever unit the text uses.
 */
package com.renlerex.saf.plugins.unitsettingplugin;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A length typed into a unit field is read back by the length format (job H "Settings": units).
 */
public class LengthFormatTest
{
    private static Locale previous;

    @BeforeClass
    public static void useUsLocale()
    {
        previous = Locale.getDefault();
        // A US default locale gives "." as the decimal point, which the expected strings rely on.
        Locale.setDefault(Locale.US);
    }

    @AfterClass
    public static void restoreLocale()
    {
        Locale.setDefault(previous);
    }

    @Test
    public void feetAndInchesAreReadBackAsWritten() throws Exception
    {
        LengthFormat format = new LengthFormat(LengthUnitType.FEET_AND_FRACTIONAL_INCHES, true,
            DecimalType.DECIMAL_0, FractionType.FRACTION_16);
        // 5 ft is 1524 mm and 6.5 in is 165.1 mm, so 1689.1 mm, shown as 5'-6 1/2".
        double length = 5 * 304.8 + 6.5 * 25.4;
        String text = format.format(length);
        assertEquals("5'-6 1/2\"", text);
        assertEquals(length, format.parse(text), 1e-9);
    }

    @Test
    public void anotherUnitOrABareNumberIsRead() throws Exception
    {
        LengthFormat format = new LengthFormat(LengthUnitType.METER, true, DecimalType.DECIMAL_2,
            FractionType.FRACTION_NONE);
        assertEquals(2500.0, format.parse("250 cm"), 1e-9);
        // A bare number is taken in the chosen unit: 2.5 m is 2500 mm.
        assertEquals(2500.0, format.parse("2.5"), 1e-9);
        // 3/4 in is 0.75 × 25.4 = 19.05 mm.
        assertEquals(19.05, format.parse("3/4\""), 1e-9);
    }

    @Test
    public void roundedValueIsTheValueShown() throws Exception
    {
        LengthFormat format = new LengthFormat(LengthUnitType.METER, false, DecimalType.DECIMAL_2,
            FractionType.FRACTION_NONE);
        assertEquals("1.12", format.format(1125.0));
        // 1125 mm is shown as "1.12" m, and the rounded value is that shown text's value, 1120 mm.
        assertEquals(1120.0, format.getRoundedInternalValue(1125.0), 1e-9);
    }

    @Test(expected = Exception.class)
    public void textThatIsNoLengthIsRefused() throws Exception
    {
        new LengthFormat(LengthUnitType.METER, true, DecimalType.DECIMAL_2, FractionType.FRACTION_NONE).parse("two m");
    }
}
