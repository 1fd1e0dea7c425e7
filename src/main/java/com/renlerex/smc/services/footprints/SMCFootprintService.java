/*
 * Serves footprint data by delegating to the LayoutPlugin singleton, which supplies the footprint
 * container for each entity. The service keeps no state of its own.
 */
package com.renlerex.smc.services.footprints;

import com.renlerex.geometry.primitive2d.Area;
import com.renlerex.geometry.primitive2d.MArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.smc.api.AbstractSMCService;
import com.renlerex.smc.api.SMC;
import com.renlerex.smc.api.footprints.FootprintContainer;
import com.renlerex.smc.api.footprints.FootprintService;
import com.renlerex.smc.api.model.Entity;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * SMC specific implementation of {@link FootprintService}
 */
@ExtensionInterface
public final class SMCFootprintService extends AbstractSMCService implements FootprintService
{
    public SMCFootprintService(SMC smc)
    {
        super(smc);
    }

    public Area getArea(final Entity entity)
    {
        // Reads the area through the same kind of container that getFootprint returns.
        return LayoutPlugin.getInstance().getContainer(entity).getArea();
    }

    public MArea getAreaCopy(final Entity entity)
    {
        // Wraps getArea's result with MArea.create, so the caller receives an MArea.
        return MArea.create(getArea(entity));
    }

    public FootprintContainer getFootprint(final Entity entity)
    {
        return LayoutPlugin.getInstance().getContainer(entity);
    }

    public FootprintContainer getWindowDoorFootprint(final Entity entity)
    {
        // Asks LayoutPlugin for its door/window container rather than the general one that
        // getFootprint uses.
        return LayoutPlugin.getInstance().getDoorWindowContainer(entity);
    }

    /**
     * Holds no resources, so there is nothing to release.
     */
    public void free()
    {
    }
}
