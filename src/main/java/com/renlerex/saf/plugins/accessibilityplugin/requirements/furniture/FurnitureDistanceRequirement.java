/*
 * An accessibility layout requirement that checks the distance between a component and the nearest
 * walls against a minimum and a maximum, on one side or on both sides. check calls
 * findClosestWalls, which queries ModelSearchTreePlugin for nearby SWall objects and takes the
 * long or short sides of the component's minimum bounding rectangle. For each side it keeps the
 * nearest wall footprint edge that lies on one side of it and is nearly parallel to it, and it
 * returns two WallDistance entries, closest first. check compares these distances with the rounded
 * bounds and turns the result into a violation type and a localized message. getCenterSegment and
 * getClosestWallSegments reuse the same search to supply geometry, and several interface methods
 * return fixed 0, null or false values.
 */
package com.renlerex.saf.plugins.accessibilityplugin.requirements.furniture;

import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.greenox.ClassificationParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.saf.plugins.accessibilityplugin.AccessibilityPlugin;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.LayoutRequirement;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.RequirementViolation;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ui.AccessibilityRequirementEditorPanel;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.unitsettingplugin.LengthUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ResourceBundle;

import javax.vecmath.Vector3d;

@ExtensionInterface
public class FurnitureDistanceRequirement
    implements LayoutRequirement {
    private static final long serialVersionUID = -3859359263274172723L;

    // Violation types.
    public static final int NO_WALLS_CLOSE_TO = 0;
    /**
     * These codes are passed to setViolationType; check's local default of 0 only matters when no
     * message is chosen, and in that case no violation is built.
     */
    public static final int WALLS_TOO_CLOSE_BOTH_SIDES = 1;
    public static final int WALLS_TOO_FAR_BOTH_SIDES = 2;
    public static final int ONE_WALL_TOO_CLOSE_OTHER_TOO_FAR = 3;
    public static final int WALL_TOO_CLOSE_ONE_SIDE = 4;
    public static final int WALL_TOO_FAR_ONE_SIDE = 5;
    public static final int WALL_OK_ONE_SIDE_NO_WALL_ON_OTHER_SIDE = 6;
    public static final int WALL_TOO_CLOSE_ONE_SIDE_NO_WALL_ON_OTHER_SIDE = 7;
    public static final int WALL_TOO_FAR_ONE_SIDE_NO_WALL_ON_OTHER_SIDE = 8;

    /**
     * Default bounds; check rounds both through the current unit type before comparing, and the
     * wall search radius is 1.5 times the larger of the two.
     */
    private double maxDistance = 455;
    private double minDistance = 405;
    private String classification = "";
    /**
     * When true, check also judges the second-closest wall and reports it among the violating
     * components.
     */
    private boolean isDoubleSided = false;
    /**
     * Because the field is transient, it is null after deserialization until
     * setFurnitureClassificationParameter assigns it again.
     */
    private transient ClassificationParameter classificationParameter;

    /**
     * The distances, name and flag are copied, but the classification parameter reference is
     * shared with the source.
     */
    public FurnitureDistanceRequirement(FurnitureDistanceRequirement source) {
        setMaxDistance(source.getMaxDistance());
        setMinDistance(source.getMinDistance());
        setClassificationName(source.getClassificationName());
        setDoubleSided(source.isDoubleSided());
        this.classificationParameter = source.getClassificationParameter();
    }

    public FurnitureDistanceRequirement(ClassificationParameter param) {
        classificationParameter = param;
    }

    ClassificationParameter getClassificationParameter() {
        return classificationParameter;
    }

    public void setFurnitureClassificationParameter(ClassificationParameter param) {
        classificationParameter = param;
    }

    @Override
    public RequirementViolation check(IComponent room) {
        // Stays null when the distances fall within range, which callers read as "no violation".
        RequirementViolation violation = null;
        ResourceBundle resources = AccessibilityPlugin.getInstance().getResources();

        // The maximum distance from the furniture orthogonal to the closest wall segments.
        double maxMaxDistance = Math.max(maxDistance, minDistance);

        // Find closest walls.
        WallDistance[] closestWalls = findClosestWalls(room, true, maxMaxDistance);
        // findClosestWalls returns an empty array only when the search finds no candidate walls at
        // all; otherwise there are always two entries, and one may still have a null wall and a
        // huge distance.
        if (closestWalls.length == 0) {
            // early exit: no walls within distance
            violation =
                new RequirementViolation(
                    room,
                    Collections.emptyList(),
                    MessageFormat.format(resources.getString("FurnitureDistanceRequirement.Violation.NO_WALLS_CLOSE_TO"),
                                         room.getDisplayName()));

            violation.setViolationType(NO_WALLS_CLOSE_TO);
        } else {
            // check if in distance range
            String message = null;
            int violationType = 0;
            LengthUnitType unitType =
                UnitSettingPlugin.getInstance().getLengthFormat().getUnitType();
            // The bounds are rounded the same way findClosestWalls rounds the measured distances,
            // so values that display the same also compare the same.
            double min = unitType.getRoundedInternalValue(getMinDistance());
            double max = unitType.getRoundedInternalValue(getMaxDistance());
            // A second wall closer than 1500.0 counts as present on the far side; a distance of
            // exactly 1500.0 matches neither double-sided branch and falls through to the
            // single-side checks.
            if (isDoubleSided() && closestWalls[1].distance < 1500.0) {
                // Entries are sorted, so [0] is the nearer wall. With min 405 and max 455,
                // distances 400 and 500 give ONE_WALL_TOO_CLOSE_OTHER_TOO_FAR, while 420 and 500
                // match no branch and produce no violation.
                if (closestWalls[0].distance < min && closestWalls[1].distance > max) {
                    violationType = ONE_WALL_TOO_CLOSE_OTHER_TOO_FAR;
                    message =
                        resources.getString("FurnitureDistanceRequirement.Violation.ONE_WALL_TOO_CLOSE_OTHER_TOO_FAR");
                } else if (closestWalls[0].distance < min && closestWalls[1].distance < min) {
                    violationType = WALLS_TOO_CLOSE_BOTH_SIDES;
                    message =
                        resources.getString("FurnitureDistanceRequirement.Violation.WALLS_TOO_CLOSE_BOTH_SIDES");
                } else if (closestWalls[0].distance > max && closestWalls[1].distance > max) {
                    violationType = WALLS_TOO_FAR_BOTH_SIDES;
                    message =
                        resources.getString("FurnitureDistanceRequirement.Violation.WALLS_TOO_FAR_BOTH_SIDES");
                }
            } else if (isDoubleSided() && closestWalls[1].distance > 1500.0) {
                if (closestWalls[0].distance < min) {
                    violationType = WALL_TOO_CLOSE_ONE_SIDE_NO_WALL_ON_OTHER_SIDE;
                    message =
                        resources.getString(
                            "FurnitureDistanceRequirement.Violation.WALL_TOO_CLOSE_ONE_SIDE_NO_WALL_ON_OTHER_SIDE");
                } else if (closestWalls[0].distance > max) {
                    violationType = WALL_TOO_FAR_ONE_SIDE_NO_WALL_ON_OTHER_SIDE;
                    message =
                        resources.getString(
                            "FurnitureDistanceRequirement.Violation.WALL_TOO_FAR_ONE_SIDE_NO_WALL_ON_OTHER_SIDE");
                } else {
                    violationType = WALL_OK_ONE_SIDE_NO_WALL_ON_OTHER_SIDE;
                    message =
                        resources.getString(
                            "FurnitureDistanceRequirement.Violation.WALL_OK_ONE_SIDE_NO_WALL_ON_OTHER_SIDE");
                }
            } else if (closestWalls[0].distance < min) {
                violationType = WALL_TOO_CLOSE_ONE_SIDE;
                message =
                    resources.getString("FurnitureDistanceRequirement.Violation.WALL_TOO_CLOSE_ONE_SIDE");
            } else if (closestWalls[0].distance > max) {
                violationType = WALL_TOO_FAR_ONE_SIDE;
                message =
                    resources.getString("FurnitureDistanceRequirement.Violation.WALL_TOO_FAR_ONE_SIDE");
            }

            if (message != null) {
                // These are the positional MessageFormat arguments {0} to {4}: the room, the
                // nearest wall's name and distance, and the second wall's name and distance. A
                // missing wall's name becomes an empty string.
                Object[] params =
                    new Object[] { room.getDisplayName(),
                        closestWalls[0].wall != null
                            ? closestWalls[0].wall.getDisplayName()
                            : "",
                        UnitSettingPlugin.getInstance().getLengthFormat().format(closestWalls[0].distance),
                        closestWalls[1].wall != null
                            ? closestWalls[1].wall.getDisplayName()
                            : "",
                        UnitSettingPlugin.getInstance().getLengthFormat().format(closestWalls[1].distance) };
                // The capacity of 3 covers the room plus up to two walls; the second wall is added
                // only in double-sided mode.
                ArrayList<IComponent> violatingComponents = new ArrayList<>(3);
                violatingComponents.add(room);
                if (closestWalls[0].wall != null) {
                    violatingComponents.add(closestWalls[0].wall);
                }
                if (isDoubleSided() && closestWalls[1].wall != null) {
                    violatingComponents.add(closestWalls[1].wall);
                }

                violation =
                    new RequirementViolation(violatingComponents,
                                             Collections.emptyList(),
                                             Collections.emptyList(),
                                             MessageFormat.format(message, params));
                violation.setViolationType(violationType);
            }
        }

        return violation;
    }

    /**
     * Returns a segment perpendicular to the short sides of the bounding box and
     * passing through the midpoints of those sides. The segment is oriented so
     * that its first point is the one closer to the closest wall.
     */
    public Point[] getCenterSegment(Entity furniture) {
        // The short sides of the minimum bounding rectangle are used so that the segment runs
        // along the component's long axis, joining the midpoints of its two ends.
        Area area = LayoutPlugin.getArea(furniture);
        Point[] rect = LayoutPlugin.getMinumumAreaBoundingRectangle(area);
        Point[][] shortSegments = RotatingCalipers.getShortSegmentsFromBoundingBox(rect);
        Point[] centerSegment = new Point[] { new Point(), new Point() };

        // Choose the properly oriented segment.
        centerSegment[0].interpolate(shortSegments[0][0], shortSegments[0][1], 0.5);
        centerSegment[1].interpolate(shortSegments[1][0], shortSegments[1][1], 0.5);

        // This searches from the short sides, so the walls found face the ends of the segment;
        // these distances are neither shifted by half a side nor rounded.
        WallDistance[] closestWalls = findClosestWalls(furniture, false,
                                                       Math.max(maxDistance, minDistance));
        // A null startPoint means no wall edge qualified on that side, so the interpolation order
        // is kept.
        if (closestWalls.length > 0 && closestWalls[0].startPoint != null) {
            double w0Distance =
                GeomUtils2D.pointLineDistance(closestWalls[0].startPoint, closestWalls[0].endPoint,
                                              centerSegment[0]);
            double w1Distance =
                GeomUtils2D.pointLineDistance(closestWalls[0].startPoint, closestWalls[0].endPoint,
                                              centerSegment[1]);
            if (w1Distance < w0Distance) {
                // Interpolation 'point 1' is closer to the wall than
                // interpolation 'point 0', swapping them.
                Point temp = centerSegment[1];
                centerSegment[1] = centerSegment[0];
                centerSegment[0] = temp;
            }
        }

        return centerSegment;
    }

    /**
     * Returns the closest segments of any {@link SWall}, within a maxDistance, to the furniture.
     * 
     * @param furniture the Furniture instance
     * @param maxDistance the distance within which to search to walls
     * @return the closest wall segments; two elements, or none if no wall was found
     */
    public Point[][] getClosestWallSegments(Entity furniture, double maxDistance) {
        WallDistance[] closestWalls = findClosestWalls(furniture, true, maxDistance);
        // An empty array is returned when no candidate wall exists; otherwise each pair may hold
        // null points when no edge qualified on that side.
        Point[][] points = new Point[closestWalls.length][];
        for (int j = 0; j < closestWalls.length; j++) {
            if (closestWalls[j] != null) {
                points[j] = new Point[2];
                points[j][0] = closestWalls[j].startPoint;
                points[j][1] = closestWalls[j].endPoint;
            } else {
                points[j] = null;
            }
        }
        return points;
    }

    /**
     * Helper method that computes the closest walls on both sides of the
     * furniture, up to a certain distance.
     * 
     * @param longSegments True if the searched wall is supposed to be parallel to
     *            the long segments of the bounding box of the furniture.
     * @param maxDistance The maximum distance from the furniture within which
     *            we search for a wall. 1.5*maxDistance is used as the search radius.
     * 
     * @return The array of 2 closest walls, their closest segments and the
     *         distances to each of them, closest first, or an empty array if no
     *         wall was found within the search radius.
     */
    private WallDistance[] findClosestWalls(
                                            IComponent furniture,
                                            boolean longSegments,
                                            double maxDistance) {
        // Search for all the walls within 1.5*maxDistance.
        IComponent[] candidateList =
            ModelSearchTreePlugin.getInstance().search(furniture, SWall.class, 1.5 * maxDistance, -50);

        // Returning here skips the bounding-box work; check treats an empty result as
        // NO_WALLS_CLOSE_TO.
        if (candidateList == null || candidateList.length == 0) {
            // early exit
            return new WallDistance[0];
        }

        Area areaRoom = LayoutPlugin.getArea(furniture);
        Point[] minBoundingRect = LayoutPlugin.getMinumumAreaBoundingRectangle(areaRoom);
        Point[][] segments;
        if (longSegments) {
            segments = RotatingCalipers.getLongSegmentsFromBoundingBox(minBoundingRect);
        } else {
            segments = RotatingCalipers.getShortSegmentsFromBoundingBox(minBoundingRect);
        }

        Vector3d vTemp = new Vector3d();
        Vector3d test = new Vector3d();
        Vector3d vCross = new Vector3d();

        // There is one slot per bounding side, and slot i is updated only from segments[i]; each
        // starts at Double.MAX_VALUE to mean that nothing has been found yet.
        WallDistance[] closestWalls = new WallDistance[] { new WallDistance(),
            new WallDistance() };

        for (int i = 0; i < segments.length; i++) {
            vTemp.sub(segments[i][1], segments[i][0]);

            // test if segment is long enough to matter
            if (vTemp.lengthSquared() < 4.0)
                continue;

            vTemp.normalize();

            for (int m = 0; m < candidateList.length; m++) {
                /*
                 * For each of the wall segments, compute distance from this
                 * line.
                 */
                // vertex in global coordinates
                Point[] fps = LayoutPlugin.getFootprint(candidateList[m]);

                for (int j = 0; j < fps.length; j++) {
                    /*
                     * Compute the vector from the line to the point and then
                     * the vector cross product to find on which side it lies.
                     */
                    test.sub(fps[j], segments[i][0]);
                    // Both vectors lie in the plane, so only z is non-zero; a negative z puts the
                    // footprint vertex on the clockwise side of the directed bounding side, and
                    // only those vertices start candidate edges.
                    vCross.cross(vTemp, test);

                    if (vCross.z < 0) {
                        /*
                         * Keep only wall edges that are long enough and
                         * nearly parallel to the segment.
                         */
                        test.sub(fps[(j + 1) % fps.length], fps[j]);
                        if (test.lengthSquared() > 4.0)// Skip wall edges that are too short.
                        {
                            test.normalize();
                            vCross.cross(vTemp, test);
                            // Both vectors are unit length, so the squared cross length equals
                            // sin² of the angle between them; below 0.3 means within about 33
                            // degrees of parallel or antiparallel.
                            if (vCross.lengthSquared() < 0.3) {
                                double distance =
                                    GeomUtils2D.segmentSegmentDistance(segments[i][0],
                                                                       segments[i][1],
                                                                       fps[(j + 1) % fps.length],
                                                                       fps[j]);
                                // Only the smallest segment-to-segment distance per side is kept,
                                // together with the wall and the edge that produced it.
                                if (distance < closestWalls[i].distance) {
                                    closestWalls[i].distance = distance;
                                    closestWalls[i].wall = candidateList[m];
                                    closestWalls[i].startPoint = fps[j];
                                    closestWalls[i].endPoint =
                                        fps[(j + 1) % fps.length];
                                }
                            }
                        }
                    }
                } // footprint points loop
            } // candidates loop
        } // parallel segments loop

        if (longSegments) {
            // Distances were computed from the long segments of the furniture's bounding box;
            // add half the length of the short segment to measure from the furniture's center.
            Point[] shortSegment = RotatingCalipers.getShorterBoundingBoxSegment(minBoundingRect);
            double shortSegmentLength = shortSegment[0].distance(shortSegment[1]);
            // Example: if the short side is 600 long and the nearest wall edge is 150 from a long
            // side, the stored distance becomes 450. Slots that are still unfound also get this
            // offset added.
            closestWalls[0].distance += shortSegmentLength / 2;
            closestWalls[1].distance += shortSegmentLength / 2;

            LengthUnitType unitType =
                UnitSettingPlugin.getInstance().getLengthFormat().getUnitType();
            closestWalls[0].distance = unitType.getRoundedInternalValue(closestWalls[0].distance);
            closestWalls[1].distance = unitType.getRoundedInternalValue(closestWalls[1].distance);
        }

        // Ensure that the closest wall is first always.
        if (closestWalls[1].distance < closestWalls[0].distance) {
            WallDistance temp = closestWalls[0];
            closestWalls[0] = closestWalls[1];
            closestWalls[1] = temp;
        }

        return closestWalls;
    }

    @Override
    public AccessibilityRequirementEditorPanel getEditorInterface() {
        // Each call returns a new panel bound to this instance, so edits made through the panel
        // change this requirement.
        return new FurnitureDistanceRequirementEditorPanel(this);
    }

    @Override
    public ImmutableArea getRequirementFootPrint(IComponent component) {
        // Not implemented.
        return null;
    }

    /**
     * Always false, so this requirement never marks a second component as violating through this
     * method.
     */
    @Override
    public boolean isViolatingComponent(IComponent checkedComponent,
                                        IComponent otherComponent) {
        return false;
    }

    @Override
    public Point[][] getMeasurementBaselines(IComponent furniture) {
        return null;
    }

    @Override
    public String getName() {
        return AccessibilityPlugin.getInstance().getResources().getString("FurnitureDistanceRequirement.NAME");
    }

    @Override
    public String toString() {
        // Both bounds are formatted with the current length format, so the text follows the user's
        // unit setting.
        return MessageFormat.format(AccessibilityPlugin.getInstance().getResources().getString("FurnitureDistanceRequirement.toString"),
                                    UnitSettingPlugin.getInstance().getLengthFormat().format(getMinDistance()),
                                    UnitSettingPlugin.getInstance().getLengthFormat().format(getMaxDistance()));
    }

    /**
     * No validation is done, so min may exceed max; check and getCenterSegment still search up to
     * the larger of the two.
     */
    public void setMaxDistance(double value) {
        maxDistance = value;
    }

    public double getMaxDistance() {
        return maxDistance;
    }

    public void setMinDistance(double value) {
        minDistance = value;
    }

    public double getMinDistance() {
        return minDistance;
    }

    public void setClassificationName(String name) {
        classification = name;
    }

    public String getClassificationName() {
        return classification;
    }

    public void setDoubleSided(boolean value) {
        isDoubleSided = value;
    }

    public boolean isDoubleSided() {
        return isDoubleSided;
    }

    /**
     * An entry with a null wall, null points and Double.MAX_VALUE distance means no qualifying
     * wall edge was found for that side.
     */
    private static class WallDistance {
        public double distance = Double.MAX_VALUE;
        public IComponent wall = null;
        public Point startPoint = null;
        public Point endPoint;
    }

    // ---------------------------
    // Methods that don't do anything

    @Override
    public double getGlobalBottomElevation(IComponent component) {
        // This method and the ones below return fixed values and do not depend on the component
        // passed in.
        return 0;
    }

    @Override
    public double getRequirementHeight(IComponent component) {
        return 0;
    }

    @Override
    public double getHorizontalTolerance() {
        return 0;
    }

    @Override
    public double getBottomTolerance() {
        return 0;
    }

    @Override
    public Area getIntersectionArea(IComponent origin,
                                    IComponent checked,
                                    Area originArea) {
        return null;
    }
}
