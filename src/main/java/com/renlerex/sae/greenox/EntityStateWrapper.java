/*
 * Holds one entity together with the decision state and severity it has in a problem. All three
 * are fixed when it is built, and result views show it.
 */
package com.renlerex.sae.greenox;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * An entity together with its decision state and severity in one problem, as the result views
 * show it.
 */
@ExtensionInterface
public class EntityStateWrapper
{
    private final Entity entity;
    private final DecisionState decisionState;
    private final IssueSeverity severity;

    public EntityStateWrapper(Entity entity, DecisionState decisionState, IssueSeverity severity)
    {
        this.entity = entity;
        this.decisionState = decisionState;
        this.severity = severity;
    }

    public Entity getEntity()
    {
        return entity;
    }

    public DecisionState getDecisionState()
    {
        return decisionState;
    }

    public IssueSeverity getSeverity()
    {
        return severity;
    }

    @Override
    public String toString()
    {
        // Views that render the wrapper as a string show the entity's display name. The entity
        // must not be null, since it is dereferenced here.
        return entity.getDisplayName();
    }
}
