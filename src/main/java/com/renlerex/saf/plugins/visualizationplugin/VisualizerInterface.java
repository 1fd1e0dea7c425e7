package com.renlerex.saf.plugins.visualizationplugin;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * The visualizer that {@link VisualizationPlugin#getVisualizer()} hands out: the entry point that
 * runs visualization tasks, entities and stored visualizations against the 3D view.
 */
@ExtensionInterface
public interface VisualizerInterface
    extends VisualizationInterface
{
}
