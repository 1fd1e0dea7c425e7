/*
 * Holds the state and behaviour shared by building entities in a model: label, type, description,
 * unique id, modification time, attached geometry, coordinate system, schedule status and the name
 * shown to users. Geometry is reached through SHasGeometry relations, and getGeometry keeps its
 * choice in a transient cache that addGeometry, setGeometry, removeGeometry and resetQuickGeometry
 * clear or replace; material, layer and transformation lookups all start from that result.
 * setCalculators installs the SContains index calculator and, through setCalculatorsForGeometry,
 * one shared MaterialCalculator on every geometry. writeObject may leave out label and type, which
 * setCalculators recreates, and readObject accepts the unique id and modification time in either
 * of two stored forms.
 */
package com.renlerex.sae.renlerex;

import com.renlerex.sae.geometry.BoundingBox;
import com.renlerex.sae.geometry.CoordinateSystem;
import com.renlerex.sae.geometry.Extrusion;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Layer;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.redox.DirectedRelation;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.ObjectProperty;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.redox.Relation;
import com.renlerex.sae.redox.StringProperty;
import com.renlerex.sae.redox.TimeConsumingCalculator;
import com.renlerex.sae.res.SaeRes;
import com.renlerex.sae.renlerex.construction.SBeam;
import com.renlerex.sae.renlerex.construction.SBeamType;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SBuildingType;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SColumnType;
import com.renlerex.sae.renlerex.construction.SCovering;
import com.renlerex.sae.renlerex.construction.SCoveringType;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SDoorType;
import com.renlerex.sae.renlerex.construction.SFurniture;
import com.renlerex.sae.renlerex.construction.SFurnitureType;
import com.renlerex.sae.renlerex.construction.SLightFixtureType;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SObject;
import com.renlerex.sae.renlerex.construction.SObjectType;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SOpeningType;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.SRailing;
import com.renlerex.sae.renlerex.construction.SRailingType;
import com.renlerex.sae.renlerex.construction.SRoof;
import com.renlerex.sae.renlerex.construction.SRoofType;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SSlabType;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SSpaceType;
import com.renlerex.sae.renlerex.construction.SStair;
import com.renlerex.sae.renlerex.construction.SStairType;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWallType;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.SWindowType;
import com.renlerex.sae.renlerex.construction.buildingservices.SDistributionElement;
import com.renlerex.sae.renlerex.construction.buildingservices.SLightFixture;
import com.renlerex.sae.renlerex.construction.buildingservices.SSystem;
import com.renlerex.sae.renlerex.construction.res.ConstructionRes;
import com.renlerex.sae.renlerex.construction.ui.ItemTreeCellRenderer;
import com.renlerex.sae.renlerex.res.Res;
import com.renlerex.sae.renlerex.schedule.SWorkTask;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.plugins.pdfplugin.PdfUtils;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IIntegerCalculator;
import com.renlerex.sai.pmi.IObjectCalculator;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedSet;

import javax.swing.Icon;

/**
 * This class is a super class for all the building elements.
 */
@ExtensionInterface
public class SEntity extends Entity{

    /**
     * Read only by getLocalizedClassName, for subclasses of SDistributionElement.
     */
    private static final ResourceBundle buildingServicesBundle = ResourceBundle.getBundle("com.renlerex.sae.renlerex.construction.buildingservices.res.buildingservices");

    /**
     * Keeps the result of getLocalizedClassName for each class, stored on first lookup even when
     * it is just the simple class name, so a missing resource key is looked up only once per
     * class.
     */
    private static final HashMap<Class<?>,String> localizedClassNameCache = new HashMap<Class<?>,String>();

    /**
     * Filled in the static initializer and read by getTypeClass; lookups use the exact class, so a
     * subclass of a listed class gets the SType fallback, not its parent's type class.
     */
    private static final HashMap<Class<? extends SEntity>, Class<? extends SType>> typeClassMap = new HashMap<Class<? extends SEntity>, Class<? extends SType>>();

    static final long serialVersionUID = 9051303109947978016L;
    /**
     * Declared as Object so readObject can take the stored value whatever its type; this class
     * only ever stores a String or null here, which is why getUniqueId can cast.
     */
    private Object uniqueId = null;
    /**
     * Set only through setModificationTime or readObject; this class never interprets the value.
     */
    protected long modificationTimeLong;

    /**
     * May be null right after deserialization when writeObject left it out; setCalculators then
     * recreates it.
     */
    public ObjectProperty<SType> type = new ObjectProperty<SType>(this);

