/*
 * Copies the plugin's current selection onto the application clipboard returned by
 * CSM.getClipboard(), wrapped with the CUT_AND_PASTED_ONCE_OR_COPIED state, and then tells the
 * plugin about it with a COPY_TO_CLIPBOARD event. Both the toolbar/menu trigger and the
 * accelerator go through performAction into copy(). The action is enabled only while the selected
 * object is a ConstraintModel or a Constraint. That state is recomputed only from
 * SELECTED_CSET_OR_CONSTRAINT_CHANGED events, which also refresh the tooltip with the selection's
 * display name.
 */
package com.renlerex.csm.plugins.csethandlingplugin.actions;

import com.renlerex.csm.CSM;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPlugin;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPluginEventEnumeration;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPluginStateChangedEvent;
import com.renlerex.csm.plugins.csethandlingplugin.ui.CSETHandlingTree;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.PluginStateChangedEvent;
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
 * Action for copying a selected {@link ConstraintModel constraint set} or a
 * selected component from it to clipboard.
 */
@ExtensionInterface
public final class CopyAction
    extends AbstractPluginAction<CSETHandlingPlugin>
    implements ClipboardOwner
{

    private static final long serialVersionUID = 1L;

    public CopyAction(CSETHandlingPlugin plugin)
    {
        super(plugin, "CopyAction", 1);
        // The menu shortcut mask makes this Ctrl+C on most platforms and Command+C on macOS.
        this.putValue(ACCELERATOR_KEY,
            KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    }

    @Override
    public void performAction(ActionEvent e)
    {
        copy();
    }

    public void copy()
    {
        Clipboard clipboard = CSM.getClipboard();
        Object selection = plugin.getSelection();
        ObjectTransferableWrapperStateEnumeration pasteStateEnumeration =
            ObjectTransferableWrapperStateEnumeration.CUT_AND_PASTED_ONCE_OR_COPIED;
        // A null selection leaves the clipboard untouched and fires no event.
        if (selection != null)
        {
            // Registering this action as owner means lostOwnership is called when other content
            // replaces the wrapper.
            clipboard.setContents(new ObjectTransferableWrapper(selection, pasteStateEnumeration), this);
            plugin.update(new CSETHandlingPluginStateChangedEvent(this, plugin, selection,
                CSETHandlingPluginEventEnumeration.COPY_TO_CLIPBOARD));
        }
    }

    /**
     * Nothing is released or reset when another copy or cut replaces the clipboard contents.
     */
    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents)
    {

    }

    public void refreshEnabledState(CSETHandlingTree origin, Object changedObject)
    {
        if ((changedObject != null) && (changedObject instanceof ConstraintModel || changedObject instanceof Constraint))
        {
            setEnabled(true);
        }
        else
        {
            setEnabled(false);
        }
        // Defaults to an empty string so that a null or non-IObject selection still fills the
        // tooltip pattern, giving the text with an empty name.
        String name = "";
        if (changedObject instanceof IObject)
        {
            name = ((IObject) changedObject).getDisplayName();

        }
        putValue(SHORT_DESCRIPTION,
            MessageFormat.format(plugin.getResources().getString("CopyAction.SHORT_DESCRIPTION"), name));
    }

    @Override
    public void reactToPluginEvent(PluginStateChangedEvent event)
    {
        // Other event types, such as the COPY_TO_CLIPBOARD event this action fires itself, leave
        // the enabled state and tooltip unchanged.
        if (event instanceof CSETHandlingPluginStateChangedEvent
            && ((CSETHandlingPluginStateChangedEvent) event)
                .getType() == CSETHandlingPluginEventEnumeration.SELECTED_CSET_OR_CONSTRAINT_CHANGED)
        {
            refreshEnabledState((CSETHandlingTree) event.getSource(),
                ((CSETHandlingPluginStateChangedEvent) event).getChangedObject());
        }
    }

}
