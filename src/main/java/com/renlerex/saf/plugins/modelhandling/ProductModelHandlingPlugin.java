/*
 * Provides the plugin that opens, adds and maintains product models, and keeps per-user settings
 * that map authoring software to building-industry domains and domains to material schemas. Static
 * filters decide which file types count as native models and which count as imported IFC, DWG or
 * PDF data. Plugin events drive cleanup: after an update ends it deletes unreferenced coordinate
 * systems, and model open, close and modify events clear the status bar and view edits. When
 * checking starts it calculates the model volume, with the plugin marked busy meanwhile. The two
 * mapping sets are read from preferences on first use and written back on exit.
 */
package com.renlerex.saf.plugins.modelhandling;

import com.renlerex.resource.Resource;
import com.renlerex.resource.ResourceFile;
import com.renlerex.sae.database.HasDatabaseProperties;
import com.renlerex.sae.geometry.CoordinateSystem;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.IsMappedBy;
import com.renlerex.sae.geometry.Layer;
import com.renlerex.sae.geometry.MappedGeometry;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.ExternalFile;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.ui.SwingWorker;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.IView;
import com.renlerex.saf.core.PerspectiveStatus;
import com.renlerex.saf.core.PlugInInterface;
import com.renlerex.saf.core.PluginSettingsPanel;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.core.ui.SafOpenDialog;
import com.renlerex.saf.plugins.cadplugin.CadPluginStateChangedEvent;
import com.renlerex.saf.plugins.cadplugin.CadPluginStateEventTypes;
import com.renlerex.saf.plugins.checkingplugin.CheckingPluginStateChangedEvent;
import com.renlerex.saf.plugins.checkingplugin.CheckingPluginStateEventTypes;
import com.renlerex.saf.plugins.dwgplugin.DwgPlugin;
import com.renlerex.saf.plugins.ifcplugin.IfcPlugin;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.saf.plugins.modelhandling.actions.MultiModelOpenAction;
import com.renlerex.saf.plugins.modelhandling.actions.SetModelSecurityAction;
import com.renlerex.saf.plugins.modelhandling.material.MaterialSchema;
import com.renlerex.saf.plugins.modelhandling.ui.DomainAndMaterialSchemaSettingsPanel;
import com.renlerex.saf.plugins.modelhandling.ui.DomainToMaterialSettingsPanel;
import com.renlerex.saf.plugins.pdfplugin.PdfPlugin;
import com.renlerex.saf.plugins.presentationplugin.PresentationUtils;
import com.renlerex.sai.pmi.IModel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.SortedSet;

import javax.swing.Action;
import javax.swing.Icon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton plugin for SModel models; the constructor records the single instance and throws on a
 * second construction.
 */
@ExtensionInterface
public class ProductModelHandlingPlugin extends ModelHandlingPlugin<SModel>
{
    private static final Logger log = LoggerFactory.getLogger(ProductModelHandlingPlugin.class);

    private static ProductModelHandlingPlugin instance;

    /**
     * Lazily loaded cache filled by getSoftwareToDomainMappings; null means not yet loaded from
     * preferences.
     */
    private SoftwareToDomainMapping[] softwareToDomainMappings = null;
    /**
     * Lazily loaded cache filled by getDomainToMaterialMappings and saved on exit.
     */
    private DomainToMaterialSchemaMapping[] domainToMaterialMappings = null;
    private static final String materialSchemaFolderName = getResources(ModelHandlingPlugin.class)
            .getString("MATERIALS.SCHEMA.DIR");

    public static final String MATERIAL_SCHEMA_EXTENSION = "material";

    private final MultiModelOpenAction multiModelOpenAction = new MultiModelOpenAction(this,
            MultiModelOpenAction.Type.open);
    private final MultiModelOpenAction multiModelAddAction = new MultiModelOpenAction(this,
            MultiModelOpenAction.Type.add);
    private final SetModelSecurityAction setModelSecurityAction = new SetModelSecurityAction(this);

    /**
     * Non-null only while a volume calculation is pending or running; the worker resets it to null
     * when it finishes, and calculateModelVolume ignores requests while it is set.
     */
    private SwingWorker volumeWorker;

    //filters are set up in the static initializer below
    public static final FileTypeFilter SMC_FILTER = new FileTypeFilter();
    public static final FileTypeFilter DWG_FILTER = new FileTypeFilter();
    public static final FileTypeFilter PDF_FILTER = new FileTypeFilter();
    public static final FileTypeFilter IFC_FILTER = new FileTypeFilter();
    public static final FileTypeFilter SMV_FILTER = new FileTypeFilter();
    public static final FileTypeFilter SMCT_FILTER = new FileTypeFilter();
    /**
     * Add file filter consists of file types used in adding data to a model, such as ifc-files.
     */
    public static final FileTypeFilter ADD_FILE_FILTER = new FileTypeFilter();
    public static final FileTypeFilter SMC_AND_IFC_FILTER = new FileTypeFilter();
    /**
     * Open file filter for models; also accepts SMV files when running as a viewer.
     */
    public static final FileTypeFilter OPEN_FILE_FILTER = new FileTypeFilter();

    /**
     * Key order matters: as a LinkedHashMap it iterates IFC, DWG, PDF, and that order decides
     * which external file wins in getImportedFile and getImportedFileFilter. The keys are also the
     * external-file keys looked up on the model.
     */
    private static final Map<String, FileTypeFilter> importedFileFilters = new LinkedHashMap<>();

