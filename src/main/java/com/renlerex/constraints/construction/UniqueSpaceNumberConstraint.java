/*
 * Checks the identifier property of the entities chosen by a configurable filter, which defaults
 * to architectural spaces. It reports identifiers that are missing, that repeat within a scope
 * (whole model, storey, or space group), or that do not match a configurable SpaceNumberFormat.
 * preCheck groups every filtered entity by scope and value, so that check(Entity) can later look
 * up whether an entity shares its identifier. postCheck then runs storey-wide rules for each
 * number token in the format: whether numbers start with the same character, and whether they are
 * consecutive. Storeys reported by the start-same-number check are recorded, and the consecutive
 * check for any later token skips them. readObject rebuilds the current parameters from older
 * serialized forms.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.CancelParametersSupport;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.PropertyParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.redox.Involves;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SDefinesByType;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.IdentificationPropertyReference;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.Vector;
import java.util.regex.Matcher;

/**
 * This constraint analyzes spaces if their numbers are correct in terms of identifying them or not.
 * If identifier can have different sub types like group rules and numbers in group etc... a
 * {@link SpaceNumberFormat} is used to describe it.
 * 
 * 
 */
@ExtensionInterface
public final class UniqueSpaceNumberConstraint extends DefaultRule implements Cloneable {
    
    /**
     * The value is fixed so that older serialized streams still deserialize into this class, where
     * readObject translates their field set.
     */
    static final long serialVersionUID = 5035745646337023598L;
    
    // Stores the property whose value is checked
    protected PropertyParameter cpCheckedProperty =
            new PropertyParameter(this, "cpCheckedProperty");
    
    /**
     * Selects which entities are checked. preCheck takes the classes from its filters, and
     * getEntityFilter exposes its combined filter for enumeration and per-storey selection.
     */
    protected FilterParameter cpCheckedComponents =
            new FilterParameter(this, "cpCheckedComponents");
    
    /**
     * When true, getPropertyValue trims leading and trailing whitespace, so " 101 " and "101"
     * group together and both match the format.
     */
    protected BooleanParameter cpAllowWhiteSpaces =
            new BooleanParameter(this, "whiteSpaceAllowed");
    
    /**
     * Passed to ConstraintUtils.isValueIncluded when preCheck compares a value against existing
     * groups. It does not affect how scopes are compared.
     */
    protected BooleanParameter cpCaseSens = new BooleanParameter(this, "caseSensitiveness");
    
    /**
     * When false, check never reports duplicates, although preCheck still builds the groups.
     */
    protected BooleanParameter cpCheckUniqueValue =
            new BooleanParameter(this, "cpCheckUniqueValue");
    
    /**
     * The selected item is compared by string in getScopeEntity and reportSameIdentifier, so these
     * three literals must stay in step with those comparisons.
     */
    protected EnumerationParameter cpUniqueArea =
            new EnumerationParameter(this, "uniqueArea", new Object [] {"model", "floor", "group"});
    
    /** Holds information about how space identifiers should be formatted */
    private SpaceNumberFormat spaceNumberFormat = new SpaceNumberFormat();
    
    /**
     * Set only in createSettingsPanel, so cancelCheck needs the settings panel to have been
     * created first.
     */
    private transient CancelParametersSupport cancelSupport = null;
    
    /**
     * Holds one entry per distinct (scope, value) pair found in preCheck. It is transient and is
     * rebuilt on every run.
     */
    private transient Vector<IdentifierGroup> groups;
    
    /** This vector contains only groups which have more than one entity */
    private transient Vector<IdentifierGroup> duplicateGroups;
    
    /** This vector contains Storey which has reported */
    private transient Vector<SBuildingStorey> reportedStoreys;
    
    /**
     * Creates a new UniqueSpaceNumberConstraint
     */
    public UniqueSpaceNumberConstraint() {
        // Uniqueness is checked across the whole model unless the user narrows it to a floor or a
        // group.
        this.cpUniqueArea.getEnumValue().setSelectedItem("model");
    }
    
    protected Class<?> getCheckedClass() {
        return Entity.class;
    }
    
    @Override
    public Object clone() {
        // super.clone copies the field references, so a fresh SpaceNumberFormat is built from this
        // one to keep the clone from holding the same format object.
        UniqueSpaceNumberConstraint clone = (UniqueSpaceNumberConstraint)super.clone();
        clone.setSpaceNumberFormat(new SpaceNumberFormat(spaceNumberFormat));
        return clone;
    }
    
