/*
 * Represents a triangle whose vertices are the first three entries of the vertices list inherited
 * from MPolygon3dImpl, and sends geometric queries to Triangle3dUtils and Ray3dUtils. The setters
 * copy coordinates into the existing vertex objects instead of replacing them, so the list keeps
 * its size and its element identities. The ray and line queries use the same helper call and
 * differ only in its last flag: true for the ray overloads and false for the line overloads. Only
 * a result code of 'i' counts as a hit, and intersection points come back in a fresh vector
 * wrapped in an Optional.
 */
package com.renlerex.geometry.impl.primitive3d;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.geometry.primitive3d.AABB3d;
import com.renlerex.geometry.primitive3d.Line3d;
import com.renlerex.geometry.primitive3d.MAABB3d;
import com.renlerex.geometry.primitive3d.MTriangle3d;
import com.renlerex.geometry.primitive3d.Ray3d;

import java.util.List;
import java.util.Optional;

public class MTriangle3dImpl extends MPolygon3dImpl implements MTriangle3d {

    /**
     * Creates a 3D Triangle with the given vertices.
     */
    public MTriangle3dImpl(List<? extends Vector3d> points) {
        super(points);
    }

    @Override
    public Vector3d getFirstPoint() {
        return vertices.get(0);
    }

    @Override
    public Vector3d getSecondPoint() {
        return vertices.get(1);
    }

    @Override
    public Vector3d getThirdPoint() {
        return vertices.get(2);
    }

    @Override
    public void setFirstPoint(Vector3d point) {
        // Writes into the stored vertex object, so a reference obtained earlier from getFirstPoint
        // sees the new coordinates.
        vertices.get(0).set(point);
    }

    @Override
    public void setSecondPoint(Vector3d point) {
        vertices.get(1).set(point);
    }

    @Override
    public void setThirdPoint(Vector3d point) {
        vertices.get(2).set(point);
    }

    @Override
    public int getVertexCount() {
        // Fixed at three, whatever the inherited list holds.
        return 3;
    }

    @Override
    public void setPoints(Vector3d p0, Vector3d p1, Vector3d p2) {
        vertices.get(0).set(p0);
        vertices.get(1).set(p1);
        vertices.get(2).set(p2);
    }

    @Override
    public MVector3d getCrossProduct() {
        MVector3d crossProduct = MVector3d.create();
        Triangle3dUtils.crossProduct(getFirstPoint(), getSecondPoint(), getThirdPoint(), crossProduct);

        return crossProduct;
    }

    @Override
    public double getArea() {
        return Triangle3dUtils.area(getFirstPoint(), getSecondPoint(), getThirdPoint());
    }

    @Override
    public boolean intersects(Ray3d ray) {
        // Passes a null output vector because only the hit test is needed here.
        return 'i' == Ray3dUtils.rayTriangleIntersection(ray.getOrigin(),
                ray.getDirection(),
                getFirstPoint(),
                getSecondPoint(),
                getThirdPoint(),
                null,
                true);
    }

    @Override
    public Optional<MVector3d> getIntersectionPoint(Ray3d ray) {
        MVector3d result = MVector3d.create();
        if ('i' != Ray3dUtils.rayTriangleIntersection(ray.getOrigin(),
                ray.getDirection(),
                getFirstPoint(),
                getSecondPoint(),
                getThirdPoint(),
                result,
                true)) {
            // Any code other than 'i' drops the output vector, so the Optional comes back empty.
            result = null;
        }

        return Optional.ofNullable(result);
    }

    @Override
    public boolean intersects(Line3d line) {
        // The line is given to the helper as its first point and its direction; the last argument
        // is false here, where the ray overloads pass true.
        return 'i' == Ray3dUtils.rayTriangleIntersection(line.getFirstPoint(),
                line.getDirection(),
                getFirstPoint(),
                getSecondPoint(),
                getThirdPoint(),
                null,
                false);
    }

    @Override
    public Optional<Vector3d> getIntersectionPoint(Line3d line) {
        MVector3d result = MVector3d.create();
        if ('i' != Ray3dUtils.rayTriangleIntersection(line.getFirstPoint(),
                line.getDirection(),
                getFirstPoint(),
                getSecondPoint(),
                getThirdPoint(),
                result,
                false)) {
            result = null;
        }

        return Optional.ofNullable(result);
    }

    @Override
    public AABB3d getBoundingBox() {
        MVector3d minPoint = MVector3d.create();
        MVector3d maxPoint = MVector3d.create();

        Triangle3dUtils.boundingBox(getFirstPoint(), getSecondPoint(), getThirdPoint(),
                minPoint, maxPoint);

        return MAABB3d.create(minPoint, maxPoint);
    }

    @Override
    public boolean contains(Vector3d point) {
        return Triangle3dUtils.contains(getFirstPoint(),
                getSecondPoint(),
                getThirdPoint(),
                point);
    }

    @Override
    public boolean intersects(MTriangle3d that) {
        // Builds unit normals from copies of each triangle's cross product and passes them,
        // together with both triangles, to the triangle-triangle test.
        MVector3d nThis = MVector3d.create(getCrossProduct());
        nThis.normalize();
        MVector3d nThat= MVector3d.create(that.getCrossProduct());
        nThat.normalize();
        return 'i' == Triangle3dUtils.triangleTriangleIntersection(this, that, nThis, nThat);
    }
}