    /**
     * The map stores references to the filter objects, so it sees the extensions the later static
     * block adds to them.
     */
    static
    {
        importedFileFilters.put("IFC", IFC_FILTER);
        importedFileFilters.put("DWG", DWG_FILTER);
        importedFileFilters.put("PDF", PDF_FILTER);
    }

    /**
     * Boolean.getBoolean reads a JVM system property once at class load; only the value "true"
     * (ignoring case) enables these optional repairs in updateModel.
     */
    private static final boolean mergeRedundantLayers = Boolean
            .getBoolean("MergeRedundantLayers");
    private static final boolean findSourcesFromMappedGeometries = Boolean
            .getBoolean("FindSourcesFromMappedGeometries");
    private static final boolean removeEntitiesWithoutModelFromRelations = Boolean
            .getBoolean("RemoveEntitiesWithoutModelFromRelations");

    static
    {
        String model = getResources(ModelHandlingPlugin.class)
                .getString("OpenModelAction.MODEL");

        OPEN_FILE_FILTER.addExtension("ifc"); // always support IFC!
        // SMV files are offered for opening only in viewer sessions.
        if (Session.isViewer())
        {
            OPEN_FILE_FILTER.addExtension("smv");
        }
        OPEN_FILE_FILTER.addExtensions("smc", "smct", "zip", "ifczip");
        // DWG and PDF extensions are added only when the matching import plugin reports itself
        // available, so the dialog never offers a type that cannot be read.
        if (DwgPlugin.getInstance().isAvailable())
        {
            OPEN_FILE_FILTER.addExtension("dwg");
        }
        if (PdfPlugin.getInstance().isAvailable())
        {
            OPEN_FILE_FILTER.addExtension("pdf");
        }
        OPEN_FILE_FILTER.setDescription(model);

        ADD_FILE_FILTER.addExtensions("ifc", "zip", "ifczip"); // always support IFC!
        ADD_FILE_FILTER.setDescription(model);
        if (DwgPlugin.getInstance().isAvailable())
        {
            ADD_FILE_FILTER.addExtension("dwg");
        }
        if (PdfPlugin.getInstance().isAvailable())
        {
            ADD_FILE_FILTER.addExtension("pdf");
        }
        ADD_FILE_FILTER.setDescription(model);

        IFC_FILTER.addExtensions("ifc", "zip", "ifczip");
        IFC_FILTER.setDescription("IFC");
        SMC_FILTER.addExtension("smc");
        SMC_FILTER.setDescription("SMC");
        SMV_FILTER.addExtension("smv");
        SMV_FILTER.setDescription("SMV");
        SMCT_FILTER.addExtension("smct");
        SMCT_FILTER.setDescription("SMCT");

        DWG_FILTER.addExtension("dwg");
        DWG_FILTER.setDescription("DWG");
        PDF_FILTER.addExtension("pdf");
        PDF_FILTER.setDescription("PDF");

    }

    /**
     * Accepts only the native model formats SMC, SMV and SMCT; imported formats such as IFC or DWG
     * return false.
     */
    public static boolean isValidFile(File file)
    {
        return SMC_FILTER.accept(file) ||
                SMV_FILTER.accept(file) ||
                SMCT_FILTER.accept(file);
    }

    /**
     * File-backed resources are checked through the file filters; any other resource is judged by
     * its name alone.
     */
    public static boolean isValidResource(Resource resource)
    {
        if (resource instanceof ResourceFile)
        {
            return isValidFile(((ResourceFile) resource).getFile());
        }

        return SMC_FILTER.acceptName(resource.getName())
                || SMV_FILTER.acceptName(resource.getName())
                || SMCT_FILTER.acceptName(resource.getName());
    }

    /**
     * The singleton field is set only after super(factory) returns, so getInstance() still yields
     * null while the superclass constructor runs.
     */
    public ProductModelHandlingPlugin(ProductModelFactory factory)
    {
        super(factory);

        if (instance != null)
        {
            throw new IllegalStateException("ProductModelHandlingPlugin is singleton");
        }
        instance = this;

        setFileLocksEnabled(true);
        setFileFilter(SMC_FILTER);

        SafOpenDialog.registerIcon(ResourceType.Model.name(), ".smc", Ui.getFrameIcon());

        // Initial state
        setSaveState(true);
        setModulesNeededToSave(0);
    }
    
    /**
     * Returns true when no other plugin is busy and model actions are not otherwise disabled
     */
    @Override
    public boolean canModelActionsBeEnabled() {
        // Every registered plugin, this one included, is checked, so a running volume calculation
        // (which sets this plugin busy) also disables model actions.
        if (!super.canModelActionsBeEnabled()) {
            return false;
        }

        for (PlugInInterface pii : Application.getApplication().getPlugIns()) {
            if (pii.isBusy()) {
                log.debug("Model actions disabled, since {} is busy", pii.getClass().getSimpleName());
                return false;
            }
        }

        return true;
    }

    @Override
    public String getResourceType()
    {
        return ResourceType.Model.name();
    }

    /**
     * @return the action that opens one or more models
     */
    public MultiModelOpenAction getMultiModelOpenAction()
    {
        return multiModelOpenAction;
    }
    
    public MultiModelOpenAction getMultiModelAddAction()
    {
        return multiModelAddAction;
    }

    public static ProductModelHandlingPlugin getInstance()
    {
        return instance;
    }

    public static String getMaterialSchemaFolderName()
    {
        return materialSchemaFolderName;
    }

