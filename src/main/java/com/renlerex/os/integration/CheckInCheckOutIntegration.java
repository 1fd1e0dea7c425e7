package com.renlerex.os.integration;

import com.renlerex.machineutils.HardwareInfo;
import com.renlerex.machineutils.UnsupportedOperatingSystemException;
import com.renlerex.os.ApiClient;
import com.renlerex.os.api.LicenseApi;
import com.renlerex.os.integration.resources.LocalizableProperty;
import com.renlerex.os.model.LicenseRequest;
import com.renlerex.os.model.ProductType;
import com.renlerex.os.model.ProductVersion;
import com.renlerex.smp.BackendEnvironment;
import com.renlerex.util.extensions.ExtensionInterface;

import io.jsonwebtoken.ExpiredJwtException;

import java.time.OffsetDateTime;
import java.util.Optional;
import java.util.ResourceBundle;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@ExtensionInterface
public class CheckInCheckOutIntegration {
    private static final Logger log = LoggerFactory.getLogger(CheckInCheckOutIntegration.class);
    private static final ResourceBundle messages = ResourceBundle.getBundle(
            "com.renlerex.os.integration.errorMessages");
    private static LicenseApi licenseApi;

    /**
     * Request a license Wrapped Jws from the Os backend using the user access token.
     *
     * @param productType The requested to be checked out product type.
     * @param authToken   The access token of the user.
     * @return A Wrapped License Jws.
     */
    public static Optional<JwsWrapper> checkOut(ProductType productType, String productVersion, AccessToken authToken,
                                                BackendEnvironment backendEnv) throws UnsupportedOperatingSystemException {
        Optional<JwsWrapper> wrappedLicenseJws = checkOut(productType, productVersion, authToken, false,
                null, backendEnv);
        return wrappedLicenseJws;
    }

    /**
     * Request a license Wrapped Jws from the Os backend using the user access token.
     *
     * @param productType The requested to be checked out product type.
     * @param authToken   The access token of the user.
     * @return A Wrapped License Jws.
     */
    public static Optional<JwsWrapper> checkOut(ProductType productType, String productVersion, AccessToken authToken,
                                                boolean borrowLicense, OffsetDateTime returnTime,
                                                BackendEnvironment backendEnv) throws UnsupportedOperatingSystemException {
        LicenseApi apiInstance = createLicenseApi(backendEnv, authToken);
        LicenseRequest request = new LicenseRequest();
        request.setBorrowLicense(borrowLicense);

        String[] versionParts = productVersion.split("\\.");
        ProductVersion productVer = new ProductVersion();
        productVer.setMajor(Integer.parseInt(versionParts[0]));
        productVer.setMinor(Integer.parseInt(versionParts[1]));
        request.setProductVersion(productVer);

        HardwareInfo info = new HardwareInfo();
        String cpuId = info.getId(OsApiIntegration.getCallBackHandler().getLicensingParentFolder());
        request.setHardwareInfo(cpuId);

        request.setProductType(productType);
        if (returnTime != null) {
            request.setExpiryTimeSuggestion(returnTime);
        }
        try {
            String licenseJws = apiInstance.checkout(request);
            return Optional.of(new JwsWrapper(licenseJws, backendEnv));
        } catch (RestClientException e) {
            HttpStatus statusCode = apiInstance.getApiClient().getStatusCode();
            String code = statusCode == null ? messages.getString("NoServerResponse.Description") : statusCode.toString();
            String extraInfo;
            if (e.getCause() == null) {
                extraInfo = ".";
            } else {
                extraInfo = ". " + e.getCause();
            }

            String product = messages.getString(productType.toString().toUpperCase());
            throw new IntegrationException(LocalizableProperty.of("CheckOutFailure.Description"),
                    "An error ocurred during Checkout of " + product + " : " + code + extraInfo, e);
        } catch (ExpiredJwtException ex) {
            throw new IntegrationException(LocalizableProperty.of("CheckOutFailure.Description"),
                    "User credentials are expired: " + ex.getMessage(), ex);
        }
    }

    /**
     * Attempts a check in of a wrapper license jws from the Os backend using the user access token.
     *
     * @param wrappedLicenseJws The wrapped license of the to be checked in product.
     * @param authToken         The access token of the user.
     * @return True if the check in succeeds.
     */
    public static boolean checkIn(String wrappedLicenseJws, AccessToken authToken, BackendEnvironment backendEnv) {
        LicenseApi apiInstance = createLicenseApi(backendEnv, authToken);
        try {
            apiInstance.checkin(wrappedLicenseJws);
            return true;
        } catch (RestClientException e) {
            HttpStatus statusCode = apiInstance.getApiClient().getStatusCode();
            String code = statusCode == null ? "No client response" : statusCode.toString();
            String extraInfo;
            if (e.getCause() == null) {
                extraInfo = ".";
            } else {
                extraInfo = ". " + e.getCause();
            }
            throw new IntegrationException(LocalizableProperty.of("CheckInFailure.Description"),
                    "An error ocurred during Checkin: " + code + extraInfo, e);
        }
    }

    /**
     * Attempts a check in of a wrapper license jws from the Os backend using the user access token. Failures are
     * logged and the check in is retried while fewer than three tries have been made.
     *
     * @param wrappedLicenseJws The wrapped license of the to be checked in product.
     * @param authToken         The access token of the user.
     * @return True if the check in succeeds, otherwise false.
     */
    public static boolean reiterativeCheckIn(String wrappedLicenseJws, AccessToken authToken,
                                             int tries, BackendEnvironment backendEnv) {
        if (tries < 3) {
            try {
                return checkIn(wrappedLicenseJws, authToken, backendEnv);
            } catch (IntegrationException ex) {
                log.error("{}", ex.getMessage(), ex);
                return reiterativeCheckIn(wrappedLicenseJws, authToken, tries + 1, backendEnv);
            }
        } else {
            return false;
        }
    }

    /**
     * Creates a Spring RestTemplate and ApiClient which is used to build the LicenseApi, which is returned by this
     * method for making REST API calls.
     *
     * @param backendEnv The backend environment
     * @param authToken  The authentication token
     * @return The LicenseApi for making REST API calls
     */
    static LicenseApi createLicenseApi(BackendEnvironment backendEnv, AccessToken authToken) {
        if (licenseApi == null) {
            RestTemplate restTemplate = new RestTemplate();
            HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory();
            HttpClient httpClient = HttpClientBuilder.create()
                    .setRedirectStrategy(new LaxRedirectStrategy()).build();
            factory.setHttpClient(httpClient);
            restTemplate.setRequestFactory(factory);
            ApiClient client = new ApiClient(restTemplate);
            licenseApi = new LicenseApi(client);
        }
        licenseApi.getApiClient().setBasePath(BasePathResolver.getBasePath(backendEnv));
        licenseApi.getApiClient().addDefaultHeader("Authorization", "Bearer " + authToken.getToken());
        return licenseApi;
    }
}
