/*
 * Implements a checking rule that finds components which agree on one property yet differ on
 * another, either across the whole model or within each building storey. Each row of the property
 * table pairs a compared property with an identical property. check is called per entity between
 * preCheck and postCheck; it finds other entities of the same class with the same compared value
 * but a different identical value, and files them into SimilarityGroup objects kept in the shared
 * groups vector. postCheck turns each group holding at least two distinct identical values into
 * problems and categories. readObject migrates older serialized settings into the current three
 * control parameters, and initUiComponents sets up the property table used by the settings panel.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.CancelParametersSupport;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.AndFilter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.DoubleIdentificationPropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.DoublePropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.IdentificationPropertyReference;
import com.renlerex.saf.plugins.filteringplugin.ui.PropertyComboBoxPanelCellEditor;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The rule has three parameters: the entity filter, the two-column table of compared and identical
 * property references, and the similarIn choice between "model" and "bs" scope. groups holds
 * per-run results and is transient, so it exists only after preCheck has run.
 */
@ExtensionInterface
public class ComponentSimilarityConstraint
    extends DefaultRule
{
    /**
     * Accepts an entity when its string value for the reference matches that of the entity given
     * at construction. Two null values match for any class. Otherwise the candidate must have
     * exactly the stored entity's runtime class and an equal non-null value, so an instance of a
     * subclass never matches.
     */
    private static class IdenticalPropertyFilter
        implements EntityFilterInterface
    {
        private static final long serialVersionUID = 1L;

        private final PropertyReference reference;
        private final Entity entity;
        private final Class<? extends Entity> clazz;

        private IdenticalPropertyFilter(PropertyReference reference, Entity entity)
        {
            this.reference = reference;
            this.entity = entity;
            // Captured once so that accept compares runtime classes exactly, not by assignability.
            this.clazz = entity.getClass();
        }

        @Override
        public boolean accept(Entity entity)
        {
            String value1 = reference.getStringValue(this.entity);
            String value2 = reference.getStringValue(entity);
            if (value1 == null && value2 == null) {
                return true;
            }
            // A class mismatch falls through to false even when both values are equal.
            if (clazz.equals(entity.getClass())) {
                if (value1 != null && value2 == null) {
                    return false;
                } else if (value1 == null && value2 != null) {
                    return false;
                } else if (value1.equals(value2)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Collects entities of one class that share a compared property value, the same
     * identical property and the same scope, grouped by the value of the identical property.
     */
    private static class SimilarityGroup
    {
        private final Class<? extends Entity> entityClass;
        /**
         * The compared property's value shared by all members; it becomes part of the problem and
         * category ids in postCheck.
         */
        private final String typeValue;
        private final PropertyReference propertyReference;
        /**
         * Either the target model or a storey, depending on similarIn, as returned by
         * getScopeEntity.
         */
        private final Entity scope;
        /**
         * Maps each identical-property value to the entities carrying it. The number of keys, not
         * the number of entities, decides in postCheck whether anything is reported. A null value
         * is a valid HashMap key and forms its own entry.
         */
        private final HashMap<String, HashSet<Entity>> entitiesByValue;

        private SimilarityGroup(Class<? extends Entity> entityClass,
                                String typeValue,
                                PropertyReference propertyReference,
                                Entity scope,
                                String entityPropertyValue,
                                SEntity entity)
        {
            this.entityClass = entityClass;
            this.typeValue = typeValue;
            this.propertyReference = propertyReference;
            this.scope = scope;
            this.entitiesByValue = new HashMap<>();

            // A group is never empty, because the constructor files its first entity at once.
            addEntity(entity, entityPropertyValue);
        }

        public boolean matches(Class<? extends Entity> entityClass,
                               String typeValue,
                               PropertyReference propertyReference,
                               Entity scope)
        {
            // The entity class must equal the group's class exactly.
            // The type value is compared ignoring case.
            return entityClass.equals(this.entityClass)
                && typeValue.equalsIgnoreCase(this.typeValue)
                && this.propertyReference.equals(propertyReference)
                && this.scope.equals(scope);
        }

        /**
         * Adds the entity to the set for its value, creating that set on first use. Adding the
         * same entity again leaves the set unchanged, so revisiting a pair from several checks
         * does not inflate counts.
         */
        public void addEntity(Entity entity, String entityPropertyValue)
        {
            HashSet<Entity> entitiesWithSameValue = entitiesByValue.get(entityPropertyValue);
            if (entitiesWithSameValue == null) {
                entitiesWithSameValue = new HashSet<Entity>();
                entitiesByValue.put(entityPropertyValue, entitiesWithSameValue);
            }
            entitiesWithSameValue.add(entity);
        }

        /**
         * Counts distinct identical-property values. For example, members with widths 100, 100 and
         * 120 give 2.
         */
        public int getEntryCount()
        {
            return entitiesByValue.size();
        }

        public String getReferenceName()
        {
            return propertyReference.toString();
        }

        public String getClassName()
        {
            return SEntity.getLocalizedClassName(entityClass);
        }

        public HashMap<String, HashSet<Entity>> getEntitiesByValue()
        {
            return entitiesByValue;
        }

        public String getTypeValue()
        {
            return typeValue;
        }

        /**
         * Only a storey has a display name; any other scope, such as the model, reports the fixed
         * text MODEL.
         */
        public String getScopeName()
        {
            if (scope instanceof SBuildingStorey) {
                return ((SBuildingStorey) scope).getDisplayName();
            } else {
                return "MODEL";
            }
        }
    }

    /**
     * Created in createSettingsPanel; cancelEvaluation depends on that having run first.
     */
    private transient CancelParametersSupport cancelSupport = null;

    private transient Vector<SimilarityGroup> groups;

    static final long serialVersionUID = 8965409304765550473L;

    /**
     * Stream format marker read by readObject. Version 0 streams still hold property names as
     * plain strings.
     */
    private int versionOnStream = 1;

    protected FilterParameter cpFilterParameter = new FilterParameter(this, "cpFilterParameter");

    protected TableParameter cpComponentComparedIdenticalProperty =
        new TableParameter(this, "cpComponentComparedIdenticalProperty",
            new String[] { "ComparedProperty", "IdenticalProperty" });

    protected EnumerationParameter similarIn;

    public ComponentSimilarityConstraint()
    {
        // getScopeEntity treats any selection other than "model" as the storey scope.
        similarIn = new EnumerationParameter(this, "similarIn", new Object[] { "model", "bs" });
        // set default value
        similarIn.getEnumValue().setSelectedItem("model");
    }

    /**
     * Custom deserialization that migrates older streams. When cpFilterParameter is absent but the
     * old cpComponentTypesAndDim table exists, its class column becomes the filter. If the
     * compared/identical table is also absent, it is rebuilt from the old similarWith choice. The
     * old parameters are then dropped.
     */
    private void readObject(ObjectInputStream in)
    {
        // Migration code

        try {
            // Fields are read one by one, so a field absent from an older stream yields the given
            // default (null, or 0 for versionOnStream) instead of failing.
            ObjectInputStream.GetField gf = in.readFields();
            ObjectStreamClass osc = gf.getObjectStreamClass();

            similarIn = (EnumerationParameter) gf.get("similarIn", null);

            versionOnStream = gf.get("versionOnStream", 0);
            cpFilterParameter = (FilterParameter) gf.get("cpFilterParameter", null);
            cpComponentComparedIdenticalProperty =
                (TableParameter) gf.get("cpComponentComparedIdenticalProperty", null);
            if (cpFilterParameter == null) {
                cpFilterParameter = new FilterParameter(this, "cpFilterParameter");
                if (osc.getField("cpComponentTypesAndDim") != null) {
                    TableParameter componentTypesAndDim = (TableParameter) gf.get("cpComponentTypesAndDim", null);
                    DefaultTableParameterModel tablePm = componentTypesAndDim.getTableModel();
                    ConstraintUtils.fixOldFieldNames(tablePm, 0, 1);

                    // Only version 0 streams hold plain-string property names in column 1. The
                    // conversion therefore runs once, and the version is then raised to 1.
                    if (versionOnStream == 0) {
                        convertOldPropertyReferences(componentTypesAndDim.getTableModel());
                    }
                    versionOnStream = 1;
                    cpFilterParameter.convertFilterValue(null, null, componentTypesAndDim, 0, -1, -1);

                    if (cpComponentComparedIdenticalProperty == null) {
                        cpComponentComparedIdenticalProperty =
                            new TableParameter(this, "cpComponentComparedIdenticalProperty",
                                new String[] { "ComparedProperty", "IdenticalProperty" });
                        DefaultTableParameterModel tablePm1 = cpComponentComparedIdenticalProperty.getTableModel();
                        if (osc.getField("similarWith") != null) {
                            EnumerationParameter similarWith = (EnumerationParameter) gf.get("similarWith", null);
                            convertSimilarWith(tablePm, tablePm1, similarWith.getEnumValue().getSelectedItem());
                            // similarWith is no longer needed once its choice has been copied into
                            // the table rows.
                            removeControlParameter(similarWith);
                        }
                    }
                    removeControlParameter(componentTypesAndDim);
                }
            }

            /* Remove all control parameters and add them again in a fixed order. */
            ConstraintParameter[] parameters = getControlParameters();
            // After this, only the three current parameters stay registered, whatever the stream
            // contained.
            for (ConstraintParameter param : parameters) {
                removeControlParameter(param);
            }

            addControlParameter(cpFilterParameter);

            addControlParameter(cpComponentComparedIdenticalProperty);

            addControlParameter(similarIn);

        } catch (Throwable e) {
            // sneakyThrow rethrows the original throwable unchanged, so checked exceptions such as
            // IOException or ClassNotFoundException reach the caller even though readObject
            // declares none.
            throw sneakyThrow(e);
        }
    }

    /**
     * Builds one table2 row per table1 row, pairing a single shared identification reference with
     * the value in table1's column 1. Rows that are equal element by element are added only once,
     * and table2's previous data is replaced. The old selection "type" maps to
     * IdentificationType.MODEL; any other value maps to IdentificationType.TYPE.
     */
    private void convertSimilarWith(DefaultTableParameterModel table1,
                                    DefaultTableParameterModel table2,
                                    Object selectedItem)
    {
        IdentificationType refType = "type".equals(selectedItem) ?
            IdentificationType.MODEL : IdentificationType.TYPE;
        IdentificationPropertyReference pr = new IdentificationPropertyReference(refType);
        Vector<Vector<Object>> rows = new Vector<Vector<Object>>();

        for (int i = 0; i < table1.getRowCount(); i++) {
            Object row1Item2 = table1.getValueAt(i, 1);
            Vector<Object> row = new Vector<Object>();
            row.add(pr);
            row.add(row1Item2);
            if (!rows.contains(row)) {
                rows.add(row);
            }
        }

        table2.setDataVector(rows);
    }

    /**
     * Replaces the plain field-name strings in column 1 with property references. First choice is
     * a property whose class is exactly DoublePropertyReference and whose field name equals the
     * string. Failing that, "bottomElevation" and "topElevation" become relative elevation
     * references. Any other string stays as it is after a message is printed.
     */
    private void convertOldPropertyReferences(DefaultTableParameterModel tablePm)
    {
        HashMap<String, DoubleIdentificationPropertyReference> refMap =
            new HashMap<String, DoubleIdentificationPropertyReference>();
        for (int i = 0; i < tablePm.getRowCount(); i++) {
            Class<?> entityClass = (Class<?>) tablePm.getValueAt(i, 0);
            String value = (String) tablePm.getValueAt(i, 1);
            PropertyReference[] prs =
                FilteringPlugin.getInstance().getPropertiesForClass(entityClass);
            for (int j = 0; j < prs.length; j++) {
                if (prs[j] != null && prs[j].getClass().equals(DoublePropertyReference.class)) {
                    DoublePropertyReference pr = (DoublePropertyReference) prs[j];
                    if (pr.getFieldName().equals(value)) {
                        tablePm.setValueAt(prs[j], i, 1);
                        break;
                    }
                }
            }

            // A value that is still a String means no DoublePropertyReference matched in the loop
            // above.
            if (tablePm.getValueAt(i, 1) instanceof String) {
                IdentificationType t = null;
                if ("bottomElevation".equals(value)) {
                    t = IdentificationType.RELATIVE_BOTTOM_ELEVATION;
                } else if ("topElevation".equals(value)) {
                    t = IdentificationType.RELATIVE_TOP_ELEVATION;
                } else {
                    System.out.println("cannot convert: "
                        + tablePm.getValueAt(i, 0) + " "
                        + tablePm.getValueAt(i, 1));
                }

                if (t != null) {
                    // refMap makes all rows with the same old name share one reference instance.
                    DoubleIdentificationPropertyReference pr = refMap.get(value);
                    if (pr == null) {
                        pr = new DoubleIdentificationPropertyReference(t, 1);
                        refMap.put(value, pr);
                    }
                    tablePm.setValueAt(pr, i, 1);
                }
            }
        }
    }

    /**
     * Sets up the property table so that both columns hold PropertyReference values, edited
     * through a combo box whose entity class follows the filter. New rows start as a MODEL / TYPE
     * identification pair. Ends by initialising the entity filter.
     */
    protected void initUiComponents()
    {

        TableParameterSettingPanel panel;

        JTable tbl = cpComponentComparedIdenticalProperty.getTable();
        DefaultTableParameterModel tbModel = (DefaultTableParameterModel) tbl.getModel();
        // Initialize column classes
        tbModel.setColumnClass(0, PropertyReference.class);
        tbModel.setColumnClass(1, PropertyReference.class);

        panel = new TableParameterSettingPanel(cpComponentComparedIdenticalProperty)
        {
            public void addRow()
            {
                // Construct a new row for the table:
                Vector<IdentificationPropertyReference> directRow = new Vector<>(1);
                directRow.add(new IdentificationPropertyReference(IdentificationType.MODEL));
                directRow.add(new IdentificationPropertyReference(IdentificationType.TYPE));

                int rowIndex = getTable().getSelectedRow();
                DefaultTableParameterModel model = (DefaultTableParameterModel) getTable().getModel();

                // Insert to table
                if (rowIndex != -1) {
                    model.insertRow(rowIndex, directRow);
                } else {
                    model.addRow(directRow);
                }
            }
        };
        cpComponentComparedIdenticalProperty.setSettingParameterPanel(panel);
        // Set column class renderer
        tbl.setDefaultRenderer(Class.class, ConstraintUtils.getDefaultClassTableCellRenderer());
        tbl.setDefaultRenderer(PropertyReference.class, new DefaultTableCellRenderer());

        JTable propertyTable = cpComponentComparedIdenticalProperty.getTable();
        propertyTable.setDefaultEditor(PropertyReference.class,
            new PropertyComboBoxPanelCellEditorImpl());

        propertyTable.setDefaultEditor(PropertyReference.class,
            new PropertyComboBoxPanelCellEditorImpl());

        initEntityFilter();
    }

    @Override
    protected ConstraintSettingsPanel createSettingsPanel()
    {
        // The cancel support is created before the panel, so the panel's cancelParameterValues can
        // call cancelEvaluation.
        cancelSupport = new CancelParametersSupport(this);
        return new ComponentSimilarityConstraintSettingsPanel(this);
    }

    void cancelEvaluation()
    {
        cancelSupport.cancel();
    }

    @Override
    public boolean isEvaluationPossible()
    {
        // Evaluation is possible only when the common irrelevant-comment check on the filter
        // yields an empty text.
        return getIrrelevantComment().length() == 0;
    }

    @Override
    public EntityFilterInterface getEntityFilter()
    {
        return cpFilterParameter.getFilter();
    }

    public String getIrrelevantComment()
    {
        return ConstraintUtils.getCommonIrrelevantComment(cpFilterParameter);
    }

    /**
     * Must run before check and postCheck. It creates or empties groups, so results from an
     * earlier run never carry over.
     */
    @Override
    public void preCheck()
    {
        if (groups == null) {
            groups = new Vector<SimilarityGroup>();
        } else {
            groups.clear();
        }
    }

    /**
     * For each table row with an identical property set, finds the other entities of the same
     * class and scope whose compared value equals this entity's but whose identical value differs.
     * Each one is filed into the matching group under its own identical value; the entity itself
     * is not added here. Example: A, B and C share type T1 with widths 100, 100 and 120. Checking
     * A files C under 120, and checking C files A and B under 100, giving one group with two
     * values.
     */
    public void check(Entity entity)
    {
        DefaultTableParameterModel propertyTableModel =
            cpComponentComparedIdenticalProperty.getTableModel();
        Entity scope = getScopeEntity(entity);
        for (int i = 0; i < propertyTableModel.getRowCount(); i++) {
            /*
             * For the filtered entities we need to first find the selected compared property
             */
            if (propertyTableModel.getValueAt(i, 1) != null) {

                PropertyReference comparedPropertyName =
                    (PropertyReference) propertyTableModel.getValueAt(i, 0);
                PropertyReference identicalPropertyName =
                    (PropertyReference) propertyTableModel.getValueAt(i, 1);

                /*
                 * Next, keep only the entities whose compared property value is the same
                 */
                AndFilter andFilter = new AndFilter();
                andFilter.addFilter(getEntityFilter());
                // The query returns only entities of the same class that the rule's filter accepts
                // and whose compared value equals this entity's. Two null compared values also
                // count as equal, which leads to the missing-type branch below.
                andFilter.addFilter(new IdenticalPropertyFilter(comparedPropertyName, entity));

                Enumeration<Entity> result =
                    this.getTargetModel().getEntities(((Object) entity).getClass(), andFilter);
                while (result.hasMoreElements()) {
                    Entity componentEntity = result.nextElement();
                    /* Don't compare with the component itself or with those in different scope */
                    if (componentEntity == entity || scope != getScopeEntity(componentEntity)) {
                        continue;
                    }
                    /* Don't compare with those with same value for reference property */
                    if (new IdenticalPropertyFilter(identicalPropertyName, entity)
                        .accept(componentEntity)) {
                        continue;
                    }
                    String comparedName = comparedPropertyName.getStringValue(entity);
                    String propertyOfSimilarOneValue =
                        identicalPropertyName.getStringValue(componentEntity);

                    /*
                     * If type is not defined adds elements to a NO_TYPE problem category
                     */
                    if (comparedName == null || comparedName.isEmpty()) {
                        String className =
                            ((SEntity) entity).getLocalizedClassName();
                        String[] parameters = { className, comparedPropertyName.toString() };
                        // The problem id depends only on the class name, so every untyped entity
                        // of that class shares one id. The candidate is not grouped.
                        Problem suspiciousEntityElement = createProblem(className + "NO_TYPE",
                            IssueSeverity.NORMAL);
                        suspiciousEntityElement
                            .setName(getString("issueNameNoType", parameters));
                        suspiciousEntityElement.addEntity(entity);
                        suspiciousEntityElement.setGeneratedComment(
                            getString("issueCommentNoType", parameters));

                        ProblemCategory category = getCategory("NO_TYPE");
                        category.addIssue(suspiciousEntityElement);
                        category.setName(getString("catNameNoType", parameters));
                        continue;
                    }

                    boolean addedToGroup = false;

                    // Groups are searched in insertion order; the first one matching class,
                    // compared value, identical property and scope receives the candidate.
                    for (Enumeration<SimilarityGroup> groupsEnum = groups.elements();
                        groupsEnum.hasMoreElements();) {
                        SimilarityGroup group = groupsEnum.nextElement();
                        if (!group.matches(componentEntity.getClass(), comparedName, identicalPropertyName, scope)) {
                            continue;
                        }
                        group.addEntity(componentEntity, propertyOfSimilarOneValue);
                        addedToGroup = true;
                        break;
                    }

                    // No match means a new combination, which starts a group holding this
                    // candidate.
                    if (!addedToGroup) {
                        SimilarityGroup group = new SimilarityGroup(componentEntity.getClass(),
                            comparedName,
                            identicalPropertyName,
                            scope,
                            propertyOfSimilarOneValue,
                            (SEntity) componentEntity);
                        groups.add(group);
                    }
                }
            }
        }

    }

    /**
     * Returns the target model in "model" mode; otherwise returns the component's storey, so
     * entities are only compared within the same storey.
     */
    private Entity getScopeEntity(Entity componentEntity)
    {
        return similarIn.getEnumValue().getSelectedItem().equals("model") ? getTargetModel()
            : ConstructionUtils.getStoreyObject((SEntity) componentEntity);
    }

    /**
     * Depends on preCheck having created groups. Each group with at least two distinct identical
     * values yields one problem per value, listing that value's entities. A problem id is its
     * category id plus the value, so all values of one group land in one category, named according
     * to the scope mode.
     */
    @Override
    public void postCheck()
    {
        for (Enumeration<SimilarityGroup> groupsEnum = groups.elements();
            groupsEnum.hasMoreElements();) {
            SimilarityGroup group = groupsEnum.nextElement();
            // If there is only a single measure value then do not create problem
            if (group.getEntryCount() < 2) {
                continue;
            }
        	String className=group.getClassName();
        	String propertyName=group.getReferenceName();
        	String typeValue=group.getTypeValue();
        	// A non-empty type value gets a trailing separator because it is embedded in the
        	// message and id strings.
        	if (!typeValue.isEmpty()) {
        		typeValue=typeValue+", ";
        	}

            // In model mode the scope name stays empty and adds nothing to ids or texts.
            String scopeName = "";
            if (similarIn.getEnumValue().getSelectedItem().equals("bs")) {
                scopeName = group.getScopeName();
            }

            HashMap<String, HashSet<Entity>> measureInstances = group.getEntitiesByValue();
            Iterator<String> iter = measureInstances.keySet().iterator();
            while (iter.hasNext()) {
                String measureName = iter.next();
                HashSet<Entity> identicalCompared = measureInstances.get(measureName);
                Problem problem =
                    createProblem(className + typeValue+scopeName+propertyName+measureName,
                        IssueSeverity.NORMAL);
    
                Iterator<Entity> entities = identicalCompared.iterator();
                while (entities.hasNext()) {
                    problem.addEntity(entities.next());
                }
                // Message arguments, in order: class, type value with separator, scope name,
                // property, number of entities with this value, and the value itself.
                Object[] args =
                    { className, typeValue, scopeName, propertyName, String.valueOf(identicalCompared.size()),
                        measureName };
                problem.setName(getString("issueNameWithType", args));
                problem.setGeneratedComment(getString("issueCommentTypesIgnored", args));

                
                ProblemCategory category =
                    getCategory(className + typeValue +scopeName+propertyName);
                category.addIssue(problem);
                if (similarIn.getEnumValue().getSelectedItem().equals("bs")) {
                    category.setName(getString("catNameBS", args));
                } else {
                    category.setName(getString("catNameModel", args));
                }

            }
        }

    }

    /**
     * check casts entities to SEntity when reporting missing types and resolving storeys, which
     * matches this checked class.
     */
    protected Class<? extends Entity> getCheckedClass()
    {
        return SEntity.class;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // Because of generic erasure the cast does nothing at runtime, so the original throwable
        // is thrown as is, without a throws clause for checked types.
        throw (T) thrown;
    }

    private class PropertyComboBoxPanelCellEditorImpl
        extends PropertyComboBoxPanelCellEditor
    {
        private static final long serialVersionUID = 1L;

        /**
         * Returns the filter's only component class when exactly one distinct class is selected,
         * and Entity.class when there are none or several. The HashSet removes duplicates before
         * counting.
         */
        protected Class<? extends Entity>
            getEntityClass(JTable table, int rowIndex, int vColIndex)
        {
            Collection<Class<? extends Entity>> classes =
                new HashSet<Class<? extends Entity>>(cpFilterParameter.getComponentClasses());
            if (classes.size() == 1) {
                return classes.iterator().next();
            }
            return Entity.class;
        }
    }
}
