package com.renlerex.saf.core;

import com.renlerex.saf.core.settings.ui.ShowSettingsAction;
import com.renlerex.saf.core.ui.ViewLayout;
import com.renlerex.smc.api.SMC;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ResourceBundle;

import javax.swing.Icon;

/**
 * This interface defines common plugin methods.
 */
@ExtensionInterface
public interface PlugInInterface
{

    /**
     * Fires a new event of the specific plugin type to all the listeners registered.
     * @param event Plugin state event.
     */
    void firePlugInStateChangedEvent(PluginStateChangedEvent event);

    /**
     * Registers a listener for this plugin's state change events.
     */
    void addPlugInStateChangedListener(PlugInStateChangedListener listener);

    /**
     * Returns plugin settings UI.
     * @return Plugin settings UI.
     */
    PluginSettingsPanel[] getSettingsPanels();

    /**
     * Whether plugin has settings.
     * @return <code>true</code> if plugin adds itself to settings dialog, <code>false</code>
     *         otherwise.
     */
    public boolean hasSettingsPanels();

    /**
     * Returns the actions that open this plugin's settings. Implementations decide what an empty
     * array means, as with getSettingsPanels.
     */
    ShowSettingsAction[] getShowSettingsActions();

    /**
     * Tries to terminate any processing a plugin might be doing and close opened resources.
     */
    public void exit();

    /**
     * The plugin should return that all pending changes have been saved or the user has chosen to
     * exit without saving.
     * @return True, if ready to close.
     */
    public boolean isReadyToExit();

    /**
     * A plugin can check if some work is being done. It should return true, if there is something
     * to do that will affect the state and false, if it can terminate without affecting the state.
     * @return True, if busy.
     */
    public boolean isBusy();

    /**
     * Updates the plugin with the given stateEvent.
     * @param stateEvent the plugin state event.
     */
    public void update(PluginStateChangedEvent stateEvent);

    /**
     * Returns the plugins resource bundle.
     * @return The current resource bundle shared with the whole plugin.
     * @see Application#getResources()
     */
    public ResourceBundle getResources();

    /**
     * Returns each view registered to the plugin.
     * @param perspective the perspective the views are created for.
     * @return an array of views
     */
    public IView[] getViews(Perspective perspective);

    /**
     * This function is used to define perspective layouts in your plugin.
     * @return an array of points in application interface when you can dock views. Or NULL if not
     *         interested.
     */
    public ViewLayout[] getLayouts();

    /**
     * Returns a logo for the plugin.
     * @return a new icon or null.
     */
    public Icon getIcon();

    /**
     * Return an array of links you want to copy data from. Return null, if you dont need to copy
     * anything.
     * @see Link
     */
    public Link[] getLinks();

    /**
     * Sets smc.
     * @param smc the SMC application.
     */
    public void setSMC(SMC smc);

}