    /**
     * Stays null until one of the setCoordinateSystem overloads runs; getGlobalTransformation uses
     * it only when the entity has no geometry.
     */
    protected CoordinateSystem coordinateSystem = null;

    public StringProperty label = new StringProperty(this);

    /**
     * Description about entity.
     */
    private StringProperty description;
    /**
     * Results of getScheduleStatus; UNDEFINED means no related work task.
     */
    public static final int UNDEFINED = 0;
    public static final int NOTSTARTED = 1;
    public static final int UNFINISHED = 2;
    public static final int UNDER_CONSTRUCTION = 3;
    public static final int FINISHED = 4;

    /**
     * Filled by getDisplayName and cleared in this class only by resetDisplayName, so a changed
     * container or index shows up only after a reset.
     */
    protected transient String displayName = null;

    /**
     * Null means not yet computed; placeholderGeometry means computed and nothing found, so
     * getGeometry can answer null without repeating the relation lookup.
     */
    private transient GEntity cachedGeometry = null;

    /**
     * Sentinel compared by identity only; getGeometry and setGeometry store it in the cache but
     * never return it.
     */
    private static GEntity placeholderGeometry = new Extrusion();

    /**
     * Pre-defined type of an entity provided from IFC exports.
     */
    private StringProperty predefinedType = new StringProperty(this);

    /**
     * Installed by setCalculators as the index calculator of every entity, so indexes are counted
     * over SContains relations.
     */
    private static final IIntegerCalculator indexCalculator2  = new IndexCalculator(SContains.class);

    /**
     * A single instance, built in the static initializer with ignoreTransparent false, is shared
     * by the geometries of all entities.
     */
    private static final IObjectCalculator<MaterialInfo> materialCalculator;

    /**
     * Raw comparator ordering Class objects by getLocalizedClassName; compare casts both
     * arguments, so anything other than a Class fails with ClassCastException.
     */
    private static final Comparator<Class<?>> classNameComparator = new Comparator() {

        public int compareLocalizedClassNames(final Class<?> c1, final Class<?> c2) {
            return getLocalizedClassName(c1).compareTo(getLocalizedClassName(c2));
        }

        @Override
        public int compare(final Object o1, final Object o2) {
            return compareLocalizedClassNames((Class<?>)o1, (Class<?>)o2);
        }
    };

    public StringProperty getPredefinedType() {
        return predefinedType;
    }

    public void setPredefinedType(final String value) {
        predefinedType.setValue(value);
    }

    /**
     * Chooses a geometry's material from its owning entity: the imported material when the model
     * uses IFC colors, otherwise the model's material schema, and when the schema gives only the
     * default, the schema's material for the entity this one is decomposed from.
     */
    public static final class MaterialCalculator implements TimeConsumingCalculator, IObjectCalculator<MaterialInfo>{

        /**
         * When true, an imported material with transparency exactly 0 is dropped and the schema
         * lookup is used instead.
         */
        private final boolean ignoreTransparent;

        /**
         * Scratch set reused by calculateValue and cleared before each use, so no set is allocated
         * per call.
         */
        private final Set<SEntity> decomposedEntities = new HashSet<SEntity>();

        public MaterialCalculator(final boolean ignoreTransparent) {
            this.ignoreTransparent = ignoreTransparent;
        }

        /**
         * The component must be a GEntity; the owning entity is its parent, or its grandparent
         * when the parent is itself a GEntity, such as a wall whose geometry sits inside another
         * geometry of that wall. Without an owning SEntity the result is null.
         */
        @Override
        public MaterialInfo calculateValue(final IComponent component) {
            MaterialInfo materialInfo = null;
            final GEntity entity = (GEntity) component;
            Item parent = entity.getParent();
            if (parent instanceof GEntity) {
                parent = parent.getParent();
            }
            final SEntity sEntity = (parent instanceof SEntity) ? (SEntity) parent : null;
            SModel model = null;
            boolean useIfcColors = false;
            if (sEntity != null) {
                model = sEntity.getModel();
                useIfcColors = model.isUseIfcColors();
            }

            // Get material from the imported colors, if not found, get it from the default material schema.
            materialInfo = useIfcColors ? entity.getImportedMaterialInfo() : null;

            // Optionally ignore an imported material whose transparency is zero.
            if (ignoreTransparent && materialInfo != null && materialInfo.transparency == .0f) {
                materialInfo = null;
            }

            // The schema is asked only when nothing usable was imported and an owning entity
            // exists.
            if (materialInfo == null && sEntity != null) {

                materialInfo = model.getMaterialSchema().getMaterial(sEntity);
                // Identity test: the default from the schema means nothing specific for this
                // entity, so the first whole it is decomposed from (direction flag false, limit 1)
                // is asked instead, and whatever the schema returns for that whole is kept,
                // default included.
                if (materialInfo == MaterialInfo.DEFAULT_MATERIAL) {
                    decomposedEntities.clear();
                    sEntity.getRelated(SDecomposes.class, false, SEntity.class, 1, decomposedEntities);
                    if (!decomposedEntities.isEmpty()) {
                        final SEntity decomposer = decomposedEntities.iterator().next();
                        materialInfo = model.getMaterialSchema().getMaterial(decomposer);
                        decomposedEntities.clear();
                    }
                }
            }

            return materialInfo;
        }
    }

