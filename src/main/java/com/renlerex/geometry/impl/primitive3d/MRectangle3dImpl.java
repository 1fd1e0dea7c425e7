package com.renlerex.geometry.impl.primitive3d;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.geometry.primitive3d.MRectangle3d;
import com.renlerex.geometry.primitive3d.MSegment3d;
import com.renlerex.geometry.primitive3d.Segment3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Rectangle primitive in 3D.
 *
 * A {@code MRectangle3dImpl} object has 4 vertices forming a rectangle.
 */
public class MRectangle3dImpl extends MPolygon3dImpl implements MRectangle3d {

    /**
     * Creates a 3D Rectangle with the given vertices.
     */
    public MRectangle3dImpl(List<? extends Vector3d> points) {
        super(points);
    }

    /**
     * For each rectangle, there are two long ("longer") sides and two short ("shorter") ones.
     * This method returns a longer side of this rectangle.
     *
     * As a convention, if a rectangle is composed of perfectly squared sides,
     * then this method returns the second rectangle side.
     *
     * @return A longer side of this rectangle.
     */
    @Override
    public Segment3d getLongerRectangleSegment() {
        return collectSegments(true).get(0);
    }

    /**
     * For each rectangle, there are two long ("longer") sides and two short ("shorter") ones.
     * This method returns a pair of longer sides of this rectangle. The two sides are opposite
     * to each other across the rectangle's center.
     *
     * @return The pair of longer sides of this rectangle.
     */
    @Override
    public List<Segment3d> getLongerRectangleSegments() {
        return collectSegments(true);
    }

    /**
     * For each rectangle, there are two long ("longer") sides and two short ("shorter") ones.
     * This method returns the length of longer side of this rectangle.
     *
     * @return The length of a longer side of this rectangle.
     */
    @Override
    public double getLongerRectangleSegmentLength() {
        return getLongerRectangleSegment().length();
    }

    /**
     * For each rectangle, there are two long ("longer") sides and two short ("shorter") ones.
     * This method returns a shorter side of this rectangle.
     *
     * As a convention, if a rectangle is composed of perfectly squared sides,
     * then this method returns the first rectangle side.
     *
     * @return A shorter side of this rectangle.
     */
    @Override
    public Segment3d getShorterRectangleSegment() {
        return collectSegments(false).get(0);
    }

    /**
     * For each rectangle, there are two long ("longer") sides and two short ("shorter") ones.
     * This method returns a pair of shorter sides of this rectangle. The two sides are opposite
     * to each other across the rectangle's center.
     *
     * @return The pair of shorter sides of this rectangle.
     */
    @Override
    public List<Segment3d> getShorterRectangleSegments() {
        return collectSegments(false);
    }

    /**
     * For each rectangle, there are two long ("longer") sides and two short ("shorter") ones.
     * This method returns the length of a shorter side of this rectangle.
     *
     * @return The length of a shorter side of this rectangle.
     */
    @Override
    public double getShorterRectangleSegmentLength() {
        return getShorterRectangleSegment().length();
    }

    /**
     * Pairs opposite sides assuming the four vertices run in order around the rectangle. If the
     * first side is picked, this returns [AB, CD], otherwise [BC, DA]. Callers of the single-side
     * getters take index 0.
     */
    private List<Segment3d> collectSegments(boolean collectLongerSide) {
        Vector3d vertexA = vertices.get(0);
        Vector3d vertexB = vertices.get(1);
        Vector3d vertexC = vertices.get(2);

        // Compares squared side lengths. It is true only when AB is strictly longer than BC.
        boolean isABLonger = isFirstSideLonger();

        // Example: with AB = 4 and BC = 2, longer gives AB/CD and shorter gives BC/DA. With AB =
        // BC, longer gives BC/DA and shorter gives AB/CD.
        boolean collectFromAB = collectLongerSide ? isABLonger : !isABLonger;

        Vector3d vertexD = vertices.get(3);

        List<Segment3d> segments = new ArrayList<>();

        if (collectFromAB) {
            segments.add(MSegment3d.create(vertexA, vertexB));
            segments.add(MSegment3d.create(vertexC, vertexD));
        } else {
            segments.add(MSegment3d.create(vertexB, vertexC));
            segments.add(MSegment3d.create(vertexD, vertexA));
        }

        return segments;
    }

    /**
     * Checks whether the first side (vertex 0 to vertex 1) is longer than the second side
     * (vertex 1 to vertex 2).
     *
     * If both sides have the same length, then:
     *
     * <ul>
     *     <li>getLongerRectangleSegment returns the second segment</li>
     *     <li>getShorterRectangleSegment returns the first segment</li>
     * </ul>
     */
    private boolean isFirstSideLonger() {
        // Squared lengths keep the same ordering as the lengths and need no square root. The
        // strict '>' sends ties to the second side.
        return vertices.get(0).getDistanceSquared(vertices.get(1))
                > vertices.get(1).getDistanceSquared(vertices.get(2));
    }

    @Override
    public void resize(double distance) {
        // Both opposite sides are grown along the A-to-B direction, D to C running the same way.
        // The cross sides are then grown between their new ends, so the result keeps the A, B, C,
        // D order.
        MSegment3d segment1 = resizeSegment(vertices.get(0), vertices.get(1), distance);
        MSegment3d segment2 = resizeSegment(vertices.get(3), vertices.get(2), distance);

        MSegment3d segment3 = resizeSegment(segment1.getStartPoint(), segment2.getStartPoint(), distance);
        MSegment3d segment4 = resizeSegment(segment1.getEndPoint(), segment2.getEndPoint(), distance);

        // The boolean from setPoints is not checked. If the grown points fail the rectangle test,
        // the vertices stay as they were.
        setPoints(Arrays.asList(
                segment3.getStartPoint(),
                segment4.getStartPoint(),
                segment4.getEndPoint(),
                segment3.getEndPoint()
        ));
    }

    private MSegment3d resizeSegment(Vector3d startPoint, Vector3d endPoint, double distance) {
        MSegment3d segment = MSegment3d.create(startPoint, endPoint);
        segment.resize3d(distance);
        return segment;
    }

    @Override
    public boolean setPoints(List<? extends Vector3d> points) {
        // Duplicates are dropped before the four-point check, so a repeated point does not count
        // toward the four.
        List<Vector3d> pointsWithoutDuplicates = RectangleUtils3d.removeDuplicates(points);
        if (!RectangleUtils3d.isRectangle(pointsWithoutDuplicates)) {
            return false;
        }

        // Vertices are replaced only after validation. A rejected list returns false and leaves
        // the shape untouched.
        vertices.clear();
        pointsWithoutDuplicates.forEach((Vector3d v) -> vertices.add(MVector3d.create(v)));
        return true;
    }
}
