package com.renlerex.saf.core;

import com.install4j.api.launcher.Variables;
import com.renlerex.net.receiver.MessageReceiver;
import com.renlerex.sae.res.SaeRes;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.smp.Licensing;
import com.renlerex.sae.smp.ProxySettingUtils;
import com.renlerex.sae.ui.CommitablePanel;
import com.renlerex.sae.ui.SwingWorker;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.mac.MacApplication;
import com.renlerex.saf.core.ui.CommitChangesDialog;
import com.renlerex.saf.plugins.proxysettingsplugin.ProxySettings;
import com.renlerex.smc.api.SMC;
import com.renlerex.smc.api.SMCOwner;
import com.renlerex.smc.services.SMCApplication;
import com.renlerex.smp.BackendIntegration;
import com.renlerex.util.extensions.ExtensionInterface;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Application abstract class defines the core methods that ALL applications must have.
 * </p>
 *
 */
@ExtensionInterface
public abstract class Application
        implements PlugInStateChangedListener,
                   SMCOwner
{
    /** Required SMC version as a string. */
    private static final String requiredSmcVersion = Licensing.REQUIRED_SMC_VERSION.toString();

    public final static String PREFERENCE_VERSION = "v" + requiredSmcVersion;

    private static volatile ClassLoader classLoaderCache = null;

    private static final Logger LOGGER = LoggerFactory.getLogger(Application.class);

    private static volatile Application instance = null;

    private final SMCApplication smc = new SMCApplication();

    private final Vector<PlugInInterface> plugIns = new Vector<PlugInInterface>();

    private final Preferences preferences = Preferences.userNodeForPackage(
            this.getClass());

    private volatile static File installationFolder;

    private static String[] arguments = new String[0];

    private static volatile File userDataDirectory = null;

    private PerspectiveStatus status = null;

    private static final ArrayList<String> languages = new ArrayList(Arrays.asList("en", "fi", "de",
            "ja"));

    private static final Object settingsFolderLock = new Object();

    private static final Object userDataDirectoryLock = new Object();

    private static final Object installationFolderLock = new Object();

    private static final Object resourcesLock = new Object();

    private static final Object classLoaderLock = new Object();

    private MessageReceiver messageReceiver = null;

    /**
     * Settings folder, the folder where the application settings are stored.
     */
    private static volatile File settingsFolder = null;

    private static final HashMap classRenameMap = new HashMap();

    /**
     * Runnables started in separate threads after startup.
     */
    private static Vector<Runnable> startRunnables = null;

    private ExitAction exitAction = null;

    private final static SimpleDateFormat compactDateFormat;

    private static final SimpleDateFormat isoDateFormat;

    // Do not refer to this from any static code blocks
    private static volatile ResourceBundle resources = null;

    static {
        String[][] classRenames = {
                {"com.renlerex.constraints.construction.ValuesOfPropertiesMustBeConstraint$AbstractTypeFilter",
                 "com.renlerex.saf.plugins.checkingplugin.rule.utils.typefilter.AbstractTypeFilter"},
                {"com.renlerex.constraints.construction.ValuesOfPropertiesMustBeConstraint$DefaultTypeFilter",
                 "com.renlerex.saf.plugins.checkingplugin.rule.utils.typefilter.DefaultTypeFilter"},
                {"com.renlerex.constraints.construction.ValuesOfPropertiesMustBeConstraint$SpaceTypeFilter",
                 "com.renlerex.saf.plugins.checkingplugin.rule.utils.typefilter.SpaceTypeFilter"},
        };
        int classRenamesLen = classRenames.length;
        for(int i = 0; i < classRenamesLen;  i++) {
            classRenameMap.put(classRenames[i][0], classRenames[i][1]);
        }

        // Set logging level at startup if needed
        String lvl = System.getProperty("logging_level", null);
        if (lvl != null) {
            org.slf4j.Logger slf4jLogger = LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
            if (slf4jLogger instanceof ch.qos.logback.classic.Logger) {
                ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) slf4jLogger;
                // Logback's toLevel maps an unrecognised name to DEBUG. The setting takes effect
                // only when logback backs slf4j.
                ch.qos.logback.classic.Level level = ch.qos.logback.classic.Level.toLevel(lvl);
                if (level != null) {
                    logger.setLevel(level);
                }
            }
        }

        // Init. UI colors
        ResourceBundle colorResources = null;

        // This path is resolved against the working directory. When the file can be read, it
        // replaces the bundled colours entirely rather than merging with them. When reading fails,
        // the bundled colours are used.
        File colorDefaultsFile = new File("lib/smccolors.properties");
        if (colorDefaultsFile.exists()) {
            try (FileInputStream colorStream = new FileInputStream(colorDefaultsFile)) {
                colorResources = new PropertyResourceBundle(colorStream);
                LOGGER.info("Reading colors from {}", colorDefaultsFile.getAbsolutePath());
            } catch (FileNotFoundException e) {
            } catch (IOException ioe) {
                LOGGER.error("Error when instantializing the color bundle", ioe);
            }
        }
        if (colorResources == null) {
            colorResources = ResourceBundle.getBundle("com.renlerex.saf.core.res.smccolors");
        }
        if (colorResources != null) {
            Iterator colorNames = colorResources.keySet().iterator();
            while (colorNames.hasNext()) {
                final String colorName = (String)colorNames.next();
                final Color colorValue = parseColor(colorResources, colorName);
                if (colorValue != null) {
                    UIManager.put(colorName, colorValue);
                }
            }
        }
        startRunnables = new Vector<Runnable>();

        // init date formatters
        compactDateFormat = new SimpleDateFormat("yyyyMMdd");
        isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    }

    /**
     * Checks whether the given argument was given on the command line.
     *
     * @param argument argument to look for
     * @return true if the argument was given
     */
    public static boolean hasCommandLineArgument(String argument) {
        // The match is exact and case-sensitive, against the arguments after the class name.
        // Before main() sets them, the array is empty.
        for (int i = 0; i < arguments.length; i++) {
            if (argument.equals(arguments[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Command line arguments without the Application class name.
     *
     * @return the arguments
     */
    public static String[] getArguments() {
        return arguments;
    }

    /**
     * Indicate whether this will be used as a singleton
     * @return true
     */
    public boolean isSingleton() {
        return true;
    }

    /**
     * Persistent data directory. This will be by default the current working directory but it can
     * be overridden by "wd" system property.
     *
     * @return data directory
     */
    public final static File getUserDataDirectory() {
        if (userDataDirectory == null) {
            synchronized (userDataDirectoryLock) {
                if (userDataDirectory == null) {
                    String wd = System.getProperty("wd");
                    if (wd != null) {
                        userDataDirectory = new File(wd);
                    } else {
                        userDataDirectory = new File(".");
                    }
                    userDataDirectory = userDataDirectory.getAbsoluteFile();
                    String absolutePath = userDataDirectory.getAbsolutePath();
                    // The absolute form of "." ends in a dot, so the dot is cut off. For example,
                    // "/work/." becomes "/work/". The length check leaves very short paths as they
                    // are.
                    if (absolutePath.endsWith(".") && absolutePath.length() > 2) {
                        userDataDirectory =
                                new File(absolutePath.substring(0, absolutePath.length() - 1));
                    }
                }
            }
        }
        return userDataDirectory;
    }

    /**
     * Creates the application and adds the plugins of its plugin factory.
     */
    protected Application() {
        // instance is assigned before the plugin factory runs, so getApplication() already returns
        // this object while plugins are created. A second singleton construction throws until
        // exit(true) clears instance.
        if ((instance != null) && isSingleton()) {
            throw new RuntimeException("Only one instance of Application can be created!");
        } else {
            // An application that is not a singleton leaves the shared instance as it was.
            instance = (isSingleton()) ? this : instance;
        }

        PluginFactory pf = getPluginFactory();
        PlugInInterface[] uiPlugins = pf.getPlugins();
        addPlugins(uiPlugins);
    }

    /**
     * Get the plugins for the application
     *
     * @return an array of the plugins.
     */
    public PlugInInterface[] getPlugIns() {
        return plugIns.toArray(new PlugInInterface[plugIns.size()]);
    }

    /**
     * Folder where the application settings are stored, for example, bookmarks, filter settings,
     * and user preferences. Located in &lt;user home&gt;/Renlerex/SMC&lt;version&gt;/Settings.
     *
     * @return folder where the application settings are stored
     */
    public static File getSettingsFolder() {
        if (settingsFolder == null) {
            synchronized (settingsFolderLock) {
                if (settingsFolder == null) {
                    String home = getUserHomeDirectory();
                    // For example, with home "/home/u" and PREFERENCE_VERSION "v9.12", this gives
                    // "/home/u/Renlerex/SMCv9.12/Settings".
                    File dir =
                            new File(home + File.separator + "Renlerex" + File.separator + "SMC" +
                                    PREFERENCE_VERSION + File.separator + "Settings");
                    if (!dir.exists()) {
                        // A failed mkdirs is only logged, and the path is still cached and
                        // returned.
                        if (!dir.mkdirs()) {
                            LOGGER.error("Cannot create folder: {}", dir.getAbsolutePath());
                        }
                    }
                    settingsFolder = dir.getAbsoluteFile();
                }
            }
        }
        return settingsFolder;
    }

    public static String getUserHomeDirectory() {
        // The licenseParentFolder property, when set, overrides user.home.
        return System.getProperty("licenseParentFolder", System.getProperty("user.home"));
    }

    /**
     * The frame for this Application
     *
     * @return the frame for the Application
     */
    public abstract ApplicationFrame getFrame();

    public boolean showModalPopupDialogs() {
        return false;
    }

    public JDialog getUpdateDialog() {
        return null;
    }

    /**
     * Preferences for this application. The user nodes are used by default.
     *
     * @return preferences for this application.
     */
    protected Preferences getPreferences() {
        return preferences;
    }

    /**
     * Message receiver get method
     */
    public MessageReceiver getMessageReceiver() {
        return messageReceiver;
    }

    protected void setMessageReceiver(MessageReceiver messageReceiver) {
        this.messageReceiver = messageReceiver;
    }

    /**
     * Add the plugins.
     *
     * @param plugInsToAdd plugins to add.
     */
    public void addPlugins(PlugInInterface... plugInsToAdd) {
        for (PlugInInterface p : plugInsToAdd) {
            try {
                // Null and duplicate plugins are skipped, with duplicates found through equals().
                // The plugin is added before setSMC and listener registration, so it stays in the
                // list even if either of those throws.
                if ((!plugIns.contains(p)) && (p != null)) {
                    plugIns.add(p);
                    p.setSMC(getSMC());
                    p.addPlugInStateChangedListener(this);
                }
            } catch (Exception e) {
                LOGGER.error("Loading of plugin {} not successfull", p.getClass(), e);
            }
        }
    }

    /**
     * Returns the plugin object of the given class if found. Null otherwise.
     *
     * @param pluginClass wanted plugin Class object
     * @return wanted plugin as a PlugInInterface object.
     */
    public PlugInInterface getPlugin(Class pluginClass) {
        PlugInInterface retVal = null;
        for (PlugInInterface pi : plugIns) {
            // The first match in registration order wins, and subclasses of pluginClass also
            // match.
            if (pluginClass.isInstance(pi)) {
                retVal = pi;
                break;
            }
        }

        return retVal;
    }

    /**
     * Parses the arguments.
     * <p>
     * <b>Note:</b> The given array does not include the Application class name, which is the
     * first argument given to main.
     * </p>
     *
     * @param args the given set of arguments
     */
    public abstract void parseCommandLineArgs(String[] args);

    static File findClasspathFolder(final String folderName) {
        File retVal = null;

        // The class path entries are read from java.class.path, as the system class loader is
        // no URLClassLoader since Java 9.
        String[] urls = System.getProperty("java.class.path", "").split(File.pathSeparator);
        String enc = System.getProperty("file.encoding");
        for (int i = 0; i < urls.length; i++) {
            try {
                // Entries are decoded with the platform file encoding, as URL paths were. For
                // example, "%20" becomes a space.
                String item = URLDecoder.decode(urls[i].replace("+", "%2B"), enc);
                if (item.length() > 0) {
                    File f = new File(item);
                    // Names are matched without regard to case, and the first matching directory
                    // in classpath order wins.
                    if (f.isDirectory() && f.getName().equalsIgnoreCase(folderName)) {
                        retVal = f;
                        LOGGER.info("found folder matching {}: {}", folderName, f.getAbsolutePath());
                        break;
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return retVal;
    }

    /**
     * Returns the installation folder.
     *
     * @return the installation folder
     */
    public static File getInstallationFolder() {
        if (installationFolder == null) {
            synchronized (installationFolderLock) {
                if (installationFolder == null) {
                    File extFolder = findClasspathFolder("ext");
                    if (extFolder != null) {
                        // The grandparent of the first classpath folder named "ext" is used. For
                        // example, "/opt/app/lib/ext" gives "/opt/app".
                        installationFolder = extFolder.getParentFile().getParentFile();
                    } else {
                        // The absolute form of "." keeps the dot, so the parent is the working
                        // directory itself. For example, starting in "/opt/app/bin" gives
                        // "/opt/app/bin/.", whose parent is "/opt/app/bin".
                        installationFolder = (new File(".")).getAbsoluteFile().getParentFile();
                    }
                }
            }
        }
        return installationFolder;
    }

    /**
     * Default PluginFactory
     *
     * @return PluginFactory
     */
    public abstract PluginFactory getPluginFactory();

    /**
     * Returns the application instance.
     *
     * @return the application instance
     */
    public static Application getApplication() {
        return instance;
    }

    /**
     * Invoked for plugins when they state changes.
     *
     * @param event state change event
     */
    @Override
    public void plugInChanged(PluginStateChangedEvent event) {
        // Every plugin receives the event, including the one that raised it. A failure is printed
        // and does not stop the others.
        for (PlugInInterface pi : plugIns) {
            try {
                pi.update(event);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Get the SMC that is provided the plugins.
     *
     * @return smc
     */
    @Override
    public SMC getSMC() {
        return smc;
    }

    /**
     * Starts the application.
     */
    public abstract void start();

    /**
     * Exits the application if posssible. If the application can't be exited now, exit won't do
     * anything unless forceExit = true is used.
     */
    public void exit() {
        exit(false);
    }

    public boolean showSavingDialog(final boolean isClosing) {
        // Persistably changed panels
        final ArrayList<CommitablePanel> commitables = new ArrayList<CommitablePanel>();
        // First changed files list
        Vector modifiedFiles = null;
        // Plugin where the first changed files were found
        PlugInInterface firstModifiedPlugIn = null;

        for (PlugInInterface pi : plugIns) {
            if (pi instanceof AskBeforeClosingPlugin) {
                final AskBeforeClosingPlugin akpi = (AskBeforeClosingPlugin)pi;
                final CommitablePanel panel = akpi.getCommitablePanelForClosing(isClosing);
                if (panel != null) {
                    commitables.add(panel);
                    // Only the first plugin that has a panel supplies modified files and its own
                    // dialog. They are used only when exactly one panel exists.
                    if (firstModifiedPlugIn == null) {
                        firstModifiedPlugIn = pi;
                        modifiedFiles = akpi.getModifiedFiles();
                    }
                }
            }
        }

        // CommitablePanel's natural ordering sets both the order shown in the dialog and the order
        // of commits.
        Collections.sort(commitables);

        // A single panel with no modified files returns true without showing any dialog.
        if (commitables.size() == 1) {
            if ((modifiedFiles != null) && (!modifiedFiles.isEmpty())) {
                return ((AskBeforeClosingPlugin)firstModifiedPlugIn).launchSavingDialog(modifiedFiles,
                        getFrame());
            }
        } else if (!commitables.isEmpty()) {
            final CommitChangesDialog dlg = new CommitChangesDialog(commitables);
            Ui.centerInContainer(dlg, getFrame());
            dlg.setVisible(true);
            final int retAction = dlg.getButton();
            // SAVE commits every panel in sorted order, stopping and returning false at the
            // first refused commit. Any other button returns whether it was not CANCEL.
            if (retAction == CommitChangesDialog.SAVE) {
                // The user selected to commit all.
                for (CommitablePanel panel : commitables) {
                    if (!panel.commit()) {
                        //the commit was cancelled by the user
                        return false;
                    }
                }
            }
            return (retAction != CommitChangesDialog.CANCEL);
        }
        return true;
    }

    public void exit(final boolean forceExit) {
        if (!forceExit) {
            // A non-forced exit hands the saving dialog and the readiness checks to a worker, and
            // this call returns right after starting it. exit(true) is made from the worker only
            // when the dialog result allows it and every plugin is ready.
            final SwingWorker exitWorker = new SwingWorker("Exiting") {
                @Override
                public Object construct() {
                    boolean cancelledPlugIns = false;
                    final boolean shouldContinue = showSavingDialog(true);
                    if (shouldContinue) {
                        for (PlugInInterface pii : plugIns) {
                            // The first plugin that is not ready stops the loop, so later plugins
                            // are not asked.
                            if (!pii.isReadyToExit()) {
                                cancelledPlugIns = true;
                                break;
                            }
                        }
                    } else {
                        cancelledPlugIns = true;
                    }
                    if (!cancelledPlugIns)
                        Application.this.exit(true);
                    return null;
                }
            };
            exitWorker.start();
            return;
        }

        // A forced exit calls exit() on every plugin, and one failure does not stop the rest.
        // Layouts are then saved only for perspectives whose layouts were loaded. Last, the
        // session is closed and instance is cleared.
        for (PlugInInterface pi : plugIns) {
            try {
                pi.exit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Perspective[] perspectives = getPerspectives();
        for (int i = 0; i < perspectives.length; i++) {
            Perspective p = perspectives[i];
            if (p.isLayoutsLoaded()) {
                p.saveLayouts();
            }
        }
        Session.exit();
        // After this, getApplication() returns null, and a new singleton Application may be
        // constructed.
        instance = null;
    }

    /**
     * Sets the status for this application
     *
     * @param status
     */
    protected void setStatus(PerspectiveStatus status) {
        this.status = status;
    }

    /**
     * Get the exit license text. This will be shown for some users when closing the application.
     *
     * @return the license info
     */
    public abstract String getLicenseText();

    /**
     * Perspectives of the application
     *
     * @return perspectives to be displayed
     */
    public abstract Perspective[] getPerspectives();

    /**
     * Currently selected perspective.
     *
     * @return currently selected perspective of perspectiveable project
     */
    public abstract Perspective getPerspective();

    public abstract ApplicationTheme getApplicationTheme();

    /**
     * Helper function that parses a hexadecimal color
     *
     * @param colorResources
     * @param name
     * @return parsed <b>color</b>
     */
    private static Color parseColor(ResourceBundle colorResources, String name) {
        String number = colorResources.getString(name);
        if (number != null) {
            // The value is parsed as hexadecimal RGB. For example, "FF0000" gives red. A leading
            // "#" or a value above "7FFFFFFF" throws NumberFormatException, which would fail class
            // initialisation.
            int value = Integer.parseInt(number, 16);
            return new Color(value);
        }
        return null;
    }

    /**
     * Adds the views of the given plugins to all perspectives
     *
     * @param plugins
     * @param isSystemPlugins
     */
    void addViewsFromPlugIns(final PlugInInterface[] plugins, final boolean isSystemPlugins) {
        final Perspective[] perspectives = getPerspectives();
        // Plugins with no views for a perspective are skipped. NoSuchFieldError from one plugin is
        // logged, and that plugin's remaining work for the perspective is skipped. Other errors
        // propagate.
        if (perspectives.length > 0) {
            for (Perspective perspective : perspectives) {
                for (PlugInInterface p : plugins) {
                    try {
                        IView[] plv = p.getViews(perspective);
                        if (plv.length > 0) {
                            perspective.addViews(plv);
                            if (isSystemPlugins) {
                                perspective.addPluginLayouts(p);
                            }
                        }
                    } catch (NoSuchFieldError err) {
                        LOGGER.error("An error was encountered when trying to add a view from: {}", p);
                    }
                }
            }
        }
    }

    public static HashMap getClassRenameMap() {
        return classRenameMap;
    }

    /**
     * Parses all given arguments and sets system properties accordingly. Arguments in format
     * -Dproperty[=value] will be parsed and set as system properties.
     */
    private static void applySystemProperties() {
        String a, v;
        for (String anArg : arguments) {
            // For example, "-Dfoo=bar" sets foo to "bar", while "-Dfoo" and "-Dfoo=" both set foo
            // to "true". A bare "-D" and "-D=x" set nothing.
            if (anArg.length() > 2) {
                if (anArg.startsWith("-D")) {
                    a = anArg.trim();
                    int i = a.indexOf('=');
                    v = null;
                    if (i != -1) {
                        a = a.substring(2, i).trim();
                        if (i + 1 < anArg.length()) {
                            v = anArg.substring(i + 1, anArg.length()).trim();
                        }
                    } else {
                        a = a.substring(2).trim();
                    }

                    if (a.length() > 0) {
                        if (v == null || v.length() == 0) {
                            v = "true";
                        }
                        System.setProperty(a, v);
                        LOGGER.info("System property set: -D{} = {}", a, v);
                    }
                }
            }
        }
    }

    /**
     * Starts the application. The first argument is the fully qualified name of the Application
     * class. The remaining arguments are passed to the application, and those in the format
     * -Dproperty[=value] are also set as system properties.
     *
     * @param args Application class followed by the application arguments
     */
    @SuppressFBWarnings(value = "DM_DEFAULT_ENCODING", justification = "Keep default encoding system dependent")
    public static void main(String[] args) {

        if (args.length == 0) {
            System.out.println("At least one argument must be provided.\nThis argument should be " +
                    "a fully qualified class name of an Application");
            return;
        }

        try {
            LOGGER.info("Application version: {}", getBuildNumber());

            // The class name is dropped. For example, ["com.x.App", "-Dfoo"] leaves ["-Dfoo"].
            arguments = new String[args.length - 1];
            if (args.length > 0) {
                // Store the arguments: set all other arguments than the application class
                // to the variable
                System.arraycopy(args, 1, arguments, 0, arguments.length);

                // Apply system properties
                applySystemProperties();
            }

            // Runs after the -D arguments are applied, so a profile.ini entry replaces a -DSAF_
            // property of the same name. It also runs before SAF_shared_paths is read, so
            // profile.ini can supply that property.
            loadProfileProperties();

            // If SAF_shared_paths system property is defined, load shared paths.
            // Done after the load of profile properties.
            String sharedPaths =  System.getProperty("SAF_shared_paths", null);
            if (sharedPaths != null) {
                ApplicationPaths.initialize(sharedPaths);
            }

            // Initialize the application for execution
            Class applicationClass = Class.forName(args[0]);
            // The class is checked before any look-and-feel or session setup is done.
            if (!Application.class.isAssignableFrom(applicationClass)) {
                LOGGER.error("{} is not a subclass of Application", args[0]);
                System.exit(-1);
            }

            // Sets native look and feel
            if (Utils.isMac) {
                try {
                    // On macOS, stdout and stderr go to files in a "log" folder relative to the
                    // working directory. If that fails, the error is printed and the original
                    // streams stay in use.
                    System.setOut(new PrintStream(new File("log", "output.log")));
                    System.setErr(new PrintStream(new File("log", "error.log")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                System.setProperty("apple.laf.useScreenMenuBar", "true");
                System.setProperty("Quaqua.tabLayoutPolicy", "wrap");
                try {
                    UIManager.setLookAndFeel("ch.randelshofer.quaqua.QuaquaLookAndFeel");
                } catch (Exception e) {
                    e.printStackTrace();
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                }
            } else {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

                // This sets the windows JFileChooser.getName() to use full filename
                // Otherwise the extension is not shown in the name of the file.
                if (Utils.isWindows) {
                    UIManager.put("FileChooser.useSystemExtensionHiding", false);
                }
            }

            // The Swing dialogs (option panes, file and colour choosers) take their texts from
            // the application's resources; this also loads the bundle that SaeRes.getRes() returns.
            SaeRes.initSwingStringsFromResources();

            // Proxy system properties are set before the session is initialised and the
            // application is built, so connections opened from then on use them.
            applyProxySettings();

            initHook();
            Session.init();
            // getClassLoader() reads Session.isSmcOrViewerPro() and caches its choice for good, so
            // it must run after Session.init(). It must also run before newInstance(), so that the
            // application constructor and its plugin factory load classes through it.
            Thread.currentThread().
                    setContextClassLoader(getClassLoader());
            Application application = (Application)applicationClass.newInstance();

            // Read all component extensions
            if (Session.isSmcOrViewerPro()) {
                // Extension plugins are loaded only for SMC or ViewerPro sessions. They come after
                // the factory plugins, so repeats are skipped.
                PlugInInterface[] plugins = ExtensionHandler.getInstance().loadAllExtensions();
                application.addPlugins(plugins);
            }

            // Parse command line parameters
            application.parseCommandLineArgs(arguments);
            LOGGER.info("Command line arguments parsed");
            // Add all extension views
            application.addViewsFromPlugIns(application.getPlugIns(), false);

            // Loads the current layout
            // Done after parsing command line arguments!
            application.getPerspective().loadLayouts();

            final JFrame frame = application.getFrame();

            LOGGER.info("Starting application");
            // Start application
            application.start();

            configureHelpBackend();

            LOGGER.info("Application started");

            if (Utils.isMac) {
                MacApplication.init();
            }

            if (frame != null) {
                LOGGER.info("Showing application main frame");
                frame.setVisible(true);
            }

            final JDialog updateDialog = application.getUpdateDialog();
            if (updateDialog != null) {
                Ui.centerInContainer(updateDialog, application.getFrame());
                updateDialog.setVisible(true);
            }

            // If user has deprecated manually installed plugin, show warning message box.
            showDeprecatedPluginWarning(application);

            // UI settings manager
            final ToolTipManager ttm = ToolTipManager.sharedInstance();
            // Heavyweight tooltip popups are used, and tooltips are dismissed after 6000 ms (6
            // seconds).
            ttm.setLightWeightPopupEnabled(false);
            ttm.setDismissDelay(6000);

            // Execute external components
            for (Runnable r : startRunnables) {
                if (r != null) {
                    Thread startThread = new Thread(r);
                    if (classLoaderCache != null) {
                        startThread.setContextClassLoader(classLoaderCache);
                    }
                    startThread.start();
                }
            }
            // Once the runnables have been launched, the list is set to null. After that,
            // addStartRunnable() throws NullPointerException and getStartRunnables() returns null.
            startRunnables.clear();
            startRunnables = null;
        } catch (ClassNotFoundException ex) {
            LOGGER.error("Class {} was not found", args[0]);
            System.exit(-1);
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
            System.exit(-1);
        } catch (InstantiationException ex) {
            ex.printStackTrace();
            System.exit(-1);
        } catch (UnsupportedLookAndFeelException ex) {
            ex.printStackTrace();
            System.exit(-1);
        }
    }

    private static void applyProxySettings() {
        ProxySettings proxy = ProxySettingUtils.getProxySettings();
        if (proxy != null)
            ProxySettingUtils.setSystemProxySettings(proxy);
    }

    /**
     * Loads the paths in profile.ini, if present, as system properties with the "SAF_" prepend,
     * eg, "SAF_user_dir".
     */
    private static void loadProfileProperties() {
        File profile = new File("profile.ini");
        if (profile.exists()) {
            ApplicationPaths profileProperties = new ApplicationPaths(profile);
            for (Object key : profileProperties.keySet()) {
                System.setProperty("SAF_" + key, profileProperties.getPath(key.toString()));
            }
        }
    }

    /**
     * Startup hook executed before the session is initialized.
     */
    private static void initHook() {
    }

    public static Vector<Runnable> getStartRunnables() {
        return startRunnables;
    }

    /**
     * Add a runnable that is executed in a separate Thread after the Application start.
     *
     * @param startRunnable
     */
    public static void addStartRunnable(Runnable startRunnable) {
        // Valid only until main() has launched the start runnables. After that the list is null.
        startRunnables.add(startRunnable);
    }

    /**
     * Determines whether the content corresponding to id hsa been licensed during this session.
     *
     * @param id License number
     * @return true if the content corresponding to id has been licensed during this session.
     */
    protected boolean isLicensedId(String id) {
        Licensing licensing = Session.getLicensing();
        return licensing.isLicensedProduct(id);
    }

    /**
     * Returns the exit action command of the application
     *
     * @return exit action (not null)
     */
    public ExitAction getExitAction() {
        if (exitAction == null) {
            exitAction = new ExitAction();
        }
        return exitAction;
    }

    /**
     * Returns the perspective status for this application at this moment
     *
     * @return PerspectiveStatus indicating the status of the application at the moment
     */
    public PerspectiveStatus getStatus() {
        return status;
    }

    /**
     * Get supported languages.
     *
     * @return list of supported languages (not null)
     */
    public static String[] getLanguages() {
        return languages.toArray(new String[languages.size()]);
    }

    public static void addLanguage(String language) {
        languages.add(language);
    }

    /**
     * Returns the timestamp when this version of application has been built. If timestamp can not
     * be obtained for some reason current timestamp is returned.
     *
     * @return timestamp of the application build
     */
    public final static String getTimestamp() {
        String sysDate = null;

        try {
            // read the compiler variable from installer
            sysDate = Variables.getCompilerVariable("sys.date");
            // Only an 8-character yyyyMMdd value is turned into yyyy-MM-dd. Other values are
            // returned unchanged. If parsing fails, the raw value is kept, because the assignment
            // never happens.
            if (sysDate != null && sysDate.length() == 8) {
                sysDate = toIsoDate(sysDate);
            }
        } catch (Exception e) {
            // ignore
        }

        // fall back to current time
        if (sysDate == null) {
            // SimpleDateFormat is not thread-safe, so every use locks the formatter instance. The
            // nested lock in parseCompactDate is reentrant.
            synchronized ((Object)isoDateFormat) {
                sysDate = isoDateFormat.format(new Date());
            }
        }

        return sysDate;
    }

    private static String toIsoDate(String compactDate) throws ParseException {
        Date dateObject = null;
        synchronized ((Object)compactDateFormat) {
            dateObject = parseCompactDate(compactDate);
        }

        synchronized ((Object)isoDateFormat) {
            return isoDateFormat.format(dateObject);
        }
    }

    private static Date parseCompactDate(String value) throws ParseException {
        Date date = null;
        synchronized ((Object)compactDateFormat) {
            date = compactDateFormat.parse(value);
        }
        return date;
    }

    /**
     * Returns the build number of this version of the application. If the build number cannot be
     * obtained for some reason a so-called SNAPSHOT number is returned.
     *
     * @return the build number
     */
    public final static String getBuildNumber() {
        String version = null;
        try {
            // read the compiler variable from installer
            version = Variables.getCompilerVariable("sys.version");
        } catch (Exception e) {
            // ignore
        }
        if (version == null) {
            version = requiredSmcVersion + "-SNAPSHOT";
        }
        // Both installer values and the fallback may start with "v", and it is removed.
        if (version.startsWith("v")) {
            version = version.substring(1);
        }
        return version;
    }

    /**
     * Returns the installer compiler variable of the given key, or an empty string if it cannot
     * be read.
     */
    public final static String getInstallerVariable(String key) {
        String value = null;
        try {
            value = Variables.getCompilerVariable(key);
        } catch (Exception e) {
            // ignore
        }
        if (value != null) {
            return value;
        } else {
            return "";
        }
    }

    /**
     * Returns the major and minor version number of the application. If the version cannot be
     * obtained for some reason a so-called SNAPSHOT number is returned.
     *
     * @return the version number
     */
    public final static String getVersionNumber() {
        String version = null;

        try {
            // read the compiler variable from installer
            version = Variables.getCompilerVariable("sys.version");
            if (version != null) {
                // Keeps only major.minor. For example, "9.12.3" gives "9.12", and a two-part
                // version is left as it is.
                String[] tmp = version.split("\\.");
                if (tmp.length > 2) {
                    version = tmp[0] + "." + tmp[1];
                }
            }
        } catch (Exception e) {
            // ignore
        }

        if (version == null) {
            // After the leading "v" is stripped, the fallback equals the required version followed
            // by "-SNAPSHOT".
            version = PREFERENCE_VERSION + "-SNAPSHOT";
        }
        if (version.startsWith("v")) {
            version = version.substring(1);
        }

        return version;
    }

    /**
     * Determines whether the version is a SNAPSHOT or not.
     *
     * @return true if the verison is a SNAPSHOT, false otherwise.
     */
    public final static boolean isSnapshot() {
        // Also true whenever the installer variable cannot be read, because the fallback build
        // number contains SNAPSHOT.
        if (getBuildNumber().contains("SNAPSHOT")) {
            return true;
        }
        return false;
    }

    /**
     * Get name of the application. For example "Presentation"
     *
     * @return name of the application (not null)
     */
    public abstract String getApplicationName();

    public String getHelpUrl(String key) {
        BackendIntegration backendIntegration = Session.getLicensing().getBackendIntegration();
        return backendIntegration.getOnlineHelpUrl(key);
    }

    private static void configureHelpBackend() {
        String languageCode = Locale.getDefault().getLanguage();
        BackendIntegration backendIntegration = Session.getLicensing().getBackendIntegration();
        backendIntegration.setHelpLanguageCode(languageCode);
        // The help version is the required version, not the build number.
        backendIntegration.setHelpVersion(requiredSmcVersion);
    }

    public static Color getColor(String key, Color defaults) {
        Color color = UIManager.getColor(key);
        // Falls back when the key is absent from UIManager, for example a colour missing from the
        // colour bundle.
        return color != null ? color : defaults;
    }

    public static ResourceBundle getResources() {
        if (resources == null) {
            synchronized (resourcesLock) {
                if (resources == null) {
                    // The bundle is loaded once with the default locale of the first call. Later
                    // locale changes do not reload it.
                    resources = ResourceBundle.getBundle("com.renlerex.saf.core.res.Core");
                }
            }
        }
        return resources;
    }

    private static String getLocalizedString(String key) {
        // When the key is missing, the key itself is returned and the exception is printed.
        String localizedString = key;
        try {
            ResourceBundle r = getResources();
            if (r != null) {
                localizedString = r.getString(key);
            }
        } catch (MissingResourceException mre) {
            System.err.println(mre);
        }
        return localizedString;
    }

    public final static ClassLoader getClassLoader() {
        if (classLoaderCache == null) {
            synchronized (classLoaderLock) {
                if (classLoaderCache == null) {
                    ApplicationClassLoader acl = null;
                    // The ApplicationClassLoader is used only in SMC or ViewerPro sessions. If it
                    // cannot be built, the current context loader is cached instead.
                    if (Session.isSmcOrViewerPro()) {
                        try {
                            acl = new ApplicationClassLoader();
                            Thread.currentThread().
                                    setContextClassLoader(acl);
                        } catch (MalformedURLException ex) {
                            LOGGER.error("", ex);
                        }
                    }
                    classLoaderCache = (acl != null) ? acl : Thread.currentThread().
                            getContextClassLoader();
                }
            }
        }
        return classLoaderCache;
    }

    private static void showDeprecatedPluginWarning(Application application) {

        if (Session.isSmcOrViewerPro() &&
                ExtensionHandler.getInstance().isPluginDeprecated()) {

            String title = getLocalizedString("DeprecatedPlugin.TITLE");
            String msg = getLocalizedString("DeprecatedPlugin.DESCRIPTION");

            JOptionPane.showMessageDialog(application.getFrame(), msg, title,
                    JOptionPane.INFORMATION_MESSAGE);
            // The flag is reset after the dialog, so the warning is not shown again for the same
            // state.
            ExtensionHandler.getInstance().setPluginDeprecated(false);
        }
    }

    /**
     * Exits the application.
     */
    private final static class ExitAction
            extends
                AbstractSafAction {
        private static final long serialVersionUID = 1L;

        private ExitAction() {
            super("ExitAction",
                    Application.getResources(),
                    0);
            setEnabled(true);
        }

        @Override
        public void performAction(final ActionEvent ae) {
            final Application app = Application.getApplication();
            app.exit();
        }
    }
}
