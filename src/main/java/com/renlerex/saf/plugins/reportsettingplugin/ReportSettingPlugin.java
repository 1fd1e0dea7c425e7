/*
 * Keeps the report font name and character set used for PDF reports, persisting both in the user
 * preferences node for this package under the keys ReportFont and charset. The values are read in
 * the constructor and again each time a settings panel is requested, with defaults chosen from the
 * default locale's language and the platform. The panel edits them through the setters and then
 * calls saveSettings. It also scans system font directories once through the PDF FontFactory and
 * caches the sorted names for the panel's font list, and access goes through the lazily created
 * singleton.
 */
package com.renlerex.saf.plugins.reportsettingplugin;

import com.lowagie.text.FontFactory;
import com.renlerex.icons.Icons;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.PluginSettingsPanel;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.settings.ui.ShowSettingsAction;
import com.renlerex.saf.plugins.reportsettingplugin.ui.ReportSettingPanel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.Icon;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Report Setting plug in.
 * </p>
 */
@ExtensionInterface
public final class ReportSettingPlugin
    extends DefaultPlugIn
{
    private static final Logger log = LoggerFactory.getLogger( ReportSettingPlugin.class );

    /**
     * Held in memory only; it reaches preferences when saveSettings runs, and loadSettings
     * overwrites it.
     */
    private String fontName = null;

    private static ReportSettingPlugin instance = null;

    private ShowSettingsAction showSettingsAction = null;

    private String[] registeredFontNames = null;
    
    private String characterSet = null;

    /**
     * ReportSettingPanel opens this same package node for its character set chooser.
     */
    private final Preferences prefs =
        Preferences.userNodeForPackage( ReportSettingPlugin.class );
    
    /**
     * @return the preferences
     */
    public Preferences getUserPref()
    {
        return prefs;
    }

    /**
     * Loading here means the getters return stored or default values as soon as the singleton
     * exists.
     */
    private ReportSettingPlugin()
    {
        // Singleton
        loadSettings();
    }

    /**
     * @param fontName
     *            the fontName to set
     */
    public void setFontName( String fontName )
    {
        this.fontName = fontName;
    }

    /**
     * @return the fontName
     */
    public String getFontName()
    {
        return fontName;
    }

    
    public String getCharacterSet()
    {
        return characterSet;
    }

    public void setCharacterSet( String characterSet )
    {
        this.characterSet = characterSet;
    }

    @Override
    public void exit()
    {
        // From PlugIn
    }

    @Override
    public void update( PluginStateChangedEvent event )
    {
        // From PlugIn
    }

    @Override
    public ResourceBundle initResources( Locale locale )
    {
        return ResourceBundle.getBundle( "com.renlerex.saf.plugins.reportsettingplugin.res."
            + "ReportSettingPlugin", locale );
    }

    /**
     * Saves the report settings to the preferences.
     */
    public void saveSettings()
    {
        // Both keys must match the ones read in loadSettings.
        prefs.put( "ReportFont", fontName );
        prefs.put( "charset", characterSet );
    }

    @Override
    public Icon getIcon()
    {
        return Icons.getIcon( "/icons/menu/write_report_16x16.png" );
    }

    /**
     * Returns the font names registered in PDF font factory.
     * 
     * @return the font names
     */
    public String[] getRegisteredFontNames()
    {
        if( registeredFontNames == null )
        {
            // Runs only on the first call; the result is cached, even when it is an empty array,
            // so later calls never rescan the font directories.
            int numFonts = FontFactory.registerDirectories();

            if( numFonts > 0 )
            {
                Set registeredFonts = FontFactory.getRegisteredFonts();
                // The raw Set is copied into a String array and sorted, so the panel lists names
                // alphabetically and its fallback picks the first sorted name.
                registeredFontNames = (String[])registeredFonts.toArray( new String[registeredFonts
                    .size()] );
                Arrays.sort( registeredFontNames );
                log.info( "{} Fonts Registered.", Integer.valueOf( registeredFontNames.length ) );
            }
            else
            {
                registeredFontNames = new String[0];
                log.info( "No Fonts Registered." );
            }
        }

        return registeredFontNames;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PluginSettingsPanel[] getSettingsPanels()
    {
        if( hasSettingsPanels() )
        {
            // Reloads from preferences before building the panel, so values set through the
            // setters but never saved are discarded and the panel starts from the stored values.
            this.loadSettings();
            return new PluginSettingsPanel[] { new ReportSettingPanel( this ) };
        }
        else
        {
            return new PluginSettingsPanel[0];
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasSettingsPanels()
    {
        // hide option for viewer
        return Session.isViewer() ? false : true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ShowSettingsAction[] getShowSettingsActions()
    {
        return new ShowSettingsAction[] { getShowSettingsAction() };
    }

    private ShowSettingsAction getShowSettingsAction()
    {
        if( showSettingsAction == null )
        {
            // Lazy instantiation
            showSettingsAction = new ShowSettingsAction( this, "ShowSettingsAction", getResources(),
                1, null );
        }

        return showSettingsAction;
    }
    
    /**
     * Loads the report settings from the preferences, using locale dependent defaults.
     */
    public void loadSettings()
    {
        
        // Example: with a ja default locale on a Mac, the font default becomes the first Japanese
        // name below and the charset default becomes Shift_JIS; on Windows only the font changes
        // and Identity-H is kept; on other platforms or languages the defaults are Arial and
        // Identity-H.
        String defaultFont = "Arial";
        String lang = Locale.getDefault().getLanguage();
        
        if( StringUtils.equals( lang, "ja" ) )
        {
            if( Utils.isMac )
            {
                defaultFont = "システムフォント";
            }
            else if( Utils.isWindows )
            {
                defaultFont = "宋体";
            }
        }

        // Stored values win over the defaults, which apply only when a key is absent.
        fontName = prefs.get( "ReportFont", defaultFont );
        characterSet = prefs.get( "charset", getDefaultCharacterSet() );
        
    }

    private String getDefaultCharacterSet()
    {
        String lang = Locale.getDefault().getLanguage();
        String res = "Identity-H";
        
        if( Utils.isMac && StringUtils.equals( lang, "ja" ) )
        {
            res = "Shift_JIS";
        }
        
        return res;
    }
    
    /**
     * Returns the instance of the plugin.
     * 
     * @return the singleton instance
     */
    public static ReportSettingPlugin getInstance()
    {
        // The first call builds the instance, which also loads its settings from preferences.
        if( instance == null )
        {
            instance = new ReportSettingPlugin();
        }

        return instance;
    }
}
