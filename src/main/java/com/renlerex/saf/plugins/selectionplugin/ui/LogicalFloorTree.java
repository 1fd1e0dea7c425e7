/*
 * Shows components grouped by logical floor: under the root, the leading floors from the locations
 * plugin; under each floor, the classes of its related products; and under each class, those
 * products as leaves. All three levels use the FederatedFloors user-defined relation. Setting
 * components first runs a background worker that queries that relation for every product under a
 * progress monitor, and only then rebuilds the tree on the event thread. Hyperlinks come from
 * selected entity rows, and the filter set is always the single fixed filter.
 */
package com.renlerex.saf.plugins.selectionplugin.ui;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Hyperlink;
import com.renlerex.sae.redox.HyperlinkFilter;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.ui.ItemTreeCellRenderer;
import com.renlerex.sae.ui.IObjectTreeTableLeafNode;
import com.renlerex.sae.ui.IObjectTreeTableNode;
import com.renlerex.sae.ui.SwingWorker;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkPlugin;
import com.renlerex.saf.plugins.locationsplugin.LocationsPlugin;
import com.renlerex.saf.plugins.locationsplugin.logicalfloorsearcher.LeadingFloor;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.saf.plugins.userdefinedrelationsplugin.UserDefinedRelations;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import javax.swing.JTree;
import javax.swing.ProgressMonitor;
import javax.swing.event.ListSelectionListener;

@ExtensionInterface
public class LogicalFloorTree extends HierarchyTree
{
    private static final long serialVersionUID = 1L;
    /**
     * Non-null while a background pass runs, which keeps a second one from starting.
     */
    private SwingWorker worker;
    /**
     * Components the nodes filter by; null admits everything.
     */
    private Collection components;

    /**
     * Only class rows are relabelled, with their localized class name; floor and product rows are
     * drawn from the node as it is.
     */
    private ItemTreeCellRenderer renderer = new ItemTreeCellRenderer()
    {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getTreeCellRendererComponent(
            final JTree tree,
            Object value,
            final boolean sel,
            final boolean expanded,
            final boolean leaf,
            final int row,
            final boolean hasFocus)
        {
            if (value instanceof FloorClassNode) {
                value = SEntity.getLocalizedClassName(
                    (Class)((FloorClassNode)value).getUserObject());
            }

            return super.getTreeCellRendererComponent(
                tree, value, sel, expanded, leaf, row, hasFocus);
        }
    };

    protected LogicalFloorTree(final boolean radioButtons, final ListSelectionListener listener)
    {
        super(radioButtons, listener);
        this.setRoot(new FloorRootNode());
        this.setObjectTreeCellRenderer(renderer);
    }

    /**
     * Only rows holding an Entity contribute; class rows hold a Class and the root a string, so
     * they add nothing. The set merges links shared by several selected entities.
     */
    @Override
    Collection<Hyperlink> getHyperlinks()
    {
        final Set hyperlinks = new HashSet();
        final int[] selectedRows = getSelectedRows();
        final HyperlinkPlugin plugin = HyperlinkPlugin.getInstance();
        for (int i = 0; i < selectedRows.length; i++) {
            final IObjectTreeTableNode node = (IObjectTreeTableNode)getValueAt(selectedRows[i], 0);
            final Object userObject = node.getUserObject();
            if (userObject instanceof Entity) {
                plugin.collectHyperlinks((Entity)userObject, hyperlinks);
            }
        }
        return hyperlinks;
    }

    /**
     * Does not depend on the selection: it always returns a new set holding only the fixed filter.
     */
    @Override
    Collection<HyperlinkFilter<Item>> getHyperlinkFilters()
    {
        final HashSet filters = new HashSet();
        filters.add(HyperlinkFilter.FixedFilter.INSTANCE);
        return filters;
    }

    @Override
    public void setComponents(final Collection components)
    {
        // Does not forward directly; the base class receives the components once the background
        // pass has finished.
        setComponentsInBackground(components);
    }

    private void setComponentsInBackground(final Collection v)
    {
        // Stored at once, so nodes built while a pass runs already filter by the newest
        // collection.
        components = v;
        // While a pass runs, a later call only replaces the field and no second worker starts.
        if (worker != null) {
            return;
        }
        if (worker == null) {
            // This snapshot is what finished passes to super.setComponents, whatever the field
            // holds by then.
            final Collection items = components;
            worker = new SwingWorker("SwitchingAmongHierarchies") {

                @Override
                public Object construct()
                {
                    ProgressMonitor pm = null;
                    try {
                        int progress = 0;
                        final String message = SelectionPlugin.getInstance().getString(
                            "SwitchingAmongHierarchies.SwitchingBetweenHierarchies");
                        // One progress step per about 1% of the items, at least 1. Example: 2500
                        // products give stepValue 25, so the monitor is updated at products 0, 25,
                        // ..., 2475 with values 0 to 99. With fewer than 200 items stepValue is 1.
                        final int stepValue = Math.max(1, items.size() / 100);
                        pm = new ProgressMonitor(
                            Application.getApplication().getFrame(), message, "", 0, 100);

                        int step = 0;
                        for (final Iterator iter = items.iterator(); iter.hasNext();) {
                            final Object next = iter.next();
                            if (next instanceof SProduct) {
                                final SProduct product = (SProduct)next;
                                // The results are discarded. The relation is queried here, off the
                                // event thread, before the rebuild queries it again; storeys are
                                // queried in both directions.
                                product.getRelated(UserDefinedRelations.FederatedFloors, false);
                                if (product instanceof SBuildingStorey) {
                                    product.getRelated(UserDefinedRelations.FederatedFloors, true);
                                }
                                // step counts only products, whereas stepValue was derived from
                                // all items, non-products included.
                                if (step++ % stepValue == 0) {
                                    pm.setProgress(progress++);
                                }
                            }
                        }
                    }
                    catch (final Exception e) {
                        // A failure is printed and ends the pass; the finally block closes the
                        // monitor either way.
                        e.printStackTrace();
                    }
                    finally {
                        if (pm != null) {
                            pm.close();
                        }
                    }

                    return null;
                }

                @Override
                public void finished()
                {
                    // The tree is rebuilt on the event thread, where it is painted. The worker is
                    // cleared there too, after a failure as well, so a call made until then only
                    // replaces the field and the rebuild reads it.
                    worker = null;
                    LogicalFloorTree.super.setComponents(items);
                }
            };
            worker.start();
        }
    }

