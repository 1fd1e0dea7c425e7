package com.renlerex.saf.core.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.text.DateFormat;
import java.util.Date;

import org.jdesktop.swingx.JXDatePicker;

/**
 * A date picker that shows dates in the short format of the user's locale.
 */
@ExtensionInterface
public class SafDatePicker extends JXDatePicker
{
    private static final long serialVersionUID = 1L;

    public SafDatePicker()
    {
        this(null);
    }

    public SafDatePicker(Date date)
    {
        super(date);
        setFormats(DateFormat.getDateInstance(DateFormat.SHORT));
    }
}
