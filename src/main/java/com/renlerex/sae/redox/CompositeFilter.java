package com.renlerex.sae.redox;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collection;

/**
 * <p>
 * A base class for a composite filter. A composite filter is used to group other filters
 * to a single filter.
 * </p>
 */
@ExtensionInterface
public abstract class CompositeFilter
    implements NamedEntityFilterInterface
{
    static final long serialVersionUID = -2799072814079157806L;

    private String name = "";
    /**
     * The list allows duplicates and keeps insertion order, and toString relies on that order.
     */
    protected final ArrayList<EntityFilterInterface> filters = new ArrayList<>(3);

    /**
     * Adds given filter to this composite filter.
     *
     * @param filter filter to add
     * @return true if the filter was added
     */
    public boolean addFilter(EntityFilterInterface filter)
    {
        return filters.add(filter);
    }

    /**
     * Removes the given filter from this composite filter.
     *
     * @param filter filter to remove
     * @return true if the filter was removed successfully;
     *         false if the filter was not contained in this composite filter
     */
    public boolean removeFilter(EntityFilterInterface filter)
    {
        // Removes only the first occurrence. removeFilters removes every occurrence of each given
        // filter.
        return filters.remove(filter);
    }

    /**
     * Add the filters in the Collection to this composite filter.
     *
     * @param filtersList a Collection containing elements that implement EntityFilterInterface.
     * @return true if addition was successful, false otherwise.
     */
    public boolean addFilters(Collection<EntityFilterInterface> filtersList)
    {
        return filters.addAll(filtersList);
    }

    /**
     * Removes the filters in the Collection from this filter.
     *
     * @param filtersList a Collection containing elements that implement EntityFilterInterface.
     * @return true if removing the Collection was successful, false otherwise.
     */
    public boolean removeFilters(Collection<EntityFilterInterface> filtersList)
    {
        return filters.removeAll(filtersList);
    }

    /**
     * Returns the number of filters in this composite filter.
     *
     * @return the number of filters.
     */
    public int getSize()
    {
        return filters.size();
    }

    public void clear()
    {
        filters.clear();
    }

    public ArrayList<EntityFilterInterface> getFilters()
    {
        // Returns the live list, so any change made through it changes this filter.
        return filters;
    }

    /**
     * Returns the tag name used in string representation of the filter.
     */
    protected abstract String getNameKey();

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // The capacity is a guess of about 30 characters per child filter.
        StringBuilder sb = new StringBuilder(30 * this.filters.size());
        final String nameKey = getNameKey();
        sb.append("<" + nameKey + " name = \"" + getName() + "\">");
        for (EntityFilterInterface filter : filters) {
            String rep = filter.toString();
            // A child whose text starts with "<" is appended unchanged. Any other child is
            // wrapped, so "abc" becomes <filter filter = "abc"/>.
            boolean surrounded = rep.startsWith("<");
            if (!surrounded) {
                sb.append("<filter filter = \"");
            }
            sb.append(rep);
            if (!surrounded) {
                sb.append("\"/>");
            }
        }
        sb.append("</" + nameKey + ">");
        return sb.toString();
    }

    /**
     * Sets a name for this filter so that it can be identified. A null name is ignored.
     *
     * @param name a String that holds the name of this filter.
     */
    @Override
    public void setName(String name)
    {
        // A null name leaves the previous name in place. The initial name is "".
        if (name != null) {
            this.name = name;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return name;
    }
}
