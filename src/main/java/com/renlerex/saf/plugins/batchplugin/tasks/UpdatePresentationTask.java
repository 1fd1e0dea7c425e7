/*
 * Refreshes every presentation of the current model as a batch step. It finds the model's
 * PresentationsModel through find and calls PresentationUtils.updatePresentation on each
 * presentation with both flags true. A missing model or a missing presentations model is logged at
 * info level and ends the task.
 */
package com.renlerex.saf.plugins.batchplugin.tasks;

import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.presentationplugin.Presentation;
import com.renlerex.saf.plugins.presentationplugin.PresentationUtils;
import com.renlerex.saf.plugins.presentationplugin.PresentationsModel;
import com.renlerex.util.extensions.ExtensionInterface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public class UpdatePresentationTask extends BatchTask
{
    private static final Logger logger = LoggerFactory.getLogger( UpdatePresentationTask.class );


    @Override
    public void run()
    {
        SModel currentModel = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        if ( currentModel == null )
        {
            logger.info( "No model loaded" );
            return;
        }

        PresentationsModel presentationsModel = currentModel.find( PresentationsModel.class );
        if ( presentationsModel == null )
        {
            logger.info( "No presentations" );
            return;
        }

        Presentation[] presentations = presentationsModel.getPresentations();
        // An empty array is only logged; the loop below then runs zero times, so no return is
        // needed.
        if ( presentations.length == 0 )
        {
            logger.info( "No presentations" );
        }

        for ( Presentation p : presentations )
        {
            PresentationUtils.updatePresentation( p, true, true );
        }
    }

}