    @Override
    protected File getDefaultModelPath()
    {
        return new File(getString("SAMPLES.DIR"));
    }

    /**
     * Picks the icon of the import action that handles the file: IFC is tested first, DWG only
     * when that plugin is available, then PDF; any other file gets the superclass icon.
     */
    @Override
    public Icon getRecentFileIcon(File file)
    {
        if (IFC_FILTER.accept(file))
        {
            return (Icon)IfcPlugin.getInstance().getImportIFCAction().getValue(Action.SMALL_ICON);
        }
        else if (DwgPlugin.getInstance().isAvailable() && DWG_FILTER.accept(file))
        {
            return (Icon)DwgPlugin.getInstance().getImportDwgAction().getValue(Action.SMALL_ICON);
        }
        else if (PDF_FILTER.accept(file))
        {
            return (Icon)PdfPlugin.getInstance().getImportPdfAction().getValue(Action.SMALL_ICON);
        }
        else
        {
            return super.getRecentFileIcon(file);
        }
    }

    /**
     * After the superclass update, repairs the previous model and its submodels; each repair runs
     * only when its system property is set, in the order layer merging, mapped-geometry repair,
     * then relation cleanup.
     */
    @Override
    public void updateModel(SModel oldModel, Object params)
    {
        super.updateModel(oldModel, params);

        if (oldModel != null)
        {
            oldModel.resetDisplayNamesAndQuickGeometries();
            // The submodels found here are the units each repair walks, while some counts and
            // lookups use the top model as a whole.
            SModel[] aModels = oldModel.findAll(SModel.class);
            if (mergeRedundantLayers)
            {
                mergeLayers(oldModel, aModels);
            }
            if (findSourcesFromMappedGeometries)
            {
                fixMappedGeometries(oldModel, aModels);
            }
            if (removeEntitiesWithoutModelFromRelations)
            {
                unrelateModelEntities(aModels);
                ConstraintModel[] constraintModels = oldModel.getConstraintModels();
                for (ConstraintModel cModel : constraintModels)
                {
                    unrelateConstraintEntities(cModel);
                }
            }
        }
    }

    /**
     * Walks a constraint model recursively, descending into nested constraint models and cleaning
     * the problem components of each constraint.
     */
    private void unrelateConstraintEntities(ConstraintModel cModel)
    {
        Enumeration entities = cModel.getEntities();
        while (entities.hasMoreElements())
        {
            Entity entity = (Entity)entities.nextElement();
            if (entity instanceof ConstraintModel)
            {
                unrelateConstraintEntities((ConstraintModel)entity);
            }
            else if (entity instanceof Constraint)
            {
                unrelateProblemComponents((Constraint)entity);
            }
        }
    }

    /**
     * Each problem's components go through the same model-less relation cleanup as model entities.
     */
    private void unrelateProblemComponents(Constraint constraint)
    {
        Iterator iterator = constraint.getProblems().iterator();
        while (iterator.hasNext())
        {
            Problem p = (Problem)iterator.next();
            Collection<Entity> problemComponents = p.getProblemComponents();
            for (Entity problemComponent : problemComponents)
            {
                unrelateEntitiesWithoutModel(problemComponent);
            }
        }
    }

    /**
     * Applies the relation cleanup to every entity held directly by each given model.
     */
    private void unrelateModelEntities(SModel[] aModels)
    {
        for (SModel oldModel : aModels)
        {
            Enumeration entities = oldModel.getEntities();
            while (entities.hasMoreElements())
            {
                unrelateEntitiesWithoutModel((Entity)entities.nextElement());
            }
        }
    }

    /**
     * Removes every relation of an entity that belongs to no model, in both directions; relations
     * of an entity that has a model are left untouched.
     */
    private void unrelateEntitiesWithoutModel(Item current)
    {
        Class[] classes = current.getRelationClasses();
        for (Class clazz : classes)
        {
            // Database-property relations are kept even for model-less entities.
            if (clazz == com.renlerex.sae.database.HasDatabaseProperties.class)
            {
                continue;
            }
            //if this entity has no model, remove its relations in both directions
            Iterator iterator = current.getRelated(clazz, true).iterator();
            while (iterator.hasNext())
            {
                Item item = (Item)iterator.next();
                // The first pass removes relations held by the current item; the second pass has
                // each related item drop its relation back to the current one.
                if (current instanceof Entity && ((Entity)current).getModel() == null)
                {
                    current.unrelate(clazz, item);
                }
            }

            iterator = current.getRelated(clazz, false).iterator();
            while (iterator.hasNext())
            {
                Item item = (Item)iterator.next();
                if (current instanceof Entity && ((Entity)current).getModel() == null)
                {
                    item.unrelate(clazz, current);
                }
            }
        }
    }

