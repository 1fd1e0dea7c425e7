/*
 * Talks to the licensing service over HTTP with JSON bodies. startup picks an installed offline
 * licence, the viewer's registration dialog or a sign-in loop, and every accepted path ends in
 * licensed, which registers the options and reports a check-out. Requests pass through post and
 * execute, which apply the proxy setting and the session token that login stores. A 4xx answer
 * comes back as null and other failures as IOException. Offline licences are JSON files in the
 * licence folder, accepted only for this product name and a matching fingerprint. shutdown ends
 * the session.
 */
package com.renlerex.smp.integration;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renlerex.licensing.orion.LicenseFingerprint;
import com.renlerex.machineutils.HardwareInfo;
import com.renlerex.machineutils.UnsupportedOperatingSystemException;
import com.renlerex.os.data.bcf.BCFServerInfo;
import com.renlerex.smp.ApplicationIntegrationParameters;
import com.renlerex.smp.BackendEnvironment;
import com.renlerex.smp.BackendIntegration;
import com.renlerex.smp.DataCollectorInterface;
import com.renlerex.smp.InputStreamHandler;
import com.renlerex.smp.IntegrationCallBackHandler;
import com.renlerex.smp.IntegrationError;
import com.renlerex.smp.IntegrationLoginDetails;
import com.renlerex.smp.Platform;
import com.renlerex.smp.ProductSortOrder;
import com.renlerex.smp.ProductType;
import com.renlerex.smp.RegisterDialogParameters;
import com.renlerex.smp.RegisterDialogType;
import com.renlerex.smp.RegisterResult;
import com.renlerex.smp.RenlerexProduct;
import com.renlerex.smp.SMVLoginData;
import com.renlerex.smp.SMVLoginEnum;
import com.renlerex.smp.UserAction;
import com.renlerex.smp.data.dataobject.product.SMPProduct;
import com.renlerex.smp.proxy.RequestProxyConfig;
import com.renlerex.util.net.HostName;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The licensing backend of the old service (SSC): the user signs in with email and password, the
 * service answers with the licence options of the product, and the session is ended on shutdown.
 * An offline licence is a licence file bound to this machine's fingerprint. The service is set by
 * the property com.renlerex.smp.ssc_url (default: the sign-in server on this machine).
 */
public class ApplicationIntegration implements BackendIntegration
{
    private static final Logger LOG = LoggerFactory.getLogger(ApplicationIntegration.class);

    /**
     * Read on every getEnvironmentUrl call, so changing the system property later changes the
     * address of every following request.
     */
    static final String SSC_URL_PROPERTY = "com.renlerex.smp.ssc_url";
    private static final String DEFAULT_SSC_URL = "http://localhost:8089";
    /**
     * Configuration key of the last signed-in user name, which getUserName falls back to when no
     * sign-in happened in this run.
     */
    private static final String USERNAME_KEY = "licensing.username";
    /**
     * Configuration key of the viewer's free licence key; its presence alone sets the free-licence
     * flag in viewerStartup.
     */
    private static final String SMV_FREE_KEY = "licensing.smv_free_key";
    /**
     * An offline Pro licence this close to its end is warned of, as a borrowed licence is.
     */
    private static final long EXPIRING_SOON = TimeUnit.DAYS.toMillis(4);
    /**
     * File name of the offline licence inside the licence folder; activateOfflineLicense writes
     * it, and readInstalledLicense, readOfflineLicense and getSscBytes look for it there.
     */
    private static final String LICENSE_FILE = "offline-license.json";

    /**
     * Whether the licence is floating (checked out while the application runs) or named (held by
     * one user).
     */
    public enum LicensingScheduling
    {
        FLOATING, NAMED
    }

