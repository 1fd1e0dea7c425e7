/*
 * Moves the camera of a 3D view to one of ten fixed viewing directions and records the move as an
 * undoable edit. Each ViewPoint pairs a name, which completes the action's resource key, with a
 * direction vector. performAction hands the direction to the camera and then captures the
 * resulting animation key frame into an edit for the view's undo history, whose redo applies the
 * same direction again.
 */
package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.plugins.java3dplugin.AnimationKeyFrame;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;
import javax.vecmath.Vector3d;

/**
 * Action to change the view direction of the default camera to preset visualization angles.
 */
@ExtensionInterface
final class SetViewPointAction extends ThreeDViewAction
{
    /**
     * Immutable name and direction pair; its private constructor leaves creation to
     * SetViewPointAction, which defines the constants below.
     */
    static final class ViewPoint
    {
        private final String name;
        private final Vector3d direction;

        private ViewPoint(String name, Vector3d direction)
        {
            this.name = name;
            this.direction = direction;
        }
    }

    static final ViewPoint frontView = new ViewPoint("Front",
      new Vector3d(0.0, -1.0, 0.0));
    static final ViewPoint backView  = new ViewPoint("Back",
      new Vector3d(0.0,  1.0,  0.0));
    static final ViewPoint leftView  = new ViewPoint("Left",   
      new Vector3d(-1.0,  0.0,  0.0));
    static final ViewPoint rightView  = new ViewPoint("Right",
      new Vector3d(1.0,  0.0,  0.0));
    static final ViewPoint topView  = new ViewPoint("Top",
      new Vector3d(0.0,  0.0,  1.0));
    static final ViewPoint bottomView = new ViewPoint("Bottom",
      new Vector3d(0.0,  0.0,  -1.0));
    /**
     * The diagonal directions are not unit length, for example (2, 3, 1), and reach the camera
     * unchanged.
     */
    static final ViewPoint topBackLeftView = new ViewPoint("TopBackLeft", new Vector3d(2.0, 3.0, 1.0));
    static final ViewPoint topBackRightView = new ViewPoint("TopBackRight", new Vector3d(-2.0, 3.0, 1.0));
    static final ViewPoint topFrontLeftView = new ViewPoint("TopFrontLeft", new Vector3d(-2.0, -3.0, 1.0));
    static final ViewPoint topFrontRightView = new ViewPoint("TopFrontRight", new Vector3d(2.0, -3.0, 1.0));

    private static final long serialVersionUID = 1L;
    private final ViewPoint viewPoint;

    /**
     * Create new action with for given view and viewpoint.
     *
     * @param view ThreeDView
     * @param viewPoint ViewPoint
     * @param keyCode key code of the accelerator, used with the control key
     */
    protected SetViewPointAction(ThreeDView view, ViewPoint viewPoint, int keyCode)
    {
        // The resource key becomes, for example, "SetViewPointAction.Front" for frontView.
        super(view, "SetViewPointAction." + viewPoint.name, 0); //$NON-NLS-1$
        this.viewPoint = viewPoint;
        
        // Accelerator is Ctrl plus the given key code, fired on key release.
        putValue(javax.swing.Action.ACCELERATOR_KEY,
          KeyStroke.getKeyStroke(keyCode, ActionEvent.CTRL_MASK, true));
    }

    /**
     * Set view point to the camera.
     *
     * @param actionEvent action performed by user, not null
     */
    @Override
    public void performAction(ActionEvent actionEvent)
    {
        super.performAction(actionEvent);
        // The same duration is passed to the camera move and to the key frame request, so both use
        // one animation length.
        int duration = 1000;
        view.getCanvasPanel().getCamera().lookFromDirection(viewPoint.direction, duration);
        
        AnimationKeyFrame afterState = view.getCanvasPanel().getCamera().getAnimationKeyFrame(duration, false);
        // The edit is built after the move so that it holds the new camera state.
        view.undoableEditHappened(new UndoableViewPointAction(this, afterState, viewPoint));
    }

    /**
     * A class to hold undoable edit for changing the view point.
     */
    private static final class UndoableViewPointAction extends Undoable3dEdit
    {
        private static final long serialVersionUID = 1L;
        private final ViewPoint viewPoint;

        UndoableViewPointAction(AbstractSafAction action, AnimationKeyFrame afterStateFrame, ViewPoint viewPoint)
        {
            super(action, afterStateFrame);
            this.viewPoint = viewPoint;
        }

        @Override
        public void redo()
        {
            super.redo();
            // After the superclass redo, applies the direction again on the plugin's camera with
            // the same duration of 1000 that performAction uses.
            Java3dPlugin.getInstance().getCamera().lookFromDirection(viewPoint.direction, 1000);
        }

        @Override
        public boolean isValid()
        {
            // Reports the edit as valid in every case.
            return true;
        }
    }
}
