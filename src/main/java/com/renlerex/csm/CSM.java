package com.renlerex.csm;

import com.renlerex.saf.core.ApplicationFrame;
import com.renlerex.saf.core.ApplicationTheme;
import com.renlerex.saf.core.DefaultApplication;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.Perspective;
import com.renlerex.saf.core.PlugInInterface;
import com.renlerex.saf.core.PluginFactory;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.datatransfer.Clipboard;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Ruleset Manager: an application with the ruleset editing perspective. It is started with
 * {@code Application.main("com.renlerex.csm.CSM")}.
 */
@ExtensionInterface
public class CSM extends DefaultApplication
{
    private static final Logger LOGGER = LoggerFactory.getLogger(CSM.class);

    /** Rules and rulesets copied or cut in the rule trees; kept apart from the system clipboard. */
    private static final Clipboard CLIPBOARD = new Clipboard("CSM");

    private static volatile ResourceBundle resources = null;

    private final ApplicationTheme theme = new ApplicationTheme();

    private ApplicationFrame frame = null;

    public CSM()
    {
        super();
        setPerspectives(new Perspective[] {CSMPerspective.getInstance()});
        setPerspective(getPerspectives()[0]);
    }

    /**
     * The texts of the Ruleset Manager.
     */
    public static ResourceBundle getResources()
    {
        if (resources == null)
        {
            resources = ResourceBundle.getBundle("com.renlerex.csm.res.CSM");
        }
        return resources;
    }

    /**
     * The clipboard of the rule trees.
     */
    public static Clipboard getClipboard()
    {
        return CLIPBOARD;
    }

    @Override
    public ApplicationFrame getFrame()
    {
        if (frame == null)
        {
            frame = new ApplicationFrame();
        }
        return frame;
    }

    @Override
    public PluginFactory getPluginFactory()
    {
        return new CSMPluginFactory();
    }

    @Override
    public ApplicationTheme getApplicationTheme()
    {
        return theme;
    }

    /**
     * The Ruleset Manager takes no arguments of its own; the ones it is given are logged.
     */
    @Override
    public void parseCommandLineArgs(String[] args)
    {
        for (String arg : args)
        {
            if (!arg.startsWith("-D"))
            {
                LOGGER.info("Argument ignored: {}", arg);
            }
        }
    }

    /**
     * Titles the frame after the perspective and starts the plugins.
     */
    @Override
    public void start()
    {
        getFrame().setTitle(getPerspective().getLongName());
        for (PlugInInterface plugin : getPlugIns())
        {
            if (plugin instanceof DefaultPlugIn)
            {
                ((DefaultPlugIn) plugin).start();
            }
        }
    }

    @Override
    public String getLicenseText()
    {
        return getResources().getString("CSM.LicenseText");
    }

    @Override
    public String getApplicationName()
    {
        return getResources().getString("CSM.ApplicationName");
    }
}