    /**
     * Handle backwards compatibility.
     * 
     * @param stream The input stream containing the constraint data.
     * @throws ClassNotFoundException
     * @throws IOException
     */
    private void readObject(ObjectInputStream stream)
        throws IOException,
        ClassNotFoundException {
        // Reading the fields by name lets the code test which fields the stream actually contains.
        // This is how older layouts are told apart from the current one.
        ObjectInputStream.GetField fields = stream.readFields();
        
        // Deserialize the earlier serial version
        ObjectStreamClass streamClass = fields.getObjectStreamClass();
        // remove removed control parameters
        if (streamClass.getField("cpUniqueKey") != null) {
            // Parameters from older versions are unregistered from the rule so that they no longer
            // appear among its control parameters.
            removeControlParameter((EnumerationParameter)fields.get("cpUniqueKey", null));
        }
        if (streamClass.getField("cpUniqueProperty") != null) {
            removeControlParameter((EnumerationParameter)fields.get("cpUniqueProperty", null));
        }
        
        // The discipline and space-group settings from older streams are read only to seed the
        // default component filter below.
        EnumerationParameter cpDiscipline = null;
        if (streamClass.getField("cpDiscipline") != null) {
            cpDiscipline = (EnumerationParameter)fields.get("cpDiscipline", null);
        }
        BooleanParameter cpCheckSpaceGroups = null;
        if (streamClass.getField("cpCheckSpaceGroups") != null) {
            cpCheckSpaceGroups = (BooleanParameter)fields.get("cpCheckSpaceGroups", null);
        }
        
        // Fields that are serialized and deserialized with their names,
        // read them as they are targeted for later usages
        cpCheckedComponents = (FilterParameter)fields.get("cpCheckedComponents", null);
        // A stream without a component filter comes from an older layout. An equivalent filter is
        // built: SSpace entities whose domain is one of the old discipline, or ARCHITECTURE when
        // none was stored.
        if (cpCheckedComponents == null) {
            // create default filter
            cpCheckedComponents = new FilterParameter(this, "cpCheckedComponents");
            
            Vector<ClassAndPropertyFilter> filters = new Vector<>(2);
            
            ClassAndPropertyFilter classAndPropertyFilter = new ClassAndPropertyFilter();
            // Stores the type of entity that should be checked
            // (Default should be SSpace)
            classAndPropertyFilter.setClazz(SSpace.class);
            
            classAndPropertyFilter
                    .setPropertyReference(new IdentificationPropertyReference(
                            IdentificationType.DOMAIN));
            classAndPropertyFilter.setOperator(Operators.ONE_OF);
            
            BuildingIndustryDomains selectedDiscipline = null;
            if (cpDiscipline != null) {
                selectedDiscipline =
                        (BuildingIndustryDomains)cpDiscipline.getEnumValue().getSelectedItem();
            }
            Vector<Object> targetValues = new Vector<>(1);
            targetValues.add(selectedDiscipline != null ? selectedDiscipline
                    : BuildingIndustryDomains.ARCHITECTURE);
            classAndPropertyFilter.setTargetValue(targetValues);
            
            filters.add(classAndPropertyFilter);
            
            // An explicit false in the old space-group setting becomes a second filter that
            // requires the space group type to be undefined.
            if (cpCheckSpaceGroups != null && !cpCheckSpaceGroups.getBooleanValue()) {
                ClassAndPropertyFilter spaceGroupFilter = new ClassAndPropertyFilter();
                spaceGroupFilter.setClazz(SSpace.class);
                spaceGroupFilter.setPropertyReference(new IdentificationPropertyReference(
                        IdentificationType.SPACE_GROUP_TYPE));
                spaceGroupFilter.setOperator(Operators.IS_UNDEFINED);
                
                filters.add(spaceGroupFilter);
            }
            
            cpCheckedComponents.setValue(filters);
            
            // remove old parameters
            removeControlParameter(cpDiscipline);
            removeControlParameter(cpCheckSpaceGroups);
        }
        
        // Stores the property that should be checked
        cpCheckedProperty = (PropertyParameter)fields.get("cpCheckedProperty", null);
        if (cpCheckedProperty == null) {
            cpCheckedProperty = new PropertyParameter(this, "cpCheckedProperty");
        }
        
        // Stores if whitespaces before/after property value are allowed or not
        cpAllowWhiteSpaces = (BooleanParameter)fields.get("cpAllowWhiteSpaces", null);
        if (cpAllowWhiteSpaces == null) {
            cpAllowWhiteSpaces = new BooleanParameter(this, "whiteSpaceAllowed");
        }
        
        cpCaseSens = (BooleanParameter)fields.get("cpCaseSens", null);
        if (cpCaseSens == null) {
            cpCaseSens = new BooleanParameter(this, "caseSensitiveness");
        }
        
        // Stores the area within which the values must be unique
        cpUniqueArea = (EnumerationParameter)fields.get("cpUniqueArea", null);
        if (cpUniqueArea == null) {
            cpUniqueArea = new EnumerationParameter(this, "uniqueArea", new Object [] {
                "model", "floor", "group"});
            this.cpUniqueArea.getEnumValue().setSelectedItem("model");
        }
        
        // Stores if value (space number/name for space groups) should be checked
        cpCheckUniqueValue = (BooleanParameter)fields.get("cpCheckUniqueValue", null);
        if (cpCheckUniqueValue == null) {
            cpCheckUniqueValue = new BooleanParameter(this, "cpCheckUniqueValue");
        }
        
        if (streamClass.getField("spaceNumberFormat") != null) {
            spaceNumberFormat = (SpaceNumberFormat)fields.get("spaceNumberFormat", null);
        }
        // With no stored format, the old boolean settings are turned into a format. The three
        // flags must all be present, and a single NumberToken is added only when numbers were
        // required. Otherwise the format stays empty.
        if (spaceNumberFormat == null) {
            spaceNumberFormat = new SpaceNumberFormat();
            BooleanParameter cpMustBeNumbers = null;
            if (streamClass.getField("cpMustBeNumbers") != null) {
                cpMustBeNumbers = (BooleanParameter)fields.get("cpMustBeNumbers", null);
            }
            BooleanParameter cpMustStartSameNumber = null;
            if (streamClass.getField("cpMustStartSameNumber") != null) {
                cpMustStartSameNumber =
                        (BooleanParameter)fields.get("cpMustStartSameNumber", null);
            }
            BooleanParameter cpBeConsecutive = null;
            if (streamClass.getField("cpBeConsecutive") != null) {
                cpBeConsecutive = (BooleanParameter)fields.get("cpBeConsecutive", null);
            }
            if (cpMustBeNumbers != null
                && cpMustStartSameNumber != null
                && cpBeConsecutive != null) {
                
                if (cpMustBeNumbers.getBooleanValue()) {
                    NumberToken numToken = new NumberToken();
                    numToken.setConsecutive(cpBeConsecutive.getBooleanValue());
                    numToken.setStartSameNumber(cpMustStartSameNumber.getBooleanValue());
                    spaceNumberFormat.getTokens().add(numToken);
                }
            }
        }
    }
    
