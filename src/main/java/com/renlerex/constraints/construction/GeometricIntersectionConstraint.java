/*
 * Finds, for each product passed to check, the components its geometry intersects, sorts each
 * intersection into duplicate, inside, contains or plain intersection, and turns the results into
 * categorized problems. preCheck must run first, because it builds the per-run sets and maps, the
 * special-case-aware relevance filter and the ProblemCreator that check relies on. check asks the
 * Java 3D interference detector for the product's intersections and groups those that hit members
 * of a decomposition under their topmost decomposed parent. Each group, and then the ungrouped
 * rest, goes to classifyAndCreateProblems, which fills four shared record sets and hands them to
 * ProblemCreator. Duplicate and inside problems are filed into categories at once, while
 * intersection problems wait in per-storey maps until
 * TopLevelClassifier.categorizeUncategorizedIssues files them and clears the run's state.
 */
package com.renlerex.constraints.construction;

import com.renlerex.constraints.construction.generalinterferencerule.SpecialCase;
import com.renlerex.sae.cad.IntersectionInformation;
import com.renlerex.sae.cad.Java3dInterface;
import com.renlerex.sae.cad.java3d.J3dInterferenceDetector;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.Layer;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.SHasGeometry;
import com.renlerex.sae.renlerex.construction.SCovering;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.buildingservices.SDistributionElement;
import com.renlerex.sae.renlerex.construction.buildingservices.SSystem;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.renlerex.construction.util.GeometryType;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.checkingplugin.rule.LocationUtils;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.LengthUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.text.FieldPosition;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.media.j3d.BoundingBox;
import javax.vecmath.Point3d;

/**
 * Base rule for finding components that intersect, duplicate or lie inside each other.
 */
@ExtensionInterface
public abstract class GeometricIntersectionConstraint extends DefaultRule {

    static final long serialVersionUID = -7066486177216029647L;
    /**
     * Maps a problem key to the ids of the involved components that contain another involved
     * component, written as "id;id;" by mapKeyToContainingComponents; preCheck creates it if
     * needed and empties it at the start of every run.
     */
    transient HashMap<Object, String> componentsByKey;


    /**
     * A filter that decides which intersected components are relevant for the intersecting entity.
     */
    protected abstract static class RelevantIntersectionFilter
            implements EntityFilterInterface {

        private static final long serialVersionUID = 1L;

        // this will be set before running the filter
        private Entity intersectingEntity = null;

        // the accepted parent or null before any acceptance
        private Entity acceptedParent = null;

        public Entity getIntersectingEntity() {
            return intersectingEntity;
        }

        /**
         * Subclasses such as SpecialCasesRelevantIntersectionFilter override this so that a
         * wrapped filter receives the entity as well; check sets it before the detector starts
         * calling accept.
         */
        public void setIntersectingEntity(SEntity intersectingEntity) {
            this.intersectingEntity = intersectingEntity;
        }

        public void setAcceptedParent(Entity acceptedParent) {
            this.acceptedParent = acceptedParent;
        }

        /**
         * Read right after accept, because SpecialCasesRelevantIntersectionFilter matches special
         * cases against the wrapped filter's value; it holds whatever setAcceptedParent stored
         * last.
         */
        public Entity getAcceptedParent() {
            return acceptedParent;
        }
    }


    /**
     * Comparator to sort entities by display name.
     */
    private static final Comparator entityNameComparator = new Comparator() {
        @Override
        public int compare(Object obj1, Object obj2) {
            // Both arguments are cast to SEntity, so this comparator only fits arrays of SEntity;
            // String.compareTo orders by character code, so upper-case names come before
            // lower-case ones.
            SEntity e1 = (SEntity) obj1;
            SEntity e2 = (SEntity) obj2;
            return (e1.getDisplayName().compareTo(e2.getDisplayName()));
        }
    };

    protected transient Java3dInterface iFace = null;
    /**
     * Unlike most fields it is not transient, so the configured classes are kept when the rule is
     * serialized; the constructor seeds it with SProduct.
     */
    private Vector forbiddenClasses = new Vector();

    /**
     * Scratch sets that classifyAndCreateProblems refills for one product and one decomposed
     * parent at a time; they are cleared before each use and handed to ProblemCreator, which adds
     * records to them or removes records from them.
     */
    protected transient java.util.Set<IntersectionRecord> contains = null;
    protected transient java.util.Set<IntersectionRecord> duplicate = null;
    protected transient java.util.Set<IntersectionRecord> inside = null;
    protected transient java.util.Set<IntersectionRecord> intersection = null;


    /**
     * Intersection groups whose components lie on more than one storey, keyed by the category key
     * from createKeyForCategory; createProblemFromElements fills it and
     * categorizeUncategorizedIssues empties it.
     */
    protected transient HashMap intersectionsInDifferentStories = null;
    /**
     * Same as the map above, for groups whose records all share one storey object or bottom
     * elevation.
     */
    protected transient HashMap intersectionsInOneStorey;
    protected transient TopLevelClassifier topLevelClassifier = null;
    protected transient ProblemCreator problemCreator = null;
    /**
     * Intersection problems already placed into a storey group this run, so a problem met again
     * under the same key is not grouped twice; problems filed as duplicate or inside are removed
     * from it.
     */
    transient HashSet pendingIntersectionProblems = null;

    /**
     * Rounded average intersection volumes recorded while building category keys; as a sorted set
     * it stores equal averages once.
     */
    protected SortedSet volumes;

    /**
     * Built in preCheck from the localized "commentName" pattern;
     * appendIntersectionInformationToComment fills it with two names, the larger and the smaller
     * horizontal size, the height and the volume.
     */
    private transient MessageFormat commentFormat = null;
    /**
     * Scratch set reused by createKeyForCategory to collect the dominant entity of each record; as
     * a TreeSet it needs mutually comparable entities and keeps them sorted.
     */
    private transient SortedSet involvedEntities = null;
    /**
     * Intersections the detector reports for the product being checked; check clears it for each
     * product, and groupByDecomposedParent removes the entries it groups.
     */
    protected transient HashSet<IntersectionInformation> inters_list = null;


    // not needed to be serialized
    protected transient RelevantIntersectionFilter relevantIntersectionFilter = null;


    // Reused corner points for the bounding box tests.
    private static final Point3d[] boxCorners = {new Point3d(), new Point3d(), new Point3d(), new Point3d(),
            new Point3d(), new Point3d(), new Point3d(), new Point3d()};


    // products are forbidden by default
    public GeometricIntersectionConstraint() {
        // setForbiddenClasses replaces the whole list, including this default entry.
        addForbiddenClass(SProduct.class);
    }


    /**
     * Builds the component list for a problem name from IntersectionRecords, naming each record's
     * decomposed parent when it has one. For three entities A, B and C it yields "A (T), B (T) and
     * C (T)": a comma follows every name except the last two, the localized "and" follows the
     * second-to-last name, and at most six names are written.
     */
    protected String createListFromCollection(Collection coll) {
        // The TreeSet collapses records that share a dominant entity, so each component is named
        // once.
        SortedSet entities = new TreeSet();
        for (IntersectionRecord ir : (Collection<IntersectionRecord>) coll) {

            entities.add((ir.getDecomposedParent() != null) ? ir.getDecomposedParent() : ir.getEntity());
        }

        // sort
        SEntity[] entityArray = (SEntity[]) entities.toArray(new SEntity[entities.size()]);
        // Re-sorted by display name, because the TreeSet orders entities by their own natural
        // order.
        Arrays.sort(entityArray, entityNameComparator);

        StringBuilder names = new StringBuilder(entityArray.length * 3);
        for (int i = 0; i < entityArray.length && i < 6; i++) {
            String name = entityArray[i].getDisplayName();
            names.append(name + " (" + entityArray[i].getType(true).trim() + ")");

            if (i < entityArray.length - 2) {
                names.append(", ");
            }
            if (i == entityArray.length - 2) {
                names.append(" " + this.getString("locAnd") + " ");
            }
        }
        if (entityArray.length >= 6) {
            names.append("...");
        }
        return names.toString();
    }

    /**
     * Collapses records to their dominant entities, meaning the decomposed parent if set and
     * otherwise the component, without duplicates; the array order follows the HashSet and is not
     * defined.
     */
    private Entity[] toEntityArray(Set<IntersectionRecord> set) {
        HashSet<Entity> result = new HashSet<Entity>();
        for (IntersectionRecord ir : set) {
            result.add((ir.getDecomposedParent() != null) ? ir.getDecomposedParent() : ir.getEntity());
        }
        return result.toArray(new Entity[result.size()]);
    }

    protected abstract boolean isIntersectingClass(Entity e);

    /**
     * Supplies the base filter that createRelevantFilter wraps with the selected special cases; it
     * is called once per preCheck.
     */
    protected abstract RelevantIntersectionFilter getRelevantIntersectionFilter();

    /**
     * Special cases offered by the rule; those whose selection flag is set become exclusions in
     * the relevance filter.
     */
    abstract Vector<SpecialCase> getSpecialCases();

    // when true, intersections without volume are not classified as intersections
    protected abstract boolean isUseVolume();

