/*
 * Gives a vertical container its child list. An ArrayList is created once super has checked the
 * title and border, and iteration yields the children in insertion order.
 */
package com.renlerex.smc.api.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A UI component for adding other UI components vertically in groups.
 *
 */
@ExtensionInterface
public final class UIContainerVertical extends UIContainer implements Iterable<UIComponent>
{
  public UIContainerVertical()
  {
    // Both shorter constructors delegate here, defaulting to an empty title and no border.
    this("", UIContainer.BorderType.NONE);
  }

  public UIContainerVertical(String title)
  {
    this(title, UIContainer.BorderType.NONE);
  }

  public UIContainerVertical(String title, BorderType borderType)
  {
    super(title, borderType);
    this.components = new ArrayList<UIComponent>();
  }

  @Override
  public Iterator<UIComponent> iterator()
  {
    // Removing through this iterator removes from the container itself.
    return this.components.iterator();
  }
}
