package com.renlerex.smc.api.visualization;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * A class to represent Bitmap visualization in Renlerex Analysis
 *
 */
@ExtensionInterface
public final class Bitmap extends VisualizationItem
{

  /**
   * The same array reference is kept and returned, so later writes to the array show through. It
   * is null until set.
   */
  private byte[] pngBytes;

  /**
   * Width and height are both 0 until their setters are called. No range checks are made.
   */
  private double width;
  private double height;

  /**
   * Get the png byte array that represents the bitmap. The data is expected to be in png byte
   * format.
   */
  public byte[] getPngBytes()
  {
    return this.pngBytes;
  }

  /**
   * Set the png byte array that represents the bitmap. The data is expected to be in png byte
   * format.
   */
  public void setPngBytes(byte[] pngBytes)
  {
    this.pngBytes = pngBytes;
  }

  /**
   * Height of the bitmap in screen coordinates.
   */
  public double getHeight()
  {
    return this.height;
  }

  /**
   * Height of the bitmap in screen coordinates.
   */
  public void setHeight(double height)
  {
    this.height = height;
  }

  /**
   * Width of the bitmap in screen coordinates.
   */
  public double getWidth()
  {
    return this.width;
  }

  /**
   * Width of the bitmap in screen coordinates.
   */
  public void setWidth(double width)
  {
    this.width = width;
  }
}
