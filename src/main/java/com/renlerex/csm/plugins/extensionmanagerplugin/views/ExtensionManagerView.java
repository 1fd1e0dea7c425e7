package com.renlerex.csm.plugins.extensionmanagerplugin.views;

import com.renlerex.icons.Icons;
import com.renlerex.csm.plugins.extensionmanagerplugin.ExtensionManagerPlugin;
import com.renlerex.csm.plugins.extensionmanagerplugin.ui.ExtensionManagerViewPanel;
import com.renlerex.saf.core.DefaultView;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.UndockedViewComponentSwitcher;
import com.renlerex.util.extensions.ExtensionInterface;

import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JTextField;

/**
 * Extension Manager View class. One can view, create, edit and save the SRE(Renlerex Rule Extension) from this view.
 */
@ExtensionInterface
public class ExtensionManagerView extends DefaultView implements UndockedViewComponentSwitcher
{
    private static ExtensionManagerView instance = null;

    /** The ui panel. */
    private ExtensionManagerViewPanel panel = new ExtensionManagerViewPanel(this);

    /**
     * Constructor.
     *
     * @param plugin the plugin instance that this view is attached to.
     */
    private ExtensionManagerView(final ExtensionManagerPlugin plugin)
    {
        super("com.renlerex.csm.CSM.extensionmanagerview",
                plugin.getString("ExtensionManagerView.NAME"),
                1);

                  // Setting instance here means any getInstance call made during construction
                  // returns this object instead of building a second view.
                  instance = this;

                  String fileLocation = ExtensionManagerPlugin.getInstance().getResources().
                      getString("ExtensionManagerView.SMALL_ICON");
                  // A missing image shows the placeholder icon.
                  setIcon(Icons.getIcon(fileLocation));

                  // Tool Bar
                  DefaultViewToolBar toolbar =
                          new DefaultViewToolBar(plugin.getString("ExtensionManagerView.NAME"));

                  setToolBar(toolbar);

                  // Add to viewpanel.
                  setViewPanel(getViewPanel());
                  // This runs after the panel is installed, so a new view always starts with no
                  // current SRE.
                  getViewPanel().setSre(null);  // Ensures that there is no current SRE.
    }

    /**
     * The covariant return type gives callers the concrete panel type. It is always the same panel
     * instance.
     */
    @Override
    public ExtensionManagerViewPanel getViewPanel()
    {
                  return panel;
    }

    /**
     * Get the instance of this view, create a new one if it doesn't exist.
     *
     * @return the only instance of the view.
     */
    public static ExtensionManagerView getInstance()
    {
        if (instance == null)
        {
            instance = new ExtensionManagerView(ExtensionManagerPlugin.getInstance());
        }

        return instance;
    }

    @Override
    public JTextField getComponentToSwitch()
    {
        // When the view is undocked, the SRE name field is the component that gets switched.
        return panel.getSreNameField();
    }

    public void restoreComponentPosition()
    {
        // This restores the panel's message panel after an undocked component switch.
        panel.restoreMessagePanel();
    }
}
