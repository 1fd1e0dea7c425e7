/*
 * Manages the current role as a lazily created singleton plugin. It holds the current Role and
 * picks a folder to read and write role XML files from. It gathers role resources from that folder
 * and from registered resource providers, and joins in close handling with save panels and confirm
 * dialogs for a modified role. setCurrentRole fires a state event and posts a roles panel refresh
 * to the event queue; that Runnable reads the rolesPanel field directly, so getRolesPanel has to
 * have run first. Closing the product model resets to an empty role only while the static task
 * selection flag is set.
 */
package com.renlerex.saf.plugins.roleplugin;

import com.renlerex.icons.Icons;
import com.renlerex.resource.Resource;
import com.renlerex.resource.ResourceFile;
import com.renlerex.resource.ResourceProvider;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.ui.CommitablePanel;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ApplicationPaths;
import com.renlerex.saf.core.AskBeforeClosingPlugin;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.ExtensionHandler;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.core.ui.SafOpenDialog;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.itoplugin.ItoPlugin;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.roleplugin.ui.RolesPanel;
import com.renlerex.saf.plugins.roleplugin.ui.SaveRolePanel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

@ExtensionInterface
public final class RolePlugin extends DefaultPlugIn implements AskBeforeClosingPlugin
{
    /**
     * Versioned preference key whose value is a role resource string, read with Resource.parse by
     * getRoleFolder and openLatestRole.
     */
    public static final String LAST_ROLE_KEY = "role-" + Application.PREFERENCE_VERSION;

    /** A role filter, which only picks files ending with .xml */
    public static final FileTypeFilter ROLE_FILTER = new FileTypeFilter("xml");

    /**
     * Stays null until getInstance creates it, and while the session is a viewer.
     */
    private static RolePlugin instance = null;

    /**
     * Starts as an empty Role; setCurrentRole replaces it, and a product model close can reset it.
     */
    private Role currentRole = new Role();

    private RolesPanel rolesPanel;

    /** Stores the preferred folder we are reading or writting roles from. */
    private File roleFolder;

    /**
     * User preference node for this package; only the LAST_ROLE_KEY entry is read here.
     */
    private final Preferences preferences = Preferences.userNodeForPackage(RolePlugin.class);

    /**
     * Static, so it is shared by every caller; it gates the reset on model close and the save
     * panel when the application is not exiting.
     */
    private static boolean showTaskSelectionDialog = false;

    /**
     * In a viewer session with no instance yet this returns null, so callers must handle a null
     * result; otherwise the instance is created once and reused.
     */
    public static RolePlugin getInstance()
    {
        if (!Session.isViewer() && instance == null) {
            instance = new RolePlugin();
        }

        return instance;
    }

    /**
     * ROLE_FILTER is static, so its description is set here from the bundle's "Role" text. The
     * Role resource type is also registered with the open dialog's icon for ".xml".
     */
    private RolePlugin()
    {
        ROLE_FILTER.setDescription(getString("Role")); //$NON-NLS-1$
        SafOpenDialog.registerIcon(
            ResourceType.Role.name(),
            ".xml",
            Icons.getIcon("/icons/file/roles_16x16.png"));
    }

    public RolesPanel getRolesPanel()
    {
        if (rolesPanel == null) {
            rolesPanel = new RolesPanel();
        }

        return rolesPanel;
    }

    public Preferences getUserPref()
    {
        return preferences;
    }

    @Override
    public ResourceBundle initResources(Locale locale)
    {
        return ResourceBundle.getBundle("com.renlerex.saf.plugins.roleplugin.res.RolePlugin", locale);
    }

    public Role getCurrentRole()
    {
        return currentRole;
    }

    /**
     * The field is assigned before the event fires, so listeners that call getCurrentRole see the
     * new role; the panel refresh is deferred to the event queue.
     */
    public void setCurrentRole(Role role)
    {
        this.currentRole = role;

        firePlugInStateChangedEvent(new RolePluginStateChangedEvent(
            role,
            this,
            RolePluginStateChangedEvent.Type.CurrentRoleChanged));

        Ui.runInEventQueue(new Runnable()
        {
            @Override
            public void run()
            {
                rolesPanel.update();
            }
        });
    }

