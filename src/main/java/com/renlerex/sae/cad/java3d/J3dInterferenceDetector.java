/*
 * Finds and caches candidate intersections between geometries shown in the Java 3D scene. For a
 * geometry, getCandidateIntersections asks the scene for entities inside its shrunken bounds.
 * addIntersections then links each pair to one J3dIntersection, keyed by an order-independent hash
 * of both geometry hashes and their relative transform, and stores that object in both geometries'
 * lists in entityIntersections. A list is marked finalized once its own geometry has been
 * searched. Lists created only as a partner stay unfinalized, so a later query searches again and
 * adds only the missing partners. getIntersections validates the candidates the filter accepts,
 * returns those that intersect and drops the rest from the geometry's list.
 */
package com.renlerex.sae.cad.java3d;

import com.renlerex.sae.cad.IntersectionInformation;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.plugins.java3dplugin.GeometryCache;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.SceneModel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;

@ExtensionInterface
public class J3dInterferenceDetector {

    /**
     * Maps a pair hash to its intersection object; only clear empties it, so
     * setIntersectionsValidity keeps these objects for reuse.
     */
    private final Map<Long, J3dIntersection> intersectionsById = new HashMap(1001);
    /**
     * Per-geometry candidate lists; one J3dIntersection object appears in the lists of both of its
     * geometries.
     */
    private final HashMap<GEntity, FinalizedArrayList> entityIntersections = new HashMap(1001);

    private static final FinalizedArrayList emptyList=new FinalizedArrayList(0);

    static {
        // The shared empty list is always complete
        emptyList.finalized=true;
    }

    private static class FinalizedArrayList extends ArrayList<J3dIntersection> {

        private static final long serialVersionUID = 1L;
        /**
         * True once the owning geometry's own scene search has run; partner-only lists stay false.
         */
        private boolean finalized = false;

        public FinalizedArrayList(int capacity) {
            super(capacity);
        }
    }

    /**
     * True when both geometry hashes are equal and both absolute transform hashes are equal, that
     * is, the same shape placed identically.
     */
    protected boolean isDuplicate(GEntity g1, Transform3D g1Tr, GEntity g2, Transform3D g2Tr) {
        long h1 = g1.getGeometryHashValue();
        long h2 = g2.getGeometryHashValue();
        long tr1 = GeometryCache.getHashValue(g1Tr, GeometryCache.INITIAL_HASH_VALUE);
        long tr2 = GeometryCache.getHashValue(g2Tr, GeometryCache.INITIAL_HASH_VALUE);

        return ((h1 == h2) && (tr1 == tr2));
    }

    /**
     * Whatever the argument, all candidate lists are dropped; the next query searches the scene
     * again but reuses the objects in intersectionsById.
     */
    public synchronized void setIntersectionsValidity(boolean b) {
        entityIntersections.clear();
    }

    public IntersectionInformation getIntersectionInfo(
            final GEntity ge1, final GEntity ge2) {
        // Accepts only the two given geometries, compared by identity.
        EntityFilterInterface filter = new EntityFilterInterface() {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean accept(Entity e) {
                return (e == ge1 || e == ge2);
            }
        };
        Set<IntersectionInformation> interSet = new HashSet<IntersectionInformation>();
        // Collects ge1's intersections involving ge1 or ge2, then returns the one holding exactly
        // that pair, or null if none is found or the thread was interrupted.
        getIntersections(ge1, filter, interSet);
        if (!interSet.isEmpty()) {
            for (IntersectionInformation curr : interSet) {
                if (curr.isInterSectingPair(ge1, ge2)) {
                    return curr;
                }
            }
        }

        return null;
    }

    public Set<IntersectionInformation> getIntersectionInfo(final SEntity se1,
            SEntity se2) {
        // If se2 has its own geometry, only that geometry is used; otherwise every geometry among
        // the entities reached through SDecomposes at any depth.
        GEntity g2 = se2.getGeometry();

        final HashSet<GEntity> se2Geometries;
        if (g2 != null) {
            se2Geometries = new HashSet<GEntity>(1);
            se2Geometries.add(g2);
        } else {
            Set<SEntity> children = new HashSet<SEntity>();
            se2.getRelated(SDecomposes.class, true, SEntity.class,
                    Integer.MAX_VALUE, children);
            se2Geometries = new HashSet<GEntity>(children.size());
            for (SEntity curr : children) {
                g2 = curr.getGeometry();
                if (g2 != null) {
                    se2Geometries.add(g2);
                }
            }
        }
        EntityFilterInterface filter = new EntityFilterInterface() {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean accept(Entity e) {
                return se2Geometries.contains(e);
            }
        };
        Set<IntersectionInformation> interSet = new HashSet<IntersectionInformation>();
        // Results cover all of se1's geometries, found the same way, checked against se2's
        // geometry set.
        getIntersections(se1, filter, interSet);
        return interSet;
    }

