package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.DefaultConstraintSettingsPanel;

/**
 * Settings panel of {@link BuildingStoreyConstraint}: the rule's parameters, one row each, in the order the
 * rule registers them.
 */
class BuildingStoreyConstraintSettingsPanel
    extends DefaultConstraintSettingsPanel
{
    private static final long serialVersionUID = 1L;

    BuildingStoreyConstraintSettingsPanel(BuildingStoreyConstraint rule)
    {
        super(rule);
    }
}
