/*
 * Checks whether a space has room for a free rectangle of a given length and width, optionally
 * keeping it clear of the neighbouring components found around the space. check builds one
 * candidate rectangle and hands it to FreeRectangleSolver. The solver first derives a free area
 * from the space area and the neighbour areas, then runs cheap tests in a fixed order: total area,
 * bounding box, narrowness, then a shrink test. Only when these are inconclusive does it run
 * simulated annealing, sliding and turning the candidate along the footprint edges to drive a cost
 * of area outside the free area plus overlaps towards zero. The resulting Result constant picks
 * the violation text, and for NO_SOLUTION the best placement found is reported as a
 * ViolatingRectangleComponent while OptimizerMonitor draws progress.
 */
package com.renlerex.saf.plugins.accessibilityplugin.requirements.space;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.ui.GraphicsPanel2D;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.accessibilityplugin.AccessibilityPlugin;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.RequirementViolation;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ViolatingComponent;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ui.AccessibilityRequirementEditorPanel;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.unitsettingplugin.AreaFormat;
import com.renlerex.saf.plugins.unitsettingplugin.AreaUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.Area;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import javax.media.j3d.Transform3D;
import javax.swing.ProgressMonitor;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Requirement that a space contain a free rectangle of the inherited dimension as length and this
 * class's width; check returns null when the rectangle fits and otherwise a violation whose type
 * is the index of the solver's Result.
 */
