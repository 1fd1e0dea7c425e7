package com.renlerex.webbrowser;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.Scanner;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Http client to access the given url and return HTTP status and the contents of the page.
 *
 * @see org.apache.http.client.methods.CloseableHttpResponse
 */
@ExtensionInterface
public final class HttpResponseStatusContents {

    private static final Logger logger =
            LoggerFactory.getLogger(HttpResponseStatusContents.class);

    /**
     * Empty when no response arrived; getStatus then returns 0.
     */
    private final Optional<Integer> status;

    private final Optional<String> contents;

    /**
     * Creates the result from the given status and contents; either may be null.
     */
    private HttpResponseStatusContents(Integer status, String contentsInPlainText) {
        this.status = Optional.ofNullable(status);
        this.contents = Optional.ofNullable(contentsInPlainText);
    }

    /**
     * Returns true if status code is ok.
     * @return true for a 2xx status code
     */
    public boolean statusOk() {
        return this.status.isPresent()
                && this.status.get() >= 200
                && this.status.get() < 300;
    }

    /**
     * Returns true if a response was received.
     * @return true if a status code is present
     */
    public boolean responseReceived() {
        return this.status.isPresent();
    }

    /**
     * Returns true if status error code.
     * @return true for a 4xx or 5xx status code
     */
    public boolean statusError() {
        // 1xx and 3xx codes count as neither ok nor error.
        return this.status.isPresent()
                && this.status.get() >= 400
                && this.status.get() < 600;
    }

    /**
     * Factory method. Method might return HttpResponse even in case of failure.
     * @param url
     *                  given web address.
     *
     * @return
     *              HttpResponse containing the status and the contents of the page.
     */
    public static HttpResponseStatusContents getUrl(String url) {
        // A new client is built per call and closed in the finally block. useSystemProperties
        // makes it use the JVM's proxy and TLS system properties.
        HttpGet httpGet = new HttpGet(url);
        CloseableHttpClient httpclient = HttpClients.custom().useSystemProperties().build();

        try {
            HttpResponse response = httpclient.execute(httpGet);

            int status = response.getStatusLine().getStatusCode();

            String pageContents = "";
            if (response.getEntity() != null) {
                try (InputStream responseStream = response.getEntity().getContent();
                        Scanner scanner = new Scanner(responseStream, "UTF-8").useDelimiter("\\A") ) {
                    pageContents = scanner.hasNext() ? scanner.next() : "";
                }
            }

            return new HttpResponseStatusContents(status, pageContents);
        } catch (IOException e) {
            logger.warn("Could not open {}.", url, e);
        } finally {
            try {
                httpclient.close();
            } catch (IOException e) {
                logger.warn("Could not close httpclient.", e);
            }
        }

        // Reached only after an IOException was caught. Both fields are empty, so responseReceived
        // returns false.
        return new HttpResponseStatusContents(null, null);
    }

    public int getStatus() {
        return this.status.isPresent() ? this.status.get() : 0;
    }

    public String getContents() {
        // No contents and an empty body both give "".
        return this.contents.isPresent() ? this.contents.get() : "";
    }
}
