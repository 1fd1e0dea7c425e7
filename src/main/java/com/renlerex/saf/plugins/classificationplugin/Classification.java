package com.renlerex.saf.plugins.classificationplugin;

import com.renlerex.resource.Resource;
import com.renlerex.resource.ResourceFile;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PerspectiveStatus;
import com.renlerex.saf.core.ui.ModifiableTableModel;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.plugins.analyticsplugin.AnalyticsPlugin;
import com.renlerex.saf.plugins.classificationplugin.ui.ClassificationDatePickerCellEditor;
import com.renlerex.saf.plugins.classificationplugin.ui.ClassificationListModel;
import com.renlerex.saf.plugins.classificationplugin.ui.ClassificationTableCellEditor;
import com.renlerex.saf.plugins.classificationplugin.ui.MultiClassificationTableCellEditor;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.externaldataplugin.ColumnDataTypes;
import com.renlerex.saf.plugins.externaldataplugin.ColumnReference;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceRequirement;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.externaldataplugin.DefaultColumnReference;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.saf.plugins.filteringplugin.FilteringUtils;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.filteringplugin.TotalFilter;
import com.renlerex.saf.plugins.filteringplugin.properties.ClassificationPropertyReference;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.sai.pmi.Savable;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.ListModel;
import javax.swing.SortOrder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

/**
 * The actual implementation of the classification.
 */
