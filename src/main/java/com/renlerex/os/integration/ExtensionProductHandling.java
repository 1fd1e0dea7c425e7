/*
 * Collects the extension product IDs listed in a license JWS, asks the backend for the matching
 * extensions, and turns each one into an SMPProduct with a downloaded logo. While converting,
 * toSmpProduct records each product's download URL in the static downloadUrls map, which
 * downloadProduct later reads. A product can therefore only be downloaded after
 * fetchExtensionProducts has returned it in the same JVM. productIdList is a static string that is
 * only read and written through its getter and setter.
 */
package com.renlerex.os.integration;

import com.renlerex.os.api.ExtensionsApi;
import com.renlerex.os.model.Extension;
import com.renlerex.os.model.ExtensionsResponse;
import com.renlerex.os.model.Language;
import com.renlerex.os.model.ProductVersion;
import com.renlerex.os.model.TextField;
import com.renlerex.smp.BackendEnvironment;
import com.renlerex.smp.InputStreamHandler;
import com.renlerex.smp.Platform;
import com.renlerex.smp.data.dataobject.product.SMPProduct;
import com.renlerex.smp.data.dataobject.product.SMPType;
import com.renlerex.smp.data.dataobject.product.SMPVersion;
import com.renlerex.smp.data.dataobject.user.SMPCompany;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.zip.DataFormatException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public class ExtensionProductHandling {
    private static final Logger log = LoggerFactory.getLogger(ExtensionProductHandling.class);
    
    private static String productIdList = "";
    /**
     * Maps product ID to download URL. toSmpProduct writes it, a repeated ID overwrites the
     * earlier URL, and nothing removes entries.
     */
    private static Map<String, String> downloadUrls = new HashMap<String, String>();

    static String getProductIdList() {
        return productIdList;
    }

    static void setProductIdList(String productIdList) {
        ExtensionProductHandling.productIdList = productIdList;
    }

    /**
     * Calls get() without a check, so an empty Optional throws. Only LinkedHashMap entries with a
     * non-null productID count, and every ID gets a trailing comma: IDs "a" and "b" give "a,b,",
     * and no IDs give "".
     */
    static String collectProductIds(Optional<JwsWrapper> wrappedLicenseJws) {
        StringBuilder extensionProductIdsBuilder = new StringBuilder();
        List<Object> licensedExtensions = JWTUtils.getExtensions(wrappedLicenseJws.get().getLicenseJws());
        for (Object obj: licensedExtensions) {
            if (obj instanceof LinkedHashMap<?, ?>) {
                String extensionProductID = (String)((LinkedHashMap<?, ?>) obj).get("productID");
                if (extensionProductID != null) {
                    extensionProductIdsBuilder.append(extensionProductID).append(",");
                }
            }
        }
        return extensionProductIdsBuilder.toString();
    }

    /**
     * hostVersion needs at least two dot-separated integer parts. For example, "5.2.1" queries
     * major 5 and minor 2, a single part throws ArrayIndexOutOfBoundsException, and a non-numeric
     * part throws NumberFormatException. The token is sent with the "Bearer" API key prefix.
     */
    static List<SMPProduct> fetchExtensionProducts(final Platform platform, final String hostVersion,
            final String extensionProductIds, final BackendEnvironment backendEnvironmentType, final String token,
            final String userId, final int softwareLicenseId) {
        List<SMPProduct> extensionProducts = new ArrayList<>();
        ExtensionsApi extensionsApi = new ExtensionsApi();
        extensionsApi.getApiClient().setBasePath(BasePathResolver.getBasePath(backendEnvironmentType));
        extensionsApi.getApiClient().setApiKeyPrefix("Bearer");
        extensionsApi.getApiClient().setApiKey(token);
        String[] versionParts = hostVersion.split("\\.");
        ExtensionsResponse extensionsResponse = extensionsApi.getExtensions(
                IntegrationUtils.convertProductPlatform(platform), Integer.parseInt(versionParts[0]),
                Integer.parseInt(versionParts[1]), extensionProductIds);
        List<String> productIds = new ArrayList<>();
        for (Extension extensionModel: extensionsResponse.getExtensions()) {
            // A per-extension catch logs and skips any extension that fails to convert, so the
            // remaining extensions are still returned.
            try {
                SMPProduct extensionProduct = toSmpProduct(extensionModel, softwareLicenseId);
                extensionProducts.add(extensionProduct);
                productIds.add(extensionModel.getProductId());
            } catch (Exception e) {
                log.error("An error occurred while creating SMPProduct. {} Can not add {} in the extension product list.", e.getMessage(),
                        extensionModel.getProductName(), e);
            }
        }
        return extensionProducts;
    }

    /**
     * The same releaseId becomes the ID of the type, company, version and product. The version
     * string is major.minor.buildDescription, so 3, 1 and "42" give "3.1.42". A missing product
     * version throws DataFormatException, which the caller's catch turns into a skipped extension.
     */
    private static SMPProduct toSmpProduct(Extension extensionModel, final int releaseId)
            throws DataFormatException {

        long releaseIdLong = new Long(releaseId);
        SMPType type = new SMPType();
        type.setId(releaseIdLong);
        type.setName(extensionModel.getProductName());
        SMPCompany company = new SMPCompany(releaseIdLong, extensionModel.getDeveloperName());
        SMPVersion smpVersion = new SMPVersion();
        smpVersion.setId(releaseIdLong);
        ProductVersion extensionVersion = extensionModel.getProductVersion();
        if (extensionVersion==null) {
            throw new DataFormatException("Extension Product version is null.");
        }
        smpVersion.setNumber(String.valueOf(extensionVersion.getMajor())
                + "."
                + String.valueOf(extensionVersion.getMinor())
                + "."
                + String.valueOf(extensionModel.getBuildDescription()));

        SMPProduct smpProduct = new SMPProduct();
        smpProduct.setId(releaseIdLong);
        smpProduct.setShortDescription(pickLocalizedText(extensionModel.getProductDescription()));
        smpProduct.setName(extensionModel.getProductName());
        String productId = extensionModel.getProductId();
        smpProduct.setProductId(productId);
        smpProduct.setType(type);
        smpProduct.setDeveloper(company);
        smpProduct.setVersionList(Arrays.asList(smpVersion));
        // downloadLogo returns null on any failure, and in that case the logo is left unset.
        byte[] logoBytes = downloadLogo(extensionModel.getLogoUrl());
        if (logoBytes != null) {
            smpProduct.setLogo(logoBytes);
        }

        // Only non-empty product IDs get a download URL, so downloadProduct returns false for any
        // other product.
        if (productId != null && !productId.isEmpty()) {
            downloadUrls.put(productId, extensionModel.getDownloadUrl());
        }

        return smpProduct;
    }

    /**
     * Prefers the first non-empty text whose language matches the JVM default locale and stops at
     * it. Otherwise it uses the last English text seen, if non-empty, and otherwise "". For
     * example, with default "de" and texts [en:"Tool", de:""], the empty German entry is passed
     * over and "Tool" is returned. Entries with a null language are ignored.
     */
    static String pickLocalizedText(List<TextField> texts) {
        String defaultText = "";
        String finalText = defaultText;
        String enFallback = defaultText;
        String language = Locale.getDefault().getLanguage();
        for (TextField text: texts) {
            Language textLanguage = text.getLanguage();
            if (textLanguage == null) {
                continue;
            }
            if (language.equals(textLanguage.getValue())) {
                String localized = text.getText();
                if (localized != null && !localized.isEmpty()) {
                    finalText = localized;
                    break;
                }
            } else if (Language.EN.getValue().equals(textLanguage.getValue())) {
                enFallback = text.getText();
            }
        }
        if (finalText.isEmpty() && enFallback != null && !enFallback.isEmpty()) {
            finalText = enFallback;
        }
        return finalText;
    }

    /**
     * Any exception, including a malformed URL or a failed read, is logged and turned into a null
     * result.
     */
    private static byte[] downloadLogo(String logoUrl) {
        byte[] imageBytes=null;
        try {
            URL url = new URL(logoUrl);
            try (InputStream is = url.openStream()) {
                imageBytes = IOUtils.toByteArray(is);
            }
        } catch (Exception e) {
            log.error("An error occured while trying to retrieve logo bytes",e);
        }
        return imageBytes;
    }
    
    
    static boolean downloadProduct(final SMPProduct product, final InputStreamHandler inputStreamHandler) {
        log.info("Downloading product: {}", product.getName());
        // The URL comes from the map filled by fetchExtensionProducts. When no URL is found, the
        // method returns false without logging anything.
        String productUrl = downloadUrls.get(product.getProductId());
        if (productUrl != null) {
            try {
                URL url = new URL(productUrl);
                try (InputStream inputStream = url.openStream()) {
                    // A second connection is opened only to read the length, which URLConnection
                    // reports as -1 when it is unknown. The handler gets the open stream, that
                    // length and the product ID.
                    int contentLength = url.openConnection().getContentLength();
                    inputStreamHandler.handle(inputStream, contentLength, product.getProductId());
                    // True is returned only when the handler finishes without throwing an
                    // IOException.
                    return true;
                } catch (IOException e) {
                    log.error("An error occurred while trying to download {}.", product.getName(), e);
                }
            } catch (MalformedURLException e) {
                log.error("{}", e.getMessage(), e);
            }
        }
        return false;
    }
}
