package com.renlerex.smp;

import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class IntegrationLoginDetails
{
    private String username;
    private String password;
    /**
     * Session token from oAuth2 login.
     */
    private String accessToken;

    /**
     * Defaults to online; only the boolean constructor or setOnline changes it. The field is a
     * boxed Boolean, so setOnline(null) makes getOnline return null.
     */
    private Boolean online = Boolean.TRUE;

    /**
     * This boolean is used to indicate that the current user is a viewer.
     */
    private boolean viewer = false;

    /**
     * This password is optional.
     */
    private String licensingPassword;
    private String smvProKey;


    public IntegrationLoginDetails(String username, String password)
    {
        this.username = username;
        this.password = password;
    }


    /**
     * Token login leaves username and password null.
     */
    public IntegrationLoginDetails(String accessToken)
    {
        setAccessToken(accessToken);
    }


    public IntegrationLoginDetails()
    {
    }


    /**
     * For SMV-Pro
     */
    public IntegrationLoginDetails(String username, String password, String smvProKey)
    {
        // Chains to the two-argument constructor so username and password are set the same way,
        // then adds the key.
        this(username, password);
        this.smvProKey = smvProKey;
    }


    /**
     * This is used in situations when we wish to explicitly state we are about to perform an offline license activation for some product.
     *
     * @param online setting online should always be false since we will not know credentials for the user in this context.
     */
    public IntegrationLoginDetails(boolean online)
    {
        // Passing true throws a RuntimeException, so this constructor can only build offline
        // details.
        if (online) {
            throw new RuntimeException("Only false should be passed to this constructor");
        }

        this.online = online;
    }


    public String getUsername()
    {
        // Trims on every read, while the setter and constructors store the raw value. Null stays
        // null.
        return (username != null) ? username.trim() : null;
    }


    public void setUsername(String username)
    {
        this.username = username;
    }


    public String getPassword()
    {
        return password;
    }


    public Boolean getOnline()
    {
        return online;
    }


    public void setOnline(Boolean online)
    {
        this.online = online;
    }


    public String getLicensingPassword()
    {
        return licensingPassword;
    }


    public void setLicensingPassword(String licensingPassword)
    {
        this.licensingPassword = licensingPassword;
    }


    public String getSmvProKey()
    {
        return smvProKey;
    }


    public void setSmvProKey(String smvProKey)
    {
        this.smvProKey = smvProKey;
    }


    public boolean isViewer()
    {
        return viewer;
    }


    public void setViewer(boolean viewer)
    {
        this.viewer = viewer;
    }


    public String getAccessToken()
    {
        return accessToken;
    }


    public void setAccessToken(String accessToken)
    {
        this.accessToken = accessToken;
    }
}
