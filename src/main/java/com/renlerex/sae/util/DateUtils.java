package com.renlerex.sae.util;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date helpers. Dates stored in files are kept as the same wall-clock time in UTC, so that a date
 * entered in one time zone reads the same in another.
 */
@ExtensionInterface
public final class DateUtils
{
    private DateUtils()
    {
    }

    /**
     * The time of the same wall-clock time in UTC as the given local time.
     */
    public static long convertDateToUTCDate(long localMillis)
    {
        return localMillis + TimeZone.getDefault().getOffset(localMillis);
    }

    /**
     * The local time of the same wall-clock time as the given UTC time; the inverse of
     * {@link #convertDateToUTCDate(long)}.
     */
    public static long convertDateFromUTCDate(long utcMillis)
    {
        long local = utcMillis - TimeZone.getDefault().getOffset(utcMillis);
        // Near a daylight saving change the offset of the local time can differ.
        return utcMillis - TimeZone.getDefault().getOffset(local);
    }

    /**
     * As {@link #convertDateToUTCDate(long)}, for a date.
     */
    public static Date convertDateToUTCDate(Date localDate)
    {
        return new Date(convertDateToUTCDate(localDate.getTime()));
    }

    /**
     * As {@link #convertDateFromUTCDate(long)}, for a date.
     */
    public static Date convertDateFromUTCDate(Date utcDate)
    {
        return new Date(convertDateFromUTCDate(utcDate.getTime()));
    }

    /**
     * The start of the local day of the time.
     */
    public static long startOfDayInMillis(long millis)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * The start of the local day of the date.
     */
    public static Date startOfDay(Date date)
    {
        return new Date(startOfDayInMillis(date.getTime()));
    }
}
