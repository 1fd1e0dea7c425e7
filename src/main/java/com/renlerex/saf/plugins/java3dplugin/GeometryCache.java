package com.renlerex.saf.plugins.java3dplugin;

import com.ardor3d.scenegraph.MeshData;
import com.renlerex.sae.geometry.BoundaryRepresentation;
import com.renlerex.sae.geometry.BoundingBox;
import com.renlerex.sae.geometry.CSGSolid;
import com.renlerex.sae.geometry.Extrusion;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.profile.Profile;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import javax.media.j3d.Geometry;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A cache that can be used to cache Java3D Geometry objects.
 */
@ExtensionInterface
public class GeometryCache {
    private static final Logger logger = LoggerFactory.getLogger(GeometryCache.class);
    /**
     * Every getHashValue step computes hash * 33 + term, since (hash << 5) + hash equals hash *
     * 33. This constant is the usual seed for that chain. Example: getHashValue(7, 5381) = 5381 *
     * 33 + 7 = 177580.
     */
    public static final long INITIAL_HASH_VALUE = 5381;

    /**
     * There is one map per concrete GEntity class, so geometryEquals only ever compares entities
     * of the same class. Each Entry is both key and value, so a lookup with a probe Entry returns
     * the stored Entry, which can then be updated in place.
     */
    private final HashMap<Class<? extends GEntity>, HashMap<Entry, Entry>> entryMaps =
        new HashMap<>();
    private final PointCache pointCache = new PointCache();
    private final HashMap<Class<? extends Profile>, HashMap<Profile, Profile>> profileMaps =
        new HashMap<>();


    /**
     * Returns an unique Point3f instance that represents the coordinate of the input parameters.
     * The point coordinate have at most 0.01 precision. The returned Point3f is not intended to be
     * modified outside this class.
     */
    public Point3f getMappedPoint3f(float x, float y, float z) {
        return pointCache.snapPoint(x, y, z);
    }

    /**
     * Interns profiles per class: the first profile stored is returned for every later equal
     * profile. The profile must not be null because its class is read first.
     */
    public Profile getMappedProfile(Profile profile) {
        HashMap<Profile, Profile> map = profileMaps.get(profile.getClass());

        if (map == null) {
            map = new HashMap<Profile, Profile>(101);
            profileMaps.put(profile.getClass(), map);
        }

        Profile p = map.get(profile);

        if (p == null) {
            map.put(profile, profile);
            p = profile;
        }

        return p;
    }

    private HashMap<Entry, Entry> getEntryMap(GEntity entity) {
        return getEntryMap(entity.getClass());
    }

    @SuppressWarnings("unchecked") // (Class<? extends GEntity>)
    private HashMap<Entry, Entry> getEntryMap(Class<? extends GEntity> entityClass) {
        HashMap<Entry, Entry> map = entryMaps.get(entityClass);

        if (map == null) {
            map = new HashMap<Entry, Entry>(101);

            entryMaps.put(entityClass, map);
        }

        return map;
    }

    public void addGeometry(GEntity entity, Geometry geometry) {
        HashMap<Entry, Entry> map = getEntryMap(entity);

        addMappedGeometry(entity, geometry, map);
    }

    public void removeGeometry(GEntity entity) {
        HashMap<Entry, Entry> map = getEntryMap(entity);

        removeMappedGeometry(entity, map);
    }

    public Geometry getGeometry(GEntity entity) {
        HashMap<Entry, Entry> map = getEntryMap(entity);

        return getMappedGeometry(entity, map);
    }

    public MeshData getMeshData(GEntity key) {
        HashMap<Entry, Entry> map = getEntryMap(key);

        Entry entry = findValidEntry(key, map);
        return entry != null ? entry.meshData : null;
    }

    public void addMeshData(GEntity key, MeshData meshData) {
        HashMap<Entry, Entry> map = getEntryMap(key);

        // The probe matches by geometry hash and geometryEquals, not identity. An entity with
        // equal geometry therefore shares the stored entry, and its meshData is overwritten.
        Entry value = map.get(new Entry(key));

        if (value != null) {
            value.meshData = meshData;
        } else {
            value = new Entry(key, meshData);
            map.put(value, value);
        }
    }

