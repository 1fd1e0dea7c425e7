package com.renlerex.saf.plugins.locationsplugin.spacesearcher;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * Filters out all other entities than spaces.
 *
 */
@ExtensionInterface
public class SpaceFilter implements EntityFilterInterface
{
    private final static long serialVersionUID = 1L;
    
    /**
     * If true, then only space groups are accepted by this filter.
     */
    private final boolean acceptSpaceGroups;
    
    /**
     * The entities to be searched from a collection of possible
     * storey spaces.
     */
    private final Collection<SSpace> storeySpaces;
    
    /** 
     * These spaces are not accepted.
     */
    private final Set<SSpace> acceptedSpaces;
    
    /**
     * Constructs a filter that finds all spaces or space groups from a set of possible storey spaces.
     * @param storeySpaces The entities to be searched from a collection of possible storey spaces.
     *                         Can be null, then we don't filter based on storey spaces.
     * @param excludedSpaces Spaces that are not accepted.
     * @param acceptSpaceGroups True, if we search for space groups, false if for normal spaces. 
     */
    public SpaceFilter(Collection<SSpace> storeySpaces, Set<SSpace> excludedSpaces, boolean acceptSpaceGroups)
    {
        this.acceptedSpaces = excludedSpaces;
        this.acceptSpaceGroups = acceptSpaceGroups; 
        // A null or empty collection both mean that storey spaces do not restrict the result.
        this.storeySpaces = storeySpaces == null ? storeySpaces : storeySpaces.isEmpty() ? null : storeySpaces;
    }

    /**
     * {@inheritDoc}
     */
    public boolean accept(Entity entity)
    {
        if (entity instanceof SSpace)
        {
            SSpace space = (SSpace)entity;
            // The group flag must match exactly: true accepts only space groups, and false accepts
            // only ordinary spaces.
            return space.isSpaceGroup() == acceptSpaceGroups && 
                  !acceptedSpaces.contains(space) &&
                  (storeySpaces==null || storeySpaces.contains(space));
        }
        else
        { return false; }
    }

    /**
     * Construct a filter that only selects spaces from a given storey.
     * @param storeySpaces The spaces to search spaces from.
     * @param acceptSpaceGroups If true, space groups are accepted. If false, only normal
     *                          spaces are accepted.
     */
    public SpaceFilter(Collection<SSpace> storeySpaces, boolean acceptSpaceGroups)
    {
        // Here an empty collection is kept as it is, so it accepts no space at all.
        this.storeySpaces = storeySpaces;
        this.acceptSpaceGroups = acceptSpaceGroups;
        
        // This constructor excludes no spaces.
        this.acceptedSpaces = Collections.emptySet();
    }

}
