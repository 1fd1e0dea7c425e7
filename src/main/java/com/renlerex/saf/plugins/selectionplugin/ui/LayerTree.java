/*
 * Shows a set of components as a three-level tree: layers under the root, entity classes under
 * each layer, and the entities themselves under each class. An entity's layers come from the
 * Groups relation of its geometry, or of the first decomposed member that has geometry. Entities
 * with no layer fall under the NO_LAYER sentinel, which sorts last and is drawn with a localized
 * label. Each node computes its children on demand from the shared components collection, locking
 * it while scanning. The overriding query methods turn the selected rows into entities, hyperlink
 * filters and hyperlinks.
 */
package com.renlerex.saf.plugins.selectionplugin.ui;

import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.Layer;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.redox.Hyperlink;
import com.renlerex.sae.redox.HyperlinkFilter;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.ui.ItemTreeCellRenderer;
import com.renlerex.sae.ui.IObjectTreeTableNode;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.hyperlinkplugin.ClassAndIdentityFilter;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkPlugin;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.swingx.treetable.MutableTreeTableNode;

@ExtensionInterface
public class LayerTree extends HierarchyTree
{
    private static final long serialVersionUID = 1L;
    /**
     * Label for the NO_LAYER row, read from the plugin resources in the constructor; the renderer
     * reads it only while painting, after construction.
     */
    private final String NO_LAYER_STRING;
    /**
     * Sentinel for entities without a layer: a fresh Layer per tree, always compared by identity,
     * so no real layer can match it.
     */
    private final Layer NO_LAYER = new Layer();

    /**
     * Replaces the node with the text to draw before delegating. Layer rows become the layer's
     * display name, or NO_LAYER_STRING for the sentinel, and class rows become the localized class
     * name; entity rows pass through unchanged.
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
            if (value instanceof LayerTree.LayerNode) {
                final Layer layer = (Layer)(((LayerNode)value).getUserObject());
                String name = NO_LAYER_STRING;
                if (layer != NO_LAYER) {
                    name = layer.getDisplayName();
                }
                value = name;
            }
            else if (value instanceof LayerTree.LayerClassNode) {
                value = SEntity.getLocalizedClassName(
                    (Class)((LayerTree.LayerClassNode)value).getUserObject());
            }
            return super.getTreeCellRendererComponent(
                tree, value, sel, expanded, leaf, row, hasFocus);
        }
    };

    /**
     * Orders the root's children: NO_LAYER goes after every real layer, and real layers are
     * ordered by display name.
     */
    private Comparator layerComparator = new Comparator()
    {
        @Override
        public int compare(final Object o1, final Object o2)
        {
            if (o1 == NO_LAYER) {
                return 1;
            }
            if (o2 == NO_LAYER) {
                return -1;
            }
            return IObjectTreeTableNode.DISPLAY_NAME_COMPARATOR.compare(o1, o2);
        }
    };

    /**
     * Collects what a layer groups, seen through the parent item of each grouped geometry. A
     * parent that decomposes into entities contributes those entities, otherwise it contributes
     * itself, and geometry without a parent is skipped. With classify set only their classes are
     * kept, each once. Example: a layer grouping the geometry of an undecomposed wall and of an
     * assembly decomposed into two beams yields {wall, beam1, beam2}, or {wall class, beam class}
     * when classified.
     */
    private static Set getLayerMembers(final Layer layer, final boolean classify)
    {
        final Set groupSet = layer.getRelated(Groups.class, true, GEntity.class);
        final HashSet elements = new HashSet(101);
        // Reused buffer that getRelated fills for each parent. It is cleared after use so one
        // parent's decomposition does not carry into the next, and it stays empty on the other
        // branches.
        HashSet decomposedSetBuffer = new HashSet(31);
        for (final Iterator iter1 = groupSet.iterator(); iter1.hasNext();) {
            final GEntity groupMember = (GEntity)iter1.next();
            final Item parent = groupMember.getParent();
            if (parent != null) {
                parent.getRelated(SDecomposes.class, false, SEntity.class, 1,
                    decomposedSetBuffer);
                if (!decomposedSetBuffer.isEmpty()) {
                    if (classify) {
                        for (final Iterator iter2 = decomposedSetBuffer.iterator();
                             iter2.hasNext();) {
                            final Object decomposedItem = iter2.next();
                            elements.add(decomposedItem.getClass());
                        }
                    }
                    else {
                        elements.addAll(decomposedSetBuffer);
                    }
                    decomposedSetBuffer.clear();
                }
                else if (classify) {
                    elements.add(parent.getClass());
                }
                else {
                    elements.add(parent);
                }
            }
        }
        return elements;
    }

