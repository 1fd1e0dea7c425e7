/*
 * Defines a door clearance requirement whose free-space rectangle is as wide as the door's clear
 * width. Its depth is the larger of the configured depth and the depth sum minus that clear width.
 * The clear width comes from an AccessibleDoorDimensionGetter, which must be set before a
 * footprint is asked for and which the copy constructor does not carry over. The depth sum takes
 * part in equality, hashing and the text from toString, and the editor panel edits a copy of this
 * requirement.
 */
package com.renlerex.saf.plugins.accessibilityplugin.requirements.door;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.saf.plugins.accessibilityplugin.AccessibilityPlugin;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ui.AccessibilityRequirementEditorPanel;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.text.MessageFormat;

import javax.vecmath.Vector3d;

@ExtensionInterface
public class HkrDoorRequirement
    extends DoorRectangleRequirement
{
    private static final long serialVersionUID = -6731718299317207472L;
    /**
     * Transient, so it is null after deserialization and must be set again then, as well as after
     * copying.
     */
    private transient AccessibleDoorDimensionGetter dimensionGetter;
    private double depthSum = 0;

    /**
     * Defaults are 900 width and depth, 20 horizontal tolerance and 1500 requirement height.
     * depthSum stays 0, so for any non-negative clear width the footprint depth equals the plain
     * depth.
     */
    public HkrDoorRequirement() {
        setWidth(900.0);
        setDepth(900.0);
        setHorizontalTolerance(20.0);
        setRequirementHeight(1500.0);
    }

    public HkrDoorRequirement(HkrDoorRequirement requirement) {
        super(requirement);
        this.setDepthSum(requirement.getDepthSum());
    }

    public void setDimensionGetter(AccessibleDoorDimensionGetter dimensionGetter) {
        this.dimensionGetter = dimensionGetter;
    }

    @Override
    public double getGlobalBottomElevation(IComponent component) {
        SEntity sEntity = (SEntity) component;
        // Adds the bottom tolerance to the entity's bottom elevation; the component must be an
        // SEntity, or the cast throws ClassCastException.
        double globalBottomElevation = QtoUtils.getBottomElevation(sEntity, false);

        return globalBottomElevation + getBottomTolerance();
    }

    @Override
    public ImmutableArea getRequirementFootPrint(IComponent component) {
        SEntity sEntity = (SEntity) component;

        Vector3d global2D = ConstructionUtils.getDoorGlobalDirection(sEntity);
        Point[] corners = ConstructionUtils.getDoorCornerPoints(sEntity, global2D);
        double clearWidth = dimensionGetter.getClearWidth(sEntity);
        // Example: with depth 900, depthSum 1800 and clear width 800 give max(1000, 900) = 1000,
        // while clear width 1000 gives max(800, 900) = 900. The depth therefore never drops below
        // getDepth().
        double doorDepth = Math.max(getDepthSum() - clearWidth, getDepth());

        // The rectangle's width is the door's clear width rather than getWidth(), and its side
        // offset is 0.
        Point[] polygon = getRectangleFootprint(corners[0], corners[1], clearWidth, doorDepth, 0, global2D);
        return new ImmutableArea(LayoutPlugin.polygonToArea(polygon));
    }

    @Override
    public Point[][] getMeasurementBaselines(IComponent component) {
        SEntity sEntity = (SEntity) component;
        Vector3d global2D = ConstructionUtils.getDoorGlobalDirection(sEntity);
        // The single baseline is the door's own corner points, not an edge of the footprint.
        Point[] cornerPoints = ConstructionUtils.getDoorCornerPoints(sEntity, global2D);
        return new Point[][] { cornerPoints };
    }

    @Override
    protected String createViolationDescription(IComponent component) {
        String pattern = AccessibilityPlugin.getInstance().getResources().getString(
                "HkrDoorRequirement.NOT_ENOUGH_SPACE"); //$NON-NLS-1$
        // The pattern receives the component's display name as argument {0}.
        return MessageFormat.format(pattern, component.getDisplayName());
    }

    public double getDepthSum() {
        return depthSum;
    }

    public void setDepthSum(double depthSum) {
        this.depthSum = depthSum;
    }

    @Override
    public AccessibilityRequirementEditorPanel getEditorInterface() {
        return new HkrDoorRequiremenEditorPanel(this);
    }

    @Override
    public String getName() {
        return AccessibilityPlugin.getInstance().getResources().getString("HkrDoorRequirement.NAME");
    }

    @Override
    public String toString() {
        String pattern = AccessibilityPlugin.getInstance().getResources().getString(
                "HkrDoorRequirement.TO_STRING");

        // Only the depth sum is shown, formatted in the current length unit.
        return MessageFormat.format(pattern,
                UnitSettingPlugin.getInstance().getLengthFormat().format(getDepthSum()));
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        long temp;
        // Combines the superclass hash with the bit pattern of depthSum using the usual multiplier
        // 31, matching equals, which compares the same bits.
        temp = Double.doubleToLongBits(depthSum);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // Because of the class check, an instance of a subclass is never equal to a plain
        // HkrDoorRequirement.
        if (getClass() != obj.getClass()) {
            return false;
        }
        HkrDoorRequirement other = (HkrDoorRequirement) obj;
        // Comparing bits treats NaN as equal to NaN and 0.0 as different from -0.0, consistent
        // with hashCode.
        if (Double.doubleToLongBits(depthSum) != Double.doubleToLongBits(other.depthSum)) {
            return false;
        }
        return true;
    }

}
