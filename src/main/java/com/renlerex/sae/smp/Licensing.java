/*
 * Runs the application's license lifecycle: it picks a licensing backend, prepares the per-user
 * folders that backend needs, and handles startup, registration, borrowing, returning and
 * shutdown. It also exposes the licensed product and its features. A BackendIntegration is built
 * lazily by getBackendIntegration, and most operations go through it, passing an
 * IntegrationCallBack that collects errors and holds the license options. Folder paths come from
 * the base folder in initFolders, and ensureDirectories must run before the integration uses them;
 * start and register call it themselves. Static Preferences hold the state that outlives a run:
 * the keep-logged-in flag, the last used backend and the borrow expiry for each environment.
 */
package com.renlerex.sae.smp;

import com.renlerex.os.integration.OsApiIntegration;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.res.SaeRes;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.proxysettingsplugin.ProxySettings;
import com.renlerex.smp.ApplicationIntegrationParameters;
import com.renlerex.smp.BackendEnvironment;
import com.renlerex.smp.BackendIntegration;
import com.renlerex.smp.DataCollectorInterface;
import com.renlerex.smp.Features;
import com.renlerex.smp.Platform;
import com.renlerex.smp.ProductSortOrder;
import com.renlerex.smp.ProductType;
import com.renlerex.smp.RegisterResult;
import com.renlerex.smp.RenlerexProduct;
import com.renlerex.smp.WrongPasswordException;
import com.renlerex.smp.data.dataobject.product.SMPProduct;
import com.renlerex.smp.integration.ApplicationIntegration;
import com.renlerex.util.extensions.ExtensionInterface;
import com.renlerex.util.process.ProcessMonitor;
import com.renlerex.util.version.Version;

import java.awt.Component;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves one product configuration. Its fields are filled step by step: the folders
 * at construction, the integration on first use, and the license options through the callback
 * during startup.
 */
@ExtensionInterface
public final class Licensing {
	private final static Logger logger = LoggerFactory.getLogger(Licensing.class);

	/**
	 * Per-user preferences node for this package, shared by every instance and kept across runs.
	 */
	private static Preferences preferences = Preferences.userNodeForPackage(Licensing.class);

	public static enum BackendType {
		oldSscBackend, osBackend
	}

	/**
	 * Static, so a change made through setKeepLogged on any instance is seen by all of them; it
	 * defaults to true when nothing is stored.
	 */
	private static boolean keepLoggedIn = preferences.getBoolean("keep-logged-in", true);

	/**
	 * Null until getBackendIntegration runs; start sets it back to null so each startup builds a
	 * fresh integration.
	 */
	BackendIntegration integration = null;
	/**
	 * Stays null for the headless constructors until register creates one, so code that reads
	 * callback.options needs a GUI instance or a prior register.
	 */
	private IntegrationCallBack callback = null;
	/**
	 * When this is null, the borrow checks fall back to the expiry stored in preferences.
	 */
	Date borrowedUntil = null;
	Date userExpirationDate = null;
	private File configsFolder;
	private File userCertsFolder;
	private File integrationConfigFile;
	File licenseFolder;
	ProxySettings proxySettings = null;

	/**
	 * This version string is sent to the trial check and to the product catalogue query.
	 */
	public static final Version REQUIRED_SMC_VERSION = new Version(9, 9);

	boolean initialized = false;

	/**
	 * Maps the ssc_environment system property value to an environment; a name that isn't one of
	 * these three keys yields null.
	 */
	private static final Map<String, BackendEnvironment> environmentsByName = new HashMap<String, BackendEnvironment>() {
		private static final long serialVersionUID = 1L;

		{
			put("prod", BackendEnvironment.PROD);
			put("beta", BackendEnvironment.BETA);
			put("test", BackendEnvironment.TEST);
		}
	};

	private File baseFolder;
	private final boolean headless;
	private DataCollectorInterface dataCollector;
	Products products;

	private BackendType backendType = null;

