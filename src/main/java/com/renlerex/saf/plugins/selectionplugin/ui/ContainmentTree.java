/*
 * Builds the spatial tree that a tree table shows: the root lists models, or category nodes that
 * hold models; each model lists its top spatial level, group type nodes and one type node per
 * class of ungrouped products; entity nodes follow containment or decomposition relations and fold
 * their non-storey children into per-class type nodes. When the inherited selection flag is set,
 * every level is narrowed to the inherited components collection. The nodes share the static
 * scratch sets, the lazily built decomposition cache and the isOpenings flag. The root's
 * getChildren sets isOpenings, which addVoidingOpenings reads when deeper nodes are expanded
 * later.
 */
package com.renlerex.saf.plugins.selectionplugin.ui;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.ExternalFile;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.redox.Hyperlink;
import com.renlerex.sae.redox.HyperlinkFilter;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SPartiallyVoids;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SGroup;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.SSite;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SZone;
import com.renlerex.sae.renlerex.construction.buildingservices.SSystem;
import com.renlerex.sae.renlerex.construction.ui.ItemTreeCellRenderer;
import com.renlerex.sae.ui.IObjectTreeTableLeafNode;
import com.renlerex.sae.ui.IObjectTreeTableNode;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.pdfplugin.PdfUtils;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.JTree;
import javax.swing.event.ListSelectionListener;

/**
 * A spatial structure tree.
 * 
 */
