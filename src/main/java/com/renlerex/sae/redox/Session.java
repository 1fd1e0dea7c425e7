package com.renlerex.sae.redox;

import com.renlerex.sae.smp.Licensing;
import com.renlerex.sae.util.Utils;
import com.renlerex.smp.RenlerexProduct;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * All user session related data and permissions are accessed through this class.
 * 
 * All variables are static since the entire session is static, there is only one session per running
 * application.
 */
@ExtensionInterface
public final class Session
{
    /**
     * Must stay before product, because getLicensing() returns this field while product is being
     * initialized; swapping the two would call start on null.
     */
    private static final Licensing licensing = new Licensing(false);

    /**
     * Licensing starts when this class loads. MODULES below reads this field, so it must come
     * earlier.
     */
    private static final RenlerexProduct product = getLicensing().start();

    /**
     * Module value of the licensed product, read once when this class is initialized.
     */
    @Deprecated
    public static final int MODULES = getModules();

    /**
     * Captured once from the working directory at class load. After that it changes only through
     * setApplicationDirectory.
     */
    private static String applicationDirectory = System.getProperties().getProperty("user.dir");

    private static boolean smcInViewerMode;

    private static String userName;

    private static String organizationName;

    private static String initials;

    private static String userPosition;

    private static String bcfAlias;

    /**
     * Keyed by role, so each role holds at most one interface. Access is not synchronized.
     */
    private static HashMap<String, ExternalProgramInterface> externalProgramInterfaces =
            new HashMap<String, ExternalProgramInterface>();

    private Session()
    {

    }

    /**
     * Returns the licensing of this session.
     *
     * @return The Licensing object
     */
    public static Licensing getLicensing()
    {
        return licensing;
    }

    /** Initializes the session. */
    public static final void init()
    {
        // Nothing is done here, since all information is taken statically
    }