	/**
	 * Builds the integration once and caches it. The old backend gets file locations from
	 * createIntegrationParameters; any other backend type gets OsApiIntegration. A
	 * ConfigurationException ends the process with status 0, so callers never see a null
	 * integration from that path.
	 */
	public BackendIntegration getBackendIntegration() {
		if (integration == null) {
			BackendEnvironment environment = resolveEnvironment();
			switch (getCurrentBackendType()) {
				case oldSscBackend:
					ApplicationIntegrationParameters parameters = createIntegrationParameters();
					try {
						integration = new ApplicationIntegration(environment, parameters, products.name(),
								!Application.isSnapshot());
					} catch (ConfigurationException e) {
						logger.error("Unable to start {}", products.name(), e);
						System.exit(0);
					}
					break;
				default:
					integration = new OsApiIntegration(environment);
					break;
			}
		}
		return integration;
	}

	/**
	 * Snapshot builds may pick an environment with -Dssc_environment and default to beta; release
	 * builds are always tied to prod.
	 */
	private BackendEnvironment resolveEnvironment() {
		if (Application.isSnapshot()) {
			String property = System.getProperty("ssc_environment", "beta");
			return environmentsByName.get(property);
		} else {
			return environmentsByName.get("prod");
		}
	}

	/**
	 * The order of checks is: the cached value, then the force-new and force-old system
	 * properties, then asking the service. Only the values set through setBackendType are cached
	 * and saved, so an osBackend answer from the service is looked up again on the next call. If
	 * the service call throws, the last saved backend is reused; with nothing saved, the error is
	 * logged and osBackend is returned.
	 */
	public BackendType getCurrentBackendType() {
		if (backendType != null) {
			return backendType;
		}
		if ("true".equals(System.getProperty("com.renlerex.smc.force_new_licensing"))) {
			return setBackendType(BackendType.osBackend);
		} else if ("true".equals(System.getProperty("com.renlerex.smc.force_old_licensing"))) {
			return setBackendType(BackendType.oldSscBackend);
		}

		try {
			boolean newLicensing = OsApiIntegration.isNewLicensing(resolveEnvironment());

			if (newLicensing) {
				return BackendType.osBackend;
			} else {
				return setBackendType(BackendType.oldSscBackend);
			}
		} catch (Exception e) {
			String lastUsed = preferences.get("last-used-licensing", null);
			if (lastUsed != null) {
				return setBackendType(BackendType.valueOf(lastUsed));
			}

			logger.error("Error while trying to get Backend type", e);
		}
		return BackendType.osBackend;
	}

	/**
	 * Saves the choice so that a later run can fall back to it when the service check fails.
	 */
	private BackendType setBackendType(BackendType type) {
		backendType = type;
		preferences.put("last-used-licensing", backendType.name());
		return backendType;
	}

	/**
	 * Every path is built from fields set in initFolders, so this has to run after initFolders;
	 * the hidden-files folder is created on disk as a side effect.
	 */
	ApplicationIntegrationParameters createIntegrationParameters() {
		ApplicationIntegrationParameters parameters = new ApplicationIntegrationParameters();
		parameters.setIntegrationConfigFile(integrationConfigFile);
		parameters.setUserCertificateFile(new File(userCertsFolder, "user.certificate"));
		parameters.setHiddenFilesDirectory(createAppDataSubfolder(".zwebernative"));
		parameters.setLicenseFileDirectory(licenseFolder);
		return parameters;
	}

	/**
	 * A headless instance gets no callback, so dialogs and feature checks that read
	 * callback.options need a non-headless instance or a prior register call. The -viewer argument
	 * selects the viewer product instead of the default.
	 */
	public Licensing(boolean headless) {
		this.products = Application.hasCommandLineArgument("-viewer") ? Products.SMV_PRO : Products.SMC;
		this.headless = headless;
		if (!headless) {
			callback = new IntegrationCallBack(this);
		}
		initFolders();
	}

	/**
	 * Pins the base folder, so getBaseFolder never derives it from the product; the instance is
	 * always headless.
	 */
	public Licensing(File baseFolder) {
		this.baseFolder = baseFolder;
		this.headless = true;
		this.products = Application.hasCommandLineArgument("-viewer") ? Products.SMV_PRO : Products.SMC;
		initFolders();
	}

	/**
	 * Sets the root frame, which showMessage and dialogs with a null parent then use as their
	 * owner. A null RegisterResult counts as failure.
	 */
	public boolean register(JFrame frame) {
		JOptionPane.setRootFrame(frame);
		ensureDirectories();
		getBackendIntegration();
		callback = new IntegrationCallBack(this);

		RegisterResult registerResult = integration.smcRegistration(callback);
		return registerResult == null ? false : registerResult.isRegistrationSuccessful();
	}

