/*
 * Builds a fixed list of time-of-day format presets once, when the class initializes, plus one
 * optional pattern taken from the "custom-time-format" system property. Each preset formats one
 * fixed sample moment up front, and toString returns that text, so a list of presets shows example
 * times instead of raw patterns.
 */
package com.renlerex.saf.plugins.unitsettingplugin;

import com.renlerex.util.extensions.ExtensionInterface;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

@ExtensionInterface
final class TimeFormatPreset
{
    /**
     * Fixed moment of 13:30:55 on one day; "HH:mm" renders it as "13:30", and "h:mm a" as "1:30"
     * plus the locale's afternoon marker.
     */
    private static final Date sampleDate;

    public static final TimeFormatPreset[] presets;

    public static final TimeFormatPreset defaultPreset;

    private final DateFormat dateFormat;

    private final String sampleText;

    private final String pattern;

    static
    {
        {
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.set( 2015, GregorianCalendar.APRIL, 14, 13, 30, 55 );
            sampleDate = calendar.getTime();
        }
        String[] timeFormatStrings =
            {
                "HH:mm", "HH:mm:ss", "h:mm a", "hh:mm a", "hh:mm:ss a",
            };
        List<String> formatStringList = new ArrayList<String>();
        formatStringList.addAll( Arrays.asList( timeFormatStrings ) );
        // The custom pattern is appended last; a pattern SimpleDateFormat rejects throws during
        // static initialization, which leaves the class unusable.
        String customFormatString = System.getProperty( "custom-time-format" );
        if( customFormatString != null )
        {
            formatStringList.add( customFormatString );
        }
        presets = new TimeFormatPreset[formatStringList.size()];
        for( int i = 0; i < presets.length; ++i )
        {
            presets[i] = new TimeFormatPreset( formatStringList.get( i ) );
        }
        // With a custom pattern present it becomes the default, otherwise index 1, the "HH:mm:ss"
        // preset, rendering "13:30:55".
        defaultPreset = presets[( customFormatString != null ) ? presets.length - 1 : 1];
    }

    private TimeFormatPreset(String formatString)
    {
        pattern = formatString;
        dateFormat = new SimpleDateFormat( formatString );
        // The sample text is computed once here, so the sample date must already be set when the
        // presets are built.
        sampleText = dateFormat.format( sampleDate );
    }

    public String getSampleText()
    {
        return sampleText;
    }

    public DateFormat getDateFormat()
    {
        return dateFormat;
    }

    @Override
    public String toString()
    {
        return getSampleText();
    }
}
