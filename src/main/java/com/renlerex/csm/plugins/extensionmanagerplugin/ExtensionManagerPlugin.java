/*
 * Manages rule extensions as a single plugin instance: getInstance creates it lazily, and its
 * constructor builds the six actions and disables all but new and open. update passes every plugin
 * event to each action. SRE events also refresh the SRE list panel and the error labels of the
 * current SRE, which setSre pushes into the extension manager view. saveSre writes an SRE, then
 * keeps openedSres, the SRE's file and modified flag, and the remembered folder in step before
 * firing SRESaved. saveSreAs and exportAsJar first pick a file through chooseFile. On closing,
 * getModifiedFiles, getCommitablePanelForClosing and launchSavingDialog offer the modified SREs
 * for saving.
 */
package com.renlerex.csm.plugins.extensionmanagerplugin;

import com.renlerex.csm.plugins.extensionmanagerplugin.actions.CloseAction;
import com.renlerex.csm.plugins.extensionmanagerplugin.actions.ExportAsJarAction;
import com.renlerex.csm.plugins.extensionmanagerplugin.actions.NewAction;
import com.renlerex.csm.plugins.extensionmanagerplugin.actions.OpenAction;
import com.renlerex.csm.plugins.extensionmanagerplugin.actions.SaveAsExtensionAction;
import com.renlerex.csm.plugins.extensionmanagerplugin.actions.SaveExtensionAction;
import com.renlerex.csm.plugins.extensionmanagerplugin.ui.ExtensionManagerViewPanel;
import com.renlerex.csm.plugins.extensionmanagerplugin.ui.SaveSREPanel;
import com.renlerex.csm.plugins.extensionmanagerplugin.views.AccountExtensionsView;
import com.renlerex.csm.plugins.extensionmanagerplugin.views.ExtensionManagerView;
import com.renlerex.icons.Icons;
import com.renlerex.sae.ui.CommitablePanel;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.AskBeforeClosingPlugin;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.ui.CommitChangesDialog;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The extension manager of the ruleset manager: creates, opens, edits, saves and closes rule
 * extensions (SREs, .sre files) and exports them as jars. The SRE shown in the extension manager
 * view is the current one.
 */
@ExtensionInterface
public final class ExtensionManagerPlugin extends DefaultPlugIn implements AskBeforeClosingPlugin
{
    private static final Logger logger = LoggerFactory.getLogger(ExtensionManagerPlugin.class);

    /**
     * Base name of the resource bundle that initResources loads for a locale.
     */
    private static final String RESOURCES = "com.renlerex.csm.plugins.extensionmanagerplugin.res.ExtensionManager";

    public static final ImageIcon SRE_ICON = Icons.getIcon("/icons/file/sre_16x16.png");

    /**
     * Extension without its dot; chooseFile adds the dot both when matching and when appending.
     */
    private static final String SRE_EXTENSION = "sre";

    /** The entry of the SRE in an exported jar. */
    static final String JAR_SRE_ENTRY = "extension.sre";

    /**
     * Set by the constructor; getInstance creates the plugin only while this is null.
     */
    private static ExtensionManagerPlugin instance = null;

    /**
     * Per-user preferences node of this package; it holds folders as absolute path strings.
     */
    private final Preferences preferences = Preferences.userNodeForPackage(ExtensionManagerPlugin.class);

    /**
     * The current SRE, the one shown in the extension manager view; null when none.
     */
    public SRE sre = null;

    /**
     * Only saveSre adds to this list, and saving an SRE under a new file swaps its old path for
     * the new one. getOpenedSres hands out this live list.
     */
    private final List<File> openedSres = new ArrayList<>();

    private final NewAction newAction;
    private final OpenAction openAction;
    private final CloseAction closeAction;
    private final SaveExtensionAction saveExtensionAction;
    private final SaveAsExtensionAction saveAsExtensionAction;
    private final ExportAsJarAction exportAsJarAction;

