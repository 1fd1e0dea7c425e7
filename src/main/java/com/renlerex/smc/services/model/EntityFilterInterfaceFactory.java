/*
 * Turns API filter definitions into entity filters by checking each definition's runtime type.
 * createFilter is the single entry point: and, or and not definitions are rebuilt by calling
 * createFilter on each child, so a nested definition tree becomes a matching tree of AndFilter,
 * OrFilter and NotFilter. Model definitions are wrapped, and internal definitions hand back the
 * entity filter they already hold. Property and relation definitions throw instead of converting.
 * Two package-level helpers map a relation type to its relation class and treat a direction as
 * forward unless it is Backward.
 */
package com.renlerex.smc.services.model;

import com.renlerex.sae.redox.AndFilter;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.redox.HasParts;
import com.renlerex.sae.redox.HyperlinksTo;
import com.renlerex.sae.redox.NotFilter;
import com.renlerex.sae.redox.OrFilter;
import com.renlerex.sae.redox.Relation;
import com.renlerex.sae.renlerex.SBoundedBy;
import com.renlerex.sae.renlerex.SConnected;
import com.renlerex.sae.renlerex.SConnectedTo;
import com.renlerex.sae.renlerex.SConnects;
import com.renlerex.sae.renlerex.SConnectsPathElements;
import com.renlerex.sae.renlerex.SConsistsOf;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SContainsReferenced;
import com.renlerex.sae.renlerex.SCosts;
import com.renlerex.sae.renlerex.SCoversElements;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SDefinesByType;
import com.renlerex.sae.renlerex.SDirectedRelation;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.SHasBoundaries;
import com.renlerex.sae.renlerex.SHasGeometry;
import com.renlerex.sae.renlerex.SNests;
import com.renlerex.sae.renlerex.SOccupiesSpaces;
import com.renlerex.sae.renlerex.SOperatesOn;
import com.renlerex.sae.renlerex.SPartiallyVoids;
import com.renlerex.sae.renlerex.SProvides;
import com.renlerex.sae.renlerex.SRelatesToSpaces;
import com.renlerex.sae.renlerex.SSeparatesSpaces;
import com.renlerex.sae.renlerex.SSequences;
import com.renlerex.sae.renlerex.SUses;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.buildingservices.SServes;
import com.renlerex.saf.core.util.filters.AcceptAllFilter;
import com.renlerex.smc.api.filter.AndFilterInterface;
import com.renlerex.smc.api.filter.FilterInterface;
import com.renlerex.smc.api.filter.ModelFilterInterface;
import com.renlerex.smc.api.filter.NotFilterInterface;
import com.renlerex.smc.api.filter.OrFilterInterface;
import com.renlerex.smc.api.filter.PropertyFilterInterface;
import com.renlerex.smc.api.filter.RelationFilterInterface;
import com.renlerex.smc.api.model.Direction;
import com.renlerex.smc.api.model.RelationType;
import com.renlerex.smc.services.filter.SMCFilter;
import com.renlerex.smc.services.filter.SMCModelFilter;
import com.renlerex.util.extensions.ExtensionInterface;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Factory for {@link EntityFilterInterface} instances built from {@link FilterInterface} definitions.
 */
@ExtensionInterface
public final class EntityFilterInterfaceFactory {

    /**
     * One shared instance serves every ACCEPT_ALL request, so repeated conversions of that
     * constant return the same object rather than a new filter each time.
     */
    private static final AcceptAllFilter acceptAllFilter = new AcceptAllFilter();

    /**
     * Creates an entity filter based on the given filter definition.
     *
     * @param filterInterface the filter definition
     * @return an entity filter, or null if the definition is null
     * @throws RuntimeException if the filter definition cannot be converted to an entity filter
     */
    public static EntityFilterInterface createFilter(FilterInterface filterInterface) {
        // A null definition yields null instead of an error; the composite helpers pass each child
        // through here, so a null child becomes a null entry in the built filter.
        if (filterInterface == null)
            return null;

        // The internal type is checked first, so an SMCFilter that also implements one of the
        // composite interfaces returns its stored filter rather than being rebuilt from its
        // children.
        if (filterInterface instanceof SMCFilter) {
            // Internal filter definitions already carry their entity filter.
            return ((SMCFilter) filterInterface).getEntityFilter();
        } else if (filterInterface instanceof AndFilterInterface) {
            return createAndFilter((AndFilterInterface) filterInterface);
        } else if (filterInterface instanceof OrFilterInterface) {
            return createOrFilter((OrFilterInterface) filterInterface);
        } else if (filterInterface instanceof NotFilterInterface) {
            return createNotFilter((NotFilterInterface) filterInterface);
        } else if (filterInterface instanceof ModelFilterInterface) {
            return createModelFilter((ModelFilterInterface) filterInterface);
        } else if (filterInterface instanceof PropertyFilterInterface) {
            // This helper always throws, so property definitions never produce a filter; the
            // return form only lets the branch read like the others.
            return unsupportedPropertyFilter((PropertyFilterInterface) filterInterface);
        } else if (filterInterface instanceof RelationFilterInterface) {
            // Relation definitions likewise always end in an exception here.
            return unsupportedRelationFilter((RelationFilterInterface) filterInterface);
        } else if (filterInterface == FilterInterface.ACCEPT_ALL) {
            return acceptAllFilter;
        } else {
            // Any other implementation fails, and the definition's string form goes into the
            // message.
            throw new RuntimeException("Unsupported filter: " + filterInterface);
        }
    }

