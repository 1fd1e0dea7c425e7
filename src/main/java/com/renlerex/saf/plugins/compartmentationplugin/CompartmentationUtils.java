package com.renlerex.saf.plugins.compartmentationplugin;

import com.renlerex.sae.TaskProgressMonitor;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SBoundedBy;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SCompartment;
import com.renlerex.sae.renlerex.construction.SCurtainWall;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SFireCompartment;
import com.renlerex.sae.renlerex.construction.SGrossAreaCompartment;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PerspectiveStatus;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.saf.plugins.spacegroupingplugin.SpaceGroupTypes;
import com.renlerex.saf.plugins.unitsettingplugin.AreaUnitType;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;

@ExtensionInterface
class CompartmentationUtils {
    private static final double WALL_MARGIN = 200.0;
    private static final double EXTERNAL_WALL_MARGIN = 1000.0;
    private static final double MIN_COMPARTMENT_AREA = 640000;
    private static final double MIN_BOUNDING_AREA = 20400;
    private static final double MIN_BOUNDING_RATIO = 0.51;
    private static final double FILTER_RATIO = 0.75;

    CompartmentationUtils() {}

    /** Clears the compartment and sets the polygonal area and the bounding elements of the compartment. */
    private void updateCompartment(SCompartment compartment, SBuildingStorey dominantStorey,
                                   SElement[] elements, Region region) {
        // The cache is cleared before the geometry values change.
        LayoutPlugin.clearCache(compartment);

        compartment.area.removeValue();
        compartment.volume.removeValue();
        compartment.perimeter.removeValue();
        compartment.profile.removeValue();
        compartment.profileHoles.removeValue();

        // A null region leaves the profile unset, while the bounding elements are still related
        // below.
        if (region != null && region.points != null) {
            compartment.profile.setValue(region.points);
            if (region.holes != null && !region.holes.isEmpty()) {
                compartment.profileHoles.setValue(region.holes);
            }
        }

        // All old boundary relations are dropped before the new elements are related, so the
        // result holds exactly the given elements.
        Collection bounds = compartment.getRelated(SBoundedBy.class, true);
        compartment.unrelate(SBoundedBy.class, bounds, true);

        if (elements != null && elements.length > 0) {
            for (int i = 0; i < elements.length; i++) {
                compartment.relate(SBoundedBy.class, elements[i]);
            }

            // The storey relation is added only when there are elements. A null storey is derived
            // from the elements' own storeys.
            if (dominantStorey == null) {
                // Assign compartment to the dominant storey
                dominantStorey = findDominantStorey(elements);
            }

            if (dominantStorey != null) {
                dominantStorey.relate(SContains.class, compartment);
            }
        }
    }

    /**
     * Finds the dominant storey for the elements.
     */
    private SBuildingStorey findDominantStorey(Item[] elements) {
        HashMap counters = new HashMap();

        for (int i = 0; i < elements.length; i++) {
            SortedSet contains =
                elements[i].getRelated(SContains.class, false, SBuildingStorey.class);
            if (contains != null && !contains.isEmpty()) {
                // Only the first storey in each element's sorted set is counted.
                Object storey = contains.iterator().next();
                Counter counter = (Counter) counters.get(storey);
                if (counter == null) {
                    counter = new Counter();
                    counters.put(storey, counter);
                }
                counter.count++;
            }
        }

        SBuildingStorey preferredStorey = null;
        int count = -1;

        // HashMap iteration order is not defined, so the winner among storeys with equal counts is
        // not fixed. The result is null when no element is contained by any storey.
        for (SBuildingStorey storey : (Set<SBuildingStorey>) counters.keySet()) {
            Counter counter = (Counter) counters.get(storey);
            if (counter != null && counter.count > count) {
                preferredStorey = storey;
                count = counter.count;
            }
        }

        return preferredStorey;
    }

    /**
     * Adds to <code>target</code> the selected entities of the given <code>entityClass</code>
     * when <code>model</code> is not null.
     */
    void addSelectedEntities(Model model, Class entityClass, Set target) {
        if (model != null) {
            // The selection comes from the global selection plugin, not from model. model is only
            // checked for null.
            for (Object item : SelectionPlugin.getInstance().getSelection()) {
                if (entityClass.isInstance(item)) {
                    target.add(item);
                }
            }
        }
    }

    /**
     * Adds to <code>entities</code> the entities of the given <code>entityClass</code> found in the
     * given <code>model</code>.
     */
    void addEntities(Model model, Class entityClass, Collection entities) {
        if (model != null) {
            Enumeration all = model.getEntities(entityClass);
            while (all.hasMoreElements()) {
                Object entity = all.nextElement();
                if (entityClass.isInstance(entity)) {
                    entities.add(entity);
                }
            }
        }
    }

