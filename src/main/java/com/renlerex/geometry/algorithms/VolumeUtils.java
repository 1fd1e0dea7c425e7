package com.renlerex.geometry.algorithms;

import com.renlerex.geometry.brep.TriangleIterator;
import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.geometry.primitive3d.MTriangle3d;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides numerical algorithms for calculating the volume of polyhedra.
 */
@ExtensionInterface
public final class VolumeUtils {

    /**
     * Calculates the volume of a polyhedron.
     *
     * @param iterator A collection of triangles
     * @return Volume of the polyhedron, 0 if the triangle iterator is null or has fewer than
     * 4 triangles, -1 if the triangles do not form a closed surface or the resulting volume
     * cannot be trusted
     */
    public static double getVolume(TriangleIterator iterator) {
        // A closed solid needs at least 4 triangles, as in a tetrahedron.
        if (iterator == null || iterator.size() < 4) {
            return 0.0;
        }
        double volume = 0.0;
        double signedSum = 0.0; // To detect if denormalized figure
        double absSum = 0.0;
        MVector3d vertex0 = MVector3d.create();
        MVector3d vertex1 = MVector3d.create();
        MVector3d vertex2 = MVector3d.create();
        MVector3d temp = MVector3d.create();
        MVector3d direction = null;
        List<Vector3d> points = new ArrayList<>(3); // Reused in averaging normal
        iterator.reset();
        while (iterator.hasNext()) {
            iterator.next(vertex0, vertex1, vertex2);
            // Scalar triple product v0·(v1×v2). Divided by 6 it is the signed volume of the
            // tetrahedron spanned with the origin, and over a closed surface these add up to the
            // enclosed volume, with the sign set by winding. This must run before
            // triangleVolumeTerm, which rescales the vertices in place.
            double val = vertex0.getX() * (vertex1.getY() * vertex2.getZ()
                                           - vertex1.getZ() * vertex2.getY())
                         - vertex0.getY() * (vertex1.getX() * vertex2.getZ()
                                             - vertex1.getZ() * vertex2.getX())
                         + vertex0.getZ() * (vertex1.getX() * vertex2.getY()
                                             - vertex1.getY() * vertex2.getX());
            // The direction is taken once, from the first triangle's centroid, and then kept for
            // every triangle.
            if (direction == null) {
                // Set the direction of integration, along which to solve the volume.
                points.add(0, vertex0);
                points.add(1, vertex1);
                points.add(2, vertex2);
                direction = Vector3d.getCentroid(points); // Along a radial vector
                direction.normalize();
                // The negated test also catches NaN, so a zero or undefined length falls back to
                // the x axis.
                if (!(direction.getLengthSquared() > 0)) {
                    direction.set(1, 0, 0);
                }
            }
            // Each term is the signed area of the triangle projected centrally onto the plane
            // dir·p = 1; on a closed surface the terms cancel.
            double vol = triangleVolumeTerm(vertex0, vertex1, vertex2, direction, temp);
            signedSum += vol;
            absSum += Math.abs(vol);

            val /= 6;
            volume += val;
        }
        // For a closed surface the signed terms cancel out; otherwise the volume is not trusted.
        if (Math.abs(signedSum / absSum) < .1) {
            // abs drops the sign that comes from the triangle winding.
            return Math.abs(volume);
        }
        return -1.0;
    }

    /**
     * Obtains a term of the surface integral for the given triangle, using a triangle from a
     * mesh describing the polyhedron, and the integral direction. The vertices are scaled in place.
     *
     * @param vertex0 First triangle vertex
     * @param vertex1 Second triangle vertex
     * @param vertex2 Third triangle vertex
     * @param dir Direction of integration
     * @param temp Temporary variable for storing a normal vector to prevent insta-Gc
     * @return Dot product of the integration direction and the cross product of the triangle
     * projected along the direction
     */
    private static double triangleVolumeTerm(MVector3d vertex0, MVector3d vertex1, MVector3d vertex2,
                                             Vector3d dir, MVector3d temp) {
        // Callers may pass null; a fresh vector is made then.
        if (temp == null) {
            temp = MVector3d.create();
        }
        double distA = dir.getDotProduct(vertex0);
        double distB = dir.getDotProduct(vertex1);
        double distC = dir.getDotProduct(vertex2);
        // Dividing by the distance along dir moves each vertex onto the plane dir·p = 1. A vertex
        // at zero distance gets an infinite scale.
        vertex0.scale(1.0 / distA);
        vertex1.scale(1.0 / distB);
        vertex2.scale(1.0 / distC);
        MTriangle3d ptriangle = MTriangle3d.create(vertex0, vertex1, vertex2);
        temp.set(ptriangle.getCrossProduct());
        return dir.getDotProduct(temp);
    }
}
