/*
 * Clip-plane tool for the 3D view. A left click on an existing clip plane selects it, and a click
 * elsewhere adds a new plane while fewer than six exist. A new plane is first laid through a
 * snapped edge, with a normal that has no z component. Failing that, it goes through the surface
 * point and normal picked under the cursor. Each change is recorded as an UndoableSectionEdit
 * holding the plane lists and selected indices from before and after, and other mouse events go to
 * the inherited pointing behavior.
 */
package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.java3dplugin.ClipPlane;
import com.renlerex.saf.plugins.java3dplugin.J3DUtils;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.dimensioning.SnappingEdge;
import com.renlerex.saf.plugins.java3dplugin.dimensioning.SnappingObject;
import com.renlerex.saf.plugins.java3dplugin.nodes.ModelClipNode;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Action that lets user create and modify clip planes.
 */
@ExtensionInterface
final class ClipAction extends PointingBehaviorAction
{

    private static final long serialVersionUID = 1L;

    /** Information text that is displayed on the status bar panel. */
    private final String info;



    /**
     * Constructor for this behavior action without a group.
     *
     * @param view parent view
     */
    ClipAction(ThreeDView view)
    {
        // Passes a null group, so BehaviorToggleAction.performAction never selects this instance
        // in a group. It gets popup name and description values instead of an accelerator.
        super(view, "ClipAction", 0, null);
        info = Java3dPlugin.getInstance().getResources().getString("ClipAction.INFO");
        putValue(AbstractAction.SHORT_DESCRIPTION, tryGetString(Java3dPlugin
                .getInstance().getResources(), "ClipAction.POPUP_SHORT_DESCRIPTION"));
        putValue(AbstractAction.NAME, tryGetString(
                Java3dPlugin.getInstance().getResources(), "ClipAction.POPUP_NAME"));
    }



    /**
     * Constructor for this behavior action.
     *
     * @param view parent view
     * @param group ToggleActionGroup that this belongs to
     */
    ClipAction(ThreeDView view, ToggleActionGroup group)
    {
        super(view, "ClipAction", 0, group);
        info = Java3dPlugin.getInstance().getResources().getString("ClipAction.INFO");
        putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_0,
                0, true));
    }



    @Override
    public void performAction(ActionEvent event)
    {
        // popupEvent must be read before super.performAction, because BehaviorToggleAction resets
        // it to null there. From the popup, the menu's mouse position is used as the pick point.
        if (popupEvent != null)
        {
            pickClipPlanes(popupEvent);
        }
        else
        {
            Application.getApplication().getStatus().setInfoText(info);
        }
        super.performAction(event);
        // Planes are made visible on every invocation, from the popup or the toolbar alike.
        Java3dPlugin.getInstance().getSceneModel().getModelClipNode()
                .setPlanesVisible(true);
    }



    @Override
    public void processKeyEvent(KeyEvent e, KeyEvent lastEvent)
    {
        super.processKeyEvent(e, lastEvent);
    }



    @Override
    public void processMouseEvent(MouseEvent current, MouseEvent last)
    {
        if (SwingUtilities.isLeftMouseButton(current) && isClickEvent(current))
        {
            pickClipPlanes(current);
        }
        else
        {
            super.processMouseEvent(current, last);
        }
    }



    private void pickClipPlanes(MouseEvent me)
    {
        int x = me.getX();
        int y = me.getY();

        ModelClipNode clip =
                Java3dPlugin.getInstance().getSceneModel().getModelClipNode();
        Object picked =
                Java3dPlugin.getInstance().getSceneModel().getPickedObject(x, y);
        // The before-state is captured first; addClipAlongEdge relies on oldPlanes being filled
        // here.
        clip.getPlanes(oldPlanes);
        int oldSelectedIndex = clip.getSelectedPlane();
        if (picked != null && picked instanceof ClipPlane)
        {
            clip.select((ClipPlane)picked);
            clip.getPlanes(newPlanes);
            view.undoableEditHappened(new UndoableSectionEdit(this,
                    UndoableSectionEdit.EditType.Select, oldPlanes, oldSelectedIndex, newPlanes,
                    clip.getSelectedPlane()));
        }
        else
        {
            ArrayList planes = new ArrayList<>(6);
            clip.getPlanes(planes);
            // Six is the cap: with five planes one more can be added, and with six a click off any
            // plane does nothing.
            if (planes.size() < 6)
            {
                // First try snapping
                boolean success = false;
                SnappingObject snap = J3DUtils.getSnappingObject(me, view);
                if (snap instanceof SnappingEdge)
                {
                    success = addClipAlongEdge((SnappingEdge)snap);
                }

                // If snapping didn't work, use camera ray
                if (!success)
                {
                    Point3d pointOnPlane = new Point3d();
                    Vector3d planeNormal = new Vector3d();
                    if (J3DUtils.getPickedPoint(view, me, pointOnPlane, planeNormal))
                    {
                        clip.addClip(null, pointOnPlane, planeNormal, 2.0);
                        clip.getPlanes(newPlanes);
                        view.undoableEditHappened(new UndoableSectionEdit(this,
                                UndoableSectionEdit.EditType.Create, oldPlanes, oldSelectedIndex,
                                newPlanes, clip.getSelectedPlane()));
                    }
                }
            }
        }
    }



    private boolean addClipAlongEdge(SnappingEdge edge)
    {
        boolean success = false;

        Vector3d edgeDir = new Vector3d();
        // The edge is flattened to its x-y projection. A projection of 0.01 or shorter, such as a
        // purely vertical edge, fails, and the caller then uses the camera ray.
        edgeDir.sub(edge.getEdgePoint2(), edge.getEdgePoint1());
        edgeDir.z = 0;
        if (edgeDir.length() > 0.01)
        {
            edgeDir.normalize();

            Vector3d clipDir = new Vector3d();
            // Crossing with +z gives a horizontal normal perpendicular to the edge; for example,
            // edge (1,0,0) gives (0,-1,0).
            clipDir.cross(edgeDir, new Vector3d(0.0, 0.0, 1.0));

            Vector3d camDir = new Vector3d();
            view.getCanvasPanel().getCamera().getDirection(camDir);
            // The normal is flipped to point against the viewing direction. With camera direction
            // (0,-1,0) the dot product with (0,-1,0) is 1, so the normal becomes (0,1,0).
            if (camDir.dot(clipDir) > 0)
            {
                clipDir.negate();
            }

            ModelClipNode clip = Java3dPlugin.getInstance().getSceneModel().getModelClipNode();
            // oldPlanes still holds the list captured in pickClipPlanes, before this plane is
            // added.
            int oldSelectedIndex = clip.getSelectedPlane();
            clip.addClip(null, edge.getEdgePoint1(), clipDir, 0.0);
            clip.getPlanes(newPlanes);
            view.undoableEditHappened(new UndoableSectionEdit(this,
                    UndoableSectionEdit.EditType.Create, oldPlanes, oldSelectedIndex,
                    newPlanes, clip.getSelectedPlane()));

            success = true;
        }

        return success;
    }
}
