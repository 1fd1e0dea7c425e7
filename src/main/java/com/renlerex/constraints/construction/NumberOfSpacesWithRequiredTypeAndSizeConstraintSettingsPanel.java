package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.DefaultConstraintSettingsPanel;

/**
 * Settings panel of {@link NumberOfSpacesWithRequiredTypeAndSizeConstraint}: the rule's parameters, one row each, in the order the
 * rule registers them.
 */
class NumberOfSpacesWithRequiredTypeAndSizeConstraintSettingsPanel
    extends DefaultConstraintSettingsPanel
{
    private static final long serialVersionUID = 1L;

    NumberOfSpacesWithRequiredTypeAndSizeConstraintSettingsPanel(NumberOfSpacesWithRequiredTypeAndSizeConstraint rule)
    {
        super(rule);
    }
}
