/*
 * Repairs the winding of a triangle mesh and cleans route and profile point arrays before geometry
 * is built. fixFlippedTriangles treats the first triangle as correctly wound and walks outward
 * through shared edges, using a TriangleMap that indexes each unvisited triangle by its three
 * directed edges. It reverses neighbors whose shared edge runs the same way, flips every triangle
 * if the total signed volume is negative, and writes the indices back. isIncoherentVolume compares
 * signed volumes taken about two reference points. fixRoute, fixProfiles and fixProfile convert
 * double points to float and drop repeated or closing points.
 */
package com.renlerex.sae.geometry;

import com.sun.j3d.utils.geometry.GeometryInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

class GeometryFactoryUtils
{
	/**
	 * Bound on the relative difference 2|v1-v2|/(v1+v2) between the two volumes computed in
	 * isIncoherentVolume.
	 */
	private static final double MAX_ALLOWED_VOLUME_DIFFERENCE = 0.01d;

	/**
	 * Wraps one index triple; key1, key2 and key3 are its directed edges 0→1, 1→2 and 2→0, packed
	 * by getKey.
	 */
	private static class Tri
	{
		long key1, key2, key3;
		
		final int[] tri;
		
		public Tri(int[] tri)
		{
			this.tri = tri;
			refreshKeys();
		}
		
		private void refreshKeys()
		{
			key1 = getKey(tri[0], tri[1]);
			key2 = getKey(tri[1], tri[2]);
			key3 = getKey(tri[2], tri[0]);
		}
		
		/**
		 * Old keys must be removed before the swap, because the keys change with it. Swapping
		 * corners 0 and 2 reverses every edge: (4,7,9) becomes (9,7,4), with edges 9→7, 7→4 and
		 * 4→9. The int[] is changed in place, so every list holding it sees the new order.
		 */
		public void reverse(TriangleMap container)
		{
			container.map1.remove(Long.valueOf(key1));
			container.map2.remove(Long.valueOf(key2));
			container.map3.remove(Long.valueOf(key3));
			
			final int old0 = tri[0];
			tri[0] = tri[2];
			tri[2] = old0;
			
			refreshKeys();
			
			container.map1.put(key1, this);
			container.map2.put(key2, this);
			container.map3.put(key3, this);
		}
		
