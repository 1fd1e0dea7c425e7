/*
 * Holds the title, border type and child collection shared by the horizontal and vertical
 * containers. Constructors go through the setters, so a null title or border type throws
 * NullPointerException at construction. The collection is not created here: each subclass assigns
 * it after super returns, and addComponent depends on that.
 */
package com.renlerex.smc.api.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collection;
import java.util.Objects;

/**
 * Base class for UIContainerVertical and UIContainerHorizontal components.
 *
 */
@ExtensionInterface
public abstract class UIContainer extends UIComponent
{
  public enum BorderType
  {
    NONE,
    LINE
  }

  protected Collection<UIComponent> components;

  private String title;
  private BorderType borderType;

  protected UIContainer()
  {
    this.setTitle("");
    this.setBorderType(BorderType.NONE);
  }

  protected UIContainer(String title)
  {
    this.setTitle(title);
    this.setBorderType(BorderType.NONE);
  }

  protected UIContainer(String title, BorderType borderType)
  {
    this.setTitle(title);
    this.setBorderType(borderType);
  }

  public final String getTitle()
  {
    return this.title;
  }

  public final void setTitle(String title)
  {
    Objects.requireNonNull(title, "title cannot be null");
    this.title = title;
  }

  public BorderType getBorderType()
  {
    return this.borderType;
  }

  public final void setBorderType(BorderType borderType)
  {
    Objects.requireNonNull(borderType, "border type cannot be null.");
    this.borderType = borderType;
  }

  public void addComponent(UIComponent component)
  {
    Objects.requireNonNull(component, "Cannot add null component to container");
    // Children are kept in call order and duplicates are kept, since both subclasses back this
    // with an ArrayList.
    this.components.add(component);
  }
}
