package com.renlerex.sae.ui;

import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.Model;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer that shows entities and models by their display names and entity classes
 * by their localized names.
 */
@ExtensionInterface
public class EntityCellRenderer extends DefaultTableCellRenderer
{
    private static final long serialVersionUID = 1L;

    /**
     * The text shown for a value.
     */
    static Object displayValue(Object value)
    {
        if (value instanceof Item)
        {
            return ((Item) value).getDisplayName();
        }
        if (value instanceof Model)
        {
            return ((Model) value).getDisplayName();
        }
        if (value instanceof Class)
        {
            return Ui.getClassDisplayName((Class<?>) value);
        }
        return value;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
        boolean hasFocus, int row, int column)
    {
        return super.getTableCellRendererComponent(table, displayValue(value), isSelected, hasFocus,
            row, column);
    }
}
