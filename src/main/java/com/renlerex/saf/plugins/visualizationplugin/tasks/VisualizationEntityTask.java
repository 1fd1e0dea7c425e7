/*
 * Collects visualization entities in a list and, on visualize, passes each one to the
 * VisualizationInterface in the order it was added. Entities can come from a constructor or from
 * later calls to add. An entity added after visualize is shown only by a further visualize call.
 * The collection constructor copies the elements into the task's own list.
 */
package com.renlerex.saf.plugins.visualizationplugin.tasks;

import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.entities.VisualizationEntity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Adds visualization entities to the 3D view.
 */
@ExtensionInterface
public class VisualizationEntityTask
    extends VisualizationTask
{
    private final ArrayList<VisualizationEntity> entities = new ArrayList<VisualizationEntity>();

    public VisualizationEntityTask()
    {
    }

    public VisualizationEntityTask(VisualizationEntity entity)
    {
        add(entity);
    }

    public VisualizationEntityTask(Collection<? extends VisualizationEntity> entities)
    {
        this.entities.addAll(entities);
    }

    public void add(VisualizationEntity entity)
    {
        entities.add(entity);
    }

    @Override
    public void visualize(VisualizationInterface vi)
    {
        for (VisualizationEntity entity : entities)
        {
            vi.visualize(entity);
        }
    }
}
