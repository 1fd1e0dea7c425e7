package com.renlerex.smc.api.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Optional;

/**
 * A component of a rule's parameter UI definition. A component can be enabled by a rule
 * parameter, whose check box then enables and disables it.
 */
@ExtensionInterface
public abstract class UIComponent
{
  private UIRuleParameter enabler;

  /**
   * @return the parameter that enables this component, if any
   */
  public Optional<UIRuleParameter> getEnabler()
  {
    return Optional.ofNullable(this.enabler);
  }

  /**
   * @param enabler the parameter that enables this component, or null for none
   */
  public void setEnabler(UIRuleParameter enabler)
  {
    this.enabler = enabler;
  }
}
