package com.renlerex.saf.plugins.java3dplugin.ardor3d;

import com.ardor3d.renderer.Camera;
import com.ardor3d.renderer.Renderer;
import com.ardor3d.scenegraph.Node;
import com.ardor3d.scenegraph.Spatial;
import com.ardor3d.scenegraph.hint.CullHint;
import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.primitive3d.Line3d;
import com.renlerex.geometry.primitive3d.MAABB3d;
import com.renlerex.geometry.primitive3d.Ray3d;
import com.renlerex.sae.redox.Entity;
import com.renlerex.saf.plugins.java3dplugin.Box;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.smc.api.filter.EntityFilter;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collection;

import javax.vecmath.Point3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Octree for quick regional object search. Also worth noting is that this node IS a Spatial and
 * can be used directly for high level culling.
 * 
 */
@ExtensionInterface
final class BoundingOctreeNode extends Node
{
	private static final Logger logger = LoggerFactory.getLogger(BoundingOctreeNode.class);

	/**
	 * Bounding box of this item.
	 */
	final Box bounds = new Box();

	/**
	 * Children that are either {@link BoundingOctreeNode} or {@link EntityMesh}. Same objects as
	 * attached;
	 */
	private final Spatial[] children;

	/**
	 * Groups held by this node that are not attached as children.
	 */
	private EntityGroup[] leafItems;

	/**
	 * Root node at depth 0. The items list must not be empty, or the center below divides by zero.
	 */
	BoundingOctreeNode(final ArrayList<NodeData> items)
	{
		this(items, 0);

		getSceneHints().setCullHint(CullHint.Dynamic);
	}

	/**
	 * Draws the children of the octree node if the culling results so allow.
	 */
	@Override
	public void onDraw(final Renderer r)
	{
		// We always do gross culling using our parent
		_frustumIntersects = _parent.getLocalLastFrustumIntersection();
		// Inside or Outside results are inherited from the parent, so a node must have a parent
		// before drawing. Only a partial intersection makes this node test its own bounds.
		if (_frustumIntersects == Camera.FrustumIntersect.Intersects) {
			// The intersection between the current frustum and our bounding box, means
			// the children need
			// to do their own frustum checking to command their visibility.
			final Camera cam = Camera.getCurrentCamera();
			// save camera frustum planes
			final int clip = cam.getPlaneState();

			// contains() changes the camera's plane state. It is restored so siblings are tested
			// against the same planes.
			_frustumIntersects = cam.contains(_worldBound);

			cam.setPlaneState(clip);
		}

		// Intersects and Inside both draw.
		if (_frustumIntersects != Camera.FrustumIntersect.Outside) {
			draw(r);
		}
	}

	/**
	 * Draws the children of the octree node.
	 */
	@Override
	public void draw(final Renderer r)
	{
		// Traverse the children in reverse order
		for (int i = children.length - 1; i >= 0; i--) {
			children[i].onDraw(r);
		}
	}

	/**
	 * Construct a new BoundingOctreeNode recursively using existing items.
	 * 
	 * @param items already known items to use
	 * @param treeDepth depth of this node in the tree
	 */
	private BoundingOctreeNode(final ArrayList<NodeData> items, final int treeDepth)
	{
		getSceneHints().setCullHint(CullHint.Dynamic);

		final Point3d min = new Point3d(), max = new Point3d();
		final Point3d center = new Point3d();
		// bounds becomes the union of all item boxes. center sums both corners of every box.
		for (int i = 0; i < items.size(); i++) {
			final NodeData meshInfo = items.get(i);
			bounds.combine(meshInfo.getBox());

			meshInfo.getBox().get(min, max);
			center.add(min);
			center.add(max);
		}
		// Mean of box midpoints. Boxes centered at (0,0,0) and (2,0,0) give (1,0,0).
		center.scale(1.0 / (2.0 * items.size()));

		// divide items into 8 groups
		final ArrayList<NodeData> overlapping = new ArrayList<>();
		ArrayList<NodeData>[] itemByIndex = null;

		for (int i = 0; i < items.size(); i++) {
			final NodeData meshInfo = items.get(i);
			int index = -1;

			// limit the total depth of the tree
			if (treeDepth < 8) {
				// From depth 8 on, no index is computed, so every item stays in this node.
				index = meshInfo.getBox().getOctreeIndex(center);
			}

			if (index == -1) {
				// this item belong to no single octant
				overlapping.add(meshInfo);
				continue;
			}

			if (itemByIndex == null) {
				// allocated only when needed
				itemByIndex = new ArrayList[8];
			}
			if (itemByIndex[index] == null) {
				itemByIndex[index] = new ArrayList<NodeData>(Math.max(items.size() / 8, 4));
			}
			itemByIndex[index].add(meshInfo);
		}

		if (itemByIndex != null) {
			for (int i = 0; i < itemByIndex.length; i++) {
				final ArrayList<NodeData> meshes = itemByIndex[i];
				if (meshes != null) {
					// only octants with more than 16 items get their own node
					if (meshes.size() > 16) {
						attachChild(new BoundingOctreeNode(meshes, treeDepth + 1));
					}
					else {
						// add all to overlapping list
						overlapping.addAll(meshes);
					}
				}
			}
		}

		// add all overlapping items to the node
		ArrayList<EntityGroup> leaves = null;
		// NodeData with a mesh is attached as a child. An EntityGroup without one goes to
		// leafItems. Anything else is not kept.
		for (int i = 0; i < overlapping.size(); i++) {
			final NodeData nodeData = overlapping.get(i);
			final EntityMesh em = nodeData.getMeshNode();
			if (em != null) {
				// this is an item
				attachChild(em);
			}
			else if (nodeData instanceof EntityGroup) {
				if (leaves == null) {
					leaves = new ArrayList<>();
				}
				leaves.add((EntityGroup) nodeData);
			}
		}

		// Snapshot of the attached children. Children attached later are neither drawn nor
		// searched.
		children = new Spatial[getNumberOfChildren()];
		for (int i = 0; i < children.length; i++) {
			children[i] = getChild(i);
		}
		if (leaves != null) {
			leafItems = leaves.toArray(new EntityGroup[leaves.size()]);
		}
	}

