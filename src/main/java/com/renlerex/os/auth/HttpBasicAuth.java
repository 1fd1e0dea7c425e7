/*
 * Adds an HTTP Basic Authorization header, built from the stored username and password, to
 * outgoing request headers and leaves query parameters untouched.
 */
package com.renlerex.os.auth;

import java.nio.charset.StandardCharsets;

import org.springframework.http.HttpHeaders;
import org.springframework.util.Base64Utils;
import org.springframework.util.MultiValueMap;

public class HttpBasicAuth implements Authentication {
  private String username;
  private String password;

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  @Override
  public void applyToParams(MultiValueMap<String, String> queryParams, HttpHeaders headerParams) {
    // A header is skipped only when both values are null; a single null becomes empty, so username
    // "u" with a null password encodes "u:".
    if (username == null && password == null) {
      return;
    }
    String str = (username == null ? "" : username) + ":" + (password == null ? "" : password);
    headerParams.add(HttpHeaders.AUTHORIZATION, "Basic " + Base64Utils.encodeToString(str.getBytes(
            StandardCharsets.UTF_8)));
  }
}
