package com.renlerex.saf.plugins.proxysettingsplugin;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * The proxy that the program connects through: whether it is used, its host, port and type
 * ("HTTP(S) Connect" or "SOCKS", see sae.smp.ProxySettingUtils) and the optional user name and
 * password. ProxySettingUtils stores and applies them.
 */
@ExtensionInterface
public class ProxySettings
{
    private boolean useProxy;

    private String host;

    private int port;

    private String type;

    private String username;

    private String password;

    public boolean isUseProxy()
    {
        return useProxy;
    }

    public void setUseProxy(boolean useProxy)
    {
        this.useProxy = useProxy;
    }

    public String getHost()
    {
        return host;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }
}
