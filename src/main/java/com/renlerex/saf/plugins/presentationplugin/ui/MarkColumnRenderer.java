package com.renlerex.saf.plugins.presentationplugin.ui;

import com.renlerex.icons.Icons;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders the mark column of the issue list: the flag icon for a marked issue (and in the
 * column's header), nothing for an unmarked one.
 */
@ExtensionInterface
public class MarkColumnRenderer extends DefaultTableCellRenderer
{
    private static final long serialVersionUID = 1L;

    static final Icon FLAG_ICON =
        Icons.getIcon(PresentationPlugin.getInstance().getString("IssueSorterViewFlag.SMALL_ICON"));

    public MarkColumnRenderer()
    {
        setHorizontalAlignment(SwingConstants.CENTER);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
        boolean hasFocus, int row, int column)
    {
        super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
        setIcon(Boolean.TRUE.equals(value) ? FLAG_ICON : null);
        return this;
    }
}
