package com.renlerex.saf.plugins.hyperlinkplugin;

import com.renlerex.resource.Resource;
import com.renlerex.resource.ResourceFile;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.Hyperlink;
import com.renlerex.sae.redox.HyperlinkFilter;
import com.renlerex.sae.redox.HyperlinksTo;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.IView;
import com.renlerex.saf.core.Perspective;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.javascript.JavaScriptUtils;
import com.renlerex.saf.core.ui.SafOpenDialog;
import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkPluginStateChangedEvent.Type;
import com.renlerex.saf.plugins.hyperlinkplugin.ui.HyperlinkView;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plugin of the hyperlinks of a model: a hyperlink (a URL or file with a topic) belongs to the
 * items it is related to with {@link HyperlinksTo}, and to every item that one of its filters
 * accepts. Hyperlink templates, opened from files, give each entity that their filter accepts a
 * hyperlink computed by their script.
 */
@ExtensionInterface
public final class HyperlinkPlugin extends DefaultPlugIn
{
    private static final Logger logger = LoggerFactory.getLogger(HyperlinkPlugin.class);

    /** The entities that may have hyperlinks: those the filtering plugin supports. */
    public static final EntityFilterInterface SUPPORTED_CLASSES_FILTER = new SupportedClassesFilter();

    private static HyperlinkPlugin instance;

    private final List<HyperlinkTemplate> templates = new ArrayList<HyperlinkTemplate>();

    private HyperlinkView view;

    private HyperlinkPlugin()
    {
        // Singleton
    }

    public static synchronized HyperlinkPlugin getInstance()
    {
        if (instance == null)
        {
            instance = new HyperlinkPlugin();
        }
        return instance;
    }

    /**
     * Accepts the entities of the classes the filtering plugin supports.
     */
    private static final class SupportedClassesFilter implements EntityFilterInterface
    {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean accept(Entity entity)
        {
            return entity instanceof SEntity && FilteringPlugin.isSupportedClass(entity.getClass());
        }
    }

    /**
     * Accepts the hyperlinks equal to a given one (same URL, topic and kind).
     */
    public static final class HyperlinkMatcher implements EntityFilterInterface
    {
        private static final long serialVersionUID = 1L;

        private final Hyperlink hyperlink;

        public HyperlinkMatcher(Hyperlink hyperlink)
        {
            this.hyperlink = hyperlink;
        }

        @Override
        public boolean accept(Entity entity)
        {
            return hyperlink.equals(entity);
        }
    }

    public synchronized HyperlinkView getView()
    {
        if (view == null)
        {
            view = new HyperlinkView(this);
        }
        return view;
    }

    @Override
    public IView[] getViews(Perspective perspective)
    {
        return new IView[] {getView()};
    }

    /**
     * Adds to {@code links} the hyperlinks of the item: those related to it, those of its model
     * whose filters accept it, and those that the current templates give it.
     */
    public void collectHyperlinks(Item item, Collection<Hyperlink> links)
    {
        item.getRelated(HyperlinksTo.class, false, Hyperlink.class, 1, links);
        if (item instanceof Entity)
        {
            // Hyperlinks are kept in the root model (see addHyperlink), also for items of sub-models.
            Model model = ((Entity) item).getModel() != null ? ((Entity) item).getModel().getRootModel() : null;
            if (model != null)
            {
                for (Enumeration<Hyperlink> e = model.getEntities(Hyperlink.class); e.hasMoreElements();)
                {
                    Hyperlink hyperlink = e.nextElement();
                    for (HyperlinkFilter<Item> filter : hyperlink.getFilters())
                    {
                        if (filter.accept(item))
                        {
                            links.add(hyperlink);
                            break;
                        }
                    }
                }
            }
            if (item instanceof SEntity)
            {
                for (HyperlinkTemplate template : templates)
                {
                    if (template.getTotalFilter().accept((Entity) item))
                    {
                        links.add(new Hyperlink(template, (SEntity) item));
                    }
                }
            }
        }
    }

    /**
     * @return the hyperlinks of the current product model
     */
    public Collection<Hyperlink> getCurrentHyperlinks()
    {
        List<Hyperlink> links = new ArrayList<Hyperlink>();
        SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        if (model != null)
        {
            for (Enumeration<Hyperlink> e = model.getEntities(Hyperlink.class); e.hasMoreElements();)
            {
                links.add(e.nextElement());
            }
        }
        return links;
    }