    /**
     * Everything is cleared first. Only Extrusion, BoundaryRepresentation, CSGSolid and
     * BoundingBox entities enter the entry maps, and addGEntity also drops invalid ones. Extrusion
     * profiles are interned whatever their validity.
     */
    public void initWithGeometries(Enumeration<GEntity> entities) {
        clear();

        while (entities.hasMoreElements()) {
            GEntity entity = entities.nextElement();

            if (entity instanceof Extrusion || entity instanceof BoundaryRepresentation
                || entity instanceof CSGSolid || entity instanceof BoundingBox) {
                addGEntity(entity);
            }

            if (entity instanceof Extrusion) {
                getMappedProfile(((Extrusion) entity).profile.getProfile());
            }
        }
    }

    public void clear() {
        entryMaps.clear();
        profileMaps.clear();
        pointCache.clear();
    }

    public void addGEntity(GEntity entity) {
        if (entity != null && entity.isValid()) {
            HashMap<Entry, Entry> map = getEntryMap(entity);

            addMappedGEntity(entity, map);
        }
    }

    /**
     * An entry is removed only when it has neither geometry nor meshData and its entity is
     * missing, deleted or invalid.
     */
    public void removeDeletedEntries() {
        for (HashMap<Entry, Entry> map : entryMaps.values()) {
            purgeEntries(map);
        }
    }

    private void purgeEntries(HashMap<Entry, Entry> map) {
        for (Iterator<Entry> iterator = map.values().iterator(); iterator.hasNext();) {
            Entry entry = iterator.next();
            if (!entry.isAlive()) {
                iterator.remove();
            }
        }
    }

    public GEntity getGEntity(GEntity key) {
        HashMap<Entry, Entry> map = getEntryMap(key);
        return getMappedGEntity(key, map);
    }

    /**
     * Returns 0 when the hash is zero and nothing is stored, 2 when a new entry is added, and 1
     * when an existing entry's geometry is replaced. An existing entry keeps the entity stored
     * first.
     */
    private int addMappedGeometry(GEntity entity, Geometry geom, HashMap<Entry, Entry> cache) {
        int retval = 0;

        Entry key = new Entry(entity, geom);

        // A zero hash is treated as unhashable, so such an entity is never cached.
        long hashValue = key.hashCode();
        if (hashValue == 0) {
            logger.warn("Warning: getGeometryHashValue returned 0 in addMappedGeometry.");
        } else {
            Entry value = cache.get(key);

            if (value == null) {
                cache.put(key, key);
                retval = 2;
            } else {
                if (value.geometry != null) {
                    logger.warn("Warning: Geometry cache previously contained a mapping "
                        + "for this key. The old node {} is replaced with {}", value.geometry, geom);
                }
                value.geometry = geom;
                retval = 1;
            }
        }

        return retval;
    }

    /**
     * Removes only when the stored entry holds this very entity instance. Another entity with
     * equal geometry does not evict the shared entry.
     */
    private void removeMappedGeometry(GEntity entity, HashMap<Entry, Entry> cache) {
        if (cache != null) {
            Entry key = new Entry(entity);
            Entry value = cache.get(key);

            if (value != null && value.entity == entity) {
                cache.remove(value);
            }
        }
    }

    private Geometry getMappedGeometry(GEntity entity, HashMap<Entry, Entry> cache) {
        Entry entry = findValidEntry(entity, cache);
        return entry != null ? entry.geometry : null;
    }

    private GEntity getMappedGEntity(GEntity entity, HashMap<Entry, Entry> cache) {
        Entry entry = findValidEntry(entity, cache);
        return entry != null ? entry.entity : null;
    }

    /**
     * Dead entries are removed lazily here when looked up. A zero hash always gives null.
     */
    private Entry findValidEntry(GEntity entity, HashMap<Entry, Entry> cache) {
        GeometryCache.Entry key = new GeometryCache.Entry(entity);
        long hashValue = key.hashCode();
        if (hashValue == 0) {
            logger.warn("Warning: getGeometryHashValue returned 0 in getMappedGeometry.");
        } else {
            Entry value = cache.get(key);

            if (value != null) {
                if (value.isAlive()) {
                    return value;
                } 
                cache.remove(value);
            }
        }

        return null;
    }