    /**
     * Merges layers that share a name within each submodel: the first layer met under a name keeps
     * it, later same-named layers hand their grouped children to it, and layers that were already
     * empty are deleted afterwards. For example, two layers named "Walls" with 3 and 2 children
     * leave the first with 5 children.
     */
    private SModel[] mergeLayers(SModel model, SModel[] aModels)
    {
        Class clazz = Layer.class;
        // The progress total counts all layers of the model, nested ones included, which is the
        // same set the loop below walks through the submodels.
        int numObjects = model.getComponentCount(clazz, true);

        String title = "Merging Layers";

        //Get the application's status bar
        PerspectiveStatus status = Application.getApplication().getStatus();

        //Initialize the progress bar
        status.startProgress(title, numObjects);

        ArrayList<Layer> emptyLayers = new ArrayList<Layer>();

        int progress = 0;
        for (SModel oldModel : aModels)
        {
            // The name map is rebuilt for each submodel, so layers are merged only within one
            // submodel, never across submodels.
            HashMap groupedLayers = new HashMap();
            Enumeration layers = oldModel.getEntities(clazz);
            while (layers.hasMoreElements())
            {
                Layer currentLayer = (Layer)layers.nextElement();
                String name = currentLayer.name.getStringValue();
                Layer existingLayer = (Layer)groupedLayers.get(name);
                status.updateProgress(title, progress++);
                if (existingLayer != null)
                {
                    SortedSet children = currentLayer.getRelated(Groups.class);
                    // A duplicate with no children is only recorded here and deleted in the second
                    // phase, so deletion does not disturb the enumeration in progress.
                    if (children.isEmpty())
                    {
                        emptyLayers.add(currentLayer);
                        continue;
                    }
                    // Each child is unrelated from the duplicate before being related to the kept
                    // layer, so it ends up in exactly one of the two.
                    Iterator iterator = children.iterator();
                    while (iterator.hasNext())
                    {
                        Item item = (Item)iterator.next();
                        currentLayer.unrelate(Groups.class, item);
                        existingLayer.relate(Groups.class, item);
                    }
                }
                else
                {
                    groupedLayers.put(name, currentLayer);
                }
            }
        }
        status.endProgress(title);
        title = "Deleting Empty Layers";

        //Get the application's status bar
        status = Application.getApplication().getStatus();

        //Initialize the progress bar
        numObjects = model.getComponentCount(clazz, true);
        // Progress for the deletion phase runs over the recorded empty layers only.
        status.startProgress(title, emptyLayers.size());
        progress = 0;
        for (Layer layer : emptyLayers)
        {
            status.updateProgress(title, progress++);
            if (layer.getRelated(Groups.class).isEmpty())
            {
                //Only delete completely empty layers
                layer.delete();
            }
        }
        status.endProgress(title);
        return aModels;
    }

    /**
     * Reconnects mapped geometries that lost their source: a source is a non-mapped geometry
     * entity of the whole model with the same geometry hash value; mapped geometries with no match
     * are deleted.
     */
    private void fixMappedGeometries(SModel oldModel, SModel[] aModels)
    {
        GEntity[] entities = oldModel.findAll(GEntity.class, null, true);
        // Keyed by geometry hash value; when several entities share a hash, the one put last is
        // kept.
        HashMap map = new HashMap();
        //first enter all the geometries to map
        for (GEntity entity : entities)
        {
            if (!(entity instanceof MappedGeometry))
            {
                //this should not be mapped
                map.put(entity.getGeometryHashValue(), entity);
            }
        }
        for (SModel model : aModels)
        {
            log.info("Fixing mapped geometries of {}", model.getDisplayName());
            Enumeration mappedGeometries = model.getEntities(MappedGeometry.class);
            while (mappedGeometries.hasMoreElements())
            {
                MappedGeometry mGeom = (MappedGeometry)mappedGeometries.nextElement();
                // Mapped geometries that still have a source are left as they are.
                if (null == mGeom.getSource()) //try to fix
                {
                    try
                    {
                        GEntity gEntity
                                = (GEntity)map
                                        .get(mGeom.getGeometryHashValue());
                        if (null != gEntity)
                        {
                            gEntity.relate(IsMappedBy.class, mGeom);
                        }
                        else //we have no hope for this, remove
                        {
                            // The log names the owner by its unique id when the parent is an
                            // SEntity, otherwise by its string form.
                            String sourceName;
                            if (mGeom.getParent() instanceof SEntity)
                            {
                                sourceName = ((SEntity)mGeom.getParent()).getUniqueId();
                            }
                            else
                            {
                                sourceName = mGeom.getParent().toString();
                            }
                            log.info("\tDeleting mapped geometry of {}", sourceName);
                            mGeom.delete();
                        }
                    }
                    catch (Exception e)
                    {
                        // A failure for one mapped geometry is logged and the loop continues with
                        // the next.
                        log.error("Problems getting the hashValue for {}", mGeom, e);
                    }
                }
            }
        }
    }

