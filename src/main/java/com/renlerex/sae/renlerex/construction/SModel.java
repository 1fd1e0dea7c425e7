/*
 * Extends the base model with construction-specific upkeep: cleanup after a mass import, wrapping
 * of mapping-source geometries, deletion of imported components together with their geometry, and
 * model-level settings such as domain, material schema, colour mode, categories, hyperlink
 * templates and selection sets. A mass import calls importStart, then looks up or creates entities
 * by guid through getEntityWithGuid against the importedObjects map. importEnd then deletes
 * components that have neither geometry nor decomposition, prunes coordinate systems, roots them
 * under the model's own system and wraps mapped source geometries in MappedGeometry instances.
 * Custom serialization restores fields only where the stream holds them and rebuilds the transient
 * type-source map and global coordinate settings. A nested calculator derives the volume property
 * from the layered volume of a chosen set of component classes, tuned by JVM system properties.
 */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.geometry.CSGSolid;
import com.renlerex.sae.geometry.CoordinateSystem;
import com.renlerex.sae.geometry.Cuts;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.IsMappedBy;
import com.renlerex.sae.geometry.Layer;
import com.renlerex.sae.geometry.MappedGeometry;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.geometry.MultiGeometry;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.geometry.VolumeCalculator;
import com.renlerex.sae.greenox.CheckingProjectInterface;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.ExternalProgramInterface;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.ObjectProperty;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.redox.PropertySet;
import com.renlerex.sae.redox.Relation;
import com.renlerex.sae.redox.SelectionSet;
import com.renlerex.sae.redox.TimeConsumingCalculator;
import com.renlerex.sae.renlerex.SBoundedBy;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SCoversElements;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SDefinesByType;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.SHasGeometry;
import com.renlerex.sae.renlerex.SOperatesOn;
import com.renlerex.sae.renlerex.SPartiallyVoids;
import com.renlerex.sae.renlerex.SSequences;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.buildingservices.SCableCarrier;
import com.renlerex.sae.renlerex.construction.buildingservices.SCableCarrierFitting;
import com.renlerex.sae.renlerex.construction.buildingservices.SDuct;
import com.renlerex.sae.renlerex.construction.buildingservices.SDuctFitting;
import com.renlerex.sae.renlerex.construction.buildingservices.SPipe;
import com.renlerex.sae.renlerex.construction.buildingservices.SPipeFitting;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.util.filters.ClassesFilter;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationReference;
import com.renlerex.saf.plugins.classificationplugin.Classifies;
import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkTemplate;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.material.MaterialSchema;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.tasks.VisualizationEntityTask;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IDoubleCalculator;
import com.renlerex.sai.pmi.IObjectCalculator;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.vecmath.Color3f;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Top level model containing special methods related to construction products.
 */
@ExtensionInterface
public class SModel extends Model implements CheckingProjectInterface
{
    /**
     * Fixed stream identifier; readObject checks each field against the stream's descriptor, so
     * streams whose field set differs from this class still load.
     */
    static final long serialVersionUID = -44880968867462232L;

    /**
     * Each tuning value is read once, when the class loads, from a JVM system property such as
     * -Dmodel-volume-max-layers=30. The default given here is used when the property is unset; for
     * the integer, an unparsable value also gives the default.
     */
    private static final int volumeMaxLayers = Integer.getInteger("model-volume-max-layers", 20);
    private static final double volumeMinLayerHeight = readSystemDouble("model-volume-min-layer-height", 1000.0);
    private static final double volumeCleanTolerance = readSystemDouble("model-volume-clean-tolerace", 100.0);
    private static final double volumeMergeTolerance = readSystemDouble("model-volume-merge-tolerance", 5000.0);
    private static final double volumeMinPolygon     = readSystemDouble("model-volume-min-polygon", 1.0);

    /**
     * One parameter object shared by LayeredVolumeCalculator.calculateValue and
     * visualizeProperties, so the computed volume and its visualization use the same layering
     * settings.
     */
    private static final VolumeCalculator.Parameters volumeParameters = new VolumeCalculator.Parameters(volumeMaxLayers,
        volumeMinLayerHeight, volumeCleanTolerance, volumeMergeTolerance, volumeMinPolygon);

    /**
     * Returns defaultValue when the property is unset. A set value is parsed, echoed to standard
     * output and returned. Any parse failure is printed to standard error with the property name
     * and its message, and the default is returned instead of failing class loading.
     */
    private static double readSystemDouble(final String name, final double defaultValue)
    {
        try
        {
            String value = System.getProperty(name);
            if (value == null)
                return defaultValue;
            double dbl = Double.parseDouble(value);
            System.out.println("VM parameter " + name + " = " + dbl);
            return dbl;
        }
        catch (Exception e)
        {
            System.err.println("VM parameter " + name + " " + e.getMessage());
            return defaultValue;
        }
    }

    /**
     * Maps component classes to the source flag of their type instances.
     */
    private transient HashMap<Class<?>, Boolean> typeSourceMap;
    /**
     * Guid-to-component lookup used during import. It is transient, so it is null after
     * deserialization; getImportedObjects rebuilds it lazily from entities that carry a guid, and
     * importEnd drops it.
     */
    private transient Map<String, SEntity> importedObjects = null;
    /**
     * Null means not yet chosen; getMaterialSchema asks the plugin for the best schema on first
     * use and caches the answer.
     */
    private MaterialSchema materialSchema = null;
    /**
     * Null means not yet chosen; getDomain resolves it through the plugin on first use and caches
     * it.
     */
    private BuildingIndustryDomains domain = null;
    /**
     * Created by the first addSelectionSet; null means none. It is serialized with the model and
     * cleared by delete.
     */
    private Collection<SelectionSet<IComponent>> selectionSets = null;

    private static final Logger logger4 = LoggerFactory.getLogger(SModel.class);
    /**
     * Whether entities use IfcColor: 0 not set, 1 yes, 2 no.
     */
    private int useIfcColors = 0;

    /**
     * getApplicationName turns null into an empty string and stores it, so callers never receive
     * null.
     */
    private String applicationName = null;

    /**
     * Created lazily and added to the model by getCoordinateSystem. ensureOneRootCoordinateSystem
     * makes it the origin of every other parentless root system.
     */
    private CoordinateSystem coordinateSystem = null;

    /**
     * Holds the ordinal of an UpdateStrategy constant, so the saved value depends on the order of
     * the enum constants. -1 means unset, which getUpdateStrategy reports as null. readObject
     * falls back to UPDATE when the stream lacks the field.
     */
    private int updateStrategyOrdinal = -1;

    /**
     * Transient, so templates are not written with the model and the list is null again after
     * reading.
     */
    private transient List<HyperlinkTemplate> hyperlinkTemplates = null;

    /**
     * Calculated volume.
     */
    public DoubleProperty volume = new DoubleProperty(this, 0, 3);

    /**
     * Transient; writeObject and readObject carry it through the stream as text in
     * globalCoordinateSettingSerialized.
     */
    private transient GlobalCoordinateSettings globalCoordinateSettings = null;

    /**
     * Serialized form of the transient global coordinate settings, set only while the model is written.
     */
    private String globalCoordinateSettingSerialized = null;

