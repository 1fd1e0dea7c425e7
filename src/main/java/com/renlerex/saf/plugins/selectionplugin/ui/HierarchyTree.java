package com.renlerex.saf.plugins.selectionplugin.ui;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Hyperlink;
import com.renlerex.sae.redox.HyperlinkFilter;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.ui.IObjectTreeTable;
import com.renlerex.sae.ui.IObjectTreeTableModel;
import com.renlerex.sae.ui.IObjectTreeTableNode;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;
import org.jdesktop.swingx.treetable.DefaultTreeTableModel;
import org.jdesktop.swingx.treetable.TreeTableModel;

/**
 * A tree of the components of the model or of the selection basket, seen by containment, class,
 * layer or floor. The subclasses build the nodes from {@link #components}; in a selection view
 * ({@link #selection}) only the given components are shown.
 */
@ExtensionInterface
public abstract class HierarchyTree extends IObjectTreeTable
{
    private static final long serialVersionUID = 1L;

    /** The components the tree shows. */
    protected Collection components = new ArrayList();

    /** Whether the tree shows the selection basket rather than the whole model. */
    protected final boolean selection;

    private String rootNodeName = "";

    /**
     * @param selection whether the tree shows the selection basket
     * @param listener told of selection changes, may be null
     */
    protected HierarchyTree(boolean selection, ListSelectionListener listener)
    {
        this(new IObjectTreeTableModel(), selection, listener);
    }

    /**
     * @param model the model of the tree
     * @param selection whether the tree shows the selection basket
     * @param listener told of selection changes, may be null
     */
    protected HierarchyTree(TreeTableModel model, boolean selection, ListSelectionListener listener)
    {
        super();
        setTreeTableModel(model);
        this.selection = selection;
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        if (listener != null) {
            getSelectionModel().addListSelectionListener(listener);
        }
    }

    /**
     * Sets the root node of the tree.
     */
    public void setRoot(IObjectTreeTableNode root)
    {
        ((DefaultTreeTableModel) getTreeTableModel()).setRoot(root);
    }

    /**
     * Shows the given components: the nodes are made again from them.
     */
    public void setComponents(Collection c)
    {
        components = c == null ? new ArrayList() : new ArrayList(c);
        IObjectTreeTableNode root = getRoot();
        if (root != null) {
            root.applyFilter(null, (DefaultTreeTableModel) getTreeTableModel());
        }
    }

    public String getRootNodeName()
    {
        return rootNodeName;
    }

    public void setRootNodeName(String rootNodeName)
    {
        this.rootNodeName = rootNodeName;
        repaint();
    }

    /**
     * @return the items of the selected rows
     */
    public Collection<Item> getSelectedNodeValues()
    {
        Collection<Item> items = new ArrayList<>();
        for (Object object : getSelectedUserObjects(false)) {
            if (object instanceof Item) {
                items.add((Item) object);
            }
        }
        return items;
    }

    /**
     * @return the hyperlink filters of the selected rows: each selected entity links by itself
     */
    Collection<HyperlinkFilter<Item>> getSelectedFilters()
    {
        Collection<HyperlinkFilter<Item>> filters = new HashSet<>();
        for (Object object : getSelectedUserObjects(false)) {
            if (object instanceof Entity) {
                filters.add(HyperlinkFilter.FixedFilter.INSTANCE);
            }
        }
        return filters;
    }

    /**
     * @return the hyperlinks of the entities of the selected rows
     */
    Collection<Hyperlink> getSelectedHyperlinks()
    {
        HashSet<Hyperlink> links = new HashSet<>();
        for (Object object : getSelectedUserObjects(false)) {
            if (object instanceof SEntity) {
                HyperlinkPlugin.getInstance().collectHyperlinks((Entity) object, links);
            }
        }
        return links;
    }

    /**
     * @return the hyperlink filters of the selected rows
     */
    Collection<HyperlinkFilter<Item>> getHyperlinkFilters()
    {
        return getSelectedFilters();
    }

    /**
     * @return the hyperlinks of the selected rows
     */
    Collection<Hyperlink> getHyperlinks()
    {
        return getSelectedHyperlinks();
    }
}