    @Override
    public boolean isEvaluationPossible() {
        // Evaluation is possible when at least one checked component is an instance of some filter
        // class. An empty filter list gives false.
        Collection<ClassAndPropertyFilter> filters = new ArrayList<>();
        cpCheckedComponents.getFilters(filters);
        
        boolean result = false;
        
        Collection<? extends Entity> model = getCheckedComponents();
        for (ClassAndPropertyFilter filter : filters) {
            if (countAssignable(model, filter.getClazz()) > 0) {
                result = true;
                break;
            }
        }
        
        return result;
    }
    
    /**
     * @param entities a list of entities
     * @param desiredClass the class to find occurrences of
     * @return the number of objects in the list which are assignable to desired class
     */
    private int countAssignable(Collection<? extends Entity> entities, Class<?> desiredClass) {
        // isAssignableFrom counts subclasses too, so a filter on a supertype counts every entity
        // of its subtypes.
        int result = 0;
        
        Iterator<?> iter = entities.iterator();
        while (iter.hasNext()) {
            Entity number = (Entity)iter.next();
            if (desiredClass.isAssignableFrom(number.getClass())) {
                ++result;
            }
        }
        
        return result;
    }
    
    /**
     * Builds the "not relevant" text from the filter classes that match no checked component. When
     * every class matches, an empty array is passed.
     */
    public String getIrrelevantComment() {
        Collection<ClassAndPropertyFilter> filters = new ArrayList<ClassAndPropertyFilter>();
        HashSet<Class<?>> irrelevantClasses = new HashSet<Class<?>>();
        cpCheckedComponents.getFilters(filters);
        
        Collection<? extends Entity> model = getCheckedComponents();
        for (ClassAndPropertyFilter filter : filters) {
            Class<?> cls = filter.getClazz();
            // Only filter classes that have no assignable checked component are passed on.
            if (countAssignable(model, cls) == 0) {
                irrelevantClasses.add(cls);
            }
        }
        
        return ConstraintUtils.getCommonIrrelevantComment(irrelevantClasses
                .toArray(new Class[irrelevantClasses.size()]));
    }
    
