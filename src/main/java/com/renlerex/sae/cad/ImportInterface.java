package com.renlerex.sae.cad;

import com.renlerex.resource.ResourceFile;
import com.renlerex.sae.geometry.CoordinateSystem;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.IsMappedBy;
import com.renlerex.sae.geometry.Layer;
import com.renlerex.sae.geometry.MappedGeometry;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.greenox.AssociatedWith;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.ExternalFile;
import com.renlerex.sae.redox.ExternalProgramInterface;
import com.renlerex.sae.redox.HyperlinksTo;
import com.renlerex.sae.redox.Involves;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.redox.Relation;
import com.renlerex.sae.renlerex.SBoundedBy;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SHasGeometry;
import com.renlerex.sae.renlerex.SRelatesToSpaces;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.plugins.classificationplugin.ClassificationReference;
import com.renlerex.saf.plugins.classificationplugin.Classifies;
import com.renlerex.saf.plugins.ifcplugin.IfcFactory;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.visualizationplugin.Visualizes;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.SortedSet;

/**
 * Base for importers that inject an external file into an SModel. Entities are reused by unique id
 * and types by code and id. Old relations and geometry are stripped so a re-import rebuilds them.
 */
@ExtensionInterface
public class ImportInterface extends ExternalProgramInterface
{
    /**
     * Injection target set by setModel(). getModel() falls back to the current model when this is
     * null or deleted.
     */
    private SModel model;

    /**
     * identity matrix
     */
    protected final static TransformationMatrix IDENT = new TransformationMatrix();

    /**
     * Maps each exact runtime class to its types, keyed by typeKey(code, uniqueId). indexTypes()
     * and importType() fill it and close() empties it, so the cache lasts for one import session.
     */
    public final HashMap<Class<? extends SType>, HashMap<String, SType>> typeClassToTypeMap =
            new HashMap<Class<? extends SType>, HashMap<String, SType>>();

    @Override
    public void start(ExternalFile file)
    {
    }

    @Override
    public void exit()
    {
    }

    @Override
    public void open(ExternalFile file) throws FileNotFoundException
    {
    }

    @Override
    public void close()
    {
        typeClassToTypeMap.clear();
    }

    @Override
    public void save(ExternalFile file)
    {
    }

    @Override
    public void saveAs(File file)
    {
    }

    @Override
    public void delete()
    {
    }

    @Override
    public String createPresentation(Entity e)
    {
        return null;
    }

    public SModel getModel()
    {
        // A deleted model is forgotten for good, so later calls follow the current model instead.
        if (model != null && model.isDeleted())
        {
            model = null;
        }
        if (model != null)
        {
            return model;
        }

        // Null when the model handling plugin is absent or has no current model.
        return ProductModelHandlingPlugin.getInstance() != null
                ? ProductModelHandlingPlugin.getInstance().getCurrentModel()
                : null;
    }

    public void setModel(SModel model)
    {
        this.model = model;
    }

