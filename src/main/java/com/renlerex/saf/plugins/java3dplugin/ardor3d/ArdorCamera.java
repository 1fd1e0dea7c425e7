/*
 * Wraps an Ardor3D camera so it can serve as the plugin's Camera. Positions go in and out in
 * global coordinates and pass through the scene model's global-to-scene or scene-to-global
 * transform, because the Ardor3D camera itself works in scene coordinates. Methods that move or
 * turn the camera change it while holding a lock on it, then call cameraChanged or request one
 * render. setCanvas must be called before resizeViewport, which shapes the frustum for the canvas
 * and copies the whole camera into the canvas's renderer camera. Screen y is flipped between AWT,
 * where y grows downward, and Ardor3D, where y grows upward.
 */
package com.renlerex.saf.plugins.java3dplugin.ardor3d;

import com.ardor3d.framework.DisplaySettings;
import com.ardor3d.math.Ray3;
import com.ardor3d.math.Vector2;
import com.ardor3d.math.Vector3;
import com.ardor3d.math.Vector4;
import com.ardor3d.math.type.ReadOnlyVector3;
import com.ardor3d.renderer.Camera.ProjectionMode;
import com.renlerex.saf.plugins.java3dplugin.Camera;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Point;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

@ExtensionInterface
final class ArdorCamera
    extends Camera
{
    private Ardor3dCanvas canvas = null;
    /**
     * The wrapped Ardor3D camera, in scene coordinates. It is also the lock object for
     * getPosition, move, movePosition, lookAt and resizeViewport.
     */
    private final com.ardor3d.renderer.Camera camera;

    public ArdorCamera(DisplaySettings displaySettings)
    {
        Java3dPlugin plugin = Java3dPlugin.getInstance();
        // intValue drops any fractional part of the configured field of view, so 45.7 degrees
        // becomes 45. The value is passed to setFrustumPerspective as degrees.
        double fieldOfViewY = plugin.fieldOfView.getValue().intValue();
        double frontClip = plugin.frontClipDistance.getValue().doubleValue();
        double backClip = plugin.backClipDistance.getValue().doubleValue();
        // No canvas is known yet, so the ratio starts at 1.0. resizeViewport later applies the
        // real canvas ratio.
        double aspectRatio = 1.0;
        camera = new com.ardor3d.renderer.Camera(displaySettings.getWidth(), displaySettings.getHeight());
        camera.setFrustumPerspective(fieldOfViewY, aspectRatio, frontClip, backClip);
        camera.setProjectionMode(
            isOrthogonalMode() ? ProjectionMode.Parallel : ProjectionMode.Perspective);

        // The starting frame puts the camera at the origin looking down -Z, with +Y up and -X as
        // left.
        final Vector3 location = new Vector3(0.0d, 0.0d, 0.0d);
        final Vector3 left = new Vector3(-1.0d, 0.0d, 0.0d);
        final Vector3 up = new Vector3(0.0d, 1.0d, 0.0d);
        final Vector3 direction = new Vector3(0.0d, 0.0d, -1.0d);
        camera.setFrame(location, left, up, direction);
    }

    public void setCanvas(Ardor3dCanvas canvas)
    {
        this.canvas = canvas;
    }

    /**
     * @return camera aspect ratio.
     */
    double getAspectRatio()
    {
        // Stays 1.0 while no canvas is set or either side is zero, which also avoids dividing by
        // zero. An 800x600 canvas gives 1.333.
        double cameraAspectRatio = 1.0;
        if (canvas != null) {
            double canvasWidth = canvas.getWidth();
            double canvasHeight = canvas.getHeight();
            if (canvasWidth != 0 && canvasHeight != 0) {
                cameraAspectRatio = canvasWidth / canvasHeight;
            }
        }
        return cameraAspectRatio;
    }

    /**
     * Convert input tuple between global and screen coordinates
     */
    @Override
    public Point convertScreenCoordinates(Tuple3d point)
    {
        // Works on a copy, so the caller's tuple is left unchanged. It is turned into scene
        // coordinates before being projected.
        Point3d scenePoint = new Point3d(point);
        Java3dPlugin.getInstance().getSceneModel().getGlobalToScene().transform(scenePoint);
        Vector3 result = new Vector3();
        camera.getScreenCoordinates(new Vector3(scenePoint.x, scenePoint.y, scenePoint.z), result);
        // Adding 0.5 and then truncating rounds non-negative values. The y value is flipped to
        // AWT's top-left origin; for example, a screen y of 100 on a 600-pixel-high camera becomes
        // 500.
        return new Point((int)(result.getX() + 0.5), (int)(camera.getHeight() - result.getY() +
            0.5));
    }

    /**
     * Convert input tuple between global and screen coordinates
     */
    @Override
    public void convertScreenCoordinates(int x, int y, Point3d point)
    {
        // In orthogonal mode the point comes from the frustum-extent mapping in getNearPlanePoint.
        // In perspective mode it is unprojected at depth 0, which is the near plane. Either way
        // the result is turned from scene into global coordinates in place.
        final Vector3 s;
        if (isOrthogonalMode()) {
            s = getNearPlanePoint(x, y);
            point.set(s.getX(), s.getY(), s.getZ());
        } else {
            int flippedY = camera.getHeight() - y;
            s = camera.getWorldCoordinates(new Vector2(x, flippedY), 0.0d);
            point.set(s.getX(), s.getY(), s.getZ());
        }

        Java3dPlugin.getInstance().getSceneModel().getSceneToGlobal().transform(point);
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void getPosition(Tuple3d point)
    {
        // The lock also keeps callers running at the same time from overwriting the shared
        // tmpPoint partway through.
        synchronized (camera) {
            ReadOnlyVector3 cameraPosition = camera.getLocation();
            tmpPoint.set(cameraPosition.getX(), cameraPosition.getY(), cameraPosition.getZ());
            Java3dPlugin.getInstance().getSceneModel().getSceneToGlobal().transform(tmpPoint);
            point.set(tmpPoint);
        }
    }

    /**
     * Multiplies the camera location, with w = 1, by the model-view matrix, giving eye-space
     * coordinates. The result is not converted to global coordinates, and no lock is taken.
     */
    public void getModelViewPosition(Tuple3d point)
    {
        ReadOnlyVector3 location = camera.getLocation();
        Vector4 position = new Vector4(location.getX(), location.getY(), location.getZ(), 1.0);
        camera.getModelViewMatrix().applyPre(position, position);
        point.set(position.getX(), position.getY(), position.getZ());
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void getDirection(Tuple3d directionVector)
    {
        // The direction, and likewise the up and left vectors below, are returned as the Ardor3D
        // camera holds them, with no scene-to-global transform.
        ReadOnlyVector3 direction = camera.getDirection();
        directionVector.set(direction.getX(), direction.getY(), direction.getZ());
    }


    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void getUpVector(Tuple3d upVector)
    {
        ReadOnlyVector3 up = camera.getUp();
        upVector.set(up.getX(), up.getY(), up.getZ());
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void getLeftVector(Tuple3d leftVector)
    {
        ReadOnlyVector3 left = camera.getLeft();
        leftVector.set(left.getX(), left.getY(), left.getZ());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void move(double dx, double dy, double dz, boolean preserveZ)
    {
        // A zero move returns early, so no cameraChanged notification is sent.
        if (dx == 0 && dy == 0 && dz == 0) {
            return;
        }
        // A NaN or infinite offset would leave the stored location permanently non-finite, so such
        // moves are ignored.
        if (Double.isNaN(dx) || Double.isInfinite(dx) || Double.isNaN(dy) || Double.isInfinite(dy)
            || Double.isNaN(dz) || Double.isInfinite(dz)) {
            return;
        }

        ReadOnlyVector3 direction = camera.getDirection();
        ReadOnlyVector3 up = camera.getUp();
        ReadOnlyVector3 left = camera.getLeft();
        // Offsets are in the camera's own frame: dx moves along the right (negative left), dy
        // along up, and dz against the view direction. From the default frame, dx = 1 adds (1,0,0)
        // and dz = 1 adds (0,0,1), which moves the camera backward.
        Vector3 newPosition = new Vector3(camera.getLocation());
        // The scene-space z is captured before the offsets so that preserveZ can restore it. Only
        // the camera's up and left parts of the move then take effect on the other two axes.
        double z = newPosition.getZ();
        up.scaleAdd(dy, newPosition, newPosition);
        left.scaleAdd(-dx, newPosition, newPosition);
        direction.scaleAdd(-dz, newPosition, newPosition);

        if (preserveZ) {
            newPosition.setZ(z);
        }

        synchronized (camera) {
            camera.setLocation(newPosition);
        }

        cameraChanged();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void movePosition(Vector3d direction)
    {
        // The offset is added in global coordinates and the result is converted to scene
        // coordinates. A zero vector is skipped, so no change is signalled.
        if (direction.x != 0 || direction.y != 0 || direction.z != 0) {
            Point3d oldPosition = new Point3d();
            getPosition(oldPosition);

            Point3d newPosition = new Point3d(oldPosition);
            newPosition.add(direction);

            Transform3D globalToScene = Java3dPlugin.getInstance().getSceneModel().getGlobalToScene();
            globalToScene.transform(newPosition);

            synchronized (camera) {
                camera.setLocation(newPosition.x, newPosition.y, newPosition.z);
            }
            cameraChanged();
        }
    }

    @Override
    protected void lookAt(Point3d from, Point3d to, Vector3d up)
    {
        // Both points are copied and converted to scene coordinates. The up vector is used as
        // given, without any transform.
        Point3d location = new Point3d(from);
        Point3d reference = new Point3d(to);

        Transform3D globalToScene = Java3dPlugin.getInstance().getSceneModel().getGlobalToScene();
        globalToScene.transform(location);
        globalToScene.transform(reference);

        Vector3 upVector = new Vector3(up.x, up.y, up.z);
        synchronized (camera) {
            // The location must be set first because Ardor3D's lookAt turns the camera from its
            // current location toward the reference point.
            camera.setLocation(location.x, location.y, location.z);
            camera.lookAt(reference.x, reference.y, reference.z, upVector);
        }
        cameraChanged();
    }

    /**
     * Builds a picking ray in scene coordinates for an AWT pixel. If anything throws, the fallback
     * is a ray from the camera location along the view direction.
     */
    Ray3 createPickRay(int x, int y)
    {
        Ray3 ray;
        try {
            if (isOrthogonalMode()) {
                // Start the ray well behind the near plane point along the view direction.
                final Vector3 s = getNearPlanePoint(x, y);
                ReadOnlyVector3 direction = camera.getDirection();
                final double offset = -2 * getUniverseRadius();
                s.addLocal(offset * direction.getX(), offset * direction.getY(),
                    offset * direction.getZ());
                ray = new Ray3(s, direction);
            } else {
                // Ardor3D expects y measured from the bottom, so the AWT y is flipped before
                // asking for the pick ray.
                Vector2 screen = new Vector2(x, camera.getHeight() - y);
                ray = camera.getPickRay(screen, false, null);
            }
        } catch (final Exception ex) {
            // fall back to a ray along the camera's view direction
            ray = new Ray3(camera.getLocation(), camera.getDirection());
        }
        return ray;
    }

    /**
     * Maps a pixel onto the plane that passes through the camera location and is spanned by the
     * left and up vectors. relX and relY run from -0.5 to 0.5. With a width of 800, x = 0 gives
     * relX = -0.5, which moves half the frustum width along left, to the left edge. y is not
     * flipped, so y = 0 moves half the frustum height along up, to the top edge.
     */
    private Vector3 getNearPlanePoint(int x, int y)
    {
        double relX = x / (double) camera.getWidth() - 0.5;
        double relY = y / (double) camera.getHeight() - 0.5;

        double adjustmentX = relX * (camera.getFrustumRight() - camera.getFrustumLeft());
        double adjustmentY = relY * (camera.getFrustumTop() - camera.getFrustumBottom());

        Vector3 result = new Vector3(camera.getLocation());
        camera.getLeft().scaleAdd(-adjustmentX, result, result);
        camera.getUp().scaleAdd(-adjustmentY, result, result);
        return result;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void getPickDirection(Tuple3d pickDirectionVector, int xCoordinate, int yCoordinate)
    {
        Ray3 ray = createPickRay(xCoordinate, yCoordinate);
        ReadOnlyVector3 direction = ray.getDirection();
        pickDirectionVector.set(direction.getX(), direction.getY(), direction.getZ());
    }

    @Override
    public void destroy()
    {

    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void setOrthogonalMode(boolean orthogonalMode)
    {
        // Only the perspective frustum is rebuilt here, using the current canvas aspect ratio. The
        // parallel frustum is set in resizeViewport.
        if (!orthogonalMode) {
            Java3dPlugin plugin = Java3dPlugin.getInstance();
            final double fov = plugin.fieldOfView.getValue().intValue();
            double frontClip = plugin.frontClipDistance.getValue().doubleValue();
            double backClip = plugin.backClipDistance.getValue().doubleValue();
            double aspectRatio = getAspectRatio();

            camera.setFrustumPerspective(fov, aspectRatio, frontClip, backClip);
        }

        super.setOrthogonalMode(orthogonalMode);
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void setFrontClipDistance(double clipDistance)
    {
        // Changes only the near plane and keeps the other frustum values. renderOnce makes the
        // change visible straight away; the same holds for the far plane below.
        camera.setFrustumNear(clipDistance);
        Java3dPlugin.getInstance().getCanvasPanel().renderOnce();
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void setBackClipDistance(double clipDistance)
    {
        camera.setFrustumFar(clipDistance);
        Java3dPlugin.getInstance().getCanvasPanel().renderOnce();
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void setFieldOfView(double fieldOfViewInRadians)
    {
        // Ardor3D takes degrees, so π/4 becomes 45. The current near and far planes are kept, and
        // the aspect ratio is read from the canvas again.
        double fovY = Math.toDegrees(fieldOfViewInRadians);
        double near = camera.getFrustumNear();
        double far = camera.getFrustumFar();
        double aspectRatio = getAspectRatio();

        camera.setFrustumPerspective(fovY, aspectRatio, near, far);
        Java3dPlugin.getInstance().getCanvasPanel().renderOnce();
    }

    /**
     * Needs a canvas set by setCanvas, which is dereferenced directly here. It does nothing while
     * the canvas has no renderer camera.
     */
    public void resizeViewport(int canvasWidth, int canvasHeight)
    {
        com.ardor3d.renderer.Camera ardorCamera = canvas.getRendererCamera();
        if (ardorCamera != null) {
            synchronized(camera) {
                if (camera.getWidth() != canvasWidth || camera.getHeight() != canvasHeight) {
                    camera.resize(canvasWidth, canvasHeight);
                }
                final double aspectRatio = (double) canvasWidth / (double) canvasHeight;
                if (isOrthogonalMode()) {
                    double clipDistance = Java3dPlugin.getInstance().backClipDistance.getValue().doubleValue();
                    // Orthogonal extents come from the ortho scale: an 800x600 canvas with scale
                    // 10 gives ±13.33 by ±10. Near and far are set to minus and plus the
                    // configured back clip distance, so geometry behind the camera still shows.
                    final double width = aspectRatio * getOrthoScale();
                    final double height = getOrthoScale();
                    camera.setProjectionMode(ProjectionMode.Parallel);
                    camera.setFrustum(-clipDistance, clipDistance, -width, width, height, -height);
                } else {
                    // Perspective keeps the current field of view, near plane and far plane, and
                    // replaces only the aspect ratio.
                    final double angle = camera.getFovY();
                    final double frontClip = camera.getFrustumNear();
                    final double backClip = camera.getFrustumFar();
                    camera.setProjectionMode(ProjectionMode.Perspective);
                    camera.setFrustumPerspective(angle, aspectRatio, frontClip, backClip);
                }
                // Copies the configured camera into the renderer's camera, which is what the
                // canvas actually draws with.
                ardorCamera.set(camera);
            }
        }
    }
}