	/**
	 * Components must be Entity instances for the filter cast. Only nodes whose bounds intersect
	 * the box are descended.
	 */
	public void collectInBox(final Box box,
	                         final EntityFilter filter,
	                         final Collection<? extends IComponent> foundComponents)
	{
		if (box.intersect(bounds)) {
			for (int i = 0; i < children.length; i++) {
				final Spatial child = children[i];
				if (child instanceof EntityMesh) {
					final EntityMesh entityMesh = (EntityMesh) child;
					if (box.intersect(entityMesh.getBox())) {
						final IComponent component = entityMesh.getComponent();
						if (filter.accept((Entity) component)) {
							((Collection) foundComponents).add(component);
						}
					}
				}
				else if (child instanceof BoundingOctreeNode) {
					((BoundingOctreeNode) child).collectInBox(box, filter, foundComponents);
				}
			}

			if (leafItems != null) {
				for (int i = 0; i < leafItems.length; i++) {
					final EntityGroup group = leafItems[i];
					if (box.intersect(group.getBox())) {
						final IComponent component = group.getComponent();
						if (filter.accept((Entity) component)) {
							((Collection) foundComponents).add(component);
						}
					}
				}
			}
		}
	}

	/**
	 * nodeBounds and the min/max vectors are reused as scratch for each child box. Each recursive
	 * call allocates its own.
	 */
	public void collectIntersectingRay(final Ray3d ray3d,
	                                   final EntityFilter filter,
	                                   final Collection<IComponent> foundComponents)
	{
		final MVector3d boundsMin = MVector3d.create();
		final MVector3d boundsMax = MVector3d.create();
		bounds.get(boundsMin, boundsMax);
		final MAABB3d nodeBounds = MAABB3d.create(boundsMin, boundsMax);

		if (ray3d.intersects(nodeBounds)) {
			for (int i = 0; i < children.length; i++) {
				final Spatial child = children[i];
				if (child instanceof EntityMesh) {
					final EntityMesh entityMesh = (EntityMesh) child;
					entityMesh.getBox().get(boundsMin, boundsMax);
					nodeBounds.set(boundsMin, boundsMax);
					if (ray3d.intersects(nodeBounds)) {
						final IComponent component = entityMesh.getComponent();
						if (filter.accept((Entity) component)) {
							foundComponents.add(component);
						}
					}
				}
				else if (child instanceof BoundingOctreeNode) {
					((BoundingOctreeNode) child).collectIntersectingRay(ray3d, filter,
						foundComponents);
				}
			}

			if (leafItems != null) {
				for (int i = 0; i < leafItems.length; i++) {
					final EntityGroup group = leafItems[i];
					group.getBox().get(boundsMin, boundsMax);
					nodeBounds.set(boundsMin, boundsMax);
					if (ray3d.intersects(nodeBounds)) {
						final IComponent component = group.getComponent();
						if (filter.accept((Entity) component)) {
							foundComponents.add(component);
						}
					}
				}
			}
		}
	}

	/**
	 * Same traversal as collectIntersectingRay, with nodeBounds reused as scratch for each tested
	 * box.
	 */
	public void collectIntersectingLine(final Line3d line3d,
	                                    final EntityFilter filter,
	                                    final Collection<IComponent> foundComponents)
	{
		final MVector3d boundsMin = MVector3d.create();
		final MVector3d boundsMax = MVector3d.create();
		bounds.get(boundsMin, boundsMax);
		final MAABB3d nodeBounds = MAABB3d.create(boundsMin, boundsMax);

		if (line3d.intersects(nodeBounds)) {
			for (int i = 0; i < children.length; i++) {
				final Spatial child = children[i];
				if (child instanceof EntityMesh) {
					final EntityMesh entityMesh = (EntityMesh) child;
					entityMesh.getBox().get(boundsMin, boundsMax);
					nodeBounds.set(boundsMin, boundsMax);
					if (line3d.intersects(nodeBounds)) {
						final IComponent component = entityMesh.getComponent();
						if (filter.accept((Entity) component)) {
							foundComponents.add(component);
						}
					}
				}
				else if (child instanceof BoundingOctreeNode) {
					((BoundingOctreeNode) child).collectIntersectingLine(line3d, filter,
						foundComponents);
				}
			}

			if (leafItems != null) {
				for (int i = 0; i < leafItems.length; i++) {
					final EntityGroup group = leafItems[i];
					group.getBox().get(boundsMin, boundsMax);
					nodeBounds.set(boundsMin, boundsMax);
					if (line3d.intersects(nodeBounds)) {
						final IComponent component = group.getComponent();
						if (filter.accept((Entity) component)) {
							foundComponents.add(component);
						}
					}
				}
			}
		}
	}
}
