/*
 * Carries a classification plugin event type together with the classifications it concerns. The
 * single-classification and array constructors both delegate to the collection constructor, which
 * keeps its own list.
 */
package com.renlerex.saf.plugins.classificationplugin;

import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Event of the classification plugin. Its type tells what happened to the classifications:
 * 0 opened, 1 applied, 2 closed, 3 saved, 4 edited, 5 names changed by the user.
 */
@ExtensionInterface
public class ClassificationPluginStateChangedEvent extends PluginStateChangedEvent<ClassificationPlugin>
{
    private static final long serialVersionUID = 1L;

    private final int type;

    private final Collection<Classification> classifications;

    public ClassificationPluginStateChangedEvent(Object source, ClassificationPlugin plugin, int type,
        Classification classification)
    {
        // A null classification gives an event that concerns no classifications, rather than one
        // holding a null entry.
        this(source, plugin, type, classification == null ? Collections.<Classification>emptyList()
            : Collections.singletonList(classification));
    }

    public ClassificationPluginStateChangedEvent(Object source, ClassificationPlugin plugin, int type,
        Classification[] classifications)
    {
        this(source, plugin, type, java.util.Arrays.asList(classifications));
    }

    public ClassificationPluginStateChangedEvent(Object source, ClassificationPlugin plugin, int type,
        Collection<Classification> classifications)
    {
        super(source, plugin);
        this.type = type;
        // The copy means later changes to the caller's collection or array do not alter the event.
        this.classifications = new ArrayList<>(classifications);
    }

    public int getType()
    {
        return type;
    }

    /**
     * @return the classifications the event concerns
     */
    public Collection<Classification> getClassifications()
    {
        return classifications;
    }
}
