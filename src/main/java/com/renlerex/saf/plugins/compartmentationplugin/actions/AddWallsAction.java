package com.renlerex.saf.plugins.compartmentationplugin.actions;

import com.renlerex.sae.renlerex.construction.SCompartment;
import com.renlerex.saf.plugins.compartmentationplugin.CompartmentationPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collection;

/**
 * Adds the walls and columns of the selection basket to the bounds of the selected compartment.
 */
@ExtensionInterface
public final class AddWallsAction
    extends WallsAction
{
    private static final long serialVersionUID = 1L;

    public AddWallsAction(CompartmentationPlugin plugin)
    {
        super(plugin, "AddWallsAction");
    }

    @Override
    protected void apply(SCompartment compartment, Collection<IComponent> walls)
    {
        getPlugin().addWallsToCompartment(compartment, walls);
    }
}
