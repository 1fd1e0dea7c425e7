/*
 * Bundles the services one checking uses, built over an SMC instance. The parameter and result
 * services are created new for each checking, while the read model service, visualization item
 * factory and intersection service are fetched from the SMC once at construction and kept. The
 * remaining getters ask the SMC again on every call, so the model is whatever the SMC reports when
 * getModel is called.
 */
package com.renlerex.smc.api.impl.checking;

import com.renlerex.smc.api.SMC;
import com.renlerex.smc.api.buildingelement.BuildingElementService;
import com.renlerex.smc.api.checking.Checking;
import com.renlerex.smc.api.checking.ParameterService;
import com.renlerex.smc.api.checking.ResultService;
import com.renlerex.smc.api.footprints.FootprintService;
import com.renlerex.smc.api.geometry.GeometryService;
import com.renlerex.smc.api.intersection.IntersectionService;
import com.renlerex.smc.api.model.DisplayNameService;
import com.renlerex.smc.api.model.Model;
import com.renlerex.smc.api.model.ReadModelService;
import com.renlerex.smc.api.search.SearchService;
import com.renlerex.smc.api.units.UnitService;
import com.renlerex.smc.api.visualization.VisualizationItemFactory;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Implementation of a checking class.
 *
 */
@ExtensionInterface
public final class SMCChecking implements Checking
{
    private final SMC smc;
    private final ParameterService parameterService;
    private final ResultService resultService;
    private final ReadModelService readModelService;
    private final VisualizationItemFactory visualizationItemFactory;
    private final IntersectionService intersectionService;

    /**
     * Constructs a new SMC checking for a given SMC
     * @param smc The smc the checking is made for
     */
    public SMCChecking(final SMC smc)
    {
        this.smc = smc;
        // Each checking gets its own parameter and result service instances, unlike the services
        // taken from the SMC below.
        parameterService = new SMCParameterService();
        resultService = new SMCResultService();
        // Captured once: if the SMC later hands out different objects, this checking keeps using
        // the ones it got here.
        readModelService = smc.getReadModelService();
        visualizationItemFactory = smc.getVisualizationItemFactory();
        intersectionService = smc.getIntersectionService();
    }

    /**
     * Delegates on every call, so the model can change between calls when the SMC's model is
     * replaced.
     */
    public Model getModel()
    {
        return smc.getModel();
    }

    public FootprintService getFootprintService()
    {
        return smc.getFootprintService();
    }

    public SearchService getSearchService()
    {
        return smc.getSearchService();
    }

    public UnitService getUnitService()
    {
        return smc.getUnitService();
    }

    public DisplayNameService getDisplayNameService()
    {
        return smc.getDisplayNameService();
    }

    public GeometryService getGeometryService()
    {
        return smc.getGeometryService();
    }

    public ParameterService getParameterService()
    {
        return parameterService;
    }

    public ResultService getResultService()
    {
        return resultService;
    }

    /**
     * Returns the read model service captured at construction, under a getter name that differs
     * from the SMC's getReadModelService.
     */
    public ReadModelService getModelService()
    {
        return readModelService;
    }

    public VisualizationItemFactory getVisualizationItemFactory()
    {
        return visualizationItemFactory;
    }

    public BuildingElementService getBuildingElementService()
    {
        return smc.getBuildingElementService();
    }

    public IntersectionService getIntersectionService()
    {
        return intersectionService;
    }
}
