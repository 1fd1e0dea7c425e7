/*
 * Checks whether a single-side swing door opens to the side its configured direction demands,
 * given the one or two spaces the door connects. The caller passes the door and its spaces to
 * check(SDoor, SSpace, SSpace). The one-argument check and the footprint, height, tolerance and
 * intersection hooks return null, zero or empty results, so this requirement contributes no area.
 * The direction is one of three string constants; readObject maps a boolean stored field onto them
 * when the stream carries one.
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
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Vector3d;

/**
 * Accessibility requirement for the opening direction of a door between spaces.
 */
@ExtensionInterface
public class DoorDirectionRequirement
    implements LayoutRequirement
{
    private static final long serialVersionUID = 5668938771532012926L;

    public static final String DIR_1TO2 = "DIR_1TO2";
    public static final String DIR_2TO1 = "DIR_2TO1";
    public static final String DIR_1TOOUT = "DIR_1TOOUT";
    /**
     * Order matters: the editor panel maps combo box positions to directions by their index in
     * this array.
     */
    public static final String[] ALL_DIRS = {DIR_1TO2, DIR_2TO1, DIR_1TOOUT};

    private String direction = DIR_1TO2;

    public DoorDirectionRequirement()
    {
    }

    private DoorDirectionRequirement(DoorDirectionRequirement r)
    {
        direction = r.direction;
    }

    /**
     * If the stream's class descriptor has a boolean directionFrom1to2 field, true maps to
     * DIR_1TO2 and false to DIR_2TO1. Otherwise the string field is read, and DIR_1TO2 is used
     * when that field is absent.
     */
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        ObjectInputStream.GetField fields = in.readFields();

        if (fields.getObjectStreamClass().getField("directionFrom1to2") != null) {
            boolean directionFrom1to2 = fields.get("directionFrom1to2", true);
            direction = directionFrom1to2 ? DIR_1TO2 : DIR_2TO1;
        } else {
            direction = (String)fields.get("direction", DIR_1TO2);
        }
    }

    /**
     * Always returns null; door direction is judged only through the three-argument overload.
     */
    @Override
    public RequirementViolation check(IComponent comp)
    {
        return null;
    }

    /**
     * @return the violation for this component or null, if no violation
     */
    public RequirementViolation check(SDoor door, SSpace space1, SSpace space2)
    {
        // With the direction towards the outside, the door is only checked when it belongs to the
        // first space alone
        if (space1 == null && space2 == null) {
            return null;
        } else if (space1 != null && space2 == null || !DIR_1TOOUT.equals(direction)) {
            DoorOperationType type = door.operation.getValue();
            // Doors whose operation type is null, or is not a single-side swing panel, are never
            // reported.
            if (type != null && type.isSwingPanelSingleSide()) {
                // The reference space is space1 whenever it exists, so space2 is used only when
                // the door borders space2 alone.
                SSpace space = space1 != null ? space1 : space2;
                boolean isOK = true;

                // isOK is true when the probe is expected to land inside the reference space.
                // Example: DIR_1TO2 with space1 present gives false, so the probe must miss
                // space1. DIR_2TO1 gives true, so it must hit space1. DIR_1TO2 with only space2
                // gives true, so it must hit space2.
                if (DIR_1TO2.equals(direction)) {
                    isOK = (space != space1);
                } else if (DIR_2TO1.equals(direction)) {
                    isOK = (space == space1);
                } else if (DIR_1TOOUT.equals(direction)) {
                    isOK = false;
                }

                Vector3d openingDirection = ConstructionUtils.getDoorGlobalDirection(door);
                Point[] polygon = LayoutPlugin.getFootprint(door);
                Point dest = new Point();
                GeomUtils2D.polygonCentroid(polygon, dest);
                // The probe point is the door footprint's centroid moved 700 units along the
                // door's global direction, which is not negated here.
                dest.scaleAdd(700.0, openingDirection, dest);
                Area space1Area = LayoutPlugin.getArea(space);
                // A 5 by 5 box with one corner at the probe point is tested against the reference
                // space's area; a violation arises when the hit result differs from isOK.
                if (space1Area.intersects(dest.x, dest.y, 5.0, 5.0) != isOK) {
                    // The violation lists only the spaces that are present.
                    List<SSpace> spaces = new ArrayList<>(2);
                    if (space1 != null) {
                        spaces.add(space1);
                    }
                    if (space2 != null) {
                        spaces.add(space2);
                    }

                    // The message key follows the expected outcome: DESCRIPTION when the probe
                    // should fall inside the named space, DESCRIPTION_NOT when it should fall
                    // outside.
                    String descr = MessageFormat.format(
                        AccessibilityPlugin.getInstance().getResources().getString(
                            isOK ? "DoorDirectionRequirement.DESCRIPTION" :
                                "DoorDirectionRequirement.DESCRIPTION_NOT"),
                        space.getDisplayName());
                    return new RequirementViolation(
                        door, spaces, Collections.emptyList(), descr);
                }
            }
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
        // The editor works on a copy, and its getRequirement writes the chosen direction into that
        // copy.
        return new DoorDirectionRequirementEditorPanel(new DoorDirectionRequirement(this));
    }

    @Override
    public String getName()
    {
        return AccessibilityPlugin.getInstance().getResources().getString(
            "DoorDirectionRequirement.NAME");
    }

    @Override
    public String toString()
    {
        // Returns the raw constant such as DIR_1TO2, not localized text.
        return direction;
    }

    /**
     * Any string is accepted. A value outside ALL_DIRS matches none of the branches in check, so
     * isOK stays true and the probe must hit the reference space.
     */
    public void setDirection(String dir)
    {
        direction = dir;
    }

    /**
     * Get the direction for checking the door.
     *
     * @return direction
     */
    public String getDirection()
    {
        return direction;
    }

    @Override
    public Point[][] getMeasurementBaselines(IComponent component)
    {
        return new Point[][]{};
    }

}
