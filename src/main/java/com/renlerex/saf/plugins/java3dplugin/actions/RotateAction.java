/*
 * Turns left-button drags in the 3D view into camera rotation around a pivot point, and shows that
 * pivot as a three-circle marker while dragging. A left press picks a pivot through
 * getBestPivotPoint and passes it to updatePivot, which stores it and rebuilds the marker entity
 * only when the pivot or the camera distance has changed enough. The first drag after the press
 * shows the marker, each drag pair rotates the camera through rotateAroundPivot, and release hides
 * the marker. The pivot point, its distance and the marker entity are static, so every instance
 * shares them.
 */
package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.icons.Icons;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.entities.LineArrayEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.VisualizationEntity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

/**
 * Rotate action is used with the left mouse button to rotate the view orientation in the 3D scene.
 */
@ExtensionInterface
final class RotateAction extends NavigationBehaviorAction
{
    private static final long serialVersionUID = 1L;
    private final String info = Java3dPlugin.getInstance().getResources().getString("RotateAction.INFO");
    /**
     * Camera-to-pivot distance recorded at the last marker rebuild; updatePivot compares each new
     * distance against it to decide whether the marker's radius must be recomputed.
     */
    private static double pivotDistance = 1000;
    /**
     * Marker entity built for the current pivot; stays null until the first updatePivot call,
     * which always builds one when it is null.
     */
    private static VisualizationEntity pivotEntity = null;
    static final Cursor rotateCursor;
    /**
     * Set by a left press and cleared on the first left drag after it, so the marker is shown once
     * per press-and-drag sequence and a plain click never shows it.
     */
    private boolean visualizePivot = false;
    private final static Color3f pivotColor;
    
    static 
    {
        ImageIcon cursorIcon = Icons.getIcon("/icons/3d/spin_cursor_32x32.png");
        // The hotspot (16, 16) is the pixel of the cursor image that tracks the mouse position.
        rotateCursor = Toolkit.getDefaultToolkit().createCustomCursor(cursorIcon.getImage(),
            new Point( 16,  16), "rotateCursor"); //$NON-NLS-1$
        pivotColor = new Color3f(1.0f, 0.0f, 1.0f);
    }

