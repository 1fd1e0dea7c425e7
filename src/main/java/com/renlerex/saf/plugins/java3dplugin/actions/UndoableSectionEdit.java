/*
 * Records a change of the section planes as two lists of ClipPlane copies, the state before and
 * the state after, each with its selected plane index. Undo or redo pushes new copies of one list
 * into the scene's model clip node. The before state is fixed at construction, while the after
 * state can be replaced any number of times through update, so one edit can keep absorbing further
 * changes. The edit type is only stored for callers to read.
 */
package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.plugins.java3dplugin.ClipPlane;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.nodes.ModelClipNode;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An undoable change of the section planes: undo puts back the planes and the selected plane
 * from before the change, redo those from after it. Consecutive moves fold into one edit through
 * {@link #update(Collection, int)}.
 */
@ExtensionInterface
public final class UndoableSectionEdit extends Undoable3dEdit
{
    private static final long serialVersionUID = 1L;

    public enum EditType
    {
        Select,
        Create,
        Move,
        Flip,
        Rotate,
        Delete,
        Special
    }

    private final EditType editType;
    private final ArrayList<ClipPlane> oldPlanes = new ArrayList<ClipPlane>();
    private final int oldSelectedPlane;
    private final ArrayList<ClipPlane> newPlanes = new ArrayList<ClipPlane>();
    private int newSelectedPlane;

    public UndoableSectionEdit(AbstractSafAction action, EditType editType, Collection<ClipPlane> oldPlanes,
                               int oldSelectedPlane, Collection<ClipPlane> newPlanes, int newSelectedPlane)
    {
        // Built without a key frame, so the base class's undo never moves the camera for this
        // edit.
        super(action);
        this.editType = editType;
        copy(oldPlanes, this.oldPlanes);
        this.oldSelectedPlane = oldSelectedPlane;
        // The constructor reuses update, so the after state is copied exactly as later updates
        // copy it.
        update(newPlanes, newSelectedPlane);
    }

    private static void copy(Collection<ClipPlane> from, ArrayList<ClipPlane> to)
    {
        to.clear();
        for (ClipPlane plane : from)
        {
            // Each plane is stored as a new ClipPlane built from the caller's plane, never as the
            // caller's own instance.
            to.add(new ClipPlane(plane));
        }
    }

    public EditType getEditType()
    {
        return editType;
    }

    /**
     * Replaces the state after the change.
     */
    public void update(Collection<ClipPlane> planes, int selectedPlane)
    {
        copy(planes, newPlanes);
        newSelectedPlane = selectedPlane;
    }

    private void apply(ArrayList<ClipPlane> planes, int selectedPlane)
    {
        ModelClipNode node = Java3dPlugin.getInstance().getSceneModel().getModelClipNode();
        // The node receives new instances rather than the stored ones, so oldPlanes and newPlanes
        // are never handed out.
        ArrayList<ClipPlane> copies = new ArrayList<ClipPlane>();
        copy(planes, copies);
        // The planes are set first and the selected index second, each taken from the same
        // recorded state.
        node.setPlanes(this, copies);
        node.setSelectedPlane(selectedPlane);
    }

    @Override
    public void undo()
    {
        super.undo();
        // The base undo runs before the planes and the selection are restored.
        apply(oldPlanes, oldSelectedPlane);
    }

    @Override
    public void redo()
    {
        super.redo();
        apply(newPlanes, newSelectedPlane);
    }
}
