/*
 * A batch step that logs a notice and then calls the application's exit with true.
 */
package com.renlerex.saf.plugins.batchplugin.tasks;

import com.renlerex.saf.core.Application;
import com.renlerex.util.extensions.ExtensionInterface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Batch task that ends the application without asking to save.
 */
@ExtensionInterface
public class ExitTask extends BatchTask
{
    private static final Logger logger = LoggerFactory.getLogger( ExitTask.class );

    @Override
    public void run()
    {
        // The message is logged before exit is called, so the log records the exit.
        logger.info( "Autorun exits the application." );
        Application.getApplication().exit( true );
    }
}
