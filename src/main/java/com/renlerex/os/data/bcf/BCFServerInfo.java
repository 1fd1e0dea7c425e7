/*
 * Immutable holder describing one external server: its display name, URL, client credentials and
 * scope list. BackendIntegration.getExternalServers returns a list of these.
 */
package com.renlerex.os.data.bcf;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collections;
import java.util.List;

@ExtensionInterface
public class BCFServerInfo
{
    private final String name;
    private final String url;
    private final String clientId;
    private final String clientSecret;
    private final List<String> scopes;


    public BCFServerInfo(
            final String name,
            final String url,
            final String clientId,
            final String clientSecret,
            final List<String> scopes)
    {
        this.name = name;
        this.url = url;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        // Collections.unmodifiableList is a read-only view, not a copy: a null list throws
        // NullPointerException here, and later changes the caller makes to the original list still
        // show through getScopes.
        this.scopes = Collections.unmodifiableList(scopes);
    }


    public String getName()
    {
        return name;
    }


    public String getUrl()
    {
        return url;
    }


    public String getClientId()
    {
        return clientId;
    }


    public String getClientSecret()
    {
        return clientSecret;
    }


    public List<String> getScopes()
    {
        return scopes;
    }
}
