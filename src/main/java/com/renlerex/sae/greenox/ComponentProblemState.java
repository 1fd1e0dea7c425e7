/*
 * Holds the state of one component within one problem: decision state, severity, location, issue
 * viewpoints, coordination and associated entities. The problem and component are transient, so
 * setProblemAndComponent must be called after construction or deserialization before toString,
 * getName, getModel, getSorterKey or getCoordination are used. A single current issueViewpoint is
 * kept alongside a list of viewpoints; setIssueViewpoint and getOrCreateIssueViewpoint add the
 * current one to that list. The location is cached in a field and otherwise read lazily from the
 * current viewpoint. Custom serialization reads fields by name so older streams still load,
 * rebuilds the viewpoint list, and derives a coordination from the viewpoint when none was stored.
 */
package com.renlerex.sae.greenox;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Hyperlink;
import com.renlerex.sae.redox.IssueCoordination;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.checkingplugin.rule.LocationUtils;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The status of certain component in a problem. The problem contains
 * only those components with some status or which have been viewed.
 */

@ExtensionInterface
public class ComponentProblemState extends Item implements ProblemStateInterface {

    private static final long serialVersionUID = -6584120863653653334L;

    /**
     * The current viewpoint. When set through setIssueViewpoint or getOrCreateIssueViewpoint, it
     * is also added to issueViewpoints.
     */
    private IssueViewpoint issueViewpoint  = null;
    
    /**
     * Stays null until the first viewpoint is added. getIssueViewpoints reports an empty list
     * while it is null.
     */
    private java.util.ArrayList<IssueViewpoint> issueViewpoints = null;
    
    private DecisionState decisionState;

    private IssueSeverity severity = null;

    /**
     * Transient, so it is null after deserialization until setProblemAndComponent is called again.
     */
    private transient IComponent component;
    
    private transient Problem problem;
    
    /**
     * Cached location. Once it is non-null, getLocation returns it without consulting the
     * viewpoint.
     */
    private String location;
    
    /**
     * Defaults to true. Streams that lack this field take the value from the stored viewpoint
     * instead.
     */
    private boolean isUsedInPresentation = true;
    
    private IssueCoordination coordination = null;

    /**
     * Sets problem and component from which state is get.
     * @param problem
     * @param component 
     */
    public void setProblemAndComponent(Problem problem, IComponent component) {
        this.problem = problem;
        this.component = component;
    }

    /**
     * Gets hyperlinks from the renlerex compoent.
     * @return associated hyper links if such exist, otherwise empty set
     */
    @Override
    public Set<Hyperlink> getHyperlinks() {
        // Only components that are Items carry hyperlinks. Any other component, including null,
        // yields an empty set.
        IComponent component = getComponent();
        
        if (component instanceof Item) {
            return ((Item) component).getHyperlinks();
        }
        
        return Collections.emptySet(); 
    }
    
    public Problem getProblem() {
        return problem;
    }

    @Override 
    public IssueViewpoint getIssueViewpoint() {
        return issueViewpoint;
    }
    
    @Override 
    public boolean getReadState() {
        // The read state is constant: setReadState ignores its argument, so this is always false.
        return false;
    }
    
    @Override 
    public boolean getResolutionState() {
        return true;
    }
    
    @Override
    public String toString() {
        // Dereferences both transient fields, so the problem and component must have been set
        // first.
        return "Component " + " " + component.getDisplayName() + 
        " of " + problem.getName();
    }

    @Override 
    public boolean setDecisionState(
            DecisionState decisionState) {
    
        // Compares by reference. The return value reports whether the stored state actually
        // changed.
        if (this.decisionState != decisionState) {
            this.decisionState = decisionState;
            return true;
        }
        return false;
    }
    
    @Override 
    public void setIssueViewpoint(IssueViewpoint issueViewpoint) {
        // The reference check avoids re-adding the same viewpoint. Passing null clears the current
        // viewpoint but leaves the list unchanged, because addIssueViewPoint ignores null.
        if (this.issueViewpoint != issueViewpoint) {
            this.issueViewpoint = issueViewpoint;
            addIssueViewPoint(issueViewpoint);
        }
    }

