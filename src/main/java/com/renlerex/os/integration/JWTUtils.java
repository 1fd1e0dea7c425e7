/*
 * Static helpers for license tokens. convertTokenToJWS parses a token and checks its signature
 * against the backend environment's certificate, and the other methods read claims from the parsed
 * result. The claim names come from the nested enum, and each getter has its own fallback for a
 * missing claim: false for borrowed, true for trial, an empty list for extensions, an empty string
 * for hardware info, null for product and an empty ProductVersion for the version.
 */
package com.renlerex.os.integration;

import com.renlerex.os.model.ProductType;
import com.renlerex.os.model.ProductVersion;
import com.renlerex.smp.BackendEnvironment;
import com.renlerex.util.extensions.ExtensionInterface;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public class JWTUtils
{
    private static final Logger log = LoggerFactory.getLogger( JWTUtils.class );

    /**
     * Maps each custom license claim to its JSON key in the token body.
     */
    public enum OsApiJWTClaims
    {
        REFRESH("rfr"),
        BORROWED("borrowed"),
        PRODUCT_VERSION("product-version"),
        EXTENSIONS("extensions"),
        PRODUCT("product"),
        TRIAL("trial"),
        HARDWARE_INFO("hardware-info");

        private String key;

        OsApiJWTClaims(String key)
        {
            this.key = key;
        }

        public String getKey()
        {
            return key;
        }
    }

    public static boolean getBorrowed(Jws<Claims> jws)
    {
        // A claim present with a non-Boolean value makes this cast throw ClassCastException.
        return (Boolean) ((Claims) jws.getBody()).getOrDefault(OsApiJWTClaims.BORROWED.getKey(), false);
    }

    public static int getRecommendedRefreshTime(Jws<Claims> jws)
    {
        // The issue time is converted to epoch seconds so that it can be subtracted from the
        // refresh claim.
        long issuedAt = ((Claims) jws.getBody()).getIssuedAt().getTime() / 1000L;
        long checkoutTime = getLicenseType(jws).getCheckoutTime();

        long rfrTimeNum = 3600L;
        // A present refresh claim is treated as an absolute time in epoch seconds, while a missing
        // claim falls back to the license type's checkout time.
        if(((Claims) jws.getBody()).containsKey(OsApiJWTClaims.REFRESH.getKey()))
        {
            Object rfrTime = ((Claims) jws.getBody()).get(OsApiJWTClaims
                                                              .REFRESH.getKey());
            if(rfrTime instanceof Integer)
            {
                rfrTimeNum = ((Integer) rfrTime).intValue();
            }
            else if(rfrTime instanceof Long)
            {
                rfrTimeNum = (Long) rfrTime;
            }
        }
        else
        {
            // Example without the claim: issuedAt 1000 and checkout time 600 give 1600, so the
            // result below is 600.
            rfrTimeNum = issuedAt + checkoutTime;
        }
        
        // The difference is narrowed to int, in seconds.
        return Long.valueOf(rfrTimeNum - issuedAt).intValue();
    }

    public static LicenseType getLicenseType(Jws<Claims> jws)
    {
        return getBorrowed(jws) ? LicenseType.BORROWED : LicenseType.FLOATING;
    }

    public static ProductVersion getProductVersion(Jws<Claims> jws)
    {

        // The version claim arrives as a JSON object with integer major and minor entries.
        LinkedHashMap<String, Integer> productVersionValue =
            (LinkedHashMap<String, Integer>) (((Claims) jws.getBody()).getOrDefault(OsApiJWTClaims
                                                                                        .PRODUCT_VERSION
                                                                                        .getKey(),
                                                                                    null));
        if(productVersionValue != null) {

            return new ProductVersion().major(productVersionValue.get("major"))
                .minor(productVersionValue.get("minor"));
        }
        return new ProductVersion();
    }

    public static List<Object> getExtensions(Jws<Claims> jws)
    {
        return (List<Object>) ((Claims) jws.getBody()).getOrDefault(OsApiJWTClaims.EXTENSIONS.getKey(),
                                                     new ArrayList<Object>());
    }

    public static ProductType getProductType(Jws<Claims> jws)
    {
        String claimedProductType =
            (String) ((Claims) jws.getBody()).getOrDefault(OsApiJWTClaims.PRODUCT.getKey(), null);
        // Enum.valueOf throws IllegalArgumentException for a name that has no matching ProductType
        // after uppercasing.
        return claimedProductType != null && !claimedProductType.isEmpty() ? ProductType.valueOf(claimedProductType.toUpperCase()) : null;
    }

    public static boolean isTrialLicense(Jws<Claims> jws)
    {
        // A missing trial claim counts as a trial license.
        return (Boolean) ((Claims) jws.getBody()).getOrDefault(OsApiJWTClaims.TRIAL.getKey(), true);
    }

    public static String getHardwareInfo(Jws<Claims> jws)
    {
        return (String) ((Claims) jws.getBody()).getOrDefault(OsApiJWTClaims.HARDWARE_INFO.getKey(), "");
    }

    /**
     * Checks if license is expiring in less than provided interval
     * @param jws license, may be null
     * @param interval interval in milliseconds
     * @return If exception occurs, returns true
     */
    public static boolean isLicenseExpiring(Jws<Claims> jws, long interval){
        try{
            // A null token gives expiration 0, so the comparison is true for any non-negative
            // interval.
            long expiration = jws != null ? ((Claims) jws.getBody()).getExpiration().getTime() : 0;
            return (expiration - System.currentTimeMillis()) <= interval;
        }catch(Exception e){
            log.error("An error occurred while trying to get license expiration time",e);
            // Any failure reading the expiration, such as a missing exp claim, is reported as
            // expiring.
            return true;
        }
    }

    /**
     * Converts provided jwt string into JWS of Jwts api
     * @param accessToken jwt string
     * @param environment backend environment whose certificate verifies the signature
     * @return Converted JWS
     */
    public static Jws<Claims> convertTokenToJWS(String accessToken, BackendEnvironment environment ){
        PublicKey publicKey = CertIntegration.getX509Certificate( environment ).getPublicKey();
        // jjwt throws when the signature does not verify against this key or when the token has
        // expired, so a returned value has passed both checks.
        return Jwts.parser().setSigningKey(publicKey).parseClaimsJws(
            accessToken);
    }
}