    @Override
    protected ConstraintSettingsPanel createSettingsPanel() {
        // The cancel support is created before the panel so that it can capture the current
        // parameter values the panel may edit.
        cancelSupport = new CancelParametersSupport(this);
        return new UniqueSpaceNumberSettingsPanel(this);
    }
    
    void cancelCheck() {
        cancelSupport.cancel();
    }
    
    SpaceNumberFormat getSpaceNumberFormat() {
        return spaceNumberFormat;
    }
    
    void setSpaceNumberFormat(SpaceNumberFormat spaceNumberFormat) {
        this.spaceNumberFormat = spaceNumberFormat;
    }
    
    /**
     * Gets the property value that is checked for given entity. If the
     * {@code cpAllowWhiteSpaces} parameter is set, whitespaces before/after the string value are
     * trimmed.
     * 
     * @param e The entity whose property value is checked.
     * @return the checked property value.
     */
    private String getPropertyValue(Entity e) {
        // Returns null when no property is configured or the entity has no value for it. The value
        // is trimmed only when whitespace is allowed.
        PropertyReference pr = cpCheckedProperty.getPropertyReference();
        if (pr != null) {
            String propertyValue = pr.getStringValue(e);
            if (propertyValue != null) {
                if (cpAllowWhiteSpaces.getBooleanValue()) {
                    return propertyValue.toString().trim();
                } else {
                    return propertyValue;
                }
            }
        }
        return null;
    }
    
    @Override
    public void preCheck() {
        // The collections are reused and cleared, so groups from an earlier run never leak into
        // this one.
        if (groups == null) {
            groups = new Vector<>();
        } else {
            groups.clear();
        }
        if (duplicateGroups == null) {
            duplicateGroups = new Vector<>();
        } else {
            duplicateGroups.clear();
        }
        if (reportedStoreys == null) {
            reportedStoreys = new Vector<>();
        } else {
            reportedStoreys.clear();
        }
        
        // Only filter classes that have components in the target model are enumerated. The set
        // keeps a class listed by several filters from being walked twice.
        Collection<ClassAndPropertyFilter> filters = new ArrayList<>();
        HashSet<Class<?>> classes = new HashSet<>();
        cpCheckedComponents.getFilters(filters);
        for (ClassAndPropertyFilter filter : filters) {
            Class<?> clazz = filter.getClazz();
            if (getTargetModel().getComponentCount(clazz, true) > 0) {
                classes.add(clazz);
            }
        }
        for (Class<?> clazz : classes) {
            for (Enumeration<? extends Entity> components =
                    getTargetModel().getEntities(clazz, getEntityFilter()); components
                    .hasMoreElements();) {
                Entity entity = components.nextElement();
                IdentifierGroup group = null;
                String value = getPropertyValue(entity);
                Entity scopeEntity = getScopeEntity(entity);
                // A missing value is grouped as the empty string. check reports such entities as
                // having no identifier before it looks for duplicates, so these groups never
                // produce duplicate issues.
                if (value == null) {
                    value = "";
                }
                // The loop does not stop at the first hit, so if several groups in the same scope
                // match, the last one receives the entity.
                for (IdentifierGroup candidate : groups) {
                    // Question: Should the case sensitivity be
                    // used also on scope entity..?
                    if (candidate.scope.equals(scopeEntity)) {
                        boolean isCaseSensitive = cpCaseSens.getBooleanValue();
                        if (ConstraintUtils
                                .isValueIncluded(candidate.value, value, isCaseSensitive)) {
                            group = candidate;
                        }
                    }
                }
                
                // Example: three spaces numbered "101" on one storey. The first creates a group,
                // the second joins it and the group is added to duplicateGroups, and the third
                // only joins, so the group is listed once with three entities.
                if (group == null) {
                    group = new IdentifierGroup(entity, scopeEntity, value);
                    groups.add(group);
                } else {
                    group.addEntity(entity);
                    if (!duplicateGroups.contains(group)) {
                        duplicateGroups.add(group);
                    }
                }
                // Duplicates are reported later in check
            }
        }
    }
    
    /**
     * With "model" every entity shares the target model as scope. With "group", a space related
     * through Groups uses the first related space. Otherwise, including "floor" and ungrouped
     * spaces under "group", an SEntity's storey is used. A non-SEntity falls back to itself.
     */
    private Entity getScopeEntity(Entity entity) {
        
        if (this.cpUniqueArea.getEnumValue().getSelectedItem().equals("model")) {
            return getTargetModel();
        } else if (entity instanceof SSpace
            && this.cpUniqueArea.getEnumValue().getSelectedItem().equals("group")
            && entity.getRelated(Groups.class, false, SSpace.class).size() > 0) {
            return (Entity)entity.getRelated(Groups.class, false, SSpace.class).first();
        } else if (entity instanceof SEntity) {
            return ConstructionUtils.getStoreyObject((SEntity)entity);
        }
        return entity;
    }
    
