/*
 * Models a space that sums door, window and opening quantities from the openings found for it, and
 * reports horizontal and per-class areas from its space boundaries. Relations to nearby products
 * are built lazily: the first forward SRelatesToSpaces query runs a model search around the space
 * and asks each product found for its own relations, and resetNearestSpaces clears the flag so the
 * next query searches again. A space counts as a space group when spaceGroupType has a value,
 * which its calculator derives from reverse Groups relations, and groups skip the nearest-space
 * search. readObject recreates properties that a stream lacks.
 */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.profile.Profile;
import com.renlerex.sae.redox.BooleanProperty;
import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.ObjectProperty;
import com.renlerex.sae.redox.Relation;
import com.renlerex.sae.redox.StringProperty;
import com.renlerex.sae.renlerex.SBoundedBy;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SProvides;
import com.renlerex.sae.renlerex.SRelatesToSpaces;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.sae.renlerex.res.Res;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.spacegroupingplugin.SpaceGroupTypes;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IDoubleCalculator;
import com.renlerex.sai.pmi.IObjectCalculator;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.vecmath.Vector3d;

@ExtensionInterface
public class SSpace
	extends SSpatialElement
{

	/**
	 * Static, stateless calculators shared by all spaces; each casts its argument to SSpace and
	 * calls the matching private sum method.
	 */
	private static final IDoubleCalculator doorAreaCalculator = new IDoubleCalculator()
	{
		@Override
		public double calculateValue(IComponent component)
		{
			return ((SSpace) component).sumDoorAreas();
		}
	};

	private static final IDoubleCalculator doorWidthCalculator = new IDoubleCalculator()
	{
		@Override
		public double calculateValue(IComponent component)
		{
			return ((SSpace) component).sumDoorWidths();
		}
	};

	private static final IDoubleCalculator windowAreaCalculator = new IDoubleCalculator()
	{
		@Override
		public double calculateValue(IComponent component)
		{
			return ((SSpace) component).sumWindowAreas();
		}
	};

	private static final IDoubleCalculator openingAreaCalculator = new IDoubleCalculator()
	{
		@Override
		public double calculateValue(IComponent component)
		{
			return ((SSpace) component).sumOpeningAreas();
		}
	};

	public StringProperty name = new StringProperty(this);
	public StringProperty spaceNumber = new StringProperty(this);
	public DoubleProperty doorWidth = new DoubleProperty(this);
	public DoubleProperty doorArea = new DoubleProperty(this);
	public DoubleProperty windowArea = new DoubleProperty(this);
	public DoubleProperty openingArea = new DoubleProperty(this);
	public ObjectProperty<Object> spaceGroupType = new ObjectProperty<>(this);
	/**
	 * readObject recreates a missing interiorSpace with the same default true, so restored and new
	 * spaces agree.
	 */
	public BooleanProperty interiorSpace = new BooleanProperty(this, true);

	/**
	 * readObject recreates this property with the same constructor arguments when the stream lacks
	 * it.
	 */
	public DoubleProperty elevationWithFlooring =
		new DoubleProperty(this, 0.0, 1);

	// Set once nearby products have been asked for their SRelatesToSpaces relations
	private boolean nearComponentBackwardRelationPopulated = false;

	public SSpace()
	{

		super();

		initQuantityTypes();
	}

	@Override
	public void setCalculators()
	{
		super.setCalculators();

		doorArea.setDoubleCalculator(doorAreaCalculator);
		doorWidth.setDoubleCalculator(doorWidthCalculator);
		windowArea.setDoubleCalculator(windowAreaCalculator);
		openingArea.setDoubleCalculator(openingAreaCalculator);
		spaceGroupType.setObjectCalculator(spaceGroupTypeCalculator);
	}

	@Override
	public void delete()
	{
		// Boundaries reached through the reverse SBoundedBy relation are deleted first, while the
		// space itself is still intact, so a deleted space takes its boundaries with it.
		Set<SSpaceBoundary> boundaries = getRelated(SBoundedBy.class, true, SSpaceBoundary.class);
		for (SSpaceBoundary boundary : boundaries)
		{
			boundary.delete();
		}

		super.delete();
	}

	@Override
	public <T extends Item> SortedSet<T> getRelated(Class<? extends Relation> relation,
		boolean reverse)
	{
		// Only a forward SRelatesToSpaces query triggers the one-time population; reverse queries
		// and other relations go straight to the superclass.
		if (!nearComponentBackwardRelationPopulated && !reverse
			&& SRelatesToSpaces.class.equals(relation))
		{
			// We are asking for related elements but they haven't been setup yet
			// Let's set them up!
			populateNearComponentRelations();
		}

		return super.getRelated(relation, reverse);
	}

	@Override
	public <T> void getRelated(Class<? extends Relation> relation, boolean reverse,
		Class<?> type, int maxResults, Collection<T> results)
	{

		// Same lazy population as the other overload, so the relations are ready whichever
		// overload is called first.
		if (!nearComponentBackwardRelationPopulated && !reverse
			&& SRelatesToSpaces.class.equals(relation))
		{
			// We are asking for related elements but they haven't been setup yet
			// Let's set them up!
			populateNearComponentRelations();
		}
		super.getRelated(relation, reverse, type, maxResults, results);
	}

	private void populateNearComponentRelations()
	{
		// The flag is set before the search so that a call back into getRelated while products are
		// being asked does not start the search again.
		nearComponentBackwardRelationPopulated = true;
		// We dont have relations for all components, we ask model search for all and
		// ask relations from them
		IComponent[] elementsInsideRadius =
			ModelSearchTreePlugin.getInstance().search(this, 1000.0);
		for (IComponent element : elementsInsideRadius)
		{
			// Ask only products
			if (element instanceof SProduct)
			{
				SProduct product = (SProduct) element;
				// The returned set is discarded; the call is made only for its side effects.
				product.getRelated(SRelatesToSpaces.class);
			}
		}
	}

	@Override
	public void resetNearestSpaces()
	{
		super.resetNearestSpaces();
		// Clearing the flag makes the next forward SRelatesToSpaces query run the model search
		// again.
		nearComponentBackwardRelationPopulated = false;
	}

	private double sumDoorWidths()
	{
		double width = 0;

		// A TreeSet holds each opening and each door only once, so a door reached through two
		// openings adds its width a single time. Example: doors 0.9 and 1.2 wide give 2.1.
		TreeSet<SOpening> openings = new TreeSet<>();
		ConstructionUtils.getSpaceOpenings(this, openings);

		TreeSet<SDoor> doors = new TreeSet<>();
		ConstructionUtils.getFillsFromOpenings(openings, SDoor.class, doors);

		for (SDoor door : doors)
		{
			width += door.width.getDoubleValue();
		}

		return width;
	}

	private double sumDoorAreas()
	{
		double total = 0;

		// Same collection path as sumDoorWidths, but each door's area is summed instead of its
		// width.
		TreeSet<SOpening> openings = new TreeSet<>();
		ConstructionUtils.getSpaceOpenings(this, openings);

		TreeSet<SDoor> fills = new TreeSet<>();
		ConstructionUtils.getFillsFromOpenings(openings, SDoor.class, fills);

		for (SDoor fill : fills)
		{
			total += fill.area.getDoubleValue();
		}

		return total;
	}

	private double sumWindowAreas()
	{
		double total = 0;

		TreeSet<SOpening> openings = new TreeSet<>();
		ConstructionUtils.getSpaceOpenings(this, openings);

		// Windows are picked from the same openings by class, so doors and other fills in those
		// openings are left out of this sum.
		TreeSet<SWindow> fills = new TreeSet<>();
		ConstructionUtils.getFillsFromOpenings(openings, SWindow.class, fills);

		for (SWindow fill : fills)
		{
			total += fill.area.getDoubleValue();
		}

		return total;
	}

	private double sumOpeningAreas()
	{
		double total = 0;

		TreeSet<SOpening> openings = new TreeSet<>();
		ConstructionUtils.getSpaceOpenings(this, openings);

		TreeSet<SOpening> empty = new TreeSet<>();
		// Only the openings that getEmptyOpeningsFromOpenings copies into this set add their area.
		ConstructionUtils.getEmptyOpeningsFromOpenings(openings, empty);


		for (SOpening opening : empty)
		{
			total += opening.area.getDoubleValue();
		}

		return total;
	}

	@Override
	public String getDisplayName()
	{
		// A deleted space gets its label without reading or filling the cached name.
		if (isDeleted())
		{
			return "Deleted! :" + toString();
		}

		// The name is built once and kept in displayName; while that field is non-null, this
		// method does not rebuild it after name or spaceNumber change.
		if (displayName != null)
		{
			return displayName;
		} else
		{
			// Example: with superclass text B, name Kitchen and number 101 the result is B :
			// Kitchen[101]; an empty or null name or number drops its part.
			displayName = super.getDisplayName();

			String number = spaceNumber.getStringValue();
			String name = this.name.getStringValue();

			if (name != null && name.length() > 0)
			{
				displayName += " : " + name;
			}

			if (number != null && number.length() > 0)
			{
				displayName += '[' + number + ']';
			}

		}
		return displayName;
	}

	public boolean isSpaceGroup()
	{
		return spaceGroupType.getValue() != null;
	}

	/**
	 * Yields SpaceGroupTypes.SPACE_GROUP when the reverse Groups relation reaches at least one
	 * SSpace, and null otherwise; isSpaceGroup and therefore fillNearestSpaces depend on this
	 * value.
	 */
	private static final IObjectCalculator<Object> spaceGroupTypeCalculator =
		new IObjectCalculator<Object>() {
			@Override
			public Object calculateValue(IComponent component)
			{
				SSpace space = (SSpace) component;
				SpaceGroupTypes groupTypeCalculated = null;
				Set<SSpace> groups = space.getRelated(Groups.class, true, SSpace.class);
				if (!groups.isEmpty()) {
					groupTypeCalculated = SpaceGroupTypes.SPACE_GROUP;
				}
				return groupTypeCalculated;
			}
		};

	private void initQuantityTypes() {
		// Called from both the constructor and readObject; door width is type 1 and the three
		// areas are type 2.
		doorArea.setQuantityType(2);
		doorWidth.setQuantityType(1);
		windowArea.setQuantityType(2);
		openingArea.setQuantityType(2);
	}

	static final long serialVersionUID = 3660240789114863591L;

	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		// Properties absent from the stream come back null because field initializers do not run
		// during deserialization; each one is recreated with the same arguments as its
		// declaration.
		in.defaultReadObject();
		if (openingArea == null)
		{
			openingArea = new DoubleProperty(this);
		}
		if (spaceGroupType == null)
		{
			spaceGroupType = new ObjectProperty<>(this);
		}
		if (interiorSpace == null)
		{
			interiorSpace = new BooleanProperty(this, true);
		}
		if (elevationWithFlooring == null)
		{
			elevationWithFlooring = new DoubleProperty(this, 0.0, 1);
		}
		initQuantityTypes();
	}

	@Override
	public String getType(boolean checkRelTypeIfMissing)
	{
		// The superclass is always asked with false, so the UNDEFINED substitution below happens
		// only after the name fallback has been tried.
		String type = super.getType(false);

		// The name is used as the type only while the model holds no SSpaceType components.
		// Example: no assigned type, no SSpaceType and name Office give Office; with one
		// SSpaceType present the result stays null.
		if (type == null && getModel().getComponentCount(SSpaceType.class, true) == 0)
		{
			String name = this.name.getStringValue();
			if (name != null && name.length() > 0)
			{
				type = name;
			} else
			{
				type = null;
			}
		}

		if (checkRelTypeIfMissing && type == null)
		{
			// With checkRelTypeIfMissing set, a missing type becomes the localized UNDEFINED text
			// instead of null.
			type = Res.getString("UNDEFINED");
		}

		return type;
	}

	private Set<SSpaceBoundary> getBoundariesProviding(Class<? extends SEntity> providingEntityClass)
	{
		// Boundaries come from the reverse SBoundedBy relation, and one is kept when any item it
		// reaches by a forward SProvides relation is an instance of the given class; the HashSet
		// keeps it once even if several provided items match.
		SortedSet<SSpaceBoundary> rels = getRelated(SBoundedBy.class, true, SSpaceBoundary.class);
		Set<SSpaceBoundary> bounds = new HashSet<>();
		for (SSpaceBoundary bnd : rels)
		{
			SortedSet<Item> providesRel = bnd.getRelated(SProvides.class, false);
			if (!providesRel.isEmpty())
			{
				for (Item providesSEntity : providesRel)
				{
					if (providingEntityClass.isInstance(providesSEntity))
					{
						bounds.add(bnd);
					}
				}
			}
		}
		return bounds;
	}

	// Returns 'f' for floor, 'c' for ceiling, 'v' for vertical and 'u' when undetermined
	private char classifyBoundary(SSpaceBoundary bnd, double spaceElevation, double spaceHeight)
	{
		Profile prof = bnd.profile.getProfile();

		if (prof == null)
		{
			return 'u';
		}

		Point[] points = prof.getOuterCurve(bnd.getGlobalTransformation());

		if (points == null || points.length < 3)
		{
			return 'u';
		}

		// The normal is built from the first three points only, as the normalized cross product of
		// the edges from points[0] to points[1] and to points[2].
		Vector3d v1 = new Vector3d();
		Vector3d v2 = new Vector3d();

		v1.sub(points[1], points[0]);
		v2.sub(points[2], points[0]);

		v1.cross(v1, v2);
		v1.normalize();

		// A unit normal whose z is under 0.1 in size lies within about 5.7 degrees of horizontal,
		// so a face leaning that little from upright still counts as vertical.
		if (Math.abs(v1.z) < 0.1)
		{
			// slight vertical failure tolerance
			return 'v'; // vertical
		}

		// Non-vertical faces are split at mid-height. Example: elevation 0 and height 3 give 1.5,
		// so a face whose first point is at z 0 is a floor and one at z 3 is a ceiling.
		double elevation = spaceElevation + spaceHeight / 2;

		return points[0].z < elevation ? 'f' : 'c';
	}

	public double getHorizontalSpaceBoundaryArea(boolean forFloor)
	{
		double elevation = QtoUtils.getBottomElevation(this, false);

		double height = this.height.getDoubleValue();

		// The search starts from boundaries provided by slabs, and each one whose classification
		// differs from the requested 'f' or 'c' is dropped, so vertical and undetermined ones
		// never count.
		Set<SSpaceBoundary> floors = getBoundariesProviding(SSlab.class);

		char filter;

		if (forFloor)
		{
			filter = 'f';
		} else
		{
			filter = 'c';
		}

		for (Iterator<SSpaceBoundary> it = floors.iterator(); it.hasNext(); )
		{
			char btyp = classifyBoundary(it.next(), elevation, height);

			if (btyp != filter)
			{
				it.remove();
			}
		}

		// For ceilings, boundaries from SCeiling and SRoof are added without classification, and
		// the set counts a boundary once even when several of these provide it. Example: a slab
		// ceiling boundary of 12 plus a roof boundary of 8 give 20.
		if (!forFloor)
		{
			floors.addAll(getBoundariesProviding(SCeiling.class));
			floors.addAll(getBoundariesProviding(SRoof.class));
		}

		double area = 0;
		for (SSpaceBoundary bnd : floors)
		{
			area += bnd.area.getDoubleValue();
		}

		return area;
	}

	public double getSpaceBoundaryArea(Class<? extends SEntity> providingEntityClass)
	{
		// Sums the area of each boundary whose SProvides relation reaches an instance of the
		// class; with no match the result is 0.
		Set<SSpaceBoundary> boundaries = getBoundariesProviding(providingEntityClass);

		double area = 0;
		for (SSpaceBoundary bnd : boundaries)
		{
			area += bnd.area.getDoubleValue();
		}

		return area;
	}

	@Override
	protected void fillNearestSpaces()
	{
		// Space groups skip the search, but the populated flag is set in both cases.
		if (!isSpaceGroup())
		{
			super.fillNearestSpaces();
		}

		super.setNearestSpacesPopulated(true);
	}
}
