/*
 * Gives SpaceInfo views of one SSpace: its doors, windows, openings and bounding space boundaries.
 * Each group is computed on the first request and then cached, using double-checked locking on
 * volatile fields so concurrent callers compute it only once. Doors, windows and openings share a
 * single loader, while the boundaries have their own. Results are unmodifiable lists, and both
 * loaders lock on this instance, so a running loader blocks the other.
 */
package com.renlerex.smc.services.buildingelement;

import com.renlerex.sae.renlerex.SBoundedBy;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SSpaceBoundary;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.smc.api.buildingelement.SpaceBoundaryInfo;
import com.renlerex.smc.api.buildingelement.SpaceInfo;
import com.renlerex.smc.api.model.Entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

final class SMCSpaceInfo implements SpaceInfo
{
    private final SSpace space;
    /**
     * Volatile so that a thread seeing a non-null value also sees the fully built list.
     */
    private volatile Collection<Entity> doors;
    private volatile Collection<Entity> windows;
    private volatile Collection<Entity> openings;
    private volatile Collection<SpaceBoundaryInfo> spaceBoundaries;

    SMCSpaceInfo(SSpace space)
    {
        // Null in each cache field marks that group as not loaded yet.
        this.doors = null;
        this.openings = null;
        this.windows = null;
        this.spaceBoundaries = null;

        this.space = space;
    }

    // Collected lazily once, with double-checked locking.
    private void loadDoorsWindowsOpenings()
    {
        // doors is the only field checked here, and it stands for all three collections, so it is
        // assigned last.
        if (doors == null) {
            synchronized (this) {
                if (doors == null) {
                    // TreeSets give a sorted order without duplicates. With no comparator, the
                    // element types must be comparable, or adding throws ClassCastException.
                    Set<SDoor> spaceDoors = new TreeSet<>();
                    Set<SWindow> spaceWindows = new TreeSet<>();
                    Set<SOpening> spaceOpenings = new TreeSet<>();
                    // The helper fills the three sets passed in.
                    ConstructionUtils.getSpaceDoorsWindowsOpenings(space, spaceDoors, spaceWindows,
                        spaceOpenings);
                    // Copied into unmodifiable lists so callers cannot change the cached contents.
                    windows = Collections.unmodifiableList(new ArrayList<Entity>(spaceWindows));
                    openings = Collections.unmodifiableList(new ArrayList<Entity>(spaceOpenings));
                    doors = Collections.unmodifiableList(new ArrayList<Entity>(spaceDoors));
                }
            }
        }
    }

    private void loadSpaceBoundaries()
    {
        if (spaceBoundaries == null) {
            synchronized (this) {
                if (spaceBoundaries == null) {
                    // Each boundary related through SBoundedBy is wrapped once here, and later
                    // calls return the same wrapper objects.
                    spaceBoundaries = Collections.unmodifiableList(
                        space.getRelated(SBoundedBy.class, SSpaceBoundary.class)
                            .stream()
                            .map(SMCSpaceBoundaryInfo::new)
                            .collect(Collectors.toList()));
                }
            }
        }
    }

    public Collection<Entity> getDoors()
    {
        // Loading first ensures the field is non-null before it is read.
        loadDoorsWindowsOpenings();
        return doors;
    }

    public Collection<Entity> getOpenings()
    {
        loadDoorsWindowsOpenings();
        return openings;
    }

    public Collection<Entity> getWindows()
    {
        loadDoorsWindowsOpenings();
        return windows;
    }

    public Collection<SpaceBoundaryInfo> getSpaceBoundaries()
    {
        loadSpaceBoundaries();
        return spaceBoundaries;
    }
}