    /**
     * The superclass handles the event first, then the three actions update their enabled state,
     * and only after that does this plugin react to CAD, own and checking events.
     */
    @Override
    public void update(PluginStateChangedEvent event)
    {
        super.update(event);

        getMultiModelOpenAction().reactToPluginEvent(event);
        getMultiModelAddAction().reactToPluginEvent(event);
        getSetModelSecurityAction().reactToPluginEvent(event);

        // The first event parameter is cast to a collection of SModel; the cleanup deletes
        // coordinate systems no longer referenced in those models.
        if (event instanceof CadPluginStateChangedEvent)
        {
            CadPluginStateChangedEvent e = (CadPluginStateChangedEvent)event;
            if (CadPluginStateEventTypes.UPDATE_ENDED.equals(e.getType()))
            {
                // Remove coordinate systems that are no longer in use
                deleteUnusedCoordinateSystems((Collection<SModel>)e.getParams()[0]);
                Application.getApplication().getStatus().setInfoText("");
            }
        }

        // Events raised by this plugin: without a model, every view's undo history is discarded
        // before the event type is checked.
        if (event.getPlugin() == this)
        {
            if (!isModel())
            {
                //Without a model, the undo edits of the views are no longer valid
                IView[] views = Application.getApplication().getPerspective().getViews();
                for (IView view : views)
                {
                    view.getUndoManager().discardAllEdits();
                }
            }
            if (event instanceof ModelHandlingPluginStateChangedEvent)
            {
                ModelHandlingPluginStateEventTypes evtType = ((ModelHandlingPluginStateChangedEvent)event).getType();
                if (evtType == ModelHandlingPluginStateEventTypes.MODEL_MODIFIED)
                {
                    IView[] views = Application.getApplication().getPerspective().getViews();
                    for (IView view : views)
                    {
                        view.discardInvalidEdits();
                    }
                }
                else if (evtType == ModelHandlingPluginStateEventTypes.CAN_MODEL_BE_CLOSED)
                {
                    // Returning false from the saving dialog cancels the close request, so the
                    // model stays open.
                    if (!Application.getApplication().showSavingDialog(false))
                    {
                        event.cancel();
                    }
                }
                //Clear status bar when model is opened/closed
                else if (evtType == ModelHandlingPluginStateEventTypes.MODEL_CLOSED
                        || evtType == ModelHandlingPluginStateEventTypes.MODEL_OPENED)
                {
                    Application.getApplication().getStatus().setInfoText("");
                    Application.getApplication().getStatus().updateIndicator("Location", "");

                    // Presentation resolutions, stages and responsibilities are cleared only on
                    // close, while view runnables and plugin tasks are cleared on both open and
                    // close.
                    if (evtType == ModelHandlingPluginStateEventTypes.MODEL_CLOSED)
                    {
                        PresentationUtils.clearResolutionsStagesAndResponsibilities();
                    }
                    Application.getApplication().getPerspective().getPerspectivePanel()
                            .clearViewRunnables();
                    Application.getApplication().getPerspective().clearPluginTasks();
                }
            }
        }
        else if (event instanceof CheckingPluginStateChangedEvent
                && ((CheckingPluginStateChangedEvent)event)
                        .getType() == CheckingPluginStateEventTypes.CHECKING_STARTED
                && isModel())
        {
            // A volume calculation starts only when a checking run starts and a model is open.
            calculateModelVolume(getCurrentModel());
        }
    }

    /**
     * Deletes coordinate systems that nothing in the model references, repeating per model until a
     * pass finds none. For example, if system A is referenced only as the origin of system B and B
     * is unreferenced, the first pass deletes B, the second deletes A, and the third finds nothing
     * and ends the loop.
     */
    private void deleteUnusedCoordinateSystems(Collection<SModel> models)
    {
        HashSet<CoordinateSystem> used = new HashSet<CoordinateSystem>();

        for (SModel model : models)
        {
            // The used set is cleared at the start of every pass, so a system used only by one
            // deleted in an earlier pass becomes a candidate.
            used.clear();

            boolean clean = true;
            while (clean)
            {
                used.clear();
                //Taint all the ones that shouldn't be removed
                Enumeration entities = model.getEntities(Entity.class);
                while (entities.hasMoreElements())
                {
                    // A reference is taken from an SEntity's coordinate system, a coordinate
                    // system's origin, or a submodel's coordinate system; anything found is marked
                    // used.
                    Entity entity = (Entity)entities.nextElement();
                    CoordinateSystem cSys = null;
                    if (entity instanceof SEntity)
                    {
                        cSys = ((SEntity)entity).getCoordinateSystem();
                    }
                    else if (entity instanceof CoordinateSystem)
                    {
                        cSys = ((CoordinateSystem)entity).origin.getValue();
                    }
                    else if (entity instanceof SModel)
                    {
                        cSys = ((SModel)entity).getCoordinateSystem();
                    }
                    if (null != cSys)
                    {
                        used.add(cSys);
                    }
                }
                // Candidates come from CoordinateSystemFilter, which matches the exact class, so
                // subclasses of CoordinateSystem are never deleted here.
                Collection<CoordinateSystem> sets = new HashSet();
                model.findAll(CoordinateSystem.class, new CoordinateSystemFilter(), false, sets);
                sets.removeAll(used);

                // The loop repeats while this pass deleted something, because a deletion can leave
                // the deleted system's origin unreferenced.
                clean = !sets.isEmpty();
                for (CoordinateSystem coordinateSystem : sets)
                {
                    coordinateSystem.delete();
                }
            }
        }
    }

    public SetModelSecurityAction getSetModelSecurityAction()
    {
        return setModelSecurityAction;
    }

    /**
     * Builds new panel instances on every call.
     */
    @Override
    public PluginSettingsPanel[] getSettingsPanels()
    {
        return new PluginSettingsPanel[]{
                new DomainAndMaterialSchemaSettingsPanel(),
                new DomainToMaterialSettingsPanel()
        };
    }

    @Override
    public boolean hasSettingsPanels()
    {
        return true;
    }

    /**
     * Combines domain detection with the domain-to-schema lookup, falling back to the default
     * schema.
     */
    public MaterialSchema getBestMaterialSchema(IModel iModel)
    {
        return getMaterialSchema(getBestBuildingIndustryDomain(iModel));
    }

    public boolean isUseIfcColors(IModel iModel)
    {
        return isUseIfcColors(getBestBuildingIndustryDomain(iModel));
    }

