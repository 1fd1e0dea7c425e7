package com.renlerex.saf.core;

import com.renlerex.util.extensions.ExtensionInterface;

import javax.swing.JPanel;

/**
 * This panel presents *active* elements in Settings GUI. Extend this panel for plugin specific
 * custom GUI elements on Settings panel.
 */
@ExtensionInterface
public abstract class PluginSettingsPanel extends JPanel
{

    /**
     * Only commit must be implemented. cancel and reset do nothing unless they are overridden.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Called when user OKs the settings dialog to submit any changes in controls. You must do any
     * modifications to variables your plugin uses in this method.
     * @return <code>true</code> if the settings are modified, <code>false</code> otherwise.
     */
    public abstract boolean commit();

    /**
     * Called when user cancels the settings dialog or preview is canceled. This method should do
     * any clean up and it is up to plugin handle it. This method should not contain anything that
     * takes long time to complete.
     */
    public void cancel()
    {
    }

    /**
     * Called when user restores default values.
     */
    public void reset()
    {
    }
}
