package com.renlerex.saf.core.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.text.DateFormat;

import org.jdesktop.swingx.table.DatePickerCellEditor;

/**
 * Table cell editor of dates, with the date format of {@link SafDatePicker}.
 */
@ExtensionInterface
public class SafDatePickerCellEditor extends DatePickerCellEditor
{
    private static final long serialVersionUID = 1L;

    public SafDatePickerCellEditor()
    {
        super(DateFormat.getDateInstance(DateFormat.SHORT));
    }
}
