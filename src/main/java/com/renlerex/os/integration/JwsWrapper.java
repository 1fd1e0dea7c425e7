package com.renlerex.os.integration;

import com.renlerex.smp.BackendEnvironment;
import com.renlerex.util.extensions.ExtensionInterface;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;

/**
 * A licence as the backend sends it: the signed string and its verified claims.
 */
@ExtensionInterface
public class JwsWrapper
{
    private final String licenseString;
    private final Jws<Claims> licenseJws;

    /**
     * Verifies the licence against the environment's certificate; an invalid or expired one
     * throws.
     */
    public JwsWrapper(String licenseString, BackendEnvironment environment)
    {
        this.licenseString = licenseString;
        this.licenseJws = JWTUtils.convertTokenToJWS(licenseString, environment);
    }

    public String getLicenseString()
    {
        return licenseString;
    }

    public Jws<Claims> getLicenseJws()
    {
        return licenseJws;
    }
}
