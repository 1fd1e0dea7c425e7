package com.renlerex.os.api;

import com.renlerex.os.ApiClient;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestClientException;

/**
 * Sign-in service: the state of the old authentication and the certificate that signs the tokens.
 */
public class AuthApi {
  private final ApiClient apiClient;

  public AuthApi() {
    this(new ApiClient());
  }

  public AuthApi(ApiClient apiClient) {
    this.apiClient = apiClient;
  }

  public ApiClient getApiClient() {
    return apiClient;
  }

  /**
   * Answers 204 (no content) while the old authentication is in use.
   */
  public String stateOfOldAuthentication() throws RestClientException {
    return apiClient.invokeAPI("/auth/state", HttpMethod.GET, null, null,
            new ParameterizedTypeReference<String>() { });
  }

  /**
   * @return the X.509 certificate of the sign-in server, Base64-encoded
   */
  public String fetchCertificate() throws RestClientException {
    return apiClient.invokeAPI("/auth/certificate", HttpMethod.GET, null, null,
            new ParameterizedTypeReference<String>() { });
  }
}
