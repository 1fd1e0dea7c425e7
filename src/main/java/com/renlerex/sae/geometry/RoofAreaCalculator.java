package com.renlerex.sae.geometry;

import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SRoof;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.TriangleIterator;
import com.renlerex.saf.plugins.unitsettingplugin.AreaUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.LengthUnitType;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IDoubleCalculator;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

@ExtensionInterface
public class RoofAreaCalculator implements IDoubleCalculator {

  // One-degree tolerances used when comparing normals
  private static final double sinTolerance = Math.sin(Math.PI / 180.0);
  /**
   * About 1.5e-4, so a dot product this close to ±1 means the normals are within one degree.
   * sinTolerance is about 0.0175.
   */
  private static final double cosTolerance = 1.0 - Math.cos(Math.PI / 180.0);

  @Override
  public double calculateValue(IComponent component) {
    SRoof sRoof = (SRoof) component;
    List<SElement> roofInstances = new ArrayList<>();
    // Slabs and sub-roofs are collected at any depth. When any exist, only their areas are summed
    // and the parent's own geometry is ignored.
    roofInstances.addAll(sRoof.getRelated(SDecomposes.class, true, SSlab.class, Integer.MAX_VALUE));
    roofInstances.addAll(sRoof.getRelated(SDecomposes.class, true, SRoof.class, Integer.MAX_VALUE));

    double qtoArea = 0;

    if (roofInstances.isEmpty()) {
      qtoArea = calculateRoofArea(sRoof);
    } else {
      // Calculate the total area of the roof instances
      for (SElement element : roofInstances) {
        // Decomposed parts without geometry add nothing.
        if (element.getGeometry() != null) {
          qtoArea += calculateRoofArea(element);
        }
      }
    }

    return qtoArea;
  }

  /**
   * Returns true if the elevation difference of the element differs from its thickness.
   */
  private boolean isSloped(SElement roof) {
    double thickness = getThickness(roof);
    // For a flat element the elevation difference equals the thickness.
    double elevationDiff = roof.topElevation.getDoubleValue() - roof.bottomElevation.getDoubleValue();
    // Using 1 mm as the tolerance.
    return Math.abs(elevationDiff - thickness) > 1.0;
  }

  /**
   * Tries, in order: matched planes, upward triangles, volume divided by thickness, then bottom
   * area without holes. The first two are used only when they exceed the bottom area. Non-sloped
   * elements go straight to the last option.
   */
  private double calculateRoofArea(SElement roof) {
    if (isSloped(roof)) {
      double bottomArea = QtoUtils.getBottomArea(roof);
      // Plane sums are in square millimetres and are converted before being compared with the
      // bottom area.
      double matchedPlanesArea = AreaUnitType.SQUARE_MILLIMETER.getInternalValue(sumMatchedPlaneAreas(roof));

      // Use the matched plane area only if it exceeds the bottom area
      if (matchedPlanesArea > bottomArea) {
        return matchedPlanesArea;
      }

      double moreAccurateAreaEstimate = AreaUnitType.SQUARE_MILLIMETER.getInternalValue(calculateUpwardTriangleArea(roof));

      if (moreAccurateAreaEstimate > bottomArea) {
        return moreAccurateAreaEstimate;
      }

      double volume = roof.volume.getDoubleValue();

      if (volume > 0) {
        double thickness = getThickness(roof);

        if (thickness > 0) {
          return volume / LengthUnitType.METER.getExternalValue(thickness);
        }
      }
    }

    return QtoUtils.getBottomAreaWithoutHoles(roof);
  }