    /**
     * Prepares an SModel for use in injecting an external model of the given <code>file</code>. The
     * model can either be an existing model, or the currently active model or a new model based on
     * the injected model.
     * 
     * @param importFile
     *            external model to be injected
     * @param injectTarget
     *            A model where external model will be injected.
     * @return A model prepared for injection, or null if the file cannot be converted to a URL.
     */
    public SModel prepareModelForImport(File importFile, SModel injectTarget)
    {
        try
        {
            // Returns null when the file path cannot form a URL; the stack trace is the only
            // record of that.
            return prepareModelForImport(importFile.toURI().toURL(), injectTarget);
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Prepares an SModel for use in injecting an external model of the given <code>importFile</code>. The
     * model can either be an existing model, or the currently active model or a new model based on
     * the injected model.
     * 
     * @param importFile
     *            external model to be injected
     * @param injectTarget
     *            A model where external model will be injected. If null, a model with a matching
     *            external file is searched from the current model, or a new one is created.
     * @return A model prepared for injection, or null if the model handling plugin is not available.
     */
    public SModel prepareModelForImport(URL importFile, SModel injectTarget)
    {
        // Without the plugin there is no current model to attach to, so nothing is prepared.
        if (ProductModelHandlingPlugin.getInstance() == null)
        {
            return null;
        }
        SModel destinationModel = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        // With no open model, one is created and given the java3d external file, named after the
        // model plus "j3d", before anything is injected.
        if (destinationModel == null)
        {
            // A new model is used as target for wrapping imported objects.
            destinationModel =
                ProductModelHandlingPlugin.getInstance().getNewAction().newModel();
            // Add an external file for the java3d presentation.
            ExternalFile java3dFile =
                new ExternalFile(new File(destinationModel.getName() + "j3d"),
                    Java3dInterface.getInstance().getRole());
            destinationModel.addExternalFile(java3dFile);
            Java3dInterface.getInstance().start(java3dFile);
        }

        Enumeration<SModel> injectModels = destinationModel.getEntities(SModel.class);
        // This search runs only with no explicit target and existing child models. It looks for a
        // child whose external file has this interface's role and the same URL string. If none
        // matches, a new child is created below.
        if (injectTarget == null && injectModels.hasMoreElements())
        { // Destination model already exists and we're asked to find the right model out from it
          // based on importFile
            while (injectModels.hasMoreElements())
            {
                SModel modelCandidate = injectModels.nextElement();
                ExternalFile[] files = modelCandidate.getExternalFiles();
                for (int i = 0; i < files.length; i++)
                {
                    if (files[i].getRole().equals(getRole())
                            && importFile.toString().equals(files[i].getUrl()))
                    {

                        injectTarget = modelCandidate;
                        // Leaves only the file loop. The scan goes on over later candidates, so
                        // the last match is the one kept.
                        break;
                    }
                }
            }
        }
        else if (injectTarget != null)
        { // Model exists and is referenced by injectTarget parameter.
          // Just add an external file to give detail about the filename part.
            injectTarget.addExternalFile(new ExternalFile(importFile, getRole()));
        }
        else if (!destinationModel.getIsNew())
        {
            // The target model is an old model.
            // A new model wrapping the old one is created and used instead.
            SModel newDestinationModel = new SModel();
            newDestinationModel.add(destinationModel);
            // Also copy constraint models to the model
            ConstraintModel[] sourceComoboxes = destinationModel.getConstraintModels();

            for (int i = 0; i < sourceComoboxes.length; i++)
            {
                newDestinationModel.add(sourceComoboxes[i]);
            }

            newDestinationModel.setFile(destinationModel.getFile());
            ProductModelHandlingPlugin.getInstance().setCurrentModel(newDestinationModel);
            destinationModel = newDestinationModel;
        }

        // If there is still no target, a fresh child model is added carrying the external file. A
        // later import of the same URL then finds it through the search above.
        if (injectTarget == null)
        {
            injectTarget = destinationModel.create(SModel.class);
            injectTarget.addExternalFile(new ExternalFile(importFile, getRole()));
        }
        // Must come before setModelNameFromFile() and indexTypes(), both of which act on
        // getModel().
        setModel(injectTarget);

        setModelNameFromFile(importFile);

        // Types already in the target are indexed so importType() reuses them instead of creating
        // duplicates.
        indexTypes();

        // Read again because the wrapping branch may have replaced the current model.
        SModel productModel = ProductModelHandlingPlugin.getInstance().getCurrentModel();

        EntityFilterInterface ignore = new EntityFilterInterface()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean accept(Entity e)
            {
                return e.hasRelation(IsMappedBy.class);
            }
        };
        // Initialize the java3d geometry cache with the geometries of the current model.
        Enumeration<GEntity> geometries = productModel.getEntities(GEntity.class, ignore, false);
        // Seeds the java3d geometry cache with the existing geometries before new ones are
        // imported. The filter tests for an IsMappedBy relation.
        Java3dPlugin.getInstance().getGeometryCache().initWithGeometries(geometries);

        // Layers keep only the relation kinds removeRelations() spares; the import relinks the
        // rest.
        removeLayerRelations(injectTarget);

        // Last step, so the target is fully prepared before the import begins on it.
        injectTarget.importStart();
        return injectTarget;
    }

    private void removeLayerRelations(SModel model2)
    {
        Enumeration<Layer> layers = model2.getEntities(Layer.class);
        while (layers.hasMoreElements())
        {
            Layer layer = layers.nextElement();

            removeRelations(layer);
        }

    }

    public void assignExternalFile(String fileName)
    {
        assignExternalFile(new File(fileName));
    }

    /**
     * Set the file name for the given model as well as assign it for the current open model if
     * necessary.
     * 
     * @param importModelUrl
     *            the file the model had imported
     */
    protected void setModelNameFromFile(URL importModelUrl)
    {
        // Stays "Untitled" if the URL has no valid URI form.
        String fileWithoutExtension = "Untitled";
        try
        {
            // Local files keep their absolute path, so the model file lands next to the source.
            // Other schemes keep only the last path segment, which becomes a path relative to the
            // working directory.
            if ("file".equals(importModelUrl.toURI().getScheme()))
            {
                File modelFile = null;
                try
                {
                    modelFile = new File(importModelUrl.toURI());
                }
                catch (URISyntaxException e)
                {
                    // Falls back to the raw URL path when the URI cannot be turned into a file.
                    modelFile = new File(importModelUrl.getPath());
                }
                fileWithoutExtension = modelFile.getAbsolutePath();
            }
            else
            {
                fileWithoutExtension = new File(importModelUrl.getPath()).getName();
            }
        }
        catch (URISyntaxException e)
        {
            e.printStackTrace();
        }

        // Cuts at the last dot. For example, "/data/house.ifc" becomes "/data/house", which then
        // gets "." and the default extension of the model file filter.
        if (fileWithoutExtension.lastIndexOf('.') > fileWithoutExtension.lastIndexOf(File.separatorChar))
        {
            fileWithoutExtension =
                fileWithoutExtension.substring(0,
                    fileWithoutExtension.lastIndexOf('.'));
        }

        String modelFileName =
            fileWithoutExtension
                    + "."
                    + ProductModelHandlingPlugin.getInstance().getFileFilter()
                            .getDefaultExtension();

        File file = new File(modelFileName);
        // Requires a model to be set; both callers set or check it first.
        getModel().setFile(file);

        SModel currentModel = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        // The current model only takes this file if it has none yet, so a model that already has a
        // file keeps it.
        if (ProductModelHandlingPlugin.getInstance().getFile(currentModel) == null)
        {
            ProductModelHandlingPlugin.getInstance().setResource(
                new ResourceFile(file, ResourceType.Model.name()),
                currentModel);
            currentModel.setFile(file);
        }
    }

    /**
     * Adds the file to the list of external files, sets its role according to this program
     * interface and then updates the model name. If the current instance has no active model
     * (Get model returns null) setting model name is ignored.
     * 
     * @param sourceGeometryFileName
     *            the file used as geometry source for import.
     */
    public void assignExternalFile(File sourceGeometryFileName)
    {
        // The file is recorded on this interface even without a model. The model and its name are
        // updated only when one exists.
        ExternalFile file = new ExternalFile(sourceGeometryFileName, getRole());
        setExternalFile(file);
        if (getModel() != null)
        {
            getModel().addExternalFile(file);
            try
            {
                setModelNameFromFile(sourceGeometryFileName.toURI().toURL());
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * If other geometries map the imported geometry, it is handed to the owner of the first one.
     * It is re-expressed in that owner's coordinate system, detached from any previous owner and
     * set as the owner's geometry. Returns true when moved and false when nothing maps it.
     */
    protected boolean moveMappedGeometryReferences(GEntity imported)
    {
        SortedSet<? extends Entity> related = imported.getRelated(IsMappedBy.class);
        if (related.size() > 0)
        {
            // first() throws NoSuchElementException if that mapped geometry has no owner.
            Entity parent =
                ((GEntity)related.first()).<Entity>getRelated(SHasGeometry.class, false).first();
            imported.origin.setValue(((SEntity)parent).getCoordinateSystem(), true);
            related = imported.getRelated(SHasGeometry.class, false);
            if (!related.isEmpty())
            {
                ((Entity)related.first()).unrelate(SHasGeometry.class, imported);
            }
            imported.setParent(parent);
            ((SEntity)parent).setGeometry(imported);
            return true;
        }
        return false;
    }

    /**
     * Each instance ends up with one MappedGeometry pointing at the imported source, placed in the
     * instance's own coordinate system. All its other geometries are deleted.
     */
    protected void importMappedGeometries(GEntity imported, Collection<SEntity> instances)
    {
        // create referenced geometries
        for (SEntity sEntity : instances)
        {
            // delete old geometry
            GEntity[] oldG = sEntity.getGeometries();
            int len = oldG.length;
            for (int i = 0; i < len; i++)
            {
                // Existing mapped geometries survive so they can be re-pointed below rather than
                // recreated.
                if (!(oldG[i] instanceof MappedGeometry))
                {
                    oldG[i].delete();
                }
            }
            MappedGeometry mg = sEntity.getGeometry(MappedGeometry.class);
            if (mg == null)
            {
                mg = new MappedGeometry(sEntity, imported);
                // Added to the model before its origin is set and it is attached to the instance.
                getModel().add(mg);
                mg.origin.setValue(sEntity.getCoordinateSystem(), true);
                sEntity.addGeometry(mg);
            }
            else
            {
                mg.setSource(imported);
                mg.origin.setValue(sEntity.getCoordinateSystem(), true);
            }

        }
    }

    /**
     * Returns an instance of the component with the given unique ID and the given class. An
     * existing instance of the same class is reused with its relations removed; otherwise a new
     * instance is created.
     *
     * @return entity instance
     */
    protected SEntity getComponentInstance(Class<? extends SEntity> c, String uid)
    {
        // Reuse needs an exact class match. An instance of a subclass or superclass under the same
        // uid is deleted and replaced.
        SEntity instance = getModel().getImportedObjects().get(uid);
        if (instance != null)
        {
            if (instance.getClass() == c)
            {
                // Clears relations, then property values, then geometry, then material. The
                // re-import then fills a bare entity that keeps its uid.
                removeRelations(instance);
                removeSetPropertyValues(instance);
                prepareGeometry(instance);

                // Remove related material.
                if (instance instanceof SElement)
                {
                    ((SElement)instance).material.removeValue();
                }
                return instance;
            }
            else
            {
                // Class mismatch: delete the old instance
                getModel().deleteImportedEntity(instance, false);
            }
        }
        // create a new instance store in lookup structure
        instance = getModel().create(c);
        // Registered under the uid before the uid is set on the entity.
        getModel().addImportedObject(uid, instance);
        instance.setUniqueId(uid);
        return instance;
    }

    protected void removeSetPropertyValues(SEntity entity)
    {
        // Null, the default, means no property is reset; each property returned gets status 1.
        Property<?>[] properties = getPropertiesToReset(entity);
        if (properties != null)
        {
            for (Property<?> p : properties)
            {
                p.setStatus(1);
            }
        }
    }

    /**
     * Returns properties of the given entity to be reset in removeSetPropertyValues().
     * This can be overridden in subclasses, or it can be ignored if
     * the subclass overrides removeSetPropertyValues() instead.
     *
     * @param entity the entity which properties will be reset.
     * @return properties to reset
     */
    protected Property<?>[] getPropertiesToReset(SEntity entity)
    {
        return null;
    }

    protected void prepareGeometry(SEntity instance)
    {
        // The old coordinate system is deleted and unset, and the import assigns a new one.
        CoordinateSystem sCsys = instance.getCoordinateSystem();
        if (sCsys != null)
        {
            sCsys.delete();
            instance.setCoordinateSystem((CoordinateSystem) null);
        }
        GEntity geom = instance.getGeometry();
        if (geom != null)
        {
            // if the geometry is mapped by MappedGeometries, we need to move the
            // geometry
            SortedSet<MappedGeometry> mappedGeoms =
                geom.getRelated(IsMappedBy.class, MappedGeometry.class);
            // Here the old geometry is a mapping source, so it is not deleted. It replaces the
            // first mapped geometry that has an owner, taking over that geometry's origin and
            // owner, so other mappings still have their source.
            if (!mappedGeoms.isEmpty())
            {
                // move MappedGeometries
                instance.unrelate(SHasGeometry.class, geom);
                for (MappedGeometry mg : mappedGeoms)
                {
                    SortedSet<? extends Entity> related =
                        mg.getRelated(SHasGeometry.class, false);
                    if (!related.isEmpty())
                    {
                        CoordinateSystem oldCsys = mg.origin.getValue();
                        mg.delete();
                        Item p = (Item)related.first();
                        geom.origin.setValue(oldCsys, true);
                        geom.setParent(p);
                        p.relate(SHasGeometry.class, geom);
                    }
                    // Stops after the first mapped geometry that was deleted. Those without an
                    // owner are skipped and stay.
                    if (mg.isDeleted())
                    {
                        break; // first MG will create relation
                    }
                }
            }
            else
            // otherwise, delete the old geometry
            {
                if (!(geom instanceof MappedGeometry))
                {
                    // A plain geometry is only dropped from the java3d cache here and stays on the
                    // instance.
                    Java3dPlugin.getInstance().getGeometryCache().removeGeometry(geom);
                }
                else
                {
                    // A valid mapped geometry is kept, reset to identity and stripped of
                    // relations. An invalid one is deleted. IDENT is a shared instance, so nothing
                    // may change it in place.
                    if (geom.isValid())
                    {
                        geom.setTransformation(IDENT);
                        removeRelations(geom);
                    }
                    else
                    {
                        geom.delete();
                    }
                }
            }
        }
    }

    /**
     * Removes all relations from the given instance *except* those specified in the following list.
     * <ul>
     * <li>SHasGeometry
     * <li>Involves
     * <li>Visualizes
     * <li>Classifies: only classification references with IFC source are unrelated.
     * <li>SBoundedBy
     * <li>HyperlinksTo
     * <li>SRelatesToSpaces
     * <li>AssociatedWith
     * </ul>
     */
    @SuppressWarnings("unchecked")
    protected void removeRelations(Entity instance)
    {
        // The relations listed in the doc comment survive. SHasGeometry is matched by exact class
        // only; the others also match their subclasses.
        Class<? extends Relation>[] allRelations = instance.getRelationClasses();
        for (int i = 0; i < allRelations.length; i++)

        {
            Class<? extends Relation> rc = allRelations[i];
            if (SHasGeometry.class == rc || Involves.class.isAssignableFrom(rc)
                    || Visualizes.class.isAssignableFrom(rc)
                    || SBoundedBy.class.isAssignableFrom(rc)
                    || HyperlinksTo.class.isAssignableFrom(rc)
                    || Classifies.class.isAssignableFrom(rc)
                    || SRelatesToSpaces.class.isAssignableFrom(rc)
                    || AssociatedWith.class.isAssignableFrom(rc))
            {
                // remove the classification relations created by the IFC import
                if (Classifies.class.isAssignableFrom(rc))
                {
                    SortedSet<ClassificationReference> classificationRefs =
                        instance.getRelated(Classifies.class, false, ClassificationReference.class);
                    for (ClassificationReference cr : classificationRefs)
                    {
                        // remove the relation only if it was done by the import
                        if (cr.getSource() == ClassificationReference.Source.IFC)
                        {
                            // Only references whose source is IFC are unlinked; all others stay.
                            cr.unrelate(Classifies.class, instance);
                        }
                    }
                }
            }
            else
            {
                // Every other relation class is cut in both directions, and empty sets are
                // skipped.
                SortedSet<? extends Entity> items;

                // remove all the "to" relations
                items = instance.getRelated(rc, true);
                if (items.size() > 0)
                {
                    instance.unrelate(rc, items, true);
                }
                // remove all the "from" relations
                items = instance.getRelated(rc, false);
                if (items.size() > 0)
                {
                    instance.unrelate(rc, items, false);
                }
            }
        }
    }

    /**
     * Indexes existing types using the <b>code</b> name and the unique id as key.
     * Indexing is required by importType().
     */
    private void indexTypes()
    {
        // Uses the same typeKey() as importType(), so a type indexed here is found there by code
        // and uid.
        Enumeration<SType> e =
            getModel().getEntities(SType.class, Utils.ACCEPT_ALL_FILTER, false);
        while (e.hasMoreElements())
        {
            SType t = e.nextElement();
            String typekey = typeKey(t.code.getStringValue(), t.getUniqueId());
            @SuppressWarnings("unchecked") Class<? extends SType> c =
                (Class<? extends SType>)t.getClass();
            // Grouped by exact runtime class, so a lookup by a superclass misses these entries.
            HashMap<String, SType> m = typeClassToTypeMap.get(c);
            if (m == null)
            {
                m = new HashMap<String, SType>();
                typeClassToTypeMap.put(c, m);
            }
            m.put(typekey, t);
        }
    }

    /**
     * Gets an instance of SType class from cache, if exists in cache, and if the class is the
     * provided class. If not, a new instance of this class is created with the code name set.
     * @param c entity class
     * @param name name of the given entity
     * @return SType entity
     */
    public <T extends SType> T importType(Class<T> c, String name)
    {
        return importType(c, name, null);
    }

    /**
     * Gets an instance of SType class from cache, if exists in cache, and if the class is the
     * provided class. If not, a new instance of this class is created with the code name set.
     *
     * @param c entity class
     * @param name name of the given entity
     * @param id id of the given entity, or null.
     * @return SType entity
     */
    public <T extends SType> T importType(Class<T> c, String name, String id)
    {
        // Creates the per-class map on first use, so a class that was never indexed still caches
        // its types.
        HashMap<String, SType> typeMap = typeClassToTypeMap.get(c);
        if (typeMap == null)
        {
            typeMap = new HashMap<String, SType>();
            typeClassToTypeMap.put(c, typeMap);
        }

        String typekey = typeKey(name, id);
        // On a miss, the type is created in the model and cached, and its code and, if given,
        // unique id are set. Later calls with the same key return the same instance.
        SType t = typeMap.get(typekey);
        if (t == null)
        {
            t = getModel().create(c);
            typeMap.put(typekey, t);
            getModel().add(t);
            t.code.setValue(name, true);
            if (id != null)
            {
                t.setUniqueId(id);
            }
        }
        // Entries under c come from indexTypes() by exact class or from create(c) here.
        return (T)t;
    }

    private String typeKey(String code, String uniqueId)
    {
        // The code is prefixed with its length and the uid follows a separator: "W1" and "42"
        // give "2:W1:42". With no uid, the key is "2:W1", so no two pairs share a key. A type
        // without a code keys as "null".
        String c = String.valueOf(code);
        if (uniqueId != null)
        {
            return c.length() + ":" + c + ":" + uniqueId;
        }
        return c.length() + ":" + c;
    }

    @Override
    public void removePresentation(Entity e)
    {
        // Always throws; presentation removal is not supported through import interfaces.
        throw new UnsupportedOperationException(
            "this method shouldn't be called in " + this.getClass());
    }

    /**
     * Writes the current model out in the format of this interface. By default this does
     * nothing, for interfaces that only import.
     *
     * @param parent the parent of the progress and message dialogs
     * @param factory the factory that writes the file
     */
    public void export(Component parent, IfcFactory factory)
    {
    }

    /**
     * Imports the data of this interface's file into the model. By default this does nothing.
     *
     * @param model the model the data is imported into
     */
    public void importModel(SModel model)
    {
    }
}