	/**
	 * Credentials count as present only when both the integration config file and user.certificate
	 * exist under an existing base folder.
	 */
	public boolean isCredentialsAvailable() {
		File baseFolder = getBaseFolder();
		if (!baseFolder.exists()) {
			return false;
		}
		ApplicationIntegrationParameters params = createIntegrationParameters();
		return params.getIntegrationConfigFile().exists() && params.getUserCertificateFile().exists();
	}

	public boolean activateOfflineLicense(String key) {
		// The offline flag is recorded only when the backend accepts the key; a rejected key
		// leaves the existing flag unchanged.
		boolean licenseActivated = getBackendIntegration().activateOfflineLicense(key);
		if (licenseActivated) {
			OfflineLicenseUtils.setOfflineLicense(true);
			return true;
		}
		return false;
	}

	/**
	 * Starts the licensing procedure and returns the licensed product.
	 *
	 */
	public RenlerexProduct start() {
		RenlerexProduct result = RenlerexProduct.Invalid;
		ensureDirectories();
		// Clearing the integration forces a new one to be built, which also picks up a changed
		// backend type or retry state.
		this.integration = null;
		getBackendIntegration();
		try {
			ProcessMonitor.getProcessMonitor("SMC");
		} catch (Throwable t) {
			logger.error("Error initializing process monitor");
		}

		try {
			// Errors are collected on the callback during startup instead of being shown one by
			// one; the generic handler below turns collection off before it shows its own dialog.
			callback.collectErrors = true;
			OfflineLicenseUtils.isOfflineLicense(licenseFolder);
			// The product the backend reports is then replaced according to the configured product
			// family. SMV_PRO reports SMVPro, SMC_IN_SMV_FREE_MODE switches the session to viewer
			// mode and reports SMV, SMV_FREE reports SMV, and SMC keeps the backend's result.
			result = integration.startup(callback, callback.getCurrentProduct());
			if (RenlerexProduct.Invalid.equals(result)) {
				logger.info("Startup was not ok. Application will exit.");
			} else if (products == Products.SMV_PRO) {
				result = RenlerexProduct.SMVPro;
			} else if (products == Products.SMC_IN_SMV_FREE_MODE) {
				Session.setSMCInViewerMode(true);
				result = RenlerexProduct.SMV;
			} else if (products == Products.SMV_FREE) {
				result = RenlerexProduct.SMV;
			}
		} catch (WrongPasswordException e) {
			// retry the whole startup
			return start();
		} catch (Throwable t) {
			logger.error("Unkown licensing error", t);
			callback.collectErrors = false;
			String errorMessage = t.getMessage();
			// A null or empty exception message is replaced with a localized generic text, so the
			// dialog is never blank.
			if (errorMessage == null || errorMessage.length() == 0) {
				errorMessage = SaeRes.getString("Licensing.UNKNOWN_ERROR");
			}
			callback.showErrorDialog(errorMessage);
			result = RenlerexProduct.Invalid;
		}

		// An Invalid result from any path asks the session to exit; any other result is only
		// logged with its product kind.
		if (RenlerexProduct.Invalid.equals(result)) {
			logger.error("Licensing was unsuccessfull. Exiting.");
			Session.exit();
		} else {
			if (RenlerexProduct.SMV.equals(result)) {
				logger.info("Starting SMV Free ( {} )", result.getValue());
			} else if (RenlerexProduct.SMVPro.equals(result)) {
				logger.info("Starting SMV Pro ( {} )", result.getValue());
			} else {
				logger.info("Starting SMC ( {} )", result.getValue());
			}
		}

		// The session's user, organization and alias are copied from the integration after the
		// outcome has been handled.
		Session.setUserName(integration.getUserName());
		Session.setOrganizationName(integration.getCompanyName());
		Session.setBcfAlias(integration.getBcfAlias());

		return result;
	}