@ExtensionInterface
public class ContainmentTree
    extends HierarchyTree
{
    private static final long serialVersionUID = 1L;

    /**
     * Cache of the components that take part in at least one SDecomposes relation. Null means it
     * has not been built yet: isDecomposable builds it on first use, and setComponents resets it
     * so that it follows the current components.
     */
    private HashSet<SEntity> decomposableEntities;

    /**
     * Recomputed each time the root builds its children. With a selection it is true when any
     * selected component is an opening; otherwise it is true when the current model holds an
     * opening. While it is false, addVoidingOpenings does nothing.
     */
    private boolean isOpenings = false;
    
    /**
     * Renderer for every node. It remembers the user object of the cell it rendered last, and
     * getToolTipText reports on that object.
     */
    private ItemTreeCellRenderer renderer = new ItemTreeCellRenderer() {
        private static final long serialVersionUID = 1L;
        // Overwritten on each render call, so the tooltip describes the cell that was rendered
        // most recently.
        private Object userObject;

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
            boolean expanded, boolean leaf, int row, boolean hasFocus)
        {
            IObjectTreeTableNode n = (IObjectTreeTableNode)value;
            userObject = n.getUserObject();
            // Type nodes hold a Class as their user object, so they are labelled with the
            // localized class name instead of Class.toString.
            if ((value instanceof EntityTypeNode) || (value instanceof GroupTypeNode)) {
                value = SEntity.getLocalizedClassName((Class)userObject);
            }
            return super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row,
                hasFocus);
        }

        // Only models get a tooltip. It starts as the display name and is replaced by the local
        // path of the "IFC" external file, falling back to the "NewArchiCad" file. When that file
        // has no local File, its URL is used instead. Any other object gets null.
        @Override
        public String getToolTipText()
        {
            String tip = null;
            if (userObject instanceof SModel) {
                SModel model = (SModel)userObject;
                tip = model.getDisplayName();
                ExternalFile xf = model.getExternalFile("IFC");
                if (xf == null) {
                    xf = model.getExternalFile("NewArchiCad");
                }
                if ((xf != null) && (xf.getFile() != null)) {
                    tip = xf.getFile().getAbsolutePath();
                } else if (xf != null) {
                    tip = xf.getUrl();
                }
            }
            return tip;
        }
    };

    /**
     * Scratch set shared by every tree and node through the static field; each user clears it
     * before filling it. It is a TreeSet without a comparator, so its members are kept in their
     * natural order and must be comparable.
     */
    private static SortedSet scratchEntities = new TreeSet();

    /**
     * Second shared scratch set, used for deep lookups inside a getChildren or create call.
     * scratchEntities may be in use at the same moment, so the two sets must stay separate.
     */
    private static SortedSet scratchSet = new TreeSet();

    /**
     * Create the tree.
     * 
     * @param l the listener that will listen for selected entity events on the tree
     */
    public ContainmentTree(boolean menu, ListSelectionListener l)
    {
        super(menu, l);
        // The root is set before the renderer, so the first render already sees RootNode and its
        // children.
        setRoot(new RootNode());
        setObjectTreeCellRenderer(renderer);
    }


    /**
     * Reads the node in column 0 of each selected row. Hyperlinks are collected only for rows
     * whose user object is an Entity, so category nodes and type nodes, which hold a Class, add
     * nothing. Links from several rows go into one HashSet, which drops duplicates.
     */
    @Override
    Collection<Hyperlink> getSelectedHyperlinks()
    {
        Collection<Hyperlink> links = new HashSet<>();

        int[] rows = getSelectedRows();
        HyperlinkPlugin plugin = HyperlinkPlugin.getInstance();
        for (int i = 0; i < rows.length; i++) {
            Object selection =
                ((IObjectTreeTableNode)getValueAt(rows[i], 0)).getUserObject();
            if (selection instanceof Entity) {
                plugin.collectHyperlinks((Entity)selection, links);
            }
        }
        return links;
    }

    @Override
    Collection<HyperlinkFilter<Item>> getHyperlinkFilters()
    {
        // Only the fixed filter is offered for this tree.
        Collection result = new HashSet<>();
        result.add(HyperlinkFilter.FixedFilter.INSTANCE);
        return result;
    }

    @Override
    public void setComponents(Collection c)
    {
        super.setComponents(c);
        // Drops the decomposition cache so that the next isDecomposable call rebuilds it from the
        // new components.
        decomposableEntities = null;
    }

    /**
     * Check whether an entity is located within a hierachy of the decomposition relationship.
     * 
     * @param entity the entity to be looked up
     * @return true if the entity is located within a decompsition relation
     */
    private boolean isDecomposable(Object entity)
    {
        // Built under a lock on components, the same lock that the node getChildren methods take,
        // so the set is not read while another thread changes it.
        if (decomposableEntities == null) {
            decomposableEntities = new HashSet<>();
            synchronized (components) {
                for (Object component : components) {
                    if ((component instanceof SEntity)
                        && !((SEntity)component).findRelation(SDecomposes.class).isEmpty()) {
                        decomposableEntities.add((SEntity)component);
                    }
                }
            }
        }
        // Returns false for anything outside the cache, including objects that are not components
        // or not SEntity.
        return decomposableEntities.contains(entity);
    }

    /**
     * @param model the model in which to search
     * @param clazz the class of the entities to be searched for, subclasses are accepted
     * @return a collection of all entities of the given class in the model that have no
     *         container, are not part of a decomposition, do not void such a placed host and
     *         belong to no group
     */
    private Collection findUngroupedEntities(SModel model, Class clazz)
    {
        // Reused as scratch output for every relation lookup below, not only for openings. An
        // entity is kept only if every lookup leaves the set empty.
        Set voidingOpenings = new HashSet();

        Set result = new HashSet();
        // Each component is cast to Entity, so a non-Entity component throws ClassCastException.
        // Only entities of the given model that are instances of clazz (subclasses included) are
        // examined.
        for (Entity entity : (Collection<Entity>)components) {
            if (entity.getModel() == model) {
                if (clazz.isInstance(entity)) {
                    if (!voidingOpenings.isEmpty()) {
                        voidingOpenings.clear();
                    }
                    // Looks for a container and then a whole-part parent, following each relation
                    // with the flag false, the opposite direction to the one EntityNode uses to
                    // list children.
                    entity.getRelated(SContains.class, false, Entity.class, 1, voidingOpenings);
                    if (voidingOpenings.isEmpty()) {
                        entity.getRelated(SDecomposes.class, false, Entity.class, 1,
                            voidingOpenings);
                    }
                    // An unplaced opening is judged by its host. If it voids a host that has a
                    // container or a parent, it is dropped, since it is reached through that host.
                    // If the host is unplaced, or the opening voids nothing, the opening may still
                    // be listed here.
                    if (voidingOpenings.isEmpty() && (entity instanceof SOpening)) {
                        entity.getRelated(SVoids.class, true, Entity.class, 1, voidingOpenings);
                        if (voidingOpenings.isEmpty()) {
                            entity.getRelated(SPartiallyVoids.class, true, Entity.class, 1,
                                voidingOpenings);
                        }
                        if (!voidingOpenings.isEmpty()) {
                            // Only the first host returned is checked, even if the opening voids
                            // several.
                            Entity host = (Entity)voidingOpenings.iterator().next();
                            voidingOpenings.clear();
                            host.getRelated(SContains.class, false, Entity.class, 1, voidingOpenings);
                            if (voidingOpenings.isEmpty()) {
                                host.getRelated(SDecomposes.class, false, Entity.class, 1,
                                    voidingOpenings);
                            }
                        }
                    }
                    if (voidingOpenings.isEmpty()) {
                        // Last test: an entity that belongs to any SGroup is shown under the group
                        // type nodes instead.
                        entity.getRelated(Groups.class, false, SGroup.class, 1, voidingOpenings);
                        if (voidingOpenings.isEmpty()) {
                            result.add(entity);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the top-level groups of exactly the given class that group products, limited to
     * the selected components when the tree shows a selection.
     * 
     * @return a list containing all non-empty groups
     */
    private ArrayList<SGroup> findNonEmptyGroups(
        SModel model,
        Class<? extends SGroup> groupType)
    {
        // The filter compares exact classes, so a group whose class is a subclass of groupType is
        // not returned for groupType.
        EntityFilterInterface filter = new AcceptDirectInstancesOnlyFilter(groupType);

        Set entities = new HashSet();
        ArrayList<SGroup> result = new ArrayList();
        for (Enumeration groups =
            model.getEntities((Class)groupType, filter, false); groups
                .hasMoreElements();)
        {
            SGroup group = (SGroup)groups.nextElement();
            entities.clear();
            // A group that is itself grouped by another group of groupType is skipped, so only
            // top-level groups are returned. Nested ones appear as children of GroupNode.
            group.getRelated(Groups.class, false, groupType, 1, entities);
            if (entities.isEmpty()) {
                // Integer.MAX_VALUE sets no depth limit. A group counts
                // as non-empty if a product sits anywhere below it, not only directly.
                group.getRelated(Groups.class, true, SProduct.class, Integer.MAX_VALUE, entities);
                // With a selection, a group counts only if at least one of its products is
                // selected.
                if (selection) {
                    entities.retainAll(components);
                }
                if (!entities.isEmpty()) {
                    result.add(group);
                }
            }
        }
        return result;
    }


    /**
     * Add the openings that void entities in the given set to the set.
     * 
     * @param set the set of entities where to affect and to add voiding openings
     */
    private void addVoidingOpenings(Set set)
    {
        // Does nothing unless the root found openings, so trees without openings skip the relation
        // lookups.
        if (!isOpenings || set.isEmpty()) {
            return;
        }
        Set openings = new HashSet();
        Set voidingOpenings = new HashSet();
        // Non-openings only: for each one, the openings that fully or partially void it are
        // gathered. An opening is kept only if components contains it. Example: the set {wall},
        // where opening O1 is a component and O2 is not, becomes {wall, O1}.
        for (Entity entity : (Set<Entity>)set) {
            if (!(entity instanceof SOpening)) {
                voidingOpenings.clear();
                entity.getRelated(SVoids.class, false, SOpening.class, 1, voidingOpenings);
                entity.getRelated(SPartiallyVoids.class, false, SOpening.class, 1, voidingOpenings);
                for (SOpening opening : (HashSet<SOpening>)voidingOpenings) {
                    if (components.contains(opening)) {
                        openings.add(opening);
                    }
                }
            }
        }
        // The openings are added after the loop, because adding to the set while iterating over it
        // would throw ConcurrentModificationException.
        set.addAll(openings);
    }

    /**
     * Returns true when the selection is empty, because no node breaks the rule.
     */
    public boolean isOnlyCategorySelected()
    {
        boolean result = true;
        Collection<IObjectTreeTableNode> selectedNodes = getSelectedNodes(false,
            IObjectTreeTableNode.class, false);
        Iterator<IObjectTreeTableNode> iterator = selectedNodes.iterator();
        while (iterator.hasNext()) {
            IObjectTreeTableNode treeNode = iterator.next();
            if (!(treeNode instanceof CategoryNode)) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Returns false when the selection is empty.
     */
    public boolean isAnySelectedNodeACategory()
    {
        boolean hasCategory = false;
        Collection<IObjectTreeTableNode> selectedNodes = getSelectedNodes(false,
            IObjectTreeTableNode.class, false);
        Iterator<IObjectTreeTableNode> iterator = selectedNodes.iterator();
        while (iterator.hasNext()) {
            IObjectTreeTableNode treeNode = iterator.next();
            if (treeNode instanceof CategoryNode) {
                hasCategory = true;
                break;
            }

        }
        return hasCategory;
    }

    public boolean isCategory(IObjectTreeTableNode obj)
    {
        boolean result = false;
        if (obj instanceof CategoryNode) {
            result = true;
        }
        return result;
    }

    /**
     * The root node of the tree, highest level of the hierarchy.
     */
    private class RootNode
        extends IObjectTreeTableNode
    {
        /**
         * The root carries an empty-string user object; its label comes from toString.
         */
        public RootNode()
        {
            super("");
        }

        @Override
        protected IObjectTreeTableNode create(Object userObject)
        {
            // A CategoryKey becomes a CategoryNode and a model becomes a ModelNode. Anything else
            // is cast to SProduct, so any other type throws ClassCastException.
            if (userObject instanceof CategoryKey) {
                return new CategoryNode((CategoryKey)userObject);
            } else if (userObject instanceof SModel) {
                return new ModelNode((SModel)userObject);
            } else {
                return new EntityNode((SProduct)userObject, SContains.class);
            }
        }

        /**
         * Picks which models appear at the top and sets isOpenings as a side effect, before any
         * deeper node calls addVoidingOpenings.
         */
        @Override
        protected Collection getChildren()
        {
            HashSet models = new HashSet();
            // Selection mode: the models are the selected models themselves plus the model of each
            // other selected component. The set drops duplicates, so ten selected walls of one
            // model give one model.
            if (selection) {
                isOpenings = false;
                synchronized (components) {
                    for (final Object component : components) {
                        isOpenings |= (component instanceof SOpening);
                        if (component instanceof SModel) {
                            models.add((SModel)component);
                        } else {
                            models.add(((Entity)component).getModel());
                        }
                    }
                }
            } else {
                // Without a selection, the models come from findAll on the current model. If there
                // is no current model or it is deleted, no models are shown and isOpenings keeps
                // its previous value.
                SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
                if ((model != null) && !model.isDeleted()) {
                    model.findAll(SModel.class, null, false, models);
                    SOpening opening = model.find(SOpening.class);
                    isOpenings = opening != null;
                }
            }
            return buildCategoryNodes(models);
        }

        /**
         * A model with categories is placed under every one of them, so it can appear in several
         * category nodes. A model without categories goes straight under the root. Example: A with
         * ["X","Y"] and B with none give [B, X{A}, Y{A}], which the comparator then sorts.
         */
        private List<Object> buildCategoryNodes(HashSet<Object> models)
        {
            List<Object> nodes = new ArrayList<>();
            SetMultimap categories = HashMultimap.create();
            for (SModel model : (HashSet<SModel>)(HashSet)models) {
                String[] modelCategories = model.getCategories();
                if (modelCategories.length > 0) {
                    for (String category : modelCategories) {
                        categories.put(category, model);
                    }
                } else {
                    nodes.add(model);
                }
            }
            for (String category : (Set<String>)categories.keySet()) {
                // The key holds the multimap's set of models for that category, and CategoryNode
                // returns that set as its children.
                nodes.add(new CategoryKey(category, categories.get(category)));
            }
            return nodes;
        }

        @Override
        protected Comparator getComparator()
        {
            // Category nodes sort ahead of model nodes at the root.
            return CategoryFirstComparator.INSTANCE;
        }

        @Override
        public String toString()
        {
            return getRootNodeName();
        }
    }

    /**
     * Orders category keys before every other object. Two keys, or two non-keys, fall back to
     * NODE_COMPARATOR.
     */
    private static class CategoryFirstComparator
        implements Comparator<Object>
    {
        private static CategoryFirstComparator INSTANCE = new CategoryFirstComparator();

        @Override
        public int compare(Object o1, Object o2)
        {
            if (o1 instanceof CategoryKey && !(o2 instanceof CategoryKey)) {
                return -1;
            }
            if (o2 instanceof CategoryKey && !(o1 instanceof CategoryKey)) {
                return 1;
            }
            return IObjectTreeTableNode.NODE_COMPARATOR.compare(o1, o2);
        }
    }

    /**
     * User object of a category node: the category name and the models filed under it. Two keys
     * are equal when both the name and the model set match.
     */
    private static class CategoryKey
    {
        final String category;

        final Set<SModel> models;

        public CategoryKey(String category, Set<SModel> models)
        {
            this.category = category;
            this.models = models;
        }

        @Override
        public String toString()
        {
            return category;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            CategoryKey other = (CategoryKey)obj;
            if (category == null) {
                if (other.category != null) {
                    return false;
                }
            } else if (!category.equals(other.category)) {
                return false;
            }
            if (models == null) {
                if (other.models != null) {
                    return false;
                }
            } else if (!models.equals(other.models)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Middle level between the root and its models; each model of the key becomes a ModelNode.
     */
    private class CategoryNode
        extends IObjectTreeTableNode
    {
        private CategoryNode(CategoryKey category)
        {
            super(category);
        }

        @Override
        protected IObjectTreeTableNode create(Object userObject)
        {
            return new ModelNode((SModel)userObject);
        }

        @Override
        protected Collection getChildren()
        {
            CategoryKey category = (CategoryKey)getUserObject();
            return category.models;
        }

        @Override
        public String toString()
        {
            CategoryKey category = (CategoryKey)getUserObject();
            return category.category;
        }
    }

    /**
     * Tree node for groups. Forms a subtree of the containment tree
     * 
     */
    private class GroupNode
        extends IObjectTreeTableNode
    {
        /**
         * @param group a group
         */
        public GroupNode(SGroup group)
        {
            super(group);
        }

        @Override
        protected IObjectTreeTableNode create(Object userObject)
        {
            // Nested groups stay expandable as GroupNodes; every other member is shown as a leaf.
            if (userObject instanceof SGroup) {
                return new GroupNode((SGroup)userObject);
            } else {
                return new IObjectTreeTableLeafNode(userObject);
            }
        }

        @Override
        protected Collection getChildren()
        {
            // Direct members of this group, followed with the flag true and depth 1. The shared
            // set is copied into a new list before returning, because the next caller clears it.
            scratchEntities.clear();
            ((SGroup)getUserObject()).getRelated(Groups.class, true, SEntity.class, 1,
                scratchEntities);
            if (scratchEntities.isEmpty()) {
                return Collections.EMPTY_SET;
            }
            ArrayList result = new ArrayList(20);
            for (Object member : scratchEntities) {
                if (member instanceof SGroup) {
                    SGroup child = (SGroup)member;
                    // A subgroup is listed if it has no SContains relation in the flag-false
                    // direction, or if its first such related entity is a group. When it is
                    // listed, its products at any depth must be non-empty, after narrowing to the
                    // selection when there is one.
                    SortedSet subgroups = child.getRelated(SContains.class, false);
                    /*
                     * groups related to a non-group are skipped; the others are listed if they
                     * group any (selected) products
                     */
                    if (subgroups.isEmpty() || (subgroups.first() instanceof SGroup)) {
                        scratchSet.clear();
                        child.getRelated(Groups.class, true, SProduct.class, Integer.MAX_VALUE,
                            scratchSet);
                        if (selection) {
                            scratchSet.retainAll(components);
                        }
                        if (!scratchSet.isEmpty()) {
                            result.add(member);
                            scratchSet.clear();
                        }
                    }
                } else if (!selection || components.contains(member)) {
                    result.add(member);
                }
            }
            return result;
        }

        @Override
        protected Comparator getComparator()
        {
            return NODE_COMPARATOR;
        }
    }


    /**
     * Tree node for a group type. Forms a node in the containment tree.
     * 
     */
    private class GroupTypeNode
        extends IObjectTreeTableNode
    {
        /**
         * Model searched for top-level groups of this node's class.
         */
        private final SModel model;

        /**
         * @param groupType the type of the group, a subclass of SGroup
         * @param model the model where to search
         */
        public GroupTypeNode(Class groupType, SModel model)
        {
            super(groupType);
            this.model = model;
        }

        @Override
        protected IObjectTreeTableNode create(Object userObject)
        {
            return new GroupNode((SGroup)userObject);
        }

        @Override
        protected Collection getChildren()
        {
            // The node's user object is the group class, so its children are that model's
            // top-level non-empty groups of exactly that class.
            return findNonEmptyGroups(model, (Class)getUserObject());
        }

        @Override
        protected Comparator getComparator()
        {
            return NODE_COMPARATOR;
        }
    }

    /**
     * Tree node for a model.
     * 
     */
    private class ModelNode
        extends IObjectTreeTableNode
    {
        /**
         * @param model the model
         */
        public ModelNode(SModel model)
        {
            super(model);
        }

        /**
         * A model's children mix entities with Class objects; Class objects become type nodes and
         * entities become EntityNodes.
         */
        @SuppressWarnings("unchecked")
        @Override
        protected IObjectTreeTableNode create(Object userObject)
        {
            IObjectTreeTableNode result;
            /*
             * Classes become intermediate type nodes, entities become entity nodes.
             */
            if (userObject instanceof Class) {
                Class c = (Class)userObject;
                if (SGroup.class.isAssignableFrom(c)) {
                    // this.userObject is the enclosing model node's model, handed to the type node
                    // so it searches the same model.
                    result = new GroupTypeNode(c, (SModel)this.userObject);
                } else {
                    result = new EntityTypeNode((SModel)this.userObject, c);
                }
            } else {
                // Sites, buildings, storeys and PDF entities become EntityNodes that follow
                // containment.
                result = new EntityNode(((SEntity)userObject), SContains.class);
            }
            return result;
        }

        @Override
        protected Collection getChildren()
        {
            // Only the highest spatial level present is listed: sites, or buildings if there are
            // no sites, or storeys if there are neither. Example: a model with no sites and two
            // buildings lists the two buildings, and its storeys appear only below them.
            SModel model = (SModel)getUserObject();
            ArrayList list = new ArrayList();
            Enumeration sites =
                model.getEntities(SSite.class, Utils.ACCEPT_ALL_FILTER, false);
            while (sites.hasMoreElements()) {
                list.add(sites.nextElement());
            }
            if (list.isEmpty()) {
                Enumeration buildings =
                    model.getEntities(SBuilding.class, Utils.ACCEPT_ALL_FILTER, false);
                while (buildings.hasMoreElements()) {
                    list.add(buildings.nextElement());
                }
            }
            if (list.isEmpty()) {
                Enumeration storeys =
                    model.getEntities(SBuildingStorey.class, Utils.ACCEPT_ALL_FILTER, false);
                while (storeys.hasMoreElements()) {
                    list.add(storeys.nextElement());
                }
            }
            // A group class is added as one type node only when the model has a non-empty
            // top-level group of exactly that class.
            if (!findNonEmptyGroups(model, SSystem.class).isEmpty()) {
                list.add(SSystem.class);
            }
            if (!findNonEmptyGroups(model, SZone.class).isEmpty()) {
                list.add(SZone.class);
            }
            if (!findNonEmptyGroups(model, SGroup.class).isEmpty()) {
                list.add(SGroup.class);
            }
            // PDF models also list their PDF entities directly.
            if (PdfUtils.isPdfModel(model)) {
                Enumeration entities = model.getEntities(SEntity.class);
                while (entities.hasMoreElements()) {
                    SEntity entity = (SEntity)entities.nextElement();
                    if (PdfUtils.isPdfEntity(entity)) {
                        list.add(entity);
                    }
                }
            }
            // Ungrouped products are folded by concrete class: for example 30 walls and 5 doors
            // give two type nodes, each later listing its members through findUngroupedEntities.
            Set types = new HashSet();
            for (Object product : findUngroupedEntities(model, SProduct.class)) {
                types.add(product.getClass());
            }
            list.addAll(types);
            return list;
        }
    }

    /**
     * Local class to filter only direct group instances without any inheritance.
     */
    private class AcceptDirectInstancesOnlyFilter
        implements EntityFilterInterface
    {
        private static final long serialVersionUID = 1L;

        private Class<? extends SGroup> groupClass;

        AcceptDirectInstancesOnlyFilter(Class<? extends SGroup> groupClass)
        {
            this.groupClass = groupClass;
        }

        @Override
        public boolean accept(Entity e)
        {
            // Exact class equality: an entity of a subclass is rejected.
            return e.getClass().equals(groupClass);
        }
    }

    /**
     * Tree node for a specific entity type within a model. If the entity is a model itself the node
     * will contain all ungrouped products in the model. Forms an intermediate node in the
     * containment tree.
     * 
     */
    private class EntityTypeNode
        extends IObjectTreeTableNode
    {
        /**
         * Owner whose members of the node's class are listed. If it is a model, the members are
         * its ungrouped entities; otherwise they are its contained or decomposed entities.
         */
        private final Entity entity;

        /**
         * @param entity a model or an object that can contain other objects
         * @param entityClass the class to show children of
         */
        public EntityTypeNode(Entity entity, Class entityClass)
        {
            super(entityClass);
            this.entity = entity;
        }

        @Override
        protected IObjectTreeTableNode create(Object userObject)
        {
            // A space can be expanded only if something it contains, at any depth, is a component.
            // A decomposable element can be expanded only if one of its parts, at any depth, is a
            // component. Any other case, including a space without such content, becomes a leaf.
            if (userObject instanceof SSpace) {
                SSpace space = (SSpace)userObject;
                scratchSet.clear();
                space.getRelated(SContains.class, true, Entity.class, Integer.MAX_VALUE, scratchSet);
                scratchSet.retainAll(components);
                if (!scratchSet.isEmpty()) {
                    scratchSet.clear();
                    // The space keeps following containment, so its contents appear below it
                    // grouped by class.
                    return new EntityNode(space, SContains.class);
                }
            } else if (isDecomposable(userObject)) {
                SElement element = (SElement)userObject;
                scratchSet.clear();
                element.getRelated(SDecomposes.class, true, SElement.class, Integer.MAX_VALUE,
                    scratchSet);
                scratchSet.retainAll(components);
                if (!scratchSet.isEmpty()) {
                    scratchSet.clear();
                    return new EntityNode(element, SDecomposes.class);
                }
            }
            return new IObjectTreeTableLeafNode(userObject);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Collection getChildren()
        {
            synchronized (components) {
                Class entityClass = (Class)getUserObject();
                // A deleted owner has no children, which keeps stale nodes from querying
                // relations.
                if (entity.isDeleted()) {
                    return Collections.EMPTY_LIST;
                }
                if (entity instanceof SModel) {
                    // For a model, instances of subclasses are included, and the exact-class
                    // filter below is skipped because of the early return.
                    return findUngroupedEntities((SModel)entity, entityClass);
                }
                SortedSet result = new TreeSet();
                // Sites and buildings list only their direct contents, which leaves lower levels
                // to their own nodes. A decomposable entity lists its direct parts. Anything else,
                // such as a storey or space, lists contents at any depth.
                if ((entity instanceof SBuilding) || (entity instanceof SSite)) {
                    entity.getRelated(SContains.class, true, entityClass, 1, result);
                } else if (isDecomposable(entity)) {
                    entity.getRelated(SDecomposes.class, true, entityClass, 1, result);
                } else {
                    entity.getRelated(SContains.class, true, entityClass, Integer.MAX_VALUE, result);
                    /*
                     * For openings, also include the openings that void the contained entities.
                     */
                    if (entityClass == SOpening.class) {
                        // Collects everything contained at any depth, adds the openings that void
                        // those entities, and keeps only the openings. Openings placed only
                        // through their host are therefore listed under the host's container. This
                        // depends on isOpenings being true.
                        Set voidingOpenings = new HashSet(101);
                        entity.getRelated(SContains.class, true, Entity.class, Integer.MAX_VALUE,
                            voidingOpenings);
                        addVoidingOpenings(voidingOpenings);
                        for (Iterator it = voidingOpenings.iterator(); it.hasNext();) {
                            Object next = it.next();
                            if (!(next instanceof SOpening)) {
                                it.remove();
                            }
                        }
                        result.addAll(voidingOpenings);
                    }
                }
                // Keeps only objects whose class is exactly the node's class, because each
                // concrete class gets its own type node.
                for (Iterator it = result.iterator(); it.hasNext();) {
                    if (!entityClass.equals(it.next().getClass())) {
                        it.remove();
                    }
                }
                // With a selection, only selected members remain.
                if (selection) {
                    result.retainAll(components);
                }
                return result;
            }
        }

        @Override
        protected Comparator getComparator()
        {
            return NODE_COMPARATOR;
        }
    }

    /**
     * Tree node for an entity. Forms a node in the containment tree.
     * 
     */
    private class EntityNode
        extends IObjectTreeTableNode
    {
        /**
         * Either SContains or SDecomposes; every child EntityNode created from this node inherits
         * it.
         */
        private final Class relationType;


        /**
         * @param sentity the actual entity
         * @param relationType the type of relation that will be used. Decomposes or Contains is
         *            used.
         */
        public EntityNode(SEntity sentity, Class relationType)
        {
            super(sentity);
            this.relationType = relationType;
        }

        @Override
        protected IObjectTreeTableNode create(Object userObject)
        {
            // Entities stay EntityNodes with the same relation; a Class becomes a type node owned
            // by this node's entity.
            if (userObject instanceof SEntity) {
                return new EntityNode((SEntity)userObject, relationType);
            } else {
                return new EntityTypeNode((SEntity)this.userObject, (Class)userObject);
            }
        }

        @Override
        protected Collection getChildren()
        {
            synchronized (components) {
                // Direct related items, depth 1, of this node's entity. A null user object leaves
                // the set empty, and the method then returns an empty set.
                scratchEntities.clear();
                if (userObject != null) {
                    ((Item)userObject).getRelated(relationType, true, Item.class, 1,
                        scratchEntities);
                }
                /*
                 * Add the openings that void the related entities, except when following
                 * decomposition.
                 */
                if (relationType != SDecomposes.class) {
                    addVoidingOpenings(scratchEntities);
                }
                if (scratchEntities.isEmpty()) {
                    return Collections.EMPTY_SET;
                }
                ArrayList result = new ArrayList(20);
                Set types = new HashSet();
                for (Object child : scratchEntities) {
                    // Buildings are always listed as themselves, even with a selection. Storeys
                    // are listed as themselves when there is no selection or when they are
                    // selected.
                    if (child instanceof SBuilding) {
                        result.add(child);
                    } else if (child instanceof SBuildingStorey) {
                        if (!selection || components.contains(child)) {
                            result.add(child);
                        } else {
                            // an unselected storey is shown only if something below it is selected
                            scratchSet.clear();
                            ((Item)child).getRelated(
                                relationType,
                                true, Entity.class,
                                Integer.MAX_VALUE,
                                scratchSet);
                            addVoidingOpenings(scratchSet);
                            if (selection) {
                                scratchSet.retainAll(components);
                            }
                            if (!scratchSet.isEmpty()) {
                                result.add(child);
                                scratchSet.clear();
                            }
                        }
                    } else if (!selection || components.contains(child)) {
                        types.add(child.getClass());
                    }
                }
                // Cleared after use so that the shared set does not keep references to entities
                // between calls.
                scratchEntities.clear();
                result.addAll(types);
                return result;
            }
        }

        @Override
        protected Comparator getComparator()
        {
            return NODE_COMPARATOR;
        }
    }
}
