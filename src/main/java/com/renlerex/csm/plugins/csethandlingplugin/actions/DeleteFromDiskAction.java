/*
 * Deletes a constraint set from disk through the shared DeleteModelAction flow. This class
 * supplies the texts and icon from the plugin's resource bundle and the confirmation dialog. It
 * also supplies a null replacement model.
 */
package com.renlerex.csm.plugins.csethandlingplugin.actions;

import com.renlerex.icons.Icons;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPlugin;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.saf.plugins.modelhandling.actions.DeleteModelAction;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

@ExtensionInterface
public final class DeleteFromDiskAction extends DeleteModelAction<ConstraintModel>
{

    private static final long serialVersionUID = 1L;

    public DeleteFromDiskAction(CSETHandlingPlugin plugin)
    {
        super(plugin);
        ResourceBundle resources = plugin.getResources();
        this.putValue(SHORT_DESCRIPTION, resources.getString("DeleteFromDiskAction.SHORT_DESCRIPTION"));
        this.putValue(NAME, resources.getString("DeleteFromDiskAction.NAME"));
        this.putValue(SMALL_ICON, Icons.getIcon(resources.getString("DeleteFromDiskAction.SMALL_ICON")));
    }

    @Override
    public boolean askUserConfirmation(Component parentComponent, ConstraintModel model)
    {
        ResourceBundle resources = getPlugin().getResources();
        String wannaDeleteCSet = resources.getString("DeleteFromDiskAction.WANNA_DELETE_CSET");
        // Only OK confirms; Cancel or closing the dialog returns false. The file part is whatever
        // follows the last backslash, so "C:\sets\a.cset" shows "a.cset". A name without a
        // backslash gives lastIndexOf -1, and the +1 turns that into index 0, so the whole name is
        // shown.
        return JOptionPane.showConfirmDialog(parentComponent,
            MessageFormat.format(resources.getString("DeleteFromDiskAction.DO_YOU_WANT_TO_DELETE_CSET"),
                model.getDesciptiveName(),
                model.getFileName().substring(model.getFileName().lastIndexOf("\\") + 1, model.getFileName().length())),
            wannaDeleteCSet, JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
    }

    @Override
    public ConstraintModel getNewCurrentModel()
    {
        // No constraint set is offered as the next current model after deletion.
        return null;
    }

}
