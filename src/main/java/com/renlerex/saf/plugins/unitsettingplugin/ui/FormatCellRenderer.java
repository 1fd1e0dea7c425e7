package com.renlerex.saf.plugins.unitsettingplugin.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.text.Format;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer that shows numbers with the format that a subclass gives, right aligned.
 * Other values are shown as they are.
 */
@ExtensionInterface
public abstract class FormatCellRenderer extends DefaultTableCellRenderer
{
    private static final long serialVersionUID = 1L;

    public FormatCellRenderer()
    {
        setHorizontalAlignment(SwingConstants.RIGHT);
    }

    /**
     * @return the format the numbers are shown with
     */
    public abstract Format getFormat();

    @Override
    protected void setValue(Object value)
    {
        if (value instanceof Number)
        {
            setText(getFormat().format(((Number) value).doubleValue()));
        }
        else
        {
            super.setValue(value);
        }
    }
}
