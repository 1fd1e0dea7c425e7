package com.renlerex.smc.api;

import com.renlerex.smc.api.buildingelement.BuildingElementService;
import com.renlerex.smc.api.footprints.FootprintService;
import com.renlerex.smc.api.geometry.GeometryService;
import com.renlerex.smc.api.model.DisplayNameService;
import com.renlerex.smc.api.model.Model;
import com.renlerex.smc.api.search.SearchService;
import com.renlerex.smc.api.units.UnitService;

/**
 * The entry point of the SMC API: the current model and the services that work on it.
 */
public interface SMC
{
    /**
     * @return the model the services work on, or null when no model is open
     */
    Model getModel();

    FootprintService getFootprintService();

    SearchService getSearchService();

    UnitService getUnitService();

    DisplayNameService getDisplayNameService();

    GeometryService getGeometryService();

    BuildingElementService getBuildingElementService();
}