    void collectSpaceElements(Collection<SSpace> spaces, Set elements) {
        for (SSpace space : spaces) {
            collectSpaceBoundary(space, WALL_MARGIN, elements);
        }
    }

    /**
     * Collects all entities among <code>candidates</code> that overlap with the specified building
     * storey by at least 50% of the storey height. Entities contained by the storey are added
     * directly into <code>found</code>.
     *
     * @param storey the building storey to use as the filter; must not be null
     * @param nextStorey the building storey above the one used as the filter;  may be null
     * @param entityClass the class of entities to collect, used for the contains relation
     * @param candidates the entities to examine for filtering; must not be null
     * @param found a collection where the result is collected; must not be null
     */
    private void collectEntitiesInStorey(SBuildingStorey storey, SBuildingStorey nextStorey,
                                         Class entityClass, Collection candidates, Collection found) {
        ModelSearchTreePlugin searchTree = ModelSearchTreePlugin.getInstance();
        Point min = new Point();
        Point max = new Point();

        double min_z = storey.bottomElevation.getDoubleValue();
        double max_z =
            (nextStorey != null ? nextStorey.bottomElevation.getDoubleValue() : min_z + 3000.0);
        double height = Math.abs(max_z - min_z);

        // Add all those entities that are explicitly related to this storey
        SortedSet related = storey.getRelated(SContains.class, true, entityClass);

        for (SEntity entity : (Collection<SEntity>) candidates) {
            if (related.contains(entity)) {
                found.add(entity);
            } else {
                // If the band is 100 or less, only entities explicitly contained by the storey are
                // found.
                if (height > 100.0) {
                    searchTree.getBounds(entity, min, max);
                    double low = Math.max(min.z, min_z);
                    double high = Math.min(max.z, max_z);
                    // An entity is kept when at least half the band height lies within its z
                    // range. For example, with a band from 0 to 3000 and an entity from 1400 to
                    // 5000, the overlap is 1600 / 3000 = 0.53, so it is kept.
                    if (((high - low) / height) >= 0.5) {
                        found.add(entity);
                    }
                }
            }
        }
    }

    SCompartment[] createCompartments(Model model, Set boundaryComponents, Class compartmentClass,
                                      boolean grouping, String title) {
        if (model == null) {
            return new SCompartment[0];
        }

        SBuildingStorey[] storeys = model.findAll(SBuildingStorey.class);
        ArrayList compartments = new ArrayList();

        if (storeys == null || storeys.length <= 0) {
            if (!boundaryComponents.isEmpty()) {
                TaskProgressMonitor taskMonitor =
                    new TaskProgressMonitor(Application.getApplication().getFrame(), title, 3);
                // With no storeys there are no exclusions and no storey. Each compartment's storey
                // then comes from its bounding elements.
                compartments.addAll(generateCompartments(compartmentClass, model, null, null,
                                                         boundaryComponents, null, grouping,
                                                         taskMonitor));
                taskMonitor.close();
            }
        } else {
            // Process storey by storey.
            TaskProgressMonitor taskMonitor = new TaskProgressMonitor(
                Application.getApplication().getFrame(), title, storeys.length * 3);

            // Sorting makes storeys[i + 1] the next storey in STOREY_COMPARATOR order. That
            // storey's bottom elevation caps the height band of storey i.
            Arrays.sort(storeys, SBuildingStorey.STOREY_COMPARATOR);

            // This set is reused for every storey. generateCompartments copies it into its own set
            // before use.
            HashSet relatedComponents = new HashSet(boundaryComponents.size() * 2);
            for (int i = 0; i < storeys.length; i++) {
                taskMonitor.setCurrentTask(i);
                SBuildingStorey nextStorey = (i + 1 < storeys.length ? storeys[i + 1] : null);

                // Collect the walls and columns that belong to this storey
                relatedComponents.clear();
                collectEntitiesInStorey(storeys[i], nextStorey, SWall.class, boundaryComponents,
                                        relatedComponents);
                collectEntitiesInStorey(storeys[i], nextStorey, SColumn.class, boundaryComponents,
                                        relatedComponents);
                // A storey with no boundary components gets no generated compartments, and its
                // existing compartments are left untouched.
                if (relatedComponents.isEmpty()) {
                    continue;
                }

                Set contained = storeys[i].getRelated(SContains.class, true, compartmentClass);

                // Gross-area compartments add their boundaries and also act as exclusions, so a
                // generated compartment equal to one of them is dropped.
                if (compartmentClass != SGrossAreaCompartment.class) {
                    // Include the gross area compartments of the storey as well
                    contained.addAll(storeys[i].getRelated(SContains.class, true,
                                                           SGrossAreaCompartment.class));
                }

                compartments.addAll(generateCompartments(compartmentClass, model, storeys[i],
                                                         contained, relatedComponents, null,
                                                         grouping, taskMonitor));
            }

            taskMonitor.close();
        }

        return (SCompartment[]) compartments.toArray(new SCompartment[compartments.size()]);
    }

