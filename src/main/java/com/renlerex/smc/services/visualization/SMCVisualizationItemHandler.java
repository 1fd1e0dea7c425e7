package com.renlerex.smc.services.visualization;

import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.visualizationplugin.entities.VisualizationEntity;
import com.renlerex.smc.api.rendering.VisualizationItemInterface;
import com.renlerex.smc.api.visualization.VisualizationItem;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Containing implementation for methods regarding with handling {@link VisualizationItem}.
 *
 */
@ExtensionInterface
public final class SMCVisualizationItemHandler implements VisualizationItemInterface
{
    /**
     * Visualizes a {@link VisualizationItem}.
     *
     * @param item the {@link VisualizationItem} to be visualized
     */
    @Override
    public void visualize(VisualizationItem item)
    {
        // Items the converter cannot turn into an entity come back as null and are skipped without
        // notice.
        VisualizationEntity entity = VisualizationItemConverter.convertVisualizationItem(item);
        if (entity != null)
        {
            Java3dPlugin.getInstance().getSceneModel().addTemporaryVisualization(entity);
        }
    }

    /**
     * Visualizes a collection of {@link VisualizationItem}s.
     *
     * @param items the collection of {@link VisualizationItem}s to be rendered
     */
    @Override
    public void visualize(Collection<VisualizationItem> items)
    {
        // Each item is converted and added on its own, in iteration order. A null collection
        // throws.
        for (VisualizationItem item : items)
        {
            visualize(item);
        }
    }

    /**
     * Removes all visualization items previously added using
     * {@link #visualize(VisualizationItem)} or {@link #visualize(Collection)}.
     */
    @Override
    public void removeAll()
    {
        Java3dPlugin.getInstance().getSceneModel().clearTemporaryVisualization();
    }

    /**
     * Removes a temporary visualization from rendering based on it's ID.
     * 
     * @param id The visualization item ID to remove.
     */
    @Override
    public void remove(String id)
    {
        Java3dPlugin.getInstance().getSceneModel().removeTemporaryVisualization(id);
    }

    /**
     * Returns visualization items which should be rendered on 3D view.
     *
     * @param visualizationItems Output collection for visualization items.
     */
    @Override
    public void getVisualizationItems(Collection<VisualizationItem> visualizationItems)
    {
        // A null output collection is ignored. Results are appended without clearing what the
        // collection already holds.
        if (visualizationItems != null)
        {
            ArrayList<VisualizationEntity> items = new ArrayList<>();
            Java3dPlugin.getInstance().getSceneModel().getVisualizationEntities(items);

            visualizationItems.addAll(VisualizationItemConverter.convertVisualizationEntities(items));
        }
    }
}
