/*
 * Plain mutable holder of the proxy host, port, user name and password for the licence client's
 * connection; it checks nothing, so unset strings stay null and an unset port stays 0.
 */
package com.renlerex.licensing.orion;

/**
 * Connection settings of the licence client: the proxy it goes through.
 */
public class OrionLicenseParams {

    private String proxyHost;
    /**
     * Zero until it is set; no range is checked here.
     */
    private int proxyPort;
    private String proxyUsername;
    private String proxyPassword;

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }
}
