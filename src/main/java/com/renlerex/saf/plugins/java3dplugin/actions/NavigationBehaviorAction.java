/*
 * Turns the mouse, wheel, touch and key input of the 3D view into camera moves for the navigation
 * toggle actions. Mouse-drag, wheel and touch handlers move the camera at once. Key handlers only
 * record which keys are held, and processElapsedTime reads those flags on each tick to pan, zoom
 * or rotate by amounts scaled with the elapsed time. collisionCheck, which subclasses call, keeps
 * the camera at eye height above the picked floor and pushes it away from nearby walls. It also
 * shows the current space in the status bar and makes the door ahead transparent. The pivot point,
 * eye height and highlighted door are static, so all navigation actions share them.
 */
package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SObject;
import com.renlerex.sae.renlerex.construction.SRailing;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.multitouch.TouchGesture;
import com.renlerex.saf.core.util.filters.ClassesFilter;
import com.renlerex.saf.plugins.java3dplugin.Camera;
import com.renlerex.saf.plugins.java3dplugin.J3DUtils;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.ModelLocation;
import com.renlerex.saf.plugins.java3dplugin.SceneModel;
import com.renlerex.saf.plugins.java3dplugin.ui.CanvasPanel;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;

import javax.swing.SwingUtilities;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Base class for the navigation mode toggle actions.
 * Handles the key, mouse, wheel and touch events shared by them.
 */
