/*
 * Finds the point on a pickable entity mesh that lies closest to the center of a bounding sphere.
 * pick walks the scene graph through collectPicks, which keeps only pickable, unculled spatials
 * whose world bounds meet the sphere or are unbounded, and records each EntityMesh the entity
 * filter accepts. The records are sorted, and findClosestPoint is tried on each mesh in turn until
 * one has a triangle within the sphere's radius. All triangle math runs through static scratch
 * vectors and points that every call shares and overwrites.
 */
package com.renlerex.saf.plugins.java3dplugin.ardor3d;

import com.ardor3d.bounding.BoundingBox;
import com.ardor3d.bounding.BoundingSphere;
import com.ardor3d.bounding.BoundingVolume;
import com.ardor3d.math.Vector3;
import com.ardor3d.math.type.ReadOnlyTransform;
import com.ardor3d.math.type.ReadOnlyVector3;
import com.ardor3d.scenegraph.Mesh;
import com.ardor3d.scenegraph.MeshData;
import com.ardor3d.scenegraph.Node;
import com.ardor3d.scenegraph.Spatial;
import com.ardor3d.scenegraph.extension.SwitchNode;
import com.ardor3d.scenegraph.hint.CullHint;
import com.ardor3d.scenegraph.hint.PickingHint;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.vecmath.Point3d;

/**
 * A picker for meshes that honors Ardor3D's pick and cull scene hints.
 */
@ExtensionInterface
final class MeshPicker {

	/**
	 * Scratch storage reused by findClosestPoint for each triangle, so its contents only hold
	 * meaning during a single call.
	 */
	private static final Vector3[] triangleVertices = new Vector3[] { new Vector3(), new Vector3(), new Vector3() };
	private static final Point3d sphereCenter = new Point3d();
	private static final Point3d v0 = new Point3d();
	private static final Point3d v1 = new Point3d();
	private static final Point3d v2 = new Point3d();
	private static final Point3d closestPoint = new Point3d();

	/**
	 * Picks entity meshes using a bounding sphere collision detection. Candidate meshes are tried in order of
	 * distance, and the closest point of the first one that has a triangle within the sphere is returned.
	 * 
	 * @param rootNode root node
	 * @param boundingSphere a bounding sphere to check intersecting meshes with
	 * @param entityFilter a filter to filter entities and their meshes
	 * @return the closest point on the picked mesh, or null if none was found
	 */
	public static Vector3 pick(Spatial rootNode, BoundingVolume boundingSphere, EntityFilterInterface entityFilter) {
		Vector3 pickedPoint = null;
		ArrayList<PickIntersection> intersectionList = new ArrayList<PickIntersection>();
		// The list stays empty when the root itself fails isPickCandidate, for example when it is
		// null, and then null is returned without any sorting.
		collectPicks(rootNode, boundingSphere, entityFilter, intersectionList);
		if (!intersectionList.isEmpty()) {
			// Collections.sort is stable, so records that compare equal keep the order in which
			// collectPicks added them.
			Collections.sort(intersectionList);
			Iterator<PickIntersection> iterator = intersectionList.iterator();
			while (iterator.hasNext()) {
				// The bound is cast to BoundingSphere only here, so a non-sphere bound fails with
				// ClassCastException only once some mesh has passed the bounds test; a mesh whose
				// triangles all lie outside the radius yields null and the next record is tried.
				pickedPoint = findClosestPoint(iterator.next().getMesh(), (BoundingSphere)boundingSphere);
				if (pickedPoint != null) {
					break;
				}
			}
		}
		return pickedPoint;
	}

	/**
	 * A missing world bound, a box with an infinite X extent or a sphere with an infinite radius
	 * all count as unbounded, and isPickCandidate then skips the intersection test.
	 */
	private static boolean hasInfiniteBounds(Spatial spatial) {
		BoundingVolume worldBound = spatial.getWorldBound();
		return worldBound == null
				|| worldBound instanceof BoundingBox && ((BoundingBox)worldBound).getXExtent() == Double.POSITIVE_INFINITY
				|| worldBound instanceof BoundingSphere && ((BoundingSphere)worldBound).getRadius() == Double.POSITIVE_INFINITY;
	}

	/**
	 * Only CullHint.Always excludes a spatial here; meshes must also report themselves visible,
	 * while nodes need only the hint.
	 */
	private static boolean isNotCulled(Spatial spatialNode) {
		return spatialNode.getSceneHints().getCullHint() != CullHint.Always && (!(spatialNode instanceof Mesh) || ((Mesh)spatialNode).isVisible());
	}

