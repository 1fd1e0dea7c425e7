package com.renlerex.csm.plugins.csethandlingplugin.views;

import com.renlerex.csm.plugins.csethandlingplugin.ui.CSETHandlingTree;
import com.renlerex.sae.greenox.ConstraintControlInterface;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * A view whose tree shows rulesets and rules, so that a search result can be selected in it.
 */
@ExtensionInterface
public interface RuleOrRuleSetSelectionInterface
{
    /**
     * @return the tree of the view
     */
    CSETHandlingTree getTree();

    /**
     * Selects the row of the ruleset or rule in the tree and scrolls it into view.
     */
    void selectAndScrollTo(ConstraintControlInterface control);
}
