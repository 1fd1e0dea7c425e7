package com.renlerex.saf.core;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * The abstract base class for all PluginAction types. It inherits basic
 * functionality from AbstractSafAction and also requires that the implementing
 * action is tied to a plugin.
 *
 * Note: Should not be implemented directly needs to be extended in order to get
 * the ActionExtension working correctly.
 *
 * Derived classes should declare a constructor that accepts the value of the
 * property modules, and then calls the protected constructor.
 */
@ExtensionInterface
public abstract class AbstractPluginAction<T extends PlugInInterface> extends AbstractSafAction implements PluginAction
{
    private static final long serialVersionUID = 1L;

    /**
     * Related plugin.
     */
    protected final T plugin;

    /**
     * Creates a new instance of this class.
     *
     * @param plugin The plugin that declares this action.
     * @param resourceId The resource id string used for the resource properties.
     * @param modules The modules bitfield for this action.
     */
    protected AbstractPluginAction(T plugin, String resourceId, int modules)
    {
        // A null plugin fails here, before the field is set, so plugin is never null once
        // construction succeeds. The resource ids are read as resourceId plus suffixes such as
        // ".NAME", and a missing key leaves that value unset.
        super(resourceId, plugin.getResources(), modules);
        this.plugin = plugin;
    }

    /**
     * Protected constructor that all subclasses call.
     *
     * @param plugin A reference to the registering plugin
     * @param nameKey Action name key
     * @param shortDescriptionKey Short description key
     * @param iconKey Icon key
     * @param modules module bitmask
     */
    protected AbstractPluginAction(T plugin, String nameKey, String shortDescriptionKey, String iconKey, int modules)
    {
        // In this form a missing key is shown as the key text itself, not left unset as in the
        // resourceId form.
        super(nameKey, shortDescriptionKey, iconKey, plugin.getResources(), modules);
        this.plugin = plugin;
    }

    /**
     * Sets the enabled state from the state of the plugin. Does nothing by default; actions
     * override it and call it when the plugin's state changes.
     */
    protected void refreshEnabledState()
    {
    }

    @Override
    public T getPlugin()
    {
        return plugin;
    }
}
