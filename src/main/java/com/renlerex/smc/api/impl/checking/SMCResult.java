package com.renlerex.smc.api.impl.checking;

import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.smc.api.checking.Result;
import com.renlerex.smc.api.checking.Severity;
import com.renlerex.smc.api.impl.visualization.SMCVisualization;
import com.renlerex.smc.api.model.Entity;
import com.renlerex.smc.api.visualization.Visualization;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

/**
 * This class is used for containing and modifying all the information that
 * has been given to a result to be displayed in the Checking Model. It serves
 * as a way to modify and remove that information during a checking process. 
 *
 */
@ExtensionInterface
public final class SMCResult implements Result
{
    /**
     * All state except the visualization lives in the problem. Several wrappers over one problem
     * therefore see each other's names, labels and severity.
     */
    private final Problem problem;
    /**
     * Cached per wrapper. A second wrapper over the same problem builds its own visualization and
     * replaces the first one on the problem.
     */
    private Visualization visualization;
    
    SMCResult(Problem problem)
    {
        visualization = null;
        this.problem = problem;
    }

    /**
     * Returns a key string assigned to this result. If the key is null, this method
     * returns null.
     * 
     * @return Key string of this result
     */
    public String getKey()
    {
        // The key may be any object; its toString() form is returned.
        final Object key = problem.getKey();
        return key != null ? key.toString() : null;
    }

    /**
     * Sets a human-readable name of the result. The name should be short
     * and concise and must not contain line breaks. It might be shown
     * as the headline of the row in many result views.
     * 
     * @param name of the result
     */
    public void setName(String name)
    {
        problem.setName(name);
    }

    /**
     * Returns a human-readable name of the result.
     * 
     * @return Name
     */
    public String getName()
    {
        return problem.getName();
    }

    /**
     * Sets a human-readable description of the result.
     * 
     * @param description of the result
     */
    public void setDescription(String description)
    {
        // The description is stored as the problem's generated comment.
        problem.setGeneratedComment(description);
    }

    /**
     * Returns a human-readable description of the result.
     * 
     * @return Description
     */
    public String getDescription()
    {
        return problem.getGeneratedComment();
    }

    /**
     * Sets a human-readable location information for the problem.
     * The location should clearly identify the place where the issue
     * happened, e.g., 1st floor, lecture hall, door 5.  It must not
     * contain line breaks.
     * 
     * @param location location in the model
     */
    public void setLocation(String location)
    {
        problem.setLocation(location);
    }

    /**
     * Returns a human-readable location information for the problem.
     * 
     * @return Location
     */
    public String getLocation()
    {
        return problem.getLocation(false);
    }

    /**
     * Sets the issue severity of the result.
     * 
     * @param severity Issue severity of the result. If {@code null},
     * default is used (moderate).
     */
    public void setSeverity(Severity severity)
    {
        // Null and Moderate both map to NORMAL. Only Critical and Low map to another severity.
        IssueSeverity issueSeverity = com.renlerex.sae.redox.IssueSeverity.NORMAL;
        if (severity == Severity.Critical)
            issueSeverity = com.renlerex.sae.redox.IssueSeverity.MAJOR;
        else if (severity == Severity.Low)
            issueSeverity = com.renlerex.sae.redox.IssueSeverity.MINOR;
        problem.setSeverity(issueSeverity);
    }

    /**
     * @return Issue severity of the result.
     */
    public Severity getSeverity()
    {
        // Any severity other than MAJOR or MINOR reads back as Moderate, so Critical, Moderate and
        // Low survive a set and get round trip.
        Severity severity = Severity.Moderate;
        final IssueSeverity issueSeverity = problem.getSeverity();
        if (issueSeverity == IssueSeverity.MAJOR)
            severity = Severity.Critical;
        else if (issueSeverity == IssueSeverity.MINOR)
            severity = Severity.Low;
        return severity;
    }

    /**
     * Adds an entity related to the problem, which links a problem to a specific
     * problem entity.
     * 
     * @param entity Entity for which the result is reported for
     */
    public void addInvolvedEntity(Entity entity)
    {
        // Entities that are not redox entities are dropped silently and never appear in
        // getInvolvedEntities.
        if (entity instanceof com.renlerex.sae.redox.Entity)
            problem.addEntity((com.renlerex.sae.redox.Entity) entity);
    }

    /**
     * Returns all involved entities added to the issue using the
     * addInvolvedEntity() method.
     *
     * @return The involved entities. Guaranteed to be non-null.
     */
    public Collection<Entity> getInvolvedEntities()
    {
        // A fresh copy each call; changing it does not change the problem.
        final Collection<Entity> entities = new ArrayList<Entity>();
        final Collection<com.renlerex.sae.redox.Entity> problemEntities = problem.getProblemComponents();
        entities.addAll(problemEntities);
        return entities;
    }

    /**
     * Adds a user-defined label to the problem. Labels are intended to
     * show interesting information about problems in the UI. For example,
     * if the model contains such information, a practical label would be
     * the room number. Labels should not be used to link problems to other
     * external problem management systems.
     * 
     * @param label label to add
     */
    public void addLabel(String label)
    {
        problem.addLabel(label);
    }

    /**
     * Removes a user-defined label from the problem.
     * 
     * @param label label to remove
     */
    public void removeLabel(String label)
    {
        problem.removeLabel(label);
    }

    /**
     * Returns a set of labels associated with the problem.
     * 
     * @return The problem labels.
     */
    public Set<String> getLabels()
    {
        return problem.getLabels();
    }

    /**
     * Returns the visualization of the result. If one does not exist,
     * a new one is created.
     * 
     * @return Visualization of the result
     */
    public Visualization getVisualization()
    {
        // Created lazily once per wrapper. The same plugin visualization is held by this wrapper
        // and attached to the problem.
        if (visualization == null)
        {
            final com.renlerex.saf.plugins.visualizationplugin.Visualization visualizationPlugin =
                    new com.renlerex.saf.plugins.visualizationplugin.Visualization();
            visualizationPlugin.setAdditiveVisualization(true);

            visualization = new SMCVisualization(visualizationPlugin);
            problem.setVisualization(visualizationPlugin);
        }

        return visualization;
    }

    @Override
    public String toString()
    {
        // Returns null when the problem has no key.
        return getKey();
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Hash and equality depend only on the problem, so separate wrappers over the same problem
        // are equal.
        result = prime * result + ((problem == null) ? 0 : problem.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final SMCResult other = (SMCResult) obj;
        if (problem == null)
        {
            if (other.problem != null)
                return false;
        }
        else if (!problem.equals(other.problem))
            return false;
        return true;
    }
}