	/**
	 * Applies only when the license options have the TRIAL feature. A USED trial shows a notice
	 * and downgrades to SMV, a TAMPERED state ends the process, and any other status marks the
	 * product as a trial. In every trial case resetValue runs on the returned product afterwards.
	 */
	RenlerexProduct applyTrial(RenlerexProduct result) {
		RenlerexProduct appliedResult = result;
		if (Features.TRIAL.isMatching(callback.options)) {
			File trialFile = createAppDataSubfolder(".hO8SJqaX");
			// The trial state is keyed by the app-data marker folder, the required version and the
			// OS user name, so a different OS user has a separate trial status.
			String userName = System.getProperty("user.name");
			TrialUtils.TrialStatus status = new TrialUtils(trialFile, REQUIRED_SMC_VERSION.toString(), userName)
					.getStatus();
			if (status == TrialUtils.TrialStatus.USED) {
				showTrialAlreadyUsedDialog();
				appliedResult = RenlerexProduct.SMV;
			} else if (status == TrialUtils.TrialStatus.TAMPERED) {
				logger.error("An unexpected error");
				System.exit(0);
			} else {
				appliedResult.setTrial(true);
			}
			appliedResult.resetValue();
		}
		return appliedResult;
	}

	public Date getUserExpirationDate() {
		return userExpirationDate;
	}

	/**
	 * Cached after the first call; it reads from the integration, so getBackendIntegration or
	 * start must have run first.
	 */
	DataCollectorInterface getDataCollector() {
		if (dataCollector == null) {
			dataCollector = integration.getDataCollector();
		}
		return dataCollector;
	}

	/**
	 * Returns false for headless instances, because they have no callback and therefore no
	 * options.
	 */
	public final boolean isWorkstationLicense() {
		return (callback != null && Features.WORKSTATION.isMatching(callback.options));
	}

	private void showTrialAlreadyUsedDialog() {
		String message = SaeRes.getString("Licensing.TrialAlreadyUsed.Message");
		String title = SaeRes.getString("Licensing.TrialAlreadyUsed.Title");
		showMessage(null, title, message, JOptionPane.INFORMATION_MESSAGE, false);
	}

	/**
	 * Days are rounded up. For example, 2.5 days left gives 3, and 0.1 days gives 1; only results
	 * from 1 to 4 show the warning. An expired or missing borrow gives 0 or less, and nothing is
	 * shown.
	 */
	void showBorrowExpiryWarning() {
		long borrowedTime = 0;
		if (borrowedUntil != null) {
			borrowedTime = borrowedUntil.getTime() - System.currentTimeMillis();
		} else {
			borrowedTime = getBorrowedUntilMillis() - System.currentTimeMillis();
		}
		long oneDay = 24 * 3600 * 1000;
		int daysLeft = (int) Math.ceil((double) borrowedTime / (double) (oneDay));

		if (daysLeft > 0 && daysLeft <= 4) {
			String title = SaeRes.getString("Licensing.BorrowedLicenseExpires.Title");
			String message = SaeRes.getString("Licensing.BorrowedLicenseExpires.Message");
			message = MessageFormat.format(message, daysLeft);
			showMessage(null, title, message, JOptionPane.INFORMATION_MESSAGE, false);
		}
	}

	/**
	 * Clearing baseFolder makes getBaseFolder derive the folder again from the new product's
	 * parentFolderName before the paths are rebuilt and created.
	 */
	void reconfigure(Products product) {

		baseFolder = null;
		this.products = product;
		initFolders();
		ensureDirectories();
	}

	/**
	 * For products that don't always remember, the old license files are wiped first and the empty
	 * structure is then recreated. createNewFile only makes integration.config if it is missing
	 * and leaves an existing file as it is.
	 */
	void ensureDirectories() {
		File baseFolder = getBaseFolder();
		if (!this.products.alwaysRemember) {
			cleanupLicenseFiles();
		}
		baseFolder.mkdirs();
		configsFolder.mkdirs();
		try {
			integrationConfigFile.createNewFile();
		} catch (IOException e) {
			logger.error("Creation of integration.config file failed.", e);
		}
		userCertsFolder.mkdirs();
		licenseFolder.mkdirs();
	}

	File getLicenseFolder() {
		return licenseFolder;
	}

	/**
	 * Only builds File objects; nothing is created on disk until ensureDirectories runs.
	 */
	void initFolders() {
		File baseFolder = getBaseFolder();
		configsFolder = new File(baseFolder, "configs");
		integrationConfigFile = new File(configsFolder, "integration.config");
		userCertsFolder = new File(baseFolder, "usercerts");
		licenseFolder = new File(baseFolder, "licenses");
	}

