/*
 * Binds Ctrl+Z to undoing the last edit through one view's undo manager. The static block runs
 * once, when the class loads, and puts the localized action name under the Swing key that
 * AbstractUndoableEdit reads for its undo text. update() copies the manager's current presentation
 * name into the action's name and tooltip.
 */
package com.renlerex.saf.core;

import com.renlerex.sae.ui.Ui;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * Undoes the last edit of a view.
 */
@ExtensionInterface
public final class UndoAction extends AbstractSafAction
{
    private static final long serialVersionUID = 1L;
    private final IView view;

    static
    {
        // Change 'Undo' into 'Undo[op]'
        UIManager.put( "AbstractUndoableEdit.undoText",
                Application.getResources().getString( "UndoAction.NAME" ) );
    }

    protected UndoAction(IView view, int index)
    {
        super( "UndoAction", Application.getResources(), index );

        this.view = view;

        // Ctrl+Z, triggered on key press.
        putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_Z,
                InputEvent.CTRL_MASK, false ) );
        // Runs after the accelerator is set, so that the tooltip can include the Ctrl+Z stroke.
        Ui.addAcceleratorToTooltip(this);
    }

    @Override
    public void performAction( ActionEvent e )
    {
        // The undo runs only when enough modules are present and the manager reports something to
        // undo.
        if ( isEnoughModules() && canBeEnabled() )
        {
            view.getUndoManager().undo();
        }
    }

    @Override
    protected boolean canBeEnabled()
    {
        return view.getUndoManager().canUndo();
    }

    public void update()
    {
        setEnabled( true );
        String msg = view.getUndoManager().getUndoPresentationName();

        putValue( Action.NAME, msg );
        putValue( Action.SHORT_DESCRIPTION, msg );
        // The tooltip was just replaced by the bare name, so the accelerator has to be added to it
        // again.
        Ui.addAcceleratorToTooltip( this );
    }
}
