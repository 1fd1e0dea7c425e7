package com.renlerex.sae.geometry;

import com.renlerex.sae.cad.Java3dInterface;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.ExternalProgramInterface;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.ObjectProperty;
import com.renlerex.sae.redox.Relation;
import com.renlerex.sae.redox.StringProperty;
import com.renlerex.sae.res.SaeRes;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SDirectedRelation;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SPartiallyVoids;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.saf.plugins.java3dplugin.GeometryCache;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.java3d.Java3dTriangleIterator;
import com.renlerex.sai.geometry.CsgOperationEnum;
import com.renlerex.sai.geometry.IBrep;
import com.renlerex.sai.geometry.ISolid;
import com.renlerex.sai.geometry.ITransform;
import com.renlerex.sai.pmi.IObject;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for all gentities. Contains related common functionalities
 * for the gentity classes.
 */
@ExtensionInterface
public abstract class GEntity extends CoordinateSystem implements ISolid
{
	private static final long serialVersionUID = 2402418937002874351L;

    private static final Log log = LogFactory.getLog(GEntity.class);

    /**
     * Values for presentationType.
     */
    public static final int VISIBLE = 0;
	public static final int INVISIBLE = 1;
	public static final int NO_PRESENTATION = 2;

	/**
	 * Presentation type of gentity
	 */
	private int presentationType = VISIBLE;
	/**
	 * 2 is the current stream format, which includes the color buffer.
	 */
	private int versionOnStream = 2;

	/**
	 * Transient internal presentation data
	 */
	private transient FloatBuffer vertexBuffer = null;
	private transient FloatBuffer normalBuffer = null;
	private transient FloatBuffer colorBuffer = null;

	/**
	 * Material info in this GEntitys
	 */
	public ObjectProperty<MaterialInfo> material = new ObjectProperty<MaterialInfo>(this, null);

	/**
	 * 0 means not computed. hashDirty is transient, so after deserialization the stored hash is
	 * trusted until it is reset.
	 */
	private long hashValue = 0;
	private transient boolean hashDirty = false;

	/**
	 * Shared scratch set for composition lookups. Every use must synchronize on it and clear it
	 * before and after.
	 */
	private static final TreeSet<Entity> tempEntities = new TreeSet<Entity>();

	public GEntity(Entity entity, String sType)
	{
		super(entity);
	}

	@Override
	public ExternalProgramInterface getExternalProgramInterface()
	{
	    return Java3dInterface.getInstance();
	}

	public abstract boolean isValid();

	/**
	 * Returns a readable name for the gEntity types that do not
	 * correspond directly to an IFC geometry type
	 */
	public static String getLocalizedClassName(Class<?> cls)
	{
		// The first matching check wins. Any other class gets an empty string.
		if (Extrusion.class.isAssignableFrom(cls))
		{
			return SaeRes.getString("EXTRUSION");
		}
		else if (BoundaryRepresentation.class.isAssignableFrom(cls))
		{
			return SaeRes.getString("BREP");
		}
		else if (CSGSolid.class.isAssignableFrom(cls))
		{
			return SaeRes.getString("CSG_SOLID");
		}
		else if (Box.class.isAssignableFrom(cls))
		{
			return SaeRes.getString("BOUNDING_BOX");
		}
		return "";
	}

    public GEntity(Entity entity, CoordinateSystem e, String type)
	{
		super(entity, e);
	}

    /**
     * @throws java.io.ObjectStreamException
     */
    private void writeObject(ObjectOutputStream s) throws IOException
    {
    	// Performs the default serialization for the non-transient, non-static
    	// fields.
    	s.defaultWriteObject();

		if (Java3dPlugin.getInstance().save3DRepresentations.getValue() &&
			vertexBuffer != null && normalBuffer != null && vertexBuffer.limit() > 0)
		{
			// Write presentation buffers
    		int size = vertexBuffer.limit();

			// Write as length and then buffers
			s.writeInt(size);
			writeBuffer(s, vertexBuffer, size);
			// The normal buffer is written with the vertex count. Without a backing array it must
			// hold at least that many floats, or reading it fails.
			writeBuffer(s, normalBuffer, size);

			if (colorBuffer != null)
			{
				// Write as length and then buffers
				size = colorBuffer.limit();
	    		s.writeInt(size);
				writeBuffer(s, colorBuffer, size);
			}
			else
			{
				s.writeInt(0);
			}

		}
		else
		{
			s.writeInt(0);
		}
    }