	/**
	 * Keeps everything while the user stays logged in, while a license is borrowed for more than
	 * an hour, or in headless mode. Otherwise it clears the offline flag and deletes the whole
	 * base folder, including the config, the certificates and the licenses.
	 */
	private void cleanupLicenseFiles() {

		if (isKeepLogged() || isLicenseBorrowed() || headless) {
			return;
		}
		OfflineLicenseUtils.setOfflineLicense(false);

		File baseFolder = getBaseFolder();
		if (baseFolder.exists()) {
			try {
				Utils.deleteRecursive(baseFolder);
			} catch (Exception e) {
				logger.error("Could not delete {}", baseFolder, e);
			}
		}
	}

	/**
	 * Derived lazily from the product and then cached, unless the File constructor pinned it.
	 */
	File getBaseFolder() {
		if (baseFolder == null) {
			String parentFolderName = products.parentFolderName;
			baseFolder = resolveBaseFolder(parentFolderName);
		}
		return baseFolder;
	}

	/**
	 * The base folder sits in the user's home. When the environment name is shorter than five
	 * characters, it is added lowercased as a suffix; for example, "test" turns folder X into
	 * X-test, while longer names leave the folder unchanged.
	 */
	private File resolveBaseFolder(String parentFolderName) {
		String homeDir = Application.getUserHomeDirectory();
		File resultFile = new File(homeDir);
		String appDirectoryName = parentFolderName;

		// Append short environment names to the folder name
		BackendIntegration bistro = getBackendIntegration();
		String environmentUrl = bistro.getEnvironmentName();
		if (environmentUrl != null && environmentUrl.length() < 5) {
			appDirectoryName += "-" + environmentUrl.toLowerCase();
		}

		return new File(resultFile, appDirectoryName);
	}

	/**
	 * The return value of mkdirs is ignored, so the File is returned whether or not the folder
	 * could be created.
	 */
	private static File createAppDataSubfolder(String name) {
		String appData = getAppDataFolder();
		String path = appData + File.separator + name;
		File paramFileStr = new File(path);
		paramFileStr.mkdirs();
		return paramFileStr;
	}

	/**
	 * Tests the uppercased os.name in this order: WIN uses %APPDATA%, MAC uses
	 * ~/Library/Application Support, NUX (as in LINUX) uses the home folder, and anything else
	 * uses the working directory. On Windows the result is null if APPDATA is unset.
	 */
	public static String getAppDataFolder() {
		String userHome = System.getProperty("os.name").toUpperCase();
		String result;
		if (userHome.contains("WIN")) {
			result = System.getenv("APPDATA");
		} else if (userHome.contains("MAC")) {
			result = System.getProperty("user.home") + "/Library/Application Support";
		} else if (userHome.contains("NUX")) {
			result = System.getProperty("user.home");
		} else {
			result = System.getProperty("user.dir");
		}
		return result;
	}

	/**
	 * Called when quitting the program. Returns true if exit successful.
	 */
	public boolean exit() {
		// Proxy settings are wiped only when the user chose not to stay logged in.
		if (!keepLoggedIn) {
			ProxySettingUtils.clearProxySettingFromPreferences();
			ProxySettingUtils.clearSocksProxyProperties();
		}
		boolean result = true;
		// Backend shutdown runs only when an integration exists and the session isn't a viewer. It
		// also waits until this is the only running instance, so other instances keep their
		// license; the file cleanup happens either way.
		if (integration != null && !Session.isViewer()) {
			boolean tmpResult = true, isSingleInstance = true;
			try {
				isSingleInstance = ProcessMonitor.getProcessMonitor("SMC").isSingleInstance();
			} catch (Throwable t) {
				logger.error("Error in checking nr of instances process monitor");
			}
			if (isSingleInstance) {
				// Passes true only when there is no borrow lasting beyond an hour, so a borrowed
				// license is kept through shutdown.
				tmpResult = integration.shutdown(!isLicenseBorrowed(), callback);
			}
			cleanupLicenseFiles();
			result = tmpResult;
		}
		try {
			// Unregistering is attempted on every exit path, even when the backend shutdown was
			// skipped.
			ProcessMonitor.getProcessMonitor("SMC").unregister();
		} catch (Throwable t) {
			logger.error("Error in unregistering process monitor");
		}
		return result;
	}