    public void addIssueViewPoint(IssueViewpoint issueViewpoint) {
        if (issueViewpoint != null) {
            if (this.issueViewpoints == null) {
                this.issueViewpoints = new ArrayList<IssueViewpoint>(3);
            } 
            // contains uses equals, so a viewpoint equal to one already listed is not added a
            // second time.
            if (!this.issueViewpoints.contains(issueViewpoint) && issueViewpoint != null) {
                this.issueViewpoints.add(issueViewpoint); 
            }    
        }
    }
    
    @Override 
    public void setReadState(boolean readState) {
    }
    
    @Override 
    public DecisionState getDecisionState() {
        // An unset state is reported as UNDEFINED, which is also what hasState compares against.
        return decisionState == null ? DecisionState.UNDEFINED : decisionState;
    }

    @Override 
    public ConstraintResultsEnumeration getResult() {
        return ConstraintResultsEnumeration.ISSUES;
    }

    @Override 
    public IssueSeverity getSeverity() {
        return severity;
    }
    
    public boolean setSeverity(IssueSeverity severity) {
        if (this.severity != severity) {
            this.severity = severity;
            return true;
        }
        return false;
    }

    /**
     * @return the component of this state
     */
    public IComponent getComponent() {
        return component;
    }

    @Override
    public int compareTo(Object obj) {
        // Objects of any other type are ordered after this one.
        if (!(obj instanceof ComponentProblemState)) {
            return -1;
        }

        ComponentProblemState cps = (ComponentProblemState)obj;

        // Within the same problem instance, states are ordered by component id, with a null
        // component first; component ids 7 and 3 give 4, which places 7 after 3. Across different
        // problems, a null problem comes first and otherwise Problem.compareTo decides.
        if (this.problem == cps.problem) {
            if (this.component == cps.component) return 0;
            if (this.component == null) return -1;
            if (cps.component == null) return 1;
            return this.component.getId() - cps.component.getId();
        } else {
            if (this.problem == null) return -1;
            if (cps.problem == null) return 1;
            return this.problem.compareTo(cps.problem);
        }
    }
    @Override
    public Comparable getSorterKey() {
        // Sorting uses the component's display name, so the component must be set.
        return component.getDisplayName();
    }

    @Override
    public boolean hasState(IssueSeverity severity, DecisionState decisionState) {
        IssueSeverity severityInProblem = getSeverity();
        // A null severity argument or a null stored severity matches any severity, while the
        // decision state must match exactly. For example, a fresh state answers hasState(null,
        // DecisionState.UNDEFINED) with true.
        return (severity == null || severityInProblem == null || severityInProblem == severity) &&
                getDecisionState() == decisionState;
    }

    /**
     * Intentionally empty; relations are added only through addRelations.
     */
    @Override
    protected void addRelationsToModel() {
    }
    
    void addRelations() {
        if (problem != null) {
            // Only when a problem is set are relations added, and they go into that problem's
            // model relations store.
            addRelationsTo(problem.getModel().getRelationsStore());
        }
    }

    /**
     * When the problem state is no longer in any presentation, then we
     * can release resources it had (e.g. viewpoints).
     */
    @Override
    public void delete()
    {
        // Viewpoints are cleared only when no presentation still shows this state; super.delete
        // runs in either case.
        if (!Problem.isPresentedIn(this))
        {
            if (this.issueViewpoints != null)
            {
                for (IssueViewpoint iv:this.issueViewpoints)
                {
                    iv.clear();
                }
                this.issueViewpoints.clear();
                this.issueViewpoints = null;
            }
            if (this.issueViewpoint != null)
            {
                this.issueViewpoint.clear();
                this.issueViewpoint = null;
            }
        }
        super.delete();
    }
    
