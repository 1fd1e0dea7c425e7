/*
 * Implements the BackendIntegration calls for the web licensing service, keeping per instance the
 * access token, the user's claims, the major.minor product version and one Heartbeat that later
 * calls share. startup tries a stored token with a borrowed licence first, then loops check-out
 * attempts, asking for a new token after each failure until a licence is granted or no token comes
 * back. A granted licence goes through licensed, which registers its options and only then starts
 * the heartbeat. shutdown, borrow and returnBorrowed act on that same heartbeat.
 */
package com.renlerex.os.integration;

import com.renlerex.machineutils.UnsupportedOperatingSystemException;
import com.renlerex.os.api.LicenseApi;
import com.renlerex.os.data.bcf.BCFServerInfo;
import com.renlerex.os.model.ConfigurationResponse;
import com.renlerex.os.model.ExternalServer;
import com.renlerex.os.model.LicenseRequest;
import com.renlerex.os.model.ProductType;
import com.renlerex.os.model.ProductVersion;
import com.renlerex.smp.BackendEnvironment;
import com.renlerex.smp.BackendIntegration;
import com.renlerex.smp.DataCollectorInterface;
import com.renlerex.smp.Features;
import com.renlerex.smp.InputStreamHandler;
import com.renlerex.smp.IntegrationCallBackHandler;
import com.renlerex.smp.IntegrationError;
import com.renlerex.smp.Platform;
import com.renlerex.smp.ProductSortOrder;
import com.renlerex.smp.RegisterDialogParameters;
import com.renlerex.smp.RegisterDialogType;
import com.renlerex.smp.RegisterResult;
import com.renlerex.smp.RenlerexProduct;
import com.renlerex.smp.data.dataobject.product.SMPProduct;
import com.renlerex.util.extensions.ExtensionInterface;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;

import java.security.GeneralSecurityException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestClientException;

/**
 * The licensing backend of the new web service: the user signs in on the login page, the access
 * token (a JWT) is kept, and a licence for the product is checked out and kept alive by the
 * heartbeat. A borrowed licence is used without the server while it is valid.
 */
@ExtensionInterface
public class OsApiIntegration implements BackendIntegration
{
    private static final Logger log = LoggerFactory.getLogger(OsApiIntegration.class);

    /**
     * ResourceBundle.getBundle runs when the class is initialised and throws
     * MissingResourceException if the bundle is absent.
     */
    private static final ResourceBundle errorMessages = ResourceBundle.getBundle(
        "com.renlerex.os.integration.errorMessages");

    /**
     * Static, so it is shared by every instance and holds the handler of the last startup or
     * smcRegistration call; it is null before either has run.
     */
    private static IntegrationCallBackHandler callBackHandler;

    private final BackendEnvironment environment;
    private final Heartbeat heartbeat = new Heartbeat();
    /**
     * Starts as a token over null; startup and smcRegistration replace it.
     */
    private AccessToken accessToken = new AccessToken(null);
    /**
     * Set by startup as "major.minor"; null before that.
     */
    private String productVersion;
    /**
     * Body of the access token's claims, set only in licensed; until then the user, company and
     * BCF alias getters return null.
     */
    private Claims userClaims;
    /**
     * Set to true only by toIntegrationError and never reset here.
     */
    private boolean connectionFailed = false;

    public OsApiIntegration(BackendEnvironment environment)
    {
        this.environment = environment;
    }

    public static IntegrationCallBackHandler getCallBackHandler()
    {
        return callBackHandler;
    }

    public static ResourceBundle getErrorMessages()
    {
        return errorMessages;
    }

    /**
     * Asks the server whether the new licensing is in use; throws when the server cannot be
     * reached.
     */
    public static boolean isNewLicensing(BackendEnvironment environment)
    {
        return AuthorizationIntegration.isNewLicensing(environment);
    }

    private static void setCallBackHandler(IntegrationCallBackHandler handler)
    {
        callBackHandler = handler;
    }

