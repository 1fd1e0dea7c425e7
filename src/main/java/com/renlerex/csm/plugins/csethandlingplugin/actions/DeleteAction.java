package com.renlerex.csm.plugins.csethandlingplugin.actions;

import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPlugin;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPluginEventEnumeration;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPluginStateChangedEvent;
import com.renlerex.csm.plugins.csethandlingplugin.ui.CSETHandlingTree;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Action for deleting currently selected entity from {@link ConstraintModel constraint set}.
 */
@ExtensionInterface
public final class DeleteAction extends AbstractPluginAction<CSETHandlingPlugin>
{

    private static final long serialVersionUID = 1L;

    public DeleteAction(CSETHandlingPlugin plugin)
    {
        super(plugin, "DeleteAction", 1);
        // Bound to the plain Delete key, without a modifier.
        this.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
    }

    /**
     * Removes the selected model entity from its current parent.
     */
    @Override
    public void performAction(ActionEvent e)
    {
        delete();
    }

    public void delete()
    {
        // The removed object is announced as CURRENT_CSET_CHANGED, so listeners treat a deletion
        // as a change of the current set.
        Object removedObject = plugin.getEditingTree().removeCurrentNode();
        plugin.firePlugInStateChangedEvent(new CSETHandlingPluginStateChangedEvent(this, plugin, removedObject,
            CSETHandlingPluginEventEnumeration.CURRENT_CSET_CHANGED));
    }

    /**
     * Refreshes the enable state of this action. It is enabled only if the tree is modifiable
     * and an entity of a constraint set is selected in the tree.
     *
     * @param origin
     *            The tree that is the origin of the selection
     * @param changedObject
     *            The updated selection
     */
    public void refreshEnabledState(CSETHandlingTree origin, Object changedObject)
    {
        // instanceof rejects null; entities whose model is not a ConstraintModel cannot be
        // deleted.
        setEnabled(origin.isModifiable() && changedObject instanceof Entity
            && ((Entity) changedObject).getModel() instanceof ConstraintModel);
    }

    @Override
    public void reactToPluginEvent(PluginStateChangedEvent event)
    {
        if (event instanceof CSETHandlingPluginStateChangedEvent
            && ((CSETHandlingPluginStateChangedEvent) event)
                .getType() == CSETHandlingPluginEventEnumeration.SELECTED_CSET_OR_CONSTRAINT_CHANGED)
        {
            // Assumes the event source is a CSETHandlingTree; any other source throws
            // ClassCastException.
            refreshEnabledState((CSETHandlingTree) event.getSource(),
                ((CSETHandlingPluginStateChangedEvent) event).getChangedObject());
        }
    }

}
