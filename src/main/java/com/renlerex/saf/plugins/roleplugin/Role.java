package com.renlerex.saf.plugins.roleplugin;

import com.renlerex.resource.Resource;
import com.renlerex.resource.ResourceFile;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.resource.ResourceUtils;
import com.renlerex.saf.core.ui.FileChooserExtension;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.plugins.modelhandling.StatefulResource;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * A Role consists of a logical grouping of resources like rulesets, information take off tools
 * and layout files.<br><br>
 */
@ExtensionInterface
public final class Role
{
    /**
     * These are the XML element names of the role file; renaming them makes existing role files
     * unreadable.
     */
    public static final String XML_ROLE_ROOT = "root";
    public static final String XML_ROLE_RULESETS = "rulesets";
    public static final String XML_ROLE_CLASSIFICATIONS = "classifications";
    public static final String XML_ROLE_ITOS = "itos";
    public static final String XML_ROLE_LAYOUT = "layout";
    public static final String  XML_FILE = "file";
    public static final String FILE_SEPARATOR = "/";

    private Resource roleResource = null;
    private File rootPath = null;
    private String description = "";

    private final Vector<StatefulResource> rulesets = new Vector<StatefulResource>();
    private final Vector<StatefulResource> classifications = new Vector<StatefulResource>();
    private final Vector<StatefulResource> itos = new Vector<StatefulResource>();

    // There supposed to be only one layout file, but for heterogeneity with other properties
    // made it be a list
    private final Vector<StatefulResource> defaultLayoutFiles = new Vector<StatefulResource>();

    private boolean modified = false;
    private StatefulResource layoutFile = null;

    /**
     * Creates a new Role and applies this Role to the new Object
     *
     * @return A creation of this Role
     */
    public Role createCopy()
    {
        // This is a shallow copy: the lists are new, but they hold the same StatefulResource
        // objects, so setFixed on the copy also changes this role.
        Role role = new Role();
        role.description = description;
        role.roleResource = roleResource;
        role.rootPath = rootPath;
        role.rulesets.addAll(rulesets);
        role.classifications.addAll(classifications);
        role.itos.addAll(itos);
        role.modified = modified;
        role.layoutFile = layoutFile;
        role.defaultLayoutFiles.addAll(defaultLayoutFiles);
        return role;
    }

    /**
     * Returns the layout file of this Role
     *
     * @return The layout file if one has been set, <br>
     * otherwise null
     */
    public StatefulResource getLayoutFile()
    {
        return layoutFile;
    }

    /**
     * Sets the layout file for this Role
     *
     * @param layoutFile The layout file (null if none)
     */
    public void setLayoutFile(StatefulResource layoutFile)
    {
        this.layoutFile = layoutFile;
    }

    /**
     * Returns the description of this Role
     *
     * @return The Role description
     */
    public String getDesription()
    {
        return this.description;
    }

    /**
     * Sets the description of this Role
     *
     * @param description The description of this Role
     */
    public void setDesription(String description)
    {
        this.description = description;
    }

    /**
     * Sets the boolean value of whether this Role has been modified
     *
     * @param modified The boolean value of whether this Role has been modified
     */
    public void setModified(boolean modified)
    {
        this.modified = modified;
    }

    /**
     * Returns the boolean value of whether this Role has been modified
     *
     * @return The boolean value of whether this Role has been modified can be false if the user
     * has only Viewer access.
     */
    public boolean isModified()
    {
        // The stored flag counts only for the main user or for a role kept in a local file; for
        // anyone else a changed role never reports as modified.
        return modified && (DefaultPlugIn.isSMCMainUser() || roleResource instanceof ResourceFile);
    }

    /**
     * Adds a ruleset into this Role if it does not exist
     *
     * @param ruleset The StatefulResource ruleset object
     * @return Returns true if actually added
     */
    public boolean addRuleset(StatefulResource ruleset)
    {
        // Duplicates are detected with equals on StatefulResource; the return value tells whether
        // the list changed.
        if (!rulesets.contains(ruleset)) {
            rulesets.add(ruleset);
            return true;
        }
        return false;
    }

