package com.renlerex.saf.plugins.compartmentationplugin.actions;

import com.renlerex.sae.renlerex.construction.SCompartment;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.plugins.compartmentationplugin.CompartmentVisualizationTask;
import com.renlerex.saf.plugins.compartmentationplugin.CompartmentationPlugin;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Collection;

/**
 * Shows the compartments selected in the compartmentation view (all of them when none is
 * selected) with their bounding walls, and the other elements transparent.
 */
@ExtensionInterface
public final class VisualizeOtherTransparentAction
    extends AbstractPluginAction<CompartmentationPlugin>
{
    private static final long serialVersionUID = 1L;

    public VisualizeOtherTransparentAction(CompartmentationPlugin plugin)
    {
        super(plugin, "VisualizeOtherTransparentAction", 1);
        // Enabled while a model is open; later the plugin switches it on model and geometry events.
        setEnabled(ProductModelFactory.getInstance().getModel() != null);
    }

    @Override
    public void performAction(ActionEvent event)
    {
        Collection<?> compartments = getPlugin().getPanel().getSelectedUserObjects(SCompartment.class);
        if (compartments.isEmpty()) {
            compartments = Arrays.asList(getPlugin().getAllCompartments());
        }
        CompartmentVisualizationTask task = new CompartmentVisualizationTask(true);
        task.setCompartments(compartments);
        VisualizationPlugin.getInstance().getVisualizer().visualize(task);
    }
}