    /**
     * Root listing the leading floors as storeys; create casts each child to SBuildingStorey.
     */
    private class FloorRootNode extends IObjectTreeTableNode
    {

        public FloorRootNode()
        {
            super("");
        }

        @Override
        protected IObjectTreeTableNode create(final Object child)
        {
            return new FloorStoreyNode((SBuildingStorey)child);
        }

        @Override
        protected Collection getChildren()
        {
            // Starts from all leading floors. When components is non-null, keeps only floors
            // related to at least one component product, so an empty one (an empty selection)
            // keeps none. A null components keeps them all, in leading-floor order.
            final List logicalFloors = LocationsPlugin.getInstance().getLogicalFloorSearcher().getLeadingFloors();
            final ArrayList floors = new ArrayList(logicalFloors.size());
            for (final Iterator iter = logicalFloors.iterator(); iter.hasNext();) {
                final LeadingFloor logicalFloor = (LeadingFloor)iter.next();
                // Each leading floor contributes only its floor object as a child.
                floors.add(logicalFloor.getFloor());
            }
            if (components != null) {
                final Set componentsFloors = new HashSet();
                for (final Iterator iter = components.iterator(); iter.hasNext();) {
                    final Object next = iter.next();
                    if (next instanceof SProduct) {
                        final SProduct product = (SProduct)next;
                        product.getRelated(UserDefinedRelations.FederatedFloors, false,
                            SBuildingStorey.class, 1, componentsFloors);
                    }
                }
                // Filters in place, so the surviving floors keep the searcher's order.
                floors.retainAll(componentsFloors);
            }
            return floors;
        }

        @Override
        protected Comparator getComparator()
        {
            return new Comparator()
            {
                @Override
                public int compare(final Object o1, final Object o2)
                {
                    return compareStoreys((SBuildingStorey)o1, (SBuildingStorey)o2);
                }

                public int compareStoreys(final SBuildingStorey arg, final SBuildingStorey arg1)
                {
                    return 0;
                }
            };
        }
    }

    /**
     * One floor row; its children are product classes.
     */
    private class FloorStoreyNode extends IObjectTreeTableNode
    {

        public FloorStoreyNode(final SBuildingStorey arg)
        {
            super(arg);
        }

        @Override
        protected IObjectTreeTableNode create(final Object child)
        {
            // The class row keeps the storey so that it can query the storey's related products of
            // that class.
            return new FloorClassNode((Class)child, (SEntity)getUserObject());
        }

        /**
         * Distinct classes of products related to this storey. A null components admits every
         * product, an empty one none, as at the root.
         */
        @Override
        protected Collection getChildren()
        {
            final SortedSet related = ((SBuildingStorey)getUserObject()).getRelated(
                    UserDefinedRelations.FederatedFloors, true, SProduct.class);
            final Set floorClasses = new HashSet();
            for (final Iterator iter = related.iterator(); iter.hasNext();) {
                final SProduct product = (SProduct)iter.next();
                if (components == null || components.contains(product)) {
                    floorClasses.add(product.getClass());
                }
            }
            return floorClasses;
        }
    }

    /**
     * Class row under a floor; its leaves are the storey's related products of this class.
     */
    private class FloorClassNode extends IObjectTreeTableNode
    {
        private final SEntity entity;

        public FloorClassNode(final Class<? extends SEntity> arg, final SEntity data)
        {
            super(arg);
            this.entity = data;
        }

        @Override
        protected IObjectTreeTableNode create(final Object child)
        {
            // Products become plain leaf nodes.
            return new IObjectTreeTableLeafNode(child);
        }

        @Override
        protected Collection getChildren()
        {
            // Unlike the root and storey rows, an empty components keeps every related product
            // here, as null does; otherwise only products among the components remain.
            final SortedSet related = this.entity.getRelated(
                UserDefinedRelations.FederatedFloors, true, (Class)getUserObject());
            if (components != null && ! components.isEmpty()) {
                related.retainAll(components);
            }
            return related;
        }
    }

}