    private ExtensionManagerPlugin()
    {
        // Assigned before the actions are built, so a getInstance call made during their
        // construction returns this object instead of creating another.
        instance = this;
        newAction = new NewAction(this);
        openAction = new OpenAction(this);
        closeAction = new CloseAction(this);
        saveExtensionAction = new SaveExtensionAction(this);
        saveAsExtensionAction = new SaveAsExtensionAction(this);
        exportAsJarAction = new ExportAsJarAction(this);
        // Only new and open start enabled; the others change with later plugin events through
        // reactToPluginEvent.
        closeAction.setEnabled(false);
        saveExtensionAction.setEnabled(false);
        saveAsExtensionAction.setEnabled(false);
        exportAsJarAction.setEnabled(false);
    }

    public static ExtensionManagerPlugin getInstance()
    {
        if (instance == null)
        {
            new ExtensionManagerPlugin();
        }
        return instance;
    }

    @Override
    public ResourceBundle initResources(Locale locale)
    {
        return ResourceBundle.getBundle(RESOURCES, locale);
    }

    @Override
    public void exit()
    {
    }

    /**
     * The actions and the list of SREs follow the event.
     */
    @Override
    public void update(PluginStateChangedEvent event)
    {
        // Each of the six actions sees every event, whatever its type.
        newAction.reactToPluginEvent(event);
        openAction.reactToPluginEvent(event);
        closeAction.reactToPluginEvent(event);
        saveExtensionAction.reactToPluginEvent(event);
        saveAsExtensionAction.reactToPluginEvent(event);
        exportAsJarAction.reactToPluginEvent(event);
        // Only SRE events refresh the SRE list and the error labels. The labels are computed for
        // the current SRE, which may differ from the SRE carried by the event.
        if (event instanceof SREPluginStateChangedEvent)
        {
            AccountExtensionsView.getInstance().getPanel().update((SREPluginStateChangedEvent) event);
            ExtensionManagerView.getInstance().getViewPanel().updateErrorLabels(sre);
        }
    }

    public SRE getSre()
    {
        return sre;
    }

    /**
     * Makes the SRE the current one and shows it in the extension manager view.
     */
    public void setSre(SRE sre)
    {
        this.sre = sre;
        ExtensionManagerViewPanel panel = ExtensionManagerView.getInstance().getViewPanel();
        panel.setSre(sre);
        // With no SRE, the name field is emptied.
        panel.getSreNameField().setText(sre == null ? "" : sre.getSreName());
        panel.updateErrorLabels(sre);
    }

    /**
     * @return the files of the open SREs
     */
    public List<File> getOpenedSres()
    {
        return openedSres;
    }

    /**
     * @return whether any SRE is open
     */
    public boolean getNumberOfSres()
    {
        // Judged from the row count of the extensions table in the account view, not from
        // openedSres.
        return AccountExtensionsView.getInstance().getPanel().getExtensionsTable().getRowCount() > 0;
    }

    public NewAction getNewAction()
    {
        return newAction;
    }

    public OpenAction getOpenAction()
    {
        return openAction;
    }

    public CloseAction getCloseAction()
    {
        return closeAction;
    }

    public SaveExtensionAction getSaveExtensionAction()
    {
        return saveExtensionAction;
    }

    public SaveAsExtensionAction getSaveAsExtentionAction()
    {
        return saveAsExtensionAction;
    }

    public ExportAsJarAction getExportAsJarAction()
    {
        return exportAsJarAction;
    }

    public File getLastSreFolder()
    {
        return getSavedPath("lastSreFolder");
    }

    public void setLastSreFolder(File folder)
    {
        setSavedPath("lastSreFolder", folder);
    }

    /**
     * @return the folder stored under the key, or null
     */
    public File getSavedPath(String key)
    {
        // Returns null when nothing was stored under the key.
        String path = preferences.get(key, null);
        return path == null ? null : new File(path);
    }

    public void setSavedPath(String key, File folder)
    {
        // A null folder leaves the stored path unchanged.
        if (folder != null)
        {
            preferences.put(key, folder.getAbsolutePath());
        }
    }

    /**
     * @return the folder that SREs and exported extensions are kept in by default
     */
    public File getPathToExtensionFolder()
    {
        // The folder name comes from the resource bundle and sits in the application's user data
        // directory.
        return new File(Application.getUserDataDirectory(), getString("ExtensionFolder.Name"));
    }

