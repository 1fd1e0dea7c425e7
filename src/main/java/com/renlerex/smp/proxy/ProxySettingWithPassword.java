/*
 * Extends the base proxy setting with a user name and password, both fixed once constructed and
 * read back unchanged.
 */
package com.renlerex.smp.proxy;

/**
 * A proxy that needs a user name and password.
 */
public class ProxySettingWithPassword extends ProxySetting
{
    private final String username;
    private final String password;


    public ProxySettingWithPassword(String host, int port, String type, String username, String password)
    {
        // The base stores host, port and type; its use-proxy flag starts true.
        super(host, port, type);
        this.username = username;
        this.password = password;
    }


    public String getUsername()
    {
        return username;
    }


    public String getPassword()
    {
        return password;
    }
}
