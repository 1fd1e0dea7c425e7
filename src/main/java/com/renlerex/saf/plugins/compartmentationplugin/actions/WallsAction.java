package com.renlerex.saf.plugins.compartmentationplugin.actions;

import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SCompartment;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.compartmentationplugin.CompartmentationPlugin;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.sai.pmi.IComponent;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JOptionPane;

/**
 * Base of the actions that change the bounding walls of the compartment selected in the
 * compartmentation view with the walls and columns in the selection basket.
 */
abstract class WallsAction
    extends AbstractPluginAction<CompartmentationPlugin>
{
    private static final long serialVersionUID = 1L;

    WallsAction(CompartmentationPlugin plugin, String resourceId)
    {
        super(plugin, resourceId, 1);
        setEnabled(false);
    }

    @Override
    public void performAction(ActionEvent event)
    {
        Collection<?> compartments = getPlugin().getPanel().getSelectedUserObjects(SCompartment.class);
        Collection<IComponent> walls = new ArrayList<IComponent>();
        for (IComponent component : SelectionPlugin.getInstance().getSelection()) {
            if (component instanceof SWall || component instanceof SColumn) {
                walls.add(component);
            }
        }
        if (compartments.size() != 1 || walls.isEmpty()) {
            JOptionPane.showMessageDialog(Application.getApplication().getFrame(),
                getPlugin().getResources().getString("WallsAction.SELECT_COMPARTMENT_AND_WALLS"));
            return;
        }
        apply((SCompartment)compartments.iterator().next(), walls);
    }

    /** Changes the bounding walls of the compartment with the given walls and columns. */
    protected abstract void apply(SCompartment compartment, Collection<IComponent> walls);
}
