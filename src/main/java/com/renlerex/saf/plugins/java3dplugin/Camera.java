/*
 * Abstract camera base that supplies framing, orbiting, zooming, levelling and timed animation on
 * top of a few pose primitives that subclasses implement (position, direction, up vector, lookAt).
 * Every move ends in lookAt, either directly on the caller's thread or from a per-camera
 * background thread that interpolates toward queued key frames in 20 ms ticks. The orthographic
 * flag and scale live here; changing the mode updates the plugin's lighting and toolbar and
 * reports the move through cameraChanged. The animation thread starts when the camera is
 * constructed and keeps running until destroy is called.
 */
package com.renlerex.saf.plugins.java3dplugin;

import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

import javax.media.j3d.BoundingSphere;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * Subclasses implement the pose and projection primitives; the final methods below build every
 * higher-level move from them.
 */
@ExtensionInterface
public abstract class Camera
{
    /**
     * Lower bound that setOrthoScale clamps to; a request of 4 is stored as 10.
     */
    public static final double MINIMUM_ORTHOSCALE = 10;

    /**
     * Static and shared by every camera as the world up vector in resetZ and animate(Point3d), so
     * nothing may write into it.
     */
    private static final Vector3d zAxis = new Vector3d(0, 0, 1);

    private boolean orthogonalMode = false;
    private double orthoScale = 10000.0;

    /** Scratch objects for subclasses */
    protected final Vector3d tmpVector = new Vector3d();
    protected final Point3d tmpPoint = new Point3d();

    /**
     * Each camera owns one thread, started by the AnimationThread constructor as this field
     * initializes.
     */
    private final AnimationThread animationThread = new AnimationThread();

    public abstract void getPickDirection(Tuple3d pickDir, int x, int y);
    public abstract void getPosition(Tuple3d position);
    public abstract void getDirection(Tuple3d direction);
    public abstract void getUpVector(Tuple3d upVector);
    public abstract void getLeftVector(Tuple3d leftVector);
    /**
     * Single sink for every pose change in this class; it is called both from the caller's thread
     * and from the animation thread.
     */
    protected abstract void lookAt(Point3d eye, Point3d center, Vector3d upVector);
    public abstract void move(double dx, double dy, double dz, boolean minimumAltitude);
    public abstract void movePosition(Vector3d dir);
    public abstract void setFrontClipDistance(double frontClipDistance);
    public abstract void setBackClipDistance(double backClipDistance);
    public abstract void setFieldOfView(double fov);

    public abstract Point convertScreenCoordinates(Tuple3d position);
    public abstract void convertScreenCoordinates(int x, int y, Point3d position);

    public boolean isOrthogonalMode()
    {
        return orthogonalMode;
    }

    public double getOrthoScale()
    {
        return orthoScale;
    }

    /**
     * The change test compares the raw request, while the stored value is clamped. This method
     * does not call cameraChanged.
     */
    public void setOrthoScale(double orthoScale)
    {
        if (this.orthoScale != orthoScale)
        {
            this.orthoScale = Math.max(MINIMUM_ORTHOSCALE, orthoScale);
        }
    }

    /**
     * Only a real change has effects: orthographic mode forces directional light, otherwise the
     * plugin's configured light mode is used. The animation thread calls this on every tick, so
     * the early exit keeps those ticks cheap.
     */
    public void setOrthogonalMode(boolean orthogonalMode)
    {
        if (orthogonalMode != this.orthogonalMode)
        {
            this.orthogonalMode = orthogonalMode;
            Java3dPlugin jplugin = Java3dPlugin.getInstance();
            Java3dPlugin.LightMode mode = (Java3dPlugin.LightMode) jplugin.lightMode.getValue();
            if (orthogonalMode)
                mode = Java3dPlugin.LightMode.DirectionalLight;
            jplugin.getSceneModel().setDirectionalLight(mode);

            jplugin.getThreeDView().getThreeDViewToolbar().orthogonalModeUpdated(this.orthogonalMode);
            cameraChanged();
        }
    }

    /**
     * A move from any other thread cancels the running animation frame, but calls made by the
     * animation thread itself (via setOrthogonalMode) leave it running.
     */
    public synchronized final void cameraChanged()
    {
        if (Thread.currentThread() != animationThread)
        {
            animationThread.interruptFrame();
        }

        SceneModel sceneModel = Java3dPlugin.getInstance().getSceneModel();
        sceneModel.cameraMoved(this);
        sceneModel.setModified();
    }

