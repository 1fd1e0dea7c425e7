/*
 * Gives a horizontal container its child list. An ArrayList is created right after super has
 * checked the title and border type, and iteration walks that list in the order components were
 * added.
 */
package com.renlerex.smc.api.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A UI component for adding other UI components horizontally in groups.
 *
 */
@ExtensionInterface
public final class UIContainerHorizontal extends UIContainer implements Iterable<UIComponent>
{
  public UIContainerHorizontal()
  {
    // Both shorter constructors end up here with an empty title and no border.
    this("", UIContainer.BorderType.NONE);
  }

  public UIContainerHorizontal(String title)
  {
    this(title, UIContainer.BorderType.NONE);
  }

  public UIContainerHorizontal(String title, BorderType borderType)
  {
    super(title, borderType);
    this.components = new ArrayList<UIComponent>();
  }

  @Override
  public Iterator<UIComponent> iterator()
  {
    // The list's own iterator is returned, so adding a component mid-iteration causes
    // ConcurrentModificationException.
    return this.components.iterator();
  }
}
