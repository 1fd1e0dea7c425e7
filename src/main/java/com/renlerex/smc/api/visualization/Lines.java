package com.renlerex.smc.api.visualization;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Drawer for lines in 3D space
 *
 */
@ExtensionInterface
public final class Lines extends VisualizationItem
{
  /**
   * The getter hands out an unmodifiable view of this list, which still reflects later setVertices
   * calls.
   */
  private final List<Vector3d> vertices;
  /**
   * Line is solid
   */
  public static final int PATTERN_SOLID = 0;
  /**
   * Line is dashed
   */
  public static final int PATTERN_DASH = 1;
  /**
   * Line consists of dots
   */
  public static final int PATTERN_DOT = 2;
  /**
   * Line consists of alternating dashes and dots
   */
  public static final int PATTERN_DASH_DOT = 3;
  /**
   * Line is drawn using user defined pattern mask and scale factor
   */
  public static final int PATTERN_USER_DEFINED = 4;
  /**
   * patternType defaults to 0, which is PATTERN_SOLID. Mask and scale factor default to 0 and
   * apply only to PATTERN_USER_DEFINED.
   */
  private int patternType;
  private int patternMask;
  private int patternScaleFactor;
  private float lineThickness;

  public Lines()
  {
    this.vertices = new ArrayList<>();
    // Thickness starts at 1, while the other numeric fields start at 0.
    this.lineThickness = 1;
  }

  /**
   * Get the vertices that are rendered into lines
   */
  public List<Vector3d> getVertices()
  {
    return Collections.unmodifiableList(this.vertices);
  }

  /**
   * Set the vertices that are rendered into lines
   */
  public void setVertices(List<? extends Vector3d> newVertices)
  {
    // Clears before copying. A null list therefore throws after the old vertices are gone, leaving
    // the item empty.
    this.vertices.clear();
    // Each vertex goes through MVector3d.create rather than being stored directly.
    newVertices.forEach(vertex -> this.vertices.add(MVector3d.create(vertex)));
  }

  /**
   * Get the line pattern type (user defined, solid, dash...)
   */
  public int getPatternType()
  {
    return this.patternType;
  }

  /**
   * Set the line pattern type (user defined, solid, dash...)
   */
  public void setPatternType(int patternType)
  {
    // Any int is accepted; values outside PATTERN_SOLID to PATTERN_USER_DEFINED are not rejected
    // here.
    this.patternType = patternType;
  }

  /**
   * Get the line pattern mask, used if the pattern type is user defined.
   */
  public int getPatternMask()
  {
    return this.patternMask;
  }

  /**
   * Sets the line pattern mask, used if the pattern type is user defined.
   */
  public void setPatternMask(int patternMask)
  {
    this.patternMask = patternMask;
  }

  /**
   * Get the line pattern scale factor, used if the pattern type is user defined.
   */
  public int getPatternScaleFactor()
  {
    return this.patternScaleFactor;
  }

  /**
   * Sets the line pattern scale factor, used if the pattern type is user defined.
   */
  public void setPatternScaleFactor(int patternScaleFactor)
  {
    this.patternScaleFactor = patternScaleFactor;
  }

  /**
   * Get the thickness of line that the stored vertices are rendered into.
   */
  public float getLineThickness()
  {
    return this.lineThickness;
  }

  /**
   * Sets the thickness of line that the stored vertices are rendered into.
   */
  public void setLineThickness(float lineThickness)
  {
    this.lineThickness = lineThickness;
  }

}
