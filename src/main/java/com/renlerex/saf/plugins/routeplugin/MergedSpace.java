/*
 * Groups spaces that have been joined into one, keeping their combined area, the floor level of
 * the first space and one connection record per polyline joining two spaces. A new instance holds
 * one space and no area of its own; the first mergeSpaces or connectSpaces call starts the
 * combined area from the first space given, and each later call adds to it in place. mergeSpaces
 * absorbs another group's spaces, connections and area, while connectSpaces adds a single space.
 * Until a merge or connect happens, getArea falls back to the single space's layout area.
 */
package com.renlerex.saf.plugins.routeplugin;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * A group of spaces merged into one, with their combined area and the
 * connections between the merged spaces.
 */
@ExtensionInterface
public final class MergedSpace
{
  private final HashSet<SSpace> spaces;
  private final ArrayList<SpaceConnection> spaceConnections;
  /**
   * Stays null until the first merge or connect call; getArea supplies a fallback meanwhile.
   */
  private Area area;
  private final double floorLevel;

  MergedSpace(SSpace space)
  {
    this.area = null;
    this.spaces = new HashSet<SSpace>();
    this.spaceConnections = new ArrayList<SpaceConnection>();
    
    this.spaces.add(space);

    Point lowerBound = new Point();
    ModelSearchTreePlugin.getInstance().getBounds(space, lowerBound, null);
    // Taken once from the initial space's lower bound and never updated when other spaces join.
    this.floorLevel = lowerBound.z;
  }

  void mergeSpaces(SSpace space0, SSpace space1, MergedSpace space, Area gapArea, Point[][] polylines)
  {
    if (this.area == null)
    {
      // Seeded from space0 on first use, since the later add calls modify this area in place.
      this.area = LayoutPlugin.getAreaCopy(space0);
    }

    this.spaces.addAll(space.spaces);
    this.spaceConnections.addAll(space.spaceConnections);
    // If the absorbed group has no area of its own yet, getArea returns its single space's layout
    // area.
    this.area.add(space.getArea());
    this.area.add(gapArea);

    this.spaces.add(space0);
    this.spaces.add(space1);

    for (int polylineIndex = 0; polylineIndex < polylines.length; polylineIndex++)
    {
      // Each polyline yields its own connection, so a pair joined by three polylines adds three
      // records.
      this.spaceConnections.add(new SpaceConnection(space0, space1, polylines[polylineIndex]));
    }
  }

  void connectSpaces(SSpace space0, SSpace space1, Area gapArea, Point[][] polylines)
  {
    if (this.area == null)
    {
      this.area = LayoutPlugin.getAreaCopy(space0);
    }
    // Skips the union when space1 is already a member, as its area is then already included.
    if (!this.spaces.contains(space1))
    {
      this.area.add(LayoutPlugin.getArea(space1));
    }
    this.area.add(gapArea);

    this.spaces.add(space0);
    this.spaces.add(space1);

    for (int polylineIndex = 0; polylineIndex < polylines.length; polylineIndex++)
    {
      this.spaceConnections.add(new SpaceConnection(space0, space1, polylines[polylineIndex]));
    }
  }

  public Collection<SSpace> getSpaces()
  {
    // Returns the live set, so callers see later merges.
    return this.spaces;
  }

  public SSpace[] getSpaceArray()
  {
    // A fresh array snapshot, in HashSet order.
    return this.spaces.toArray(new SSpace[this.spaces.size()]);
  }
  
  public Area getArea()
  {
    if (this.area == null)
    {
      // Valid only while the group holds a single space, since the first set element stands for
      // the whole group.
      return LayoutPlugin.getArea((IComponent) (this.spaces.iterator().next()));
    }
    return this.area;
  }

  public double getFloorLevel()
  {
    return this.floorLevel;
  }

  public Collection<SpaceConnection> getSpaceConnections()
  {
    return this.spaceConnections;
  }

  /**
   * One polyline joining two member spaces; instances are created only by the enclosing class.
   */
  public static class SpaceConnection
  {
    private final SSpace space1;
    private final SSpace space2;
    private final Point[] polyline;

    private SpaceConnection(SSpace space1, SSpace space2, Point[] polyline)
    {
      this.space1 = space1;
      this.space2 = space2;
      this.polyline = polyline;
    }

    public Point[] getPolyline()
    {
      return this.polyline;
    }

    public SSpace getSpace1()
    {
      return this.space1;
    }

    public SSpace getSpace2()
    {
      return this.space2;
    }
  }
}