    /**
     * Called from setCalculators for every related geometry and from addGeometry for each new one,
     * so an override changes both paths.
     */
    protected void setCalculatorsForGeometry(final GEntity geometry) {
        geometry.material.setObjectCalculator(materialCalculator);
    }

    /**
     * Hands out the shared raw comparator, for example for sorting lists of entity classes by
     * their shown names.
     */
    @SuppressWarnings("rawtypes")
    public static Comparator getClassNameComparor() {
        return classNameComparator;
    }

    static {
        // Pairs each element class with the type class that describes it; classes left out get
        // SType from getTypeClass.
        typeClassMap.put(SBeam.class,        SBeamType.class);
        typeClassMap.put(SColumn.class,      SColumnType.class);
        typeClassMap.put(SCovering.class,    SCoveringType.class);
        typeClassMap.put(SDoor.class,        SDoorType.class);
        typeClassMap.put(SFurniture.class,   SFurnitureType.class);
        typeClassMap.put(SLightFixture.class,SLightFixtureType.class);
        typeClassMap.put(SObject.class,      SObjectType.class);
        typeClassMap.put(SOpening.class,     SOpeningType.class);
        typeClassMap.put(SRailing.class,     SRailingType.class);
        typeClassMap.put(SRoof.class,        SRoofType.class);
        typeClassMap.put(SSlab.class,        SSlabType.class);
        typeClassMap.put(SSpace.class,       SSpaceType.class);
        typeClassMap.put(SBuilding.class,     SBuildingType.class);
        typeClassMap.put(SStair.class,       SStairType.class);
        typeClassMap.put(SWall.class,        SWallType.class);
        typeClassMap.put(SWindow.class,      SWindowType.class);
        // Set here, after the map entries, because the final field has no initializer of its own.
        materialCalculator = new MaterialCalculator(false);
    }

    /**
     * Recreates label and type when deserialization left them null, which happens when writeObject
     * skipped them, before the superclass sets up its own calculators.
     */
    @Override
    public void setCalculators() {
        if (label == null) {
            label = new StringProperty(this);
        }
        if (type == null) {
            type = new ObjectProperty<SType>(this);
        }

        super.setCalculators();

        // Index is calculated over the SContains relations.
        getIndex().setIntegerCalculator(indexCalculator2);

        // Geometries already related through SHasGeometry get the material calculator here, just
        // as addGeometry gives it to geometries added later.
        final SortedSet<GEntity> geometries = getRelated(SHasGeometry.class, true, GEntity.class);
        for (final GEntity geometry : geometries) {
            setCalculatorsForGeometry(geometry);
        }
    }

    /**
     * Null when the label property is absent, which can happen after deserialization until
     * setCalculators runs.
     */
    public final String getLabel() {
        return label != null ? label.getValue() : null;
    }

    /** Get user-created description for this entity. */
    public String getDescription() {
        // Returns an empty string, not null, while no description has been set; the property is
        // created only on the first setDescription call.
        return description != null ? description.getStringValue() : "";
    }

    /** Set description for this entity. */
    public void setDescription(final String value) {
        if (description == null) {
            description = new StringProperty(this);
        }
        description.setStringValue(value);
    }

