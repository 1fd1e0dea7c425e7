package com.renlerex.csm.plugins.csethandlingplugin.actions;

import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPlugin;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.saf.plugins.modelhandling.actions.NewModelAction;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Creates a new, empty ruleset and makes it the ruleset to work with.
 */
@ExtensionInterface
public final class NewCsetAction extends NewModelAction<ConstraintModel>
{
    private static final long serialVersionUID = 1L;

    public NewCsetAction(final CSETHandlingPlugin plugin)
    {
        super(plugin, "NewCsetAction.NAME", "NewCsetAction.SHORT_DESCRIPTION", "NewModelAction.SMALL_ICON");
    }

    /**
     * The new ruleset replaces the one worked with.
     */
    @Override
    public ConstraintModel newModel()
    {
        ConstraintModel rset = super.newModel();
        getPlugin().setCurrentModel(rset);
        return rset;
    }
}
