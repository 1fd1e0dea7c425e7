package com.renlerex.sae.geometry.bintree;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A bintree behaves like a binary tree in 1D, but 
 * like KdTree in 2 or more dimensions.
 */
@ExtensionInterface
public final class Bintree<T extends BintreeNode>
{

	// Minimum and maximum coordinates of all objects
	// within this branch
	private final Point3d min = new Point3d(Double.MAX_VALUE,
																				Double.MAX_VALUE,
																				Double.MAX_VALUE);
	/**
	 * min starts at the largest value and max at the smallest, so the first expandBounds call sets
	 * both; a branch with no nodes keeps this inverted box.
	 */
	private final Point3d max = new Point3d(-Double.MAX_VALUE,
																				-Double.MAX_VALUE,
																				-Double.MAX_VALUE);

	// Branch
	private final Bintree<T> negChild;

	// Branch
	private final Bintree<T> posChild;

	// Actual outlines for geometry (leaf node)
	private final T[] nodes;

	/**
	 * Creates a Bintree from the given array.
	 * 
	 * @param nodes the nodes that will be searchable through the resulting Bintree
	 * @return the Bintree created
	 */
	public static <T extends BintreeNode> Bintree<T> createBintree(T[] nodes)
	{
		return createBintree(Arrays.asList(nodes));
	}

	/**
	 * Creates a Bintree from the given list of nodes
	 * 
	 * @param nodes the nodes that will be searchable through the resulting Bintree
	 * @return the Bintree created
	 */
	public static <T extends BintreeNode> Bintree<T> createBintree(List<T> nodes)
	{
		return createBintree(nodes, 21, 16);
	}

	/**
	 * Creates a Bintree from the given array.
	 * 
	 * @param nodes the nodes that will be searchable through the resulting Bintree
	 * @param maxDepth The maximum tree depth; subdivision is limited by leaf size only.
	 * @param leafSize When leaf size is reached subdivision is stopped.
	 * @return the Bintree created
	 */
	public static <T extends BintreeNode> Bintree<T> createBintree(T[] nodes,
																																int maxDepth,
																																int leafSize)
	{
		return new Bintree<T>(Arrays.asList(nodes), 0, maxDepth, leafSize);
	}

	/**
	 * Creates a Bintree from the given list of nodes
	 * 
	 * @param nodes the nodes that will be searchable through the resulting Bintree
	 * @param maxDepth The maximum tree depth; subdivision is limited by leaf size only.
	 * @param leafSize When leaf size is reached subdivision is stopped.
	 * @return the Bintree created
	 */
	public static <T extends BintreeNode> Bintree<T> createBintree(List<T> nodes,
																																int maxDepth,
																																int leafSize)
	{
		return new Bintree<T>(nodes, 0, maxDepth, leafSize);
	}

	private void expandBounds(Point3d t)
	{
		min.x = Math.min(min.x, t.x);
		min.y = Math.min(min.y, t.y);
		min.z = Math.min(min.z, t.z);
		max.x = Math.max(max.x, t.x);
		max.y = Math.max(max.y, t.y);
		max.z = Math.max(max.z, t.z);
	}

	/**
	 * Constructor used internally from createBintree.
	 */
	private Bintree(List<T> nodes, int depth, int maxDepth, int leafSize)
	{

		// Lists smaller than leafSize become leaves; with the default of 16, that is up to 15
		// nodes.
		if (nodes.size() < leafSize)
		{

			// Store the objects caught in this branch
			this.nodes = (T[]) nodes.toArray(new BintreeNode[nodes.size()]);
			negChild = null;
			posChild = null;

			// Need to calculate the min, max when we break here to let
			// parent caller know the bounds for this branch
			for (int i = 0; i < nodes.size(); i++)
			{
				T node = nodes.get(i);
				expandBounds(node.getMin());
				expandBounds(node.getMax());
			}
			return;
		}

		// The mean center between all entities
		final Point3d mean = new Point3d();

		// We should spread the entities by splitting them across the average
		// mean center of all objects to be considered.

		// Min, max and mean coords for all objects
		for (int i = 0; i < nodes.size(); i++)
		{
			T node = nodes.get(i);
			Point3d iMin = node.getMin();
			Point3d iMax = node.getMax();
			// Every node widens this branch's box, including those passed to children, so a branch
			// box always encloses its whole subtree and searches may prune on it.
			expandBounds(iMin);
			expandBounds(iMax);
			mean.add(iMin);
			mean.add(iMax);
		}
		// Averages all box corners, which equals the mean of the box centers, e.g. x ranges [0,2]
		// and [4,6] give (0+2+4+6)/4 = 3.
		mean.scale(1.0 / (nodes.size() * 2));

		int[][] splits = countSplits(nodes, mean);
		// An axis is chosen only when its value is positive, which needs nodes on both sides, so
		// each child list is strictly smaller and the recursion ends.
		int splitDim = chooseSplitAxis(splits);
		ArrayList<T> negList = null;
		ArrayList<T> posList = null;
		ArrayList<T> common = null;
		for (int i = 0; i < nodes.size(); i++)
		{
			T n = nodes.get(i);
			// Code 1 (min above the mean) goes to negChild, code 0 (max below it) to posChild, and
			// touching or crossing nodes stay in this branch.
			int side = classifyNode(n, mean, splitDim);
			if (side == 1)
			{
				if (negList == null)
				{
					negList = new ArrayList<>();
				}
				negList.add(n);
			}
			else if (side == 0)
			{
				if (posList == null)
					posList = new ArrayList<>();
				posList.add(n);
			}
			else
			{
				if (common == null)
				{
					common = new ArrayList<>();
				}
				common.add(n);
			}
		}

		if (negList == null || negList.isEmpty())
		{
			negChild = null;
		}
		else
		{
			negChild = new Bintree<T>(negList, depth + 1, maxDepth, leafSize);
		}

		if (posList == null || posList.isEmpty())
		{
			posChild = null;
		}
		else
		{
			posChild = new Bintree<T>(posList, depth + 1, maxDepth, leafSize);
		}
		if (common == null || common.isEmpty())
		{
			this.nodes = null;
		}
		else
		{
			this.nodes = (T[]) common.toArray(new BintreeNode[common.size()]);
		}

	}

