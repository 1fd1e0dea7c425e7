/*
 * Opens one ruleset resource as a batch step. A missing resource is logged as an error and nothing
 * else happens. Otherwise the current thread's context class loader is set to the application's,
 * and the ruleset is opened.
 */
package com.renlerex.saf.plugins.batchplugin.tasks;

import com.renlerex.resource.Resource;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Batch task that opens a ruleset into the checking plugin.
 */
@ExtensionInterface
public class OpenRuleSetTask extends BatchTask
{
    private static final Logger logger = LoggerFactory.getLogger( OpenRuleSetTask.class );

    private final Resource resource;

    public OpenRuleSetTask( Resource resource )
    {
        this.resource = resource;
    }

    @Override
    public void run()
    {
        if ( !resource.exists() )
        {
            logger.error( "Ruleset {} not found!", resource.getName() );
            return;
        }
        // The rules are loaded with the application class loader.
        Thread.currentThread().setContextClassLoader( Application.getClassLoader() );

        // A null result counts as a failure. It is only logged, and run returns normally, so the
        // target's later tasks still run.
        ConstraintModel ruleset = CheckingPlugin.getInstance().getOpenAction().openModel( resource, false );
        if ( ruleset != null )
        {
            logger.info( "Ruleset opened: {}", resource.getName() );
        }
        else
        {
            logger.error( "Ruleset {} could not be opened.", resource.getName() );
        }
    }
}
