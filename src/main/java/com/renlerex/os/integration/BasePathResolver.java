package com.renlerex.os.integration;

import com.renlerex.smp.BackendEnvironment;

/**
 * Where each backend environment is reached and where its secrets are stored. The server is set
 * by the property com.renlerex.os.backend_url (default: the sign-in server on this machine); each
 * environment is a path below it.
 */
final class BasePathResolver
{
    static final String BACKEND_URL_PROPERTY = "com.renlerex.os.backend_url";

    private static final String DEFAULT_BACKEND_URL = "http://localhost:8089";

    private BasePathResolver()
    {
    }

    static String getBasePath(BackendEnvironment environment)
    {
        String url = System.getProperty(BACKEND_URL_PROPERTY, DEFAULT_BACKEND_URL);
        return url.replaceAll("/+$", "") + "/" + environment.getId();
    }

    static String getLoginUiUrl(BackendEnvironment environment)
    {
        return getBasePath(environment) + "/login";
    }

    static SensitiveDataStorage.Storage getAccessTokenStorage(BackendEnvironment environment)
    {
        return new SensitiveDataStorage.Storage("token-" + environment.getId() + ".integration");
    }

    static SensitiveDataStorage.Storage getBorrowedLicenseStorage(BackendEnvironment environment)
    {
        return new SensitiveDataStorage.Storage("license-" + environment.getId() + ".integration");
    }
}