    /**
     * Adds a classification into this Role if it does not exist
     *
     * @param classification The StatefulResource classification object
     * @return Returns true if actually added
     */
    public boolean addClassification(StatefulResource classification)
    {
        if (!classifications.contains(classification)) {
            classifications.add(classification);
            return true;
        }
        return false;
    }

    /**
     * Adds a layout into this Role if it does not exist
     *
     * @param defaultLayout The StatefulResource layout object
     * @return Returns true if actually added
     */
    public boolean addLayout(StatefulResource defaultLayout)
    {
        if (!defaultLayoutFiles.contains(defaultLayout)) {
            defaultLayoutFiles.add(defaultLayout);
            return true;
        }
        return false;
    }

    /**
     * Adds an ITO into this Role if it does not exist
     *
     * @param ITO The StatefulResource ITO object
     * @return Returns true if actually added
     */
    public boolean addITO(StatefulResource ITO)
    {
        if (!itos.contains(ITO)) {
            itos.add(ITO);
            return true;
        }
        return false;
    }

    /**
     * Removes a ruleset from this Role if it exists
     *
     * @param ruleset The StatefulResource ruleset to remove
     */
    public void removeRuleset(final StatefulResource ruleset)
    {
        rulesets.remove(ruleset);
    }

    /**
     * Removes a classification from this Role if it exists
     *
     * @param classification The StatefulResource classification to remove
     */
    public void removeClassification(final StatefulResource classification)
    {
        classifications.remove(classification);
    }

    /**
     * Removes an ITO from this Role if it exists
     *
     * @param ito The StatefulResource ITO to remove
     */
    public void removeITO(final StatefulResource ito)
    {
        itos.remove(ito);
    }

    /**
     * Removes an predefined layout from this Role if it exists
     *
     * @param layoutfile The StatefulResource layout file to remove
     */
    public void removeDefaultLayout(final StatefulResource layoutfile)
    {
        defaultLayoutFiles.remove(layoutfile);
    }

    /**
     * Clears all resources registered for this Role
     */
    public void clearRoleResources()
    {
        rulesets.removeAllElements();
        classifications.removeAllElements();
        itos.removeAllElements();
        defaultLayoutFiles.removeAllElements();
    }

    /**
     * Clears all rulesets registered for this Role
     */
    public void clearRulesets()
    {
        rulesets.removeAllElements();
    }

    /**
     * Clears all classifications registered for this Role
     */
    public void clearClassifications()
    {
        classifications.removeAllElements();
    }

    /**
     * Clears all ITOs registered for this Role
     */
    public void clearItos()
    {
        itos.removeAllElements();
    }

    /**
     * Clears all predefined layout files registered for this Role
     */
    public void clearDefaultLayout()
    {
        defaultLayoutFiles.removeAllElements();
    }

    /**
     * Returns the Resource file of this Role
     *
     * @return The Resource file of this Role
     */
    public final Resource getRoleResource()
    {
        return roleResource;
    }

    /**
     * Sets the Resource file of this Role
     *
     * @param resource The Resource of this Role
     */
    public final void setRoleResource(Resource resource)
    {
        roleResource = resource;
    }

