/*
 * Column that follows a relation from the components of a row, or from the components a referred
 * column points to, and reports what it reaches. getRelated asks each item for its related
 * components, taking the direction from the direction field when set and otherwise from
 * defaultDirection. Unless relatedClass is Entity, it keeps only results whose class is exactly
 * relatedClass. describeComponents sums up a row's components as one component or as localized
 * class names with counts. The relation is kept as relationClass for serialization, and readObject
 * rebuilds the transient relationReference from it. Static helpers supply the sorted relation
 * classes and the candidate related classes offered to the user.
 */
package com.renlerex.saf.plugins.itoplugin.data;

import com.renlerex.sae.database.HasDatabaseProperties;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.redox.Hyperlink;
import com.renlerex.sae.redox.HyperlinksTo;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.Relation;
import com.renlerex.sae.renlerex.SBoundedBy;
import com.renlerex.sae.renlerex.SConnectedTo;
import com.renlerex.sae.renlerex.SConnects;
import com.renlerex.sae.renlerex.SConnectsPathElements;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SContainsReferenced;
import com.renlerex.sae.renlerex.SCoversElements;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SDefinesByType;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.SOccupiesSpaces;
import com.renlerex.sae.renlerex.SPartiallyVoids;
import com.renlerex.sae.renlerex.SProvides;
import com.renlerex.sae.renlerex.SRelatesToSpaces;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SCovering;
import com.renlerex.sae.renlerex.construction.SGroup;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SSite;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SSpaceBoundary;
import com.renlerex.sae.renlerex.construction.buildingservices.SServes;
import com.renlerex.sae.renlerex.construction.buildingservices.SSystem;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.userdefinedrelationsplugin.RelationReference;
import com.renlerex.saf.plugins.userdefinedrelationsplugin.UserDefinedRelations;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Column that shows the number of elements related by certain relation. Partially relies on {@link Item#getRelated(Relation, boolean, Class, int, Collection)}
 * method.
 *
 */
@ExtensionInterface
public final class RelationColumn
    extends ItoColumn
{
    private static final long serialVersionUID = -4133707810392728941L;

    private Class<? extends Relation> relationClass;
    private Class<? extends Item> relatedClass;
    /**
     * Transient, so it is null after deserialization until readObject rebuilds it from
     * relationClass.
     */
    private transient RelationReference relationReference;

    /** If <tt>null</tt>, direction defaults automatically to suit the component type */
    private Boolean direction = null;

    /**
     * Creates a new column object.
     *
     * @param relation
     *            Type of relation to follow.
     * @param relatedClass
     *            Type of the related item.
     */
    public RelationColumn(RelationReference relation, Class<? extends Item> relatedClass)
    {
        // The reference's text becomes the column name; setting the reference also records its
        // relation class.
        super(relation.toString());
        setGrouping(false);
        setRelationReference(relation);
        this.relatedClass = relatedClass;
    }

    public void setRelationReference(RelationReference reference)
    {
        // Both fields are set together so relationClass always matches the reference that gets
        // serialized.
        relationClass = reference.getRelationClass();
        this.relationReference = reference;
    }

    public void setRelatedClass(Class<? extends Item> relatedClass)
    {
        this.relatedClass = relatedClass;
    }

    public RelationReference getRelationReference()
    {
        return this.relationReference;
    }

    public Class<? extends Item> getRelatedClass()
    {
        return relatedClass;
    }

    public Boolean getDirection()
    {
        return direction;
    }

    public void setDirection(Boolean direction)
    {
        this.direction = direction;
    }

    @Override
    protected ItoColumn createCopy()
    {
        // The copy shares the relation reference and related class and keeps an explicit
        // direction, including null for automatic.
        RelationColumn column = new RelationColumn(relationReference, relatedClass);
        column.direction = direction;
        copyTo(column);
        return column;
    }

    @Override
    public Class<?> getColumnClass()
    {
        // The column class is fixed to Entity whatever relation or related class is chosen.
        return Entity.class;
    }

    @Override
    public Object getValue(IComponent component)
    {
        // The per-component value is always null; this class produces its row-level results
        // through getRelated and describeComponents.
        return null;
    }

    /**
     * Returns an empty list when no referred column is set. Otherwise it maps each row component
     * through that column and keeps only results that are components themselves, so null values
     * and collections are dropped.
     */
    private ArrayList<IComponent> collectReferredComponents(ItoRow row)
    {
        ArrayList<IComponent> components = new ArrayList<IComponent>();
        final ItoColumn referredColumn = getReferredColumn();
        if (referredColumn != null)
        {
            for (IComponent component : row.getComponents())
            {
                Object related = referredColumn.getValue(component);
                if (related instanceof IComponent)
                {
                    components.add((IComponent)related);
                }
            }
        }
        return components;
    }

    Object describeComponents(ItoRow row)
    {
        Object result = null;
        ArrayList<IComponent> components = row.getComponents();
        // With a referred column set, the summary covers the components that column points to
        // instead of the row's own components.
        if (this.getReferredColumn() != null)
        {
            components = collectReferredComponents(row);
        }
        // A single component is returned as the object itself rather than as text.
        if (components.size() == 1)
        {
            result = components.get(0);
        }
        else
        {
            // Counts components per exact runtime class; subclasses are counted separately from
            // their parents.
            HashMap<Class, Integer> componentTypeCount = new HashMap<Class, Integer>();
            for (IComponent component : components)
            {
                Class<? extends IComponent> c = component.getClass();
                Integer count = componentTypeCount.get(c);
                if (count == null)
                {
                    count = new Integer(0);
                }
                componentTypeCount.put(c, new Integer(count.intValue() + 1));
            }
            // Example: three components all of one class give that class's localized name followed
            // by "(3)".
            if (componentTypeCount.size() == 1)
            {
                Class<? extends IComponent> c = components.get(0).getClass();
                result = SEntity.getLocalizedClassName(c) + '(' + components.size() + ')';
            }
            else
            {
                // For mixed types the counts are listed in class-name order, such as "A(2), B(1)".
                // An empty component list also lands here and yields an empty string.
                StringBuilder sb = new StringBuilder();
                ArrayList<Class> componentTypes = new ArrayList<Class>(componentTypeCount.keySet());
                Collections.sort(componentTypes, SEntity.getClassNameComparor());
                for (Iterator<Class> i = componentTypes.iterator(); i.hasNext();)
                {
                    Class type = i.next();

                    sb.append(SEntity.getLocalizedClassName(type));
                    sb.append('(').append(componentTypeCount.get(type)).append(')');

                    if (i.hasNext())
                    {
                        sb.append(", ");
                    }
                }
                result = sb.toString();
            }
        }
        return result;
    }

    /**
     * Collects the components related to the components of the given row.
     */
    public Collection<IComponent> getRelated(ItoRow row)
    {
        // As in describeComponents, a referred column switches the starting set to the components
        // that column points to.
        ArrayList<IComponent> components = row.getComponents();
        if (this.getReferredColumn() != null)
        {
            components = collectReferredComponents(row);
        }
        // A set gathers the results of all items, so a component reached from several items
        // appears once.
        final HashSet<IComponent> related = new HashSet<IComponent>();
        boolean isUserDefinedRelation = relationReference.isUserDefinedRelation();
        for (IComponent c : components)
        {
            // Components that are not Items are skipped, since only Items provide getRelated.
            if (c instanceof Item)
            {
                Item item = (Item)c;
                // A null direction field means automatic: each component gets its own default from
                // defaultDirection.
                boolean d = (direction == null ? defaultDirection(c, relationReference) : direction);
                // User-defined relations are queried by their enum, and built-in relations by
                // their relation class.
                if (isUserDefinedRelation)
                {
                    item.getRelated(
                        relationReference.getRelationEnum(),
                        d,
                        relatedClass,
                        1,
                        related);
                }
                else
                {
                    item.getRelated(relationClass, d, relatedClass, 1, related);
                }
            }
        }
        // The filter compares exact classes, so subclasses of relatedClass are removed too. Entity
        // disables the filter and keeps everything.
        if (relatedClass != Entity.class)
        {
            for (Iterator<IComponent> i = related.iterator(); i.hasNext();)
            {
                if (i.next().getClass() != relatedClass)
                {
                    i.remove();
                }
            }
        }

        return related;
    }

    /**
     * For built-in relations the direction is true unless isApplicableTo rejects the component.
     * For FederatedFloors it is true only for building storeys, and every other user-defined
     * relation gets true.
     */
    private Boolean defaultDirection(IComponent component, RelationReference reference)
    {
        if (!reference.isUserDefinedRelation())
        {
            return isApplicableTo(component, reference.getRelationClass());
        }
        switch (reference.getRelationEnum())
        {
            case FederatedFloors:
            {
                return component instanceof SBuildingStorey;
            }
            case NearestSpaces:
            {
                return true;
            }
            default:
            {
                return true;
            }
        }
    }

    private static boolean isApplicableTo(IComponent component, Class<?> relation)
    {
        // Relations not listed below default to true for every component. For example, SVoids
        // yields true for an SOpening and false for any other component, while SFills yields the
        // reverse.
        boolean isApplicable = true;
        if (relation == HyperlinksTo.class)
        {
            isApplicable = component instanceof Hyperlink;
        }
        else if (relation == SVoids.class || relation == SPartiallyVoids.class)
        {
            isApplicable = component instanceof SOpening;
        }
        else if (relation == SFills.class)
        {
            isApplicable = !(component instanceof SOpening);
        }
        else if (relation == SProvides.class)
        {
            isApplicable = !(component instanceof SSpaceBoundary);
        }
        else if (relation == SBoundedBy.class)
        {
            isApplicable = component instanceof SSpace;
        }
        else if (relation == Groups.class)
        {
            isApplicable = (component instanceof SGroup || component instanceof SSpace);
        }
        else if (relation == SContainsReferenced.class)
        {
            isApplicable = component instanceof SSpace;
        }
        else if (relation == SOccupiesSpaces.class)
        {
            isApplicable = !(component instanceof SSpace);
        }
        else if (relation == SContains.class)
        {
            isApplicable =
                component instanceof SSpace || component instanceof SBuildingStorey
                    || component instanceof SSite || component instanceof SBuilding;
        }
        else if (relation == SServes.class)
        {
            isApplicable = component instanceof SSystem;
        }
        else if (relation == SCoversElements.class)
        {
            isApplicable = !(component instanceof SCovering);
        }
        return isApplicable;
    }

    /**
     * Restores the serialized fields, then rebuilds the transient reference from relationClass.
     * HasDatabaseProperties maps to the user-defined FederatedFloors relation, and any other class
     * to a built-in reference with no enum.
     */
    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        if (HasDatabaseProperties.class.equals(relationClass))
        {
            relationReference =
                RelationReference.getRelationReference(
                    HasDatabaseProperties.class,
                    UserDefinedRelations.FederatedFloors);
        }
        else
        {
            relationReference = RelationReference.getRelationReference(relationClass, null);
        }
    }

    /**
     * Lazily set by getRelationClasses; it ends up pointing at knownRelationClasses itself once
     * that array has been sorted.
     */
    private static Class<?>[] sortedRelationClasses = null;

    /** Relation classes offered for relation columns. */
    private static final Class<?>[] knownRelationClasses = {
        Groups.class, SBoundedBy.class, SDecomposes.class, SFills.class, SProvides.class,
        SVoids.class, SPartiallyVoids.class, HyperlinksTo.class,
        SContains.class, SOccupiesSpaces.class, SContainsReferenced.class, SConnects.class,
        SConnectsPathElements.class, SServes.class, SConnectedTo.class,
        SRelatesToSpaces.class, SCoversElements.class, SDefinesByType.class };

    /**
     *
     * @return The known relation classes, sorted by class name. Data is suited to be
     *         displayed to user.
     */
    @SuppressWarnings("unchecked")
    public static Class<? extends Entity>[] getRelationClasses()
    {
        if (sortedRelationClasses == null)
        {
            Class<?>[] relations = knownRelationClasses;
            // The known array is sorted in place by class name, so knownRelationClasses keeps that
            // sorted order afterwards.
            Arrays.sort(relations, SEntity.getClassNameComparor());
            sortedRelationClasses = relations;
        }
        return (Class<? extends Entity>[]) sortedRelationClasses;
    }

    private static Class<?>[] relatedClasses = null;

    /**
     *
     * @return Classes that can occur as related to some other class. This data is suited to be
     *         displayed to user.
     */
    public static Class<?>[] getRelatedClasses()
    {
        // Built once and cached; the later calls return the same array.
        if (relatedClasses == null)
        {
            Class[] componentClasses = BuildingIndustryDomains.getAllClasses();
            Class[] containerClasses = BuildingIndustryDomains.getClassifiableContainerClasses();

            // Layout: Entity at index 0, Hyperlink at index 1, then all container classes, then
            // all component classes. With 3 container classes and 10 component classes the array
            // holds 15 entries, and component classes start at index 5.
            Class<?>[] classes =
                new Class<?>[2 + containerClasses.length + componentClasses.length];
            classes[0] = Entity.class;
            classes[1] = Hyperlink.class;
            System
                .arraycopy(containerClasses, 0, classes, 2, containerClasses.length);
            System.arraycopy(componentClasses, 0, classes, 2 + containerClasses.length,
                componentClasses.length);

            relatedClasses = classes;
        }
        return relatedClasses;
    }
}
