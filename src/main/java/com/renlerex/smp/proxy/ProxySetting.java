package com.renlerex.smp.proxy;

/**
 * A proxy that the licensing connections go through. The type is the proxy type name of the
 * proxy settings, e.g. "HTTP(S) Connect".
 */
public abstract class ProxySetting
{
    private final String host;
    private final int port;
    private final String type;
    private boolean useProxy = true;


    protected ProxySetting(String host, int port, String type)
    {
        this.host = host;
        this.port = port;
        this.type = type;
    }


    public String getHost()
    {
        return host;
    }


    public int getPort()
    {
        return port;
    }


    public String getType()
    {
        return type;
    }


    public boolean isUseProxy()
    {
        return useProxy;
    }


    public void setUseProxy(boolean useProxy)
    {
        this.useProxy = useProxy;
    }
}
