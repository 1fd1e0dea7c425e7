/*
 * Exposes rendering sub-interfaces, of which only the visualization item interface is supplied;
 * asking for the section or footprint interface throws a RuntimeException.
 */
package com.renlerex.smc.api.impl.visualization;

import com.renlerex.smc.api.rendering.FootprintInterface;
import com.renlerex.smc.api.rendering.SectionInterface;
import com.renlerex.smc.api.rendering.VisualizationInterface;
import com.renlerex.smc.api.rendering.VisualizationItemInterface;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public final class SMCVisualizationHandler
    implements VisualizationInterface
{
    /**
     * Created once with the handler, so every getVisualizationItemInterface call returns this same
     * instance.
     */
    private final SMCVisualizationItemHandler itemHandler = new SMCVisualizationItemHandler();

    @Override
    public SectionInterface getSectionInterface()
    {
        throw new RuntimeException( "Not Implemented" );
    }

    @Override
    public VisualizationItemInterface getVisualizationItemInterface()
    {
        return itemHandler;
    }

    @Override
    public FootprintInterface getFootprintInterface()
    {
        throw new RuntimeException( "Not Implemented" );
    }
}