    /**
     * Computes the footprints of all <code>elements</code> and adds these footprint areas
     * into <code>target</code> area. The <code>monitor</code> must be non-null.
     */
    ComponentFootprint[] computeFootprints(Collection elements, Area target,
                                           TaskProgressMonitor monitor) {
        monitor.moveToNextTask();

        // Results keep the iteration order of elements.
        ComponentFootprint results[] = new ComponentFootprint[elements.size()];

        int n = 0;
        for (SElement element : (Collection<SElement>) elements) {
            Area footprint =
                LayoutPlugin.polygonToArea(LayoutPlugin.getFootprint(element), WALL_MARGIN);

            results[n] = new ComponentFootprint(element, footprint);

            if (target != null) {
                target.add(footprint);
            }

            // This monitor call counts elements, while moveToNextTask above advances one task.
            monitor.setProgress(n, elements.size());
            n++;
        }

        return results;
    }

    /**
     * Constructs compartment regions from the polygons of the given area and returns them. If
     * grouping is set, regions that lie mostly inside another region are cut out of it as holes.
     */
    Region[] createRegions(Area area, Class compartmentClass, boolean grouping,
                           TaskProgressMonitor monitor) {
        monitor.moveToNextTask();

        ArrayList targetPolygons;
        ArrayList groupingPolygons;
        ArrayList results = new ArrayList();

        if (compartmentClass == SGrossAreaCompartment.class) {
            ArrayList grossPolygons = new ArrayList();
            // Create regions directly from the polygons of the area.
            LayoutPlugin.areaToPolygons(area, grossPolygons, null);
            // Gross polygons are offset by the negative margin, and net polygons for enclosed
            // compartments by the positive one.
            targetPolygons = filterPolygons(grossPolygons, -WALL_MARGIN, monitor);
            groupingPolygons = targetPolygons;
        } else {
            ArrayList grossPolygons = new ArrayList();
            ArrayList netPolygons = new ArrayList();
            // Create regions from the polygons enclosed by walls, curtain walls and columns.
            LayoutPlugin.areaToPolygons(area, netPolygons, grossPolygons);
            targetPolygons = filterPolygons(grossPolygons, WALL_MARGIN, monitor);
            // Without grouping, the target polygons themselves are used for the hole tests.
            groupingPolygons = grouping ? filterPolygons(netPolygons, -WALL_MARGIN, null)
                                        : targetPolygons;
        }

        for (int n1 = 0; n1 < targetPolygons.size(); n1++) {
            Region region = (Region) targetPolygons.get(n1);

            if (grouping) {
                for (int n2 = 0; n2 < groupingPolygons.size(); n2++) {
                    // In the gross-area branch both lists are the same list, so skipping the same
                    // index stops a region from cutting itself out.
                    if (n1 != n2) {
                        Region regionToCut = (Region) groupingPolygons.get(n2);
                        if (region.overlapsRegion(regionToCut)) {
                            region.cutHole(regionToCut);
                        }
                    }
                }
            }

            results.add(region);
        }

        return (Region[]) results.toArray(new Region[results.size()]);
    }

    private ArrayList filterPolygons(ArrayList polygons, double girth,
                                     TaskProgressMonitor monitor) {
        ArrayList filteredPolygons = new ArrayList();
        ArrayList areaPolygons = new ArrayList();

        for (int n = 0; n < polygons.size(); n++) {
            Point[] polygon = (Point[]) polygons.get(n);
            // The polygon is tested before the offset and each resulting piece is tested after it.
            // One polygon may yield several regions or none.
            if (GeomUtils2D.polygonArea(polygon) > MIN_COMPARTMENT_AREA) {
                LayoutPlugin.areaToPolygons(LayoutPlugin.polygonToArea(polygon, girth),
                                            areaPolygons, null);
                for (int i = 0; i < areaPolygons.size(); i++) {
                    Point[] areaPolygon = (Point[]) areaPolygons.get(i);
                    // 640000 equals 800 × 800, for example.
                    if (GeomUtils2D.polygonArea(areaPolygon) > MIN_COMPARTMENT_AREA) {
                        filteredPolygons.add(new Region(areaPolygon));
                    }
                }
                areaPolygons.clear();
            }

            if (monitor != null) {
                monitor.setProgress(n, polygons.size());
            }
        }

        return filteredPolygons;
    }