	/**
	 * @return The negative child or null.
	 */
	public Bintree<T> getNegChild()
	{
		return negChild;
	}

	/**
	 * @return The positive child or null.
	 */
	public Bintree<T> getPosChild()
	{
		return posChild;
	}

	/**
	 * @return the min
	 */
	public Point3d getMin()
	{
		return min;
	}

	/**
	 * @return the max
	 */
	public Point3d getMax()
	{
		return max;
	}

	/**
	 * Collects the nodes whose bounding boxes are hit by the given ray.
	 */
	public void searchRay(Point3d start,
												Vector3d normal,
												boolean both,
												Collection<T> hits)
	{
		// Prunes the whole branch when the ray misses its box; hits come in order: this branch's
		// own nodes, then negChild, then posChild.
		if (GeomUtils.rayBoxIntersection(start, normal, min, max, both))
		{
			if (nodes != null)
			{
				for (int i = 0; i < nodes.length; i++)
				{
					BintreeNode n = nodes[i];
					if (GeomUtils.rayBoxIntersection(start,
																					 normal,
																					 n.getMin(),
																					 n.getMax(),
																					 both))
					{
						hits.add(nodes[i]);
					}
				}
			}
			if (negChild != null)
			{
				negChild.searchRay(start, normal, both, hits);
			}
			if (posChild != null)
			{
				posChild.searchRay(start, normal, both, hits);
			}
		}
	}

	public void searchBox(Point3d min, Point3d max, Collection<T> hits)
	{
		// The parameters shadow the fields; this.min and this.max are the branch box.
		if (GeomUtils.boxBoxIntersection(min, max, this.min, this.max))
		{
			if (nodes != null)
			{
				for (int i = 0; i < nodes.length; i++)
				{
					if (nodes[i] != null)
					{
						BintreeNode n = nodes[i];
						if (GeomUtils.boxBoxIntersection(min, max, n.getMin(), n.getMax()))
						{
							hits.add(nodes[i]);
						}
					}
				}
			}
			if (negChild != null)
			{
				negChild.searchBox(min, max, hits);
			}
			if (posChild != null)
			{
				posChild.searchBox(min, max, hits);
			}
		}
	}

	/**
	 * Node can be on negative side (1), positive side (zero) or intersecting
	 * both.
	 */
	private int classifySide(double v, double nodeMin, double nodeMax)
	{
		// Equality counts as intersecting, so a node touching the split value stays in the parent.
		if (nodeMin > v)
			return 1;
		if (nodeMax < v)
			return 0;
		return 2;
	}

	/**
	 * Node can lie either of three possible ways in relation to any plane: Fully
	 * on one side or intersecting both.
	 * 
	 * @return 1 for neg, 0 for pos, 2 for intersection
	 */
	private int classifyNode(T node, Point3d mean, int axis)
	{
		if (axis == 0)
		{
			return classifySide(mean.x, node.getMin().x, node.getMax().x);
		}
		if (axis == 1)
		{
			return classifySide(mean.y, node.getMin().y, node.getMax().y);
		}
		if (axis == 2)
		{
			return classifySide(mean.z, node.getMin().z, node.getMax().z);
		}
		return 2;
	}

	private void countSide(double v, double nodeMin, double nodeMax, int[] side)
	{
		if (nodeMin > v)
		{
			side[1] += 1;
		}
		else if (nodeMax < v)
		{
			side[0] += 1;
		}
		else
		{
			side[2] += 1;
		}
	}

	/**
	 * Calculates how many possibilities each axis brings when split.
	 */
	private int[][] countSplits(List<T> nodes, Point3d mean)
	{
		// Indexed as side[axis][code], using the same codes as classifySide.
		int[][] side = new int[3][3];
		for (T n : nodes)
		{
			Point3d min = n.getMin();
			Point3d max = n.getMax();
			countSide(mean.x, min.x, max.x, side[0]);
			countSide(mean.y, min.y, max.y, side[1]);
			countSide(mean.z, min.z, max.z, side[2]);
		}
		return side;
	}

	/**
	 * This is where the magic is, the algorithm with which the ideal median plane
	 * in the tree branch is selected.
	 */
	protected double valueFunction(int[] side)
	{
		// Rewards balanced splits and penalises straddling nodes; the +1 avoids division by zero.
		// E.g. 8 and 8 with none straddling give 64, while 10 and 10 with 4 straddling give
		// 100/17, about 5.9.
		return side[1] * (double) side[0]
			/ ((side[2] * (double) side[2]) + 1);
	}

	/**
	 * Chooses the axis with the largest value for perfect split.
	 */
	private int chooseSplitAxis(int[][] side)
	{
		double[] value = new double[3];
		for (int i = 0; i < value.length; i++)
		{
			value[i] = valueFunction(side[i]);
		}
		// X axis only when strictly largest
		if (value[0] > value[1] && value[0] > value[2])
		{
			return 0;
		}

		// Y axis only when larger than Z
		if (value[1] > value[2])
		{
			return 1;
		}

		// Finally return the Z axis as last resort, if no bigger found..
		if (value[2] > 0)
		{
			return 2;
		}

		// All values zero means no axis puts nodes on both sides; -1 makes classifyNode return 2,
		// so every node stays in this branch with no children.
		return -1;
	}

}
