package com.renlerex.saf.plugins.java3dplugin.java3d;

import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point4d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

/**
 * Used to calculate a view frustum from the view. The frustum is described by six planes,
 * its eight corners and their bounding box.
 */
@ExtensionInterface
final class ViewFrustum
{
    /**
     * Each plane is stored as (nx, ny, nz, d). A point p lies behind the plane when n·p + d < 0.
     */
    private final Vector4d[] planes = new Vector4d[6];
    /**
     * Corners keep a w component so the perspective divide can be applied after unprojection.
     */
    private final Point4d[] corners = new Point4d[8];
    private final Point3d upper = new Point3d();
    private final Point3d lower = new Point3d();
    private final BoundingBox bounds = new BoundingBox();
    private final Vector3d viewDirection = new Vector3d();
    /* temporary objects for the perspective unprojection */
    private final Transform3D projectionTransform = new Transform3D();
    private final Transform3D inverseTransform = new Transform3D();
    private final Matrix4d matrix = new Matrix4d();
    private final Point3d tempPoint = new Point3d();
    private final Vector3d edgeA = new Vector3d();
    private final Vector3d edgeB = new Vector3d();
    private final Vector3d normal = new Vector3d();

    /**
     * Constructor of the view frustum, which creates 6 empty planes.
     */
    ViewFrustum()
    {
        for (int i = 0; i < planes.length; i++) {
            planes[i] = new Vector4d();
        }
        for (int i = 0; i < corners.length; i++) {
            corners[i] = new Point4d();
        }
    }

    /**
     * Returns the normalized direction computed during the last update.
     *
     * @return the view direction.
     */
    final Vector3d getViewDirection()
    {
        return this.viewDirection;
    }

    /**
     * Classifies a boxes relation to the view frustum. The box is first compared to the bounding
     * box of the frustum, then for each plane the corners of the box lying behind the plane are
     * counted. If all corners are behind one plane, the box is outside.
     *
     * @param min the minimum point of the box
     * @param max the maximum point of the box
     * @return 2 if the box is outside, 1 if it is partially inside, 0 if it is inside
     */
    final short classifyBox(Point3d min, Point3d max)
    {
        // The lower and upper extents come from the last update, so update must have run before
        // boxes are classified.
        boolean partial = false;

        //if the boxes bounding box does not overlap with the frustum's bounding box, we know that
        //they do not touch
        if ((max.x < this.lower.x) ||
            (min.x > this.upper.x) ||
            (max.y < this.lower.y) ||
            (min.y > this.upper.y) ||
            (max.z < this.lower.z) ||
            (min.z > this.upper.z)) {
            return 2;
        }

        // The result is conservative. A box outside the frustum but not entirely behind any single
        // plane is still reported as partial (1).
        for (int i = 5; i >= 0; i--) {

            int outside = 0;
            Vector4d p = this.planes[i];
            // plane terms of the box's maximum and minimum coordinates
            double p1 = max.x * p.x;
            double p2 = max.y * p.y;
            double p3 = max.z * p.z;
            double res = p1 + p2 + p3 + p.w;
            if (res < 0.0d) outside++;

            double minY = min.y * p.y;
            res = p1 + minY + p3 + p.w;
            if (res < 0.0d) outside++;

            double minZ = min.z * p.z;
            res = p1 + minY + minZ + p.w;
            if (res < 0.0d) outside++;

            res = p1 + p2 + minZ + p.w;
            if (res < 0.0d) outside++;

            double minX = min.x * p.x;
            res = minX + p2 + p3 + p.w;
            if (res < 0.0d) outside++;

            res = minX + minY + p3 + p.w;
            if (res < 0.0d) outside++;

            res = minX + minY + minZ + p.w;
            if (res < 0.0d) outside++;

            res = minX + p2 + minZ + p.w;
            if (res < 0.0d) outside++;

            if (outside == 8) {
                return 2;
            } else if (outside > 0) {
                partial = true;
            }
        }

        if (partial) {
            return 1;
        }

        // If all fine then we must be inside
        return 0;
    }