    /**
     * Signs the user in and checks out a licence for the chosen product. Choosing the viewer on
     * the login page starts the free viewer; a refused check-out shows the login page again with
     * the error.
     */
    @Override
    public RenlerexProduct startup(IntegrationCallBackHandler callBkHandler, RenlerexProduct chosenProduct)
    {
        // The handler is stored before any other step, so it is already set when startup returns
        // early on the borrowed path.
        setCallBackHandler(callBkHandler);
        // For example, an application version of "9.13.2-SNAPSHOT" gives a productVersion of
        // "9.13".
        productVersion = toMajorMinor(callBkHandler.getApplicationVersion());
        // A null token is passed when nothing is stored or the store cannot be read.
        accessToken = new AccessToken(loadStoredToken(callBkHandler));

        // The borrowed licence is used without any server call, but only when the handler reports
        // it valid and a stored token exists.
        if (callBkHandler.isBorrowedLicenseValidInSystem() && !accessToken.isAbsent())
        {
            Optional<BorrowLicenseHandling.BorrowedLicense> borrowed =
                BorrowLicenseHandling.loadBorrowedLicense(environment, chosenProduct, accessToken);
            if (borrowed.isPresent())
            {
                JwsWrapper license = borrowed.get().getJwsWrapper();
                // The configuration comes from the borrowed record because the server is not asked
                // on this path.
                heartbeat.setConfigurationResponse(Optional.ofNullable(borrowed.get().getConfigurationResponse()));
                return licensed(callBkHandler, chosenProduct, license, LicenseType.BORROWED);
            }
        }

        accessToken.ensureValid(callBkHandler, environment);
        // Each round either returns a licence or reports an error and requests a new token; the
        // loop ends only when that request gives no token.
        while (!accessToken.isAbsent())
        {
            try
            {
                ProductType productType = IntegrationUtils.convertProductType(chosenProduct);
                Optional<JwsWrapper> license =
                    CheckInCheckOutIntegration.checkOut(productType, productVersion, accessToken, environment);
                // Only a licence that passes this check is used; any other result is reported as
                // invalid check-out data, and the loop asks for a new token.
                if (FloatingLicenseHandling.matchesProductType(license, productType))
                {
                    // A failed configuration read gives an empty value and does not stop the
                    // start.
                    heartbeat.setConfigurationResponse(fetchConfiguration());
                    return licensed(callBkHandler, chosenProduct, license.get(), LicenseType.FLOATING);
                }
                callBkHandler.errorHandler(IntegrationError.LICENSING_CHECKOUT_INVALID_CHECKOUT_DATA);
            }
            catch (IntegrationException | UnsupportedOperatingSystemException e)
            {
                log.error("License check-out failed: {}", e.getMessage(), e);
                // toIntegrationError decides between an unreachable server and denied access, and
                // it may set connectionFailed.
                callBkHandler.errorHandler(toIntegrationError(e));
            }
            accessToken = new AccessToken(AccessToken.requestToken(callBkHandler, environment));
        }

        // The user chose the viewer on the login page.
        callBkHandler.switchToProduct(chosenProduct == RenlerexProduct.SMC ? "SMC_IN_SMV_FREE_MODE" : "SMV_FREE");
        // Reached only after the login gave no token; the handler has already been switched to one
        // of the two viewer modes, depending on whether SMC was chosen.
        return RenlerexProduct.SMV;
    }

