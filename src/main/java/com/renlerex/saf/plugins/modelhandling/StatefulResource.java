package com.renlerex.saf.plugins.modelhandling;

import com.renlerex.resource.Resource;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * A resource with a "fixed" state. A fixed (pinned) resource is opened automatically, a resource
 * that is not fixed is only recommended. Equality and order follow the resource alone.
 */
@ExtensionInterface
public class StatefulResource implements Comparable<StatefulResource>
{
    /** The state of a resource. */
    public enum FixedState
    {
        fixed, notFixed
    }

    private final Resource resource;

    private boolean fixed;

    public StatefulResource(Resource resource, boolean fixed)
    {
        this.resource = resource;
        this.fixed = fixed;
    }

    public StatefulResource(Resource resource, FixedState state)
    {
        this(resource, state == FixedState.fixed);
    }

    public Resource getResource()
    {
        return resource;
    }

    public boolean isFixed()
    {
        return fixed;
    }

    public void setFixed(boolean fixed)
    {
        this.fixed = fixed;
    }

    @Override
    public int compareTo(StatefulResource other)
    {
        return Resource.RESOURCE_COMPARATOR.compare(resource, other.resource);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof StatefulResource && resource.equals(((StatefulResource) obj).resource);
    }

    @Override
    public int hashCode()
    {
        return resource.hashCode();
    }

    @Override
    public String toString()
    {
        return resource.toString();
    }
}