    /**
     * @return the open hyperlink templates
     */
    public Collection<HyperlinkTemplate> getCurrentHyperlinkTemplates()
    {
        return Collections.unmodifiableList(templates);
    }

    /**
     * @return the hyperlinks of the current model followed by the open templates
     */
    public List<Object> getCurrentHyperlinksAndHyperlinkTemplates()
    {
        List<Object> all = new ArrayList<Object>(getCurrentHyperlinks());
        all.addAll(templates);
        return all;
    }

    /**
     * @return what the user may edit: the hyperlinks of the current model, sorted, and, when
     *         JavaScript editing is enabled, the templates whose file is not protected
     */
    public Object[] getUnprotectedLinks()
    {
        List<Object> links = new ArrayList<Object>(Arrays.asList(Hyperlink.getSortedHyperlinks(getCurrentHyperlinks())));
        if (JavaScriptUtils.isJavaScriptEditingEnabled())
        {
            for (HyperlinkTemplate template : templates)
            {
                if (template.getResource() == null || !template.getResource().isProtected())
                {
                    links.add(template);
                }
            }
        }
        return links.toArray();
    }

    /**
     * Creates a hyperlink in the model, for the given filters and items.
     *
     * @param relative true to store a file path relative to the model's file
     */
    public Hyperlink addHyperlink(ModelHandlingPlugin<?> modelHandlingPlugin, Model model, String url, String topic,
        boolean relative, boolean file, Collection<HyperlinkFilter<Item>> filters, Collection<Item> items)
    {
        Hyperlink hyperlink = new Hyperlink(url, topic, relative, file, filters);
        model.add(hyperlink);
        setRelativeTo(hyperlink, model, relative, file);
        for (Item item : items)
        {
            hyperlink.relate(HyperlinksTo.class, item, true);
        }
        changed(modelHandlingPlugin, Type.HYPERLINK_ADDED, hyperlink);
        return hyperlink;
    }

    private static void setRelativeTo(Hyperlink hyperlink, Model model, boolean relative, boolean file)
    {
        File modelFile = model.getRootModel().getFile();
        if (relative && file && modelFile != null && modelFile.getParentFile() != null)
        {
            hyperlink.setRelativeTo(modelFile.getParentFile());
        }
    }

    /**
     * Changes the URL, topic and kind of a hyperlink; every item keeps it.
     */
    public void modifyHyperlink(ModelHandlingPlugin<?> modelHandlingPlugin, Model model, Hyperlink hyperlink,
        String url, String topic, boolean relative, boolean file)
    {
        hyperlink.setUrl(url);
        hyperlink.setTopic(topic);
        hyperlink.setRelative(relative);
        hyperlink.setIsFile(file);
        setRelativeTo(hyperlink, model, relative, file);
        changed(modelHandlingPlugin, Type.HYPERLINK_MODIFIED, hyperlink);
    }

    /**
     * Takes the hyperlink from the given items and filters; a hyperlink left with neither is
     * deleted.
     */
    public void removeHyperlink(ModelHandlingPlugin<?> modelHandlingPlugin, Hyperlink hyperlink,
        Collection<HyperlinkFilter<Item>> filters, Collection<Item> items)
    {
        for (Item item : items)
        {
            hyperlink.unrelate(HyperlinksTo.class, item);
        }
        for (HyperlinkFilter<Item> filter : filters)
        {
            hyperlink.removeFilter(filter);
        }
        if (hyperlink.getRelated(HyperlinksTo.class).isEmpty() && hyperlink.getFilters().isEmpty())
        {
            hyperlink.delete();
        }
        changed(modelHandlingPlugin, Type.HYPERLINK_REMOVED, hyperlink);
    }

    /**
     * Deletes the hyperlink from its model.
     */
    public void removeHyperlink(Hyperlink hyperlink)
    {
        hyperlink.delete();
        changed(ProductModelHandlingPlugin.getInstance(), Type.HYPERLINK_REMOVED, hyperlink);
    }

