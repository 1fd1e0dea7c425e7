package com.renlerex.sae.renlerex.schedule;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Date;
import java.util.EventObject;

/**
 * Tells that the date shown by a {@link ScheduleAnimator} changed.
 */
@ExtensionInterface
public class DateChangedEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    private final Date date;

    public DateChangedEvent(Object source, Date date)
    {
        super(source);
        this.date = date;
    }

    /**
     * @return the date now shown
     */
    public Date getDate()
    {
        return date;
    }
}
