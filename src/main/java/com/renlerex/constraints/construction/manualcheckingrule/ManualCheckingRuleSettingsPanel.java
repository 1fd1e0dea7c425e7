package com.renlerex.constraints.construction.manualcheckingrule;

import com.renlerex.sae.greenox.DefaultConstraintSettingsPanel;

/**
 * Settings panel of {@link ManualCheckingRule}: the rule's parameters, one row each.
 */
class ManualCheckingRuleSettingsPanel
    extends DefaultConstraintSettingsPanel
{
    private static final long serialVersionUID = 1L;

    ManualCheckingRuleSettingsPanel(ManualCheckingRule rule)
    {
        super(rule, false);
    }
}
