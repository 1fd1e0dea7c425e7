package com.renlerex.saf.plugins.java3dplugin.java3d;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.saf.plugins.java3dplugin.Camera;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.util.extensions.ExtensionInterface;
import com.sun.j3d.utils.universe.ViewingPlatform;

import java.awt.Point;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.PhysicalBody;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.media.j3d.ViewPlatform;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

@ExtensionInterface
final class Java3dCamera
    extends Camera
{
    /**
     * Infinite bounds so that the platform's bounds never exclude any scene position.
     */
    private static final BoundingBox infiniteBounds = new BoundingBox(
             new Point3d(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
                    Double.NEGATIVE_INFINITY),
             new Point3d(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                    Double.POSITIVE_INFINITY));

    private Canvas3D canvas3D;
    private final TransformGroup transformGroup;
    private final Transform3D viewTransform = new Transform3D();
    private final View view = new View();
    private final BranchGroup branchGroup = new BranchGroup();

    private final Transform3D tempTransform = new Transform3D();

    /**
     * The view is attached to the given canvas and started right away. Clip distances and field of
     * view come from the plugin settings, with the field of view converted from degrees to
     * radians.
     */
    public Java3dCamera(Java3dCanvas canvas)
    {
        this.canvas3D = canvas;

        // Transform for the viewer
        ViewPlatform viewPlatform = new ViewPlatform();
        viewPlatform.setBounds(infiniteBounds);

        // Configure the view
        view.setBackClipPolicy(0);
        view.setFrontClipPolicy(0);
        view.setTransparencySortingPolicy(View.TRANSPARENCY_SORT_NONE);

        view.attachViewPlatform(viewPlatform);
        view.addCanvas3D(canvas);
        view.setPhysicalBody(new PhysicalBody());
        view.setPhysicalEnvironment(new PhysicalEnvironment());
        view.setBackClipDistance(
                Java3dPlugin.getInstance().backClipDistance.getValue().doubleValue());
        view.setFrontClipDistance(
                Java3dPlugin.getInstance().frontClipDistance.getValue().doubleValue());
        view.setFieldOfView(
                Math.toRadians(Java3dPlugin.getInstance().fieldOfView.getValue().intValue()));

        // Set initial transformation of the cameras view platform
        // to the default of the viewing platform, without its translation.
        ViewingPlatform viewingPlatform = new ViewingPlatform();
        viewingPlatform.setNominalViewingTransform();
        TransformGroup vptg = viewingPlatform.getViewPlatformTransform();
        vptg.getTransform(viewTransform);
        viewTransform.setTranslation(new Vector3d());

                // Capabilities must be set before the branch is compiled and goes live, since they
                // cannot be changed afterwards.
                transformGroup = new TransformGroup(viewTransform);
                transformGroup.setCapability(18);
                transformGroup.setCapability(17);
                transformGroup.setCapability(4);
                transformGroup.setCapability(12);
                transformGroup.addChild(viewPlatform);

                branchGroup.addChild(transformGroup);
        branchGroup.compile();


        view.startBehaviorScheduler();
        view.startView();
    }

    /**
     * Returns current projection mode.
     *
     * @return true is camera is in orthogonal mode and false if it is perspective mode.
     */
    @Override
    public boolean isOrthogonalMode()
    {
        // This camera is always in perspective mode.
        return false;
    }

    /**
     * Returns the branch group holding the view platform of this camera.
     */
    public BranchGroup getBranchGroup()
    {
        return branchGroup;
    }

    public void removeCanvas(Canvas3D canvas)
    {
        view.removeCanvas3D(canvas);
    }

    /**
     * The added canvas becomes the one used for coordinate conversions and picking. removeCanvas
     * leaves that reference unchanged.
     */
    public void addCanvas(Canvas3D canvas)
    {
        view.addCanvas3D(canvas);
        canvas3D = canvas;
    }

    /**
     * Converts coordinates in plugin coordinate system in to a Point in coordinate
     * system of current view, where position of top left corner is (0,0)
     *
     * @param point point in Java3D global coordinate system
     * @return point in view specific coordinate system
     */
    @Override
    public Point convertScreenCoordinates(Tuple3d point)
    {
        // Converts global to scene, scene to image plate, then image plate to pixels.
        Point3d p = new Point3d(point);

        Java3dPlugin.getInstance().getSceneModel().getGlobalToScene().transform(p);

        Transform3D trfm = new Transform3D();
        canvas3D.getVworldToImagePlate(trfm);
                trfm.transform(p);

        Point2d returnPoint = new Point2d();
        canvas3D.getPixelLocationFromImagePlate(p, returnPoint);

        // Adding 0.5 and truncating rounds to the nearest pixel for positive values, e.g. 12.6
        // becomes 13. Truncation goes toward zero, so −0.7 becomes 0.
        return new Point((int) (returnPoint.getX() + 0.5), (int) (returnPoint.getY() + 0.5));
    }

    /**
     * @see Camera#convertScreenCoordinates
     */
    @Override
    public void convertScreenCoordinates(int x, int y, Point3d returnPoint)
    {
        canvas3D.getPixelLocationInImagePlate(x, y, returnPoint);
        Transform3D trfm = new Transform3D();
        canvas3D.getImagePlateToVworld(trfm);
        trfm.transform(returnPoint);
        // Transform the point from the scene coordinate space to global coordinates.
        Java3dPlugin.getInstance().getSceneModel().getSceneToGlobal().transform(returnPoint);
    }

    /**
     * @see Camera#getPosition
     */
    @Override
    public void getPosition(Tuple3d returnVector)
    {
        transformGroup.getTransform(tempTransform);
        // The translation part of the view transform is the camera position in scene coordinates.
        tempTransform.get(tmpVector); // Get translation
        tmpPoint.set(tmpVector);

        // Transform the camera position from the scene coordinate space to global coordinates.
        Java3dPlugin.getInstance().getSceneModel().getSceneToGlobal().transform(tmpPoint);

        returnVector.set(tmpPoint);
    }

    /**
     * @see Camera#getDirection
     */
    @Override
    public void getDirection(Tuple3d returnVector)
    {
        // Unlike getPosition, the direction and axis vectors are not converted to global
        // coordinates.
        transformGroup.getTransform(tempTransform);
        // view vector = -z axis
        tmpVector.set(0, 0, -1);
        tempTransform.transform(tmpVector);
        returnVector.set(tmpVector);
    }

    /**
     * @see Camera#getUpVector
     */
    @Override
    public void getUpVector(Tuple3d returnVector)
    {
        transformGroup.getTransform(tempTransform);
        // Up vector = y axis
        tmpVector.set(0, 1, 0);
        tempTransform.transform(tmpVector);
        returnVector.set(tmpVector);
    }

    /**
     * @see Camera#getLeftVector
     */
    @Override
    public void getLeftVector(Tuple3d returnVector)
    {
        transformGroup.getTransform(tempTransform);
        // Left vector = -x axis
        tmpVector.set(-1, 0, 0);
        tempTransform.transform(tmpVector);
        returnVector.set(tmpVector);
    }

    /**
     * @see Camera#getPickDirection
     */
    @Override
    public void getPickDirection(Tuple3d ret, int x, int y)
    {
        // Computes eye minus pixel, normalizes it, then negates it. The result points from the eye
        // through the pixel, in virtual world coordinates.
        canvas3D.getImagePlateToVworld(tempTransform);
        Point3d orig = new Point3d();
                canvas3D.getCenterEyeInImagePlate(orig);
        tempTransform.transform(orig);
        ret.set(orig);
        canvas3D.getPixelLocationInImagePlate(x, y, orig);
        tempTransform.transform(orig);
        ret.sub(orig);
        GeomUtils.normalize(ret);
        ret.negate();
    }

    /**
     * @see Camera#move
     */
    @Override
    public void move(double moveX, double moveY, double moveZ, boolean keepZAxisHorizontal)
    {
        // A zero move changes nothing and does not fire cameraChanged. Non-finite input is dropped
        // so the view transform never picks up NaN or infinity.
        if (moveX != 0 || moveY != 0 || moveZ != 0) {
            if (Double.isNaN(moveX) || Double.isInfinite(moveX)
             || Double.isNaN(moveY) || Double.isInfinite(moveY)
             || Double.isNaN(moveZ) || Double.isInfinite(moveZ)) {
                 return;
            }
            Vector3d moveVector = new Vector3d(moveX, moveY, moveZ);

            Transform3D t = new Transform3D();
            // The translation is multiplied on the right, so the move is along the camera's own
            // axes.
            t.setTranslation(moveVector);

            // keepZAxisHorizontal keeps the z of the camera position fixed, so only x and y
            // change.
            if (keepZAxisHorizontal) {
                // Move by the whole transform, then restore the previous z of the translation
                viewTransform.get(moveVector);
                double dist = moveVector.z;
                viewTransform.mul(t);
                viewTransform.get(moveVector);
                moveVector.z = dist;
                viewTransform.setTranslation(moveVector);
            } else {
                viewTransform.mul(t);
            }
            transformGroup.setTransform(viewTransform);

            cameraChanged();
        }
    }

    /**
     * @see Camera#movePosition
     */
    @Override
    public void movePosition(Vector3d moveVector)
    {
        if ((moveVector.x != 0.0) || (moveVector.y != 0.0) || (moveVector.z != 0.0)) {
            // The position is worked out in global coordinates, then converted back into the scene
            // space of the view transform.
            Point3d p = new Point3d();

            getPosition(p);

            p.add(moveVector);
            // Transform the new position from global coordinates to the scene coordinates,
            // which the camera transform uses.
            Java3dPlugin.getInstance().getSceneModel().getGlobalToScene().transform(p);

            viewTransform.setTranslation(new Vector3d(p));
            transformGroup.setTransform(viewTransform);
            cameraChanged();
        }
    }

    /**
     * @see Camera#lookAt
     */
    @Override
    protected void lookAt(Point3d position, Point3d lookAt, Vector3d up)
    {
        // Both points are converted to scene coordinates. The up vector is used as given.
        Point3d p1 = new Point3d(position);
        Point3d p2 = new Point3d(lookAt);
        Transform3D toGlobal = Java3dPlugin.getInstance().getSceneModel().getGlobalToScene();
        toGlobal.transform(p1);
        toGlobal.transform(p2);

        viewTransform.lookAt(p1, p2, up);

        // lookAt yields a world-to-eye matrix. Its inverse is the platform placement the transform
        // group expects.
        viewTransform.invert();
        transformGroup.setTransform(viewTransform);

        cameraChanged();
    }

    /**
     * Releases the use of the view related native resources.
     */
    @Override
    public void destroy()
    {
        // Remove the Canvas3D from the View.
        view.removeCanvas3D(canvas3D);
        // Detaches only the canvas currently in use from the view.
        super.destroy();
    }


    @Override
    public void setFrontClipDistance(double meters)
    {
        view.setFrontClipDistance(meters);
    }

    @Override
    public void setBackClipDistance(double meters)
    {
        view.setBackClipDistance(meters);
    }

    /**
     * Set the field of view.
     * @param rad The fov in radians
     */
    @Override
    public void setFieldOfView(double rad)
    {
        view.setFieldOfView(rad);
    }

}
