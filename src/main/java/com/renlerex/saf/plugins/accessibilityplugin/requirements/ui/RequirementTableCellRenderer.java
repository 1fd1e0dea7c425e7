package com.renlerex.saf.plugins.accessibilityplugin.requirements.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Arrays;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders a requirement, or an array of requirements, in a table cell as the same list text that
 * {@link RequirementCellEditor} shows, e.g. "[A, B]".
 */
@ExtensionInterface
public final class RequirementTableCellRenderer
    extends DefaultTableCellRenderer
{
    private static final long serialVersionUID = 1L;

    public static final RequirementTableCellRenderer INSTANCE = new RequirementTableCellRenderer();

    private RequirementTableCellRenderer()
    {
    }

    @Override
    protected void setValue(Object value)
    {
        if (value instanceof Object[]) {
            setText(Arrays.asList((Object[])value).toString());
        }
        else {
            setText(value != null ? "[" + value + "]" : "");
        }
    }
}
