/*
 * Builds the parameter panel of AccessibleRouteRule as a vertical root holding four titled groups
 * with line borders. Each group gets one UIRuleParameter for each rule parameter, in the order the
 * parameters are passed. The rule supplies both the parameters and, through getString, the group
 * titles.
 */
package com.renlerex.smc.rule.rule238;

import com.renlerex.smc.api.rule.RuleParameter;
import com.renlerex.smc.api.ui.UIContainer;
import com.renlerex.smc.api.ui.UIContainerVertical;
import com.renlerex.smc.api.ui.UIRuleParameter;

/**
 * Lays out the parameters of {@link AccessibleRouteRule} in titled groups: the route, the clear
 * widths in it, the spaces and elevators it must reach, and the obstacles in it.
 */
final class ParametersUiBuilder
{
    private final AccessibleRouteRule rule;

    ParametersUiBuilder(AccessibleRouteRule rule)
    {
        this.rule = rule;
    }

    UIContainer createParametersUI()
    {
        UIContainerVertical root = new UIContainerVertical();
        // The order of these calls is the order in which the groups appear, and each parameter
        // listed here appears once.
        root.addComponent(group("UI.Route.Title", rule.componentFilter, rule.minimumRouteWidth,
            rule.allowedGap));
        root.addComponent(group("UI.ClearWidths.Title", rule.minClearStairWidth,
            rule.minClearRampWidth, rule.minClearDoorWidth));
        root.addComponent(group("UI.Destinations.Title", rule.accessibleSpacesFilter,
            rule.accessibleElevatorsFilter));
        root.addComponent(group("UI.Obstacles.Title", rule.obstaclesInRouteFilter,
            rule.allowedObstructionDepth));
        return root;
    }

    private UIContainer group(String titleKey, RuleParameter<?>... parameters)
    {
        // The title is looked up by key through the rule rather than used as given. None of these
        // components gets an enabler, unlike in the rule242 builder.
        UIContainerVertical group =
            new UIContainerVertical(rule.getString(titleKey), UIContainer.BorderType.LINE);
        for (RuleParameter<?> parameter : parameters)
        {
            group.addComponent(new UIRuleParameter(parameter));
        }
        return group;
    }
}