	private static boolean isPickCandidate(Spatial spatialNode, BoundingVolume boundingSphere) {
		return spatialNode != null && spatialNode.getSceneHints().isPickingHintEnabled(PickingHint.Pickable) && isNotCulled(spatialNode)
				&& (hasInfiniteBounds(spatialNode) || spatialNode.getWorldBound().intersects(boundingSphere));
	}

	/**
	 * Recursion stops at an EntityMesh, so its children are never visited, and a rejected node
	 * prunes its whole subtree.
	 */
	private static void collectPicks(Spatial spatialNode, BoundingVolume boundingSphere, EntityFilterInterface entityFilter,
			ArrayList<PickIntersection> intersectionList) {

		if (isPickCandidate(spatialNode, boundingSphere)) {
			if (spatialNode instanceof EntityMesh) {
				EntityMesh mesh = (EntityMesh)spatialNode;
				if (entityFilter.accept((Entity)mesh.getComponent())) {
					BoundingVolume world = mesh.getWorldBound();
					// The record's key is the squared distance between the mesh's world-bound
					// center and the sphere center; centers at (0,0,0) and (3,4,0) give 25.
					double contribution = world.getCenter().distanceSquared(boundingSphere.getCenter());
					intersectionList.add(new PickIntersection(mesh, null, null, contribution));
				}
			} else if (spatialNode instanceof SwitchNode) {
				SwitchNode switchNode = (SwitchNode)spatialNode;
				// Only the children the switch marks visible are descended into, whereas a plain
				// Node visits every child.
				for (int i = switchNode.getNumberOfChildren() - 1; i >= 0; i--) {
					if (switchNode.getVisible(i)) {
						collectPicks(switchNode.getChild(i), boundingSphere, entityFilter, intersectionList);
					}
				}
			} else if (spatialNode instanceof Node) {
				Node node = (Node)spatialNode;
				for (int i = node.getNumberOfChildren() - 1; i >= 0; i--) {
					collectPicks(node.getChild(i), boundingSphere, entityFilter, intersectionList);
				}
			}
		}
	}

	private static Vector3 findClosestPoint(Mesh mesh, BoundingSphere boundingSphere) {
		ReadOnlyVector3 c = boundingSphere.getCenter();
		sphereCenter.set(c.getX(), c.getY(), c.getZ());

		Vector3 closestPointVector = null;
		// Starting from radius squared means only triangles strictly closer than the radius can
		// win; with radius 2 the limit is 4, a triangle at squared distance 3 is taken and the
		// limit drops to 3.
		double shortestDistanceSqr = boundingSphere.getRadius() * boundingSphere.getRadius();

		MeshData meshData = mesh.getMeshData();
		ReadOnlyTransform worldTransform = mesh.getWorldTransform();

		for (int primitiveType = meshData.getSectionCount() - 1; primitiveType >= 0; primitiveType--) {
			for (int i = meshData.getPrimitiveCount(primitiveType) - 1; i >= 0; i--) {
				// Sections and primitives are both walked from the last index down, and each
				// primitive's vertices are written into the three shared vectors.
				meshData.getPrimitiveVertices(i, primitiveType, triangleVertices);

				// Vertices come back in mesh space and are moved into world space in place,
				// matching the world-space sphere center.
				worldTransform.applyForward(triangleVertices[0]);
				worldTransform.applyForward(triangleVertices[1]);
				worldTransform.applyForward(triangleVertices[2]);

				v0.set(triangleVertices[0].getX(), triangleVertices[0].getY(), triangleVertices[0].getZ());
				v1.set(triangleVertices[1].getX(), triangleVertices[1].getY(), triangleVertices[1].getZ());
				v2.set(triangleVertices[2].getX(), triangleVertices[2].getY(), triangleVertices[2].getZ());

				double distanceSqr = GeomUtils.trianglePointDistanceSqr(v0, v1, v2, sphereCenter, closestPoint);
				// The closest point is copied out at once because the next
				// trianglePointDistanceSqr call overwrites the shared closestPoint.
				if (distanceSqr < shortestDistanceSqr) {
					shortestDistanceSqr = distanceSqr;
					if (closestPointVector == null) {
						closestPointVector = new Vector3(closestPoint.x, closestPoint.y, closestPoint.z);
					} else {
						closestPointVector.set(closestPoint.x, closestPoint.y, closestPoint.z);
					}
				}
			}
		}
		return closestPointVector;
	}

}
