/*
 * Renders a tree-table cell as an icon only, with the text always empty, marking rows whose items
 * carry hyperlinks. The icon depends on the node's user object. A hyperlinked item gets the
 * hyperlink icon, shown full when it is an enabled constraint and disabled otherwise. A collapsed
 * row without that icon gets the gray icon when any item beneath it is hyperlinked. No icon is
 * drawn while the plugin has no current hyperlinks or templates.
 */
package com.renlerex.saf.plugins.hyperlinkplugin.ui;

import com.renlerex.icons.Icons;
import com.renlerex.sae.greenox.ConstraintControlInterface;
import com.renlerex.sae.redox.Hyperlink;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.ui.IObjectTreeTableNode;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.tree.TreeNode;

import org.jdesktop.swingx.JXTreeTable;

@ExtensionInterface
public class HyperlinkCellRenderer
    extends DefaultTableCellRenderer
{
    private static final long serialVersionUID = 1L;
    /**
     * Both icons are loaded once, when the class initializes, from resource names read from the
     * plugin.
     */
    protected static final Icon HYPERLINK_ICON;

    static {
        String hyperlinkIconResource =
            HyperlinkPlugin.getInstance().getString("HyperlinkPlugin.SMALL_ICON");
        HYPERLINK_ICON = Icons.getIcon(hyperlinkIconResource);
    }

    protected static final Icon HYPERLINK_ICON_GRAY =
        Icons.getIcon(HyperlinkPlugin.getInstance().getString("HyperlinkPlugin.GRAYSCALE_ICON"));
    final HyperlinkPlugin hyperlinkPlugin;

    public HyperlinkCellRenderer()
    {
        super();
        hyperlinkPlugin = HyperlinkPlugin.getInstance();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
        boolean hasFocus, int row, int column)
    {
        Icon icon = null;
        if (value instanceof IObjectTreeTableNode) {
            IObjectTreeTableNode templateNode = (IObjectTreeTableNode) value;
            Object obj = templateNode.getUserObject();
            boolean enabled = isConstraintEnabled(obj);
            // Nothing is marked while the plugin reports no current hyperlinks or templates, so
            // the cell stays without an icon.
            if (!hyperlinkPlugin.getCurrentHyperlinksAndHyperlinkTemplates().isEmpty()) {
                // If item is hyperlinked, draw corresponding icon
                Set<Hyperlink> hyperlinks = new HashSet<>();
                Object userObject = templateNode.getUserObject();
                if (userObject instanceof Item) {
                    Item item = (Item) userObject;
                    hyperlinkPlugin.collectHyperlinks(item, hyperlinks);
                    if (!hyperlinks.isEmpty()) {
                        // Only an object whose enabled state is 1 gets the full icon; any other
                        // object, including one that is not a constraint at all, gets the disabled
                        // variant.
                        icon = enabled ? HYPERLINK_ICON : Icons.getDisabledIcon(HYPERLINK_ICON);
                    }
                }
                // Expanded rows show their children directly, so only collapsed ones are searched;
                // the cast requires the table to be a JXTreeTable.
                if (icon == null && !((JXTreeTable) table).isExpanded(row)) {
                    // Special icon drawing, because tree node hides some of the items in node,
                    // so we indicate hyperlinks

                    Enumeration<?> enumeration = templateNode.depthFirstEnumeration();

                    // The shared hyperlinks set is still empty from the check above, so the first
                    // hyperlinked item found in the subtree ends the walk with the gray icon.
                    while (enumeration.hasMoreElements()) {
                        TreeNode node = (TreeNode) enumeration.nextElement();

                        if (node instanceof IObjectTreeTableNode) {
                            Object nodeUserObject = ((IObjectTreeTableNode) node).getUserObject();
                            if (nodeUserObject instanceof Item) {
                                hyperlinkPlugin.collectHyperlinks((Item) nodeUserObject, hyperlinks);
                                if (hyperlinks.size() > 0) {
                                    icon = HYPERLINK_ICON_GRAY;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        setIcon(icon);
        // The value is replaced by an empty string so only the icon shows.
        return super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
    }

    /**
     * True only for a constraint control whose enabled state equals 1.
     */
    private boolean isConstraintEnabled(Object obj)
    {
        boolean enabled = false;
        if (obj instanceof ConstraintControlInterface) {
            enabled = ((ConstraintControlInterface) obj).getEnabledState() == 1;
        }
        return enabled;
    }

    /**
     * Renders the value as ordinary cell text through the plain table renderer, without the icon
     * choice made above.
     */
    protected Component getDefaultTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column)
    {
        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }
}
