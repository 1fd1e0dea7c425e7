package com.renlerex.saf.plugins.unitsettingplugin;

import com.renlerex.util.extensions.ExtensionInterface;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;

/**
 * This class provides all different date formats and Java date formatters supported by the
 * application for date formatting and parsing.
 */
@ExtensionInterface
final class DateFormatTypes
{
    /**
     * The day of this fixed date, 14, exceeds 12, so every sample shows clearly which field is the
     * day. It must be set before the formats below, whose constructor formats it.
     */
    private static final Date referenceDate;
    static {
        final GregorianCalendar calendar = new GregorianCalendar();
        calendar.set(2015, 2 /* March, 0 = January */, 14, 13, 30, 55);
        referenceDate = calendar.getTime();
    }

    public static final DateFormatTypes[] formats;

    static {
        // Order matters because findMatching takes the first listed pattern that matches. Unless
        // "03/04/2015" already matches the current format, it is read day-first.
        final String[] defaultFormats = {

            // Preferably unambiguous patterns are listed below and they are matched first.

            // Non-accepted formats may cause false date parsing, e.g. March 4 or April 3?

            "yyyy-MM-dd", // 2015-03-14
            "dd-MM-yyyy", // 14-03-2015
            "dd-MM-yy", // 14-03-15
            "dd-MMM-yyyy", // 14-Mar-2015
            "dd-MMM-yy", // 14-Mar-15

            "dd/MM/yyyy", // 14/03/2015
            "d/M/yyyy", // 14/3/2015, 4/3/2015
            "d/M/yy", // 14/3/15, 4/3/15

            "MM/dd/yyyy", // 03/14/2015, 03/04/2015
            "M/d/yyyy", // 3/14/2015, 3/4/2015
            "M/d/yy", // 3/14/15, 3/4/15

            "dd.MM.yyyy", // 14.03.2015
            "d.M.yyyy", // 14.3.2015, 4.3.2015
            "dd.MM.yy", // 14.03.15
            "d.M.yy", // 14.3.15, 4.3.15
            "M.d.yy", // 3.14.15, 3.4.15

            "MMM d, yyyy", // Mar 14, 2015, Mar 4, 2015
            "MMMM d, yyyy" // March 14, 2015, March 4, 2015
        };

        // Append possible custom date format to the list of date formats.
        ArrayList<String> formatList = new ArrayList<String>();
        formatList.addAll(Arrays.asList(defaultFormats));
        // A custom pattern from this system property is appended last and, when present, becomes
        // the default format.
        String customFormat = System.getProperty("custom-date-format");
        if (customFormat != null) {
            formatList.add(customFormat);
        }

        formats = new DateFormatTypes[formatList.size()];
        for (int i = 0; i < formats.length; i++) {
            formats[i] = new DateFormatTypes(formatList.get(i));
        }
        defaultFormat = formats[customFormat != null ? formats.length - 1 : 0];
    }

    public static final DateFormatTypes defaultFormat;

    private final DateFormat formatter;

    private final DateFormat parser;

    private final String sample;

    private final String pattern;

    private final Pattern[] patterns;

    private DateFormatTypes(String pattern)
    {
        this.pattern = pattern;
        this.formatter = new SimpleDateFormatExtented(this);
        // Parsing uses a plain SimpleDateFormat because the formatter's own parse hands off to
        // these parsers. Handing off to formatters instead would loop back.
        this.parser = new SimpleDateFormat(pattern);
        this.sample = formatter.format(referenceDate);

        // Note: Regular expressions in pattern order replace the less-specific for longer formatting
        // syntax.
        final String regex = pattern.replace(".", "\\.") // Replace '.' with '\.'
            .replace(" ", "\\s") // The same
            .replace("yyyy", "\\d{4}") // 4-digit year
            .replace("yy", "\\d{2}") // 2-digit year
            .replace("MMMMM", "[[^0-9]&&[^\\.\\-/\\s]]{3,}") // Narrow month (wildcard)
            .replace("MMMM", "[[^0-9]&&[^\\.\\-/\\s]]{3,}") // Wide month (wildcard)
            .replace("MMM", "[[^0-9]&&[^\\.\\-/\\s]]{3,}") // Abbr. month (wildcard)
            .replace("MM", "\\d{2}") // Numerical month zero-padded
            .replace("M", "\\d{1,2}") // Numerical month
            .replace("dd", "\\d{2}") // Numerical day zero-padded
            .replace("d{", "D{") // Protect the 'd' of already inserted '\d{' sequences
            .replace("d", "\\d{1,2}") // Numerical day
            .replace("D{", "d{"); // Restore the protected '\d{' sequences
        // Replacements run longest token first: yyyy before yy, MMMMM down to M, and dd before d.
        // "d{" is masked so already inserted \d{ sequences are not replaced again. For example,
        // "d.M.yy" becomes \d{1,2}\.\d{1,2}\.\d{2}. Each type accepts the date alone, with H:mm,
        // or with H:mm:ss.
        this.patterns = new Pattern[3];
        this.patterns[0] = Pattern.compile("^" + regex + "$");
        this.patterns[1] = Pattern.compile("^" + regex + "\\s\\d{1,2}:\\d{2}$");
        this.patterns[2] = Pattern.compile("^" + regex + "\\s\\d{1,2}:\\d{2}:\\d{2}$");
    }

    public boolean matches(String dateString)
    {
        for (Pattern pattern : patterns) {
            if (pattern.matcher(dateString).matches()) {
                return true;
            }
        }
        return false;
    }

    public String getPattern()
    {
        return pattern;
    }

    public DateFormat getDateFormat()
    {
        return formatter;
    }

    public String getSample()
    {
        return sample;
    }

    @Override
    public String toString()
    {
        return getSample();
    }

    public static DateFormatTypes findMatching(String dateString, DateFormatTypes currentFormat)
    {
        if (dateString == null) {
            return null;
        }
        // The current format wins even when an earlier listed pattern also matches, as long as it
        // reads the text as a valid date. Null input returns null.
        if (currentFormat.matches(dateString) && currentFormat.parsesStrictly(dateString)) {
            return currentFormat;
        }
        DateFormatTypes fallback = currentFormat.matches(dateString) ? currentFormat : null;
        for (DateFormatTypes format : formats) {
            if (format != currentFormat && format.matches(dateString)) {
                if (format.parsesStrictly(dateString)) {
                    return format;
                }
                if (fallback == null) {
                    fallback = format;
                }
            }
        }
        return fallback;
    }

    private boolean parsesStrictly(String dateString)
    {
        final DateFormat strict = new SimpleDateFormat(pattern);
        strict.setLenient(false);
        return strict.parse(dateString, new ParsePosition(0)) != null;
    }

    private static final class SimpleDateFormatExtented extends SimpleDateFormat
    {
        private static final long serialVersionUID = 1L;

        private final DateFormatTypes dateFormatType;

        private SimpleDateFormatExtented(DateFormatTypes dateFormatType)
        {
            super(dateFormatType.getPattern());
            this.dateFormatType = dateFormatType;
        }

        @Override
        public Date parse(String text, ParsePosition pos)
        {
            // Text that matches no pattern is parsed with this formatter's own pattern.
            DateFormatTypes matchingFormat = DateFormatTypes.findMatching(text, dateFormatType);
            if (matchingFormat != null) {
                DateFormat parser = matchingFormat.parser;
                return parser.parse(text, pos);
            }
            return super.parse(text, pos);
        }
    }

}
