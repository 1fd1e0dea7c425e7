package com.renlerex.csm.plugins.csethandlingplugin.actions;

import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPlugin;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.actions.RevertModelAction;
import com.renlerex.sai.pmi.IModel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * Action that reverts a CSET back to its version as saved on file.
 * Is based on {@link RevertModelAction} with slight modifications.
 */
@ExtensionInterface
public final class RevertCsetAction
    extends RevertModelAction<ConstraintModel>
{
    /**
     * The serial version UID.
     */
    private static final long serialVersionUID = 1L;


    /**
     * Instantiates a new revert model action.
     *
     * @param a_ruleEditorPlugin The plugin instance.
     */
    public RevertCsetAction( final CSETHandlingPlugin a_ruleEditorPlugin )
    {
        super( a_ruleEditorPlugin, "RevertCsetAction.NAME", "RevertCsetAction.SHORT_DESCRIPTION",//NOI18N
               "RevertCsetAction.SMALL_ICON", //NOI18N
               1 );

    }

    /**
     * Modified version of askUserConfirmation method of {@link RevertModelAction} that asks with a CSET specific message.
     *
     * @param a_parentComponent Component that is used as parent for confirmation dialogs.
     * @param a_model model for which the old copy is restored.
     * @return {@code true} if reverting should be performed, otherwise return {@code false}.
     */
    @Override
    public boolean askUserConfirmation( final Component a_parentComponent, final IModel a_model )
    {
        // Only a ConstraintModel gets the CSET specific dialog, which shows the CSET's descriptive
        // name as message argument 0. Any other model falls back to the superclass confirmation.
        if( a_model instanceof ConstraintModel )
        {
            final ConstraintModel csetModelToRevert = ( ConstraintModel ) a_model;
            final ResourceBundle resources = ( (ModelHandlingPlugin) this.getPlugin() ).getResources();
            final String title = resources.getString( "RevertCsetAction.WANNA_REVERT_CSET" );
            final String message = MessageFormat.format( resources.getString( "RevertCsetAction.DO_YOU_WANT_TO_REVERT_CHANGES" ),
                                                         csetModelToRevert.getDesciptiveName() );
            // Ask the choice
            final int choice = JOptionPane.showConfirmDialog( a_parentComponent,
                                                              message,
                                                              title,
                                                              JOptionPane.OK_CANCEL_OPTION );
            // Only OK reverts. Cancel, or closing the dialog, returns false.
            return choice == JOptionPane.OK_OPTION;
        }

        return super.askUserConfirmation( a_parentComponent, a_model );
    }
}
