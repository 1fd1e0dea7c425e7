package com.renlerex.smc.api.checking;

import com.renlerex.smc.api.buildingelement.BuildingElementService;
import com.renlerex.smc.api.footprints.FootprintService;
import com.renlerex.smc.api.geometry.GeometryService;
import com.renlerex.smc.api.intersection.IntersectionService;
import com.renlerex.smc.api.model.DisplayNameService;
import com.renlerex.smc.api.model.Model;
import com.renlerex.smc.api.model.ReadModelService;
import com.renlerex.smc.api.search.SearchService;
import com.renlerex.smc.api.units.UnitService;
import com.renlerex.smc.api.visualization.VisualizationItemFactory;

/**
 * Provides access to check-related services.
 */
public interface Checking {

    /**
     * A model containing the QA check models of all providers. Most of the data in this model can be accessed via
     * other Checking API services.
     *
     * @see #getFootprintService()
     * @see #getSearchService()
     * @see #getUnitService()
     * @see #getDisplayNameService()
     * @see #getParameterService()
     * @see #getResultService()
     * @see #getResultService()
     * @see #getGeometryService()
     * @see #getVisualizationItemFactory()
     *
     * @return the QA check model
     */
    Model getModel();

    /**
     * Returns the service to access and manage footprints.
     *
     * @return the footprint service
     */
    FootprintService getFootprintService();

    /**
     * Returns the service to access and manage searches.
     *
     * @return the search service
     */
    SearchService getSearchService();

    /**
     * Returns the service to access units of measurement and their conversions.
     *
     * @return the unit service
     */
    UnitService getUnitService();

    /**
     * Returns the service to access names used to display objects to the user. The display name service is mainly
     * used in conjunction with {@link com.renlerex.util.extensions.ExtensionInterface}s when constructing a user
     * interface.
     *
     * @return the display name service
     */
    DisplayNameService getDisplayNameService();

    /**
     * Returns the service for parameter definition and storage. Parameter definitions can be added to the user model
     * or model view using the {@link FootprintService}.
     *
     * @return the parameter service
     */
    ParameterService getParameterService();

    /**
     * Returns the service for result creation. This service is used to create {@code Result} objects.
     *
     * @return the result service
     */
    ResultService getResultService();

    /**
     * Returns the service for accessing entities and related properties in the model.
     *
     * @return the model service
     */
    ReadModelService getModelService();

    /**
     * Returns the service to access the geometric representation of an entity.
     *
     * @return the geometry service
     * @see #getVisualizationItemFactory()
     */
    GeometryService getGeometryService();

    /**
     * Returns the factory to create visualizations. The geometries accepted for visualization and highlight can be
     * obtained from {@link #getGeometryService()}.
     *
     * @return the visualization item factory
     * @see #getGeometryService()
     */
    VisualizationItemFactory getVisualizationItemFactory();

    /**
     * Returns the service to access information about building element semantics, such as classification.
     *
     * @return the building element service
     */
    BuildingElementService getBuildingElementService();

    /**
     * Returns the service for performing intersection analyses as part of checks.
     *
     * @return The intersection service
     */
    IntersectionService getIntersectionService();
}
