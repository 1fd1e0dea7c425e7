package com.renlerex.sae.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

public class DateUtilsTest {

    private final TimeZone saved = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(saved);
    }

    /**
     * A date stored by a rule parameter keeps its wall-clock time in UTC and reads back as the
     * same local date, also on the day daylight saving starts.
     */
    @Test
    public void storedDateReadsBackTheSame() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Helsinki"));
        Calendar local = Calendar.getInstance();
        local.clear();
        local.set(2024, Calendar.MARCH, 31, 12, 0);
        long millis = local.getTimeInMillis();

        long stored = DateUtils.convertDateToUTCDate(millis);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(stored);
        assertEquals(12, utc.get(Calendar.HOUR_OF_DAY));
        assertEquals(millis, DateUtils.convertDateFromUTCDate(stored));

        local.set(Calendar.HOUR_OF_DAY, 0);
        assertEquals(local.getTimeInMillis(), DateUtils.startOfDayInMillis(millis));
    }
}
