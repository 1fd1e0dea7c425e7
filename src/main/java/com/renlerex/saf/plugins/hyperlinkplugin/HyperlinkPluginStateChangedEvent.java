package com.renlerex.saf.plugins.hyperlinkplugin;

import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Event of the hyperlink plugin: hyperlinks or hyperlink templates were added, removed or changed.
 */
@ExtensionInterface
public class HyperlinkPluginStateChangedEvent extends PluginStateChangedEvent<HyperlinkPlugin>
{
    private static final long serialVersionUID = 1L;

    /** What changed. */
    public enum Type
    {
        HYPERLINK_ADDED, HYPERLINK_REMOVED, HYPERLINK_MODIFIED, TEMPLATE_ADDED, TEMPLATE_REMOVED
    }

    private final Type modificationType;

    private final transient Object changedObject;

    /**
     * @param changedObject the hyperlink or template that changed
     */
    public HyperlinkPluginStateChangedEvent(Object source, Type modificationType, Object changedObject)
    {
        super(source, HyperlinkPlugin.getInstance());
        this.modificationType = modificationType;
        this.changedObject = changedObject;
    }

    public Object getChangedObject()
    {
        return changedObject;
    }

    public Type getModificationType()
    {
        return modificationType;
    }
}
