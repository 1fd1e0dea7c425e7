/*
 * Pairs an enumeration rule parameter, passed to the base class, with a growing list of option
 * images.
 */
package com.renlerex.smc.api.ui;

import com.renlerex.smc.api.rule.EnumerationParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for panel of radio buttons
 */
public abstract class UIRadioButtonPanel extends UIRuleParameter
{
  private final List<UIImage> optionImages = new ArrayList<>();

  protected UIRadioButtonPanel(EnumerationParameter parameter)
  {
    super(parameter);
  }

  public void addOptionImages(List<UIImage> images)
  {
    // Appends rather than replaces, so repeated calls accumulate images; a null list throws
    // NullPointerException.
    this.optionImages.addAll(images);
  }

  public List<UIImage> getOptionImages()
  {
    // Returns the live list, so changes made by callers show up in this panel.
    return this.optionImages;
  }
}