    /**
     * Writes nothing for a null buffer. The reader expects an array after every positive count, so
     * callers pass only non-null buffers.
     */
    private void writeBuffer(ObjectOutputStream s, FloatBuffer buffer, int size) throws IOException
    {
		if (buffer != null)
		{
			// Write as array
			if (buffer.hasArray())
			{
				s.writeUnshared(buffer.array());
			}
			else
			{
				float[]	values = new float[size];
				// A read-only view is used so the caller's buffer position is left unchanged while
				// all size floats are copied from index 0.
				FloatBuffer readBuffer = buffer.asReadOnlyBuffer();
				readBuffer.position(0);
				readBuffer.get(values);

				s.writeUnshared(values);
			}
		}
    }

    /**
     * Reads the format written by writeObject. Fields are read by name with defaults, so a stream
     * lacking a field still loads. A stream without versionOnStream gives 0, and then no buffer
     * data is read after the fields.
     */
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
    {
        // Read the serialized fields explicitly
	    final ObjectInputStream.GetField fields = s.readFields();
        presentationType = fields.get("presentationType", VISIBLE);
        material = (ObjectProperty<MaterialInfo>) fields.get("material", null);
        importedMaterialInfo = (MaterialInfo) fields.get("importedMaterialInfo", null);
        // Version 1 streams have vertex and normal buffers only. Version 2 streams also carry a
        // color buffer length and data.
        versionOnStream = fields.get("versionOnStream", 0);
        hashValue = fields.get("hashValue", 0L);

        ObjectStreamClass v = fields.getObjectStreamClass();

        // Convert old material colors
        if (material == null)
        {
            material = new ObjectProperty<MaterialInfo>(this);

            // Check if old color data exists
            if (v.getField("color") != null)
            {
                StringProperty oldColorProp = (StringProperty) fields.get("color", null);
                String oldColorStr = oldColorProp.getStringValue();
                material.setValue(new MaterialInfo(oldColorStr));
            }
        }

        if (versionOnStream >= 1)
        {
        	// Read buffers length and then the buffers
			int size = s.readInt();
			if (size > 0)
			{
	        	vertexBuffer = readBuffer(s, size);
	        	normalBuffer = readBuffer(s, size);
	        	if (versionOnStream >= 2)
				{
		        	// Read color buffer length and then the buffers
					size = s.readInt();
					if (size > 0)
					{
						colorBuffer = readBuffer(s, size);
					}
				}
			}
		}
		// The object now matches the current format, so the next writeObject writes version 2
		// data.
		versionOnStream = 2;
    }

