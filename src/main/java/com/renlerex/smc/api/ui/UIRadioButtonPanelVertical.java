package com.renlerex.smc.api.ui;

import com.renlerex.smc.api.rule.EnumerationParameter;

/**
 * Radio button panel that is vertically aligned. Used for selection of different options, only one can be chosen.
 *
 */
public final class UIRadioButtonPanelVertical extends UIRadioButtonPanel
{
  public UIRadioButtonPanelVertical(EnumerationParameter parameter)
  {
    // Differs only by type from the horizontal panel; all state lives in the base panel.
    super(parameter);
  }
}
