package com.renlerex.webbrowser;

import com.renlerex.util.extensions.ExtensionInterface;

import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util class for browser.
 */
@ExtensionInterface
public class BrowserUtils {

    private static final Logger logger = LoggerFactory.getLogger(BrowserUtils.class);

    /**
     * Helper method to extract parameters from url and creates parameters string from it.
     *
     * @param url url to read the parameters from
     * @return parameters joined with '&', or an empty string
     */
    public static String extractParametersAsString(String url) {
        try {
            URIBuilder builder = new URIBuilder(url);
            List<NameValuePair> urlParams = builder.getQueryParams();

            StringBuilder stringParams = new StringBuilder();

            for (NameValuePair param : urlParams) {
                // Values are written as URIBuilder decoded them, not re-encoded, so "b=x%20y"
                // comes back as "b=x y".
                stringParams.append(param.getName() + "=" + param.getValue() + "&");
            }

            if (stringParams.length() > 0) {
                // Drops the trailing '&' left by the loop, so "a=1&b=2&" becomes "a=1&b=2". No
                // query pairs gives the empty string below.
                return stringParams.substring(0, stringParams.length() - 1);
            } else {
                return "";
            }
        } catch (URISyntaxException e) {
            logger.warn("Could not extract parameters from url.");
            return "";
        }
    }

    public static boolean hasParameters(String url) {
        try {
            URIBuilder builder = new URIBuilder(url);
            List<NameValuePair> urlParams = builder.getQueryParams();
            // Any query pair counts, even one without a value.
            if (urlParams == null || urlParams.isEmpty()) {
                return false;
            } else {
                return true;
            }
        } catch (URISyntaxException e) {
            logger.warn("Could not determine if url has parameters.");
            return false;
        }
    }

    /**
     * Helper method to extract url without parameters part.
     *
     * @param url url to strip
     * @return scheme, host and path of the url, or null if the url is invalid
     */
    public static String extractPlainUrl(String url) {
        String plainUrl = null;

        try {
            URIBuilder builder = new URIBuilder(url);
            plainUrl = builder.getScheme() + "://" + builder.getHost() + "" + builder.getPath();
        } catch (URISyntaxException e) {
            logger.warn("Could not extract plain url from url.");
        }

        return plainUrl;
    }

    /**
     * Adds a parameter to the url.
     *
     * @param url url to extend
     * @param name parameter name
     * @param value parameter value
     * @return url with the parameter, or the given url if it is invalid
     */
    public static String addParameter(String url, String name, String value) {
        try {
            URIBuilder builder = new URIBuilder(url);
            // addParameter appends, so an existing parameter with the same name stays and appears
            // twice.
            builder.addParameter(name, value);
            return builder.build().toString();
        } catch (URISyntaxException e) {
            logger.warn("Could not add parameter to url.");
        }

        return url;
    }

    /**
     * Adds parameters from string to the url.
     *
     * @param url url to extend
     * @param parameters parameters in the form name=value joined with '&'
     * @return url with the parameters, or the given url if it is invalid
     */
    public static String addParametersAsString(String url, String parameters) {
        // Null or empty parameters return the url unchanged without parsing it.
        if (parameters == null || parameters.isEmpty()) {
            return url;
        }

        try {
            URIBuilder builder = new URIBuilder(url);
            String[] parametersSplitted = parameters.split("&");
            for (String parameter : parametersSplitted) {
                // Only pieces that split into exactly two parts are added. "a", "a=" and "a=b=c"
                // are skipped silently.
                String[] keyValue = parameter.split("=");
                if (keyValue != null && keyValue.length == 2) {
                    builder.addParameter(keyValue[0], keyValue[1]);
                }
            }

            // Any invalid url falls through to return the given url unchanged.
            return builder.build().toString();
        } catch (URISyntaxException e) {
            logger.warn("Could not add parameter as string to url.");
        }

        return url;
    }
}
