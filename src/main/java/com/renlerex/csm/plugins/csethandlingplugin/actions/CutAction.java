package com.renlerex.csm.plugins.csethandlingplugin.actions;

import com.renlerex.csm.CSM;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPlugin;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPluginEventEnumeration;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPluginStateChangedEvent;
import com.renlerex.csm.plugins.csethandlingplugin.ui.CSETHandlingTree;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IObject;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;

import javax.swing.KeyStroke;

/**
 * Action for cutting the modifiable component in the selected constraint set
 * to clipboard. The currently selected component is assumed to the one to cut.
 */
@ExtensionInterface
public final class CutAction extends AbstractPluginAction<CSETHandlingPlugin> implements ClipboardOwner
{

    private static final long serialVersionUID = 1L;

    public CutAction(CSETHandlingPlugin plugin)
    {
        super(plugin, "CutAction", 1);
        // The description starts with an empty name until a selection refreshes it.
        this.putValue(SHORT_DESCRIPTION, MessageFormat.format(plugin.getString("CutAction.SHORT_DESCRIPTION"), ""));
        this.putValue(ACCELERATOR_KEY,
            KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    }

    @Override
    public void performAction(ActionEvent e)
    {
        cut();
    }

    public void cut()
    {
        Clipboard clipboard = CSM.getClipboard();
        // A cut works on the right-hand selection, while CopyAction uses getSelection.
        Object rightSelection = plugin.getRightSelection();
        ObjectTransferableWrapperStateEnumeration pasteStateEnumeration =
            ObjectTransferableWrapperStateEnumeration.CUT_BUT_NOT_PASTED;
        // With nothing selected, the clipboard is left unchanged.
        if (rightSelection != null)
        {
            // Nothing is removed from the set here; only the clipboard is set, marked
            // CUT_BUT_NOT_PASTED.
            clipboard.setContents(new ObjectTransferableWrapper(rightSelection, pasteStateEnumeration), this);
        }
    }

    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents)
    {

    }

    /**
     * Refreshes the enabled state of this action. It is enabled when a component that belongs to a model
     * is selected from a modifiable CSET tree.
     *
     * @param origin
     *            The origin of the selection whose state is to be updated.
     * @param changedObject
     *            The object selected in the origin.
     */
    protected void refreshEnabledState(CSETHandlingTree origin, Object changedObject)
    {
        // The origin must not be null; only a component that belongs to a model, selected in a
        // modifiable tree, can be cut.
        if (origin.isModifiable() && changedObject != null && changedObject instanceof IComponent
            && ((IComponent) changedObject).getIModel() != null)
        {
            setEnabled(true);
            String name = ((IObject) changedObject).getDisplayName();
            putValue(SHORT_DESCRIPTION,
                MessageFormat.format(getPlugin().getString("CutAction.SHORT_DESCRIPTION"), name));
        }
        else
        {
            setEnabled(false);
            // Resets the description to an empty name so it does not keep naming the previous
            // selection.
            putValue(SHORT_DESCRIPTION, MessageFormat.format(getPlugin().getString("CutAction.SHORT_DESCRIPTION"), ""));
        }
    }

    /**
     * Refreshes the enable state of the action when a selection is made on the CSET tree.
     *
     * @param event
     *            A plug-in state-changed event.
     */
    @Override
    public void reactToPluginEvent(PluginStateChangedEvent event)
    {
        if (event instanceof CSETHandlingPluginStateChangedEvent
            && ((CSETHandlingPluginStateChangedEvent) event)
                .getType() == CSETHandlingPluginEventEnumeration.SELECTED_CSET_OR_CONSTRAINT_CHANGED)
        {
            Object changedObject = ((CSETHandlingPluginStateChangedEvent) event).getChangedObject();
            // Assumes the event source is a CSETHandlingTree; any other source throws
            // ClassCastException.
            refreshEnabledState((CSETHandlingTree) event.getSource(), changedObject);
        }
    }

}