    private RenlerexProduct licensed(IntegrationCallBackHandler callBkHandler, RenlerexProduct chosenProduct,
        JwsWrapper license, LicenseType type)
    {
        Jws<Claims> claims = license.getLicenseJws();
        // The user claims come from the access token, not from the licence.
        userClaims = JWTUtils.convertTokenToJWS(accessToken.getToken(), environment).getBody();
        // The product ids taken from the licence are stored through ExtensionProductHandling, and
        // getAvailableProducts reads them back later.
        ExtensionProductHandling.setProductIdList(ExtensionProductHandling.collectProductIds(Optional.of(license)));

        Map<String, String> options = new HashMap<>();
        ProductVersion version = JWTUtils.getProductVersion(claims);
        // A licence version of major 9 and minor 13 gives "SMC-9.13".
        options.put("version", "SMC-" + version.getMajor() + "." + version.getMinor());
        // The id list and the features claim are joined with no separator; a missing claim adds
        // "".
        options.put("features", ExtensionProductHandling.getProductIdList() + stringClaim(claims, "features"));
        options.put("license_type", type == LicenseType.BORROWED ? "borrowed" : "floating");
        if (JWTUtils.isTrialLicense(claims))
        {
            options.put("license_options", "trial");
        }
        // If the handler refuses the options, the licence is checked in at once by its id (jti),
        // and the heartbeat is never started.
        if (!callBkHandler.registerOptions(chosenProduct.name(), options))
        {
            CheckInCheckOutIntegration.reiterativeCheckIn(claims.getBody().getId(), accessToken, 0, environment);
            return RenlerexProduct.Invalid;
        }

        // The heartbeat gets the check-out data and the licence to refresh before it is started.
        heartbeat.setCheckoutInfo(IntegrationUtils.convertProductType(chosenProduct), productVersion, accessToken,
            environment);
        heartbeat.setRefreshInfo(license, type);
        heartbeat.startHeartbeat();

        RenlerexProduct product = chosenProduct;
        product.resetValue();
        // The trial check reads the options built above, and checkTrialLicense may return a
        // different product.
        if (Features.TRIAL.isMatching(options))
        {
            product = callBkHandler.checkTrialLicense(callBkHandler, product);
        }
        callBkHandler.enableFeatures(product);
        return product;
    }

    private Optional<ConfigurationResponse> fetchConfiguration()
    {
        try
        {
            // Only RestClientException is caught, so any other failure from building the API or
            // reading the configuration reaches startup.
            LicenseApi api = CheckInCheckOutIntegration.createLicenseApi(environment, accessToken);
            return Optional.ofNullable(api.getConfiguration());
        }
        catch (RestClientException e)
        {
            log.warn("Licensing configuration could not be read", e);
            return Optional.empty();
        }
    }

    private String loadStoredToken(IntegrationCallBackHandler callBkHandler)
    {
        try
        {
            // The secret lives under the handler's licensing folder in the environment's token
            // storage; an empty result becomes null.
            return SensitiveDataStorage.loadSecret(callBkHandler.getLicensingParentFolder(),
                BasePathResolver.getAccessTokenStorage(environment)).orElse(null);
        }
        catch (GeneralSecurityException | IOException e)
        {
            log.warn("The stored access token could not be read", e);
            return null;
        }
    }

    private IntegrationError toIntegrationError(Exception e)
    {
        // A RestClientException cause that carries no HTTP status counts as a failed connection.
        // An HttpStatusCodeException cause, such as a 403, and every other exception are reported
        // as denied access.
        if (e.getCause() instanceof RestClientException
            && !(e.getCause() instanceof org.springframework.web.client.HttpStatusCodeException))
        {
            connectionFailed = true;
            return IntegrationError.SSC_UNREACHABLE_ERROR;
        }
        return IntegrationError.LICENSING_CHECKOUT_ACCESS_DENIED;
    }

    /**
     * "9.13.2-SNAPSHOT" gives "9.13"; a version without a minor part gets minor 0.
     */
    static String toMajorMinor(String version)
    {
        // Takes the first run of digits anywhere, with an optional dot and a second run: "v2.5"
        // gives "2.5", "10" gives "10.0", and null or text without digits gives "0.0".
        Matcher m = Pattern.compile("(\\d+)(?:\\.(\\d+))?").matcher(version == null ? "" : version);
        if (!m.find())
        {
            return "0.0";
        }
        return m.group(1) + "." + (m.group(2) == null ? "0" : m.group(2));
    }

