package com.renlerex.saf.plugins.modelhandling.actions;

import com.renlerex.resource.Resource;
import com.renlerex.resource.ResourceFile;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.StatefulResource;
import com.renlerex.sai.pmi.IModel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * Opens the files that the plugin recommends (see
 * {@link ModelHandlingPlugin#getRecommendedFiles()}) and that are not open yet. The user picks
 * them from a list; {@link #openAllFixedFiles()} opens the fixed ones without asking.
 *
 * @param <T> model type
 */
@ExtensionInterface
public class OpenRecommendedFilesAction<T extends IModel> extends AbstractPluginAction<ModelHandlingPlugin<T>>
{
    private static final long serialVersionUID = 1L;

    /** The file to preselect the next time the list is shown; null preselects all. */
    private Resource preselected;

    public OpenRecommendedFilesAction(ModelHandlingPlugin<T> plugin)
    {
        super(plugin, "OpenRecommendedFilesAction.NAME", "OpenRecommendedFilesAction.SHORT_DESCRIPTION",
            "OpenRecommendedFilesAction.SMALL_ICON", 1);
        setEnabled(false);
    }

    /**
     * Returns the recommended files that exist and are not open, sorted.
     *
     * @param onlyFixed true to return only the fixed ones
     */
    public List<StatefulResource> findRecommendedFiles(boolean onlyFixed)
    {
        Set<Resource> open = new HashSet<Resource>();
        for (T model : plugin.getModels())
        {
            Resource resource = plugin.getResource(model);
            if (resource != null)
            {
                open.add(resource);
            }
        }
        Vector<StatefulResource> result = new Vector<StatefulResource>();
        if (plugin.getRecommendedFiles() == null)
        {
            return result;
        }
        for (StatefulResource recommended : plugin.getRecommendedFiles())
        {
            Resource resource = recommended.getResource();
            if ((onlyFixed && !recommended.isFixed()) || resource == null || open.contains(resource))
            {
                continue;
            }
            if (resource instanceof ResourceFile)
            {
                File file = ((ResourceFile) resource).getFile();
                if (file == null || !file.exists() || isOpen(file))
                {
                    continue;
                }
            }
            result.add(recommended);
        }
        Collections.sort(result);
        return result;
    }

    private boolean isOpen(File file)
    {
        for (T model : plugin.getModels())
        {
            if (file.equals(plugin.getFile(model)))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Preselects the given recommended file the next time the list is shown.
     */
    public void setRecommendedFiles(Resource resource)
    {
        this.preselected = resource;
    }

    /**
     * Opens every fixed recommended file that is not open yet.
     */
    public void openAllFixedFiles()
    {
        open(findRecommendedFiles(true));
    }

    private void open(List<StatefulResource> resources)
    {
        for (int i = 0; i < resources.size(); i++)
        {
            plugin.getOpenAction().openModel(resources.get(i).getResource(), i == resources.size() - 1);
        }
    }

    @Override
    public void performAction(ActionEvent event)
    {
        List<StatefulResource> resources = findRecommendedFiles(false);
        if (resources.isEmpty())
        {
            JOptionPane.showMessageDialog(getWindowComponentFromEvent(event),
                plugin.getString("OpenRecommendedFilesAction.NO_RECOMMENDED_FILES"));
            return;
        }
        JList<StatefulResource> list = new JList<StatefulResource>(new Vector<StatefulResource>(resources));
        list.setSelectionInterval(0, resources.size() - 1);
        for (int i = 0; preselected != null && i < resources.size(); i++)
        {
            if (preselected.equals(resources.get(i).getResource()))
            {
                list.setSelectedIndex(i);
            }
        }
        preselected = null;
        int option = JOptionPane.showConfirmDialog(getWindowComponentFromEvent(event), new JScrollPane(list),
            plugin.getString("OpenRecommendedFilesAction.TITLE"), JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.PLAIN_MESSAGE);
        if (option == JOptionPane.OK_OPTION)
        {
            open(list.getSelectedValuesList());
        }
    }

    @Override
    public void reactToPluginEvent(PluginStateChangedEvent event)
    {
        // Recommended files are looked up only in sessions that have this action's modules.
        setEnabled(isEnoughModules() && plugin.canModelActionsBeEnabled() && !findRecommendedFiles(false).isEmpty());
    }
}
