package com.renlerex.csm.plugins.loadlibplugin;

import com.renlerex.csm.CSMPerspective;
import com.renlerex.csm.plugins.loadlibplugin.actions.LoadLibrariesAction;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

@ExtensionInterface
public class LoadConstraintLibrariesPlugin
    extends DefaultPlugIn
{
    private final Vector libraries = new Vector();

    private LoadLibrariesAction loadLibrariesAction = new LoadLibrariesAction(this);

    private static LoadConstraintLibrariesPlugin instance;

    private LoadConstraintLibrariesPlugin()
    {
    }

    /**
     * Each call replaces the shared instance; getInstance returns null until this has run.
     */
    public static final LoadConstraintLibrariesPlugin create()
    {
        instance = new LoadConstraintLibrariesPlugin();
        return instance;
    }

    public LoadLibrariesAction getLoadLibrariesAction()
    {
        return loadLibrariesAction;
    }

    public synchronized Vector getLibraries()
    {
        // Libraries load lazily, on the first call after the perspective has started. If none are
        // found, the list stays empty and loading is tried again on the next call. The
        // perspective's loader and the library view ask at once: one loads while the other waits.
        if ((libraries.size() == 0) && CSMPerspective.getInstance().isStarted()) {
            libraries.addAll(getLoadLibrariesAction().loadLibraries());
        }
        return libraries;
    }

    public void exit()
    {
    }

    public ResourceBundle initResources(Locale locale)
    {
        return null;
    }

    public void update(PluginStateChangedEvent event)
    {
    }

    public static LoadConstraintLibrariesPlugin getInstance()
    {
        return instance;
    }
}