    /**
     * Updates the frustum corners, bounds and planes from the current projection of the canvas.
     *
     * @param canvas used in determining the unprojection vectors
     */
    final void update(Canvas3D canvas)
    {
        // We calculate the unprojection matrix on the method below.
        canvas.getInverseVworldProjection(this.inverseTransform, projectionTransform);
        inverseTransform.get(this.matrix);

        /*
         * Multiplying a vector in clip space with this matrix gives its coordinate in the
         * virtual world.
         */

        // To setup the planes, we will need 8 points in the 3D view space.
        // We send them through the inverse matrix to get their positions in the actual scene.

        corners[0].set(-1.0, -1.0, 1.0, 1.0);
        corners[1].set(-1.0,  1.0, 1.0, 1.0);
        corners[2].set( 1.0,  1.0, 1.0, 1.0);
        corners[3].set( 1.0, -1.0, 1.0, 1.0);
        corners[4].set(-1.0, -1.0, -1.0, 1.0);
        corners[5].set(-1.0,  1.0, -1.0, 1.0);
        corners[6].set( 1.0,  1.0, -1.0, 1.0);
        corners[7].set( 1.0, -1.0, -1.0, 1.0);

        // And the actual transformation. We're now in the world coordinate space.
        // We have to divide by the w, which is not exactly 1!

        for (int i = 0; i < corners.length; i++) {
            this.matrix.transform(corners[i]);
            // Perspective divide. For example, w = 0.5 scales x, y and z by 2.
            double wComponent = 1.0d / corners[i].w;
            corners[i].x *= wComponent;
            corners[i].y *= wComponent;
            corners[i].z *= wComponent;
        }

        // The view direction is taken from the centre of the near face to the centre of the far face.
        this.viewDirection.x = (corners[0].x + corners[2].x) - (corners[4].x + corners[6].x);
        this.viewDirection.y = (corners[0].y + corners[2].y) - (corners[4].y + corners[6].y);
        this.viewDirection.z = (corners[0].z + corners[2].z) - (corners[4].z + corners[6].z);
        viewDirection.normalize();

        // Now, transform the corners to the plugin 3d view scene coordinates, such that they
        // match the coordinate of the building elements stored in the model
        Transform3D sceneToGlobalTransform =
                Java3dPlugin.getInstance().getSceneModel().getSceneToGlobal();

        // From here on the corners, extents and planes are in global coordinates, so boxes passed
        // to classifyBox must be in the same space.
        for (int i = 0; i < corners.length; i++) {
            tempPoint.set(corners[i].x, corners[i].y, corners[i].z);
            sceneToGlobalTransform.transform(tempPoint);
            corners[i].set(tempPoint);
        }

        // To have a speed improvement for the partially inside-method, we keep track of the smallest and biggest
        // x,y and z coordinates in the frustum planes. If two 3D objects do not touch in their bounding boxes
        // they cannot touch).

        // We add all the corners to a bounding box, and use it to determine the extents for the frustum.
        tempPoint.set(corners[0].x, corners[0].y, corners[0].z);
        // Resetting both extents to the first corner keeps bounds from a previous update from
        // leaking in.
        bounds.setLower(tempPoint);
        bounds.setUpper(tempPoint);
        for (int i = 1; i < corners.length; i++) {
            tempPoint.set(corners[i].x, corners[i].y, corners[i].z);
            bounds.combine(tempPoint);
        }
        bounds.getLower(lower);
        bounds.getUpper(upper);

        // Now it's time to generate the planes.
        // The ordering of the planes does not matter for classifyBox.

        int i = 0;

        // Each plane uses the corners of one face. Only the first three corners count; their
        // winding sets which side is inside, so reordering them flips the plane.
        computePlane(corners[4], corners[7], corners[6], corners[5], planes[i++]);
        computePlane(corners[0], corners[1], corners[2], corners[3], planes[i++]);
        computePlane(corners[0], corners[4], corners[5], corners[1], planes[i++]);
        computePlane(corners[3], corners[2], corners[6], corners[7], planes[i++]);
        computePlane(corners[1], corners[5], corners[6], corners[2], planes[i++]);
        computePlane(corners[0], corners[3], corners[7], corners[4], planes[i++]);
    }

    /**
     * Computes the plane defined by the specified points.
     * The result is written to 'plane'.
     */
    private final void computePlane(Point4d a, Point4d b, Point4d c, Point4d d, Vector4d plane)
    {
        // Compute the normal from two edges.
        edgeA.x = c.x - a.x;
        edgeA.y = c.y - a.y;
        edgeA.z = c.z - a.z;

        edgeB.x = b.x - a.x;
        edgeB.y = b.y - a.y;
        edgeB.z = b.z - a.z;

        normal.cross(edgeB, edgeA);
        normal.normalize();

        plane.x = normal.x;
        plane.y = normal.y;
        plane.z = normal.z;

        plane.w = -(plane.x * a.x + plane.y * a.y + plane.z * a.z);
    }
}