    /**
     * @return issueViewpoint if it has been set, created and set if not
     */
    private IssueViewpoint getOrCreateIssueViewpoint()
    {
        if (this.issueViewpoint == null)
        {
            // Created lazily and registered in the list, so later getIssueViewpoints calls include
            // it.
            this.issueViewpoint = new IssueViewpoint();
            addIssueViewPoint(this.issueViewpoint);
        }
        return this.issueViewpoint;
    }
    
    /**
     * Sets location if there is none.
     */
    @Override
    public void initializeEmptyLocation() 
    {
        IssueViewpoint v = getOrCreateIssueViewpoint();
        // The location is filled in only when the viewpoint has none and the component is an
        // SEntity. Otherwise it stays null.
        if (v.getLocation() == null)
        {
            HashSet s = new HashSet();
            if (this.component instanceof SEntity)
            {
                s.add((SEntity)this.component);
                v.setLocation(LocationUtils.getLocation(s));
            }
        }
    }
    
    @Override
    public java.util.List<IssueViewpoint> getIssueViewpoints() 
    {
        // Returns the internal list itself when one exists, so changes through it affect this
        // state.
        return (this.issueViewpoints == null?
                Collections.<IssueViewpoint> emptyList():
                    this.issueViewpoints);
    }


    @Override
    public void setIssueViewpoints(List<IssueViewpoint> value)
    {
        if (this.issueViewpoints == null)
        {
            // Copies the given list; an existing list is refilled in place instead. The current
            // issueViewpoint is not changed.
            this.issueViewpoints = new ArrayList<IssueViewpoint>(value);
        }
        else
        {
            this.issueViewpoints.clear();
            this.issueViewpoints.addAll(value);
        }    
    }
    
    /**
     * @param initializeIfEmpty if true, initializeEmptyLocation is called first
     * @return location string
     */
    public String getLocation(boolean initializeIfEmpty)
    {
        // The cached value wins. Otherwise the location is optionally initialized, then read from
        // the current viewpoint, creating one if needed, and cached. A null result is read again
        // on the next call.
        if (this.location != null)
        {
            return this.location;
        }
        if (initializeIfEmpty)
        {
            initializeEmptyLocation();
        }
        this.location = getOrCreateIssueViewpoint().getLocation();
        return this.location;
    }

    /**
     * @param location location string
     */
    @Override
    public void setLocation(String location)
    {
        // Keeps the viewpoint's location and the cached field in step.
        getOrCreateIssueViewpoint().setLocation(location);
        this.location = location;
    }
    
   
    @Override
    public String getLocation()
    {
        return getLocation(true);
    }
    
