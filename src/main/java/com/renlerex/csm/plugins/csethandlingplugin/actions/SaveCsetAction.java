package com.renlerex.csm.plugins.csethandlingplugin.actions;

import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPlugin;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.actions.SaveModelAction;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;

/**
 * The action class that when performed saves the active check set model into a current file.
 */
@ExtensionInterface
public final class SaveCsetAction
    extends SaveModelAction<ConstraintModel>
{
    /**
     * The serial version UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Instantiates a new save action.
     *
     * @param a_plugin Plugin instance.
     */
    public SaveCsetAction( final CSETHandlingPlugin a_plugin )
    {
        super( a_plugin,
               "SaveCsetAction.NAME", //NOI18N
               "SaveCsetAction.SHORT_DESCRIPTION", //NOI18N
               "SaveModelAction.SMALL_ICON", //NOI18N
               true );
    }

    /**
     * A successful save also clears the parameter modified flag and disables the action. A failed
     * save leaves the action enabled.
     */
    @Override
    public boolean saveModel( final ConstraintModel model, final Component parentComponent )
    {
        boolean isOK = super.saveModel( model, parentComponent );

        if( isOK )
        {
            model.setParametersModified( false );
        }

        setEnabled( !isOK );

        return isOK;
    }

    /**
     * Enabled when the superclass allows it or the current CSET has modified parameters, so
     * changes to parameters alone can still be saved. With no current model, only the superclass
     * condition applies.
     */
    @Override
    protected boolean isModelEnabled()
    {
        final ConstraintModel csetModelToRevert = ( ConstraintModel ) ( (ModelHandlingPlugin) plugin ).getCurrentModel();

        return super.isModelEnabled() || ( csetModelToRevert != null && csetModelToRevert.isParametersModified( true ) );
    }
}
