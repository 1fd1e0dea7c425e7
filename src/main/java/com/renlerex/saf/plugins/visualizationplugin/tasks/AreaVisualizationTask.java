package com.renlerex.saf.plugins.visualizationplugin.tasks;

import com.renlerex.sae.geometry.Point;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.entities.LineArrayEntity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.vecmath.Color3f;

/**
 * A visualization task for showing {@link Area} outlines with optional texts.
 * Areas are grouped by owner, and one task can hold any number of areas.
 */
@ExtensionInterface
public class AreaVisualizationTask extends VisualizationTask
{
  /**
   * Font used when visualizing text.
   */
  private static final Font textFont = new Font("Dialog", Font.PLAIN, 76);

  /**
   * Map containing AreaEntry collections keyed by owner object.
   */
  private HashMap areasByOwner = new HashMap();

  /**
   * Creates new AreaVisualizationTask.
   */
  public AreaVisualizationTask()
  {
  }

  /**
   * Adds an area to be visualized.
   *
   * @param owner Owner of the area; areas of the same owner are visualized together.
   * @param area The Area object containing floor plan of the area. Null or empty areas draw
   *             no outline.
   * @param color Color of the outline and the text.
   * @param text Text associated with the area.
   * @param elevation Elevation of the area visualization.
   */
  public void addArea(Object owner, Area area, Color color, String text, double elevation)
  {
    // Grouping follows the owner's equals and hashCode because owners are HashMap keys. A null
    // owner is accepted and forms its own group. Each owner's list is created on first use.
    synchronized(areasByOwner) {
      Collection collection = (Collection)areasByOwner.get(owner);
      if(collection == null) {
        collection = new ArrayList();
        areasByOwner.put(owner, collection);
      }
      collection.add(new AreaEntry(area, color, text, elevation));
    }
  }

  /**
   *{@inheritDoc}
   */
  @Override
  public void visualize(VisualizationInterface vi)
  {
    // The map is the lock, so the drawing and the clear below happen as one step for any other
    // code that locks the same map.
    synchronized(areasByOwner) {
      vi.clearVisualizations();
      vi.setFootprintsVisible(false);
      vi.setVisible(false);

      Iterator iterator = areasByOwner.keySet().iterator();
      while(iterator.hasNext()) {
        Object owner = iterator.next();
        Collection collection = (Collection)areasByOwner.get(owner);
        if((collection != null) && !collection.isEmpty()) {
          visualizeGroup(vi, collection);
        }
      }

      // Every call draws all queued areas and then discards them, so areas must be added again
      // before the next visualize call.
      areasByOwner.clear();
    }
  }

  /**
   * Visualizes a group of areas belonging to one owner.
   */
  private void visualizeGroup(VisualizationInterface vi, Collection collection)
  {
    ArrayList polygons = new ArrayList();
    double z = 0;
    Rectangle2D bounds = null;
    int textCount = 0;
    Color3f color3f = new Color3f();

    Iterator iterator = collection.iterator();
    while(iterator.hasNext())
    {
      // Visualize area.

      AreaEntry entry = (AreaEntry)iterator.next();
      if((entry.text != null) && (entry.text.length() > 0)) {
        textCount++;
      }

      // Footprints are shown in a band of 500 units above and below each entry's elevation, even
      // for entries with no drawable area.
      vi.setFootprintsVisible(entry.elevation - 500.0, entry.elevation + 500.0, true);
      if((entry.area != null) && !entry.area.isEmpty())
      {
        // The list is reused across entries, so it is cleared first. The same list is passed as
        // both output arguments.
        polygons.clear();
        LayoutPlugin.areaToPolygons(entry.area, polygons, polygons);

        // Each successive area is drawn 10 units higher than the previous one.
        double elevation = entry.elevation + z;
        z += 10.0;

        ArrayList points = new ArrayList();
        Iterator polyIterator = polygons.iterator();
        while(polyIterator.hasNext())
        {
          Point[] polygon = (Point[])polyIterator.next();
          for(int i = 0; i < polygon.length; i++)
          {
            // The index wraps around to close the outline. For 4 points this gives segments 0-1,
            // 1-2, 2-3 and 3-0, which is 8 points in the list.
            int next = (i + 1) % polygon.length;
            polygon[i].z = elevation;
            points.add(polygon[i]);
            points.add(polygon[next]);
          }
        }

        color3f.set(entry.color);
        vi.visualize(new LineArrayEntity(points, color3f, 0, 2));
        // The bounds are the union over all drawn areas. They stay null when no area was drawn,
        // and then no text is placed.
        if(bounds == null) {
          bounds = entry.area.getBounds2D();
        }
        else {
          bounds.add(entry.area.getBounds2D());
        }
      }
    }

    if((bounds != null) && (textCount > 0))
    {
      // Display texts associated with this owner.

      double x = bounds.getCenterY();
      double y = bounds.getCenterX();
      if(textCount > 1) {
        x += 0.5 * (double)(textCount - 1) * 600.0;
      }

      iterator = collection.iterator();
      while(iterator.hasNext()) {
        AreaEntry entry = (AreaEntry)iterator.next();
        if((entry.text == null) || (entry.text.length() == 0)) {
          continue;
        }
        vi.addText(entry.text, textFont, entry.color,
            new Point(y, x, entry.elevation), 500.0);
        x -= 600.0;
      }
    }
  }

  /**
   * Helper class storing information about a single area.
   */
  private class AreaEntry
  {
    private final Area area;
    private final Color color;
    private final String text;
    private final double elevation;

    private AreaEntry(Area area, Color color, String text, double elevation)
    {
      this.area = area;
      this.color = color;
      this.text = text;
      this.elevation = elevation;
    }
  }
}
