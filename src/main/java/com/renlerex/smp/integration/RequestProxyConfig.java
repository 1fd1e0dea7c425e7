/*
 * Turns one proxy setting into proxy configuration for Apache HttpClient requests and for Orion
 * license parameters. The constructor keeps the setting only when it is enabled, so every other
 * method does nothing or returns null once proxying is off. The two setter methods apply only
 * settings of type "HTTP(S) Connect" whose class is one of the two handled proxy setting classes.
 * Credentials go straight into the Orion params, but HTTP requests get them only through the
 * separate credentials provider.
 */
package com.renlerex.smp.integration;

import com.renlerex.licensing.orion.OrionLicenseParams;
import com.renlerex.smp.proxy.ProxySetting;
import com.renlerex.smp.proxy.ProxySettingPlain;
import com.renlerex.smp.proxy.ProxySettingWithPassword;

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
	private static final Logger logger = LoggerFactory.getLogger(RequestProxyConfig.class);
	
	ProxySetting proxySetting;

	public RequestProxyConfig(ProxySetting proxySetting) {
		// A null setting stays null and a disabled one becomes null, so the later null checks
		// cover both cases.
		if (proxySetting == null || proxySetting.isUseProxy())
			this.proxySetting = proxySetting;
		else
			this.proxySetting = null;
		
		if (this.proxySetting != null) {
			logger.info("Using proxy setting. Class: {}", this.proxySetting.getClass().getSimpleName());
		}
	}

	public void setHttpRequestBaseConfig(HttpRequestBase httpRequest) {
		if (proxySetting != null && "HTTP(S) Connect".equals(proxySetting.getType())) {
			HttpHost proxy;
			if (proxySetting instanceof ProxySettingWithPassword) {
				ProxySettingWithPassword sproxy = (ProxySettingWithPassword)proxySetting;
				proxy = new HttpHost(sproxy.getHost(), sproxy.getPort());
				// Replaces any config already on the request with one built from defaults plus
				// this proxy; username and password are not applied here.
				RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
				httpRequest.setConfig(config);
			}
			else if (proxySetting instanceof ProxySettingPlain) {
				ProxySettingPlain sproxy = (ProxySettingPlain)proxySetting;
				proxy = new HttpHost(sproxy.getHost(), sproxy.getPort());
				RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
				httpRequest.setConfig(config);
			}
		}
	}

	/**
	 * Leaves params untouched when no matching proxy applies.
	 */
	public void setOrionParamsProxySetting(OrionLicenseParams params) {
		if (proxySetting != null && "HTTP(S) Connect".equals(proxySetting.getType())) {
			if (proxySetting instanceof ProxySettingWithPassword) {
				ProxySettingWithPassword sproxy = (ProxySettingWithPassword)proxySetting;
				params.setProxyHost(sproxy.getHost());
				params.setProxyPort(sproxy.getPort());
				params.setProxyUsername(sproxy.getUsername());
				params.setProxyPassword(sproxy.getPassword());
			}
			else if (proxySetting instanceof ProxySettingPlain) {
				ProxySettingPlain sproxy = (ProxySettingPlain)proxySetting;
				params.setProxyHost(sproxy.getHost());
				params.setProxyPort(sproxy.getPort());
			}
		}
	}

	public CredentialsProvider getCredentialsProvider() {
		// Unlike the two setters, this skips the type check; credentials are scoped to the proxy's
		// host and port, and callers must handle the null return.
		if (proxySetting != null && proxySetting instanceof ProxySettingWithPassword) {
			ProxySettingWithPassword sproxy = (ProxySettingWithPassword)proxySetting;
			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			credsProvider.setCredentials(
					new AuthScope(sproxy.getHost(), sproxy.getPort()),
					new UsernamePasswordCredentials(sproxy.getUsername(), sproxy.getPassword()));
			return credsProvider;
		}
		else {
			return null;
		}
	}
}
