package com.renlerex.saf.plugins.checkingplugin;

import com.renlerex.sae.greenox.ConstraintControlInterface;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Event of the checking plugin. It carries its type and the rulesets or results it concerns.
 */
@ExtensionInterface
public class CheckingPluginStateChangedEvent extends PluginStateChangedEvent<CheckingPlugin>
{
    private static final long serialVersionUID = 1L;

    private final CheckingPluginStateEventTypes type;

    private final List<ConstraintControlInterface> changedObject;

    public CheckingPluginStateChangedEvent(Object source, CheckingPlugin plugin, CheckingPluginStateEventTypes type)
    {
        this(source, plugin, Collections.<ConstraintControlInterface>emptyList(), type);
    }

    /**
     * @param model the ruleset the event concerns
     */
    public CheckingPluginStateChangedEvent(Object source, CheckingPlugin plugin, ConstraintModel model,
        CheckingPluginStateEventTypes type)
    {
        this(source, plugin, Collections.<ConstraintControlInterface>singletonList(model), type);
    }

    /**
     * @param changed the rulesets or results the event concerns, copied
     */
    public CheckingPluginStateChangedEvent(Object source, CheckingPlugin plugin,
        Collection<? extends ConstraintControlInterface> changed, CheckingPluginStateEventTypes type)
    {
        super(source, plugin);
        this.type = type;
        this.changedObject = changed == null ? new ArrayList<>() : new ArrayList<>(changed);
    }

    public CheckingPluginStateEventTypes getType()
    {
        return type;
    }

    /**
     * @return the rulesets or results the event concerns
     */
    public Collection<ConstraintControlInterface> getChangedObject()
    {
        return changedObject;
    }

    /**
     * @return the first ruleset or result the event concerns, or null
     */
    public ConstraintControlInterface first()
    {
        return changedObject.isEmpty() ? null : changedObject.get(0);
    }
}