    /**
     * Adds the <code>elements</code> to the boundary of the <code>existingCompartment</code> and
     * creates new instances of the compartment's class for all further generated regions. The
     * bounding components of the <code>existingCompartment</code> are taken into account when
     * creating the new regions. The <code>monitor</code> must be non-null.
     */
    void addBoundingElements(Model model, SCompartment existingCompartment, Collection boundingElements,
                             TaskProgressMonitor monitor) {
        Class compartmentClass = existingCompartment.getClass();

        SortedSet relatedSet =
            existingCompartment.getRelated(SContains.class, false, SBuildingStorey.class);
        SBuildingStorey dominantStorey = (relatedSet.isEmpty() ? null :
                                          (SBuildingStorey) relatedSet.first());

        SortedSet bounds = existingCompartment.getRelated(SBoundedBy.class, true);
        // The new elements join the current boundary before footprints are computed, so the
        // regions reflect both.
        bounds.addAll(boundingElements);

        if (existingCompartment instanceof SFireCompartment) {
            for (SElement element : (Collection<SElement>) boundingElements) {
                SFireCompartment.setFireWall(element, true);
            }
        }

        Area area = new Area();

        computeFootprints(bounds, area, monitor);

        // First generated region is used to update the existing compartment.
        Region[] regions = createRegions(area, compartmentClass, true, monitor);
        // Grouping is always on here, so regions lying mostly inside another become its holes.
        SElement[] elements = (SElement[]) bounds.toArray(new SElement[bounds.size()]);

        // Regions after the first become new compartments of the same class. They share the full
        // bounding set and the same storey.
        for (int i = 0; i < regions.length; i++) {
            if (i == 0) {
                updateCompartment(existingCompartment, dominantStorey, elements, regions[i]);
            } else {
                updateCompartment((SCompartment) model.create(compartmentClass), dominantStorey,
                                  elements, regions[i]);
            }
        }

        // If no region is produced, the existing compartment keeps its elements but loses its
        // profile.
        if (regions.length == 0) {
            updateCompartment(existingCompartment, dominantStorey, elements, null);
        }
    }

    /**
     * Removes the <code>elements</code> from the boundary of the <code>existingCompartment</code>,
     * and creates new instances of the compartment's class for all further generated regions.
     * The remaining bounding components are used to generate the regions. The <code>monitor</code>
     * must be non-null.
     */
    void removeBoundingElements(Model model, SCompartment existingCompartment, Collection elements,
                                TaskProgressMonitor monitor) {
        Class compartmentClass = existingCompartment.getClass();

        SortedSet relatedSet =
            existingCompartment.getRelated(SContains.class, false, SBuildingStorey.class);
        SBuildingStorey dominantStorey = (relatedSet.isEmpty() ? null :
                                          (SBuildingStorey) relatedSet.first());

        existingCompartment.unrelate(SBoundedBy.class, elements, true);

        SortedSet bounds = existingCompartment.getRelated(SBoundedBy.class, true);

        if (existingCompartment instanceof SFireCompartment) {
            // The unrelate above must run first, so that the check below no longer sees this
            // compartment. An element loses its fire-wall flag only when no fire compartment is
            // bounded by it.
            for (SElement element : (Collection<SElement>) elements) {
                relatedSet = element.getRelated(SBoundedBy.class, false, SFireCompartment.class);
                if (relatedSet.isEmpty()) {
                    // The element no longer bounds any fire compartment
                    SFireCompartment.setFireWall(element, false);
                }
            }
        }

        Area area = new Area();

        computeFootprints(bounds, area, monitor);

        // First generated region is used to update the existing compartment.
        Region[] regions = createRegions(area, compartmentClass, true, monitor);
        SElement[] boundingElements = (SElement[]) bounds.toArray(new SElement[bounds.size()]);

        for (int i = 0; i < regions.length; i++) {
            if (i == 0) {
                updateCompartment(existingCompartment, dominantStorey, boundingElements,
                                  regions[i]);
            } else {
                updateCompartment((SCompartment) model.create(compartmentClass), dominantStorey,
                                  boundingElements, regions[i]);
            }
        }

        if (regions.length == 0) {
            updateCompartment(existingCompartment, dominantStorey, boundingElements, null);
        }
    }