    private final BackendEnvironment environment;
    private final ApplicationIntegrationParameters parameters;
    private final String productName;
    private final boolean release;
    /**
     * Backed by the integration config file, or empty with no file when the parameters name none.
     */
    private final PropertiesConfiguration configuration;
    /**
     * Unknown JSON fields are ignored, so answers and licence files may carry extra data without
     * failing the mapping into SMPProduct or LicenseDataJson.
     */
    private final ObjectMapper mapper = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * startup and smcRegistration replace this with the handler's proxy setting; every request
     * reads it, so any request made before either call uses the null setting.
     */
    private RequestProxyConfig proxyConfig = new RequestProxyConfig(null);
    /**
     * login replaces this with a collector that carries the answer's collector address, user,
     * company and pool.
     */
    private DataCollectorIntegration dataCollector;
    /**
     * Set by login and cleared by shutdown; while set, it is sent as a bearer header, and
     * getAvailableProducts makes no request without it.
     */
    private String sessionToken;
    private String userName;
    private String companyName;
    private String bcfAlias;
    /**
     * Set when sign-in or the free key check hits an I/O or save error, and never reset here;
     * areThereFailedConnections reports it.
     */
    private boolean connectionFailed = false;
    private String helpLanguageCode = "en";
    /**
     * Both are joined into the help URL exactly as given; see getOnlineHelpUrl.
     */
    private String helpVersion = "";

    public ApplicationIntegration(BackendEnvironment environment, ApplicationIntegrationParameters parameters,
        String productName, boolean release) throws ConfigurationException
    {
        this.environment = environment;
        this.parameters = parameters;
        this.productName = productName;
        this.release = release;
        // Licensing builds a first integration for the environment name alone, before its folders are known.
        this.configuration = parameters.getIntegrationConfigFile() == null ? new PropertiesConfiguration()
            : new PropertiesConfiguration(parameters.getIntegrationConfigFile());
        // Gives getDataCollector a non-null collector before any sign-in, one with no collector
        // address, user, company or pool.
        this.dataCollector = new DataCollectorIntegration(null, proxyConfig, null, HostName.getHostName(), null, null);
    }

    /**
     * Uses a valid offline licence if one is installed; otherwise signs in until the service
     * accepts the user or the user chooses the viewer. The viewer (Pro) starts with its own
     * registration dialog.
     */
    @Override
    public RenlerexProduct startup(IntegrationCallBackHandler callBkHandler, RenlerexProduct chosenProduct)
    {
        // Must come first: every request below, including the free key check and sign-in, reads
        // proxyConfig.
        proxyConfig = new RequestProxyConfig(callBkHandler.getProxySetting());
        // The Pro viewer takes its own path and never reaches the offline or sign-in code below.
        if (chosenProduct == RenlerexProduct.SMVPro)
        {
            return viewerStartup(callBkHandler, chosenProduct);
        }
        if (callBkHandler.isOfflineLicense())
        {
            // A missing, unreadable, expired or foreign licence file all give null here, which is
            // reported as expired before falling back to sign-in.
            Map<String, String> options = readOfflineLicense();
            if (options != null)
            {
                return licensed(callBkHandler, chosenProduct, options);
            }
            callBkHandler.errorHandler(IntegrationError.LICENSE_EXPIRED);
        }
        return signIn(callBkHandler, chosenProduct, false);
    }

    /**
     * Signs in with the user name and password, or with the email and the licence key, until the
     * service accepts the user or the user chooses the viewer.
     */
    private RenlerexProduct signIn(IntegrationCallBackHandler callBkHandler, RenlerexProduct chosenProduct,
        boolean withKey)
    {
        IntegrationLoginDetails details;
        // A refused or failed login returns null options, and login has already reported why, so
        // the handler is simply asked again; only null details end the loop.
        while ((details = withKey ? callBkHandler.getEmailAndLicenseKey()
            : callBkHandler.getUsernameAndPasswordOrOffline()) != null)
        {
            Map<String, String> options = login(details, callBkHandler);
            if (options != null)
            {
                return licensed(callBkHandler, chosenProduct, options);
            }
        }
        // The user chose the viewer.
        callBkHandler.switchToProduct(chosenProduct == RenlerexProduct.SMC ? "SMC_IN_SMV_FREE_MODE" : "SMV_FREE");
        // Whatever product was chosen, the viewer is returned; for SMC only the mode string passed
        // just above differs.
        return RenlerexProduct.SMV;
    }

