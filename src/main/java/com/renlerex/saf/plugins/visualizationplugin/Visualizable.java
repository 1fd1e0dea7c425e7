package com.renlerex.saf.plugins.visualizationplugin;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Something that can show itself in the 3D view through a visualization interface.
 */
@ExtensionInterface
public interface Visualizable
{
    /**
     * Shows this object with the given visualization interface.
     */
    void visualize(VisualizationInterface vi);
}
