/*
 * Maps a model entity to an optional info view of one kind of building element, choosing by the
 * entity's runtime type. Ramps and stairs are looked up through the route plugin, and the
 * properties it yields are wrapped. Spaces, space boundaries and doors are wrapped directly. An
 * entity of the wrong type gives an empty Optional, and so does null, since instanceof is false
 * for null.
 */
package com.renlerex.smc.services.buildingelement;

import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SSpaceBoundary;
import com.renlerex.saf.plugins.routeplugin.RoutePlugin;
import com.renlerex.saf.plugins.routeplugin.ramp.RampProperties;
import com.renlerex.saf.plugins.routeplugin.stair.StairProperties;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.smc.api.AbstractSMCService;
import com.renlerex.smc.api.SMC;
import com.renlerex.smc.api.buildingelement.BuildingElementService;
import com.renlerex.smc.api.buildingelement.DoorInfo;
import com.renlerex.smc.api.buildingelement.RampInfo;
import com.renlerex.smc.api.buildingelement.SpaceBoundaryInfo;
import com.renlerex.smc.api.buildingelement.SpaceInfo;
import com.renlerex.smc.api.buildingelement.StairInfo;
import com.renlerex.smc.api.model.Entity;

import java.util.Optional;

public final class SMCBuildingElementService extends AbstractSMCService
    implements BuildingElementService
{
    public SMCBuildingElementService(SMC smc)
    {
        super(smc);
    }

    public Optional<RampInfo> getRampInfo(Entity component)
    {
        // Only IComponent entities can carry ramp properties, and a null result from the plugin
        // means the component is not a ramp.
        if (component instanceof IComponent) {
            RampProperties rampProperties =
                RoutePlugin.getInstance().getRampProperties((IComponent) component);
            if (rampProperties != null) {
                return Optional.of(new SMCRampInfo(rampProperties));
            }
        }

        return Optional.empty();
    }

    public Optional<StairInfo> getStairInfo(Entity component)
    {
        // Same lookup as for ramps, but for stair properties.
        if (component instanceof IComponent) {
            StairProperties stairProperties =
                RoutePlugin.getInstance().getStairProperties((IComponent) component);
            if (stairProperties != null) {
                return Optional.of(new SMCStairInfo(stairProperties));
            }
        }

        return Optional.empty();
    }

    public Optional<SpaceInfo> getSpaceInfo(Entity component)
    {
        // The space wrapper loads its doors, windows, openings and boundaries lazily on first use,
        // so creating one here is cheap.
        if (component instanceof SSpace) {
            return Optional.of(new SMCSpaceInfo((SSpace) component));
        }
        return Optional.empty();
    }

    public Optional<SpaceBoundaryInfo> getSpaceBoundaryInfo(Entity component)
    {
        if (component instanceof SSpaceBoundary) {
            return Optional.of(new SMCSpaceBoundaryInfo((SSpaceBoundary) component));
        }

        return Optional.empty();
    }

    public Optional<DoorInfo> getDoorInfo(Entity component)
    {
        if (component instanceof SDoor) {
            // The new wrapper is never null, so any SDoor yields a present Optional.
            return Optional.ofNullable(new SMCDoorInfo((SDoor) component));

        }
        return Optional.empty();
    }
}