    private Collection<J3dIntersection> getCandidateIntersections(GEntity g) {
        FinalizedArrayList gInters = entityIntersections.get(g);
        // A search runs when the list is missing or exists only because the geometry appeared as
        // someone else's partner.
        if ((gInters == null) || (!gInters.finalized)) {
            // An interrupted thread gets an empty result and nothing is cached.
            if (Thread.currentThread().isInterrupted()) {
                return Collections.emptyList();
            }
            SEntity se = (SEntity) g.getParent();
            Point3d min = new Point3d();
            Point3d max = new Point3d();

            List<SEntity> chosenEntities = new ArrayList<SEntity>();
            SceneModel sceneModel = Java3dPlugin.getInstance().getSceneModel();
            sceneModel.getBounds(se, min, max);

            // Each side shrinks by 0.1, so bounds from 0 to 2 are searched from 0.1 to 1.9, and
            // entities that only touch or overlap by less than the margin are not found.
            double boundsMargin = 0.1;
            min.x += boundsMargin;
            min.y += boundsMargin;
            min.z += boundsMargin;
            max.x -= boundsMargin;
            max.y -= boundsMargin;
            max.z -= boundsMargin;

            sceneModel.search(min, max, Utils.ACCEPT_ALL_FILTER, chosenEntities);

            // An existing partner-only list is reused, so the partners already in it are kept and
            // skipped in addIntersections.
            if (gInters == null) {
                gInters = new FinalizedArrayList(chosenEntities.size());
            }

            addIntersections(sceneModel, se, g, chosenEntities, gInters);
            // Marks the list searched so later calls return it without querying the scene.
            gInters.finalized = true;
            entityIntersections.put(g, gInters);
        }
        return gInters;
    }

// The computation can be cancelled by interrupting the thread
    public synchronized void getIntersections(SEntity se, EntityFilterInterface filter, Set<IntersectionInformation> interSecs) {
        GEntity g = se.getGeometry();

        if (g != null) {
            getIntersections(g, filter, interSecs);
        } else {
            // Reuses the static relatedEntities set and empties it afterward. The recursive calls
            // cannot disturb it, because each rel has a geometry and takes the other branch.
            Set<SEntity> decomposed = relatedEntities;
            se.getRelated(SDecomposes.class, true, SEntity.class, Integer.MAX_VALUE, decomposed);

            for (SEntity rel : decomposed) {
                if (rel.getGeometry() != null) {
                    getIntersections(rel, filter, interSecs);
                }
            }
            decomposed.clear();
        }
    }

    private static final HashSet<SEntity> relatedEntities = new HashSet<SEntity>();
    private static final Transform3D tmpTransform = new Transform3D();

    private static final class PairOrder {

        /**
         * Set by computePairHash to show which argument order produced the smaller hash.
         */
        boolean swapped = false;
        private static PairOrder sharedInstance = new PairOrder();
    }

    /**
     * Hashes inverse(tr1)·tr2 with h1 then h2, and inverse(tr2)·tr1 with h2 then h1, and keeps the
     * smaller value, so (g1, g2) and (g2, g1) give the same key. The relative transform does not
     * change when both entities move together, so the key stays the same.
     */
    private long computePairHash(GEntity g1, Transform3D tr1, GEntity g2, Transform3D tr2, PairOrder or) {
        long h1 = g1.getGeometryHashValue();
        long h2 = g2.getGeometryHashValue();
        // tmpTransform is a static scratch object that every call overwrites.
        tmpTransform.invert(tr1);
        tmpTransform.mul(tr2);
        long hv = GeometryCache.getHashValue(tmpTransform, GeometryCache.INITIAL_HASH_VALUE);
        long hv1 = GeometryCache.getHashValue(h1, hv);
        long hv2 = GeometryCache.getHashValue(h2, hv1);

        tmpTransform.invert(tr2);
        tmpTransform.mul(tr1);
        hv = GeometryCache.getHashValue(tmpTransform, GeometryCache.INITIAL_HASH_VALUE);
        hv1 = GeometryCache.getHashValue(h2, hv);
        long hv2b = GeometryCache.getHashValue(h1, hv1);

        // Example: if hv2 = 5 and hv2b = 9, swapped is true and 5 is returned. Called from the
        // other geometry the values trade places, swapped is false, and addIntersections stores
        // the pair in the same order.
        or.swapped = (hv2 < hv2b);
        return or.swapped ? hv2 : hv2b;
    }

