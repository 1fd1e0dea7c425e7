/*
 * Decides whether a hyperlink applies to an item using two tests. The item must be an instance of
 * the stored entity class, and the stored identity must equal the value that the identification
 * type reads from it, where null matches null. The three final fields fix both this test and the
 * filter's equality.
 */
package com.renlerex.saf.plugins.hyperlinkplugin;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.HyperlinkFilter;
import com.renlerex.sae.redox.Item;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Objects;

/**
 * Hyperlink filter that accepts the entities of a class whose identification (e.g. their type)
 * has a given value; the value may be null.
 */
@ExtensionInterface
public class ClassAndIdentityFilter implements HyperlinkFilter<Item>
{
    private static final long serialVersionUID = 1L;

    /**
     * The class an item must be an instance of. When the identity is null, this class also
     * supplies the label.
     */
    private final Class<? extends Entity> filterClass;

    private final IdentificationType identificationType;

    /**
     * The value to match. It may be null, in which case only entities whose identification value
     * is null pass.
     */
    private final Object identity;

    public ClassAndIdentityFilter(Class<? extends Entity> filterClass, IdentificationType identificationType,
        Object identity)
    {
        this.filterClass = filterClass;
        this.identificationType = identificationType;
        this.identity = identity;
    }

    @Override
    public boolean accept(Item item)
    {
        // isInstance runs first, so the cast to Entity happens only for items of the filter class.
        // Objects.equals lets a null identity match a null value.
        return filterClass.isInstance(item)
            && Objects.equals(identity, identificationType.getValue((Entity) item));
    }

    /**
     * @return the identification type the filter compares
     */
    @Override
    public Object getType()
    {
        return identificationType;
    }

    public Class<? extends Entity> getFilterClass()
    {
        return filterClass;
    }

    public Object getIdentity()
    {
        return identity;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof ClassAndIdentityFilter))
        {
            return false;
        }
        ClassAndIdentityFilter other = (ClassAndIdentityFilter) obj;
        return filterClass.equals(other.filterClass) && Objects.equals(identificationType, other.identificationType)
            && Objects.equals(identity, other.identity);
    }

    @Override
    public int hashCode()
    {
        // Uses the same three fields as equals, so equal filters hash alike.
        return Objects.hash(filterClass, identificationType, identity);
    }

    @Override
    public String toString()
    {
        // A filter whose identity is null prints the simple name of its class. Otherwise it prints
        // the identity itself.
        return identity == null ? filterClass.getSimpleName() : String.valueOf(identity);
    }
}
