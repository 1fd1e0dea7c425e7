/*
 * Builds the parameter panel of BuildingEnvelopeRule. The component filter stands on its own,
 * followed by a recess group and an airwell group, each a titled vertical container with a line
 * border. In each group the check-box parameter is added first and then set as the enabler of the
 * parameters after it, so their enabled state follows that box.
 */
package com.renlerex.smc.rule.rule242;

import com.renlerex.smc.api.ui.UIContainer;
import com.renlerex.smc.api.ui.UIContainerVertical;
import com.renlerex.smc.api.ui.UIRuleParameter;

/**
 * Lays out the parameters of {@link BuildingEnvelopeRule}: the component filter, then a recess
 * group and an airwell group, each enabled by its check box.
 */
final class ParameterUiBuilder
{
    private final BuildingEnvelopeRule rule;

    ParameterUiBuilder(BuildingEnvelopeRule rule)
    {
        this.rule = rule;
    }

    UIContainer build()
    {
        UIContainerVertical root = new UIContainerVertical();
        root.addComponent(new UIRuleParameter(rule.componentFilter));

        UIContainerVertical recess =
            new UIContainerVertical(rule.getString("UI.Recess.Title"), UIContainer.BorderType.LINE);
        UIRuleParameter checkRecess = new UIRuleParameter(rule.checkRecessProperties);
        recess.addComponent(checkRecess);
        UIRuleParameter recessTable = new UIRuleParameter(rule.recessPropertiesTable);
        // setEnabler takes the UIRuleParameter wrapper, so the checkRecess instance added to this
        // group is passed, not the rule parameter itself.
        recessTable.setEnabler(checkRecess);
        recess.addComponent(recessTable);
        root.addComponent(recess);

        UIContainerVertical airwell =
            new UIContainerVertical(rule.getString("UI.Airwell.Title"), UIContainer.BorderType.LINE);
        UIRuleParameter checkAirwell = new UIRuleParameter(rule.checkAirwellProperties);
        airwell.addComponent(checkAirwell);
        UIRuleParameter airwellFilter = new UIRuleParameter(rule.airwellSpacesFilter);
        // The filter and the table both depend on the one airwell check box, so that box enables
        // and disables both together.
        airwellFilter.setEnabler(checkAirwell);
        airwell.addComponent(airwellFilter);
        UIRuleParameter airwellTable = new UIRuleParameter(rule.airwellPropertiesTable);
        airwellTable.setEnabler(checkAirwell);
        airwell.addComponent(airwellTable);
        root.addComponent(airwell);
        return root;
    }
}