    /**
     * The direct buffer needs 4 bytes per float in native order. For example, 9 floats allocate 36
     * bytes.
     */
    private FloatBuffer readBuffer(ObjectInputStream s, int size) throws IOException, ClassNotFoundException
    {
		float[]	tempArray = (float[]) s.readUnshared();
		FloatBuffer buffer = ByteBuffer.allocateDirect(size*4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(tempArray);
		return buffer;
    }

	/**
	 * Returns the vertice buffer of the geometry of this object.
	 *
	 * @return <code>FloatBuffer</code> containing vertice data
	 */
	public FloatBuffer getVertexBuffer()
	{
		if (hashDirty)
        {
            checkHashValue();
        }
		return vertexBuffer;
	}

	/**
	 * Sets vertex buffer of the geometry of this object.
	 */
	public void setVertexBuffer(FloatBuffer buffer)
	{
		this.vertexBuffer = buffer;
	}

	/**
	 * Returns the normal buffer of the geometry of this object.
	 *
	 * @return <code>FloatBuffer</code> containing normal data
	 */
	public FloatBuffer getNormalBuffer()
	{
		if (hashDirty)
        {
            checkHashValue();
        }
		return normalBuffer;
	}

	/**
	 * Sets normal buffer of the geometry of this object.
	 */
	public void setNormalBuffer(FloatBuffer buffer)
	{
		this.normalBuffer = buffer;
	}

	/**
	 * Returns the color buffer of the geometry of this object.
	 *
	 * @return <code>FloatBuffer</code> containing color data
	 */
	public FloatBuffer getColorBuffer()
	{
		if (hashDirty)
        {
            checkHashValue();
        }
		return colorBuffer;
	}

	/**
	 * Sets color buffer of the geometry of this object.
	 */
	public void setColorBuffer(FloatBuffer buffer)
	{
		this.colorBuffer = buffer;
	}

	/**
	 * Returns if this gentity is presented as wireframe, filled or not at all
	 * @return type of presentation
	 */
	public int getPresentationType()
	{
		return presentationType;
	}

	/**
	 * Change presentation type of this gentity.
	 * @param presentationType new presentation type
	 */
	public void setPresentationType(int presentationType)
	{
		this.presentationType = presentationType;
	}

	/**
     * Returns null, GEntities never have parent IObjects.
     *
	 * @return IObject parent, always null
	 */
	@Override
	public IObject getObjectParent()
	{
		return null;
	}

    @Override
	public void delete()
	{
		// Invalidated before super.delete, while the entity is not yet deleted, so its cache entry
		// is removed.
		resetGeometryHashValue();
		super.delete();

		presentationType = NO_PRESENTATION;

		// Clear buffers as they're no longer relevant
		vertexBuffer = null;
		normalBuffer = null;
	}

	/**
	 * Returns the volume of this gentity. The value is cached once it
	 * has been calculated.
	 */
	@Override
	public double getVolume()
	{
		// Only a positive volume counts as cached. The initial -1 and a computed 0 both trigger
		// recomputation.
		if (volume > 0)
		{
			return volume;
		}
		GeometryArray geometryArray;
		Item parent = getParent();

		// For a parent SEntity, the volume is taken from the parent instead of from this geometry
		// alone.
		if(parent instanceof SEntity)
	    	volume = GeomUtils.getVolume((SEntity) parent);
		else {
			geometryArray = getGeometryArray();
			volume = GeomUtils.getVolume(new Java3dTriangleIterator(geometryArray, null));
		}
		return volume;
	}

	/**
	 * Returns a Java3D geometry for this GEntity.
	 *
	 * @return GeometryArray created for this GEntity, never null.
	 */
	public final GeometryArray getGeometryArray()
	{
	    GeometryCache geometryCache = Java3dPlugin.getInstance().getGeometryCache();
	    GeometryArray geometryArray = null;

	    // First check if the geometry is already there
	    if (this instanceof Halfspace)
	    {
	        // Halfspace geometries are not cached
	        geometryArray = createGeometryArray();
	    }
	    else
	    {
	        geometryArray = (GeometryArray) geometryCache.getGeometry(this);
	        // If not there, create, cut and insert it to cache
	        if (geometryArray == null)
	        {
                geometryArray = createGeometryArray();
                if (geometryArray != null)
                {
                    // The array is cut before caching, so cached geometry already has openings,
                    // partial voids and halfspaces removed.
                    geometryArray = cutGeometryArray(geometryArray);
                    geometryCache.addGeometry(this, geometryArray);
                }
	        }
	    }

	    // Fall back to a minimal geometry
	    if (geometryArray == null)
	    {
	        GeometryFactory geometryFactory = GeometryFactory.getInstance();
	        geometryArray = geometryFactory.getMinimalGeometry();
	        log.warn("Unsuccessfull geometry creation for " + this);
	    }
        return geometryArray;
	}

	protected abstract GeometryArray createGeometryArray();

	public abstract String getGeometryData();

    /**
     * Checks whether another object is similar.
     *
     * @param obj
     *            object to compare to
     * @return <code>true</code> if the given object's specifiers (=
     *         all attributes that are used by the Specifier) equal those of
     *         the current instance, else <code>false</code>
     */
    public abstract boolean isSimilar(Object obj);


    /**
     * Checks whether the hash values has changed. Force recalculation of
     * hash value without component modifications.
     */
    public final void checkHashValue()
    {
        // Runs only when a hash was computed and buffers exist, since otherwise there is nothing
        // stale to drop. hashDirty is not cleared here, so the buffer getters recompute on every
        // call until getGeometryHashValue runs.
        if (hashValue != 0 && vertexBuffer != null && normalBuffer != null)
        {
            long newHash = computeGeometryHash();
            if (newHash != hashValue)
            {
                // Hash value changed => remove from cache and update hash
                Java3dPlugin.getInstance().getGeometryCache().removeGeometry(this);
                hashValue = newHash;
                clearBuffers();
            }
        }
    }

    /**
     * Gets the hash value of the geometry, recalculating it if it has been
     * invalidated.
     */
    public final long getGeometryHashValue()
    {
        // A hash of 0 means not yet computed, so a geometry whose hash really is 0 is recomputed
        // on every call. The buffers are dropped only if the value actually changed.
        if (hashValue == 0 || hashDirty)
        {
            long newHash = computeGeometryHash();
            if (newHash != hashValue)
            {
                clearBuffers();
                hashValue = newHash;
            }
            hashDirty = false;
        }
        return hashValue;
    }

    public final long getTransformedGeometryHashValue()
    {
        return GeometryCache.getHashValue(getTransformation(),
            getGeometryHashValue());
    }

    private long computeGeometryHash()
    {
        // A deleted entity keeps its last hash, so removing it from the model cannot change its
        // cache key.
        if (isDeleted())
            return hashValue;

        long newHash = calculateGeometryHashValue();

        newHash = hashWithVoids(newHash);
        return newHash;
    }

    private void clearBuffers()
    {
		// Clear the presentation buffers
		vertexBuffer = null;
		normalBuffer = null;
		colorBuffer = null;
    }


    /**
     * Invalidates the geometry hash value of the object and removes it from
     * the geometry cache. This should be called whenever the geometry of the
     * object has changed.
     */
    public void resetGeometryHashValue()
    {
        // Removes the cache entry only on the first invalidation after a computed hash, so
        // repeated calls do not remove it again.
        if (hashValue != 0 && !hashDirty)
        {
            Java3dPlugin.getInstance().getGeometryCache().removeGeometry(this);
        }
        hashDirty = true;
    }

    /**
     * Calculates the hash value of the geometry. Hash values for identifying potentially similar
     * geometry.
     *
     * @return Hash value of the geometry.
     */
    protected abstract long calculateGeometryHashValue();


    /**
     * Returns whether this GEntity and another GEntity corresponds to the
     * same geometry. Two similar GEntities are checked on the basis of their
     * geometrical data, not on the basis of an object in the renlerex object
     * hierarchy.
     *
     * @param similarGEnt
     *            GEntity to compare with.
     * @return If this and the comparison GEntity correspond to the similar
     *         geometry.
     */
    public boolean geometryEquals(GEntity similarGEnt)
    {
        // The cheaper identity, null, deletion, class and transform checks run before the
        // recursive void and cut comparisons.
        if (similarGEnt == this)
        {
            return true;
        }
        if (similarGEnt == null)
        {
            return false;
        }
        if (isDeleted() != similarGEnt.isDeleted())
        {
            return false;
        }
        if (this.getClass() != similarGEnt.getClass())
        {
            return false;
        }
        if (!objectsEqual(getTransform(), similarGEnt.getTransform()))
        {
            return false;
        }
        if (!relatedVoidsEqual(SVoids.class, similarGEnt))
        {
            return false;
        }
        if (!relatedVoidsEqual(SPartiallyVoids.class, similarGEnt))
        {
            return false;
        }
        if (!cutsEqual(similarGEnt))
        {
            return false;
        }
        return true;
    }

    /**
     * Checks whether the parents of the two GEntities have similar cuts.
     */
    private boolean cutsEqual(GEntity similar)
    {
        Set<GEntity> thesecuts = Collections.emptySet();
        if (getParent() != null)
        {
            thesecuts = getParent().getRelated(Cuts.class, false,
                    GEntity.class);
        }
        Set<GEntity> othercuts = Collections.emptySet();
        if (similar.getParent() != null)
        {
            othercuts = similar.getParent().getRelated(Cuts.class, false,
                    GEntity.class);
        }

        return cutSetsEqual(thesecuts, othercuts);
    }

    private boolean cutSetsEqual(Set<GEntity> thesecuts, Set<GEntity> othercuts)
    {
        if (thesecuts.size() != othercuts.size())
        {
            return false;
        }

        for (GEntity thisCut : thesecuts)
        {
            boolean found = false;
            for (GEntity otherCut : othercuts)
            {
                if (thisCut.geometryEquals(otherCut))
                {
                    found = true;
                }
            }
            if (!found)
            {
                return false;
            }
        }
        return true;
    }

    private boolean relatedVoidsEqual(
        Class<? extends SDirectedRelation> hostRelation, GEntity similar)
    {
        Set<SEntity> thesevoids = relatedEntities(getParent(), hostRelation);

        Set<SEntity> othervoids = relatedEntities(similar.getParent(),
            hostRelation);

        if (!voidSetsEqual(thesevoids, othervoids))
        {
            return false;
        }
        return true;
    }

    private boolean voidSetsEqual(Set<SEntity> thesevoids,
                                  Set<SEntity> othervoids)
    {
        if (thesevoids.size() != othervoids.size())
        {
            return false;
        }

        for (SEntity myvoid : thesevoids)
        {
            GEntity mygeometry = myvoid.getGeometry();
            // A void without geometry never matches, so the two sets are treated as unequal.
            if (mygeometry == null)
            {
                return false;
            }

            boolean found = false;
            for (SEntity oVoid : othervoids)
            {
                GEntity oGEntity = oVoid.getGeometry();
                if (mygeometry.geometryEquals(oGEntity))
                {
                    found = true;
                }
            }
            if (!found)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Null-safe. Two nulls are equal. GEntities are compared by geometryEquals and all other
     * objects by equals.
     */
    public static boolean objectsEqual(Object o1, Object o2)
    {
        if (o1 == o2)
        {
            return true;
        }
        else if (o1 == null && o2 != null)
        {
            return false;
        }
        else if (o1 != null && o2 == null)
        {
            return false;
        }
        else if (o1 != null && o2 != null)
        {
            if (o1 instanceof GEntity && o2 instanceof GEntity)
            {
                GEntity gEntity1 = (GEntity) o1;
                GEntity gEntity2 = (GEntity) o2;
                if (!gEntity1.geometryEquals(gEntity2))
                {
                    return false;
                }
            }
            else
            {
                if (!o1.equals(o2))
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Cuts the current Java3d geometry with halfspaces and other
     * gentities that are related in some way with this gentity, for example
     * openings and other geometries that must be cuts out. If the shape
     * becomes empty, a degenerate polygon is added to it.
     */
    protected final GeometryArray cutGeometryArray(GeometryArray geometryArray)
    {
	    Item parent = getParent();
	    GeometryArray originalGeom = geometryArray;
	    TransformationMatrix parMatrix = getGlobalTransformation();
	    parMatrix.invert();
    	PolygonBrep currentBrep = null;

    	if (parent != null)
    	{
    		// The composition top's openings and partial voids are cut first, then the parent's
    		// own, then the halfspaces. A PolygonBrep is built only when something is subtracted.
    		// If nothing applies, the input array is returned unchanged.
    		synchronized(tempEntities)
    		{
    			tempEntities.clear();
    			parent.getRelated(SDecomposes.class, false, Entity.class,
    					1, tempEntities);
    			if(!tempEntities.isEmpty())
    			{
    				Item top = tempEntities.first();
    				currentBrep = cutOpenings(geometryArray, currentBrep, top, parMatrix);
    				currentBrep = cutPartialVoids(geometryArray, currentBrep, top, parMatrix);
    				tempEntities.clear();
    			}
    		}
    		currentBrep = cutOpenings(geometryArray, currentBrep, parent, parMatrix);
    		currentBrep = cutPartialVoids(geometryArray, currentBrep, parent, parMatrix);
    	}
		currentBrep = cutHalfspaces(originalGeom, currentBrep, parMatrix);

		if(currentBrep != null)
		{
			// Adds a degenerate triangle at the origin so a fully cut shape still yields a
			// non-empty geometry array.
			if(currentBrep.getNumberOfPolygons() == 0)
			{
				Point3d point = new Point3d();
				currentBrep.addPolygon(new Point3d[] {point,point,point}, null, null, null);
			}
			originalGeom = SolidOps.getGeometryArray(currentBrep);
		}
		return originalGeom;
    }

    private PolygonBrep cutOpenings(GeometryArray geometryArray, PolygonBrep currentBrep, Item top, TransformationMatrix parMatrix)
    {
    	SortedSet<SOpening> children = top.getRelated(SVoids.class, false, SOpening.class);
		if(children != null && children.size() > 0)
		{
			Transform3D childMatrix = new Transform3D();
			ArrayList<PolygonBrep> voidBreps = new ArrayList<PolygonBrep>();
        	for(SOpening opening : children)
			{
				// If one opening fails, its stack trace is printed and only that opening is
				// skipped. The rest are still subtracted.
				try
				{
                    // childMatrix is reused. mul overwrites it on each iteration.
                    childMatrix.mul(parMatrix, opening.getGlobalTransformation());
                    addOpeningBrep(opening.getGeometry(), voidBreps,
                        childMatrix, opening);
				}
				catch (Exception e)
				{
				    e.printStackTrace();
				}
			}

    		if(!voidBreps.isEmpty())
    		{
    			if(currentBrep == null)
    				currentBrep = new PolygonBrep(geometryArray, null);
                currentBrep = SolidOperation.difference(currentBrep,
                    voidBreps);
    		}
		}
    	return currentBrep;
    }

    private void addOpeningBrep(GEntity shape, ArrayList<PolygonBrep> voidBreps, Transform3D transform, SOpening opening)
    {
        // A mapped geometry is cut with its source shape, using the opening's transform.
        if (shape instanceof MappedGeometry)
        {
            shape = ((MappedGeometry) shape).getSource();
        }
        if (shape instanceof Extrusion)
            addExtrusionVoid((Extrusion) shape, transform,
                    opening.isCutProfileHoles(), voidBreps);

        else if (shape instanceof MultiGeometry)
        {
            MultiGeometry multi = (MultiGeometry) shape;
            TransformationMatrix oldtf = new TransformationMatrix();

            // Each member's own transformation is applied after the transform of the enclosing
            // multi-geometry.
            for (GEntity itemVoid : multi.getGeometries())
            {
                oldtf.mul(transform, itemVoid.getTransformation());
                addOpeningBrep(itemVoid, voidBreps, oldtf, opening);
            }
        }
        else if (shape instanceof BoundaryRepresentation)
        {
            BoundaryRepresentation rep = (BoundaryRepresentation) shape;
            addBrepVoid(rep, transform, voidBreps);
        }
        else if (shape instanceof CSGSolid)
        {
            addCsgBreps((CSGSolid) shape, transform, voidBreps);
        }
        else if (shape != null)
    {
            GeometryArray itemShape = shape.getGeometryArray();
            if (itemShape != null)
            {
                voidBreps.add(new PolygonBrep(itemShape, transform));
            }
        }
    }

    /**
     * Child 1 is subtracted only when it is an extrusion, always with its profile holes cut. Child
     * 2 is subtracted only as an extrusion in a UNION, with the child 2 transformation appended.
     * Other combinations add no void.
     */
    private void addCsgBreps(CSGSolid csg, Transform3D transform,
                             ArrayList<PolygonBrep> voidBreps)
    {
        CsgOperationEnum operation = csg.getOperation();
        GEntity child1 = (GEntity) csg.getChild1();
        GEntity child2 = (GEntity) csg.getChild2();

        if (child1 instanceof Extrusion)
        {
            addExtrusionVoid((Extrusion) child1, transform, true, voidBreps);
        }

        TransformationMatrix childTf = new TransformationMatrix(transform);
        childTf.mul(csg.getChild2Transformation());

        // TODO: Other operations.
        if (child2 instanceof Extrusion)
        {
            if (operation == CsgOperationEnum.UNION)
            {
                addExtrusionVoid((Extrusion) child2, childTf, true, voidBreps);
            }
        }
    }

	private void addExtrusionVoid(Extrusion solid,
                                  Transform3D transform,
                                  boolean cutProfileHoles,
    		ArrayList<PolygonBrep> voidBreps)
	{
		// The route needs at least 2 points and the profile at least 4. A null route or profile
		// adds no void and prints no message.
		if (solid.route != null && solid.profile != null)
		{
			Point[] c = solid.route.getOuterCurve();
			Point[] p = solid.profile.getOuterCurve();

			if(p.length >= 4 && c.length >= 2)
    {
				p = GeomUtils.filterPolyline(p, 2.0, true);

    			GeometryFactory gf = GeometryFactory.getInstance();
    			GeometryArray ga = gf.createExtrusion(p, null, c);
    			voidBreps.add(new PolygonBrep(ga, transform));
			}
    		else
    		{
    			System.out.println("Shape cutting failed: Invalid extrusion void");
    		}
		}
	}

	private void addBrepVoid(BoundaryRepresentation solid, Transform3D transform,
			ArrayList<PolygonBrep> voidBreps)
	{
		if(solid != null)
		{
			GeometryArray itemShape = solid.getGeometryArray();
			voidBreps.add(new PolygonBrep(itemShape, transform));
		}
	}

    private PolygonBrep cutHalfspaces(GeometryArray geometryArray,
                                      PolygonBrep currentBrep,
                                      TransformationMatrix parMatrix)
    {
        SortedSet<Halfspace> halves = getRelated(
                Cuts.class,
                false,
                Halfspace.class);
		if(halves != null && halves.size() > 0)
		{
			if(currentBrep == null)
				currentBrep = new PolygonBrep(geometryArray, null);

			// One difference per halfspace, applied in set order. A failing halfspace is reported
			// and skipped.
			for(Halfspace half : halves)
			{
				try
    {
				    // Each halfspace is built at its own transformation and is not mapped through
				    // parMatrix.
				    GeometryArray ha =
				        (GeometryArray) half.createHalfspaceGeometry(half.getTransformation());
                    PolygonBrep halfBrep = new PolygonBrep(ha, null);
                    currentBrep = SolidOperation.difference(currentBrep, new PolygonBrep[]{halfBrep});
				}
				catch (Exception e)
				{
				    e.printStackTrace();
				}
			}
		}
        return currentBrep;
		}

    private PolygonBrep cutPartialVoids(GeometryArray geometryArray,
                                        PolygonBrep currentBrep,
                                        Item top,
                                        TransformationMatrix parMatrix)
	{
    	// Only SOpening entities related by SPartiallyVoids are collected.
    	SortedSet<SOpening> children = top.getRelated(SPartiallyVoids.class, false, SOpening.class);
		if(children != null && children.size() > 0)
		{
			ArrayList<PolygonBrep> voidBreps = new ArrayList<PolygonBrep>(children.size());

        	for(SEntity child : children)
			{
				GEntity childg = child.getGeometry();
				if (childg == null)
				{
					continue;
				}
				TransformationMatrix childMatrix = child.getGlobalTransformation();
				Transform3D tfChild = new Transform3D();
                tfChild.mul(parMatrix, childMatrix);

				GeometryArray childGeometry = childg.getGeometryArray();
				voidBreps.add(new PolygonBrep(childGeometry, tfChild));
			}

    		if(currentBrep == null)
    			currentBrep = new PolygonBrep(geometryArray, null);

            currentBrep = SolidOperation.difference(currentBrep, voidBreps);
		}
        return currentBrep;
	}

	/**
	 * Mixes in the same inputs that cutGeometryArray uses (voids, partial voids and cuts), so a
	 * change to any of them changes the cache key.
	 */
	private long hashWithVoids(long hashValue)
	{
		Item parent = this.getParent();
		if(parent != null)
		{
            Set<SEntity> voids = relatedEntities(parent, SVoids.class);
            hashValue = hashVoidSet(hashValue, parent, voids);

            Set<SEntity> partialVoids = relatedEntities(parent, SPartiallyVoids.class);
            hashValue = hashVoidSet(hashValue, parent, partialVoids);
        }

        // Cuts also affect the mesh
        hashValue = hashCuts(hashValue, this);
		return hashValue;
	}

    private long hashVoidSet(long hashValue, Item parent, Set<SEntity> voids)
    {
        int voidCount = voids.size();
        if (voidCount > 0)
        {
            // Mixing in the count first separates sets with different sizes. For example, the same
            // hashes split 1+2 or 2+1 between voids and partial voids give different results.
            hashValue = GeometryCache.getHashValue(voidCount, hashValue);

            // Add hash values in sorted array to resolve consistent ordering
            long[] buf = new long[voidCount];
            int index = 0;
            for (SEntity cut : voids)
            {
                buf[index] = hashCutEntity(cut);
                index++;
            }

            // Sorted hash values
            Arrays.sort(buf);

            // Hash with sorted values
            for (int i = 0; i < buf.length; i++)
            {
                hashValue = GeometryCache.getHashValue(buf[i], hashValue);
            }
        }
        return hashValue;
    }


    /**
     * Returns an empty set for a null item. Otherwise it also includes the relations of the
     * composition top entity.
     */
    private static Set<SEntity> relatedEntities(Item item,
                                                Class<? extends Relation> voidRelationClass)
    {
        if (item != null)
        {
            SortedSet<SEntity> voids = item.getRelated(voidRelationClass, false, SEntity.class);

            // Also collect the relations of the composition top entity
            synchronized(tempEntities)
            {
                tempEntities.clear();

                item.getRelated(SDecomposes.class, false, Entity.class,
                    1, tempEntities);
                if (!tempEntities.isEmpty())
                {
                    Item top = (Item) tempEntities.first();
                    voids.addAll(top.getRelated(voidRelationClass, false,
                        SEntity.class));
                }
            }
            return voids;
        }
        return Collections.emptySet();
    }

    private long hashCutEntity(SEntity cut)
    {
        // A void without geometry contributes only the seed 5381, so all such voids hash alike.
        long myCutHaszAsBrep = 5381;
        GEntity geom = cut.getGeometry();
        if (geom != null)
        {
            TransformationMatrix parInverse = getGlobalTransformation();
            parInverse.invert();
            TransformationMatrix tfVoid = geom.getGlobalTransformation();
            // The void is hashed by its transform relative to this entity. Moving the host and the
            // void together therefore leaves the hash unchanged.
            tfVoid.mul(parInverse, tfVoid);
            final long tfHash = GeometryCache.getHashValue(tfVoid, myCutHaszAsBrep);
            myCutHaszAsBrep = GeometryCache.getHashValue(geom.getGeometryHashValue(),
                tfHash);
        }
        else
        {
            System.out.println("Warning: Cut has no geometry: " + this.getClass() +
                ". Parent: " + cut.getClass() +
                    " with guid " + cut.getUniqueId());
        }
        return myCutHaszAsBrep;
    }

    private long hashCuts(long hashValue, Item gEntity)
    {
        SortedSet<GEntity> gEnts = gEntity.getRelated(Cuts.class, false, GEntity.class);
        if(gEnts != null)
        {
            int numberOfCuts = gEnts.size();
            if(numberOfCuts > 0)
            {
                // Each cut is mixed in, following the count, in the sorted set's iteration order.
                hashValue = GeometryCache.getHashValue(numberOfCuts, hashValue);
                for(GEntity cutGEntity : gEnts)
                {
                    if(cutGEntity != null)
                    {
                        final long myCutHaszAsBrep = cutGEntity.getGeometryHashValue();
                        hashValue = GeometryCache.getHashValue(myCutHaszAsBrep, hashValue);
                    }
                }
            }
        }
        return hashValue;
    }

    /**
     * Optional field for storing importers material information.
     */
    private MaterialInfo importedMaterialInfo = null;

    /**
     * A material information set by the importer. If null, then
     * no information has been imported from the data format.
     */
    public void setImportedMaterialInfo(MaterialInfo imported)
    {
        importedMaterialInfo = imported;
    }

    /**
     * A material information set by the importer. If null, then
     * no information has been imported from the data format.
     */
    public MaterialInfo getImportedMaterialInfo()
    {
        return importedMaterialInfo;
    }

    public Layer getLayer()
    {
        // Returns the first layer in sort order, or null if this entity belongs to none.
        SortedSet<Layer> layers = getRelated(Groups.class, false, Layer.class);
        if(!layers.isEmpty())
            return layers.first();
        else
            return null;
    }

    @Override
    public void setTransform(ITransform transform)
    {
    }

    @Override
    public ITransform getTransform()
    {
        return null;
    }

    @Override
    public IBrep getBrep()
    {
        // Not implemented
        return null;
    }

	/**
	 * -1 means the volume has not been computed yet. The field is transient, so it is recomputed
	 * after deserialization.
	 */
	protected transient double volume = -1;
}
