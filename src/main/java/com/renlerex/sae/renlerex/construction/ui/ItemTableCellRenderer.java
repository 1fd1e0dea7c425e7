package com.renlerex.sae.renlerex.construction.ui;

import com.renlerex.sae.redox.Item;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows items in table cells with their display names and the icons of their classes, as
 * {@link ItemTreeCellRenderer} does in trees.
 */
@ExtensionInterface
public class ItemTableCellRenderer extends DefaultTableCellRenderer
{
    private static final long serialVersionUID = 1L;

    private final ItemTreeCellRenderer iconRenderer = new ItemTreeCellRenderer();

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
        boolean hasFocus, int row, int column)
    {
        super.getTableCellRendererComponent(table, value instanceof Item ? ((Item) value).getDisplayName() : value,
            isSelected, hasFocus, row, column);
        setIcon(value != null ? iconRenderer.getObjectIcon(value) : null);
        return this;
    }
}
