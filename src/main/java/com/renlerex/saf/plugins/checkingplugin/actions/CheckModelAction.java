package com.renlerex.saf.plugins.checkingplugin.actions;

import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;

/**
 * CheckModelAction is a class that performs a checking of the components in
 * the model structure.
 * 
 */
public final class CheckModelAction extends CheckDesignAction
{
    
    private static final long serialVersionUID = 1L;
    
    /**
     * @param plugin indicates what plugin is related to this action
     */
    public CheckModelAction(CheckingPlugin plugin)
    {
        // This tracking id selects the "CheckDesignAction" resource keys for icon and texts.
        super(plugin, "CheckDesignAction");
    }
    
    /**
     * Forcing follows the result of removing the checked selection set; the removal happens on
     * every check.
     */
    @Override
    protected boolean isForceCheckingNeeded()
    {
        // Remove the checked selection set
        return SelectionPlugin.getInstance().removeCheckedSelectionSet();
    }
}
