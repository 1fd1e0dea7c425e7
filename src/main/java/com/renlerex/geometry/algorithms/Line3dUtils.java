package com.renlerex.geometry.algorithms;

import com.renlerex.geometry.vectorcalculus.Vec3;
import com.renlerex.geometry.vectorcalculus.Vec3Utils;

public final class Line3dUtils
{
    /**
     * Calculates point on segment, which has given intersection with the plane. If
     * segment starts on the plane, calculated point will be segment start point.
     * If segment ends on the plane, calculated point will be segment end point.
     *
     * @param planePoint the point on the plane to calculate intersection with
     * @param planeNormal the normal vector of the plane
     * @param lineStart start position of the segment
     * @param lineEnd end position of the segment
     * @param result result
     * @return true if intersection was found
     */
    public static boolean segmentPlaneIntersection(Vec3 planePoint, Vec3 planeNormal, Vec3 lineStart,
            Vec3 lineEnd, Vec3 result)
    {
        double b = Vec3Utils.dot(planeNormal, lineStart, lineEnd);
        // When the denominator (line versor and plane normal dot product) is zero,
        // the line and the plane are parallel.
        if (b != 0) {
            double u = Vec3Utils.dot(planeNormal, lineStart, planePoint) / b;
            // Limiting u to 0..1, ends included, keeps the point on the segment, so an endpoint
            // lying on the plane is returned as itself. Only an exactly zero b counts as parallel;
            // a nearly parallel segment gives a large u that this range rejects.
            if (u >= 0.0 && u <= 1.0) {
                result.sub(lineEnd, lineStart);
                result.scale(u);
                result.add(lineStart);
                return true;
            }
        }
        return false;
    }

    /**
     * Calculates point on the line, which has given intersection with the plane. The line will be
     * defined by start point and direction.
     *
     * @param planePoint the point on the plane to calculate intersection with
     * @param planeNormal the normal vector of the plane
     * @param lineStart start position of the line
     * @param lineDir line direction
     * @param result result
     * @return true if intersection was found
     */
    public static boolean linePlaneIntersection(Vec3 planePoint, Vec3 planeNormal, Vec3 lineStart,
            Vec3 lineDir, Vec3 result)
    {
        Vec3 lineEnd = new Vec3(lineStart);
        lineEnd.add(lineDir);
        // Using start plus lineDir as the end makes u count lengths of lineDir. Here u is not
        // limited, so the result may lie behind lineStart.
        double b = Vec3Utils.dot(planeNormal, lineStart, lineEnd);
        // When the denominator (line versor and plane normal dot product) is zero,
        // the line and the plane are parallel.
        if (b != 0) {
            double u = Vec3Utils.dot(planeNormal, lineStart, planePoint) / b;
            result.set(lineDir);
            result.scale(u);
            result.add(lineStart);
            return true;
        }
        // result is left unchanged when false is returned.
        return false;
    }
}
