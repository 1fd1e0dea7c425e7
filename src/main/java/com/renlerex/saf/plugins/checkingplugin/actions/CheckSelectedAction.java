/*
 * Checks only the components in the selection basket, reusing the parent's check flow. An empty
 * basket stops the action before the parent runs, with an information message when modal popups
 * are allowed, and it also disables the action. When the check task runs, the forced-check flag
 * comes from setting up the checked selection set.
 */
package com.renlerex.saf.plugins.checkingplugin.actions;

import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin.State;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.saf.plugins.selectionplugin.SelectionPluginStateChangedEvent;
import com.renlerex.saf.plugins.selectionplugin.SelectionPluginStateEventTypes;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

/**
 * CheckSelectedAction is a class that performs a checking of those components that are selected
 * from model space (either 3D or component tree). For these components an additional SelectionSet
 * instance (Selection Basket) will be created.
 * 
 */
public final class CheckSelectedAction extends CheckDesignAction
{
    
    private static final long serialVersionUID = 1L;
    
    /**
     * @param plugin indicates what plugin is related to this action
     */
    public CheckSelectedAction(CheckingPlugin plugin)
    {
        super(plugin, "CheckSelectedAction");
    }
    
    /**
     * The parent's checking task calls this on the executor thread before checking starts, so the
     * selection set is built each run.
     */
    @Override
    protected boolean isForceCheckingNeeded()
    {
        // Always set up selection set
        return SelectionPlugin.getInstance().setupCheckedSelectionSet();
    }
    
    @Override
    public void performAction(ActionEvent event)
    {
        // Without enough modules the condition is false, so the parent's performAction runs and
        // returns on its own check; the empty-basket message shows only when enough modules are
        // present.
        if (isEnoughModules() && SelectionPlugin.getInstance().getSelection().isEmpty()) {
            if (Application.getApplication().showModalPopupDialogs()) {
                String title = getPlugin().getString("CheckSelectedAction.NoComponents.Title");
                String message = getPlugin().getString("CheckSelectedAction.EmptySelectionBasket");
                JOptionPane.showMessageDialog(getPlugin().getCheckingView().getViewPanel(),
                        message, title, JOptionPane.INFORMATION_MESSAGE);
            }
            // Returns even when no message was shown, so checking never starts with an empty
            // basket.
            return;
        }

        super.performAction(event);
    }
    
    @Override
    protected boolean getNewEnabledState(PluginStateChangedEvent event)
    {
        boolean newEnabledState = super.getNewEnabledState(event);
        
        // Read once and combined into each branch below, so the parent's result is never widened.
        final boolean emptySelection = SelectionPlugin.getInstance().getSelection().isEmpty();
        // An empty selection basket disables checking
        if (event instanceof SelectionPluginStateChangedEvent) {
            SelectionPluginStateEventTypes type =
                    ((SelectionPluginStateChangedEvent) event).getType();
            if (type == SelectionPluginStateEventTypes.COMPONENTS_ADDED
                    || type == SelectionPluginStateEventTypes.COMPONENTS_REMOVED
                    || type == SelectionPluginStateEventTypes.SELECTION_CLEARED) {
                newEnabledState = newEnabledState && !emptySelection;
            }
        }
        else if (plugin instanceof CheckingPlugin) {
            // When the action's own plugin field is a CheckingPlugin, a CANCELING state also
            // disables the action.
            newEnabledState = newEnabledState && plugin.getState() != State.CANCELING
                    && !emptySelection;
        }
        else {
            newEnabledState = newEnabledState && !emptySelection;
        }
        return newEnabledState;
    }
}