    public void setUniqueId(final String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getUniqueId() {
        return (String) uniqueId;
    }

    public long getModificationTime() {
        return modificationTimeLong;
    }

    public void setModificationTime(final long modificationTimeLong) {
        this.modificationTimeLong = modificationTimeLong;
    }

    /**
     * Looks for own geometry first, then the geometry of the first decomposing part; a geometry
     * that is not VISIBLE yields INVISIBLE_MATERIAL, and a missing geometry or material falls back
     * to DEFAULT_MATERIAL, so the result is never null.
     */
    public MaterialInfo getMaterialInfo() {
        MaterialInfo info = null;

        GEntity geometry = getGeometry();

        if (geometry == null) {
            // Without own geometry, use the geometry of the first decomposing part.
            final SortedSet<SEntity> decomposed = getRelated(SDecomposes.class, true, SEntity.class);
            if (!decomposed.isEmpty()) {
                geometry = decomposed.first().getGeometry();
            }
        }
        if (geometry != null) {
            if (geometry.getPresentationType() == GEntity.VISIBLE) {
                info = geometry.material.getValue();
            } else {
                info = MaterialInfo.INVISIBLE_MATERIAL;
            }
        }

        if (info == null) {
            info = MaterialInfo.DEFAULT_MATERIAL;
        }

        return info;
    }


    /**
     * A transparency of -1 means keep the base material; any other value differing from the base
     * builds a new MaterialInfo with the same colour and emission, for example 0.5 over a base of
     * 0 gives a copy with 0.5, while an equal value returns the base instance itself.
     */
    public MaterialInfo getMaterialInfo(final float transparency) {
        final MaterialInfo materialInfo = getMaterialInfo();
        if (transparency != -1f && transparency != materialInfo.transparency) {
            return new MaterialInfo(materialInfo.red, materialInfo.green, materialInfo.blue, transparency, materialInfo.emission);
        }
        return materialInfo;
    }

    /**
     * Returns every related geometry, not only the one getGeometry picks, and does not use the
     * cache.
     */
    public GEntity[] getGeometries() {
        return getRelated(SHasGeometry.class).toArray(new GEntity[0]);
    }

    /**
     * Class.cast accepts a null result and rejects one of another class with ClassCastException.
     */
    public <T extends GEntity> T getGeometry(final Class<T> geometryClass) {
        return geometryClass.cast(GeomUtils.getGeometry(this, geometryClass));
    }

    /**
     * Prefers the geometry's transformation, then the coordinate system's, and returns null when
     * the entity has neither.
     */
    public TransformationMatrix getGlobalTransformation() {
        final GEntity geometry = getGeometry();
        if (geometry != null) {
            return geometry.getGlobalTransformation();
        } else if (coordinateSystem != null) {
            return coordinateSystem.getGlobalTransformation();
        }
        return null;
    }

    /**
     * The cache is used only while no current property is set; otherwise the relation lookup below
     * always runs. A cached geometry that has since been deleted is dropped and looked up again.
     */
    public GEntity getGeometry() {
        if (cachedGeometry != null && Property.getCurrentProperty() == null) {
            if (cachedGeometry.isDeleted()) {
                cachedGeometry = null;
            } else {
                return cachedGeometry != placeholderGeometry ? cachedGeometry : null;
            }
        }

        GEntity geomQuick = null;
        GEntity boundingBox = null;
        final HashSet<GEntity> quick = new HashSet<GEntity>(1);
        getRelated(SHasGeometry.class, true, GEntity.class, 1, quick);
        if (quick.size() != 0) {
            // With several geometries, the first one that is not a BoundingBox wins and a
            // BoundingBox is chosen only when nothing else is found; among several others, the
            // HashSet's order decides.
            if (quick.size() != 1) {
                for (final GEntity ge : quick) {
                    if (ge instanceof BoundingBox) {
                        boundingBox = ge;
                    } else {
                        geomQuick = ge;
                        break;
                    }
                }
            } else {
                geomQuick = quick.iterator().next();
            }
            if (geomQuick == null) {
             geomQuick = boundingBox;
            }
        }
        // The placeholder records that nothing was found, while the caller still gets null.
        cachedGeometry = geomQuick != null ? geomQuick : placeholderGeometry;
        return geomQuick;
    }

    /**
     * The cache is cleared first so the next getGeometry reconsiders all geometries. setParent
     * runs with the caller's current property still set, while relate runs with none, and the
     * previous one is restored afterwards.
     */
    public void addGeometry(final GEntity geometry) {
        cachedGeometry = null;
        final Property oldCurrentProperty = Property.getCurrentProperty();
        geometry.setParent(this);
        if (oldCurrentProperty != null) {
            Property.setCurrentProperty(null);
        }
        relate(SHasGeometry.class, geometry);
        if (oldCurrentProperty != null) {
            Property.setCurrentProperty(oldCurrentProperty);
        }
        setCalculatorsForGeometry(geometry);
    }


    /**
     * Forces the next getGeometry to look up the related geometries again.
     */
    public void resetQuickGeometry(){
        cachedGeometry = null;
    }

    /**
     * Deletes each related geometry; the cleared cache keeps getGeometry from returning one of
     * them.
     */
    public void removeGeometry() {
        cachedGeometry = null;
        for (final GEntity geometry : getRelated(SHasGeometry.class, true, GEntity.class)) {

            geometry.delete();
        }
    }

    /**
     * Sets geometry and detaches all other ones.
     */
    public void setGeometry(final GEntity geometryToSet) {
        // The geometry to keep is taken out of the old set, so it is neither unrelated nor
        // detached and then related again; with null, every geometry is detached and the cache
        // records that none is left.
        final SortedSet<GEntity> oldGeometries = getRelated(SHasGeometry.class, true, GEntity.class);
        if (geometryToSet != null) {
            oldGeometries.remove(geometryToSet);
        }
        unrelate(SHasGeometry.class, oldGeometries);
        for (final GEntity g : oldGeometries) {
            g.setParent(null); // detach old geometry from this entity.
        }
        if (geometryToSet != null) {
            addGeometry(geometryToSet);
        }
        // addGeometry cleared the cache, so it is filled here directly and the next getGeometry
        // needs no lookup.
        cachedGeometry = geometryToSet != null ? geometryToSet : placeholderGeometry;// set cache anyway.
    }

    /**
     * Creates this entity's coordinate system if needed, then sets its origin property to the
     * other entity's coordinate system object.
     */
    public void setCoordinateSystem(final SEntity from) {
        setCoordinateSystem();
        coordinateSystem.origin.setValue(from.getCoordinateSystem(), true);
    }

    /**
     * Creates the coordinate system once and adds it to the model; later calls keep the existing
     * one.
     */
    public void setCoordinateSystem() {
        if (coordinateSystem == null) {
            coordinateSystem = new CoordinateSystem(this);
            getModel().add(coordinateSystem);
        }
    }

    /**
     * Unlike the other overloads, this one does not add the coordinate system to the model.
     */
    public void setCoordinateSystem(final CoordinateSystem coordinateSystem) {
        this.coordinateSystem = coordinateSystem;
    }

    /**
     * A new coordinate system is built with the matrix and added to the model; an existing one
     * only has its transformation replaced.
     */
    public void setCoordinateSystem(final TransformationMatrix trm) {
        if (coordinateSystem == null) {
            coordinateSystem = new CoordinateSystem(this, trm);
            getModel().add(coordinateSystem);
        } else {
            coordinateSystem.setTransformation(trm);
        }
    }

    public CoordinateSystem getCoordinateSystem() {
        return coordinateSystem;
    }

    /**
     * Label and type are set to null for the duration of defaultWriteObject when
     * shouldWriteProperty rejects them, so they are not written, and the finally block puts them
     * back even if writing throws.
     */
    private void writeObject(final ObjectOutputStream out) throws IOException {
        final StringProperty tempLabel = label;
        final ObjectProperty tempType = type;
        if (!shouldWriteProperty(label)) {
            label = null;
        }
        if (!shouldWriteProperty(type)) {
            type = null;
        }
        try {
            out.defaultWriteObject();
        } finally {
            type = tempType;
            label = tempLabel;
        }
    }

    /**
     * Fields are read by name, so a field absent from the stream takes the given default. A unique
     * id stored as a String or as a StringProperty is kept as a String; any other stored type
     * leaves it null.
     */
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        final ObjectInputStream.GetField fields = in.readFields();
        final Object uid = fields.get("uniqueId", null);
        if (uid instanceof String) {
            uniqueId = (String) uid;
        } else if (uid instanceof StringProperty) {
            uniqueId = ((StringProperty) uid).getStringValue();
        }
        coordinateSystem = (CoordinateSystem)fields.get("coordinateSystem", null);
        label = (StringProperty)fields.get("label", null);
        type = (ObjectProperty)fields.get("type", null);
        description = (StringProperty)fields.get("description", null);

       // ObjectStreamClass.getField returns null for a field the stream does not have; a double
       // time is truncated by the cast, for example 1234.9 gives 1234, and with neither field the
       // time is 0.
       if (fields.getObjectStreamClass().getField("modificationTimeLong") != null) {
            modificationTimeLong = fields.get("modificationTimeLong", 0L);
        } else if(fields.getObjectStreamClass().getField("modificationTime") != null) {
            modificationTimeLong = (long)fields.get("modificationTime", 0.0d);
        } else {
            modificationTimeLong = 0L;
        }

        predefinedType = (StringProperty)fields.get("predefinedType", null);
        // Guarantees predefinedType is never null after reading, which getPredefinedType and
        // setPredefinedType rely on.
        if (predefinedType == null){
            predefinedType = new StringProperty(this);
        }
    }

