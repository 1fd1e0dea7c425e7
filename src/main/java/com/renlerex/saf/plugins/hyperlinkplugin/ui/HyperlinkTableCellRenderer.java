/*
 * Draws hyperlink markers in a tree table as an icon with no text; any other value goes to the
 * parent renderer. A collapsed row checks the marker's subtree against the plugin's current
 * hyperlinks and templates, and shows the gray icon when that check returns true. An expanded row
 * shows the normal icon only when the marker itself has hyperlinks, and no icon is drawn when
 * neither case holds.
 */
package com.renlerex.saf.plugins.hyperlinkplugin.ui;

import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;

import javax.swing.JTable;

import org.jdesktop.swingx.JXTreeTable;

/**
 * Hyperlink Table cell renderer
 */
@ExtensionInterface
public final class HyperlinkTableCellRenderer extends HyperlinkCellRenderer
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Fetched once per renderer instance and queried for every collapsed marker row.
     */
    final HyperlinkPlugin hyperlinkPlugin = HyperlinkPlugin.getInstance();

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int rowIndex, int colIndex)
    {
        boolean hasAnyLinks = false;
        boolean hasOutdatedLinks = false;

        if (value instanceof HyperlinkMarker) {
            HyperlinkMarker hyperlinkMarker = (HyperlinkMarker) value;

            // Marker cells are expected in a JXTreeTable, which is needed to ask whether the row
            // is expanded.
            JXTreeTable xTreeTable = (JXTreeTable)table;
            if (!xTreeTable.isExpanded(rowIndex)) {
                hasOutdatedLinks =
                    hyperlinkMarker.containsHyperlinksRecursive(hyperlinkPlugin.getCurrentHyperlinks(),
                            hyperlinkPlugin.getCurrentHyperlinkTemplates());
            } else {
                hasAnyLinks = hyperlinkMarker.hasHyperlinks();
            }

            if (hasOutdatedLinks) {
                setIcon(HYPERLINK_ICON_GRAY);
            } else if (hasAnyLinks) {
                setIcon(HYPERLINK_ICON);
            } else {
                setIcon(null);
            }
            // The cleared value is passed on, so the cell shows only the icon chosen above.
            value = "";
            return super.getDefaultTableCellRendererComponent(table, value,
                    isSelected, hasFocus, rowIndex, colIndex);
        }
        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
                rowIndex, colIndex);
    }
}
