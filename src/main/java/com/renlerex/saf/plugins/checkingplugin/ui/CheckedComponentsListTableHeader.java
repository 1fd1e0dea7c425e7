/*
 * Header for the checked components table. The constructor gives the first columns a fixed set of
 * header renderers and tool tips by position: component, hyperlink, then one column each for
 * critical, moderate and low issue counts. getToolTipText finds the column under the mouse and
 * looks up its tool tip by that position. Column reordering is turned off so that these positions
 * stay tied to the same columns.
 */
package com.renlerex.saf.plugins.checkingplugin.ui;

import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.ui.IconHeaderRenderer;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkPlugin;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableColumnModel;

import org.jdesktop.swingx.JXTableHeader;

/**
 * Header of the checked components list: the component column, the hyperlink column and the
 * counts of critical, moderate and low issues, shown as icons with tool tips.
 */
final class CheckedComponentsListTableHeader extends JXTableHeader
{
    private static final long serialVersionUID = 1L;

    private final String[] toolTips;

    CheckedComponentsListTableHeader(JTable table)
    {
        super(table.getColumnModel());
        setTable(table);
        // Tool tips are looked up by view position, so a moved column would show another column's
        // tip.
        setReorderingAllowed(false);
        CheckingPlugin plugin = CheckingPlugin.getInstance();
        // The order of these texts must match the renderers below, index by index.
        toolTips = new String[] {
            plugin.getString("CheckedComponentsViewPanel.ComponentColumn.TOOLTIP"),
            plugin.getString("ConstraintSetPanel.HyperlinkColumn.TOOLTIP"),
            plugin.getString("ColumnTooltip.CriticalSeverityIssues"),
            plugin.getString("ColumnTooltip.ModerateSeverityIssues"),
            plugin.getString("ColumnTooltip.LowSeverityIssues") };

        TableColumnModel model = getColumnModel();
        // Critical, moderate and low map to the MAJOR, NORMAL and MINOR severity icons; the
        // component column gets a renderer with no icon.
        IconHeaderRenderer[] renderers = { new IconHeaderRenderer(this, null),
            new IconHeaderRenderer(this, HyperlinkPlugin.getInstance().getView().getIcon()),
            new IconHeaderRenderer(this, IssueSeverity.MAJOR.getIcon()),
            new IconHeaderRenderer(this, IssueSeverity.NORMAL.getIcon()),
            new IconHeaderRenderer(this, IssueSeverity.MINOR.getIcon()) };
        // Both lengths bound the loop, so a table with fewer columns receives only the first
        // renderers, and any column past the fifth keeps its default header.
        for (int i = 0; i < renderers.length && i < model.getColumnCount(); i++) {
            // The component column keeps the renderer's default alignment; the icon columns are
            // centred.
            if (i > 0) {
                renderers[i].setHorizontalAlignment(SwingConstants.CENTER);
            }
            model.getColumn(i).setHeaderRenderer(renderers[i]);
        }
    }

    @Override
    public String getToolTipText(MouseEvent event)
    {
        Point p = event.getPoint();
        int column = columnModel.getColumnIndexAtX(p.x);
        // getColumnIndexAtX gives -1 outside every column, and columns past the fifth have no
        // text; both cases give no tool tip.
        return column < 0 || column >= toolTips.length ? null : toolTips[column];
    }
}