    /**
     * Generates compartments of the given class from the bounding elements of the exclusion
     * compartments and the additions, minus the removals. Generated compartments equal to an
     * exclusion compartment are deleted.
     */
    Collection generateCompartments(Class compartmentClass, Model model,
                                    SBuildingStorey dominantStorey, Collection exclusionCompartments,
                                    Set additions, Set removals, boolean grouping,
                                    TaskProgressMonitor monitor) {
        HashSet boundingElements = new HashSet();

        // Collect all existing bounding elements as well
        if (exclusionCompartments != null) {
            for (SCompartment compartment : (Collection<SCompartment>) exclusionCompartments) {
                boundingElements.addAll(compartment.getRelated(SBoundedBy.class, true));
            }
        }

        if (additions != null) {
            boundingElements.addAll(additions);
        }

        if (removals != null) {
            boundingElements.removeAll(removals);
        }

        Area area = new Area();
        ComponentFootprint[] footprints = computeFootprints(boundingElements, area, monitor);

        // Different regions will have different sets of bounding components.
        Region[] regions = createRegions(area, compartmentClass, grouping, monitor);

        monitor.moveToNextTask();

        ArrayList generatedCompartments = new ArrayList();
        for (int i = 0; i < regions.length; i++) {
            // Each region gets only the elements that partly cross it, not every footprint.
            SElement[] elements = selectElements(compartmentClass, footprints, regions[i].area);
            // additions must not be null when generating fire compartments, because markFireWalls
            // calls contains on it.
            markFireWalls(compartmentClass, additions, elements);

            SCompartment compartment = (SCompartment) model.create(compartmentClass);
            updateCompartment(compartment, dominantStorey, elements, regions[i]);
            generatedCompartments.add(compartment);

            monitor.setProgress(i, regions.length);
        }

        if (exclusionCompartments != null) {
            SCompartment compartment;

            // Check if a generated compartment is an exact match with one of the exclusions.
            // If such a instance is found then delete it and keep the former.
            Comparator compartmentComparator = SCompartment.getCompartmentComparator();
            for (Iterator iter = generatedCompartments.iterator(); iter.hasNext(); ) {
                compartment = (SCompartment) iter.next();
                for (Iterator iter2 = exclusionCompartments.iterator(); iter2.hasNext(); ) {
                    if (compartmentComparator.compare(compartment, (SCompartment) iter2.next()) ==
                        0) {
                        iter.remove();
                        compartment.delete();
                        break;
                    }
                }
            }
        }

        return generatedCompartments;
    }

    private SElement[] selectElements(Class compartmentClass, ComponentFootprint[] allFootprints,
                                      Area regionArea) {
        Area temp = new Area();
        double overlapThreshold = AreaUnitType.SQUARE_MILLIMETER.getInternalValue(MIN_BOUNDING_AREA);
        ArrayList candidates = new ArrayList();
        ArrayList finalCandidates = new ArrayList();
        Area selectedArea = new Area();

        // Collect real candidates first.
        for (int i = 0; i < allFootprints.length; i++) {
            SElement component = (SElement) allFootprints[i].element;

            temp.reset();
            temp.add(allFootprints[i].footprint);
            temp.intersect(regionArea);

            // Discard footprint that does not overlap with the region at all
            if (!temp.isEmpty()) {
                Area newBounds = new Area();
                if (compartmentClass == SGrossAreaCompartment.class) {
                    // Make sure that elements not covered by the region are taken into account
                    newBounds.add(allFootprints[i].footprint);
                    newBounds.subtract(temp);
                } else {
                    newBounds.add(temp);
                }

                double tempArea = LayoutPlugin.getArea(newBounds);
                // The measured part must exceed the threshold and also stay below the whole
                // footprint minus the threshold, so the element lies only partly on that side. For
                // example, with a threshold of 20400, a footprint of 1000000 and a part of 500000
                // is kept. A part of 990000 is dropped, because it is over 979600.
                if (tempArea > overlapThreshold &&
                    tempArea < allFootprints[i].footprintArea - overlapThreshold) {
                    // Discard elements that don't actually go through the region
                    candidates.add(new Candidate(component, newBounds, tempArea,
                                                 tempArea / getBottomArea(allFootprints[i].element)));
                }
            }
        }

        // Filter out bounding entities that do not reveal new intersection areas as the
        // bounding entities are checked in order of descending ratio
        Collections.sort(candidates);
        // Greedy selection: a candidate is taken when it adds more than the threshold of area not
        // yet covered by earlier, higher-ratio candidates.
        for (Candidate candidate : (ArrayList<Candidate>) candidates) {
            temp = new Area(candidate.area);
            temp.intersect(selectedArea);

            if (temp.isEmpty()) {
                selectedArea.add(candidate.area);
                finalCandidates.add(candidate.component);
            } else {
                double includedArea = LayoutPlugin.getArea(temp);
                if (candidate.areaValue - includedArea > overlapThreshold) {
                    selectedArea.add(candidate.area);
                    finalCandidates.add(candidate.component);
                }
            }
        }

        return (SElement[]) finalCandidates.toArray(new SElement[finalCandidates.size()]);
    }