	/**
	 * A plain substring test on the comma-free features string; null or empty features never
	 * match. It needs a callback, so it can't be used on a headless instance.
	 */
	public final boolean isLicensedProduct(String feature) {
		String features = callback.options.get("features");
		return features != null && feature != null && !feature.isEmpty() && features.contains(feature);
	}

	public boolean isKeepLogged() {
		return keepLoggedIn;
	}

	/**
	 * A rejected change returns false and stores nothing; an accepted one is written to
	 * preferences so that it holds after a restart.
	 */
	public boolean setKeepLogged(boolean keepLogged) {
		// Keep-logged-in cannot be turned off while a license is borrowed.
		if (keepLoggedIn != keepLogged && !keepLogged && isLicenseBorrowed()) {
			return false;
		}
		keepLoggedIn = keepLogged;
		preferences.putBoolean("keep-logged-in", keepLogged);
		return true;
	}

	/**
	 * Uses the in-memory expiry when set and otherwise the stored one; the stored default of 0
	 * means not borrowed.
	 */
	public boolean isLicenseBorrowed() {
		if (borrowedUntil != null) {
			return isBorrowedBeyondOneHour(borrowedUntil.getTime());
		} else {
			return isBorrowedBeyondOneHour(getBorrowedUntilMillis());
		}
	}

	long getBorrowedUntilMillis() {
		return preferences.getLong(getBorrowedUntilKey(), 0);
	}

	void setBorrowedUntil(Date until) {
		preferences.putLong(getBorrowedUntilKey(), until.getTime());
	}

	/**
	 * Has the same short-name suffix rule as resolveBaseFolder, so each short-named environment
	 * stores its own borrow expiry.
	 */
	private String getBorrowedUntilKey() {
		String result = "license-borrowed-until";

		BackendIntegration bistro = getBackendIntegration();
		String environmentName = bistro.getEnvironmentName();
		if (environmentName != null && environmentName.length() < 5) {
			result += "-" + environmentName.toLowerCase();
		}
		return result;
	}

	/**
	 * The threshold is 3,600,000 ms; a borrow with less than an hour left counts as not borrowed.
	 */
	private boolean isBorrowedBeyondOneHour(long untilTime) {
		if (untilTime - System.currentTimeMillis() > 1000 * 60 * 60) {
			return true;
		}
		return false;
	}

	public void borrowLicense() {
		boolean borrowed = false;
		if (integration != null) {
			LicenseBorrowDialog licenseBorrowDialog = new LicenseBorrowDialog();

			Ui.centerInContainer(licenseBorrowDialog, Application.getApplication().getFrame());
			licenseBorrowDialog.setVisible(true);

			// Any button other than 1 cancels the borrow and shows no message.
			if (licenseBorrowDialog.getButton() != 1) {
				return;
			}

			int borrowDaysAmount = licenseBorrowDialog.getBorrowDuration();

			// Pending errors are cleared before and after the call so that errors from another
			// operation don't mix with this one; the finally block also turns collection off if
			// the borrow throws. Seven days, for example, is passed as 604,800,000 ms.
			callback.pendingErrors.clear();
			callback.collectErrors = true;
			try {
				borrowed = integration.borrow(TimeUnit.DAYS.toMillis(borrowDaysAmount), callback);
			} finally {
				callback.collectErrors = false;
				callback.pendingErrors.clear();
			}
		}
		// Without an integration, borrowed stays false and the failure message is shown.
		if (borrowed) {
			String title = SaeRes.getString("Licensing.LicenseBorrowed.Title");
			String message = SaeRes.getString("Licensing.LicenseBorrowed.Message");
			showMessage((Component) Application.getApplication().getFrame(), title, message,
					JOptionPane.INFORMATION_MESSAGE, false);
		} else {
			String title = SaeRes.getString("Licensing.LicenseBorrowingFailed.Title");
			String message = SaeRes.getString("Licensing.LicenseBorrowingFailed.Message");
			showMessage((Component) Application.getApplication().getFrame(), title, message, JOptionPane.WARNING_MESSAGE,
					false);
		}
	}