		/**
		 * Hashing and equality use the index contents, so List.remove in
		 * removeOverlappingNeighbors matches the same triangle across different neighbor lists.
		 */
		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + Arrays.hashCode(tri);
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Tri other = (Tri) obj;
			if (!Arrays.equals(tri, other.tri))
				return false;
			return true;
		}
	}
	
	/**
	 * Holds one map per edge slot. A directed edge seen twice in the same slot keeps only the
	 * triangle put last.
	 */
	private static class TriangleMap
	{
		private final HashMap<Long, Tri> map1 = new HashMap<Long, Tri>(),
				map2 = new HashMap<Long, Tri>(),
				map3 = new HashMap<Long, Tri>();
		
		public TriangleMap(ArrayList<int[]> triangles)
		{
			for (int i = 0; i < triangles.size(); i++)
			{
				final int[] rawTri = triangles.get(i);
				final Tri tri = new Tri(rawTri);
				
				map1.put(tri.key1, tri);
				map2.put(tri.key2, tri);
				map3.put(tri.key3, tri);
			}
		}
		
		/**
		 * Removes by the triangle's current keys, so it must come after any reverse that refreshed
		 * them.
		 */
		public void remove(Tri tri)
		{
			map1.remove(Long.valueOf(tri.key1));
			map2.remove(Long.valueOf(tri.key2));
			map3.remove(Long.valueOf(tri.key3));
		}
		
		/**
		 * Finds a triangle containing the directed edge p1→p2 in any of its three slots. The edge
		 * p2→p1 is a different key.
		 */
		public Tri getTri(int p1, int p2)
		{
			final long key = getKey(p1, p2);
			Tri val = map1.get(key);
			if (val != null)
				return val;
			val = map2.get(key);
			if (val != null)
				return val;
			return map3.get(key);
		}
	}
	
	/**
	 * Puts p1 in the high 32 bits and p2 in the low 32 bits; the mask stops a negative p2 from
	 * sign-extending. For example, (1,2) gives 0x0000000100000002.
	 */
	private static long getKey(int p1, int p2)
	{
		return ((long)p1 << 32) | (p2 & 0xFFFFFFFFL);
	}
	
	/**
	 * @param geometryInfo the GeometryInfo containing the triangles to fix
	 */
	static void fixFlippedTriangles(GeometryInfo geometryInfo)
	{
		// Indices are read three at a time, so their length must be a multiple of 3.
		int numTriangles = 0;
		// originalTriangles are the triangles read from the coordinate indices
		final ArrayList<int[]> originalTriangles = new ArrayList<int[]>();
		// checkedTriangles are triangles that take part in the flipped triangle checking algorithm
		final ArrayList<int[]> checkedTriangles = new ArrayList<int[]>();
		// readyTriangles are triangles whose flipped triangle status has been checked
		final ArrayList<int[]> readyTriangles = new ArrayList<int[]>();
		
		final int[] indices = geometryInfo.getCoordinateIndices();
		int i = 0;
		while (i < indices.length)
		{
			final int[] tri = new int[] {indices[i++], indices[i++], indices[i++]};
			originalTriangles.add(tri);
			numTriangles++;
		}
		// The seed is kept out of the map so it can never be found as its own neighbor.
		if (!originalTriangles.isEmpty())
		{
			checkedTriangles.add(originalTriangles.get(0));
			originalTriangles.remove(0);
		}
		
		final TriangleMap originalTrianglesMap = new TriangleMap(originalTriangles);
		
		final Matrix3d mat = new Matrix3d();
		final ArrayList<Tri> goodNeighbors1 = new ArrayList<Tri>(),
				goodNeighbors2 = new ArrayList<Tri>(),
				goodNeighbors3 = new ArrayList<Tri>();
		final ArrayList<Tri> badNeighbors1 = new ArrayList<Tri>(),
				badNeighbors2 = new ArrayList<Tri>(),
				badNeighbors3 = new ArrayList<Tri>();
		
		// The list works as a FIFO queue. The round limit numTriangles+1 bounds the walk.
		for (int roundNumber = 0; !checkedTriangles.isEmpty() && roundNumber <= numTriangles; roundNumber++)
		{
			final int[] checkedTriangle = checkedTriangles.get(0);
			
			// A consistently wound neighbor crosses the shared edge in the opposite direction. For
			// the edge 0→1 of (0,1,2), it holds 1→0.
			findNeighbors(checkedTriangle[1], checkedTriangle[0], originalTrianglesMap, goodNeighbors1);
			findNeighbors(checkedTriangle[2], checkedTriangle[1], originalTrianglesMap, goodNeighbors2);
			findNeighbors(checkedTriangle[0], checkedTriangle[2], originalTrianglesMap, goodNeighbors3);
			
			// A neighbor holding the same directed edge is wound opposite to the checked triangle.
			findNeighbors(checkedTriangle[0], checkedTriangle[1], originalTrianglesMap, badNeighbors1);
			findNeighbors(checkedTriangle[1], checkedTriangle[2], originalTrianglesMap, badNeighbors2);
			findNeighbors(checkedTriangle[2], checkedTriangle[0], originalTrianglesMap, badNeighbors3);
			
			// A triangle found under several edges is kept only in the last list that holds it, so
			// it is reversed and queued at most once per round.
			removeOverlappingNeighbors(goodNeighbors1, goodNeighbors2, goodNeighbors3,
					badNeighbors1, badNeighbors2, badNeighbors3);
			
			// Each list holds at most one triangle, because findNeighbors adds at most one. A bad
			// neighbor is reversed only when no good neighbor claims the same edge.
			if (goodNeighbors1.size() == 0 && badNeighbors1.size() == 1)
				reverseBadNeighbors(badNeighbors1, originalTrianglesMap);
			if (goodNeighbors2.size() == 0 && badNeighbors2.size() == 1)
				reverseBadNeighbors(badNeighbors2, originalTrianglesMap);
			if (goodNeighbors3.size() == 0 && badNeighbors3.size() == 1)
				reverseBadNeighbors(badNeighbors3, originalTrianglesMap);
			
			// Every found neighbor, reversed or not, is queued and removed from the map, so no
			// triangle is visited twice.
			final ArrayList<Tri> addedAndRemoved = new ArrayList<Tri>();
			addedAndRemoved.addAll(goodNeighbors1);
			addedAndRemoved.addAll(badNeighbors1);
			addedAndRemoved.addAll(goodNeighbors2);
			addedAndRemoved.addAll(badNeighbors2);
			addedAndRemoved.addAll(goodNeighbors3);
			addedAndRemoved.addAll(badNeighbors3);
			
			for (Tri toAdd : addedAndRemoved)
				checkedTriangles.add(toAdd.tri);
			for (Tri toRemove : addedAndRemoved)
				originalTrianglesMap.remove(toRemove);
			
			checkedTriangles.remove(0);
			readyTriangles.add(checkedTriangle);
		}
		
		// Triangles not reachable from the seed are never queued. In that case ready is smaller
		// than the total and the geometry is left unchanged.
		if (readyTriangles.size() == geometryInfo.getCoordinateIndices().length / 3)
		{
			final double vol = calculateGeomInfoVolume(geometryInfo, readyTriangles, mat);
			// Reversing a triangle negates its determinant, so flipping all of them makes the
			// total positive.
			if (vol < 0)
			{
				for (int[] tri : readyTriangles)
				{
					final int p1 = tri[0];
					final int p3 = tri[2];
					tri[0] = p3;
					tri[2] = p1;
				}
			}
			
			// The indices come out in traversal order, not in the original order.
			final int[] newCoordIndices = new int[geometryInfo.getCoordinateIndices().length];
			int i1 = 0;
			for (int[] tri : readyTriangles)
			{
				newCoordIndices[i1++] = tri[0];
				newCoordIndices[i1++] = tri[1];
				newCoordIndices[i1++] = tri[2];
			}
			
			geometryInfo.setCoordinateIndices(newCoordIndices);
		}
	}
	
	/**
	 * Sums the signed tetrahedra formed by the origin and each triangle. For a closed,
	 * consistently wound mesh this is the enclosed volume, with its sign set by the winding.
	 */
	private static double calculateGeomInfoVolume(GeometryInfo geometryInfo,
			ArrayList<int[]> readyTriangles,
			Matrix3d mat)
	{
		double vol = 0;
		for (int[] tri : readyTriangles)
		{
			final Point3f a = geometryInfo.getCoordinates()[tri[0]];
			final Point3f b = geometryInfo.getCoordinates()[tri[1]];
			final Point3f c = geometryInfo.getCoordinates()[tri[2]];
			vol += calculateTetrahedronSignedVolume(mat, a, b, c);
		}
		return vol;
	}
	
	/**
	 * Shifting every vertex by refPoint moves the apex of each tetrahedron. A closed, coherent
	 * mesh gives the same total for any apex. mat is reused scratch space.
	 */
	private static double calculateGeomInfoVolume(GeometryInfo geometryInfo, Matrix3d mat,
			Point3f refPoint)
	{
		double vol = 0;
		final int[] indices = geometryInfo.getCoordinateIndices();
		final Point3f a = new Point3f(), b = new Point3f(), c = new Point3f();
		int i = 0;
		while (i < indices.length)
		{
			a.set(geometryInfo.getCoordinates()[indices[i++]]);
			b.set(geometryInfo.getCoordinates()[indices[i++]]);
			c.set(geometryInfo.getCoordinates()[indices[i++]]);
			
			if (refPoint != null)
			{
				a.sub(refPoint);
				b.sub(refPoint);
				c.sub(refPoint);
			}
			
			vol += calculateTetrahedronSignedVolume(mat, a, b, c);
		}
		return vol;
	}

	/**
	 * The determinant of rows a, b and c equals a·(b×c), which is six times the tetrahedron
	 * volume. For a=(1,0,0), b=(0,1,0) and c=(0,0,1) it is 1, giving a volume of 1/6.
	 */
	private static double calculateTetrahedronSignedVolume(Matrix3d mat, Point3f a,
			Point3f b, Point3f c)
	{
		mat.setIdentity();
		mat.setRow(0, a.x, a.y, a.z);
		mat.setRow(1, b.x, b.y, b.z);
		mat.setRow(2, c.x, c.y, c.z);
		return mat.determinant() / 6;
	}

	private static void reverseBadNeighbors(ArrayList<Tri> badNeighbors, TriangleMap originalTrianglesMap)
	{
		for (Tri badNeighbor : badNeighbors)
			badNeighbor.reverse(originalTrianglesMap);
	}

	@SafeVarargs
	private static final void removeOverlappingNeighbors(ArrayList<Tri> ... allNeighbors)
	{
		for (int i = 0; i < allNeighbors.length; i++)
		{
			final ArrayList<Tri> neighbors = allNeighbors[i];
			for (int j = i + 1; j < allNeighbors.length; j++)
			{
				final ArrayList<Tri> neighbors2 = allNeighbors[j];
				for (Tri overlappingNeighbor : neighbors2)
					neighbors.remove(overlappingNeighbor);
			}
		}
	}

	/**
	 * Clears the list first, so a reused list holds only the result of the latest lookup.
	 */
	private static void findNeighbors(int point1, int point2,
			TriangleMap triangles, ArrayList<Tri> neighbors)
	{
		neighbors.clear();
		final Tri tri = triangles.getTri(point1, point2);
		if (tri == null)
			return;
		neighbors.add(tri);
	}
	
	/**
	 * Uses the two points filled by GeomUtils.getBoundingBox as apexes. If vol1+vol2 is zero, the
	 * division yields infinity (true) or NaN (false).
	 */
	static boolean isIncoherentVolume(GeometryInfo geometryInfo)
	{
		final Point3f refPoint1 = new Point3f();
		final Point3f refPoint2 = new Point3f();
		GeomUtils.getBoundingBox(geometryInfo.getCoordinates(), refPoint1, refPoint2);
		
		final double vol1 = calculateGeomInfoVolume(geometryInfo, new Matrix3d(), refPoint1);
		final double vol2 = calculateGeomInfoVolume(geometryInfo, new Matrix3d(), refPoint2);
		// 0.01 = 1% allowed volume difference
		return Math.abs(2 * (vol1 - vol2) / (vol1 + vol2)) > MAX_ALLOWED_VOLUME_DIFFERENCE;
	}
	
	/**
	 * @param route input route
	 * @return fixes the original route: Point3f[] order preserved, no consecutive equal points
	 */
	static Point3f[] fixRoute(Point3d[] route)
	{
		// Routes with fewer than 2 points are rejected with null.
		if (route == null || route.length < 2)
			return null;
		
		Point3f[] fixed = new Point3f[route.length];
		for (int i = 0; i < fixed.length; i++)
			fixed[i] = new Point3f((float)route[i].x, (float)route[i].y, (float)route[i].z);
		fixed = filterEqual(fixed);
		
		// A two-point route pointing straight down is swapped. From (0,0,5)→(0,0,2), v=(0,0,-3),
		// so fixed[0] becomes (0,0,2) and fixed[1] becomes (0,0,2)-v=(0,0,5).
		if (fixed.length == 2)
		{
			final Vector3f v = new Vector3f();
			v.sub(fixed[1], fixed[0]);
			if (v.x == 0 && v.y == 0 && v.z < 0)
			{
				fixed[0].set(fixed[1]);
				fixed[1].sub(fixed[1], v);
			}
		}
		
		return fixed;
	}
	
	/**
	 * Profiles that fixProfile rejects are dropped; null is returned when none remain.
	 */
	static Point3f[][] fixProfiles(List<? extends Point3d[]> profiles)
	{
		if (profiles == null || profiles.size() == 0)
			return null;
		
		final ArrayList<Point3f[]> fixedProfiles = new ArrayList<Point3f[]>(profiles.size());
		for (int i = 0; i < profiles.size(); i++)
		{
			final Point3f[] fixedProfile = fixProfile(profiles.get(i));
			if (fixedProfile != null)
				fixedProfiles.add(fixedProfile);
		}
		if (fixedProfiles.isEmpty())
			return null;
		
		return fixedProfiles.toArray(new Point3f[fixedProfiles.size()][]);
	}
	
	/**
	 * Can add additional point if resulting route would have < 2 points
	 */
	private static Point3f[] filterEqual(Point3f[] points)
	{
		// Arrays of two or fewer points are returned as they are. Each point is compared with the
		// last kept point, so a run collapses to its first point. The input array is overwritten
		// with nulls.
		if (points.length > 2)
		{
			int nNulls = 0;
			int lastOk = 0;
			for (int current = 1; current < points.length; current++)
			{
				if (points[lastOk].equals(points[current]))
				{
					points[current] = null;
					nNulls++;
				}
				else
					lastOk = current;
			}
			if (nNulls > 0)
			{
				// At least two slots are kept. For [A,A,A], nNulls is 2, newPoints is [A,null],
				// and the null becomes a copy of A.
				final Point3f[] newPoints = new Point3f[Math.max(2, points.length - nNulls)];
				int j = 0;
				for (int i = 0; i < points.length; i++)
				{
					if (points[i] != null)
						newPoints[j++] = points[i];
				}
				if (newPoints.length == 2 && newPoints[1] == null)
					newPoints[1] = new Point3f(newPoints[0]);
				points = newPoints;
			}
		}
		
		return points;
	}
	
	static Point3f[] fixProfile(Point3d[] profile)
	{
		if (profile == null || profile.length < 2)
			return null;
		
		int profileLen = profile.length;
		// In a profile longer than three points, a closing point within 0.001 per coordinate of
		// the first is dropped.
		if (profile.length > 3 && profile[0].epsilonEquals(profile[profile.length - 1], 0.001))
			profileLen--;
		
		// Two points become three, with the first point repeated at the end.
		if (profile.length == 2)
		{
			return new Point3f[] {
					new Point3f((float)profile[0].x, (float)profile[0].y, (float)profile[0].z),
					new Point3f((float)profile[1].x, (float)profile[1].y, (float)profile[1].z),
					new Point3f((float)profile[0].x, (float)profile[0].y, (float)profile[0].z) 
			};
		}
		else
		{
			final Point3f[] fixed = new Point3f[profileLen];
			for (int i = 0; i < profileLen; i++)
				fixed[i] = new Point3f((float)profile[i].x, (float)profile[i].y, (float)profile[i].z);
			return fixed;
		}
	}
}
