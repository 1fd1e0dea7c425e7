package com.renlerex.csm;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.datatransfer.Clipboard;
import java.util.ResourceBundle;

/**
 * The texts and the clipboard of the Ruleset Manager. The Ruleset Manager is the second
 * perspective of the model checker ({@link CSMPerspective}, with the plug-ins of
 * {@link CSMPluginFactory}); the checker's File menu shows it, and its File label goes back.
 */
@ExtensionInterface
public final class CSM
{
    /** Rules and rulesets copied or cut in the rule trees; kept apart from the system clipboard. */
    private static final Clipboard CLIPBOARD = new Clipboard("CSM");

    private static volatile ResourceBundle resources = null;

    private CSM()
    {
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
}
