/*
 * Declares a creation method for each vector, matrix and 2D or 3D primitive type. Most types have
 * overloads that build the object from bounds, from a list of points, or from an existing object
 * of the matching non-M type. Callers depend only on this interface, so the implementation decides
 * the concrete classes. No method has a default body, so an implementation must provide every one.
 */
package com.renlerex.geometry.factory;

import com.renlerex.geometry.linearalgebra.MMatrix4d;
import com.renlerex.geometry.linearalgebra.MVector2d;
import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Matrix4d;
import com.renlerex.geometry.linearalgebra.Vector2d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.geometry.primitive2d.AABB2d;
import com.renlerex.geometry.primitive2d.Area;
import com.renlerex.geometry.primitive2d.MAABB2d;
import com.renlerex.geometry.primitive2d.MArea;
import com.renlerex.geometry.primitive2d.MLine2d;
import com.renlerex.geometry.primitive2d.MPolygon2d;
import com.renlerex.geometry.primitive2d.MRay2d;
import com.renlerex.geometry.primitive2d.MRectangle2d;
import com.renlerex.geometry.primitive2d.MSegment2d;
import com.renlerex.geometry.primitive2d.MTriangle2d;
import com.renlerex.geometry.primitive2d.Polygon2d;
import com.renlerex.geometry.primitive2d.Ray2d;
import com.renlerex.geometry.primitive3d.AABB3d;
import com.renlerex.geometry.primitive3d.MAABB3d;
import com.renlerex.geometry.primitive3d.MLine3d;
import com.renlerex.geometry.primitive3d.MPlane;
import com.renlerex.geometry.primitive3d.MPolygon3d;
import com.renlerex.geometry.primitive3d.MRay3d;
import com.renlerex.geometry.primitive3d.MRectangle3d;
import com.renlerex.geometry.primitive3d.MSegment3d;
import com.renlerex.geometry.primitive3d.MTriangle3d;
import com.renlerex.geometry.primitive3d.Polygon3d;
import com.renlerex.geometry.primitive3d.Ray3d;
import com.renlerex.geometry.primitive3d.Triangle3d;

import java.awt.Shape;
import java.util.Collection;
import java.util.List;

/**
 * Creates the geometry objects of the library: vectors, matrices and the 2D and 3D primitives.
 */
public interface GeometryFactory
{
    /**
     * A 2D box can be copied from another box, built from a lower and an upper bound, or fitted to
     * a collection of points.
     */
    MAABB2d createMAABB2d(AABB2d box);

    MAABB2d createMAABB2d(Vector2d lowerBound, Vector2d upperBound);

    /**
     * The point overload takes exactly Collection<Vector2d>, with no wildcard, so a
     * List<MVector2d> does not match and must be widened first. The same holds for the 3D point
     * overload of createMAABB3d.
     */
    MAABB2d createMAABB2d(Collection<Vector2d> points);

    MLine2d createMLine2d(Vector2d startPoint, Vector2d endPoint);

    /**
     * The polygon, triangle and rectangle methods take List<? extends Vector2d>, so lists of any
     * Vector2d subtype fit directly.
     */
    MPolygon2d createMPolygon2d(List<? extends Vector2d> vertices);

    MPolygon2d createMPolygon2d(Polygon2d polygon);

    MTriangle2d createMTriangle2d(List<? extends Vector2d> points);

    MRectangle2d createMRectangle2d(List<? extends Vector2d> vertices);

    MSegment2d createMSegment2d(Vector2d startPoint, Vector2d endPoint);

    MRay2d createMRay2d(Ray2d ray);

    MRay2d createMRay2d(Vector2d origin, Vector2d direction);

    /**
     * createMArea has six overloads. A null argument fits several of the one-parameter ones, so a
     * call that passes null needs a cast to choose one.
     */
    MArea createMArea();

    MArea createMArea(List<? extends Vector2d> points);

    MArea createMArea(Area area);

    MArea createMArea(Collection<? extends Area> areas);

    MArea createMArea(Polygon2d polygon, double width);

    MArea createMArea(Shape shape);

    /**
     * A plane is made either from an anchor point and a normal or from a triangle.
     */
    MPlane createMPlane(Vector3d anchorPoint, Vector3d normal);

    MPlane createMPlane(Triangle3d triangle);

    MRectangle3d createMRectangle3d(List<? extends Vector3d> vertices);

    MRay3d createMRay3d(Ray3d ray);

    MRay3d createMRay3d(Vector3d origin, Vector3d direction);

    MTriangle3d createMTriangle3d(List<? extends Vector3d> points);

    MLine3d createMLine3d(Vector3d startPoint, Vector3d endPoint);

    MAABB3d createMAABB3d(AABB3d box);

    MAABB3d createMAABB3d(Collection<Vector3d> points);

    MAABB3d createMAABB3d(Vector3d lowerBound, Vector3d upperBound);

    MPolygon3d createMPolygon3d(Polygon3d polygon);

    MPolygon3d createMPolygon3d(List<? extends Vector3d> vertices);

    MSegment3d createMSegment3d(Vector3d startPoint, Vector3d endPoint);

    /**
     * A 4x4 matrix can be created with no argument, copied from a Matrix4d, or read from a double
     * array.
     */
    MMatrix4d createMMatrix4d();

    MMatrix4d createMMatrix4d(Matrix4d matrix);

    MMatrix4d createMMatrix4d(double[] array);

    /**
     * createMVector2d and createMVector3d return the M types, which TriangleIterator changes in
     * place through set and normalize. createVector2d and createVector3d return the Vector2d and
     * Vector3d types instead.
     */
    MVector2d createMVector2d();

    MVector2d createMVector2d(double x, double y);

    MVector2d createMVector2d(Vector2d vector);

    Vector2d createVector2d(double x, double y);

    Vector2d createVector2d(Vector2d vector);

    MVector3d createMVector3d();

    /**
     * The one-double overload is a separate method from the three-double x, y, z overload, and a
     * single int argument also resolves to it by widening.
     */
    MVector3d createMVector3d(double value);

    MVector3d createMVector3d(Vector3d vector);

    MVector3d createMVector3d(double x, double y, double z);

    Vector3d createVector3d(Vector3d vector);

    Vector3d createVector3d(double x, double y, double z);
}
