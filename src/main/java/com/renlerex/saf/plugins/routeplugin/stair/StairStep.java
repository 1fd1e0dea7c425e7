package com.renlerex.saf.plugins.routeplugin.stair;

import com.renlerex.geometry.primitive2d.MPolygon2d;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Point;
import com.renlerex.smc.api.buildingelement.StairStepInfo;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Arrays;

import javax.vecmath.Vector3d;

/**
 * One step of a stair flight: the outline of its tread, the part of it that the next step does
 * not cover, its elevation and the two reference edges (the edge towards the previous step and
 * the edge towards the next one, both running the same way) that the tread length is measured
 * between.
 */
@ExtensionInterface
public class StairStep
    implements StairStepInfo
{
    /** Steps whose reference edges meet at a larger angle than this are winders. */
    private static final double WINDER_ANGLE = Math.toRadians(2.0);

    private final Point[] footprintPoints;
    private final Point[] notCoveredFootprint;
    private final double elevation;
    private final Point[] startEdge;
    private final Point[] endEdge;

    StairStep(Point[] footprintPoints, Point[] notCoveredFootprint, double elevation,
        Point[] startEdge, Point[] endEdge)
    {
        this.footprintPoints = footprintPoints;
        this.notCoveredFootprint = notCoveredFootprint;
        this.elevation = elevation;
        this.startEdge = GeomUtils.deepCopy(startEdge);
        this.endEdge = GeomUtils.deepCopy(endEdge);
    }

    public Point[] getFootprintPoints()
    {
        return footprintPoints;
    }

    public Point[] getNotCoveredFootprint()
    {
        return notCoveredFootprint;
    }

    @Override
    public MPolygon2d getFootprint()
    {
        return MPolygon2d.create(Arrays.asList(GeomUtils.toVec2Array(footprintPoints)));
    }

    @Override
    public MPolygon2d getNotCoveredFootprintPolygon()
    {
        return MPolygon2d.create(Arrays.asList(GeomUtils.toVec2Array(notCoveredFootprint)));
    }

    @Override
    public double getElevation()
    {
        return elevation;
    }

    /**
     * Measures the tread between the midpoints of the two reference edges.
     *
     * @param start receives the point on the start edge
     * @param end receives the point on the end edge
     * @return the tread length, 0 when the edges are degenerate
     */
    public double calculateTreadLengthFromCenter(Point start, Point end)
    {
        return measure(0.5 * startEdge[0].distance(startEdge[1]),
            0.5 * endEdge[0].distance(endEdge[1]), start, end);
    }

    /**
     * Measures the tread along the walking line that runs at the given distance from the first
     * end of both reference edges.
     *
     * @param distance distance of the walking line from the edge ends
     * @param start receives the point on the start edge
     * @param end receives the point on the end edge
     * @return the tread length, 0 when either edge is shorter than the distance
     */
    public double calculateTreadLengthWithDistance(double distance, Point start, Point end)
    {
        return measure(distance, distance, start, end);
    }

    private double measure(double startOffset, double endOffset, Point start, Point end)
    {
        double startLength = startEdge[0].distance(startEdge[1]);
        double endLength = endEdge[0].distance(endEdge[1]);
        if (startLength <= 0.0 || endLength <= 0.0 || startOffset > startLength
            || endOffset > endLength) {
            return 0.0;
        }
        start.interpolate(startEdge[0], startEdge[1], startOffset / startLength);
        end.interpolate(endEdge[0], endEdge[1], endOffset / endLength);
        start.z = elevation;
        end.z = elevation;
        return start.distance(end);
    }

    @Override
    public double getLength()
    {
        return calculateTreadLengthFromCenter(new Point(), new Point());
    }

    @Override
    public double getLength(double distance)
    {
        return calculateTreadLengthWithDistance(distance, new Point(), new Point());
    }

    /**
     * @return the acute angle in radians between the two reference edges
     */
    @Override
    public double getAngle()
    {
        Vector3d startDir = new Vector3d(startEdge[1].x - startEdge[0].x, startEdge[1].y - startEdge[0].y, 0);
        Vector3d endDir = new Vector3d(endEdge[1].x - endEdge[0].x, endEdge[1].y - endEdge[0].y, 0);
        if (startDir.lengthSquared() == 0.0 || endDir.lengthSquared() == 0.0) {
            return 0.0;
        }
        // The edges run the same way, but an edge found reversed must not make a straight step a
        // winder, so the acute angle is taken.
        double angle = startDir.angle(endDir);
        return Math.min(angle, Math.PI - angle);
    }

    @Override
    public boolean isWinder()
    {
        return getAngle() > WINDER_ANGLE;
    }
}