    /**
     * Shows the viewer's registration dialog with what this machine holds (a free licence, an
     * offline Pro licence and its end) and acts on the user's choice. An offline Pro licence that
     * is not near its end is used without the dialog.
     */
    private RenlerexProduct viewerStartup(IntegrationCallBackHandler callBkHandler, RenlerexProduct chosenProduct)
    {
        // The licence is read twice. The raw read learns the end date even of an expired or
        // foreign licence. readOfflineLicense gives options only when the licence is also valid
        // for this machine and product.
        LicenseDataJson lease = callBkHandler.isOfflineLicense() ? readInstalledLicense() : null;
        Map<String, String> options = lease != null ? readOfflineLicense() : null;
        // isKeyValid calls back into this integration, so the dialog's key check goes to the same
        // service address and proxy as sign-in.
        SMVLoginData data = new SMVLoginData()
        {
            @Override
            public boolean isKeyValid() throws UnsupportedOperatingSystemException
            {
                return isFreeKeyValid(getUsername(), getSmvFreeLicenseKey());
            }
        };
        try
        {
            data.setRegistrationURL(new URL(getEnvironmentUrl() + "/register"));
        }
        catch (MalformedURLException e)
        {
            throw new IllegalStateException(e);
        }
        data.setUsername(getUserName());
        data.setSmvFreeLicenseKey(configuration.getString(SMV_FREE_KEY));
        // Only whether a key is stored counts here; the key itself is not checked with the
        // service.
        data.setLocalSMVFreeLicenseFound(data.getSmvFreeLicenseKey() != null);
        // A licence without an end date leaves both Pro flags false, so getSMVLogin falls through
        // to the free-key result.
        if (lease != null && lease.getExpirationAsDate() != null)
        {
            data.setLicenseExpirationDate(lease.getExpirationAsDate());
            data.setLocalExpiredSMVProLicenseFound(!lease.isValidDate());
            // Only a valid licence can be expiring soon. Example: with 3 days left, the difference
            // is under the 4-day limit, so the dialog is shown. With 5 days left, the licence is
            // used at once below.
            data.setProLicenseExpiringSoon(options != null
                && lease.getExpirationAsDate().getTime() - System.currentTimeMillis() < EXPIRING_SOON);
        }
        // Reaching the dialog therefore means there is no valid licence, or one close to its end.
        if (options != null && data.getSMVLogin() != SMVLoginEnum.ProLicenseExpiring)
        {
            return licensed(callBkHandler, chosenProduct, options);
        }
        callBkHandler.showSMVRegistrationDialog(data);
        // Any action other than the four named cases goes to the default branch.
        switch (data.getUserAction())
        {
            case AUTHORIZE_SMV_FREE:
                // The service accepted the free key (isKeyValid): it is this machine's free licence now.
                configuration.setProperty(USERNAME_KEY, data.getUsername());
                configuration.setProperty(SMV_FREE_KEY, data.getSmvFreeLicenseKey());
                try
                {
                    // Saved before the switch so that the key is found on the next start; a failed
                    // save is only logged, and the free viewer still starts.
                    configuration.save();
                }
                catch (ConfigurationException e)
                {
                    LOG.error("The free licence could not be kept", e);
                }
                // and the free viewer starts
            case RUN_SMV_FREE:
                callBkHandler.switchToProduct("SMV_FREE");
                return RenlerexProduct.SMV;
            case ACTIVATE_SMV_PRO:
            case ACTIVATE_SMV_PRO_WITH_KEY:
                // ACTIVATE_SMV_PRO_WITH_KEY selects the email-and-key sign-in; ACTIVATE_SMV_PRO
                // selects user name and password.
                return signIn(callBkHandler, chosenProduct, data.getUserAction() == UserAction.ACTIVATE_SMV_PRO_WITH_KEY);
            default:
                // Closed: the offline Pro licence near its end is still used; without one the start ends.
                return options != null ? licensed(callBkHandler, chosenProduct, options) : RenlerexProduct.Invalid;
        }
    }