    /**
     * The declared return type lets createFilter return this call directly, but the method always
     * throws.
     */
    private static EntityFilterInterface unsupportedRelationFilter(RelationFilterInterface filterInterface) {
        throw new RuntimeException("Unsupported relation filter: " + filterInterface);
    }

    private static EntityFilterInterface unsupportedPropertyFilter(PropertyFilterInterface filterInterface) {
        throw new RuntimeException("Unsupported property filter: " + filterInterface);
    }

    /**
     * The wrapper receives the whole model definition.
     */
    private static EntityFilterInterface createModelFilter(ModelFilterInterface filterInterface) {
        return new SMCModelFilter(filterInterface);
    }

    /**
     * The single child is converted recursively, so not(and(a, b)) becomes NotFilter(AndFilter(a',
     * b')).
     */
    static NotFilter createNotFilter(NotFilterInterface notFilterInterface) {
        FilterInterface filterInterface = notFilterInterface.getFilter();
        return new NotFilter(createFilter(filterInterface));
    }

    /**
     * Children are converted and added in list order. An empty list gives an OrFilter with no
     * children. If any child throws, the whole conversion is abandoned and no partial filter is
     * returned.
     */
    static OrFilter createOrFilter(OrFilterInterface orFilterInterface) {
        OrFilter result = new OrFilter();
        for (FilterInterface filter : orFilterInterface.getFilters()) {
            result.addFilter(createFilter(filter));
        }
        return result;
    }

    /**
     * Mirrors createOrFilter: each child is converted recursively and added in order, and a
     * failing child aborts the conversion.
     */
    static AndFilter createAndFilter(AndFilterInterface andFilterInterface) {
        AndFilter result = new AndFilter();
        for (FilterInterface filter : andFilterInterface.getFilters()) {
            result.addFilter(createFilter(filter));
        }
        return result;
    }

    /**
     * Only Backward counts as backward. Forward, any other constant and null all return true,
     * since null != Backward.
     */
    static boolean isForward(Direction direction) {
        return direction != Direction.Backward;
    }

    /**
     * Maps each relation type to the relation class used for it. Groups, HasParts and HyperlinksTo
     * map to the redox classes, Serves maps to the building-services class, and the rest map to
     * the S-prefixed classes. A null type throws NullPointerException, because a switch on a null
     * enum does so. The annotation only silences the complexity warning that the long switch
     * triggers.
     */
    @SuppressFBWarnings("CC_CYCLOMATIC_COMPLEXITY")
    static Class<? extends Relation> getRelationClass(RelationType type) {
        // Every listed case assigns this variable and the default throws, so the method never
        // returns null.
        Class<? extends Relation> relationClass = null;
        switch (type) {
            case Groups:
                relationClass = Groups.class;
                break;
            case HasParts:
                relationClass = HasParts.class;
                break;
            case HyperlinksTo:
                relationClass = HyperlinksTo.class;
                break;
            case Serves:
                relationClass = SServes.class;
                break;
            case BoundedBy:
                relationClass = SBoundedBy.class;
                break;
            case Connected:
                relationClass = SConnected.class;
                break;
            case ConnectedTo:
                relationClass = SConnectedTo.class;
                break;
            case Connects:
                relationClass = SConnects.class;
                break;
            case ConnectsPathElements:
                relationClass = SConnectsPathElements.class;
                break;
            case ConsistsOf:
                relationClass = SConsistsOf.class;
                break;
            case Contains:
                relationClass = SContains.class;
                break;
            case ContainsReferenced:
                relationClass = SContainsReferenced.class;
                break;
            case Costs:
                relationClass = SCosts.class;
                break;
            case CoversElements:
                relationClass = SCoversElements.class;
                break;
            case Decomposes:
                relationClass = SDecomposes.class;
                break;
            case DefinesByType:
                relationClass = SDefinesByType.class;
                break;
            case DirectedRelation:
                relationClass = SDirectedRelation.class;
                break;
            case Fills:
                relationClass = SFills.class;
                break;
            case HasBoundaries:
                relationClass = SHasBoundaries.class;
                break;
            // Here the enum name and class name differ: HasShape resolves to the geometry relation
            // class.
            case HasShape:
                relationClass = SHasGeometry.class;
                break;
            case Nests:
                relationClass = SNests.class;
                break;
            case OccupiesSpaces:
                relationClass = SOccupiesSpaces.class;
                break;
            case OperatesOn:
                relationClass = SOperatesOn.class;
                break;
            case PartiallyVoids:
                relationClass = SPartiallyVoids.class;
                break;
            case Provides:
                relationClass = SProvides.class;
                break;
            case RelatesToSpaces:
                relationClass = SRelatesToSpaces.class;
                break;
            case SeparatesSpaces:
                relationClass = SSeparatesSpaces.class;
                break;
            case Sequences:
                relationClass = SSequences.class;
                break;
            case Uses:
                relationClass = SUses.class;
                break;
            case Voids:
                relationClass = SVoids.class;
                break;
            // Reached by any RelationType constant without a case above; it fails at once rather
            // than returning null.
            default:
                throw new RuntimeException("Unsupported relation: " + type);
        }

        // Always a non-null class at this point.
        return relationClass;
    }
}
