/*
 * Supplies the columns and cell values of the ruleset trees, showing three columns, or four when
 * the hyperlink column is enabled. Cell values are read from the user object of each node: only
 * rules give a version and a help URL, while the tree and hyperlink cells hold the node itself. No
 * cell can be edited, and clear empties the tree down to its root.
 */
package com.renlerex.csm.plugins.csethandlingplugin.ui;

import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.redox.Hyperlink;
import com.renlerex.sae.ui.IObjectTreeTableModel;
import com.renlerex.sae.ui.IObjectTreeTableNode;
import com.renlerex.util.extensions.ExtensionInterface;

import java.net.URL;
import java.util.ResourceBundle;

import org.jdesktop.swingx.treetable.MutableTreeTableNode;

/**
 * The model of the ruleset trees: the tree column holds the node, then the version of a rule, its
 * help URL and, in trees with hyperlinks, the node again for the hyperlink icon.
 */
@ExtensionInterface
public class CSETTreeModel extends IObjectTreeTableModel
{
    /**
     * These indices are shared by getColumnName, getColumnClass and getValueAt; the hyperlink
     * column is last, so a count of 3 drops only that column.
     */
    public static final int TREE_COLUMN = 0;
    public static final int VERSION_COLUMN = 1;
    public static final int HELP_COLUMN = 2;
    public static final int HYPERLINK_COLUMN = 3;

    private static final String RESOURCES = "com.renlerex.csm.plugins.csethandlingplugin.res.CSETHandling";

    private final boolean hyperlinkColumn;

    /**
     * @param root the root node
     * @param hyperlinkColumn whether the hyperlink column is shown
     */
    public CSETTreeModel(IObjectTreeTableNode root, boolean hyperlinkColumn)
    {
        super(root);
        this.hyperlinkColumn = hyperlinkColumn;
    }

    @Override
    public int getColumnCount()
    {
        return hyperlinkColumn ? 4 : 3;
    }

    @Override
    public String getColumnName(int column)
    {
        // The bundle is looked up on every call; ResourceBundle caches loaded bundles, so repeated
        // lookups do not reload it.
        ResourceBundle resources = ResourceBundle.getBundle(RESOURCES);
        switch (column)
        {
            case TREE_COLUMN:
                return resources.getString("CSETTreeModel.NameColumn");
            case VERSION_COLUMN:
                return resources.getString("CSETTreeModel.VersionColumn");
            case HELP_COLUMN:
                return resources.getString("CSETTreeModel.HelpColumn");
            // The hyperlink column, and any index past it, gets an empty header.
            default:
                return "";
        }
    }

    @Override
    public Class<?> getColumnClass(int column)
    {
        switch (column)
        {
            case HELP_COLUMN:
                return URL.class;
            case HYPERLINK_COLUMN:
                return Hyperlink.class;
            case VERSION_COLUMN:
                return String.class;
            default:
                return super.getColumnClass(column);
        }
    }

    @Override
    public Object getValueAt(Object node, int column)
    {
        // A node that is not an IObjectTreeTableNode yields a null object, so its version and help
        // cells stay empty.
        Object object = node instanceof IObjectTreeTableNode ? ((IObjectTreeTableNode) node).getUserObject() : null;
        switch (column)
        {
            case TREE_COLUMN:
            case HYPERLINK_COLUMN:
                // The tree and hyperlink columns return the node itself, so their renderers can
                // draw from it.
                return node;
            case VERSION_COLUMN:
                // Only nodes holding a Constraint have a version or help URL; every other node,
                // such as a ruleset node, shows empty cells.
                return object instanceof Constraint ? ((Constraint) object).getVersion() : null;
            case HELP_COLUMN:
                return object instanceof Constraint ? ((Constraint) object).getHelpUrl() : null;
            default:
                return null;
        }
    }

    @Override
    public boolean isCellEditable(Object node, int column)
    {
        return false;
    }

    /**
     * Removes all nodes below the root.
     */
    public void clear()
    {
        IObjectTreeTableNode root = (IObjectTreeTableNode) getRoot();
        // Always removing child 0 avoids index shifts during the loop; removeNodeFromParent
        // reports each removal to the model's listeners.
        while (root.getChildCount() > 0)
        {
            removeNodeFromParent((MutableTreeTableNode) root.getChildAt(0));
        }
    }
}
