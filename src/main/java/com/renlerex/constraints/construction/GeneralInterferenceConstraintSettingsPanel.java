package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.DefaultConstraintSettingsPanel;

/**
 * Settings panel of {@link GeneralInterferenceConstraint}: the rule's parameters, one row each, in the order the
 * rule registers them.
 */
class GeneralInterferenceConstraintSettingsPanel
    extends DefaultConstraintSettingsPanel
{
    private static final long serialVersionUID = 1L;

    GeneralInterferenceConstraintSettingsPanel(GeneralInterferenceConstraint rule)
    {
        super(rule);
    }
}
