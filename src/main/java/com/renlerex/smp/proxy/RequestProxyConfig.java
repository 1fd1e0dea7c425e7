/*
 * Turns an optional ProxySetting into proxy configuration for Apache HttpClient requests and for
 * OrionLicenseParams. The constructor keeps the setting only when isUseProxy is true, so every
 * later method treats a disabled proxy the same as none. Each method branches on the concrete
 * type: ProxySettingWithPassword supplies host, port and credentials, ProxySettingPlain only host
 * and port, and any other subtype changes nothing. Route and credentials are applied separately,
 * so an authenticated HTTP proxy needs both setHttpRequestBaseConfig and getCredentialsProvider.
 */
package com.renlerex.smp.proxy;

import com.renlerex.licensing.orion.OrionLicenseParams;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestProxyConfig {

    private static final Logger LOG = LoggerFactory.getLogger(RequestProxyConfig.class);

    ProxySetting setting;

    public RequestProxyConfig(ProxySetting setting) {
        // A null argument stays null; a non-null one with useProxy false is dropped to null.
        this.setting = (setting == null || setting.isUseProxy()) ? setting : null;

        if (this.setting != null) {
            LOG.info("Using proxy setting. Class: " + this.setting.getClass().getSimpleName());
        }
    }

    /**
     * Replaces the request's whole RequestConfig with one that sets only the proxy, so any config
     * set earlier on this request is lost.
     */
    public void setHttpRequestBaseConfig(HttpRequestBase request) {
        if (setting != null) {
            if (setting instanceof ProxySettingWithPassword) {
                final ProxySettingWithPassword actualSetting = (ProxySettingWithPassword) setting;
                final HttpHost proxy = new HttpHost(actualSetting.getHost(), actualSetting.getPort());
                final RequestConfig config = RequestConfig.custom().setProxy(proxy).build();

                request.setConfig(config);
            } else if (setting instanceof ProxySettingPlain) {
                final ProxySettingPlain actualSetting = (ProxySettingPlain) setting;
                final HttpHost proxy = new HttpHost(actualSetting.getHost(), actualSetting.getPort());
                final RequestConfig config = RequestConfig.custom().setProxy(proxy).build();

                request.setConfig(config);
            }
        }
    }

    /**
     * Username and password are copied only for the password variant; the plain variant leaves
     * those fields of the params untouched.
     */
    public void setOrionParamsProxySetting(OrionLicenseParams orionParams) {
        if (setting != null) {
            if (setting instanceof  ProxySettingWithPassword) {
                final ProxySettingWithPassword actualSetting = (ProxySettingWithPassword) setting;

                orionParams.setProxyHost(actualSetting.getHost());
                orionParams.setProxyPort(actualSetting.getPort());
                orionParams.setProxyUsername(actualSetting.getUsername());
                orionParams.setProxyPassword(actualSetting.getPassword());

            } else if (setting instanceof  ProxySettingPlain) {
                final ProxySettingPlain actualSetting = (ProxySettingPlain) setting;

                orionParams.setProxyHost(actualSetting.getHost());
                orionParams.setProxyPort(actualSetting.getPort());
            }
        }
    }

    /**
     * Credentials are scoped to the proxy's host and port. Null for no proxy or the plain variant,
     * which DataCollectorIntegration uses to pick a default client.
     */
    public CredentialsProvider getCredentialsProvider() {
        if (setting != null && setting instanceof ProxySettingWithPassword) {
            final ProxySettingWithPassword actualSetting = (ProxySettingWithPassword) setting;

            final CredentialsProvider credsProvider = new BasicCredentialsProvider();
            credsProvider.setCredentials(
                    new AuthScope(actualSetting.getHost(), actualSetting.getPort()),
                    new UsernamePasswordCredentials(
                            actualSetting.getUsername(),
                            actualSetting.getPassword()
                    )
            );

            return credsProvider;
        }

        return null;
    }
}