  /**
   * Sum the areas of matched planes depending on whether the roof is sloped upwards or downwards.
   */
  private double sumMatchedPlaneAreas(SElement roof) {
    // A counted plane and its partner are set to area 0, so when the partner is visited later it
    // adds nothing. This prevents counting one face twice.
    double qtoArea = 0;
    PlaneArea[] planeAreas = PlaneArea.getPlaneAreas(roof, false);

    for (PlaneArea planeArea : planeAreas) {
      Point planePoint = planeArea.getPoint();
      Vector3d planeNormal = planeArea.getNormal();

      PlaneArea matchingPlane = findMatchingPlane(roof, planeAreas, planeArea);

      if (matchingPlane != null) {
        boolean sloped = GeomUtils.pointIsAbovePlane(
            planePoint, matchingPlane.getPoint(), matchingPlane.getNormal());

        // A matched non-vertical plane counts only when it lies above its partner, which means the
        // top face.
        if (Math.abs(planeNormal.z) > sinTolerance && sloped) {
          qtoArea += planeArea.getArea();
          planeArea.setArea(0);
          matchingPlane.setArea(0);
        } else if (Math.abs(planeNormal.z) <= sinTolerance) {
          // For near-vertical pairs, the larger face is taken once.
          qtoArea += Math.max(planeArea.getArea(), matchingPlane.getArea());
          planeArea.setArea(0);
          matchingPlane.setArea(0);
        }
        // Otherwise the plane lies below its matching plane and its area is ignored.
      } else {
        // An unmatched plane facing upwards is only counted when nothing of the roof lies above it.
        if ((1.0 - planeNormal.z) < cosTolerance) {
          ArrayList results = new ArrayList<>();
          // Any roof polygon starting at least 1 unit above the point means the plane is covered.
          new PolygonBrep(roof).getPolygonBintree().searchBox(
              new Point3d(planePoint.x - 4.2535293329816107E37, planePoint.y - 4.2535293329816107E37, planePoint.z + 1),
              new Point3d(planePoint.x + 4.2535293329816107E37, planePoint.y + 4.2535293329816107E37, planePoint.z + 4.2535293329816107E37),
              results);

          if (results.isEmpty()) {
            qtoArea += planeArea.getArea();
            planeArea.setArea(0);
          }
        }
      }
    }

    return qtoArea;
  }

  /**
   * Calculate the area of all upward-facing triangles in the geometry of the roof.
   */
  private double calculateUpwardTriangleArea(SElement roof) {
    double area = 0;
    Point3d p1 = new Point3d();
    Point3d p2 = new Point3d();
    Point3d p3 = new Point3d();
    Vector3d v1 = new Vector3d();
    Vector3d v2 = new Vector3d();
    Vector3d v3 = new Vector3d();
    TriangleIterator tri = Java3dPlugin.getInstance().getSceneModel().getTriangleIterator(roof);
    while (tri.hasNext()) {
      tri.next(p1, p2, p3);
      v1.set(p2);
      v1.sub(p1);
      v2.set(p3);
      v2.sub(p1);
      // The cross product's length is twice the triangle area. For (0,0,0),(2,0,0),(0,2,0) it is
      // (0,0,4), giving area 2. Its sign follows the winding.
      v3.cross(v1, v2);
      if (v3.z > sinTolerance * v3.length()) {
        area += v3.length() / 2.0;
      }
    }
    return area;
  }

  private boolean areNormalsParallel(PlaneArea plane1, PlaneArea plane2) {
    // Dot near +1 or −1 are both accepted, so opposite-facing planes also match.
    return Math.abs(plane1.getNormal().dot(plane2.getNormal()) + 1) < cosTolerance ||
        Math.abs(plane1.getNormal().dot(plane2.getNormal()) - 1) < cosTolerance;
  }

  private boolean isAtThicknessDistance(SElement roof, PlaneArea plane1, PlaneArea plane2) {
    double thickness = getThickness(roof);
    // Using 1/4 of the thickness as the tolerance.
    return Math.abs(GeomUtils.pointPlaneDistance(
        plane1.getPoint(), plane2.getPoint(), plane2.getNormal()) - thickness) < 0.25 * thickness;
  }

  /**
   * Returns a plane area that matches with this plane, or null if there is none.
   */
  private PlaneArea findMatchingPlane(SElement roof, PlaneArea[] planeAreas, PlaneArea thisPlaneArea) {
    // The first match in array order wins. The identity check skips the plane itself.
    for (PlaneArea planeArea : planeAreas) {
      if (planeArea != thisPlaneArea) {
        if (areNormalsParallel(planeArea, thisPlaneArea)
            && isAtThicknessDistance(roof, planeArea, thisPlaneArea)) {
          return planeArea;
        }
      }
    }

    return null;
  }

  //Returns the thickness of the roof or slab
  private double getThickness(SElement roof) {
    if (roof instanceof SRoof) {
      return ((SRoof) roof).thickness.getDoubleValue();
    } else if (roof instanceof SSlab) {
      return ((SSlab) roof).thickness.getDoubleValue();
    } else {
      // Only SRoof and SSlab carry thickness. Any other type aborts the whole calculation.
      throw new IllegalArgumentException("Tried to calculate thickness on an invalid element: " + roof.getDisplayName());
    }
  }

}