    /**
     * Asks the service whether the free key is the user's key for this machine.
     */
    private boolean isFreeKeyValid(String user, String key) throws UnsupportedOperatingSystemException
    {
        Map<String, Object> body = new HashMap<>();
        body.put("username", user);
        body.put("licenseKey", key);
        body.put("product", "SMV_FREE");
        // An UnsupportedOperatingSystemException from reading the machine id is passed to the
        // caller rather than treated as an I/O failure.
        body.put("machineId", new HardwareInfo().getId(parameters.getLicenseFileDirectory()));
        try
        {
            // Any answer below 300 counts as valid, even with an empty body, because execute turns
            // that into an empty object; a 4xx refusal gives null and so false.
            return post("/authorize", body) != null;
        }
        catch (IOException e)
        {
            LOG.error("The free licence key could not be checked", e);
            connectionFailed = true;
            return false;
        }
    }

    private RenlerexProduct licensed(IntegrationCallBackHandler callBkHandler, RenlerexProduct chosenProduct,
        Map<String, String> options)
    {
        // When the handler rejects the options, no check-out is reported and the start ends with
        // Invalid.
        if (!callBkHandler.registerOptions(chosenProduct.name(), options))
        {
            return RenlerexProduct.Invalid;
        }
        RenlerexProduct product = chosenProduct;
        product.resetValue();
        // The trial check may hand back a different product; features are enabled for, and the
        // result is, that returned product.
        product = callBkHandler.checkTrialLicense(callBkHandler, product);
        callBkHandler.enableFeatures(product);
        // The check-out goes to whichever collector is current: after login, the one built from
        // the answer; after an offline start, the one from the constructor.
        dataCollector.sendLicenseCheckedOutMessage(System.currentTimeMillis(), 0);
        return product;
    }

    /**
     * @return the licence options of the product, or null when the service refused the user
     */
    private Map<String, String> login(IntegrationLoginDetails details, IntegrationCallBackHandler callBkHandler)
    {
        // The body always carries all five keys; parts the handler left null, such as the key in a
        // password sign-in, are written as JSON null.
        Map<String, Object> body = new HashMap<>();
        body.put("username", details.getUsername());
        body.put("password", details.getPassword());
        body.put("licenseKey", details.getSmvProKey());
        body.put("product", productName);
        body.put("computerName", HostName.getHostName());
        try
        {
            JsonNode answer = post("/login", body);
            if (answer == null)
            {
                // The error depends on which sign-in was tried: without a key, the name and
                // password were refused; with a key, the key was not found.
                callBkHandler.errorHandler(details.getSmvProKey() == null || details.getSmvProKey().isEmpty()
                    ? IntegrationError.LICENSING_CHECKOUT_INVALID_CHECKOUT_DATA : IntegrationError.LICENSE_KEY_NOT_FOUND);
                return null;
            }
            // path and asText(null) give null for a missing field instead of throwing, so an
            // answer without a session leaves no token, and later requests go without the header.
            sessionToken = answer.path("session").asText(null);
            userName = details.getUsername();
            companyName = answer.path("company").asText(null);
            bcfAlias = answer.path("bcfAlias").asText(null);
            configuration.setProperty(USERNAME_KEY, userName);
            // A ConfigurationException from this save is handled like a network failure: null is
            // returned and SSC_UNREACHABLE_ERROR is reported, although the token and names above
            // are already set.
            configuration.save();
            dataCollector = new DataCollectorIntegration(answer.path("collector").asText(null), proxyConfig, userName,
                HostName.getHostName(), companyName, answer.path("pool").asText(null));
            // A missing options field gives an empty map, not null, so the sign-in still counts as
            // accepted.
            return toOptions(answer.path("options"));
        }
        catch (IOException | ConfigurationException e)
        {
            LOG.error("Sign-in to the licensing service failed", e);
            connectionFailed = true;
            callBkHandler.errorHandler(IntegrationError.SSC_UNREACHABLE_ERROR);
            return null;
        }
    }

