package com.renlerex.saf.plugins.checkingplugin.ui;

import com.renlerex.icons.Icons;
import com.renlerex.sae.greenox.IssueViewpoint;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a cell as a centred icon: an icon value as itself, a viewpoint with a snapshot as the
 * snapshot icon, anything else as an empty cell.
 */
final class IconCellRenderer extends DefaultTableCellRenderer
{
    private static final long serialVersionUID = 1L;

    private static final Icon SNAPSHOT_ICON =
        Icons.getIcon(CheckingPlugin.getInstance().getString("ConstraintTreeTable.SNAPSHOT.ICON"));

    IconCellRenderer()
    {
        setHorizontalAlignment(SwingConstants.CENTER);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
        boolean hasFocus, int row, int column)
    {
        super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
        Icon icon = null;
        if (value instanceof Icon) {
            icon = (Icon) value;
        }
        else if (value instanceof IssueViewpoint && ((IssueViewpoint) value).hasSnapshot()) {
            icon = SNAPSHOT_ICON;
        }
        setIcon(icon);
        return this;
    }
}
