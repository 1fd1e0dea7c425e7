/*
 * Reports license events to a collector HTTP service. Each public send method logs the event and
 * passes a command name, timestamp, length and status to callProcessWebService, which builds a
 * JSON body by hand and POSTs it to address plus "/process?asynch=true". The request goes through
 * the proxy route from RequestProxyConfig, and a fresh client gets the proxy credentials when they
 * exist. The scheduling mode is mutable state read by every later send, so setScheduling must run
 * before the events it should label. A null or empty address makes each send only log, and HTTP
 * failures are logged rather than thrown to callers.
 */
package com.renlerex.smp.integration;

import com.renlerex.smp.DataCollectorInterface;
import com.renlerex.smp.proxy.RequestProxyConfig;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Class to send events to HTTP server */
public class DataCollectorIntegration implements DataCollectorInterface {

    private static final Logger LOG = LoggerFactory.getLogger(DataCollectorIntegration.class);

    /**
     * Used only for log lines, in the default locale's date-time style; the JSON body carries the
     * raw millisecond value instead.
     */
    private final DateFormat dateFormat = DateFormat.getDateTimeInstance();

    /**
     * Null or empty disables every HTTP send in callProcessWebService.
     */
    private final String address;
    private final RequestProxyConfig proxyConfig;

    private final String userName;
    private final String computerName;
    private final String namedDomain;
    /**
     * Sent as the "pool" field of every request.
     */
    private final String anonDomain;

    // for whether SMP is run in the floating or named mode.
    private ApplicationIntegration.LicensingScheduling scheduling =
            ApplicationIntegration.LicensingScheduling.FLOATING;

    /**
     * Creates new instance of {@code DataCollectorIntegration}.
     *
     * @param address Http address or null if Collector not configured
     * @param userName - NamedUser name
     * @param computerName - computer name in collector
     * @param namedDomain - domain name in collector
     * @param anonDomain - domain name in collector
     */
    DataCollectorIntegration(
            final String address,
            final RequestProxyConfig proxyConfig,
            final String userName,
            final String computerName,
            final String namedDomain,
            final String anonDomain
    ) {
        this.address = address;
        this.proxyConfig = proxyConfig;
        this.userName = userName;
        this.computerName = computerName;
        this.namedDomain = namedDomain;
        this.anonDomain = anonDomain;
    }

    /**
     * A refused checkout goes out as a "checkout" command with length 0 and status 17, unlike the
     * status 0 of the success paths.
     */
    public void sendDenialMessage(final long timeStamp) {
        LOG.info("License checked out denied at " + this.formatTimeStamp(timeStamp));
        int status = 17;
        callProcessWebService("checkout", timeStamp, 0, status);
    }

    private String formatTimeStamp(final long timeStamp) {
        return dateFormat.format(new Date(timeStamp));
    }

    /**
     * checkoutLength is logged as seconds and sent unchanged as "length"; the current scheduling
     * value goes into both the log and the "type" field.
     */
    public void sendLicenseCheckedOutMessage(final long timeStamp, final long checkoutLength) {
        LOG.info(
                "License checked out at " + this.formatTimeStamp(timeStamp) + " for " + checkoutLength +
                        " seconds. License type = " + scheduling
        );
        final int status = 0;
        callProcessWebService("checkout", timeStamp, checkoutLength, status);
    }

    /**
     * Check-in reuses the same POST with command "checkin", length 0 and status 0.
     */
    public void sendLicenseCheckedIn(final long timeStamp) {
        LOG.info("License checked in at " + this.formatTimeStamp(timeStamp));
        final int status = 0;
        callProcessWebService("checkin", timeStamp, 0, status);
    }

    /**
     * Changes the "type" reported by every later send; the field starts as FLOATING.
     */
    void setScheduling(final ApplicationIntegration.LicensingScheduling scheduling) {
        this.scheduling = scheduling;
    }

    ApplicationIntegration.LicensingScheduling getScheduling() {
        return scheduling;
    }

    // Escapes backslashes and quotes so the value stays inside its JSON string; null stays null.
    private static String escapeJson(final String value) {
        // The caller then concatenates the returned null, so a null field is sent as the quoted
        // text null, e.g. "user":"null".
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added before quotes are not doubled
        // again: a\b"c becomes a\\b\"c.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private void callProcessWebService(
            final String command, final long timeStamp, final long time, final int status
    ) {

        // The event is dropped here with no HTTP call; the caller's log line is its only trace.
        if (address == null || address.isEmpty()) {
            return;
        }

        final String requestURL = address + "/process?asynch=true";
        // A new client is built on each call, with proxy credentials only when the configuration
        // provides them.
        final CloseableHttpClient httpClient = getHttpClient();

        final HttpPost httpPost = new HttpPost(requestURL);
        // Sets the per-request proxy route; with no proxy configured the request keeps the
        // client's defaults.
        proxyConfig.setHttpRequestBaseConfig(httpPost);

        // create jSON entity
        final String jsonData = "{\"user\":\"" + escapeJson(this.userName) + "\"," +
                "\"computerName\":\"" + escapeJson(this.computerName) + "\"," +
                "\"pool\":\"" + escapeJson(this.anonDomain) + "\"," +
                "\"timestamp\":" + timeStamp + "," +
                "\"command\":\"" + command + "\"," +
                "\"length\":" + time + "," +
                "\"type\":\"" + this.scheduling.name() + "\"," +
                "\"status\":" + status + "}";

        final StringEntity requestEntity =
                new StringEntity(
                        jsonData,
                        ContentType.APPLICATION_JSON
                );

        httpPost.setHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());

        httpPost.setEntity(requestEntity);

        ResponseHandler<byte[]> responseHandler = new ResponseHandler<byte[]>() {

            @Override
            public byte[] handleResponse(final HttpResponse response)
                    throws ClientProtocolException, IOException {
                HttpEntity entity = response.getEntity();

                // Any status other than 200 becomes an IOException, which the catch below logs; a
                // missing status line counts as success.
                if (
                    response.getStatusLine() != null &&
                            HttpStatus.SC_OK != response.getStatusLine().getStatusCode()
                ) {
                    final String errorMsg =
                            "Server error " + response.getStatusLine().getStatusCode();
                    throw new IOException(errorMsg);
                } else {
                    if (entity != null) {
                        // The body bytes are read, but execute's return value is discarded by the
                        // caller.
                        return EntityUtils.toByteArray(entity);
                    } else {
                        return null;
                    }
                }
            }
        };
        try {
            httpClient.execute(httpPost, responseHandler);
        } catch (Exception ex) {
            LOG.error("Error while call collector POST web service: ", ex);
        }
    }

    /**
     * Returns a client using the proxy credentials as its default provider when the proxy needs
     * authentication, otherwise a default client.
     */
    private CloseableHttpClient getHttpClient() {

        final CredentialsProvider credsProvider = proxyConfig.getCredentialsProvider();
        final CloseableHttpClient httpClient;

        if (credsProvider != null) {
            final HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
            httpClientBuilder.setDefaultCredentialsProvider(credsProvider);
            httpClient = httpClientBuilder.build();
        } else {
            httpClient = HttpClients.createDefault();
        }

        return httpClient;
    }
}
