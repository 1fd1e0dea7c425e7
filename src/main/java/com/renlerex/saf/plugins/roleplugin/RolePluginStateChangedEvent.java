package com.renlerex.saf.plugins.roleplugin;

import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Event of the role plugin. A listener may cancel {@link Type#RoleAboutToBeClosed} to keep the
 * current role.
 */
@ExtensionInterface
public class RolePluginStateChangedEvent extends PluginStateChangedEvent<RolePlugin>
{
    private static final long serialVersionUID = 1L;

    /** The types of the event. */
    public enum Type
    {
        /** Another role became the current role. */
        CurrentRoleChanged,
        /** The current role is about to be closed; cancelling keeps it. */
        RoleAboutToBeClosed
    }

    private final Type type;

    public RolePluginStateChangedEvent(Object source, RolePlugin plugin, Type type)
    {
        super(source, plugin);
        this.type = type;
    }

    public Type getType()
    {
        return type;
    }

    /**
     * @return true if a listener cancelled the event
     */
    public boolean isCanceled()
    {
        return isCancelled();
    }
}