    /**
     * Uses the work tasks related through SOperatesOn with the direction flag false.
     */
    public int getScheduleStatus(final Date now) {
        final Collection<SWorkTask> operaters = getRelated(SOperatesOn.class, false, SWorkTask.class);
        return getScheduleStatus(now, operaters);
    }

    /**
     * Each element must be an SWorkTask. Tasks missing a start or end date are skipped, so if
     * every task is skipped, ended stays true and the result is FINISHED. With one task finished
     * and another not yet begun, ended and working are false but initiated is true, giving
     * UNFINISHED.
     */
    public int getScheduleStatus(final Date now, final Collection operaters) {

        if (operaters.size() < 1) {
            return UNDEFINED;
        }
        boolean ended = true;
        boolean initiated = false;
        boolean working = false;

        for (final Iterator i = operaters.iterator(); i.hasNext();) {

            final SWorkTask task = (SWorkTask) i.next();
            final Date begin = task.startTime.getDateValue();
            final Date end = task.endTime.getDateValue();
            if (begin != null && end != null) {
                // Both comparisons include equality: at exactly the start time a task counts as
                // started, and at exactly the end time it counts as ready.
                final boolean started = now.compareTo(begin) >= 0;
                final boolean ready = now.compareTo(end) >= 0;
                ended &= ready;
                working = (working || (started && !ready));
                initiated |= started;
            }
        }
        if (ended) {
            return FINISHED;
        } else if (working) {
            return UNDER_CONSTRUCTION;
        } else {
            return initiated ? UNFINISHED : NOTSTARTED;
        }
    }