    /**
     * The model must be an SModel, since the cast is unchecked. The domain comes from the first
     * matching software mapping; ARCHITECTURE is used when nothing matches or the match has no
     * domain.
     */
    public BuildingIndustryDomains getBestBuildingIndustryDomain(IModel iModel)
    {
        SModel model = (SModel)iModel;
        BuildingIndustryDomains builtIndustryDomain = null;
        SoftwareToDomainMapping sMapping = SoftwareToDomainMapping.getMatchingDomainMapping(
                model, getSoftwareToDomainMappings());

        if (sMapping != null)
        {
            builtIndustryDomain = sMapping.getDomain();
        }

        if (builtIndustryDomain == null)
        {
            builtIndustryDomain = BuildingIndustryDomains.ARCHITECTURE;
        }
        return builtIndustryDomain;
    }

    /**
     * Loads the mappings once, trying preference keys from newest to oldest;
     * readPreferenceCollection returns null for a missing or unreadable entry, so a failure falls
     * through to the next format.
     */
    private DomainToMaterialSchemaMapping[] getDomainToMaterialMappings()
    {
        if (domainToMaterialMappings == null)
        {
            //try first the new format
            Collection dTMMapping = readPreferenceCollection("DOMAIN_TO_MATERIAL_2");
            if (dTMMapping == null)
            {
                //try then the second new format
                dTMMapping = readPreferenceCollection("DOMAIN_TO_MATERIAL_1");
            }
            if (dTMMapping == null)
            {
                //try then the first new format
                dTMMapping = readPreferenceCollection("DOMAIN_TO_MATERIAL");
            }
            // Pads a stored list with a default mapping for each domain it lacks, so every domain
            // can be looked up. For example, five known domains against three stored entries adds
            // the two missing ones. Padding runs only when the counts differ.
            if (dTMMapping != null)
            {
                //we must add the missing domain to material mappings!
                BuildingIndustryDomains[] domains = BuildingIndustryDomains.getAllDomains();
                // The collection must accept add; values written by writePreferenceCollection are
                // ArrayLists, which do.
                if (domains.length != dTMMapping.size())
                {
                    HashSet domainSet = new HashSet();
                    for (Iterator iterator = dTMMapping.iterator(); iterator.hasNext();)
                    {
                        DomainToMaterialSchemaMapping mapping = (DomainToMaterialSchemaMapping)iterator
                                .next();
                        domainSet.add(mapping.getDomain());
                    }
                    for (int i = 0; i < domains.length; i++)
                    {
                        if (!domainSet.contains(domains[i]))
                        {
                            //add missing, will be added to the list
                            dTMMapping.add(new DomainToMaterialSchemaMapping(domains[i]));
                        }
                    }
                }

                domainToMaterialMappings = (DomainToMaterialSchemaMapping[])dTMMapping
                        .toArray(new DomainToMaterialSchemaMapping[dTMMapping.size()]);
            }
            else
            {
                //then try the first old format
                if (userPref.getByteArray("DOMAIN_MAPPING", null) != null)
                {
                    // The DOMAIN_MAPPING entry holds the oldest format; its material schemas are
                    // copied onto the default mappings.
                    domainToMaterialMappings = loadLegacyDomainMappings();
                }
                else
                {
                    //create the default mappings then
                    domainToMaterialMappings = DomainToMaterialSchemaMapping.defaultMappings;
                }
            }
        }
        return domainToMaterialMappings;
    }

    /**
     * Returns the shared defaultMappings array itself; for each default domain, the first legacy
     * mapping with an equal domain passes its schema to assignLegacyMaterialSchema. Domains with
     * no legacy entry keep their default schema.
     */
    private DomainToMaterialSchemaMapping[] loadLegacyDomainMappings()
    {
        SoftwareToDisciplineAndMaterialSchemaMapping[] mappings;
        //try loading the older format
        Collection dm2Mapping = readPreferenceCollection("DOMAIN_MAPPING");
        DomainToMaterialSchemaMapping[] defaultArray = DomainToMaterialSchemaMapping.defaultMappings;
        // A missing, unreadable or empty legacy entry leaves the defaults unchanged.
        if (dm2Mapping != null && dm2Mapping.size() > 0)
        {

            mappings = (SoftwareToDisciplineAndMaterialSchemaMapping[])dm2Mapping
                    .toArray(
                            new SoftwareToDisciplineAndMaterialSchemaMapping[dm2Mapping.size()]);
            //set the given material schemas to the default array
            for (int i = 0; i < defaultArray.length; i++)
            {
                for (int j = 0; j < mappings.length; j++)
                {
                    if (defaultArray[i].getDomain().equals(mappings[j].getDomain()))
                    {
                        defaultArray[i].assignLegacyMaterialSchema(mappings[j].getMaterialSchema());
                        break;
                    }
                }
            }
        }

        return defaultArray;
    }

    /**
     * Falls back to the default schema when the domain has no mapping or its mapping has no
     * schema.
     */
    public MaterialSchema getMaterialSchema(BuildingIndustryDomains domain)
    {
        DomainToMaterialSchemaMapping dToMATMapping = getDomainToMaterialMapping(domain);
        MaterialSchema material = null;
        if (dToMATMapping != null)
        {
            material = dToMATMapping.getMaterialSchema();
        }
        if (material == null)
        {
            material = MaterialSchema.getDefaultSchema();
        }
        return material;
    }

    public void setMaterialSchema(BuildingIndustryDomains domain, MaterialSchema material)
    {
        DomainToMaterialSchemaMapping dToMATMapping = getDomainToMaterialMapping(domain);
        if (dToMATMapping != null)
        {
            dToMATMapping.setMaterialSchema(material);
        }
    }

