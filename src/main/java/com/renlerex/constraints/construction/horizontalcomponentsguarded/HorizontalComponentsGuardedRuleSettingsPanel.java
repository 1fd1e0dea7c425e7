package com.renlerex.constraints.construction.horizontalcomponentsguarded;

import com.renlerex.sae.greenox.DefaultConstraintSettingsPanel;
import com.renlerex.saf.plugins.checkingplugin.rule.RuleLogic;

/**
 * Settings panel of {@link HorizontalComponentsGuardedRule}: the rule's parameters, one row each.
 * The rule registers the panel as the listener of every parameter, so a change resets the rule's
 * results.
 */
class HorizontalComponentsGuardedRuleSettingsPanel
    extends DefaultConstraintSettingsPanel
{
    private static final long serialVersionUID = 1L;

    HorizontalComponentsGuardedRuleSettingsPanel(RuleLogic ruleLogic, HorizontalComponentsGuardedRule rule)
    {
        super(ruleLogic, false);
    }
}
