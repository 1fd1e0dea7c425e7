package com.renlerex.csm.plugins.csethandlingplugin.actions;

import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPlugin;
import com.renlerex.csm.plugins.csethandlingplugin.CSETSite;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.ui.IObjectTreeTableNode;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads the rulesets of a site's folder. The plugin is looked up when loading, because this
 * object is made while the plugin is being built.
 */
@ExtensionInterface
public final class LoadCSETsAction
{
    /**
     * Opens the ruleset files directly in the folder (not in subfolders) without making them
     * current, and adds them to the list sorted by display name. Files that fail to open are left
     * out.
     *
     * @param folder the site's folder
     * @param constraintSets the list of the site's rulesets
     * @param site the site being loaded
     */
    public void loadCSETs(File folder, List<ConstraintModel> constraintSets, CSETSite site)
    {
        List<ConstraintModel> loaded = new ArrayList<>();
        CSETHandlingPlugin.getInstance().getOpenAction().openModels(folder, loaded);
        for (ConstraintModel rset : loaded)
        {
            if (!constraintSets.contains(rset))
            {
                constraintSets.add(rset);
            }
        }
        Collections.sort(constraintSets, IObjectTreeTableNode.DISPLAY_NAME_COMPARATOR);
    }
}
