/*
 * Models a stair or ramp landing as a cleaned footprint polygon plus an elevation, and serves both
 * through LandingInfo. The maximum width is computed once at construction and cached, while
 * getFootprint builds a new 2D polygon on each call.
 */
package com.renlerex.saf.plugins.routeplugin;

import com.renlerex.geometry.primitive2d.MPolygon2d;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.smc.api.buildingelement.LandingInfo;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.util.Arrays;

@ExtensionInterface
public class VerticalAccessElementLanding
    extends VerticalAccessElement
    implements LandingInfo
{
    private final Point[] footprintPoints;
    private final double elevation;
    private final double maxWidth;

    public VerticalAccessElementLanding(Area footprintArea, double elevation)
    {
        // Keeps only the largest polygon of the area and delegates to the point-array constructor.
        this(LayoutPlugin.getLargestPolygon(footprintArea, 0), elevation);
    }

    public VerticalAccessElementLanding(Point[] footprintPoints, double elevation)
    {
        this.footprintPoints = GeomUtils2D.cleanPolygon(footprintPoints, 1);
        this.elevation = elevation;
        // Must run after footprintPoints is assigned, since computeMaxWidth reads that field.
        this.maxWidth = computeMaxWidth();
    }

    private double computeMaxWidth()
    {
        Point[] bb = GeomUtils.minimumAreaBoundingBox2d(footprintPoints);
        // bb[0]-bb[1] and bb[1]-bb[2] are adjacent box sides; the longer one is returned. A 3 by 4
        // box gives max(9, 16) = 16, so the width is 4.
        return Math.sqrt(Math.max(bb[0].distanceSquared(bb[1]), bb[1].distanceSquared(bb[2])));
    }

    public Point[] getFootprintPoints()
    {
        return footprintPoints;
    }

    /* LandingInfo */

    @Override
    public double getElevation()
    {
        return elevation;
    }

    @Override
    public double getMaxWidth()
    {
        return maxWidth;
    }

    @Override
    public MPolygon2d getFootprint()
    {
        return MPolygon2d.create(Arrays.asList(GeomUtils.toVec2Array(footprintPoints)));
    }
}
