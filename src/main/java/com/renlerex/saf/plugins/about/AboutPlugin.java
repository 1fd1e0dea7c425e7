package com.renlerex.saf.plugins.about;

import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.about.actions.BorrowOrReturnLicenseAction;
import com.renlerex.saf.plugins.about.actions.ShowLicenseKeyDialogAction;
import com.renlerex.saf.plugins.about.actions.ShowTnCAction;
import com.renlerex.saf.plugins.about.actions.UpdateAction;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Plugin of the "About" functions: licence information and key, borrowing or returning a floating
 * licence, the terms and conditions and the update web page. It owns their actions; they are built
 * once the plugin is registered with the application, as ShowTnCAction looks it up there.
 */
@ExtensionInterface
public final class AboutPlugin extends DefaultPlugIn
{
    private static AboutPlugin instance;

    private List<AbstractPluginAction<AboutPlugin>> actions;

    private AboutPlugin()
    {
        // Singleton
    }

    public static synchronized AboutPlugin getInstance()
    {
        if (instance == null)
        {
            instance = new AboutPlugin();
        }
        return instance;
    }

    /**
     * @return the actions of the plugin: licence key, borrow or return, terms and conditions,
     *         update page
     */
    public synchronized List<AbstractPluginAction<AboutPlugin>> getActions()
    {
        if (actions == null)
        {
            actions = new ArrayList<AbstractPluginAction<AboutPlugin>>();
            actions.add(new ShowLicenseKeyDialogAction(this));
            actions.add(new BorrowOrReturnLicenseAction(this));
            actions.add(new ShowTnCAction());
            actions.add(new UpdateAction(this));
        }
        return actions;
    }

    @Override
    public ResourceBundle initResources(Locale locale)
    {
        return ResourceBundle.getBundle("com.renlerex.saf.plugins.about.res.AboutPlugin", locale);
    }

    @Override
    public void exit()
    {
    }

    @Override
    public void update(PluginStateChangedEvent event)
    {
        if (actions != null)
        {
            for (AbstractPluginAction<AboutPlugin> action : actions)
            {
                action.reactToPluginEvent(event);
            }
        }
    }
}
