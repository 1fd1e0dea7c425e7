/*
 * Checks that a checkout response carries a license for the expected product. An empty response
 * fails. A license whose product claim is missing or different fails too, and a mismatch is logged
 * as an error.
 */
package com.renlerex.os.integration;

import com.renlerex.os.model.ProductType;
import com.renlerex.util.extensions.ExtensionInterface;

import java.lang.invoke.MethodHandles;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public class FloatingLicenseHandling
{
    private static final Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    static boolean matchesProductType(Optional<JwsWrapper> response, ProductType productType)
    {
        if (!response.isPresent())
        {
            return false;
        }
        // A missing or empty product claim comes back as null here, so the comparison below fails
        // for any non-null expected product.
        ProductType receivedProductType = JWTUtils.getProductType(response.get().getLicenseJws());
        if (receivedProductType != productType)
        {
            log.error(
                "The received license product type ({}) does not match the expected product type ({})",
                receivedProductType, productType);
            return false;
        }
        return true;
    }
}
