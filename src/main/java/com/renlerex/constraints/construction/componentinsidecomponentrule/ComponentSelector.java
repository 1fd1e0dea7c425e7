package com.renlerex.constraints.construction.componentinsidecomponentrule;

import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.ConstraintParameter;

/**
 * Links parameters to the check box that turns them on: they are editable only while it is
 * checked.
 */
final class ComponentSelector
{
    private ComponentSelector()
    {
    }

    static void linkParameters(BooleanParameter check, ConstraintParameter... dependents)
    {
        Runnable update = () -> {
            for (ConstraintParameter dependent : dependents)
            {
                dependent.getSettingParameterPanel().setEnabled(check.getBooleanValue());
            }
        };
        check.getSettingParameterPanel().addConstraintParameterChangedListener(e -> update.run());
        update.run();
    }
}
