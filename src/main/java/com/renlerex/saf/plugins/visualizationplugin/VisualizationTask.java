package com.renlerex.saf.plugins.visualizationplugin;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * A unit of visualization work. A task is handed to {@link VisualizerInterface#visualize(VisualizationTask)},
 * which stops rendering, runs {@link #visualize(VisualizationInterface)} and renders the result
 * once.
 */
@ExtensionInterface
public abstract class VisualizationTask
    implements Visualizable
{
    @Override
    public abstract void visualize(VisualizationInterface vi);
}