    /**
     * Returns the preferred folder for saving roles.
     */
    public File getRoleFolder()
    {
        // Runs only while roleFolder is unset, then the result is cached. The candidates are tried
        // in order: the configured role_directory if it exists; the parent of the last role file
        // if that file is readable; ROLES.DIR under the current role's root path; and finally the
        // user data directory. For example, with no role_directory and a last role at
        // /x/roles/a.xml, the folder becomes /x/roles.
        if (roleFolder == null) {
            String roleDir = getRoleDirectory();
            if (roleDir != null && roleDir.length() > 0) {
                File saveDir = new File(roleDir);
                if (saveDir != null && saveDir.exists()) {
                    setRoleFolder(saveDir);
                    return roleFolder;
                }
            }
            String fileName = getUserPref().get(LAST_ROLE_KEY, null);
            if (fileName != null && (fileName.length() > 0)) {
                // Resource.parse can yield null or a resource without a location; both leave file
                // null, so this candidate is skipped.
                Resource resource = Resource.parse(fileName);
                File file = null;
                if (resource != null) {
                    String filePath = resource.getLocation();
                    if (filePath != null && filePath.length() > 0) {
                        file = new File(filePath);
                    }
                }
                if (file != null && file.exists() && file.canRead()) {
                    File parent = file.getParentFile();
                    if (parent != null) {
                        setRoleFolder(parent);
                    }
                }
            }
            if (roleFolder == null) {
                File rDir = new File(getCurrentRole().getRootPath(), getString("ROLES.DIR")); //$NON-NLS-1$
                if (rDir != null && rDir.exists()) {
                    setRoleFolder(rDir);
                }
            }

            // Make sure we return a valid directory in any case
            if (roleFolder == null) {
                setRoleFolder(Application.getUserDataDirectory());
            }
        }

        return roleFolder;
    }

    /**
     * Sets the preferred folder for saving roles.
     */
    public void setRoleFolder(File dir)
    {
        roleFolder = dir;
    }