    public final Class<? extends SType> getTypeClass() {
        return getTypeClass(getClass());
    }

    /**
     * Returns SType for any class not registered in the static initializer, never null.
     */
    public static Class<? extends SType> getTypeClass(final Class<?> entityClass) {
        Class<? extends SType> typeClass = typeClassMap.get(entityClass);
        if (typeClass == null) {
            typeClass = SType.class;
        }
        return typeClass;
    }

    /**
     * Null and Entity map to the AnyClass text and are not cached. Otherwise the first matching
     * test picks the bundle, so the order of the tests matters for a class that matches several;
     * Relation keys are upper-cased, for example SContains is looked up as SCONTAINS.
     */
    public static String getLocalizedClassName(final Class<?> entityClass) {
        if (entityClass == null || Entity.class == entityClass) return Res.getString("AnyClass");
        String localizedName = localizedClassNameCache.get(entityClass);
        if (localizedName == null) {
            final String fullClassName = entityClass.getName();
            // Text after the last dot; a nested class keeps its outer name, as in
            // SEntity$MaterialCalculator.
            final String className = fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
            try {
                if (SType.class.isAssignableFrom(entityClass)) {
                    localizedName = Res.getString(className);
                } else if (SDistributionElement.class.isAssignableFrom(entityClass)) {
                    // Special case for SDistributionElement subclasses since they are in different package.
                    localizedName = buildingServicesBundle.getString(className);
                } else if (SEntity.class.isAssignableFrom(entityClass) || DirectedRelation.class.isAssignableFrom(entityClass)) {
                    localizedName = ConstructionRes.getString(className);
                } else if (Relation.class.isAssignableFrom(entityClass)) {
                    localizedName = Res.getString(className.toUpperCase());
                } else if (GEntity.class.isAssignableFrom(entityClass)) {
                    localizedName = SaeRes.getString(className);
                } else {
                    localizedName = Res.getString(className);
                }
            } catch (final Exception e) {
                // Missing resources fall back to the simple class name below.
            }
            // A missing key, whether thrown and ignored above or returned as null, leaves the
            // simple class name, for example SWall.
            if (localizedName == null) {
                localizedName = className;
            }
            localizedClassNameCache.put(entityClass, localizedName);
        }
        return localizedName;
    }

    /**
     * Building entities are always in an SModel.
     */
    @Override
    public SModel getModel() {
        return (SModel) super.getModel();
    }

    public String getLocalizedClassName() {
        return getLocalizedClassName(getClass());
    }

