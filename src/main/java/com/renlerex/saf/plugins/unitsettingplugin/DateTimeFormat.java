/*
 * Formats a date through the plug-in's date-only format and, only when the date has a nonzero
 * hour, minute or second, appends a space and the time-only format, so midnight values print as
 * plain dates. Parsing reads through the date-only format. Both formats are looked up on every
 * call, so changes to the plug-in's settings apply at once.
 */
package com.renlerex.saf.plugins.unitsettingplugin;

import com.renlerex.util.extensions.ExtensionInterface;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;

/**
 * Date and time formatter, which uses currently selected date and time format.
 */
@ExtensionInterface
public class DateTimeFormat extends DateFormat
{

    private static final long serialVersionUID = 900309868705095047L;
    /**
     * One calendar is shared by hasTime and by every instance through setCalendar; hasTime is
     * synchronized because it changes this calendar.
     */
    private static final Calendar calendar = Calendar.getInstance();

    static synchronized boolean hasTime(Date date)
    {
        calendar.setTime(date);
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int min = calendar.get(Calendar.MINUTE);
        final int sec = calendar.get(Calendar.SECOND);
        // Milliseconds are not checked, so 00:00:00.500 counts as having no time.
        return hour != 0 || min != 0 || sec != 0;
    }

    /**
     * Creates new DateTimeFormat.
     */
    public DateTimeFormat()
    {
        setCalendar(calendar);
    }

    @Override
    public StringBuffer format(Date date, StringBuffer result, FieldPosition fptemp)
    {
        final UnitSettingPlugin plugin = UnitSettingPlugin.getInstance();
        plugin.getDateOnlyFormat().format(date, result, fptemp);
        if (hasTime(date)) {
            result.append(' ');
            plugin.getTimeOnlyFormat().format(date, result, fptemp);
        }
        return result;
    }

    @Override
    public Date parse(String source, ParsePosition pos)
    {
        // Passes parsing to the date-only format; the cast assumes that format returns a Date.
        return (Date)UnitSettingPlugin.getInstance().getDateOnlyFormat().parseObject(source, pos);
    }

}
