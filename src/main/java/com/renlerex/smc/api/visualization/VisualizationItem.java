package com.renlerex.smc.api.visualization;

import com.renlerex.geometry.linearalgebra.MMatrix4d;
import com.renlerex.geometry.linearalgebra.Matrix4d;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Shared base for drawable items, holding the color, the dictionary key and the transformation
 * common to all of them.
 */
@ExtensionInterface
public abstract class VisualizationItem
{
  private int color;
  private String key;
  /**
   * This matrix object is never replaced. The setter writes into it, and the getter returns this
   * same instance.
   */
  private final MMatrix4d globalTransformation;

  public VisualizationItem()
  {
    // Every item starts with this same color until setColor is called.
    this.color = 0xFFFF0000;
    // A null key selects the default dictionary, and setKey(null) moves an item back to it.
    this.key = null;
    this.globalTransformation = MMatrix4d.create();
  }

  /**
   * Get the color used to render the items contents. In case of bitmap it is the alpha channel.
   */
  public int getColor()
  {
    return this.color;
  }

  /**
   * Sets the color used to render the items contents. with bitmap it is the alpha channel.
   */
  public void setColor(int color)
  {
    this.color = color;
  }

  /**
   * Get the key to store visualization item in a different dictionary, accessed through this key.
   * If no key is provided the visualization item is stored to the default dictionary,
   * which get removed when visualization mode is set to off.
   */
  public String getKey()
  {
    return this.key;
  }

  /**
   * Sets the key to store visualization item in a different dictionary, accessed through this key.
   * If no key is provided the visualization item is stored to the default dictionary,
   * which get removed when visualization mode is set to off.
   */
  public void setKey(String key)
  {
    this.key = key;
  }

  /**
   * Returns 4x4 global transformation matrix used to transform the item for visualization
   */
  public Matrix4d getGlobalTransformation()
  {
    return this.globalTransformation;
  }

  /**
   * Sets the global transformation used to transform the item for visualization, the global
   * transformation defaults to the identity matrix.
   */
  public void setGlobalTransformation(Matrix4d transformation)
  {
    // Updates the owned matrix in place rather than keeping a reference to the argument.
    this.globalTransformation.set(transformation);
  }
}