    /**
     * Creates a new Model
     */
    public SModel()
    {
        // Binds the volume property to its calculator as soon as the model exists.
        setCalculators();
    }

    /**
     * Creates a new Model
     */
    public SModel(String name)
    {
        super(name);
        setCalculators();
    }

    @Override
    public void setCalculators()
    {
        // Base calculators are installed first; volume is then bound to the single shared
        // LayeredVolumeCalculator instance.
        super.setCalculators();

        volume.setDoubleCalculator(LayeredVolumeCalculator.INSTANCE);
    }

    /**
     * Returns the main coordinate system of this model.
     *
     * @return Main coordinate system.
     */
    public CoordinateSystem getCoordinateSystem()
    {
        // Created once, owned by this model and added to it, so every later call returns the same
        // instance.
        if (coordinateSystem == null)
        {
            coordinateSystem = new CoordinateSystem(this);
            add(coordinateSystem);
        }
        return coordinateSystem;
    }

    /**
     * @return the materialSchema
     */
    public MaterialSchema getMaterialSchema()
    {
        // Only the first call asks ProductModelHandlingPlugin. Passing null to setMaterialSchema
        // makes the next call ask again.
        if (materialSchema == null)
        {
            materialSchema = ProductModelHandlingPlugin.getInstance().getBestMaterialSchema(this);
        }
        return materialSchema;
    }

    /**
     * @return Whether all entities should use IfcColor.
     */
    public boolean isUseIfcColors()
    {
        // 0 defers to the plugin on every call, without caching. 1 reads as yes, and any other
        // stored value, 2 in practice, reads as no.
        switch (useIfcColors)
        {
        case 0: //not set
            return ProductModelHandlingPlugin.getInstance().isUseIfcColors(this);
        default:
            return useIfcColors == 1;
        }
    }

    /**
     * @param useIfcColors Set whether all entities should use IfcColor.
     */
    public void setUseIfcColors(boolean useIfcColors)
    {
        // Storing 1 or 2 marks the choice as explicit, so isUseIfcColors stops consulting the
        // plugin. recalculateMaterials then recomputes materials for visible geometries.
        this.useIfcColors = useIfcColors ? 1 : 2;
        recalculateMaterials();
    }

    /**
     * @return the domain
     */
    public BuildingIndustryDomains getDomain()
    {
        // Resolved through the plugin on first use; setDomain replaces the cached value and marks
        // the model modified.
        if (domain == null)
        {
            domain = ProductModelHandlingPlugin.getInstance().getBestBuildingIndustryDomain(this);
        }
        return domain;
    }

    public String getApplicationName()
    {
        if (applicationName == null)
        {
            applicationName = "";
        }
        return applicationName;
    }

    /**
     *
     * @param domain the domain to set
     */
    public void setDomain(BuildingIndustryDomains domain)
    {
        // Marks the model modified; setApplicationName and setUseIfcColors do not.
        this.domain = domain;
        setModified();
    }

    /**
     *
     * @param applicationName the applicationName to set
     */
    public void setApplicationName(String applicationName)
    {
        this.applicationName = applicationName;
    }