    /**
     * HashMap.put keeps the old key object but replaces the value, and get returns that value. The
     * new entry therefore hides any geometry or meshData of the previous equal-geometry entry.
     * Returns the previous entity, or null.
     */
    private GEntity addMappedGEntity(GEntity entity, HashMap<Entry, Entry> cache) {
        GEntity retval = null;
        Entry key = new Entry(entity);

        long hashValue = key.hashCode();
        if (hashValue == 0) {
            logger.warn("Warning: getGeometryHashValue returned 0 in addMappedGEntity.");
        } else {
            Entry value = cache.put(key, key);
            if (value != null) {
                logger.warn("Warning: Geometry cache previously contained a mapping "
                    + "for this key. The old node {} is replaced with {}", value.entity, entity);
                retval = value.entity;
            }
        }

        return retval;
    }

    /**
     * Calculates a hash value for a tuple3d. This hash value is used as part of calculation of a
     * geometry's hash value so that a geometry can quickly be searched from a geometry cache.
     */
    public static long getHashValue(Tuple3d coords, long hash) {
        // Coordinates are scaled by 10 and rounded, so points closer than about 0.1 units usually
        // hash alike. Example: x = 1.26 gives 12.6 + 0.5 = 13.1, cast to 13. The cast truncates
        // toward zero, so negative values round differently: -0.26 gives -2.1, cast to -2.
        hash = ((hash << 5) + hash) + (long) ((coords.x * 10) + 0.5) * 673
            + (long) ((coords.y * 10) + 0.5) * 1373 + (long) ((coords.z * 10) + 0.5) * 1973;
        return hash;
    }

    /**
     * Calculates a hash value for a tuple3f. This hash value is used as part of calculation of a
     * geometry's hash value so that a geometry can quickly be searched from a geometry cache.
     * 
     * @param coords The coordinates which are used for the calculation.
     * @return A hash value calculated from the tuple.
     */
    @SuppressWarnings("cast") // (long)
    public static long getHashValue(Tuple3f coords, long hash) {
        hash = ((hash << 5) + hash) + (long) ((coords.x * 10.0f) + 0.5f) * 673
            + (long) ((coords.y * 10.0) + 0.5) * 1373 + (long) ((coords.z * 10.0f) + 0.5f) * 1973;
        return hash;
    }

    /**
     * Calculates a hash value for a tuple3d. This hash value is used as part of calculation of a
     * geometry's hash value so that a geometry can quickly be searched from a geometry cache.
     * 
     * @param coords The coordinates to be used for the calculation.
     * @param factor The factor which is used for the precision of the calculation. Smaller factors
     *            results better precision.
     * @param hash The result will be added to this hash value.
     * @return A hash value calculated from the tuple.
     */
    @SuppressWarnings("cast") // (long)
    public static long getHashValue(Tuple3d coords, double factor, long hash) {
        hash = ((hash << 5) + hash) + (long) ((coords.x * factor) + 0.5) * 673
            + (long) ((coords.y * factor) + 0.5) * 1373 + (long) ((coords.z * factor) + 0.5) * 1973;
        return hash;
    }

    /**
     * Calculates a hash value for a float value. This hash value is used as part of calculation of
     * a geometry's hash value so that a geometry can quickly be searched from a geometry cache.
     */
    @SuppressWarnings("cast") // (long)
    public static long getHashValue(float value, long hash) {
        hash = ((hash << 5) + hash) + (long) ((value * 10.0) + 0.5) * 1973;
        return hash;
    }

    /**
     * Calculates a hash value for a double value. This hash value is used as part of calculation of
     * a geometry's hash value so that a geometry can quickly be searched from a geometry cache.
     */
    @SuppressWarnings("cast") // (long)
    public static long getHashValue(double value, long hash) {
        hash = ((hash << 5) + hash) + (long) ((value * 10.0) + 0.5) * 1973;
        return hash;
    }

    /**
     * Calculates a hash value for an integer value. This hash value is used as part of calculation
     * of a geometry's hash value so that a geometry can quickly be searched from a geometry cache.
     */
    public static long getHashValue(int value, long hash) {
        hash = ((hash << 5) + hash) + value;
        return hash;
    }

    public static long getHashValue(long value, long hash) {
        hash = ((hash << 5) + hash) + value;
        return hash;
    }