    @Override
    public void postCheck() {
        // For each number token the consecutive check runs before the start-same-number check.
        // Storeys recorded by an earlier token's start-same-number report are therefore skipped by
        // later consecutive checks.
        for (Token t : spaceNumberFormat.getTokens()) {
            if (t instanceof NumberToken) {
                NumberToken nt = (NumberToken)t;
                if (nt.isConsecutive()) {
                    checkConsecutive((NumberToken)t);
                }
                if (nt.isStartSameNumber()) {
                    checkStartSameNumber(t);
                }
            }
        }
    }
    
    /**
     * A blank or whitespace-only identifier produces only the missing-identifier issue. Otherwise
     * duplicate and format checks run independently, so one entity can receive both kinds of
     * issue.
     */
    public void check(Entity e) {
        String identifier = getPropertyValue(e);
        if (identifier == null || identifier.trim().isEmpty()) {
            reportNoIdentifier(e);
        } else {
            if (cpCheckUniqueValue.getBooleanValue()) {
                IdentifierGroup groupWithSameIdentifier = null;
                for (IdentifierGroup group : duplicateGroups) {
                    if (group.entities.contains(e)) {
                        groupWithSameIdentifier = group;
                        break;
                    }
                }
                if (groupWithSameIdentifier != null) {
                    reportSameIdentifier(e, groupWithSameIdentifier, identifier);
                }
            }
            if (!spaceNumberFormat.matches(identifier)) {
                reportNotNumber(e, identifier);
            }
        }
    }
    
    /**
     * Any parse failure yields -1. For example, "12a" gives -1, which getSortedNumbers then drops
     * along with any negative number.
     */
    private static int parseIntOrNegative(String numStr) {
        try {
            return Integer.parseInt(numStr);
        } catch (Exception nfe) {
            return -1;
        }
    }
    
    /**
     * Space groups and plain spaces get different problem keys and wording. The type name is part
     * of the key and the first message argument.
     */
    private void reportNoIdentifier(Entity e) {
        boolean isGroup = e instanceof SSpace ? ((SSpace)e).isSpaceGroup() : false;
        
        String type = e instanceof SEntity ? ((SEntity)e).getType(true) : e.getDisplayName();
        String name = "NO_IDENFYER_SPACE" + type;
        if (isGroup) {
            name = "NO_IDENFYER_SPACEGROUP" + type;
        }
        Problem problem = createProblem(name, IssueSeverity.NORMAL);
        Object [] idNameData =
                new Object [] {type, getString("spaces")};
        if (isGroup) {
            idNameData[1] = getString("spacegroups");
        }
        
        problem.setName(getString("noIdentifierName", idNameData));
        problem.addEntity(e);
        addModelInvolvement(problem, e);
        problem.setGeneratedComment(getString("noIdentifierDesc",
                idNameData));
        ProblemCategory category = getCategory("NO_IDENTIFYER");
        category.addIssue(problem);
        category.setName(getString("noIdentifierCat"));
    }
    