    private static String stringClaim(Jws<Claims> claims, String name)
    {
        // A claim that is not a string is turned into text with toString; a missing claim gives
        // "".
        Object value = claims.getBody().get(name);
        return value == null ? "" : value.toString();
    }

    @Override
    public RegisterResult smcRegistration(IntegrationCallBackHandler callBkHandler)
    {
        setCallBackHandler(callBkHandler);
        // Any current token is replaced, even when the new request gives none.
        accessToken = new AccessToken(AccessToken.requestToken(callBkHandler, environment));
        // Registration succeeds only when a token came back and isValid accepts it with the
        // argument 0.
        return new RegisterResult(!accessToken.isAbsent() && accessToken.isValid(0L, environment));
    }

    /**
     * This backend has no offline licences; a licence is borrowed instead.
     */
    @Override
    public boolean activateOfflineLicense(String filePath)
    {
        // The path is ignored.
        log.error("Offline licences are not supported by this licensing backend; borrow a licence instead");
        return false;
    }

    @Override
    public String[] getConnectionErrorMessage(IntegrationCallBackHandler callBkHandler)
    {
        // The error name followed by the base URL of the environment.
        return new String[] { IntegrationError.SSC_UNREACHABLE_ERROR.name(), getEnvironmentUrl() };
    }

    @Override
    public boolean areThereFailedConnections(IntegrationCallBackHandler callBkHandler)
    {
        // Stays true after the first failed connection.
        return connectionFailed;
    }

    /**
     * @param millis the borrowing period in milliseconds
     */
    @Override
    public boolean borrow(long millis, IntegrationCallBackHandler callBkHandler)
    {
        // The conversion to seconds truncates, so 1500 ms becomes 1 second.
        return BorrowLicenseHandling.borrowLicense(heartbeat, TimeUnit.MILLISECONDS.toSeconds(millis), callBkHandler,
            environment);
    }

    @Override
    public boolean returnBorrowed(IntegrationCallBackHandler callBkHandler)
    {
        return BorrowLicenseHandling.convertToFloating(heartbeat, environment);
    }

    @Override
    public boolean downloadProduct(SMPProduct product, Platform operatingSystem, InputStreamHandler cb)
    {
        return ExtensionProductHandling.downloadProduct(product, cb);
    }

    /**
     * Stops the heartbeat; a safe shutdown also checks the licence in, unless it is borrowed.
     */
    @Override
    public boolean shutdown(boolean safe, IntegrationCallBackHandler callBkHandler)
    {
        boolean result = true;
        // A check-in happens only on a safe shutdown, when the heartbeat holds a licence that is
        // not borrowed; it uses the heartbeat's token, not the field, and the heartbeat is stopped
        // in every case.
        if (safe && heartbeat.getCheckInInfo() != null && !JWTUtils.getBorrowed(heartbeat.getCheckInInfo()))
        {
            result = CheckInCheckOutIntegration.reiterativeCheckIn(heartbeat.getCheckInInfo().getBody().getId(),
                heartbeat.getAccessToken(), 0, environment);
        }
        heartbeat.stop();
        return result;
    }

    /**
     * Lists the licensed extensions; searchText is not used by this backend.
     */
    @Override
    public List<SMPProduct> getAvailableProducts(String searchText, Platform os,
        com.renlerex.smp.ProductType type, ProductSortOrder order, int page, int size, String currentLocale)
    {
        if (accessToken.isAbsent())
        {
            return Collections.emptyList();
        }
        try
        {
            // Before startup has set productVersion, the version is taken from the static handler.
            List<SMPProduct> products = ExtensionProductHandling.fetchExtensionProducts(os,
                productVersion == null ? toMajorMinor(callBackHandler.getApplicationVersion()) : productVersion,
                ExtensionProductHandling.getProductIdList(), environment, accessToken.getToken(), getUserName(), 0);
            // Pages start at 0 and are clamped to the list: with 25 products and a size of 10,
            // page 2 gives items 20 to 24, and page 3 gives an empty list.
            int from = Math.min(page * size, products.size());
            // The page is copied, so the result is not a view of the fetched list.
            return new ArrayList<>(products.subList(from, Math.min(from + size, products.size())));
        }
        catch (RestClientException e)
        {
            log.error("The extensions could not be listed", e);
            return Collections.emptyList();
        }
    }

