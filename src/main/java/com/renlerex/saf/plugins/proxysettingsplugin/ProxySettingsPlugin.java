/*
 * Adds proxy configuration to the application's settings by offering one show-settings action
 * that, when performed, opens a proxy settings dialog over the main application frame. The plugin
 * and its action are each created lazily on first request and then reused, so repeated calls
 * return the same objects.
 */
package com.renlerex.saf.plugins.proxysettingsplugin;

import com.renlerex.icons.Icons;
import com.renlerex.sae.smp.ui.ProxySettingsDialog;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.settings.SaveMode;
import com.renlerex.saf.core.settings.ui.ShowSettingsAction;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.Icon;

@ExtensionInterface
public final class ProxySettingsPlugin extends DefaultPlugIn
{
    /**
     * Holds the single plugin object once getInstance has created it and stays null until then.
     */
    private static ProxySettingsPlugin instance = null;
    
    private ShowSettingsAction showSettingsAction = null;
    
    /**
     * Private so that instances come only through getInstance.
     */
    private ProxySettingsPlugin()
    {
        // Singleton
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
        // Looks up the localized bundle in the plugin's res package, falling back through the
        // standard ResourceBundle search when the locale has no exact match.
        return ResourceBundle.getBundle( "com.renlerex.saf.plugins.proxysettingsplugin.res."
            + "ProxySettingsPlugin", locale );
    }
    
    @Override
    public Icon getIcon()
    {
        return Icons.getIcon( "/icons/file/proxy_16x16.png" );
    }

    @Override
    public boolean hasSettingsPanels()
    {
        return true;
    }
    
    @Override
    public ShowSettingsAction[] getShowSettingsActions()
    {
        // Wraps the one cached action, so every call returns a new array holding the same action
        // object.
        return new ShowSettingsAction[] { getShowSettingsAction() };
    }
    
    private ShowSettingsAction getShowSettingsAction()
    {
        if( showSettingsAction == null )
        {
            // Lazy instantiation
            showSettingsAction = new ShowSettingsAction( this, "ShowSettingsAction",
                getResources(), 1, null )
            {
                private static final long serialVersionUID = 1L;

                @Override
                public void performAction( ActionEvent event )
                {
                    // A new dialog is built on each invocation, parented to the application frame
                    // and given SaveMode.RESTART_NEEDED.
                    ProxySettingsDialog settingsDialog =
                        new ProxySettingsDialog( Application.getApplication().getFrame(),
                            SaveMode.RESTART_NEEDED );
                    settingsDialog.setVisible( true );
                }
            };
        }
        
        return showSettingsAction;
    }

    public static ProxySettingsPlugin getInstance()
    {
        if( instance == null )
        {
            instance = new ProxySettingsPlugin();
        }
        
        return instance;
    }
}