    /**
     * Wraps the subclass filter and rejects a candidate when any selected special case matches the
     * pair of accepted parent and intersecting product; a candidate that the wrapped filter
     * rejects is rejected outright.
     */
    private static class SpecialCasesRelevantIntersectionFilter extends RelevantIntersectionFilter {

        private static final long serialVersionUID = 1L;

        /**
         * The wrapped filter.
         */
        private RelevantIntersectionFilter relevantFilter;

        /**
         * Holds only the cases that were selected when preCheck built this filter, so a later
         * change to the selection takes effect at the next preCheck.
         */
        private List<SpecialCase> specialCases;

        SpecialCasesRelevantIntersectionFilter(RelevantIntersectionFilter relevantfilter,
                                               ArrayList<SpecialCase> specialcases) {
            this.relevantFilter = relevantfilter;
            this.specialCases = specialcases;
        }

        @Override
        public boolean accept(Entity e) {
            //check first if the wrapped filter accepts the entity
            if (relevantFilter.accept(e)) {

                //get the decomposed parent if an element is in a decomposition relation.
                Entity decomposedParent = relevantFilter.getAcceptedParent();

                //if any chosen special case matches, the entity is not accepted
                for (SpecialCase sc : specialCases) {
                    // The accepted parent comes from the wrapped filter and goes in as the first
                    // argument, so matching depends on the wrapped filter having set it during the
                    // accept call just made.
                    if (sc.matches((SEntity) decomposedParent, (SEntity) getIntersectingEntity())) {
                        return false;
                    }
                }
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void setIntersectingEntity(SEntity intersectingEntity) {
            // Both the wrapper and the wrapped filter get the entity: the wrapper's own getter
            // feeds the special cases, and the wrapped filter needs the entity for its accept.
            super.setIntersectingEntity(intersectingEntity);
            relevantFilter.setIntersectingEntity(intersectingEntity);
        }
    }

    /**
     * Orders sets of records by the ids of their distinct dominant entities; createProblemsOfClass
     * uses it to pick the best group. It is an inner class because toEntityArray is an instance
     * method.
     */
    final class RecordSetComparator extends IdListComparator<Set<IntersectionRecord>> {

        @Override
        void collectIds(Set<IntersectionRecord> set, List<Integer> ids) {
            Entity[] array = toEntityArray(set);
            // Sorting gives an id sequence that does not depend on HashSet order, so two sets with
            // the same entities compare equal.
            Arrays.sort(array);
            for (Entity e : array) {
                ids.add(e.getId());
            }
        }
    }

    /**
     * Orders problems by the ids parsed from their keys; clearRedundantIssues relies on this to
     * visit the problems with the most ids first.
     */
    public static final class ProblemByKeySizeComparator extends IdListComparator<Problem> {


        @Override
        void collectIds(Problem p, List<Integer> numbers) {
            // Keys are read as ";"-separated integers, and parsing stops at the first token that
            // is not a number.
            String s = p.getKey().toString();
            parseIds(s, numbers);
        }

    }


    /**
     * Compares two objects by lists of integer ids. A longer list sorts first, and lists of equal
     * length compare element by element. For example, [3;5;9] sorts before [3;7] because it is
     * longer, and [3;5] against [3;7] gives -1 at the second element. The two lists are fields
     * reused by every call, so each comparison overwrites them.
     */
    abstract static class IdListComparator<T> implements Comparator<T> {

        List<Integer> ids = new ArrayList<Integer>();
        List<Integer> otherIds = new ArrayList<Integer>();


        @Override
        public int compare(T p1, T p2) {
            // Identical objects compare equal without collecting ids, and a null sorts after any
            // non-null value.
            if (p1 == p2) {
                return 0;
            }
            if (p1 == null) {
                return 1;
            } else if (p2 == null) {
                return -1;
            }

            ids.clear();
            otherIds.clear();
            collectIds(p1, ids);
            collectIds(p2, otherIds);

            if (ids.size() == otherIds.size()) {
                for (int i = 0; i < ids.size(); ++i) {
                    int dif = ids.get(i) - otherIds.get(i);
                    if (dif != 0) {
                        return Integer.signum(dif);
                    }
                }
                return 0;
            } else {
                // The negated size difference puts the object with more ids first; sizes 4 and 2,
                // for example, give -2.
                return -(ids.size() - otherIds.size());
            }
        }

        /**
         * Clears the target first, so a reused list holds only the ids of the latest string. A key
         * like "12;40;7" yields 12, 40 and 7, while a key whose first token is not a number yields
         * an empty list.
         */
        static void parseIds(String s, Collection<Integer> ids) {
            ids.clear();
            StringTokenizer st = new StringTokenizer(s, ";");
            while (st.hasMoreElements()) {
                String token = st.nextToken();
                try {
                    int number = Integer.parseInt(token);
                    ids.add(number);
                } catch (NumberFormatException nfe) {
                    // Stops at the first non-numeric token and keeps the ids read so far.
                    break;
                }
            }
        }

        abstract void collectIds(T entity, List<Integer> ids);
    }


    /**
     * Prepares state for a checking run. The storey maps and the key map are created on first use
     * and emptied, and the filter, pending set, volume set, entity scratch set, comment format and
     * problem creator are rebuilt, so no earlier intersections carry over. It must run before
     * check, which uses the filter and the problem creator without creating them.
     */
    @Override
    public void preCheck() {
        if (this.contains == null) {
            this.contains = new HashSet<IntersectionRecord>();
        }
        if (this.duplicate == null) {
            this.duplicate = new HashSet<IntersectionRecord>();
        }

        if (this.inside == null) {
            this.inside = new HashSet<IntersectionRecord>();
        }

        if (this.intersection == null) {
            this.intersection = new HashSet<IntersectionRecord>();
        }

        if (this.intersectionsInOneStorey == null) {
            // The initial capacities only size the tables; they do not limit the number of groups.
            this.intersectionsInOneStorey =
                    new HashMap(101);
        }

        if (this.intersectionsInDifferentStories == null) {
            this.intersectionsInDifferentStories =
                    new HashMap(23);
        }

        if (componentsByKey == null) {
            componentsByKey = new HashMap<Object, String>();
        }
        componentsByKey.clear();
        // Rebuilt on each run so that the special cases currently selected are applied.
        relevantIntersectionFilter = createRelevantFilter();
        this.pendingIntersectionProblems = new HashSet(101);
        this.volumes = new TreeSet();
        this.intersectionsInOneStorey.clear();
        this.intersectionsInDifferentStories.clear();

        involvedEntities = new TreeSet();
        // The pattern text comes from the localized "commentName" resource and is parsed once per
        // run.
        commentFormat = new MessageFormat(getString("commentName"));


        if (inters_list == null) {
            inters_list = new HashSet<IntersectionInformation>();
        }

        problemCreator = new ProblemCreator();
    }

    /**
     * Keeps the special cases whose selection flag reads true; in
     * SpecialCasesRelevantIntersectionFilter, each of them then rejects the intersections it
     * matches.
     */
    private RelevantIntersectionFilter createRelevantFilter() {

        RelevantIntersectionFilter defaultFilter = getRelevantIntersectionFilter();
        ArrayList<SpecialCase> casesToRemove = new ArrayList<SpecialCase>(4);
        for (SpecialCase specialCase : getSpecialCases()) {
            if (specialCase.getCaseSelected().getBooleanValue()) {
                casesToRemove.add(specialCase);
            }
        }

        return new SpecialCasesRelevantIntersectionFilter(defaultFilter, casesToRemove);

    }

    /**
     * Handles one product. It gets the detector's intersections for the product through the
     * relevance filter, classifies those that hit members of a decomposition once per topmost
     * decomposed parent, and then classifies the rest without a parent. Nothing happens when no
     * Java 3D interface instance exists, and the entity must be an SProduct because of the cast.
     */
    public void check(Entity entity) {
        SProduct product = (SProduct) entity;
        Java3dInterface i3d = Java3dInterface.getInstance();
        if (i3d == null) {
            return;
        }
        // The list is reused across products and cleared here, so it holds only this product's
        // intersections.
        if (inters_list == null) {
            inters_list = new HashSet<IntersectionInformation>();
        } else {
            inters_list.clear();
        }
        synchronized (inters_list) {
            // The filter must know the product before the detector calls accept on candidates.
            relevantIntersectionFilter.setIntersectingEntity(product);
            i3d.getInterferenceDetector().getIntersections(product, relevantIntersectionFilter, inters_list);
            // Grouping removes the grouped intersections from inters_list, so the final call below
            // sees only intersections outside any decomposition.
            HashMap<SEntity, HashSet<IntersectionInformation>> byParent = groupByDecomposedParent(product, inters_list);
            for (SEntity parent : byParent.keySet()) {
                HashSet<IntersectionInformation> parentIntersections = byParent.get(parent);
                SEntity decomposedParent = parent;
                // The parent is dropped, and its intersections are reported against their own
                // components, when the filter rejects it or when the product is itself one of its
                // members; this keeps a product from being reported against an assembly it belongs
                // to.
                if (!relevantIntersectionFilter.accept(decomposedParent)
                        || isMemberOfDecomposedParent(decomposedParent, product)) {
                    decomposedParent = null;
                }
                classifyAndCreateProblems(product, decomposedParent, parentIntersections);
            }
            // the remaining intersections do not belong to any decomposition
            classifyAndCreateProblems(product, (SEntity) null, (Set) inters_list);
        }
    }

    /**
     * Sorts the intersections of the product into the classification sets and creates problems from them.
     *
     * @param decomposedParent the decomposed parent the intersections belong to, or <code>null</code>.
     */
    private void classifyAndCreateProblems(SProduct product, SEntity decomposedParent,
                                           Set<IntersectionInformation> intersections) {
        // The four sets are shared per instance and cleared here, because they still hold records
        // from the previous call.
        contains.clear();
        duplicate.clear();
        inside.clear();
        intersection.clear();
        for (IntersectionInformation info : intersections) {
            // The geometries on the other side of the intersection from the product.
            GEntity[] intersected = info.getIntersected(product);
            for (int i = 0; i < intersected.length; i++) {
                GEntity geometry = intersected[i];
                if (relevantIntersectionFilter.accept(geometry)) {
                    SEntity parent = getParent(geometry);
                    // Parents that are space groups are skipped, and every other parent must still
                    // pass isForbiddenIntersection, which by default always returns true.
                    if ((!(parent instanceof SSpace) || !((SSpace) parent).isSpaceGroup())
                            && isForbiddenIntersection(parent, product, info)) {
                        IntersectionClass ic = classifyIntersection(product, parent, info);
                        // The record keeps the decomposed parent, the intersected component and
                        // the intersection data; naming and keys later prefer the decomposed
                        // parent.
                        IntersectionRecord record = new IntersectionRecord(decomposedParent, parent, info);
                        switch (ic) {
                            case INSIDE:
                                inside.add(record);
                                break;
                            case CONTAINS:
                                contains.add(record);
                                break;
                            case DUPLICATE:
                                duplicate.add(record);
                                break;
                            default:
                                intersection.add(record);
                                break;
                        }
                    }
                }
            }
        }
        // Problems are created once per call, so each decomposed parent yields its own set of
        // problems.
        problemCreator.createProblemsFromElements(product, duplicate, inside, intersection, contains);
    }

    /**
     * Groups the intersections by the topmost decomposed parent of the intersected components and
     * removes the grouped intersections from <code>inters_list</code>.
     */
    private HashMap<SEntity, HashSet<IntersectionInformation>> groupByDecomposedParent(SProduct product,
                                                                                      HashSet<IntersectionInformation> intersections) {
        // Assigns each intersection to the topmost decomposed parent of its first relevant
        // geometry that has one. Every intersection that touches any member of that parent's
        // decomposition then joins the group at once and is marked as grouped, so later entries
        // from the same decomposition are skipped. The loop iterates the inters_list field, which
        // check also passes in as intersections.
        HashMap<SEntity, HashSet<IntersectionInformation>> result = new HashMap<SEntity, HashSet<IntersectionInformation>>();
        Iterator<IntersectionInformation> intIt = inters_list.iterator();
        HashSet<IntersectionInformation> grouped = new HashSet<IntersectionInformation>();
        // Scratch set reused by getTopmostDecomposedParent for every lookup.
        HashSet<SEntity> related = new HashSet<SEntity>();
        while (intIt.hasNext()) {
            IntersectionInformation info = intIt.next();
            if (grouped.contains(info)) {
                continue;
            }
            GEntity[] intersected = info.getIntersected(product);
            boolean found = false;
            for (int i = 0; i < intersected.length; i++) {
                GEntity geometry = intersected[i];
                if (relevantIntersectionFilter.accept(geometry)) {
                    SEntity topParent = getTopmostDecomposedParent(getParent(geometry), related);
                    if (topParent != null) {
                        HashSet<IntersectionInformation> parentIntersections =
                                getIntersectionsWith(product, getDecompositionGeometries(topParent), intersections);
                        grouped.addAll(parentIntersections);
                        HashSet<IntersectionInformation> existing = result.get(topParent);
                        if (existing == null) {
                            existing = new HashSet<IntersectionInformation>();
                            result.put(topParent, existing);
                        }
                        existing.addAll(parentIntersections);
                        found = true;
                        break;
                    }
                }
            }
            // Removing through the iterator is the only removal allowed during iteration; the
            // removeAll after the loop drops the grouped entries the loop skipped.
            if (found) {
                intIt.remove();
            }
        }
        inters_list.removeAll(grouped);
        return result;
    }

    /**
     * Returns the topmost component that decomposes the given entity, or <code>null</code> if there is none.
     */
    private SEntity getTopmostDecomposedParent(SEntity entity, Set<SEntity> related) {
        // Climbs one SDecomposes step at a time from the entity toward its parents, taking the
        // first related entity at each level, and returns the last one reached. An entity with no
        // decomposing parent yields null; for a member M of sub-assembly S inside assembly A, the
        // result is A.
        SEntity topmost = null;
        SEntity current = entity;
        while (current != null) {
            related.clear();
            // The false direction with depth 1 gives only the direct parent, and related is
            // cleared first because getRelated adds into it.
            current.getRelated(SDecomposes.class, false, SEntity.class, 1, related);
            if (!related.isEmpty()) {
                current = related.iterator().next();
                topmost = current;
                continue;
            }
            current = null;
        }
        return topmost;
    }

    /**
     * Returns the geometries of all components that are directly or indirectly decomposed by the given entity.
     */
    private HashSet<GEntity> getDecompositionGeometries(SEntity entity) {
        // Unlimited depth also collects the members of nested decompositions.
        Set<SEntity> members = new HashSet<SEntity>();
        entity.getRelated(SDecomposes.class, true, SEntity.class, Integer.MAX_VALUE, members);
        HashSet<GEntity> geometries = new HashSet<GEntity>();
        for (SEntity member : members) {
            geometries.add(member.getGeometry());
        }
        return geometries;
    }

    /**
     * Returns the intersections where the product intersects any of the given geometries.
     */
    private HashSet<IntersectionInformation> getIntersectionsWith(SProduct product, Collection<GEntity> geometries,
                                                                  HashSet<IntersectionInformation> intersections) {
        // An intersection is kept when at least one of its geometries on the far side from the
        // product is in the given set.
        HashSet<IntersectionInformation> result = new HashSet<IntersectionInformation>();
        for (IntersectionInformation info : intersections) {
            GEntity[] intersected = info.getIntersected(product);
            for (int i = 0; i < intersected.length; i++) {
                if (geometries.contains(intersected[i])) {
                    result.add(info);
                    break;
                }
            }
        }
        return result;
    }


    /**
     * Declaration order matters because getSorterKey uses the ordinal, so category sorter keys run
     * NO_INTERSECTION 0, INTERSECTION 1, CONTAINS 2, INSIDE 3 and DUPLICATE 4.
     */
    protected enum IntersectionClass {

        NO_INTERSECTION,
        INTERSECTION,
        CONTAINS,
        INSIDE,
        DUPLICATE;

        Integer getSorterKey() {
            return new Integer(ordinal());
        }

    }

    /**
     * Files problems into a category tree. The top level is named after the classifiers of the
     * involved entities, and below it subcategories group problems by intersection class and by
     * size-and-type key. Subclasses supply classify for a single entity.
     * categorizeUncategorizedIssues files the pending intersection groups and then resets the
     * run's shared state.
     */
    protected abstract class TopLevelClassifier {

        protected final MessageFormat categoryNameFormat =
                new MessageFormat(GeometricIntersectionConstraint.this.getString("catTopLevelName"));

        /**
         * When true, setSeverity rates each intersecting pair with getGeometricSeverity instead of
         * a flat NORMAL.
         */
        protected boolean useDimensionsToSetSeverities = false;

        abstract Object classify(Object obj);


        /**
         * The top category is keyed by the joined classifier names, and the subcategory by those
         * names plus the suffix, so problems with the same classifiers but a different suffix land
         * in sibling subcategories.
         */
        protected CategoryAndKey getSecondLevelCategory(Collection classifiers,
                                                        String s) {
            String categoryName = ConstraintUtils.collectionToString(classifiers, true);

            ProblemCategory pc0 = getCategory(categoryName);
            // The name is set again on every call, so a shared category keeps the format from the
            // last call.
            pc0.setName(categoryNameFormat.format(new Object[]{categoryName}));

            String key = categoryName + s;

            ProblemCategory pc1 = getSubCategory(key, pc0);
            return new CategoryAndKey(pc1, key);
        }


        protected Set getTopLevelClassifiers(Problem p) {
            Collection involvedEntities = p.getAllInvolvedEntities();
            // Entities listed only for information do not decide the category.
            involvedEntities.removeAll(p.getForInformationEntities());
            HashSet classifiers = new HashSet(involvedEntities.size());
            for (Entity entity : (Collection<Entity>) involvedEntities) {
                classifiers.add(classify(entity));
            }
            return classifiers;
        }

        /**
         * Gets the second level category of the problem.
         *
         * @param suffix identifies the actual part of the category.
         */
        public CategoryAndKey getSecondLevelCategory(Problem problem, String suffix) {
            return getSecondLevelCategory(getTopLevelClassifiers(problem), suffix);
        }


        /**
         * Joins the distinct classifiers with ";" in the collection's iteration order, using the
         * full name of a Class and toString for anything else.
         */
        protected String getClassifierKey(Collection<Object> classifiers) {
            HashSet distinctClassifiers = new HashSet(classifiers.size());
            StringBuilder key = new StringBuilder();
            for (Iterator classifierIt = classifiers.iterator(); classifierIt.hasNext(); ) {
                Object classifier = classifierIt.next();
                if (distinctClassifiers.contains(classifier)) {
                    continue;
                }
                distinctClassifiers.add(classifier);

                if (classifier instanceof Class) {
                    key.append(((Class) classifier).getName());
                } else {
                    key.append(classifier.toString());
                }
                if (classifierIt.hasNext()) {
                    key.append(";");
                }
            }
            return key.toString();
        }

        /**
         * Builds a readable list of the distinct classifiers: localized class names for classes
         * and display names for entities, with an entity's type added in brackets when includeGuid
         * is set and the type is not null.
         */
        protected String getClassifierPrettyString(Collection<Object> classifiers, boolean includeGuid) {
            ArrayList<String> classifierStrings = new ArrayList<String>();
            HashSet distinctClassifiers = new HashSet(classifiers.size());

            for (Object classifier : classifiers) {
                if (distinctClassifiers.contains(classifier)) {
                    continue;
                }
                distinctClassifiers.add(classifier);

                if (classifier instanceof Class) {
                    classifierStrings.add(SEntity.getLocalizedClassName((Class) classifier));
                } else if (classifier instanceof SEntity) {
                    SEntity entity = (SEntity) classifier;
                    String guid = entity.getType(false);
                    classifierStrings.add(entity.getDisplayName() + (
                            (!includeGuid
                                    || guid == null) ? "" : (" (" + guid + ")")));
                } else {
                    classifierStrings.add(classifier.toString());
                }
            }
            return ConstraintUtils.collectionToString(classifierStrings, true);
        }


        /**
         * Files every pending intersection group and then empties all per-run sets and maps,
         * skipping fields that are still null. A group added after this call waits for the next
         * call.
         */
        public void categorizeUncategorizedIssues() {
            if (intersectionsInOneStorey != null) {
                for (Iterator itemIt = intersectionsInOneStorey.keySet()
                        .iterator(); itemIt.hasNext(); ) {
                    IntersectionGroup item =
                            (IntersectionGroup) intersectionsInOneStorey.get(itemIt.next());
                    String category = "";
                    String topCategoryName = "";
                    String subCategoryName = "";
                    // A group with one problem goes under the plain intersecting-components
                    // category and is named by its type string. A larger group goes under the
                    // different-storey or same-storey category, depending on hasDifferentStoreys,
                    // and is keyed by the group key.
                    if (item.getProblems().size() == 1) {
                        category = "INTERSECTINGCOMPONENTS";
                        topCategoryName = getString("intersectCatName");
                        subCategoryName = "IC" + item.getTypeString();
                    } else if (item.hasDifferentStoreys()) {
                        category = "SIMILARINTERSECTIONSDIFFSTOREY";
                        topCategoryName =
                                getString("similarIntersectionDiffStorey");
                        subCategoryName = "SIDS" + item.key;
                    } else {
                        category = "SIMILARINTERSECTIONSSAMESTOREY";
                        topCategoryName =
                                getString("similarIntersectionSameStorey");
                        subCategoryName = "SISS" + item.key;
                    }
                    for (Iterator probIt = item.getProblems().iterator(); probIt.hasNext(); ) {
                        Problem p = (Problem) probIt.next();
                        setSeverity(p, item);

                        CategoryAndKey catAndKey = getSecondLevelCategory(p, category);

                        ProblemCategory topToSecondCategory = catAndKey.category;
                        topToSecondCategory.setName(topCategoryName);
                        // Intersection categories get sorter key 1, so they sort before the
                        // contains, inside and duplicate categories.
                        topToSecondCategory.setSorterKey(IntersectionClass.INTERSECTION
                                .getSorterKey());

                        // The inner key joins the group prefix with the top-level key, so equal
                        // groups under different classifiers stay apart.
                        ProblemCategory innerCategory = getSubCategory(subCategoryName + catAndKey.key, topToSecondCategory);
                        innerCategory.setName(item.getTypeString());
                        innerCategory.addIssue(p);
                    }

                }
            }
            // Groups spread over several storeys are filed by
            // categorizeIntersectionsInDifferentStories before the maps are cleared.
            if (intersectionsInDifferentStories != null) {
                categorizeIntersectionsInDifferentStories();
            }

            if (intersectionsInDifferentStories != null) {
                intersectionsInDifferentStories.clear();
            }

            if (intersectionsInOneStorey != null) {
                intersectionsInOneStorey.clear();
            }

            if (pendingIntersectionProblems != null) {
                pendingIntersectionProblems.clear();
            }

            if (volumes != null) {
                volumes.clear();
            }


            if (contains != null) {
                contains.clear();
            }
            if (duplicate != null) {
                duplicate.clear();
            }

            if (inside != null) {
                inside.clear();
            }

            if (intersection != null) {
                intersection.clear();
            }

            if (inters_list != null) {
                inters_list.clear();
            }
        }


        /**
         * Files each multi-storey group under the different-storeys category. The subcategory key
         * uses the type string for a single-problem group and the group key otherwise, and each
         * problem's severity is set before it is added.
         */
        protected void categorizeIntersectionsInDifferentStories() {
            for (Iterator itemIt = intersectionsInDifferentStories.values()
                    .iterator(); itemIt.hasNext(); ) {
                IntersectionGroup itemGroup =
                        (IntersectionGroup) itemIt.next();
                String category = "INTERSECTING DIFFERENT STOREY";
                String topCategoryName = "";
                topCategoryName = getString("intersectDiffStoriesCatName");

                String subCategoryName = "IDS" + (itemGroup
                        .getProblems().size() == 1 ?
                        itemGroup.getTypeString() :
                        itemGroup.key);
                for (Iterator probIt = itemGroup.getProblems().iterator(); probIt.hasNext(); ) {
                    Problem p = (Problem) probIt.next();

                    CategoryAndKey ck = getSecondLevelCategory(p, category);

                    ProblemCategory category2 = ck.category;
                    category2.setName(topCategoryName);
                    category2.setSorterKey(IntersectionClass.INTERSECTION
                            .getSorterKey());

                    ProblemCategory category3 = getSubCategory(subCategoryName + ck.key, category2);
                    category3.setName(itemGroup.getTypeString());
                    setSeverity(p, itemGroup);
                    category3.addIssue(p);
                }
            }
        }

        // set the severities for Problem p.
        protected void setSeverity(Problem p, IntersectionGroup group) {
            // Rates each pair of intersecting entities that are not only for information, either
            // as NORMAL or by geometry. It raises the earlier entity's component rating to at
            // least that value, assigns each entity the worst rating among its pairs with earlier
            // entities, and sets the problem to the worst pair rating, or MINOR when no pair
            // intersects. With useMajorSeverity set, a problem already rated MAJOR is left
            // unchanged.
            IssueSeverity worstSeverity = IssueSeverity.MINOR;
            if (problemCreator.useMajorSeverity
                    && IssueSeverity.MAJOR == p.getSeverity()) {
                // no changes
                return;
            }

            Set involvedEntities = p.getInvolvedEntities();
            involvedEntities.removeAll(p.getForInformationEntities());
            SEntity[] entities = (SEntity[]) involvedEntities.toArray(new SEntity[involvedEntities.size()]);
            // Each entity is paired with the ones before it, so every unordered pair is tested
            // once. For entities A, B and C where only B and C intersect, with rating R: A and B
            // are first assigned MINOR, B is raised to R if R ranks above its rating, C is
            // assigned R, and the problem gets R if R ranks above MINOR.
            for (int i = 0; i < entities.length; ++i) {
                SEntity e1 = entities[i];
                IssueSeverity worstRelatedSeverity = IssueSeverity.MINOR;
                for (int j = 0; j < i; ++j) {
                    SEntity e2 = entities[j];
                    if (areIntersected(e1, e2) || areIntersected(e2, e1)) {
                        IssueSeverity intersectionSeverity =
                                useDimensionsToSetSeverities ?
                                        getGeometricSeverity(e1, e2) :
                                        IssueSeverity.NORMAL;
                        IssueSeverity existingSeverity =
                                p.getComponentState(e2).getSeverity();
                        if (existingSeverity == null
                                || intersectionSeverity.compareTo(existingSeverity) > 0) {
                            p.assignSeverity(e2, intersectionSeverity);
                        }
                        if (intersectionSeverity.compareTo(worstSeverity) > 0) {
                            worstSeverity = intersectionSeverity;
                        }
                        if (intersectionSeverity.compareTo(worstRelatedSeverity) > 0) {
                            worstRelatedSeverity = intersectionSeverity;
                        }
                    }
                }
                // Assigned unconditionally, so this replaces the entity's rating; only later pairs
                // can raise it again, through the existing-severity test above.
                p.assignSeverity(e1, worstRelatedSeverity);
            }
            p.setSeverity(worstSeverity);
        }



        /**
         * Rates a pair from its geometry types and from how many of the two entities belong to
         * architecture models. Parallel pairs are MAJOR unless at least one entity is
         * architectural and either is thinner than 25. Perpendicular pairs are MINOR when both are
         * linear and both thinner than 25, when both are planar and both architectural, or, for
         * mixed shapes, when exactly one is architectural. Otherwise, both shortest dimensions
         * above 200 with no architectural member give MAJOR, and everything else is NORMAL.
         */
        protected IssueSeverity getGeometricSeverity(SEntity e1, SEntity e2) {
            final double MIN_RELEVANT_DIMENSION = 25;
            final double MIN_RELEVANT_LONG_DIMENSION = 200;
            GeometryType gt1 = new GeometryType(e1);
            GeometryType gt2 = new GeometryType(e2);
            BuildingIndustryDomains domain = BuildingIndustryDomains.ARCHITECTURE;
            int nArchModels = countDomainMatches(e1, e2, domain);
            if (!gt1.isUndefined() && !gt2.isUndefined()) {
                // Example: two parallel elements from an architecture model, one of them 20 thick,
                // give MINOR; the same pair with thicknesses 30 and 40 gives MAJOR.
                if (gt1.isParallel(gt2)) {
                    if (nArchModels > 0
                            && (gt1.getShortestDim() < MIN_RELEVANT_DIMENSION || gt2.getShortestDim() < MIN_RELEVANT_DIMENSION)) {
                        return IssueSeverity.MINOR;
                    } else {
                        return IssueSeverity.MAJOR;
                    }
                }
                if (gt1.isPerpendicular(gt2)) {
                    if (gt1.isLinear() && gt2.isLinear()) {
                        if (gt1.getShortestDim() < MIN_RELEVANT_DIMENSION && gt2.getShortestDim() < MIN_RELEVANT_DIMENSION) {
                            return IssueSeverity.MINOR;
                        }
                    } else if (gt1.isPlanar() && gt2.isPlanar()) {
                        if (nArchModels == 2) {
                            return IssueSeverity.MINOR;
                        }
                    } else if (nArchModels == 1) {
                        return IssueSeverity.MINOR;
                    }
                }
            }
            if (gt1.getShortestDim() > MIN_RELEVANT_LONG_DIMENSION
                    && gt2.getShortestDim() > MIN_RELEVANT_LONG_DIMENSION
                    && nArchModels == 0) {
                return IssueSeverity.MAJOR;
            }
            return IssueSeverity.NORMAL;
        }

        private BuildingIndustryDomains getDomain(SEntity entity) {
            // The entity's model is cast to SModel to read its building industry domain.
            return ((SModel) (Object) entity.getModel()).getDomain();
        }

        private int countDomainMatches(SEntity entity1, SEntity entity2, BuildingIndustryDomains domain) {
            // Counts 0, 1 or 2, depending on how many of the two entities' models are in the
            // domain.
            return (getDomain(entity1) == domain ? 1 : 0) + (getDomain(entity2) == domain ? 1 : 0);
        }
    }


    /**
     * Pairs a subcategory with the key it was found under, so callers can build keys for deeper
     * categories that stay unique per top-level classification.
     */
    protected static class CategoryAndKey {

        protected final ProblemCategory category;
        protected final Object key;


        CategoryAndKey(ProblemCategory problemcategory, Object obj) {
            category = problemcategory;
            key = obj;
        }
    }

    /**
     * Tests each pair of SEntity elements once and collects the one that encloses the other: an
     * INSIDE result marks the pair's second entity, and a CONTAINS result marks the first. Pairs
     * of two distribution elements, duplicate intersections and pairs whose earlier entity is
     * already collected are skipped. The detector is taken from Java3dInterface.getInstance()
     * without a null test, so an instance must exist.
     */
    protected HashSet<SEntity> getContainingComponents(Entity[] entities) {
        HashSet<SEntity> containing = new HashSet<SEntity>();
        J3dInterferenceDetector detector = Java3dInterface.getInstance().getInterferenceDetector();
        for (int i = 0; i < entities.length; ++i) {
            if (!(entities[i] instanceof SEntity)) {
                continue;
            }
            SEntity e1 = (SEntity) entities[i];
            for (int j = 0; j < entities.length && j < i; ++j) {
                if (entities[i] == (entities[j])) {
                    continue;
                }
                if (!(entities[j] instanceof SEntity)) {
                    continue;
                }
                // Two distribution elements are never reported as containing each other.
                if ((Object) entities[i] instanceof SDistributionElement
                        && (Object) entities[j] instanceof SDistributionElement) {
                    continue;
                }
                if (containing.contains(entities[j])) {
                    continue;
                }
                SEntity e2 = (SEntity) entities[j];

                // A null result means the detector knows no intersection for the pair.
                Set intersections = detector.getIntersectionInfo(e1, e2);
                if (intersections != null) {
                    Iterator intIt = intersections.iterator();
                    while (intIt.hasNext()) {
                        IntersectionInformation ip = (IntersectionInformation) intIt.next();
                        if (ip.isDuplicate()) {
                            continue;
                        }
                        IntersectionClass ic = classifyIntersection(e1, e2, ip);
                        switch (ic) {
                            case INSIDE:
                                containing.add(e2);
                                break;
                            case CONTAINS:
                                containing.add(e1);
                                break;
                        }
                    }
                }
            }
        }
        return containing;
    }

    /**
     * True when any intersection the detector records for the pair passes isForbiddenIntersection;
     * with the default, which returns true, any recorded intersection counts.
     */
    protected boolean areIntersected(SEntity e1, SEntity e2) {
        for (IntersectionInformation info : (Set<IntersectionInformation>) (Set) Java3dInterface.getInstance()
                .getInterferenceDetector().getIntersectionInfo(e1, e2)) {
            if (isForbiddenIntersection(e1, e2, info)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Distribution elements, and coverings in a building-service domain, prefer the label of their
     * system, then the name of their layer if it holds a value, then their own label. Every other
     * entity, and any of these with none of the three, uses its type string. The result names and
     * keys the size categories in createKeyForCategory.
     */
    protected String getBestType(SEntity e) {
        String guid = null;
        if (((Object) e instanceof SDistributionElement)
                || ((Object) e instanceof SCovering
                    && BuildingIndustryDomains.isBuildingServiceDomain(e))) {
            SSystem system = e.getSystem();
            guid = system != null ? system.getLabel() : null;
            if (guid == null) {
                Layer layer = e.getLayer();
                guid = layer != null && layer.name.isValue() ? layer.name
                        .getStringValue() : null;
            }
            if (guid == null) {
                guid = e.getLabel();
            }
        }
        if (guid == null) {
            guid = e.getType(true);
        }
        return guid;
    }


    /**
     * Appends one formatted description of an intersection to the comment, with the larger of
     * depth and width placed first. For depth 300 and width 1200, the arguments are the two names,
     * 1200, 300, the height and the volume, each formatted with the current unit settings.
     */
    protected void appendIntersectionInformationToComment(StringBuffer comment, Entity obj1,
                                                          Entity obj2, IntersectionInformation ii,
                                                          IntersectionClass ic) {
        double biggerDim = ii.getDepth();
        double smallerDim = ii.getWidth();
        if (ii.getWidth() > biggerDim) {
            biggerDim = ii.getWidth();
            smallerDim = ii.getDepth();
        }

        LengthFormat format = UnitSettingPlugin.getInstance().getLengthFormat();
        // Negative volumes from the detector are shown as zero.
        double volume = Math.max(0.0D, ii.getVolume(IntersectionInformation.VOLUME_POLYHEDRON));
        String volumeString = volume >= 0.0D ?
                UnitSettingPlugin.getInstance().getVolumeFormat().format(volume) :
                "";

        String args[] = {obj1.getDisplayName(), obj2.getDisplayName(),
                format.format(new Double(biggerDim)),
                format.format(new Double(smallerDim)),
                format.format(new Double(ii.getHeight())), volumeString};
        commentFormat.format(args, comment, new FieldPosition(comment.length()));
    }



    protected String getInsideCategoryName() {
        return getString("insideCatName");
    }



    /**
     * Stores the ids of the components that contain other involved components under the problem's key.
     */
    protected void mapKeyToContainingComponents(Problem p, Entity[] entities) {
        // Each id is followed by ";", as in "17;42;", and nothing is stored when no component
        // contains another.
        HashSet<SEntity> containingComponents = getContainingComponents(entities);
        if (!containingComponents.isEmpty()) {
            StringBuilder componentIds = new StringBuilder();
            for (SEntity e : containingComponents) {
                componentIds.append(e.getId()).append(';');
            }
            componentsByKey.put(p.getKey(), componentIds.toString());
        }
    }

    /**
     * Sets a location only when the problem has none yet. Doors and windows use the spaces of
     * their opening, which are also linked to the problem. Otherwise, or when no opening space is
     * found, the location comes from the intersection's bounding box for the entity, and the
     * floors it resolves to are linked instead.
     */
    protected void initLocation(Entity entity, Problem problem, IntersectionInformation info) {
        if (problem.getLocation(false) == null) {
            String location = null;
            if (entity instanceof SDoor || entity instanceof SWindow) {
                HashSet openingSpaces = new HashSet();
                ConstructionUtils.getOpeningSpaces((SElement) entity, openingSpaces);
                if (!openingSpaces.isEmpty()) {
                    LocationUtils.createRelationsBetweenProblemAndLocations(problem, openingSpaces);
                    location = LocationUtils.getLocationWithSpaces(openingSpaces);
                }
            }
            if (location == null) {
                Point min = new Point();
                Point max = new Point();
                // min and max receive the bounding box of the intersection as seen from this
                // entity.
                info.getBoundingBox((SEntity) entity, min, max);
                HashSet floor = new HashSet();
                location = LocationUtils.getLocation(min, max, floor);
                LocationUtils.createRelationsBetweenProblemAndLocations(problem, floor);
            }
            problem.setLocation(location);
        }
    }

    /**
     * Holds the result of createKeyForCategory: the rounded average volume, the full category key,
     * and the type part of the key used as the display name.
     */
    protected static class VolumeAndKey {

        protected final Double volume;
        protected final String key;
        protected final String typeString;

        VolumeAndKey(Double volume, String key, String typeString) {
            this.volume = volume;
            this.key = key;
            this.typeString = typeString;
        }
    }


    /**
     * Turns the classified record sets of one product into problems. Each set is split into
     * problems, and each problem gets a key from its entities, a generated comment with
     * intersection sizes, a location and a category. Intersection problems are held in storey
     * groups until TopLevelClassifier files them later.
     */
    protected class ProblemCreator {

        /**
         * When set, duplicate, inside and contains problems are rated MAJOR, and setSeverity
         * leaves problems already rated MAJOR unchanged.
         */
        boolean useMajorSeverity;

        public void createProblemsFromElements(SEntity parent, Set<IntersectionRecord> duplicate,
                                               Set<IntersectionRecord> inside,
                                               Set<IntersectionRecord> intersection,
                                               Set<IntersectionRecord> containing) {

            // The sets are processed in this fixed order, and each is changed along the way:
            // records are removed from a split intersection set, and a parent record is added to
            // any set passed on whole.
            createProblemsOfClass(parent, duplicate, IntersectionClass.DUPLICATE);
            createProblemsOfClass(parent, inside, IntersectionClass.INSIDE);
            createProblemsOfClass(parent, intersection, IntersectionClass.INTERSECTION);
            createProblemsOfClass(parent, containing, IntersectionClass.CONTAINS);

        }

        /**
         * A set of duplicate, inside or contains records, or a single intersection record, becomes
         * one problem. Several intersection records are split greedily: each round builds, for
         * every record, the group of records that intersect it, turns the best group by
         * RecordSetComparator into a problem and removes it from the set. The loop stops when the
         * best group has one member or one record is left, and each remaining record then becomes
         * its own problem.
         */
        private void createProblemsOfClass(SEntity parent, Set<IntersectionRecord> records, IntersectionClass ic) {
            if (records.size() == 0) {
                return;

            } else if (records.size() == 1 || ic != IntersectionClass.INTERSECTION) {
                createProblemFromElements(parent, records, ic);
            } else {

                IntersectionRecord[] array = records.toArray(new IntersectionRecord[records.size()]);
                // Sorting fixes the order in which candidate groups are tried, so ties resolve the
                // same way on each run.
                Arrays.sort(array);
                Comparator<Set<IntersectionRecord>> comparator = new RecordSetComparator();

                while (records.size() > 1) {
                    Set<IntersectionRecord> bestGroup = null;
                    for (IntersectionRecord ir : array) {
                        Set<IntersectionRecord> group = findIntersectingGroup(ir, records);
                        // RecordSetComparator sorts larger groups first, so the group with the
                        // most distinct components wins; among equal sizes, the one with the
                        // lowest ids wins, and the first one tried wins an exact tie.
                        if (bestGroup == null || comparator.compare(group, bestGroup) < 0) {
                            bestGroup = group;
                        }
                    }

                    // A best group of one means no record intersects another, so the remaining
                    // records are reported singly.
                    if (bestGroup.size() == 1) {
                        break;
                    }
                    createProblemFromElements(parent, bestGroup, ic);
                    records.removeAll(bestGroup);
                }
                // One reused set carries each leftover record; createProblemFromElements adds the
                // parent record to it, and the clear removes that again.
                Set<IntersectionRecord> set = new HashSet<IntersectionRecord>();
                for (IntersectionRecord ibfr : records) {
                    set.clear();
                    set.add(ibfr);
                    createProblemFromElements(parent, set, ic);
                }
            }
        }

        /**
         * Returns the given record together with the records whose components intersect its component.
         */
        private Set<IntersectionRecord> findIntersectingGroup(IntersectionRecord singleton,
                                                              Set<IntersectionRecord> collection) {
            SEntity first = singleton.getEntity();
            // The singleton goes in first, so the result is never empty.
            Set<IntersectionRecord> result = new HashSet<IntersectionRecord>(collection.size());
            result.add(singleton);

            for (IntersectionRecord ir : collection) {
                SEntity other = ir.getEntity();
                if (ir != singleton && areIntersected(first, other) || areIntersected(other, first)) {
                    result.add(ir);
                }
            }
            return result;
        }

        /**
         * Creates the problem keyed by the record entities plus the parent, then fills in its
         * location, comment and name and files it according to its class. The given set gains a
         * record for the parent, so it must be modifiable. An empty set returns null.
         */
        protected Problem createProblemFromElements(SEntity parent, Set<IntersectionRecord> records,
                                                    IntersectionClass ic) {

            if (records.size() == 0) {
                return null;
            }
            IntersectionRecord baseRecord = records.iterator().next();
            // The parent record shares the first record's intersection data, so the parent joins
            // the key and the location is taken from that data.
            IntersectionRecord parentRecord = new IntersectionRecord(parent, baseRecord.getInformation());
            records.add(parentRecord);

            Entity entities[] = toEntityArray(records);

            Problem result = createProblem(
                    ConstraintUtils.createKeyFromCollection(entities),
                    IssueSeverity.NORMAL);
            // Containing components are tracked only for problems that are not duplicates.
            if (ic != IntersectionClass.DUPLICATE) {
                mapKeyToContainingComponents(result, entities);
            }

            initLocation(parent, result, baseRecord.getInformation());

            StringBuffer comment = new StringBuffer(getString("intrusionDimensionHeader"));

            IntersectionRecord[] array = records.toArray(new IntersectionRecord[records.size()]);

            // loop over all entities
            for (int index = 0; index < array.length; index++) {
                SEntity intruding = array[index].getEntity();
                // container is the record's decomposed parent when there is one, so intersections
                // are described against the assembly rather than against its member.
                SEntity container = array[index].getDecomposedParent() != null ? array[index].getDecomposedParent() : intruding;
                SEntity intruded;
                result.addEntity(intruding);

                // duplicates are described by their first pair only
                if (ic == IntersectionClass.DUPLICATE && index >= 2) {
                    // For duplicates, only the records at indices 0 and 1 are described; later
                    // records are still added to the problem above.
                    continue;
                }

                // Each record is described against every earlier record, so n records give up to
                // n(n-1)/2 lines. Pairs with the same dominant entity, and records from index 40
                // on, add no lines.
                for (int friendIndex = 0; friendIndex < index; friendIndex++) {
                    SEntity friend = array[friendIndex].getDecomposedParent();
                    SEntity friendEntity = array[friendIndex].getEntity();
                    intruded = friend != null ? friend : friendEntity;
                    //avoiding the same pair
                    result.addEntity(intruded);
                    if (intruded == intruding || container == intruded || index >= 40) {
                        continue;
                    }

                    IntersectionInformation ii = array[friendIndex].getInformation();
                    if (ii == null) {
                        continue;
                    }

                    // Whichever direction isForbiddenIntersection accepts decides which entity is
                    // named first in the line.
                    if (isForbiddenIntersection(intruding, friendEntity, ii)) {
                        appendIntersectionInformationToComment(comment, intruded, container, ii, ic);
                        if (friendIndex < array.length - 2) {
                            comment.append("\n");
                        }
                    } else if (isForbiddenIntersection(friendEntity, intruding, ii)) {
                        appendIntersectionInformationToComment(comment, container, intruded, ii, ic);
                        if (friendIndex < array.length - 2) {
                            comment.append("\n");
                        }
                    }
                }
            }

            result.setGeneratedComment(comment.toString());

            switch (ic) {
                case DUPLICATE: {

                    // The name lists the dominant entities of all records, including the parent
                    // record.
                    Object[] arrayForDuplicate = {createListFromCollection(records)};
                    result.setName(getString("duplicateProblemName", arrayForDuplicate));
                    if (useMajorSeverity) {
                        result.setSeverity(IssueSeverity.MAJOR);
                    }

                    String catName = getString("duplicateCatName");

                    CategoryAndKey ck = topLevelClassifier.getSecondLevelCategory(result,
                            IntersectionClass.DUPLICATE.name());
                    ProblemCategory secondSubCategory = ck.category;
                    secondSubCategory.setSorterKey(IntersectionClass.DUPLICATE.getSorterKey());
                    secondSubCategory.setName(catName);

                    // Duplicate subcategories are keyed by size and types, so duplicates of equal
                    // size and the same types share one subcategory.
                    VolumeAndKey vak = this.createKeyForCategory(records, true);

                    ProblemCategory firstSubCategory = getSubCategory(IntersectionClass.DUPLICATE.name() + vak.key, secondSubCategory);
                    // The subcategory's sorter key keeps the largest record count seen; groups of
                    // 2, then 4, then 3 records leave 4.
                    Comparable comparison = firstSubCategory.getSorterKey();
                    if (comparison instanceof Integer) {
                        int oldInt = ((Integer) comparison).intValue();
                        if (records.size() > oldInt) {
                            firstSubCategory.setSorterKey(new Integer(records.size()));
                        }

                    } else {
                        firstSubCategory.setSorterKey(new Integer(records.size()));
                    }

                    firstSubCategory.setName(vak.typeString);
                    firstSubCategory.addIssue(result);
                    // Problems sort by average volume times record count; 0.5 with 3 records, for
                    // example, gives 1.5.
                    result.setSorterKey(new Double(vak.volume.doubleValue() * records.size()));

                    pendingIntersectionProblems.remove(result);

                    break;
                }
                case INSIDE:
                // Contains problems are filed under the inside category and named the same way as
                // inside problems.
                case CONTAINS: {

                    Object[] nameArgs = {createListFromCollection(records)};
                    result.setName(getString("insideProblemName", nameArgs));

                    if (useMajorSeverity) {
                        result.setSeverity(IssueSeverity.MAJOR);
                    }
                    String catName = getString("insideCatName");

                    CategoryAndKey ck = topLevelClassifier.getSecondLevelCategory(
                            result, IntersectionClass.INSIDE.name());
                    ProblemCategory secondSubCategory = ck.category;
                    secondSubCategory.setSorterKey(IntersectionClass.INSIDE.getSorterKey());
                    secondSubCategory.setName(catName);

                    VolumeAndKey vak = this.createKeyForCategory(records, true);

                    ProblemCategory firstSubCategory =
                            getSubCategory(IntersectionClass.INSIDE.name() + vak.key, secondSubCategory);
                    firstSubCategory.setName(vak.typeString);
                    firstSubCategory.addIssue(result);

                    pendingIntersectionProblems.remove(result);

                    break;
                }
                case INTERSECTION: {

                    //to add the problem to the category later
                    if (pendingIntersectionProblems.contains(result)) {
                        // A problem already grouped in this run stays in its group, so only its
                        // first creation places it.
                        break;
                    }
                    pendingIntersectionProblems.add(result);

                    Object messageArgs[] = {createListFromCollection(records)};
                    result.setName(getString("intersectProblemName", messageArgs));

                    // Collects one value per record: the storey object of its component, or its
                    // bottom elevation when that object is a product, so records on one storey
                    // yield one value.
                    HashSet hashSet = new HashSet();
                    for (IntersectionRecord ibfr : records) {
                        SEntity elem = ibfr.getEntity();
                        Object obj2 = ConstructionUtils.getStoreyObject(elem);
                        if (obj2 instanceof SProduct) {
                            obj2 = ((SProduct) obj2).bottomElevation.getValue();
                        }
                        hashSet.add(obj2);
                    }

                    // One distinct value sends the problem to the same-storey map, and more than
                    // one sends it to the different-storey map.
                    HashMap hashmap =
                            hashSet.size() <= 1 ?
                                    intersectionsInOneStorey :
                                    intersectionsInDifferentStories;
                    VolumeAndKey vak = createKeyForCategory(records, true);

                    // Intersection problems sort by their rounded average intersection volume.
                    result.setSorterKey(vak.volume);

                    IntersectionGroup group = (IntersectionGroup) hashmap.get(vak.key);
                    if (group == null) {
                        // A new group starts from this problem and the parent record's
                        // intersection volume, and a later problem with the same key joins it.
                        group = new IntersectionGroup(result, ic, vak.key,
                                vak.typeString, parentRecord.getInformation().getVolume(IntersectionInformation.VOLUME_POLYHEDRON));
                        hashmap.put(vak.key, group);

                    } else {
                        group.addProblem(result);
                    }
                    break;
                }
                default: {

                }
            }

            return result;
        }


        /**
         * Builds the category key from the records' average intersection size and the types of
         * their dominant entities. With incorporateVolume, the key reads
         * "volume$width$depth$height$types", each average rounded by the current volume or length
         * unit, and typeString holds only the type part; without it, the key is the type list
         * alone. For volumes 0.2 and 0.4 and widths 100 and 300, the averages before rounding are
         * 0.3 and 200.
         */
        protected VolumeAndKey createKeyForCategory(Collection collection, boolean incorporateVolume) {
            // The shared scratch set is emptied because it still holds the previous call's
            // entities.
            involvedEntities.clear();

            double totalVolume = 0.0D;
            double totalWidth = 0.0D;
            double totalDepth = 0.0D;
            double totalHeight = 0.0D;

            for (Iterator recordIt = collection.iterator(); recordIt.hasNext(); ) {
                IntersectionRecord record = (IntersectionRecord) recordIt.next();
                IntersectionInformation ii = record.getInformation();
                totalVolume += ii.getVolume(IntersectionInformation.VOLUME_POLYHEDRON);

                totalWidth += ii.getWidth();
                totalDepth += ii.getDepth();
                totalHeight += ii.getHeight();

                SEntity dominant = record.getDecomposedParent() != null ? record.getDecomposedParent() : record.getEntity();

                involvedEntities.add(dominant);
            }

            double averageVolume = totalVolume / collection.size();
            double averageWidth = totalWidth / collection.size();
            double averageDepth = totalDepth / collection.size();
            double averageHeight = totalHeight / collection.size();

            //the averages are rounded with the unit settings
            averageVolume = UnitSettingPlugin.getInstance().getVolumeFormat().getUnitType()
                    .getRoundedInternalValue(averageVolume);

            LengthUnitType lengthUnit = UnitSettingPlugin.getInstance().getLengthFormat().getUnitType();
            averageWidth = lengthUnit.getRoundedInternalValue(averageWidth);
            averageDepth = lengthUnit.getRoundedInternalValue(averageDepth);
            averageHeight = lengthUnit.getRoundedInternalValue(averageHeight);

            //volumes are added to the set
            Double roundedVolume = new Double(averageVolume);
            // Every rounded average is recorded in volumes, whether or not it becomes part of the
            // key.
            volumes.add(roundedVolume);

            StringBuilder key = new StringBuilder(30);

            if (incorporateVolume) {
                key.append(averageVolume);
                key.append('$').append(averageWidth).append('$').append(averageDepth).append('$').append(averageHeight).append('$');
            }

            int suffixStart = key.length();

            // With the volume in the key, types are kept once per entity in the entities' sorted
            // order; without it, repeated types collapse.
            Collection categoryStrings = incorporateVolume ? (new ArrayList()) : (new HashSet());
            for (Iterator elemIt = involvedEntities.iterator(); elemIt.hasNext(); ) {
                SEntity involvedEntity = (SEntity) elemIt.next();
                categoryStrings.add(getBestType(involvedEntity));
            }
            key.append(ConstraintUtils.collectionToString(categoryStrings, true));

            String keyString = key.toString();
            // Everything after the size prefix, that is, the type list, becomes the display name.
            String typeString = key.substring(suffixStart);
            return new VolumeAndKey(roundedVolume, keyString, typeString);
        }


        /**
         * Deletes problems whose components are drawn from a larger touched problem, visiting
         * problems with the most key ids first. For a key of three to six ids, every
         * sub-combination of at least two ids, built in key order, is looked up as a key, and the
         * matching problem is deleted. For seven or more ids, every other problem whose ids all
         * occur in the key is deleted. Deleted and untouched problems never act as the larger
         * problem.
         */
        protected void clearRedundantIssues() {
            ArrayList<Integer> ids = new ArrayList<Integer>();
            Problem[] ps = sortProblems(getProblems());
            for (Problem p : ps) {
                if (p.isDeleted() || !p.isTouched()) {
                    continue;
                }

                String keyString = p.getKey().toString();
                // ids is reused for every problem and overwritten here.
                ProblemByKeySizeComparator.parseIds(keyString, ids);

                //groups of up to six elements have their sub-combinations removed,
                //larger groups remove the problems made from their subsets
                int maxCombinationSize = 7;
                // Example: key "4;9;12" produces the candidate keys "4;9", "4;12" and "9;12", and
                // the equality test skips the full key itself.
                if (ids.size() > 2 && ids.size() < maxCombinationSize) {
                    boolean[] booleanArray = new boolean[ids.size()];
                    boolean next = true;
                    while (next) {
                        StringBuilder newKeyBuilder = new StringBuilder(ids.size() * 3);
                        int newSize = 0;
                        for (int i = 0; i < booleanArray.length; ++i) {
                            if (booleanArray[i]) {
                                newKeyBuilder.append(ids.get(i)).append(';');
                                ++newSize;
                            }
                        }
                        //the single element is not considered
                        if (newSize > 1) {
                            // Drops the trailing ";" so the candidate matches the key format.
                            newKeyBuilder.deleteCharAt(newKeyBuilder.length() - 1);
                            String newKey = newKeyBuilder.toString();
                            if (!newKey.equals(keyString)) {
                                Problem toBeDeleted = getProblem(newKey);
                                if (toBeDeleted != null) {
                                    toBeDeleted.delete();
                                }
                            }
                        }
                        // Advances to the next subset; the loop ends after the subset with every
                        // id selected has been processed.
                        next = nextCombination(booleanArray);
                    }
                } else if (ids.size() >= maxCombinationSize) {
                    //removing existing problems,
                    //what are made from ids, if ids are a bigger group of existing ids
                    HashSet<Integer> allIds = new HashSet<Integer>(ids);
                    // Reused for each other problem's ids, because parseIds clears it first.
                    HashSet<Integer> smallerIds = new HashSet<Integer>();
                    for (Problem bp : getProblems()) {
                        if (bp == p) {
                            continue;
                        }
                        ProblemByKeySizeComparator.parseIds(bp.getKey().toString(), smallerIds);
                        if (allIds.containsAll(smallerIds)) {
                            bp.delete();
                        }
                    }
                }
            }
        }

        /**
         * ProblemByKeySizeComparator puts problems with more key ids first.
         */
        private Problem[] sortProblems(Collection<Problem> col) {
            Problem[] problems = col.toArray(new Problem[col.size()]);
            Arrays.sort(problems, new ProblemByKeySizeComparator());
            return problems;
        }


        /**
         * Treats the array as a binary counter, with index 0 as the lowest bit, and adds one:
         * leading true entries are cleared and the first false entry is set. For length 3,
         * starting from all false, the sequence is 100, 010, 110, 001, 101, 011, 111; from 111 it
         * clears every entry and returns false.
         */
        private boolean nextCombination(boolean[] combination) {
            int i = 0;
            while (i < combination.length && combination[i]) {
                combination[i] = false;
                ++i;
            }
            if (i < combination.length) {
                combination[i] = true;
                return true;
            }
            return false;
        }

    }


    public void addForbiddenClass(Class clazz) {
        forbiddenClasses.add(clazz);
    }

    /**
     * Replaces the list, so the default SProduct entry is dropped unless the collection contains
     * it; every element must be a Class.
     */
    public void setForbiddenClasses(Collection col) {
        forbiddenClasses.clear();
        for (Iterator i = col.iterator(); i.hasNext(); ) {
            Class clazz = (Class) i.next();
            addForbiddenClass(clazz);
        }
    }



    /**
     * Return true if this matches a forbidden intersection, otherwise false.
     * By default every intersection is forbidden.
     *
     * @param e1   The first entity in the comparison.
     * @param e2   The second entity in the comparison.
     * @param info The intersection info between the given entities.
     */
    protected boolean isForbiddenIntersection(SEntity e1, SEntity e2, IntersectionInformation info) {
        return true;
    }

    /**
     * Gets the parent object for the given entity.
     */
    protected SEntity getParent(GEntity e) {
        // The first geometry owner found through SHasGeometry is used; when there is none, the
        // geometry's own parent is cast to SEntity.
        SEntity parent = null;
        for (Iterator i = e.getRelated(SHasGeometry.class, false).iterator(); i
                .hasNext(); ) {
            parent = (SEntity) i.next();
            break;
        }
        if (parent == null) {
            parent = (SEntity) (e.getParent());
        }
        return parent;
    }


    /**
     * Returns true, if a particular component is directly or indirectly
     * decomposed by another component.
     */
    protected boolean isMemberOfDecomposedParent(SEntity e, SEntity parent) {
        // Searches the decomposition below e to any depth, so in check this is true when the
        // product belongs to the candidate parent directly or through nested assemblies.
        return e.getRelated(SDecomposes.class, true, SEntity.class, Integer.MAX_VALUE).contains(parent);
    }


    /**
     * Modifies the points in the given array to contain the 8 corner points of the bounding box indicated
     * by the given min and max parameters.
     */
    private static void setBoxCorners(Point3d min, Point3d max, Point3d[] result) {
        result[0].set(min.x, min.y, min.z);
        result[1].set(max.x, min.y, min.z);
        result[2].set(max.x, max.y, min.z);
        result[3].set(min.x, max.y, min.z);
        result[4].set(min.x, min.y, max.z);
        result[5].set(max.x, min.y, max.z);
        result[6].set(max.x, max.y, max.z);
        result[7].set(min.x, max.y, max.z);
    }

    /**
     * Return true if more than four corners of the bounding box of the first entity lie inside the bounding box
     * of the second entity, enlarged by one unit on each side.
     */
    public static boolean isBoundingBoxInside(SEntity e1, SEntity e2) {
        // The test bounds belong to e2, widened by one unit on every side so that boxes touching
        // within that tolerance still count. At least five of e1's eight corners must fall inside.
        // A box that sticks out of e2 across one face has only four corners inside and fails.
        Point3d firstMin = new Point3d();
        Point3d firstMax = new Point3d();
        ModelSearchTreePlugin.getInstance().getBounds(e2, firstMin, firstMax);
        firstMin.x -= 1;
        firstMin.y -= 1;
        firstMin.z -= 1; firstMax.x += 1;
        firstMax.y += 1;
        firstMax.z += 1;
        BoundingBox first = new BoundingBox(firstMin, firstMax);

        Point3d secondMin = new Point3d();
        Point3d secondMax = new Point3d();
        ModelSearchTreePlugin.getInstance().getBounds(e1, secondMin, secondMax);

        // boxCorners is one static array shared by all callers, so filling and reading it is
        // guarded by its lock.
        synchronized (boxCorners) {
            setBoxCorners(secondMin, secondMax, boxCorners);
            int numIn = 0;
            for (int i = 0; i < boxCorners.length; ++i) {
                if (first.intersect(boxCorners[i])) {
                    ++numIn;
                }
            }
            return numIn > 4;
        }
    }

    private static double getVolume(SEntity e) {
        double volume;

        // The volume of the filled element is used if there is one.
        // Elements and spaces use their volume property, other
        // entities a computed quantity.
        volume = 0;

        // getRelated returns a sorted set, so first() takes the lowest related entity in that
        // order.
        SortedSet fills = e.getRelated(SFills.class);
        if (fills.size() > 0) {
            e = ((SEntity) fills.first());
        }

        if (e instanceof SElement) {
            volume = ((SElement) e).volume.getDoubleValue();
        } else if (e instanceof SSpace) {
            volume = ((SSpace) e).volume.getDoubleValue();
        } else {
            volume = QtoUtils.getVolume(e);
        }
        return volume;
    }

    /**
     * Determine a classification for an intersection between two entities.
     */
    protected IntersectionClass classifyIntersection(SEntity e1, SEntity e2,
                                                     IntersectionInformation info) {

        // Duplicates flagged by the detector are classified without any volume test.
        if (info.isDuplicate()) {
            return IntersectionClass.DUPLICATE;
        }

        double avolume = info.getVolume(IntersectionInformation.VOLUME_POLYHEDRON);

        // With volume-based checks on, a contact without volume counts as no intersection.
        if (avolume == 0 && isUseVolume()) {
            return IntersectionClass.NO_INTERSECTION;
        }

        double avolume1 = getVolume(e1);
        double avolume2 = getVolume(e2);

        // vol is the smallest of the intersection volume and the two component volumes, so the
        // differences v1 - vol and v2 - vol below are never negative.
        double vol = Math.min(Math.min(avolume, avolume1), avolume2);

        final double DUPLICATE_THRESHOLD = 0.02;
        final double INSIDE_CONTAINMENT_THRESHOLD = 0.10;
        final double CONTAINMENT_THRESHOLD = 0.10;
        // test if duplicate
        if (Math.abs(vol - avolume2) / avolume2 < INSIDE_CONTAINMENT_THRESHOLD
                && Math.abs(vol - avolume1) / avolume1 < CONTAINMENT_THRESHOLD
                && Math.abs(avolume2 - avolume1) / avolume2 < DUPLICATE_THRESHOLD
                && (isBoundingBoxInside(e1, e2) || isBoundingBoxInside(e2, e1))) {
            // Duplicate when both volumes are within 10% of the shared volume, differ by less than
            // 2% relative to e2, and one bounding box lies inside the other. For example, e1 1.00
            // and e2 0.99 with intersection 0.98 give vol 0.98, ratios of about 0.01 and 0.02 and
            // a volume difference of about 0.01, so the pair is a duplicate if either box test
            // passes.
            return IntersectionClass.DUPLICATE;
        } else if (avolume2 > avolume1
                && Math.abs(avolume1 - vol) / avolume1 < INSIDE_CONTAINMENT_THRESHOLD
                && isBoundingBoxInside(e1, e2)) {
            // INSIDE requires e2 to be larger, at least 90% of e1 to lie in the shared volume, and
            // e1's box to sit in e2's. For example, e1 1.0, e2 5.0 and intersection 0.95 give vol
            // 0.95 and a ratio of 0.05, so e1 is inside e2.
            return IntersectionClass.INSIDE;
        } else if (avolume2 < avolume1 && (Math.abs(avolume2 - vol) / avolume2) < INSIDE_CONTAINMENT_THRESHOLD
                && isBoundingBoxInside(e2, e1)) {
            // CONTAINS mirrors INSIDE with the roles swapped: e1 is larger and holds nearly all of
            // e2.
            return IntersectionClass.CONTAINS;
        } else {
            return IntersectionClass.INTERSECTION;
        }
    }



    protected String getDuplicateCategoryName() {
        return getString("duplicateCatName");
    }


}
