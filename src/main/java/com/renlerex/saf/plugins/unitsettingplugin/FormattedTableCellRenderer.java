/*
 * A right-aligned table renderer that shows each cell through one Format chosen at construction;
 * the public constructors accept only a DateFormat, a UnitFormat or a NumberFormat. Double and
 * Date values are formatted directly. Other non-null values are read back from their trimmed text
 * with the format's own parser and then formatted again, so stored text is shown the way this
 * format prints it. Text that cannot be parsed is left as it was.
 */
package com.renlerex.saf.plugins.unitsettingplugin;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Cell renderer for rendering table cell's text with given format.
 * 
 * Note: This cell renderer tries to parse given value to object first. Then formats from that
 * object.
 * 
 */
@ExtensionInterface
public class FormattedTableCellRenderer extends DefaultTableCellRenderer
{

    private static final long serialVersionUID = 1L;

    private Format format = null;

    /**
     * Private, so callers must supply one of the three supported kinds of format.
     */
    private FormattedTableCellRenderer()
    {
        super();
        setHorizontalAlignment(SwingConstants.RIGHT);
    }

    public FormattedTableCellRenderer(DateFormat format)
    {
        this();
        this.format = format;
    }

    public FormattedTableCellRenderer(UnitFormat<?> format)
    {
        this();
        this.format = format;
    }

    public FormattedTableCellRenderer(NumberFormat format)
    {
        this();
        this.format = format;
    }

    public Format getFormat()
    {
        return format;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
        boolean hasFocus, int row, int column)
    {
        if (value instanceof Double) {
            value = format.format(value);
        } else if (value instanceof Date) {
            value = format.format(value);
        } else if (value != null) {
            // Blank strings skip parsing and are shown as they are.
            String string = value.toString().trim();
            if (string.length() > 0) {
                try {
                    if (format instanceof UnitFormat) {
                        // A DateFormat matches neither branch, so string cells in a date column
                        // are shown unchanged.
                        value = format.format(((UnitFormat<?>)format).parse(string));
                    } else if (format instanceof NumberFormat) {
                        // NumberFormat.parse reads a number from the start of the text without
                        // needing to use all of it, so "12abc" is shown as "12"; text with no
                        // leading number throws and is caught below.
                        value = format.format(((NumberFormat)format).parse(string));
                    }
                } catch (Exception e) {
                    // Unparsable values are shown as they are.
                }
            }
        }
        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }

}
