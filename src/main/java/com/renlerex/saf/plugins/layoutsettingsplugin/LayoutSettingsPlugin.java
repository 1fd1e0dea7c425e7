/*
 * Manages layout-set files: it registers the layout icon with the open and file dialogs and
 * remembers the last layout folder in user Preferences. Its save-as and open dialogs hand the
 * chosen files to the Perspective and RoleUtils. Failures on either path go through
 * showMessageDialog, which picks error texts by message type. The plugin is one shared instance
 * created during static initialization, and removeDefaultLayoutSet clears a role's default layout
 * set both in the roles panel and on the current role.
 */
package com.renlerex.saf.plugins.layoutsettingsplugin;

import com.renlerex.icons.Icons;
import com.renlerex.resource.Resource;
import com.renlerex.resource.ResourceFile;
import com.renlerex.sae.res.SaeRes;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ApplicationPaths;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.Perspective;
import com.renlerex.saf.core.PluginSettingsPanel;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.ui.FileChooserExtension;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.core.ui.SafOpenDialog;
import com.renlerex.saf.plugins.roleplugin.RolePlugin;
import com.renlerex.saf.plugins.roleplugin.RoleUtils;
import com.renlerex.saf.plugins.roleplugin.ui.RolesPanel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public class LayoutSettingsPlugin extends DefaultPlugIn
{
    public final static String OPEN = "open";

    /**
     * Static fields initialize top to bottom, so this instance is built before LAYOUT_FILE_FILTER,
     * logger and defaultLayoutDirectory exist. The constructor must not use those fields, and
     * defaultLayoutDirectory below needs this line to run first.
     */
    private static LayoutSettingsPlugin instance = getInstance();

    public static final String LAYOUT_EXTENSION = ".layout";
    private static final String layoutSetsTypeName = ResourceType.LayoutSets.name();
    private final Preferences preferences = Preferences.userNodeForPackage( LayoutSettingsPlugin.class );
    /**
     * The key includes Application.PREFERENCE_VERSION, so each preference version stores its own
     * last folder.
     */
    private static final String lastLayoutFolderKey = "last-layout-folder-" + Application.PREFERENCE_VERSION;

    /**
     * Set only after a successful openLayoutFile.
     */
    private Resource layoutFile = null;

    public static final FileTypeFilter LAYOUT_FILE_FILTER = new FileTypeFilter( "layout", SaeRes.getString( "FileTypeFilter.LAYOUT" ) );
    private static final Logger logger = LoggerFactory.getLogger( LayoutSettingsPlugin.class );
    /**
     * Value returned by the preference lookup in getLastLayoutFolder when no folder has been
     * stored yet.
     */
    private static final String defaultLayoutDirectory = new File( Application.getUserDataDirectory(), instance.getString( "Layout.Directory" ) ).getAbsolutePath();

    public Resource getLayoutFile()
    {
        return layoutFile;
    }

    public void setLayoutResource( Resource layoutFile )
    {
        this.layoutFile = layoutFile;
    }

    @Override
    public void exit()
    {

    }

    @Override
    public void update( PluginStateChangedEvent pce )
    {

    }

    @Override
    public ResourceBundle initResources( Locale locale )
    {
        return ResourceBundle.getBundle( "com.renlerex.saf.plugins.layoutsettingsplugin.res.LayoutSettingPlugin", locale );
    }

    @Override
    public PluginSettingsPanel[] getSettingsPanels()
    {
        PluginSettingsPanel[] panels = new PluginSettingsPanel[ 1 ];
        panels[ 0 ] = new LayoutSettingsPanel();
        return panels;
    }

    /**
     * Normally returns the instance built during static initialization; the null branch creates
     * one only if that has not happened yet.
     */
    public static LayoutSettingsPlugin getInstance()
    {
        if( instance == null )
        {
            instance = new LayoutSettingsPlugin();
        }
        return instance;
    }

    /**
     * The icon is registered for the open dialog under the LayoutSets resource type and extension,
     * and for the file chooser under the extension alone.
     */
    public LayoutSettingsPlugin()
    {
        ImageIcon layoutSetsIcon = Icons.getIcon( "/icons/file/layout_set_icon_16x16.png" );

        SafOpenDialog.registerIcon( ResourceType.LayoutSets.name(), LAYOUT_EXTENSION, layoutSetsIcon );
        FileChooserExtension.registerIcon( LAYOUT_EXTENSION, layoutSetsIcon );
    }

    // Get the last used layout folder if it exists
    public File getLastLayoutFolder()
    {
        // Order of choice: first the stored folder, or the default directory when none is stored,
        // provided it is a directory. Otherwise the shared layout directory if it exists,
        // otherwise null, in which case openLayout presets no folder.
        String layoutPath = preferences.get( lastLayoutFolderKey, defaultLayoutDirectory );
        File layoutFolder = null;

        File sharedLayoutDirectory = getSharedLayoutDirectory();
        if( layoutPath != null && new File( layoutPath ).isDirectory() )
        {
            File folderFromPath = new File( layoutPath );
            if( folderFromPath != null && folderFromPath.exists() )
            {
                layoutFolder = folderFromPath;
            }
        }
        else if( sharedLayoutDirectory != null && sharedLayoutDirectory.exists() )
        {
            layoutFolder = sharedLayoutDirectory;
        }

        return layoutFolder;
    }

    // Returns the configured layout directory, or the user data directory if it does not exist
    public File getSharedLayoutDirectory()
    {
        // Reads the layout_directory path from ApplicationPaths, defaulting to the
        // Layout.Directory subfolder of the user data directory. Returns null when the user data
        // directory is null or missing.
        File appDataDir = Application.getUserDataDirectory();
        File folder = null;
        if( appDataDir != null && appDataDir.exists() )
        {
            String defaultLayoutDirectory = new File( appDataDir , res.getString( "Layout.Directory" ) ).getAbsolutePath();
            File configLayoutDirectory = new File( ApplicationPaths.getPath( "layout_directory", defaultLayoutDirectory ) );
            if( configLayoutDirectory != null && configLayoutDirectory.exists() )
            {
                folder = configLayoutDirectory;
            }
            else
            {
                folder = appDataDir;
            }
        }
        return folder;
    }

    public void setLastLayoutFolder( File file )
    {

        // A null folder leaves the stored preference unchanged.
        if( file != null )
        {
            preferences.put( lastLayoutFolderKey, file.getAbsolutePath() );

        }
    }

    public boolean saveAsLayout()
    {
        File layoutFolder = getLastLayoutFolder();
        FileChooserExtension fileChooser = new FileChooserExtension( layoutFolder, LAYOUT_FILE_FILTER );
        // Only the layout filter is offered.
        fileChooser.setAcceptAllFileFilterUsed( false );
        fileChooser.setDialogTitle( getString( "SaveCurrentLayoutAction.SaveDialog.TITLE" ) );
        boolean layoutIsSaved = false;
        if( fileChooser.showSaveAsDialog( Application.getApplication().getFrame() ) )
        {
            File layoutFile = fileChooser.getSelectedFile();
            Perspective perspective = Application.getApplication().getPerspective();
            String fileName = layoutFile.getAbsolutePath();
            // A name without the extension gets it appended; for example, plan becomes plan.layout
            // in the chosen folder.
            if( !layoutFile.getName().endsWith( LayoutSettingsPlugin.LAYOUT_EXTENSION ) )
            {
                fileName = fileName + LayoutSettingsPlugin.LAYOUT_EXTENSION;
                layoutFile = new File( fileName );
                fileName = layoutFile.getName();
            }
            layoutIsSaved = perspective.saveLayout( layoutFile );
            // The folder is remembered only after a successful save; a cancelled dialog returns
            // false without showing an error.
            if( layoutIsSaved )
            {
                this.setLastLayoutFolder( layoutFile.getParentFile() );
            }
            if( !layoutIsSaved )
            {
                showMessageDialog( "save", null, this.layoutFile );
            }
        }
        return layoutIsSaved;
    }

    public void openLayout()
    {
        File folder = getLastLayoutFolder();
        String title = getString( "OpenLayoutAction.OpenDialog.TITLE" );
        SafOpenDialog fdlg = new SafOpenDialog( Application.getApplication().getFrame(), title,
                ResourceType.LayoutSets.name(), LayoutSettingsPlugin.LAYOUT_FILE_FILTER );
        // Registers the icon again, by extension only, for this dialog.
        SafOpenDialog.registerIcon( LayoutSettingsPlugin.LAYOUT_EXTENSION, Icons.getIcon( "/icons/file/layout_set_icon_16x16.png" ) );
        // The dialog opens in the last folder only when that folder exists on disk.
        if( folder != null && folder.exists() )
        {
            fdlg.setDefaultDirectory( folder );
            fdlg.getFileChooser().setCurrentDirectory( folder );
        }
        Ui.centerInContainer( fdlg, Application.getApplication().getFrame() );
        int returnValue = fdlg.showOpenDialog();

        if( returnValue == JFileChooser.APPROVE_OPTION )
        {
            Resource file = fdlg.getSelectedResource();
            if( file != null )
            {
                try
                {
                    openLayoutFile( file );
                }
                catch( Exception reason )
                {
                    // Exceptions thrown while opening are logged with the file name and shown to
                    // the user; an ordinary failure is reported by openLayoutFile itself.
                    logger.error( "Error in reading Layout file. {}", file.getName(), reason );
                    showMessageDialog( "open", reason, file );
                }
            }
        }
    }

    public boolean openLayoutFile( Resource file )
    {
        boolean fileIsOpened = false;
        // A null resource counts as a failed open.
        if( file != null )
        {
            fileIsOpened = RoleUtils.openLayoutResource( file, logger );
        }
        if( fileIsOpened )
        {
            setLayoutResource( file );
            return fileIsOpened;
        }

        // Reached on every failure; with a null file, showMessageDialog shows nothing.
        showMessageDialog( "open", null, file );

        return fileIsOpened;

    }

    public void showMessageDialog(String messageType, Exception reason, Resource file)
    {
        // Only OPEN and "save" produce dialogs, and any other message type is ignored.
        if( StringUtils.equals( messageType, OPEN ))
        {
            String title = instance.getString( "OpenLayout.Error" );
            String message;
            if( file != null )
            {
                // An existing ResourceFile is named by its quoted location followed by a space;
                // any other resource is named by its name.
                message = (file.exists() && (file instanceof ResourceFile)) ? ("'" + file.getLocation() + "' ") : file.getName();
                Utils.showErrorMessage( reason, title, instance.getString("OpenLayout.FileReadingError", message) );
            }
        }
        else
        {
            if( StringUtils.equals( messageType, "save"))
            {
               Utils.showErrorMessage( reason, instance.getString("SaveLayout.Error"), instance.getString("SaveLayout.FileSavingError") );
            }
        }
    }

    public void removeDefaultLayoutSet()
    {
        RolePlugin rolePlugin = RolePlugin.getInstance();
        // Only a role has a default layout set; a viewer session has no role plug-in.
        if( rolePlugin == null )
        {
            return;
        }
        RolesPanel rolePanel = rolePlugin.getRolesPanel();
        // Clears the displayed file name, then both the layout and default layout of the current
        // role. It then enables revert and save and disables the remove action, since no default
        // set remains.
        rolePanel.getLayoutFileChooserPanel().getLayoutFileNameField().setText( "" );
        rolePlugin.getCurrentRole().setLayoutFile( null );
        rolePlugin.getCurrentRole().setDefaultLayoutFile( null );
        rolePanel.setRevertAndSaveActions( true );
        rolePanel.enableRemoveDefaultLayoutSetAction( false );
    }

    public boolean updateLayout( InputStream layoutDef )
    {
        Perspective perspective = Application.getApplication().getPerspective();
        boolean loaded = false;
        // A null stream returns false without touching the perspective.
        if( layoutDef != null )
        {
            loaded = perspective.openLayout( layoutDef );
        }
        return loaded;
    }
}
