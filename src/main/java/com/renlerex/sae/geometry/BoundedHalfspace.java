package com.renlerex.sae.geometry;

import com.renlerex.saf.plugins.java3dplugin.GeometryCache;
import com.renlerex.sai.geometry.IHalfspace;
import com.renlerex.sai.geometry.IPlane;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Arrays;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * Class for bounded halfspaces.
 *
 *
 */
@ExtensionInterface
public final class BoundedHalfspace extends Halfspace implements IHalfspace
{
    private static final long serialVersionUID = -1916712316057426222L;

    /**
     * The profile of the halfspaces boundary in 2D coordinates.
     */
    protected Point[] boundingPolyline;
    
    /**
     * A helpful normal for up-normals.
     */
    private static Vector3d upNormal = new Vector3d(0,0,1);
    
    /**
     * A helpful normal for down-normals.
     */
    private static Vector3d downNormal = new Vector3d(0,0,-1);

    /**
     * Constructor.
     * 
     * @param anchor 3D point on the halfspaces boundary in world coordinates.
     * @param normal normal vector of the halfspace in world coordinates.
     * @param trans transformation of the halfspaces boundary.
     * @param boundingLine profile of the bounded halfspace in 2D coordinates.
     */
    public BoundedHalfspace(Tuple3d anchor, Tuple3d normal, 
                            TransformationMatrix trans, Point[] boundingLine)
    {
        super(anchor, normal, trans);
        // The array is kept by reference, so later changes to the caller's points change this
        // halfspace.
        boundingPolyline = boundingLine;
    }
    
    /**
     * Sets the halfspace definition, the transform of the halfspace's
     * boundary and the bounding line of the bounded halfspace.
     * 
     * @param anchor first halfspace parameter, passed on to the superclass.
     * @param normal second halfspace parameter, passed on to the superclass.
     * @param trans transformation of the halfspaces boundary.
     * @param boundingLine profile of the bounded halfspace in 2D coordinates.
     */
    public void set(Vector3d anchor, Point3d normal, TransformationMatrix trans, Point[] boundingLine)
    {
        super.set(anchor, normal, trans);
        boundingPolyline = boundingLine;
    }

    /**
     * Constructor. Scales the bounding line slightly about its center and
     * projects its points onto the halfspace boundary.
     * 
     * @param x first plane coefficient in world coordinates.
     * @param y second plane coefficient in world coordinates.
     * @param z third plane coefficient in world coordinates.
     * @param w fourth plane coefficient in world coordinates.
     * @param boundingLine profile of the bounded halfspace in 2D coordinates.
     */
    public BoundedHalfspace(double x, double y, double z, double w, Point[] boundingLine)
    {
        // The bounding line is changed in place: it is scaled and its elements are replaced with
        // new points.
        super(x, y, z, w);
        
        Point3d min = new Point3d(), max = new Point3d();
        Vector3d n = new Vector3d(normal);
        
        // extend all points 
        GeomUtils.getBoundingBox(boundingLine, min, max);
        // Each axis is scaled about the box centre by 1 + 1/extent, so each side moves out by 0.5.
        // For example, a width of 10 gives a factor of 1.1 and a new width of 11. A zero width or
        // height gives an infinite factor.
        double mX = min.x + (max.x - min.x) / 2.0, mY = min.y + (max.y - min.y) / 2.0;
        double xF = 1 + (1.0 / (max.x - min.x)), yF = 1 + (1.0 / (max.y - min.y));
        for (int i = 0; i < boundingLine.length; i++)
        {
            boundingLine[i].x -= mX; 
            boundingLine[i].y -= mY;
            boundingLine[i].x *= xF;
            boundingLine[i].y *= yF;
            boundingLine[i].x += mX;
            boundingLine[i].y += mY;
            
            // upNormal is tried first and downNormal second. If both return null, the scaled point
            // is kept as is.
            Point p1 = GeomUtils.linePlaneIntersect3d(pt, n, boundingLine[i], upNormal);
            if (p1 != null)
            {
                boundingLine[i] = p1;
            }
            else
            {
                p1 = GeomUtils.linePlaneIntersect3d(pt, n, boundingLine[i], downNormal);
                if (p1 != null)
                {
                    boundingLine[i] = p1;
                }
            }
        }
        
        // The transformation is reset only after all points have been placed.
        setTransformation(new TransformationMatrix());
        boundingPolyline = boundingLine;
        
        super.setPresentationType(NO_PRESENTATION);
    }
    
    /**
     * Returns the bounding polyline transformed by the given transform.
     * 
     * @param trans the transformation to apply, or null for none.
     * @return copies of the bounding polyline points, transformed.
     */
    @Override
    protected Point[] getTransformedProfile(javax.media.j3d.Transform3D trans)
    {
        Point[] bp = getBoundingPolyline();
        Point[] p = new Point[bp.length];

        for (int i = 0; i < bp.length; i++)
        {
            // Copies are made, so the transform never alters the stored polyline.
            p[i] = new Point(bp[i]);
            if (trans != null) trans.transform(p[i]);
        }
        
        return p;
    }
    
    /**
     * Returns the trans transformed route (Point array) of this half space.
     * 
     * @param trans the transformation to transform the route.
     * @return the trans transformed route of this half space.
     */
    @Override
    protected Point[] getTransformedRoute(javax.media.j3d.Transform3D trans)
    {
        // In absolute mode the route is a two-point segment from the origin along the normal
        // scaled by 500000. trans is not applied to it.
        if (isRelative) return super.getTransformedRoute(trans);

        Point normalPt = new Point(getNormal());
        normalPt.scale(500000.0);
        
        return new Point[] { new Point(), normalPt };
    }
    
    /**
     * Returns the plane as absolute position.
     * 
     * @return the plane as absolute position.
     */
    @Override
    public IPlane getPlane()
    {
        return new Polygon(boundingPolyline);
    }
    
    /**
     * Returns the bounding polyline of BoundedHalfspace.
     * 
     * @return the bounding polyline of BoundedHalfspace.
     */
    public Point[] getBoundingPolyline()
    {
        // Returns the internal array, not a copy.
        return boundingPolyline;
    }
    
    /**
     * Calculates and returns the geometry hash value.
     * 
     * @return the geometry hash value.
     */
    @Override
    protected long calculateGeometryHashValue()
    {
        long h = super.calculateGeometryHashValue();
        // The length is folded in before the points, matching the order in the brep hash.
        h = GeometryCache.getHashValue(boundingPolyline.length, h);
        for (int i = 0; i < boundingPolyline.length; i++)
            h = GeometryCache.getHashValue(boundingPolyline[i], h);
        return h;
    }
    
    /**
     * Compares the geometry entities in question.
     * 
     * @param g the geometry entity to compare with.
     * @return true if geometry entities are equivalent; false otherwise.
     */
    @Override
    public boolean geometryEquals(GEntity g)
    {
        if (!super.geometryEquals(g)) return false;
        // The cast assumes g is a BoundedHalfspace once super.geometryEquals passes. Points are
        // compared element by element with their own equals.
        if (!Arrays.equals(boundingPolyline, ((BoundedHalfspace)g).boundingPolyline)) return false;
        return true;
    }
}