    /**
     * Finds an entity's layers. Without geometry of its own, the geometry of the first decomposed
     * member that has one is used instead; if none is found, the result is the empty set, which
     * callers treat as having no layer.
     */
    private static Set getEntityLayers(final SEntity node)
    {
        GEntity geometry = node.getGeometry();
        if (geometry == null) {
            final Iterator iter = node.getRelated(SDecomposes.class).iterator();
            while (iter.hasNext()) {
                final SEntity member = (SEntity)iter.next();
                geometry = member.getGeometry();
                if (geometry != null) {
                    break;
                }
            }
        }
        if (geometry != null) {
            return geometry.getRelated(Groups.class, false, Layer.class);
        }
        return Collections.EMPTY_SET;
    }

    /**
     * radioButtons chooses the root label: the no-selection text when set, the no-layers text
     * otherwise.
     */
    public LayerTree(final boolean radioButtons, final ListSelectionListener cl)
    {
        super(radioButtons, cl);
        final ResourceBundle res = SelectionPlugin.getInstance().getResources();
        final String noSelection = res.getString("ClassTree.NoSelection");
        final String noLayers = res.getString("LayerTree.NoLayers");
        NO_LAYER_STRING = res.getString("LayerTree.NoLayer");
        this.setRootNodeName(
            radioButtons ? noSelection : noLayers);
        this.setRoot(new LayerRootNode());
        this.setObjectTreeCellRenderer(renderer);
    }

    /**
     * Maps selected rows to entities: an entity row adds its entity, a class row adds every child
     * entity, and layer and root rows add nothing. The list is not deduplicated, so selecting a
     * class row together with one of its entities lists that entity twice.
     */
    @Override
    public Collection<Item> getSelectedNodeValues()
    {
        final int[] selectedRows = getSelectedRows();
        final ArrayList result = new ArrayList(selectedRows.length);
        for (int i = 0; i < selectedRows.length; i++) {
            final IObjectTreeTableNode node = (IObjectTreeTableNode)getValueAt(selectedRows[i], 0);
            final Object userObject = node.getUserObject();
            if (userObject instanceof Entity) {
                result.add((Entity)userObject);
            }
            else if (node instanceof LayerClassNode) {
                final Enumeration enumeration = node.children();
                while (enumeration.hasMoreElements()) {
                    final MutableTreeTableNode child = (MutableTreeTableNode)enumeration.nextElement();
                    result.add((Entity)child.getUserObject());
                }
            }
        }
        return result;
    }

    /**
     * Builds one filter set for the selection. Any number of entity rows add the single fixed
     * filter once, and each class row adds a type filter for its class. Layer rows add nothing,
     * and an empty selection gives an empty set.
     */
    @Override
    Collection<HyperlinkFilter<Item>> getHyperlinkFilters()
    {
        final HashSet filters = new HashSet();
        final int[] selectedRows = getSelectedRows();
        for (int i = 0; i < selectedRows.length; i++) {
            final IObjectTreeTableNode node = (IObjectTreeTableNode)getValueAt(selectedRows[i], 0);
            if (node.getUserObject() instanceof Entity) {
                filters.add(HyperlinkFilter.FixedFilter.INSTANCE);
            }
            else if (node instanceof LayerClassNode) {
                final Object selectedItem = node.getUserObject();
                if (selectedItem != null) {
                    final Class itemsClass = (Class)((LayerClassNode)node).getUserObject();
                    filters.add(new ClassAndIdentityFilter(itemsClass,
                        IdentificationType.TYPE, selectedItem));
                }
            }
        }
        return filters;
    }

    /**
     * Collects hyperlinks for the selection into one set. Entity rows contribute only when the
     * entity is an SEntity. A class row first gathers the hyperlinks of all its child entities
     * into a set of its own, then keeps only those for which hasFilter finds the type filter of
     * that class.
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
                final Entity entity = (Entity)userObject;
                if (entity instanceof SEntity) {
                    plugin.collectHyperlinks(entity, hyperlinks);
                }
            }
            else if (node instanceof LayerClassNode) {
                // A separate set, so the pruning below touches only this class's links and not
                // those already gathered from other rows.
                final Set thisHyperlinks = new HashSet();
                final Enumeration enumeration = node.children();
                while (enumeration.hasMoreElements()) {
                    final MutableTreeTableNode child = (MutableTreeTableNode)enumeration.nextElement();
                    if (child.getUserObject() instanceof Entity) {
                        plugin.collectHyperlinks((Item)child.getUserObject(), thisHyperlinks);
                    }
                }

                final Object classInstance = node.getUserObject();
                final Class itemsClass = (Class)((LayerClassNode)node).getUserObject();

                // Keep only the hyperlinks that have the class and identity filter of the selected class.
                final HyperlinkFilter identityClassFilter = new ClassAndIdentityFilter(itemsClass,
                    IdentificationType.TYPE, classInstance);
                for (final Iterator iterator = thisHyperlinks.iterator(); iterator.hasNext();) {
                    final Hyperlink hyperlink = (Hyperlink)iterator.next();
                    if (!hyperlink.hasFilter(identityClassFilter)) {
                        iterator.remove();
                    }
                }
                hyperlinks.addAll(thisHyperlinks);
            }
        }
        return hyperlinks;
    }

    /**
     * Root whose children are the distinct layers of the component entities, plus NO_LAYER when
     * any entity has no layer; non-entity components are ignored.
     */
    private class LayerRootNode extends IObjectTreeTableNode
    {

