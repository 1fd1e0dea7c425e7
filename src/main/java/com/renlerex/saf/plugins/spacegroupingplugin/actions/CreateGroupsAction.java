/*
 * Rebuilds the Groups relations between overlapping spaces of the current model, using each
 * space's classification to decide whether it groups others. createSpaceGroups applies the
 * classification and strips all existing Groups relations. Then, for each set of spaces, it builds
 * one footprint per space and relates a classified space to each no-larger space it largely
 * covers, recording the group type. Finally it prunes mutual and shared relations. Plugin events
 * bracket the run, and model-handling events enable or disable the action and recompute whether
 * grouping already exists.
 */
package com.renlerex.saf.plugins.spacegroupingplugin.actions;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.spacegroupingplugin.SpaceGroupTypes;
import com.renlerex.saf.plugins.spacegroupingplugin.SpaceGroupingPlugin;
import com.renlerex.saf.plugins.spacegroupingplugin.SpaceGroupingPluginStateChangedEvent;
import com.renlerex.saf.plugins.spacegroupingplugin.SpaceGroupingPluginStateEventTypes;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.ProgressMonitor;

@SuppressWarnings("unchecked")
@ExtensionInterface
public class CreateGroupsAction
    extends AbstractPluginAction<SpaceGroupingPlugin>
{
    private static final long serialVersionUID = 1L;

    /**
     * Tracks whether Groups relations exist: set after a grouping run, reset on model close, open
     * and create, and on open re-derived from the loaded spaces.
     */
    private boolean groupingDone = false;

    /**
     * Fraction of the no-larger space's area that must lie inside the other footprint for the two
     * to overlap; copied into SpaceFootprint.overlapRatio at the start of each grouping pass.
     */
    private double precision = 0.9;

    public CreateGroupsAction(SpaceGroupingPlugin plugin)
    {
        super(plugin, "CreateGroupsAction.NAME", "CreateGroupsAction.SHORT_DESCRIPTION",
            "CreateGroupsAction.SMALL_ICON", 1);
    }

    @Override
    public void performAction(ActionEvent e)
    {
        createSpaceGroups();
    }

    public void setPrecision(double precision)
    {
        // Accepts the half-open range (0, 1]; zero, negatives and values above one are rejected
        // before the field changes.
        if (precision <= 0.0 || precision > 1.0) {
            throw new IllegalArgumentException(
                "Precision should be between 0 and 1. It was " + precision);
        }
        this.precision = precision;
    }

    public double getPrecision()
    {
        return this.precision;
    }

    public boolean isGroupingDone()
    {
        return this.groupingDone;
    }

    public void createSpaceGroups()
    {
        Model model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        // Without an open model there is nothing to group, so no events are fired and groupingDone
        // stays unchanged.
        if (model == null) {
            return;
        }
        Classification classification = SpaceGroupingPlugin.getClassification();
        if (classification != null) {
            // Applied before old relations are removed and spaces are grouped; groupSpaces later
            // reads the result per space through getClassification.
            classification.apply();
        }
        removeOldGrouping(model);
        Model[] models = null;

        // With multi-model grouping on, all spaces of the current model form one set and can group
        // each other across submodels; otherwise each SModel found in it is grouped on its own.
        if (SpaceGroupingPlugin.getInstance().isMultiModelGrouping()) {
            models = new Model[] { model };
        } else {
            models = model.findAll(SModel.class);
        }

        getPlugin().firePlugInStateChangedEvent(new SpaceGroupingPluginStateChangedEvent(this,
            getPlugin(), SpaceGroupingPluginStateEventTypes.GROUPING_STARTED));

        // holdMethods and releaseMethods bracket every relation and value change made by the
        // grouping loop.
        Property.holdMethods();

        boolean daModelChangesDone = false;

        for (int i = 0; i < models.length; i++) {
            SSpace[] spaceArray = models[i].findAll(SSpace.class);
            if (spaceArray.length > 0) {
                // Combined with OR so that changes in one model are enough to mark the whole model
                // modified; models without spaces are skipped and add nothing.
                daModelChangesDone |= groupSpaces(spaceArray);
            }
        }
        // Set even when no relation was created, since it only records that a grouping run has
        // finished.
        groupingDone = true;
        Property.releaseMethods();

        getPlugin().firePlugInStateChangedEvent(new SpaceGroupingPluginStateChangedEvent(this,
            getPlugin(), SpaceGroupingPluginStateEventTypes.GROUPING_DONE));

        if (daModelChangesDone) {
            ProductModelHandlingPlugin.getInstance().setModelModified(true);
        }
    }

    /*
     * Remove old grouping relations for all spaces in the model.
     */
    protected void removeOldGrouping(Model model)
    {
        // Related spaces are gathered into the set first and only then unrelated, so the relation
        // is not changed while it is being read; the set is cleared for each space so only that
        // space's own relations are removed.
        SortedSet sortedSet = new TreeSet();
        Enumeration enumeration = model.getEntities(SSpace.class);
        while (enumeration.hasMoreElements()) {
            SSpace space = (SSpace) enumeration.nextElement();
            sortedSet.clear();
            space.getRelated(Groups.class, true, SSpace.class, 1, sortedSet);
            for (Iterator iter = sortedSet.iterator(); iter.hasNext();) {
                SSpace t = (SSpace) iter.next();
                space.unrelate(Groups.class, t, true);
            }
        }
    }

    /**
     * Creates Groups relations among the given spaces and prunes redundant ones. It returns true
     * on every path, including when an exception is caught and printed. Without a classification
     * the creation pass is skipped, but pruning still runs.
     */
    private boolean groupSpaces(SSpace[] spaceArray)
    {
        ProgressMonitor pm = null;
        try {
            int progress = 1;

            // The maximum is twice the space count because the footprint loop and the comparison
            // loop each advance one step per space; with 10 spaces, footprints reach step 10 and
            // comparisons 11 to 20.
            pm = new ProgressMonitor(Application.getApplication().getFrame(),
                getPlugin().getResources().getString("CreateGroupsAction.CALCULATING_SPACE_GROUPS"),
                "", 0, spaceArray.length * 2);

            Classification classification = SpaceGroupingPlugin.getClassification();
            if (classification != null) {
                // Static ratio shared by every footprint; it must be set here before any overlaps
                // call.
                SpaceFootprint.overlapRatio = precision;

                SpaceFootprint[] footprints = new SpaceFootprint[spaceArray.length];
                for (int index = 0; index < spaceArray.length; index++) {
                    footprints[index] = new SpaceFootprint(spaceArray[index]);
                    pm.setProgress(progress++);
                }

                for (int i = 0; i < spaceArray.length; i++) {
                    pm.setProgress(progress++);

                    SSpace one = spaceArray[i];

                    // A null type means the classification maps to no group type, so the else
                    // branch strips the space's relations and clears its group type.
                    Object spaceType = SpaceGroupTypes.getType(classification.getClassification(one));

                    if (spaceType != null) {
                        // Every ordered pair is tried, so each pair is tested from both sides;
                        // overlaps can only succeed from the side whose footprint is at least as
                        // large.
                        for (int j = 0; j < spaceArray.length; j++) {
                            SSpace another = spaceArray[j];

                            if (one == another) {
                                continue;
                            }

                            if (!footprints[i].overlaps(footprints[j])) {
                                continue;
                            }

                            // If another already lists one among its related spaces, the pair is
                            // left as it is and the group type is not rewritten.
                            SortedSet related = another.getRelated(Groups.class, true,
                                SSpace.class);

                            /* Check if Groups relation is already present */
                            if (!related.contains(one)) {

                                // A String type, or a SpaceGroupTypes value flagged as grouping,
                                // creates the relation; other SpaceGroupTypes values clear all of
                                // one's relations instead.
                                if ((spaceType instanceof String)
                                    || ((spaceType instanceof SpaceGroupTypes) && ((SpaceGroupTypes) spaceType)
                                        .isGroupingType())) {
                                    one.relate(Groups.class, another);
                                } else {
                                    /*
                                     * Remove old Groups relation if space type is in
                                     * SpaceGroupTypes but not in isGroupingType(). These space
                                     * types should not have Groups relations but if imported
                                     * models have setting on, there may be groups relations in
                                     * the model
                                     */
                                    SortedSet oldGroups = one.getRelated(Groups.class, true,
                                        SSpace.class);
                                    for (Iterator it = oldGroups.iterator(); it.hasNext();) {
                                        SSpace t = (SSpace) it.next();
                                        one.unrelate(Groups.class, t, true);
                                    }
                                }
                                // Written only when a pair passes the overlap and not-yet-related
                                // checks, so a classified space that covers nothing keeps whatever
                                // group type it had before.
                                one.spaceGroupType.setValue(spaceType, true);
                            }
                        }
                    } else {
                        SortedSet oldGroups = one.getRelated(Groups.class, true, SSpace.class);
                        for (Iterator it = oldGroups.iterator(); it.hasNext();) {
                            SSpace t = (SSpace) it.next();
                            one.unrelate(Groups.class, t, true);
                        }
                        one.spaceGroupType.setValue(null, true);
                    }
                }
            }

            /*
             * Eliminate doubles, when group consists of more than two spaces. If there are at
             * least three spaces in the group that have relations in the same loop, then
             * unrelate the smallest spaces from the bigger ones.
             */

            HashSet n = new HashSet();
            // n and m are reused across iterations and cleared after use, so each getRelated call
            // fills an empty set.
            HashSet m = new HashSet();
            for (int i = 0; i < spaceArray.length; i++) {

                final SSpace sp = spaceArray[i];
                sp.getRelated(Groups.class, false, SSpace.class, 1, n);
                if (n.isEmpty()) {
                    continue;
                }
                for (Iterator iterN = n.iterator(); iterN.hasNext();) {
                    final SSpace spN = (SSpace) iterN.next();
                    spN.getRelated(Groups.class, false, SSpace.class, 1, m);
                    if (m.isEmpty()) {
                        continue;
                    }
                    // A mutual pair keeps only one relation: if sp has area 30 and spN has 12,
                    // spN.unrelate is called with sp; on equal areas sp.unrelate is called with
                    // spN instead.
                    if (m.contains(sp)) {
                        if (sp.area.getDoubleValue() > spN.area.getDoubleValue()) {
                            spN.unrelate(Groups.class, sp);
                        } else {
                            sp.unrelate(Groups.class, spN);
                        }
                    }
                    // retainAll keeps the spaces related to both sp and spN. For example, if n for
                    // A is {B, C} and m for B is {C}, processing sp=A and spN=B gives m={C}, and
                    // C.unrelate is called with A.
                    m.retainAll(n);
                    for (Iterator iterM = m.iterator(); iterM.hasNext();) {
                        final SSpace spM = (SSpace) iterM.next();
                        spM.unrelate(Groups.class, sp);
                    }
                    m.clear();
                }
                n.clear();
            }

        } catch (Exception e) {
            // Any failure is printed and the method still returns true; the finally block closes
            // the progress monitor in every case.
            e.printStackTrace();
            return true;
        } finally {
            if (pm != null) {
                pm.close();
            }
        }

        return true;
    }

    @Override
    public void reactToPluginEvent(PluginStateChangedEvent event)
    {
        // Only model-handling events from ProductModelHandlingPlugin affect this action; all other
        // events are ignored.
        if (event instanceof ModelHandlingPluginStateChangedEvent
            && event.getPlugin() instanceof ProductModelHandlingPlugin) {
            ModelHandlingPluginStateEventTypes type = ((ModelHandlingPluginStateChangedEvent) event).getType();

            ProductModelHandlingPlugin plugin = (ProductModelHandlingPlugin) event.getPlugin();

            if (type.equals(ModelHandlingPluginStateEventTypes.MODEL_CLOSED)) {
                setEnabled(false);
                groupingDone = false;
            } else if (type.equals(ModelHandlingPluginStateEventTypes.MODEL_OPENED)) {
                setEnabled(true);
                groupingDone = false;
                SModel model = plugin.getCurrentModel();
                // On open, grouping counts as done if any space already has a Groups relation; the
                // scan stops at the first one.
                Enumeration e = model.getEntities(SSpace.class);
                while (e.hasMoreElements()) {
                    SSpace space = (SSpace) e.nextElement();
                    if (space.getRelated(Groups.class, true, SSpace.class).size() > 0) {
                        groupingDone = true;
                        break;
                    }
                }

            } else if (type.equals(ModelHandlingPluginStateEventTypes.MODEL_CREATED)) {
                setEnabled(true);
                groupingDone = false;
            } else {

                // Any other model-handling event enables the action only while a model is open and
                // the handler is not busy.
                setEnabled(plugin.getCurrentModel() != null && !plugin.isBusy());
            }
        }
    }

    /**
     * Removes all Groups relations and group types from every space of the current model. Unlike
     * createSpaceGroups, it fires no plugin events and leaves groupingDone and the modified flag
     * untouched.
     */
    public void deleteSpaceGroups()
    {
        SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        if (model == null) {
            return;
        }

        Enumeration enumeration = model.getEntities(SSpace.class);
        while (enumeration.hasMoreElements()) {
            SSpace space = (SSpace) enumeration.nextElement();
            space.unrelateAll(Groups.class);
            space.spaceGroupType.setValue(null);
        }
    }

    /**
     * Caches a space's plan area, its size, its 2D bounds, its vertical extent and its containing
     * storey, so the pairwise test in groupSpaces does not recompute geometry for each pair.
     */
    private static final class SpaceFootprint
    {
        /**
         * Scratch points shared by all instances and filled by getBounds in each constructor; only
         * their z values are kept afterwards.
         */
        private static final Point minCorner = new Point();
        private static final Point maxCorner = new Point();
        private static double overlapRatio = 0.9;

        private final ImmutableArea area;
        private final double areaValue;
        private final Rectangle2D bounds;
        private final double minZ;
        private final double maxZ;
        private final SBuildingStorey storey;

        SpaceFootprint(SEntity space)
        {
            area = LayoutPlugin.getArea(space);
            areaValue = LayoutPlugin.getArea(area);
            bounds = area.getBounds2D();

            ModelSearchTreePlugin.getInstance().getBounds(space, minCorner, maxCorner);
            minZ = minCorner.z;
            maxZ = maxCorner.z;

            final SortedSet storeyRelation = space.getRelated(SContains.class, false,
                SBuildingStorey.class);
            // The first containing storey, or null when there is none; a null storey never
            // matches, leaving the height tests to decide.
            storey = storeyRelation.isEmpty() ? null : (SBuildingStorey) storeyRelation.first();
        }

        protected synchronized boolean overlaps(SpaceFootprint other)
        {
            boolean overlaps = false;

            // Only a no-larger other can be covered. Levels match on the same storey, on bottoms
            // less than 500 apart, or on vertical extents overlapping by more than 1500. The cheap
            // bounding-box test runs before the exact intersection.
            if ((other.areaValue <= areaValue)
                && ((storey != null && storey == other.storey)
                    || (Math.abs(minZ - other.minZ) < 500.0) || (Math
                    .min(maxZ, other.maxZ) - Math.max(minZ, other.minZ) > 1500.0))
                && bounds.intersects(other.bounds)) {
                Area overlappingArea = new Area(area);
                overlappingArea.intersect(other.area);

                // With ratio 0.9 and other.areaValue 20, the intersection must exceed 18; exactly
                // 18 does not count as an overlap.
                overlaps = LayoutPlugin.getArea(overlappingArea) > overlapRatio * other.areaValue;
            }

            return overlaps;
        }
    }
}
