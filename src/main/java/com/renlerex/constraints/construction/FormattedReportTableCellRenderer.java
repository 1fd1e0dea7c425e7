package com.renlerex.constraints.construction;

import com.renlerex.saf.plugins.unitsettingplugin.FormattedTableCellRenderer;
import com.renlerex.saf.plugins.unitsettingplugin.UnitFormat;

import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer that shows Double values through a formatting delegate and null values as a centered dash.
 */
public class FormattedReportTableCellRenderer extends DefaultTableCellRenderer
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Set only by the format constructors; Double cells are drawn through it.
     */
    private FormattedTableCellRenderer doubleDelegate = null;
    private DefaultTableCellRenderer  nullDelegate = null;

    public FormattedReportTableCellRenderer()
    {
        // Null cells are shown centered, while all other values are right-aligned.
        nullDelegate = new DefaultTableCellRenderer();
        nullDelegate.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
        setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
    }

    /**
     * this() runs first so that the null renderer and the alignment are set up before the format
     * delegate.
     */
    public FormattedReportTableCellRenderer(UnitFormat format)
    {
        this();
        doubleDelegate = new FormattedTableCellRenderer(format);
    }

    public FormattedReportTableCellRenderer(NumberFormat format)
    {
        this();
        doubleDelegate = new FormattedTableCellRenderer(format);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column)
    {
        // Avoid the focus border when the cell of a single column table is selected.
        if (hasFocus && table.getColumnCount() == 1)
            hasFocus = false;

        // A null value is drawn as a dash instead of being left blank.
        if (value == null)
        {
            return nullDelegate.getTableCellRendererComponent(table, "-", isSelected, hasFocus,
                    row, column);
        }
        if (value instanceof Double && doubleDelegate != null)
        {
            return doubleDelegate.getTableCellRendererComponent(table, value, isSelected, hasFocus,
                    row, column);
        }
        // Other values, and Double values without a format delegate, use the plain renderer with right alignment.
        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }

}
