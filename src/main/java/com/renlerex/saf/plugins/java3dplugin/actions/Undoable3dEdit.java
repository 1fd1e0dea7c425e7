/*
 * Base undoable edit of the 3D view. After the base class undoes the change, it animates the
 * plugin's camera back to an optional key frame given at construction. Redo is not overridden
 * here.
 */
package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.AbstractSafUndoableEdit;
import com.renlerex.saf.plugins.java3dplugin.AnimationKeyFrame;
import com.renlerex.saf.plugins.java3dplugin.Camera;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * An undoable edit of the 3D view. When it holds a camera key frame, undo takes the camera back
 * to it.
 */
@ExtensionInterface
public abstract class Undoable3dEdit extends AbstractSafUndoableEdit
{
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so an edit restored by Java serialization has null here, and its undo then skips
     * the camera move.
     */
    private final transient AnimationKeyFrame keyFrame;

    protected Undoable3dEdit(AbstractSafAction action)
    {
        this(action, null);
    }

    protected Undoable3dEdit(AbstractSafAction action, AnimationKeyFrame keyFrame)
    {
        super(action);
        this.keyFrame = keyFrame;
    }

    @Override
    public void undo()
    {
        super.undo();
        Camera camera = Java3dPlugin.getInstance().getCamera();
        // Nothing is animated without a key frame, or when the plugin returns no camera.
        if (keyFrame != null && camera != null)
        {
            camera.animate(keyFrame);
        }
    }
}
