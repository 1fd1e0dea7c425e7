/*
 * Computes minimum 3D, vertical, horizontal, above and below distances between two model entities
 * and caches the results per pair. getThreeDdistance asks getShortestDistance for a
 * DistanceInformation. That result either comes from distanceCache, under a key built from both
 * geometries and their relative placement, or, when an entity lacks geometry, is the best result
 * found by recursing into its decomposition parts. The DistanceInformation computes each requested
 * distance lazily, stores contact points in the first entity's local frame and maps them back to
 * global coordinates for the caller. update clears the lock-guarded cache when the model changes
 * or a CAD import ends.
 */
package com.renlerex.saf.plugins.componentdistanceplugin;

import com.renlerex.sae.cad.Java3dInterface;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SSite;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.cadplugin.CadPluginStateChangedEvent;
import com.renlerex.saf.plugins.cadplugin.CadPluginStateEventTypes;
import com.renlerex.saf.plugins.java3dplugin.GeometryCache;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.SceneModel;
import com.renlerex.saf.plugins.java3dplugin.TriangleIterator;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedSet;

import javax.media.j3d.Transform3D;

/**
 * This class provides methods for calculating distances between two component occurrences.
 */
@ExtensionInterface
public class ComponentDistancePlugin
    extends DefaultPlugIn
{
    /**
     * Singleton, set by the private constructor and created by getInstance on first use.
     */
    private static ComponentDistancePlugin instance;

    /**
     * Reusable work matrix for getPairHashValue, touched only while the distanceCache lock is
     * held.
     */
    private static final Transform3D scratchTransform = new Transform3D();

    /**
     * Builds an order-independent cache key. Each orientation hashes the relative transform
     * (inverse of one global times the other, seeded with 5381), then both geometry hashes, plus
     * one extra geometry hash for door swing footprints; the smaller result is the key. Example:
     * if A-then-B gives 10 and B-then-A gives 20, the key is 10 and reversed is true. Called with
     * B and A, the two hashes swap, the key is still 10 and reversed is false. Moving both
     * entities together leaves the key unchanged.
     */
    private static long getPairHashValue(GEntity geom1, Transform3D global1, GEntity geom2,
        Transform3D global2, OrderFlag orderFlag, boolean useDoorSwingFootprint)
    {
        long hash1 = geom1.getGeometryHashValue();
        long hash2 = geom2.getGeometryHashValue();
        scratchTransform.invert(global1);
        scratchTransform.mul(global2);
        long pairHash1 = GeometryCache.getHashValue(hash2,
            GeometryCache.getHashValue(hash1, GeometryCache.getHashValue(scratchTransform, 5381L)));
        if (useDoorSwingFootprint) {
            pairHash1 = GeometryCache.getHashValue(hash1, pairHash1);
        }
        scratchTransform.invert(global2);
        scratchTransform.mul(global1);
        long pairHash2 = GeometryCache.getHashValue(hash1,
            GeometryCache.getHashValue(hash2, GeometryCache.getHashValue(scratchTransform, 5381L)));
        if (useDoorSwingFootprint) {
            pairHash2 = GeometryCache.getHashValue(hash2, pairHash2);
        }
        boolean reverse = pairHash1 < pairHash2;
        orderFlag.reversed = reverse;
        return reverse ? pairHash1 : pairHash2;
    }

    /**
     * Maps pair keys to results; it is read and written only inside blocks synchronized on this
     * map.
     */
    private HashMap<Long, DistanceInformation> distanceCache =
        new HashMap<Long, DistanceInformation>();

    /**
     * One computed distance with its two contact points; a negative distance means it has not been
     * computed yet.
     */
    public static final class Distance
    {
        double distance = -1.0;
        private Point p1 = null;
        private Point p2 = null;

        public double getDistance()
        {
            return this.distance;
        }

        public Point getP1()
        {
            return this.p1;
        }

        public Point getP2()
        {
            return this.p2;
        }
    }

    /**
     * Cached result for one pair of geometries: the entity pairs that map to it, a lazily computed
     * bounding box distance, and one Distance for each DistanceType.
     */
    public static final class DistanceInformation
    {
        /**
         * Pairs are kept in canonical order, and the first pair is the one used for every
         * computation.
         */
        private final ArrayList<SEntity[]> entityPairs = new ArrayList<SEntity[]>(2);
        private double boundsDistance = -1;
        private Distance distance3D = new Distance();
        private Distance verticalDistance = new Distance();
        private Distance horizontalDistance = new Distance();
        private Distance aboveDistance = new Distance();
        private Distance belowDistance = new Distance();
        /**
         * True when the caller's entity order is the reverse of the stored order, which swaps the
         * meaning of Above and Below.
         */
        private boolean swapped = false;
        private boolean useDoorSwingFootprint = false;

        public void setUseDoorSwingFootprint(boolean b)
        {
            useDoorSwingFootprint = b;
        }

        /**
         * The trailing return is only reached for a value without a case, and every current
         * DistanceType has one.
         */
        public Distance getDistanceObject(DistanceType distanceType)
        {
            switch (distanceType) {
                case Minimum3D: {
                    return distance3D;
                }
                case Vertical: {
                    return verticalDistance;
                }
                case Horizontal: {
                    return horizontalDistance;
                }
                case Above: {
                    return aboveDistance;
                }
                case Below: {
                    return belowDistance;
                }
            }
            return distance3D;
        }

        /**
         * Copies the pair list but shares the Distance objects. A distance computed through the
         * copy therefore fills the cached entry too, while the pairs and flags set on the copy
         * stay local to it.
         */
        public DistanceInformation(DistanceInformation other)
        {
            entityPairs.addAll(other.entityPairs);
            boundsDistance = other.boundsDistance;
            distance3D = other.distance3D;
            verticalDistance = other.verticalDistance;
            horizontalDistance = other.horizontalDistance;
            aboveDistance = other.aboveDistance;
            belowDistance = other.belowDistance;
            swapped = other.swapped;
            useDoorSwingFootprint = other.useDoorSwingFootprint;
        }

        public DistanceInformation()
        {
        }

        private void setSwapped(boolean value)
        {
            this.swapped = value;
        }

        /**
         * Above and Below are swapped when the caller's order is reversed, since
         * second-above-first in stored order is first-above-second for the caller. A missing value
         * is computed from the first stored pair. Its points are then moved into the first
         * entity's local frame by the inverse of that entity's global transform, so they stay
         * valid when both entities move together.
         */
        private double getDistance(DistanceType distanceType)
        {
            // Distance type will be changed for Above and Below based on the order of the given entities.
            DistanceType newDistanceType = distanceType;
            if (this.swapped && (distanceType == DistanceType.Above)) {
                newDistanceType = DistanceType.Below;
            } else if (this.swapped && (distanceType == DistanceType.Below)) {
                newDistanceType = DistanceType.Above;
            }

            Distance d = getDistanceObject(newDistanceType);
            if (d.distance < 0) {
                // TODO: handle multiple calculations properly,
                // especially if calculations with different parameters. Now only one distance
                // calculation can be stored to this
                // cache
                SEntity[] entities = entityPairs.get(0);
                computeDistance(newDistanceType, d, entities);
                TransformationMatrix global = entities[0].getGeometry().getGlobalTransformation();
                global.invert();
                global.transform(d.p1);
                global.transform(d.p2);
            }
            return d.distance;
        }

        /**
         * The interference test runs only when the bounding boxes touch (distance exactly 0) and
         * neither entity's class is exactly SSite. A hit gives 0 for Minimum3D, Vertical and
         * Horizontal, while Above and Below still measure.
         */
        private void computeDistance(DistanceType distanceType, Distance d, SEntity[] entities)
        {
            SEntity occ1 = entities[0];
            SEntity occ2 = entities[1];
            d.p1 = new Point();
            d.p2 = new Point();

            if (this.getBoundsDistance() == 0) {
                // Only calculate interference if the bounding boxes touch

                // Special case for SSites: do not do calculations for them
                if ((occ1.getClass() != SSite.class) && (occ2.getClass() != SSite.class)) {
                    Set result = Java3dInterface.getInstance().getInterferenceDetector()
                        .getIntersectionInfo(occ1, occ2);
                    if ((result != null) && !result.isEmpty()) {
                        if ((distanceType != DistanceType.Above)
                            && (distanceType != DistanceType.Below)) {
                            d.distance = 0.0;
                            return;
                        }
                    }
                }
            }

            // If the entities do not intersect, just calculate the distance.
            switch (distanceType) {
                case Minimum3D: {
                    d.distance =
                        GeomUtils.distance(
                            getTriangleIterator(occ1),
                            getTriangleIterator(occ2),
                            d.p1,
                            d.p2);
                    break;
                }
                case Vertical: {
                    d.distance = GeomUtils.verticalDistance(occ1, occ2, d.p1, d.p2);
                    break;
                }
                case Horizontal: {
                    d.distance =
                        GeomUtils.horizontalDistance(
                            getTriangleIterator(occ1),
                            getTriangleIterator(occ2),
                            d.p1,
                            d.p2);
                    break;
                }
                // Filled only when the second stored entity lies above the first. Otherwise
                // Double.MAX_VALUE is left, so it loses every shortest-distance comparison.
                case Above: {
                    GeomUtils.VerticalDistanceInfo info = GeomUtils.verticalDistance(occ1, occ2);
                    if (info.getOrder() == GeomUtils.VerticalDistanceOrder.SecondAbove) {
                        d.distance = info.getAbsDist();
                        d.p1.set(info.getP1());
                        d.p2.set(info.getP2());
                    } else {
                        d.distance = Double.MAX_VALUE;
                    }
                    break;
                }
                // Mirror of Above: filled only when the first stored entity lies above the second.
                case Below: {
                    GeomUtils.VerticalDistanceInfo info = GeomUtils.verticalDistance(occ1, occ2);
                    if (info.getOrder() == GeomUtils.VerticalDistanceOrder.FirstAbove) {
                        d.distance = info.getAbsDist();
                        d.p1.set(info.getP1());
                        d.p2.set(info.getP2());
                    } else {
                        d.distance = Double.MAX_VALUE;
                    }
                    break;
                }
            }
        }

        /**
         * Doors use their swing footprint when the flag is set and ConstructionUtils returns one.
         * In every other case the scene model's triangles are used.
         */
        private TriangleIterator getTriangleIterator(SEntity occ)
        {
            TriangleIterator ti = null;
            if (occ instanceof SDoor && useDoorSwingFootprint) {
                ti = ConstructionUtils.getDoorSwingTriangleIterator((SDoor)occ);
            }
            if (ti == null) {
                ti = Java3dPlugin.getInstance().getSceneModel().getTriangleIterator(occ);
            }
            return ti;
        }

        /**
         * Computed once per entry from the scene model's bounding boxes. getShortestDistance
         * compares it first so that it can skip the exact computation.
         */
        private double getBoundsDistance()
        {
            if (boundsDistance < 0) {
                SEntity[] entities = entityPairs.get(0);
                // Calculate minimum distance between bounding boxes
                SceneModel model = Java3dPlugin.getInstance().getSceneModel();
                Point minPoint1 = new Point();
                Point maxPoint1 = new Point();
                model.getBounds(entities[0], minPoint1, maxPoint1);
                Point minPoint2 = new Point();
                Point maxPoint2 = new Point();
                model.getBounds(entities[1], minPoint2, maxPoint2);
                boundsDistance =
                    Math.sqrt(GeomUtils.getBoundingBoxMinDistanceSqr(
                        minPoint1,
                        maxPoint1,
                        minPoint2,
                        maxPoint2));
            }
            return boundsDistance;
        }

        /**
         * Does nothing unless the caller passed both points and the requested distance has points.
         * The stored local points are copied into p1 and p2, then mapped by the global transform
         * of the first entity of a stored pair that contains occ. When occ is in no pair, the
         * search moves to entities related to occ through SDecomposes and stops after the first
         * related entity that matches.
         */
        private void transformToGlobal(SEntity occ, DistanceType distanceType, Point p1, Point p2)
        {
            // Distance type will be changed for Above and Below based on the order of the given entities.
            DistanceType newDistanceType = distanceType;
            if (this.swapped && (distanceType == DistanceType.Above)) {
                newDistanceType = DistanceType.Below;
            } else if (this.swapped && (distanceType == DistanceType.Below)) {
                newDistanceType = DistanceType.Above;
            }
            Distance d = getDistanceObject(newDistanceType);
            if (p1 != null && p2 != null && d.p1 != null && d.p2 != null) {
                p1.set(d.p1);
                p2.set(d.p2);

                boolean found = false;
                for (SEntity[] entityPair : entityPairs) {

                    SEntity entity1 = entityPair[0];
                    SEntity entity2 = entityPair[1];
                    if ((entity1 == occ) || (entity2 == occ)) {
                        TransformationMatrix global = entity1.getGeometry().getGlobalTransformation();
                        global.transform(p1);
                        global.transform(p2);

                        found = true;
                    }
                }
                if (!found) {
                    // If distance not calculated directly to the given occurrence.
                    for (Object aSet : occ.getRelated(SDecomposes.class, true, SEntity.class, Integer.MAX_VALUE)) {

                        SEntity temp = (SEntity)aSet;
                        if (found) {
                            break;
                        }
                        for (SEntity[] entityPair : entityPairs) {

                            SEntity entity1 = entityPair[0];
                            SEntity entity2 = entityPair[1];
                            if ((entity1 == temp) || (entity2 == temp)) {
                                TransformationMatrix global =
                                    entity1.getGeometry().getGlobalTransformation();
                                global.transform(p1);
                                global.transform(p2);

                                found = true;
                            }
                        }
                    }
                }
            }
        }

        /**
         * Adds the pair unless a stored pair already has the same first entity, compared by
         * identity; the second entity is not checked.
         */
        private void addEntityPair(SEntity[] newEntities)
        {
            boolean found = false;

            for (SEntity[] entities : entityPairs) {
                SEntity entity1 = entities[0];
                if (entity1 == newEntities[0]) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                entityPairs.add(newEntities);
            }
        }

    }

    /**
     * Carries the reversed result of getPairHashValue back to getShortestDistance through one
     * shared instance, read under the distanceCache lock right after it is set.
     */
    private static final class OrderFlag
    {
        boolean reversed = false;
        private static OrderFlag instance = new OrderFlag();
    }

    private ComponentDistancePlugin()
    {
        instance = this;
    }

    public static ComponentDistancePlugin getInstance()
    {
        if (instance == null) {
            new ComponentDistancePlugin();
        }
        return instance;
    }

    /**
     * Returns -1 when no geometry is found for either entity or any of their decomposition parts.
     * p1 and p2 may be null; otherwise they receive the contact points in global coordinates.
     */
    public double getThreeDdistance(SEntity occ1, SEntity occ2, Point p1, Point p2,
        DistanceType distanceType, boolean useDoorSwingFootprint)
    {
        DistanceInformation info = getShortestDistance(occ1, occ2, null, distanceType, useDoorSwingFootprint);
        if (info != null) {
            info.setUseDoorSwingFootprint(useDoorSwingFootprint);
            double distance = info.getDistance(distanceType);
            info.transformToGlobal(occ1, distanceType, p1, p2);
            return distance;
        }
        return -1;
    }

    public DistanceInformation getShortestDistance(SEntity occ1, SEntity occ2,
        DistanceInformation currentShortest, DistanceType distanceType, boolean useDoorSwingFootprint)
    {

        GEntity geom1 = occ1.getGeometry();
        GEntity geom2 = occ2.getGeometry();
        // With both geometries present, the cached entry is returned, and it is created and stored
        // on a miss. A hit is wrapped in a copy, so the caller's swapped flag and entity pair
        // leave the stored entry unchanged. Reversed puts occ2 first, so calls with (A, B) and
        // with (B, A) both store the pair as (B, A).
        if ((geom1 != null) && (geom2 != null)) {
            DistanceInformation info;
            synchronized (distanceCache) {
                Long pairHash =
                    Long.valueOf(getPairHashValue(geom1, geom1.getGlobalTransformation(), geom2, geom2
                        .getGlobalTransformation(), OrderFlag.instance, useDoorSwingFootprint));
                info = distanceCache.get(pairHash);

                SEntity[] entities = new SEntity[2];

                if (!OrderFlag.instance.reversed) {
                    entities[0] = occ1;
                    entities[1] = occ2;
                } else {
                    entities[0] = occ2;
                    entities[1] = occ1;
                }
                if (info == null) {
                    info = new DistanceInformation();
                    distanceCache.put(pairHash, info);
                } else {
                    info = new DistanceInformation(info);
                }
                info.setSwapped(OrderFlag.instance.reversed);
                info.setUseDoorSwingFootprint(useDoorSwingFootprint);
                info.addEntityPair(entities);
            }
            return info;
        }

        // When geometry is missing, the parts of occ1 are tried first, and the parts of occ2 only
        // if occ1 has none. Each recursion receives the current best.
        SortedSet related = occ1.getRelated(SDecomposes.class, true, SEntity.class);
        if (!related.isEmpty()) {
            for (Object aRelated : related) {

                SEntity temp = (SEntity)aRelated;
                DistanceInformation newinfo =
                    getShortestDistance(temp, occ2, currentShortest, distanceType, useDoorSwingFootprint);

                // A candidate wins only if both its bounds distance and its exact distance are
                // smaller. The bounds test comes first, so when the best is 2.0 and the
                // candidate's boxes are 3.0 apart, the exact distance is never computed.
                if ((currentShortest == null) ||
                // either current shortest is beaten
                    (((newinfo.getBoundsDistance() < currentShortest.getDistance(distanceType)) && (newinfo
                        .getDistance(distanceType) < currentShortest.getDistance(distanceType)))))
                {
                    currentShortest = newinfo;
                }
            }
        } else {
            related = occ2.getRelated(SDecomposes.class, true, SEntity.class);
            DistanceInformation temp;
            for (Iterator iter = related.iterator(); iter.hasNext();) {
                SEntity ent = (SEntity)iter.next();
                temp = getShortestDistance(occ1, ent, currentShortest, distanceType, useDoorSwingFootprint);
                if ((currentShortest == null) ||
                // either current shortest is beaten
                    (((temp.getBoundsDistance() < currentShortest.getDistance(distanceType)) && (temp
                        .getDistance(distanceType) < currentShortest.getDistance(distanceType)))))
                {
                    currentShortest = temp;
                }
            }
        }

        return currentShortest;
    }

    /**
     * Kinds of distance; a DistanceInformation computes and keeps each kind separately.
     */
    public enum DistanceType
    {
        Minimum3D, Vertical, Horizontal, Above, Below
    }

    public void exit()
    {
    }

    /**
     * Cache keys depend on geometry hashes and transforms, so all entries are dropped when the
     * product model is modified or closed, or when a CAD import ends.
     */
    public void update(PluginStateChangedEvent e)
    {
        if ((e instanceof ModelHandlingPluginStateChangedEvent)
            && (e.getPlugin() == ProductModelHandlingPlugin.getInstance())) {
            ModelHandlingPluginStateEventTypes type =
                ((ModelHandlingPluginStateChangedEvent)e).getType();
            if (type == ModelHandlingPluginStateEventTypes.MODEL_MODIFIED
                || type == ModelHandlingPluginStateEventTypes.MODEL_CLOSED) {

                synchronized (distanceCache) {
                    this.distanceCache.clear();
                }
            }
        } else if ((e instanceof CadPluginStateChangedEvent)) {
            if (((CadPluginStateChangedEvent)e).getType() == CadPluginStateEventTypes.IMPORT_ENDED) {
                synchronized (distanceCache) {
                    this.distanceCache.clear();
                }
            }
        }
    }

    public ResourceBundle initResources(Locale locale)
    {
        return null;
    }

}