    /**
     * Returns the root path of this Role
     *
     * @return The root path of this Role if exist, else return last role path
     */
    public File getRootPath()
    {
        // The root path is resolved once and cached in rootPath. The order is: an explicit root,
        // then the parent of the plugin's role directory, then two levels above the last role
        // file, then the user data directory.
        if (rootPath != null)
            return rootPath;
        RolePlugin plugin = RolePlugin.getInstance();
        String roleFileDirectory = plugin.getRoleDirectory();
        if (roleFileDirectory != null) {
            File roleFile = new File(roleFileDirectory);
            if (roleFile != null && roleFile.exists()) {
                File parent = roleFile.getParentFile();
                rootPath = parent != null ? parent : roleFile;
                return rootPath;
            }
        }
        // derive the root from the location of the last used role

        String lastArg = plugin.getUserPref().get(RolePlugin.LAST_ROLE_KEY, null);
        if (lastArg == null || lastArg.length() <= 0) {

        } else {
            Resource res = Resource.parse(lastArg);
            File last = null;
            if (res != null) {
                String location = res.getLocation();
                if (location != null && location.length() > 0) {
                    last = new File(res.getLocation());
                }
            }
            if (last != null && last.exists() && last.canRead()) {
                File parent = last.getParentFile();
                if (parent != null && parent.getParentFile() != null) {
                    // For a last role at /data/roles/a.role the root becomes /data; a file with no
                    // grandparent uses its parent.
                    rootPath = parent.getParentFile();
                } else {
                    rootPath = parent;
                }
            }
        }
        // Nothing found, fall back to the user data directory.
        if (rootPath == null)
            rootPath = Application.getUserDataDirectory();
        return rootPath;
    }

    /**
     * Sets the root path of this Role
     *
     * @param file The root path of this Role
     */
    public void setRootPath(File file)
    {
        rootPath = file;
    }

    /**
     * Returns the name of this Role, either from the roleResource or the name manager.
     *
     * @return The title of this Role
     */
    public String getName()
    {
        String name;
        // Without a role resource the name is the plugin's localized default name.
        if (roleResource != null)
            name = ResourceUtils.getNameFromResource(roleResource);
        else
            name = DefaultPlugIn.getResources(RolePlugin.class).getString("Role.DEFAULTNAME");

        return name;
    }

    /**
     * Sets all rulesets for this Role
     *
     * @param aRulesets A Vector of StatefulResource rulesets
     */
    public void setRulesets(final Vector<StatefulResource> aRulesets)
    {
        rulesets.clear();
        rulesets.addAll(aRulesets);
    }

    /**
     * Sets all classifications for this Role
     *
     * @param aClassifications A Vector of StatefulResource classifications
     */
    public void setClassifications(final Vector<StatefulResource> aClassifications)
    {
        classifications.clear();
        classifications.addAll(aClassifications);
    }

    /**
     * Sets all ITOs for this Role
     *
     * @param someItos A Vector of StatefulResource ITOs
     */
    public void setItos(final Vector<StatefulResource> someItos)
    {
        itos.clear();
        itos.addAll(someItos);
    }

    /**
     * Sets the single default layout file for this Role
     *
     * @param layoutfile The StatefulResource layout file
     */
    public void setDefaultLayoutFile(StatefulResource layoutfile)
    {
        defaultLayoutFiles.clear();
        // A null argument is added as an entry; applyDefaultLayout skips null entries.
        defaultLayoutFiles.add(layoutfile);
    }

    /**
     * Returns a List of all rulesets for this Role
     *
     * @param isModel if true, relative paths to Role file is resolved as absolute
     * @return The list of rulesets
     */
    public List<StatefulResource> getRulesets(boolean isModel)
    {
        if (isModel)
            return toAbsoluteResources(rulesets);
        else
            return Collections.unmodifiableList(rulesets);
    }

    /**
     * Returns a List of all layouts for this Role
     *
     * @param isModel if true, relative paths to Role file is resolved as absolute
     * @return The list of layouts
     */
    public List<StatefulResource> getDefaultLayoutFile(boolean isModel)
    {
        if (isModel)
            return toAbsoluteResources(defaultLayoutFiles);
        else
            return Collections.unmodifiableList(defaultLayoutFiles);
    }

    /**
     * Returns a List of all classifications for this Role
     *
     * @param isModel if true, relative paths to Role file is resolved as absolute
     * @return The list of classifications
     */
    public List<StatefulResource> getClassifications(boolean isModel)
    {
        if (isModel)
            return toAbsoluteResources(classifications);
        else
            return Collections.unmodifiableList(classifications);
    }

