/*
 * A view made of a panel, toolbar, icon and name, with listeners for its state changes and its own
 * undo history. Its undo and redo actions are refreshed after every change to that history. It is
 * enabled only when the session's module bits include all the bits it requires. Visibility is
 * checked both against its panel and against the active perspective.
 */
package com.renlerex.saf.core;

import com.renlerex.sae.redox.Session;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JToolBar;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

@ExtensionInterface
public class DefaultView
    implements IView
{
    private final String id;
    private Icon icon = null;
    private String name = null;
    private JToolBar toolBar = null;
    private ViewPanel viewPanel = null;
    private ArrayList viewStateListeners;
    private boolean updated = false;
    /**
     * This is a module bit mask, and a value of 0 or below imposes no requirement.
     */
    private final int enabledModules;
    private final ViewUndoManager undoManager = new ViewUndoManager();
    private final UndoAction undoAction;
    private final RedoAction redoAction;
    private boolean fixed = false;
    private boolean opaqueView = true;

    /**
     * The undo and redo actions are final and take this view and the module mask, so they are
     * built here.
     */
    public DefaultView( final String id, final String name, final int enabledModules )
    {
        this.id = id;
        this.name = name;
        this.enabledModules = enabledModules;
        undoAction = new UndoAction( this, enabledModules );
        redoAction = new RedoAction( this, enabledModules );
    }

    /**
     * Sets whether this view is opaque or not.
     *
     * See {@link #isOpaqueView()} for an explanation of opaque views.
     *
     * @param opaque true if this view should be opaque
     */
    public void setOpaqueView( boolean opaque )
    {
        opaqueView = opaque;
    }

    @Override
    public boolean isOpaqueView()
    {
        return opaqueView;
    }

    public void setIcon( final Icon icon )
    {
        this.icon = icon;
    }

    /**
     * TOOLBAR_MODIFIED fires on every call, even when the same toolbar or null is set again.
     */
    public void setToolBar( final JToolBar toolBar )
    {
        this.toolBar = toolBar;
        fireViewStateChangedEvent(
            new ViewStateChangedEvent( this, this, ViewStateChangedEventTypes.TOOLBAR_MODIFIED ) );
    }

    /**
     * The panel takes the view's current name; a later setName does not rename it. A null panel
     * throws a NullPointerException here.
     */
    public void setViewPanel( final ViewPanel viewPanel )
    {
        this.viewPanel = viewPanel;
        this.viewPanel.setName( name );
    }

    public void setName( final String name )
    {
        this.name = name;
    }

    @Override
    public Icon getIcon()
    {
        return icon;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public JToolBar getToolBar()
    {
        return toolBar;
    }

    @Override
    public ViewPanel getViewPanel()
    {
        return viewPanel;
    }

    @Override
    public String getUniqueId()
    {
        return id;
    }

    @Override
    public boolean isUpdated()
    {
        return updated;
    }

    @Override
    public boolean isVisible()
    {
        final ViewPanel viewPanel = getViewPanel();
        // Requires the panel's visible flag and that it is actually showing in a displayed
        // hierarchy.
        return viewPanel != null && viewPanel.isVisible() && viewPanel.isShowing();
    }

    /**
     * Only setting the flag to true fires VIEW_UPDATED; clearing it is silent.
     */
    @Override
    public void setUpdated( final boolean isUpdated )
    {
        updated = isUpdated;
        if( isUpdated )
        {
            fireViewStateChangedEvent(
                new ViewStateChangedEvent( this, this, ViewStateChangedEventTypes.VIEW_UPDATED ) );
        }
    }

    @Override
    public void addViewStateChangedListener( final ViewStateChangedListener listener )
    {
        // The listener list is created on the first add, and a listener already present is not
        // added twice.
        if( viewStateListeners == null )
        {
            viewStateListeners = new ArrayList( 3 );
        }
        if( !viewStateListeners.contains( listener ) )
        {
            viewStateListeners.add( listener );
        }
    }

    @Override
    public void fireViewStateChangedEvent( final ViewStateChangedEvent e )
    {
        if( viewStateListeners == null )
        {
            return;
        }
        for( final ViewStateChangedListener listener :
            (ArrayList<ViewStateChangedListener>) viewStateListeners )
        {
            listener.viewChanged( e );
        }
    }

    @Override
    public void removeViewStateChangedListener( final ViewStateChangedListener listener )
    {
        if( viewStateListeners != null )
        {
            viewStateListeners.remove( listener );
        }
    }

    @Override
    public boolean isEnabled()
    {
        boolean enabled = true;
        // With a mask of 6 and session modules of 14, 14 & 6 = 6, so the view is enabled. With
        // session modules of 4, 4 & 6 = 4, so it is disabled.
        if( enabledModules > 0 )
        {
            enabled = ( Session.getModules() & enabledModules ) == enabledModules;
        }

        return enabled;
    }

    /**
     * The argument is ignored, and the active perspective is always asked to show this view.
     */
    @Deprecated
    public void setVisible( boolean visible )
    {
        Application.getApplication().getPerspective().showView( this );
    }

    private final class ViewUndoManager
        extends UndoManager
    {
        private static final long serialVersionUID = 1L;

        ViewUndoManager()
        {
            // The history keeps at most 500 edits; UndoManager drops the oldest ones beyond that.
            setLimit( 500 );
        }

        /**
         * Each override that changes the history refreshes both actions after super, so they
         * reflect the new undo and redo state.
         */
        @Override
        public synchronized void undo()
        {
            super.undo();
            refreshUndoRedoActions();
        }

        @Override
        public synchronized void redo()
        {
            super.redo();
            refreshUndoRedoActions();
        }

        @Override
        public synchronized void discardAllEdits()
        {
            super.discardAllEdits();
            refreshUndoRedoActions();
        }

        /**
         * The loop walks from the end so that trimming index i does not shift entries still to be
         * checked. Only AbstractSafUndoableEdit entries reporting invalid are removed.
         */
        public void purgeInvalidEdits()
        {
            for( int i = edits.size() - 1; i >= 0; --i )
            {
                final UndoableEdit edit = edits.get( i );
                if( edit instanceof AbstractSafUndoableEdit && !( (AbstractSafUndoableEdit) edit ).isValid() )
                {
                    trimEdits( i, i );
                }
            }
            refreshUndoRedoActions();
        }
    }

    private void refreshUndoRedoActions()
    {
        undoAction.update();
        redoAction.update();
    }

    @Override
    public UndoManager getUndoManager()
    {
        return undoManager;
    }

    @Override
    public void discardInvalidEdits()
    {
        undoManager.purgeInvalidEdits();
    }

    public UndoAction getUndoAction()
    {
        return undoAction;
    }

    public RedoAction getRedoAction()
    {
        return redoAction;
    }

    /**
     * The edit is wrapped in an event whose source is the panel. Adding it discards any edits that
     * had been undone, as UndoManager does for new edits.
     */
    public void undoableEditHappened( final AbstractSafUndoableEdit edit )
    {
        undoManager.undoableEditHappened( new UndoableEditEvent( getViewPanel(), edit ) );
        refreshUndoRedoActions();
    }

    public void setFixed( boolean fixed )
    {
        this.fixed = fixed;
    }

    @Override
    public boolean isFixed()
    {
        return fixed;
    }

    /**
     * Compares by identity with the active perspective's views, so the result is true even when
     * the panel is hidden. An active perspective must exist.
     */
    @Override
    public boolean isPerspectiveVisible()
    {
        final IView[] views = Application.getApplication().getPerspective().getViews();
        for( IView view : views )
        {
            if( view == this )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Updates the view with a state change of a plugin. Does nothing by default; views override
     * it, and their plugins hand the events on to them.
     *
     * @param event the state change
     */
    public void update(PluginStateChangedEvent event)
    {
    }

    /**
     * Every DefaultView reports itself undockable unless a subclass overrides this.
     */
    @Override
    public boolean isUndockable()
    {
        return true;
    }
}
