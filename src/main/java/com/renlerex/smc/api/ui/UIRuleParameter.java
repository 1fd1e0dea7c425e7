/*
 * Binds a UI component to one rule parameter fixed at construction. The getter is final, so
 * subclasses such as the radio button panels cannot return a different parameter.
 */
package com.renlerex.smc.api.ui;

import com.renlerex.smc.api.rule.RuleParameter;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Base for components with logic that modify rule parameters.
 *
 */
@ExtensionInterface
public class UIRuleParameter extends UIComponent
{
  private final RuleParameter<?> ruleParameter;

  public UIRuleParameter(RuleParameter<?> ruleParameter)
  {
    this.ruleParameter = ruleParameter;
  }

  public final RuleParameter<?> getRuleParameter()
  {
    return this.ruleParameter;
  }
}
