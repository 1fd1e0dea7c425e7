/*
 * Gets the selected compartments from the plugin's panel, where a selected type row stands for all
 * its compartments. If there are any and the user confirms, it deletes each one, rebuilds the
 * panel and marks the model as modified.
 */
package com.renlerex.saf.plugins.compartmentationplugin.actions;

import com.renlerex.sae.renlerex.construction.SCompartment;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.compartmentationplugin.CompartmentationPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.JOptionPane;

/**
 * Deletes the compartments selected in the compartmentation view, after a confirmation.
 */
@ExtensionInterface
public final class RemoveAction
    extends AbstractPluginAction<CompartmentationPlugin>
{
    private static final long serialVersionUID = 1L;

    public RemoveAction(CompartmentationPlugin plugin)
    {
        super(plugin, "RemoveAction", 1);
        // The panel enables this action while at least one compartment is selected.
        setEnabled(false);
    }

    @Override
    public void performAction(ActionEvent event)
    {
        Collection<?> compartments = getPlugin().getPanel().getSelectedUserObjects(SCompartment.class);
        // With nothing selected, no dialog is shown. Cancel, or closing the dialog (which does not
        // return OK_OPTION), also returns without deleting.
        if (compartments.isEmpty()
            || JOptionPane.showConfirmDialog(Application.getApplication().getFrame(),
                getPlugin().getResources().getString("RemoveAction.CONFIRM"),
                getPlugin().getResources().getString("RemoveAction.NAME"),
                JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
            return;
        }
        for (Object compartment : compartments) {
            ((SCompartment)compartment).delete();
        }
        // The tree is rebuilt so that the deleted compartments vanish from it. This also resets
        // the selection and the enabled actions.
        getPlugin().getPanel().update();
        ProductModelHandlingPlugin.getInstance().setModelModified(true);
    }
}
