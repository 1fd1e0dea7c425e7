/*
 * Carries a proxy's host, port and type name with no credentials.
 */
package com.renlerex.smp.proxy;

/**
 * A proxy without authentication.
 */
public class ProxySettingPlain extends ProxySetting
{
    public ProxySettingPlain(String host, int port, String type)
    {
        super(host, port, type);
    }
}