@ExtensionInterface
public class FreeRectangleRequirement
	extends FreeSpaceRequirement
{
	private static final long serialVersionUID = -4069290253365415589L;

	/**
	 * Required width of the free rectangle.
	 */
	private double width = 0;

	/**
	 * If true the free rectangle shall not overlap columns.
	 */
	private boolean considerColumns = true;

	/**
	 * Copies the inherited state through super and then the width and column option, giving
	 * getEditorInterface an independent instance to edit.
	 */
	public FreeRectangleRequirement ( final FreeRectangleRequirement requirement )
	{
		super ( requirement );
		setWidth ( requirement.getWidth () );
		setConsiderColumns ( requirement.isConsiderColumns () );
	}

	/**
	 * The length is stored as the inherited dimension; considerColumns keeps its field default of
	 * true.
	 */
	public FreeRectangleRequirement ( final double freeRectangleLength, final double freeRectangleWidth )
	{
		setDimension ( freeRectangleLength );
		setWidth ( freeRectangleWidth );
	}

	/**
	 * Builds a single candidate rectangle and lets the solver decide; isSolved runs the whole
	 * optimization, so the solver is used exactly once here.
	 */
	@Override
	public RequirementViolation check ( final IComponent subject1 )
	{
		// A fresh candidate keeps the empty default label, so the solver puts it in a group of its
		// own.
		final CandidateRectangle rec = new CandidateRectangle ();
		rec.setLength ( getDimension () );
		rec.setWidth ( getWidth () );
		final FreeRectangleSolver solver = new FreeRectangleSolver ( (SSpace) subject1, new CandidateRectangle[] { rec },
		                                                             considerColumns );
		RequirementViolation result = null;
		if ( !solver.isSolved () )
		{
			// The text comes from the Result subclass, which reads sizes from the solver's
			// rectangles and the space.
			final String description = solver.result.getDescription ( (SSpace) subject1, solver );
			Collection<ViolatingComponent> place = Collections.emptyList ();

			// When the result is 'no solution' then violating components contain
			// the best free rectangle position.
			if ( solver.result == Result.NO_SOLUTION )
			{
				place = new ArrayList<ViolatingComponent> ( 1 );
				// rectangles[0] is the only candidate passed to the solver; bestPlacement stays
				// null when annealing never recorded an improvement, and then the list is left
				// empty.
				final RectanglePlacement bestPlacement = solver.rectangles[0].bestPlacement;
				if ( bestPlacement != null )
				{
					place.add ( new ViolatingRectangleComponent ( subject1, bestPlacement.transform, bestPlacement.cost ) );
				}
			}

			// No other components are named as violating; only the rectangle placement list, empty
			// except for NO_SOLUTION, travels with the violation.
			result = new RequirementViolation ( subject1, Collections.<IComponent> emptyList (), place,
			                                    description );
			// Stores the Result index, which Result.getResult maps back to the constant, so the
			// constants' declaration order must stay stable.
			result.setViolationType ( solver.result.getIndex () );
		}

		return result;
	}

	/**
	 * Returns null because check builds its description from the solver result instead.
	 */
	@Override
	protected String createViolationDescription ( final IComponent subject )
	{
		return null;
	}

	@Override
	public double getBottomTolerance ()
	{
		return 0;
	}

	/**
	 * No measurement baselines are drawn for this requirement.
	 */
	@Override
	public Point[][] getMeasurementBaselines ( final IComponent component )
	{
		return new Point[0][];
	}

	/**
	 * Closed polygon with the first point repeated, width along x and dimension along y from the
	 * origin; for width 1200 and dimension 1500 it is (0,0), (1200,0), (1200,1500), (0,1500),
	 * (0,0).
	 */
	public Point[] getRequirementPolygon ()
	{
		return new Point[] { new Point ( 0, 0, 0 ), new Point ( width, 0, 0 ), new Point ( width, getDimension (), 0 ),
		                     new Point ( 0, getDimension (), 0 ), new Point ( 0, 0, 0 ) };
	}

	/**
	 * The footprint is the origin-based rectangle from getRequirementPolygon and does not depend
	 * on the component passed in.
	 */
	@Override
	public ImmutableArea getRequirementFootPrint ( final IComponent component )
	{
		final Point[] p = getRequirementPolygon ();
		return new ImmutableArea ( LayoutPlugin.polygonToArea ( p ) );
	}

	@Override
	public boolean isViolatingComponent ( final IComponent subject, final IComponent component )
	{
		return false;
	}

	@SuppressWarnings ( "unused" )
	private void readObject ( final ObjectInputStream stream )
		throws IOException, ClassNotFoundException
	{
		// Column consideration stays enabled when the serialized form lacks the option.
		considerColumns = true;
		// Must run after the assignment: defaultReadObject overwrites considerColumns with the
		// stream's value whenever the stream holds one.
		stream.defaultReadObject ();
	}

	@SuppressWarnings ( "unchecked" )
	@Override
	public AccessibilityRequirementEditorPanel getEditorInterface ()
	{
		// The panel gets a copy made by the copy constructor, so edits in it do not touch this
		// instance directly; the strings are resource keys for the labels and icon.
		return new FreeRectangleRequirementPanel ( new FreeRectangleRequirement ( this ),
		                                           "FreeRectangleRequirement.LENGTH",
		                                           "FreeRectangleRequirement.WIDTH",
		                                           "FreeRectangleRequirement.ICON",
		                                           "FreeRectangleRequirement.considerColumns" );
	}

	@Override
	public String getName ()
	{
		return AccessibilityPlugin.getInstance ().getResources ().getString ( "FreeRectangleRequirement.NAME" );
	}

	public double getWidth ()
	{
		return width;
	}

	public void setWidth ( final double width )
	{
		this.width = width;
	}

	public boolean isConsiderColumns ()
	{
		return considerColumns;
	}

	public void setConsiderColumns ( final boolean considerColumns )
	{
		this.considerColumns = considerColumns;
	}

	/**
	 * Returns string representation of free rectangle requirement
	 */
	@Override
	public String toString ()
	{
		// The resource pattern receives the formatted length as argument 0, the formatted width as
		// argument 1 and the avoid-or-ignore column text as argument 2.
		return MessageFormat.format ( AccessibilityPlugin.getInstance ().getResources ()
		                              .getString ( "FreeRectangleRequirement.TO_STRING" ),
		                              UnitSettingPlugin.getInstance ().getLengthFormat ().format ( getDimension () ),
		                              UnitSettingPlugin.getInstance ().getLengthFormat ().format ( getWidth () ),
		                              AccessibilityPlugin
		                                      .getInstance()
		                                      .getResources()
		                                      .getString(
		                                              considerColumns ? "FreeRectangleRequirement.AVOID_COLUMS"
		                                                              :
		                                                                "FreeRectangleRequirement.IGNORE_COLUMS" ) );
	}

	/**
	 * One pose of a candidate rectangle: which side is aligned, the point and direction it is
	 * aligned to, the resulting transform, and the cost recorded when it was saved as a snapshot.
	 */
	private static class RectanglePlacement
	{
		/**
		 * Index of the rectangle side whose start is put on origin and whose direction is turned
		 * along direction.
		 */
		int index = 0;

		private final Point origin = new Point ();

		private final Vector3d direction = new Vector3d ();

		/**
		 * Stays at MAX_VALUE until CandidateRectangle.saveSnapshot sets it on a saved copy.
		 */
		double cost = Double.MAX_VALUE;

		private final TransformationMatrix transform = new TransformationMatrix ();

		/**
		 * The unplaced corner points; transformPoints maps them through transform into
		 * transformedPoints.
		 */
		Point[] originalPoints = null;

		Point[] transformedPoints = null;

		/**
		 * Creates placement in {0, 0, 0}
		 */
		RectanglePlacement(final CandidateRectangle rectangle)
		{
			// Resets the rectangle's corners to the unplaced shape at the origin so the stored
			// points are untransformed; callers re-place the rectangle afterwards.
			rectangle.setCornersToRectangle();
			originalPoints = new Point[rectangle.corners.length + 1];
			transformedPoints = new Point[rectangle.corners.length + 1];

			// The loop runs to corners.length inclusive and getCorner wraps by modulo, so with
			// four sides the fifth point is corners[0].start again and the polygon is closed.
			for (int i = 0; i <= rectangle.corners.length; i++)
			{
				final Segment c = rectangle.getCorner(i);
				originalPoints[i] = new Point(c.start);
				transformedPoints[i] = new Point(c.start);
			}
		}

		/**
		 * Deep-copies both point arrays so a snapshot is not altered by later transformPoints
		 * calls on the live placement; cost is not copied and stays MAX_VALUE.
		 */
		public RectanglePlacement(final RectanglePlacement other)
		{
			index = other.index;
			origin.set(other.origin);
			direction.set(other.direction);
			transform.set(other.transform);
			transformedPoints = GeomUtils.deepCopy(other.transformedPoints);
			originalPoints = GeomUtils.deepCopy(other.originalPoints);
		}

		/**
		 * Copies only the pose and transform; the point arrays and cost of this placement stay as
		 * they are.
		 */
		void copyFrom(final RectanglePlacement other)
		{
			index = other.index;
			origin.set(other.origin);
			direction.set(other.direction);
			transform.set(other.transform);
		}

		/**
		 * Transforms the original points into the reused array of transformed points
		 * 
		 * @return transformed points
		 */
		synchronized Point[] transformPoints()
		{
			// Writes into the same transformedPoints array on every call, so a caller must use the
			// result before the next call on this placement.
			for (int i = 0; i < originalPoints.length; i++)
			{
				transformedPoints[i].set(originalPoints[i]);
				transform.transform(transformedPoints[i]);
			}
			return transformedPoints;
		}
	}

	/**
	 * Progress dialog whose message component is a drawing panel; each progress update redraws the
	 * free area and the candidates' current and best poses.
	 */
	private static class OptimizerMonitor
		extends ProgressMonitor
	{

		/**
		 * Panel where solution states are drawn
		 */
		final GraphicsPanel2D panel;

		public static final Color areaColor = Color.BLACK;

		public static final Color candidateColor = Color.BLUE;

		public static final Color violationColor = Color.RED;

		/**
		 * Optimized solver
		 */
		private final FreeRectangleSolver solver;

		private OptimizerMonitor(final FreeRectangleSolver solver, final int max)
		{
			// Uses a new panel when the caller has none.
			this(solver, new GraphicsPanel2D(), max);
		}

		private OptimizerMonitor(final FreeRectangleSolver solver, final GraphicsPanel2D panel, final int max)
		{
			// The dialog belongs to the application frame, its title names the space, and progress
			// runs from 0 to max.
			super(Application
			              .getApplication()
			              .getFrame(),
			      panel,
			      MessageFormat
			                   .format(
			                           AccessibilityPlugin
			                                              .getInstance()
			                                              .getResources()
			                                              .getString(
			                                                          "FreeRectangleRequirement.RequirementOptimizerMonitor.TITLE" ),
			                           solver.space
			                                      .getDisplayName()),
			      0, max);

			this.panel = panel;
			final Dimension size = new Dimension(150, 150);
			this.panel.setMinimumSize(size);
			this.panel.setPreferredSize(size);
			this.solver = solver;
			// Both delays are zero so the dialog appears on the first progress update.
			setMillisToDecideToPopup(0);
			setMillisToPopup(0);
		}

		/**
		 * Drawing is skipped for NOT_ENOUGH_AREA and TOO_SMALL_SPACE; otherwise the free area is
		 * drawn black, each group's best saved pose blue and its current pose red, all under the
		 * panel lock.
		 */
		@Override
		public void setProgress(final int value)
		{
			super.setProgress(value);
			synchronized (panel)
			{
				if (solver == null || solver.result == Result.NOT_ENOUGH_AREA
						    || solver.result == Result.TOO_SMALL_SPACE)
				{
					return;
				}

				panel.clear(false);
				panel.addArea(solver.freeArea, areaColor, 1);
				if (solver != null && solver.rectangles != null)
				{
					final Iterator<CandidateGroup> iter = solver.groups.values().iterator();
					while (iter.hasNext())
					{

						// Draw best free rectangle position as blue
						final CandidateGroup group = iter.next();
						// bestRectangle is set by CandidateGroup.bestCost, which optimize runs
						// through computeEnergy before its first progress update.
						final CandidateRectangle rectangle = group.bestRectangle;
						if (rectangle.bestPlacement != null)
						{
							Point[] p = rectangle.bestPlacement.transformPoints();
							panel.addPolygon(p, candidateColor, 1);
						}

						// Draw rectangle that violates against other objects.
						final RectanglePlacement plc = solver.placementOf(rectangle);
						Point[] p = plc.transformPoints();
						panel.addPolygon(p, violationColor, 1);

					}
				}
				panel.repaint();
			}
		}
	}

	/**
	 * Finds out whether space is big enough for the free rectangle or not.
	 * 
	 */
	private static class FreeRectangleSolver
	{
		/**
		 * Space to be examined
		 */
		SSpace space = null;

		/**
		 * Space footprint
		 */
		Point[] footprint = null;

		/**
		 * Candidate free rectangles
		 */
		CandidateRectangle[] rectangles = null;

		/**
		 * The energy in the system
		 */
		double energy = Double.MAX_VALUE;

		/**
		 * Free rectangle placements during optimization
		 */
		RectanglePlacement[] placements = null;

		/**
		 * Result of problem solution
		 */
		Result result = Result.NO_SOLUTION;

		/**
		 * Length of space bounding box longer side.
		 */
		double longerSide = 0.0;

		/**
		 * Length of space bounding box shorter side.
		 */
		double shorterSide = 0.0;

		/**
		 * The region the rectangles must lie in: the space area with neighbour areas subtracted
		 * when columns are considered, or added when they are not.
		 */
		private Area freeArea;

		/**
		 * Candidates grouped by label; any one candidate of a group may satisfy it, and the empty
		 * default label puts every unlabelled candidate in one group.
		 */
		HashMap<String, CandidateGroup> groups = new HashMap<String, CandidateGroup>();

		/**
		 * Created only when annealing starts, after all the quick tests have been inconclusive.
		 */
		private transient OptimizerMonitor monitor = null;

		/**
		 * Scratch objects shared by every solver instance, used by perturb to build a new origin
		 * and direction.
		 */
		private static final Point tmpPoint = new Point();

		private static final Vector3d tmpVector = new Vector3d();

		/**
		 * Builds the footprint and free area; optimize later reads both along with rectangles and
		 * space.
		 */
		FreeRectangleSolver(final SSpace source, final CandidateRectangle[] rec, final boolean considerColumns)
		{
			footprint = LayoutPlugin.getFootprintCopy(source);
			footprint = GeomUtils.filterPolyline(footprint, 5, true);
			freeArea = LayoutPlugin.getAreaCopy(source);
			rectangles = rec;
			space = source;

			final Point a = new Point();
			final Point b = new Point();

			ModelSearchTreePlugin.getInstance().getBounds(source, a, b);
			// When the space bounds are taller than 1000 the search box is trimmed by 100 at each
			// end and capped to 1900 above its new bottom; for z from 0 to 3000 it becomes 100 to
			// 2000.
			if (b.z - a.z > 1000)
			{
				a.z += 100;
				b.z -= 100;
				b.z = Math.min(b.z, a.z + 1900);
			}
			// Collects the components inside the search box; the third argument is passed through
			// unchanged.
			final IComponent[] neighbors = ModelSearchTreePlugin.getInstance().search(a, b, -10);

			final ArrayList<Area> areas = new ArrayList<Area>(neighbors.length);
			for (int i = 0; i < neighbors.length; i++)
			{
				// Other spaces and openings never block the rectangle, so they are left out of the
				// neighbour areas.
				if (neighbors[i] instanceof SSpace || neighbors[i] instanceof SOpening)
				{
					continue;
				}

				Area a1 = LayoutPlugin.getAreaCopy(neighbors[i]);

				// When columns are ignored, resize the neighbor area by 10 mm
				// and clip it to the free area.
				if (!considerColumns)
				{
					LayoutPlugin.resizeArea(a1, 10);
					a1.intersect(freeArea);

					// Intersecting may split neighbor areas -> remove holes.
					LayoutPlugin.removeHoles(a1, Double.MAX_VALUE);
				}

				areas.add(a1);
			}

			Area area = new Area();
			// Merges all neighbour areas into one area before changing freeArea once.
			LayoutPlugin.areaUnion(area, areas);

			// Preserve space reserved for columns?
			if (considerColumns)
			{
				// Removes the neighbour areas from the free area so a rectangle placed over them
				// is charged as lying outside.
				freeArea.subtract(area);
			}
			// Ignore space reserved for columns.
			else
			{
				// Adds the clipped neighbour areas to the free area so the ground they cover
				// counts as free.
				freeArea.add(area);
			}
		}

		/**
		 * Compares by identity, not equals, and returns null for a rectangle that is not among
		 * this solver's candidates.
		 */
		RectanglePlacement placementOf(final CandidateRectangle rectangle)
		{
			for (int i = 0; i < rectangles.length; i++)
			{
				if (rectangle == rectangles[i])
				{
					return placements[i];
				}
			}

			return null;
		}

		/**
		 * Each call reruns optimize from createPlacements, which appends the candidates to their
		 * groups again, so check calls it only once.
		 */
		boolean isSolved()
		{
			optimize();
			return result == Result.OK;
		}

		/**
		 * Puts candidate i with side 0 on footprint edge i, from footprint[i] to footprint[i+1],
		 * and uses the last edge for any candidate beyond the footprint; the footprint needs at
		 * least two points.
		 */
		private void createPlacements()
		{
			int displaceIndex = 0;
			final Vector3d dir = new Vector3d();
			placements = new RectanglePlacement[rectangles.length];
			for (int i = 0; i < rectangles.length; i++)
			{
				Point a = null;
				Point b = null;

				if (displaceIndex + 1 < footprint.length)
				{
					a = footprint[displaceIndex];
					b = footprint[displaceIndex + 1];
				}
				else
				{
					a = footprint[footprint.length - 2];
					b = footprint[footprint.length - 1];
				}
				displaceIndex++;

				dir.sub(b, a);
				// Fresh corner points and a cleared initialPlacement make the next place call
				// record the starting pose.
				rectangles[i].resetCorners();
				placements[i] = new RectanglePlacement(rectangles[i]);
				// place writes into rectangles[i].placement, so it has to be assigned before the
				// call.
				rectangles[i].placement = placements[i];
				rectangles[i].place(0, a, dir);

				// Groups candidates by label so hasEnoughArea, fitsBoundingBox and computeEnergy
				// treat same-label candidates as alternatives.
				CandidateGroup group = groups.get(rectangles[i].getLabel());
				if (group == null)
				{
					group = new CandidateGroup();
					group.key = rectangles[i].getLabel();
					groups.put(rectangles[i].getLabel(), group);
				}
				group.rectangles.add(rectangles[i]);
			}
		}

		/**
		 * Sums each group's lowest cost; a total of zero means every group has a candidate fully
		 * inside the free area that does not overlap candidates of other groups.
		 */
		private double computeEnergy()
		{
			double c = 0.0;
			final Iterator<CandidateGroup> iter = groups.values().iterator();
			while (iter.hasNext())
			{
				final CandidateGroup group = iter.next();
				c += group.bestCost(this);
			}
			return c;
		}

		/**
		 * Returns each candidate to its initialPlacement, which place fills with the pose held
		 * just before that candidate's latest move.
		 */
		private void resetPlacements()
		{
			for (int i = 0; i < rectangles.length; i++)
			{
				rectangles[i].reset();
			}
		}

		/**
		 * saveSnapshot keeps a copy only when the cost is lower than the one already stored.
		 */
		private void saveBestPlacements(final double cost)
		{
			for (int i = 0; i < rectangles.length; i++)
			{
				rectangles[i].saveSnapshot(cost);
			}
		}

		private void perturb()
		{
			// rint of random times (n - 1) gives an index from 0 to n - 1, with the two ends half
			// as likely as the others; with one candidate it is always 0.
			final int choice = (int) Math.rint(Math.random() * (rectangles.length - 1));
			final boolean flip = Math.random() >= 0.5 ? true : false;
			final CandidateRectangle toChange = rectangles[choice];
			if (flip)
			{
				// Change the corner used for placement
				int idx = toChange.placement.index;
				// Draws again until the side differs from the current one; with four sides rint
				// gives 0 to 3.
				while (idx == toChange.placement.index)
				{
					idx = (int) Math.rint(Math.random() * (rectangles[choice].corners.length - 1));
				}
				toChange.place(idx, toChange.placement.origin, toChange.placement.direction);
			}
			else
			{
				// Change location
				final int selection = (int) Math.rint(Math.random() * (footprint.length - 2));
				tmpVector.sub(footprint[selection + 1], footprint[selection]);
				final double length = tmpVector.length();
				final Segment c = toChange.corners[toChange.placement.index];
				final double free = c.start.distance(c.end);
				// The new start is limited so the aligned side still ends on the edge; for an edge
				// of 3000, a side of 1200 and random 0.9 the distance is min(2700, 1800) = 1800,
				// interpolated at 0.6 along the edge.
				final double relocation = Math.max(Math.min(Math.random() * length, length - free), 0);
				tmpPoint.interpolate(footprint[selection], footprint[selection + 1], relocation / length);
				// Keeps the current side index and aligns it with the chosen edge's direction.
				toChange.place(toChange.placement.index, tmpPoint, tmpVector);
			}
		}

		/**
		 * Checks whether the space has room for the longest side of the free rectangles. If so, the result is set
		 * to OK.
		 * 
		 * @return true if room exists
		 */
		private boolean canPlaceRectangles()
		{
			// Works on a copy so freeArea is unchanged; m starts at -MAX_VALUE so it ends as the
			// largest side of any candidate.
			final Area freeSpace = new Area(freeArea);

			// Defines maximum side of free rectangles.
			double m = -Double.MAX_VALUE;
			for (int i = 0; i < rectangles.length; i++)
			{
				m = Math.max(Math.max(m, rectangles[i].length), rectangles[i].width);
			}
			// If area remains after shrinking by half the largest side, the rectangles are taken
			// to fit and annealing is skipped. This test works on a copy of freeArea, so
			// obstacles are taken into account.
			LayoutPlugin.resizeArea(freeSpace, -m / 2, true);
			// For a 1500 by 1200 candidate m is 1500, so the free area is shrunk by 750 and any
			// remaining area sets the result to OK.
			final boolean hasFreeRoom = !freeSpace.isEmpty();

			if (hasFreeRoom)
			{
				result = Result.OK;
			}
			return hasFreeRoom;
		}

		/** Checks if the width of the space is too narrow for the rectangles */
		private boolean isTooNarrow()
		{
			// Uses the whole space area, not freeArea, so neighbour areas play no part in this
			// test.
			final Area space_area = LayoutPlugin.getAreaCopy(space);

			// Defines minimum side of free rectangles
			double m = Double.MAX_VALUE;
			for (int i = 0; i < rectangles.length; i++)
			{
				m = Math.min(Math.min(m, rectangles[i].length), rectangles[i].width);
			}
			// Tolerance subtracted from the minimum side before shrinking the space area
			final int MAX_OUR_PREFERENCE = 10;
			// Shrinks by half of the smallest side less 10, never by a negative amount; for 1500
			// by 1200 the shrink is 595, and for a smallest side of 10 or less it is zero.
			LayoutPlugin.resizeArea ( space_area, -Math.max ( 0, m - MAX_OUR_PREFERENCE ) / 2, true );
			// An empty area after shrinking sets TOO_NARROW_SPACE.
			final boolean too_narrow = space_area.isEmpty ();

			if ( too_narrow )
			{
				result = Result.TOO_NARROW_SPACE;
			}

			return too_narrow;
		}

		/**
		 * Check whether the space has enough area for the free rectangles or not
		 */
		private boolean hasEnoughArea()
		{
			// Needs createPlacements to have run, since getPolygon reads each candidate's current
			// placement.
			double rectangle_area = 0;

			// Calculate the minimum area for each unique rectangle. Free rectangles are used as a logical OR so the
			// smallest needed area for each rectangle group is computed.
			final Iterator<CandidateGroup> iter = groups.values().iterator();
			while ( iter.hasNext() )
			{
				double minimum_area = Double.MAX_VALUE;

				for ( final CandidateRectangle rectangle : iter.next().rectangles )
				{
					// Placing a rectangle does not change its size, so this is width times length;
					// 1500 by 1200 gives 1800000.
					minimum_area = Math.min ( minimum_area, GeomUtils2D.polygonArea ( rectangle.getPolygon () ) );
				}

				rectangle_area += minimum_area;
			}

			// Compare the rounded values of the areas
			final double space_area = AreaUnitType.SQUARE_MILLIMETER.getInternalValue ( GeomUtils2D.polygonArea (
					footprint ) );
			final double rectangles_area = AreaUnitType.SQUARE_MILLIMETER.getInternalValue ( rectangle_area );
			final AreaFormat area_format = UnitSettingPlugin.getInstance ().getAreaFormat ();
			if ( area_format.getRoundedInternalValue ( space_area ) >= area_format.getRoundedInternalValue ( rectangles_area ) )
			{
				return true;
			}

			// Reached when the rounded footprint area is below the summed group minimums.
			result = Result.NOT_ENOUGH_AREA;
			return false;
		}

		/**
		 * Tests whether the free rectangles fit the bounding box of the space or not.
		 * 
		 * @return true if the rectangles of every group fit the bounding box
		 */
		private boolean fitsBoundingBox()
		{
			// The footprint's minimum-area enclosing box from rotating calipers, its sides rounded
			// in the current length format like the rectangle sizes.
			final Point[] boundingBox = RotatingCalipers.minimumAreaBoundingBox2D(footprint);

			final LengthFormat format = UnitSettingPlugin.getInstance ().getLengthFormat ();
			longerSide = format.getRoundedInternalValue ( RotatingCalipers.getLongerBoundingBoxSegmentLength ( boundingBox ) );
			shorterSide = format.getRoundedInternalValue ( RotatingCalipers.getShorterBoundingBoxSegmentLength ( boundingBox ) );

			boolean group_fits = true;
			final Iterator<CandidateGroup> groupIterator = groups.values().iterator ();
			// Stops at the first group that does not fit; with no groups the result stays true.
			while ( groupIterator.hasNext () && group_fits )
			{
				boolean rectangle_fits = false;

				double maxlength = 0.0;
				double maxwidth = 0.0;

				for ( final CandidateRectangle r : groupIterator.next ().rectangles )
				{
					final double lengthForComparison = format.getRoundedInternalValue ( r.getLength() );
					final double widthForComparison = format.getRoundedInternalValue ( r.getWidth() );

					// A candidate fits in either orientation; for a 3000 by 1400 box and a 1500 by
					// 1200 candidate, a holds because 3000 >= 1500 and 1400 >= 1200.
					final boolean a = longerSide >= lengthForComparison && shorterSide >= widthForComparison;
					final boolean b = longerSide >= widthForComparison && shorterSide >= lengthForComparison;

					rectangle_fits |= ( a || b );
					maxlength = Math.max ( maxlength, Math.max ( r.getWidth(), r.getLength() ) );
					// Short sides are summed as if the group's candidates lay side by side across
					// the box, while the long side is the largest of them.
					maxwidth += Math.min ( r.getWidth(), r.getLength() );
				}

				// Round the combined dimensions like the single ones.
				maxlength = format.getRoundedInternalValue ( maxlength );
				maxwidth = format.getRoundedInternalValue ( maxwidth );

				group_fits = rectangle_fits;

				// A group needs one fitting candidate and its combined size to fit as well; for
				// the single candidate above this is 1500 by 1200 again.
				group_fits = group_fits && ( ( longerSide >= maxlength && shorterSide >= maxwidth )
					|| ( longerSide >= maxwidth && shorterSide >= maxlength ) );
			}

			if (!group_fits)
			{
				result = Result.TOO_SMALL_SPACE;
			}

			return group_fits;
		}

		void optimize()
		{
			// Must run first: the area check and the groups depend on the placements it creates.
			createPlacements();

			// Short-circuits, so fitsBoundingBox runs only when the area is enough; either failure
			// leaves its result set and skips annealing.
			if (hasEnoughArea() && fitsBoundingBox())
			{
				if (isTooNarrow())
				{
					// Result is set to too narrow space, optimization is skipped
					return;
				}

				if (canPlaceRectangles())
				{
					// Result is already OK, optimization is skipped
					return;
				}

				final double coolingFactor = 0.95; // Simulated annealing cooling factor
				// The temperature is multiplied by 0.95 at the start of each stage, so stage 0
				// runs at 950 and stage 99 at about 5.92.
				double temperature = 1000; // Initial temperature
				final int stages = 100; // Number of simulated annealing loops. Must be > 0.
				final int n = 1000; // Attempts per stage (perturbations)
				monitor = new OptimizerMonitor ( this, stages * n );

				energy = computeEnergy ();

				for ( int stage = 0; stage < stages; stage++ )
				{
					temperature *= coolingFactor;
					// Stages 0 and 1 both start at 0 and stage s at (s - 1) times 1000, so
					// progress peaks at 99999 and never reaches the 100000 maximum.
					final int monitor_step = Math.max ( 0, stage - 1 ) * n;

					if ( ( stage % 10 ) == 0 )
					{
						monitor.setProgress ( monitor_step );
					}

					for ( int trial = 0; trial < n; trial++ )
					{
						// Cancelling or interrupting leaves result at NO_SOLUTION and keeps the
						// current placements.
						if ( monitor.isCanceled () || Thread.currentThread ().isInterrupted () )
						{
							monitor.close ();
							return;
						}

						perturb (); // Apply perturbation

						if ( ( trial % 10 ) == 0 )
						{
							monitor.setProgress ( monitor_step + trial );
						}

						final double newEnergy = computeEnergy ();
						// Energy below 0.001 counts as a placement with no outside area and no
						// overlap.
						if ( newEnergy < 1.0e-3 )
						{
							// Energy is near zero -> empty space is found and simulated
							// annealing can be stopped.
							energy = 0.0;
							result = Result.OK;
							monitor.close ();
							return;
						}

						// A positive delta means the new state has lower energy.
						final double delta = energy - newEnergy;
						if ( delta > 0 )
						{
							// Improvement, accept always
							energy = newEnergy;
							// Only improvements are snapshotted, and saveSnapshot still ignores
							// them unless they beat each candidate's stored cost.
							saveBestPlacements ( energy );
							monitor.setProgress ( monitor_step + trial );
						}
						else if ( Math.random () < Math.exp ( delta / temperature ) )
						{
							// Chance to accept this worse state to prevent getting stuck in local minimum
							energy = newEnergy;
							monitor.setProgress ( monitor_step + trial );
						}
						else
						{
							// Bad perturbation, reset
							resetPlacements ();
							monitor.setProgress ( monitor_step + trial );
						}
					}
				}

				monitor.close ();

				// No conclusion found
				resetPlacements ();
			}
		}

		@Override
		public String toString ()
		{
			// Produces name, then the group keys, then the result; when the space is null or
			// deleted the leading "name: (" is left out but ") :" is still appended.
			final StringBuilder builder = new StringBuilder ( 20 );
			if ( space != null && !space.isDeleted () )
			{
				builder.append ( space.getDisplayName () );
				builder.append ( ": (" );
			}

			final Iterator<CandidateGroup> iter = groups.values ().iterator ();
			while ( iter.hasNext () )
			{
				builder.append ( iter.next ().key );
				if ( iter.hasNext () )
				{
					builder.append ( ", " );
				}
			}
			builder.append ( ") :" );
			builder.append ( result.toString () );

			return builder.toString ();
		}
	}

	/**
	 * Fixed set of outcomes in a type-safe enum style; each constant takes its index from
	 * instanceCount in declaration order, so OK is 0, NOT_ENOUGH_AREA 1, TOO_SMALL_SPACE 2,
	 * TOO_NARROW_SPACE 3 and NO_SOLUTION 4.
	 */
	public static abstract class Result
	{
		/**
		 * Declared before the constants so it is already 0 when the first of them is created.
		 */
		private static int instanceCount = 0;

		private int index = instanceCount++;

		/**
		 * check only asks for a description when the result is not OK; OK keeps the inherited
		 * toString.
		 */
		public static final Result OK = new Result()
		{
			/**
			 * {@inheritDoc}
			 */
			@Override
			protected String getDescription ( final SSpace space, final FreeRectangleSolver physicalSystem )
			{
				return "";
			}
		};

		/**
		 * Arguments: the space name, the space's own area value, and the smallest width times
		 * length among the candidates, converted as square millimetres.
		 */
		public static final Result NOT_ENOUGH_AREA = new Result()
		{
			/**
			 * {@inheritDoc}
			 */
			@Override
			protected String getDescription ( final SSpace space, final FreeRectangleSolver physicalSystem )
			{
				final String description = AccessibilityPlugin
						.getInstance().getResources()
						.getString("FreeRectangleRequirement.Result.NOT_ENOUGH_AREA.Description");

				double m = Double.MAX_VALUE;
				for ( int i = 0; i < physicalSystem.rectangles.length; i++ )
				{
					m = Math.min ( physicalSystem.rectangles[i].width * physicalSystem.rectangles[i].length, m );
				}

				final double requiredArea = AreaUnitType.SQUARE_MILLIMETER.getInternalValue ( m );
				final AreaFormat format = UnitSettingPlugin.getInstance ().getAreaFormat ();
				final String start = format.format ( space.area.getDoubleValue () );
				final String requiredValue = format.format ( requiredArea );
				final Object[] args = new Object[] { space.getDisplayName (), start, requiredValue };
				return MessageFormat.format ( description, args );
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public String toString ()
			{
				return AccessibilityPlugin.getInstance ().getResources ().getString ( "FreeRectangleRequirement.Result.NOT_ENOUGH_AREA.Name" );
			}
		};

		/**
		 * Compares the shorter side of the space area's bounding rectangle with the smallest
		 * candidate side; with a 3000 by 1000 box and a 1500 by 1200 candidate, 1000 < 1200 gives
		 * the min message with 1000 and 1200.
		 */
		public static final Result TOO_SMALL_SPACE = new Result()
		{
			/**
			 * {@inheritDoc}
			 */
			@Override
			protected String getDescription ( final SSpace space, final FreeRectangleSolver physicalSystem )
			{
				double max = -Double.MAX_VALUE;
				double min = Double.MAX_VALUE;
				for ( int i = 0; i < physicalSystem.rectangles.length; i++ )
				{
					max = Math.max ( physicalSystem.rectangles[i].width, max );
					max = Math.max ( physicalSystem.rectangles[i].length, max );
					min = Math.min ( physicalSystem.rectangles[i].width, min );
					min = Math.min ( physicalSystem.rectangles[i].length, min );
				}

				// Minimum requirement expected?
				final Point[] bounding = LayoutPlugin.getMinumumAreaBoundingRectangle ( LayoutPlugin
						.getArea ( physicalSystem.space ) );
				final Point3d p1 = new Point3d();
				final Point3d p2 = new Point3d();

				LayoutPlugin.getShorterRectangleSegment(bounding, p1, p2);
				double minimumLength = p1.distance(p2);
				LayoutPlugin.getLongerRectangleSegment(bounding, p1, p2);
				double maximumLength = p1.distance(p2);

				StringBuilder description = null;
				if(minimumLength < min)
				{
					description = new StringBuilder(AccessibilityPlugin
							.getInstance().getResources()
							.getString("FreeRectangleRequirement.Result.TOO_SMALL_SPACE.Description.min"));

					final String start = UnitSettingPlugin.getInstance().getLengthFormat().format(minimumLength);
					final Object[] args1 = new Object[]{space.getDisplayName(),
							start, UnitSettingPlugin.getInstance().getLengthFormat().format(min)};
					return MessageFormat.format(description.toString(), args1);
				}
				else
				{
					description = new StringBuilder(AccessibilityPlugin
							.getInstance().getResources()
							.getString("FreeRectangleRequirement.Result.TOO_SMALL_SPACE.Description.max"));

					final String start = UnitSettingPlugin.getInstance().getLengthFormat().format(maximumLength);
					final Object[] args1 = new Object[]{space.getDisplayName(),
							start, UnitSettingPlugin.getInstance().getLengthFormat().format(max)};
					return MessageFormat.format(description.toString(), args1);
				}
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public String toString()
			{
				return AccessibilityPlugin.getInstance().getResources()
					.getString("FreeRectangleRequirement.Result.TOO_SMALL_SPACE.Name");
			}
		};

		/**
		 * Reports the largest of the candidates' shorter sides; a 1500 by 1200 candidate gives
		 * 1200.
		 */
		public static final Result TOO_NARROW_SPACE = new Result()
		{
			/**
			 * {@inheritDoc}
			 */
			@Override
			protected String getDescription ( final SSpace space, final FreeRectangleSolver physicalSystem )
			{
				final String description = AccessibilityPlugin
						.getInstance().getResources()
						.getString("FreeRectangleRequirement.Result.TOO_NARROW_SPACE.Description");

				double max = -Double.MAX_VALUE;

				for ( int i = 0; i < physicalSystem.rectangles.length; i++ )
				{
					double temp = Math.min ( physicalSystem.rectangles[i].width, physicalSystem.rectangles[i].length );
					max = Math.max ( temp, max );

				}
				final String start = UnitSettingPlugin.getInstance().getLengthFormat().format(max);
				final Object[] args = new Object[]{space.getDisplayName (), start};
				return MessageFormat.format ( description, args );
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public String toString ()
			{
				return AccessibilityPlugin.getInstance ().getResources ().getString ( "FreeRectangleRequirement.Result.TOO_NARROW_SPACE.Name" );
			}
		};

		/**
		 * The smallest length and smallest width are taken separately, so with several candidates
		 * they may come from different ones; the pattern gets length before width.
		 */
		public static final Result NO_SOLUTION = new Result()
		{
			/**
			 * {@inheritDoc}
			 */
			@Override
			protected String getDescription ( final SSpace space, final FreeRectangleSolver physicalSystem )
			{
				final String description = AccessibilityPlugin
						.getInstance().getResources()
						.getString("FreeRectangleRequirement.Result.NO_SOLUTION.Description");

				double minLength = Double.MAX_VALUE;
				double minWidth = Double.MAX_VALUE;

				for ( int i = 0; i < physicalSystem.rectangles.length; i++ )
				{
					minWidth = Math.min(physicalSystem.rectangles[i].width, minWidth);
					minLength = Math.min(physicalSystem.rectangles[i].length, minLength);
				}
				final String requiredWidth = UnitSettingPlugin.getInstance().getLengthFormat().format( minWidth );
				final String requiredLength = UnitSettingPlugin.getInstance().getLengthFormat().format( minLength );

				final Object[] args = new Object[]{space.getDisplayName(), requiredLength, requiredWidth};
				return MessageFormat.format ( description, args );
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public String toString ()
			{
				return AccessibilityPlugin.getInstance ().getResources ().getString ( "FreeRectangleRequirement.Result.NO_SOLUTION.Name" );
			}
		};

		/**
		 * Lists every constant for getResult; a new constant must be added here as well.
		 */
		private final static Result[] ALL = new Result[] { OK, NOT_ENOUGH_AREA, TOO_SMALL_SPACE, TOO_NARROW_SPACE, NO_SOLUTION };

		/**
		 * Private, so only the anonymous subclasses nested here can create results.
		 */
		private Result ()
		{
		}

		/**
		 * Returns int value of result
		 * 
		 * @return int value of result
		 */
		public int getIndex ()
		{
			return index;
		}

		/**
		 * Formats description for this result
		 * 
		 * @param space
		 *            Space in use
		 * @param physicalSystem
		 *            Solver
		 * @return Description
		 */
		protected abstract String getDescription ( final SSpace space, final FreeRectangleSolver physicalSystem );

		/**
		 * Scans all constants without stopping and returns null when no index matches.
		 */
		public static Result getResult ( final int ordinal )
		{
			Result result = null;
			for ( int i = 0; i < ALL.length; i++ )
			{
				if ( ALL[i].getIndex () == ordinal )
				{
					result = ALL[i];
				}
			}
			return result;
		}
	}

	/**
	 * Candidates sharing a label, used as alternatives: the group is satisfied when any one member
	 * fits.
	 */
	private static class CandidateGroup
	{
		/**
		 * Collection of rectangles in the group
		 */
		Collection<CandidateRectangle> rectangles = new ArrayList<CandidateRectangle> ( 3 );

		/**
		 * The shared label the group is stored under in the solver's map.
		 */
		String key;

		/**
		 * Rectangle having minimum violation
		 */
		CandidateRectangle bestRectangle = null;

		CandidateGroup()
		{

		}

		/**
		 * Computes best cost of the group.
		 * 
		 * <pre>
		 * Best cost means that the group will have the least overlap with other objects.
		 * </pre>
		 * 
		 * @param p
		 *            System
		 * @return Cost
		 */
		double bestCost ( final FreeRectangleSolver p )
		{
			// Each candidate's cost is its area outside the free area plus its overlap with every
			// candidate of other groups; a 1500 by 1200 candidate with a 300 by 1200 strip outside
			// and no other candidates costs 360000.
			double min = Double.MAX_VALUE;

			final Iterator<CandidateRectangle> iter = rectangles.iterator();
			while (iter.hasNext())
			{
				final CandidateRectangle rct = iter.next();
				double cost = rct.areaOutside(p.freeArea);

				// Compute cost with all other rectangles
				for (int j = 0; j < p.rectangles.length; j++)
				{
					// Overlaps within group are allowed
					if (!rectangles.contains(p.rectangles[j]))
					{
						cost += rct.overlapArea( p.rectangles[j] );
					}
				}
				if (cost < min)
				{
					// Better rectangle found
					min = cost;
					// Remembered for OptimizerMonitor, which draws this candidate's poses.
					bestRectangle = rct;
				}
			}
			return min;
		}
	}

	/**
	 * One candidate rectangle in the space, described by its four sides.
	 */
	private static class CandidateRectangle
	{
		/**
		 * Same object as the solver's placements entry for this candidate; place and reset modify
		 * it in place.
		 */
		transient RectanglePlacement placement = null;

		/**
		 * Lowest-cost saved pose, a deep copy, null until saveSnapshot first runs.
		 */
		transient RectanglePlacement bestPlacement = null;

		/**
		 * Four directed sides in order, each ending where the next starts; after placing they hold
		 * transformed coordinates.
		 */
		Segment[] corners = new Segment[4];

		double length;

		double width;

		/**
		 * Group key; candidates left at the empty default all share one group.
		 */
		String label = "";

		/**
		 * Pose before the latest move, restored by reset; null until the first place after
		 * resetCorners.
		 */
		private transient RectanglePlacement initialPlacement = null;

		/**
		 * Scratch vector shared by every candidate, used by updateCorners for the aligned side's
		 * direction.
		 */
		private static final Vector3d tmpVector = new Vector3d();

		CandidateRectangle()
		{
			corners[0] = new Segment();
			corners[1] = new Segment();
			corners[2] = new Segment();
			corners[3] = new Segment();
		}

		@Override
		public boolean equals(final Object obj)
		{
			if (!(obj instanceof CandidateRectangle))
			{
				return false;
			}

			// Compare corners. Miniscule differences are not tolerated here.
			final CandidateRectangle c = (CandidateRectangle) obj;
			// Sizes and corners are compared with exact equality.
			return c.label.equals(label) && c.length == length && c.width == width
					    && c.corners[0].equals(corners[0])
					    && c.corners[1].equals(corners[1])
					    && c.corners[2].equals(corners[2])
					    && c.corners[3].equals(corners[3]);
		}

		void setLength(final double length)
		{
			this.length = length;
		}

		void setWidth(final double width)
		{
			this.width = width;
		}

		double getLength()
		{
			return length;
		}

		double getWidth()
		{
			return width;
		}

		String getLabel()
		{
			return label;
		}

		/**
		 * Gives every side fresh points and clears initialPlacement so the next place starts a new
		 * history.
		 */
		void resetCorners()
		{
			corners[0].start = new Point();
			corners[0].end = new Point();
			corners[1].start = new Point();
			corners[1].end = new Point();
			corners[2].start = new Point();
			corners[2].end = new Point();
			corners[3].start = new Point();
			corners[3].end = new Point();
			initialPlacement = null;
		}

		/**
		 * Unplaced shape with side 0 along +x for width and side 1 along +y for length; width 1200
		 * and length 1500 give (0,0), (1200,0), (1200,1500), (0,1500).
		 */
		void setCornersToRectangle()
		{
			corners[0].start.set(0.0, 0.0, 0.0);
			corners[0].end.set(width, 0.0, 0.0);
			corners[1].start.set(width, 0.0, 0.0);
			corners[1].end.set(width, length, 0.0);
			corners[2].start.set(width, length, 0.0);
			corners[2].end.set(0.0, length, 0.0);
			corners[3].start.set(0.0, length, 0.0);
			corners[3].end.set(0.0, 0.0, 0.0);
		}

		Segment getCorner(final int i)
		{
			// Wraps the index, so getCorner(4) is side 0.
			return corners[i % corners.length];
		}

		/**
		 * Places corner of rectangle on point
		 * 
		 * @param a
		 *            New point for corner index
		 */
		void place(final int index, final Point a, final Vector3d direction)
		{
			// The first call records the new pose itself as initialPlacement; later calls first
			// copy the current pose into it, so reset undoes exactly the latest move. placement
			// must already be set.
			if (initialPlacement == null)
			{
				initialPlacement = new RectanglePlacement(this);
				initialPlacement.index = index;
				initialPlacement.origin.set(a);
				initialPlacement.direction.set(direction);
			}
			else
			{
				initialPlacement.copyFrom(placement);
			}

			placement.index = index;
			placement.origin.set(a);
			placement.direction.set(direction);
			updateCorners();
		}

		/**
		 * Rebuilds the local corners, then maps them so the chosen side starts at origin and
		 * points along direction.
		 */
		private void updateCorners()
		{
			setCornersToRectangle();
			final Point a = corners[placement.index].start;

			// 1. Place corner of rectangle at 0,0,0
			tmpVector.sub(corners[placement.index].end, corners[placement.index].start);
			final Transform3D t0 = new Transform3D();
			// Turns the chosen side onto +x; for side 1, from (w,0) to (w,l), the angle is 90
			// degrees, so after moving (w,0) to the origin the points are turned by -90 degrees.
			t0.rotZ(-Math.atan2(tmpVector.y, tmpVector.x));
			final Transform3D t1 = new Transform3D();
			t1.setTranslation(new Vector3d(-a.x, -a.y, -a.z));
			// t1 becomes rotate-after-translate, so the side's start is moved to the origin before
			// it is turned.
			t1.mul(t0, t1);

			// 2. Rotate placement to correct direction
			t0.setIdentity();
			// Only the x and y of direction count, so every turn is about the z axis.
			t0.rotZ(Math.atan2(placement.direction.y, placement.direction.x));

			// 3. Move corner to placement origin
			placement.transform.setIdentity();
			placement.transform.setLocation(placement.origin.x, placement.origin.y, placement.origin.z);

			// 4. Combine transforms to single transform
			placement.transform.mul( placement.transform, t0);
			// The final transform is translate to origin, times turn to direction, times t1,
			// applied right to left to each point.
			placement.transform.mul(placement.transform, t1);

			// 5. apply transform to corner points
			for (int i = 0; i < corners.length; i++)
			{
				// Corners are transformed in place; the transform is kept in placement so
				// transformPoints can map the original points the same way.
				placement.transform.transform(corners[i].start);
				placement.transform.transform(corners[i].end);
			}
		}

		/**
		 * Restores the pose saved before the latest move and recomputes the corners from it.
		 */
		void reset()
		{
			placement.copyFrom(initialPlacement);
			updateCorners();
		}

		public void saveSnapshot(final double cost)
		{
			// Keeps only a strictly lower cost; the cost is set after copying because the copy
			// constructor leaves it at MAX_VALUE.
			if (bestPlacement == null || bestPlacement.cost > cost)
			{
				bestPlacement = new RectanglePlacement(placement);
				bestPlacement.cost  = cost;
			}
		}

		synchronized Point[] getPolygon()
		{
			// Returns the placement's reused array, so each caller turns it into an Area before
			// the next call on the same placement.
			return placement.transformPoints();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String toString()
		{
			return corners[0].toString() + " + " + corners[1].toString()
					    + " + " + corners[2].toString()
					    + " + " + corners[3].toString();
		}

		double areaOutside(final Area area)
		{
			// The rectangle's area outside the given region, clamped at zero.
			final Area rect = LayoutPlugin.polygonToArea(getPolygon());
			rect.subtract(area);
			return Math.max(LayoutPlugin.getArea(rect), 0.0);
		}

		double overlapArea(final CandidateRectangle rct)
		{
			// Each polygon becomes an Area at once, before the other candidate's getPolygon reuses
			// its own array.
			final Area area1 = LayoutPlugin.polygonToArea(getPolygon());
			final Area area3 = LayoutPlugin.polygonToArea(rct.getPolygon());
			area1.intersect(area3);
			return Math.max(0.0, LayoutPlugin.getArea(area1));
		}
	}

	/**
	 * A directed side of a candidate rectangle.
	 */
	private static class Segment
	{
		transient Point start = null;

		transient Point end = null;

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean equals(final Object obj)
		{
			if (!(obj instanceof Segment))
			{
				return false;
			}
			final Segment other = (Segment) obj;
			// Both ends must be set, as equals dereferences start and end of this segment.
			return start.equals(other.start) && end.equals(other.end);
		}
	}

	/**
	 * Violating component that carries a transform and a cost; check passes the transform of the
	 * best saved pose and that pose's cost.
	 */
	public static class ViolatingRectangleComponent
		extends ViolatingComponent
	{
		private final Transform3D transformation;
		private final double cost;

		public ViolatingRectangleComponent ( final IComponent component, final Transform3D transform3d,
		                                     final double placementCost )
		{
			super ( component );
			// Stores the given transform reference as is.
			this.transformation = transform3d;
			cost = placementCost;
		}

		public Transform3D getTransformation ()
		{
			return transformation;
		}

		public double getCost ()
		{
			return cost;
		}
	}
}
