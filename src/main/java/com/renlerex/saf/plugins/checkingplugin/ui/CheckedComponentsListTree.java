/*
 * Shows checked components as a flat tree: the root node wraps each item of the tree's components
 * collection in a leaf node. Items are drawn with the item tree cell renderer, and the root's
 * label comes from getRootNodeName.
 */
package com.renlerex.saf.plugins.checkingplugin.ui;

import com.renlerex.sae.renlerex.construction.ui.ItemTreeCellRenderer;
import com.renlerex.sae.ui.IObjectTreeTableLeafNode;
import com.renlerex.sae.ui.IObjectTreeTableNode;
import com.renlerex.saf.plugins.selectionplugin.ui.HierarchyTree;

import java.util.Collection;

import javax.swing.event.ListSelectionListener;

import org.jdesktop.swingx.treetable.TreeTableModel;

final class CheckedComponentsListTree
    extends HierarchyTree
{
  private static final long serialVersionUID = 1L;

  CheckedComponentsListTree(TreeTableModel model, ListSelectionListener listener)
  {
    super(model, true, listener);

    setCellRenderer(new ItemTreeCellRenderer());
    setRoot(new RootNode());
  }

  private final class RootNode
      extends IObjectTreeTableNode
  {
    private RootNode()
    {
      super("");
    }

    @Override
    protected IObjectTreeTableNode create(Object obj)
    {
      return new IObjectTreeTableLeafNode(obj);
    }

    @Override
    protected Collection<?> getChildren()
    {
      // Hands back the outer tree's components collection itself, so the root lists whatever that
      // field holds.
      return CheckedComponentsListTree.this.components;
    }

    @Override
    public String toString()
    {
      return CheckedComponentsListTree.this.getRootNodeName();
    }
  }
}
