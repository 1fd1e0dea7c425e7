package com.renlerex.saf.plugins.compartmentationplugin.actions;

import com.renlerex.sae.renlerex.construction.SCompartment;
import com.renlerex.saf.plugins.compartmentationplugin.CompartmentationPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collection;

/**
 * Removes the walls and columns of the selection basket from the bounds of the selected
 * compartment.
 */
@ExtensionInterface
public final class RemoveWallsAction
    extends WallsAction
{
    private static final long serialVersionUID = 1L;

    public RemoveWallsAction(CompartmentationPlugin plugin)
    {
        super(plugin, "RemoveWallsAction");
    }

    @Override
    protected void apply(SCompartment compartment, Collection<IComponent> walls)
    {
        getPlugin().removeWallsFromCompartment(compartment, walls);
    }
}
