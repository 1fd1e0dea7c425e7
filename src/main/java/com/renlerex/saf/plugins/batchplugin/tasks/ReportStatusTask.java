/*
 * Copies status-plugin progress into a database through a prepared statement. run only registers
 * this task as a listener, and the work happens later in plugInChanged. Each
 * StatusPluginStateChangedEvent binds the task text to parameter 1 and the progress to parameter
 * 2, then executes the statement. Other events are ignored, and SQL errors are logged.
 */
package com.renlerex.saf.plugins.batchplugin.tasks;

import com.renlerex.saf.core.PlugInStateChangedListener;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.statusplugin.StatusPlugin;
import com.renlerex.saf.plugins.statusplugin.StatusPluginStateChangedEvent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public class ReportStatusTask extends BatchTask implements PlugInStateChangedListener
{
    /**
     * Given by the caller and never closed here; if it is null, every event is ignored.
     */
    private final PreparedStatement statement;

    private static final Logger logger = LoggerFactory.getLogger( ReportStatusTask.class );


    public ReportStatusTask( PreparedStatement s )
    {
        statement = s;
    }


    @Override
    public void run()
    {
        // The listener is not removed here, so it keeps receiving events after run returns.
        StatusPlugin.getInstance().addPlugInStateChangedListener( this );
    }


    @Override
    public void plugInChanged( PluginStateChangedEvent e )
    {
        if ( statement != null )
        {
            if ( e instanceof StatusPluginStateChangedEvent )
            {
                StatusPluginStateChangedEvent ssce = (StatusPluginStateChangedEvent)e;
                try
                {
                    // The statement's first parameter must take the task string and its second the
                    // integer progress.
                    statement.setString( 1, ssce.getTask() );
                    statement.setInt( 2, ssce.getProgress() );
                    statement.execute();
                    logger.info( "ReportStatus updated." );
                }
                catch ( SQLException ex )
                {
                    logger.error( "Failed while running plugInChanged.", ex );
                }
            }
        }
    }
}