	public void returnLicense() {
		boolean returned = false;
		// Without an integration nothing is returned, and the failure message is shown.
		if (integration != null) {
			returned = integration.returnBorrowed(callback);
		}
		if (returned) {
			String title = SaeRes.getString("Licensing.LicenseReturned.Title");
			String message = SaeRes.getString("Licensing.LicenseReturned.Message");
			showMessage((Component) Application.getApplication().getFrame(), title, message,
					JOptionPane.INFORMATION_MESSAGE, false);
		} else {
			String title = SaeRes.getString("Licensing.LicenseReturningFailed.Title");
			String message = SaeRes.getString("Licensing.LicenseReturningFailed.Message");
			showMessage((Component) Application.getApplication().getFrame(), title, message, JOptionPane.WARNING_MESSAGE,
					false);
		}
	}

	public void showLicenseInfo() {
		new LicenseInfoDialog(this).setVisible(true);
	}

	Date getBorrowedUntilDate() {
		return this.borrowedUntil;
	}

	/**
	 * Checker sessions use the SMC id ahead of viewer-pro sessions; when neither applies, the id
	 * stays null and the list is empty.
	 */
	public List<SMPProduct> getProductList() {
		String productId = null;
		if (Session.isChecker()) {
			productId = Products.SMC.id;
		}
		if (productId == null && Session.isViewerPro()) {
			productId = Products.SMV_PRO.id;
		}
		return fetchAvailableProducts(productId);
	}

	List<SMPProduct> fetchAvailableProducts(String productId) {
		ArrayList<SMPProduct> productList = new ArrayList<>();

		// Platforms other than macOS and Windows fall back to windows_64 for the catalogue query.
		Platform platform;
		if (Utils.isMac) {
			platform = Platform.osx;
		} else if (Utils.isWindows) {
			if (Utils.is64BitVM) {
				platform = Platform.windows_64;
			} else {
				platform = Platform.windows_32;
			}
		} else {
			platform = Platform.windows_64;
		}

		// Queries extensions sorted by name, with the fixed arguments 0 and 100 and the required
		// version; a null reply adds nothing. A fresh list is always returned, never null.
		if (productId != null) {
			List<SMPProduct> products = integration.getAvailableProducts(productId, platform, ProductType.extension,
					ProductSortOrder.name, 0, 100, Licensing.REQUIRED_SMC_VERSION.toString());
			if (products != null) {
				productList.addAll(products);
			}
		}
		return productList;
	}

	public byte[] getSscBytes(String key) {
		return integration.getSscBytes(key);
	}

	/**
	 * Reads the stored settings again on each call, and applies the SOCKS proxy system properties
	 * when settings exist.
	 */
	public ProxySettings getProxySetting() {
		proxySettings = ProxySettingUtils.getProxySettings();
		if (proxySettings != null) {
			ProxySettingUtils.setSocksProxyIfNeeded(proxySettings);
		}
		return proxySettings;
	}

