/*
 * Gives a rule check one access point to the host's model, parameters, results and helper
 * services. The constructor builds the read model, the parameter, result and read-model services,
 * the visualization item factory and the intersection service once, and their getters hand back
 * those same objects. The footprint, search, unit, display-name, geometry and building-element
 * getters instead ask the SMC reference on every call. setRuleEntity gives one constraint to both
 * the parameter service and the result service. Call it before reading parameters or writing
 * results, because both services dereference that constraint.
 */
package com.renlerex.smc.services.checking;

import com.renlerex.sae.greenox.Constraint;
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
import com.renlerex.smc.services.intersection.SMCIntersectionService;
import com.renlerex.smc.services.model.SMCReadModel;
import com.renlerex.smc.services.visualization.SMCVisualizationItemFactory;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * {@link Checking} implementation for Renlerex Model Checker.
 *
 */
@ExtensionInterface
public final class SMCChecking implements Checking
{
    /**
     * Host reference that every helper is built from, and the source of each service this class
     * does not build itself.
     */
    private final SMC smc;
    private final SMCReadModel readModel;
    /**
     * Held as the concrete type so that setRuleEntity can reach setConstraint, which is not on the
     * public interface.
     */
    private final SMCParameterService parameterService;
    private final SMCResultService resultService;
    private final SMCReadModelService modelService;
    private final SMCVisualizationItemFactory visualizationItemFactory;
    private final SMCIntersectionService intersectionService;

    /**
     * Construct checking implementation with SMC reference.
     * 
     * @param smc
     *            reference
     */
    public SMCChecking(SMC smc)
    {
        this.smc = smc;
        // Built here once, so repeated getModel calls return the same object and any state a
        // caller leaves on it persists for the life of this checking object.
        this.readModel = new SMCReadModel(smc);
        this.parameterService = new SMCParameterService(smc);
        // The only helper built without the SMC reference; it gets its data solely from the
        // constraint passed in through setRuleEntity.
        this.resultService = new SMCResultService();
        this.modelService = new SMCReadModelService(smc);
        this.visualizationItemFactory = new SMCVisualizationItemFactory(smc);
        this.intersectionService = new SMCIntersectionService(smc);
    }

    @Override
    public Model getModel()
    {
        return readModel;
    }

    @Override
    public FootprintService getFootprintService()
    {
        // Not stored in a field, so each call returns whatever the host currently supplies.
        return smc.getFootprintService();
    }

    @Override
    public SearchService getSearchService()
    {
        return smc.getSearchService();
    }

    @Override
    public UnitService getUnitService()
    {
        return smc.getUnitService();
    }

    @Override
    public DisplayNameService getDisplayNameService()
    {
        return smc.getDisplayNameService();
    }

    @Override
    public GeometryService getGeometryService()
    {
        return smc.getGeometryService();
    }

    /**
     * Always the single instance built in the constructor, so the constraint set by setRuleEntity
     * stays in effect for every caller.
     */
    @Override
    public ParameterService getParameterService()
    {
        return parameterService;
    }

    @Override
    public ResultService getResultService()
    {
        return resultService;
    }

    @Override
    public ReadModelService getModelService()
    {
        return modelService;
    }

    @Override
    public VisualizationItemFactory getVisualizationItemFactory()
    {
        return this.visualizationItemFactory;
    }

    /**
     * Sets the internal SMC rule entity.
     *
     * @param entity
     *            SMC rule entity
     */
    public void setRuleEntity(Constraint entity)
    {
        // Both services receive the same constraint, so parameters read and results written belong
        // to one rule; calling again moves both to the new rule together.
        parameterService.setConstraint(entity);
        resultService.setConstraint(entity);
    }

    @Override
    public BuildingElementService getBuildingElementService()
    {
        return smc.getBuildingElementService();
    }

    @Override
    public IntersectionService getIntersectionService()
    {
        return intersectionService;
    }

}