    /**
     * Provides compatibility with old format for deserialization.
     * @param s ObjectInputStream
     * @throws IOException on serialization error
     * @throws ClassNotFoundException if class was not found
     */
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException 
    {
        // for compatibility to old format we can serial as is with addition to transient stuff
        ObjectInputStream.GetField fields = s.readFields();
        // readFields supplies defaults for fields absent from older streams: null here, NORMAL for
        // severity and true for isUsedInPresentation.
        this.location = (String)fields.get("location", null);
        this.decisionState = (DecisionState)fields.get("decisionState", null);
        this.issueViewpoint = (IssueViewpoint)fields.get("issueViewpoint", this.issueViewpoint);
        this.issueViewpoints = (ArrayList<IssueViewpoint>)fields.get("issueViewpoints", null);
        this.severity = (IssueSeverity)fields.get("severity", IssueSeverity.NORMAL);
        this.isUsedInPresentation = fields.get("isUsedInPresentation", true);
        // When the stream had no isUsedInPresentation field, the flag the viewpoint carried is
        // used instead.
        if (fields.defaulted("isUsedInPresentation") && issueViewpoint != null)
        {
            this.isUsedInPresentation = this.issueViewpoint.isUsedInPresentation();
        }
        if (this.issueViewpoint != null)
        {
            // Makes sure the current viewpoint is listed when the stored list is missing or empty.
            if (this.issueViewpoints == null)
            {
                this.issueViewpoints = new ArrayList<IssueViewpoint>(3);
                this.issueViewpoints.add(this.issueViewpoint);
            }    
            else if (this.issueViewpoints.isEmpty())
            {
                // Empty, this is just to support old serialization
                this.issueViewpoints.add(this.issueViewpoint);
            }
            if (this.issueViewpoints.size() > 1)
            {
                // there are more than one viewpoints
                // and we can be here as a result of old file version with one viewpoint
                // in this case, there are few old empty viewpoints around
                // and they must be removed to get proper equal structure in case of
                // new and old file formats
                for (java.util.Iterator<IssueViewpoint> iter = this.issueViewpoints.iterator();
                    iter.hasNext();)
                {
                    IssueViewpoint iv = iter.next();
                    // Viewpoints without a snapshot are removed while more than one remains. For
                    // example, [A without snapshot, B with, C without] becomes [B]: A goes at size
                    // 3, C at size 2. B then becomes current if the old current viewpoint was
                    // removed.
                    if (!iv.hasSnapshot() && this.issueViewpoints.size() > 1)
                    {
                        // clean up only if there are more than one
                        iter.remove();
                    }
                }
                
                if (!this.issueViewpoints.isEmpty() && !this.issueViewpoints.contains(this.issueViewpoint))
                {
                    // take first from remaining as the default
                    this.issueViewpoint = this.issueViewpoints.get(0);
                }
                
            }
            
        }
        this.coordination = (IssueCoordination)fields.get(
            "coordination", null);
        // A stored coordination takes precedence; otherwise one is built from the current
        // viewpoint.
        if (issueViewpoint != null & this.coordination == null) {
            // no coordination stored, derive it from the viewpoint
            this.coordination = new IssueCoordination(this.issueViewpoint);
        }
    }
    
    private void writeObject(ObjectOutputStream s) throws IOException {
        // Default fields are written first, then the presentation flag is copied into the current
        // viewpoint.
        s.defaultWriteObject();
        if (this.issueViewpoint != null)
        {
            this.issueViewpoint.setUsedInPresentation(isUsedInPresentation);
        }
    }

    @Override    
    public boolean isUsedInPresentation() {
        return isUsedInPresentation;
    }

    @Override
    public void setUsedInPresentation(boolean isUsedInPresentation) {
        this.isUsedInPresentation = isUsedInPresentation;
        
    }

    @Override
    public IssueCoordination getCoordination() {
        // Created lazily. A blank title is filled from the problem name, and a missing date is
        // taken from the problem's coordination, which needs a non-null problem.
        if (this.coordination == null) {
            this.coordination = new IssueCoordination();
        }
        String title = this.coordination.getTitle();
        if ((title == null || title.isEmpty()) && getProblem() != null) {
            this.coordination.setTitle(getProblem().getName());
        }
        if (this.coordination.getDate() == null) {
            Date date = getProblem().getCoordination().getDate();
            this.coordination.setTimeStamp(date.getTime());
        }
        return this.coordination;
    }

    @Override
    public void setCoordination(
        IssueCoordination coordination) {
        this.coordination = coordination;
    }

    /**
     * @return the name of the problem
     */
    @Override
    public String getName() {
        // Delegates to the transient problem, which must be set.
        return this.problem.getName();
    }

    @Override
    public Model getModel() {
        return this.problem.getModel();
    }

    @Override
    public Set<Entity> getAssociatedComponents() {
        return getRelated(AssociatedWith.class, true, Entity.class);
    }

    @Override
    public Set<Entity> getProblemComponents() {
        TreeSet<Entity> problemComponents = new TreeSet<Entity>();
        // Holds only this state's component, which must be an Entity for the cast to succeed.
        problemComponents.add((Entity) getComponent());
        return problemComponents;
    }

    @Override
    public void setAssociatedComponents(Set<Entity> associatedComponents)
    {
        // Every existing AssociatedWith relation is removed first, so afterwards the associations
        // equal exactly the given set.
        for (Entity ac:getAssociatedComponents())
        {
            unrelate(AssociatedWith.class, ac);
        }
        for (Entity ac:associatedComponents)
        {
            relate(AssociatedWith.class, ac);
        }
        
    }

}
