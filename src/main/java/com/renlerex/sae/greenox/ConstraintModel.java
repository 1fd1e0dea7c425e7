package com.renlerex.sae.greenox;

import com.renlerex.resource.Resource;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.Hyperlink;
import com.renlerex.sae.redox.HyperlinksTo;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.Relation;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.res.SaeRes;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.util.LocalizedString;
import com.renlerex.sae.util.Utils;
import com.renlerex.sae.util.Version;
import com.renlerex.saf.core.GenericPluginTask;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.core.resource.ResourceUtils;
import com.renlerex.saf.plugins.checkingplugin.userinputtask.UserInputTask;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceRequirement;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceRequirementSolutionMap;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.sai.pmi.PropertyObserver;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ConstraintModel implements the rule set data model handling all Constraint objects
 * included in a rule set. In addition to direct rule set data, ConstraintModel
 * contains the following runtime fields:
 * <ul>
 * <li>reference to the currently checked rule - currentConstraint</li>
 * <li>cached rule count for computing progress - constraintCount</li>
 * <li>cached progress in the rule set itself - progress</li>
 * <li>registered constraint checked listeners - checkedListeners</li>
 * </ul>
 * <br>
 * 
 * @see Constraint
 *
 */
@ExtensionInterface
public final class ConstraintModel
    extends Model
    implements ConstraintControlInterface, ConstraintResultInterface, Cloneable
{
    static final long serialVersionUID = -8724717941033782193L;

    // filter selecting blocked rules
    private static final EntityFilterInterface blockedConstraintFilter =
        new EntityFilterInterface()
        {
            private static final long serialVersionUID = 9031119610599475851L;

            @Override
            public boolean accept(Entity entity)
            {
                if (entity instanceof Constraint) {
                    Constraint rule = (Constraint)entity;
                    // Only Constraint entities whose last result is BLOCKED match; rule sets never
                    // match.
                    return ConstraintResultsEnumeration.BLOCKED == rule.getResult();
                }
                return false;
            }
        };
        
    private static EntityFilterInterface dependsOnFilter = new EntityFilterInterface() {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean accept(Entity entity)
        {
            // Matches any entity with at least one DependsOn relation, looking only one way.
            return !entity.getRelated(DependsOn.class, false).isEmpty();
        }
    };
        
    public static final String REPORT_TEMPLATE_DEFAULT = "default";
    public static final String REPORT_TEMPLATE_NO_OUTLINE = "no outline";
    
    private static final Logger logger3 = LoggerFactory.getLogger(ConstraintModel.class);
    
    /**
     * Compares constraint control objects according to values of Index property
     * (both objects must be Entities and have valid values for Index property)
     */
    private static final Comparator<ConstraintControlInterface> indexComparator =
        new Comparator() {
            public int compareIndexes(ConstraintControlInterface cci1, ConstraintControlInterface cci2) {
                Entity e1 = (Entity)cci1, e2 = (Entity)cci2;
                // Ascending by Index value; both arguments must be Entities with an Index value.
                return e1.getIndex().getIntValue() - e2.getIndex().getIntValue();
            }
            @Override
            public int compare(Object o1, Object o2) {
                return compareIndexes((ConstraintControlInterface) o1, (ConstraintControlInterface) o2);
            }
        };

    // filter choosing enabled constraint control interface objects
    private static final EntityFilterInterface enabledFilter =
        new EntityFilterInterface() {
            private static final long serialVersionUID = 1L;
            @Override
            public boolean accept(Entity entity) {
                // Any non-zero state counts, so a rule set with mixed children (-1) is treated as
                // enabled.
                return ((ConstraintControlInterface) entity).getEnabledState() != 0;
            }            
        };

    // notification support for constraint check events
    private transient Vector<ConstraintCheckedListener> checkedListeners;
    // progress status of checking
    private transient double progress;
    // currently checked constraint control interface
    private transient ConstraintControlInterface currentConstraint = null;
    // number of enabled control interfaces in the current check
    private transient int constraintCount;

    // name shown in GUI
    private LocalizedString descriptiveName = new LocalizedString("en", "");

    // detailed description of sub tree
    private LocalizedString description = new LocalizedString("en", "");

    // optional name of the author of this rule set
    private String author = "";

    // result of the last check
    private ConstraintResultsEnumeration result = null;

    // flag indicating whether this subtree has been checked
    private boolean isChecked = false;

    // selected report template
    private String reportTemplate = REPORT_TEMPLATE_DEFAULT;

    /**
     * Flag indicating whether the user has made changes in constraint parameters
     * since the last saving. This flag is not saved.
     */
    private transient boolean parametersModified = false;
    
    /**
     * Map from rule set data source requirements to their current respective
     * solutions.
     */
    private DataSourceRequirementSolutionMap dataSourceMap = null;
    
    /**
     * Date when the rule set was last checked.
     */
    private Date checkedDate = null;
    
    /**
     * Version of the target model corresponding to that included in
     * the last check.
     */
    private Version versionOfTargetModel = null;

    private boolean showDescription = false;
    
    private boolean locked = false;

    private ArrayList<PluginTask> pluginTasks = null;

    /**
     * Checks if the rule set is locked.
     * @return  {@code true} if the rule set is locked; {@code false} otherwise.
     */
    public boolean isLocked()
    {
        return locked;
    }
    
    /**
     * Locks or unlocks the rule set.
     *
     * @param lock  {@code true} to lock the rule set; {@code false} to
     *              unlock the rule set.
     */
    public void lock(boolean lock)
    {
        locked = lock;
    }

    /**
     * Returns a clone of this rule set if it is contained in a model,
     * otherwise this object itself.
     */
    @Override
    protected Model cloneIfNecessary()
    {
        // A rule set outside any model is returned as is, without cloning.
        if(getModel() == null) {
            return this;
        }
    
        // isNew and the file are read before cloning, because they are taken from this object and
        // applied to the clone.
        boolean isNew = getIsNew();

        File file = getFile();

        ConstraintModel clone = clone();
        clone.setVersion((Version)getVersion());

        clone.setIsNew(isNew);
        if(!isNew) {
            // A file that no longer exists makes the clone count as new, but the file reference is
            // still set.
            if(!file.exists()) {
                clone.setIsNew(true);
            }
            try {
                clone.setFile(file);
            }
            catch(Exception fileNotFoundException) {
                // A missing file (setFile throws FileNotFoundException unchecked) is only
                // printed; the clone is returned either way.
                fileNotFoundException.printStackTrace();
            }
        }
        return clone;
    }


    /**
     * Add an entity to this ConstraintModel. If it is a sub-ConstraintModel,
     * duplicate ids are fixed in the top level ConstraintModel.
     */
    @Override
    public void add(Entity entity)
    {
        // The entity is attached first, so the root's duplicate-id fix also sees the ids of the
        // new sub rule set.
        super.add(entity);
        
        if (entity instanceof ConstraintModel) {
            
            // if this is a sub-ConstraintModel, the top level
            // ConstraintModel ids are fixed if necessary

            Model root = getRootModel();
            // getRootModel walks up through ConstraintModel parents, so the fix runs on the
            // topmost rule set.
            if (root instanceof ConstraintModel) {
                ((ConstraintModel)root).fixDuplicateIds();
            }
        }
    }

    /**
     * Get the date when the rule set was last checked. A contained rule set
     * returns the date of its parent. If no date is stored, the current date
     * is stored and returned.
     * @return date when the rule set was last checked
     */
    public Date getCheckedDate()
    {
        // A sub rule set always reports its parent's date and never its own stored one. At the top
        // level, the first call with nothing stored records the current time, so this getter has a
        // side effect.
        Date date;
        Model root = getModel();
        if(root instanceof ConstraintModel) {
            date = ((ConstraintModel)root).getCheckedDate();
        }
        else if(checkedDate == null) {
            checkedDate = new Date();
            date = checkedDate;
        }
        else {
            date = checkedDate;
        }
        return date;
    }

    /**
     * Get the version of the target model for which the results
     * in this subset of the rule set were last obtained.
     * @return version of target model in the last complete check
     *         or null, if no check has been made.
     */
    public Version getVersionOfTargetModel()
    {
        return versionOfTargetModel;
    }

    @Override
    public DecisionState getDecisionState()
    {
        // An empty rule set counts as ACCEPTED. Otherwise the state highest in enum order wins,
        // and any child reporting UNDEFINED makes the whole result UNDEFINED at once.
        DecisionState decisionState = DecisionState.UNDEFINED;
        Enumeration elems = getEntities(ConstraintControlInterface.class, Utils.ACCEPT_ALL_FILTER, false);
        if(!elems.hasMoreElements()) {
            decisionState = DecisionState.ACCEPTED;
        }
        else {
            while (elems.hasMoreElements()) {
                DecisionState current = ((ConstraintControlInterface)elems.nextElement()).getDecisionState();
                if(current.compareTo(decisionState) > 0) {
                    decisionState = current;
                }
                if (current == DecisionState.UNDEFINED) {
                    return DecisionState.UNDEFINED;
                }
            }
        }
        return decisionState;
    }

    @Override
    public boolean hasState(IssueSeverity severity, DecisionState state)
    {
        Enumeration elems = getEntities(ConstraintControlInterface.class, Utils.ACCEPT_ALL_FILTER, false);
        while (elems.hasMoreElements()) {
            ConstraintControlInterface dt = (ConstraintControlInterface)elems.nextElement();
            if (dt.hasState(severity, state)) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public IssueSeverity getSeverity()
    {
        // Returns null only if no child has a severity. Once any child has one, the result is at
        // least MINOR, so a non-null severity ordered below MINOR is reported as MINOR.
        IssueSeverity severity = null;
        Enumeration elems = getEntities(ConstraintControlInterface.class, Utils.ACCEPT_ALL_FILTER, false);
        while (elems.hasMoreElements()) {
            IssueSeverity s = ((ConstraintControlInterface)elems.nextElement()).getSeverity();
            if (s != null) {
                if (severity == null) {
                    severity = IssueSeverity.MINOR;
                }
                if (s.compareTo(severity) > 0) {
                    severity = s;
                }
            }
        }
        return severity;
    }

    /**
     * Returns all possible constraints (even the disabled ones) under this
     * ConstraintModel.
     * @param recursive Whether to recurse into sub-models.
     * @return All possible constraints under this model.
     */
    public Constraint[] getPossibleConstraints(boolean recursive)
    {
        return findAll(Constraint.class, Utils.ACCEPT_ALL_FILTER, recursive);
    }

    /**
     * Return the current model of the ProductModelHandlingPlugin. This value
     * may be null if no model has been loaded.
     * @return  current model; null if no model has been loaded.
     */
    public Model getTargetModel()
    {
        return ProductModelHandlingPlugin.getInstance().getCurrentModel();
    }

    /**
     * Replaces the localised names stored in this object.
     *
     * @param newDescriptiveName Localised name to be stored in this object.
     */
    public void setDescriptiveName(LocalizedString newDescriptiveName)
    {
        descriptiveName = newDescriptiveName;
    }
    
    /**
     * Sets the descriptiveName of this ConstraintModel to a given value.
     * The name is localised in the language of the current
     * locale.
     * @param newDescriptiveName The new descriptive name.
     */
    public void setDescriptiveName(String newDescriptiveName)
    {
        // Adds the value into the existing localized names instead of replacing them. A new
        // LocalizedString is created only when the field is null, for example after reading a
        // stream without it.
        if (descriptiveName != null) {
            descriptiveName.addValue(newDescriptiveName);
        }
        else {
            // Localize in the language of the current locale.
            descriptiveName = new LocalizedString(
                Locale.getDefault().getLanguage(), newDescriptiveName);
        }
    }
    
    /**
     * Returns the name localised using the current locale.
     * @return The name in the best matching language.
     */
    public String getDesciptiveName()
    {
        return descriptiveName.getValue();
    }
    
    /**
     * Returns the whole set of localised names stored in this
     * object in the form of LocalizedString.
     * @return All the names.
     */
    public LocalizedString getLocalizedDescriptiveName()
    {
        return descriptiveName;
    }
    
    /**
     * Returns the whole set of localised descriptions in the
     * form of a LocalizedString object.
     * @return The localised descriptions.
     */
    public LocalizedString getLocalizedDescription()
    {
        return description;
    }

    /**
     * Set a new set of localised description for this object.
     * All old descriptions in any language are discarded.
     *
     * @param newDescription New set of localised descriptions.
     */
    public void setDescription(LocalizedString newDescription)
    {
        description = newDescription;
    }
    
    /**
     * Sets the description of this ConstraintModel to a given value.
     * The description is localised in the language of the current
     * locale.
     * @param newDescription The new description.
     */
    public void setDescription(String newDescription)
    {
        // Same rule as setDescriptiveName: an existing description gains a value instead of being
        // replaced.
        if (description != null) {
            description.addValue(newDescription);
        }
        else {
            // Localize in the language of the current locale.
            description = new LocalizedString(
                Locale.getDefault().getLanguage(), newDescription);
        }
    }
    
    /**
     * Returns the description in the best matching locale, or the default locale
     * if none found.
     * 
     * @return  description in best matching locale or in default locale
     */
    public String getDescription()
    {
        return description.getValue();
    }

    /**
     * Deletes this rule set and clears its plugin tasks.
     */
    @Override
    public void delete()
    {
        super.delete();
        if(pluginTasks != null) {
            pluginTasks.clear();
        }
    }

    /**
     * Deserialize this object field by field. Additionally rebuilds the data
     * source map, fixes long descriptions and fixes duplicate ids.
     */
    private void readObject(java.io.ObjectInputStream inStream)
    {
        try {
            // Fields are read by name with defaults, so a stream that lacks a field leaves the
            // default given here. Transient fields (listeners, progress, current rule, count,
            // parametersModified) are not restored and keep their Java defaults.
            ObjectInputStream.GetField getField = inStream.readFields();
            
            descriptiveName = (LocalizedString)getField.get("descriptiveName", null);
            description = (LocalizedString)getField.get("description", null);
            author = (String)getField.get("author", "");

            result = (ConstraintResultsEnumeration)getField.get("result", null);
            isChecked = getField.get("isChecked", false);
            reportTemplate = (String)getField.get("reportTemplate", "default");
            dataSourceMap = (DataSourceRequirementSolutionMap)getField.get("dataSourceMap", null);
            checkedDate = (Date)getField.get("checkedDate", null);
            versionOfTargetModel = (Version)getField.get("versionOfTargetModel", null);
            showDescription = getField.get("showDescription", false);
            locked = getField.get("locked", false);
            Object plugins = getField.get("pluginTasks", null);
            if (plugins instanceof ArrayList<?>) {
                pluginTasks = (ArrayList<PluginTask>)plugins;
            }
            else if (plugins != null) {
                logger3.error("pluginTask not ArrayList, but {}", plugins.getClass());
            }
            // re-insert all entries of the data source map
            if(dataSourceMap != null) {
                // Every entry is put again from a copy, so the map is rebuilt using the keys' hash
                // codes as they are once the whole object graph has been read.
                HashMap<DataSourceRequirement, DataSourceSolution> cloneDsMap =
                    new HashMap<>(dataSourceMap);
                dataSourceMap.clear();
                for(DataSourceRequirement requirement : cloneDsMap.keySet()) {
                    DataSourceSolution solution = cloneDsMap.get(requirement);
                    dataSourceMap.put(requirement, solution);
                }
            }

            if (description != null) {
                description.fixLongDescriptions();
            }
            
            // Runs after all fields are set, so ids are checked against the fully read contents.
            fixDuplicateIds();
        }
        catch(Throwable thrown) {
            // readObject declares no checked exceptions, so any failure, including an IOException
            // or ClassNotFoundException from readFields, leaves through rethrowUnchecked as the
            // original throwable rather than a wrapped one.
            throw rethrowUnchecked(thrown);
        }
    }


    /**
     * Removes unnecessary plugin tasks before the object is written.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException
    {
        // Pruning happens before defaultWriteObject, so only the kept tasks are written. If the
        // list shrinks, setPluginTasks also marks the live model and its sub rule sets as
        // modified.
        removeUnnecessaryTasks();
        stream.defaultWriteObject();
    }

    /**
     * Set name of author of this piece of rule set.
     * @param newAuthor Name of the author.
     */
    public void setAuthor(String newAuthor)
    {
        author = newAuthor;
    }
    
    /**
     * Return name of the author of this rule set.
     * @return  author or empty string ("") if no author not known
     */
    public String getAuthor()
    {
        String authorString = author;
        if(authorString == null) {
            authorString = "";
        }
        return authorString;
    }

    // ***********************************************************************
    //
    // Methods of ConstraintControlInterface
    //
    // ***********************************************************************

    /**
     * Get the result obtained by the last check or null, if this subset of
     * rule set has not been checked.
     */
    @Override
    public ConstraintResultsEnumeration getResult()
    {
        return(result);
    }
    /**
     * Finds all direct children that match the filter and implement
     * ConstraintControlInterface.
     * @param filter Should declare filter using 'ConstraintControlInterface.class' as entity class.
     * @return Filtered array containing all elements matching the filter (and implementing
     *         ConstraintControlInterface).
     * 
     */
    private ConstraintControlInterface[] findControlInterfaces(EntityFilterInterface filter)
    {
        Enumeration elements = getEntities(ConstraintControlInterface.class, filter, false);
        ArrayList<ConstraintControlInterface> elms = new ArrayList<>();
        while(elements.hasMoreElements()) {
            elms.add((ConstraintControlInterface)elements.nextElement());
        }
        return(elms.toArray(new ConstraintControlInterface[elms.size()]));
    }

    @Override
    public ConstraintResultsEnumeration runCheck(Collection<Entity> subscribers)
    {
        // if the rule is deleted, it is irrelevant
        if (isDeleted()) {
            return ConstraintResultsEnumeration.IRRELEVANT;
        }

        // Checking needs the target model through getTargetModel, so a rule set outside any model
        // is rejected.
        if (getModel() == null) {
            throw new IllegalStateException(
                "Root ConstraintModel must be added to a product model before checking");
        }

        // If the rule set does not need checking and the last check was not
        // canceled, just return the old result.
        // After the check, the new version and date are stored.
        if(!needsChecking() && !ConstraintResultsEnumeration.CANCELED.equals(getResult())) {
            return result;
        }

        // This runs before the loop's own check date is stored, so it compares model versions
        // against the previous check date (or the current time if none was stored yet).
        if(isTargetModelChanged()) {
            // models have changed since the last check
            resetChecked();
        }
        
        // The checked flag stays false and the result IRRELEVANT until the loop completes.
        isChecked = false;
        result = ConstraintResultsEnumeration.IRRELEVANT;
        
        ConstraintControlInterface[] cciArray = findControlInterfaces(enabledFilter);

        // Rules run in ascending Index order. Every enabled child must have an Index value for the
        // comparator to work.
        Arrays.sort(cciArray, indexComparator);
        
        // store the count
        constraintCount = cciArray.length;
        
        progress = 0.0;
        ConstraintResultsEnumeration blocked = null;
        
        for (int i = 0; i < cciArray.length; ++i) {

            // Break the checking, if the thread has been interrupted, e.g., by
            // user pressing cancel in checking progress dialog.
            if(Thread.currentThread().isInterrupted()) {
                result = ConstraintResultsEnumeration.CANCELED;
                break;
            }
            
            currentConstraint = cciArray[i];
            // a constraint kept by a gate keeper is not checked here
            if (!isKeptByGate(currentConstraint)) {
                ConstraintResultsEnumeration cur = cciArray[i].runCheck(subscribers);
                if(cur == ConstraintResultsEnumeration.BLOCKED || 
                   cur == ConstraintResultsEnumeration.GATE_CLOSED) {
                    // Blocked and gate-closed results are kept apart, and the last one seen wins.
                    // They count only if no rule gives anything above IRRELEVANT; for example, one
                    // PASSED-like result and one BLOCKED give the former.
                    blocked = cur;
                }
                else {
                    // The result is the highest value in enum order among the rules that ran,
                    // starting from IRRELEVANT.
                    if(cur.compareTo(result) > 0) {
                        result = cur;
                    }
                }
            }

            // calculate the checking progress of rules in this subtree
            progress = (double)(i+1) / (double) cciArray.length;
            fireConstraintChecked(new ConstraintCheckedEvent(cciArray[i]));
        }

        // if no other relevant results than "blocked", then update the result with the "blocked"
        if (result == ConstraintResultsEnumeration.IRRELEVANT && blocked != null) {
            result = blocked;
        }
        
        currentConstraint = null;

        // store version of target model and date of check
        isChecked = true;
        checkedDate = new Date(System.currentTimeMillis());
        // A fresh Version and Date are built from the target model's values, so later changes to
        // the target model's version object do not alter the stored one.
        versionOfTargetModel = new Version();
        versionOfTargetModel.setDate(new Date((getTargetModel().getVersion()).getDate().getTime()));
        versionOfTargetModel.setVersionNumber((getTargetModel().getVersion()).getVersionNumber());
        
        // The final event carries this rule set, after the per-rule events.
        fireConstraintChecked(new ConstraintCheckedEvent(this));

        return(result);
    }

    private boolean isKeptByGate(ConstraintControlInterface cci) {
        // Any KeepsGate relation from this item, looking one way only, keeps it out of this check.
        return !((Item) cci).getRelated(KeepsGate.class, false).isEmpty();
    }
    
    /**
     * Returns the topmost parent model.
     *
     */
    @Override
    public Model getRootModel() {
        Model m = getModel();
        if (m != null && m instanceof ConstraintModel) {
            // Recursion stops at the first parent that is not a ConstraintModel, so the result is
            // always a ConstraintModel.
            return ((ConstraintModel) m).getRootModel();
        }
        else {
            return this;
        }
    }

    /**
     * Search for deprecated content, e.g. DependsOn relations, and report
     * the found cases into log
     */
    public void reportDeprecatedContent(Resource resource)
    {
        Enumeration enu = getEntities(Constraint.class, ConstraintModel.dependsOnFilter);
        // The location header is logged once, before the first deprecated rule's name.
        boolean writeLogMsg = true;
        while (enu.hasMoreElements()) {
            if(writeLogMsg) {
                logger3.warn("*** Deprecated dependencies in: {}", ResourceUtils.getPrettyLocation(resource, false, true));
                writeLogMsg = false;
            }
            Constraint constraint = (Constraint)enu.nextElement();                
            logger3.warn("{}", constraint.getName());
        }
    }
    
    /**
     * Determine whether the rule set needs to be checked. An enabled
     * ConstraintModel outside viewer mode needs checking if any of the
     * following is true:
     * <ul>
     * <li>the ConstraintModel has not been checked;</li>
     * <li>some constraint in the ConstraintModel is blocked;</li>
     * <li>some SModel of the target model has been changed since the last check.</li>
     * </ul>
     *
     * @return true if the rule set needs re-checking; otherwise false
     */
    public boolean needsChecking()
    {
        // State 0 means all children are disabled or there are none, so an empty rule set never
        // needs checking. A mixed state (-1) counts as enabled. Viewer sessions never check.
        if (getEnabledState() == 0 || Session.isViewer()) {
            return false;
        }
        // A rule set with any BLOCKED rule is always rechecked, even if the target model is
        // unchanged.
        return (!isChecked() || find(Constraint.class, blockedConstraintFilter) != null || isTargetModelChanged());
    }

    /**
     * Check if any of the SModels of the target model are changed later than
     * the last check.
     * @return true if some SModel has changed since the last check
     */
    private boolean isTargetModelChanged()
    {
        boolean somethingChanged = false;
        Model targetModel = getTargetModel();
        if (targetModel != null) {
            // When no check date was stored, it becomes now, so only SModels whose version date is
            // later than this moment count as changed.
            long lastUpdate = getCheckedDate().getTime();
            Model[] allSModels = targetModel.findAll(SModel.class);
            // The loop stops at the first changed SModel. A null target model means nothing
            // changed.
            for(int i=0; !somethingChanged && i<allSModels.length; ++i) {
                somethingChanged |= lastUpdate < allSModels[i].getVersion().getDate().getTime();
            }
        }
        return somethingChanged;
    }
    
    /**
     * Checks the checked status of the tree.
     * 
     * @return the checked flag
     */
    @Override
    public boolean isChecked()
    {
        return isChecked;
    }

    /**
     * Mark this and the parent models, and optionally all contained rules,
     * to be unchecked.
     * @param recursive true if all contained constraint control interfaces are to be reset, too
     */
    void resetCheckedState(boolean recursive) 
    {
        isChecked = false;
        progress = 0.0;
 
        // recursively reset parent model checked flags
        if (getModel() != null && getModel() instanceof ConstraintModel) {
            ConstraintModel model = (ConstraintModel)getModel();
            model.resetCheckedState(false);
        }
 
        // recursively reset checked flags of the constraint control interfaces
        if (recursive) {
            // Only direct children are reset here; a child rule set's resetChecked recurses
            // further down itself.
            Enumeration entities = getEntities(ConstraintControlInterface.class, Utils.ACCEPT_ALL_FILTER, false);
            while (entities.hasMoreElements()) {
                ((ConstraintControlInterface)entities.nextElement()).resetChecked();
            }
        }
    }
    
    /**
     * Mark this, the parent models and all contained rules to be unchecked.
     */
    @Override
    public void resetChecked()
    {
        resetCheckedState(true);
    }
    

    /**
     * @return the fraction of rules which have been calculated
     */
    @Override
    public double getProgress()
    {
        double totalProgress = progress;

        // The running rule's own progress adds its share of one slot. With 4 rules, 1 done (0.25)
        // and the current one half done, the total is 0.25 + 0.5/4 = 0.375. constraintCount is set
        // before currentConstraint, so it is not 0 here.
        ConstraintControlInterface current = currentConstraint;
        if (current != null) {
            totalProgress += current.getProgress() / constraintCount;
        }
        
        return(totalProgress);
    }
    
    /**
     * Removes a ConstraintCheckedListener from this ConstraintModel,
     * so that it will no longer be notified of ConstraintCheckedEvents.
     *
     * @param listener A ConstraintCheckedListener that was registered by
     *                 a previous call to addConstraintCheckedListener.
     */
    public synchronized void removeConstraintCheckedListener(
        ConstraintCheckedListener listener)
    {
        if (checkedListeners != null && checkedListeners.contains(listener)) {
            // Copy-on-write: the field is replaced, never mutated, so fireConstraintChecked can
            // iterate a snapshot without copying.
            Vector<ConstraintCheckedListener> newListeners =
                new Vector<ConstraintCheckedListener>(checkedListeners);
            newListeners.removeElement(listener);
            checkedListeners = newListeners;
        }
    }

    /**
     * Adds a ConstraintCheckedListener to this ConstraintModel,
     * so that it will be notified of ConstraintCheckedEvents that
     * occur in this ConstraintModel.
     *
     * @param listener A ConstraintCheckedListener to be registered.
     */
    public synchronized void addConstraintCheckedListener(ConstraintCheckedListener listener)
    {
        // Duplicate listeners are ignored. The field only changes when a listener is actually
        // added.
        Vector<ConstraintCheckedListener> vector =
            (checkedListeners == null) 
            ? new Vector<ConstraintCheckedListener>(2)
            : new Vector<ConstraintCheckedListener>(checkedListeners);
        if (vector.contains(listener) == false) {
            vector.addElement(listener);
            checkedListeners = vector;
        }
    }

    /**
     * Broadcasts a ConstraintCheckedEvent to all registered listeners.
     */
    public synchronized void fireConstraintChecked(ConstraintCheckedEvent event)
    {
        Vector<ConstraintCheckedListener> listeners = checkedListeners;
        // Events go up to a parent rule set only while no listener was ever added here. After the
        // last listener is removed the Vector is empty but not null, so events are then dropped
        // instead of passed up.
        if(listeners != null) {
            int count = listeners.size();
            for(int i = 0; i < count; i++) {
                listeners.elementAt(i).
                    constraintChecked(event);
            }
        }
        else {
            // If no listeners are registered, we delegate the event to
            // a possible parent model.
            Model model = getModel();
            if(model instanceof ConstraintModel) {
                ConstraintModel constModel = (ConstraintModel)model;
                constModel.fireConstraintChecked(event);
            }
        }
    }

    /**
     * Set all subinformation recursively to given enabled state.
     */
    @Override
    public void setEnabledState(int enabledState)
    {
        // Only direct children are set; child rule sets pass the state on. The rule set keeps no
        // enabled state of its own.
        Enumeration enu = getEntities(ConstraintControlInterface.class, Utils.ACCEPT_ALL_FILTER, false);
        while (enu.hasMoreElements()) {
            ConstraintControlInterface ed = (ConstraintControlInterface)enu.nextElement();
            ed.setEnabledState(enabledState);
        }
    }

    /**
     * Return the enabled state of this object based on subinformation's enabled state.
     * @return 0 if there is no subinformation, the common enabled state if all
     *          subinformation has the same state. Otherwise return -1.
     * @see ConstraintControlInterface
     */
    @Override
    public int getEnabledState()
    {
        Enumeration enu = getEntities(ConstraintControlInterface.class, Utils.ACCEPT_ALL_FILTER, false);
        // 0 for no children, the shared state if all children agree, otherwise -1.
        int enabledState = 0;
        if (enu.hasMoreElements()) {
            enabledState = ((ConstraintControlInterface)enu.nextElement()).getEnabledState();
            while(enu.hasMoreElements()) {
                if (enabledState != ((ConstraintControlInterface)enu.nextElement()).getEnabledState()) {
                    enabledState = -1;
                    break;
                }
            }
        }
        return enabledState;
    }
    
    /**
     * Like clone(). Clone also all the ConstraintModels and Constraints that the
     * ConstraintModel contains.
     *
     * @return A copy of this rule set.
     */
    @Override
    public ConstraintModel clone()
    {
        return cloneConstraintModel(this, null);
    }

    /**
     * Clones the given rule set with its relations and hyperlinks. If parent
     * is not null, the hyperlinks are cloned into it and the clone is added
     * to it.
     */
    public static ConstraintModel cloneConstraintModel(ConstraintModel m, ConstraintModel parent) {
        // The map links each original to its copy; copyStructure fills it for all nested rules and
        // rule sets, and the root pair is added here so the root's own relations and hyperlinks
        // are copied too.
        HashMap<Entity, Entity> original2copy = new HashMap<Entity, Entity>();
        ConstraintModel c = m.copyStructure(original2copy);
        original2copy.put(m, c);
        
        // Relations are copied only after the whole structure exists, so targets inside the copied
        // tree can be found in the map.
        copyRelations(original2copy, KeepsGate.class);
        copyRelations(original2copy, DependsOn.class);
        // Hyperlinks are created in the parent when one is given, so they live in the model that
        // will hold the clone.
        if (parent != null) {
            parent.cloneHyperLinks(original2copy);
        }
        else {
            // m has no parent, hence, c has none
            c.cloneHyperLinks(original2copy);
        }
        
        // The clone is added to the parent only after relations and hyperlinks are in place.
        if (parent != null && parent != c) {
            // add new model with c copy to a parent
            parent.add(c);
        }
        return c;
    }

    public void cloneHyperLinks(HashMap<Entity, Entity> original2copy)
    {
        // for each original entity, copy only hyperlinks related through
        // HyperlinksTo relation

        HashSet<Hyperlink> hyperlinks = new HashSet<Hyperlink>();
        
        for(Map.Entry<Entity, Entity> e : original2copy.entrySet()) {
            Entity key = e.getKey();
            hyperlinks.clear();
            HyperlinkPlugin.getInstance().collectHyperlinks(key, hyperlinks);
            for(Hyperlink h : hyperlinks) {
                // check if a matching hyperlink exists already
                Hyperlink m = null;
                // A matching hyperlink already in this model is reused, so cloning the same tree
                // twice does not create duplicate hyperlinks.
                Enumeration hEnu = getEntities(Hyperlink.class, 
                    new HyperlinkPlugin.HyperlinkMatcher(h), false);
                if(hEnu.hasMoreElements()) {
                    // match found, so use it.
                    m = (Hyperlink)hEnu.nextElement();
                }
                if(m == null) {
                    // copy does not exist, so create a copy
                    m = new Hyperlink(h);
                }
                // add new instance to current model
                add(m);
                // relate just added copy to the hyperlinked item from the clones map
                m.relate(HyperlinksTo.class, original2copy.get(e.getKey()));
            }
        }
    }

    /**
     * Copy the structure of this rule set: sub-models, constraints and
     * plugin tasks.
     * @param entities map filled with originals mapped to their copies
     */
    ConstraintModel copyStructure(HashMap<Entity, Entity> entities)
    {
        ConstraintModel m = new ConstraintModel();

        m.setBasicInformation(this);
        // Enabled state is pushed to the copy's children. Since the copy has none yet, this has no
        // effect until rules are added below.
        m.setEnabledState(getEnabledState());
        // Index is copied only when it holds a value; reading it does not create one on the copy.
        if (getIndex().isValue()) {
            // Don't create Index if not present
            m.getIndex().setValue(getIndex().getIntValue(), true);
        }
        m.descriptiveName = (LocalizedString)descriptiveName.clone();
        m.description = (LocalizedString)description.clone();
        m.author = author;
        
        m.reportTemplate = reportTemplate;
        m.showDescription = showDescription;
        
        // Copy the constraints

        Enumeration enu = getEntities(Constraint.class, Utils.ACCEPT_ALL_FILTER, false);
        while (enu.hasMoreElements()) {
            Constraint c = (Constraint)enu.nextElement();
            // Each rule is cloned and added before sub rule sets, so copies keep this rule set's
            // grouping.
            Constraint cc = (Constraint)c.clone();
            m.add(cc);
            if (entities != null) {
                entities.put(c, cc);
            }
        }
        
        // copy the sub-ConstraintModels

        enu = getEntities(ConstraintModel.class, Utils.ACCEPT_ALL_FILTER, false);
        while (enu.hasMoreElements()) {
            ConstraintModel cm = (ConstraintModel)enu.nextElement();
            ConstraintModel cclone = cm.copyStructure(entities);
            // Adding a sub-model runs fixDuplicateIds on the copy's root, which is the copy itself
            // while it has no parent.
            m.add(cclone);
            entities.put(cm, cclone);
        }
        // Copy plugin tasks
        if(pluginTasks != null) {
            m.pluginTasks = new ArrayList<PluginTask>(pluginTasks.size());
            for (PluginTask task : pluginTasks) {
                // Tasks are cloned with the map so they can point at copied entities. A task whose
                // clone is null is dropped.
                PluginTask cloneTask = task.clone(entities);
                if(cloneTask != null) {
                    m.pluginTasks.add(cloneTask);
                }
            }
        }
        return m;
    }

    /**
     * Copies relations of the given class from the originals to their copies.
     * A related entity that was not copied is related directly if it is in
     * the same root model as the copy.
     *
     * @param entOld2New    Map from originals to copies
     * @param relation      Class of relation between nodes
     */
    static void copyRelations(HashMap<Entity, Entity> entOld2New, Class<? extends Relation> relation)
    {
        int n = 1;
        Set<Entity> correlatedList = new HashSet<Entity>();
        for (Entity ent : entOld2New.keySet()) {
            correlatedList.clear();
            ent.getRelated(relation, true, Entity.class, n, correlatedList);
            if (!correlatedList.isEmpty()) {
                Entity copy = entOld2New.get(ent);
                for (Entity correlated : correlatedList) {
                    // A target that was copied is replaced by its copy. An uncopied target is
                    // linked directly only if it shares the copy's root model; otherwise the
                    // relation is not carried over.
                    Entity newCorrelated = entOld2New.get(correlated);
                    if (newCorrelated != null) {
                        copy.relate(relation, newCorrelated);
                    }
                    else {
                        if(copy.getModel() != null
                            && copy.getModel().getRootModel() == correlated.getModel().getRootModel()) {
                            copy.relate(relation, correlated);
                        }
                    }
                }
            }
        }
    }


    /**
     * Delete results of all constraints in the rule set entity hierarchy.
     */
    public void cleanResults()
    {
        // Clears rule results at this level, then recurses into each sub rule set.
        Enumeration rules = getEntities(Constraint.class, Utils.ACCEPT_ALL_FILTER, false);
        while (rules.hasMoreElements()) {
            ((Constraint) rules.nextElement()).clearResults();
        }
        Enumeration models = getEntities(ConstraintModel.class, Utils.ACCEPT_ALL_FILTER, false);
        while (models.hasMoreElements()) {
            ((ConstraintModel) models.nextElement()).cleanResults();
        }
    }

    @Override
    public String getDisplayName()
    {
        // The localized lock suffix is appended to the name only while the rule set is locked.
        return getDesciptiveName() + (isLocked() ? SaeRes.getString("ConstraintModel.LOCKED") : "");
    }

    /**
     * Does nothing for a constraint model.
     */
    public void addPropertyObserver(PropertyObserver observer, String[] definedPropertyGroups)
    {
    }

    /**
     * Returns the value of the Index property as the sorting key.
     * @return  Integer
     */
    @Override
    public Comparable getSorterKey()
    {
        // Assumes the Index holds an Integer value.
        return (Integer) getIndex().getValue();
    }

    /**
     * Return id of the selected report template
     * @return  the selected report template
     */
    public String getReportTemplate()
    {
        return reportTemplate;
    }

    /**
     * Set id of the selected report template
     * @param reportTemplate the selected report template
     */
    public void setReportTemplate(String reportTemplate)
    {
        this.reportTemplate = reportTemplate;
    }

    /**
     * Tells whether result images show description text.
     * @return true if result images show description text, false otherwise
     */
    public boolean getShowDescription()
    {
        return showDescription;
    }

    /**
     * Toggles whether result images show description text in checking report.
     * @param showDescription true if such text is to be shown
     */
    public void setShowDescription(boolean showDescription)
    {
        this.showDescription = showDescription;
    }

    @Override
    public boolean isModified(boolean recursive)
    {
        return super.isModified(recursive) || isParametersModified(recursive);
    }

    @Override
    public void setModified(boolean flag)
    {
        super.setModified(flag);
        // Clearing the modified flag also clears parameter changes in this and all sub rule sets;
        // setting it does not set them.
        if(!flag) {
            setParametersModified(flag);
        }
    }
    
    /**
     * Determine whether the user has altered parameters of any constraint included
     * in this rule set. If recursive is true, search the direct sub rule sets as well.
     * @param recursive whether to search sub rule sets
     * @return true if parameters of some constraint have been modified
     */
    public boolean isParametersModified(boolean recursive)
    {
        boolean modified = parametersModified;
        if(modified != true && recursive) {
            for(Enumeration e = getEntities(ConstraintModel.class);
                e.hasMoreElements();) {
                ConstraintModel model = (ConstraintModel)e.nextElement();
                // Each sub rule set is asked without recursion, and the search stops at the first
                // modified one.
                modified |= model.isParametersModified(false);
                if(modified) {
                    break;
                }
            }
        }
        return modified;
    }
    
    /**
     * set the flag recording whether a constraint parameter has been
     * modified. 
     * @param flag the state of the parameter change flag
     */
    public void setParametersModified(boolean flag)
    {
        parametersModified = flag;

        // Pass the value also to all sub-ConstraintModels.
        for(Enumeration e = getEntities(ConstraintModel.class, Utils.ACCEPT_ALL_FILTER, false);
            e.hasMoreElements();) {
            ConstraintModel model = (ConstraintModel)e.nextElement();
            model.setParametersModified(flag);
        }
    }
    
    /**
     * Returns list of global tasks associated with this rule set.
     * @return  list of global tasks associated with this rule set
     */
    public List<PluginTask> getPluginTasks()
    {
        if(pluginTasks != null) {
            // Callers get a read-only view; changes go through setPluginTasks.
            return Collections.unmodifiableList(pluginTasks);
        }
        return Collections.emptyList();
    }

    /**
     * Updates the list of global tasks associated with this rule set.
     * A <b>null</b> or empty list clears the tasks.
     * @param pluginTasks new list
     */
    public void setPluginTasks(List<PluginTask> pluginTasks)
    {
        // An empty list is stored as null, so getPluginTasks returns the shared empty list.
        if(pluginTasks == null || pluginTasks.isEmpty()) {
            this.pluginTasks = null;
        }
        else {
            if(this.pluginTasks == null) {
                // The given list is copied, so later changes to the caller's list do not affect
                // this rule set.
                this.pluginTasks = new ArrayList<PluginTask>(pluginTasks);
            }
            else {
                this.pluginTasks.clear();
                this.pluginTasks.addAll(pluginTasks);
            }
        }
        // Any call marks both the parameter flag and the model as modified, even if the tasks did
        // not change.
        setParametersModified(true);
        setModified();
    }
    
    /**
     * Adds all default global plugin tasks to collection of tasks.
     */
    @Override
    public void getDefaultPluginTasks(Collection<PluginTask> tasks)
    {
        // Passing true includes tasks of rules blocked by a gate keeper.
        addDefaultPluginTasks(tasks, true /* add always all */);
    }
    
    private void addDefaultPluginTasks(Collection<PluginTask> tasks, boolean addAllTasks)
    {
        Enumeration e = getEntities(Constraint.class);
        while(e.hasMoreElements()) {
            Constraint rule = (Constraint)e.nextElement();
            if(!addAllTasks && rule.isBlockedByGateKeeper()) {
                continue;
            }
            rule.getDefaultPluginTasks(tasks);
        }
    }

    
    /**
     * Removes all tasks from the list that are not needed by the rule set.
     * @return  tasks kept
     */
    public Collection<PluginTask> removeUnnecessaryTasks()
    {
        List<PluginTask> list = getPluginTasks();
        if(!list.isEmpty()) {
            // add all default tasks into set
            HashSet<PluginTask> defaultTasks = new HashSet<PluginTask>();
            getDefaultPluginTasks(defaultTasks);
            List<PluginTask> keep = filterNecessaryTasks(list, defaultTasks);
            // setPluginTasks runs only when something was dropped, so an unchanged list does not
            // mark the rule set modified.
            if(keep.size() != list.size()) {
                setPluginTasks(keep);
            }
            return keep;
        }
        return Collections.emptyList();
    }

    /**
     * Remove unnecessary tasks from the given list and return the result.
     * Generic tasks are kept unless their rule is blocked by a gate keeper;
     * other tasks are kept if they are user input tasks or default tasks.
     *
     * @param currentTasks list of tasks belonging to the rule set at the
     *                     moment
     * @param defaultTasks list of default tasks having a reference to the
     *                     current rule set
     * @return new list of the kept tasks
     */
    private List<PluginTask> filterNecessaryTasks(List<PluginTask> currentTasks,
        Collection<PluginTask> defaultTasks)
    {
        if(!currentTasks.isEmpty()) {
            List<PluginTask> keep = new ArrayList<PluginTask>(currentTasks.size());
            for(PluginTask  t : currentTasks) {
                // A generic task is dropped only when its rule is blocked by a gate keeper; a task
                // without a rule is kept.
                if(t instanceof GenericPluginTask) {
                    GenericPluginTask task = (GenericPluginTask) t;
                    Constraint rule = (Constraint)task.getAssociatedRule();
                    if(rule != null && rule.isBlockedByGateKeeper()) {
                        continue;
                    }
                    keep.add(t);
                }
                else if (t instanceof UserInputTask || defaultTasks.contains(t)) {
                    keep.add(t);
                }
            }
            return keep;
        }
        return Collections.emptyList();
    }

    /**
     * Rethrows the given throwable without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
      // The cast to T is erased at run time, so any Throwable passes it unchanged; the
      // RuntimeException return type only lets callers write "throw rethrowUnchecked(...)" so the
      // compiler sees the method end.
      throw (T) throwable;
    }

}