    private void reportSameIdentifier(Entity e, IdentifierGroup group, String identifier) {
        // The problem key combines the duplicated value and the scope, one key per duplicate
        // group.
        Problem problem =
                createProblem("SameIdentifyer" + group.value + group.scope.toString(),
                        IssueSeverity.MAJOR);
        
        // The scan stops once both kinds are seen. A group mixing spaces and space groups goes to
        // its own category with a shorter message.
        boolean spaceGroupFound = false;
        boolean spaceFound = false;
        for (Entity en : group.entities) {
            if (en instanceof SSpace && ((SSpace)en).isSpaceGroup()) {
                spaceGroupFound = true;
            } else {
                spaceFound = true;
            }
            if (spaceGroupFound && spaceFound) {
                break;
            }
        }
        
        if (spaceGroupFound && spaceFound) {
            Object [] data = new Object [] {identifier};
            problem.setName(getString("issueSameIdentSpaceAndGroupName",
                    data));
            problem.setGeneratedComment(getString(
                    "issueSameIdentSpaceAndGroupDesc", data));
            
            ProblemCategory category = getCategory("SAME_IDENTIFYER_SPACES_AND_GROUPS");
            category.addIssue(problem);
            category
                    .setName(getString("sameIdentfyerSpaceAndGroupCat"));
        } else {
            
            // Message arguments are the identifier, the kind of entity, the number of entities
            // sharing it, and the scope name. The count comes from the group's set, so it counts
            // distinct entities.
            Object [] data =
                    new Object [] {identifier,
                                   getString("spaces"),
                                   String.valueOf(group.getEntityCount()),
                                   group.scope.getDisplayName()};
            if (spaceGroupFound) {
                data[1] = getString("spacegroups");
            }
            
            boolean isByArea = true;
            // Model scope uses its own message keys because the scope name would add nothing
            // there. Floor and group scopes use the keys that mention the area.
            if (this.cpUniqueArea.getEnumValue().getSelectedItem().equals("model")) {
                isByArea = false;
            }
            
            String key = "issueSameIdentModelName";
            if (isByArea) {
                key = "issueSameIdentName";
            }
            
            problem.setName(getString(key, data));
            
            key = "issueSameIdentModelDesc";
            if (isByArea) {
                key = "issueSameIdentDesc";
            }
            
            problem.setGeneratedComment(getString(key, data));
            
            // category is different for space groups
            String categoryName = "SAME_IDENTIFYER_SPACES";
            // Space groups get a separate category so they are listed apart from duplicated space
            // numbers.
            if (spaceGroupFound) {
                categoryName = "SAME_IDENTIFYER_GROUPS";
            }
            ProblemCategory category = getCategory(categoryName);
            category.addIssue(problem);
            category.setName(getString("sameIdentfyerCat", data));
        }
        problem.addEntity(e);
        addModelInvolvement(problem, e);
    }
    
    /**
     * For a type entity, the entities defined by it are added as involved. If anything other than
     * types and models is then involved, the model is removed from the involvement. Otherwise the
     * type's model is added as the entity.
     */
    private void addModelInvolvement(Problem problem, Entity e) {
        SModel m = null;
        SType t = null;
        boolean spaceOrGroupInvolved = false;
        if (e instanceof SType) {
            SortedSet definedBy =
                    ((SType)e).getRelated(SDefinesByType.class, true);
            if (!definedBy.isEmpty()) {
                problem.addInvolvedEntities(definedBy);
            }
        }
        for (Entity e2 : problem.getAllInvolvedEntities()) {
            if (e2 instanceof SType) {
                t = (SType)e2;
            } else if (e2 instanceof SModel) {
                m = (SModel)e2;
            } else {
                spaceOrGroupInvolved = true;
            }
        }
        
        if (spaceOrGroupInvolved) {
            if (m != null) {
                problem.unrelate(Involves.class, m);
            }
        } else {
            problem.addEntity(t.getModel());
        }
    }
    
    private void reportNotNumber(Entity e, String value) {
        
        boolean isGroup = e instanceof SSpace ? ((SSpace)e).isSpaceGroup() : false;
        
        // The key includes both the value and the group flag, and the category is likewise split
        // between spaces and space groups.
        Problem problem = createProblem("Not_number" + value + isGroup, IssueSeverity.NORMAL);
        Object [] idNameData = new Object [] {value, getString("spaces")};
        
        if (isGroup) {
            idNameData[1] = getString("spacegroups");
        }
        
        problem.setName(getString("noMatchIssueName", idNameData));
        problem.addEntity(e);
        addModelInvolvement(problem, e);
        // The comment shows the offending value next to the format's sample text, so the user sees
        // the expected shape.
        problem.setGeneratedComment(getString("noMatchIssueDesc",
                new Object [] {idNameData[0], spaceNumberFormat.getSampleText()}));
        
        ProblemCategory category = getCategory("NOT_NUMBER_CAT" + isGroup);
        category.addIssue(problem);
        category.setName(getString("noMatchCat", idNameData));
    }
    
    /**
     * The storey is recorded first so that later consecutive checks skip it. One problem is
     * created per starting character. For example, 101, 102 and 201 give "1" with 2 spaces and "2"
     * with 1 space.
     */
    private void reportStartSameNumber(SBuildingStorey storey,
            Hashtable<String, Vector<SEntity>> entities) {
        
        reportedStoreys.add(storey);
        
        for (Enumeration<String> e = entities.keys(); e.hasMoreElements();) {
            String startingNum = e.nextElement();
            Vector<SEntity> spaces = entities.get(startingNum);
            
            Object [] idNameData = new Object [] {startingNum, storey.getDisplayName(),
                                                  String.valueOf(spaces.size())};
            Problem problem =
                    createProblem("DoesNotStartSameNumber" + storey.toString() + startingNum,
                            IssueSeverity.NORMAL);
            problem.setName(getString("dontStartSameNumberName", idNameData));
            
            for (Enumeration<SEntity> e2 = spaces.elements(); e2.hasMoreElements();) {
                problem.addEntity(e2.nextElement());
            }
            problem.setGeneratedComment(getString(
                    "dontStartSameNumberDesc", idNameData));
            
            // category is different for each floor
            ProblemCategory category = getCategory("DoesNotStartSameNumber" + storey.toString());
            category.addIssue(problem);
            category.setName(getString("dontStartSameNumberCat",
                    idNameData));
        }
    }
    
