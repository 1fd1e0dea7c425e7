package com.renlerex.sae.geometry;

import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SHasGeometry;
import com.renlerex.saf.plugins.java3dplugin.java3d.Java3dTriangleIterator;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;

import javax.media.j3d.GeometryArray;
import javax.vecmath.Point3f;

/**
 * MultiGeometry stores multiple mesh geometries of a building element. MultiGeometry is basically a
 * wrapper where the triangles contain all their descendant geometries. NOTE: This overrides
 * setModel() to add all descendant geometries to the local model!
 */
@ExtensionInterface
public class MultiGeometry extends BoundaryRepresentation
{
	private static final long serialVersionUID = -5719558195978830259L;

	/**
	 * These transformed geometries define the true geometry. Deleted geometries are dropped when
	 * they are added to the model.
	 */
	private final ArrayList<GEntity> geometries;

	/**
	 * Creates a new instance of MultiGeometry. NOTE: Make sure to include only valid geometries.
	 */
	public MultiGeometry(Collection<GEntity> collection)
	{
		geometries = new ArrayList<GEntity>(collection.size());
		setGeometries(collection);
		rebuildTrianglesAndColors();
	}

	/**
	 * {@inheritDoc} Adds all the geometries contained in this Multigeometry to the model.
	 */
	@Override
	protected void setModel(Model model)
	{
		// The superclass is set up first, then every non-deleted child is added to the same model.
		super.setModel(model);
		addEntitiesToModel(model);
	}

	private void addEntitiesToModel(Model model)
	{
		// geometries is final and can be null only before this class's constructor assigns it.
		if (geometries != null)
		{
			for (Iterator<GEntity> iterator = geometries.iterator(); iterator.hasNext();)
			{
				GEntity geometry = iterator.next();
				// iterator.remove() drops deleted children from the list without a
				// ConcurrentModificationException.
				if (geometry.isDeleted())
				{
					// Do not allow deleted geometries to be added to the model.
					iterator.remove();
				}
				else
				{
					model.add(geometry);
				}
			}
		}
	}

	/**
	 * Sets the given geometries as the geometry of this MultiGeometry instance.
	 *
	 * @param newGeometries collection to set to be the geometry of this MultiGeometry instance
	 */
	public void setGeometries(Collection<GEntity> newGeometries)
	{
		// Work on a copy, since the given collection may be the internal list itself.
		newGeometries = new ArrayList<GEntity>(newGeometries);
		// Break connection to old geometries not in the new geometry Collection.
		geometries.removeAll(newGeometries);
		// After removeAll, only old geometries that are absent from the new collection remain
		// (compared with equals). Geometries kept across the change retain their parent.
		for (GEntity oldGeometry : geometries)
		{
			oldGeometry.setParent(null);
		}
		// Remove SHasGeometry-relations between new geometries and their sources.
		for (GEntity newGeometry : newGeometries)
		{
			// A new geometry still related to a source is detached from it and from its parent.
			// Geometries without sources keep their current parent.
			SortedSet<Item> sources = newGeometry.getRelated(SHasGeometry.class, false);
			if (!sources.isEmpty())
			{
				for (Item source : sources)
				{
					source.unrelate(SHasGeometry.class, newGeometry);
				}
				// Break the connection between the new geometry and its previous parent.
				newGeometry.setParent(null);
			}
		}
		// Clear rest of the old geometries that will be overwritten by new geometries.
		geometries.clear();
		// Set the new geometry.
		geometries.addAll(newGeometries);
		// Only when this is already in a model; otherwise setModel adds the children later.
		if (getModel() != null)
		{
			addEntitiesToModel(getModel());
		}
		// The triangle and color arrays are rebuilt from the new list before the hash is reset.
		rebuildTrianglesAndColors();
		resetGeometryHashValue();
	}

