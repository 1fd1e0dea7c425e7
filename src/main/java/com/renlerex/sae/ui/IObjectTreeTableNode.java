package com.renlerex.sae.ui;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.ItemFilter;
import com.renlerex.sae.redox.Model;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;

import org.jdesktop.swingx.treetable.AbstractMutableTreeTableNode;
import org.jdesktop.swingx.treetable.DefaultTreeTableModel;
import org.jdesktop.swingx.treetable.MutableTreeTableNode;

/**
 * A node of an {@link IObjectTreeTable} that wraps a user object. Its children are made lazily,
 * the first time they are asked for: {@link #getChildren()} gives the child objects, they are
 * sorted with {@link #sortChildren(Collection)}, and {@link #create(Object)} wraps each in a node.
 * {@link #refresh()} drops the children so that they are made again.
 */
@ExtensionInterface
public class IObjectTreeTableNode extends AbstractMutableTreeTableNode
{
    /** A filter that accepts every child. */
    public static final ItemFilter ACCEPT_ALL_FILTER = ItemFilter.ACCEPT_ALL;

    /** Orders objects (or the user objects of nodes) by their display names, ignoring case. */
    public static final Comparator<Object> DISPLAY_NAME_COMPARATOR = new Comparator<Object>()
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            return String.CASE_INSENSITIVE_ORDER.compare(displayName(o1), displayName(o2));
        }
    };

    /** Orders nodes, or objects, by the display names of their user objects. */
    public static final Comparator<Object> NODE_COMPARATOR = DISPLAY_NAME_COMPARATOR;

    /** Orders classes (or nodes of classes) by their localized names, ignoring case. */
    public static final Comparator<Object> CLASS_NAME_COMPARATOR = new Comparator<Object>()
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            return String.CASE_INSENSITIVE_ORDER.compare(className(o1), className(o2));
        }
    };

    /** Orders entities by their index, for example the constraints of a ruleset. */
    public static final Comparator<Object> INDEX_COMPARATOR = new Comparator<Object>()
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            return Integer.compare(index(o1), index(o2));
        }
    };

    private boolean childrenLoaded = false;

    /** The filter of the child objects; null accepts all. */
    protected ItemFilter filter = null;

    private Comparator comparator = null;

    private static Object unwrap(Object o)
    {
        return (o instanceof IObjectTreeTableNode) ? ((IObjectTreeTableNode) o).getUserObject() : o;
    }

    private static String displayName(Object o)
    {
        Object object = unwrap(o);
        String name;
        if (object instanceof Item)
        {
            name = ((Item) object).getDisplayName();
        }
        else if (object instanceof Model)
        {
            name = ((Model) object).getDisplayName();
        }
        else
        {
            name = String.valueOf(object);
        }
        return (name != null) ? name : "";
    }

    private static String className(Object o)
    {
        Object object = unwrap(o);
        return (object instanceof Class) ? String.valueOf(Ui.getClassDisplayName((Class<?>) object))
            : displayName(object);
    }

    private static int index(Object o)
    {
        Object object = unwrap(o);
        return (object instanceof Entity && ((Entity) object).getIndex() != null)
            ? ((Entity) object).getIndex().getIntValue() : Integer.MAX_VALUE;
    }

    public IObjectTreeTableNode(Object userObject)
    {
        super(userObject);
    }

    /**
     * The objects of the children of this node. None by default.
     */
    protected Collection<?> getChildren()
    {
        return Collections.emptyList();
    }

    /**
     * The objects of the children that the filter accepts; all of them without a filter.
     *
     * @param itemFilter the filter, or null
     */
    protected Collection getChildren(ItemFilter itemFilter)
    {
        Collection<?> all = getChildren();
        if (itemFilter == null || all == null)
        {
            return all;
        }
        List<Object> accepted = new ArrayList<Object>();
        for (Object child : all)
        {
            if (itemFilter.accept(child))
            {
                accepted.add(child);
            }
        }
        return accepted;
    }

    /**
     * Makes the node of a child object.
     */
    protected IObjectTreeTableNode create(Object child)
    {
        return new IObjectTreeTableNode(child);
    }

    /**
     * The order of the children, or null to order them by their text.
     */
    protected Comparator getComparator()
    {
        return comparator;
    }

    /**
     * Sets the order of the children; it applies when they are made next.
     */
    public void setComparator(Comparator comparator)
    {
        this.comparator = comparator;
    }

    /**
     * The number of leaves below this node, or 1 for a leaf.
     *
     * @param load true to make the children of every node below; false to count only the
     *            children that have been made
     */
    public int countLeafs(boolean load)
    {
        if (!load && !childrenLoaded)
        {
            return 0;
        }
        if (getChildCount() == 0)
        {
            return 1;
        }
        int count = 0;
        for (int i = 0; i < getChildCount(); i++)
        {
            count += getChildAt(i).countLeafs(load);
        }
        return count;
    }

    /**
     * Sorts the child objects with {@link #getComparator()}, or by their text when it gives none.
     */
    @SuppressWarnings("unchecked")
    protected Object[] sortChildren(Collection children)
    {
        Object[] items = children.toArray(new Object[children.size()]);
        Comparator comparator = getComparator();
        if (comparator == null)
        {
            comparator = new Comparator<Object>()
            {
                @Override
                public int compare(Object o1, Object o2)
                {
                    return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(o1), String.valueOf(o2));
                }
            };
        }
        Arrays.sort(items, comparator);
        return items;
    }

    private void loadChildren()
    {
        if (!childrenLoaded)
        {
            childrenLoaded = true;
            Collection<?> content = getChildren(filter);
            if (content != null)
            {
                for (Object child : sortChildren(content))
                {
                    IObjectTreeTableNode node = create(child);
                    if (node != null)
                    {
                        node.filter = filter;
                        super.insert(node, super.getChildCount());
                    }
                }
            }
        }
    }

    /**
     * Drops the children, so that they are made again when next asked for.
     */
    public void refresh()
    {
        while (super.getChildCount() > 0)
        {
            super.remove(super.getChildCount() - 1);
        }
        childrenLoaded = false;
    }

    /**
     * Makes the children of this node again, keeping only the child objects the filter accepts,
     * at every level below, and tells the model's listeners that the tree below changed.
     *
     * @param itemFilter the filter of the child objects, or null to accept all
     * @param model the model of the tree
     */
    @SuppressWarnings("unchecked")
    public void applyFilter(ItemFilter itemFilter, DefaultTreeTableModel model)
    {
        filter = itemFilter;
        // The listeners hear of it before the children are dropped as well: a tree then lets go
        // of its selection and layout of them while they are still the model's, whichever of its
        // listeners hears first, and none of them meets a dropped node afterwards.
        fireStructureChanged(model);
        refresh();
        fireStructureChanged(model);
    }

    private void fireStructureChanged(DefaultTreeTableModel model)
    {
        if (model != null)
        {
            TreeModelEvent event = new TreeModelEvent(model, model.getPathToRoot(this));
            for (TreeModelListener listener : model.getTreeModelListeners())
            {
                listener.treeStructureChanged(event);
            }
        }
    }

    /**
     * As {@link #applyFilter(ItemFilter, DefaultTreeTableModel)}, for the models of
     * {@link IObjectTreeTable}s.
     */
    public void applyFilter(ItemFilter itemFilter, IObjectTreeTableModel model)
    {
        applyFilter(itemFilter, (DefaultTreeTableModel) model);
    }

    /**
     * Whether the children have been made.
     */
    public boolean isInitialized()
    {
        return childrenLoaded;
    }

    @Override
    public int getChildCount()
    {
        loadChildren();
        return super.getChildCount();
    }

    @Override
    public IObjectTreeTableNode getChildAt(int childIndex)
    {
        loadChildren();
        return (IObjectTreeTableNode) super.getChildAt(childIndex);
    }

    @Override
    public int getIndex(TreeNode node)
    {
        loadChildren();
        return super.getIndex(node);
    }

    @Override
    public Enumeration<? extends MutableTreeTableNode> children()
    {
        loadChildren();
        return super.children();
    }

    @Override
    public void insert(MutableTreeTableNode child, int index)
    {
        loadChildren();
        super.insert(child, index);
    }

    @Override
    public boolean isLeaf()
    {
        return getChildCount() == 0;
    }

    /**
     * The value of the node in a column: the user object in every column by default.
     */
    @Override
    public Object getValueAt(int column)
    {
        // IObjectTreeTable reads the node of a row from the tree column.
        return column == 0 ? this : getUserObject();
    }

    @Override
    public int getColumnCount()
    {
        return 1;
    }

    /**
     * This node and all its descendants, children after their parent.
     */
    public Enumeration<TreeNode> depthFirstEnumeration()
    {
        List<TreeNode> nodes = new ArrayList<TreeNode>();
        collect(this, nodes);
        return Collections.enumeration(nodes);
    }

    private static void collect(TreeNode node, List<TreeNode> nodes)
    {
        nodes.add(node);
        for (int i = 0; i < node.getChildCount(); i++)
        {
            collect(node.getChildAt(i), nodes);
        }
    }

    @Override
    public String toString()
    {
        return displayName(getUserObject());
    }
}