    /**
     * Writes the SRE to the file; it then is unmodified and known by that file.
     *
     * @return false when writing failed (the user is told)
     */
    public boolean saveSre(SRE sre, File file)
    {
        try
        {
            // On failure the method returns before any of the state below is touched, so the SRE
            // keeps its file, its modified flag and its list entry.
            SreUtils.writeSreToFile(file, sre);
        }
        catch (IOException e)
        {
            logger.error("Saving the SRE to {} failed", file, e);
            SreUtils.showErrorMessage(e, getString("SaveSRE.Error"), file.getAbsolutePath());
            return false;
        }
        // Example: an SRE known as a.sre and saved to b.sre drops a.sre from openedSres and adds
        // b.sre. Saving again to b.sre adds nothing, since the contains check below prevents
        // duplicates.
        if (sre.getFile() != null && !sre.getFile().equals(file))
        {
            openedSres.remove(sre.getFile());
        }
        if (!openedSres.contains(file))
        {
            openedSres.add(file);
        }
        sre.setFile(file);
        sre.setModified(false);
        // The parent folder becomes the start folder of the next saveSreAs.
        setLastSreFolder(file.getParentFile());
        // Reaches update, which refreshes the SRE list and the error labels.
        firePlugInStateChangedEvent(new SREPluginStateChangedEvent(this, this, SREPluginStateChangedEvent.Type.SRESaved,
            sre));
        logger.info("SRE saved: {}", file.getAbsolutePath());
        return true;
    }

    /**
     * Asks for a file and saves the SRE there.
     *
     * @return false when the user cancelled or writing failed
     */
    public boolean saveSreAs(SRE sre)
    {
        if (sre == null)
        {
            return false;
        }
        // Starts in the remembered folder when one is stored and still exists; otherwise starts in
        // the default extension folder.
        File folder = getLastSreFolder() != null && getLastSreFolder().exists() ? getLastSreFolder()
            : getPathToExtensionFolder();
        File file = chooseFile(folder, sre.getSreName() + "." + SRE_EXTENSION, SRE_EXTENSION,
            getString("SaveAsExtensionAction.Title"));
        // A null from chooseFile means the user cancelled, and saveSre is then not called.
        return file != null && saveSre(sre, file);
    }

