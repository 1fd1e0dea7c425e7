/*
 * Models one sloped ramp flight from its lower and upper edges, each given as two end points, plus
 * the elevations at those edges and a slope. The constructor copies both edge arrays and takes
 * each edge's midpoint. It then has the inherited getSegmentNormal fill a direction for each edge,
 * using the opposite midpoint as reference, and swaps edge points so index 0 lies on the same side
 * of the bottom-to-top axis for both edges. Width, height, length and the 2D segments are derived
 * once there, so the getters only return stored values or objects.
 */
package com.renlerex.saf.plugins.routeplugin.ramp;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.primitive2d.MSegment2d;
import com.renlerex.geometry.primitive2d.Segment2d;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.saf.plugins.routeplugin.VerticalAccessElement;
import com.renlerex.saf.plugins.routeplugin.VerticalAccessElementFlight;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.smc.api.buildingelement.HandrailInfo;
import com.renlerex.smc.api.buildingelement.RampFlightInfo;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collections;
import java.util.List;

import javax.vecmath.Vector3d;

/**
 * The ramp flight.
 */
@ExtensionInterface
public class RampFlight extends VerticalAccessElement implements VerticalAccessElementFlight,
        RampFlightInfo {

    /**
     * Both vectors are filled by getSegmentNormal during construction, and the getters hand out
     * these same objects.
     */
    private final Vector3d bottomDir = new Vector3d();
    private final Vector3d topDir = new Vector3d();

    private final Point[] bottomSegmentPoints;
    private final MSegment2d bottomSegment;
    private final Point[] topSegmentPoints;
    private final MSegment2d topSegment;
    private final Point bottomCenter;
    private final Point topCenter;
    private final double bottomWidth;
    private final double topWidth;
    private final double bottomElevation;
    private final double topElevation;
    private final double slope;
    private final double length;
    private final double height;

    /**
     * Constructs the ramp flight.
     *
     * @param bottomSegmentPoints end points of the lower edge of the flight
     * @param topSegmentPoints end points of the high edge of the flight
     * @param bottomElevation height of the lower edge of the flight
     * @param topElevation height of the high edge of the flight
     * @param slope slope of the flight
     */
    RampFlight(Point[] bottomSegmentPoints, Point[] topSegmentPoints, double bottomElevation,
               double topElevation, double slope) {

        // The copies keep the swaps below from reordering the caller's arrays.
        this.bottomSegmentPoints = GeomUtils.deepCopy(bottomSegmentPoints);
        this.topSegmentPoints = GeomUtils.deepCopy(topSegmentPoints);

        Point segmentCenter;
        bottomCenter = new Point();
        topCenter = new Point();
        // Each midpoint is interpolated at 0.5, so edge points (0,0) and (4,0) give a centre of
        // (2,0).
        bottomCenter.interpolate(bottomSegmentPoints[0], bottomSegmentPoints[1], 0.5);
        topCenter.interpolate(topSegmentPoints[0], topSegmentPoints[1], 0.5);

        segmentCenter = topCenter;
        // Each edge is paired with the centre of the opposite edge, so the bottom direction is
        // worked out relative to the top and the top direction relative to the bottom.
        getSegmentNormal(bottomSegmentPoints, segmentCenter, bottomDir);
        segmentCenter = bottomCenter;
        getSegmentNormal(topSegmentPoints, segmentCenter, topDir);
        
        // bottom and top segment point order
        Point segmentPoint;
        // Point 0 of each edge is moved to the left of the line from bottom centre to top centre,
        // so both edges run the same way. A quad drawn as bottom 0, bottom 1, top 1, top 0 then
        // does not cross itself. Any point that isLeftSide rejects is swapped with its partner.
        if (!GeomUtils2D.isLeftSide(bottomCenter, topCenter, this.bottomSegmentPoints[0])) {
            segmentPoint = this.bottomSegmentPoints[0];
            this.bottomSegmentPoints[0] = this.bottomSegmentPoints[1];
            this.bottomSegmentPoints[1] = segmentPoint;
        }
        if (!GeomUtils2D.isLeftSide(bottomCenter, topCenter, this.topSegmentPoints[0])) {
            segmentPoint = this.topSegmentPoints[0];
            this.topSegmentPoints[0] = this.topSegmentPoints[1];
            this.topSegmentPoints[1] = segmentPoint;
        }

        // These widths use the caller's arrays, which hold the same points as the copies, and a
        // swap never changes a distance.
        bottomWidth = bottomSegmentPoints[0].distance(bottomSegmentPoints[1]);
        topWidth = topSegmentPoints[0].distance(topSegmentPoints[1]);
        this.bottomElevation = bottomElevation;
        this.topElevation = topElevation;
        // Height is negative when the top edge is lower; elevations 100 and 150 give 50.
        height = this.topElevation - this.bottomElevation;
        // Length is the distance between the two edge midpoints and is not derived from height or
        // slope.
        length = bottomCenter.distance(topCenter);
        // Slope is stored as passed and is not checked against height divided by length.
        this.slope = slope;

        // Both segments are built from the reordered copies and keep only x and y.
        bottomSegment = MSegment2d.create(this.bottomSegmentPoints[0].to2dVector(),
                this.bottomSegmentPoints[1].to2dVector());
        topSegment = MSegment2d.create(this.topSegmentPoints[0].to2dVector(),
                this.topSegmentPoints[1].to2dVector());
    }

    @Override
    public Point getBottomCenter() {
        return bottomCenter;
    }

    @Override
    public Point getTopCenter() {
        return topCenter;
    }

    /**
     * @return bottom direction
     */
    @Override
    public Vector3d getBottomDir() {
        return bottomDir;
    }

    /**
     * @return elevation of the bottom end point of the ramp flight
     */
    @Override
    public double getBottomElevation() {
        return bottomElevation;
    }

    /**
     * @return array of segment end points at the bottom
     */
    @Override
    public Point[] getBottomSegmentPoints() {
        // This returns the stored, reordered array itself, which the caller then shares with this
        // flight.
        return bottomSegmentPoints;
    }

    @Override
    public double getBottomWidth() {
        return bottomWidth;
    }

    /**
     * @return top direction
     */
    @Override
    public Vector3d getTopDir() {
        return topDir;
    }

    /**
     * @return elevation of the top end point of the ramp flight
     */
    @Override
    public double getTopElevation() {
        return topElevation;
    }

    /**
     * @return array of segment end points at the top
     */
    @Override
    public Point[] getTopSegmentPoints() {
        return topSegmentPoints;
    }

    @Override
    public double getTopWidth() {
        return topWidth;
    }

    public double getSlope() {
        return slope;
    }

    public double getLength() {
        return length;
    }

    @Override
    public double getHeight() {
        return height;
    }

    @Override
    public IComponent[] getBottomSlabs() {
        // The slab search is given the edge points, the direction set in the constructor and that
        // edge's elevation.
        return searchSlab(getBottomSegmentPoints(), getBottomDir(), bottomElevation);
    }

    @Override
    public IComponent[] getTopSlabs() {
        return searchSlab(getTopSegmentPoints(), getTopDir(), topElevation);
    }

    public com.renlerex.geometry.linearalgebra.Vector3d getBottomCenterPoint()
    {
        return bottomCenter.to3dVector();
    }

    public com.renlerex.geometry.linearalgebra.Vector3d getTopCenterPoint()
    {
        return topCenter.to3dVector();
    }

    public com.renlerex.geometry.linearalgebra.Vector3d getBottomDirection()
    {
        // Only the horizontal part of the direction is kept, with z set to 0.
        return MVector3d.create(bottomDir.getX(), bottomDir.getY(), 0);
    }

    public Segment2d getBottomSegment()
    {
        return bottomSegment;
    }

    public com.renlerex.geometry.linearalgebra.Vector3d getTopDirection()
    {
        return MVector3d.create(topDir.getX(), topDir.getY(), 0);
    }

    public Segment2d getTopSegment()
    {
        return topSegment;
    }

    /**
     * @return an unmodifiable list of the handrails in this flight
     */
    public List<HandrailInfo> getHandrails() {
        // The list is a read-only view over the inherited handrail list.
        return Collections.unmodifiableList(getHandrailElements());
    }
}
