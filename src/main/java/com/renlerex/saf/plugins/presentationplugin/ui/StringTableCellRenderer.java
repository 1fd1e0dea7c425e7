package com.renlerex.saf.plugins.presentationplugin.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders the text columns of the issue list; the whole text shows as the cell's tool tip, since
 * a narrow column cuts it.
 */
@ExtensionInterface
public class StringTableCellRenderer extends DefaultTableCellRenderer
{
    private static final long serialVersionUID = 1L;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
        boolean hasFocus, int row, int column)
    {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        String text = value == null ? "" : value.toString();
        setToolTipText(text.isEmpty() ? null : text);
        return this;
    }
}
