package com.renlerex.csm.plugins.csethandlingplugin.actions;

import com.renlerex.csm.CSM;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPlugin;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPluginEventEnumeration;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPluginStateChangedEvent;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintControlInterface;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.greenox.KeepsGate;
import com.renlerex.sae.redox.Entity;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;

import javax.swing.Action;
import javax.swing.KeyStroke;

@ExtensionInterface
public class PasteAction
    extends AbstractPluginAction<CSETHandlingPlugin>
{
    private static final long serialVersionUID = 1L;

    /**
     * @param a_plugin Reference to the plugin
     */
    public PasteAction(
        final CSETHandlingPlugin a_plugin )
    {
        super( a_plugin, "PasteAction", 1 );

        // The tooltip starts with an empty item name; refreshEnabledState fills in the name of the
        // clipboard item.
        putValue( Action.SHORT_DESCRIPTION, MessageFormat.format( a_plugin.getResources().getString( "PasteAction.SHORT_DESCRIPTION" ), "" ) );
        // Set shortcut key (Ctrl+V, Command+V on Mac)
        putValue( Action.ACCELERATOR_KEY,
                  KeyStroke.getKeyStroke( KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ) );
    }

    /** Performs the action.
     *
     * @param a_actionEvent Action event related to the action.
     */
    @Override
    public void performAction(
        final ActionEvent a_actionEvent )
    {
        this.pasteFromClipboard(); // paste the clipboard item
    }

    /**
     * Reads the clipboard without changing its paste status. Returns null when the clipboard is
     * empty or the wrapper cannot supply its data. The cast expects the clipboard contents to be
     * an ObjectTransferableWrapper.
     */
    protected Object getObjectToPaste()
    {
        ObjectTransferableWrapper transfers = (ObjectTransferableWrapper) CSM.getClipboard().getContents( new Object() );
        if( transfers == null )
        {
            return null;
        }

        // Get the data from the object and see what does it contain
        Object supportObject = null;
        try
        {
            supportObject = transfers.getTransferData( new DataFlavor() );
        }
        catch( UnsupportedFlavorException | IOException exception )
        {
            supportObject = null;
        }
        return supportObject;
    }

    /**
     * Pastes the cut or copied item from the clipboard.
     */
    private void pasteFromClipboard()
    {
        ObjectTransferableWrapper transfer =(ObjectTransferableWrapper)CSM.getClipboard().getContents( new Object() );

        // Get the data from the object and see what does it contain
        Object supportObject = null;
        try
        {
            supportObject = transfer.getTransferData( new DataFlavor() );
        }
        catch( UnsupportedFlavorException | IOException exception )
        {
            supportObject = null;
        }

        // Get the paste status form the transferable
        ObjectTransferableWrapperStateEnumeration l_pasteMode = transfer.getPasteStatus();
        // The paste status decides between a move and a clone. The first paste after a cut moves
        // the original and sets the status to CUT_AND_PASTED_ONCE_OR_COPIED, so every later paste
        // of that item clones it instead of moving it again. Any other status pastes nothing and
        // fires no event.
        if( l_pasteMode == ObjectTransferableWrapperStateEnumeration.CUT_BUT_NOT_PASTED )
        {   // The item was cut so do the moving
            moveCutItem( supportObject );
            // update state
            transfer.setPasteStatus( ObjectTransferableWrapperStateEnumeration.CUT_AND_PASTED_ONCE_OR_COPIED );
         // fire CSET selection changed
            this.plugin.firePlugInStateChangedEvent( new CSETHandlingPluginStateChangedEvent( this, this.plugin,
                                                                                                                     supportObject, CSETHandlingPluginEventEnumeration.CURRENT_CSET_CHANGED ) );
        }
        // The item was copied or a cut item was pasted earlier so
        // make a new clone
        else if( l_pasteMode == ObjectTransferableWrapperStateEnumeration.CUT_AND_PASTED_ONCE_OR_COPIED )
        {
            pasteCopied(  supportObject );
            // fire CSET selection changed
           this.plugin.firePlugInStateChangedEvent( new CSETHandlingPluginStateChangedEvent( this, this.plugin,
                                                                                                                    supportObject, CSETHandlingPluginEventEnumeration.CURRENT_CSET_CHANGED ) );
        }
    }

    /**
     * Moves the cut item
     * @param supportObject The item to move
     */
    private void moveCutItem(
        final Object supportObject )
    {
        // Only ConstraintControlInterface items are moved; any other clipboard content is ignored.
        // The node goes under the current selection in the editing tree, and its check state is
        // reset afterwards.
        if( supportObject instanceof ConstraintControlInterface )
        {
            ConstraintControlInterface element = (ConstraintControlInterface) supportObject;

            this.getPlugin().getEditingTree().moveNodeUnderSelected(element );
            element.resetChecked();
        }
    }


    /**
     * Clones the copied item into the editing tree's selected model. Only the first selected
     * ConstraintControlInterface is used as the insertion point. With nothing selected,
     * selectedElement stays null and the clone is appended at the end. Any exception during the
     * paste is printed, and the table update is skipped.
     */
    public void pasteCopied( final Object supportObject )
    {
        if( supportObject instanceof ConstraintControlInterface )
        {
            Collection selectedUserObjects =
                this.getPlugin().getEditingTree().getSelectedUserObjects( false,
                                                                                                 ConstraintControlInterface.class, false );
            ConstraintControlInterface selectedElement = null;
            if( !selectedUserObjects.isEmpty() )
            {
                Object obj = selectedUserObjects.iterator().next();
                if( obj instanceof ConstraintControlInterface )
                {
                    selectedElement = (ConstraintControlInterface) obj;
                }
            }

            try
            {
                ConstraintControlInterface pastedEntry =  cloneIntoSelectedModel( selectedElement,  ( ConstraintControlInterface ) supportObject );
                pastedEntry.resetChecked();
                this.getPlugin().getEditingTree().updateTable();
                plugin.setModelModified( false );
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the clone, or null when the object is neither a Constraint nor a ConstraintModel.
     */
    private ConstraintControlInterface cloneIntoSelectedModel( ConstraintControlInterface selectedItem, Object objectToPaste )
    {
        ConstraintModel selectedModel = this.getPlugin().getEditingTree().getSelectedModel();
        if( objectToPaste instanceof Constraint )
        {
            Constraint clonedConstraintEntry = (Constraint) objectToPaste;
            // The map collects original-to-clone pairs. The pasted constraint's own pair is added
            // after cloning, so cloneHyperLinks sees it too.
            HashMap hashMap = new HashMap<>();
            Constraint newConstraint = clonedConstraintEntry.cloneWithRelations( selectedModel, hashMap );
            hashMap.put( clonedConstraintEntry, newConstraint );
            selectedModel.cloneHyperLinks( hashMap );  // clone hyper links as well
            // Identity of constraint is its model + index.
            // So if constraint in the tree is selected, paste new constraint next to it
            // otherwise paste it at the end of the list.
            if( selectedItem instanceof Constraint )
            {
                Constraint selectedConstraint = (Constraint) selectedItem;
                newConstraint.relate( KeepsGate.class, selectedConstraint, false ); // the pasted has to be related to the selected constraint
            }
            else
            {
                // The new constraint is appended with an index one past the entity count. For
                // example, 5 entities give index 6.
                int counter = selectedModel.getEntityCount( false ) ;
                newConstraint.getIndex().setValue( counter + 1, true );
            }
            return newConstraint;
        }
        if( objectToPaste instanceof ConstraintModel )
        {
            ConstraintModel pastedCSET = ConstraintModel.cloneConstraintModel( (ConstraintModel) objectToPaste, selectedModel );

            // A pasted CSET is always appended at the end, even when it is related to a selected
            // constraint. A pasted constraint, by contrast, gets an index only when no constraint
            // is selected.
            if( selectedItem instanceof Constraint )
            {
                Constraint cloned = (Constraint) selectedItem;
                pastedCSET.relate( KeepsGate.class, cloned, false ); // the pasted has to be related to the selected constraint
            }
            int counter = selectedModel.getEntityCount( false );
            pastedCSET.getIndex().setValue( counter + 1, true );
            return pastedCSET;
        }
        return null;
    }

    /**
     * Refresh enable/disabled state.
     */
    @Override
    protected void refreshEnabledState()
    {
        // Enabled only when a CSET to work with is open, the right selection is a
        // ConstraintControlInterface, and the clipboard holds an object not marked deleted.
        // Clipboard objects that are not an Entity count as not deleted.
        final Object object = getObjectToPaste();
        boolean isDeleted = false;
        if( object instanceof Entity )
        {
            isDeleted = ((Entity) object).isDeleted();
        }
        if( this.plugin.getCurrentModel() != null // now paste is allowed when CSET to work with is selected.
            && this.plugin.getRightSelection() instanceof ConstraintControlInterface
            && object != null && !isDeleted )
        {
            // The tooltip names the item: its descriptive name for a CSET, its name for a
            // constraint, and toString for anything else.
            String objectDesc = null;
            if( object instanceof ConstraintModel )
            {
                objectDesc = ((ConstraintModel) object).getDesciptiveName();
            }
            else if( object instanceof Constraint )
            {
                objectDesc = ((Constraint) object).getName();
            }
            else
            {
                objectDesc = object.toString();
            }
            putValue( Action.SHORT_DESCRIPTION, MessageFormat.format( this.getPlugin().getResources().getString( "PasteAction.SHORT_DESCRIPTION" ),
                                                                      objectDesc ) );
            this.setEnabled( true );
        }
        else
        {
            putValue( Action.SHORT_DESCRIPTION, MessageFormat.format( this.getPlugin().getResources().getString( "PasteAction.SHORT_DESCRIPTION" ),
                                                                      "" ) );
            this.setEnabled( false );
        }
    }

    /**
     * Reacts to a plugin state changed event.
     *
     * @param a_psce A plugin state changed event
     */
    public void reactToPluginEvent( PluginStateChangedEvent a_psce )
    {
        refreshEnabledState();
    }
}
