package com.renlerex.smc;

import com.renlerex.csm.CSMPerspective;
import com.renlerex.csm.CSMPluginFactory;
import com.renlerex.saf.core.ApplicationFrame;
import com.renlerex.saf.core.ApplicationTheme;
import com.renlerex.saf.core.DefaultApplication;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.Perspective;
import com.renlerex.saf.core.PerspectiveStatus;
import com.renlerex.saf.core.PlugInInterface;
import com.renlerex.saf.core.PluginFactory;
import com.renlerex.saf.plugins.batchplugin.BatchPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The model checker application. It is started with
 * {@code Application.main("com.renlerex.smc.SMC", ...)}. An argument naming an XML file runs that
 * batch file once the application has started (the session needs the AUTORUN module); the flags
 * -viewer, -showgk, -ent and -use-bcf-Interface are read by the parts they concern. Its second
 * perspective is the ruleset manager's, whose plug-ins it holds too.
 */
@ExtensionInterface
public class SMC extends DefaultApplication
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SMC.class);

    private static volatile ResourceBundle resources = null;

    private final ApplicationTheme theme = new ApplicationTheme();

    private ApplicationFrame frame = null;

    private volatile boolean batchRunning = false;

    public SMC()
    {
        super();
        setStatus(new PerspectiveStatus(true)
        {
        });
        setPerspectives(new Perspective[] {new SMCPerspective(), CSMPerspective.getInstance()});
        setPerspective(getPerspectives()[0]);
    }

    /**
     * The texts of the application.
     */
    public static ResourceBundle getResources()
    {
        if (resources == null)
        {
            resources = ResourceBundle.getBundle("com.renlerex.smc.res.SMC");
        }
        return resources;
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

    /**
     * The checker's plug-ins, then the ruleset manager's.
     */
    @Override
    public PluginFactory getPluginFactory()
    {
        return () -> Stream.concat(Arrays.stream(new SMCPluginFactory().getPlugins()),
            Arrays.stream(new CSMPluginFactory().getPlugins())).toArray(PlugInInterface[]::new);
    }

    @Override
    public ApplicationTheme getApplicationTheme()
    {
        return theme;
    }

    @Override
    public void parseCommandLineArgs(String[] args)
    {
        for (String arg : args)
        {
            if (!arg.startsWith("-") && arg.toLowerCase(Locale.ROOT).endsWith(".xml"))
            {
                final File batchFile = new File(arg);
                addStartRunnable(() -> {
                    // The free viewer's refusal is a modal dialog: only a batch that runs hides them.
                    batchRunning = BatchPlugin.getInstance().getBatchAction().isEnoughModules();
                    try
                    {
                        BatchPlugin.getInstance().getBatchAction().runBatch(batchFile);
                    }
                    finally
                    {
                        batchRunning = false;
                    }
                });
            }
            else if (!arg.startsWith("-"))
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

    /**
     * Modal dialogs are shown in an ordinary session, not while a batch file given at start runs
     * (the licence lets it run).
     */
    @Override
    public boolean showModalPopupDialogs()
    {
        return !batchRunning;
    }

    @Override
    public String getLicenseText()
    {
        return getResources().getString("SMC.LicenseText");
    }

    @Override
    public String getApplicationName()
    {
        return getResources().getString("SMC.ApplicationName");
    }
}
