package com.renlerex.saf.core;

import com.renlerex.util.extensions.ExtensionInterface;

import javax.swing.Icon;
import javax.swing.JToolBar;
import javax.swing.undo.UndoManager;

/**
 * A view that a plugin shows in a perspective: a panel with a name, an icon and an optional tool
 * bar.
 *
 * @see DefaultView
 */
@ExtensionInterface
public interface IView
{
    /** Identifier of the view, unique in the application; layouts refer to views by it. */
    String getUniqueId();

    String getName();

    Icon getIcon();

    JToolBar getToolBar();

    ViewPanel getViewPanel();

    /**
     * Whether the view paints its whole area. A view that is not opaque lets the perspective's
     * background show through.
     */
    boolean isOpaqueView();

    boolean isUpdated();

    void setUpdated(boolean isUpdated);

    /** Whether the view is showing on screen. */
    boolean isVisible();

    /** Whether the view belongs to the views of the current perspective. */
    boolean isPerspectiveVisible();

    /** Whether the session's modules allow the view. */
    boolean isEnabled();

    /** Whether the view cannot be closed or moved by the user. */
    boolean isFixed();

    /** Whether the view may be taken out of the perspective into a window of its own. */
    boolean isUndockable();

    void addViewStateChangedListener(ViewStateChangedListener listener);

    void removeViewStateChangedListener(ViewStateChangedListener listener);

    void fireViewStateChangedEvent(ViewStateChangedEvent e);

    UndoManager getUndoManager();

    /** Drops the undoable edits that are no longer valid. */
    void discardInvalidEdits();
}
