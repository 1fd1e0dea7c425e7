/*
 * Moves the camera to frame the selected components and records an undoable edit for it.
 * performAction copies the selection and takes a camera key frame before moving the camera. It
 * then makes the camera look at the copy and hands the view an UndoableZoom holding both. Redo
 * aims the camera again at the same stored components.
 */
package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.saf.plugins.java3dplugin.AnimationKeyFrame;
import com.renlerex.saf.plugins.java3dplugin.Camera;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Zooms the camera to the selected components; undo takes the camera back.
 */
@ExtensionInterface
final class ZoomSelectedAction extends ThreeDViewAction
{
    private static final long serialVersionUID = 1L;

    ZoomSelectedAction(ThreeDView view)
    {
        super(view, "ZoomSelectedAction", 0);
    }

    @Override
    public void performAction(ActionEvent event)
    {
        super.performAction(event);
        // The selection is copied so that the edit keeps the components as they are selected now,
        // even if the selection changes before a redo.
        Collection<IComponent> selection = new ArrayList<IComponent>(SelectionPlugin.getInstance().getSelection());
        if (!selection.isEmpty())
        {
            Camera camera = view.getCanvasPanel().getCamera();
            // Taken before lookAtComponents moves the camera, so the edit holds the key frame from
            // before the zoom.
            AnimationKeyFrame keyFrame = camera.getAnimationKeyFrame(1000L, false);
            camera.lookAtComponents(selection, true);
            view.undoableEditHappened(new UndoableZoom(this, keyFrame, selection));
        }
    }

    private static final class UndoableZoom extends Undoable3dEdit
    {
        private static final long serialVersionUID = 1L;
        private final Collection<IComponent> components;

        private UndoableZoom(ZoomSelectedAction action, AnimationKeyFrame keyFrame, Collection<IComponent> components)
        {
            super(action, keyFrame);
            this.components = components;
        }

        @Override
        public void redo()
        {
            // The base redo runs first; the camera is then aimed again at the stored components.
            super.redo();
            ((ZoomSelectedAction) getAction()).view.getCanvasPanel().getCamera().lookAtComponents(components, true);
        }
    }
}