        public LayerRootNode()
        {
            super("");
        }

        @Override
        protected IObjectTreeTableNode create(final Object child)
        {
            return new LayerNode((Layer)child);
        }

        @Override
        protected Collection getChildren()
        {
            final HashSet layers;
            // Holds the components lock while iterating, so others holding the same lock cannot
            // change the collection mid-scan.
            synchronized (components) {
                layers = new HashSet(51);
                for (final Iterator iter = components.iterator(); iter.hasNext();) {
                    final Object next = iter.next();
                    if (next instanceof SEntity) {
                        final Set entityLayers = getEntityLayers((SEntity)next);
                        if (entityLayers.isEmpty()) {
                            layers.add(NO_LAYER);
                        }
                        else
                        {
                            layers.addAll(entityLayers);
                        }
                    }
                }
            }
            return layers;
        }

        @Override
        protected Comparator getComparator()
        {
            return layerComparator;
        }

        @Override
        public String toString()
        {
            return getRootNodeName();
        }

    }

    private class LayerNode extends IObjectTreeTableNode
    {

        public LayerNode(final Layer layer)
        {
            super(layer);
        }

        @Override
        public boolean isLeaf()
        {
            return false;
        }

        @Override
        protected Comparator getComparator()
        {
            return CLASS_NAME_COMPARATOR;
        }

        @Override
        protected IObjectTreeTableNode create(final Object child)
        {
            return new LayerClassNode((Layer)getUserObject(), (Class)child);
        }

        @Override
        protected Collection getChildren()
        {
            final Set resultValue;
            synchronized (components) {
                final Object userObject = getUserObject();
                Collection classes;
                // For NO_LAYER, collects the classes of components that have no layer, skipping a
                // class already found without computing layers again. A real layer instead lists
                // the classes of everything it groups, via getLayerMembers, whether or not those
                // items are among the components.
                if (userObject == NO_LAYER) {
                    classes = new HashSet(101);
                    for (final Iterator iter = components.iterator(); iter.hasNext();) {
                        final Object next = iter.next();
                        if ((next instanceof SEntity) && !classes.contains(next.getClass())) {
                            final SEntity node = (SEntity)next;
                            final Set layers = getEntityLayers(node);
                            if (layers.isEmpty()) {
                                classes.add(node.getClass());
                            }
                        }
                    }
                }
                else {
                    classes = LayerTree.getLayerMembers((Layer)userObject, true);
                }
                resultValue = (Set)classes;
            }
            return resultValue;
        }

    }

    /**
     * Class row under a layer; its children are the components of exactly this class that belong
     * to the layer.
     */
    private class LayerClassNode extends IObjectTreeTableNode
    {

        /**
         * Owning layer, possibly the NO_LAYER sentinel, used to pick members in getChildren.
         */
        private final Layer layer;

        public LayerClassNode(final Layer layer, final Class clazz)
        {
            super(clazz);
            this.layer = layer;
        }

        /**
         * Until the node is initialized it answers by a scan instead: the row is a leaf only if no
         * component is an instance of the class, and the scan stops at the first match. This test
         * accepts subclasses and does not look at the layer.
         */
        @Override
        public boolean isLeaf()
        {
            boolean result = true;
            if (isInitialized()) {
                result = super.isLeaf();
            }
            else {
                final Class clazz = (Class)getUserObject();
                synchronized (components) {
                    for (final Iterator iter = components.iterator();
                         result && iter.hasNext();) {
                        if (clazz.isInstance(iter.next())) {
                            result = false;
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected IObjectTreeTableNode create(final Object child)
        {
            // Entity rows have no children, so their create is not reached.
            return new IObjectTreeTableNode(child)
            {
                @Override
                protected IObjectTreeTableNode create(final Object child)
                {
                    return null;
                }

                @Override
                protected Collection getChildren()
                {
                    return Collections.EMPTY_LIST;
                }
            };
        }

        @Override
        protected Collection getChildren()
        {
            final ArrayList elements;
            synchronized (components) {
                final Class clazz = (Class)getUserObject();
                elements = new ArrayList(20);
                for (final Iterator iter = components.iterator(); iter.hasNext();) {
                    final Object next = iter.next();
                    if (next instanceof SEntity) {
                        final SEntity node = (SEntity)next;
                        // Exact class match, unlike the isInstance test in isLeaf, so subclass
                        // instances appear under their own class row.
                        if (clazz.equals(node.getClass())) {
                            final Set layers = getEntityLayers(node);
                            // The sentinel row takes entities with no layer; a real layer takes
                            // entities whose layer set contains it.
                            if (layer == NO_LAYER && layers.isEmpty()
                                || layer != NO_LAYER && layers.contains(layer)) {
                                elements.add(node);
                            }
                        }
                    }
                }
            }
            return elements;
        }

        @Override
        protected Comparator getComparator()
        {
            return NODE_COMPARATOR;
        }
    }

}
