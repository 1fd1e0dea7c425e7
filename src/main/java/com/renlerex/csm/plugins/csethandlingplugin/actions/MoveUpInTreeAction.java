/*
 * Moves the selected row up in the plugin's editing tree through tree.move(true), bound to the
 * menu-shortcut+Up key. The name, description and icon come from SaeRes keys. It reaches the
 * plugin through CSETHandlingPlugin.getInstance() rather than a constructor argument. It is
 * enabled only while the editing tree is modifiable and the selected object is an IComponent with
 * a model. That state is recomputed only when a SELECTED_CSET_OR_CONSTRAINT_CHANGED event arrives.
 */
package com.renlerex.csm.plugins.csethandlingplugin.actions;

import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPlugin;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPluginEventEnumeration;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPluginStateChangedEvent;
import com.renlerex.csm.plugins.csethandlingplugin.ui.CSETHandlingTree;
import com.renlerex.sae.res.SaeRes;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * This action moves the row upwards in the CSET editing tree.
 *
 */

@ExtensionInterface
public final class MoveUpInTreeAction extends AbstractSafAction
{

    private static final long serialVersionUID = 1L;

    public MoveUpInTreeAction()
    {
        super("MOVE_ROW_UP.NAME", //$NON-NLS-1$
            "MOVE_ROW_UP.DESCRIPTION", //$NON-NLS-1$
            "MOVE_ROW_UP.SMALL_ICON", //$NON-NLS-1$
            SaeRes.getRes(), 1);

        // The menu shortcut mask makes this Ctrl+Up on most platforms and Command+Up on macOS.
        this.putValue(ACCELERATOR_KEY,
            KeyStroke.getKeyStroke(KeyEvent.VK_UP, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    }

    @Override
    public void performAction(ActionEvent e)
    {
        CSETHandlingTree tree = CSETHandlingPlugin.getInstance().getEditingTree();
        // true selects the upward direction; MoveDownInTreeAction passes false.
        tree.move(true);
    }

    private void updateEnabledState(Object changedObject)
    {
        // Modifiability comes from the editing tree, not the event source. A null selection or an
        // IComponent with no model keeps the action disabled.
        setEnabled(CSETHandlingPlugin.getInstance().getEditingTree().isModifiable() && changedObject instanceof IComponent
            && ((IComponent) changedObject).getIModel() != null);
    }

    @Override
    public void reactToPluginEvent(PluginStateChangedEvent event)
    {
        // Other event classes and types leave the enabled state unchanged.
        if (event instanceof CSETHandlingPluginStateChangedEvent)
        {
            final CSETHandlingPluginStateChangedEvent actualEvent = (CSETHandlingPluginStateChangedEvent) event;
            if (actualEvent.getType() == CSETHandlingPluginEventEnumeration.SELECTED_CSET_OR_CONSTRAINT_CHANGED)
            {
                updateEnabledState(actualEvent.getChangedObject());
            }
        }
    }
}
