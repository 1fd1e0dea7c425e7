/*
 * Decides whether the product models at hand meet a discipline requirement. checkIsComplete counts
 * the SModel entities held by the product plugin's current model whose discipline is in the set,
 * or all of them when the set is empty, and marks the task complete once that count reaches
 * modelCount. plugInChanged reruns the check on each model handling event of the product plugin.
 * actionPerformed hands over to the plugin's add or open action, and all texts and the icon come
 * from that plugin's resources.
 */
package com.renlerex.saf.plugins.modelhandling;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import javax.swing.Icon;

/**
 * Plugin task "open the models": it is complete when the open models include at least the
 * required number of models of the required disciplines (of any discipline when none is given).
 */
@ExtensionInterface
public class DisciplinePluginTask extends PluginTask
{
    private static final long serialVersionUID = 1L;

    private final Set<BuildingIndustryDomains> domains;

    private final int modelCount;

    /**
     * @param modelCount number of models of any discipline needed
     */
    public DisciplinePluginTask(int modelCount)
    {
        this(new BuildingIndustryDomains[0], modelCount);
    }

    public DisciplinePluginTask(BuildingIndustryDomains[] domains)
    {
        this(domains, 1);
    }

    public DisciplinePluginTask(Collection<BuildingIndustryDomains> domains)
    {
        this(domains.toArray(new BuildingIndustryDomains[domains.size()]), 1);
    }

    /**
     * @param domains disciplines of which the models are needed; empty for any
     * @param modelCount number of such models needed
     */
    public DisciplinePluginTask(BuildingIndustryDomains[] domains, int modelCount)
    {
        // The LinkedHashSet drops duplicate disciplines and keeps their given order, so the
        // default name lists each one once; equals compares the sets regardless of order.
        this.domains = new LinkedHashSet<BuildingIndustryDomains>(Arrays.asList(domains));
        this.modelCount = modelCount;
    }

    @Override
    public void checkIsComplete()
    {
        int found = 0;
        SModel current = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        if (current != null)
        {
            // Only the SModel entities of the current model are counted here, not the current
            // model itself.
            for (Enumeration<SModel> models = current.getEntities(SModel.class); models.hasMoreElements();)
            {
                SModel model = models.nextElement();
                if (domains.isEmpty() || domains.contains(model.getDomain()))
                {
                    found++;
                }
            }
            // When no held model matched, the current model itself counts as one if its discipline
            // fits. For example, a lone architecture model with domains {ARCHITECTURE} gives found
            // 1, but this path never gives more than 1, so modelCount 2 stays incomplete.
            if (found == 0 && (domains.isEmpty() || domains.contains(current.getDomain())))
            {
                found = 1;
            }
        }
        // A modelCount of zero or less makes the task complete even when no model is current.
        setComplete(found >= modelCount);
    }

    @Override
    public void plugInChanged(PluginStateChangedEvent event)
    {
        if (event instanceof ModelHandlingPluginStateChangedEvent
            && event.getPlugin() == ProductModelHandlingPlugin.getInstance())
        {
            checkIsComplete();
        }
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        ProductModelHandlingPlugin plugin = ProductModelHandlingPlugin.getInstance();
        // With a model at hand, the multi-model add action adds more; otherwise the plain open
        // action runs.
        if (plugin.isModel())
        {
            plugin.getMultiModelAddAction().actionPerformed(event);
        }
        else
        {
            plugin.getOpenAction().actionPerformed(event);
        }
    }

    @Override
    public Icon getIcon()
    {
        ProductModelHandlingPlugin plugin = ProductModelHandlingPlugin.getInstance();
        return plugin.getIcon(plugin.getString("pluginIcon"));
    }

    @Override
    public String getType()
    {
        return ProductModelHandlingPlugin.getInstance().getString("DisciplinePluginTask.TYPE");
    }

    @Override
    protected String getDefaultName()
    {
        StringJoiner names = new StringJoiner(", ");
        for (BuildingIndustryDomains domain : domains)
        {
            names.add(domain.toString());
        }
        // The "Any" key still gets the empty joined names and the count as arguments, so both
        // texts take the same parameters.
        String key = domains.isEmpty() ? "DisciplinePluginTask.NAME.Any" : "DisciplinePluginTask.NAME";
        return ProductModelHandlingPlugin.getInstance().getString(key, names.toString(), modelCount);
    }

    @Override
    protected String getDefaultDescription()
    {
        return ProductModelHandlingPlugin.getInstance().getString("DisciplinePluginTask.SHORT_DESCRIPTION");
    }

    @Override
    protected int getDefaultSortPriority()
    {
        return 100;
    }

    @Override
    public PluginTask clone(Map<Entity, Entity> cloneMap)
    {
        // Rebuilds the task from its disciplines and count, then set copies the inherited state.
        DisciplinePluginTask task =
            new DisciplinePluginTask(domains.toArray(new BuildingIndustryDomains[domains.size()]), modelCount);
        task.set(this);
        return task;
    }

    @Override
    public int hashCode()
    {
        // Uses the same two fields as equals, so equal tasks hash alike.
        return domains.hashCode() * 31 + modelCount;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof DisciplinePluginTask))
        {
            return false;
        }
        DisciplinePluginTask other = (DisciplinePluginTask) obj;
        return domains.equals(other.domains) && modelCount == other.modelCount;
    }
}
