/*
 * Implements the callback handler a licensing backend calls during login, checkout and license
 * monitoring, turning its events into Swing dialogs, status-bar text and changes to the shared
 * Licensing object. The backend reports errors as enum names through errorHandler, which goes
 * through addError, and through licenseAlreadyCheckedOut, which writes to pendingErrors directly.
 * While collectErrors is set, addError queues names in pendingErrors; otherwise it shows each one
 * at once. determineLicenseFailure maps the pending names to a LicenseFailedCase by a fixed
 * priority, and the login callbacks pass that case's message into RegisterDialog before clearing
 * the list. checkErrors and showLicenseFailure report the same state after a checkout, and the
 * expiry callbacks drive a one-time warning and a delayed shutdown.
 */
package com.renlerex.sae.smp;

import static com.renlerex.smp.IntegrationError.*;

import com.renlerex.sae.redox.Session;
import com.renlerex.sae.res.SaeRes;
import com.renlerex.sae.smp.Licensing.LicenseFailedCase;
import com.renlerex.sae.smp.ui.SMVRegisterDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.Application;
import com.renlerex.smp.ApplicationIntegrationParameters;
import com.renlerex.smp.Features;
import com.renlerex.smp.IntegrationCallBackHandler;
import com.renlerex.smp.IntegrationError;
import com.renlerex.smp.IntegrationLoginDetails;
import com.renlerex.smp.SMVLoginDataInterface;
import com.renlerex.smp.RenlerexProduct;
import com.renlerex.smp.WrongPasswordException;
import com.renlerex.smp.data.dataobject.product.SMPProduct;
import com.renlerex.smp.data.dataobject.startup.SMCPlugin;
import com.renlerex.smp.proxy.ProxySetting;
import com.renlerex.smp.proxy.ProxySettingWithPassword;
import com.renlerex.util.extensions.ExtensionInterface;
import com.renlerex.util.version.Version;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public class IntegrationCallBack implements IntegrationCallBackHandler {
    /**
     * Shared licensing state; several callbacks read and write its fields (borrowedUntil,
     * initialized, proxySettings, userExpirationDate) directly.
     */
    private Licensing licensing;
    private static final Logger LOG = LoggerFactory.getLogger(IntegrationCallBack.class);
    /**
     * Failure chosen by determineLicenseFailure just before a login dialog is built; its message
     * goes into RegisterDialog, and it is reset to NoProblem once the dialog exists or the product
     * is switched.
     */
    private LicenseFailedCase licenseFailedCase = LicenseFailedCase.NoProblem;
    /**
     * Lets the expiring-license popup appear once per instance, while the status text is refreshed
     * on every call.
     */
    private boolean expirationWarningShown = false;
    /**
     * Set when the delayed shutdown is armed; licenseExpirationUpdated clears it when a later
     * expiry date arrives, and the timer task rechecks it before exiting.
     */
    private boolean licenseExpiredFlag = false;
    /**
     * Options from registerOptions plus the features entry from registerFeatures; enableFeatures
     * matches against this map.
     */
    final Map<String, String> options = new HashMap<>();
    /**
     * When true, addError queues error names instead of showing a dialog for each; registerOptions
     * forces it off before reporting a version failure.
     */
    boolean collectErrors = false;
    /**
     * Error names in arrival order; addError skips duplicates. Vector methods are synchronized.
     */
    final Vector<String> pendingErrors = new Vector<>();
    /**
     * Holder id and name parsed from the already-checked-out message by licenseAlreadyCheckedOut.
     */
    String checkoutUserId;
    String checkoutUserName;
    /**
     * Counts calls to getUsernameAndPasswordOrOffline; switchToProduct resets it to 0.
     */
    int loginAttempts = 0;


    /**
     * Package-private, so only code in this package creates the handler and hands over the
     * Licensing it will update.
     */
    IntegrationCallBack(Licensing licensing)
    {
        this.licensing = licensing;
    }

    /** Shows licensing failure given the failed licensing case, its optional parameters, and pending errors
     *
     * @param lfc failed licensing case
     * @param params optional parameters
     */
    void showLicenseFailure(LicenseFailedCase lfc, Object... params) {
        // A null case or NoProblem falls through to the raw pending errors, so queued names that
        // match no case are still shown.
        if (lfc != null && lfc != LicenseFailedCase.NoProblem) {
            // The case message is followed by the starting-as-viewer note; params feed the message
            // formatting, e.g. the found and required versions from registerOptions.
            showErrorDialog(lfc.getMessage(this, params)+"\n"+
                    getLocalizedString("STARTING_AS_VIEWER"));
        }
        else if (!pendingErrors.isEmpty()) {
            final StringBuilder builder = new StringBuilder();
            for (String pendingError : pendingErrors) {
                // Joins the localized texts with newlines: with pending errors A and B, the dialog
                // shows A's text, a line break, then B's text.
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(getLocalizedString(pendingError));
            }

            showErrorDialog(builder.toString());
        }
    }

    void showErrorDialog(String message) {
        final String title = SaeRes.getString("Licensing.Error.Title");
        // Shown asynchronously with the root frame as parent, so the caller does not wait for the
        // dialog.
        showMessage(JOptionPane.getRootFrame(), title, message, JOptionPane.ERROR_MESSAGE, true);
    }

    private String buildLocalizedMessage(String[] messageNumberWithParameter) {
        // Expects exactly a key and one parameter; an array of any other length looks up an empty
        // key instead.
        if (messageNumberWithParameter.length == 2) {
            return getLocalizedString(messageNumberWithParameter[0], messageNumberWithParameter[1]);
        }
        return getLocalizedString("");
    }

    private String getLocalizedString(String key, Object... parameters) {
        try {
            // Keys are resolved under the Licensing. prefix; MessageFormat runs only when
            // parameters are given, so without parameters the text is returned exactly as stored.
            String extraMessage = SaeRes.getString("Licensing." + key);
            if (parameters.length > 0) {
                extraMessage = MessageFormat.format(extraMessage, parameters);
            }
            return extraMessage;
        }
        catch (Exception e) {
            return SaeRes.getString("Licensing.UNKNOWN_ERROR");
        }
    }



    /**
     * Shows a message dialog; when async is set, the dialog is shown later on the event dispatch thread.
     */
    private void showMessage(final Component parent, final String title, final String message,
                             final int messageType, boolean async) {

        // The asynchronous branch returns at once; the synchronous branch blocks the calling
        // thread until the dialog closes. Both fall back to the root frame when parent is null.
        if (async) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    JOptionPane.showMessageDialog((parent != null ? parent : JOptionPane.getRootFrame()),
                            message, title, messageType);

                }
            });
        } else {
            JOptionPane.showMessageDialog((parent != null ? parent : JOptionPane.getRootFrame()),
                    message, title, messageType);
        }
    }


    private void addError(String error) {
        // In collect mode, each name is queued once, to be shown later by showLicenseFailure or
        // mapped by determineLicenseFailure.
        if (collectErrors) {
            if (!pendingErrors.contains(error)) {
                pendingErrors.add(error);
            }
        } else {
            // Outside collect mode, the name is localized and shown right away.
            showErrorDialog(getLocalizedString(error));
        }
    }

    String getConnectionErrorText() {
        // The integration supplies a key-and-parameter array, which is localized through
        // buildLocalizedMessage.
        return buildLocalizedMessage(licensing.integration.getConnectionErrorMessage(this));
    }

    @Override
    public IntegrationLoginDetails getUsernameAndPasswordOrOffline() {
        // The failure is recomputed from the pending errors before each prompt.
        licenseFailedCase = determineLicenseFailure();
        // The post-increment counts this call: the first call sees 0 and keeps NoProblem, while
        // the second sees 1 and, with no other failure found, reports wrong credentials.
        if (licenseFailedCase == LicenseFailedCase.NoProblem && loginAttempts++ > 0) {
            licenseFailedCase = LicenseFailedCase.WrongUserNameOrPassword;
        }
        return showRegisterDialog(false);
    }

    @Override
    public IntegrationLoginDetails getEmailAndLicenseKey() {
        licenseFailedCase = determineLicenseFailure();
        return showRegisterDialog(true);
    }

    @Override
    public IntegrationLoginDetails showRegisterDialog(boolean emailLogin) {

        RegisterDialog dialog;

        // createFrame gives the dialog an owner frame with the application icon; the current
        // failure message is passed in for display.
        dialog = RegisterDialog.create(createFrame(), licensing, licensing.products,
                licenseFailedCase.getMessage(this), emailLogin);

        // A null dialog returns null and leaves the failure case and pending errors untouched.
        if (dialog != null) {
            // Once the message is in the dialog, the state is reset so the next prompt starts from
            // fresh errors.
            licenseFailedCase = LicenseFailedCase.NoProblem;
            pendingErrors.clear();
            Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            // Centres horizontally and places the dialog above vertical centre: on a 1920x1080
            // screen with a 600x400 dialog, x = (1920-600)/2 = 660 and y = (1080-400)/2.5 = 272,
            // against 340 for true centre.
            dialog.setLocation((d.width - dialog.getSize().width) / 2, (int) ((d.height - dialog.getSize().height) / 2.5));

            // The focus request is queued on the event thread rather than made here, before the
            // dialog is visible.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    dialog.requestFocus();
                }
            });

            dialog.setVisible(true);

            // A null result leads to Session.exit(); a viewer choice is returned as null, the same
            // value as when no dialog was created.
            IntegrationLoginDetails integrationLoginDetails = dialog.getIntegrationLoginDetails();
            if (integrationLoginDetails == null) {
                Session.exit();
            }
            if (integrationLoginDetails.isViewer()) {
                integrationLoginDetails = null;
            }
            return integrationLoginDetails;
        }
        return null;
    }

    private JFrame createFrame() {
        JFrame frame = new JFrame();
        // The icon is optional: any Throwable while loading it is ignored, and a frame without an
        // icon is returned.
        try {
            frame.setIconImage(Ui.getFrameIcon().getImage());
        }
        catch (Throwable e) {
            // WARNING: swallowed
        }
        return frame;
    }

    @Override
    public void errorHandler(IntegrationError e)
    {
        // Logging happens before the null check, so a null error is logged but queues nothing.
        LOG.error("IntegrationError: {}", e);
        if (e != null)
        {
            // The enum name is the key used both for the localized text and for the
            // determineLicenseFailure lookups.
            addError(e.name());
        }
    }

    @Override
    public void licenseNearingExpiration(long remainingSeconds) {
        // Zero or negative remaining time is handled as expiry.
        if (remainingSeconds <= 0) {
            licenseExpired();
        } else {
            // Splits the seconds into hh:mm:ss, e.g. 3725 gives 01:02:05; hours do not wrap, so
            // 100000 seconds shows 27:46:40.
            final long hours = remainingSeconds / 3600;
            final long minutes = (remainingSeconds / 60) % 60;
            final long seconds = remainingSeconds % 60;
            String remaining = String.format("%02d:%02d:%02d", hours, minutes, seconds);
            String message = SaeRes.getString("Licensing.LicenseExpiring.Message") + ": " + remaining;
            if (!expirationWarningShown) {
                String title = SaeRes.getString("Licensing.LicenseExpiring.Title");
                showMessage(JOptionPane.getRootFrame(), title, message, JOptionPane.WARNING_MESSAGE, true);
                expirationWarningShown = true;
            }
            // The red status text is updated on every call, so the countdown stays current after
            // the one-time popup.
            setStatusInfoText("<html><b><font color=\"red\">" + message + "</font></b></html>");
        }
    }

    /**
     * The license seems to have expired, but maybe this is not the case after all. Therefore,
     * we have delayed shut down.
     */
    @Override
    public void licenseExpired() {
        // The flag makes repeated expiry calls arm only one timer.
        if (!licenseExpiredFlag) {
            licenseExpiredFlag = true;
            // Fifteen minutes becomes 15*60*1000 = 900000 ms for the timer delay, and the same
            // number is inserted into the message.
            final int minutes = 15;
            // A Timer built this way runs its task on a non-daemon thread named Shutdown.
            Timer timer = new Timer("Shutdown");
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Rechecked when the timer fires, because licenseExpirationUpdated clears the
                    // flag when a future expiry date arrives; otherwise the application exit runs,
                    // followed by Session.exit.
                    if (licenseExpiredFlag) {
                        LOG.debug("Exiting because of license expiration");
                        Application.getApplication().exit(true);
                        Session.exit();
                    }
                }
            }, minutes * 60 * 1000);
            String message = MessageFormat.format(SaeRes.getString("Licensing.LicenseExpired.Message"), minutes);
            String title = SaeRes.getString("Licensing.LicenseExpired.Title");
            showMessage(JOptionPane.getRootFrame(), title, message, JOptionPane.WARNING_MESSAGE, true);
        }
    }

    @Override
    public void licenseUpdateFailedStillRetrying(long lastSuccessfullyCheckedRemainingSeconds)
    {
        String message = SaeRes.getString("Licensing.LicenseUpdateFailed.Message");
        String title = SaeRes.getString("Licensing.LicenseUpdateFailed.Title");
        showMessage(JOptionPane.getRootFrame(), title, message, JOptionPane.WARNING_MESSAGE, true);
    }

    @Override
    public void licenseActivated(long previouslyCheckedRemainingSeconds)
    {
        String message = SaeRes.getString("Licensing.LicenseActivated.Message");
        String title = SaeRes.getString("Licensing.LicenseActivated.Title");
        showMessage(JOptionPane.getRootFrame(), title, message, JOptionPane.INFORMATION_MESSAGE, true);
        // Passes null as the status text in place of the red expiry notice.
        setStatusInfoText(null);
    }

    private void setStatusInfoText(final String s) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Runs on the event thread and raises that thread's priority by one, capped at
                // Thread.MAX_PRIORITY; the change stays on that thread after this task.
                Thread t = Thread.currentThread();
                // make sure the GUI is updated asap
                int prio = Math.min(Thread.MAX_PRIORITY, t.getPriority() + 1);
                t.setPriority(prio);
                Application.getApplication().getStatus().setInfoText(s);
            }
        });
    }

    @Override
    public String getApplicationVersion()
    {
        return com.renlerex.saf.core.Application.getBuildNumber();
    }

    @Override
    public List<SMCPlugin> getApplicationModules()
    {
        // Returns two fixed module entries with literal names and versions.
        SMCPlugin renlerexCoreModule, renlerexChecksModules;
        renlerexCoreModule = new SMCPlugin();
        renlerexCoreModule.setName("Plugin1");
        renlerexCoreModule.setVersion("Version1");
        renlerexChecksModules = new SMCPlugin();
        renlerexChecksModules.setName("Plugin2");
        renlerexChecksModules.setVersion("Version4");
        List<SMCPlugin> list = new ArrayList<>();
        list.add(renlerexCoreModule);
        list.add(renlerexChecksModules);
        return list;
    }

    @Override
    public boolean registerOptions(String backend, Map<String, String> options0)
    {
        boolean canContinue = false;
        LOG.debug("Registering options: {}", options0);
        // The options map is replaced, not merged, so options from an earlier call do not remain.
        options.clear();
        options.putAll(options0);
        // Only the SMC backend is version-checked; SMV_PRO continues unconditionally, and any
        // other backend returns false.
        if (Products.SMC.id.equals(backend)) {
            final String version = options0.get("version");
            // Defaults to 0.0, so a missing, empty or unparseable version fails the check below.
            Version parsedVersion = new Version(0, 0);
            try {
                if (version != null && !version.isEmpty()) {
                    // Parse errors are logged and leave the 0.0 default.
                    parsedVersion = Version.getMaxVersion(version, "SMC-");
                }
            } catch (Exception e) {
                LOG.error("Could not parse version number: {}", version, e);
            }
            // A positive compareTo means the required version is newer than the parsed one.
            if (Licensing.REQUIRED_SMC_VERSION.compareTo(parsedVersion) > 0) {
                // Collection is turned off and the failure is shown at once. A null version option
                // gives VersionNumberNotAssigned; any present value, even an empty or bad one,
                // gives VersionNumberSmallerThanRequired, with the parsed and required versions as
                // message parameters.
                collectErrors = false;
                showLicenseFailure(
                        version != null ? LicenseFailedCase.VersionNumberSmallerThanRequired : LicenseFailedCase.VersionNumberNotAssigned,
                        parsedVersion,
                        Licensing.REQUIRED_SMC_VERSION);
            }
            else {
                canContinue = true;
            }
        } else if (Products.SMV_PRO.id.equals(backend)) {
            canContinue = true;
        }
        return canContinue;
    }

    @Override
    public void licensingFatalError(Throwable e) {
        addError(SaeRes.getString("Licensing.Error.Message"));
        Session.exit();
    }

    @Override
    public void licenseExpirationUpdated(Date expirationDate,
            Date userExpirationDate,
            Long allowedMsBetweenChecks,
            boolean doRefreshProducts) {
        // The date is stored even when null; only a non-null date resets initialized, updates the
        // user expiry and may cancel the pending shutdown.
        licensing.borrowedUntil = expirationDate;

        if (licensing.borrowedUntil != null) {
            licensing.initialized = false;
            // An expiry date after now clears licenseExpiredFlag, so an armed shutdown timer does
            // nothing when it fires.
            if (licenseExpiredFlag && licensing.borrowedUntil.after(new Date())) {
                licenseExpiredFlag = false;
            }

            licensing.setBorrowedUntil(licensing.borrowedUntil);
            licensing.userExpirationDate = userExpirationDate;
        }
    }

    @Override
    public boolean isOfflineLicense() {
        return OfflineLicenseUtils.isOfflineLicense(licensing.licenseFolder);
    }

    @Override
    public void setRelaxedLicensing(boolean relaxedLicensing) {
        // Relaxed licensing is stored as the initialized flag, which licenseExpirationUpdated
        // resets to false when a borrow date arrives.
        licensing.initialized = relaxedLicensing;
    }

    @Override
    public ProxySetting getProxySetting() {
        // Settings are reloaded on each call and cached on Licensing.
        licensing.proxySettings = ProxySettingUtils.getProxySettings();
        ProxySetting setting = null;
        // Returns null when there are no settings or proxy use is off; otherwise it applies the
        // SOCKS setup if needed and returns a new setting that carries the credentials.
        if (licensing.proxySettings != null && licensing.proxySettings.isUseProxy()) {
            ProxySettingUtils.setSocksProxyIfNeeded(licensing.proxySettings);
            setting = new ProxySettingWithPassword(licensing.proxySettings.getHost(), licensing.proxySettings.getPort(),
                    licensing.proxySettings.getType(), licensing.proxySettings.getUsername(),
                    licensing.proxySettings.getPassword());
            setting.setUseProxy(licensing.proxySettings.isUseProxy());
        }
        return setting;
    }

    @Override
    public void licenseAlreadyCheckedOut(String errorMessage) {
        // Queues the already-checked-out name directly, bypassing addError's duplicate check and
        // dialog, so it is kept even outside collect mode.
        if (errorMessage != null) {
            pendingErrors.add(LICENSING_CHECKOUT_ALREADY_CHECKED_OUT.name());
            String nameMarker = "name:";
            int commaIndex = errorMessage.indexOf(",");
            int nameIndex = errorMessage.indexOf(nameMarker);
            // Expects the holder id before the first comma and the name after "name:" plus one
            // more character: for "id7, name: tester" the id is "id7" and the name is "tester".
            if (commaIndex != -1 && nameIndex != -1) {
                checkoutUserId = errorMessage.substring(0, commaIndex);
                checkoutUserName = errorMessage.substring(nameIndex + nameMarker.length() + 1);
            }
        }
    }

    /**
     * The first name found in this fixed order wins: with both invalid checkout data and
     * already-checked-out pending, AlreadyCheckedOut is returned.
     */
    LicenseFailedCase determineLicenseFailure() {
        if (pendingErrors.contains(LICENSING_CHECKOUT_DISABLED_PRODUCT_DOMAIN_USER.name())) {
            return LicenseFailedCase.NoLicensesInPool;
        } else if (pendingErrors.contains(LICENSING_CHECKOUT_POOL_USER_LIMIT_EXCEEDED.name())) {
            return LicenseFailedCase.UserLimitExceeded;
        } else if (pendingErrors.contains(LICENSING_CHECKOUT_ALREADY_CHECKED_OUT.name())) {
            return LicenseFailedCase.AlreadyCheckedOut;
        } else if (pendingErrors.contains(HTTP_PROXY_AUTHENTICATION_FAILED.name())) {
            return LicenseFailedCase.WrongProxyUserNameOrPassword;
        } else if (pendingErrors.contains(HTTP_PROXY_CONNECTION_FAILED.name())) {
            return LicenseFailedCase.ProxyConnectionFailed;
        } else if ((pendingErrors.contains(SSC_UNREACHABLE_ERROR.name()) ||
                pendingErrors.contains(LICENSING_CHECKOUT_INACCESSIBLE.name()) ||
                pendingErrors.contains(SSC_UNSPECIFIED_ERROR.name()))
                && !licensing.integration.areThereFailedConnections(this)) {
            return LicenseFailedCase.ConnectionProblem;
        } else if (pendingErrors.contains(SSC_CONNECTION_UNAUTHORIZED.name())) {
            return LicenseFailedCase.DeletedUserNameCase;
        } else if (pendingErrors.contains(LICENSING_CHECKOUT_INVALID_CHECKOUT_DATA.name())) {
            return LicenseFailedCase.WrongUserNameOrPassword;
        } else if (pendingErrors.contains(SSC_REGISTERED_LICENSING_FAILED.name())) {
            return LicenseFailedCase.WrongUserNameCase;
        } else if (pendingErrors.contains(LICENSE_EXPIRED.name())) {
            return LicenseFailedCase.LicenseExpired;
        } else if (pendingErrors.contains(SSL_ERROR.name())) {
            return LicenseFailedCase.SslError;
        } else if (pendingErrors.contains(USER_CERTIFICATE_FILE_ERROR.name())) {
            return LicenseFailedCase.FilePermissionError;
        } else if (pendingErrors.contains(LICENSE_KEY_NOT_FOUND.name())) {
            return LicenseFailedCase.LicenseKeyNotFound;
        } else if (pendingErrors.contains(LICENSE_KEY_EXPIRED.name())) {
            return LicenseFailedCase.LicenseKeyExpired;
        } else if (pendingErrors.contains(LICENSE_KEY_BLOCKED.name())) {
            return LicenseFailedCase.LicenseKeyBlocked;
        } else if (pendingErrors.contains(SSC_USER_CREATION_INVALID_DATA.name())) {
            return LicenseFailedCase.SscUserCreationInvalidData;
        } else if (pendingErrors.contains(SSC_USER_CREATION_MISSING_DATA.name())) {
            return LicenseFailedCase.SscUserCreationMissingData;
        } else if (pendingErrors.contains(SSC_USER_CREATION_INVALID_TOKEN.name())) {
            return LicenseFailedCase.SscUserCreationUnexpectedError;
        } else if (pendingErrors.contains(SSC_USER_CREATION_INVALID_USERNAME.name())) {
            return LicenseFailedCase.SscUserCreationUsernameInvalid;
        } else if (pendingErrors.contains(SSC_USER_CREATION_UNEXPECTED_ERROR.name())) {
            return LicenseFailedCase.SscUserCreationUnexpectedError;
        } else if (pendingErrors.contains(SSC_USER_CREATION_NO_AVAILABLE_LICENSES.name())) {
            return LicenseFailedCase.SscUserCreationNoAvailableLicenses;
        } else if (pendingErrors.contains(SSC_USER_CREATION_USER_EXISTS.name())) {
            return LicenseFailedCase.SscUserCreationUserAlreadyExists;
        } else if (pendingErrors.contains(SSC_USER_CREATION_USER_EXISTS_IN_ANOTHER_ACCOUNT.name())) {
            return LicenseFailedCase.SscUserCreationUserAlreadyExistsInAnotherAccount;
        } else {
            return LicenseFailedCase.NoProblem;
        }
    }

    @Override
    public void poolUserLimitExceeded() {
        // Reports the failure, then starts the same delayed shutdown as an expired license.
        showLicenseFailure(LicenseFailedCase.UserLimitExceeded);
        licenseExpired();
    }

    @Override
    public void showSMVRegistrationDialog(SMVLoginDataInterface loginDataObject) {
        final JFrame frame = createFrame();
        SMVRegisterDialog dialog = new SMVRegisterDialog(frame, loginDataObject);

        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        // Same placement as in showRegisterDialog: centred horizontally, above vertical centre.
        dialog.setLocation((d.width - dialog.getSize().width) / 2, (int) ((d.height - dialog.getSize().height) / 2.5));

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                dialog.requestFocus();
            }
        });
        dialog.setVisible(true);
    }

    @Override
    public ApplicationIntegrationParameters switchToProduct(String product) {
        // Resets the attempt count and failure so the next login prompt starts fresh, then builds
        // integration parameters from the reconfigured Licensing.
        loginAttempts = 0;
        licenseFailedCase = LicenseFailedCase.NoProblem;
        licensing.reconfigure(Products.valueOf(product));
        return licensing.createIntegrationParameters();
    }

    public Licensing getLicensing() {
        return licensing;
    }

    @Override
    public File getLicensingParentFolder()
    {
        return licensing.getBaseFolder();
    }

    @Override
    public boolean keepLoggedIn()
    {
        return licensing.isKeepLogged();
    }

    @Override
    public long getBorrowedLicenseExpirationTimeInSystem()
    {
        return licensing.getBorrowedUntilMillis();
    }

    @Override
    public boolean isBorrowedLicenseValidInSystem()
    {
        return licensing.isLicenseBorrowed();
    }

    @Override
    public RenlerexProduct getCurrentProduct()
    {
        return licensing.getRenlerexProduct();
    }

    @Override
    public void enableFeatures(RenlerexProduct baseProduct) {
        // Each feature is added only when its own matcher accepts the options map built by
        // registerOptions and registerFeatures.
        if (Features.AUTORUN.isMatching(options)) {
            baseProduct.addFeature(Features.AUTORUN);
        }
        if (Features.JAVASCRIPT.isMatching(options)) {
            baseProduct.addFeature(Features.JAVASCRIPT);
        }
        if (Features.SUPER_USER.isMatching(options)) {
            baseProduct.addFeature(Features.SUPER_USER);
        }
    }

    @Override
    public void sendBorrowLicenseExpirationWarning() {
        licensing.showBorrowExpiryWarning();
    }

    @Override
    public void registerFeatures() {
        // Builds a comma-terminated list of product ids (ids A and B give "A,B,") under the
        // features key; unlike registerOptions, this adds to the map instead of replacing it.
        final List<? extends SMPProduct> products = licensing.fetchAvailableProducts(Products.SMC.id);
        StringBuilder features=new StringBuilder();
        for (SMPProduct i : products) {
            features.append(i.getProductId()).append(',');
        }
        final Map<String, String> extra = new HashMap<>();
        extra.put("features", features.toString());
        options.putAll(extra);
    }

    public void setCollectErrors(boolean collectErrors) {
        this.collectErrors = collectErrors;
    }

    public void checkErrors() throws WrongPasswordException {
        // Deleting the folder is part of the condition: for credential or proxy failures the
        // licensing folder is deleted recursively, and WrongPasswordException is thrown only if
        // that deletion succeeds; otherwise the failure dialog is shown.
        final LicenseFailedCase lfc = determineLicenseFailure();
        if ((lfc == LicenseFailedCase.WrongUserNameCase || lfc == LicenseFailedCase.WrongUserNameOrPassword ||
                lfc == LicenseFailedCase.ProxyConnectionFailed || lfc == LicenseFailedCase.WrongProxyUserNameOrPassword) &&
                Utils.deleteRecursive(getLicensingParentFolder())) {
            throw new WrongPasswordException();
        }
        else {
            // A pool-limit denial is also reported to the data collector with the current time.
            if (lfc == LicenseFailedCase.UserLimitExceeded) {
                licensing.getDataCollector().sendDenialMessage(System.currentTimeMillis());
            }
            showLicenseFailure(lfc);
        }
    }

    @Override
    public RenlerexProduct checkTrialLicense(IntegrationCallBackHandler ish, RenlerexProduct oldProduct) {
        return licensing.applyTrial(oldProduct);
    }

    public void clearErrors() {
        pendingErrors.clear();
    }


}