	/**
	 * With invokeLater the dialog is queued on the Swing event thread and the call returns at
	 * once; otherwise it blocks until dismissed. A null parent falls back to the root frame set in
	 * register.
	 */
	private void showMessage(final Component parent, final String title, final String message, final int messageType,
			boolean invokeLater) {
		if (invokeLater) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					JOptionPane.showMessageDialog(parent != null ? parent : JOptionPane.getRootFrame(), message, title,
							messageType);
				}
			});
		} else {
			JOptionPane.showMessageDialog(parent != null ? parent : JOptionPane.getRootFrame(), message, title,
					messageType);
		}
	}

	/**
	 * Returns the licensing.username value in lower case, or an empty string when the file can't
	 * be read as a properties configuration.
	 */
	public static String getUserNameFromConfigFile(File file) {
		try {
			PropertiesConfiguration integrationConfiguration = new PropertiesConfiguration(file);
			String userNameKey = "licensing.username";
			String userName = integrationConfiguration.getString(userNameKey);
			return userName.toLowerCase();
		} catch (ConfigurationException e) {
			logger.error("Problem getting user name from config file", e);
			return "";
		}
	}

	/**
	 * Maps each licensing failure to a localized message key; constants with a null key produce no
	 * text unless they override getMessage.
	 */
	enum LicenseFailedCase {
		NoProblem(null), WrongUserNameOrPassword("RegisterDialog.IncorrectUsernameOrPassword"), WrongUserNameCase(
				"RegisterDialog.IncorrectUsernameCase") {
			@Override
			 String getMessage(IntegrationCallBack callback, Object... params) {
				// Supplies the environment URL as the {0} argument of the message.
				return super.getMessage(callback, callback.getLicensing().getBackendIntegration().getEnvironmentUrl());
			}
		},
		ConnectionProblem(null) {
			@Override
			 String getMessage(IntegrationCallBack callback, Object... params) {
				// Uses the callback's connection error text instead of a resource key.
				return callback.getConnectionErrorText();
			}
		},
		NoLicensesInPool("RegisterDialog.NoLicensesInPool"), UserLimitExceeded(
				"RegisterDialog.UserLimitExceeded"), VersionNumberSmallerThanRequired(
						"RegisterDialog.VersionNumberSmallerThanRequired"), AlreadyCheckedOut(
								"RegisterDialog.AlreadyCheckedOut") {
			@Override
			 String getMessage(IntegrationCallBack callback, Object... params) {
				// Supplies the checkout user id and name as {0} and {1}.
				return super.getMessage(callback, callback.checkoutUserId, callback.checkoutUserName);
			}
		},
		LicenseExpired("RegisterDialog.LicenseExpired"), DeletedUserNameCase(
				"RegisterDialog.DeleteUserName"), VersionNumberNotAssigned(
						"RegisterDialog.VersionNumberNotAssigned"), WrongProxyUserNameOrPassword(
								"RegisterDialog.IncorrectProxyUserNameOrPassword"), ProxyConnectionFailed(
										"RegisterDialog.ProxyConnectionFailed"), SslError(
												"RegisterDialog.SslError"), FilePermissionError(
														"RegisterDialog.UserCertificationFileError") {
			@Override
			 String getMessage(IntegrationCallBack callback, Object... params) {
				// Supplies the path of the usercerts folder, using the session's licensing
				// instance, as {0}.
				return super.getMessage(callback, Session.getLicensing().getBaseFolder().getAbsolutePath() + ""
						+ File.separatorChar + "usercerts");
			}
		},
		LicenseKeyNotFound("RegisterDialog.LicenseKeyNotFound"), LicenseKeyBlocked(
				"RegisterDialog.LicenseKeyBlocked"), LicenseKeyExpired("RegisterDialog.LicenseKeyExpired"),

		SscUserCreationUnexpectedError("RegisterDialog.SscUserCreationUnexpectedError"), SscUserCreationUsernameInvalid(
				"RegisterDialog.SscUserCreationUsernameInvalid"), SscUserCreationNoAvailableLicenses(
						"RegisterDialog.SscUserCreationNoAvailableLicenses"), SscUserCreationInvalidData(
								"RegisterDialog.SscUserCreationInvalidData"), SscUserCreationMissingData(
										"RegisterDialog.SscUserCreationMissingData"), SscUserCreationUserAlreadyExists(
												"RegisterDialog.SscUserCreationUserAlreadyExists"), SscUserCreationUserAlreadyExistsInAnotherAccount(
														"RegisterDialog.SscUserCreationUserAlreadyExistsInAnotherAccount");

		private String msg;

		private LicenseFailedCase(String msg) {
			this.msg = msg;
		}

		 /**
		  * MessageFormat is applied only when arguments are passed, so a key used without
		  * arguments is returned exactly as stored, quotes and braces included.
		  */
		 String getMessage(IntegrationCallBack callback, Object... params) {
			String text = null;
			if (msg != null) {
				text = SaeRes.getString(msg);
				if (params.length > 0) {
					text = MessageFormat.format(text, params);
				}
			}
			return text;
		}
	}

	/**
	 * Maps the configured product family to the product value without asking the backend; SMV_FREE
	 * and SMC_IN_SMV_FREE_MODE both map to SMV.
	 */
	RenlerexProduct getRenlerexProduct() {
		RenlerexProduct result;
		switch (products) {

			case SMV_PRO:
				result = RenlerexProduct.SMVPro;
				break;
			case SMC:
				result = RenlerexProduct.SMC;
				break;
			case SMV_FREE:
				result = RenlerexProduct.SMV;
				break;
			case SMC_IN_SMV_FREE_MODE:
				result = RenlerexProduct.SMV;
				break;
			default:
				result = RenlerexProduct.Invalid;
				break;
		}
		return result;
	}

}