    /**
     * Returns a List of all ITOs for this Role
     *
     * @param isModel if true, relative paths to Role file is resolved as absolute
     * @return The list of ITOs
     */
    public List<StatefulResource> getItos(boolean isModel)
    {
        if (isModel)
            return toAbsoluteResources(itos);
        else
            return Collections.unmodifiableList(itos);
    }

    /**
     * Transforms a Vector of StatefulResources to a List of Resources with absolute paths
     *
     * @param resources The Vector of StatefulResources
     * @return The List of Resources with absolute paths
     */
    private List<StatefulResource> toAbsoluteResources(Vector<StatefulResource> resources)
    {
        // Builds a new list, so callers get a snapshot rather than the live vector; entries whose
        // resource is null are dropped.
        List<StatefulResource> result = new ArrayList<StatefulResource>(2);
        for (StatefulResource statefulResource : resources) {
            StatefulResource absResource = null;
            StatefulResource rc = getAbsoluteResource(statefulResource);
            if (rc != null)
                result.add(rc);
        }
        return result;
    }

    /**
     * Transform a relative path in resource to absolute by considering the Role file location.
     *
     * @param resource The StatefulResource resource
     * @return The StatefulResource resource again but having absolute paths
     */
    public StatefulResource getAbsoluteResource(StatefulResource resource)
    {
        if (resource == null)
            return null;
        Resource r = resource.getResource();
        if (r == null)
            return null;
        if (r instanceof ResourceFile) {
            ResourceFile file = (ResourceFile) r;
            File f = file.getFile();
            // A relative path is resolved against getRootPath(), which may compute and cache the
            // root as a side effect. For example, root /data and "rules/a.cset" give
            // /data/rules/a.cset.
            if (f != null && !f.isAbsolute()) {
                File path = getRootPath();
                File absolutePath = new File(path.getAbsolutePath(), f.getPath());
                r = new ResourceFile(absolutePath, file.getType());
            }
        }
        // A new StatefulResource is always returned, even for absolute paths, carrying over the
        // fixed flag; changing its flag does not change the role's entry.
        return new StatefulResource(r, resource.isFixed());
    }

    /**
     * Returns a String representation of this Role
     *
     * @return A String representation of this Role
     */
    @Override
    public String toString()
    {
        String str = new String("Role {\n Name = " + getName());

        str = str.concat("\n Description = " + description);
        str = str.concat("\n File = " + roleResource);
        str = str.concat("\n Root = " + rootPath);
        str = str.concat("\n Rulesets = " + rulesets.toString());
        str = str.concat("\n Classifications = " + classifications.toString());
        str = str.concat("\n ITOs = " + itos.toString());
        str = str.concat("\n Default Layoutset = " + layoutFile);
        str = str.concat("\n }");

        return str;
    }