    /**
     * Gives the hyperlink to the items as well, and adds the filter to it unless it has it.
     */
    public void assignHyperlink(Hyperlink hyperlink, Set<Item> items, HyperlinkFilter<Item> filter)
    {
        for (Item item : items)
        {
            hyperlink.relate(HyperlinksTo.class, item, true);
        }
        if (filter != null && !hyperlink.hasFilter(filter))
        {
            hyperlink.addFilter(filter);
        }
        changed(ProductModelHandlingPlugin.getInstance(), Type.HYPERLINK_MODIFIED, hyperlink);
    }

    /**
     * Takes the hyperlink from the items; with the fixed filter it keeps its filters.
     */
    public void unassignHyperlink(Hyperlink hyperlink, Set<Item> items, HyperlinkFilter<Item> filter)
    {
        for (Item item : items)
        {
            hyperlink.unrelate(HyperlinksTo.class, item);
        }
        if (filter != null && filter != HyperlinkFilter.FixedFilter.INSTANCE)
        {
            hyperlink.removeFilter(filter);
        }
        changed(ProductModelHandlingPlugin.getInstance(), Type.HYPERLINK_MODIFIED, hyperlink);
    }

    private void changed(ModelHandlingPlugin<?> modelHandlingPlugin, Type type, Object changed)
    {
        if (modelHandlingPlugin != null && modelHandlingPlugin.getCurrentModel() != null)
        {
            modelHandlingPlugin.setModelModified(true);
        }
        firePlugInStateChangedEvent(new HyperlinkPluginStateChangedEvent(this, type, changed));
    }

    public void addHyperlinkTemplate(HyperlinkTemplate template)
    {
        if (template != null && !templates.contains(template))
        {
            templates.add(template);
            firePlugInStateChangedEvent(new HyperlinkPluginStateChangedEvent(this, Type.TEMPLATE_ADDED, template));
        }
    }

    public void removeHyperlinkTemplate(HyperlinkTemplate template)
    {
        if (templates.remove(template))
        {
            firePlugInStateChangedEvent(new HyperlinkPluginStateChangedEvent(this, Type.TEMPLATE_REMOVED, template));
        }
    }

    /**
     * Reads hyperlink templates (serialized) from the given files or resources and adds them; a
     * file that cannot be read is reported.
     */
    public void openTemplates(Component parent, List<?> files)
    {
        for (Object file : files)
        {
            Resource resource = file instanceof File ? new ResourceFile((File) file, null) : (Resource) file;
            try (InputStream in = resource.getInputStream(); ObjectInputStream objects = new ObjectInputStream(in))
            {
                HyperlinkTemplate template = (HyperlinkTemplate) objects.readObject();
                template.setResource(resource);
                addHyperlinkTemplate(template);
            }
            catch (IOException | ClassNotFoundException | ClassCastException e)
            {
                logger.error("Hyperlink template {} could not be read", resource, e);
                JOptionPane.showMessageDialog(parent, getString("HyperlinkPlugin.OpenTemplateFailed", resource.getName()),
                    getString("HyperlinkPlugin.NAME"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Lets the user choose hyperlink template files.
     *
     * @param directory the folder to start in, or null
     * @return the chosen resources, or null when cancelled
     */
    public static List<Resource> showOpenFileChooser(ActionEvent event, File directory, boolean multiSelection)
    {
        SafOpenDialog dialog = new SafOpenDialog(AbstractSafAction.getWindowComponentFromEvent(event),
            getInstance().getString("HyperlinkPlugin.OpenTemplateTitle"), "HyperlinkTemplate");
        dialog.setMultiSelectionEnabled(multiSelection);
        if (directory != null)
        {
            dialog.setDefaultDirectory(directory);
        }
        if (dialog.showOpenDialog() != JFileChooser.APPROVE_OPTION)
        {
            return null;
        }
        return dialog.getSelectedResources();
    }

    @Override
    public ResourceBundle initResources(Locale locale)
    {
        return ResourceBundle.getBundle("com.renlerex.saf.plugins.hyperlinkplugin.res.HyperlinkPlugin", locale);
    }

    @Override
    public void exit()
    {
    }

    /**
     * The view follows the hyperlinks and the product model (opened, changed, closed).
     */
    @Override
    public void update(PluginStateChangedEvent event)
    {
        if (view != null && (event instanceof HyperlinkPluginStateChangedEvent
            || event.getPlugin() == ProductModelHandlingPlugin.getInstance()))
        {
            view.update();
        }
    }
}
