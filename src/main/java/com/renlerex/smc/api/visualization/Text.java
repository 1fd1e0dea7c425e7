package com.renlerex.smc.api.visualization;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * A class to display text in visualization mode
 *
 */
@ExtensionInterface
public final class Text extends VisualizationItem
{
  /**
   * text and font start null and size starts at 0. The setters store values unchecked, so null
   * stays null.
   */
  private String text;
  private String font;
  private float size;

  /**
   * The text that is visualized.
   */
  public String getText()
  {
    return this.text;
  }

  /**
   * Sets the text that is visualized.
   */
  public void setText(String text)
  {
    this.text = text;
  }

  /**
   * The font of the visualized text.
   */
  public String getFont()
  {
    return this.font;
  }

  /**
   * Sets the font of the visualized text.
   */
  public void setFont(String font)
  {
    this.font = font;
  }

  /**
   * The size of the visualized text.
   */
  public float getSize()
  {
    return this.size;
  }

  /**
   * Sets the size of the visualized text.
   */
  public void setSize(float size)
  {
    this.size = size;
  }
}
