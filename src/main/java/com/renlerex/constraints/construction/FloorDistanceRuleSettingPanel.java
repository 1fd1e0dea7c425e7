package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.DefaultConstraintSettingsPanel;

/**
 * Settings panel of {@link FloorDistanceRule}: the rule's parameters, one row each, in the order the
 * rule registers them.
 */
class FloorDistanceRuleSettingPanel
    extends DefaultConstraintSettingsPanel
{
    private static final long serialVersionUID = 1L;

    FloorDistanceRuleSettingPanel(FloorDistanceRule rule)
    {
        super(rule);
    }
}