    private void markFireWalls(Class compartmentClass, Set additions, SElement[] elements) {
        if (compartmentClass == SFireCompartment.class) {
            for (int i = 0; i < elements.length; i++) {
                if (additions.contains(elements[i])) {
                    SFireCompartment.setFireWall(elements[i], true);
                }
            }
        }
    }

    private void collectNearbyComponents(IComponent component, Class componentClass, double margin,
                                         Collection target) {
        ModelSearchTreePlugin searchTree = ModelSearchTreePlugin.getInstance();
        Point min = new Point();
        Point max = new Point();

        searchTree.getBounds(component, min, max);

        // For flat space, only check elements that are within 1.5 m above
        if (max.z - min.z < 1000.0) {
            min.z += 200.0;
            max.z = min.z + 1500.0;
        } else {
            // Get everything going through the area
            min.z += 200.0;
            max.z -= 200.0;
        }

        // The search margin is the wall margin plus 10.
        IComponent[] elements = ModelSearchTreePlugin.getInstance().search(min, max, componentClass,
                                                                           margin + 10.0, 0.0);
        for (int n = 0; n < elements.length; n++) {
            Model model = ((Entity) elements[n]).getModel();
            // This checks the model of each found element, so only architecture elements are
            // admitted.
            if (model instanceof SModel &&
                BuildingIndustryDomains.ARCHITECTURE.equals(((SModel) model).getDomain())) {
                target.add(elements[n]);
            }
        }
    }

    private double getBottomArea(IComponent component) {
        double result = 0.0;

        if (component instanceof SWall) {
            result = ((SWall) component).bottomArea.getDoubleValue();
        } else if (component instanceof SColumn) {
            result = ((SColumn) component).bottomArea.getDoubleValue();
        }

        return result;
    }

    /**
     * Computes external walls for all spaces that are not space groups, storey by storey.
     *
     * @param model the model used for the calculation
     * @param storeys the storeys for which the walls are computed
     * @param exteriorWalls the set where the calculated exterior walls are collected
     */
    void calculateExternalWalls(Model model, ArrayList<SBuildingStorey> storeys,
                                HashSet exteriorWalls) {
        ArrayList spaces = new ArrayList();
        Enumeration enumeration = model.getEntities(SSpace.class);
        while (enumeration.hasMoreElements()) {
            SSpace space = (SSpace) enumeration.nextElement();
            // Skip space groups
            if (!space.isSpaceGroup()) {
                spaces.add(space);
            }
        }

        ArrayList spaceList = new ArrayList();
        CompartmentationPlugin plugin = CompartmentationPlugin.getInstance();
        String taskName = plugin.getString("CompartmentationUtils.CalculatingExternalWalls");
        PerspectiveStatus status = Application.getApplication().getStatus();

        // The caller's storey list is sorted in place.
        status.startProgress(taskName, storeys.size());

        Collections.sort(storeys, SBuildingStorey.STOREY_COMPARATOR);

        for (int i = 0; i < storeys.size(); i++) {
            status.updateProgress(taskName, i);
            SBuildingStorey storey = storeys.get(i);
            SBuildingStorey nextStorey = (i + 1 < storeys.size() ? storeys.get(i + 1) : null);

            // Get all spaces that belong to the storey
            spaceList.clear();
            // spaceList is cleared and refilled for every storey. Exterior walls from all storeys
            // collect into the same target set.
            collectEntitiesInStorey(storey, nextStorey, SSpace.class, spaces, spaceList);

            // Calculate the external boundary and collect the exterior walls
            collectWallsForSpaces(spaceList, exteriorWalls);
        }

        status.endProgress(taskName);
    }

