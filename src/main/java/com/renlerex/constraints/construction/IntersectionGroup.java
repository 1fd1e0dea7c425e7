package com.renlerex.constraints.construction;

import com.renlerex.constraints.construction.GeometricIntersectionConstraint.IntersectionClass;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.SEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The problems of one intersection category in one storey: the same class of intersection
 * between the same types of components. The group is named by those types.
 */
class IntersectionGroup
{
    private final List<Problem> problems = new ArrayList<Problem>();
    private final IntersectionClass intersectionClass;
    /** The category key the group is stored under. */
    final String key;
    private final String name;
    private final double volume;

    IntersectionGroup(Problem problem, IntersectionClass intersectionClass, String key, String name,
        double volume)
    {
        problems.add(problem);
        this.intersectionClass = intersectionClass;
        this.key = key;
        this.name = name;
        this.volume = volume;
    }

    void addProblem(Problem problem)
    {
        problems.add(problem);
    }

    List<Problem> getProblems()
    {
        return problems;
    }

    IntersectionClass getIntersectionClass()
    {
        return intersectionClass;
    }

    /**
     * @return the types of the intersecting components, which name the group's category
     */
    String getName()
    {
        return name;
    }

    /**
     * The name {@link GeometricIntersectionConstraint} reads {@link #getName()} under.
     */
    String getTypeString()
    {
        return name;
    }

    /**
     * @return true when the components of the group's problems belong to more than one storey
     */
    boolean hasDifferentStoreys()
    {
        Set<SEntity> storeys = new HashSet<SEntity>();
        for (Problem problem : problems)
        {
            for (Entity entity : problem.getAllInvolvedEntities())
            {
                if (entity instanceof SEntity)
                {
                    SEntity storey = ConstraintUtils.getStoreyObject((SEntity) entity);
                    if (storey != null)
                    {
                        storeys.add(storey);
                    }
                }
            }
        }
        return storeys.size() > 1;
    }

    /**
     * @return the intersection volume of the group's first problem
     */
    double getVolume()
    {
        return volume;
    }
}
