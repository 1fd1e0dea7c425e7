package com.renlerex.os;

import com.renlerex.os.auth.Authentication;

import java.util.ArrayList;
import java.util.List;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Client of the licensing web service: sends the requests of the API classes to the base path and
 * keeps the status of the last response.
 */
public class ApiClient {
  private final RestTemplate restTemplate;
  private final HttpHeaders defaultHeaders = new HttpHeaders();
  private final List<Authentication> authentications = new ArrayList<>();
  private String basePath = "";
  private String apiKey;
  private String apiKeyPrefix;
  private HttpStatus statusCode;

  public ApiClient() {
    this(new RestTemplate());
  }

  public ApiClient(RestTemplate restTemplate) {
    this.restTemplate = restTemplate;
  }

  public String getBasePath() {
    return basePath;
  }

  public ApiClient setBasePath(String basePath) {
    this.basePath = basePath;
    return this;
  }

  /**
   * The key is sent in the Authorization header, after the prefix (e.g. "Bearer").
   */
  public void setApiKey(String apiKey) {
    this.apiKey = apiKey;
  }

  public void setApiKeyPrefix(String apiKeyPrefix) {
    this.apiKeyPrefix = apiKeyPrefix;
  }

  /**
   * Sets a header sent with every request; a later value for the same name replaces the earlier.
   */
  public ApiClient addDefaultHeader(String name, String value) {
    defaultHeaders.set(name, value);
    return this;
  }

  public void addAuthentication(Authentication authentication) {
    authentications.add(authentication);
  }

  /**
   * Status of the last response, or null when the server gave none.
   */
  public HttpStatus getStatusCode() {
    return statusCode;
  }

  /**
   * Sends a request and returns the decoded body. An error status or a failed connection throws
   * a RestClientException; the status, if any, is kept for getStatusCode.
   */
  public <T> T invokeAPI(String path, HttpMethod method, MultiValueMap<String, String> queryParams,
          Object body, ParameterizedTypeReference<T> returnType) throws RestClientException {
    statusCode = null;
    MultiValueMap<String, String> query = new LinkedMultiValueMap<>();
    if (queryParams != null) {
      query.addAll(queryParams);
    }
    HttpHeaders headers = new HttpHeaders();
    headers.addAll(defaultHeaders);
    if (apiKey != null) {
      headers.set(HttpHeaders.AUTHORIZATION, apiKeyPrefix == null ? apiKey : apiKeyPrefix + " " + apiKey);
    }
    for (Authentication authentication : authentications) {
      authentication.applyToParams(query, headers);
    }
    if (body != null) {
      headers.setContentType(MediaType.APPLICATION_JSON);
    }
    String uri = UriComponentsBuilder.fromHttpUrl(basePath + path).queryParams(query).build().encode()
            .toUriString();
    try {
      ResponseEntity<T> response = restTemplate.exchange(uri, method, new HttpEntity<>(body, headers),
              returnType);
      statusCode = response.getStatusCode();
      return response.getBody();
    } catch (HttpStatusCodeException e) {
      statusCode = e.getStatusCode();
      throw e;
    }
  }
}