    /**
     * Only a stored resource of Role type whose name passes the .xml filter is opened. The value
     * returned is read from currentRole, not from the opened role. When nothing valid is stored,
     * the current role's resource is cleared, so the result is null.
     */
    public Resource openLatestRole()
    {
        String fileName = getUserPref().get(LAST_ROLE_KEY, null);
        Resource resource = null;
        if (fileName != null && fileName.length() > 0) {
            resource = Resource.parse(fileName);
        }
        if (resource != null
            && resource.getType().equals(ResourceType.Role.name())
            && ROLE_FILTER.acceptName(resource.getName())) {

            // If opening fails, the panel is not refreshed and the current role's resource is left
            // unchanged.
            Role role = Role.openRole(resource, true);
            if (role != null) {
                Ui.runInEventQueue(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        rolesPanel.update();
                        rolesPanel.updateRolesPanel(getCurrentRole());
                    }
                });
            }
        } else {
            // No valid latest role stored, clear the current role's resource.
            currentRole.setRoleResource(null);
        }
        return currentRole.getRoleResource();
    }

    @Override
    public void exit()
    {
        // nothing here
    }

    /**
     * Reacts only to a MODEL_CLOSED event from the product model plugin instance; all other events
     * are ignored.
     */
    @Override
    public void update(PluginStateChangedEvent aEvent)
    {
        if (aEvent instanceof ModelHandlingPluginStateChangedEvent
            && aEvent.getPlugin() == ProductModelHandlingPlugin.getInstance()
            && ((ModelHandlingPluginStateChangedEvent)aEvent).getType() == ModelHandlingPluginStateEventTypes.MODEL_CLOSED) {

            if (isShowTaskSelectionDialog()) {
                // setCurrentRole fires its event and queues the panel refresh before the revert
                // and save actions are disabled.
                setCurrentRole(new Role());
                getRolesPanel().setRevertAndSaveActions(false);
            }
        }
    }

    /**
     * A file-backed resource counts as a role only if its file exists; any other non-null resource
     * counts as one without a check.
     */
    public boolean isRole()
    {
        Resource resource = currentRole.getRoleResource();
        if (resource instanceof ResourceFile) {
            File file = ((ResourceFile)resource).getFile();
            return file != null && file.exists();
        }
        return resource != null;
    }

    @Override
    public CommitablePanel getCommitablePanelForClosing(boolean isExit)
    {
        // A null result means there is nothing for the close dialog to save. Unless the
        // application is exiting, a modified role is offered only while the task selection flag is
        // set.
        if (currentRole.isModified() && (isShowTaskSelectionDialog() || isExit)) {
            return new SaveRolePanel<>(getModifiedFiles());
        }
        return null;
    }

    /**
     * Revert and save actions are disabled before the save, whatever its outcome. A role is saved
     * in place only when it is an existing writable file. Otherwise, such as for a provider
     * resource or a read-only file, it goes through saveRoleAs(null).
     */
    public boolean saveChangedRole()
    {
        Resource resource = currentRole.getRoleResource();
        getRolesPanel().setRevertAndSaveActions(false);
        if (resource instanceof ResourceFile) {
            File file = ((ResourceFile)resource).getFile();
            if (file != null && file.exists() && file.canWrite()) {
                return currentRole.saveRole((ResourceFile)resource);
            }
        }
        return currentRole.saveRoleAs(null);
    }

    /**
     * Returns whether closing may go on; itosToSave is not used. Yes returns the save result, No
     * discards changes and returns true, and Cancel or closing the dialog returns false.
     */
    @Override
    public boolean launchSavingDialog(Vector<?> itosToSave, Component parent)
    {
        boolean roleSaved = false;

        if (currentRole.isModified()) {
            int option = JOptionPane.showConfirmDialog(
                parent,
                getString("RolePlugin.RoleNotSaved", currentRole.getName()), //$NON-NLS-1$
                getString("RolePlugin.RoleNotSavedTitle"), //$NON-NLS-1$
                JOptionPane.YES_NO_CANCEL_OPTION);
            if (option == JOptionPane.YES_OPTION) {
                roleSaved = saveChangedRole();
            } else if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION) {
                roleSaved = false;
            } else {
                roleSaved = true;
            }
        } else {
            roleSaved = true;
        }
        return roleSaved;
    }

    @Override
    public Vector<Resource> getModifiedFiles()
    {
        // An unmodified role yields null rather than an empty vector.
        if (currentRole.isModified()) {
            Vector<Resource> files = new Vector<>(1);
            files.add(currentRole.getRoleResource());
            return files;
        }
        return null;
    }

    /**
     * Each role resource is opened with openRole(resource, false), and its existing files are
     * counted: rulesets for the checking plugin, itos for the ito plugin. Any other plugin counts
     * zero, so it gets an empty vector. For example, a role whose three rulesets are all missing
     * is left out.
     */
    public Vector<Role> getValidRoles(ModelHandlingPlugin<?> plugin)
    {
        Vector<Role> roles = new Vector<>();

        for (Resource resource : filterRoleFiles(getRoleResources()))
        {
            Role role = Role.openRole(resource, false);

            if (role != null) {
                int count = 0;
                if (plugin == CheckingPlugin.getInstance()) {
                    count = role.getExistingFiles(role.getRulesets(true)).size();
                } else if (plugin == ItoPlugin.getInstance()) {
                    count = role.getExistingFiles(role.getItos(true)).size();
                }
                if (count > 0) {
                    roles.add(role);
                }
            }
        }

        return roles;
    }

    public Resource[] getRoleResources()
    {
        // The set drops resources that are equal; order is lost here and restored by the sort in
        // filterRoleFiles.
        HashSet <Resource> files = new HashSet <Resource>();
        // first check the files from the folder
        File[] roleFiles = getRoleFolder().listFiles();

        if (roleFiles != null) {
            for (File file : roleFiles)
            {
                // No name check happens here; non-XML files are removed later by filterRoleFiles.
                if (file != null && file.exists() && file.canRead() && !file.isDirectory()) {
                    files.add(new ResourceFile(file, ResourceType.Role.name()));
                }
            }
        }
        // now check the plugins
        for (ResourceProvider provider : ExtensionHandler.getInstance().getResourceProviders())
        {
            // Provider resources are added without a readability check and are filtered only by
            // name afterwards.
            files.addAll(provider.getResources(ResourceType.Role.name()));
        }

        return files.toArray(new Resource[files.size()]);
    }

    /**
     * Returns a list that contains only file objects that are valid role files.
     * The list is alphabetically ordered.
     *
     * @param roleFiles
     * an array of File objects that can be anything
     * @return an alphabetically ordered list of File objects, that all are role
     * files.
     */
    public ArrayList<File> filterRoleFiles(File[] roleFiles)
    {
        ArrayList<File> roleFileList = new ArrayList<File>();
        if (roleFiles != null) {
            for (File file : roleFiles)
            {
                // Both the name and the directory test are needed, since a directory named like
                // "x.xml" would pass the name filter alone.
                if (ROLE_FILTER.acceptName(file.getName()) && !file.isDirectory()) {
                    roleFileList.add(file);
                }
            }
        }
        // File's natural order compares path names, so files sort lexicographically by full path.
        Collections.sort(roleFileList);
        return roleFileList;
    }

    /**
     * Returns a list that contains only resources that are valid role files,
     * sorted with the resource comparator.
     *
     * @param roleFileKeys
     * an array of resources that can be anything
     * @return a sorted list of resources, that all are role files.
     */
    public ArrayList<Resource> filterRoleFiles(Resource [] roleFileKeys)
    {
        ArrayList<Resource> roleFileList = new ArrayList <Resource>();
        if (roleFileKeys != null) {
            for (Resource roleFileKey : roleFileKeys)
            {
                // Unlike the File variant, only the name is checked here.
                if (ROLE_FILTER.acceptName(roleFileKey.getName())) {
                    roleFileList.add(roleFileKey);
                }
            }
        }
        Collections.sort(roleFileList, Resource.RESOURCE_COMPARATOR);
        return roleFileList;
    }


    String getRoleDirectory()
    {
        // Returns null when no role_directory path is configured, which getRoleFolder treats as
        // absent.
        return ApplicationPaths.getPath("role_directory", null);
    }

    /**
     * @param show whether to show task selection dialog in case of modified files or not
     */
    public static void setShowTaskSelectionDialogState(boolean show)
    {
        // Static, so the setting applies to every later close and model-close event, not to a
        // single instance.
        showTaskSelectionDialog = show;
    }

    public static boolean isShowTaskSelectionDialog()
    {
        return showTaskSelectionDialog;
    }

}
