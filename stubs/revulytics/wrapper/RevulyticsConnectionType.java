/*
 * Stand-in for the usage-analytics SDK (revulytics.wrapper), which no registry serves: the
 * protocols a connection may use. Nothing is sent in this build (see RevulyticsConnection).
 */
package revulytics.wrapper;

/**
 * The protocol of a connection.
 */
public enum RevulyticsConnectionType
{
    HTTP, HTTPS, HTTPS_WITH_FALLBACK
}
