/*
 * Cell editor that shows a date picker for a cell value given either as a Date or as text in the
 * unit settings' date-only format. It returns the chosen date as text in that same format. Any
 * action from the picker ends editing at once.
 */
package com.renlerex.saf.plugins.classificationplugin.ui;

import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;

import org.jdesktop.swingx.JXDatePicker;

/**
 * Editor of classification names that are dates: a date picker whose value is written as text in
 * the date format of the unit settings.
 */
@ExtensionInterface
public class ClassificationDatePickerCellEditor extends AbstractCellEditor implements ClassificationTableCellEditorInterface
{
    private static final long serialVersionUID = 1L;

    private final JXDatePicker picker = new JXDatePicker();

    public ClassificationDatePickerCellEditor()
    {
        // The picker displays dates in the same date-only format that is used to write the value
        // back, so the text round-trips.
        picker.setFormats(UnitSettingPlugin.getInstance().getDateOnlyFormat());
        // Any action from the picker, such as committing a date, stops editing immediately.
        picker.addActionListener(e -> stopCellEditing());
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
        Date date = null;
        if (value instanceof Date) {
            date = (Date) value;
        }
        else if (value != null && !value.toString().trim().isEmpty()) {
            try {
                date = UnitSettingPlugin.getInstance().getDateOnlyFormat().parse(value.toString().trim());
            }
            catch (ParseException e) {
                // Text that does not parse in the date format is shown as no date instead of
                // raising an error.
                date = null;
            }
        }
        picker.setDate(date);
        return picker;
    }

    @Override
    public Object getCellEditorValue()
    {
        Date date = picker.getDate();
        DateFormat format = UnitSettingPlugin.getInstance().getDateOnlyFormat();
        // An empty picker yields "" instead of null, which matches blank text on the way in.
        return date == null ? "" : format.format(date);
    }

    @Override
    public void refreshDefaults()
    {
    }
}