    /**
     * Queued frames are dropped, but a frame already playing runs to its end before the thread
     * sees the stop request and exits.
     */
    public void destroy()
    {
        try
        {
            animationThread.shutdown();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The speeds are passed in swapped order to match pivotAroundPoint's x/y parameters. With the
     * pivot only 0.01 above the camera, the camera turns almost in place.
     */
    public final void rotate(double speedX, double speedY, double speedZ)
    {
        // pivot point is the camera position raised slightly
        Point3d pivotPoint = new Point3d();
        getPosition(pivotPoint);
        pivotPoint.z += 0.01;
        pivotAroundPoint(speedY, speedX, pivotPoint);
    }

    /**
     * Boxes with a half-diagonal of 1 or less, or an infinite one, leave the camera untouched.
     */
    public final void lookAtBox(Point3d lowerCorner, Point3d upperCorner, Vector3d targetDir, Vector3d targetUp, boolean useAnimation)
    {
        double diff = lowerCorner.distance(upperCorner);

        double boxRadius = diff * 0.5;

        if (boxRadius > 1.0 && !Double.isInfinite(boxRadius))
        {
            Point3d center = new Point3d();
            center.interpolate(lowerCorner, upperCorner, 0.5);

            // Make camera go further away from the center point if the
            // visibility distance is large.
            double amount = Math.max(boxRadius, 1000.0);
            // Example: a diagonal of 400 gives a radius of 200, then max(200, 1000) = 1000, times
            // 2.5 = 2500. The result is capped by the distance from which lookFromDirection views
            // the whole scene, and the ortho scale becomes 1250.
            amount *= 2.5;

            // Example of the cap: a universe radius of 600 limits the distance to 1500, so the
            // 2500 from the example above becomes 1500.
            double distance = Math.min(amount, 2.5 * getUniverseRadius());
            Point3d finalCameraLoc = new Point3d();
            // Places the camera distance units behind the box center along targetDir, measured in
            // multiples of targetDir's length.
            finalCameraLoc.scaleAdd(-distance, targetDir, center);
            setOrthoScale(0.5 * distance);

            // Animated framing takes 500 ms and carries the new ortho scale in the key frame.
            if (useAnimation)
                animationThread.animateTo(finalCameraLoc, targetDir, targetUp, isOrthogonalMode(), 0.5 * distance, 500);
            else
                lookAt(finalCameraLoc, center, targetUp);
        }
    }

    /**
     * Frames the box without changing the current view direction or up vector.
     */
    public final void lookAtBox(Point3d lowerCorner, Point3d upperCorner, boolean useAnimation)
    {
        Vector3d targetDir = new Vector3d();
        Vector3d targetUp = new Vector3d();

        getDirection(targetDir);
        getUpVector(targetUp);

        lookAtBox(lowerCorner, upperCorner, targetDir, targetUp, useAnimation);
    }

    public final void lookAtComponents(Collection<? extends IComponent> components, boolean useAnimation)
    {
        Vector3d targetDir = new Vector3d();
        Vector3d targetUp = new Vector3d();

        getDirection(targetDir);
        getUpVector(targetUp);

        lookAtComponents(components, targetDir, targetUp, useAnimation);
    }

    /**
     * An empty collection, or bounds the scene model cannot compute, leaves the camera where it
     * is.
     */
    public final void lookAtComponents(Collection<? extends IComponent> components,
            Vector3d targetDir,
            Vector3d targetUp,
            boolean useAnimation)
    {
        if (!components.isEmpty())
        {
            // get enclosing box
            Point3d lowerCorner = new Point3d();
            Point3d upperCorner = new Point3d();

            if (Java3dPlugin.getInstance().getSceneModel().getBounds(components, lowerCorner, upperCorner))
            {
                lookAtBox(lowerCorner, upperCorner, targetDir, targetUp, useAnimation);
            }
        }
    }

    public final void lookAtComponent(IComponent component, boolean useAnimation)
    {
        Point3d lowerCorner = new Point3d();
        Point3d upperCorner = new Point3d();

        if (Java3dPlugin.getInstance().getSceneModel().getBounds(component, lowerCorner, upperCorner))
        {
            Vector3d targetDir = new Vector3d();
            Vector3d targetUp = new Vector3d();

            getDirection(targetDir);
            getUpVector(targetUp);

            lookAtBox(lowerCorner, upperCorner, targetDir, targetUp, useAnimation);
        }
    }

    /**
     * Point3d.interpolate(a, b, f) yields a + f·(b − a), so the camera moves toward location by
     * factor. For example, camera (0,0,100), location origin and factor 0.8 give (0,0,80); a
     * factor above 1 moves it away.
     */
    public final void zoomToPoint(Point3d location, double factor, boolean heightLocked)
    {
        Point3d targetLocation = new Point3d();
        Vector3d targetDir = new Vector3d();
        Vector3d targetUp = new Vector3d();

        getPosition(targetLocation);
        getDirection(targetDir);
        getUpVector(targetUp);

        double heightBefore = targetLocation.z;

        targetLocation.interpolate(location, targetLocation, factor);

        if (heightLocked)
        {
            // Keeps the altitude, so the zoom only slides the camera horizontally.
            targetLocation.z = heightBefore;
        }

        Point3d targetLookAt = new Point3d();
        // Looks far along the unchanged direction so the view direction is preserved.
        targetLookAt.scaleAdd(10000, targetDir, targetLocation);

        lookAt(targetLocation, targetLookAt, targetUp);

        // The ortho scale shrinks by the same factor, for example 10000 × 0.8 = 8000, with 10 as
        // the floor.
        setOrthoScale(factor * orthoScale);
    }

    /**
     * Zero deltas and non-finite pivot coordinates return with no move.
     */
    public final void pivotAroundPoint(double xDiffRad, double yDiffRad, Point3d pivotPoint)
    {
        if (xDiffRad == 0.0 && yDiffRad == 0.0)
            return;

        if (Double.isNaN(pivotPoint.x) || Double.isInfinite(pivotPoint.x) ||
            Double.isNaN(pivotPoint.y) || Double.isInfinite(pivotPoint.y) ||
            Double.isNaN(pivotPoint.z) || Double.isInfinite(pivotPoint.z))
            return;

        Vector3d pivotDir = new Vector3d();
        Point3d cameraLocation = new Point3d();
        Vector3d upVector = new Vector3d();
        Vector3d leftVector = new Vector3d();

        getPosition(cameraLocation);
        getDirection(pivotDir);
        getUpVector(upVector);

        // The up vector is read here as input and is then overwritten by computeFrame, which
        // refills the direction, left and up vectors.
        double H = OrbitMath.getHorizontalAngle(pivotDir, upVector);
        double V = OrbitMath.getVerticalAngle(pivotDir);

        Vector3d cameraPivotVector = new Vector3d();
        cameraPivotVector.sub(cameraLocation, pivotPoint);
        double radius = cameraPivotVector.length();

        // Calculate the local coordinate frame
        OrbitMath.computeFrame(H, V, pivotDir, leftVector, upVector);

        // Transform the cameraPivotVector to the current local frame
        double x = cameraPivotVector.dot(pivotDir);
        // These coordinates of the camera's offset from the pivot are reused in the rotated frame
        // below, so the offset turns with the frame.
        double y = cameraPivotVector.dot(upVector);
        double z = cameraPivotVector.dot(leftVector);

        // Add the deltas
        H += xDiffRad * 0.003;
        // Each unit of delta is 0.003 rad; a delta of 100 turns 0.3 rad.
        V += yDiffRad * 0.003;
        // Clamping the vertical angle stops the orbit from flipping over the pole. For example,
        // 1.5 + 0.3 = 1.8 is clamped to π/2 ≈ 1.5708.
        V = Math.min(Math.max(V, -Math.PI * 0.5), Math.PI * 0.5);

        // Calculate the new coordinate frame
        OrbitMath.computeFrame(H, V, pivotDir, leftVector, upVector);

        cameraLocation.set(pivotPoint);
        cameraLocation.scaleAdd(x, pivotDir, cameraLocation);
        cameraLocation.scaleAdd(y, upVector, cameraLocation);
        cameraLocation.scaleAdd(z, leftVector, cameraLocation);

        Point3d pivot = new Point3d();
        // The look-at target is placed at the old camera-to-pivot distance along the new
        // direction.
        pivot.scaleAdd(radius, pivotDir, cameraLocation);
        lookAt(cameraLocation, pivot, upVector);
    }

    /**
     * Keeps the current direction and up vector. Without animation it aims at a point 1000 units
     * ahead.
     */
    public final void moveToLocation(Vector3d location, boolean useAnimation)
    {
        Vector3d targetDir = new Vector3d();
        Vector3d targetUp = new Vector3d();
        Point3d targetLocation = new Point3d(location);

        getDirection(targetDir);
        getUpVector(targetUp);

        if (useAnimation)
        {
            animationThread.animateTo(targetLocation, targetDir, targetUp, isOrthogonalMode(), orthoScale, 500);
        }
        else
        {
            Point3d lookAt = new Point3d();
            lookAt.scaleAdd(1000, targetDir, targetLocation);
            lookAt(targetLocation, lookAt, targetUp);
        }
    }

    /**
     * Each non-finite component of the scene center is replaced by 0 on its own, so the other
     * components are kept.
     */
    private Point3d getSceneCenter()
    {
        SceneModel sceneModel = Java3dPlugin.getInstance().getSceneModel();

        BoundingSphere sceneBounds = sceneModel.getBounds();

        Point3d center = new Point3d();
        sceneBounds.getCenter(center);

        if (Double.isNaN(center.x) || Double.isInfinite(center.x))
            center.x = 0.0;
        if (Double.isNaN(center.y) || Double.isInfinite(center.y))
            center.y = 0.0;
        if (Double.isNaN(center.z) || Double.isInfinite(center.z))
            center.z = 0.0;

        return center;
    }

    /**
     * An unusable scene radius falls back to 100000.
     */
    protected double getUniverseRadius()
    {
        SceneModel sceneModel = Java3dPlugin.getInstance().getSceneModel();

        BoundingSphere sceneBounds = sceneModel.getBounds();
        double sceneRadius = sceneBounds.getRadius();

        if (Double.isNaN(sceneRadius) || Double.isInfinite(sceneRadius))
        {
            sceneRadius = 100000.0;
        }

        return sceneRadius;
    }

    /**
     * lookFromDir points from the scene center toward the camera. The animated path negates it to
     * get the viewing direction, while the immediate path looks straight at the center.
     */
    public final void lookFromDirection(Vector3d lookFromDir, long animationDuration)
    {
        Vector3d lookToDir = new Vector3d(lookFromDir);
        lookToDir.normalize();

        // compute new UP vector
        Vector3d upVector = new Vector3d(0, 0, 1);

        // When the view is nearly vertical, world Z would be almost parallel to it, so ±Y is used
        // as the up vector instead.
        if (lookToDir.z > 0.99)
            upVector.set(0, 1, 0);
        else if (lookToDir.z < -0.99)
            upVector.set(0, -1, 0);

        // find out new camera location
        Point3d finalCameraLocation = new Point3d();

        Point3d center = getSceneCenter();
        double rad = getUniverseRadius();

        // look at from a bit further away from the center than the diagonal
        double distance;
        // Example: a radius of 200 gives a distance of 500 and an ortho scale of 250. Radii of one
        // million or more are used as they are.
        if (rad < 1E06)
        {
            distance = rad * 2.5;
        }
        else
            distance = rad;

        finalCameraLocation.scaleAdd(distance, lookToDir, center);
        setOrthoScale(0.5*distance);

        // Any positive duration animates over that many milliseconds.
        if (animationDuration > 0)
        {
            lookToDir.negate();
            animationThread.animateTo(finalCameraLocation, lookToDir, upVector, isOrthogonalMode(), 0.5*distance, animationDuration);
        }
        else
        {
            lookAt(finalCameraLocation, center, upVector);
        }
    }

    public final void resetZ(boolean useAnimation)
    {
        Vector3d direction = new Vector3d();
        getDirection(direction);

        // Levels the view in place: the direction is flattened onto the horizontal plane, the
        // position is kept and Z becomes the up vector.
        if (Math.abs(direction.z) > 0.001) // Filter out small errors
        {
            // look horizontally somewhere from the current camera location
            direction.z = 0.0;
            if (!GeomUtils2D.isZero(direction))
            {
                direction.normalize();
            }
            else
            {
                // If camera is looking directly downwards set default look-at vector
                //  for worst case scenario.
                direction.set(1.0, 0.0, 0.0);
            }

            Point3d currentLocation = new Point3d();
            getPosition(currentLocation);

            if (useAnimation)
            {
                animationThread.animateTo(currentLocation, direction, zAxis, isOrthogonalMode(), orthoScale, 1000);
            }
            else
            {
                Point3d finalLookAt = new Point3d(currentLocation);
                finalLookAt.add(direction);
                lookAt(currentLocation, finalLookAt, zAxis);
            }
        }
    }

    /**
     * Returns the current camera location as an animation key frame with the supplied time and animation mode.
     */
    public final AnimationKeyFrame getAnimationKeyFrame(long millis, boolean linearAnimation)
    {
        Vector3d direction = new Vector3d();
        Vector3d upVector = new Vector3d();
        Vector3d targetLocation = new Vector3d();

        getDirection(direction);
        getUpVector(upVector);
        getPosition(targetLocation);

        // The snapshot takes the current orthoScale field and ortho mode.
        return new AnimationKeyFrame(targetLocation,
                                     direction,
                                     upVector,
                                     isOrthogonalMode(),
                                     orthoScale,
                                     millis,
                                     linearAnimation);
    }

    /**
     * Animates the camera to the target location, keeping the current direction. Time variable specifies the duration of the animation.
     */
    public final void animate(Point3d targetDown, long millis)
    {
        // Keeps the current direction, ortho mode and scale, with world Z as the up vector.
        Vector3d targetDir = new Vector3d();
        getDirection(targetDir);
        animationThread.animateTo(targetDown, targetDir, zAxis, isOrthogonalMode(), orthoScale, millis);
    }

    public final void animate(AnimationKeyFrame frame)
    {
        // The snapshot reuses the frame's time and linear flag, so those two fields match by
        // construction.
        AnimationKeyFrame currentFrame = getAnimationKeyFrame(frame.getTotalTime(), frame.isLinearAnimation());

        // Only set the keyframes if the frame is not equivalent to the current location.
        if (!currentFrame.equals(frame))
        {
            ArrayList<AnimationKeyFrame> keyFrames = new ArrayList<AnimationKeyFrame>(1);
            keyFrames.add(frame);
            animate(keyFrames);
        }
    }

    /**
     * Replaces whatever is queued and ends the frame that is playing.
     */
    public final void animate(Collection<AnimationKeyFrame> frames)
    {
        animationThread.setKeyFrames(frames);
    }

    /**
     * Only the frame playing now is ended, after its current tick; any frames still queued go on
     * playing.
     */
    public final void animationStop()
    {
        animationThread.interruptFrame();
    }

    private class AnimationThread extends Thread
    {
        /**
         * Holds the pending frames, and also serves as the lock and monitor for the wait and
         * notify between callers and run.
         */
        private final Vector<AnimationKeyFrame> keyFrames = new Vector<AnimationKeyFrame>();

        /**
         * Inverted meaning: while false, the current frame keeps ticking; setting it true ends
         * that frame after its current tick.
         */
        private boolean animating = false;

        private boolean stopRequested = false;

        private AnimationThread()
        {
            super("Camera Animation");
            start();
        }

        /**
         * Maps the linear fraction of elapsed time through the polynomial with these coefficients;
         * only non-linear frames use it.
         */
        private double easeTime(double time)
        {
            return OrbitMath.evaluatePolynomial(time, -2, 3, 0, 0);
        }

        /**
         * Starts the animation to a sequence of key frames.
         */
        public void setKeyFrames(Collection<AnimationKeyFrame> frames)
        {
            synchronized (keyFrames)
            {
                // Setting animating ends the frame that is playing, so the new queue starts at
                // once; notifyAll wakes run if it is waiting.
                keyFrames.clear();
                animating = true;
                keyFrames.addAll(frames);
                keyFrames.notifyAll();
            }
        }


        /**
         * Interrupts the current frame.
         */
        void interruptFrame()
        {
            // Sets the flag without taking the lock; run sees it at its next loop test.
            animating = true;
        }

        /**
         * Shuts down the animation thread.
         */
        void shutdown()
        {
            synchronized (keyFrames)
            {
                keyFrames.clear();
                stopRequested = true;
                keyFrames.notifyAll();
            }
        }


        /**
         * Starts the animation to the specified location, direction and up vector,
         */
        public void animateTo(Tuple3d targetLocation, Tuple3d targetDirection, Tuple3d targetUpDirection, boolean orthogonalMode, double targetOrthoScale, long totalTime)
        {
            // Queues one eased (non-linear) frame in place of anything pending.
            synchronized (keyFrames)
            {
                keyFrames.clear();
                animating = true;
                keyFrames.add(new AnimationKeyFrame(targetLocation, targetDirection, targetUpDirection, orthogonalMode, targetOrthoScale, totalTime, false));
                keyFrames.notifyAll();
            }
        }

        @Override
        public void run()
        {
            // Time advances by a fixed 20 ms per tick, whatever time has really passed.
            final int PERIOD = 20;

            Vector3d fromLocation = new Vector3d();
            Point3d outLocation = new Point3d();
            Vector3d fromDirection = new Vector3d();
            Vector3d fromUpDirection = new Vector3d();
            Vector3d targetDirection = new Vector3d();
            Vector3d targetUpDirection = new Vector3d();
            Point3d tempLookAt = new Point3d();

            for (;;)
            {
                // The stop request is only checked here, between batches of frames.
                if (stopRequested)
                    break;

                try
                {
                    while (!keyFrames.isEmpty())
                    {
                        AnimationKeyFrame frame = keyFrames.get(0);
                        keyFrames.remove(0);
                        // The start pose is read fresh for each frame, so chained frames continue
                        // from wherever the last one ended or was cut off.
                        getPosition(fromLocation);
                        getDirection(fromDirection);
                        getUpVector(fromUpDirection);

                        final double fromOrthoScale = orthoScale;
                        long time = 0;
                        animating = false;
                        double steppedTimePercentage = 0;
                        while (!animating)
                        {
                            double timePercentage;

                            time += PERIOD;

                            // Example: for a total of 500 ms, ticks at 20 to 480 ms give fractions
                            // 0.04 to 0.96, and the 25th tick snaps to exactly 1.0. A total of 0
                            // or less finishes on the first tick.
                            if (time >= frame.getTotalTime())
                            {
                                // the exact end point, to avoid
                                // roundoff errors
                                timePercentage = 1.0;
                                animating = true;
                            }
                            else
                            {
                                timePercentage = ((double) time) / frame.getTotalTime();
                                if (!frame.isLinearAnimation())
                                {
                                    timePercentage = easeTime(timePercentage);
                                }
                            }

                            OrbitMath.interpolateCamera(fromLocation,
                                                fromDirection,
                                                fromUpDirection,
                                                frame.getTargetLocation(),
                                                frame.getTargetDirection(),
                                                frame.getTargetUpDirection(),
                                                outLocation,
                                                targetDirection,
                                                targetUpDirection,
                                                timePercentage);

                            // The ortho scale is only interpolated for orthographic frames;
                            // otherwise it stays as it is.
                            if (frame.isOrthogonalMode())
                            {
                                setOrthoScale(fromOrthoScale + (frame.getOrthoScale() - fromOrthoScale) * timePercentage);
                            }
                            setOrthogonalMode(frame.isOrthogonalMode());

                            // look at a point ahead of the new location
                            tempLookAt.add(outLocation, targetDirection);
                            lookAt(outLocation, tempLookAt, targetUpDirection);

                            try
                            {
                                Thread.sleep(PERIOD);
                            }
                            catch (InterruptedException e)
                            {
                                // jump to the end of the frame
                                e.printStackTrace();
                                // Forces the next tick past the end, so it lands on the exact
                                // final pose.
                                time = frame.getTotalTime();
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // An exception abandons the current frame. Any frames still queued keep the
                    // wait below from blocking, so the next pass resumes them.
                    e.printStackTrace();
                }

                try
                {
                    synchronized (keyFrames)
                    {
                        // Sleeps until frames arrive or shutdown is requested.
                        while (keyFrames.isEmpty() && !stopRequested)
                            keyFrames.wait();
                    }
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
