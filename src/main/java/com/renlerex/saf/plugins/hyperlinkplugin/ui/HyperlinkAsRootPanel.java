/*
 * Builds a tree that starts from hyperlinks. The root lists one given hyperlink, or else every
 * hyperlink of the current model plus a templates group when any templates exist. A hyperlink node
 * shows its non-fixed filters and then the targets those filters do not hide. A template node
 * shows the model entities its total filter accepts. Children are recomputed from the plugins on
 * each request, so the tree follows the current model and templates.
 */
package com.renlerex.saf.plugins.hyperlinkplugin.ui;

import com.renlerex.sae.redox.Hyperlink;
import com.renlerex.sae.redox.HyperlinkFilter;
import com.renlerex.sae.redox.HyperlinksTo;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.ui.IObjectTreeTableLeafNode;
import com.renlerex.sae.ui.IObjectTreeTableNode;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkPlugin;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkTemplate;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.Vector;

/**
 * The panel for showing hyperlinks for a single relation from entities.
 */
@ExtensionInterface
public final class HyperlinkAsRootPanel
    extends HyperlinkPanel
{
    private static final long serialVersionUID = 1L;
    /**
     * Hyperlink shown alone at the root, or null to list all hyperlinks and templates; fixed at
     * construction.
     */
    private final Hyperlink currentHyperlink;

    @SuppressWarnings("synthetic-access")
    public HyperlinkAsRootPanel()
    {
        currentHyperlink = null;

        setName(getClass().getSimpleName());
        setRoot(new RootNode());
    }

    @SuppressWarnings("synthetic-access")
    public HyperlinkAsRootPanel(Hyperlink hyperlink)
    {
        currentHyperlink = hyperlink;

        setName(getClass().getSimpleName());
        setRoot(new RootNode());
    }

    /**
     * Lists, as leaves, each entity of the current model accepted by the template's total filter;
     * it has none when no model is loaded.
     */
    protected final class TemplateNode
        extends IObjectTreeTableNode
    {
        public TemplateNode(HyperlinkTemplate template)
        {
            super(template);
        }

        @Override
        protected IObjectTreeTableNode create(Object object)
        {
            return new IObjectTreeTableLeafNode(object);
        }

        @Override
        protected Collection getChildren()
        {
            Collection<SEntity> entities = new Vector<>();
            HyperlinkTemplate template = (HyperlinkTemplate) userObject;
            SModel currentModel = ProductModelHandlingPlugin.getInstance().getCurrentModel();
            if (currentModel != null) {
                entities.addAll(
                    Arrays.asList(currentModel.findAll(SEntity.class, template.getTotalFilter())));
            }
            return entities;
        }
    }

    protected final class TemplatesNode
        extends IObjectTreeTableNode
    {
        private TemplatesNode()
        {
            // The class object itself is the user object, matching the marker the root adds as a
            // child.
            super(TemplatesNode.class);
        }

        @Override
        protected IObjectTreeTableNode create(Object object)
        {
            return new TemplateNode((HyperlinkTemplate) object);
        }

        @Override
        protected Collection getChildren()
        {
            return HyperlinkPlugin.getInstance().getCurrentHyperlinkTemplates();
        }

        @Override
        public String toString()
        {
            // Gives the node its localized label, since its user object is only a class token.
            return HyperlinkPlugin.getInstance().getString("HyperlinkAsRootPanel.HyperlinkTemplates");
        }
    }

    private final class RootNode
        extends IObjectTreeTableNode
    {
        public RootNode()
        {
            super(null);
        }

        @Override
        protected IObjectTreeTableNode create(Object object)
        {
            // Anything that is not a hyperlink is the TemplatesNode marker, so a fresh
            // TemplatesNode is built for it.
            if (object instanceof Hyperlink) {
                return new HyperlinkNode((Hyperlink) object);
            } else {
                return new TemplatesNode();
            }
        }

        @Override
        protected Collection getChildren()
        {
            ArrayList<Object> objects = new ArrayList<>();
            // A given hyperlink is shown alone, without the templates group.
            if (currentHyperlink != null) {
                objects.add(currentHyperlink);
            } else {
                SModel currentModel = ProductModelHandlingPlugin.getInstance().getCurrentModel();
                if (currentModel != null) {
                    ArrayList<Hyperlink> hyperlinks = new ArrayList<>();
                    currentModel.findAll(Hyperlink.class, hyperlinks);
                    objects.addAll(hyperlinks);
                }
                // The marker is appended after the hyperlinks, so the templates group comes last,
                // and only when templates exist.
                if (!HyperlinkPlugin.getInstance().getCurrentHyperlinkTemplates().isEmpty()) {
                    objects.add(TemplatesNode.class);
                }
            }
            return objects;
        }
    }

    private static final class HyperlinkNode
        extends IObjectTreeTableNode
    {
        public HyperlinkNode(Hyperlink hyperlink)
        {
            super(hyperlink);
        }

        @Override
        protected IObjectTreeTableNode create(Object object)
        {
            return new IObjectTreeTableLeafNode(object);
        }

        @Override
        protected Collection getChildren()
        {
            // Filters come first, then the targets left over. Example: targets A and B with one
            // filter accepting A give the filter followed by B.
            Hyperlink hyperlink = (Hyperlink) userObject;
            SortedSet<Item> set = hyperlink.getRelated(HyperlinksTo.class, true);
            Collection<HyperlinkFilter<Item>> filters = hyperlink.getFilters();
            ArrayList<Object> objects = new ArrayList<>(filters.size());
            for (HyperlinkFilter filter : filters) {
                // Fixed filters are neither listed nor applied.
                if (filter == HyperlinkFilter.FixedFilter.INSTANCE) {
                    continue;
                }
                objects.add(filter);
                Iterator<Item> iterator = set.iterator();
                while (iterator.hasNext()) {
                    Item item = iterator.next();
                    if (filter.accept(item)) {
                        iterator.remove();
                    }
                }
            }
            objects.addAll(set);
            return objects;
        }
    }
}
