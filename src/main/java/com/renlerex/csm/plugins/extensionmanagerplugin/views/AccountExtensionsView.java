package com.renlerex.csm.plugins.extensionmanagerplugin.views;

import com.renlerex.icons.Icons;
import com.renlerex.csm.plugins.extensionmanagerplugin.ExtensionManagerPlugin;
import com.renlerex.csm.plugins.extensionmanagerplugin.ui.AccountExtensionsViewPanel;
import com.renlerex.saf.core.DefaultView;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * View class to hold the AccountExtensionsPanel's UI.
 */
@ExtensionInterface
public class AccountExtensionsView extends DefaultView
{

    /**
     * This is a lazily created single instance. getInstance has no synchronization.
     */
    private static AccountExtensionsView instance = null;

    /**
    * Panel for this view.
    */
    private AccountExtensionsViewPanel panel = new AccountExtensionsViewPanel(this);

    /**
     * Gets the instance of this view, creating it if it does not exist.
     *
     * @return The instance of this view.
     */
    public static AccountExtensionsView getInstance()
    {
        if (instance == null)
        {
            instance = new AccountExtensionsView(ExtensionManagerPlugin.getInstance());
        }
        return instance;
    }

    /**
     * @return the panel of this view.
     */
    public AccountExtensionsViewPanel getPanel()
    {
        return panel;
    }

    /**
     * Constructor.
     *
     * @param plugin Plugin to which this view exists.
     */
    private AccountExtensionsView(final ExtensionManagerPlugin plugin)
    {
        super("com.renlerex.csm.CSM.accountextensionview",
            plugin.getString("AccountExtensionView.NAME"),
            1);

        // Setting instance here means any getInstance call made during construction returns this
        // object instead of building a second view.
        instance = this;

        String congfigureFileLocation = ExtensionManagerPlugin.getInstance().getResources().
            getString("AccountExtensionView.SMALL_ICON");
        // A missing image shows the placeholder icon.
        setIcon(Icons.getIcon(congfigureFileLocation));

        // Tool Bar
        DefaultViewToolBar toolbar = new
            DefaultViewToolBar(plugin.getString("AccountExtensionView.NAME"));

        // Toolbar order: New, a separator, Open, Close, Save, Save As, and Export as Jar.
        toolbar.add(plugin.getNewAction());

        toolbar.addSeparator();
        toolbar.add(plugin.getOpenAction());
        toolbar.add(plugin.getCloseAction());

        toolbar.add(plugin.getSaveExtensionAction());
        toolbar.add(plugin.getSaveAsExtentionAction());
        toolbar.add(plugin.getExportAsJarAction());
        setToolBar(toolbar);

        // Add to viewpanel.
        setViewPanel(getPanel());
    }

    public void update(PluginStateChangedEvent event)
    {

    }
}
