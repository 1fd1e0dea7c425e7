package com.renlerex.saf.plugins.routeplugin;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.routeplugin.graph.RouteEndPoint;
import com.renlerex.saf.plugins.routeplugin.graph.RouteGraph;
import com.renlerex.sai.pmi.IComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import javax.vecmath.Vector3d;

/**
 * Creates route end points for doors, openings, stairs and ramps.
 */
class RouteEndPointFinder {
  /**
   * Supplies the stair and ramp helpers that add stair and ramp end points to the graph.
   */
  private final RoutePlugin plugin;

  /**
   * Constructor.
   *
   * @param plugin RoutePlugin.
   */
  RouteEndPointFinder(RoutePlugin plugin) { this.plugin = plugin; }

  /**
   * Creates an array of endpoints for a component.
   *
   * @param component Entity.
   * @param graph Graph that should be modified.
   */
  protected final RouteEndPoint[] createEndPoints(final Entity component, final RouteGraph graph) {
    // Stays null for components that are not an opening, door, stair or ramp, and for stairs or
    // ramps that are neither isStair nor isRamp.
    RouteEndPoint[] endPoints = null;
    if (component instanceof SOpening || component instanceof SDoor) {
      // Stays 0 when no bounds can be read for the filling or the component.
      double zAxis = 0.0d;
      // Passed in the same argument slot that receives boundsMin in the stair and ramp branch; the
      // third slot is not requested.
      final Point bbMax = new Point();
      final SortedSet<SEntity> fillingElements =
          component.getRelated(SFills.class, false, SEntity.class);
      // The opening can have a filling element (like glass).
      if (!fillingElements.isEmpty()) {
        // Only the first filling in sorted order is used; any others are ignored.
        final SEntity fillingElement = fillingElements.first();
        // Use the elevation of the filling element.
        if (ModelSearchTreePlugin.getInstance().getBounds(fillingElement, bbMax, null)) {
          zAxis = bbMax.z;
        }
      }
      // Otherwise, use the elevation of the opening itself.
      else if (ModelSearchTreePlugin.getInstance().getBounds(component, bbMax, null)) {
        zAxis = bbMax.z;
      }

      // Approximate the direction as perpendicular to the longest side of the minimum-area
      // bounding box of the 2D footprint of the door.
      final Point[] footprint = LayoutPlugin.getFootprint(component);
      final Point[] box = RotatingCalipers.minimumAreaBoundingBox2D(footprint);
      final Point[] longestSegment = RotatingCalipers.getLongerBoundingBoxSegment(box);
      final Vector3d longestSide = new Vector3d(longestSegment[1]);
      longestSide.sub(longestSegment[0]);
      Vector3d direction = new Vector3d();
      // Crossing +Z with the side gives a horizontal vector rotated 90 degrees from it, e.g. side
      // (2,0,0) gives (0,2,0), normalized to (0,1,0).
      direction.cross(new Vector3d(0.0d, 0.0d, 1.0d), longestSide);

      // Zero only when the longest side has no length, as for a footprint collapsed to a point; +X
      // is used then, so the direction is always unit length.
      if (direction.lengthSquared() > 0.0d) {
        direction.normalize();
      } else {
        direction.set(1.0d, 0.0d, 0.0d);
      }

      final RouteEndPoint endPoint =
          new RouteEndPoint(
              component,
              direction,
              RouteEndPoint.DOOR);
      // Sets the position from the footprint points; z is overwritten next, so only the
      // footprint's x and y count.
      GeomUtils.mean(footprint, endPoint);
      endPoint.z = zAxis;
      if (endPoint != null) {
        endPoints = new RouteEndPoint[] {endPoint};
      }
    } else if (RoutePlugin.isStairOrRamp(component)) {
      final SElement element = (SElement) component;
      final ArrayList<Double> stairBasePointHeights = new ArrayList<>();
      // Only sub-elements of the same class as the element are gathered as parts.
      final SortedSet<? extends SElement> parts =
          element.getRelated(SDecomposes.class, true, element.getClass());
      final Point linkPoint = new Point();
      final Point boundsMin = new Point();
      final Point boundsMax = new Point();

      // If this element is decomposed to several stairs/ramps,
      // take a mean point of the these as the linking point.
      if (!parts.isEmpty()) {
        final Point meanPoint = new Point();
        for (final SElement part : parts) {
          // Heights from every part go into one list, so the same elevation can appear more than
          // once.
          collectSpaceHeights(part, stairBasePointHeights);

          ModelSearchTreePlugin.getInstance().getBounds(part, boundsMin, boundsMax);
          linkPoint.interpolate(boundsMin, boundsMax, 0.5d);
          meanPoint.add(linkPoint);
        }
        // The parts list is non-empty here, so there is no division by zero; e.g. centers (0,0,0)
        // and (4,2,6) average to (2,1,3).
        meanPoint.scale(1.0d / parts.size());
        linkPoint.set(meanPoint);
      }
      // Otherwise, use the center of the whole element's bounding box.
      else {
        ModelSearchTreePlugin.getInstance().getBounds(element, boundsMin, boundsMax);
        linkPoint.interpolate(boundsMin, boundsMax, 0.5d);
        collectSpaceHeights(element, stairBasePointHeights);
      }
      // Stair is tested before ramp; an element that is neither leaves endPoints null.
      if (RoutePlugin.getInstance().isStair(element)) {
        endPoints =
            plugin.getStairUtils().addStairToGraph(element, linkPoint, stairBasePointHeights, graph);
      } else if (RoutePlugin.getInstance().isRamp(element)) {
        endPoints =
            plugin.getRampUtils().addRampToGraph(element, linkPoint, stairBasePointHeights, graph);
      }
    }
    return endPoints;
  }


  /**
   * Collect the whole cluster of possible elevation nodes from the stair.
   */
  private void collectSpaceHeights(SElement component, List<Double> elevationHeights) {
    Point boundsMin = new Point();
    // Only SSpace results are requested, because each result is cast to SSpace below.
    IComponent[] spaces = ModelSearchTreePlugin.getInstance().search(component, SSpace.class, 500.0, 600.0);
    for (int space = 0; space < spaces.length; space++) {
      // Space groups are skipped.
      if (((SSpace) spaces[space]).isSpaceGroup()) {
        continue;
      }
      // Spaces without bounds add nothing; heights are appended in search order with duplicates
      // kept.
      if (ModelSearchTreePlugin.getInstance().getBounds(spaces[space], boundsMin, null)) {
        // TODO: take the elevation direction of the stair/ramp into consideration
        // when computing the vertical end point for the stair/ramp
        elevationHeights.add(new Double(boundsMin.z));
      }
    }
  }
}