    /**
     * Sets the update strategy.
     *
     * @param updateStrategy Update strategy to set for this model.
     * @return true if the update strategy is updated; false if the passed value is the same as earlier.
     */
    public boolean setUpdateStrategy(UpdateStrategy updateStrategy)
    {
        // Compares ordinals and returns true only on a real change; setting the current strategy
        // again returns false. A null argument throws NullPointerException at ordinal().
        if (updateStrategyOrdinal != updateStrategy.ordinal())
        {
            updateStrategyOrdinal = updateStrategy.ordinal();
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns the update strategy.
     *
     * @return Update strategy of this model.
     */
    public UpdateStrategy getUpdateStrategy()
    {
        // A negative ordinal, the initial -1, means no strategy was set and yields null.
        return (updateStrategyOrdinal < 0) ? null : UpdateStrategy.values()[updateStrategyOrdinal];
    }

    /**
     * @param materialSchema the materialSchema to set
     */
    public void setMaterialSchema(MaterialSchema materialSchema)
    {
        // May be set to null, in which case the next getMaterialSchema asks the plugin again.
        // Materials are recalculated in either case.
        this.materialSchema = materialSchema;
        recalculateMaterials();
    }

    /**
     * Recomputes the material of each visible geometry of every SEntity with that geometry's own
     * material calculator, and writes only changed values to the property and to the 3D scene.
     * Rendering is stopped for the whole batch and restarted in finally, so an exception still
     * resumes rendering. A failure to store one material is printed and the loop continues with
     * the next entity.
     */
    private void recalculateMaterials()
    {
        Java3dPlugin java3dPlugin = Java3dPlugin.getInstance();
        try
        {
            java3dPlugin.stopRendering();
            Enumeration<SEntity> entities = getEntities(SEntity.class);
            while (entities.hasMoreElements())
            {
                SEntity entity = entities.nextElement();
                GEntity geometry = entity.getGeometry();
                if (geometry != null && geometry.getPresentationType() == GEntity.VISIBLE)
                {
                    // The unchecked cast relies on the material property's calculator producing
                    // MaterialInfo values.
                    IObjectCalculator<MaterialInfo> calculator =
                            (IObjectCalculator<MaterialInfo>)geometry.material.getCalculator();
                    MaterialInfo newMaterial = calculator.calculateValue(geometry);
                    MaterialInfo oldMaterial = geometry.material.getValue();
                    // Equal materials are skipped, so unchanged geometries cause no property write
                    // and no scene update.
                    if (!newMaterial.equals(oldMaterial))
                    {
                        try
                        {
                            geometry.material.setValue(newMaterial, true);
                            java3dPlugin.getSceneModel().setMaterialInfo(entity, newMaterial);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        finally
        {
            java3dPlugin.startRendering();
        }
    }

    /**
     * @throws IOException
     * @throws ClassNotFoundException
     */
    @SuppressWarnings({"unchecked"})
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // Every field is read by name and first looked up in the stream's class descriptor. A
        // field missing from the stream stays at its Java default, because field initializers of
        // this class do not run during deserialization.
        ObjectInputStream.GetField fields = in.readFields();
        ObjectStreamClass objectStreamClass = fields.getObjectStreamClass();

        if (objectStreamClass.getField("domain") != null)
        {
            domain = (BuildingIndustryDomains)fields.get("domain", null);
        }
        if (objectStreamClass.getField("materialSchema") != null)
        {
            materialSchema = (MaterialSchema)fields.get("materialSchema", null);
        }
        if (objectStreamClass.getField("applicationName") != null)
        {
            applicationName = (String)fields.get("applicationName", null);
        }
        if (objectStreamClass.getField("coordinateSystem") != null)
        {
            coordinateSystem = (CoordinateSystem)fields.get("coordinateSystem", null);
        }
        if (objectStreamClass.getField("useIfcColors") != null)
        {
            // A missing field leaves 0, meaning not set, so the plugin decides the colour mode.
            useIfcColors = fields.get("useIfcColors", 0);
        }
        if (objectStreamClass.getField("selectionSets") != null)
        {
            selectionSets = (Collection<SelectionSet<IComponent>>) fields.get("selectionSets", null);
        }

        // A stored map is used as it is. Otherwise a map is built from the per-class fileTypeOrder
        // flags when the stream holds the wall flag, and an empty map is used when it does not, so
        // typeSourceMap is never null after reading.
        HashMap<Class<?>, Boolean> tsMap = null;
        if (objectStreamClass.getField("typeSourceMap") != null)
        {
            tsMap = (HashMap<Class<?>, Boolean>) fields.get("typeSourceMap", null);
        }
        if (tsMap == null)
        {
            tsMap = new HashMap<Class<?>, Boolean>();
            if (fields.getObjectStreamClass().getField("fileTypeOrderWallType") != null)
            {
                tsMap.put(SWall.class, fields.get("fileTypeOrderWallType", true));
                tsMap.put(SSlab.class, fields.get("fileTypeOrderSlabType", true));
                tsMap.put(SRoof.class, fields.get("fileTypeOrderRoofType", false));
                tsMap.put(SBeam.class, fields.get("fileTypeOrderBeamType", true));
                tsMap.put(SColumn.class, fields.get("fileTypeOrderColumnType", true));
                tsMap.put(SDoor.class, fields.get("fileTypeOrderDoorType", false));
                tsMap.put(SWindow.class, fields.get("fileTypeOrderWindowType", false));
                tsMap.put(SObject.class, fields.get("fileTypeOrderObjectType", true));
                tsMap.put(SSpace.class, fields.get("fileTypeOrderSpaceType", true));
            }
        }
        typeSourceMap = tsMap;

        if (objectStreamClass.getField("volume") != null)
        {
            volume = (DoubleProperty) fields.get("volume", null);
        }
        // The field initializer did not run, so a stream without volume would leave it null. A
        // fresh property is created in that case.
        if (volume == null)
        {
            volume = new DoubleProperty(this, 0, 3);
        }

        // A stream without this field yields UPDATE, not the unset value -1 that a new model has.
        updateStrategyOrdinal = fields.get("updateStrategyOrdinal", UpdateStrategy.UPDATE.ordinal());
        // Each boundary found through SBoundedBy with the false flag is unrelated with that flag
        // and related again with the true flag, so after reading these links exist in the true
        // form.
        Enumeration<SSpace> spaces = getEntities(SSpace.class);
        while (spaces.hasMoreElements())
        {
            SSpace space = spaces.nextElement();
            SortedSet<SSpaceBoundary> bounds = space.getRelated(SBoundedBy.class, false);
            for (SSpaceBoundary bound : bounds)
            {
                space.unrelate(SBoundedBy.class, bound, false);
                space.relate(SBoundedBy.class, bound, true);
            }
        }
        // Only the root model, one with no containing model, converts the mapped geometries of its
        // submodels; each conversion moves its source geometries into that root.
        if (getModel() == null)
        {
            Enumeration<SModel> models = getEntities(SModel.class);
            while (models.hasMoreElements())
            {
                SModel submodel = models.nextElement();
                submodel.convertToMappedGeometries();
            }
        }

        // The text form exists only for the stream. It is decoded into the transient settings and
        // then cleared, the reverse of writeObject.
        globalCoordinateSettingSerialized = (String)fields.get("globalCoordinateSettingSerialized", null);
        globalCoordinateSettings = globalCoordinateSettingSerialized != null
            ? GlobalCoordinateSettings.deserialize(globalCoordinateSettingSerialized) : null;
        globalCoordinateSettingSerialized = null;
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // Encodes the transient settings into the serialized text field just before the default
        // write, so they travel in the stream; null settings are written as null.
        globalCoordinateSettingSerialized = globalCoordinateSettings != null
            ? globalCoordinateSettings.serialize() : null;
        out.defaultWriteObject();
    }

    /**
     * Returns the global coordinate settings, i.e. offsets or 'relative to global coordinate system'. Value
     * may be null if none defined!
     * @return Global coordinate settings of this model.
     */
    public GlobalCoordinateSettings getGlobalCoordinateSettings()
    {
        return globalCoordinateSettings;
    }

    /**
     * Sets the global coordinate settings of this model, i.e. offsets or 'relative to global coordinate system'.
     * @param globalCoordinateSettings Global coordinate settings to set for this model.
     */
    public void setGlobalCoordinateSettings(GlobalCoordinateSettings globalCoordinateSettings)
    {
        this.globalCoordinateSettings = globalCoordinateSettings;
    }

    @Override
    protected Map<Class<? extends Relation>, Class<? extends Relation>> getDeprecatedRelationsMap()
    {
        // Maps each relation class to the class that replaces it: SSequences to SDefinesByType and
        // SOperatesOn to SCoversElements. A new map is built on every call.
        Map<Class<? extends Relation>, Class<? extends Relation>> deprecatedRelations = new HashMap<Class<? extends Relation>, Class<? extends Relation>>();
        deprecatedRelations.put(SSequences.class, SDefinesByType.class);
        deprecatedRelations.put(SOperatesOn.class, SCoversElements.class);

        return deprecatedRelations;
    }

    /**
     * Resets display names and quick geometries in this model and its submodels.
     */
    public void resetDisplayNamesAndQuickGeometries()
    {
        // clear names in this model
        Enumeration<SEntity> entities = getEntities(SEntity.class);
        // Resets the cached display name and quick geometry of each SEntity in this model before
        // recursing, so every level of the submodel tree is refreshed.
        while (entities.hasMoreElements())
        {
            SEntity entity = entities.nextElement();
            entity.resetDisplayName();
            entity.resetQuickGeometry();
        }

        // recurse to submodels
        Enumeration<SModel> models = getEntities(SModel.class);
        while (models.hasMoreElements())
        {
            models.nextElement().resetDisplayNamesAndQuickGeometries();
        }
    }

    @Override
    public void setShortName(String shortName)
    {
        // After the short name changes, display names and quick geometries are reset across this
        // model and all its submodels so they are rebuilt.
        super.setShortName(shortName);

        resetDisplayNamesAndQuickGeometries();
    }

    public void addHyperlinkTemplate(HyperlinkTemplate template)
    {
        // The list is created on the first add, and the same template may be added more than once.
        if (hyperlinkTemplates == null)
            hyperlinkTemplates = new ArrayList<HyperlinkTemplate>();
        hyperlinkTemplates.add(template);
    }

    public void removeHyperlinkTemplate(HyperlinkTemplate template)
    {
        // Removing from an unset list does nothing; only the first equal template is removed.
        if (hyperlinkTemplates != null)
            hyperlinkTemplates.remove(template);
    }

    public void setHyperlinkTemplates(List<HyperlinkTemplate> hyperlinkTemplates)
    {
        // A null argument leaves the templates unchanged. Otherwise the elements are copied into
        // this model's own list, so later changes to the caller's list do not affect it.
        if (hyperlinkTemplates != null)
        {
            if (this.hyperlinkTemplates == null)
                this.hyperlinkTemplates = new ArrayList<HyperlinkTemplate>(hyperlinkTemplates);
            else
            {
                @SuppressWarnings({"all"})
                List<HyperlinkTemplate> templates = this.hyperlinkTemplates;
                templates.clear();
                templates.addAll(hyperlinkTemplates);
            }
        }
    }

    public List<HyperlinkTemplate> getHyperlinkTemplates()
    {
        // Callers get a read-only view that reflects later changes, so templates are modified only
        // through the add, remove and set methods.
        if (hyperlinkTemplates != null)
            return Collections.unmodifiableList(hyperlinkTemplates);
        return Collections.emptyList();
    }

    /**
     * Remove unused mapping sources: geometries that are not mapped, have no parent and belong to no
     * component are deleted unless another geometry still uses them.
     */
    public void removeUnusedMappingSources()
    {
        // Order matters: assignGeometryParents first gives CSG and multi geometries a parent
        // where one can be found, so the getParent() check below sees it.
        Collection<GEntity> entitiesToRemove = new ArrayList<GEntity>();

        // Parents must be assigned before the scan, because the candidate test below relies on
        // getParent().
        assignGeometryParents();

        // Gathers every geometry reachable as a CSG operand or MultiGeometry member of any
        // non-mapped geometry. A candidate found there is still in use and is spared.
        HashSet<GEntity> entitiesInLib = new HashSet<GEntity>();
        Enumeration<GEntity> gentities = getEntities(GEntity.class, Utils.ACCEPT_ALL_FILTER, false);
        while (gentities.hasMoreElements())
        {
            GEntity gentity = gentities.nextElement();
            if (!(gentity instanceof MappedGeometry))
            {
                if (gentity.getRelated(IsMappedBy.class, true).isEmpty()
                    && gentity.getParent() == null
                    && gentity.getRelated(SHasGeometry.class, false).isEmpty())
                {
                    // Possibly duplicate class nodes - remove child geometries
                    detachGeometryChildren(gentity);
                    entitiesToRemove.add(gentity);
                }
                // Runs after a candidate's children were detached, so the candidate no longer
                // protects its former children; only other geometries that still hold them keep
                // them.
                collectGeometryChildren(gentity, entitiesInLib);
            }
        }

        for (GEntity entity : entitiesToRemove)
        {
            // Candidates are deleted only after the full scan, and only when no other geometry
            // still holds them as an operand or member.
            if (!entitiesInLib.contains(entity))
                entity.delete();
        }
    }

    /**
     * For each CSGSolid or MultiGeometry, keeps the existing parent or else takes the first owner
     * found through SHasGeometry. When neither exists, setParent is called with null.
     */
    private void assignGeometryParents()
    {
        Enumeration<GEntity> gentities = getEntities(GEntity.class, Utils.ACCEPT_ALL_FILTER, false);
        while (gentities.hasMoreElements())
        {
            GEntity gentity = gentities.nextElement();
            if (gentity instanceof CSGSolid || gentity instanceof MultiGeometry)
            {
                Item parent = gentity.getParent();
                if (parent == null)
                {
                    SortedSet<Item> ptgs = gentity.getRelated(SHasGeometry.class, false);
                    if (!ptgs.isEmpty())
                         parent = ptgs.first();
                }
                gentity.setParent(parent);
            }
        }
    }

    /**
     * MultiGeometry members are dropped by setting an empty list. CSG operands are cleared, and
     * operands that are themselves CSG solids are detached recursively, while a MultiGeometry
     * operand keeps its members. No geometry is deleted here.
     */
    private void detachGeometryChildren(GEntity gentity)
    {
        if (gentity instanceof MultiGeometry)
        {
            List<GEntity> emptyGeometries = Collections.emptyList();
            MultiGeometry mgeom = (MultiGeometry)gentity;
            mgeom.setGeometries(emptyGeometries);
        }
        else if (gentity instanceof CSGSolid)
        {
            CSGSolid csgs = (CSGSolid)gentity;
            GEntity child1 = (GEntity)csgs.getChild1();
            GEntity child2 = (GEntity)csgs.getChild2();
            csgs.setChild1(null);
            csgs.setChild2(null);
            if (child1 instanceof CSGSolid)
                detachGeometryChildren((CSGSolid)child1);
            if (child2 instanceof CSGSolid)
                detachGeometryChildren((CSGSolid)child2);
        }
    }

    /**
     * Walks CSG operands and MultiGeometry members depth-first and adds each one to entitiesInLib.
     * A null operand is added as null and ends the recursion there, since null is not an instance
     * of either type.
     */
    private void collectGeometryChildren(GEntity gentity, HashSet<GEntity> entitiesInLib)
    {
        if (gentity instanceof CSGSolid)
        {
            CSGSolid csgs = (CSGSolid)gentity;
            GEntity child1 = (GEntity)csgs.getChild1();
            GEntity child2 = (GEntity)csgs.getChild2();
            entitiesInLib.add(child1);
            entitiesInLib.add(child2);
            collectGeometryChildren(child1, entitiesInLib);
            collectGeometryChildren(child2, entitiesInLib);
        }
        else if (gentity instanceof MultiGeometry)
        {
            MultiGeometry multiGeometry = (MultiGeometry)gentity;
            Collection<GEntity> geometries = multiGeometry.getGeometries();
            entitiesInLib.addAll(geometries);
            for (GEntity entity : geometries)
            {
                collectGeometryChildren(entity, entitiesInLib);
            }
        }
    }

    /**
     * Prepare for mass import.
     */
    public void importStart()
    {
        // Puts Property into its held state; importEnd releases it in its finally block.
        Property.holdMethods();
    }

    /**
     * Cleanup after mass import.
     */
    public void importEnd()
    {
        // Holds methods itself if importStart was not called, so the cleanup always runs held. The
        // release in finally happens in both cases.
        boolean methodsNotHeld = !Property.getMethodHold();
        if (methodsNotHeld)
            Property.holdMethods();
        // Runs first, so a door or window without geometry gets one from its opening before the
        // geometry test below can delete it.
        assignOpeningGeometriesToDoorsAndWindows();

        ArrayList<SEntity> deleteEntities = new ArrayList<SEntity>();
        HashSet<Entity> entities = new HashSet<Entity>();
        // Collects every coordinate system still in use, starting with the model's own;
        // deleteUnusedCoordinateSystems deletes the rest.
        HashSet<CoordinateSystem> systems = new HashSet<CoordinateSystem>();
        systems.add(getCoordinateSystem());
        try
        {
            Enumeration<SEntity> e = getEntities(SEntity.class);
            while (e.hasMoreElements())
            {
                SEntity se = e.nextElement();
                CoordinateSystem cs = se.getCoordinateSystem();
                if (cs != null)
                    systems.add(cs);
                // Components of classes the filtering plugin does not support are neither deleted
                // nor stripped, but their coordinate system was already counted as used.
                if (!FilteringPlugin.getInstance().isSupportedClass(se.getClass()))
                    continue;
                if (se.getRelated(SHasGeometry.class, true).isEmpty())
                {
                    // Components without geometry and without decomposition relations are deleted
                    entities.clear();
                    // The shared set is cleared first because the lookup appends into it. A
                    // component stays only if the SDecomposes lookup finds at least one entity.
                    se.getRelated(SDecomposes.class, true, Entity.class, 1, entities);
                    if (entities.isEmpty())
                        deleteEntities.add(se);
                }
                else
                {
                    // remove the values of the geometry references
                    Collection<Property<?>> references = se.findRelation(SHasGeometry.class).getTo();
                    for (Property<?> p : references)
                        p.removeValue();
                }
            }
            // Runs before the deletions, so the coordinate systems of components deleted below are
            // still counted as used.
            deleteUnusedCoordinateSystems(systems);
            if (!deleteEntities.isEmpty())
                logger4.warn("Deleting {} components without geometry", deleteEntities.size());
            for (SEntity se : deleteEntities)
            {
                // Deletes with children, so the voids, fills and decomposition parts reached from
                // each component go too.
                deleteImportedEntity(se, true);
            }
            // Each remaining parentless root system is hung under the model's system and mapped
            // geometries are wrapped. The guid map is then dropped, and getImportedObjects
            // rebuilds it on demand.
            ensureOneRootCoordinateSystem();
            convertToMappedGeometries();
            importedObjects = null;
        }
        finally
        {
            Property.releaseMethods();
        }
    }

    /**
     * The first pass clears origins that point to deleted systems and marks every live origin as
     * used, so any system that serves as another's origin survives, even when that other system is
     * itself deleted below. The second pass deletes systems that are neither GEntity instances nor
     * marked as used; they are collected first and deleted afterwards.
     */
    private void deleteUnusedCoordinateSystems(HashSet<CoordinateSystem> systems)
    {
        Enumeration<CoordinateSystem> csEnum = getEntities(CoordinateSystem.class);
        while (csEnum.hasMoreElements())
        {
            CoordinateSystem cs = csEnum.nextElement();
            CoordinateSystem other = cs.origin.getValue();
            if (other != null)
            {
                if (other.isDeleted())
                    cs.origin.setValue(null);
                else
                    systems.add(other);
            }
        }
        ArrayList<CoordinateSystem> unused = new ArrayList<CoordinateSystem>();
        csEnum = getEntities(CoordinateSystem.class);
        while (csEnum.hasMoreElements())
        {
            CoordinateSystem cs = csEnum.nextElement();
            if ((!(cs instanceof GEntity))
                && (!systems.contains(cs)))
            {
                unused.add(cs);
            }
        }
        for (CoordinateSystem cs : unused)
            cs.delete();
    }

    /**
     * Each non-mapped geometry that has IsMappedBy relations and a parent entity inside a model
     * becomes a shared source. It loses its parent, and a new MappedGeometry wrapping it takes its
     * place under that parent, carrying over its transformation, imported material and layer
     * membership. Wrappers are added to this model and sources move to the root model, both only
     * if they were not deleted in the meantime.
     */
    private void convertToMappedGeometries()
    {
        ArrayList<GEntity> convertedSources = new ArrayList<GEntity>();
        ArrayList<MappedGeometry> convertedTargets = new ArrayList<MappedGeometry>();

        Enumeration<GEntity> e = getEntities(GEntity.class, null, false);
        while (e.hasMoreElements())
        {
            GEntity ge = e.nextElement();
            if (ge instanceof MappedGeometry)
                continue;

            @SuppressWarnings({"unchecked"})
            SortedSet<IsMappedBy> isMappedBy = ge.getRelated(IsMappedBy.class);
            Item parent = ge.getParent();

            // Skips geometries with no mapping relation, a parent that is not an Entity, or a
            // parent entity that belongs to no model.
            if (isMappedBy.isEmpty() || !(parent instanceof Entity) || ((Entity)parent).getModel() == null)
                 continue;

            // These values are captured before the parent is cleared and are then copied onto the
            // wrapper.
            TransformationMatrix transformation = ge.getTransformation();
            MaterialInfo mi = ge.getImportedMaterialInfo();
            Layer layer = ge.getLayer();

            // Remove parent from source geometry
            ge.setParent(null);
            convertedSources.add(ge);

            // Wrap source geometry in a mapped geometry
            MappedGeometry mg = new MappedGeometry((Entity)parent, ge);
            mg.setImportedMaterialInfo(mi);
            mg.setTransformation(transformation);
            mg.setParent(parent);

            if (layer != null)
            {
                layer.relate(Groups.class, mg);
                layer.unrelate(Groups.class, ge);
            }
            convertedTargets.add(mg);

            // A component parent gives the wrapper its own coordinate system as origin and takes
            // the wrapper as its geometry in place of the source. A MultiGeometry parent swaps the
            // wrapper in at the source's position. Other parents reach the wrapper only through
            // setParent.
            if (parent instanceof SEntity)
            {
                SEntity related = (SEntity)parent;
                mg.origin.setValue(related.getCoordinateSystem(), true);
                related.unrelate(SHasGeometry.class, ge);
                related.setGeometry(mg);
            }
            else if (parent instanceof MultiGeometry)
            {
                MultiGeometry multiGeometry = (MultiGeometry)parent;
                multiGeometry.replaceGeometry(ge, mg);
            }
        }
        for (MappedGeometry mg : convertedTargets)
        {
            if (!mg.isDeleted())
                add(mg);
        }

        // Clear the origin of source geometries and add them to the root model
        Model model = getRootModel();
        for (GEntity ge : convertedSources)
        {
            if (!ge.isDeleted())
            {
                // The source's origin is cleared and its hash is reset before it joins the root
                // model as a shared source.
                ge.origin.setValue(null);
                ge.resetGeometryHashValue();
                model.add(ge);
            }
        }
    }

    /**
     * Collects the root of every SEntity's coordinate system and drops the model's own. Each
     * remaining root without an origin gets the model's system as origin, with the change
     * propagated, so those chains end at the model's system. The capacity of 501 only presizes the
     * set.
     */
    public void ensureOneRootCoordinateSystem()
    {
        // Collect all coordinate systems and their root coordinate systems
        HashSet<CoordinateSystem> collected = new HashSet<CoordinateSystem>(501);
        collectRootCoordinateSystems(SEntity.class, collected);

        // The model's own coordinate system stays the root
        collected.remove(getCoordinateSystem());
        for (CoordinateSystem cs : collected)
        {
            if (cs.origin != null)
            {
                if (cs.origin.getValue() == null)
                {
                    cs.origin.setValue(getCoordinateSystem(), true);
                    cs.origin.propagateChange(true);
                }
            }
        }
    }

    private void collectRootCoordinateSystems(Class<?> entityClass, HashSet<CoordinateSystem> allRootSystems)
    {
        // Each non-null coordinate system contributes its root; the set merges roots shared by
        // many entities.
        Enumeration<SEntity> entities = getEntities((Class) entityClass);
        while (entities.hasMoreElements())
        {
            SEntity ese = entities.nextElement();
            CoordinateSystem cs = ese.getCoordinateSystem();
            if (cs != null)
            {
                allRootSystems.add(cs.getRootCoordinateSystem());
            }
        }
    }

    /**
     * @return the typeSourceMap
     */
    public HashMap<Class<?>, Boolean> getTypeSourceMap()
    {
        // Null on a newly constructed model; after deserialization it is always a map, possibly
        // empty.
        return typeSourceMap;
    }

    /**
     * @param typeSourceMap the typeSourceMap to set
     */
    public void setTypeSourceMap(HashMap<Class<?>, Boolean> typeSourceMap)
    {
        this.typeSourceMap = typeSourceMap;
    }

    /**
     * Deletes component imported into this model and related geometries.
     *
     * @param entity Component to delete.
     * @param withChildren Whether children entities should be deleted, too.
     */
    public void deleteImportedEntity(SEntity entity, boolean withChildren)
    {
        // Null, already deleted, guid-less and SCompartment components are left alone. The null
        // and guid-less cases print a message first.
        if (entity == null)
        {
            System.out.println("SModel:deleteImportedEntity, trying to delete NULL");
            return;
        }
        else if (entity.isDeleted())
        {
            return;
        }
        else
        {
            String guid = entity.getUniqueId();
            if (guid == null)
            {
                System.out.println("SModel:deleteImportedEntity, trying to delete " +
                    entity.toString()
                    + (" , which has no UniqueId."));
                return;
            }

            if (entity instanceof SCompartment)
                return;

            // The geometries related to each geometry through Cuts with the false flag are read
            // before it is deleted, then deleted through the same routine.
            GEntity[] geometries = entity.getGeometries();
            for (int i = 0; i < geometries.length; i++)
            {
                SortedSet<GEntity> relatedDueGeometries = geometries[i].getRelated(Cuts.class, false);
                deleteGeometryEntity(geometries[i]);
                for (GEntity geometryToCut : relatedDueGeometries)
                {
                    deleteGeometryEntity(geometryToCut);
                }
            }
            // Children are gathered into a set, so an entity reached through several relations is
            // deleted once, and recursion passes withChildren on. Which relations count depends on
            // the class: spaces add bounding entities, storeys and buildings add contained
            // entities, groups add grouped entities.
            if (withChildren)
            {
                HashSet<SEntity> entles = new HashSet<SEntity>();

                entity.getRelated(SVoids.class, false, SEntity.class, 1, entles);
                entity.getRelated(SPartiallyVoids.class, false, SEntity.class, 1, entles);
                entity.getRelated(SFills.class, false, SEntity.class, 1, entles);
                entity.getRelated(SDecomposes.class, true, SEntity.class, 1, entles);

                if (entity instanceof SSpace)                              //Spaces
                {
                    entity.getRelated(SBoundedBy.class, true, SEntity.class, 1, entles);         //boundedBy related
                }
                else if (entity instanceof SBuildingStorey || entity instanceof SBuilding) //Storeys and bldg
                {
                    entity.getRelated(SContains.class, true, SEntity.class, 1, entles);          //contained related
                }
                else if (entity instanceof SGroup)
                {
                    entity.getRelated(Groups.class, true, SEntity.class, 1, entles);
                }

                for (SEntity se : entles)
                {
                    deleteImportedEntity(se, withChildren);
                }
            }

            // The entity is deleted after its children and then dropped from the guid map, so a
            // later getEntityWithGuid for the same guid creates a fresh entity.
            entity.delete();
            if (importedObjects != null)
                importedObjects.remove(guid);
        }
    }

    /**
     * Deletes geometry entity and its relations
     *
     * @param gentity
     */
    private void deleteGeometryEntity(GEntity gentity)
    {
        // A geometry that is a mapping source is not deleted. The first wrapper whose parent is a
        // component or a MultiGeometry is deleted and the source takes its place there; a
        // component gets the source with its own coordinate system as origin. Only one wrapper is
        // handled per call, and nothing changes if no wrapper has such a parent. A geometry
        // without wrappers loses its external presentation and is deleted.
        if (gentity != null)
        {
            SortedSet<MappedGeometry> relations = gentity.getRelated(IsMappedBy.class, true, MappedGeometry.class);
            if (relations.size() > 0)
            {
                for (MappedGeometry mgeom : relations)
                {
                    Item parent = mgeom.getParent();

                    if (parent instanceof SEntity)
                    {
                        SEntity sEntity = (SEntity)parent;
                        removeExternalPresentation(mgeom);
                        mgeom.delete();
                        gentity.getParent().unrelate(SHasGeometry.class, gentity);
                        gentity.origin.setValue(sEntity.getCoordinateSystem(), true);
                        sEntity.addGeometry(gentity);
                        break;
                    }
                    else if (parent instanceof MultiGeometry)
                    {
                        MultiGeometry multiGeometry = (MultiGeometry)parent;
                        multiGeometry.replaceGeometry(mgeom, gentity);
                        removeExternalPresentation(mgeom);
                        mgeom.delete();
                        break;
                    }
                }
            }
            else
            {
                removeExternalPresentation(gentity);
                gentity.delete();
            }
        }
    }

    private void removeExternalPresentation(GEntity gentity)
    {
        // Only a geometry attached to an external program has a presentation to remove; otherwise
        // nothing happens.
        ExternalProgramInterface extProgIf = gentity.getExternalProgramInterface();
        if (extProgIf != null)
        {
            extProgIf.removePresentation(gentity);
        }
    }

    /**
     * Relate object type entity to building storey
     *
     * @param entity
     * @param uniqId
     */
    public void relateToBuildingStorey(SEntity entity, String uniqId)
    {
        Class slclass = SBuildingStorey.class;
        Class relcontains = SContains.class;

        if ((slclass != null) && (relcontains != null))
        {
            // Finds the first storey whose unique id equals uniqId and relates it to the entity
            // via SContains. The entity's coordinate system, created and added to the model when
            // missing, gets the storey's system as origin. With no matching storey the entity is
            // unchanged.
            Entity[] storeys = this.findAll(slclass);

            for (int i = 0; i < storeys.length; i++)
            {
                SBuildingStorey aim2o = (SBuildingStorey)storeys[i];
                if (aim2o.getUniqueId().equals(uniqId))
                {
                    aim2o.relate(relcontains, entity, true);
                    CoordinateSystem cs = entity.getCoordinateSystem();
                    if (cs == null)
                    {
                        cs = new CoordinateSystem(entity);
                        cs.origin.setValue(aim2o.getCoordinateSystem(), true);
                        add(cs);
                        entity.setCoordinateSystem(cs);
                    }
                    cs.origin.setValue(aim2o.getCoordinateSystem(), true);
                    break;
                }
            }
        }
    }

    public SEntity getEntityWithGuid(String guid, Class clazz)
    {
        // A null class returns null without any lookup.
        if (clazz == null)
        {
            return null;
        }
        // The lookup fills the map from the model on first use. An unknown guid creates an
        // instance of clazz, stamps the guid and registers it, so repeated calls with one guid
        // return the same entity. An entity already registered is returned even if its class
        // differs from clazz.
        SEntity o = getImportedObjects().get(guid);
        if (o == null)
        {
            o = (SEntity) create(clazz);
            o.setUniqueId(guid);
            importedObjects.put(guid, o);
        }
        return o;
    }

    /**
     * Assigns opening geometries to their doors and windows.
     */
    public void assignOpeningGeometriesToDoorsAndWindows()
    {
        // For each opening filled by a door or window that has no geometry, shares the opening's
        // geometry through a new MappedGeometry placed in the opening's coordinate system. Only
        // the first entity in the opening's SFills set is examined; other entities in that set are
        // ignored.
        Enumeration<SOpening> openings = getEntities(SOpening.class);
        while (openings.hasMoreElements())
        {
            SOpening opening = openings.nextElement();
            if (opening.getRelated(SFills.class, false).size() > 0)
            {
                Iterator<SEntity> fills = opening.<SEntity>getRelated(SFills.class, false).iterator();
                if (fills.hasNext())
                {
                    SEntity whatPort = fills.next();
                    if (!(whatPort instanceof SDoor) && !(whatPort instanceof SWindow))
                        continue;
                    if (whatPort.getGeometry() == null)
                    {
                        GEntity geometry = opening.getGeometry();
                        if (geometry != null)
                        {
                            // The transformation is read before unwrapping, so the new wrapper
                            // uses the opening's placement rather than the source's. A mapped
                            // opening geometry is unwrapped to its source, so the new wrapper
                            // points at the source and not at another wrapper.
                            TransformationMatrix transformationMatrix = geometry.getTransformation();
                            if (geometry instanceof MappedGeometry)
                                geometry = ((MappedGeometry)geometry).getSource();
                            MappedGeometry doorWindowGeometry = new MappedGeometry((Entity)whatPort, geometry);
                            doorWindowGeometry.setTransformation(transformationMatrix);
                            doorWindowGeometry.origin.setValue(opening.getCoordinateSystem(), true);
                            add(doorWindowGeometry);
                            whatPort.addGeometry(doorWindowGeometry);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void delete()
    {
        // The guid map and every selection set are emptied before the base model deletes itself.
        if (importedObjects != null)
        {
            importedObjects.clear();
            importedObjects = null;
        }

        if (selectionSets != null)
        {
            for (SelectionSet<IComponent> newSelectionSet : selectionSets)
            {
                newSelectionSet.clear();
            }
            selectionSets = null;
        }

        super.delete();
    }

    public boolean removeSelectionSet(SelectionSet<IComponent> selectionSet)
    {
        boolean result = false;
        // Returns true and marks the model modified only when a registered set is removed; null or
        // unknown sets return false.
        if (selectionSet != null
            && selectionSets != null
            && selectionSets.contains(selectionSet))
        {
            result = selectionSets.remove(selectionSet);
            if (result)
                setModified(true);
        }
        return result;
    }

    public boolean addSelectionSet(SelectionSet<IComponent> selectionSet)
    {
        boolean result = false;
        if (selectionSets == null)
        {
            selectionSets = new ArrayList<SelectionSet<IComponent>>();
        }

        // Rejects null and any set already present by equals, so each set is registered once; the
        // list is created even when nothing is added.
        if (selectionSet != null && !selectionSets.contains(selectionSet))
        {
            result = selectionSets.add(selectionSet);
            if (result)
                setModified(true);
        }
        return result;
    }

    public SelectionSet<IComponent>[] getSelectionSets()
    {
        SelectionSet<IComponent>[] selectionSetsArr;
        if (selectionSets != null)
        {
            // Returns a new array on each call, empty when no sets exist, so changing it does not
            // touch the model.
            selectionSetsArr = selectionSets.toArray(new SelectionSet[selectionSets.size()]);
        }
        else
        {
            selectionSetsArr = new SelectionSet[0];
        }
        return selectionSetsArr;
    }

    @Override
    public ConstraintModel[] getConstraintModels()
    {
        ArrayList<ConstraintModel> list = new ArrayList<ConstraintModel>();
        Enumeration<ConstraintModel> en = getEntities(ConstraintModel.class);
        while (en.hasMoreElements())
        {
            ConstraintModel m = en.nextElement();
            // Skips any constraint model whose containing model is itself a ConstraintModel, so
            // only models directly under a non-constraint model are listed.
            if (!(m.getModel() instanceof ConstraintModel))
            {
                list.add(m);
            }
        }
        return list.toArray(new ConstraintModel[list.size()]);
    }

    @Override
    public void addConstraintModel(ConstraintModel m)
    {
        add(m);
    }

    @Override
    public void removeConstraintModel(ConstraintModel m)
    {
        // Removal deletes the constraint model itself rather than just detaching it from this
        // model.
        m.delete();
    }

    /*
     * (non-Javadoc)
     * @see com.renlerex.sae.greenox.CheckingProjectInterface#getProductModel()
     */
    @Override
    public Model getProductModel()
    {
        return this;
    }

    /**
     * Set imported objects, imported with guids. A HashMap is used as it is;
     * other maps are copied into a HashMap.
     *
     * @param stringSEntityMap map of guid strings into corresponding SEntities
     */
    public final void setImportedObjects(Map<String, SEntity> stringSEntityMap)
    {
        // A HashMap argument is shared by reference, so later changes by the caller show through.
        // Any other map is copied into this model's own HashMap, replacing what it held.
        if (stringSEntityMap instanceof HashMap)
        {
            this.importedObjects = stringSEntityMap;
        }
        else
        {
            if (this.importedObjects == null)
            {
                this.importedObjects = new HashMap<String, SEntity>();
            }
            this.importedObjects.clear();
            this.importedObjects.putAll(stringSEntityMap);
        }
    }

    /**
     * Returns imported objects, imported with guids. If the map is empty,
     * it is filled from the entities of this model that have a guid.
     *
     * @return Map of guid strings to corresponding SEntities
     */
    @SuppressWarnings({"unused"})
    public final Map<String, SEntity> getImportedObjects()
    {
        if (importedObjects == null)
        {
            importedObjects = new HashMap<String, SEntity>();
        }
        // An empty map counts as unfilled, so while it stays empty each call rescans the model. If
        // several entities share a guid, the last one enumerated wins.
        if (importedObjects.isEmpty())
        {
            Enumeration<SEntity> e = getEntities(SEntity.class);
            while (e.hasMoreElements())
            {
                SEntity se = e.nextElement();
                String guid = se.getUniqueId();
                if (guid != null)
                {
                    importedObjects.put(guid, se);
                }
            }
        }
        return importedObjects;
    }

    public synchronized void addImportedObject(String guid, SEntity object)
    {
        // Registers or replaces one entry, creating the map if needed. A map that holds only such
        // entries is not empty, so getImportedObjects will not refill it from the model.
        if (importedObjects == null)
        {
            importedObjects = new HashMap<String, SEntity>();
        }
        importedObjects.put(guid, object);
    }

    @Override
    public boolean isVisualizableProperty(Property<?> property)
    {
        // Volume is visualizable in addition to whatever the base model allows.
        return super.isVisualizableProperty(property)
            || (property == volume);
    }

    @Override
    public void visualizeProperties(Set<Property<?>> props, String name)
    {
        super.visualizeProperties(props, name);

        // When volume is requested, the calculator's class filter and the shared parameters build
        // a layered visualization, passed a blue colour and the numbers shown. Nothing is sent to
        // the visualization plugin when no entity was produced.
        if (props.contains(volume))
        {
            EntityFilterInterface filter = LayeredVolumeCalculator.INSTANCE.createEntityFilter(this);
            Collection<SEntity> entities = new ArrayList<SEntity>();
            findAll(SEntity.class, filter, true, entities);
            Collection visualizationEntities = VolumeCalculator.createLayeredVolumeVisualization(entities,
                                                                                               volumeParameters,
                                                                                               new Color3f(0f, 0f, 1f),
                                                                                               0.95f,
                                                                                               1f);
            if (!visualizationEntities.isEmpty())
            {
                VisualizationPlugin.getInstance().visualize(new VisualizationEntityTask(visualizationEntities));
            }
        }
    }

    public void mergeIfcClassifications()
    {
        // Copies each IFC-sourced classification reference of a type to every entity defined by
        // that type, unless the entity already has a reference in that classification. Existing
        // entity references therefore win, and with two IFC references in one classification the
        // first iterated applies.
        Enumeration<SType> types = getEntities(SType.class);
        while (types.hasMoreElements())
        {
            SType type = types.nextElement();
            Collection<ClassificationReference> typeClassifications =
                type.getRelated(Classifies.class, false, ClassificationReference.class);
            for (ClassificationReference ref : typeClassifications)
            {
                if (ref.getSource() == ClassificationReference.Source.IFC)
                {
                    Classification classification = ref.getClassification();
                    String name = ref.getName();
                    String description = ref.getDescription();
                    Collection<SEntity> ents = type.getRelated(SDefinesByType.class, true, SEntity.class);
                    for (SEntity ent : ents)
                    {
                        ClassificationReference entRef = classification.getClassificationReference(ent);
                        if (entRef == null)
                        {
                            classification.setClassification(ent, name, description, ClassificationReference.Source.IFC);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean isUseUserInfo()
    {
        return true;
    }

    /**
     * Name of the extension property set that holds the model's categories.
     */
    private static final String ADDITIONAL_DATA = "Additional Data";

    private ObjectProperty<String[]> getCategoryProperty()
    {
        // Creates the Additional Data set and its Categories object property on demand, so the
        // result is never null; the value inside may still be null.
        PropertySet addDataSet = (PropertySet)getExtensionProperty(ADDITIONAL_DATA);
        if (addDataSet == null)
        {
            addDataSet = new PropertySet(this);
            addExtensionProperty(ADDITIONAL_DATA, addDataSet);
        }

        Property<?> categories = addDataSet.getProperty("Categories");
        if (categories == null)
        {
            categories = new ObjectProperty<String[]>(this);
            addDataSet.addProperty("Categories", categories);
        }

        @SuppressWarnings({"unchecked"})
        ObjectProperty<String[]> objectProperty = (ObjectProperty<String[]>)categories;
        return objectProperty;
    }

    /**
     * Set categories as it is.
     * @param categories Categories to set. May be null
     */
    private void setCategoryArray(String... categories)
    {
        // Stores the array without normalizing it; a call without arguments stores an empty array.
        getCategoryProperty().setValue(categories);
    }

    /**
     * Sets categories for this model.
     *
     * @param categories New categories for this model. Old categories are replaced with new ones.
     */
    public void setCategories(String... categories)
    {
        // Null clears the categories to an empty array. Otherwise values are trimmed, nulls and
        // blanks dropped, duplicates merged and the result sorted, e.g. {" b", "a", "a ", null}
        // becomes {"a", "b"}.
        if (categories == null)
            setCategoryArray();
        else
            setCategoryArray(normalizeCategories(categories));
    }

    private String[] normalizeCategories(String... categories)
    {
        // Uniqueness is decided after trimming; the sort uses natural String order, so it is
        // case-sensitive and uppercase letters come before lowercase ones.
        final HashSet<String> trimmedCategories = new HashSet<String>();
        for (String s : categories)
        {
            if (s != null && !s.trim().isEmpty())
            {
                trimmedCategories.add(s.trim());
            }
        }
        String[] normalized = trimmedCategories.toArray(new String[trimmedCategories.size()]);
        Arrays.sort(normalized);
        return normalized;
    }

    /**
     * Returns categories for this model.
     *
     * @return Categories for this model.
     */
    public String[] getCategories()
    {
        String[] returnedCategories = getCategoryProperty().getValue();
        // An unset value reads as an empty array, never null.
        return (returnedCategories != null) ? returnedCategories : new String[0];
    }

    /**
     * Adds the given categories and possible old categories.
     *
     * @param categories Categories to add.
     */
    public void addCategories(String... categories)
    {
        if (categories != null)
        {
            // A null argument changes nothing. Existing and new values are normalized together, so
            // duplicates between them collapse.
            ArrayList<String> categorySet = new ArrayList<String>(Arrays.asList(getCategories()));
            categorySet.addAll(Arrays.asList(categories));
            setCategoryArray(normalizeCategories(categorySet.toArray(new String[categorySet.size()])));
        }
    }

    /**
     * Remove the given categories from old categories.
     *
     * @param categories Categories to remove.
     */
    public void removeCategories(String... categories)
    {
        // Removal matches stored strings exactly, so an argument with extra spaces removes
        // nothing. The rest is stored without normalizing again.
        if (categories.length > 0)
        {
            ArrayList<String> categorySet = new ArrayList<String>(Arrays.asList(getCategories()));
            categorySet.removeAll(Arrays.asList(categories));
            setCategoryArray(categorySet.toArray(new String[categorySet.size()]));
        }
    }

    /**
     * Singleton calculator behind SModel.volume. It chooses which component classes to measure and
     * computes their layered volume with the shared parameters.
     */
    private static class LayeredVolumeCalculator implements TimeConsumingCalculator, IDoubleCalculator
    {
        private static final LayeredVolumeCalculator INSTANCE = new LayeredVolumeCalculator();

        @Override
        public double calculateValue(IComponent component)
        {
            try
            {
                // The current property is cleared before the model is searched. A component that
                // is not an SModel fails the cast inside the try, so it takes the fallback path.
                Property.setCurrentProperty(null);
                SModel model = (SModel)component;
                EntityFilterInterface allSupportedEntitiesFilter = createEntityFilter(model);
                Collection<SEntity> entities = new ArrayList<SEntity>();
                model.findAll(SEntity.class, allSupportedEntitiesFilter, true, entities);
                return VolumeCalculator.calculateLayeredVolume(entities, volumeParameters);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // Any exception is printed and the volume reported by the 3D scene model is returned
            // instead.
            return Java3dPlugin.getInstance().getSceneModel().getVolume();
        }

        private EntityFilterInterface createEntityFilter(SModel model)
        {
            ArrayList<Class> accepted = new ArrayList<Class>();

            // Classes are chosen in three tiers: structural classes present in the model, else
            // building-services classes, else SElement. E.g. a model with walls and pipes measures
            // only walls, while one with only pipes measures pipes. If not even SElement is
            // present, the filter gets an empty list.
            addPresentClasses(model, accepted, SSpace.class, SSlab.class, SWall.class,
                              SColumn.class, SBeam.class);

            if (accepted.isEmpty())
            {
                addPresentClasses(model, accepted, SDuct.class, SPipe.class, SCableCarrier.class,
                                  SPipeFitting.class, SDuctFitting.class, SCableCarrierFitting.class);
            }

            if (accepted.isEmpty())
            {
                addPresentClasses(model, accepted, SElement.class);
            }

            return new ClassesFilter(accepted);
        }

        private void addPresentClasses(SModel model, ArrayList<Class> accepted, Class ... possible)
        {
            // Adds each class for which model.find returns a result, keeping the order given.
            for (Class cls : possible)
            {
                if (model.find(cls) != null)
                {
                    accepted.add(cls);
                }
            }
        }
    }
}
