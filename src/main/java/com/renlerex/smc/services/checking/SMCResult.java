/*
 * Adapts a model checker Problem to the public Result interface. Names, descriptions, locations,
 * labels and involved entities are written to and read from the wrapped problem, so several
 * wrappers around one problem share all that data. Severity is mapped between the public
 * three-level scale and the internal one. The visualization is created on first request and
 * attached to the problem. Equality and hashing depend only on the problem, so separately created
 * wrappers for the same problem compare equal.
 */
package com.renlerex.smc.services.checking;

import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.smc.api.checking.Result;
import com.renlerex.smc.api.checking.Severity;
import com.renlerex.smc.api.model.Entity;
import com.renlerex.smc.api.visualization.Visualization;
import com.renlerex.smc.services.visualization.SMCVisualization;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * {@link Result} implementation for Renlerex Model Checker.
 *
 */
@ExtensionInterface
public final class SMCResult implements Result
{
    private final Problem problem;

    /**
     * Null until the first getVisualization call; each SMCResult instance keeps its own copy of
     * this field.
     */
    private SMCVisualization visualization = null;

    /**
     * Construct the result with a problem from SMC.
     * 
     * @param problem
     *            the problem
     */
    SMCResult(Problem problem)
    {
        this.problem = problem;
    }

    @Override
    public String getKey()
    {
        Object key = problem.getKey();
        // A problem without a key yields null, which toString then also returns.
        return (key != null) ? key.toString() : null;
    }

    @Override
    public void setName(String name)
    {
        problem.setName(name);
    }

    @Override
    public String getName()
    {
        return problem.getName();
    }

    @Override
    public void setDescription(String description)
    {
        // The public description is stored as the problem's generated comment, and getDescription
        // reads that same field back.
        problem.setGeneratedComment(description);
    }

    @Override
    public String getDescription()
    {
        return problem.getGeneratedComment();
    }

    @Override
    public void setLocation(String location)
    {
        problem.setLocation(location);
    }

    @Override
    public String getLocation()
    {
        return problem.getLocation(false);
    }

    @Override
    public void setSeverity(Severity severity)
    {
        // Anything other than Critical or Low, including Moderate and null, becomes NORMAL; for
        // example Low maps to MINOR.
        IssueSeverity severityInternal = IssueSeverity.NORMAL;
        if (severity == Severity.Critical)
        {
            severityInternal = IssueSeverity.MAJOR;
        }
        else if (severity == Severity.Low)
        {
            severityInternal = IssueSeverity.MINOR;
        }
        problem.setSeverity(severityInternal);
    }

    @Override
    public Severity getSeverity()
    {
        // Any internal level other than MAJOR or MINOR reads back as Moderate, so Critical,
        // Moderate and Low each round-trip to themselves.
        Severity severityPublic = Severity.Moderate;
        IssueSeverity severityInternal = problem.getSeverity();
        if (severityInternal == IssueSeverity.MAJOR)
        {
            severityPublic = Severity.Critical;
        }
        else if (severityInternal == IssueSeverity.MINOR)
        {
            severityPublic = Severity.Low;
        }
        return severityPublic;
    }

    @Override
    public void addInvolvedEntity(Entity entity)
    {
        // Entities that are not the internal entity type are ignored without any error.
        if (entity instanceof com.renlerex.sae.redox.Entity)
        {
            problem.addEntity((com.renlerex.sae.redox.Entity)entity);
        }
    }

    @Override
    public Collection<Entity> getInvolvedEntities()
    {
        // A new list is built on each call, so adding to or removing from it does not change the
        // problem's component list.
        List<Entity> resultList = new ArrayList<Entity>();
        resultList.addAll(problem.getProblemComponents());
        return resultList;
    }

    @Override
    public void addLabel(String label)
    {
        problem.addLabel(label);
    }

    @Override
    public void removeLabel(String label)
    {
        problem.removeLabel(label);
    }

    @Override
    public Set<String> getLabels()
    {
        return problem.getLabels();
    }

    @Override
    public Visualization getVisualization()
    {
        // On first use, a new internal visualization is made additive, wrapped, and set on the
        // problem. Later calls on this instance return the same wrapper. A different SMCResult for
        // the same problem starts with a null field, so its first call replaces the problem's
        // visualization with a fresh one.
        if (visualization == null)
        {
            com.renlerex.saf.plugins.visualizationplugin.Visualization visualizationInternal =
                    new com.renlerex.saf.plugins.visualizationplugin.Visualization();
            visualizationInternal.setAdditiveVisualization(true);
            visualization = new SMCVisualization(visualizationInternal);
            problem.setVisualization(visualizationInternal);
        }
        return visualization;
    }

    @Override
    public String toString()
    {
        return getKey();
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Hashes only the problem, matching equals.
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

        // Exact class comparison; since the class is final, only another SMCResult can be equal.
        if (getClass() != obj.getClass())
            return false;

        SMCResult other = (SMCResult)obj;
        if (problem == null)
        {
            if (other.problem != null)
                return false;
        }
        else if (!problem.equals(other.problem))
        {
            return false;
        }

        return true;
    }

}
