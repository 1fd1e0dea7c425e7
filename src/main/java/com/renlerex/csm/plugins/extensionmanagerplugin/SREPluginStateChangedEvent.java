package com.renlerex.csm.plugins.extensionmanagerplugin;

import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Event fired by the extension manager about an SRE.
 */
@ExtensionInterface
public class SREPluginStateChangedEvent extends PluginStateChangedEvent<ExtensionManagerPlugin>
{
    private static final long serialVersionUID = 1L;

    /**
     * What happened to the SRE.
     */
    public enum Type
    {
        SREIsNew, SREIsOpened, SREIsClosed, SRESaved, SRENameChanged, SREDescriptionChanged, CurrentSREChanged
    }

    private final Type type;
    private final transient SRE sre;

    /**
     * @param sre the SRE concerned; null when none is left (e.g. after the last one was closed)
     */
    public SREPluginStateChangedEvent(Object source, ExtensionManagerPlugin plugin, Type type, SRE sre)
    {
        super(source, plugin);
        this.type = type;
        this.sre = sre;
    }

    public Type getType()
    {
        return type;
    }

    public SRE getSre()
    {
        return sre;
    }
}
