package com.renlerex.saf.core;

import com.renlerex.util.extensions.ExtensionInterface;

import javax.swing.Action;
import javax.swing.undo.AbstractUndoableEdit;

/**
 * An undoable edit made by an action of a view. The edits of a view's undo manager that are no
 * longer valid are dropped by {@link IView#discardInvalidEdits()}.
 */
@ExtensionInterface
public abstract class AbstractSafUndoableEdit
    extends AbstractUndoableEdit
{
    private static final long serialVersionUID = 1L;

    private final transient AbstractSafAction action;

    /**
     * An edit that no action made.
     */
    protected AbstractSafUndoableEdit()
    {
        this(null);
    }

    protected AbstractSafUndoableEdit(AbstractSafAction action)
    {
        this.action = action;
    }

    public AbstractSafAction getAction()
    {
        return action;
    }

    /**
     * The name of the action that made the edit.
     */
    @Override
    public String getPresentationName()
    {
        Object name = (action != null) ? action.getValue(Action.NAME) : null;
        return (name != null) ? name.toString() : "";
    }

    /**
     * Whether the edit can still be undone or redone, for example because the objects it changed
     * still exist.
     * @return true by default
     */
    public boolean isValid()
    {
        return true;
    }
}