    /**
     * Computes external walls for the spaces. The exterior wall calculation uses the space area and
     * the candidate walls and columns that are retrieved by searching for those components around
     * the space. Candidates lying along the outer boundary of the union of all the input spaces
     * are classified as exterior walls.
     *
     * @param spaces a list of spaces for which the exterior walls are calculated
     * @param target a hash set where the exterior walls are collected
     */
    void collectWallsForSpaces(Collection spaces, HashSet target) {
        ArrayList candidates = new ArrayList();
        ArrayList areas = new ArrayList(spaces.size());
        Area union = new Area();

        // Collect the space areas without the nearby walls and columns
        for (SSpace space : (Collection<SSpace>) spaces) {
            if (space.isSpaceGroup()) {
                continue;
            }

            Area spaceArea = LayoutPlugin.getAreaCopy(space);
            ArrayList filterElements = new ArrayList();

            collectNearbyComponents(space, SWall.class, WALL_MARGIN, filterElements);
            collectNearbyComponents(space, SColumn.class, WALL_MARGIN, filterElements);

            ArrayList filterAreas = new ArrayList(filterElements.size());
            for (IComponent component : (ArrayList<IComponent>) filterElements) {
                // Component area does not need to be thickened as they are only used for filtering
                filterAreas.add(LayoutPlugin.getArea(component));
            }

            Area filters = new Area();
            LayoutPlugin.areaUnion(filters, filterAreas);
            spaceArea.subtract(filters);

            // Components near several spaces can be added more than once. The greedy selection
            // then skips a repeat that adds no new area.
            candidates.addAll(filterElements);

            // Grow the space area by the external wall margin.
            LayoutPlugin.resizeArea(spaceArea, EXTERNAL_WALL_MARGIN);

            areas.add(spaceArea);
        }

        // Make the union of all the areas
        LayoutPlugin.areaUnion(union, areas);

        if (!union.isEmpty()) {
            // The hole threshold is 5000 × 5000 = 25000000.
            LayoutPlugin.removeHoles(union, 5000.0 * 5000.0);

            Area innerArea = new Area(union);
            LayoutPlugin.resizeArea(innerArea, -EXTERNAL_WALL_MARGIN);

            // intersect is false, so the band outside the inner area is kept. That band is where
            // exterior walls lie.
            selectBoundaryComponents(innerArea, candidates, false, WALL_MARGIN, target);
        }
    }

    /**
     * Selects into <code>target</code> the <code>candidates</code> whose footprint overlaps the
     * outline of the <code>innerArea</code>, thickened by the <code>thickeningMargin</code>, by at
     * least the area threshold. The thickened outline is intersected with the area when
     * <code>intersect</code> is set, otherwise the area is subtracted from it.
     * <p/>
     * Candidates are processed in order of descending overlap ratio, and a candidate is discarded
     * if it is sufficiently covered by the candidates selected so far.
     */
    private void selectBoundaryComponents(Area innerArea, Collection candidates, boolean intersect,
                                          double thickeningMargin, Set target) {
        // Create thickened polygon by de - constructing it into segment form
        ArrayList polygons = new ArrayList();
        // The same list receives both polygon sets, so outer outlines and hole outlines are both
        // thickened.
        LayoutPlugin.areaToPolygons(innerArea, polygons, polygons);

        ArrayList areas = new ArrayList(polygons.size());
        for (Point[] polygon : (ArrayList<Point[]>) polygons) {
            areas.add(LayoutPlugin.polygonSegmentsToArea(polygon, thickeningMargin));
        }

        Area exclusionArea = new Area();
        LayoutPlugin.areaUnion(exclusionArea, areas);

        // Intersecting keeps the half of the band inside the area; subtracting keeps the half
        // outside.
        if (intersect) {
            exclusionArea.intersect(innerArea);
        } else {
            exclusionArea.subtract(innerArea);
        }

        ArrayList overlappingCandidates = new ArrayList();
        Rectangle2D innerBounds = exclusionArea.getBounds2D();
        // With the wall margin of 200 this is 200 × 200 × 0.51 = 20400, the same value as
        // MIN_BOUNDING_AREA.
        double areaThreshold = AreaUnitType.SQUARE_MILLIMETER.getInternalValue(
            thickeningMargin * thickeningMargin * MIN_BOUNDING_RATIO);

        for (IComponent component : (Collection<IComponent>) candidates) {
            Area overlap = LayoutPlugin.getAreaCopy(component);
            // A cheap bounding-box test runs first, before the exact Area intersection.
            if (innerBounds.intersects(overlap.getBounds2D())) {
                overlap.intersect(exclusionArea);

                if (!overlap.isEmpty()) {
                    double overlapArea = LayoutPlugin.getArea(overlap);
                    if (overlapArea >= areaThreshold) {
                        // The ratio is used to sort the bounding entities.
                        double compareValue = getBottomArea(component);
                        double overlapRatio =
                            (compareValue < 0.0 ? 0.0 : overlapArea / compareValue);
                        overlappingCandidates.add(new Candidate(component, overlap, overlapArea,
                                                                overlapRatio));
                    }
                }
            }
        }

        // Filter out bounding entities that do not reveal new intersection areas as the
        // bounding entities are checked in order of descending ratio
        Collections.sort(overlappingCandidates);

        Area selectedArea = new Area();
        Area temp;
        for (Candidate candidate : (ArrayList<Candidate>) overlappingCandidates) {
            temp = new Area(candidate.area);
            temp.intersect(selectedArea);

            if (temp.isEmpty()) {
                selectedArea.add(candidate.area);
                target.add(candidate.component);
            } else {
                double commonArea = LayoutPlugin.getArea(temp);
                if (candidate.areaValue - commonArea > areaThreshold) {
                    selectedArea.add(candidate.area);
                    target.add(candidate.component);
                }
            }
        }
    }

