/*
 * Configures the BCF API client once at construction with a bearer token and the environment's
 * base path, and getExternalServers fetches the list of external servers through it.
 */
package com.renlerex.os.integration;

import com.renlerex.os.api.BcfApi;
import com.renlerex.os.model.ExternalServer;
import com.renlerex.smp.BackendEnvironment;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.List;

@ExtensionInterface
public class ExternalServersIntegration  {

    BcfApi bcfApi = new BcfApi();

    /**
     * The token string is read once here, so every later request from this instance reuses it.
     */
    public ExternalServersIntegration(AccessToken token, BackendEnvironment apiType) {
        bcfApi.getApiClient().setApiKeyPrefix("Bearer");
        bcfApi.getApiClient().setApiKey(token.getToken());
        bcfApi.getApiClient().setBasePath(BasePathResolver.getBasePath(apiType));
    }

    /**
     * Fetches the external servers from the Os Backend.
     * @return A list of external servers.
     */
    public List<ExternalServer> getExternalServers() {
        return bcfApi.externalserverGet();
    }
}