    @Override
    public DataCollectorInterface getDataCollector()
    {
        return heartbeat;
    }

    /**
     * Licence files of the old backend do not exist here.
     */
    @Deprecated
    @Override
    public byte[] getSscBytes(String decompressedLocation)
    {
        return new byte[0];
    }

    /**
     * Asks the licence service for the offline ticket of the product (see RenlerexProduct values).
     */
    @Override
    public String getOfflineLicenseTicket(int i)
    {
        LicenseRequest request = new LicenseRequest();
        // Any value other than that of SMVPro requests the SMC ticket; a RestClientException from
        // the call is not caught here.
        request.setProductType(IntegrationUtils.convertProductType(
            i == RenlerexProduct.SMVPro.getValue() ? RenlerexProduct.SMVPro : RenlerexProduct.SMC));
        return CheckInCheckOutIntegration.createLicenseApi(environment, accessToken).offlineTicket(request);
    }

    @Override
    public String getUserName()
    {
        return userClaims == null ? null : userClaims.getSubject();
    }

    @Override
    public String getCompanyName()
    {
        return userClaims == null ? null : (String) userClaims.get("company");
    }

    @Override
    public String getBcfAlias()
    {
        return userClaims == null ? null : (String) userClaims.get("bcf-alias");
    }

    @Override
    public String getSmcWebContentUrl()
    {
        // The content URL is the environment's base path followed by "/content".
        return BasePathResolver.getBasePath(environment) + "/content";
    }

    /**
     * Defaults used by getOnlineHelpUrl until the setters are called.
     */
    private String helpLanguageCode = "en";
    private String helpVersion = "";

    @Override
    public void setHelpLanguageCode(String code)
    {
        helpLanguageCode = code;
    }

    @Override
    public void setHelpVersion(String helpVersion)
    {
        this.helpVersion = helpVersion;
    }

    @Override
    public String getOnlineHelpUrl(String topicName)
    {
        // With helpVersion still empty the path holds "help//en/"; a null topic leaves the URL
        // ending in "/".
        return getSmcWebContentUrl() + "/help/" + helpVersion + "/" + helpLanguageCode + "/"
            + (topicName == null ? "" : topicName);
    }

    @Override
    public String getEnvironmentName()
    {
        // Short names (below 5 characters) mark the licensing folders of the test environments.
        if (environment == null)
        {
            return null;
        }
        // PROD is shown as "Production"; every other type is shown by its enum name.
        return environment.getType() == BackendEnvironment.BackendEnvironmentType.PROD ? "Production"
            : environment.getType().name();
    }

    @Override
    public String getEnvironmentUrl()
    {
        return BasePathResolver.getBasePath(environment);
    }

    @Override
    public RegisterDialogParameters getRegisterDialogParameters()
    {
        // The dialog is an OAuth2 login opened at the environment's base path followed by
        // "/login".
        return new RegisterDialogParameters(RegisterDialogType.OAuth2, BasePathResolver.getLoginUiUrl(environment),
            AuthorizationIntegration.getFallBackHtml(), AuthorizationIntegration.getHttpErrorHtml());
    }

    @Override
    public List<BCFServerInfo> getExternalServers()
    {
        List<BCFServerInfo> result = new ArrayList<>();
        // Without a token no server call is made.
        if (accessToken.isAbsent())
        {
            return result;
        }
        for (ExternalServer server : new ExternalServersIntegration(accessToken, environment).getExternalServers())
        {
            // Each server is copied field by field into a BCFServerInfo.
            result.add(new BCFServerInfo(server.getName(), server.getUrl(), server.getClientId(),
                server.getClientSecret(), server.getScopes()));
        }
        return result;
    }
}
