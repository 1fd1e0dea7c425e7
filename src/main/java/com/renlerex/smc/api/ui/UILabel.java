package com.renlerex.smc.api.ui;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Text label component for displaying read only strings in View Tabs.
 *
 */
@ExtensionInterface
public final class UILabel extends UIComponent
{
  private final String text;

  public UILabel(String text)
  {
    // There is no null check, so a null text is stored and returned as is.
    this.text = text;
  }

  public String getText()
  {
    return this.text;
  }
}
