package com.renlerex.smc.api.rendering;

import com.renlerex.smc.api.visualization.VisualizationItem;

import java.util.Collection;

/**
 * Shows visualization items in the 3D view.
 */
public interface VisualizationItemInterface
{
    void visualize(VisualizationItem item);

    void visualize(Collection<VisualizationItem> items);

    void removeAll();

    /**
     * @param id the key of the visualization item to remove
     */
    void remove(String id);

    /**
     * Adds the shown visualization items to the given collection.
     */
    void getVisualizationItems(Collection<VisualizationItem> visualizationItems);
}
