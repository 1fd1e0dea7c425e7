/*
 * Base type for a snap candidate. It holds the picked point, the surface normal and the component
 * it came from. Subclasses supply the snapping point, icon, name, description and dimension type,
 * and draw themselves through visualize. The visualization key and color can be changed and are
 * read by the subclasses when they build their line entity. pointToString formats coordinates for
 * the descriptions.
 */
package com.renlerex.saf.plugins.java3dplugin.dimensioning;

import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.visualizationplugin.Visualizable;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;

import javax.swing.Icon;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

@ExtensionInterface
public abstract class SnappingObject
    implements Visualizable
{
    /**
     * Shared by the line entities that every subclass builds in visualize.
     */
    protected static final float TRANSPARENCY = .0f;
    protected static final float THICKNESS = 3.0f;

    /**
     * The three constructor arguments are kept by reference, never copied.
     */
    private final SEntity component;
    private final Vector3d normal;
    private final Point3d point;
    /**
     * Stays null until setLockingType is called; nothing in this class reads it.
     */
    private SnappingType lockingType = null;
    private String visualizationKey = "SnappingObject";
    /**
     * The same instance is kept for the object's lifetime. setVisualizationColor copies into it,
     * so the getter's result follows later changes, and editing that result changes this object's
     * color.
     */
    private final Color3f visualizationColor = new Color3f(Color.RED);

    public SnappingObject(Point3d point, Vector3d normal, SEntity component)
    {
        this.point = point;
        this.normal = normal;
        this.component = component;
    }

    public SEntity getComponent()
    {
        return component;
    }

    public Vector3d getNormal()
    {
        return normal;
    }

    public Point3d getPoint()
    {
        return point;
    }

    public abstract Point3d getSnappingPoint();

    public SnappingType getLockingType()
    {
        return lockingType;
    }

    public void setLockingType(SnappingType lockingType)
    {
        this.lockingType = lockingType;
    }

    public void setVisualizationKey(String key)
    {
        this.visualizationKey = key;
    }

    public String getVisualizationKey()
    {
        return visualizationKey;
    }

    public void setVisualizationColor(Color3f color)
    {
        this.visualizationColor.set(color);
    }

    public Color3f getVisualizationColor()
    {
        return visualizationColor;
    }

    public abstract Icon getIcon();

    public abstract String getName();

    public String toString()
    {
        return getName();
    }

    public abstract String getDescription();

    /**
     * Uses the unit setting that is current at each call and produces "(x, y, z)". point must not
     * be null.
     */
    public static String pointToString(Point3d point)
    {
        StringBuilder sb = new StringBuilder();
        sb.append('(');
        LengthFormat lf = UnitSettingPlugin.getInstance().getLengthFormat();
        sb.append(lf.format(point.x)).append(", ");
        sb.append(lf.format(point.y)).append(", ");
        sb.append(lf.format(point.z)).append(')');
        return sb.toString();
    }

    public abstract SnappingType getDimensionType();
}
