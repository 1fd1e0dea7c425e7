/*
 * Represents a handrail by its footprint points, height and polygon boundary representation, plus
 * a mutable side that starts as Undefined. The footprint points are turned into a 2D polygon each
 * time getFootprint is called.
 */
package com.renlerex.saf.plugins.routeplugin;

import com.renlerex.geometry.primitive2d.MPolygon2d;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.PolygonBrep;
import com.renlerex.smc.api.buildingelement.HandrailInfo;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Arrays;

/**
 * This class implements the handrail element as a point path.
 */
@ExtensionInterface
public class HandrailElement
  extends VerticalAccessElement
  implements HandrailInfo
{
  private final Point[] footprintPoints;
  private final double height;
  private final PolygonBrep polygonBrep;
  private HandrailInfo.HandrailSide handrailSide = HandrailSide.Undefined;

  public HandrailElement(Point[] footprintPoints, double height, PolygonBrep polygonBrep)
  {
    this.footprintPoints = footprintPoints;
    this.height = height;
    this.polygonBrep = polygonBrep;
  }

  /**
   * Shares the other element's points array and boundary representation rather than copying them,
   * so changes to those objects show through both elements.
   */
  public HandrailElement(HandrailElement other)
  {
    this.footprintPoints = other.footprintPoints;
    this.height = other.height;
    this.polygonBrep = other.polygonBrep;
    this.handrailSide = other.handrailSide;
  }

  public PolygonBrep getPolygonBrep()
  {
    return polygonBrep;
  }

  @Override
  public double getHeight()
  {
    return height;
  }

  public Point[] getFootprintPoints()
  {
    return footprintPoints;
  }

  @Override
  public HandrailInfo.HandrailSide getHandrailSide()
  {
    return handrailSide;
  }

  public void setHandrailSide(HandrailSide handrailSide)
  {
    this.handrailSide = handrailSide;
  }

  @Override
  public MPolygon2d getFootprint()
  {
    // A new polygon is built from the stored points on every call; nothing is cached.
    return MPolygon2d.create(Arrays.asList(GeomUtils.toVec2Array(footprintPoints)));
  }
}