    /**
     * Defaults to true when no mapping exists for the domain.
     */
    public boolean isUseIfcColors(BuildingIndustryDomains domain)
    {
        DomainToMaterialSchemaMapping dToMATMapping = getDomainToMaterialMapping(domain);
        return dToMATMapping != null ? dToMATMapping.isUseIfcColors() : true;
    }

    /**
     * Like setMaterialSchema, this does nothing for a domain without a mapping, and the change is
     * only persisted on exit.
     */
    public void setUseIfcColors(BuildingIndustryDomains domain, boolean newValue)
    {
        DomainToMaterialSchemaMapping dToMATMapping = getDomainToMaterialMapping(domain);
        if (dToMATMapping != null)
        {
            dToMATMapping.setUseIfcColors(newValue);
        }
    }

    /**
     * Linear search by domain equality; returns the first match, or null if none.
     */
    private DomainToMaterialSchemaMapping getDomainToMaterialMapping(
            BuildingIndustryDomains domain)
    {
        DomainToMaterialSchemaMapping[] mappings = getDomainToMaterialMappings();
        for (int i = 0; i < mappings.length; i++)
        {
            if (mappings[i].getDomain().equals(domain))
            {
                return mappings[i];
            }
        }
        return null;
    }

    /**
     * Loads the software mappings once from the newest to the oldest preference key, or uses the
     * defaults when none is stored. DOMAIN_MAPPING is the same entry the material-schema loader
     * reads as its oldest format.
     */
    public SoftwareToDomainMapping[] getSoftwareToDomainMappings()
    {
        if (softwareToDomainMappings == null)
        {
            Collection sw2Mapping = readPreferenceCollection("SW_TO_DOMAIN_2");
            if (sw2Mapping == null)
            {
                //try then old format
                sw2Mapping = readPreferenceCollection("SW_TO_DOMAIN");
            }
            if (sw2Mapping == null)
            {
                //finally try loading mappings with the oldest format
                sw2Mapping = readPreferenceCollection("DOMAIN_MAPPING");
            }
            if (sw2Mapping == null)
            {
                softwareToDomainMappings = SoftwareToDomainMapping.getDefaultMappings();
            }
            else
            {
                // Stored mappings keep their order and come first; defaults are appended only when
                // not already equal to a stored entry, so user entries take precedence in the
                // order scanned by getMatchingDomainMapping.
                LinkedHashSet noDupes = new LinkedHashSet(sw2Mapping);
                noDupes.addAll(Arrays.asList(SoftwareToDomainMapping.getDefaultMappings()));
                int index = 0;
                softwareToDomainMappings = new SoftwareToDomainMapping[noDupes.size()];
                // The index advances in the loop header so each set element fills one array slot;
                // unknown objects become empty mappings, so no slot stays null.
                for (Iterator iterator = noDupes.iterator(); iterator.hasNext(); index++)
                {
                    Object preference = iterator.next();
                    if (preference instanceof SoftwareToDomainMapping)
                    {
                        softwareToDomainMappings[index] = (SoftwareToDomainMapping)preference;
                    }
                    else if (preference instanceof SoftwareToDisciplineAndMaterialSchemaMapping)
                    {
                        SoftwareToDomainMapping mapping = new SoftwareToDomainMapping(
                                (SoftwareToDisciplineAndMaterialSchemaMapping)preference);
                        softwareToDomainMappings[index] = mapping;
                    }
                    else
                    {
                        softwareToDomainMappings[index] = new SoftwareToDomainMapping();
                    }
                }
            }
        }
        return softwareToDomainMappings;
    }

    /**
     * Calculates the volume of the given model unless a calculation is already pending, in which
     * case the call is ignored.
     */
    public void calculateModelVolume(SModel selectedModel)
    {
        if (volumeWorker == null)
        {
            volumeWorker = new SwingWorker("Model volume calculator")
            {
                @Override
                public Object construct()
                {
                    log.debug("Starting to calculate volume");
                    // Setting the plugin busy makes canModelActionsBeEnabled return false until
                    // the finally block clears it.
                    ProductModelHandlingPlugin.this.setBusy(true);

                    final long startTime = System.currentTimeMillis();

                    ProductModelHandlingPluginStateChangedEvent event =
                            new ProductModelHandlingPluginStateChangedEvent(
                                    this,
                                    ProductModelHandlingPlugin.this,
                                    ProductModelHandlingPluginStateChangedEvent.EVENT_TYPE.VOLUME_CALCULATION_STARTED);
                    ProductModelHandlingPlugin.this.firePlugInStateChangedEvent(event);

                    try
                    {
                        // Nothing is read from a model that was deleted before the worker ran, but
                        // the start and end events are still fired.
                        if (!selectedModel.isDeleted())
                        {
                            // reading the value triggers the volume calculation
                            selectedModel.volume.getValue();
                        }
                    }
                    finally
                    {
                        // Inside the anonymous worker, this refers to the worker, which is the
                        // source of both events, while the plugin is reached through
                        // ProductModelHandlingPlugin.this.
                        ProductModelHandlingPluginStateChangedEvent endEvent =
                                new ProductModelHandlingPluginStateChangedEvent(
                                        this,
                                        ProductModelHandlingPlugin.this,
                                        ProductModelHandlingPluginStateChangedEvent.EVENT_TYPE.VOLUME_CALCULATION_ENDED);
                        ProductModelHandlingPlugin.this.setBusy(false);
                        ProductModelHandlingPlugin.this.firePlugInStateChangedEvent(endEvent);

                        log.debug("Volume calculation ended, time = {}",
                                System.currentTimeMillis() - startTime);

                        // Clearing the field in finally lets the next checking run start a new
                        // calculation even if this one threw.
                        volumeWorker = null;
                    }

                    return null;
                }
            };

            volumeWorker.start();
        }
    }

