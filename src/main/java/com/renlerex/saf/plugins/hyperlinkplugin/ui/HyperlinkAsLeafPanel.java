/*
 * Builds the tree for a hyperlink panel that groups hyperlinks by the kind of item they point to.
 * Each node recomputes its children on request from getVisibleHyperlinks, which reads the current
 * model through the model-handling plugin, so the tree follows whatever model is current. The root
 * yields categories, either HyperlinkType values or filter types, and each is wrapped in a
 * TypeNode. A TypeNode expands a category into items, unassigned hyperlinks or filter pairs.
 * FilterNode and ItemNode end in leaf nodes holding hyperlinks or templates. When the panel is
 * built with an item, every level is narrowed to that item and its own hyperlinks.
 */
package com.renlerex.saf.plugins.hyperlinkplugin.ui;

import com.renlerex.sae.geometry.Layer;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.redox.Category;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.Hyperlink;
import com.renlerex.sae.redox.HyperlinkFilter;
import com.renlerex.sae.redox.HyperlinksTo;
import com.renlerex.sae.redox.Issue;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.ui.IObjectTreeTableLeafNode;
import com.renlerex.sae.ui.IObjectTreeTableNode;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationReference;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkPlugin;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkTemplate;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.presentationplugin.Presentation;
import com.renlerex.saf.plugins.presentationplugin.Slide;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The panel for showing hyperlinks for a single relation to entities.
 */
