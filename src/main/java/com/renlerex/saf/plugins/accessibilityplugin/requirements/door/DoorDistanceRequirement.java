/*
 * Reports single-side swing doors of a space that lie closer than a minimum distance to another
 * door on the same space's boundary. check(SDoor, SSpace) calls findMinDoorDistance, which narrows
 * doors found by the model search tree. It keeps only those that fill the space's openings and are
 * roughly aligned with the door. It collects every such door nearer than the limit, together with
 * a measurement line, and returns the smallest distance. check then builds one violation per
 * offending door; the remaining interface hooks return null, zero or empty values.
 */
package com.renlerex.saf.plugins.accessibilityplugin.requirements.door;

import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.construction.DoorOperationType;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.saf.plugins.accessibilityplugin.AccessibilityPlugin;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.LayoutRequirement;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.RequirementViolation;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ui.AccessibilityRequirementEditorPanel;
import com.renlerex.saf.plugins.layoutplugin.FootprintFactory;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.vecmath.Vector3d;

/**
 * A {@link com.renlerex.saf.plugins.accessibilityplugin.requirements.AccessibilityRequirement} that
 * sets a minimum distance to other doors inside a {@link SSpace}.
 */
@ExtensionInterface
public class DoorDistanceRequirement
    implements LayoutRequirement
{
    private static final long serialVersionUID = 7901986750411441630L;
    /**
     * Minimum allowed distance between two door footprints; 1200 unless changed through
     * setDistance.
     */
    private double distance;

    public DoorDistanceRequirement()
    {
        distance = 1200;
    }

    private DoorDistanceRequirement(DoorDistanceRequirement r)
    {
        distance = r.distance;
    }

    /**
     * Always null; doors are checked through check(SDoor, SSpace).
     */
    @Override
    public RequirementViolation check(IComponent comp)
    {
        return null;
    }

    /*
     * Find doors, if any, that violate the requirement.
     * Returns Double.MAX_VALUE if no violation found.
     */
    private double findMinDoorDistance(
        SDoor door,
        SSpace space,
        List<SDoor> violatingDoors,
        List<Point[]> measurements)
    {
        // violatingDoors and measurements grow in step, one entry each per offending door. Index i
        // of one list therefore matches index i of the other, and check relies on that.
        double minDistance = Double.MAX_VALUE;

        // Find all doors near the door and use them as a candidate selection.
        // The actual checks are done with these SDoors.
        IComponent[] doorsComps =
            ModelSearchTreePlugin.getInstance().search(door, SDoor.class, distance + 3000, 0);
        // With one or no candidate the loop is skipped and Double.MAX_VALUE comes back unchanged.
        if (doorsComps.length > 1) {
            // Finding spaces boundaries and direction vectors need a lot of calculation, so cache all of
            // it there is.
            HashSet boundarySet = new HashSet<>();
            ConstructionUtils.getSpaceOpenings(space, boundarySet);
            HashSet<SDoor> sDoors = new HashSet<>();
            // A door found by the search that does not fill one of this space's openings is never
            // compared.
            ConstructionUtils.getFillsFromOpenings(boundarySet, SDoor.class, sDoors);
            sDoors.remove(door); // on boundary

            Vector3d dirA = ConstructionUtils.getDoorGlobalDirection(door);
            Vector3d originA = ConstructionUtils.getDoorGlobalOrigin(door);
            Vector3d dir = new Vector3d();
            Point[] footprintA = FootprintFactory.createDoorPolygon(door);
            Point p0 = new Point();
            Point p1 = new Point();
            Point pTemp = new Point();
            // Polygon is in XY so let's take Z-value from space bb
            ModelSearchTreePlugin.getInstance().getBounds(space, pTemp, null);

            // Without a footprint for this door nothing is compared, and MAX_VALUE is returned.
            if (footprintA != null) {
                for (int i = 0; i < doorsComps.length; ++i) {
                    SDoor otherDoor = (SDoor)doorsComps[i];
                    if (sDoors.contains(otherDoor)) {

                        // Test for parallel direction
                        Vector3d dirB = ConstructionUtils.getDoorGlobalDirection(otherDoor);
                        Vector3d originB = ConstructionUtils.getDoorGlobalOrigin(otherDoor);

                        // If both direction vectors are unit length, the squared cross product is
                        // the squared sine of their angle, so 0.2 lets through doors turned up to
                        // about 26.6 degrees against this one.
                        dir.cross(dirB, dirA);
                        if (dir.lengthSquared() > 0.2) {
                            continue;
                        }

                        // Test for approximate same normal, i.e. right angle with the difference
                        // of origins
                        dir.sub(originB, originA);
                        dir.normalize();
                        dir.cross(dir, dirA);
                        if (dir.lengthSquared() > 0.4) {
                            continue;
                        }

                        Point[] footprintB = FootprintFactory.createDoorPolygon(otherDoor);
                        if (footprintB != null) {
                            // p0 and p1 are filled by the distance call and become the ends of the
                            // measurement line.
                            double dist = Math.sqrt(
                                GeomUtils2D.polygonPolygonDistanceSqr(footprintA, footprintB, p0, p1));
                            if (dist < distance) {
                                violatingDoors.add(otherDoor);
                                // Above 10, the line is copied out because p0 and p1 are reused
                                // for the next door, and it is raised 10 above the space's z. At
                                // 10 or less, a null keeps the two lists aligned without a line.
                                if (dist > 10.0) {
                                    p0.z = p1.z = pTemp.z + 10.0;
                                    measurements.add(new Point[] {new Point(p0), new Point(p1)});
                                } else {
                                    measurements.add(null);
                                }
                                // Tracks the smallest violating distance; it stays MAX_VALUE when
                                // no door is closer than the limit.
                                if (minDistance > dist) {
                                    minDistance = dist;
                                }
                            }
                        }
                    }
                }
            }
        }
        return minDistance;
    }

    /**
     * Check the door.
     *
     * @return the violation for this component if any.
     */
    public RequirementViolation[] check(SDoor door, SSpace space)
    {
        // Returns null when there is no space or the door is not a single-side swing panel, but an
        // empty array when such a door has no door closer than the limit.
        if (space == null) {
            // No space to test
            return null;
        }

        DoorOperationType type = door.operation.getValue();
        if (type != null && type.isSwingPanelSingleSide()) {
            final List<SDoor> violatingDoors = new ArrayList<>();
            final List<Point[]> measurements = new ArrayList<>();
            double minDistance = findMinDoorDistance(door, space, violatingDoors, measurements);
            RequirementViolation[] result = new RequirementViolation[violatingDoors.size()];
            for (int i = 0; i < violatingDoors.size(); ++i) {

                String descr;
                List<SSpace> spaces = new ArrayList<>(1);
                List<SDoor> doors = new ArrayList<>(2);
                doors.add(door);
                doors.add(violatingDoors.get(i));
                spaces.add(space);

                LengthFormat format = UnitSettingPlugin.getInstance().getLengthFormat();
                // Every violation quotes the overall minimum, not its own pair's distance.
                // Example: a limit of 1200 with neighbours at 900 and 1100 gives two violations,
                // both citing 900 against 1200.
                Object[] array = new Object[]{format.format(minDistance), format.format(this.distance)};
                descr = MessageFormat.format(
                    AccessibilityPlugin.getInstance().getResources().getString(
                        "DoorDistanceRequirement.VIOLATION_DESCRIPTION"),
                    array);
                // Each violation names both doors and the one space.
                result[i] = new RequirementViolation(
                    doors, spaces, Collections.emptyList(), descr);
                // Doors 10 or less apart get no measurement data attached.
                if (measurements.get(i) != null) {
                    result[i].setData(measurements.get(i));
                }
            }
            return result;
        }
        return null;
    }

    @Override
    public ImmutableArea getRequirementFootPrint(IComponent comp)
    {
        return null;
    }

    @Override
    public double getGlobalBottomElevation(IComponent comp)
    {
        return 0.0;
    }

    @Override
    public double getRequirementHeight(IComponent comp)
    {
        return 0;
    }

    @Override
    public boolean isViolatingComponent(IComponent c1, IComponent c2)
    {
        return false;
    }

    @Override
    public double getBottomTolerance()
    {
        return 0;
    }

    @Override
    public double getHorizontalTolerance()
    {
        return 0;
    }

    @Override
    public Area getIntersectionArea(
        IComponent reqComp,
        IComponent compareComp,
        Area objectArea)
    {
        return ImmutableArea.EMPTY_AREA;
    }

    @Override
    public AccessibilityRequirementEditorPanel getEditorInterface()
    {
        // The editor is given a copy of this requirement.
        return new DoorDistanceRequirementEditorPanel(new DoorDistanceRequirement(this));
    }

    @Override
    public String getName()
    {
        return AccessibilityPlugin.getInstance().getResources().getString(
            "DoorDistanceRequirement.NAME");
    }

    @Override
    public String toString()
    {
        // Shows only the configured minimum distance, in the user's length format.
        LengthFormat format = UnitSettingPlugin.getInstance().getLengthFormat();
        Object[] array = new Object[]{format.format(getDistance())};
        return MessageFormat.format(
            AccessibilityPlugin.getInstance().getResources().getString(
                "DoorDistanceRequirement.TO_STRING"),
            array);
    }

    public double getDistance()
    {
        return distance;
    }

    public void setDistance(double distance)
    {
        this.distance = distance;
    }

    @Override
    public Point[][] getMeasurementBaselines(IComponent component)
    {
        // Returns no baselines; the measurement lines for this requirement are attached to each
        // violation through setData in check.
        return new Point[][]{};
    }
}
