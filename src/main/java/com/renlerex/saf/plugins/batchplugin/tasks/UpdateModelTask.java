/*
 * Updates an already loaded IFC model with the content of another IFC source as a batch step.
 * updateModel checks both paths by extension (.ifc, .zip or .ifczip, ignoring case), with a
 * separate message for .smc. It then finds the loaded model by the path it came from and checks
 * that the update source exists locally or is reachable through BatchPlugin.urlFound. Finally it
 * passes both to updateIfcModels as one-element arrays. Each failed check logs an error and
 * returns without changing anything.
 */
package com.renlerex.saf.plugins.batchplugin.tasks;

import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.plugins.batchplugin.BatchPlugin;
import com.renlerex.saf.plugins.ifcplugin.IfcPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public class UpdateModelTask extends BatchTask
{
    private final String modelPath;
    private final String updatePath;

    private static final Logger logger = LoggerFactory.getLogger( UpdateModelTask.class );


    public UpdateModelTask( String modelPath, String updatePath )
    {
        this.modelPath = modelPath;
        this.updatePath = updatePath;
    }


    @Override
    public void run()
    {
        updateModel( modelPath, updatePath );
    }


    public String getName()
    {
        // For example, "updateModela.ifc with b.ifc".
        return "updateModel" + modelPath + " with "+updatePath;
    }


    protected void updateModel( String modelToUpdate, String modelAsUpdate )
    {
        // The lowercased copies are used only for the extension tests, so "Model.IFC" passes; the
        // original strings are used for lookup and logging.
        String lowerToUpdate = modelToUpdate.toLowerCase();
        String lowerAsUpdate = modelAsUpdate.toLowerCase();

        if ( !lowerToUpdate.endsWith( ".ifc" ) && !lowerToUpdate.endsWith( ".zip" )
                && !lowerToUpdate.endsWith( ".ifczip" ) )
        {
            if ( lowerToUpdate.endsWith( ".smc" ) )
            {
                logger.error( "Could not update model {}. Updatemodel not possible for files of type" +
                        " .smc", modelToUpdate );
                return;
            }
            logger.error( "Could not update model {}. Unrecognized type of file.", modelToUpdate );
            return;
        }

        if ( !lowerAsUpdate.endsWith( ".ifc" ) && !lowerAsUpdate.endsWith( ".zip" )
                && !lowerAsUpdate.endsWith( ".ifczip" ) )
        {
            if ( lowerAsUpdate.endsWith( ".smc" ) )
            {
                logger.error( "Could not update model {} with file {}. Updatemodel not possible with " +
                        "files of type .smc", modelToUpdate, modelAsUpdate );
                return;
            }
            logger.error( "Could not update model {} with file {}. Unrecognized type for file to" +
                    " update with.", modelToUpdate, modelAsUpdate );
            return;
        }

        File updateFile = new File( modelAsUpdate );
        // The lookup uses the path exactly as given, so it must match the path the model was
        // loaded from.
        SModel modelToChange = BatchPlugin.findModelLoadedFrom( modelToUpdate );


        if ( modelToChange == null)
        {
            logger.error( "Could not update model {}. Model not found.", modelToUpdate );
            return;
        }

        // The URL check runs only when no local file exists; an IOException from it is treated
        // like a missing source.
        if ( !new File( modelAsUpdate ).exists() )
        {
            try
            {
                if ( !BatchPlugin.urlFound( modelAsUpdate ) )
                {
                    logger.error( "Could not update model {}. No model found to update with" +
                            " ({}).", modelToUpdate, modelAsUpdate );
                    return;
                }
            }
            catch ( IOException ex )
            {
                logger.error( "Could not update model {}. No model found to update with" +
                            " ({}).", modelToUpdate, modelAsUpdate );
                    return;
            }
        }

        // The arrays are paired by index: the model at index 0 is updated from the file at index
        // 0.
        IfcPlugin.getInstance().getImportIFCAction().updateIfcModels( new SModel[] { modelToChange },
                    new File[] { updateFile } );


        logger.info( "Updated model: {} with {}", modelToUpdate, modelAsUpdate );
    }
}