    private void collectSpaceBoundary(SSpace space, double margin, Set target) {
        ArrayList elements = new ArrayList();

        collectNearbyComponents(space, SWall.class, margin, elements);
        collectNearbyComponents(space, SCurtainWall.class, margin, elements);
        collectNearbyComponents(space, SColumn.class, margin, elements);

        // Nothing is collected when no nearby walls, curtain walls or columns are found.
        if (elements.isEmpty()) {
            return;
        }

        Area area = LayoutPlugin.getArea(space);
        // Gross-area spaces take their boundary from the band inside the area. Other spaces use
        // the band outside.
        boolean intersect = isGrossAreaSpace(space);

        selectBoundaryComponents(area, elements, intersect, margin, target);
    }

    private boolean isGrossAreaSpace(SSpace space) {
        if (space.spaceGroupType.getValue() == SpaceGroupTypes.GROSS_AREA) {
            return true;
        }

        // Only direct members grouped by this space are checked.
        if (space.isSpaceGroup()) {
            // A space group that groups other space groups counts as a gross area space
            Iterator iter = space.getRelated(Groups.class, true, SSpace.class).iterator();
            while (iter.hasNext()) {
                SSpace neighbor = (SSpace) iter.next();
                if (neighbor.isSpaceGroup()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A mutable counter, so the map entry can be incremented without putting it again.
     */
    private class Counter {
        private int count = 0;
    }

    private class ComponentFootprint {
        private final IComponent element;
        private final Area footprint;
        private final double footprintArea;

        private ComponentFootprint(IComponent element, Area footprint) {
            this.footprint = footprint;
            // The area is computed once, because selectElements compares against it for every
            // region.
            this.footprintArea = LayoutPlugin.getArea(footprint);
            this.element = element;
        }
    }

    private class Candidate implements Comparable {
        private IComponent component;
        private Area area;
        private final double ratio;
        private final double areaValue;

        Candidate(IComponent component, Area area, double areaValue, double ratio) {
            this.component = component;
            this.area = area;
            this.areaValue = areaValue;
            this.ratio = ratio;
        }

        @Override
        public int compareTo(Object o) {
            Candidate candidate = (Candidate) o;
            // Sorts by descending ratio, and equal ratios compare as 0. Collections.sort is
            // stable, so candidates with equal ratios keep their insertion order. A ratio of
            // Infinity, from a zero bottom area, sorts first.
            return (ratio == candidate.ratio ? 0 : (ratio > candidate.ratio ? -1 : 1));
        }
    }

    private class Region {
        private final Area area;
        /**
         * points always keeps the uncut outline. Cut holes are stored separately as outlines in
         * holes.
         */
        private final Point[] points;
        /**
         * Holes stay null until the first cut, and updateCompartment handles both null and empty.
         */
        private ArrayList holes = null;
        private final Rectangle2D bounds;

        private Region(Point[] points) {
            area = LayoutPlugin.polygonToArea(points);
            bounds = area.getBounds2D();
            this.points = points;
        }

        boolean overlapsRegion(Region region) {
            boolean result = false;

            // Only regions whose bounding box lies fully inside this one's box are tested. The
            // rest is true when more than 75% of the other region's area is inside this area; for
            // example, 80 of 100 units inside gives 0.8, which counts as overlapping.
            if (bounds.contains(region.bounds) && area.intersects(region.bounds)) {
                Area temp = new Area(region.area);
                temp.intersect(area);
                if ((LayoutPlugin.getArea(temp) / LayoutPlugin.getArea(region.area)) > FILTER_RATIO) {
                    result = true;
                }
            }

            return result;
        }

        private void cutHole(Region hole) {
            // The area shrinks with each cut, but bounds keeps the original box. Later overlap
            // tests against this region therefore use the reduced area, so the result can depend
            // on list order.
            area.subtract(hole.area);

            if (holes == null) {
                holes = new ArrayList();
            }

            holes.add(hole.points);
        }
    }
}
