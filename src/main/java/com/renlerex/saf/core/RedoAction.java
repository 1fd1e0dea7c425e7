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
 * Redo action that can be used as an element in the application's menu.
 */
@ExtensionInterface
public final class RedoAction extends AbstractSafAction
{
    private static final long serialVersionUID = 1L;
    private final IView view;
    
    /**
     * Runs once at class load and changes the global redo text used by every AbstractUndoableEdit
     * in the application. Application resources must be available by then.
     */
    static
    {
      // Change 'Redo' into 'Redo[op]'
    UIManager.put( "AbstractUndoableEdit.redoText", 
            Application.getResources().getString( "RedoAction.NAME" ) );
    }
    
    /**
     * 
     * @param view
     * @param index
     */
    protected RedoAction(IView view, int index) 
    {
        super( "RedoAction", Application.getResources(), index );
        
        this.view = view;
                
        // Ctrl+Y, triggered on key press.
        putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_Y, 
                InputEvent.CTRL_MASK, false ) );
        Ui.addAcceleratorToTooltip(this);
    }

    
    /**
     * A method where subclasses can define the event to happen.
     * 
     * @param e
     *        event that caused this action
     */
    public void performAction( ActionEvent e )
    {
        // Checked again here because the action can be invoked while its enabled state is stale.
        if ( isEnoughModules() && canBeEnabled() )
        {
            view.getUndoManager().redo();
        }
    }

    
    /**
     * Override this method to add logic when, and if this action is valid
     * 
     * @return true if this action can/should be performed.
     */
    protected boolean canBeEnabled()
    {
        return view.getUndoManager().canRedo();
    }

    
    public void update()
    {
        // Enabled unconditionally. performAction re-checks canRedo before redoing.
        setEnabled( true );
        // This name is built from the redo text set in the static block.
        String msg = view.getUndoManager().getRedoPresentationName();
        
        putValue( Action.NAME, msg );
        putValue( Action.SHORT_DESCRIPTION, msg );
        // Called again because SHORT_DESCRIPTION was just replaced, dropping the accelerator text.
        Ui.addAcceleratorToTooltip( this );
    }
}
