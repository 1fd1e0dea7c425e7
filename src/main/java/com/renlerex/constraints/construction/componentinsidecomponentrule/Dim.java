package com.renlerex.constraints.construction.componentinsidecomponentrule;

import com.renlerex.sae.geometry.Point;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;

/**
 * A measured dimension: from a point on a surface of the target (start) to the nearest point of
 * the measured component (end). Lengths are in millimetres.
 */
final class Dim
{
    final Point start = new Point();
    final Point end = new Point();

    Point getP1()
    {
        return start;
    }

    Point getP2()
    {
        return end;
    }

    double getDistance()
    {
        return start.distance(end);
    }

    /**
     * @return the distance rounded to the model's length precision
     */
    double getRoundedDistance()
    {
        return UnitSettingPlugin.getInstance().getLengthFormat().getRoundedInternalValue(getDistance());
    }

    /**
     * A dimension from a top surface must go upwards to a component outside it.
     */
    boolean rejectsTop()
    {
        return end.z < start.z;
    }

    /**
     * A dimension from a bottom surface must go downwards to a component outside it.
     */
    boolean rejectsBottom()
    {
        return end.z > start.z;
    }

    @Override
    public String toString()
    {
        return UnitSettingPlugin.getInstance().getLengthFormat().format(getDistance());
    }
}
