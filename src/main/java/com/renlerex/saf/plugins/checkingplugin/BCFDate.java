package com.renlerex.saf.plugins.checkingplugin;

import com.renlerex.util.extensions.ExtensionInterface;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * Date texts of BCF files (ISO 8601 with a time zone) and of IFC file headers (ISO 8601, usually
 * without a time zone).
 */
@ExtensionInterface
public final class BCFDate
{
    private BCFDate()
    {
    }

    /**
     * Formats a date as BCF writes it, e.g. "2024-03-01T12:30:00+01:00".
     *
     * @param date the date, may be null
     * @return the text, empty for null
     */
    public static String getDateString(Date date)
    {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(date);
    }

    /**
     * Parses an ISO 8601 date with a time zone ("Z" or an offset such as +01:00 or +0100). A text
     * without a zone is read in the local time zone.
     *
     * @param date the text
     * @return the date
     * @throws ParseException if the text is no ISO 8601 date
     */
    public static Date parseIso8601Date(String date) throws ParseException
    {
        String text = date.trim();
        // An offset without a colon, such as +0100, gets one.
        if (text.matches(".*[+-]\\d{4}$")) {
            text = text.substring(0, text.length() - 2) + ":" + text.substring(text.length() - 2);
        }
        try {
            return Date.from(OffsetDateTime.parse(text).toInstant());
        }
        catch (DateTimeParseException e) {
            try {
                return Date.from(LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant());
            }
            catch (DateTimeParseException e2) {
                throw new ParseException(date, e2.getErrorIndex());
            }
        }
    }

    /**
     * Parses the time stamp of an IFC file header, e.g. "2019-05-02T10:21:33".
     *
     * @param timeStamp the time stamp
     * @return the date, or null if the text is no date
     */
    public static Date parseIfcDate(String timeStamp)
    {
        try {
            return parseIso8601Date(timeStamp);
        }
        catch (ParseException e) {
            return null;
        }
    }
}
