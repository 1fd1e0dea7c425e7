/*
 * Opens one classification resource in the running application as a batch step. run hands the
 * stored resource to openClassification. That method checks that the resource exists and that at
 * least one model is loaded, installs the application class loader on the current thread, then
 * passes the resource as a one-element list to ClassificationPlugin.openClassifications with the
 * main frame.
 */
package com.renlerex.saf.plugins.batchplugin.tasks;

import com.renlerex.resource.Resource;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public class OpenClassificationTask extends BatchTask
{
    private final Resource resource;

    private static final Logger logger = LoggerFactory.getLogger( OpenClassificationTask.class );


    public OpenClassificationTask( Resource resource )
    {
        this.resource = resource;
    }


    @Override
    public void run()
    {
        openClassification( resource );
    }


    /**
     * The name is the prefix joined to the resource's string form with no separator.
     */
    public String getName()
    {
        return "openClassification" + resource;
    }


    protected void openClassification( Resource res )
    {
        // A missing resource ends the task before the class loader is changed or any model check
        // is made.
        if ( !res.exists() )
        {
            logger.error( "Resource {} not found!", res.getName() );
            return;
        }

        // The current thread's context class loader is replaced with the application's and stays
        // set after this method returns, whether or not the classification opens.
        ClassLoader contextClassLoader = Application.getClassLoader();
        Thread.currentThread().setContextClassLoader( contextClassLoader );

        // At least one loaded model is required; with none, nothing is opened and only an error is
        // logged.
        if ( ProductModelHandlingPlugin.getInstance().getModels().size() == 0 )
        {
            logger.error( "Classification {} can not be opened. No model open.", res.getName() );
            return;
        }

        // openClassifications takes a list, so the single resource is wrapped in a new one-element
        // list.
        ArrayList<Resource> selectedResources = new ArrayList<Resource>();
        selectedResources.add( res );
        ClassificationPlugin.getInstance().openClassifications(
                Application.getApplication().getFrame(), selectedResources );
        logger.info( "Classification opened: {}", res.getName() );
    }
}
