package com.renlerex.saf.plugins.unitsettingplugin;

import static org.junit.Assert.assertEquals;

import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Areas and volumes shown and typed in the unit chosen in the unit settings: a value of the
 * model is shown in that unit, and text in any known unit (or a bare number in the chosen unit)
 * is read back into the model's value. A date typed month first is read so while the chosen date
 * format is day first.
 */
public class AreaAndVolumeFormatTest
{
    private static Locale previous;

    @BeforeClass
    public static void useUsLocale()
    {
        previous = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @AfterClass
    public static void restoreLocale()
    {
        Locale.setDefault(previous);
    }

    @Test
    public void areaIsShownInTheChosenUnitAndReadFromAnyUnit() throws Exception
    {
        AreaFormat format = new AreaFormat(AreaUnitType.SQUARE_METER, true, DecimalType.DECIMAL_2);
        double twelveAndHalf = format.parse("12.5");
        assertEquals("12.50 m2", format.format(twelveAndHalf));
        assertEquals(twelveAndHalf, format.parse("12.5 m2"), 1e-9);

        format.setUnitType(AreaUnitType.SQUARE_FEET);
        assertEquals("134.55 sq ft", format.format(twelveAndHalf));
        assertEquals(twelveAndHalf, format.parse("12.5 m2"), 1e-9);
        assertEquals(format.parse("100 sq ft"), format.parse("100"), 1e-9);
    }

    @Test
    public void aMonthFirstDateIsNotReadDayFirst() throws Exception
    {
        DateFormatTypes dayFirst = null;
        for (DateFormatTypes type : DateFormatTypes.formats) {
            if (type.getPattern().equals("dd/MM/yyyy")) {
                dayFirst = type;
            }
        }
        assertEquals(new GregorianCalendar(2015, 2, 14).getTime(), dayFirst.getDateFormat().parse("03/14/2015"));
    }

    @Test
    public void volumeIsShownInTheChosenUnit() throws Exception
    {
        VolumeFormat format = new VolumeFormat(VolumeUnitType.CUBIC_METER, true, DecimalType.DECIMAL_1);
        double volume = format.parse("2.5");
        assertEquals("2.5 m3", format.format(volume));
    }
}
