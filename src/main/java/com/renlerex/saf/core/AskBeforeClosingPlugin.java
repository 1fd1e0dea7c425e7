package com.renlerex.saf.core;

import com.renlerex.sae.ui.CommitablePanel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.util.Vector;

/**
 * A plugin that holds files the user may want to save before they are closed.
 *
 * @see Application#showSavingDialog(boolean)
 */
@ExtensionInterface
public interface AskBeforeClosingPlugin
    extends PlugInInterface
{
    /**
     * Returns the panel that lets the user choose what to save, or null when nothing is modified.
     * @param isClosing true when the application is closing
     */
    CommitablePanel getCommitablePanelForClosing(boolean isClosing);

    /**
     * The modified files of the plugin.
     * @return the files (not null)
     */
    Vector<?> getModifiedFiles();

    /**
     * Asks the user whether to save the given files, and saves them.
     * @return false when the user cancelled
     */
    boolean launchSavingDialog(Vector<?> files, Component parent);
}