@ExtensionInterface
public class NavigationBehaviorAction
        extends BehaviorToggleAction
{

    /**
     * The version of the persistent file format.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Status-bar texts shown when the C key toggles collision mode; the constructor loads them
     * once from the plugin resources.
     */
    protected final String collisionOn;
    protected final String collisionOff;

    /**
     * Held-key flags: processKeyEvent sets a flag true on KEY_PRESSED and false on any other event
     * id for that key, and processElapsedTime reads them on every tick, so movement continues for
     * as long as a key is held.
     */
    private boolean isUpKeyDown = false;
    private boolean isDownKeyDown = false;
    private boolean isLeftKeyDown = false;
    private boolean isRightKeyDown = false;
    private boolean isPageUpDown = false;
    private boolean isPageDownDown = false;
    /**
     * isCtrlDown only gates Ctrl+R, while isShiftOrCtrlDown switches the arrow keys from panning
     * to rotating; both Shift and Ctrl write that one flag, so whichever of the two keys changed
     * last decides its value.
     */
    private boolean isCtrlDown = false;
    private boolean isShiftOrCtrlDown = false;
    private boolean isAddDown = false;
    private boolean isSubtractDown = false;
    /**
     * Adds a constant rotation on every tick; Escape and performAction clear it, and Ctrl+R can
     * set it only in a RotateAction.
     */
    private boolean isAutoRotate = false;

    /**
     * Static, so every navigation action shares one remembered pivot; getBestPivotPoint reuses it
     * while it lies inside the location closest to the camera.
     */
    protected static final Point3d pivotPoint = new Point3d();

    //touch
    private final Point3d pivotTouchPoint = new Point3d();
    /**
     * A pinch picks its pivot once, at its first accepted zoom step, and its following steps reuse
     * it; this flag records whether that pick hit anything.
     */
    private boolean useTouchPivot = false;
    /**
     * Time of the last accepted small zoom step; a gap of more than 300 ms counts as a new pinch,
     * which re-picks the pivot.
     */
    private
    long lastZoomGestureTime = System.currentTimeMillis();

    /**
     * Toggled by the C key; when false, collisionCheck still updates the status bar and the door
     * highlight but skips floor following and wall push-back.
     */
    protected boolean isCollisionMode = true;

    /**
     * Reusable buffers for collisionCheck, which runs on every tick; lastCameraPosition holds the
     * camera position at the last full check.
     */
    private final Point3d cameraPosition = new Point3d();
    private final Point3d lastCameraPosition = new Point3d();
    private final Point3d pickSegmentStart = new Point3d();
    private final Point3d pickSegmentEnd = new Point3d();

    /**
     * Camera height above the floor picked below it, in scene units; static, so setEyeHeight
     * changes it for every action.
     */
    private static double eyeHeight = 1500;
    /**
     * Height corrections whose size is at most MIN_WALK_DROP or at least MAX_WALK_DROP are
     * ignored, so a 2-unit bump or a 1500-unit drop leaves the camera height unchanged.
     */
    private final double MIN_WALK_DROP = 3.0;
    private final double MAX_WALK_DROP = 1200.0;

    /**
     * Component classes that the wall-collision cylinder pick treats as obstacles.
     */
    private final ClassesFilter wallFilter =
            new ClassesFilter(SObject.class, SRailing.class, SWall.class, SColumn.class,
                    SWindow.class);

    // Keeps track of the last door whose color was set to transparent while walking
    // for later reset.
    private static SDoor highlightedDoor = null;

    protected NavigationBehaviorAction(ThreeDView in3dView, String actionName, int modules,
            ToggleActionGroup aGroup)
    {
        super(in3dView, actionName, Java3dPlugin.getInstance().getResources(), modules, aGroup);
        collisionOn = Java3dPlugin.getInstance().getResources().getString("WalkAction.collisionOn" +
                ".INFO");
        collisionOff = Java3dPlugin.getInstance().getResources().getString(
                "WalkAction.collisionOff" +
                ".INFO");
    }

    @Override
    public void performAction(ActionEvent actionevent)
    {
        super.performAction(actionevent);
        // Running the action also stops any auto-rotation left over from an earlier Ctrl+R.
        isAutoRotate = false;
    }

    protected static void setPivotPoint(Point3d point)
    {
        // Copies the coordinates into the shared static point, so later changes to the argument do
        // not move the pivot.
        pivotPoint.set(point);
    }

    /**
     * Returns the scene point under the cursor; when nothing is hit, it falls back to the previous
     * pivot if that lies inside the location closest to the camera, or else to that location's
     * center. A new Point3d is returned each time.
     */
    protected Point3d getBestPivotPoint(MouseEvent event)
    {
        Point3d point = new Point3d();

        if (!J3DUtils.getPickedPoint(view, event, point, null)) {
            // If no element is in view set the pivot point to the center of the most appropriate
            // storey.
            Point3d camPosition = new Point3d();
            view.getCanvasPanel().getCamera().getPosition(camPosition);

            // The scene model must return a location here, since the result is used directly.
            ModelLocation closestLocation =
                    Java3dPlugin.getInstance().getSceneModel().getClosestLocation(camPosition);

            //	If the previous pivot point is inside the best location then use it.
            if (closestLocation.isInside(pivotPoint)) {
                point.set(pivotPoint);
            } else {
                closestLocation.getCenter(point);
            }
        }
        return point;
    }

    @Override
    public void processMouseEvent(MouseEvent current, MouseEvent last)
    {
        // Movement needs two consecutive middle-button drag events, because the offset is measured
        // between the previous event and the current one.
        if (current.getID() == MouseEvent.MOUSE_DRAGGED && last != null &&
                last.getID() == MouseEvent.MOUSE_DRAGGED &&
                SwingUtilities.isMiddleMouseButton(current) &&
                SwingUtilities.isMiddleMouseButton(last)) {
            // Panning or rotation by dragging with the middle mouse button.
            int tempMouseEventX = last.getX() - current.getX();
            // Offsets are the previous position minus the current one, so dragging 5 pixels right
            // gives -5; pan gets the y value negated.
            int tempMouseEventY = last.getY() - current.getY();
            // Ctrl (multi-select) or Shift turns a drag into a rotation; the same test on the
            // press below decides which pivot gets set.
            if (Utils.isMultiSelectEvent(current) || current.isShiftDown()) {
                //rotation
                setCursor(RotateAction.rotateCursor);
                RotateAction.rotateAroundPivot(view, tempMouseEventX, tempMouseEventY);
            } else {
                setCursor(PanAction.panCursor);
                PanAction.pan(view, tempMouseEventX, -tempMouseEventY, true);
            }
        } else if (current.getID() == MouseEvent.MOUSE_PRESSED && SwingUtilities
                .isMiddleMouseButton(
                current)) {
            // Get the coordinates of a clicked point.
            Point3d point = getBestPivotPoint(current);

            // The pivot is set when the button is pressed, so the drags that follow rotate or pan
            // about the point under the cursor.
            if (Utils.isMultiSelectEvent(current) || current.isShiftDown()) {
                //rotation
                RotateAction.updatePivot(view, point);
                RotateAction.setPivotVisible(true);
            } else {
                //pan
                PanAction.setPivotPoint(point);
            }
        } else if (current.getID() == MouseEvent.MOUSE_RELEASED) {
            // A left-button release also resets the cursor and hides the rotation pivot.
            if (SwingUtilities.isMiddleMouseButton(current) || SwingUtilities.isLeftMouseButton(current)) {
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                RotateAction.setPivotVisible(false);
            }
        } else if (current.getID() == MouseEvent.MOUSE_CLICKED && SwingUtilities.isMiddleMouseButton(
                current) &&
                current.getClickCount() == 2) {
            // Zoom to the clicked component
            ZoomToComponentAction.zoomToClickedComponent(view, current);
        }
    }

    @Override
    public void processMouseWheelEvent(MouseWheelEvent event)
    {
        // A zero wheel rotation does nothing.
        if (event.getWheelRotation() != 0) {
            if (Utils.isMultiSelectEvent(event)) {
                //Scrolling up and down with the mouse wheel while the Ctrl key is down
                // moves the viewpoint vertically.
                double zMove = -50.0 * event.getWheelRotation();
                // Each notch moves the view vertically by 50 units; a rotation of -1 gives +50.
                PanAction.pan(view, 0, zMove, true);
            } else {
                //Change the zoom factor of the camera.
                if (!event.isShiftDown()) {
                    // Shift plus the wheel does nothing here, because this block runs only when
                    // Shift is up.
                    Point3d pickedPoint = new Point3d();

                    if (J3DUtils.getPickedPoint(view, event, pickedPoint, null)) {
                        // The factor is 0.92 raised to the negated rotation, so a rotation of 1
                        // gives about 1.087 and a rotation of -1 gives 0.92; the last argument
                        // tells the camera whether this is a walk action.
                        double factor = Math.pow(0.92, -event.getWheelRotation());
                        view.getCanvasPanel().getCamera().zoomToPoint(pickedPoint, factor,
                                this instanceof WalkAction);
                    } else {
                        // With nothing under the cursor, the camera moves 100 units per notch
                        // along the view direction instead; preparePan runs first.
                        PanAction.preparePan(view, false);
                        double zoomDistance = 100 * event.getWheelRotation();
                        PanAction.moveAlongViewDirection(view, zoomDistance, true);
                    }
                }
            }
        }
    }

    @Override
    public void processTouchGesture(TouchGesture gesture)
    {
        // The location is in screen coordinates and is converted in place before the bounds test.
        Point l = gesture.getLocation();
        CanvasPanel canvasPanel = view.getCanvasPanel();

        if (l != null) {
            // Convert screen coordinates to CanvasPanel coordinates.
            SwingUtilities.convertPointFromScreen(l, canvasPanel);

            // Check that the gesture happened on top of the CanvasPanel.
            if (canvasPanel.contains(l)) {
                switch (gesture.getGestureType()) {
                    case Pan: {
                        // The x offset is negated when passed to pan.
                        Point el = gesture.getDelta();

                        // Skip calling pan when no translation exists.
                        if (el.x != 0 || el.y != 0) {
                            //pan
                            PanAction.pan(view, -el.getX(), el.getY(), true);
                        }
                        break;
                    }
                    case Zoom: {
                        double f = gesture.getZoomFactor();

                        // A factor of 1 means no change and 0 is rejected; only factors within 0.1
                        // of 1 are used, so a jump such as 1.3 is dropped.
                        if (f != 0 && f != 1) {
                            if (Math.abs(f - 1) < 0.1) {
                                Point3d p = new Point3d();
                                long currentTime = System.currentTimeMillis();
                                System.out.println(currentTime - lastZoomGestureTime);
                                // More than 300 ms since the last accepted step starts a new
                                // pinch, which re-picks the pivot at the gesture location;
                                // otherwise the earlier pivot choice stays.
                                if (currentTime - lastZoomGestureTime > 300) {
                                    if (J3DUtils.getPickedPoint(view, l.x, l.y, p, null)) {
                                        pivotTouchPoint.set(p);
                                        useTouchPivot = true;
                                    } else {
                                        useTouchPivot = false;
                                    }
                                }
                                if (useTouchPivot) {
                                    // Compute the zoom factor from the gesture factor.
                                    double gestureFactorToZoomFactor = 2 - f;

                                    // The camera factor is 2 - f, so f = 1.05 gives 0.95 and f =
                                    // 0.95 gives 1.05.
                                    view.getCanvasPanel().getCamera().zoomToPoint(
                                            pivotTouchPoint,
                                            gestureFactorToZoomFactor,
                                            this instanceof WalkAction);
                                } else {
                                    // Without a pivot, the camera moves -1000 * (f - 1) along the
                                    // view direction; f = 1.05 moves it by -50.
                                    PanAction.moveAlongViewDirection(view, -1000 * (f - 1), true);
                                }
                                // Only accepted steps update the time, so dropped factors do not
                                // delay the start of a new pinch.
                                lastZoomGestureTime = currentTime;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void processKeyEvent(KeyEvent event, KeyEvent lastEvent)
    {
        // Every event that is not KEY_PRESSED, including KEY_RELEASED, marks the key as not held.
        final boolean pressed = event.getID() == KeyEvent.KEY_PRESSED;
        switch (event.getKeyCode()) {
            case KeyEvent.VK_UP:
                isUpKeyDown = pressed;
                break;
            case KeyEvent.VK_DOWN:
                isDownKeyDown = pressed;
                break;
            case KeyEvent.VK_LEFT:
                isLeftKeyDown = pressed;
                break;
            case KeyEvent.VK_RIGHT:
                isRightKeyDown = pressed;
                break;
            case KeyEvent.VK_PAGE_UP:
                isPageUpDown = pressed;
                break;
            case KeyEvent.VK_PAGE_DOWN:
                isPageDownDown = pressed;
                break;
            case KeyEvent.VK_CONTROL:
                isShiftOrCtrlDown = pressed;
                isCtrlDown = pressed;
                break;
            case KeyEvent.VK_ESCAPE:
                isAutoRotate = false;
                break;
            case KeyEvent.VK_R:
                if (isCtrlDown && pressed) {
                    // Ctrl+R toggles auto-rotation only in a RotateAction; in other actions it
                    // always leaves it off.
                    isAutoRotate = !isAutoRotate && this instanceof RotateAction;
                }
                break;
            case KeyEvent.VK_SHIFT:
                isShiftOrCtrlDown = pressed;
                break;
            case KeyEvent.VK_ADD:
                isAddDown = pressed;
                break;
            case KeyEvent.VK_SUBTRACT:
                isSubtractDown = pressed;
                break;
            case KeyEvent.VK_C:
                // The C key toggles only on press, so its release does not switch collision mode
                // back.
                if (event.getID() == KeyEvent.KEY_PRESSED) {
                    isCollisionMode = !isCollisionMode;
                    if (isCollisionMode) {
                        Application.getApplication().getStatus().setInfoText(collisionOn);
                    } else {
                        Application.getApplication().getStatus().setInfoText(collisionOff);
                    }
                }
                break;
        }

        // Set the mouse cursor to indicate that camera is moving using keypan.
        boolean isKeyPanActive =
                (isUpKeyDown || isDownKeyDown || isLeftKeyDown || isRightKeyDown ||
                        isPageUpDown ||
                        isPageDownDown);

        // While a movement key is held, the cursor shows rotate or pan depending on the modifier;
        // otherwise it goes back to default only when no modifier is down.
        if (isKeyPanActive) {
            setCursor(isShiftOrCtrlDown ? RotateAction.rotateCursor : PanAction.panCursor);
        } else {
            if (!isShiftOrCtrlDown) {
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }
    }

    @Override
    public void processElapsedTime(long elapsedTime, MouseEvent arg)
    {
        // Steps grow with the elapsed time, so speed does not depend on the tick rate; 20 ms gives
        // a 100-unit move and a 10-unit rotation.
        double moveStep = 5.0 * elapsedTime;
        double rotationStep = 0.5 * elapsedTime;

        double autoRotate = 0;
        double composedRotationX = 0;
        double composedRotationY = 0;
        double zMove = 0;
        double yMove = 0;
        double xMove = 0;

        if (isAutoRotate) {
            // Auto-rotation turns at half the keyboard rotation speed.
            autoRotate += rotationStep * 0.50;
        }

        if (isUpKeyDown) {
            if (isShiftOrCtrlDown) {
                composedRotationY -= rotationStep;
            } else {
                // Up and Page Down both subtract from zMove, while Down and Page Up add, so
                // holding Up together with Page Up cancels out.
                zMove -= moveStep;
            }
        }
        if (isDownKeyDown) {
            if (isShiftOrCtrlDown) {
                composedRotationY += rotationStep;
            } else {
                zMove += moveStep;
            }
        }
        if (isLeftKeyDown) {
            if (isShiftOrCtrlDown) {
                composedRotationX -= rotationStep;
            } else {
                xMove += moveStep;
            }
        }
        if (isRightKeyDown) {
            if (isShiftOrCtrlDown) {
                composedRotationX += rotationStep;
            } else {
                xMove -= moveStep;
            }
        }
        if (isPageUpDown) {
            zMove += moveStep;
        }
        if (isPageDownDown) {
            zMove -= moveStep;
        }

        // Plus and minus only set the sign of yMove; each tick zooms by a fixed 0.2, whatever the
        // elapsed time.
        if (isAddDown) {
            yMove -= moveStep;
        }
        if (isSubtractDown) {
            yMove += moveStep;
        }

        if (xMove != 0 || zMove != 0) {
            // preparePan runs before each key-driven pan on every tick.
            PanAction.preparePan(view, true);
            PanAction.pan(view, xMove, zMove, false);
        }
        if (yMove < 0) {
            ZoomPlusAction.zoomIn(view, 0.2);
        }
        if (yMove > 0) {
            ZoomMinusAction.zoomOut(view, 0.2);
        }
        if (composedRotationX != 0 || composedRotationY != 0 || autoRotate != 0) {
            // Auto-rotation is added to the horizontal rotation component.
            RotateAction.rotateAroundPivot(view, composedRotationX + autoRotate,
                    composedRotationY);
        }
    }

    /**
     * Calls camera.resetZ only when the view direction's z component exceeds 0.001 in size, so a
     * level view is left alone; goThroughBoth is passed on unchanged.
     */
    protected void resetHorison(boolean goThroughBoth)
    {
        Camera camera = view.getCanvasPanel().getCamera();
        Vector3d viewVec = new Vector3d();
        camera.getDirection(viewVec);

        double zFraction = viewVec.z;

        //Check if the viewing direction has tilting.
        if (Math.abs(zFraction) > 0.001) {
            camera.resetZ(goThroughBoth);
        }
    }

    protected void showSpaces(boolean isShow)
    {
        // Shows or hides every SSpace of the current model; nothing happens when there is no
        // model, no space or no scene model.
        SModel spacesModel = ProductModelHandlingPlugin.getInstance().getCurrentModel();

        if (spacesModel != null) {
            ArrayList spaces = new ArrayList<>(512);
            spacesModel.findAll(SSpace.class, spaces);
            if (!spaces.isEmpty()) {
                SceneModel sceneModel = Java3dPlugin.getInstance().getSceneModel();
                if (sceneModel != null) {
                    sceneModel.setVisible(spaces, isShow);
                }
            }
        }
    }

    // Shows the name of the smallest space in front of the camera in the status bar.
    protected void setLocationToStatus()
    {
        Camera camera = view.getCanvasPanel().getCamera();
        Point3d cameraPos = new Point3d();
        Vector3d viewVec = new Vector3d();
        camera.getPosition(cameraPos);
        camera.getDirection(viewVec);

        // The probe point is the camera position plus 1000 times the view direction.
        cameraPos.scaleAdd(1000.0, viewVec, cameraPos);

        IComponent[] positions =
                ModelSearchTreePlugin.getInstance().search(cameraPos, cameraPos, SSpace.class,
                        10.0);

        SSpace minArea = null;

        ArrayList<SSpace> posList = new ArrayList<>();
        for (int i = 0; i < positions.length; i++) {

            // The results are cast to SSpace, and space groups are skipped so that only single
            // spaces compete.
            if (!((SSpace) positions[i]).isSpaceGroup()) {
                posList.add((SSpace) positions[i]);
            }
        }
        String locationText = "";
        if (posList.size() > 0) {
            for (SSpace space : posList) {
                // The search result is filtered by a 2D point-in-polygon test on each footprint,
                // and the smallest area wins: a 12-unit room inside a 200-unit zone, both holding
                // the point, gives the room. On equal areas the first space found stays.
                if (GeomUtils2D.pointInPolygon(cameraPos, LayoutPlugin.getFootprint(space))) {
                    if (minArea == null) {
                        minArea = space;
                    } else {
                        // Compare the areas, find the minimum

                        if (minArea.area.getDoubleValue() > space.area
                                .getDoubleValue()) {

                            minArea = space;
                        }
                    }
                }
            }
            if (minArea != null) {
                locationText = minArea.getDisplayName();
            }
        }

        // An empty text clears the indicator when no space holds the probe point.
        Application.getApplication().getStatus().updateIndicator("Location", locationText);
    }

    public static void setEyeHeight(double height)
    {
        eyeHeight = height;
    }

    public static double getEyeHeight()
    {
        return eyeHeight;
    }

    /**
     * Runs the walk checks in order: status location, door highlight, then, in collision mode,
     * floor following followed by wall push-back.
     */
    protected void collisionCheck()
    {
        Camera camera = view.getCanvasPanel().getCamera();
        camera.getPosition(cameraPosition);

        // Skip the check when the camera has barely moved.
        if (cameraPosition.distanceSquared(lastCameraPosition) < 100.0) {
            // No collision check is needed.
            return;
        }
        // Moves within 10 units (distance squared below 100) skip the check, and the reference
        // position is updated only when a check runs.
        lastCameraPosition.set(cameraPosition);

        // Segment from the camera along the view direction.
        camera.getDirection(pickSegmentEnd);
        // The door pick uses a segment 2000 times the view direction long; pickSegmentEnd is then
        // reused for the floor pick.
        pickSegmentEnd.scale(2000.0);
        pickSegmentEnd.add(cameraPosition);

        setLocationToStatus();

        // Check if we need to highlight a door
        highlightPickedDoor(cameraPosition, pickSegmentEnd);

        if (isCollisionMode) {
            pickSegmentStart.set(cameraPosition);
            // The floor segment runs from half an eye height to 1.5 eye heights below the camera;
            // with the default 1500 that is z-750 down to z-2250.
            pickSegmentStart.z -= eyeHeight / 2;

            pickSegmentEnd.set(cameraPosition);
            pickSegmentEnd.z -= 1.5 * eyeHeight;

            Point3d closestPt =
                    Java3dPlugin.getInstance().getSceneModel().getPickedPoint(pickSegmentStart,
                            pickSegmentEnd);

            if (closestPt != null) {
                // A positive value raises the camera; a floor at 0 with the camera at 1400 gives
                // 100, which is applied because it lies between 3 and 1200.
                double cameraUpMove = closestPt.z + eyeHeight - cameraPosition.z;

                // Ignore very small and very large height changes.
                if (Math.abs(cameraUpMove) > MIN_WALK_DROP &&
                        Math.abs(cameraUpMove) < MAX_WALK_DROP) {
                    // The local copy is raised too, so the wall check below uses the corrected
                    // height.
                    cameraPosition.z += cameraUpMove;
                    Vector3d move = new Vector3d(0, 0, cameraUpMove);
                    camera.movePosition(move);
                }
            }

            pickSegmentStart.set(cameraPosition);
            // The wall pick is a cylinder of radius 250 from 200 to 700 units below the camera.
            pickSegmentStart.z -= 200.0;

            pickSegmentEnd.set(cameraPosition);
            pickSegmentEnd.z -= 700.0;

            Point3d wallCollisionPt =
                    Java3dPlugin.getInstance().getSceneModel().pickCylinder(pickSegmentStart,
                            pickSegmentEnd, 250,
                            wallFilter);

            if (wallCollisionPt != null) {
                Vector3d dirToCamera = new Vector3d();
                dirToCamera.sub(cameraPosition, wallCollisionPt);
                // The push-back is horizontal only, so the floor correction above is not undone.
                dirToCamera.z = 0;
                double dist = dirToCamera.length();
                // Offsets of 10 units or less are skipped, so a near-zero vector is never
                // normalized; otherwise the camera moves by 500 - dist, so a hit 300 away moves it
                // 200 further off.
                if (dist > 10) {
                    // Move the camera away from the wall
                    dirToCamera.normalize();
                    dirToCamera.scale(500.0 - dist);
                    camera.movePosition(dirToCamera);
                }
            }
        }
    }

    /**
     * A picked door is given its current color with the default transparency, and a different door
     * highlighted earlier is reset through the visualizer; when no door is picked, the previous
     * one is reset and forgotten.
     */
    private static void highlightPickedDoor(Point3d pickSegmentStart, Point3d pickSegmentEnd)
    {

        SDoor pickedDoor = null;

        IComponent pickedComponent =
                Java3dPlugin.getInstance().getSceneModel().getPickedComponent(pickSegmentStart,
                        pickSegmentEnd);

        // A hit on any component that is not a door counts as no door, so the earlier highlight is
        // removed below.
        if (pickedComponent instanceof SDoor) {
            pickedDoor = (SDoor) pickedComponent;

            SceneModel sceneModel = Java3dPlugin.getInstance().getSceneModel();
            MaterialInfo currentMaterialInfo = sceneModel.getMaterialInfo(pickedDoor);
            Color3f color = new Color3f();
            currentMaterialInfo.getColor(color);

            // The transparency is applied again on every call while the same door stays picked.
            sceneModel.setMaterialInfo(pickedDoor, new MaterialInfo(color,
                    MaterialInfo.DEFAULT_TRANSPARENCY));

            if (highlightedDoor != null && highlightedDoor != pickedDoor) {
                VisualizationPlugin.getInstance().getVisualizer().visualize(
                        new ResetColorTask(highlightedDoor));
            }
            highlightedDoor = pickedDoor;
        }

        // Remove highlight from the previous door
        if (pickedDoor == null && highlightedDoor != null) {
            ResetColorTask task = new ResetColorTask(highlightedDoor);
            VisualizationPlugin.getInstance().getVisualizer().visualize(task);
            highlightedDoor = null;
        }
    }

    /**
     * Wraps a component so that its color reset runs as a task through the visualizer.
     */
    private static class ResetColorTask
            extends VisualizationTask
    {
        private final IComponent component;

        private ResetColorTask(IComponent aComponent)
        {
            component = aComponent;
        }

        @Override
        public void visualize(VisualizationInterface visualization)
        {
            visualization.resetColor(component);
        }
    }
}
