/*
 * Defines the free-space rectangle required on the side of a door opposite its global direction,
 * and turns it into a plan footprint. getRequirementFootPrint negates the door's global direction
 * and takes the door's corner points on that side. It builds a rectangle from those points, as
 * wide as the door's clear width when useDoorWidth is set. A positive depthSum adds a second
 * rectangle as wide as the door to that area. The dimension getter is transient, so it must be
 * supplied through setDimensionGetter before a footprint is requested with useDoorWidth on or
 * depthSum above zero.
 */
package com.renlerex.saf.plugins.accessibilityplugin.requirements.door;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.saf.plugins.accessibilityplugin.AccessibilityPlugin;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ui.AccessibilityRequirementEditorPanel;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.text.MessageFormat;

import javax.vecmath.Vector3d;

/**
 * Class representing the behind door rectangle requirement
 */
@ExtensionInterface
public class BehindDoorRectangleRequirement
    extends DoorRectangleRequirement
{

    private static final long serialVersionUID = 7461649128722713358L;
    private boolean useDoorWidth;
    /**
     * Supplies the door's clear width; being transient, it is null after deserialization until
     * setDimensionGetter is called again.
     */
    private transient AccessibleDoorDimensionGetter dimensionGetter;
    /**
     * Zero keeps the extra inner area switched off; only values above zero add it.
     */
    private double depthSum = 0.0;

    /**
     * Starts with a 1000 by 1000 rectangle sized by the stored width rather than by the door.
     */
    public BehindDoorRectangleRequirement()
    {
        super();
        setDepth(1000.0);
        setWidth(1000.0);
        useDoorWidth = false;
    }

    public BehindDoorRectangleRequirement(BehindDoorRectangleRequirement r)
    {
        super(r);
        this.useDoorWidth = r.useDoorWidth;
        this.depthSum = r.depthSum;
        // The copy keeps the same getter, so footprints computed on it, such as on the copy handed
        // to the editor, can still look up the clear width.
        this.dimensionGetter = r.dimensionGetter;
    }

    /** {@inheritDoc} */
    @Override
    public ImmutableArea getRequirementFootPrint(IComponent component)
    {
        SEntity sComp = (SEntity)component;

        Vector3d inGlobalDir = ConstructionUtils.getDoorGlobalDirection(sComp);
        // Negated so the corner points and the rectangle are taken on the side opposite the door's
        // global direction.
        inGlobalDir.negate();

        Point[] points = ConstructionUtils.getDoorCornerPoints(sComp, inGlobalDir);
        double depth = getDepth();
        // With useDoorWidth the stored width is ignored and the rectangle is exactly as wide as
        // the door's clear opening.
        double width = useDoorWidth ? dimensionGetter.getClearWidth(sComp) : getWidth();
        Area outerFootPrint = LayoutPlugin.polygonToArea(
            getRectangleFootprint(points[0], points[1], width, depth, 0.0, inGlobalDir));
        if (depthSum > 0) {
            double doorWidth = dimensionGetter.getClearWidth(sComp);
            // Example: depthSum 1500 and a clear width of 900 give an inner rectangle 600 deep;
            // depthSum 800 with the same door clamps to 0, so the union adds no area.
            double innerEdge = Math.max(0, getDepthSum() - doorWidth);
            Area innerFootPrint = LayoutPlugin.polygonToArea(
                getRectangleFootprint(points[0], points[1], doorWidth, innerEdge, 0.0, inGlobalDir));
            // The union can only grow the footprint, so the result always covers at least the
            // outer rectangle.
            outerFootPrint.add(innerFootPrint);
        }
        return new ImmutableArea(outerFootPrint);
    }

    @Override
    public Point[][] getMeasurementBaselines(IComponent component)
    {
        SEntity sComp = (SEntity) component;

        Vector3d inGlobalDir = ConstructionUtils.getDoorGlobalDirection(sComp);
        // Uses the same negated direction as the footprint, so the baseline runs through the same
        // corner points the rectangle is built from.
        inGlobalDir.negate();

        Point[] points = ConstructionUtils.getDoorCornerPoints(sComp, inGlobalDir);
        return new Point[][]{points};
    }

    @Override
    public AccessibilityRequirementEditorPanel getEditorInterface()
    {
        // The editor receives a copy, so changes made in the panel act on a separate object from
        // this requirement.
        return new DoorRectangleRequirementEditorPanel(new BehindDoorRectangleRequirement(this));
    }

    @Override
    public String getName()
    {
        return AccessibilityPlugin.getInstance().getResources().getString(
            "BehindDoorRectangleRequirement.NAME");
    }

    @Override
    public String toString()
    {
        LengthFormat format = UnitSettingPlugin.getInstance().getLengthFormat();
        // Shows the stored width and depth even when useDoorWidth or depthSum change the footprint
        // that is actually computed.
        Object[] array = new Object[]{format.format(getWidth()), format.format(getDepth())};
        return MessageFormat.format(
            AccessibilityPlugin.getInstance().getResources().getString(
                "BehindDoorRectangleRequirement.TO_STRING"),
            array);
    }

    @Override
    protected String createViolationDescription(IComponent comp)
    {
        return MessageFormat.format(
            AccessibilityPlugin.getInstance().getResources().getString(
                "BehindDoorRectangleRequirement.VIOLATION_DESCRIPTION"),
            comp.getDisplayName());
    }

    public void setDimensionGetter(AccessibleDoorDimensionGetter dimensionGetter)
    {
        this.dimensionGetter = dimensionGetter;
    }

    public void setUseDoorWidth(boolean useDoorWidth)
    {
        this.useDoorWidth = useDoorWidth;
    }

    public boolean getUseDoorWidth()
    {
        return useDoorWidth;
    }

    /**
     * Set the full depth of the free space. The door's clear width is deducted from this amount to get
     * the depth of the additional area in the footprint. Set this to 0 to deactivate this area. Default
     * value: 0
     */
    public void setDepthSum(double depthSum)
    {
        this.depthSum = depthSum;
    }

    /**
     * See setter.
     */
    public double getDepthSum()
    {
        return depthSum;
    }
}
