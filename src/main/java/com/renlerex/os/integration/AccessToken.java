package com.renlerex.os.integration;

import com.renlerex.smp.BackendEnvironment;
import com.renlerex.smp.IntegrationCallBackHandler;
import com.renlerex.smp.IntegrationLoginDetails;
import com.renlerex.util.extensions.ExtensionInterface;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jws;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestClientException;

/**
 * Holds a raw JWT access token and replaces it through the callback handler's login when it is
 * missing or about to expire.
 */
@ExtensionInterface
public class AccessToken {

  private static final Logger LOGGER = LoggerFactory.getLogger(AccessToken.class);

  // The raw access token string
  private String token;

  public AccessToken(String aToken) {
    this.token = aToken;
  }

  /**
   * A method for verifying the access token validity.
   *
   * @param thresholdTimeInMillis the time from now on till which the token should be valid
   * @return is the access token valid
   */
  public boolean isValid(long thresholdTimeInMillis, BackendEnvironment backendEnvironment) {
    boolean isValid = false;
    try {
      Jws<Claims> claims = JWTUtils.convertTokenToJWS(token, backendEnvironment);
      isValid = !JWTUtils.isLicenseExpiring(claims, thresholdTimeInMillis);
    } catch (IntegrationException iex) {
      LOGGER.error("The token is not valid.", iex);
    } catch (RestClientException re) {
      LOGGER.error("Unable to connect to retrieve the validation certificate.", re);
    } catch (ExpiredJwtException e) {
      LOGGER.error("Credentials are expired: {}",
              e.getMessage());
    }
    return isValid;
  }

  /**
   * Authorizes and stores the requested token or returns the stored token if still valid. If the
   * token is NULL or not valid anymore, then a new token is requested through an authorization.
   *
   * @param callBackHandler the handler for the callback actions
   * @return an {@link AccessToken} instance with a valid token.
   */
  AccessToken ensureValid(IntegrationCallBackHandler callBackHandler,
          BackendEnvironment backendEnvironment) {
    // Despite its name, this is true when the existing token fails the check and must be replaced.
    boolean available = false;
    if (token != null) {
      // The token must stay valid for the next 48 hours
      available = !isValid(172800000L, backendEnvironment);
    }
    if (token == null || available) {
      if (available) {
        LOGGER.info("Access token can not be validated or it is not valid. Starting Register "
                + "Dialog.");
      }
      // A declined login leaves the token null; this same instance is returned either way.
      token = requestToken(callBackHandler, backendEnvironment);
    }
    return this;
  }

  /**
   * Gets whether the token is missing or not.
   *
   * @return whether the token is missing or not.
   */
  boolean isAbsent() {
    // An empty string counts as absent here, whereas ensureValid only treats null as missing.
    return token == null || token.isEmpty();
  }

  static String requestToken(IntegrationCallBackHandler callBackHandler,
          BackendEnvironment backendEnvironment) {
    String newToken = null;
    IntegrationLoginDetails loginDetails = callBackHandler.getUsernameAndPasswordOrOffline();
    if (loginDetails != null) {
      newToken = loginDetails.getAccessToken();
      storeToken(newToken, callBackHandler, backendEnvironment);
    }
    return newToken;
  }

  static void storeToken(String accessToken, IntegrationCallBackHandler callBackHandler,
          BackendEnvironment backendEnvironment) {
    // Persisted only when the user chose to stay logged in; a storage failure is logged, not
    // rethrown, so the token is still returned.
    if (callBackHandler.keepLoggedIn()) {
      try {
        SensitiveDataStorage.storeSecret(callBackHandler.getLicensingParentFolder(),
                accessToken, BasePathResolver.getAccessTokenStorage(backendEnvironment));
      } catch (Exception e) {
        LOGGER.error("An error Occurred while trying to store the Access Token.", e);
      }
    }
  }

  /**
   * Get the token.
   *
   * @return the token
   */
  String getToken() {
    return token;
  }
}