    private Map<String, String> toOptions(JsonNode node)
    {
        Map<String, String> options = new HashMap<>();
        for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();)
        {
            Map.Entry<String, JsonNode> field = it.next();
            // Each value is turned into text; for example {"seats":5} gives seats mapped to "5",
            // and a nested object gives an empty string.
            options.put(field.getKey(), field.getValue().asText());
        }
        return options;
    }

    /**
     * @return the answer, or null when the service refused the request (4xx)
     */
    private JsonNode post(String path, Object body) throws IOException
    {
        HttpPost request = new HttpPost(getEnvironmentUrl() + path);
        // The body is serialized with the same mapper that reads the answers.
        request.setEntity(new StringEntity(mapper.writeValueAsString(body), ContentType.APPLICATION_JSON));
        return execute(request);
    }

    private JsonNode execute(HttpRequestBase request) throws IOException
    {
        // The client is built fresh for each request, so the proxy setting and token are applied
        // to every request on its own.
        proxyConfig.setHttpRequestBaseConfig(request);
        if (sessionToken != null)
        {
            request.setHeader("Authorization", "Bearer " + sessionToken);
        }
        try (CloseableHttpClient client = createClient())
        {
            HttpResponse response = client.execute(request);
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            String text = entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
            // 4xx gives null, 3xx and 5xx throw, and anything lower is parsed. For example, 401
            // gives null, 302 throws IOException, and 204 with no body gives an empty object node.
            if (status >= 400 && status < 500)
            {
                LOG.info("The licensing service refused {}: {}", request.getURI(), status);
                return null;
            }
            if (status >= 300)
            {
                throw new IOException("Licensing service error " + status);
            }
            return text.isEmpty() ? mapper.createObjectNode() : mapper.readTree(text);
        }
    }

    private CloseableHttpClient createClient()
    {
        HttpClientBuilder builder = HttpClientBuilder.create();
        // Proxy credentials are set only when the proxy setting supplies some.
        if (proxyConfig.getCredentialsProvider() != null)
        {
            builder.setDefaultCredentialsProvider(proxyConfig.getCredentialsProvider());
        }
        return builder.build();
    }

    @Override
    public RegisterResult smcRegistration(IntegrationCallBackHandler callBkHandler)
    {
        proxyConfig = new RequestProxyConfig(callBkHandler.getProxySetting());
        IntegrationLoginDetails details = callBkHandler.getUsernameAndPasswordOrOffline();
        // Registration is a single sign-in attempt; null details or a refused login give an
        // unsuccessful result, with no retry loop as in signIn.
        return new RegisterResult(details != null && login(details, callBkHandler) != null);
    }

    /**
     * Installs a licence file made for this machine: it must not be expired, and its machine id
     * must match this machine's fingerprint.
     */
    @Override
    public boolean activateOfflineLicense(String licenseText)
    {
        try
        {
            // The text must wrap the licence data in one root field, which is unwrapped here; a
            // parse error goes to the catch and gives false.
            LicenseDataJson license = readLicense(licenseText);
            if (license == null || !isValid(license))
            {
                return false;
            }
            parameters.getLicenseFileDirectory().mkdirs();
            // The text is stored as given, so readOfflineLicense can later read the options from
            // the same file under license.options.
            Files.write(new File(parameters.getLicenseFileDirectory(), LICENSE_FILE).toPath(),
                licenseText.getBytes(StandardCharsets.UTF_8));
            return true;
        }
        catch (IOException e)
        {
            LOG.error("The offline licence could not be installed", e);
            return false;
        }
    }

    private LicenseDataJson readLicense(String text) throws IOException
    {
        return mapper.readerFor(LicenseDataJson.class).with(DeserializationFeature.UNWRAP_ROOT_VALUE).readValue(text);
    }

    private boolean isValid(LicenseDataJson license)
    {
        // The date is checked before the product and machine.
        if (!license.isValidDate())
        {
            LOG.info("The offline licence has expired");
            return false;
        }
        // The licence's product id must equal this integration's product name, a machine id must
        // be present, and the fingerprint check against the environment id must report Complete.
        if (!productName.equals(license.getProductId()) || license.getMachineId() == null
            || !Fingerprint.matches(license.getMachineId(), environment.getId(), productName))
        {
            LOG.info("The offline licence was not made for this machine and product");
            return false;
        }
        return true;
    }

    /**
     * @return the options of the installed offline licence, or null when there is none or it is
     *     no longer valid
     */
    private Map<String, String> readOfflineLicense()
    {
        File file = new File(parameters.getLicenseFileDirectory(), LICENSE_FILE);
        LicenseDataJson license = readInstalledLicense();
        try
        {
            if (license != null && isValid(license))
            {
                // The file is parsed a second time as a tree, because the options are taken from
                // license.options rather than from LicenseDataJson.
                Map<String, String> options = toOptions(mapper.readTree(file).path("license").path("options"));
                // license_type is set to workstation, replacing any entry of that name from the
                // file.
                options.put("license_type", "workstation");
                return options;
            }
        }
        catch (IOException e)
        {
            LOG.error("The offline licence could not be read", e);
        }
        return null;
    }

    /**
     * @return the installed offline licence, valid or not, or null when there is none
     */
    private LicenseDataJson readInstalledLicense()
    {
        File file = new File(parameters.getLicenseFileDirectory(), LICENSE_FILE);
        try
        {
            // A missing file gives null without logging; an unreadable or unparsable one is logged
            // and also gives null.
            return file.exists() ? readLicense(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : null;
        }
        catch (IOException e)
        {
            LOG.error("The offline licence could not be read", e);
            return null;
        }
    }

    /**
     * The machine fingerprint of the licence client.
     */
    private static final class Fingerprint extends LicenseFingerprint
    {
        static String generate(String password, String product)
        {
            com.vs.ils.client.IlsFingerprint.FingerprintInfo info = generateFingerprint(password, product);
            // A negative status or a missing fingerprint becomes an unchecked exception, which
            // getOfflineLicenseTicket passes on to its caller.
            if (info.status < 0 || info.fingerprint == null)
            {
                throw new IllegalStateException("The fingerprint of this machine could not be read (status "
                    + info.status + ")");
            }
            return info.fingerprint;
        }

        static boolean matches(String fingerprint, String password, String product)
        {
            // Only a Complete result counts as a match; any other result makes isValid reject the
            // licence.
            return checkFingerprint(fingerprint, password, product) == FingerprintCheckResult.Complete;
        }
    }

    @Override
    public String[] getConnectionErrorMessage(IntegrationCallBackHandler callBkHandler)
    {
        return new String[] { IntegrationError.SSC_UNREACHABLE_ERROR.name(), getEnvironmentUrl() };
    }

    @Override
    public boolean areThereFailedConnections(IntegrationCallBackHandler callBkHandler)
    {
        return connectionFailed;
    }

    @Override
    public boolean borrow(long millis, IntegrationCallBackHandler callBkHandler)
    {
        Map<String, Object> body = new HashMap<>();
        // The end is sent as an absolute time, now plus millis; for example, 3600000 asks for one
        // hour from now.
        body.put("until", System.currentTimeMillis() + millis);
        try
        {
            JsonNode answer = post("/borrow", body);
            if (answer == null)
            {
                callBkHandler.errorHandler(IntegrationError.LICENSING_CHECKOUT_ACCESS_DENIED);
                return false;
            }
            // The expiration passed on comes from the service's until field, not from the
            // requested time; a missing field reads as 0.
            callBkHandler.licenseExpirationUpdated(new java.util.Date(answer.path("until").asLong()), null, millis,
                false);
            return true;
        }
        catch (IOException e)
        {
            // Unlike a failed sign-in, this failure does not set connectionFailed.
            LOG.error("Borrowing failed", e);
            callBkHandler.errorHandler(IntegrationError.SSC_UNREACHABLE_ERROR);
            return false;
        }
    }

    @Override
    public boolean returnBorrowed(IntegrationCallBackHandler callBkHandler)
    {
        try
        {
            // Any answer below 300 counts as returned; a refusal or an I/O error gives false
            // without notifying the handler.
            return post("/return", new HashMap<>()) != null;
        }
        catch (IOException e)
        {
            LOG.error("Returning the borrowed licence failed", e);
            return false;
        }
    }

    @Override
    public boolean downloadProduct(SMPProduct product, Platform operatingSystem, InputStreamHandler cb)
    {
        HttpGet request = new HttpGet(getEnvironmentUrl() + "/products/" + product.getProductId() + "/download?platform="
            + operatingSystem.name());
        proxyConfig.setHttpRequestBaseConfig(request);
        // The request is sent here rather than through execute, because the body is handed on as a
        // stream instead of being parsed as JSON; the proxy and token steps are repeated for that
        // reason.
        if (sessionToken != null)
        {
            request.setHeader("Authorization", "Bearer " + sessionToken);
        }
        try (CloseableHttpClient client = createClient())
        {
            HttpResponse response = client.execute(request);
            // Only exactly 200 counts; any other status, including other 2xx codes, returns false
            // without calling the handler.
            if (response.getStatusLine().getStatusCode() != 200)
            {
                return false;
            }
            HttpEntity entity = response.getEntity();
            // The stream is closed as soon as the handler returns, so the handler must finish
            // reading inside handle.
            try (InputStream in = entity.getContent())
            {
                // An unknown length, -1, stays -1 after the cast, as the handler's contract
                // expects.
                cb.handle(in, (int) entity.getContentLength(), product.getProductId());
            }
            return true;
        }
        catch (IOException e)
        {
            LOG.error("Downloading {} failed", product.getName(), e);
            return false;
        }
    }

    /**
     * Ends the session. A quick shutdown only forgets it.
     */
    @Override
    public boolean shutdown(boolean safe, IntegrationCallBackHandler callBkHandler)
    {
        boolean result = true;
        // Sign-out is sent only for a safe shutdown with an open session; in every case the token
        // is dropped below.
        if (safe && sessionToken != null)
        {
            try
            {
                result = post("/logout", new HashMap<>()) != null;
                // The check-in is reported even when the service refused the logout, since post
                // then returns null instead of throwing.
                dataCollector.sendLicenseCheckedIn(System.currentTimeMillis());
            }
            catch (IOException e)
            {
                LOG.error("Signing out failed", e);
                result = false;
            }
        }
        sessionToken = null;
        // With no session, or on a quick shutdown, the result is true.
        return result;
    }

    @Override
    public List<SMPProduct> getAvailableProducts(String searchText, Platform os, ProductType type,
        ProductSortOrder order, int page, int size, String currentLocale)
    {
        List<SMPProduct> result = new ArrayList<>();
        // Without a session the list is empty and no request is made.
        if (sessionToken == null)
        {
            return result;
        }
        try
        {
            // URIBuilder encodes each parameter value; the platform, type and order are sent as
            // their enum constant names.
            URIBuilder uri = new URIBuilder(getEnvironmentUrl() + "/products").addParameter("search", searchText)
                .addParameter("platform", os.name()).addParameter("type", type.name())
                .addParameter("order", order.name()).addParameter("page", String.valueOf(page))
                .addParameter("size", String.valueOf(size)).addParameter("locale", currentLocale);
            JsonNode answer = execute(new HttpGet(uri.build()));
            if (answer != null)
            {
                // Each element of the answer becomes one SMPProduct.
                for (JsonNode node : answer)
                {
                    // A mapping error ends the loop in the catch, and products mapped before it
                    // stay in the returned list.
                    result.add(mapper.treeToValue(node, SMPProduct.class));
                }
            }
        }
        catch (IOException | java.net.URISyntaxException e)
        {
            LOG.error("The products could not be listed", e);
        }
        return result;
    }

    @Override
    public DataCollectorInterface getDataCollector()
    {
        return dataCollector;
    }

    /**
     * @return the installed offline licence file, or null when there is none
     */
    @Deprecated
    @Override
    public byte[] getSscBytes(String decompressedLocation)
    {
        // With a null location the licence folder is used; otherwise the file is looked up
        // directly in the given folder.
        File file = new File(decompressedLocation == null ? parameters.getLicenseFileDirectory()
            : new File(decompressedLocation), LICENSE_FILE);
        try
        {
            return file.exists() ? Files.readAllBytes(file.toPath()) : null;
        }
        catch (IOException e)
        {
            LOG.error("{} could not be read", file, e);
            return null;
        }
    }

    /**
     * The ticket is this machine's fingerprint for the product, which the service makes an offline
     * licence of.
     *
     * @param i the product value (see RenlerexProduct)
     */
    @Override
    public String getOfflineLicenseTicket(int i)
    {
        // For the SMVPro value the product name sent is SMVPro; for any other value it is this
        // integration's product name.
        String product = i == RenlerexProduct.SMVPro.getValue() ? RenlerexProduct.SMVPro.name() : productName;
        // The environment id is passed as the password, the same one isValid uses when it checks a
        // licence's machine id.
        return Fingerprint.generate(environment.getId(), product);
    }

    @Override
    public String getUserName()
    {
        // A name from this run's sign-in takes precedence; otherwise the saved name is used, which
        // may be null.
        return userName != null ? userName : configuration.getString(USERNAME_KEY);
    }

    @Override
    public String getCompanyName()
    {
        return companyName;
    }

    @Override
    public String getBcfAlias()
    {
        return bcfAlias;
    }

    @Override
    public String getSmcWebContentUrl()
    {
        return getEnvironmentUrl() + "/content";
    }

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
        // Example: with helpVersion empty, language en and topic Walls, the path ends in
        // /content/help//en/Walls; a null topic leaves a trailing slash.
        return getSmcWebContentUrl() + "/help/" + helpVersion + "/" + helpLanguageCode + "/"
            + (topicName == null ? "" : topicName);
    }

    /**
     * PROD gives Production; every other type gives its enum constant name.
     */
    @Override
    public String getEnvironmentName()
    {
        // Short names (below 5 characters) mark the licensing folders of the test environments.
        return environment.getType() == BackendEnvironment.BackendEnvironmentType.PROD ? "Production"
            : environment.getType().name();
    }

    @Override
    public String getEnvironmentUrl()
    {
        // Trailing slashes are removed before /ssc/ and the environment id are added, so a
        // property ending in // loses both slashes.
        return System.getProperty(SSC_URL_PROPERTY, DEFAULT_SSC_URL).replaceAll("/+$", "") + "/ssc/"
            + environment.getId();
    }

    @Override
    public RegisterDialogParameters getRegisterDialogParameters()
    {
        return new RegisterDialogParameters(RegisterDialogType.UsernameAndPassword);
    }

    /**
     * The old service has no external servers.
     */
    @Override
    public List<BCFServerInfo> getExternalServers()
    {
        // A new empty list is made on each call, so callers may add to it.
        return new ArrayList<>();
    }
}