    private File chooseFile(File folder, String name, String extension, String title)
    {
        JFileChooser chooser = new JFileChooser(folder);
        chooser.setDialogTitle(title);
        // The extension serves as both the filter's description and its only accepted extension.
        chooser.setFileFilter(new FileNameExtensionFilter(extension, extension));
        chooser.setSelectedFile(new File(folder, name));
        Component parent = Application.getApplication().getFrame();
        // Cancel, closing the dialog or an error all count as not approved and give null.
        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION)
        {
            return null;
        }
        File file = chooser.getSelectedFile();
        // The check ignores case: "Rules" becomes "Rules.sre", while "Rules.SRE" is kept as typed.
        if (!file.getName().toLowerCase(Locale.ROOT).endsWith("." + extension))
        {
            file = new File(file.getParentFile(), file.getName() + "." + extension);
        }
        // Asked after the extension is added, so the question concerns the file actually written;
        // any answer but Yes returns null.
        if (file.exists() && JOptionPane.showConfirmDialog(parent,
            getString("SaveAsExtensionAction.Overwrite", file.getName()), title,
            JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
        {
            return null;
        }
        return file;
    }

    /**
     * Exports the current SRE as a jar: the SRE itself and its resources that are marked for
     * export, each under the folder of its kind.
     */
    public void exportAsJar()
    {
        if (sre == null)
        {
            return;
        }
        // Unlike saveSreAs, always starts in the default extension folder and suggests the SRE
        // name plus .jar.
        File file = chooseFile(getPathToExtensionFolder(), sre.getSreName() + ".jar", "jar",
            getString("ExportAsJarAction.Title"));
        if (file == null)
        {
            return;
        }
        try
        {
            // The success message and log entry follow only when writeJar returned without an
            // IOException.
            writeJar(sre, file);
            JOptionPane.showMessageDialog(Application.getApplication().getFrame(),
                getString("ExportAsJarAction.Done", file.getAbsolutePath()), getString("ExportAsJarAction.Title"),
                JOptionPane.INFORMATION_MESSAGE);
            logger.info("SRE exported as jar: {}", file.getAbsolutePath());
        }
        catch (IOException e)
        {
            logger.error("Exporting the SRE to {} failed", file, e);
            SreUtils.showErrorMessage(e, getString("ExportAsJarAction.Error"), file.getAbsolutePath());
        }
    }

    static void writeJar(SRE sre, File file) throws IOException
    {
        // The main attributes are the manifest version and Extension-Name, which is set to the SRE
        // name.
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Extension-Name", sre.getSreName());
        // Closing the jar stream at the end of the block also closes the file stream it wraps.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(file), manifest))
        {
            jar.putNextEntry(new JarEntry(JAR_SRE_ENTRY));
            // The SRE entry goes first. NonClosingStream keeps the jar open if the writer closes
            // its stream, so closeEntry and the resource entries can still follow.
            SreUtils.writeSreToStream(new NonClosingStream(jar), sre);
            jar.closeEntry();
            // The eight resource kinds in a fixed order: roles, rulesets, classifications, ITOs,
            // ITO templates, layouts, then summary and coordination report templates.
            for (SreResourceVector resources : Arrays.asList(sre.getRoles(), sre.getRulesets(),
                sre.getClassifications(), sre.getItos(), sre.getItoTemplates(), sre.getDefaultLayoutFiles(),
                sre.getSummaryReportTemplates(), sre.getCoordinationReportTemplates()))
            {
                for (SreResource resource : resources)
                {
                    // Resources that are not marked for export, or whose file is missing, are
                    // skipped without notice.
                    if (resource.isSelected() && resource.getResourceFile().exists())
                    {
                        // Each entry is named by the resource's type and name joined with a slash,
                        // so resources of one kind share a folder in the jar.
                        jar.putNextEntry(new JarEntry(resource.getType() + "/" + resource.getName()));
                        try (InputStream in = new FileInputStream(resource.getLocation()))
                        {
                            // Copies the whole file into the current entry; the input is closed by
                            // its try block before the entry is closed.
                            in.transferTo(jar);
                        }
                        jar.closeEntry();
                    }
                }
            }
        }
    }

    /**
     * Keeps the jar open when the JSON writer closes its stream.
     */
    private static final class NonClosingStream extends java.io.FilterOutputStream
    {
        NonClosingStream(OutputStream out)
        {
            super(out);
        }

        /**
         * Hands whole blocks to the wrapped stream; FilterOutputStream would otherwise write them
         * one byte at a time.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            out.write(b, off, len);
        }

        /**
         * Only flushes, leaving the wrapped jar stream open.
         */
        @Override
        public void close() throws IOException
        {
            flush();
        }
    }

    /**
     * @return the open SREs that are modified
     */
    @Override
    public Vector<SRE> getModifiedFiles()
    {
        Vector<SRE> modified = new Vector<>();
        // Looks at the SREs listed in the account extensions panel, not at openedSres.
        for (SRE open : AccountExtensionsView.getInstance().getPanel().getSres())
        {
            if (open.isModified())
            {
                modified.add(open);
            }
        }
        return modified;
    }

    @Override
    public CommitablePanel getCommitablePanelForClosing(boolean isClosing)
    {
        Vector<SRE> modified = getModifiedFiles();
        // Null when nothing is modified, so no saving panel is offered on closing.
        return modified.isEmpty() ? null : new SaveSREPanel<SRE>(getString("SaveSREPanel.Title"), SRE_ICON, modified, true);
    }

    /**
     * Lets the user choose which of the SREs to save, and saves them.
     *
     * @return false when the user cancelled or a save failed
     */
    @Override
    public boolean launchSavingDialog(Vector<?> files, Component parent)
    {
        // An empty list needs no dialog and counts as success.
        if (files.isEmpty())
        {
            return true;
        }
        SaveSREPanel<SRE> panel = new SaveSREPanel<>(getString("SaveSREPanel.Title"), SRE_ICON, files, true);
        CommitChangesDialog dialog = new CommitChangesDialog(Arrays.asList(panel), getString("SaveSREPanel.Title"));
        Ui.centerInContainer(dialog, Application.getApplication().getFrame());
        dialog.setVisible(true);
        // OK saves through the panel and returns its result. Discard closes without saving and
        // returns true. Any other button, such as cancel, returns false.
        switch (dialog.getButton())
        {
            case OkCancelDialog.OK:
                return panel.commit();
            case CommitChangesDialog.DISCARD:
                return true;
            default:
                return false;
        }
    }
}
