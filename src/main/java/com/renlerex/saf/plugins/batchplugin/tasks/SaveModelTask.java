/*
 * Saves the currently open model to a fixed path, creating missing parent directories first. The
 * save goes through the model-handling save-as action with the main frame; without an open model
 * only an error is logged.
 */
package com.renlerex.saf.plugins.batchplugin.tasks;

import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public class SaveModelTask extends BatchTask
{
    private final File file;

    private static final Logger logger = LoggerFactory.getLogger( SaveModelTask.class );


    public SaveModelTask( String path )
    {
        file = new File( path );
    }


    @Override
    public void run()
    {
        SModel currentModel = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        if ( currentModel != null )
        {
            File parentFile = file.getParentFile();
            // A bare file name has no parent, so getParentFile returns null and no directory is
            // created; the result of mkdirs is not checked.
            if ( parentFile != null )
            {
                parentFile.mkdirs();
            }
            ProductModelHandlingPlugin.getInstance().getSaveAsAction().saveAsModel( currentModel,
                    file, true, Application.getApplication().getFrame() );
            logger.info( "Model saved to {}", file );
        }
        else
        {
            logger.error( "Could not save model. No model found open." );
        }
    }
}
