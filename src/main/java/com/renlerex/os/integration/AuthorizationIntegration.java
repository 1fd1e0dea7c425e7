/*
 * Builds localized HTML error pages and asks the auth service about the old authentication state.
 * The two page builders load a UTF-8 template from the classpath and fill its MessageFormat
 * placeholders from the shared error message bundle. A separate query points a fresh API client at
 * the environment's base path and turns the reply's status code into a yes or no answer.
 */
package com.renlerex.os.integration;

import com.renlerex.os.api.AuthApi;
import com.renlerex.smp.BackendEnvironment;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;

@ExtensionInterface
public class AuthorizationIntegration {
  private static final ResourceBundle messages = OsApiIntegration.getErrorMessages();

  /**
   * Provides an HTML web page dependent on localization, in case the connection to the server
   * fails.
   *
   * @return an HTML web page
   */
  public static String getFallBackHtml() {
    String textHtml = loadResource("/com/renlerex/os/integration/ConnectionFailed.html");

    // MessageFormat treats single quotes in the template as escape characters, so literal
    // apostrophes in the HTML must be doubled.
    MessageFormat formatter = new MessageFormat(textHtml);

    // The arguments fill placeholders {0} to {5} in this order, and a missing bundle key throws
    // MissingResourceException.
    return formatter.format(new Object[]{
            messages.getString("ConnectionFailed.Title"),
            messages.getString("ConnectionFailed.Header"),
            messages.getString("ConnectionFailed.Line1"),
            messages.getString("ConnectionFailed.Line2"),
            messages.getString("ConnectionFailed.Close"),
            messages.getString("ConnectionFailed.ProxySettings")
    });
  }

  public static String getHttpErrorHtml() {
    String textHtml = loadResource("/com/renlerex/os/integration/HttpError.html");

    MessageFormat formatter = new MessageFormat(textHtml);

    // Seven arguments fill {0} to {6}, and the last two reuse the connection-failure close and
    // proxy texts.
    return formatter.format(new Object[]{
            messages.getString("HttpError.Title"),
            messages.getString("HttpError.Header"),
            messages.getString("HttpError.Line1"),
            messages.getString("HttpError.Line2"),
            messages.getString("HttpError.Line3"),
            messages.getString("ConnectionFailed.Close"),
            messages.getString("ConnectionFailed.ProxySettings")
    });
  }

  private static String loadResource(String resourcePath) {
    // A missing resource gives a null stream, which the InputStreamReader constructor rejects with
    // a NullPointerException.
    try (InputStream inputStream = AuthorizationIntegration.class.getResourceAsStream(resourcePath);
         BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
      // Lines are rejoined with "\n", so a trailing newline is dropped and CRLF endings become LF.
      return reader.lines()
              .collect(Collectors.joining("\n"));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Queries the server for the state of the old authentication.
   *
   * @return false if the server responds without content, otherwise true
   */
  public static boolean isNewLicensing(BackendEnvironment backendEnvironment) {
    AuthApi authApi = new AuthApi();
    // The base path must be set before the request so that it reaches the server of the given
    // environment.
    authApi.getApiClient().setBasePath(
            BasePathResolver.getBasePath(backendEnvironment));
    authApi.stateOfOldAuthentication();
    // Only 204 No Content returns false; any other status recorded by the client counts as new
    // licensing.
    if (authApi.getApiClient().getStatusCode() == HttpStatus.NO_CONTENT) {
      return false;
    } else {
      return true;
    }
  }
}
