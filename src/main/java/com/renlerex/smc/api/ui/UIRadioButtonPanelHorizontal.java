package com.renlerex.smc.api.ui;

import com.renlerex.smc.api.rule.EnumerationParameter;

/**
 * Radio button panel that is horizontally aligned. Used for selection of different options, only one can be chosen.
 *
 */
public final class UIRadioButtonPanelHorizontal extends UIRadioButtonPanel
{
  public UIRadioButtonPanelHorizontal(EnumerationParameter parameter)
  {
    // Differs only by type from the vertical panel; all state lives in the base panel.
    super(parameter);
  }
}
