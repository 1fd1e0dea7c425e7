package com.renlerex.csm.plugins.csethandlingplugin;

import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Event fired by CSETHandlingPlugin: its type and the object it is about (a ruleset, a rule, a
 * selection or a tree).
 */
@ExtensionInterface
public class CSETHandlingPluginStateChangedEvent extends PluginStateChangedEvent<CSETHandlingPlugin>
{
    private static final long serialVersionUID = 1L;

    private final transient Object changedObject;
    private final CSETHandlingPluginEventEnumeration type;

    public CSETHandlingPluginStateChangedEvent(Object source, CSETHandlingPlugin plugin, Object changedObject,
        CSETHandlingPluginEventEnumeration type)
    {
        super(source, plugin);
        this.changedObject = changedObject;
        this.type = type;
    }

    public Object getChangedObject()
    {
        return changedObject;
    }

    public CSETHandlingPluginEventEnumeration getType()
    {
        return type;
    }
}
