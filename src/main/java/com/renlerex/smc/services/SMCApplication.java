/*
 * Acts as the single access point to the SMC services. The constructor builds one instance of each
 * service interface, and the getters hand out those same instances for the application's whole
 * lifetime. A separate list holds services registered through addService, and only the lifecycle
 * calls touch it: setModel frees every registered service when the model changes, and exit tells
 * each one to shut down. The active model is the one set explicitly or, while none is set, the
 * current model of the product model handling plugin.
 */
package com.renlerex.smc.services;

import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.smc.api.SMC;
import com.renlerex.smc.api.SMCService;
import com.renlerex.smc.api.SMCServiceOwner;
import com.renlerex.smc.api.buildingelement.BuildingElementService;
import com.renlerex.smc.api.distance.DistanceService;
import com.renlerex.smc.api.footprints.FootprintService;
import com.renlerex.smc.api.geometry.GeometryService;
import com.renlerex.smc.api.intersection.IntersectionService;
import com.renlerex.smc.api.model.DisplayNameService;
import com.renlerex.smc.api.model.Model;
import com.renlerex.smc.api.rendering.SceneModel;
import com.renlerex.smc.api.search.SearchService;
import com.renlerex.smc.api.units.UnitService;
import com.renlerex.smc.services.buildingelement.SMCBuildingElementService;
import com.renlerex.smc.services.displayname.SMCDisplayNameService;
import com.renlerex.smc.services.footprints.SMCFootprintService;
import com.renlerex.smc.services.geometry.SMCDistanceService;
import com.renlerex.smc.services.geometry.SMCGeometryService;
import com.renlerex.smc.services.intersection.SMCIntersectionService;
import com.renlerex.smc.services.rendering.SMCSceneModel;
import com.renlerex.smc.services.search.SMCSearchService;
import com.renlerex.smc.services.units.SMCUnitService;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@ExtensionInterface
public final class SMCApplication implements SMC, SMCServiceOwner
{
    /**
     * Registered services. The list is synchronized, and the explicit synchronized blocks below
     * lock on it too, so iteration in exit and setModel cannot interleave with addService.
     */
    private final List<SMCService> services;
    /**
     * Null means no model was set explicitly, so getModel falls back to the plugin's current
     * model.
     */
    private Model model;
    private final DisplayNameService displayNameService;
    private final IntersectionService intersectionService;
    private final FootprintService footprintService;
    private final SceneModel sceneModel;
    private final GeometryService geometryService;
    private final SearchService searchService;
    private final UnitService unitService;
    private final BuildingElementService buildingElementService;
    private final DistanceService distanceService;

    public SMCApplication()
    {
        services = Collections.synchronizedList(new ArrayList<>());
        model = null;

        // Services built with this receive the application before the later fields are assigned. A
        // getter called from inside one of these constructors returns null for any service created
        // further down.
        displayNameService = new SMCDisplayNameService(this);
        intersectionService = new SMCIntersectionService(this);
        footprintService = new SMCFootprintService(this);
        sceneModel = new SMCSceneModel();
        geometryService = new SMCGeometryService();
        searchService = new SMCSearchService(this);
        unitService = new SMCUnitService(this);
        buildingElementService = new SMCBuildingElementService(this);
        distanceService = new SMCDistanceService();
    }

    public void addService(SMCService service)
    {
        synchronized (services) {
            services.add(service);
        }
    }

    /**
     * Informs all services that will no longer be used.
     */
    public void exit()
    {
        synchronized (services) {
            // Iterating a synchronized list still needs the caller to hold its lock, and this
            // block provides it.
            services.forEach(SMCService::exit);
        }
        model = null;
    }

    public void setModel(Model model)
    {
        synchronized (services) {
            // The model needs to be same object to skip updating data.
            if (model == null || this.model != model) {
                services.forEach(SMCService::free);
                this.model = model;
            }
        }
    }

    @Override public Model getModel()
    {
        // With no explicit model, the plugin's current model is converted on every call. Null
        // comes back when the plugin has no current model either.
        if (model == null) {
            com.renlerex.sae.redox.Model currentModel = ProductModelHandlingPlugin.getInstance()
                .getCurrentModel();
            return currentModel != null ? currentModel.getModelInterface() : null;
        }
        return model;
    }

    public SceneModel getSceneModel()
    {
        return sceneModel;
    }

    @Override public FootprintService getFootprintService()
    {
        return footprintService;
    }

    public IntersectionService getIntersectionService()
    {
        return intersectionService;
    }

    @Override public SearchService getSearchService()
    {
        return searchService;
    }

    @Override public UnitService getUnitService()
    {
        return unitService;
    }

    @Override public DisplayNameService getDisplayNameService()
    {
        return displayNameService;
    }

    @Override public GeometryService getGeometryService()
    {
        return geometryService;
    }

    @Override public BuildingElementService getBuildingElementService()
    {
        return buildingElementService;
    }

    public DistanceService getDistanceService()
    {
        return distanceService;
    }
}