    /**
     * One problem per storey lists every gap, and it involves all filtered entities of the storey
     * rather than only those next to a gap.
     */
    private void reportNotConsecutive(SBuildingStorey storey, HashSet<SEntity> entities, String missingList) {
        Object [] idNameData = new Object [] {storey.getDisplayName(), missingList};
        Problem problem = createProblem("NotConsecutive" + storey.toString(), IssueSeverity.NORMAL);
        problem.setName(getString("notConsecutiveIssueName", idNameData));
        problem.addInvolvedEntities(entities);
        problem.setGeneratedComment(getString("notConsecutiveIssueDesc",
                idNameData));
        
        ProblemCategory category = getCategory("NotConsecutive");
        category.addIssue(problem);
        category.setName(getString("notConsecutiveCat"));
    }
    
    private void checkStartSameNumber(Token token) {
        // The token's position in the token list is used directly as the matcher group number in
        // getNumberToken.
        int tokenIndex = spaceNumberFormat.getTokens().indexOf(token);
        // checking in store rules
        // put space to different vectors according to their token number grouping
        // and report the ones which have more than one number
        for (Enumeration<? extends SBuildingStorey> storeys =
                getTargetModel().getEntities(SBuildingStorey.class); storeys.hasMoreElements();) {
            SBuildingStorey storey = storeys.nextElement();
            
            Hashtable<String, Vector<SEntity>> startingNumbers =
                    new Hashtable<String, Vector<SEntity>>();
            
            for (SEntity space : storey.getRelated(SContains.class, true, SEntity.class)) {
                
                if (getEntityFilter().accept(space)) {
                    String numberToken = getNumberToken(space, tokenIndex);
                    if (numberToken != null) {
                        // Only the first character of the token is compared, so on one storey 101
                        // and 150 share "1" while 201 starts a second bucket.
                        String numToken = numberToken.substring(0, 1);
                        Vector<SEntity> matchingSameNumSpaces = startingNumbers.get(numToken);
                        if (matchingSameNumSpaces == null) {
                            matchingSameNumSpaces = new Vector<SEntity>();
                            
                        }
                        matchingSameNumSpaces.add(space);
                        startingNumbers.put(numToken, matchingSameNumSpaces);
                    }
                    
                }
            }
            
            // A storey is reported only when its filtered entities use more than one starting
            // character.
            if (startingNumbers.size() > 1) {
                reportStartSameNumber(storey, startingNumbers);
            }
            
        }
        
    }
    
    private void checkConsecutive(NumberToken token) {
        int tokenIndex = spaceNumberFormat.getTokens().indexOf(token);
        // checking in each storey row
        for (Enumeration<? extends SBuildingStorey> storeys =
                getTargetModel().getEntities(SBuildingStorey.class); storeys.hasMoreElements();) {
            // Create list of numbers
            final SBuildingStorey storey = storeys.nextElement();
            HashSet<SEntity> storeyEntities = getStoreyEntities(storey);
            // Storeys already reported for differing starting numbers, and storeys with no
            // filtered entities, are skipped.
            if (!reportedStoreys.contains(storey) && storeyEntities.size() > 0) {
                Integer [] sorted = getSortedNumbers(storeyEntities, tokenIndex);
                StringBuilder missingEntries = new StringBuilder();
                // Example: sorted [1, 3, 6, 10]. A gap of 2 gives "2", a gap of 3 gives "4, 5",
                // and a gap of 4 gives the range "7-9", so the list is "2, 4, 5, 7-9".
                for (int i = 1; i < sorted.length; i++) {
                    int current = sorted[i - 1].intValue();
                    int next = sorted[i].intValue();
                    if (next - current > 1) {
                        // missing value
                        if (missingEntries.length() > 0) {
                            missingEntries.append(", ");
                        }
                        
                        // The final branch is reached only for differences above 3, since 2 and 3
                        // are handled first.
                        if (next - current == 2) {
                            missingEntries.append(next - 1);
                        } else if (next - current == 3) {
                            missingEntries.append(current + 1).append(", ").append(next - 1);
                        } else if (next - current > 2) {
                            missingEntries.append(current + 1).append("-").append(next - 1);
                        }
                    }
                }
                if (missingEntries.length() > 0) {
                    reportNotConsecutive(storey, storeyEntities, missingEntries.toString());
                }
            }
        }
    }
    
