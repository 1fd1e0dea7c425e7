/*
 * Lazily created singleton plug-in for DWG import. Its constructor builds the single import action
 * and registers the .dwg icon for model resources in the open dialog. Because getInstance creates
 * the plug-in only once, both steps happen once. update forwards plug-in state events to the
 * import action.
 */
package com.renlerex.saf.plugins.dwgplugin;

import com.renlerex.icons.Icons;
import com.renlerex.sae.redox.Session;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.core.ui.SafOpenDialog;
import com.renlerex.saf.plugins.cadplugin.CadPlugin;
import com.renlerex.saf.plugins.dwgplugin.actions.DwgImportAction;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.Icon;

/**
 * The DWG plug-in: imports DWG drawings as sub-models and updates them from their files.
 */
@ExtensionInterface
public final class DwgPlugin
    extends CadPlugin
{
    private static final String ICON = "/icons/file/dwg_16x16.png";

    /**
     * Stays null until the first call to getInstance. That method is synchronized, so two threads
     * cannot create two plug-ins.
     */
    private static DwgPlugin instance = null;

    private final DwgImportAction importAction;

    private DwgPlugin()
    {
        importAction = new DwgImportAction(this);
        // Runs once, because the constructor is reached only through the lazy singleton.
        SafOpenDialog.registerIcon(ResourceType.Model.name(), ".dwg", Icons.getIcon(ICON));
    }

    /**
     * @return the plug-in, created on first use
     */
    public static synchronized DwgPlugin getInstance()
    {
        if (instance == null) {
            instance = new DwgPlugin();
        }
        return instance;
    }

    public DwgImportAction getImportDwgAction()
    {
        return importAction;
    }

    /**
     * @return true unless the session is a viewer
     */
    public boolean isAvailable()
    {
        // Depends only on the session's viewer flag.
        return !Session.isViewer();
    }

    @Override
    public ResourceBundle initResources(Locale locale)
    {
        // Loads the plug-in's resource bundle for the requested locale.
        return ResourceBundle.getBundle("com.renlerex.saf.plugins.dwgplugin.res.DwgPlugin", locale);
    }

    @Override
    public void update(PluginStateChangedEvent event)
    {
        // The import action decides for itself how to react to the event.
        importAction.reactToPluginEvent(event);
    }

    @Override
    public Icon getIcon()
    {
        return Icons.getIcon(ICON);
    }
}