    /**
     * Calculates a hash values for all the elements in a Transform3D object. This hash value is
     * used as part of calculation of a geometry's hash value so that a geometry can quickly be
     * searched from a geometry cache.
     */
    public static synchronized long getHashValue(Transform3D transform, long hash) {
        // Synchronized because the matrix buffer is shared.
        transform.get(matrixValues);

        // Transform3D.get fills the 4x4 matrix row by row. The nine rotation and scale elements
        // are hashed at 1e-4 resolution, the translation elements 3, 7 and 11 at 0.1 like points,
        // and the bottom row is ignored.
        hash = ((hash << 5) + hash) + (long) ((matrixValues[0] * 10000.0) + 0.5);
        hash = ((hash << 5) + hash) + (long) ((matrixValues[1] * 10000.0) + 0.5);
        hash = ((hash << 5) + hash) + (long) ((matrixValues[2] * 10000.0) + 0.5);

        hash = ((hash << 5) + hash) + (long) ((matrixValues[4] * 10000.0) + 0.5);
        hash = ((hash << 5) + hash) + (long) ((matrixValues[5] * 10000.0) + 0.5);
        hash = ((hash << 5) + hash) + (long) ((matrixValues[6] * 10000.0) + 0.5);

        hash = ((hash << 5) + hash) + (long) ((matrixValues[8] * 10000.0) + 0.5);
        hash = ((hash << 5) + hash) + (long) ((matrixValues[9] * 10000.0) + 0.5);
        hash = ((hash << 5) + hash) + (long) ((matrixValues[10] * 10000.0) + 0.5);

        hash = ((hash << 5) + hash) + (long) ((matrixValues[3] * 10.0) + 0.5);
        hash = ((hash << 5) + hash) + (long) ((matrixValues[7] * 10.0) + 0.5);
        hash = ((hash << 5) + hash) + (long) ((matrixValues[11] * 10.0) + 0.5);

        return hash;
    }

    /**
     * Shared scratch buffer; it is touched only inside the static synchronized getHashValue, which
     * locks on GeometryCache.class.
     */
    private static double[] matrixValues = new double[16];

    private class Entry {
        // The entity whose geometry is cached
        private GEntity entity;
        // java3d Geometry node
        private Geometry geometry;
        private MeshData meshData;

        public Entry(GEntity entity) {
            this.entity = entity;
        }

        public Entry(GEntity entity, Geometry geometry) {
            this(entity);
            this.geometry = geometry;
        }

        public Entry(GEntity entity, MeshData meshData) {
            this(entity);
            this.meshData = meshData;
        }

        /**
         * An entry with geometry or meshData counts as alive even after its entity is deleted.
         */
        private boolean isAlive() {
            return geometry != null || meshData != null
                || entity != null && !entity.isDeleted() && entity.isValid();
        }

        @Override
        public int hashCode() {
            // The long geometry hash is folded into an int by xor of its halves. Callers test this
            // folded value against zero, so a nonzero long whose halves cancel is also skipped.
            // The entity must not be null.
            return new Long(entity.getGeometryHashValue()).hashCode();
        }

        @Override
        public boolean equals(Object object) {
            // Equality is geometryEquals, not identity, so different entities with equal geometry
            // form a single key.
            boolean retval = false;

            if (object != null) {
                Entry entry = (Entry) object;
                retval = entity.geometryEquals(entry.entity);
            }

            return retval;
        }

        @Override
        public String toString() {
            return entity != null ? entity.toString() : "EMPTY NODE";
        }
    }

    /*
     * Class that keeps track of points, but snaps them to 0.01 precision. The returned Point3f
     * instance is unique representation for the coordinate given as input parameters. The returned
     * Point3f objects are not intended to be modified outside this class.
     */
    private static final class PointCache {
        private final HashMap<Point3f, Point3f> points = new HashMap<Point3f, Point3f>(1001);
        private final Point3f scratchPoint = new Point3f();


        public PointCache() {
        }

        public Point3f snapPoint(float x, float y, float z) {
            // Snaps to 0.01. Example: 1.234 * 100 + 0.5 = 123.9, cast to 123, giving 1.23. The
            // cast truncates toward zero, so negative inputs snap toward zero.
            scratchPoint.x = (long) (x * 100 + 0.5f) * 0.01f;
            scratchPoint.y = (long) (y * 100 + 0.5f) * 0.01f;
            scratchPoint.z = (long) (z * 100 + 0.5f) * 0.01f;

            // The reused scratch point makes a hit allocate nothing, but it means calls must not
            // run concurrently.
            Point3f result = points.get(scratchPoint);

            if (result == null) {
                // A miss stores a copy, because the scratch point changes on every call and a
                // mutated key would be lost in the map.
                result = new Point3f(scratchPoint);
                points.put(result, result);
            }

            return result;
        }

        public void clear() {
            points.clear();
        }
    }
}