    /**
     * Exits the licensing and terminates the application.
     */
    public static final void exit()
    {
        // Errors from licensing exit are printed and swallowed so that System.exit always runs,
        // always with status 0.
        try {
            getLicensing().exit();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        System.exit(0);
    }

    /**
     * Returns true if a viewer product, basic or pro, is running.
     *
     * @return True if this is running a viewer
     */
    public static boolean isViewer()
    {
        // True for both the basic and the pro viewer.
        return RenlerexProduct.SMV.equals(product) || isViewerPro();
    }

    /**
     * Returns true if this is running the viewer pro product.
     *
     * @return True if this is running viewer pro
     */
    public static boolean isViewerPro()
    {
        return RenlerexProduct.SMVPro.equals(product);
    }

    /**
     * Returns true if this is running the model checker or the viewer pro product, false otherwise.
     *
     * @return True if the model checker or viewer pro is running.
     */
    public static boolean isSmcOrViewerPro()
    {
        return isViewerPro() || isChecker();
    }

    /**
     * Returns true if running application is the model checker, False otherwise.
     *
     * @return True if the model checker is running
     */
    public static boolean isChecker()
    {
        return RenlerexProduct.SMC.equals(product);
    }

    /**
     * Returns the module value of the licensed product.
     * 
     * @return the set of modules
     */
    public static int getModules()
    {
        return product.getValue();
    }

    /**
     * Gets the path of the application directory. Defaults to the working directory.
     * 
     * @return Path of the application directory, as a String.
     */
    public static String getApplicationDirectory()
    {
        return applicationDirectory;
    }

    /**
     * Sets the absolute path of the application directory for the viewer or checker. The directory must exist.
     * 
     * @param directory absolute path of the application directory
     * @throws java.io.FileNotFoundException if the directory does not exist
     */
    public static void setApplicationDirectory(String directory) throws FileNotFoundException
    {
        File i = new File(directory);
        // Only an existing directory is accepted; on failure the previous value stays. A relative
        // path is checked against the working directory and stored unchanged.
        if (!i.isDirectory()) {
            throw new FileNotFoundException(directory + "is not a directory");
        }
        Session.applicationDirectory = directory;
    }

    /**
     * Returns true if the model checker is running in Viewer mode.
     *
     * @return True if the model checker is in viewer mode.
     */
    public static boolean isSMCInViewerMode()
    {
        return smcInViewerMode;
    }

    /**
     * Sets the smCInViewerMode property.
     *
     * @param smCInViewerMode True if the model checker is in Viewer Mode.
     */
    public static void setSMCInViewerMode(boolean smCInViewerMode)
    {
        Session.smcInViewerMode = smCInViewerMode;
    }

    /**
     * Gets current user name.
     * Returns BCF alias if one exists, the user name otherwise.
     * 
     * @return the current user name.
     */
    public static String getUserName()
    {
        // A non-empty alias wins. An empty or null alias falls back to the user name, which may
        // itself be null if never set.
        if ((bcfAlias != null) && !bcfAlias.isEmpty()) {
            return bcfAlias;
        } else {
            return userName;
        }
    }

    /**
     * Gets current user name. Use by setting the boolean value to <code>true</code> to return BCF
     * alias if one exists, the user name otherwise.
     * To get the user name use <code>false</code>.
     * 
     * @param checkBcfAlias true to check for the BCF alias.
     * @return the current user name.
     */
    public static String getUserName(boolean checkBcfAlias)
    {
        if (checkBcfAlias) {
            return getUserName();
        } else {
            return userName;
        }
    }

    /**
     * Sets the current user name.
     * 
     * @param name Name to be set
     */
    public static void setUserName(String name)
    {

        // A null or blank name is stored as empty and leaves the initials untouched. Any other
        // name is stored untrimmed and replaces the initials with its abbreviation, discarding a
        // value from setInitials.
        if (name == null || name.trim().isEmpty()) {
            userName = "";
        } else {
            userName = name;

            initials = Utils.createAbbreviation(userName);
        }
    }

    /**
     * Gets the current organization name.
     * 
     * @return the current organization's name
     */
    public static String getOrganizationName()
    {
        return (organizationName != null) ? organizationName : "";
    }

    /**
     * Sets the current organization name.
     * 
     * @param orgName organization name
     */
    public static void setOrganizationName(String orgName)
    {
        organizationName = orgName;
    }

    /**
     * Gets the current user's initials as a String.
     * 
     * @return current user's initials
     */
    public static String getInitials()
    {
        if (initials == null) {
            initials = "";
        }

        return initials;
    }

    public static void setInitials(String value)
    {
        initials = value;
    }

    /**
     * Gets the current user's position in the organization as a String.
     * 
     * @return position of user in organization
     */
    public static String getUserPosition()
    {
        if (userPosition == null) {
            // The first read falls back to the system property "user.position", defaulting to
            // empty. Setting null later makes the next read consult the property again.
            userPosition = System.getProperty("user.position", "");
        }

        return userPosition;
    }

    /**
     * Returns the web content URL given by the backend integration of the licensing.
     *
     * @return String form url for web content
     */
    public static String getSmcWebContentUrl()
    {
        return licensing.getBackendIntegration().getSmcWebContentUrl();
    }

    /**
     * Returns the BCF project's alias by which user is known in the project. If it is not defined
     * returns empty string.
     *
     * @return the BCF project's alias, or empty string.
     */
    public static String getBcfAlias()
    {
        return (bcfAlias != null) ? bcfAlias : "";
    }

    /**
     * Sets the BCF project's alias for current user.
     *
     * @param alias the BCF project's alias
     */
    public static void setBcfAlias(String alias)
    {
        bcfAlias = alias;
    }

    /**
     * Sets the current user's position in the organization.
     * 
     * @param position position of user in organization
     */
    public static void setUserPosition(String position)
    {
        userPosition = position;
    }

    /**
     * Add an external program interface to session. The external program interface role is used as a
     * identifier to access the external program interface.
     * 
     * @param epi External program interface
     */
    public static void addExternalProgramInterface(ExternalProgramInterface epi)
    {
        // A second interface with the same role replaces the first one, and the replaced one is
        // not exited.
        if (externalProgramInterfaces.containsKey(epi.getRole())) {
            externalProgramInterfaces.remove(epi.getRole());
        }
        externalProgramInterfaces.put(epi.getRole(), epi);
    }

    /**
     * Returns the first registered interface assignable to the type, or null. With several
     * matches, which one is returned follows HashMap order, which is not fixed.
     */
    public static ExternalProgramInterface getExternalProgramInterface(Class<?> epiType)
    {
        for (ExternalProgramInterface epi : externalProgramInterfaces.values()) {
            if (epiType.isAssignableFrom(epi.getClass())) {
                return epi;
            }
        }
        return null;
    }

    /**
     * Returns null for an unknown role.
     */
    public static ExternalProgramInterface getExternalProgramInterface(String epiRole)
    {
        return externalProgramInterfaces.get(epiRole);
    }

    public static void exitExternalProgramInterfaces()
    {
        // Exits every registered interface, but leaves them all in the map.
        Iterator<ExternalProgramInterface> it = externalProgramInterfaces.values().iterator();
        while (it.hasNext()) {
            it.next().exit();
        }
    }
}
