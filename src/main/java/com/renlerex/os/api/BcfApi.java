/*
 * Fetches the user's BCF servers with one GET on /bcf/externalserver through the shared ApiClient,
 * which adds the default headers and authentication and decodes the JSON list.
 */
package com.renlerex.os.api;

import com.renlerex.os.ApiClient;
import com.renlerex.os.model.ExternalServer;

import java.util.List;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestClientException;

/**
 * The BCF servers of the user's account.
 */
public class BcfApi {
  private final ApiClient apiClient;

  public BcfApi() {
    this(new ApiClient());
  }

  public BcfApi(ApiClient apiClient) {
    this.apiClient = apiClient;
  }

  public ApiClient getApiClient() {
    return apiClient;
  }

  /**
   * A failed call throws RestClientException from ApiClient.invokeAPI, and any HTTP status is kept
   * in getStatusCode.
   */
  public List<ExternalServer> externalserverGet() throws RestClientException {
    return apiClient.invokeAPI("/bcf/externalserver", HttpMethod.GET, null, null,
            new ParameterizedTypeReference<List<ExternalServer>>() { });
  }
}
