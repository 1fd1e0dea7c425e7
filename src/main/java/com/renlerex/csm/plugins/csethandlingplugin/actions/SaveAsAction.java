package com.renlerex.csm.plugins.csethandlingplugin.actions;

import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPlugin;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPluginEventEnumeration;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPluginStateChangedEvent;
import com.renlerex.csm.plugins.csethandlingplugin.views.CSETSitesView;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.resource.RecentResource;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.actions.SaveAsModelAction;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.io.File;

import javax.swing.Action;

/**
 * The action class that is used to save the rule model into a new location.
 */
@ExtensionInterface
public final class SaveAsAction
    extends SaveAsModelAction<ConstraintModel>
{
    /**
     * The serial version UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Instantiates a new save as action.
     *
     * @param a_plugin Plugin instance.
     */
    public SaveAsAction( final CSETHandlingPlugin a_plugin )
    {
        super( a_plugin );
        this.putValue( Action.SHORT_DESCRIPTION, a_plugin.getResources().getString( "SaveAsAction.SHORT_DESCRIPTION" ) );
    }

    /**
     * For a CSET that has never been saved, proposes a new file instead of the model's own file.
     * The file name is the descriptive name with forbidden characters replaced, plus the filter's
     * default extension. It is placed in the CSET's folder in the sites view, or in the recent
     * directory when that folder is null. A CSET that has been saved before starts from its
     * current file. The passed a_file is not used.
     */
    @Override
    public boolean saveAsModel( final ConstraintModel a_model, final File a_file, final Component a_parentComponent )
    {
        File l_preselectedFile = a_model.getFile();

        // For a new model, propose a file name built from its descriptive name.
        if( ( (Model)a_model ).getIsNew() )
        {
            // Remove forbidden characters from the proposed file name
            final String filename = Utils.replaceForbiddenCharsInFileName( a_model.getDesciptiveName() );
            String fileName = filename + "." + ( (ModelHandlingPlugin) this.plugin ).getFileFilter().getDefaultExtension(); //NOI18N
            // Get the directory to save the rule model to
            File directory = CSETSitesView.getInstance().getFolder( a_model );
            // Fall back to the recent directory
            if( directory == null )
            {
                directory = RecentResource.getRecentDirectory( ((ModelHandlingPlugin) this.plugin).getResourceType() );
            }
            l_preselectedFile = new File( directory, fileName );
        }

        // CURRENT_CSET_CHANGED fires whether the save succeeded or not, so listeners refresh in
        // both cases.
        final boolean isOK = super.saveAsModel( a_model, l_preselectedFile, a_parentComponent );

        // Notify that the current CSET changed.
        ((ModelHandlingPlugin)this.plugin).firePlugInStateChangedEvent(
            new CSETHandlingPluginStateChangedEvent(
                this,
                ((CSETHandlingPlugin)this.plugin),
                a_model,
                CSETHandlingPluginEventEnumeration.CURRENT_CSET_CHANGED ) );

        return isOK;
    }
}
