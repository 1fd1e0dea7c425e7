package com.renlerex.smc.api.rendering;

/**
 * Gives the parts of the 3D view that show sections, components, visualization items and
 * footprints.
 */
public interface VisualizationInterface
{
    SectionInterface getSectionInterface();

    ComponentInterface getComponentInterface();

    VisualizationItemInterface getVisualizationItemInterface();

    FootprintInterface getFootprintInterface();
}