    /**
     * Takes the first SContains container; when that is a space, its own container is used, so a
     * wall in a space on a storey yields the storey. Without a container, the container of the
     * first whole this entity is decomposed from is used.
     */
    public SProduct getContainer() {
        final SortedSet<SProduct> containers = getRelated(SContains.class, false, SProduct.class);
        SProduct container = null;
        if (!containers.isEmpty()) {
            container = containers.first();
        }
        if (container instanceof SSpace) {
            container = container.getContainer();
        }
        if (container == null) {
            final SortedSet<SProduct> superContainers = getRelated(SDecomposes.class, false, SProduct.class);
            if (!superContainers.isEmpty()) {
                final SProduct superContainer = superContainers.first();
                container = superContainer.getContainer();
            }
        }
        return container;
    }


    /**
     * Removes the old display name to make the next getDisplayName() call to
     * calculate it again.
     */
    public void resetDisplayName() {
        displayName = null;
    }

    /**
     * Returns displayed name of the entity. Usually name is class-type.instance
     * e.g. for the first space on the second floor: "space.2.1"
     */
    @Override
    public String getDisplayName() {
        // Deleted entities get a fresh name on each call and never fill the cache.
        if (isDeleted()) {
            return "Deleted! :" + toString();
        }
        if (displayName != null) {
            return displayName;
        }

        // Integer.MAX_VALUE marks that no container was found.
        int floorNumber = Integer.MAX_VALUE;
        final int index = getIndex().getIntValue();
        final SortedSet<SProduct> containers = getRelated(SContains.class, false, SProduct.class);
        final SProduct parent = (!containers.isEmpty()) ? containers.first() : null;
        final SProduct container = getContainer();
        final boolean insideFloor = container instanceof SBuildingStorey;

        // PDF entities get their display name from PdfUtils.
        if (PdfUtils.isPdfEntity(this)) {
            displayName = getSubModelIndicator() + PdfUtils.getPdfDisplayName(this);
            return displayName;
        }

        if (insideFloor) {
            // A storey contributes its number property; any other container contributes its index.
            floorNumber = ((SBuildingStorey) container).number.getIntValue();
        } else if (container != null) {
            floorNumber = container.getIndex().getIntValue();
        }

        int number = index;
        // A negative index is replaced by the zero-based position among the model's entities of
        // the same class; if this entity is not enumerated, the position equals the count
        // enumerated.
        if (number < 0) {
            // Use the position among the model's entities of the same class.
            int i = 0;
            for (final Enumeration<?> e = getModel().getEntities(getClass(), Utils.ACCEPT_ALL_FILTER, false); e.hasMoreElements();) {
                if (((SEntity)e.nextElement()).equals(this)) {
                    break;
                }
                ++i;
            }
            number = i;
        }
        final String subModelIndicator = getSubModelIndicator();

        // For example, with no container, a class shown as Wall and number 3 give Wall.3, after
        // any sub-model prefix.
        if (floorNumber == Integer.MAX_VALUE) {
            // No container: class name and number only.
            displayName = subModelIndicator + getLocalizedClassName() + '.' + number;
        } else {
            // The type of the entity, floor, floorSubGroup where the bld element is in and its number in the floor/group
            final StringBuilder sb = new StringBuilder(subModelIndicator);
            sb.append(getLocalizedClassName()).append('.');
            if (insideFloor) {
                sb.append(floorNumber);
                // When the direct SContains parent is not the storey itself, its index is added,
                // so storey 2, parent index 1 and number 5 give Wall.2.1.5.
                if (parent != container && parent != null) {// append floor-subgroup
                    sb.append(".").append(parent.getIndex().getValue().toString());
                }
            } else {
                // Outside a storey the BUILDING_PREFIX text takes the place of the floor number.
                sb.append(Res.getString("BUILDING_PREFIX"));
            }

            // A decomposed entity shows its decomposition path instead of its own number.
            if (!appendDecompositionPath(sb)) {
                sb.append('.').append(number);
            }
            displayName = sb.toString();
        }
        return displayName;
    }

    /**
     * Walks up the wholes this entity is decomposed from; the top whole contributes its index, and
     * each level below adds its 1-based position. A part that is second in a top-level whole with
     * index 4 appends .4.2 and returns true; an entity with no whole appends nothing and returns
     * false.
     */
    private boolean appendDecompositionPath(final StringBuilder displayNameBuf) {
        // Recursion here to produce name grouping parents (#.#. [.#]+):
        final SortedSet<SEntity> containers = getRelated(SDecomposes.class, false, SEntity.class);
        if (!containers.isEmpty()) {
            final SEntity parentE = containers.first();
            final int index2 = getDecompositionIndex(parentE);
            if (!parentE.appendDecompositionPath(displayNameBuf)) {
                displayNameBuf.append('.').append(parentE.getIndex().getIntValue());
            }
            displayNameBuf.append('.').append(index2);
            return true;
        }
        return false;
    }

