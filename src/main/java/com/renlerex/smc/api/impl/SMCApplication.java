/*
 * Holds the current model and a fixed set of service implementations, all created once in the
 * constructor and then handed out by the getters. Registered SMCService instances share one
 * synchronized list: setModel tells each of them to free when the model changes, and exit tells
 * each to exit before the model is cleared. When no model has been set, getModel reads the product
 * plugin's current model instead. createChecking builds a new SMCChecking over this application on
 * each call.
 */
package com.renlerex.smc.api.impl;

import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.smc.api.SMC;
import com.renlerex.smc.api.SMCService;
import com.renlerex.smc.api.SMCServiceOwner;
import com.renlerex.smc.api.buildingelement.BuildingElementService;
import com.renlerex.smc.api.checking.Checking;
import com.renlerex.smc.api.distance.DistanceService;
import com.renlerex.smc.api.footprints.FootprintService;
import com.renlerex.smc.api.geometry.GeometryService;
import com.renlerex.smc.api.impl.checking.SMCChecking;
import com.renlerex.smc.api.impl.displayname.SMCDisplayNameService;
import com.renlerex.smc.api.impl.footprints.SMCFootprintService;
import com.renlerex.smc.api.impl.geometry.SMCDistanceService;
import com.renlerex.smc.api.impl.geometry.SMCGeometryService;
import com.renlerex.smc.api.impl.intersection.SMCIntersectionService;
import com.renlerex.smc.api.impl.rendering.SMCSceneModel;
import com.renlerex.smc.api.impl.search.SMCSearchService;
import com.renlerex.smc.api.impl.units.SMCUnitService;
import com.renlerex.smc.api.impl.visualization.SMCVisualizationItemFactory;
import com.renlerex.smc.api.intersection.IntersectionService;
import com.renlerex.smc.api.model.DisplayNameService;
import com.renlerex.smc.api.model.Model;
import com.renlerex.smc.api.model.ReadModelService;
import com.renlerex.smc.api.rendering.SceneModel;
import com.renlerex.smc.api.search.SearchService;
import com.renlerex.smc.api.units.UnitService;
import com.renlerex.smc.api.visualization.VisualizationItemFactory;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of the SMC API that holds the current model and the services.
 * 
 */
@ExtensionInterface
public final class SMCApplication implements SMC, SMCServiceOwner
{
    /**
     * Synchronized list of registered services; the explicit synchronized blocks below lock this
     * same list, so a free or exit pass runs over one stable set of registrations.
     */
    private final List<SMCService> services;

    /**
     * Set through setModel; while it is null, getModel falls back to the product plugin's current
     * model rather than returning this field.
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
    private final VisualizationItemFactory visualizationItemFactory;
    private final ReadModelService readModelService;

    /**
     * Constructs a new SMCApplication
     */
    public SMCApplication()
    {
        this.services = Collections.synchronizedList(new ArrayList<>());
        this.model = null;

        // The services given this application are created while the constructor is still running,
        // so any that read another service field during construction see null for fields assigned
        // below it.
        displayNameService = new SMCDisplayNameService(this);
        intersectionService = new SMCIntersectionService(this);
        footprintService = new SMCFootprintService(this);
        sceneModel = new SMCSceneModel();
        geometryService = new SMCGeometryService();
        searchService = new SMCSearchService(this);
        unitService = new SMCUnitService(this);
        buildingElementService = new SMCBuildingElementService(this);
        distanceService = new SMCDistanceService();
        visualizationItemFactory = new SMCVisualizationItemFactory(this);
        readModelService = new SMCReadModelService();
    }

    /**
     * Registers a service for the free pass on a model change and the exit pass; duplicates are
     * not checked, so a service added twice gets each call twice.
     */
    public void addService(final SMCService service)
    {
        synchronized (services)
        {
            services.add(service);
        }
    }

    /**
     * Tells every registered service to exit and then clears the set model, so a later getModel
     * reads the plugin's current model again.
     */
    public void exit()
    {
        synchronized (services)
        {
            services.forEach(service -> service.exit());
        }
        model = null;
    }

    /**
     * Sets the Model hold in SMC API
     * 
     * @param model The model held in SMC api
     */
    public void setModel(final Model model)
    {
        synchronized (services)
        {
            // A null argument always runs the free pass and clears the field; a non-null argument
            // does so only when it is a different object, so setting the same model twice leaves
            // the services alone.
            if (model == null || this.model != model)
            {
                services.forEach(service -> service.free());
                this.model = model;
            }
        }
    }

    @Override
    public Model getModel()
    {
        if (model == null)
        {
            // With no set model, each call builds a fresh SMCModel wrapper around the plugin's
            // current model, so two calls can return distinct wrappers over the same model; the
            // result is null when the plugin has none.
            final com.renlerex.sae.redox.Model implementationModel = (com.renlerex.sae.redox.Model) ProductModelHandlingPlugin.getInstance()
                    .getCurrentModel();
            return implementationModel != null ? new SMCModel(implementationModel) : null;
        }

        return model;
    }

    public SceneModel getSceneModel()
    {
        return sceneModel;
    }

    @Override
    public FootprintService getFootprintService()
    {
        return footprintService;
    }

    @Override
    public IntersectionService getIntersectionService()
    {
        return intersectionService;
    }

    @Override
    public SearchService getSearchService()
    {
        return searchService;
    }

    @Override
    public UnitService getUnitService()
    {
        return unitService;
    }

    @Override
    public DisplayNameService getDisplayNameService()
    {
        return displayNameService;
    }

    @Override
    public GeometryService getGeometryService()
    {
        return geometryService;
    }

    @Override
    public BuildingElementService getBuildingElementService()
    {
        return buildingElementService;
    }

    public DistanceService getDistanceService()
    {
        return distanceService;
    }

    @Override
    public VisualizationItemFactory getVisualizationItemFactory()
    {
        return visualizationItemFactory;
    }

    @Override
    public ReadModelService getReadModelService()
    {
        return readModelService;
    }

    /**
     * Each call creates a separate checking with its own parameter and result services, sharing
     * this application's other services.
     */
    public Checking createChecking()
    {
        return new SMCChecking(this);
    }
}