    private HashSet<SEntity> getStoreyEntities(SBuildingStorey storey) {
        HashSet<SEntity> entities = new HashSet<SEntity>();
        for (SEntity spaceEntity : storey.getRelated(SContains.class, true, SEntity.class)) {
            if (getEntityFilter().accept(spaceEntity)) {
                entities.add(spaceEntity);
            }
        }
        return entities;
    }
    
    private Integer [] getSortedNumbers(HashSet<SEntity> entities, int tokenIndex) {
        // The set removes repeated numbers, so duplicates never look like gaps. Values that fail
        // to parse are left out before sorting.
        HashSet<Integer> orderedNumbers = new HashSet<>();
        for (SEntity spaceEntity : entities) {
            int num = getTokenNumber(spaceEntity, tokenIndex);
            if (num >= 0) {
                orderedNumbers.add(new Integer(num));
            }
        }
        
        Integer [] sorted = orderedNumbers.toArray(new Integer [orderedNumbers.size()]);
        Arrays.sort(sorted);
        return sorted;
    }
    
    /**
     * Returns null when the entity has no value or the value does not fully match the format
     * pattern.
     */
    private String getNumberToken(SEntity e, int tokenIndex) {
        String value = getPropertyValue(e);
        if (value != null) {
            Matcher matcher = spaceNumberFormat.createMatcher(value);
            if (matcher.matches()) {
                return matcher.group(tokenIndex);
            }
        }
        return null;
    }
    
    private int getTokenNumber(SEntity e, int tokenIndex) {
        String value = getNumberToken(e, tokenIndex);
        if (value != null) {
            return parseIntOrNegative(value);
        }
        return -1;
    }
    
    @Override
    public EntityFilterInterface getEntityFilter() {
        // The same filter drives enumeration in preCheck and storey selection in the postCheck
        // helpers.
        return cpCheckedComponents.getFilter();
    }
    
    /**
     * Values longer than seven characters are cut to seven plus "...". For example, "BUILDING"
     * becomes "BUILDIN...".
     */
    public static String getFixedTokenSample(String fixedString) {
        if (fixedString.length() > 7) {
            return fixedString.substring(0, 7) + "...";
        } else {
            return fixedString;
        }
    }
    
    /**
     * Counts up to seven give that many letters from 'a', so 3 gives "abc". Larger counts give a
     * fixed "abcdefg...", and zero or less gives an empty string.
     */
    public static String getAlphabetTokenSample(int nbrChars) {
        int startChar = 'a';
        StringBuilder sb = new StringBuilder();
        if (nbrChars > 7) {
            sb.append("abcdefg...");
        } else {
            for (int i = 0; i < nbrChars; i++) {
                sb.append((char)(startChar + i));
            }
        }
        return sb.toString();
    }
    
    /**
     * Counts up to seven append the digits 1 upward, so 4 gives "1234". Above seven the fixed
     * "1234567..." is used, which keeps every appended number a single digit.
     */
    public static String getNumberTokenSample(int nbrDigits) {
        StringBuilder sb = new StringBuilder();
        if (nbrDigits > 7) {
            sb.append("1234567...");
        } else {
            for (int i = 1; i <= nbrDigits; i++) {
                sb.append(i);
            }
        }
        return sb.toString();
    }
    
    /** A structure for grouping objects with string identifiers */
    private final static class IdentifierGroup {
        
        /** The spatial scope of checked entities */
        final Entity scope;
        
        /** The entities in the group */
        final HashSet<Entity> entities;
        
        /** The property (numeric) value of entities */
        final String value;
        
        /**
         * A group always starts with the entity that first produced its scope and value.
         */
        private IdentifierGroup(Entity ent, Entity scope, String value) {
            this.scope = scope;
            this.value = value;
            this.entities = new HashSet<>();
            this.entities.add(ent);
        }
        
        @SuppressWarnings("synthetic-access")
        private void addEntity(Entity ent) {
            // The set ignores an entity that is already present, so repeated additions do not
            // inflate the count.
            this.entities.add(ent);
        }
        
        /**
         * The count is reported in the duplicate message as the number of distinct entities
         * sharing the identifier.
         */
        private int getEntityCount() {
            return this.entities.size();
        }
    }
}
