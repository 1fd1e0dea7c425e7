/*
 * Stacks the value component of each calculated report parameter of the constraint in a single
 * column, with report i in row i.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintToolsPanel;
import com.renlerex.sae.greenox.DefaultConstraintSettingsPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

/**
 * Tools panel of {@link GeneralInterferenceConstraint}: the report tables that the rule
 * calculates from its intersections, one below the other.
 */
class GeneralInterferenceToolsPanel
    extends ConstraintToolsPanel
{
    private static final long serialVersionUID = 1L;

    GeneralInterferenceToolsPanel(GeneralInterferenceConstraint constraint)
    {
        setLayout(new GridBagLayout());
        ConstraintParameter[] reports = constraint.getCalculatedReportParameters();
        for (int i = 0; i < reports.length; i++)
        {
            // Only the last row gets vertical weight 1.0, so it takes all spare height while the
            // others keep their preferred height at the top. For three reports, rows 0 and 1 get
            // 0.0 and row 2 gets 1.0; with no reports, nothing is added.
            add(reports[i].getSettingParameterPanel().getValueComponent(), new GridBagConstraints(0, i, 1, 1, 1.0,
                i == reports.length - 1 ? 1.0 : 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, DefaultConstraintSettingsPanel.COMPONENT_INSETS, 0, 0));
        }
    }
}
