/*
 * Renders Boolean cell values as localized text looked up once from the application resources, and
 * passes any other value to the default renderer unchanged.
 */
package com.renlerex.saf.core.ui;

import com.renlerex.saf.core.Application;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A <tt>TableCellRenderer</tt> to be used with {@link Boolean} objects.
 *
 */
@ExtensionInterface
public class BooleanTableCellRenderer extends DefaultTableCellRenderer
{

    private static final long serialVersionUID = 1L;
    private static final String trueText;
    private static final String falseText;


    static {
        // Loaded when the class initializes, so the application resources must be available before
        // the renderer is first used, and later resource changes are not picked up.
        trueText = Application.getResources().getString("BooleanTableCellRenderer.TRUE");
        falseText = Application.getResources().getString("BooleanTableCellRenderer.FALSE");
    }

    @Override
    public Component getTableCellRendererComponent(
            JTable table, Object color, boolean isSelected, boolean hasFocus, int rowIndex, int vColIndex)
    {

        if (color instanceof Boolean)
            color = ((Boolean) color).booleanValue() ? trueText : falseText;

        // Delegate to DefaultTableCellRenderer to do the default rendering
        return super.getTableCellRendererComponent(table, color, isSelected, hasFocus, rowIndex,
                vColIndex);
    }
}
