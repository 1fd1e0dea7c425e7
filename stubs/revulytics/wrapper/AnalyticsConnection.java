/*
 * Stand-in for the usage-analytics SDK (revulytics.wrapper), which no registry serves. The
 * analytics plug-in (saf/plugins/analyticsplugin) sends its opt-in usage events through this
 * interface; in this build the only implementation, RevulyticsConnection, sends nothing.
 */
package revulytics.wrapper;

import java.util.List;

/**
 * A session with the usage-analytics service.
 */
public interface AnalyticsConnection
{
    void setParameters(RevulyticsParams parameters);

    void trackEvent(String eventName, String category);

    void trackEvent(String eventName, String category, double value);

    void trackEvent(String eventName, String category, List<String> messages);

    void trackEvent(String eventName, String category, String message);

    void trackEvent(String eventName, String category, String message, String details);

    void disconnectSession();
}