@ExtensionInterface
public final class HyperlinkAsLeafPanel
    extends HyperlinkPanel
{
    private static final long serialVersionUID = 1L;

    /**
     * Enumerates the types of hyperlinks that are inspected and currently only related to
     * {@link Item}
     */
    private enum HyperlinkType
    {
        Component,
        Presentation,
        Results,
        Classification,
        Layer,
        Checking,
        Unassigned;

        /**
         * Localized label looked up from the hyperlink plugin's resource strings and returned by
         * toString, so tree cells show it instead of the constant name.
         */
        private final String displayName;

        /**
         * @return the type of the given Item
         */
        private static HyperlinkType typeOf(Item item)
        {
            // Checks run in order and the first match wins, so an item that is several of these
            // types gets the earliest one; an item matching none of them falls back to Component.
            HyperlinkType type = Component;
            if (item instanceof Slide || item instanceof Presentation) {
                type = Presentation;
            } else if (item instanceof Issue || item instanceof Category) {
                type = Results;
            } else if (item instanceof Layer) {
                type = Layer;
            } else if (item instanceof Classification || item instanceof ClassificationReference) {
                type = Classification;
            } else if (item instanceof Constraint || item instanceof ConstraintModel) {
                type = Checking;
            }
            return type;
        }

        @Override
        public String toString()
        {
            return displayName;
        }

        /**
         * Runs once per constant when the enum is first used, so HyperlinkPlugin.getInstance must
         * already work; the key is built from the constant name, e.g. HyperlinkType.Results.NAME
         * for Results.
         */
        private HyperlinkType()
        {
            HyperlinkPlugin plugIn = HyperlinkPlugin.getInstance();
            this.displayName = plugIn.getString("HyperlinkType." + name() + ".NAME");
        }
    }

    /**
     * Child key for a filter under a filter-type node; equals and hashCode cover both fields, so
     * the HashSet in TypeNode keeps one pair per distinct type and filter even when several
     * hyperlinks carry an equal filter.
     */
    private static final class TypeFilterPair
    {
        private final Object type;
        private final Object filter;

        private TypeFilterPair(Object type, Object filter)
        {
            this.type = type;
            this.filter = filter;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((filter == null) ? 0 : filter.hashCode());
            result = prime * result + ((type == null) ? 0 : type.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof TypeFilterPair)) {
                return false;
            }
            TypeFilterPair other = (TypeFilterPair) obj;
            return this.type.equals(other.type) && this.filter.equals(other.filter);
        }
    }

    /**
     * Item the panel is narrowed to, or null to cover every hyperlink in the current model; fixed
     * at construction.
     */
    private final Item currentItem;

    @SuppressWarnings("synthetic-access")
    public HyperlinkAsLeafPanel()
    {
        currentItem = null;
        setName(getClass().getSimpleName());
        setRoot(new RootNode());
    }

    public Item getCurrentItem()
    {
        return currentItem;
    }

    @SuppressWarnings("synthetic-access")
    public HyperlinkAsLeafPanel(Item item)
    {
        // Narrows every node of the tree to this item and the hyperlinks it owns.
        this.currentItem = item;
        setName(getClass().getSimpleName());
        setRoot(new RootNode());
    }

    /**
     * Top node with no user object; its children are the categories for which there is something
     * to show, each turned into a TypeNode by create.
     */
    private final class RootNode
        extends IObjectTreeTableNode
    {
        public RootNode()
        {
            super(null);
        }

        @Override
        protected IObjectTreeTableNode create(Object userObject)
        {
            return new TypeNode(userObject);
        }

        @Override
        protected Collection getChildren()
        {
            Hyperlink[] hyperlinks = getVisibleHyperlinks();
            // Categories go into a HashSet, so each appears once and their order is not kept.
            HashSet<Object> filterTypes = new HashSet<>();
            if (hyperlinks.length > 0) {
                // With an item and at least one visible hyperlink, the root shows only that item's
                // own category and skips the template check below.
                if (currentItem != null) {
                    filterTypes.add(HyperlinkType.typeOf(currentItem));
                    return filterTypes;
                }
                HashSet<Item> set = new HashSet<>();
                for (Hyperlink hyperlink : hyperlinks) {
                    // getRelated fills the reused set with the hyperlink's targets; the set is
                    // cleared at the end of each pass, so an empty result here means the hyperlink
                    // targets nothing and falls under Unassigned.
                    hyperlink.getRelated(HyperlinksTo.class, true, Item.class, 1, set);
                    if (set.isEmpty()) {
                        filterTypes.add(HyperlinkType.Unassigned);
                    } else {
                        // Fixed filters are skipped; every other filter adds its own type as a
                        // category and removes the items it accepts, because an accepted item is
                        // hidden. Example: a hyperlink to a Slide and an Issue whose filter
                        // accepts the Issue yields the filter's type and Presentation, but not
                        // Results.
                        for (HyperlinkFilter filter : hyperlink.getFilters()) {
                            if (filter == HyperlinkFilter.FixedFilter.INSTANCE) {
                                continue;
                            }
                            filterTypes.add(filter.getType());
                            Iterator<Item> iterator = set.iterator();
                            while (iterator.hasNext()) {
                                Item item = iterator.next();
                                if (filter.accept(item)) {
                                    iterator.remove();
                                }
                            }
                        }
                        // Only items that no filter hid contribute their own category.
                        for (Item item : set) {
                            filterTypes.add(HyperlinkType.typeOf(item));
                        }
                        set.clear();
                    }
                }
            }
            // Templates add the Component category when at least one entity of the current model
            // matches a template filter; the loop stops at the first match because one is enough.
            Collection<HyperlinkTemplate> templates =
                HyperlinkPlugin.getInstance().getCurrentHyperlinkTemplates();
            if (!templates.isEmpty()) {
                SModel currentModel = ProductModelHandlingPlugin.getInstance().getCurrentModel();
                if (currentModel != null) {
                    boolean anyEntityFound = false;
                    for (HyperlinkTemplate template : templates) {
                        EntityFilterInterface totalFilter = template.getTotalFilter();
                        if (currentItem != null) {
                            // Kept in a final local so the anonymous filter below still calls the
                            // template's own filter after totalFilter is reassigned.
                            final EntityFilterInterface templateFilter = totalFilter;
                            // Restrict the template filter to the current item only
                            totalFilter = new EntityFilterInterface()
                            {
                                private static final long serialVersionUID = 1L;

                                @Override
                                public boolean accept(Entity entity)
                                {
                                    return entity == currentItem && templateFilter.accept(entity);
                                }
                            };
                        }
                        // find returns null when no entity passes the filter.
                        if (currentModel.find(SEntity.class, totalFilter) != null) {
                            anyEntityFound = true;
                            break;
                        }
                    }
                    if (anyEntityFound) {
                        filterTypes.add(HyperlinkType.Component);
                    }
                }
            }
            return filterTypes;
        }
    }

    /**
     * Expands a category: Unassigned gives the hyperlinks with no target, any other HyperlinkType
     * gives the visible items of that type, and any other object is taken as a filter type and
     * gives its filters.
     */
    private final class TypeNode
        extends IObjectTreeTableNode
    {
        public TypeNode(Object object)
        {
            super(object);
        }

        @Override
        protected IObjectTreeTableNode create(Object object)
        {
            // Children are mapped by class, and anything that is neither a pair nor a hyperlink is
            // cast to Item, so getChildren must only return these three kinds.
            if (object instanceof TypeFilterPair) {
                return new FilterNode((TypeFilterPair) object);
            } else if (object instanceof Hyperlink) {
                return new IObjectTreeTableLeafNode(object);
            } else {
                return new ItemNode((Item) object);
            }
        }

        @Override
        protected Collection getChildren()
        {
            Hyperlink[] hyperlinks = getVisibleHyperlinks();
            HashSet<Object> objects = new HashSet<>();
            // Identity check on Unassigned must come before the general HyperlinkType branch,
            // since Unassigned is a HyperlinkType too.
            if (userObject == HyperlinkType.Unassigned) {
                HashSet<Item> items = new HashSet<>();
                for (Hyperlink hyperlink : hyperlinks) {
                    hyperlink.getRelated(HyperlinksTo.class, true, Item.class, 1, items);
                    // A hyperlink is kept only when it has no target; otherwise the reused set is
                    // cleared for the next hyperlink.
                    if (items.isEmpty()) {
                        objects.add(hyperlink);
                    } else {
                        items.clear();
                    }
                }
                return objects;
            } else if (userObject instanceof HyperlinkType) {
                HashSet<Item> items = new HashSet<>();
                for (Hyperlink hyperlink : hyperlinks) {
                    hyperlink.getRelated(HyperlinksTo.class, true, Item.class, 1, items);
                    // Same hiding rule as at the root: each non-fixed filter removes the items it
                    // accepts.
                    for (HyperlinkFilter filter : hyperlink.getFilters()) {
                        if (filter != HyperlinkFilter.FixedFilter.INSTANCE) {
                            Iterator<Item> iterator = items.iterator();
                            while (iterator.hasNext()) {
                                Item item = iterator.next();
                                if (filter.accept(item)) {
                                    iterator.remove();
                                }
                            }
                        }
                    }
                    // With a current item, only that item survives, and only when this hyperlink
                    // still points to it after filtering.
                    if (currentItem != null) {
                        if (items.contains(currentItem)) {
                            items.clear();
                            items.add(currentItem);
                        } else {
                            items.clear();
                        }
                    }
                    // Drops items whose category differs from the one this node stands for.
                    Iterator<Item> iterator = items.iterator();
                    while (iterator.hasNext()) {
                        Item item = iterator.next();
                        if (HyperlinkType.typeOf(item) != userObject) {
                            iterator.remove();
                        }
                    }
                    objects.addAll(items);
                    items.clear();
                }
                Collection<HyperlinkTemplate> templates =
                    HyperlinkPlugin.getInstance().getCurrentHyperlinkTemplates();
                SModel currentModel = ProductModelHandlingPlugin.getInstance().getCurrentModel();
                // Only the Component node also lists entities matched by templates: without an
                // item it adds every match in the model, and with an item that is an SEntity it
                // adds that item once if any template accepts it.
                if (currentModel != null && userObject == HyperlinkType.Component) {
                    if (currentItem == null) {
                        for (HyperlinkTemplate template : templates) {
                            Collection<SEntity> entities =
                                Arrays.asList(currentModel.findAll(
                                    SEntity.class,
                                    template.getTotalFilter()));
                            objects.addAll(entities);
                        }
                    } else if (currentItem instanceof SEntity) {
                        for (HyperlinkTemplate template : templates) {
                            if (template.getTotalFilter().accept((Entity) currentItem)) {
                                objects.add(currentItem);
                                break;
                            }
                        }
                    }
                }
            } else {
                // Here userObject is a filter type from the root; each filter of that type becomes
                // a pair, and the HashSet merges equal pairs through TypeFilterPair.equals.
                for (Hyperlink hyperlink : hyperlinks) {
                    for (HyperlinkFilter filter : hyperlink.getFilters()) {
                        if (userObject.equals(filter.getType())) {
                            objects.add(new TypeFilterPair(filter.getType(), filter));
                        }
                    }
                }
            }
            return objects;
        }
    }

    /**
     * Holds a filter as its user object and the filter type separately; its children are the
     * visible hyperlinks carrying an equal filter of that same type, shown as leaves.
     */
    private final class FilterNode
        extends IObjectTreeTableNode
    {
        private final Object type;

        public FilterNode(TypeFilterPair filterPair)
        {
            super(filterPair.filter);
            this.type = filterPair.type;
        }

        @Override
        protected IObjectTreeTableNode create(Object object)
        {
            return new IObjectTreeTableLeafNode(object);
        }

        @Override
        protected Collection getChildren()
        {
            Hyperlink[] hyperlinks = getVisibleHyperlinks();
            HashSet<Object> objects = new HashSet<>();
            for (Hyperlink hyperlink : hyperlinks) {
                for (HyperlinkFilter filter : hyperlink.getFilters()) {
                    if (type.equals(filter.getType()) && userObject.equals(filter)) {
                        objects.add(hyperlink);
                    }
                }
            }
            return objects;
        }
    }

    private final class ItemNode
        extends IObjectTreeTableNode
    {
        public ItemNode(Item item)
        {
            super(item);
        }

        @Override
        protected IObjectTreeTableNode create(Object object)
        {
            return new IObjectTreeTableLeafNode(object);
        }

        @Override
        protected Collection getChildren()
        {
            // Lists the item's hyperlinks that none of their non-fixed filters hides from this
            // item, then, when the item is an Entity, every template whose total filter accepts
            // it.
            Item item = (Item) userObject;
            HashSet<Hyperlink> hyperlinks = new HashSet<>();
            // Copied into a HashSet so a hyperlink returned twice is listed once.
            hyperlinks.addAll(item.getHyperlinks());

            HashSet<Object> visibleHyperlinks = new HashSet<>();
            for (Hyperlink hyperlink : hyperlinks) {
                boolean visible = true;
                for (HyperlinkFilter filter : hyperlink.getFilters()) {
                    if (filter == HyperlinkFilter.FixedFilter.INSTANCE) {
                        continue;
                    }
                    // One accepting filter is enough to hide the hyperlink, so the loop stops
                    // there.
                    if (filter.accept(item)) {
                        visible = false;
                        break;
                    }
                }
                if (visible) {
                    visibleHyperlinks.add(hyperlink);
                }
            }

            if (userObject instanceof Entity) {
                Entity entity = (Entity) userObject;
                Collection<HyperlinkTemplate> templates =
                    HyperlinkPlugin.getInstance().getCurrentHyperlinkTemplates();
                for (HyperlinkTemplate template : templates) {
                    EntityFilterInterface filter = template.getTotalFilter();
                    if (filter.accept(entity)) {
                        // Templates share the set with hyperlinks, so an ItemNode's leaves can
                        // hold either kind.
                        visibleHyperlinks.add(template);
                    }
                }
            }

            return visibleHyperlinks;
        }
    }

    /**
     * Hyperlinks seen by every node: the current item's own, or all in the current model. The
     * result is empty whenever no model is loaded, even with an item, and is passed through
     * Hyperlink.getSortedHyperlinks.
     */
    private Hyperlink[] getVisibleHyperlinks()
    {
        Collection<Hyperlink> hyperlinks = Collections.emptyList();
        SModel currentModel = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        if (currentModel != null) {
            HashSet<Hyperlink> set = new HashSet<>();
            if (currentItem != null) {
                set.addAll(currentItem.getHyperlinks());
            } else {
                currentModel.findAll(Hyperlink.class, set);
            }
            hyperlinks = set;
        }
        return Hyperlink.getSortedHyperlinks(hyperlinks);
    }
}