    /**
     * Create new rotate action with a given {@link ThreeDView} attachment
     *
     * @param view ThreeDView the action attached to, not null
     * @param actionGroup ActionGroup to which this action is assigned, not null
     */
    RotateAction(ThreeDView view, ToggleActionGroup actionGroup)
    {
        super(view, "RotateAction", 0, actionGroup); //$NON-NLS-1$
        // Accelerator is the 2 key with no modifiers, fired on key release because the last
        // argument is true.
        putValue(  javax.swing.Action.ACCELERATOR_KEY,
          KeyStroke.getKeyStroke(KeyEvent.VK_2, 0, true));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void performAction(ActionEvent actionEvent)
    {
        super.performAction(actionEvent);
        Application.getApplication().getStatus().setInfoText(info);
        // Blanks the Location indicator in the status bar while rotating is active.
        Application.getApplication().getStatus().updateIndicator("Location", ""); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void processMouseEvent(MouseEvent firstMouseEvent, MouseEvent secondMouseEvent)
    {
        if (firstMouseEvent.getID() == MouseEvent.MOUSE_PRESSED
          && SwingUtilities.isLeftMouseButton(firstMouseEvent))
        {
            // The pivot is fixed at press time, so every drag until release rotates around this
            // same point.
            Point3d pivotPoint = getBestPivotPoint(firstMouseEvent);
            updatePivot(view, pivotPoint);
            visualizePivot = true;
        }
        else if (firstMouseEvent.getID() == MouseEvent.MOUSE_RELEASED
          && SwingUtilities.isLeftMouseButton(firstMouseEvent))
        {
            // Release restores the default cursor that drags replaced with rotateCursor.
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

            setPivotVisible(false);
        }
        else if (firstMouseEvent.getID() == MouseEvent.MOUSE_DRAGGED
          && secondMouseEvent != null && secondMouseEvent.getID() == MouseEvent.MOUSE_DRAGGED
          && SwingUtilities.isLeftMouseButton(firstMouseEvent)
          && SwingUtilities.isLeftMouseButton(secondMouseEvent))
        {
            // Shows the marker only once a drag actually follows the press.
            if (visualizePivot)
            {
                setPivotVisible(true);
                visualizePivot = false;
            }
            
            // The rotation amount is the pixel delta between the two drag events; drags at (100,
            // 50) then (110, 45) give dx 10 and dy -5.
            double dx = secondMouseEvent.getX() - firstMouseEvent.getX();
            double dy = secondMouseEvent.getY() - firstMouseEvent.getY();
            setCursor(rotateCursor);

            rotateAroundPivot(view, dx, dy);
        }
        else
        {
            // Any other event, such as a right-button event or a drag without a second drag event,
            // goes to the superclass handler.
            super.processMouseEvent(firstMouseEvent, secondMouseEvent);
        }
        
    }
    
    /**
     * Rotates the ThreeDView scene and view optics around the previously picked pivot point.     
     * @param view ThreeDView with view optics
     * @param dx delta x
     * @param dy delta y
     */
    static void rotateAroundPivot(ThreeDView view, double dx, double dy)
    {
        // Rotates around the stored RotateAction.pivotPoint set by updatePivot, so updatePivot has
        // to run first.
        view.getCanvasPanel().getCamera().pivotAroundPoint(dx, dy, pivotPoint);     
    }
    
    /**
     * Showing hands the cached pivotEntity to the visualizer; hiding removes the temporary
     * visualization keyed "Pivot", the same user data createPivotEntity sets.
     */
    static void setPivotVisible(boolean visible)
    {
        if (visible)
        {
            VisualizationPlugin.getInstance().getVisualizer().visualize(pivotEntity);
        }
        else
        {
            Java3dPlugin.getInstance().getSceneModel().removeTemporaryVisualization("Pivot"); //$NON-NLS-1$
        }
    }
    
    static void updatePivot(ThreeDView view, Point3d pivotPoint)
    {   
        Point3d frustumPoint = new Point3d();
        view.getCanvasPanel().getCamera().getPosition(frustumPoint);
        
        double distance = frustumPoint.distance(pivotPoint);
           
        // epsilonEquals with 10.0 holds when every coordinate differs by at most 10, so the marker
        // is rebuilt when none exists, when any coordinate moves more than 10, or when the
        // distance changes by more than 1000; a stored distance of 1000 and a new one of 5000
        // differ by 4000 and force a rebuild.
        if (pivotEntity == null || !RotateAction.pivotPoint.epsilonEquals(pivotPoint, 10.0)
          || Math.abs(pivotDistance - distance) > 1000)
        {  
            // Stored before createPivotEntity runs because that method translates the marker by
            // RotateAction.pivotPoint.
            RotateAction.pivotPoint.set(pivotPoint);
            pivotDistance = distance;
            createPivotEntity(pivotPoint, distance);
        }
    }
    
    private static void createPivotEntity(Point3d pivotPoint, double distance)
    {
        ArrayList<Point3d> vertices = new ArrayList<Point3d>();
        
        // Three circles of 32 segments each, in the XY, YZ and XZ planes around the origin; the
        // radius is 1% of the distance but at least 100, so a distance of 5000 gives 100 and 50000
        // gives 500.
        int numSegments = 32;
        //Calculate radius depending on the distance:
        double radius = Math.max(0.01 * distance, 100);
        
        double xRadius1 = Math.cos(0) * radius;  
        double yRadius1 = Math.sin(0) * radius;
        // alpha is the angle step of one segment, 2π/32.
        double alpha = 2 * Math.PI / numSegments;
        
        // Each pass adds one segment per circle as a start and end vertex pair, six vertices per
        // pass and 192 in all; the previous end point is carried over so consecutive segments
        // join.
        for (int i = 1; i <= numSegments; i++)
        {
            double angle2 = i * alpha;

            double xRadius2 = Math.cos(angle2) * radius;  
            double yRadius2 = Math.sin(angle2) * radius; 
            
            vertices.add(new Point3d(xRadius1, yRadius1, 0));
            vertices.add(new Point3d(xRadius2, yRadius2, 0));

            vertices.add(new Point3d(0, xRadius1, yRadius1));
            vertices.add(new Point3d(0, xRadius2, yRadius2));

            vertices.add(new Point3d(xRadius1, 0, yRadius1));
            vertices.add(new Point3d(xRadius2, 0, yRadius2));   
            
            xRadius1 = xRadius2; 
            yRadius1 = yRadius2;
        }
                
        pivotEntity = new LineArrayEntity(vertices, pivotColor,
             0.0f, 2);
        // The vertices surround the origin, so this translation is what places the marker at the
        // pivot.
        pivotEntity.setTranslation(RotateAction.pivotPoint);
        pivotEntity.setUseClipping(false);
        // This user data matches the key that setPivotVisible(false) removes.
        pivotEntity.setUserData("Pivot"); //$NON-NLS-1$
    }
}
