package com.renlerex.sae.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Arrays;
import java.util.List;

import org.jdesktop.swingx.treetable.DefaultTreeTableModel;
import org.jdesktop.swingx.treetable.TreeTableModel;
import org.jdesktop.swingx.treetable.TreeTableNode;

/**
 * The model of an {@link IObjectTreeTable}: a tree of {@link IObjectTreeTableNode}s with one column
 * by default.
 */
@ExtensionInterface
public class IObjectTreeTableModel extends DefaultTreeTableModel
{
    /** The column class of the tree column, as models return it from getColumnClass. */
    public static final Class<?> TREE_COLUMN_CLASS = TreeTableModel.class;

    public IObjectTreeTableModel()
    {
        super();
    }

    public IObjectTreeTableModel(TreeTableNode root)
    {
        super(root);
    }

    public IObjectTreeTableModel(TreeTableNode root, List<?> columnNames)
    {
        super(root, columnNames);
    }

    public IObjectTreeTableModel(TreeTableNode root, String... columnNames)
    {
        super(root, Arrays.asList(columnNames));
    }

    /**
     * Makes the children of the node again from its objects and tells the table.
     */
    public void refresh(IObjectTreeTableNode node)
    {
        node.refresh();
        modelSupport.fireTreeStructureChanged(new javax.swing.tree.TreePath(getPathToRoot(node)));
    }
}
