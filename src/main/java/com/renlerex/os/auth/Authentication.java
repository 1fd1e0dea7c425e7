package com.renlerex.os.auth;

import org.springframework.http.HttpHeaders;
import org.springframework.util.MultiValueMap;

/**
 * Adds the credentials of one authentication scheme to a request.
 */
public interface Authentication {
  void applyToParams(MultiValueMap<String, String> queryParams, HttpHeaders headerParams);
}
