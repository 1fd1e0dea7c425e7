package com.renlerex.saf.plugins.analyticsplugin;

import com.renlerex.sae.redox.ModelSecuritySettings;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.smp.ProxySettingUtils;
import com.renlerex.sae.smp.UserInfo;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.settings.BooleanSetting;
import com.renlerex.saf.plugins.proxysettingsplugin.ProxySettings;
import com.renlerex.util.extensions.ExtensionInterface;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import revulytics.wrapper.AnalyticsConnection;
import revulytics.wrapper.RevulyticsConnection;
import revulytics.wrapper.RevulyticsConnectionType;
import revulytics.wrapper.RevulyticsParams;

/**
 * Anonymous usage statistics plugin.
 */
@ExtensionInterface
public class AnalyticsPlugin
    extends DefaultPlugIn
{
    private static final Logger logger = LoggerFactory.getLogger(AnalyticsPlugin.class);

    private final Preferences preferences = Preferences.userNodeForPackage(AnalyticsPlugin.class);

    // Event categories
    public static final String EXECUTION_TIME_CATEGORY = "Execution times";
    public static final String FILE_SIZE_CATEGORY = "File size";

    private AnalyticsConnection connection = null;
    /**
     * Random 64-bit value drawn once per instance and reused for every parameter set built by this
     * object, so it may start with a minus sign.
     */
    private final String sessionId = Long.toString(new SecureRandom().nextLong());
    private BooleanSetting allowSetting = null;

    private static AnalyticsPlugin instance = null;
    public static AnalyticsPlugin getInstance() {
        // The private constructor stores itself in instance, so this call alone fills the field; a
        // second private construction throws.
        if (instance==null) {
            new AnalyticsPlugin();
        }
        return instance;
    }

    private AnalyticsPlugin() {
        super();
        if (instance==null) {
            instance = this;
        } else {
            // Only one instance may come from the private constructor; the protected wrapper
            // constructor never touches instance.
            throw new IllegalStateException();
        }
    }

    /**
     * Initializes tracking if the session is a checker session and the user allows tracking.
     */
    @Override
    public void start()
    {
        // Non-checker sessions are never asked and never get a connection, so every track call is
        // a no-op for them.
        if (Session.isChecker()) {
            if (!askTrackingConsent()) {
                return;
            }
        } else {
            return;
        }

        try {
            RevulyticsParams currentParameters = getCurrentParameters();
            ProxySettings proxySettings = ProxySettingUtils.getProxySettings();
            // A connection is created unless a proxy is in use whose type is something other than
            // "HTTP(S) Connect".
            boolean proxyIsNotHttpConnect = proxySettings != null && proxySettings.isUseProxy() && !"HTTP(S) Connect".equals(proxySettings.getType());
            if (!proxyIsNotHttpConnect) {
                connection = new RevulyticsConnection(currentParameters);
            }
        } catch (Throwable ex) {
            logger.error("Analytics plugin not started.", ex);
        }
    }

    private String getTrackingKey() {
        return "tracking-" + getUserHash();
    }
    
    /**
     * Asks whether to track the user if required.
     *
     * @return {@code true} if tracking the user is allowed or {@code false} if not.
     */
    private boolean askTrackingConsent() {
        String trackingKey = getTrackingKey();
        // Answers are stored per hashed user name; "ask" or no entry means the dialog is shown
        // again.
        String answer = this.preferences.get(trackingKey, "ask");
        if ("ask".equals(answer)) {
            String message = getString("AnalyticsPlugin.ALLOW_TRACKING");
            ResourceBundle resources = getResources();
            Icon icon = getIcon(resources.getString("AnalyticsPlugin.SurveyIcon"));
            Object[] options = {
                resources.getString("AskOptInAction.YES"),
                resources.getString("AskOptInAction.NO"),
                resources.getString("AskOptInAction.LATER")
            };
            // Pressing Enter picks the first option, which counts as consent.
            Object defaultOption = options[0];
            JLabel label = new JLabel(message);
            int padding = 10;
            label.setBorder(BorderFactory.createEmptyBorder(padding, padding, padding, padding));
            int answerNumber = JOptionPane.showOptionDialog(Application.getApplication().getFrame(),
                label,
                resources.getString("AnalyticsPlugin.ALLOW_TRACKING_TITLE"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                icon,
                options,
                defaultOption);
            // "Later" returns 2 and closing the dialog returns -1; both fall through to "ask", so
            // the question returns on the next start.
            switch (answerNumber) {
            case JOptionPane.YES_OPTION:
                answer = "yes";
                break;
            case JOptionPane.NO_OPTION:
                answer = "no";
                break;
            default:
                answer = "ask";
                break;
            }
            // Written even for "ask", which keeps the prompt active rather than recording a
            // decision.
            this.preferences.put(trackingKey, answer);
        }
        boolean allow = "yes".equals(answer);
        // Kept in sync only if a setting was bound before start; later binding does not see this
        // result.
        if (this.allowSetting != null) {
            this.allowSetting.setValue(allow);
        }
        return allow;
    }

    private String getUserHash() {
        String userName = Session.getUserName(false);
        // All users without a name share the key "tracking-unknown" and so share one answer.
        return userName != null ? Base64.encodeBase64String(ModelSecuritySettings.getSha1Hash(userName)) : "unknown";
    }

    /**
     * Gets the connection object for this plugin instance.
     *
     * @return the connection object for this plugin instance
     */
    public AnalyticsConnection getConnection() {
        return this.connection;
    }

    /**
     * Creates an analytics plugin wrapper for a connection.
     *
     * @param connection the connection object to wrap
     */
    protected AnalyticsPlugin(AnalyticsConnection connection) {
        // A null connection fails at the next line; the given connection gets freshly built
        // parameters, replacing any it had.
        this.connection = connection;
        this.connection.setParameters(getCurrentParameters());
    }

    /**
     * Gets the current connection tracking parameters.
     *
     * @return connection tracking parameters
     */
    protected RevulyticsParams getCurrentParameters() {
        RevulyticsParams params = new RevulyticsParams();

        // ResourceBundle.getString throws MissingResourceException if any of these keys is absent,
        // which aborts start via its catch.
        String rIaESKey = this.getResources().getString("RUI_AES_KEY");
        String rIServerUrl = this.getResources().getString("RUI_SERVER_URL");
        String rIProductId = this.getResources().getString("RUI_PRODUCT_ID");

        Locale defaultLocale = Locale.getDefault();
        params.setAesKeyHex(rIaESKey);
        params.setAppName("SMC");
        params.setConfigFilePath(this.getConfigPath());
        params.setMultiSessionEnabled(true);
        params.setProductBuildNumber(Application.getBuildNumber());
        params.setProductEdition(Application.getApplication().getApplicationName());
        params.setProductID(rIProductId);
        params.setProductLanguage(defaultLocale.getLanguage()); // ISO-639-1
        params.setProductVersion(Application.getVersionNumber());
        params.setProtocol(RevulyticsConnectionType.HTTPS_WITH_FALLBACK);
        params.setReachOutOnAutoSync(false);
        params.setServerURL(rIServerUrl);
        params.setSessionID(getSessionId());

        ProxySettings proxySettings = ProxySettingUtils.getProxySettings();
        if (proxySettings != null && proxySettings.isUseProxy()) {
            // Proxy credentials are copied only when a proxy is in use.
            applyProxySettings(params, proxySettings);
        }
        applyLicenseKeyType(params);
        return params;
    }

    private void applyLicenseKeyType(RevulyticsParams params) {
        // Every license type other than the two SMC types is reported as "UNKNOWN".
        String ut = "UNKNOWN";
        switch (UserInfo.getInstance().getType()) {
            case SMC_TRIAL:
                ut = "SMC-TRIAL";
                break;
            case SMC:
                ut = "SMC-PURCHASED";
                break;
            default:
                break;
        }
        params.setLicenseKeyType(ut);
    }

    private void applyProxySettings(RevulyticsParams params, ProxySettings proxySettings) {
        if (proxySettings != null) {
            params.setHost(proxySettings.getHost());
            params.setPort(proxySettings.getPort());
            params.setUsername(proxySettings.getUsername());
            params.setPassword(proxySettings.getPassword());
        }
    }

    /**
     * Tracks an event.
     *
     * @param eventName event name
     */
    public void track(String eventName) {
        // A null event name is dropped here without contacting the connection.
        if (this.connection != null && eventName != null) {
            try {
                this.connection.trackEvent(eventName, "Unknown");
            } catch (Throwable ex) {
                logger.error("Tracking failed.", ex);
                // Any tracking failure tears the session down, so all later track calls on this
                // instance do nothing.
                disconnectConnection();
            }
        }
    }

    /**
     * Tracks an event.
     *
     * @param eventName event name
     * @param category event category
     */
    public void track(String eventName, String category) {
        if (this.connection != null && eventName != null) {
            try {
                this.connection.trackEvent(eventName, category);
            } catch (Throwable ex) {
                logger.error("Tracking failed.", ex);
                disconnectConnection();
            }
        }
    }

    /**
     * Tracks an event.
     *
     * @param eventName event name
     * @param category event category
     * @param millis event duration in milliseconds, sent in seconds
     */
    public void track(String eventName, String category, long millis) {
        if (this.connection != null) {
            try {
                // Sent as seconds with fractions, e.g. 1500 ms becomes 1.5.
                this.connection.trackEvent(eventName, category, millis / 1000.0);
            } catch (Throwable ex) {
                logger.error("Tracking failed.", ex);
                disconnectConnection();
            }
        }
    }

    /**
     * Tracks an event.
     *
     * @param eventName event name
     * @param category event category
     * @param messages event messages
     */
    public void track(String eventName, String category, List<String> messages) {
        if (this.connection != null) {
            try {
                this.connection.trackEvent(eventName, category, messages);
            } catch (Throwable ex) {
                logger.error("Tracking failed.", ex);
                disconnectConnection();
            }
        }
    }

    /**
     * Tracks an event.
     *
     * @param eventName event name
     * @param category event category
     * @param message an event message
     */
    public void track(String eventName, String category, String message) {
        if (this.connection != null) {
            try {
                this.connection.trackEvent(eventName, category, message);
            } catch (Throwable ex) {
                logger.error("Tracking failed.", ex);
                disconnectConnection();
            }
        }
    }

    /**
     * Tracks an exception.
     *
     * @param eventName event name
     * @param category event category
     * @param throwable the exception to track
     */
    public void track(String eventName, String category, Throwable throwable) {
        if (this.connection != null) {
            try {
                String details = getStackTraceString(throwable);
                // Exceptions without a message are reported by simple class name, e.g.
                // "NullPointerException".
                String message = throwable.getMessage() != null ? throwable.getMessage() : throwable.getClass().getSimpleName();
                this.connection.trackEvent(eventName, category, message, details);
            } catch (Throwable ex) {
                logger.error("Tracking failed.", ex);
                disconnectConnection();
            }
        }
    }

    /**
     * Returns a stack trace from a Throwable as a String.
     */
    @SuppressFBWarnings(value = "DM_DEFAULT_ENCODING", justification = "Keep default encoding system dependent")
    private String getStackTraceString(Throwable throwable) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Printed and read back with the platform default charset, so both sides use the same
        // encoding.
        throwable.printStackTrace(new PrintStream(out, false));
        return out.toString();
    }

    /**
     * Gets the session ID associated to this plug-in.
     * The ID is unique for each plug-in instance.
     *
     * @return session ID
     */
    public String getSessionId() {
        return this.sessionId;
    }

    /**
     * Returns the directory for the analytics configuration, creating it if needed.
     *
     * @return the absolute path of the configuration directory.
     */
    public String getConfigPath() {
        // On an unrecognized OS the directory is relative to the working directory.
        String baseDir = ".";
        String userHome = System.getProperty("user.home");
        if (Utils.isWindows) {
            baseDir = Paths.get(userHome, "AppData", "Local").toString();
        } else if (Utils.isMac) {
            baseDir = Paths.get(userHome, "Library", "Application Support").toString();
        } else if (Utils.isLinux) {
            baseDir = Paths.get(userHome, ".config").toString();
        }
        // For example, on Linux this gives ~/.config/Renlerex/AnalyticsPlugin.
        File configDir = Paths.get(baseDir, "Renlerex", AnalyticsPlugin.class.getSimpleName()).toFile();
        if (!configDir.exists()) {
            configDir.mkdirs();
        }
        return configDir.getAbsolutePath();
    }

    /**
     * Disconnects the tracking session when the application exits.
     */
    @Override
    public void exit()
    {
        if (this.connection != null) {
            disconnectConnection();
        }
    }

    /**
     * Callers must check connection for null first; the finally block clears it even when
     * disconnecting throws, so it is never disconnected twice.
     */
    private void disconnectConnection() {
        try {
            this.connection.disconnectSession();
        } catch (Throwable ex) {
            logger.error("Tracking disconnect failed.", ex);
        } finally {
            this.connection = null;
        }
    }

    /**
     * Handles events of interest.
     *
     * @param event
     *            plugin state change event
     */
    @Override
    public void update(PluginStateChangedEvent event)
    {
        // Does nothing since this plugin doesn't listen to other plugins.
    }

    @Override
    public ResourceBundle initResources(Locale locale)
    {
        return ResourceBundle.getBundle("com.renlerex.saf.plugins.analyticsplugin.res.AnalyticsPlugin", locale);
    }

    /**
     * Binds a setting that is toggled when the allow tracking setting is set here.
     *
     * @param setting a setting that is toggled when the allow tracking setting is set
     * @see #setAllowTracking(boolean)
     */
    public void setSettingAllowSetting(BooleanSetting setting) {
        this.allowSetting = setting;
    }

    /**
     * Sets the allow tracking setting for the current user.
     *
     * @param allow whether to allow tracking
     */
    public void setAllowTracking(boolean allow) {
        // Only the stored answer changes; the current connection and any bound setting are
        // untouched, and the value is read at the next start.
        this.preferences.put(getTrackingKey(), allow ? "yes" : "no");
    }
}