@ExtensionInterface
public class Classification
        extends Entity
        implements ClassificationSource, Savable
{

    private static final long serialVersionUID = 8557647686687364782L;

    private static final MaterialInfo defaultMaterial = new MaterialInfo(0.5f, 0.5f, 0.5f, 0.0f, 0.0f);

    /**
     * Name for collecting entities that are not classified in a display
     */
    public static final String UNCLASSIFIED = ClassificationReference.UNCLASSIFIED.getName();

    /**
     * Comparator for classifications.
     * Classifications are ordered by their localized name.
     */
    public static final Comparator<Classification> COMPARATOR = new Comparator()
    {
        public int compareClassifications(Classification left, Classification right)
        {
            if (left == right) {
                return 0;
            } else if (left == null) {
                return -1;
            } else if (right == null) {
                return 1;
            }
            return left.getLocalizedName().compareTo(right.getLocalizedName());
        }


        @Override
        public int compare(Object left, Object right)
        {
            return compareClassifications((Classification) left, (Classification) right);
        }
    };

    protected ArrayList<ClassificationColumn> classificationColumns = new ArrayList<>();

    protected int classifiedSortOrder = 0;
    /**
     * The user visible name of the classification.
     */
    protected String name;

    /**
     * The optional user editable description of the classification.
     */
    protected String description = "";

    /** The source of the classification. */
    private String source;

    /** The edition of the file. */
    private String edition;

    /** The delimeter of the file. */
    private String delimiter;

    /** The actual data of the classification. */
    public Vector<Vector<Object>> data;

    /** Default data for visualization */
    private Vector<Vector<Object>> defaultData;

    /** MaterialInfo cache. These are lazy generated from the default data */
    private transient HashMap<String, MaterialInfo> materialInfoMap;

    /** Whether or not unclassified components are displayed in this classification */
    private boolean showUnclassified;

    /** Is classification imported from an external file. */
    private boolean imported = false;

    private transient String[] cachedNames = null;

    /* The binary file data associated with this classification. */
    private transient File file = null;

    private HashMap<String, ArrayList<ClassificationReference>> references = new HashMap<>(101);

    private transient ClassificationTableModel tableModel = new ClassificationTableModel();

    private transient DefaultNamesTableModel defaultNamesModel = new DefaultNamesTableModel();

    private transient TotalFilter totalFilter = null;

    /**
     * All the filters associated with this classification. Each filter includes classes and their
     * disciplines.
     */
    private Vector<ClassAndPropertyFilter> filters = new Vector<>();

    @Deprecated
    private Class<? extends Entity>[] classes = null;

    @Deprecated
    private BuildingIndustryDomains[] disciplines = null;

    /** Was the classification modified at some point */
    private transient boolean modified = false;

    /**
     * If true the first matching classification definition will be used when components are
     * classified. If false the definition which has the least wildcards is used to classify
     * components. Deprecated, is converted to classificationMethod.
     */
    private boolean useFirstMatchMethod = true;

    /**
     * Defines if this classification can have multiple classification names.
     */
    private boolean isMultiName = false;

    /**
     * The stored ordinal of the current classification method.
     */
    private int classificationMethodOrdinal = ClassificationMethod.FirstMatch.ordinal();

    /**
     * The classification method.
     */
    private transient ClassificationMethod classificationMethod = ClassificationMethod.FirstMatch;

    /** Has the classification been verified. */
    private boolean verified = false;

    /** Defines if the dates are used as classification names. */
    private boolean datesAsClassificationNames = false;

    /** Classification with locked status cannot be edited... */
    private boolean locked = false;

    /** Classification key-value parameters, used by plugins for plugin-specific configuration,
     * still saved with <code>Classification</code> objects **/
    private HashMap<String, Object> properties;

    /** Is the classification savable. */
    private boolean savable = true;

    /** accessed only in synchronized blocks */
    private static final HashSet<ClassificationReference> referenceBuffer = new HashSet<>();


    public boolean isMultiName()
    {
        return isMultiName;
    }


    public void setMultiName(boolean multiName)
    {
        isMultiName = multiName;
    }


    public boolean isDatesAsClassificationNames()
    {
        return datesAsClassificationNames;
    }


    public void setDatesAsClassificationNames(boolean bFlag)
    {
        this.datesAsClassificationNames = bFlag;
    }


    public ClassificationMethod getClassificationMethod()
    {
        if (this.classificationMethod == null) {
            this.classificationMethod = ClassificationMethod.values()[classificationMethodOrdinal];
        }

        return this.classificationMethod;
    }


    public void setClassificationMethod(ClassificationMethod classificationMethod)
    {
        if (classificationMethod != null) {
            this.classificationMethod = classificationMethod;
            this.classificationMethodOrdinal = classificationMethod.ordinal();
        }
    }


    public boolean isLocked()
    {
        return Session.isViewer() || locked;
    }


    public void lock(boolean lock)
    {
        this.locked = lock;
    }


    /**
     * Returns the total filter of this classification, built lazily from the filters.
     *
     * @return the total filter
     */
    public TotalFilter getFilter()
    {
        if (totalFilter == null) {
            totalFilter = new TotalFilter(filters);
        }
        return totalFilter;
    }


    public Vector<ClassAndPropertyFilter> getFilters()
    {
        return new Vector<>(filters);
    }


    public void setFilters(List<ClassAndPropertyFilter> newFilters)
    {
        filters.clear();
        filters.addAll(newFilters);
        totalFilter = null;
    }


    public Class<? extends Entity>[] getClasses()
    {
        Vector<Class<? extends Entity>> classes = FilteringUtils.getComponentClasses(filters);

        if (classes.isEmpty()) {
            classes.add(Entity.class);
        }

        return classes.toArray(new Class[classes.size()]);
    }


    private boolean hasIfcReferences()
    {
        boolean hasIfc = false;
        for (ClassificationReference reference : getClassificationReferences()) {
            if (reference.getSource() == ClassificationReference.Source.IFC) {
                hasIfc = true;
                break;
            }
        }
        return hasIfc;
    }


    private Class<? extends Entity>[] getClassifiedClasses()
    {
        HashSet<Class<?>> classes = new HashSet<>();

        Collection<ClassificationReference> references = getClassificationReferences();
        for (ClassificationReference reference : references) {
            for (Entity entity : reference.getClassifiedEntities()) {
                classes.add(entity.getClass());
            }
        }

        return classes.toArray(new Class[classes.size()]);
    }


    /**
     * If the classes involved in this classification are included in the classification informa-
     * tion (e.g. in IFC classification), the classes are set to the filter of the classification.
     */
    public void setClassesFromIFC()
    {
        if (hasIfcReferences()) {
            setFilters(FilteringUtils.convertClassesToClassFilters(getClassifiedClasses()));
        }
    }


    private static Vector<ClassAndPropertyFilter> createDefaultFilters()
    {
        ClassAndPropertyFilter filter = new ClassAndPropertyFilter();
        filter.setFilterState(ClassAndPropertyFilter.FilterState.include);
        filter.setClazz(Entity.class);
        filter.setPropertyReference(null);
        Vector<ClassAndPropertyFilter> filters = new Vector<>(1);
        filters.add(filter);
        return filters;
    }


    public Classification(String name)
    {
        this(name, createDefaultFilters());
    }


    /**
     * Creates an empty classification; only for subclasses that are read from a file.
     */
    protected Classification()
    {
    }


    /**
     * Constructor for compatibility.
     *
     * @param name Name of the classification.
     * @param classes Classes to include in the classification.
     * @param disciplines Disciplines for all of the given classes.
     */
    public Classification(String name, Class<? extends Entity>[] classes,
                          BuildingIndustryDomains[] disciplines)
    {
        this(name, FilteringUtils.convertClassesAndDisciplinesToFilter(disciplines, classes));
    }


    /**
     * Constructor.
     *
     * @param name Name of the classification.
     * @param filters Filters whose classes and disciplines specify
     * which entities are classified.
     */
    public Classification(String name, List<ClassAndPropertyFilter> filters)
    {
        imported = false;
        this.name = name;
        data = new Vector<>();
        showUnclassified = false;
        modified = false;
        classificationColumns.add(new ComponentClassificationColumn());
        classificationColumns.add(new PropertyClassificationColumn(IdentificationType.TYPE));
        classificationColumns.add(new PropertyClassificationColumn(IdentificationType.LAYER));
        classificationColumns.add(new PropertyClassificationColumn(IdentificationType.NAME));
        classificationMethod = ClassificationMethod.FirstMatch;
        setFilters(filters);
    }


    /**
     * Copy constructor.
     *
     * @param classification Classification to copy.
     */
    protected Classification(Classification classification)
    {
        copyFrom(classification);
    }


    public void initializeFilter()
    {
    }


    public boolean isModified()
    {
        return modified;
    }


    public void setModified(boolean modified)
    {
        this.modified = modified;
    }


    /**
     * Opens the given data stream and tries to read a classification.
     * If not successful, returns null.
     */
    private static Classification readClassification(InputStream stream)
    {
        Classification classification = null;

        ObjectInputStream in = null;

        try {
            in = new ObjectInputStream(stream);

            Object o = in.readObject();

            if (o instanceof Classification) {
                classification = (Classification) o;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return classification;
    }


    /**
     * Opens the given resource, and tries to read a classification.
     * If not successful, returns null.
     *
     * @param resource The resource to open.
     *
     * @return Classification instance.
     */
    public static Classification openClassification(Resource resource)
    {
        Classification classification = null;

        InputStream stream = null;

        try {
            if (resource.exists()) {
                stream = resource.getInputStream();
                classification = readClassification(stream);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (classification != null && resource instanceof ResourceFile) {
            classification.setFile(((ResourceFile) resource).getFile());
        } else if (classification != null) {
            classification.setSavable(!resource.isProtected());
        }

        return classification;
    }


    public static Classification openClassification(File file)
    {
        Classification classification = null;

        if (file != null && file.exists() && file.canRead()) {
            classification = openClassification(new ResourceFile(file, ResourceType.Classification.name()));
        }

        return classification;
    }


    /**
     * Copies fields from the given classification.
     *
     * @param c the classification
     */
    void copyFrom(Classification c)
    {
        imported = c.imported;
        name = c.name;
        description = c.description;
        source = c.source;
        edition = c.edition;
        delimiter = c.delimiter;
        modified = c.modified;
        cachedNames = c.cachedNames;
        savable = c.savable;

        showUnclassified = c.showUnclassified;

        data = new Vector<>(c.data.size());

        for (Vector<Object> rowData : c.data) {
            data.add(new Vector<>(rowData));
        }

        if (c.defaultData != null && !c.defaultData.isEmpty()) {
            defaultData = new Vector<>(c.defaultData.size());
            for (Vector<Object> rowData : c.defaultData) {
                defaultData.add(new Vector<>(rowData));
            }
        } else {
            defaultData = null;
        }

        materialInfoMap = null;

        file = c.file;

        classificationColumns = new ArrayList<>(c.classificationColumns);
        filters = FilteringUtils.cloneFilters(c.filters);

        locked = c.locked;

        properties = c.properties != null ? new HashMap<>(c.properties) : null;

        classifiedSortOrder = c.classifiedSortOrder;

        isMultiName = c.isMultiName;

        datesAsClassificationNames = c.datesAsClassificationNames;

        classificationMethod = c.classificationMethod;
        classificationMethodOrdinal = c.classificationMethodOrdinal;
    }


    /**
     * Adds a new classification column to the model.
     *
     * @param column Classification column.
     */
    public void addClassificationColumn(ClassificationColumn column)
    {
        getTableModel().addColumn(column);
    }


    /**
     * Removes a classification column from the model.
     *
     * @param column Classification column.
     */
    public void removeClassificationColumn(ClassificationColumn column)
    {
        getTableModel().removeColumn(column);
    }


    /**
     * Returns the classification columns.
     *
     * @return Classification columns.
     */
    public List<ClassificationColumn> getClassificationColumns()
    {
        return Collections.unmodifiableList(classificationColumns);
    }


    public boolean isImported()
    {
        return imported;
    }


    public void setImported(boolean imported)
    {
        this.imported = imported;
    }


    /**
     * Sets the name.
     *
     * @param name the name.
     */
    public void setName(String name)
    {
        if (name != null && name.trim().length() > 0) {
            this.name = name.trim();
        }
    }


    public void setDescription(String description)
    {
        this.description = description != null ? description.trim() : "";
    }


    public void setFile(File file)
    {
        this.file = file;
    }


    public File getFile()
    {
        return file;
    }


    public String getSource()
    {
        return source;
    }


    public void setSource(String source)
    {
        this.source = source;
    }


    public String getEdition()
    {
        return edition;
    }


    public String getDelimiter()
    {
        return delimiter;
    }


    public void setEdition(String edition)
    {
        this.edition = edition;
    }


    public void setSortOrder(int classifiedSortColumn, SortOrder classifiedSortOrder)
    {
        classifiedSortColumn++;
        this.classifiedSortOrder = classifiedSortOrder == SortOrder.ASCENDING
                                   ? classifiedSortColumn
                                   : -classifiedSortColumn;
    }


    public SortOrder getSortOrder()
    {
        return classifiedSortOrder < 0 ? SortOrder.DESCENDING : SortOrder.ASCENDING;
    }


    public int getSortColumn()
    {
        return classifiedSortOrder == 0 ? 0 : Math.abs(classifiedSortOrder) - 1;
    }


    /**
     * Allows plugins to set arbitrary Classification properties, that will be saved
     * with <code>Classification</code> objects.
     * @param name property name
     * @param value property value
     */
    public void setClassificationProperty(String name, Object value)
    {
        if (name != null) {
            if (properties == null) {
                properties = new HashMap<>();
            }
            properties.put(name, value);
        }
    }


    public Object getClassificationProperty(String name)
    {
        return (properties != null && name != null) ? properties.get(name) : null;
    }


    /**
     * Returns all classifications used in this classification.
     *
     * @return classifications
     */
    public String[] getAllClassifications()
    {
        TreeSet<String> set = new TreeSet<>();

        for (ClassificationReference reference : getClassificationReferences()) {
            addNamesToSet(reference.getName(), set);
        }

        for (Vector<Object> row : getDefaultData()) {
            Object o = row.get(0);
            if (o != null) {
                set.add(o.toString());
            }
        }

        int column = getTableModel().getClassificationColumnIndex();

        for (Vector<Object> row : data) {
            String value = (String) row.get(column);
            if (value != null) {
                int l = value.length();
                if (l > 0 && value.charAt(0) != '=') {
                    addNamesToSet(value, set);
                }
            }
        }

        return set.toArray(new String[set.size()]);
    }


    private void addNamesToSet(String classificationName, TreeSet<String> classifications)
    {
        if (isMultiName) {
            classifications.addAll(
                    Arrays.asList(ClassificationReference.toMultiNameArray(classificationName)));
        } else {
            classifications.add(classificationName);
        }
    }


    /**
     * Returns all default names in this classification
     *
     * @return Default names
     */
    public Vector<String> getAllDefaultClassifications()
    {
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (Vector<Object> row : getDefaultData()) {
            String classification = (String) row.get(0);
            if (classification != null) {
                int length = classification.length();
                if (length > 0 && classification.charAt(0) != '=' && !set.contains(classification)) {
                    set.add(classification);
                }
            }
        }
        return new Vector<>(set);
    }


    public void setData(Classification c)
    {
        classificationColumns.clear();
        classificationColumns.addAll(c.classificationColumns);
        data.clear();
        data.addAll(c.data);
    }


    public void setDefaultData(Classification c)
    {
        if (defaultData == null) {
            getDefaultData();
        }

        defaultData.clear();
        materialInfoMap = null;
        defaultData.addAll(c.getDefaultData());
        removeBlankClassifications(getDefaultNamesTableModel());
    }


    /**
     * Remove empty default names
     *
     * @param from data source
     */
    private static void removeBlankClassifications(DataTableModel from)
    {
        boolean forceRedraw = false;
        Vector fromData = from.getData();
        for (int i = fromData.size() - 1; i >= 0; i--) {
            String classification =
                    (String) ((Vector) fromData.elementAt(i)).get(from.getClassificationColumnIndex());
            if (classification == null || classification.trim().length() == 0) {
                fromData.remove(i);
                forceRedraw = true;
            }
        }

        if (forceRedraw) {
            from.fireTableDataChanged();
        }
    }


    /**
     * Returns the default data used for visualizations. Lazy generates this.
     *
     * @return Default data
     */
    public Vector<Vector<Object>> getDefaultData()
    {
        if (defaultData == null) {
            defaultData = new Vector<>();

            HashSet<String> set = new HashSet<>();

            for (Vector<Object> row : data) {
                int index1 = row.size() - 2;
                int index2 = row.size() - 1;
                String classification = (String) row.get(index1);
                if (classification != null) {
                    int l = classification.length();
                    if (l > 0 && classification.charAt(0) != '=' && !set.contains(classification)) {
                        Vector<Object> defaultRow = new Vector<>(2);
                        defaultRow.add(classification);
                        defaultRow.add(row.get(index2));
                        defaultData.add(defaultRow);
                        set.add(classification);
                    }
                }
            }

            // Then, add default names from references if they were not added
            Collection<ClassificationReference> references = getClassificationReferences();
            for (ClassificationReference ref : references) {
                String classification = ref.getName();
                if (!set.contains(classification)) {
                    Vector<Object> defaultRow = new Vector<>(2);
                    defaultRow.add(classification);
                    defaultRow.add(null);
                    defaultData.add(defaultRow);
                    set.add(classification);
                }
            }

            Collections.sort(defaultData, new RowComparator(0, SortOrder.ASCENDING));
        }

        return defaultData;
    }


    /**
     * @return the name.
     */
    public String getName()
    {
        return name;
    }


    /**
     * @return the description.
     */
    public String getDescription()
    {
        return description;
    }


    /**
     * @return true, if unclassified components are added to this classification
     */
    public boolean isShowUnclassified()
    {
        return showUnclassified;
    }


    /**
     * @param showUnclassified if set to true, unclassified components will be added to this
     * classification
     */
    public void setShowUnclassified(boolean showUnclassified)
    {
        this.showUnclassified = showUnclassified;
    }


    void setVerified(boolean verified)
    {
        this.verified = verified;
    }


    boolean isVerified()
    {
        return verified;
    }


    /**
     * Applies the classification to the model. The application of this classification can affect
     * dependent classifications as well. A dependent classification is the one that has properties
     * related to the currently applied classification.
     *
     * @return true, if the classification modified any component.
     *
     * @see ClassificationClassificationColumn
     * @see ClassificationPropertyReference
     */
    public boolean apply()
    {
        boolean changed = false;
        SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        if (model != null) {
            final long start = System.currentTimeMillis();

            Collection<Classification> classifications =
                    ClassificationPlugin.getInstance().getClassifications();

            ArrayList<Classification> visitedClassifications = new ArrayList<>();
            changed |= classifyComponents();
            visitedClassifications.add(this);

            changed |= applyToDependents(classifications, visitedClassifications);

            final long duration = System.currentTimeMillis() - start;
            AnalyticsPlugin.getInstance().track("CLASSIFICATION_APPLY_DURATION",
                                                "Execution times",
                                                duration);
        }
        return changed;
    }


    private boolean applyToDependents(Collection<Classification> classifications,
                                      ArrayList<Classification> visitedClassifications)
    {
        boolean changed = false;
        for (Classification classification : classifications) {
            if (classification == this) { // Don't apply to itself, since that is already done
                continue;
            }
            // We need to check whether the given Classification has any filters depending
            // on other Classifications (ClassificationPropertyReference).

            for (ClassAndPropertyFilter filter : classification.getFilters()) {
                PropertyReference propertyReference = filter.getPropertyReference();

                if (propertyReference != null &&
                        // if it has property reference
                        propertyReference instanceof ClassificationPropertyReference) {

                    Classification refClassification =
                            ((ClassificationPropertyReference) propertyReference)
                                    .getClassification();

                    // Whether the property exists on this classification
                    if (this.equals(refClassification)) {
                        // The classification has dependency on the current classification,
                        // thus the given dependent classification should be updated
                        changed |= classification.classifyComponents();
                    }
                }
            }

            // We need to check whether the given Classification has any ClassificationClassification
            // column with this classification.
            for (ClassificationColumn classificationColumn : classification
                    .getClassificationColumns()) {

                if (classificationColumn instanceof ClassificationClassificationColumn) {
                    String refClassificationName = ((ClassificationClassificationColumn)
                            classificationColumn).getReferredClassification();

                    Classification refClassification = ClassificationPlugin.getInstance()
                            .getClassification(refClassificationName);

                    if (!visitedClassifications.contains(classification) &&
                            refClassification == this &&
                            refClassification != null) {

                        changed |= classification.classifyComponents();
                        visitedClassifications.add(classification);
                        changed |= classification.applyToDependents(classifications,
                                                                    visitedClassifications);
                    }
                }
            }
        }

        return changed;
    }


    private boolean classifyComponents()
    {
        boolean changed = false;
        SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();

        if (model != null) {
            Class<?>[] classes = getClassificationClasses();
            HashSet<Model> modifiedModels = new HashSet<>();
            String text = ClassificationPlugin.getInstance()
                            .getString("Classification.ClassifyingComponents");

            PerspectiveStatus status = Application.getApplication().getStatus();

            status.startProgress(text, classes.length);
            try {
                Object[] currentValues = new Object[classificationColumns.size()];

                // This ValueGroup is used to search for other ValueGroups to add an Entity to
                ValueGroup searchValueGroup = new ValueGroup(currentValues, false);

                HashMap<ValueGroup, ValueGroup> valueGroups = new HashMap<>();

                for (int i = 0; i < classes.length; i++) {
                    status.updateProgress(text, i);

                    Class<?> cls = classes[i];

                    Enumeration entities = model.getEntities(cls, getFilter());

                    while (entities.hasMoreElements()) {
                        Entity entity = (Entity) entities.nextElement();

                        fillColumnValues(entity, currentValues);

                        ValueGroup valueGroup = valueGroups.get(searchValueGroup);

                        if (valueGroup == null) {
                            valueGroup = new ValueGroup(currentValues, true);
                            valueGroups.put(valueGroup, valueGroup);
                        }
                        valueGroup.addEntity(entity);
                    }
                }

                for (ValueGroup valueGroup : valueGroups.values()) {
                    String name = null;
                    boolean first = true;
                    for (Entity entity : valueGroup.getEntities()) {
                        if (first) {
                            name = classifyEntity(entity, valueGroup.getValues(), null);
                            first = false;
                        }
                        if (setClassification(entity, name, null,
                                              ClassificationReference.Source.SETTING)) {
                            Model entityModel = entity.getModel();
                            if (entityModel != null) {
                                modifiedModels.add(entityModel);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                AnalyticsPlugin.getInstance()
                        .track(getClass().getSimpleName(), "applyOnlyThis", e);
            } finally {
                status.endProgress(text);
            }

            // Remove duplications etc...
            HashSet<Entity> entities = new HashSet<>();
            Collection<ClassificationReference> references = getClassificationReferences();

            for (ClassificationReference reference : references) {
                if (reference.getSource() != ClassificationReference.Source.IFC) {
                    entities.clear();
                    reference.getClassifiedEntities(entities);

                    boolean delete = true;

                    for (Entity entity : entities) {
                        if (!getFilter().accept(entity)) {
                            reference.unrelate(Classifies.class, entity);
                            changed = true;
                        } else {
                            delete = false;
                        }
                    }

                    if (delete) {
                        reference.delete();
                        changed = true;
                    }
                }
            }

            changed |= !modifiedModels.isEmpty();

            if (changed) {
                // Remove deleted references
                for (ArrayList<ClassificationReference> arrayList : this.references.values()) {
                    Iterator<ClassificationReference> it = arrayList.iterator();
                    while (it.hasNext()) {
                        if (it.next().isDeleted()) {
                            it.remove();
                        }
                    }
                }

                for (Model modelToMark : modifiedModels) {
                    modelToMark.setModified();
                }

                ProductModelHandlingPlugin.getInstance().setModelModified(true);
            }
        }

        return changed;
    }


    public HashSet<Entity> getClassificationEntities()
    {
        HashSet<Entity> classifiedEntities = new HashSet<>(101);

        Collection<ClassificationReference> references = getClassificationReferences();

        for (ClassificationReference reference : references) {
            reference.getClassifiedEntities(classifiedEntities);
        }
        return classifiedEntities;
    }


    /**
     * Loads the classification references related to this classification
     * instance and clears the HasClassificationReferences relations.
     */
    private void loadReferences()
    {
        for (ClassificationReference ref : getRelated(
                HasClassificationReferences.class,
                true,
                ClassificationReference.class)) {
            addReference(ref);
            ref.setClassification(this);
            unrelate(HasClassificationReferences.class, ref);
        }
    }


    private ClassificationReference findReference(String name,
                                                  ClassificationReference.Source source,
                                                  String classificationStandard)
    {
        ClassificationReference reference = null;

        ensureReferences();

        if (!references.isEmpty()) {
            ArrayList<ClassificationReference> l = references.get(name);
            if (l != null) {
                for (int i = l.size() - 1; i >= 0; i--) {
                    ClassificationReference ref;
                    ref = l.get(i);

                    if (ref.getSource() == source &&
                        name.equals(ref.getName()) &&
                            (classificationStandard == null ?
                             classificationStandard == ref.getDescription() :
                             classificationStandard.equals(ref.getDescription()))) {
                        reference = ref;
                        break;
                    }
                }
            }
        }

        return reference;
    }


    /**
     * Returns a collection of all classification references in this class instance.
     *
     * @return a collection of classification references
     */
    public Collection<ClassificationReference> getClassificationReferences()
    {
        Collection<ClassificationReference> references;

        ensureReferences();

        if (!this.references.isEmpty()) {
            references = new HashSet<>(this.references.size() + 11);

            Collection<ArrayList<ClassificationReference>> c = this.references.values();

            for (ArrayList<ClassificationReference> l : c) {
                references.addAll(l);
            }
        } else {
            references = new HashSet<>();
        }

        return references;
    }


    /**
     * Make sure the references collection is ready for use
     */
    private void ensureReferences()
    {
        if (references == null) {
            references = new HashMap<>(101);
            loadReferences();
        }
    }


    private HashSet<ClassificationReference> getEntityReferences(Entity entity)
    {
        HashSet<ClassificationReference> entityReferences = new HashSet<>();
        if (entity != null) {
            entity.getRelated(Classifies.class, false, ClassificationReference.class, 1,
                              entityReferences);
        }
        if (!entityReferences.isEmpty()) {
            Iterator<ClassificationReference> it = entityReferences.iterator();
            while (it.hasNext()) {
                ClassificationReference ref = it.next();
                if (ref.getClassification() != this) {
                    it.remove();
                }
            }
        }

        return entityReferences;
    }


    /**
     * Returns the classification reference related to this classification instance and a given
     * component. Returns null, if no such classification exists. If the entity contains multiple
     * references related to this classification, the one with highest priority is returned.
     *
     * @param entity Entity whose classification reference will be found.
     *
     * @return ClassificationReference.
     */
    public ClassificationReference getClassificationReference(Entity entity)
    {
        ClassificationReference foundReference = null;
        synchronized (referenceBuffer) {
            entity.getRelated(Classifies.class, false, ClassificationReference.class, 1,
                              referenceBuffer);
            if (!referenceBuffer.isEmpty()) {
                Iterator<ClassificationReference> it = referenceBuffer.iterator();

                while (it.hasNext()) {
                    ClassificationReference ref = it.next();
                    if (ref.getClassification() == this &&
                        (foundReference == null
                         || ref.getSource().ordinal() < foundReference.getSource().ordinal())) {
                        foundReference = ref;
                    }
                }
                referenceBuffer.clear();
            }
        }

        return foundReference;
    }


    /**
     * Returns the name used to classify a specific entity.
     *
     * @param entity Component for which the classification name should be returned. Will use an
     * existing one, if it exists, else will return null.
     *
     * @return Name for this object.
     */
    public String getClassification(Entity entity)
    {
        String name = null;
        ClassificationReference reference = getClassificationReference(entity);
        if (reference != null) {
            name = reference.getName();
        }
        return name;
    }


    /**
     * Returns the name used to classify a specific entity.
     *
     * @param entity Component for which the classification name should be returned. Will use an
     * existing one, if it exists, else will return null.
     *
     * @return Name for this object.
     */
    public String[] getClassifications(Entity entity)
    {
        String[] name = null;
        ClassificationReference reference = getClassificationReference(entity);
        if (reference != null) {
            name = reference.getNames();
        }
        return name;
    }


    void removeReference(ClassificationReference ref)
    {
        if (references != null) {
            removeReferenceByName(ref, ref.getName());
            if (isMultiName()) {
                String[] names = ref.getNames();
                if (names.length > 1) {
                    for (String name : names) {
                        removeReferenceByName(ref, name);
                    }
                }
            }
        }
    }


    private void removeReferenceByName(ClassificationReference ref, String name)
    {
        ArrayList<ClassificationReference> l = references.get(name);

        if (l != null && l.remove(ref) && l.isEmpty()) {
            references.remove(name);
        }
    }


    /**
     * Takes a reference that names this classification through a HasClassificationReferences
     * relation (as stored by older versions) into the references, and drops the relation.
     *
     * @param reference the reference
     */
    void updateReference(ClassificationReference reference)
    {
        addReference(reference);
        unrelate(HasClassificationReferences.class, reference);
    }


    void addReference(ClassificationReference ref)
    {
        if (references == null) {
            references = new HashMap<>(101);
        }

        addReferenceByName(ref, ref.getName());
        if (isMultiName()) {
            String[] names = ref.getNames();
            if (names.length > 1) {
                for (String name : names) {
                    addReferenceByName(ref, name);
                }
            }
        }
    }


    private void addReferenceByName(ClassificationReference ref, String name)
    {
        ArrayList<ClassificationReference> l = references.get(name);

        if (l == null) {
            l = new ArrayList<>(3);
            references.put(name, l);
        }

        l.add(ref);
    }


    /**
     * Removes this classification and everything associated with it. Also removes the references
     * and the classifications from the entities.
     */
    @Override
    public void delete()
    {
        if (references != null) {
            Collection<ClassificationReference> refs = getClassificationReferences();

            for (ClassificationReference ref : refs) {
                ref.delete();
            }
            references.clear();
        }

        super.delete();
    }


    /**
     * Removes all manual settings from this classification.
     */
    public void removeManualSettings()
    {
        removeReferencesOfSource(ClassificationReference.Source.MANUAL);
    }


    /**
     * Removes all automatic classification settings from this classification.
     */
    public void removeAutomaticSettings()
    {
        removeReferencesOfSource(ClassificationReference.Source.SETTING);
    }


    private void removeReferencesOfSource(ClassificationReference.Source source)
    {
        boolean removedSomething = false;

        Collection<ClassificationReference> references = getClassificationReferences();

        Set<Entity> modifiedEntities = new HashSet<>();
        for (ClassificationReference reference : references) {
            if (reference.getSource() == source) {
                reference.getRelated(Classifies.class, true, Entity.class, 1, modifiedEntities);
                reference.delete();
                removedSomething = true;
            }
        }

        if (removedSomething) {
            HashSet<Model> modified = new HashSet<>();

            for (Entity entity : modifiedEntities) {
                modified.add(entity.getModel());
            }

            for (Model modelToMark : modified) {
                modelToMark.setModified();
            }

            ProductModelHandlingPlugin.getInstance().setModelModified(true);
        }
    }


    /**
     * Sets a classification for the given entity. If name is null or empty string, no new
     * classification is set. Otherwise a new relation is added. At the same time existing
     * classification is always deleted.
     *
     * @param entity Entity to classify.
     * @param name Name of the class, may be null.
     * @param source Source of the reference.
     *
     * @return true, if entities were properly classified.
     */
    public boolean setClassification(Entity entity,
                                     String name,
                                     String classificationStandard,
                                     ClassificationReference.Source source)
    {
        if (name != null) {
            name = name.trim();
        }

        if (classificationStandard != null) {
            classificationStandard = classificationStandard.trim();
        }

        boolean anyClassifications = false;

        HashSet<ClassificationReference> entityReferences = getEntityReferences(entity);

        for (ClassificationReference ref : entityReferences) {
            if (ref.getSource() == source) {
                if (name == null || name.length() == 0 || !name.equals(ref.getName())) {
                    ref.unrelate(Classifies.class, entity);
                    anyClassifications = true;
                } else {
                    return false;
                }
            }
        }

        // Whether the name is non-zero, in that case we want to add the name
        if (name != null && name.length() > 0) {

            // No duplicates
            ClassificationReference ref = findReference(name, source, classificationStandard);

            if (ref == null) {
                ref = new ClassificationReference(this, name, classificationStandard, source);
                ProductModelHandlingPlugin.getInstance().getCurrentModel().add(ref);
                addReference(ref);
            }

            ref.relate(Classifies.class, entity);
            anyClassifications = true;
        }

        if (anyClassifications && entity != null && entity.getModel() != null && !entity.getModel()
                                                                                      .isDeleted()) {
            entity.getModel().setModified();
        }

        return anyClassifications;
    }


    /**
     * Sets a manual classification name for the given entities. If name is null or empty,
     * classification is removed. Otherwise, new classification is set.
     *
     * @param entities Entities to classify.
     * @param name Name of the class.
     *
     * @return true, if anything changed.
     */
    public boolean setClassification(Collection<Entity> entities, String name)
    {
        HashSet<Model> modifiedModels = new HashSet<>();
        for (Entity entity : entities) {
            if (setClassification(entity, name, null, ClassificationReference.Source.MANUAL)) {
                modifiedModels.add(entity.getModel());
            }
        }

        for (Model modelToMark : modifiedModels) {
            modelToMark.setModified();
        }

        return !modifiedModels.isEmpty();
    }


    /**
     * Sets the classification name to the specified entity. Does not affect any other entities.
     *
     * @param entity Entity to classify.
     * @param name Name of the class, may be null.
     */
    public void setClassification(Entity entity, String name)
    {
        setClassification(entity, name, null, ClassificationReference.Source.MANUAL);
    }


    /**
     * @return This object.
     */
    @Override
    public Classification getClassification()
    {
        return this;
    }


    /**
     * Creates a copy on the given row, and returns Vector instance of the row.
     * If an index outside of the given range is used, null is returned.
     * The Class objects are kept as they are, and they still link to the
     * original Filter objects.
     *
     * @param rowIndex Row to copy.
     *
     * @return Row copy.
     */
    public Vector<Object> createRowCopy(int rowIndex)
    {
        Vector<Object> newRow = null;

        if (rowIndex >= 0 && rowIndex < data.size()) {
            newRow = new Vector<>(data.get(rowIndex));
        }

        return newRow;
    }


    /**
     * Creates an instance of a default name row. If the given object is not null,
     * the first value in row is set to that object, and the second value is set
     * to MaterialInfo related to the object if the first property is not empty
     * String.
     *
     * @param classification Value for first column.
     *
     * @return Row instance.
     */
    public Vector<Object> createDefaultNameRow(String classification)
    {
        Vector<Object> row = new Vector<>();
        row.add(classification);
        row.add(classification != null && classification.trim().length() > 0
                ? getMaterialInfo(classification) : null);
        return (row);
    }


    /**
     * Returns a ListModel for additional classification names.
     *
     * @param defaultClassifications the names defined in the default names
     *
     * @return Default ListModel.
     */
    public ListModel getListModel(String[] defaultClassifications)
    {
        return new ClassificationListModel(this, defaultClassifications);
    }


    /**
     * Returns a TableCellEditor for entering names to this classification.
     * Defaults to simple wildcard editor combobox.
     *
     * @return Default TableCellEditor.
     */
    public TableCellEditor getClassificationTableCellEditor()
    {
        if (isDatesAsClassificationNames()) {
            return (new ClassificationDatePickerCellEditor());
        }

        return (new ClassificationTableCellEditor(this));
    }


    /**
     * Returns a TableCellEditor for entering names to this classification.
     * Multi-name classifications get a multi-name editor.
     *
     * @return Default TableCellEditor.
     */
    public TableCellEditor getTableCellEditor()
    {
        return (isMultiName ? new MultiClassificationTableCellEditor(this)
                : getClassificationTableCellEditor());
    }


    /**
     * Returns the localized name of a classification. Only the reserved name "spaceGrouping" is
     * localized, using the resource key with the "Classification." prefix.
     *
     * @param name the name of the classification.
     *
     * @return the localized name.
     */
    public static String getLocalizedName(String name)
    {
        if ("spaceGrouping".equals(name)) {
            try {
                return ClassificationPlugin.getInstance()
                         .getResources().getString("Classification." + name);
            } catch (MissingResourceException e) {
                return name;
            }
        }
        return name;
    }


    /**
     * @return the localized name of this classification without extra locking/other info.
     */
    public String getLocalizedName()
    {
        return getLocalizedName(name);
    }


    /**
     * @return the name of the classification.
     */
    @Override
    public String toString()
    {
        if (!Session.isViewer() && isLocked()) {
            return getLocalizedName()+
                    ClassificationPlugin.getInstance().getString("Classification.LOCKED");
        }
        return getLocalizedName();
    }


    /**
     * Classifies the given entity. If row indices are given, only those wildcard rows are used
     * to classify it. Otherwise, all wildcard rows are used.
     *
     * @param entity Entity to classify.
     * @param rowIndex Rows to use as classification rows.
     * Use null to match everything.
     *
     * @return Returns the classification of a given entity.
     */
    public String classify(Entity entity, int[] rowIndex)
    {
        Object[] values = new Object[classificationColumns.size()];
        fillColumnValues(entity, values);
        return classifyEntity(entity, values, rowIndex);
    }


    private String classifyEntity(Entity entity, Object[] values, int[] rowIndex)
    {
        String match = null;
        int matchComplexity = -1;
        int size = data.size();
        int rowIndexCount = 0;
        ClassificationMethod classificationMethod = getClassificationMethod();
        HashSet<String> allMatches = (classificationMethod == ClassificationMethod.AllMatching)
                                     ? new HashSet<>() : null;

        for (int row = 0; row < size; row++) {
            if (rowIndex != null) {
                if (rowIndexCount < rowIndex.length) {
                    if (row != rowIndex[rowIndexCount]) {
                        continue;
                    }
                    rowIndexCount++;
                } else {
                    break;
                }
            }

            int complexity = 0;
            boolean matches = true;
            Vector tableRow = data.get(row);

            for (int column = 0; column < classificationColumns.size(); column++) {
                ClassificationColumn classificationColumn = classificationColumns.get(column);
                Object rowValue = tableRow.get(column);

                if (!classificationColumn.matchesValue(values[column], rowValue)) {
                    matches = false;
                    break;
                } else if (classificationMethod == ClassificationMethod.BestMatch) {
                    complexity += classificationColumn.getComplexity(rowValue);
                }
            }

            if (matches) {
                String classification =
                        (String) getDisplayValue(entity, tableRow,
                                                 getTableModel().getClassificationColumnIndex());

                switch (classificationMethod) {
                    case FirstMatch:
                        return classification;
                    case BestMatch:
                        if (complexity > matchComplexity) {
                            matchComplexity = complexity;
                            match = classification;
                        }
                        break;
                    case AllMatching:
                        String[] classifiedNames =
                                ClassificationReference.toMultiNameArray(classification);
                        if (classifiedNames.length > 0) {
                            for (int i = 0; i < classifiedNames.length; i++) {
                                allMatches.add(classifiedNames[i]);
                            }
                        }
                        break;
                }
            }
        }

        if (allMatches != null && !allMatches.isEmpty()) {
            String[] array = allMatches.toArray(new String[allMatches.size()]);
            Arrays.sort(array);
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < array.length; i++) {
                builder.append(array[i]);
                if (i < array.length - 1) {
                    // Separator between multiple names
                    builder.append('\u25b2');
                }
            }
            return builder.toString();
        } else {
            return match;
        }
    }


    private void fillColumnValues(Entity entity, Object[] values)
    {
        for (int i = 0; i < values.length; i++) {
            ClassificationColumn column = classificationColumns.get(i);
            PropertyReference propertyReference = column.getPropertyReference();
            if (propertyReference != null && column instanceof PropertyClassificationColumn) {
                if (column.isNumericProperty()) {
                    values[i] = propertyReference.getValue(entity);
                } else {
                    values[i] = propertyReference.getStringValue(entity);
                }
            } else if (entity instanceof SEntity) {
                values[i] = column.getValue((SEntity) entity);
            } else {
                values[i] = null;
            }
        }
    }


    /**
     * Resolves the display value for a column given the values for the corresponding row.
     */
    private Object getDisplayValue(Entity entity, Vector<Object> row, int columnIndex)
    {
        Object displayValue = row.get(columnIndex);
        int sz = row.size();
        if (sz > 2) {
            int key = referencedColumnIndex(displayValue);
            if (key >= 0 && key < sz) {
                Object reference = row.get(key);
                ClassificationColumn column = classificationColumns.get(key);
                if (reference instanceof Class) {
                    displayValue = SEntity.getLocalizedClassName((Class) reference);
                } else {
                    displayValue = column.getPropertyReference().getValue(entity);
                    if (displayValue instanceof Date) {
                        displayValue = UnitSettingPlugin.getInstance()
                                .getDateOnlyFormat()
                                .format(displayValue);
                    } else if (!(displayValue instanceof String)) {
                        displayValue = column.getPropertyReference().getStringValue(entity);
                    }
                }
            }
        }

        if (displayValue == null) {
            displayValue = "";
        } else if (!(displayValue instanceof String)) {
            displayValue = displayValue.toString();
        }

        return displayValue;
    }


    /**
     * Classifies the given entity.
     *
     * @param entity Entity to classify.
     * @return Returns the classification of a given entity.
     */
    public String classify(Entity entity)
    {
        return classify(entity, null);
    }


    /**
     * Copies the classification.
     *
     * @return copy of this classification
     */
    public Classification createCopy()
    {
        return new Classification(this);
    }


    /**
     * Is the classification savable.
     * @return true, if savable.
     */
    @Override
    public boolean isSavable()
    {
        return savable;
    }


    /**
     * Sets the savable flag for the classification.
     * @param savable
     */
    @Override
    public void setSavable(boolean savable)
    {
        this.savable = savable;
    }


    /**
     * Creates a default row for this classification.
     *
     * @return row data.
     */
    public Vector<Object> createDefaultRow()
    {
        Vector<Object> row = new Vector<>();

        for (ClassificationColumn column : classificationColumns) {
            if (column instanceof ComponentClassificationColumn) {
                row.add(getClasses()[0]);
            } else {
                row.add(column.getWildcardValue());
            }
        }
        row.add(""); // Add classification name
        row.add(null);
        return row;
    }


    /**
     * Creates a row with wildcard column values followed by the given values, and adds it
     * to the end of the table.
     *
     * @return row data.
     */
    public Vector<Object> createAutomaticRow(Object... propertyValues)
    {
        Classification.ClassificationTableModel tableModel = getTableModel();
        Vector<Object> row = new Vector<>();

        for (ClassificationColumn column : classificationColumns) {
            if (column instanceof ComponentClassificationColumn) {
                row.add(getClasses()[0]);
            } else {
                row.add(column.getWildcardValue());
            }
        }

        for (Object value : propertyValues) {
            row.add(value);
        }

        tableModel.addRow(tableModel.getRowCount(), row);
        setModified(true);
        return row;
    }


    /**
     * @return the TableModel.
     */
    public Classification.ClassificationTableModel getTableModel()
    {
        if (tableModel == null) {
            tableModel = new Classification.ClassificationTableModel();
        }
        return tableModel;
    }


    /**
     * Returns the model for default names defined in this classification.
     *
     * @return DefaultNamesTableModel
     */
    public DefaultNamesTableModel getDefaultNamesTableModel()
    {
        if (defaultNamesModel == null) {
            defaultNamesModel = new DefaultNamesTableModel();
        }
        return defaultNamesModel;
    }


    private int referencedColumnIndex(Object value)
    {
        int key = -1;
        if (value instanceof String) {
            String token = (String) value;
            try {
                token = token.trim();
                if (token.charAt(0) == '=') {
                    key = Integer.parseInt(token.substring(1)) - 1;
                }
            } catch (Exception ignored) {
            }
        }
        if (key < 0 || key > classificationColumns.size() - 1) {
            key = -1;
        }

        return key;
    }


    /**
     * Returns the classes selected by the filters of this classification.
     *
     * @return Array of component classes.
     */
    public Class<? extends Entity>[] getClassificationClasses()
    {
        return FilteringUtils.getClasses(filters);
    }


    /**
     * Get material info for given name
     *
     * @param name
     * @return the MaterialInfo, or null if none is defined for the name
     */
    public MaterialInfo getMaterialInfo(String name)
    {
        MaterialInfo materialInfo;
        if (name == null || name.length() == 0) {
            materialInfo = Classification.defaultMaterial;
        } else {
            materialInfo = findMaterialInfo(name);

            if (materialInfo == null && isMultiName()) {
                name = ClassificationReference.getFirstName(name);
                materialInfo = findMaterialInfo(name);
            }
        }

        return materialInfo;
    }


    private MaterialInfo findMaterialInfo(String key)
    {
        return getMaterialInfoMap().get(key);
    }


    private HashMap<String, MaterialInfo> getMaterialInfoMap()
    {
        if (materialInfoMap == null) {
            materialInfoMap = new HashMap<>();

            for (Vector<Object> row : getDefaultData()) {
                int l = row.size();
                if (l > 1) {
                    String key = (String) row.get(l - 2);
                    MaterialInfo value = (MaterialInfo) row.get(l - 1);
                    materialInfoMap.put(key, value);
                }
            }
        }

        return materialInfoMap;
    }


    /**
     * Triggers the classification visualization task.
     *
     * @param entity Entity to visualize.
     * @param visualization Current VisualizationInterface.
     */
    public void visualize(Entity entity, VisualizationInterface visualization)
    {
        String classification = getClassification(entity);
        if (classification == null) {
            classification = classify(entity);
        }

        ClassificationVisualizationTask.visualize(entity,
                                                  getMaterialInfo(classification),
                                                  visualization);
    }


    /**
     * Returns the DataSourceRequirement related to default names.
     *
     * @return DataSourceRequirement.
     */
    public DataSourceRequirement getDefaultNamesDataSourceRequirement()
    {
        ColumnReference[] columns = new ColumnReference[2];
        columns[0] =
                new DefaultColumnReference(ColumnDataTypes.STRING, getDefaultNamesTableModel().getColumnName(DefaultNamesTableModel.NAME_COLUMN),
                                           "classification", 0, null);
        columns[1] =
                new DefaultColumnReference(ColumnDataTypes.COLOR, getDefaultNamesTableModel().getColumnName(DefaultNamesTableModel.MATERIAL_COLUMN),
                                           "color", 1, null);
        return new DataSourceRequirement(columns, ClassificationPlugin.getInstance()
                .getString("defaultReqName"), getName());
    }


    /**
     * Constructs and returns a DataSourceRequirement containing the configuration
     * of this classification.
     *
     * @return DataSourceRequirement.
     */
    public DataSourceRequirement getDataSourceRequirement()
    {
        List<ClassificationColumn> classificationColumns = getClassificationColumns();

        ColumnReference[] columns = new ColumnReference[getTableModel().getColumnCount()];

        int index = 0;
        for (; index < classificationColumns.size(); index++) {
            ClassificationColumn columnRef = classificationColumns.get(index);
            columns[index] = columnRef.getColumnReference(index);
        }

        ResourceBundle resources = ClassificationPlugin.getInstance().getResources();
        columns[index] = new DefaultColumnReference(ColumnDataTypes.STRING,
                                                    resources.getString("classificationName"),
                                                    "classification", index, null);
        return new DataSourceRequirement(columns,
                                         resources.getString("reqName"),
                                         getName());
    }


    /**
     * Resolves the classification data based on the DataSourceSolution.
     *
     * @param solution Solution interface.
     */
    public void convertDataSourceSolution(DataSourceSolution solution)
    {
        if (solution == null) {
            return;
        }

        DefaultTableParameterModel tableModel = solution.getTableModel();
        if (tableModel.getRowCount() > 0) {
            Vector<Class<? extends Entity>> classes = FilteringUtils.getComponentClasses(filters);
            Vector<Class<? extends Entity>> oldClasses = new Vector<>(classes);

            this.data.clear();
            for (int i = 0; i < tableModel.getRowCount(); i++) {
                Vector<Object> row = new Vector<>(tableModel.getColumnCount());
                Class clazz = null;
                for (int j = 0; j < tableModel.getColumnCount(); j++) {
                    Object value = tableModel.getValueAt(i, j);
                    if (j < classificationColumns.size() &&
                                    classificationColumns.get(j) instanceof ComponentClassificationColumn) {
                        clazz = BuildingIndustryDomains.getClass((String) value);
                        if (clazz == null) {
                            clazz = (classes.isEmpty()) ? Entity.class : (Class<? extends Entity>)classes.get(0);
                        }
                        row.add(clazz);
                    } else if (j == classificationColumns.size() + 1) {
                        row.add(value == null ? MaterialInfo.DEFAULT_MATERIAL : value);
                    } else if (j < classificationColumns.size() &&
                                    classificationColumns.get(j) instanceof ClassificationColumn) {
                        row.add(value);
                    } else {
                        if (value instanceof String) {
                            if (isDatesAsClassificationNames()) {

                                DateFormat format = UnitSettingPlugin.getInstance().getDateOnlyFormat();

                                try {
                                    format.parse(value.toString());
                                } catch (ParseException e) {
                                    value = null;
                                }
                            } else {
                                value = ClassificationReference.changeSeparators((String) value, false);
                            }
                        }
                        row.add(value);
                    }
                }
                row.add(null);
                data.add(row);
                if (clazz != null && !oldClasses.contains(clazz)) {
                    oldClasses.add(clazz);
                }
            }

            if (oldClasses.size() > classes.size()) {
                setFilters(FilteringUtils.convertClassesToClassFilters(oldClasses));
            }
        }
    }


    /**
     * Resolves the default names data based on the DataSourceSolution.
     *
     * @param solution Solution interface.
     */
    public void convertDefaultDataSourceSolution(DataSourceSolution solution)
    {
        if (solution == null) {
            return;
        }

        final DateFormat dateFormat = UnitSettingPlugin.getInstance().getDateOnlyFormat();

        DefaultTableParameterModel tableModel = solution.getTableModel();
        if (tableModel.getRowCount() > 0) {
            getDefaultData().clear();
            HashSet<Object> names = new HashSet<>();
            for (int i = 0; i < tableModel.getRowCount(); i++) {
                Vector<Object> row = new Vector<>(tableModel.getColumnCount());
                for (int j = 0; j < tableModel.getColumnCount(); j++) {
                    Object value = tableModel.getValueAt(i, j);
                    if (j == 0) {
                        if (value == null) {
                            break;
                        } else if (isDatesAsClassificationNames() && (value instanceof String)) {
                            try {
                                dateFormat.parse(value.toString());
                            } catch (ParseException e) {
                                break;
                            }
                        }

                        if (value instanceof Date) {
                            value = dateFormat.format(value);
                        }

                        if (names.contains(value)) {
                            break;
                        } else {
                            row.add(value);
                            names.add(value);
                        }
                    } else if (j == 1) {
                        row.add(value);
                    }
                }
                if (row.size() > 0) {
                    getDefaultData().add(row);
                }
            }
        }
    }


    /**
     * @return the references related to given classification name
     */
    public Collection<ClassificationReference> getClassificationReferences(String name)
    {
        if (references != null) {
            Collection<ClassificationReference> refs = references.get(name);
            if (refs != null) {
                return refs;
            }
        }
        return Collections.emptyList();
    }


    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        ObjectInputStream.GetField fields = in.readFields();
        ObjectStreamClass fieldDescriptions = fields.getObjectStreamClass();

        savable = true;
        if (fieldDescriptions.getField("savable") != null) {
            savable = fields.get("savable", savable);
        }

        if (fieldDescriptions.getField("description") != null) {
            description = (String) fields.get("description", null);
        }

        if (description == null) {
            description = "";
        }

        if (fieldDescriptions.getField("source") != null) {
            source = (String) fields.get("source", null);
        }

        if (fieldDescriptions.getField("edition") != null) {
            edition = (String) fields.get("edition", null);
        }

        if (fieldDescriptions.getField("delimiter") != null) {
            delimiter = (String) fields.get("delimiter", null);
        }

        if (fieldDescriptions.getField("data") != null) {
            data = (Vector<Vector<Object>>) fields.get("data", null);
        }

        if (fieldDescriptions.getField("defaultData") != null) {
            defaultData = (Vector<Vector<Object>>) fields.get("defaultData", null);
        }

        showUnclassified = false;
        if (fieldDescriptions.getField("showUnclassified") != null) {
            showUnclassified = fields.get("showUnclassified", showUnclassified);
        }

        imported = false;
        if (fieldDescriptions.getField("imported") != null) {
            imported = fields.get("imported", imported);
        }

        if (fieldDescriptions.getField("references") != null) {
            references = (HashMap<String, ArrayList<ClassificationReference>>) fields.get("references",
                                                                                          new HashMap<>(101));
        }

        isMultiName = false;
        if (fieldDescriptions.getField("isMultiName") != null) {
            isMultiName = fields.get("isMultiName", isMultiName);
        }

        datesAsClassificationNames = false;
        if (fieldDescriptions.getField("datesAsClassificationNames") != null) {
            datesAsClassificationNames = fields.get("datesAsClassificationNames", datesAsClassificationNames);
        }

        verified = false;
        if (fieldDescriptions.getField("verified") != null) {
            verified = fields.get("verified", verified);
        }

        locked = false;
        if (fieldDescriptions.getField("locked") != null) {
            locked = fields.get("locked", locked);
        }

        if (fieldDescriptions.getField("properties") != null) {
            properties = (HashMap<String, Object>) fields.get("properties", null);
        }

        classifiedSortOrder = 0;
        if (fieldDescriptions.getField("classifiedSortOrder") != null) {
            classifiedSortOrder = fields.get("classifiedSortOrder", classifiedSortOrder);
        }

        classificationMethodOrdinal = -1;
        if (fieldDescriptions.getField("classificationMethodOrdinal") != null) {
            classificationMethodOrdinal =
                    fields.get("classificationMethodOrdinal", classificationMethodOrdinal);
        }

        useFirstMatchMethod = false;
        if (fieldDescriptions.getField("useFirstMatchMethod") != null) {
            useFirstMatchMethod = fields.get("useFirstMatchMethod", useFirstMatchMethod);
        }

        if (classificationMethodOrdinal == -1) {
            classificationMethodOrdinal =
                    useFirstMatchMethod ? ClassificationMethod.FirstMatch.ordinal()
                            : ClassificationMethod.BestMatch.ordinal();
        }

        if (fieldDescriptions.getField("classificationColumns") != null) {
            classificationColumns =
                    (ArrayList<ClassificationColumn>) fields.get("classificationColumns", null);
        } else {
            classificationColumns = new ArrayList<>();
        }

        for (int i = 0; i < classificationColumns.size(); i++) {
            ClassificationColumn column = classificationColumns.get(i);
            classificationColumns.set(i, ClassificationClassificationColumn.convertForRead(column));
        }

        if (fieldDescriptions.getField("name") != null) {
            name = (String) fields.get("name", null);
        }

        // Handle translations for reserved keys
        String translated = getLocalizedName();
        if (!"spaceGrouping".equals(name) &&
            !translated.equals(name)) {
            name = translated;
        }

        if (fieldDescriptions.getField("filters") == null) {
            BuildingIndustryDomains[] localDisciplines = new BuildingIndustryDomains[0];
            if (fieldDescriptions.getField("disciplines") != null) {
                localDisciplines =
                        (BuildingIndustryDomains[]) fields.get("disciplines", null);
            }

            Class localClasses[] = new Class[]{};
            if (fieldDescriptions.getField("classes") != null) {
                localClasses = (Class[]) fields.get("classes", null);
            }

            filters = FilteringUtils.convertClassesAndDisciplinesToFilter(localDisciplines,
                                                                          localClasses);
        } else {
            filters = (Vector<ClassAndPropertyFilter>) fields.get("filters", null);
        }

        if (filters == null) {
            filters = new Vector<>();
        }
    }


    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // Keep a copy of the classification columns to restore them after writing.
        ArrayList<ClassificationColumn> copies = new ArrayList<>(classificationColumns);
        // Convert the columns for writing
        for (int i = 0; i < classificationColumns.size(); i++) {
            ClassificationColumn column = classificationColumns.get(i);
            classificationColumns.set(i, ClassificationClassificationColumn.convertForWrite(column));
        }

        // Saving also includes materials at the moment, so construct data
        for (Vector<Object> row : getDefaultData()) {
            updateMaterialInfo((String) row.get(0), (MaterialInfo) row.get(1));
        }

        useFirstMatchMethod = getClassificationMethod() != ClassificationMethod.BestMatch;

        // Fill the deprecated fields for writing only
        classes = FilteringUtils.getClasses(filters);
        disciplines = FilteringUtils.getDisciplines(filters);

        try
        {
            out.defaultWriteObject();
        }
        finally
        {
            classes = null;
            disciplines = null;

            classificationColumns.clear();
            classificationColumns.addAll(copies);
        }
    }


    private void updateMaterialInfo(String classification, MaterialInfo info)
    {
        // If default names have is modified, we need to update also classifications
        ClassificationTableModel tableModel = this.getTableModel();
        int col = tableModel.getClassificationColumnIndex();
        int materialColumn = col + 1;

        for (int i = 0; i < data.size(); i++) {
            Vector row = data.elementAt(i);
            String name = (String) row.get(col);

            if (name != null && name.trim().equals(classification)) {
                row.setElementAt(info, materialColumn);
            }
        }
    }


    /**
     * Table model for classification window.
     */
    public final class ClassificationTableModel
            extends DataTableModel
    {
        private static final long serialVersionUID = 1;

        public ClassificationTableModel()
        {
            super();
        }


        /**
         * @return amount of columns in the classification.
         */
        @Override
        public int getColumnCount()
        {
            return classificationColumns.size() + 1;
        }


        /**
         * @return index for the given classification column.
         */
        public int getColumnIndex(ClassificationColumn column)
        {
            return classificationColumns.indexOf(column);
        }


        /**
         * @return index of the column displaying classification names.
         */
        @Override
        public int getClassificationColumnIndex()
        {
            return getColumnCount() - 1;
        }


        /**
         * @return index of the column displaying visualization material.
         */
        @Override
        public int getMaterialColumnIndex()
        {
            return -1;
        }


        /**
         * @return the Class of the cells at column.
         */
        @Override
        public Class<?> getColumnClass(int column)
        {
            if (column < 0 || column >= getClassificationColumnIndex()) {
                return String.class;
            } else {
                return classificationColumns.get(column).getColumnClass();
            }
        }


        /**
         * Sets the column name.
         *
         * @param column Column index.
         * @param name Column name.
         */
        public void setColumnName(int column, String name)
        {
            if (column >= 0 && column < classificationColumns.size()) {
                classificationColumns.get(column).setName(name);
                modified = true;
                fireTableStructureChanged();
            }
        }


        /**
         * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
         */
        @Override
        public void setValueAt(Object value, int row, int col)
        {
            data.elementAt(row).setElementAt(value, col);
            modified = true;
            fireTableCellUpdated(row, col);
        }


        /**
         * @return The name of the column.
         */
        @Override
        public String getColumnName(int column)
        {
            if (column >= 0 && column < getClassificationColumnIndex()) {
                return classificationColumns.get(column).getName();
            } else {
                ClassificationPlugin i = ClassificationPlugin.getInstance();
                return isMultiName() ? i.getString("classificationNames") :
                                       i.getString("classificationName");
            }
        }


        /**
         * Adds a column to end of table. If the column equals another column, the column is
         * not added.
         */
        public String addColumn(ClassificationColumn column)
        {
            return addColumn(column, classificationColumns.size());
        }


        /**
         * Adds a column and fills it with the wildcard value in every row. If an equal column
         * exists, does nothing, and returns the name of that column.
         *
         * @param column Column to add.
         * @param index Column index.
         *
         * @return Name of the equal column, or null if the column was added.
         */
        public String addColumn(ClassificationColumn column, int index)
        {
            for (ClassificationColumn ref : classificationColumns) {
                if (column.equals(ref)) {
                    return ref.getName();
                }
            }

            // Finally, add new one
            classificationColumns.add(index, column);

            Object wildCardValue = column.getWildcardValue();
            if (column instanceof ComponentClassificationColumn) {
                wildCardValue = FilteringUtils.getClasses(filters)[0];
            }

            for (int row = 0; row < getRowCount(); row++) {
                data.get(row).add(index, wildCardValue);
            }

            modified = true;

            fireTableStructureChanged();

            return null;
        }


        /**
         * Removed given classification column.
         *
         * @param column Classification column to remove.
         */
        public void removeColumn(ClassificationColumn column)
        {
            int i = getColumnIndex(column);

            if (i != -1) {
                classificationColumns.remove(column);

                for (int row = 0; row < getRowCount(); row++) {
                    data.get(row).removeElementAt(i);
                }

                modified = true;

                fireTableStructureChanged();
            }
        }


        /**
         * Swap positions of two columns.
         *
         * @param col1 First column.
         * @param col2 Second column.
         */
        public void swapColumns(int col1, int col2)
        {
            if (col1 >= 0 && col1 < getClassificationColumnIndex() &&
                col2 >= 0 && col2 < getClassificationColumnIndex()) {

                for (int row = 0; row < getRowCount(); row++) {
                    Vector<Object> r = data.get(row);
                    Object tmp = r.get(col1);
                    r.set(col1, r.get(col2));
                    r.set(col2, tmp);
                }

                ClassificationColumn temp = classificationColumns.get(col1);
                classificationColumns.set(col1, classificationColumns.get(col2));
                classificationColumns.set(col2, temp);

                modified = true;

                fireTableStructureChanged();
            }
        }


        /**
         * Replaces an old classification column with a new one. If the column type changes,
         * the values of the column are reset in all rows.
         *
         * @param oldColumn Column to be replaced.
         * @param newColumn Column to replace oldColumn.
         *
         * @return error message.
         */
        public String replaceColumn(ClassificationColumn oldColumn, ClassificationColumn newColumn)
        {
            int index = getColumnIndex(oldColumn);
            if (index != -1) {
                // Look if there's already a similar column
                for (ClassificationColumn ref : classificationColumns) {
                    if (ref != oldColumn && newColumn.equals(ref)) {
                        return ref.getName();
                    }
                }

                // Replace the column
                classificationColumns.set(index, newColumn);
                if (oldColumn.getClass() != newColumn.getClass()) {
                    Object wildCardValue = newColumn.getWildcardValue();
                    if (newColumn instanceof ComponentClassificationColumn) {
                        wildCardValue = FilteringUtils.getClasses(filters)[0];
                    }
                    for (int row = 0; row < getRowCount(); row++) {
                        data.get(row).set(index, wildCardValue);
                    }
                }

                modified = true;
                fireTableStructureChanged();
            }
            return null;
        }


        public void sort(int column, SortOrder order)
        {
            Collections.sort(data, new RowComparator(column, order));
            modified = true;
            fireTableDataChanged();
        }


        @Override
        protected Vector<Vector<Object>> getData()
        {
            return data;
        }
    }


    /**
     * Table model for default names
     */
    public final class DefaultNamesTableModel
            extends DataTableModel
    {
        private static final long serialVersionUID = 1;
        public static final int NAME_COLUMN = 0;
        public static final int MATERIAL_COLUMN = 1;


        public DefaultNamesTableModel()
        {
            super();
        }


        /**
         * @see javax.swing.table.TableModel#getColumnCount()
         */
        @Override
        public int getColumnCount()
        {
            return 2;
        }


        /**
         * @see javax.swing.table.TableModel#getColumnClass(int)
         */
        @Override
        public Class<?> getColumnClass(int columnIndex)
        {
            if (columnIndex == NAME_COLUMN) {
                return String.class;
            } else if (columnIndex == MATERIAL_COLUMN) {
                return MaterialInfo.class;
            } else {
                return super.getColumnClass(columnIndex);
            }
        }


        /**
         * @see javax.swing.table.TableModel#getColumnName(int)
         */
        @Override
        public String getColumnName(int columnIndex)
        {
            if (columnIndex == NAME_COLUMN) {
                return ClassificationPlugin.getInstance().getString("classificationName");
            } else if (columnIndex == MATERIAL_COLUMN) {
                return ClassificationPlugin.getInstance().getString("color");
            }
            return "";
        }


        /**
         * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
         */
        @Override
        public void setValueAt(Object value, int row, int col)
        {
            if (col == NAME_COLUMN) {
                Vector<String> c = getAllDefaultClassifications();
                Object original = getData().elementAt(row).elementAt(col);
                if (!c.contains(value)) {
                    getData().elementAt(row).setElementAt(value, col);
                    modified = true;
                    fireTableCellUpdated(row, col);
                } else if (original == null || !original.equals(value)) {
                    JOptionPane.showMessageDialog(null,
                                                  ClassificationPlugin.getInstance()
                                                          .getString("Classification.DefaultNames.Message",
                                                                     value),
                                                  "", JOptionPane.WARNING_MESSAGE);
                }
            } else if (col == MATERIAL_COLUMN) {
                Vector row1 = (Vector) getData().elementAt(row);
                row1.setElementAt(value, col);
                getData().setElementAt(row1, row);
                materialInfoMap = null;
                modified = true;
                fireTableCellUpdated(row, col);
            }
        }


        @Override
        public int getMaterialColumnIndex()
        {
            return MATERIAL_COLUMN;
        }


        @Override
        public int getClassificationColumnIndex()
        {
            return NAME_COLUMN;
        }


        @Override
        protected Vector<Vector<Object>> getData()
        {
            return getDefaultData();
        }
    }


    /**
     * Model class for classification data.
     */
    private abstract class DataTableModel
            extends AbstractTableModel
            implements ModifiableTableModel
    {
        private static final long serialVersionUID = 1;


        /**
         * @return index for the visualized material.
         */
        public abstract int getMaterialColumnIndex();


        /**
         * @return index for the model classification name.
         */
        public abstract int getClassificationColumnIndex();


        /**
         * @return table data.
         */
        protected abstract Vector<Vector<Object>> getData();


        /**
         * @see javax.swing.table.TableModel#getRowCount()
         */
        @Override
        public final int getRowCount()
        {
            return getData().size();
        }


        /**
         * @see ModifiableTableModel#moveRows(int[], int)
         */
        @Override
        public final void moveRows(int[] selectedRows, int diff)
        {
            if (diff == 0 || selectedRows.length <= 0) {
                return;
            }

            Vector<Vector<Object>> data = getData();

            if (diff > 0) {
                if (selectedRows[selectedRows.length - 1] + diff <= data.size() - 1) {
                    for (int i = selectedRows.length - 1; i >= 0; i--) {
                        int index1 = selectedRows[i];
                        int index2 = index1 + diff;
                        Vector<Object> row = data.get(index1);
                        data.set(index1, data.get(index2));
                        data.set(index2, row);
                    }

                    modified = true;
                    fireTableDataChanged();
                }
            } else {
                if (selectedRows[0] > 0) {
                    for (int i = 0; i < selectedRows.length; i++) {
                        int index1 = selectedRows[i];
                        int index2 = index1 + diff;
                        Vector<Object> row = data.get(index1);
                        data.set(index1, data.get(index2));
                        data.set(index2, row);
                    }

                    modified = true;
                    fireTableDataChanged();
                }
            }
        }


        /**
         * @see javax.swing.table.TableModel#getValueAt(int, int)
         */
        @Override
        public final Object getValueAt(int row, int column)
        {
            return getData().get(row).get(column);
        }


        /**
         * @see ModifiableTableModel#removeRow(int)
         */
        @Override
        public final void removeRow(int index)
        {
            final Vector<Vector<Object>> data = getData();
            data.removeElementAt(index);

            modified = true;
            fireTableRowsDeleted(index, index);
        }


        /**
         * @see ModifiableTableModel#addRow(int, Vector)
         */
        @Override
        public final void addRow(int index, Vector<Object> row)
        {
            final Vector<Vector<Object>> data = getData();
            data.insertElementAt(row, index);

            modified = true;
            fireTableRowsInserted(index, index);
        }


        /**
         * @see javax.swing.table.AbstractTableModel#isCellEditable(int, int)
         */
        @Override
        public final boolean isCellEditable(int rowIndex, int columnIndex)
        {
            return columnIndex != getMaterialColumnIndex();
        }
    }

    private static final class RowComparator
            implements Comparator
    {

        private final int columnIndex;
        private final SortOrder sortOrder;


        private RowComparator(int columnIndex, SortOrder sortOrder)
        {
            this.columnIndex = columnIndex;
            this.sortOrder = sortOrder;
        }


        private static int compareValues(Object o1, Object o2, SortOrder sortOrder)
        {
            int value = 0;

            if (o1 == o2) {
                value = 0;
            } else if (o1 == null) {
                value = -1;
            } else if (o2 == null) {
                value = 1;
            } else {
                if (o1.getClass() == Class.class) {
                    o1 = SEntity.getLocalizedClassName((Class<?>) o1);
                }
                if (o2.getClass() == Class.class) {
                    o2 = SEntity.getLocalizedClassName((Class<?>) o2);
                }
                String s1 = o1.toString();
                String s2 = o2.toString();
                value = s1.compareToIgnoreCase(s2);

                if (value == 0) {
                    value = s1.compareTo(s2);
                }
            }

            return (sortOrder == SortOrder.ASCENDING) ? value : -value;
        }


        public int compareRows(Vector<Object> data1, Vector<Object> data2)
        {
            int value = compareValues(data1.get(columnIndex), data2.get(columnIndex), sortOrder);

            for (int i = 0; value == 0 && i < data1.size(); i++) {
                if (i != columnIndex) {
                    value = compareValues(data1.get(i), data2.get(i), SortOrder.ASCENDING);
                }
            }
            return value;
        }


        /**
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        @Override
        public int compare(Object o1, Object o2)
        {
            return compareRows((Vector<Object>) o1, (Vector<Object>) o2);
        }
    }


    public enum ClassificationMethod
    {
        FirstMatch,
        BestMatch,
        AllMatching;
    }
}
