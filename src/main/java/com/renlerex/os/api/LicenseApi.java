package com.renlerex.os.api;

import com.renlerex.os.ApiClient;
import com.renlerex.os.model.ConfigurationResponse;
import com.renlerex.os.model.LicenseRequest;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestClientException;

/**
 * Licence service: check-out, check-in and the licensing configuration.
 */
public class LicenseApi {
  private final ApiClient apiClient;

  public LicenseApi() {
    this(new ApiClient());
  }

  public LicenseApi(ApiClient apiClient) {
    this.apiClient = apiClient;
  }

  public ApiClient getApiClient() {
    return apiClient;
  }

  /**
   * @return the licence as a signed JWT
   */
  public String checkout(LicenseRequest request) throws RestClientException {
    return apiClient.invokeAPI("/licenses/checkout", HttpMethod.POST, null, request,
            new ParameterizedTypeReference<String>() { });
  }

  /**
   * @param licenseId the id (jti) of the checked-out licence
   */
  public void checkin(String licenseId) throws RestClientException {
    apiClient.invokeAPI("/licenses/checkin/" + licenseId, HttpMethod.POST, null, null,
            new ParameterizedTypeReference<Void>() { });
  }

  /**
   * @return the offline licence ticket (ticket.key) of the requested product
   */
  public String offlineTicket(LicenseRequest request) throws RestClientException {
    return apiClient.invokeAPI("/licenses/offline/ticket", HttpMethod.POST, null, request,
            new ParameterizedTypeReference<String>() { });
  }

  public ConfigurationResponse getConfiguration() throws RestClientException {
    return apiClient.invokeAPI("/licenses/configuration", HttpMethod.GET, null, null,
            new ParameterizedTypeReference<ConfigurationResponse>() { });
  }
}
