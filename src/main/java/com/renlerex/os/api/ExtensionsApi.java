/*
 * Asks the licensing service which extensions apply: the four arguments become query parameters of
 * a GET on /extensions, sent through the shared ApiClient and decoded into an ExtensionsResponse.
 */
package com.renlerex.os.api;

import com.renlerex.os.ApiClient;
import com.renlerex.os.model.ExtensionsResponse;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;

/**
 * The extensions that the user's licence covers.
 */
public class ExtensionsApi {
  private final ApiClient apiClient;

  public ExtensionsApi() {
    this(new ApiClient());
  }

  public ExtensionsApi(ApiClient apiClient) {
    this.apiClient = apiClient;
  }

  public ApiClient getApiClient() {
    return apiClient;
  }

  /**
   * @param productIds comma-separated ids of the licensed extensions
   */
  public ExtensionsResponse getExtensions(String platform, Integer hostMajor, Integer hostMinor,
          String productIds) throws RestClientException {
    MultiValueMap<String, String> query = new LinkedMultiValueMap<>();
    query.add("platform", platform);
    // String.valueOf turns a null major or minor into the text "null", which is then sent as that
    // text; a null platform or productIds is added to the map as a null value.
    query.add("hostMajor", String.valueOf(hostMajor));
    query.add("hostMinor", String.valueOf(hostMinor));
    query.add("productIds", productIds);
    return apiClient.invokeAPI("/extensions", HttpMethod.GET, query, null,
            new ParameterizedTypeReference<ExtensionsResponse>() { });
  }
}
