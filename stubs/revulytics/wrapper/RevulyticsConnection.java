/*
 * Stand-in for the usage-analytics SDK (revulytics.wrapper), which no registry serves. This
 * connection sends nothing: it opens no session, every tracked event is dropped (logged at debug
 * level only) and disconnecting does nothing. It says so once when it is created.
 */
package revulytics.wrapper;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A connection to the analytics service that sends nothing.
 */
public class RevulyticsConnection implements AnalyticsConnection
{
    private static final Logger logger = LoggerFactory.getLogger(RevulyticsConnection.class);

    private RevulyticsParams parameters;

    public RevulyticsConnection(RevulyticsParams parameters)
    {
        this.parameters = parameters;
        logger.info("Usage analytics: no analytics SDK in this build, nothing is sent (session {})",
            parameters.getSessionID());
    }

    @Override
    public void setParameters(RevulyticsParams parameters)
    {
        this.parameters = parameters;
    }

    private void drop(String eventName, String category)
    {
        logger.debug("Usage event not sent: {} / {} (server {})", category, eventName, parameters.getServerURL());
    }

    @Override
    public void trackEvent(String eventName, String category)
    {
        drop(eventName, category);
    }

    @Override
    public void trackEvent(String eventName, String category, double value)
    {
        drop(eventName, category);
    }

    @Override
    public void trackEvent(String eventName, String category, List<String> messages)
    {
        drop(eventName, category);
    }

    @Override
    public void trackEvent(String eventName, String category, String message)
    {
        drop(eventName, category);
    }

    @Override
    public void trackEvent(String eventName, String category, String message, String details)
    {
        drop(eventName, category);
    }

    @Override
    public void disconnectSession()
    {
    }
}
