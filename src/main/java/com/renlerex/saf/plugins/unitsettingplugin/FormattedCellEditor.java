package com.renlerex.saf.plugins.unitsettingplugin;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.text.Format;
import java.text.ParseException;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;

/**
 * Table cell editor for numbers shown with a format (a unit format or a number format): the cell
 * value is put into a {@link ValueWithUnitField} and the parsed number is returned. Editing stops
 * only on a text the format can read.
 */
@ExtensionInterface
public class FormattedCellEditor extends DefaultCellEditor
{
    private static final long serialVersionUID = 1L;

    private final ValueWithUnitField field;

    public FormattedCellEditor(Format format)
    {
        super(new ValueWithUnitField(format));
        field = (ValueWithUnitField) getComponent();
        setClickCountToStart(2);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
        int column)
    {
        field.setValue(value);
        return field;
    }

    @Override
    public Object getCellEditorValue()
    {
        return field.getValue();
    }

    @Override
    public boolean stopCellEditing()
    {
        try
        {
            field.commitEdit();
        }
        catch (ParseException e)
        {
            if (!field.getText().trim().isEmpty())
            {
                return false;
            }
            field.setValue(null);
        }
        return super.stopCellEditing();
    }
}