    /**
     * Deserializes a collection stored as a byte array under the given preference key. It returns
     * null when the key is absent or reading fails, and callers treat null as "try the next
     * format".
     */
    private Collection readPreferenceCollection(String name)
    {
        byte[] streamArray = userPref.getByteArray(name, null);
        Collection readCollection = null;
        if (streamArray != null)
        {
            ByteArrayInputStream byteInput = new ByteArrayInputStream(streamArray);
            try
            {
                ObjectInputStream objInput = new ObjectInputStream(byteInput);
                readCollection = (Collection)objInput.readObject();
                objInput.close();
            }
            catch (IOException e)
            {
                log.error("Problem reading collections", e);
            }
            catch (ClassNotFoundException e)
            {
                log.error("Problem reading collections", e);
            }
        }
        // Other failures, such as a stored object that is not a Collection, are not caught here
        // and reach the caller.
        return readCollection;
    }

    /**
     * Replaces the cached software mappings; they are persisted only when exit() runs.
     */
    public void setSoftwareToDisciplineAndMaterialSchemaMappings(SoftwareToDomainMapping[] mapping)
    {
        softwareToDomainMappings = mapping;
    }

    /**
     * Both mapping sets are written under the newest keys before the superclass exits; the getters
     * load them first if they were never used, so the defaults get stored too.
     */
    @Override
    public void exit()
    {
        writePreferenceCollection(getSoftwareToDomainMappings(), "SW_TO_DOMAIN_2");
        writePreferenceCollection(getDomainToMaterialMappings(), "DOMAIN_TO_MATERIAL_2");
        super.exit();
    }

    /**
     * Serializes the array as a list into a byte array and stores it under the given key; on an
     * IOException the error is logged and the old value stays.
     */
    private void writePreferenceCollection(Object[] data, String name)
    {
        try
        {
            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream(300);
            ObjectOutputStream objOutput = new ObjectOutputStream(byteOutput);
            // Wrapped in an ArrayList because Arrays.asList returns a fixed-size list, and the
            // domain padding later calls add on the collection read back.
            objOutput.writeObject(new ArrayList(Arrays.asList(data)));
            objOutput.close();
            byte[] streamArray = byteOutput.toByteArray();
            userPref.putByteArray(name, streamArray);
        }
        catch (IOException e)
        {
            log.error("Problem writing collections", e);
        }
    }

    /**
     * Returns the model's first imported file in IFC, DWG, PDF order, or null if it has none.
     */
    public static ExternalFile getImportedFile(SModel model)
    {
        for (String key : importedFileFilters.keySet())
        {
            ExternalFile result = model.getExternalFile(key);
            if (result != null)
            {
                return result;
            }
        }

        return null;
    }

    /**
     * Uses the same priority as getImportedFile, and defaults to the IFC filter when the model has
     * no imported file.
     */
    public static FileTypeFilter getImportedFileFilter(SModel model)
    {
        for (String key : importedFileFilters.keySet())
        {
            if (model.getExternalFile(key) != null)
            {
                return importedFileFilters.get(key);
            }
        }

        return IFC_FILTER;
    }

    /**
     * Updates the format of the imported file based on the file type
     *
     * @param model in which the external file exists
     * @param file to be stored as external file
     * @return true if the format is updated
     */
    public static boolean updateImportedFile(SModel model, File file)
    {
        // A file matching no filter removes every imported entry and returns false, since only
        // additions or replacements count as an update.
        boolean updated = false;
        for (String key : importedFileFilters.keySet())
        {
            ExternalFile imported = model.getExternalFile(key);
            // For the key matching the file's type, an entry is added when there is none, or an
            // existing entry is replaced when it points to a different file.
            // Entries of the other types are removed. For example, a model holding a DWG entry
            // given a .pdf file loses the DWG entry, gains a PDF entry and returns true.
            if (importedFileFilters.get(key).accept(file))
            {
                if (imported == null || !imported.getFile().equals(file))
                {
                    ExternalFile newFile = new ExternalFile(file, key);
                    // If the modification time cannot be read, the entry is still added without a
                    // timestamp.
                    try
                    {
                        newFile.setTimeStamp(file.lastModified());
                    }
                    catch(Exception ex)
                    {
                        log.warn("Failed to get last modified time from file");
                    }
                    model.addExternalFile(newFile);
                    updated = true;
                }
            }
            else if (imported != null)
            {
                model.removeExternalFile(imported);
            }
        }

        return updated;
    }

    /**
     * No files are ever recommended for this resource type.
     */
    @Override
    public Collection<StatefulResource> getRecommendedFiles()
    {
        return Collections.emptyList();
    }

    /**
     * Chooses removal candidates for deleteUnusedCoordinateSystems by exact class comparison
     * rather than instanceof.
     */
    private static class CoordinateSystemFilter
            implements EntityFilterInterface
    {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean accept(Entity taggedEntity)
        {
            return taggedEntity.getClass().equals(CoordinateSystem.class);
        }
    }
}