	/**
	 * Returns the geometry of this MultiGeometry instance.
	 *
	 * @return a collection containing the geometry of this MultiGeometry instance
	 */
	public Collection<GEntity> getGeometries()
	{
		// Returns the internal list. Changes made through it skip the parent, model and triangle
		// updates done by setGeometries.
		return geometries;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public MaterialInfo getImportedMaterialInfo()
	{
		// The item's own material wins. Otherwise the first transparent child material is
		// returned, or, if none is transparent, the last non-null one. Example: [opaque A, null,
		// opaque B] gives B.
		MaterialInfo materialInfo = super.getImportedMaterialInfo();
		if (materialInfo == null)
		{
			for (GEntity geometry : geometries)
			{
				MaterialInfo descMaterial = geometry.getImportedMaterialInfo();
				if (descMaterial != null)
				{
					materialInfo = descMaterial;
					if (materialInfo.transparency > 0)
					{
						return materialInfo;
					}
				}
			}
		}
		return materialInfo;
	}

	/**
	 * Sorts the geometries and sets the triangle and color arrays from them.
	 */
	private void rebuildTrianglesAndColors()
	{
		// Both passes below walk this same sorted order, which keeps the material runs aligned
		// with the vertex order in points.
		Collections.sort(geometries, new TransformedHashComparator());

		int n = geometries.size();

		// 1/2. Count how many sub triangles there are and calculate the material group sizes
		// (number of coordinates).
		int numTriangles = 0;
		// Collect the material group representation as material runs: a collection of materials and
		// their run lengths
		ArrayList<MaterialInfo> runMaterials = new ArrayList<MaterialInfo>();
		ArrayList<Integer> materialRunLengths = new ArrayList<Integer>();
		// Calculate the material run lengths.
		for (int i = 0; i < n; i++)
		{
			GEntity geometry = geometries.get(i);
			GeometryArray geometryArray = geometry.getGeometryArray();
			// With a null transformation this pass only counts triangles, to size the points
			// array.
			int geometryTriangleCount = new Java3dTriangleIterator(geometryArray, null).size();
			numTriangles += geometryTriangleCount;
			// Run lengths are in vertices (3 per triangle). A child with a null material adds no
			// run, so the total then falls short and buildColors returns null.
			addMaterialRun(runMaterials, materialRunLengths, geometry.getImportedMaterialInfo(),
				geometryTriangleCount * 3);
		}

		Point3f p0 = new Point3f();
		Point3f p1 = new Point3f();
		Point3f p2 = new Point3f();
		// Each triangle takes 9 floats, 3 vertices times x, y, z. Example: 2 triangles need 18.
		float[] points = new float[numTriangles * 9];

		// 2/2 Assemble the MultiGeometry geometry and material runs.
		// Index in geometry array
		int v = 0;
		for (int i = 0; i < n; i++)
		{
			GEntity geometry = geometries.get(i);
			GeometryArray geometryArray = geometry.getGeometryArray();
			TransformationMatrix transformationMatrix = geometry.getTransformation();
			Java3dTriangleIterator iterator =
				new Java3dTriangleIterator(geometryArray, transformationMatrix);
			while (iterator.hasNext())
			{
				iterator.next(p0, p1, p2);

				// Set geometry
				points[v++] = p0.x;
				points[v++] = p0.y;
				points[v++] = p0.z;
				points[v++] = p1.x;
				points[v++] = p1.y;
				points[v++] = p1.z;
				points[v++] = p2.x;
				points[v++] = p2.y;
				points[v++] = p2.z;
			}
		}

		setTriangles(points);
		// Triangles are set first because buildColors checks the run total against
		// getPoints().length.
		setColors(buildColors(runMaterials, materialRunLengths)); // Assemble the colors array.
	}

	/**
	 * Build the colors array from the material runs.
	 * @param materialRuns material runs
	 * @param runLengths material run lengths
	 * @return colors array
	 */
	private float[] buildColors(ArrayList<MaterialInfo> materialRuns, ArrayList<Integer> runLengths)
	{
		float[] colors = null;
		// A single run (one uniform material) or no runs yields null, meaning no per-vertex color
		// array.
		if (materialRuns != null && runLengths != null && materialRuns.size() > 1
			&& runLengths.size() == materialRuns.size())
		{
			int n = materialRuns.size();

			int numColors = 0;
			for (int i = 0; i < n; i++)
			{
				numColors += runLengths.get(i);
			}

			// Each vertex has 3 coordinates. Example: 2 triangles have runs summing to 6 and 18
			// point floats, and 6 * 3 = 18.
			if (numColors * 3 != getPoints().length)
			{
				// Bad triangle - color array size ratio.
				return null;
			}

			// 4 floats per vertex: red, green, blue, alpha.
			colors = new float[numColors * 4];

			// Index in colors array
			int v = 0;

			for (int i = 0; i < n; i++)
			{
				int runLength = runLengths.get(i);
				MaterialInfo material = materialRuns.get(i);

				// Alpha is the inverse of transparency: transparency 0.85 gives alpha 0.15.
				float transparency = 1 - material.transparency;

				float red = material.red;
				float green = material.green;
				float blue = material.blue;

				for (int j = 0; j < runLength; j++)
				{
					// Set colors
					colors[v++] = red;
					colors[v++] = green;
					colors[v++] = blue;
					colors[v++] = transparency;
				}
			}
		}
		return colors;
	}

	/**
	 * Add a single material run to a collection representing the set of material runs. Material run
	 * is defined as a run-length coded material representation.
	 *
	 * @param runMaterials collection of run materials for each material run.
	 * @param materialRunLengths collection of run length for each material run.
	 * @param material material for the run.
	 * @param runLength length of the run.
	 */
	private static void addMaterialRun(ArrayList<MaterialInfo> runMaterials,
		ArrayList<Integer> materialRunLengths, MaterialInfo material, int runLength)
	{
		// Null materials and empty runs are skipped entirely, so they add no vertices to any run.
		if (material == null || runLength <= 0)
		{
			// Ignore defectuous material runs
			return;
		}
		if (runMaterials.isEmpty())
		{
			// When adding first material run, just add it to the list.
			runMaterials.add(material);
			materialRunLengths.add(runLength);
		}
		else
		{
			// When adding nth material run, check if it should be joined with the previous run.
			int lastIndex = runMaterials.size() - 1;
			// Only adjacent equal materials merge. Example: A(6), A(3), B(3) becomes [A, B] with
			// lengths [9, 3], while A, B, A stays three runs.
			if (runMaterials.get(lastIndex).equals(material))
			{
				// Merge material runs
				materialRunLengths.set(lastIndex, materialRunLengths.get(lastIndex) + runLength);
			}
			else
			{
				runMaterials.add(material);
				materialRunLengths.add(runLength);
			}
		}
	}

	/**
	 * {@inheritDoc} This returns the sum of geometry volumes stored in the
	 * {@code geometries} ArrayList.
	 */
	@Override
	public double getVolume()
	{
		// -1 marks the volume as not yet computed; the sum is cached after the first call.
		if (volume == -1)
		{
			volume = 0;
			for (GEntity geometry : geometries)
			{
				volume += geometry.getVolume();
			}
		}
		return volume;
	}

	/**
	 * {@inheritDoc} Also deletes all the geometries contained in this MultiGeometry.
	 */
	@Override
	public void delete()
	{
		// Children are deleted and the list emptied before the superclass deletes this item.
		for (GEntity geometry : geometries)
		{
			geometry.delete();
		}
		geometries.clear();

		super.delete();
	}

	/**
	 * {@inheritDoc} Makes this MultiGeometry the parent of all the geometries it contains.
	 */
	@Override
	public void setParent(Item parent)
	{
		super.setParent(parent);
		for (GEntity geometry : geometries)
		{
			// Whatever parent is given to this item, the children are always parented to this
			// MultiGeometry.
			geometry.setParent(this);
		}
	}

	/**
	 * Replaces the specified existing geometry with the new geometry. Replacing takes place as long
	 * as the existing geometry {@code GEntity} instance is found from the underlying stored
	 * geometries.
	 *
	 * @param existing The existing geometry entity to be replaced.
	 * @param replacement The replacing geometry entity.
	 */
	public void replaceGeometry(GEntity existing, GEntity replacement)
	{
		for (int i = 0; i < geometries.size(); ++i)
		{
			// The match is by identity, not equals, and only the first occurrence is replaced. If
			// there is no match the list is unchanged, but the hash is still reset.
			if (geometries.get(i) == existing)
			{
				existing.setParent(null);
				geometries.set(i, replacement);
				replacement.setParent(this);
				if (getModel() != null)
				{
					getModel().add(replacement);
				}
				rebuildTrianglesAndColors();
				break;
			}
		}

		resetGeometryHashValue();
	}

	/**
	 * Returns whether all the geometries of this MultiGeometry are valid.
	 *
	 * @return {@code true} if all the geometries contained in this {@code MultiGeometry} instance
	 *         are valid; {@code false} otherwise.
	 */
	@Override
	public boolean isValid()
	{
		boolean ok = super.isValid();
		if (ok)
		{
			// Stops at the first invalid child.
			for (int i = 0; ok && i < geometries.size(); ++i)
			{
				GEntity geometry = geometries.get(i);
				ok &= geometry.isValid();
				if (!ok)
				{
					break;
				}
			}
		}

		return ok;
	}

	private static final class TransformedHashComparator implements Comparator
	{
		public int compareTransformedHash(GEntity g1, GEntity g2)
		{
			long hash1 = g1.getTransformedGeometryHashValue();
			long hash2 = g2.getTransformedGeometryHashValue();
			// Explicit comparison instead of subtraction, since narrowing a long difference to int
			// can overflow and flip the sign.
			return hash1 < hash2 ? -1 : (hash1 == hash2 ? 0 : 1);
		}

		@Override
		public int compare(Object o1, Object o2)
		{
			return compareTransformedHash((GEntity) o1, (GEntity) o2);
		}
	}
}