    /**
     * Counts from 1 among the parent's parts of this entity's class, comparing by identity; if
     * this entity is not among them, the result is one more than their count.
     */
    private int getDecompositionIndex(final SEntity parent) {
        int i = 1;
        for (final SEntity entity : (Collection<SEntity>) parent.getRelated(SDecomposes.class, getClass())) {
            if (this == entity) {
                break;
            }
            i++;
        }
        return i;
    }

    /**
     * Every entity uses the same static renderer to choose its icon.
     */
    public Icon getIcon() {
        return cellRenderer.getObjectLeafIcon(this);
    }

    private static final ItemTreeCellRenderer cellRenderer = new ItemTreeCellRenderer();

    /**
     * For a short model name A the prefix is "(A) "; an empty short name gives an empty prefix.
     */
    protected String getSubModelIndicator() {
        String indicator = getModel().getShortName();
        if (indicator.length() > 0) {
            indicator = '(' + indicator + ") ";
        }
        return indicator;
    }

    /**
     * Returns the type for this entity.
     * @param undefinedIfNull If true, undefined String will be returned if user has not
     *                        given type of this entity.
     * @return null / "Undefined" / "type"
     */
    public String getType(final boolean undefinedIfNull) {
        // Null-safe on both the type property and its value; a code that is blank after trimming
        // counts as no code, so with undefinedIfNull false the result is null, otherwise the
        // UNDEFINED text.
        final SType stype = this.type == null ? null : this.type.getValue();
        String qualifier = null;
        if (stype != null) {
            qualifier = stype.code.getStringValue();
            if (qualifier != null && qualifier.trim().length() == 0) {
                qualifier = null;
            }
        }
        if (undefinedIfNull && qualifier == null) {
            qualifier = Res.getString("UNDEFINED");
        }
        return qualifier;
    }

    /**
     * The first system grouping this entity, taken with the direction flag false, or null when
     * there is none.
     */
    public SSystem getSystem() {
        SSystem system = null;
        final SortedSet<SSystem> groups = getRelated(Groups.class, false, SSystem.class);
        if (!groups.isEmpty()) {
            final SSystem first = groups.first();
            system = first;
        }
        return system;
    }

    /**
     * Own geometry decides the layer; without it, among the decomposing parts' geometries the
     * layer with the alphabetically smallest name wins, so names B and A give A. A chosen layer
     * whose name is null is replaced by any later non-null layer.
     */
    public Layer getLayer() {
        Layer layer = null;
        final GEntity geometry = getGeometry();
        if (geometry == null) {
            // Without own geometry, pick the layer from the geometries of the decomposing parts.
            final Set<SEntity> decomposed = new HashSet<SEntity>();
            getRelated(SDecomposes.class, true, SEntity.class, 1, decomposed);
            for (final SEntity entity : decomposed) {
                final GEntity childGeometry = entity.getGeometry();
                if (childGeometry != null) {
                    final Layer childLayer = childGeometry.getLayer();
                    if (childLayer != null && (layer == null || layer.name.getStringValue() == null
                            || childLayer.name.getStringValue() != null
                            && layer.name.getStringValue().compareTo(childLayer.name.getStringValue()) > 0)) {
                        layer = childLayer;
                    }
                }
            }
        } else {
            layer = geometry.getLayer();
        }
        return layer;
    }

    /**
     * Keeps a relation class when it links this entity to any SEntity in either direction, or, for
     * SDefinesByType only, to any Entity with the direction flag false; the array order follows a
     * HashSet and is not fixed.
     */
    @SuppressWarnings("unchecked")
    public Class<? extends Relation>[] getUIRelationClasses() {
        final Class<? extends Relation>[] relationClasses = getRelationClasses();
        final Set<Class<? extends Relation>> uiRelations = new HashSet<Class<? extends Relation>>();
        for (final Class<? extends Relation> relationClass : relationClasses) {
            if (SDefinesByType.class == relationClass && !getRelated(relationClass, false, Entity.class).isEmpty() ||
                    !getRelated(relationClass, true, SEntity.class).isEmpty() ||
                    !getRelated(relationClass, false, SEntity.class).isEmpty()) {
                uiRelations.add(relationClass);
            }
        }
        return uiRelations.toArray(new Class[uiRelations.size()]);
    }

}