    private synchronized J3dIntersection getIntersection(Long key) {
        return intersectionsById.get(key);
    }

    public synchronized void clear() {
        intersectionsById.clear();
        entityIntersections.clear();
    }

    private void addIntersections(SceneModel sceneModel, SEntity se,
            GEntity g, List<SEntity> chosenEntities, FinalizedArrayList gInters) {
        Transform3D t1 = sceneModel.getTransform(se);

        // Collects the partners already linked to g, so a search on a reused list adds only new
        // pairs.
        HashSet<GEntity> existingGeometries = new HashSet<GEntity>();
        for (J3dIntersection computed : gInters) {
            GEntity[] entities = computed.getIntersected(g);
            for (int i = 0; i < entities.length; i++) {
                existingGeometries.add(entities[i]);
            }
        }
        J3dIntersection nextIntersection = null;

        for (int i = 0, chosenSize = chosenEntities.size(); i < chosenSize; i++) {
            SEntity currEn = chosenEntities.get(i);
            Transform3D t2 = sceneModel.getTransform(currEn);

            GEntity g2 = currEn.getGeometry();
            // Skips entities without geometry, the entity itself and partners that are already
            // linked.
            if (g2 == null || currEn == se || existingGeometries.contains(g2)) {
                continue;
            }

            // The partner gets an unfinalized list if it has none, so its own search still runs
            // later.
            FinalizedArrayList othetInters = entityIntersections.get(g2);
            if (othetInters == null) {
                othetInters = new FinalizedArrayList(10);
                entityIntersections.put(g2, othetInters);
            }

            nextIntersection = null;
            boolean duplicate = isDuplicate(g, t1, g2, t2);

            Long hashKey = new Long(computePairHash(g, t1, g2, t2, PairOrder.sharedInstance));
            // The same pair looked up from either side finds the same shared intersection object.
            nextIntersection = getIntersection(hashKey);
            if (nextIntersection == null) {
                nextIntersection = new J3dIntersection();
                intersectionsById.put(hashKey, nextIntersection);
            }
            // Linear contains checks keep each intersection at most once per list.
            if (!gInters.contains(nextIntersection)) {
                gInters.add(nextIntersection);
            }
            if (!othetInters.contains(nextIntersection)) {
                othetInters.add(nextIntersection);
            }

            if (!PairOrder.sharedInstance.swapped) {
                nextIntersection.addIntersectionPair(g, g2);
            } else {
                nextIntersection.addIntersectionPair(g2, g);
            }
            // The duplicate flag is only ever set here, never cleared.
            if (duplicate) {
                nextIntersection.setIsDuplicate(true);
            }
        }
    }

// The computation can be cancelled by interrupting the thread
    public synchronized void getIntersections(GEntity g, EntityFilterInterface f, Set<IntersectionInformation> interSecs) {
        Collection<J3dIntersection> gInters = getCandidateIntersections(g);

        Iterator<J3dIntersection> iter = gInters.iterator();
        while (iter.hasNext()) {
            // Iterates the cached list itself, so a removal here changes the cache.
            IntersectionInformation curr = iter.next();
            GEntity[] entities = curr.getIntersected(g);
            boolean accepted = false;//add to interSecs
            boolean remove = false;//drop from the candidates
            for (int i = 0; i < entities.length; i++) {
                if (f.accept(entities[i])) {
                    // Duplicates count as intersecting without calling validate. An
                    // interrupt empties interSecs and returns at once.
                    boolean intersecting = curr.isDuplicate() || ((J3dIntersection) curr).validate();
                    if (Thread.currentThread().isInterrupted()) {
                        interSecs.clear();
                        return;
                    }
                    if (intersecting) {
                        accepted = true;
                    } else {
                        remove = true;
                    }
                    break;
                }
            }

            if (accepted) {
                interSecs.add(curr);
            }
            if (remove) {
                // A non-intersecting candidate leaves only g's list; it stays in intersectionsById
                // and in its partner's list.
                iter.remove();
            }
        }
    }
}