    /**
     * Attempts to open a Role and return it
     *
     * @param resource The Resource to open
     * @return The Role or null
     */
    public static Role openRole(final Resource resource, boolean setCurrent)
    {
        Role result = null;
        RolePlugin plugin = RolePlugin.getInstance();

        if (resource instanceof ResourceFile) {
            File roleFile = ((ResourceFile) resource).getFile();
            // A local role file that is missing or unreadable returns null without any parsing.
            if (!roleFile.exists() || !roleFile.canRead()) {
                return result;
            }
        }
        if (resource != null && resource.exists()) {
            Role tempRole = new Role();
            tempRole.setRoleResource(resource);
            // The result is set before parsing, so a document whose root is not "role" still
            // returns a Role that has only its resource set; any exception during parsing returns
            // null.
            result = tempRole;

            SAXBuilder builder = new SAXBuilder();
            // do not resolve external entities in role files
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            try {
                // The document is parsed here for the root and description, and then parsed a
                // second time in loadFromResource for the resource lists.
                Document roleDocument = builder.build(resource.getInputStream());
                Element rootElement = roleDocument.getRootElement();
                if ("role".equals(rootElement.getName())) {
                    Element rootPathElement = rootElement.getChild(Role.XML_ROLE_ROOT);
                    // A role file without a root element throws here, and the open returns null.
                    File rootPath =
                        Utils.getAbsoluteFromRelativePath(rootPathElement.getText(), Application.getUserDataDirectory());
                    tempRole.setRootPath(rootPath);

                    Element descriptionElement = rootElement.getChild("description");
                    tempRole.setDesription(descriptionElement != null ? descriptionElement.getText() : "");
                    // The root path is set above before the resources load, because parseResource
                    // resolves layout paths against rootPath.
                    tempRole.loadFromResource(resource);
                    // The role becomes current and is remembered as the last role only after it
                    // has loaded without an exception.
                    if (setCurrent) {
                        plugin.setCurrentRole(tempRole);
                        tempRole.rememberLastRole(resource);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                result = null;
            }
        }
        return result;
    }

    /**
     * Saves this role with the "Save As" functionality
     *
     * @param event If the method was invoked from an action, then the action event
     * @return True if the role could be saved, <br>
     * else false
     */
    public boolean saveRoleAs(final ActionEvent event)
    {
        boolean result = false;

        final FileChooserExtension fc = new FileChooserExtension(RolePlugin.getInstance().getRoleFolder(),
            RolePlugin.ROLE_FILTER);
        fc.setAcceptAllFileFilterUsed(false);
        fc.setFileFilter(RolePlugin.ROLE_FILTER);

        // Set saveFile to current File name
        Resource roleResource = getRoleResource();
        File roleFile = RolePlugin.getInstance().getRoleFolder();
        // The dialog suggests the current role's name inside the role folder; without a role
        // resource it starts at the folder itself.
        if (roleResource != null) {
            roleFile = new File(RolePlugin.getInstance().getRoleFolder(), roleResource.getName());
        }
        fc.setSelectedFile(roleFile);
        fc.setDialogTitle(RolePlugin.getInstance().getString("SaveAsAction.NAME"));

        // Show dialog; this method does not return until dialog is closed
        if (fc.showSaveAsDialog(Application.getApplication().getFrame())) {
            // The returned file is wrapped as a role-type resource. Cancelling the dialog or any
            // exception leaves the result false.
            File saveFile = fc.getFileWithExtension();
            try {
                result = saveRole(new ResourceFile(saveFile, ResourceType.Role.name()));
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        return result;
    }

    private Preferences getPreferences()
    {
        Preferences preferences = RolePlugin.getInstance().getUserPref();
        try {
            // Uses the node named "<name>-<version>" if it already exists; otherwise it uses one
            // built from the name's hash code. Preferences treats "/" in a node name as a path
            // separator, and the hash form contains none.
            String aName = getName() + "-" + Application.PREFERENCE_VERSION;
            if (preferences.nodeExists(aName)) {
                preferences = preferences.node(aName);
            } else {
                aName = getName().hashCode() + "-" + "role" + Application.PREFERENCE_VERSION;
                preferences = preferences.node(aName);
            }
        } catch (BackingStoreException ex) {
            ex.printStackTrace();
            // Callers get null here when the preference store cannot be read.
            preferences = null;
        }
        return preferences;
    }

    /**
     * Saves this role into the user settings
     * @return true if successful, false otherwise
     */
    public boolean saveRole(Resource resource)
    {
        boolean result = false;
        if (resource instanceof ResourceFile) {
            ResourceFile rescourceFile = (ResourceFile) resource;
            // The resource is replaced before anything is written, so a failed write still leaves
            // this role pointing at the new resource.
            setRoleResource(resource);
            if (rescourceFile != null) {
                Preferences preferences = getPreferences();
                // Only the main user writes the role file; other users store only the preference
                // state and the last-role entry.
                if (DefaultPlugIn.isSMCMainUser()) {
                    Document doc = new Document(toXML());
                    FileOutputStream fos = null;

                    try {
                        fos = new FileOutputStream(rescourceFile.getFile());
                        XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
                        outputter.output(doc, new BufferedOutputStream(fos));
                        storePreferences(preferences);
                        rememberLastRole(resource);
                        result = true;
                    } catch (Exception ex) {
                        String message = RolePlugin.getInstance().getString("RolePlugin.Saving_Failed", getName());
                        String title = RolePlugin.getInstance().getString("RolePlugin.Warning");
                        JOptionPane.showMessageDialog(Application.getApplication().getFrame(), message, title,
                            JOptionPane.WARNING_MESSAGE);
                        ex.printStackTrace();
                    } finally {
                        try {
                            if (fos != null) {
                                // The stream is closed in finally, so the file handle is released
                                // even when writing or storing the preferences fails.
                                fos.close();
                            }
                        } catch (IOException exc) {
                            exc.printStackTrace();
                        }
                    }
                } else {
                    // store the role current settings to user preferences
                    storePreferences(preferences);
                    rememberLastRole(resource);
                    result = true;
                }
            }
        } else {
            // A non-file resource goes to the Save As dialog, and this call still returns false
            // whatever that dialog does.
            saveRoleAs(null);
        }
        return result;
    }

    /**
     * Converts this Role instance to an XML Element tree
     *
     * @return The Element corresponding to this Role
     */
    public Element toXML()
    {
        // Only layoutFile is written under "layout"; the defaultLayoutFiles list is not written.
        Element root = new Element("role");
        root.addContent(new Element("description").addContent(getDesription()));
        // The root is written relative to the user data directory, which openRole resolves against
        // the same directory when reading.
        root.addContent(new Element(Role.XML_ROLE_ROOT).addContent(toForwardSlashes(Utils.getRelativePath(
            getRootPath(), Application.getUserDataDirectory()))));
        root.addContent(new Element(Role.XML_ROLE_RULESETS).addContent(toXMLElements(getRulesets(false))));
        root.addContent(new Element(Role.XML_ROLE_CLASSIFICATIONS).addContent(toXMLElements(getClassifications(false))));
        root.addContent(new Element(Role.XML_ROLE_ITOS).addContent(toXMLElements(getItos(false))));

        if (getLayoutFile() != null) {
            Element layoutElement = toXMLElement(getLayoutFile());
            if (layoutElement != null) {
                root.addContent(new Element(Role.XML_ROLE_LAYOUT).addContent(layoutElement));
            }
        }

        return root;
    }

    /**
     * Converts a List of resources to a Vector of XML Elements tree
     *
     * @param list A List of Resources to be converted to Elements
     * @return The Elements corresponding to list
     */
    private Vector<Element> toXMLElements(final List<StatefulResource> list)
    {
        Vector<Element> result = new Vector<Element>();
        if (list != null) {
            for (StatefulResource res : list) {
                Element e = toXMLElement(res);
                if (e != null) {
                    result.add(e);
                }
            }
        }
        return result;
    }

    /**
     * Converts a StatefulResource to an XML Element tree
     *
     * @param statefulResource A Resource to be converted to Element
     * @return The Element corresponding to statefulResource
     */
    private Element toXMLElement(StatefulResource statefulResource)
    {
        Resource res = statefulResource.getResource();
        Element e = null;
        if (res instanceof ResourceFile) {
            e = new Element(Role.XML_FILE);
            ResourceFile file = (ResourceFile) res;
            File f = file.getFile();
            if (f != null) {
                // Layout files are stored relative to the role root path, matching how
                // parseResource resolves .layout paths; other files keep the path as given.
                if (f.getAbsolutePath().endsWith(".layout") && file.getType().equals(ResourceType.LayoutSets.name()))
                    e.addContent(toForwardSlashes(Utils.getRelativePath(f, getRootPath())));
                else
                    e.addContent(toForwardSlashes(f.getPath()));
            }
        } else if (res != null) {
            Element fileElement = new Element(Role.XML_FILE).addContent(toForwardSlashes(res.getLocation()));
            // Non-file resources are written as a "resource" element holding the location, with a
            // "provider" attribute that parseResource uses to recognise them.
            e = new Element("resource");
            e.addContent(res.getLocation());
            e.setAttribute("provider", res.getResourceProviderName());
        }
        if (e != null) {
            e.setAttribute("Pin", Boolean.toString(statefulResource.isFixed()));
        }
        return e;
    }

    private void putResourceList(final Preferences preferences, final List<StatefulResource> resources, final String id)
    {
        int index = 0;
        for (StatefulResource stRes : resources) {
            // Keys are the id plus a running index, e.g. "rulesets_0" and "rulesets_1" for two
            // rulesets; restoreFixedFlags reads them back in the same form.
            preferences.put(id + "_" + index, stRes.toString());
            index++;
        }
    }

    private void rememberLastRole(Resource resource)
    {
        Preferences preferences = RolePlugin.getInstance().getUserPref();
        preferences.put(RolePlugin.LAST_ROLE_KEY, resource.getString());
    }

    private String toForwardSlashes(String path)
    {
        // The regex "\\\\" matches one backslash, so "a\b\c" becomes "a/b/c".
        return path.replaceAll("\\\\", Role.FILE_SEPARATOR);
    }

    private void storePreferences(Preferences preferences)
    {
        try {
            // Clears this node first so that no id_N keys are left over from a longer list saved
            // earlier; restoreFixedFlags would otherwise keep reading past the new end.
            preferences.clear();
            putResourceList(preferences, getRulesets(false), "rulesets");
            putResourceList(preferences, getClassifications(false), "classifications");
            putResourceList(preferences, getItos(false), "itos");

            // Layouts are stored with paths resolved against the root, while the other lists keep
            // the paths as they are stored in the role.
            putResourceList(preferences, getDefaultLayoutFile(true), "layout");
        } catch (BackingStoreException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Restore the Fixed flag from preference data
     *
     * @param resources a list to store the result
     * @param id id of the resource list stored in the preference
     */
    private void restoreFixedFlags(List<StatefulResource> resources, final String id)
    {
        // restore last state of fixed resources
        Preferences preferences = getPreferences();

        int index = 0;
        String word = "-";
        // Reads keys id_0, id_1, ... in order and stops at the first missing key, which reads as
        // the empty default. Starting with "-" makes the loop run at least once.
        while (!word.isEmpty()) {
            word = preferences.get(id + "_" + (index), "");
            for (StatefulResource res : resources) {
                // Entries match by name prefix, so one entry can set the flag on several
                // resources, and a later matching entry overrides an earlier one. A stored value
                // ending in ";f" marks the resource as fixed.
                if (word.startsWith(res.getResource().getName())) {
                    res.setFixed(word.endsWith(";f"));
                }
            }
            index++;
        }
    }

    /**
     * Replaces the content of result with the resources listed under the given element
     *
     * @param result a list to store the result
     * @param e Xml Element resources to be loaded
     * @param resourceType Resource type
     *
     */
    private void loadResources(List<StatefulResource> result, Element e, ResourceType resourceType)
    {
        // The list is cleared even when the element is missing, so a role without a section ends
        // up with an empty list.
        result.clear();
        if (e != null) {
            List<Element> resources = new ArrayList<Element>(e.getChildren("resource"));
            // "resource" children come before "file" children, so the document order between the
            // two kinds is not kept.
            resources.addAll(e.getChildren(Role.XML_FILE));
            for (Element r : resources) {
                StatefulResource res = parseResource(resourceType, r);
                if (res != null) {
                    result.add(res);
                }
            }
        }
    }

    private StatefulResource parseResource(ResourceType resourceType, Element element)
    {
        String location = element.getText();
        String resourceProviderName = element.getAttributeValue("provider");
        if (location != null) {
            Resource res = null;
            if (resourceProviderName != null) {
                // The file name is the text after the last '/', so "lib/sets/a.cset" gives
                // "a.cset"; a location without '/' is used whole.
                int index = location.lastIndexOf('/');
                String fileName = (index != -1 ? location.substring(index + 1) : location);
                res = new Resource(fileName, location, resourceType.name(), null, resourceProviderName);
            } else {
                // Only .layout files of the LayoutSets type are resolved against rootPath here;
                // other plain paths may stay relative until getAbsoluteResource resolves them.
                if (location.endsWith(".layout") && resourceType.name().equals(ResourceType.LayoutSets.name())) {
                    File layoutFile = Utils.getAbsoluteFromRelativePath(location, rootPath);
                    res = new ResourceFile(layoutFile, resourceType.name());
                } else
                    res = new ResourceFile(new File(location), resourceType.name());
            }
            if (res != null) {
                Attribute attribute = element.getAttribute("Pin");
                if (attribute != null) {
                    boolean fixed = Boolean.parseBoolean(attribute.getValue());
                    // Entries without a "Pin" attribute yield null and are dropped by
                    // loadResources, so role files must always carry it; toXMLElement always
                    // writes it.
                    return new StatefulResource(res, fixed);
                }
            }
        }
        return null;
    }

    private void loadFromResource(Resource roleFile)
    {
        SAXBuilder builder = new SAXBuilder();
        // do not resolve external entities in role files
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        try {
            Document roleDocument = builder.build(roleFile.getInputStream());
            Element rootElement = roleDocument.getRootElement();
            if ("role".equals(rootElement.getName())) {
                loadResources(rulesets, rootElement.getChild(Role.XML_ROLE_RULESETS), ResourceType.Ruleset);
                restoreFixedFlags(rulesets, "rulesets");

                loadResources(classifications, rootElement.getChild(Role.XML_ROLE_CLASSIFICATIONS),
                    ResourceType.Classification);
                restoreFixedFlags(classifications, "classifications");

                loadResources(itos, rootElement.getChild(Role.XML_ROLE_ITOS), ResourceType.InformationTakeoff);
                restoreFixedFlags(itos, "itos");

                loadResources(defaultLayoutFiles, rootElement.getChild(Role.XML_ROLE_LAYOUT), ResourceType.LayoutSets);
                restoreFixedFlags(defaultLayoutFiles, "layout");

                applyDefaultLayout();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Checks the predefined layouts of this Role.
     */
    private void applyDefaultLayout()
    {
        for (StatefulResource resource : defaultLayoutFiles) {
            // Each non-null entry becomes the current layout file, and setDefaultLayoutFile
            // shrinks the default list to that entry alone; addLayout then finds it already
            // present and adds nothing.
            if (resource != null) {
                layoutFile = resource;
                setDefaultLayoutFile(layoutFile);
                setLayoutFile(layoutFile);
                addLayout(layoutFile);
            }
        }
    }

    public Vector<StatefulResource> getExistingFiles(List<StatefulResource> files)
    {
        Vector<StatefulResource> existingFiles = new Vector<StatefulResource>();
        for (StatefulResource res : files) {
            if (res != null) {
                // Check only the ResourceFile types
                Resource resource = res.getResource();
                // Only local files are checked for existence; every non-file resource is kept, and
                // null entries are dropped.
                if (resource instanceof ResourceFile) {
                    if (((ResourceFile) resource).getFile().exists()) {
                        existingFiles.add(res);
                    }
                } else {
                    // Include all non-file resources
                    existingFiles.add(res);
                }
            }
        }
        return existingFiles;
    }

    /**
     * Checks whether the role has any resources (rulsets, classifications, itos)
     * 
     * @return true if at least one such resource exists
     */
    public boolean hasResources(boolean forAll)
    {
        // Layout files are not counted. With forAll true, the paths are resolved, which may set
        // the cached root path.
        return getClassifications(forAll).size() > 0 || getItos(forAll).size() > 0 || getRulesets(forAll).size() > 0;
    }
}
