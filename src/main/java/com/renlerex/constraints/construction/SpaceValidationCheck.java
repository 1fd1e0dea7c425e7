/*
 * Checks each non-group space for being too low, for boundary stretches not backed by bounding
 * components, for intersections with or duplication of other components, for missing coverage
 * above and below, and, per storey, for enclosed floor areas that no space fills. preCheck resets
 * the per-run maps and decides which coverage checks apply. check runs once per space and records
 * a SpaceProblems holder for spaces with problems. postCheck turns the recorded problems into
 * issues, either one per space or one per problem, and then reports storey gaps. The map from
 * issue key to problems and the storey areas are serialized, so visualize can redraw a problem's
 * geometry later.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.cad.IntersectionInformation;
import com.renlerex.sae.cad.Java3dInterface;
import com.renlerex.sae.geometry.CSGSolid;
import com.renlerex.sae.geometry.Cuts;
import com.renlerex.sae.geometry.Extrusion;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.MappedGeometry;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.greenox.AreaMeasureParameter;
import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintParameterSettingPanel;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.LengthMeasureParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.SPartiallyVoids;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SCovering;
import com.renlerex.sae.renlerex.construction.SCurtainWall;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SObject;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.SRailing;
import com.renlerex.sae.renlerex.construction.SRoof;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.sae.ui.ParameterChangedListener;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PerspectiveStatus;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.filteringplugin.properties.IdentificationPropertyReference;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.TriangleIterator;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.unitsettingplugin.AreaFormat;
import com.renlerex.saf.plugins.unitsettingplugin.AreaUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.saf.plugins.visualizationplugin.entities.PolygonEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.TextEntity;
import com.renlerex.saf.plugins.visualizationplugin.tasks.TransparentVisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.tasks.VisualizationEntityTask;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.Transform3D;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point4d;
import javax.vecmath.Point4i;
import javax.vecmath.Vector3d;

/**
 * Validates spaces: height, uncovered boundaries, intersections, top and bottom coverage and
 * unallocated storey areas.
 */
@ExtensionInterface
public class SpaceValidationCheck extends DefaultRule implements ParameterChangedListener
{
	private static final long serialVersionUID = -5630271471803129745L;

	/**
	 * Used both as a threshold on normal components and as a bound on profile z values and route
	 * deltas.
	 */
	protected final static double PLANE_TOLERANCE = 0.001;

	/**
	 * Filters choosing which nearby components take part in the intersection test; the default
	 * list comes from createIntersectionFilters, and older settings are migrated in readObject.
	 */
	private FilterParameter intersectionComps = new FilterParameter( this, "intersectionComps" );

	/**
	 * Distance tolerance for boundary coverage, top and bottom gaps and thin intersection slivers;
	 * twice its value, but at least 500, is also the neighbour search range.
	 */
	private LengthMeasureParameter cpTolerance = new LengthMeasureParameter( this, "tolerance" );

	/**
	 * Connected boundary stretches not longer than this are dropped, and the remaining total must
	 * exceed it for a boundary problem.
	 */
	private LengthMeasureParameter cpSegmentLength = new LengthMeasureParameter( this, "segmentLength" );
	/**
	 * Adds arrows pointing at boundary gaps and intersections when problems are drawn.
	 */
	private BooleanParameter cpUseVisualizationArrows = new BooleanParameter( this, "useVisualizationArrows" );

	/**
	 * Both flags are only requests; preCheck combines them with the slab and roof counts into
	 * checkTop and checkBottom.
	 */
	private BooleanParameter cpCheckTopSurface = new BooleanParameter( this, "checkTopSurface" );
	private BooleanParameter cpCheckBottomSurface = new BooleanParameter( this, "checkBottomSurface" );
	private LengthMeasureParameter cpRequiredHeight =
		new LengthMeasureParameter( this, "requiredHeight" );

	/**
	 * Smallest storey gap area that is reported; it also scales gap severity, and a negative value
	 * turns the gap search off even when checkUnallocatedArea is on.
	 */
	private AreaMeasureParameter cpMaximumAllowedFreeSpace =
		new AreaMeasureParameter( this, "maximumAllowedFreeSpace" );
	/**
	 * Created in the constructor and in readObject rather than here, so streams lacking the field
	 * still get a parameter.
	 */
	private EnumerationParameter cpCategorisation = null;

	private BooleanParameter cpCheckUnallocatedArea =
		new BooleanParameter( this, "checkUnallocatedArea" );

	/**
	 * Filled by check for each space with at least one problem, and dropped in postCheck once
	 * issues exist.
	 */
	private transient HashMap<SSpace, SpaceProblems> spaceProblemsMap = null;
	// problem key for an issue maps to a collection of problem objects
	private HashMap issueProblemMap = null;

	/**
	 * checkTop and checkBottom are the effective switches for the current run, set in preCheck.
	 */
	private transient boolean checkTop = true;

	private transient boolean checkBottom = true;

	/**
	 * Classes that can bound a space horizontally; used for the boundary coverage search and for
	 * the lookup of components along uncovered segments.
	 */
	private final static Class[] nearComponentClasses =
		new Class[] { SWall.class,
			SCurtainWall.class,
			SOpening.class,
			SColumn.class,
			SSpace.class, SRailing.class };

	/**
	 * Classes that may cover a space above or below.
	 */
	private final static Class[] topSurfaceClasses =
		new Class[] { SRoof.class, SSlab.class, SSpace.class, SCovering.class };

	/**
	 * One shared, stateful filter: checkUncoveredXY calls set with the current space before each
	 * search, so accept compares against the last space set.
	 */
	public final static HorizontallyBoundingFilter HORIZONTALLY_BOUNDING_FILTER =
		new HorizontallyBoundingFilter();

	private final static EntityFilterInterface topSurfaceFilter =
		ConstraintUtils.getClassFilter( topSurfaceClasses );

	/**
	 * The display names of the component classes accepted as near components.
	 */
	static String localizedNearClassNames;

	/**
	 * Space groups are excluded, so only plain spaces reach check.
	 */
	private static final EntityFilterInterface nonGroupSpaceFilter =
		new EntityFilterInterface()
	{
		private static final long serialVersionUID = 1L;

		@Override
		public boolean accept( Entity entity )
		{
			return entity instanceof SSpace && !( (SSpace) entity ).isSpaceGroup();
		}
	};

	/**
	 * Footprint cache keyed by entity for the coverage computations, emptied at the start and end
	 * of each run.
	 */
	private transient HashMap areaCache = null;

	/**
	 * Maps each building storey to its StoreyArea; built during check, pruned in reportEmptyAreas
	 * to storeys with gaps, and kept for visualize.
	 */
	private HashMap storeyToStoreyAreaMap = null;

	/**
	 * Built from intersectionComps once per run in preCheck and released in postCheck.
	 */
	private transient EntityFilterInterface intersectionFilter = null;

	/**
	 * One shared task; visualize configures it with an issue's problems right before handing it
	 * over.
	 */
	private static final ProblemVisualization visualization = new ProblemVisualization();

	/**
	 * Builds the comma-joined localized names of the near component classes once, when the class
	 * loads.
	 */
	static
	{
		Collection<String> tempNames = new ArrayList<String>( nearComponentClasses.length );
		for ( int i = 0; i < nearComponentClasses.length; ++i )
		{
			tempNames.add( SEntity.getLocalizedClassName( nearComponentClasses[i] ) );
		}
		localizedNearClassNames = ConstraintUtils.collectionToString( tempNames, false );
	}


	/**
	 * Checks spaces; the categorisation parameter is created here with BY_SPACE and BY_PROBLEM as
	 * its two values, and the intersection filters get their defaults.
	 */
	public SpaceValidationCheck()
	{
		// Acceptable Component classes
		setEntityClass( SSpace.class );

		cpCategorisation =
			new EnumerationParameter( this,
				"categorization", new Object[] { "BY_SPACE", "BY_PROBLEM" } );
		intersectionComps.setValue( createIntersectionFilters() );
	}


	/**
	 * Includes walls, curtain walls, columns, spaces, slabs and roofs, and appends an exclusion of
	 * space groups, so group spaces never take part in intersections.
	 */
	private Vector<ClassAndPropertyFilter> createIntersectionFilters()
	{
		Vector<ClassAndPropertyFilter> filters = new Vector<ClassAndPropertyFilter>( 6 );
		filters.add( createClassFilter( SWall.class ) );
		filters.add( createClassFilter( SCurtainWall.class ) );
		filters.add( createClassFilter( SColumn.class ) );
		filters.add( createClassFilter( SSpace.class ) );
		filters.add( createClassFilter( SSlab.class ) );
		filters.add( createClassFilter( SRoof.class ) );
		filters.add( createSpaceGroupFilter() );
		return filters;
	}


	/**
	 * Excludes spaces that have a space-group identification defined.
	 */
	ClassAndPropertyFilter createSpaceGroupFilter()
	{
		ClassAndPropertyFilter spaceGroupFilter = new ClassAndPropertyFilter();
		spaceGroupFilter.setFilterState( ClassAndPropertyFilter.FilterState.exclude );
		spaceGroupFilter.setClazz( SSpace.class );
		spaceGroupFilter.setPropertyReference( new IdentificationPropertyReference(
			IdentificationType.SPACE_GROUP_TYPE ) );
		spaceGroupFilter.setOperator( Operators.IS_DEFINED );
		return spaceGroupFilter;
	}


	/**
	 * Matches the class alone, with no property condition.
	 */
	@SuppressWarnings( "unchecked" )
	private ClassAndPropertyFilter createClassFilter( Class<? extends Entity> clazz )
	{
		ClassAndPropertyFilter classFilter = new ClassAndPropertyFilter();
		classFilter.setClazz( clazz );
		classFilter.setPropertyReference( null );
		classFilter.setOperator( null );
		classFilter.setTargetValue( null );
		return classFilter;
	}


	/**
	 * Inserts the space-group exclusion right after the first included space filter and stores the
	 * list back; with no such filter the parameter is unchanged. For example, [wall, space, slab]
	 * becomes [wall, space, space-group exclusion, slab].
	 */
	private void addSpaceGroupFilter( FilterParameter filterParameter )
	{
		Vector<ClassAndPropertyFilter> filters =
			new Vector<ClassAndPropertyFilter>( 7 );
		filterParameter.getFilters( filters );
		for ( int i = 0; i < filters.size(); i++ )
		{
			ClassAndPropertyFilter filter = filters.get( i );
			if ( filter.getFilterState() == ClassAndPropertyFilter.FilterState.include &&
				filter.getClazz() == SSpace.class )
			{
				filters.add( i + 1, createSpaceGroupFilter() );
				filterParameter.setValue( filters );
				return;
			}
		}
	}


	/**
	 * Accepts only spaces that are not space groups.
	 */
	@Override
	public EntityFilterInterface getEntityFilter()
	{
		return nonGroupSpaceFilter;
	}


	/**
	 * Reports SEntity, a wider class than the SSpace entity class set in the constructor.
	 */
	protected Class<? extends Entity> getCheckedClass()
	{
		return SEntity.class;
	}


	/**
	 * Before default serialization, drops deleted info components and problems of deleted spaces
	 * from every problem collection, removes issue keys that are deleted items and removes deleted
	 * storeys, so only live entities are written. Any failure is passed on unchanged through
	 * rethrow.
	 */
	private void writeObject( ObjectOutputStream out )
	{
		try
		{
			if ( issueProblemMap != null )
			{
				// remove deleted problems from the problem map and the value collection
				for ( Iterator iter = issueProblemMap.keySet().iterator(); iter.hasNext(); )
				{
					Object issueKey = iter.next();
					Object problemSet = issueProblemMap.get( issueKey );
					if ( problemSet instanceof Collection )
					{
						// remove deleted sub problems from the collection
						for ( Iterator entryI = ( (Collection) problemSet ).iterator(); entryI
							.hasNext(); )
						{
							SpaceProblem problem = (SpaceProblem) entryI.next();
							// remove deleted info components from the problem object
							for ( Iterator infoI = problem.getInfoComponents().iterator(); infoI
								.hasNext(); )
							{
								Item infoComponent = (Item) infoI.next();
								if ( infoComponent.isDeleted() )
								{
									infoI.remove();
								}
							}

							// A problem is removed when its space is deleted; its info components
							// were pruned first.
							if ( problem.space.isDeleted() )
							{
								entryI.remove();
							}
						}
					}

					// remove deleted problems from the map
					if ( issueKey instanceof Item && ( (Item) issueKey ).isDeleted() )
					{
						iter.remove();
					}
				}
			}

			if ( storeyToStoreyAreaMap != null )
			{
				for ( Iterator iter = storeyToStoreyAreaMap.keySet().iterator(); iter.hasNext(); )
				{
					Entity key = (Entity) iter.next();
					if ( key.isDeleted() )
					{
						iter.remove();
					}
				}
			}

			// Default writing runs only after pruning, so the pruned maps are what gets stored.
			out.defaultWriteObject();
		}
		catch ( Throwable e )
		{
			throw rethrow( e );
		}
	}


	/**
	 * Reads fields by name so streams with earlier layouts still load. A missing filter parameter
	 * is rebuilt or converted from the old table parameter, and missing boolean, area and
	 * enumeration parameters are created fresh. An old space-to-SpaceProblems map is turned into
	 * the key-to-problem-collection form, and the transient check of every restored problem is
	 * then set through attachCheck.
	 */
	@SuppressWarnings( "unchecked" )
	private void readObject( ObjectInputStream aStream )
	{
		try
		{
			// These parameters may be null. This may occur after migration to the new
			// filter parameter
			ObjectInputStream.GetField fields = aStream.readFields();

			// A null value means the stream predates the filter parameter.
			intersectionComps = (FilterParameter) fields.get( "intersectionComps", null );
			if ( intersectionComps == null )
			{
				intersectionComps = new FilterParameter( this, "intersectionComps" );
				// When the old table field exists, its content is converted into filters and the
				// table is removed from the control parameters.
				if ( fields.getObjectStreamClass().getField( "cpIntersectionComponents" ) != null )
				{
					TableParameter table =
						(TableParameter) fields.get( "cpIntersectionComponents", null );
					intersectionComps.convertFilterValue( null, null, table, 0, -1, -1 );
					removeControlParameter( table );

					// settings converted from the old table parameter get the space group
					// exclusion filter after the included space filter
					addSpaceGroupFilter( intersectionComps );
				}
			}

			cpTolerance = (LengthMeasureParameter) fields.get( "cpTolerance", null );
			cpSegmentLength = (LengthMeasureParameter) fields.get( "cpSegmentLength", null );
			cpUseVisualizationArrows =
				(BooleanParameter) fields.get(
					"cpUseVisualizationArrows", null );

			cpCheckTopSurface = (BooleanParameter) fields.get( "cpCheckTopSurface", null );
			cpCheckBottomSurface = (BooleanParameter) fields.get( "cpCheckBottomSurface", null );
			if ( cpCheckBottomSurface == null )
			{
				cpCheckBottomSurface =
					new BooleanParameter( this, "checkBottomSurface" );
			}
			cpCheckUnallocatedArea = (BooleanParameter) fields.get( "cpCheckUnallocatedArea", null );

			if ( cpCheckUnallocatedArea == null )
			{
				cpCheckUnallocatedArea =
					new BooleanParameter( this, "checkUnallocatedArea" );
			}

			cpRequiredHeight = (LengthMeasureParameter) fields.get( "cpRequiredHeight", null );

			// getField returns null for fields absent from the stream's class description, and
			// that drives the fallbacks below.
			ObjectStreamClass fieldsClass = fields.getObjectStreamClass();

			if ( fieldsClass.getField( "cpCategorisation" ) != null )
			{
				cpCategorisation = (EnumerationParameter) fields.get( "cpCategorisation", null );
			}
			else
			{
				cpCategorisation =
					new EnumerationParameter( this,
						"categorization", new Object[] { "BY_SPACE", "BY_PROBLEM" } );
			}

			if ( fieldsClass.getField( "cpMaximumAllowedFreeSpace" ) != null )
			{
				cpMaximumAllowedFreeSpace =
					(AreaMeasureParameter) fields.get( "cpMaximumAllowedFreeSpace", null );
			}
			else
			{
				cpMaximumAllowedFreeSpace =
					new AreaMeasureParameter( this, "maximumAllowedFreeSpace" );
			}

			if ( fieldsClass.getField( "storeyToStoreyAreaMap" ) != null )
			{
				storeyToStoreyAreaMap = (HashMap) fields.get( "storeyToStoreyAreaMap", null );
			}

			if ( fieldsClass.getField( "issueProblemMap" ) != null )
			{
				issueProblemMap = (HashMap) fields.get( "issueProblemMap", null );
			}
			else if ( fieldsClass.getField( "spaceProblems" ) != null )
			{
				// read the issue key -> SpaceProblems and convert to key -> collection of problems
				HashMap oldMap = (HashMap) fields.get( "spaceProblems", null );
				if ( oldMap != null )
				{
					issueProblemMap = new HashMap( oldMap.size() );
					for ( Iterator iter = oldMap.keySet().iterator(); iter.hasNext(); )
					{
						Object id = iter.next();
						SpaceProblems problems = (SpaceProblems) oldMap.get( id );
						if ( problems != null )
						{
							// Each old problem gets its space from the holder, because in that
							// layout the link was held only by SpaceProblems.
							for ( Iterator i = problems.getProblems().iterator(); i.hasNext(); )
							{
								( (SpaceProblem) i.next() ).space = problems.space;
							}
							issueProblemMap.put( id, problems.getProblems() );
						}
					}
				}
			}

			// Problems keep the check in a transient field, so it has to be set again after
			// reading.
			if ( issueProblemMap != null )
			{
				attachCheck( issueProblemMap.values() );
			}
		}
		catch ( Throwable e )
		{
			throw rethrow( e );
		}
	}


	@Override
	public ConstraintParameter[] getControlParameters()
	{
		return new ConstraintParameter[] { cpTolerance,
			cpSegmentLength,
			cpRequiredHeight,
			cpCheckTopSurface,
			cpCheckBottomSurface,
			intersectionComps,
			cpCheckUnallocatedArea,
			cpMaximumAllowedFreeSpace,
			cpCategorisation,
			cpUseVisualizationArrows };
	}


	/**
	 * Sets this check on every problem of the given problem collections.
	 * 
	 * @param values collections of space problems
	 */
	private void attachCheck( Collection values )
	{
		// Each value must be a collection of SpaceProblem objects, as stored by
		// createProblemIssue, createSpaceIssue and readObject.
		for ( Iterator iter = values.iterator(); iter.hasNext(); )
		{
			for ( Iterator<SpaceProblem> probIter =
				( (Collection<SpaceProblem>) iter.next() ).iterator(); probIter.hasNext(); )
			{
				probIter.next().setCheck( this );
			}
		}
	}


	/**
	 * Installs a renderer that shows localized names for the two categorisation values, listens
	 * for changes to the unallocated-area flag, and syncs whether the maximum free space field is
	 * enabled.
	 */
	protected void initUiComponents()
	{
		cpCategorisation.setRenderer( new DefaultListCellRenderer()
		{
			private static final long serialVersionUID = 1L;


			@Override
			public Component getListCellRendererComponent(
				JList list,
				Object item,
				int index,
				boolean isSelected,
				boolean cellHasFocus )
			{
				// Values other than the two known ones are shown as they are.
				if ( item.equals( "BY_SPACE" ) )
				{
					item = getString( "bySpace" );
				}
				else if ( item.equals( "BY_PROBLEM" ) )
				{
					item = getString( "byProblem" );
				}
				return super.getListCellRendererComponent(
					list, item, index, isSelected, cellHasFocus );
			}
		} );

		cpCheckUnallocatedArea.getSettingParameterPanel().addConstraintParameterChangedListener(
			this );
		updateFreeSpaceEnabled();
	}


	/**
	 * Only a change to the unallocated-area flag matters here; it toggles whether the maximum free
	 * space field can be edited.
	 */
	@Override
	public void parameterChanged( ParameterChangedEvent anEvent )
	{
		ConstraintParameterSettingPanel panel =
			(ConstraintParameterSettingPanel) anEvent.getSource();
		ConstraintParameter param = panel.getParameter();

		if ( param == cpCheckUnallocatedArea )
		{
			updateFreeSpaceEnabled();
		}
	}


	/**
	 * Syncs the free space field once the panel exists.
	 */
	@Override
	protected ConstraintSettingsPanel createSettingsPanel()
	{
		ConstraintSettingsPanel settingsPanel = super.createSettingsPanel();
		updateFreeSpaceEnabled();
		return settingsPanel;
	}


	/**
	 * The maximum free space setting is editable only while the unallocated-area check is on.
	 */
	private void updateFreeSpaceEnabled()
	{
		boolean maxFreeEnabled = false;
		if ( cpCheckUnallocatedArea.getBooleanValue() )
		{
			maxFreeEnabled = true;
		}
		cpMaximumAllowedFreeSpace.getSettingParameterPanel().setEnabled( maxFreeEnabled );
	}


	/**
	 * Check if the evaluation can be performed.
	 * 
	 * @return is evaluation possible.
	 */
	@Override
	public boolean isEvaluationPossible()
	{
		return ConstraintUtils.getComponentCount( getCheckedComponents(), SSpace.class ) != 0;
	}


	public String getIrrelevantComment()
	{
		return ConstraintUtils.getCommonIrrelevantComment( new Class[] { SSpace.class } );
	}


	/**
	 * Preprocessing
	 */
	@Override
	public void preCheck()
	{
		// Reused between runs but emptied, so no footprint from an earlier run is used.
		if ( areaCache == null )
		{
			areaCache = new HashMap( 200 );
		}
		else
		{
			areaCache.clear();
		}

		Model model = getTargetModel();
		int slabCount = model.getComponentCount( SSlab.class, true );
		int roofCount = model.getComponentCount( SRoof.class, true );
		// Bottom coverage needs slabs, while top coverage works with either roofs or slabs. For
		// example, with top checking requested, no slabs and two roofs, checkTop is true and
		// checkBottom false.
		checkBottom = cpCheckBottomSurface.getBooleanValue() && slabCount > 0;
		checkTop = cpCheckTopSurface.getBooleanValue() && ( ( roofCount > 0 ) || ( slabCount > 0 ) );

		// The no-slabs issue is raised only when coverage was requested but neither side can be
		// checked, e.g. only bottom requested and no slabs present.
		if ( ( cpCheckBottomSurface.getBooleanValue() || cpCheckTopSurface.getBooleanValue() )
			&& !checkBottom && !checkTop )
		{
			createNoSlabsProblem();
		}

		// Fresh maps per run, so issues and storey areas from an earlier run are replaced.
		storeyToStoreyAreaMap = new HashMap();
		spaceProblemsMap = new HashMap();
		issueProblemMap = new HashMap();

		// Built once per run and used by every call to check.
		intersectionFilter = intersectionComps.getFilter();
	}


	/**
	 * Inspects a single component and possibly generates issues for it.
	 * 
	 * @param entity the entity to be inspected
	 */
	public void check( Entity entity )
	{
		// The cast relies on getEntityFilter passing only non-group spaces.
		final SSpace space = (SSpace) entity;
		// Spaces are gathered per storey only when gap checking is on and the limit is not
		// negative; spaces whose container is not a storey are left out of the gap search.
		if ( cpCheckUnallocatedArea.getBooleanValue() &&
			cpMaximumAllowedFreeSpace.getDoubleValue() >= 0 )
		{
			SProduct parentStorey = space.getContainer();
			if ( parentStorey instanceof SBuildingStorey )
			{
				StoreyArea area = (StoreyArea) storeyToStoreyAreaMap.get( parentStorey );
				if ( area == null )
				{
					area = new StoreyArea( parentStorey.getDisplayName() );
					storeyToStoreyAreaMap.put( parentStorey, area );
				}
				area.addSpace( space );
			}
		}

		// Neighbours within max(500, 2 × tolerance), e.g. 600 for a tolerance of 300, accepted by
		// the intersection filters; getNearComponents removes the space itself.
		Collection nearComponents =
			getNearComponents( space, intersectionFilter, Math.max( 500.0,
				cpTolerance.getDoubleValue() * 2.0 ), 0.0 );
		SpaceProblems problems = new SpaceProblems( space, this );

		// All checks add to the same holder, whose set keeps at most one problem per code.
		checkLowSpace( space, problems );
		checkUncoveredXY( space, problems );

		// creates problems for intersecting Components and spaces
		checkIntersections( space, nearComponents, problems );

		if ( checkTop )
		{
			checkUncoveredTopOrBottom( space, problems, true );
		}
		if ( checkBottom )
		{
			checkUncoveredTopOrBottom( space, problems, false );
		}

		// Only spaces with problems are remembered, so postCheck deals only with those.
		if ( !problems.hasNoProblems() )
		{
			spaceProblemsMap.put( space, problems );
		}
	}


	/**
	 * Post processing.
	 */
	@Override
	public void postCheck()
	{
		if ( areaCache != null )
		{
			areaCache.clear();
		}

		// After an interruption no issues are created, but the per-run maps are still released
		// below.
		if ( !Thread.currentThread().isInterrupted() )
		{
			Set<SEntity> problems = new TreeSet<SEntity>();
			Set<SEntity> infoComponents = new TreeSet<SEntity>();
			// True when BY_SPACE is selected; it is then passed on as oneIssuePerOneSpace, so each
			// space gets one combined issue, and spaces already reported through another space's
			// duplicate problem are skipped.
			boolean byProblem =
				"BY_SPACE".equals( cpCategorisation.getEnumValue().getSelectedItem().toString() );

			// create the issues
			for ( Iterator iter = spaceProblemsMap.values().iterator(); iter.hasNext(); )
			{
				SpaceProblems problemStatistics = (SpaceProblems) iter.next();

				if ( byProblem && problemStatistics.issueCreated )
				{
					continue;
				}

				// The two sets are reused between spaces and emptied before each one.
				problems.clear();
				infoComponents.clear();
				createIssues( problemStatistics, problems, infoComponents, byProblem );
			}

			// Same condition under which check collected the storey areas.
			if ( cpCheckUnallocatedArea.getBooleanValue() &&
				cpMaximumAllowedFreeSpace.getDoubleValue() >= 0 )
			{
				reportEmptyAreas();
			}
		}

		spaceProblemsMap = null;
		intersectionFilter = null;
	}


	/**
	 * Joins entity ids, each followed by a semicolon, in the collection's iteration order; e.g.
	 * ids 45 and 46 give "45;46;".
	 */
	private StringBuffer entityIdKey( Collection entities )
	{
		StringBuffer key = new StringBuffer();
		for ( Iterator iter = entities.iterator(); iter.hasNext(); )
		{
			key.append( ( (Entity) iter.next() ).getId() );
			key.append( ';' );
		}
		return key;
	}


	/**
	 * Turns the gaps of each collected storey into issues under one shared storey category, with
	 * one subcategory per storey, and reports progress per storey. Storeys without gaps are
	 * removed from storeyToStoreyAreaMap. On interruption the progress ends and the check is
	 * reset.
	 */
	private void reportEmptyAreas()
	{
		AreaFormat areaFormat = UnitSettingPlugin.getInstance().getAreaFormat();
		double maxFree = cpMaximumAllowedFreeSpace.getDoubleValue();
		double holeArea;
		Point3d bottomMin = new Point3d();
		Point3d bottomMax = new Point3d();
		HashSet<SEntity> tempEntities = new HashSet<SEntity>();
		BoundingBox tempBox = new BoundingBox();
		int reportCounter = 0;

		String statusProgressTitle = getString( "findingEmptyAreas" );
		PerspectiveStatus status =
			Application.getApplication()
				.getStatus();
		status.startProgress( statusProgressTitle, storeyToStoreyAreaMap.size() );

		try
		{
			Iterator storeyIter = storeyToStoreyAreaMap.keySet().iterator();
			while ( storeyIter.hasNext() )
			{
				if ( Thread.currentThread().isInterrupted() )
				{
					status.endProgress( statusProgressTitle );
					resetChecked();
					return;
				}

				status.updateProgress( statusProgressTitle, reportCounter++ );

				SBuildingStorey storey = (SBuildingStorey) storeyIter.next();
				StoreyArea area = (StoreyArea) storeyToStoreyAreaMap.get( storey );
				// getHoles has already dropped gaps smaller than the limit and gaps not covered by
				// a slab, roof or object above.
				Collection holes = area.getHoles( maxFree );
				if ( !holes.isEmpty() )
				{
					double totalStoreyHoleArea = 0.0;
					ProblemCategory storeyCategory = getCategory( "HOLE_IN_STOREY;" );
					storeyCategory.setName( getString( "missingSpaces" ) );

					String storeyAreaCategoryName = "HOLE_IN_STOREY;" + storey.getId();
					ProblemCategory storeyProblemsCat =
						getSubCategory( storeyAreaCategoryName, storeyCategory );

					// The z range of all spaces of the storey bounds the later wall and column
					// search.
					area.boundingBox.getLower( bottomMin );
					area.boundingBox.getUpper( bottomMax );
					double minElevation = bottomMin.z;
					double maxElevation = bottomMax.z;

					int holeCounter = 0;
					for ( Iterator holeIter = holes.iterator(); holeIter.hasNext(); )
					{
						Point[][] holePolygons = (Point[][]) holeIter.next();
						holeArea = area.getHoleArea( holeCounter, holePolygons );
						totalStoreyHoleArea += holeArea;
						Object[] argsDescr =
							new Object[] { areaFormat.format( holeArea ) };

						// The XY box of the hole's polygons is grown from an inverted box, so the
						// first point sets it, and then given the storey's z range.
						tempEntities.clear();
						bottomMin.set( Double.MAX_VALUE,
							Double.MAX_VALUE, Double.MAX_VALUE );
						bottomMax.set( -Double.MAX_VALUE,
							-Double.MAX_VALUE, -Double.MAX_VALUE );
						tempBox.setLower( bottomMin );
						tempBox.setUpper( bottomMax );
						for ( int holePointIter = 0; holePointIter < holePolygons.length; holePointIter++ )
						{
							tempBox.combine( holePolygons[holePointIter] );
						}
						tempBox.getLower( bottomMin );
						tempBox.getUpper( bottomMax );
						bottomMin.z = minElevation;
						bottomMax.z = maxElevation;

						// Walls and columns that overlap that range by more than 1000 and lie
						// within a margin of 1000 around the box become the issue's involved
						// entities.
						ClassAndZFilter filter =
							new ClassAndZFilter( new Class[] { SWall.class, SColumn.class },
								bottomMin.z, bottomMax.z );
						ModelSearchTreePlugin.getInstance().search(
							bottomMin, bottomMax, filter, 1000.0, 0.0, tempEntities );
						// Key layout is "HOLE_IN_STOREY;" + storey id + ';' + hole index + ';' +
						// involved ids + whole-number area, e.g. "HOLE_IN_STOREY;12;0;45;46;3";
						// visualize reads only the storey id and the hole index from it.
						StringBuffer keyPad = entityIdKey( tempEntities );
						keyPad.append( (int) holeArea );
						String key = storeyAreaCategoryName + ';' + holeCounter + ';' + keyPad;
						Problem issue = createProblem( key, IssueSeverity.NORMAL );

						issue.addInvolvedEntities( tempEntities );
						tempEntities.clear();

						storeyProblemsCat.addIssue( issue );
						issue.setName( getString( "missingSpacesProblem.name", argsDescr ) );
						issue.setGeneratedComment( getString( "missingSpacesProblem.Comment",
							argsDescr ) );
						issue.setSorterKey( new Double( holeArea ) );
						issue.addEntity( storey );

						// Severity grows with the ratio to the limit; with a limit of 2, a gap of
						// 11 is MAJOR, 5 is NORMAL and 3 is MINOR.
						if ( holeArea > maxFree * 5.0 )
						{
							issue.setSeverity( IssueSeverity.MAJOR );
						}
						else if ( holeArea > maxFree * 2.0 )
						{
							issue.setSeverity( IssueSeverity.NORMAL );
						}
						else
						{
							issue.setSeverity( IssueSeverity.MINOR );
						}

						holeCounter++;
					}
					// The storey subcategory shows the storey name and the sum of all its gap
					// areas.
					storeyProblemsCat.setName( getString( "missingSpaces.StoreyCategory", new Object[] {
						storey.getDisplayName(), areaFormat.format( totalStoreyHoleArea ) } ) );
				}
				else
				{
					// Storeys without reported gaps leave the map, so visualize finds only storeys
					// that have gap issues.
					storeyIter.remove();
				}
			}
		}
		finally
		{
			// Progress ends even if a gap computation throws.
			status.endProgress( statusProgressTitle );
		}
	}


	/**
	 * Walks the problems of one space and makes one issue per problem or, in per-space mode,
	 * collects everything into one issue. Entities in infoComponents, always including the space
	 * itself, become involved entities. The problems' remaining info components go into
	 * oneCategoryProblems and are attached only as information.
	 */
	private void createIssues(
		SpaceProblems problems,
		Set<SEntity> oneCategoryProblems,
		Set<SEntity> infoComponents,
		boolean oneIssuePerOneSpace )
	{
		boolean lowSpace = false; // is this a low space problem

		for ( Iterator probI = problems.getProblems().iterator(); probI.hasNext(); )
		{
			SpaceProblem problem = (SpaceProblem) probI.next();

			// For a duplicate, the other spaces become involved, and their holders are marked as
			// reported so that their own duplicate of this space is not reported again; which
			// space of a pair gets the issue depends on the map iteration order in postCheck.
			if ( problem instanceof DuplicateProblem )
			{
				DuplicateProblem duplicateProblem = (DuplicateProblem) problem;
				for ( Iterator infoIter =
					duplicateProblem.getInfoComponents().iterator(); infoIter.hasNext(); )
				{
					SSpace infoComponent = (SSpace) infoIter.next();
					infoComponents.add( infoComponent );
					// mark this issue as created, so this space does not
					// be reported with some other key
					SpaceProblems infoProblems = spaceProblemsMap.get( infoComponent );
					if ( infoProblems != null )
					{
						infoProblems.issueCreated = true;
					}
				}

				// In per-problem mode, a duplicate problem of a space already marked through
				// another space is skipped; the space's other problems still get issues.
				if ( !oneIssuePerOneSpace && problems.issueCreated )
				{
					// don't report if an issue has already been created
					continue;
				}
			}
			else if ( problem instanceof IntersectionProblem )
			{
				IntersectionProblem intersectProblem = (IntersectionProblem) problem;
				infoComponents.addAll( intersectProblem.getInfoComponents() );
			}
			else if ( problem instanceof LowSpaceProblem )
			{
				lowSpace = true;
			}

			infoComponents.add( problems.space );
			// Entities already involved are removed from the information set, so no entity has
			// both roles; for boundary and coverage problems the components found remain
			// information only.
			oneCategoryProblems.addAll( problem.getInfoComponents() );
			oneCategoryProblems.removeAll( infoComponents );

			// Per-problem mode creates one issue now and then resets the sets and the low-space
			// flag for the next problem.
			if ( !oneIssuePerOneSpace )
			{
				createProblemIssue( problems.space, problem, oneCategoryProblems, infoComponents,
					lowSpace );
				oneCategoryProblems.clear();
				infoComponents.clear();
				lowSpace = false;
			}
		}

		// Per-space mode creates one issue after the loop, carrying everything collected above.
		if ( oneIssuePerOneSpace )
		{
			createSpaceIssue( problems, oneCategoryProblems, infoComponents, lowSpace );
		}
	}


	/**
	 * Creates an issue keyed by the problem's issue key, placed in a category per problem code and
	 * a subcategory per space name and, for low spaces, height. The key maps to a one-element list
	 * holding the problem, so visualize can draw it.
	 */
	private void createProblemIssue(
		SSpace space,
		SpaceProblem problem,
		Set<SEntity> oneCategoryProblems,
		Set<SEntity> infoComponents,
		boolean lowSpace )
	{
		LengthFormat lengthFormat = UnitSettingPlugin.getInstance().getLengthFormat();

		// The formatted height is appended only for low-space problems, so only those issues show
		// the space height in their name.
		String spaceHeightString =
			lowSpace ? ", " + lengthFormat.format( space.height.getDoubleValue() ) : "";
		String spaceName = ConstraintUtils.getSpaceName( space );
		String id = problem.getIssueKey( lowSpace );

		Problem issue = createProblem( id, problem.getSeverity( this ) );
		issue.setName( space.getDisplayName() + spaceHeightString );

		issue.setGeneratedComment( problem.getComment() );

		issue.addInvolvedEntities( infoComponents );

		issue.addInvolvedEntities( oneCategoryProblems, DecisionState.INFORMATION );

		String categoryKey = problem.getCode();
		ProblemCategory mainCat = getCategory( categoryKey );
		mainCat.setName( problem.getCategoryName() );

		ProblemCategory catNode =
			getSubCategory( categoryKey + spaceName + spaceHeightString, mainCat );
		catNode.setName( spaceName + spaceHeightString );
		catNode.addIssue( issue );

		ArrayList<SpaceProblem> info = new ArrayList<SpaceProblem>( 1 );
		info.add( problem );
		issueProblemMap.put( id, info );
	}


	/**
	 * Creates one issue keyed by the space id, whose category key and name combine every problem
	 * code of the space. For example, codes 3_INT2 and 5_LOW give the key "3_INT25_LOW" and the
	 * two category names joined by " & ". Severity is the most severe of the problems, and the
	 * whole problem set is stored for visualize.
	 */
	private void createSpaceIssue(
		SpaceProblems problems,
		Set<SEntity> oneCategoryProblems,
		Set<SEntity> infoComponents,
		boolean lowSpace )
	{
		LengthFormat lengthFormat = UnitSettingPlugin.getInstance().getLengthFormat();

		String spaceHeightString =
			lowSpace ? ", " + lengthFormat.format( problems.space.height.getDoubleValue() ) : "";
		String spaceName = ConstraintUtils.getSpaceName( problems.space );
		Integer id = new Integer( problems.space.getId() );

		Problem issue = createProblem( id, problems.getSeverity( this ) );
		issue.setName( problems.space.getDisplayName() + spaceHeightString );

		issue.setGeneratedComment( problems.getDescriptions() );

		issue.addInvolvedEntities( infoComponents );

		issue.addInvolvedEntities( oneCategoryProblems, DecisionState.INFORMATION );

		String categoryKey = problems.getCategoryKeys();
		ProblemCategory mainCat = getCategory( categoryKey );
		mainCat.setName( problems.getCategoryNames() );

		ProblemCategory catNode =
			getSubCategory( categoryKey + spaceName + spaceHeightString, mainCat );
		catNode.setName( spaceName + spaceHeightString );
		catNode.addIssue( issue );

		problems.issueCreated = true;
		issueProblemMap.put( id, problems.getProblems() );
	}


	/**
	 * Reports on every building that coverage could not be checked; the message names slabs and
	 * bottom only, or slabs and roofs and both sides when top checking is on.
	 */
	private void createNoSlabsProblem()
	{
		Problem noSlabProblem = createProblem( "NO_SLABS", IssueSeverity.MINOR );
		Object[] args =
			new Object[] { getString( "descSlabs" ), getString( "descBottomOnly" ) };

		if ( cpCheckTopSurface.getBooleanValue() )
		{
			args[0] = getString( "descSlabsAndRoofs" );
			args[1] = getString( "descTopAndBottom" );
		}

		noSlabProblem.setName( getString( "issueNoSlabsName", args ) );

		SBuilding[] buildings = getTargetModel().findAll( SBuilding.class );
		for ( int i = 0; i < buildings.length; i++ )
		{
			noSlabProblem.addEntity( buildings[i] );
		}

		noSlabProblem.setGeneratedComment( getString( "issueNoSlabsDesc",
			args ) );

		ProblemCategory mainCat = getCategory( "INADEQUATE_INFO" );
		mainCat.addIssue( noSlabProblem );
		mainCat.setName( getString( "catInaddequateInfo" ) );
	}


	/**
	 * Enables custom valuation visualization.
	 * 
	 * @param problem The issue in question
	 * @param vi
	 */
	@Override
	public void visualize( Problem problem, VisualizerInterface vi )
	{
		String key = problem.getKey().toString();
		// Storey gap issues are recognised by the key prefix; the next token is the storey id, and
		// an optional further token is the hole index.
		if ( key.startsWith( "HOLE_IN_STOREY;" ) )
		{
			StringTokenizer tokenizer = new StringTokenizer( key, ";" );
			// Skips the prefix token.
			tokenizer.nextElement();

			try
			{
				int iid = Integer.parseInt( tokenizer.nextToken() );
				Entity storey =
					( (Model) ProductModelHandlingPlugin.getInstance().getCurrentModel() ).find( iid );
				// The storey must still be in storeyToStoreyAreaMap, which after reportEmptyAreas
				// holds only storeys with gaps.
				StoreyArea area = (StoreyArea) storeyToStoreyAreaMap.get( storey );
				if ( tokenizer.hasMoreElements() )
				{
					area.visualizeHole( vi, Integer.parseInt( tokenizer.nextToken() ) );
				}
				else
				{
					area.visualizeAllHoles( vi );
				}

				// The involved walls and columns are shown transparent over the drawn gap.
				vi.visualize( new TransparentVisualizationTask(
					problem.getAllInvolvedEntities() ) );
			}
			catch ( NumberFormatException nfe )
			{
				nfe.printStackTrace();
			}
		}
		else
		{
			// Other issues find their problems through the key stored by createProblemIssue or
			// createSpaceIssue; keys without an entry draw nothing here.
			Object spaceProblems = issueProblemMap.get( problem.getKey() );
			if ( spaceProblems instanceof Collection )
			{
				Collection values = (Collection) spaceProblems;
				visualization.configure( this, problem, values );
				vi.visualize( visualization );
			}
		}
	}


	/**
	 * Compares the space height and the required height after rounding both to the current length
	 * unit, so a height that rounds to the required value is not flagged.
	 */
	public static boolean isTooLowSpace( SSpace space, double requiredHeight )
	{
		// check space height
		double h = space.height.getDoubleValue();
		LengthFormat format = UnitSettingPlugin.getInstance().getLengthFormat();
		if ( format.getUnitType().getRoundedInternalValue( h ) <
			format.getUnitType().getRoundedInternalValue( requiredHeight ) )
		{
			return true;
		}

		return false;
	}


	/**
	 * Adds a low-space problem carrying both heights, which later decide its severity.
	 */
	private void checkLowSpace( SSpace space, SpaceProblems problems )
	{
		double requiredHeight = cpRequiredHeight.getDoubleValue();
		if ( isTooLowSpace( space, requiredHeight ) )
		{
			double spaceHeight = space.height.getDoubleValue();
			problems.addProblem( new LowSpaceProblem(
				space, new Double( spaceHeight ), new Double( requiredHeight ) ) );
		}
	}


	/**
	 * Groups connected segments, drops groups not longer than the threshold and converts the
	 * remaining groups into segment arrays.
	 * 
	 * @return the total length of the remaining groups
	 */
	public static double getSegmentGroups(
		Point[][] segGroup,
		ArrayList segmentGroups,
		double thresholdLength )
	{
		double totalLength = 0.0;
		ArrayList<Point[]> segmentGroup = new ArrayList<Point[]>();

		// collect segments into segments groups
		// so that two adjacent segments belong to the same group if they share
		// a common point.
		for ( int i = 0; i < segGroup.length; i++ )
		{
			// The last segment is compared with the first, so a group can close around the ring.
			int nextIndex = ( i + 1 ) % segGroup.length;
			segmentGroup.add( segGroup[i] );

			// if adjunct segments not connected, create new segmentgroup
			if ( !sharesEndpoint( segGroup, i, nextIndex ) )
			{
				segmentGroups.add( segmentGroup );
				segmentGroup = new ArrayList<Point[]>();
			}
		}

		// Worked example: segments A, B and C, where A touches B, B does not touch C, and C
		// touches A. The loop closes group [A, B] and leaves [C] open; because C shares an
		// endpoint with A, C is appended to the first group, giving one group [A, B, C].
		if ( !segmentGroup.isEmpty() )
		{
			// add the last segments to the first group when they connect to it,
			// otherwise create a new group
			if ( segmentGroups.isEmpty() || segGroup.length <= 2 ||
				!sharesEndpoint( segGroup, 0, segGroup.length - 1 ) )
			{
				// A separate group is made when no group was closed yet, when there are at most
				// two segments, or when the first and last segments do not touch.
				segmentGroups.add( segmentGroup );
			}
			else
			{
				( (ArrayList) segmentGroups.get( 0 ) ).addAll( segmentGroup );
			}
		}

		// remove segmentgroups from list that are too small
		for ( Iterator iter = segmentGroups.iterator(); iter.hasNext(); )
		{
			// Group length is the sum of its segment lengths, and a group equal to the threshold
			// is dropped too; threshold 500 drops a 500 group and keeps a 501 one.
			ArrayList segs = (ArrayList) iter.next();

			double length = 0.0;
			for ( Iterator segIter = segs.iterator(); segIter.hasNext(); )
			{
				Point[] seg = (Point[]) segIter.next();
				length += seg[0].distance( seg[1] );
			}

			if ( length <= thresholdLength )
			{
				iter.remove();
			}
			else
			{
				totalLength += length;
			}
		}

		// convert segment groups to Point[][][]
		for ( int i = 0; i < segmentGroups.size(); i++ )
		{
			// From here on the list holds Point[][] arrays instead of lists, which
			// UncoveredXYProblem draws directly.
			ArrayList segs = (ArrayList) segmentGroups.get( i );
			segmentGroups.set(
				i, segs.toArray( new Point[segs.size()][] ) );
		}
		// Only the kept groups count towards the returned length.
		return totalLength;
	}


	/**
	 * For each segment, searches a box spanning the segment from its z, set to the space bottom,
	 * up by the space height, once per near component class and with the search radius. Returns
	 * the hits as a sorted set without the space and without space groups.
	 */
	private Collection findComponentsAlongSegments(
		SSpace space,
		Point[][] segGroup,
		double searchRadius )
	{
		Set<SEntity> nearComponents = new TreeSet<SEntity>();

		BoundingBox bBox = new BoundingBox();
		double spaceHeight = space.height.getDoubleValue();

		Point groupPoint = new Point();
		Point groupMinPoint = new Point();
		Point groupMaxPoint = new Point();

		for ( int i = 0; i < segGroup.length; i++ )
		{
			// The box is reset to an inverted state per segment, so the first combine sets it.
			bBox.setLower( Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE );
			bBox.setUpper( -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE );

			for ( int segI = 0; segI < segGroup[i].length; segI++ )
			{
				groupPoint.set( segGroup[i][segI] );

				bBox.combine( groupPoint );
				// The raised copy of each endpoint extends the box upward by the space height.
				groupPoint.z += spaceHeight;
				bBox.combine( groupPoint );
			}
			bBox.getLower( groupMinPoint );
			bBox.getUpper( groupMaxPoint );

			for ( int c = 0; c < nearComponentClasses.length; ++c )
			{
				IComponent[] comps =
					ModelSearchTreePlugin.getInstance().search( groupMinPoint, groupMaxPoint,
						nearComponentClasses[c], searchRadius, 0.0 );
				for ( int compI = 0; compI < comps.length; compI++ )
				{
					if ( comps[compI] != space &&
						( !( comps[compI] instanceof SSpace ) || !( (SSpace) comps[compI] ).isSpaceGroup() ) )
					{
						nearComponents.add( (SEntity) comps[compI] );
					}
				}
			}
		}

		nearComponents.remove( space );

		for ( Iterator iter = nearComponents.iterator(); iter.hasNext(); )
		{
			SEntity sEntity = (SEntity) iter.next();
			if ( sEntity instanceof SSpace && ( (SSpace) sEntity ).isSpaceGroup() )
			{
				iter.remove();
			}
		}

		return nearComponents;
	}


	/**
	 * Sets both endpoints of every segment to the space's bottom elevation in place, so drawn
	 * lines and the component search start at that level.
	 */
	private static void setBottomElevation( Point[][] segGroup, SSpace space )
	{
		double z = QtoUtils.getBottomElevation( space, false );
		for ( int i = 0; i < segGroup.length; i++ )
		{
			segGroup[i][0].z = z;
			segGroup[i][1].z = z;
		}
	}


	/**
	 * Finds outer and inner boundary segments of the space that no horizontally bounding neighbour
	 * within max(500, 2 × tolerance) covers, groups them, and raises a boundary problem when the
	 * kept groups together, rounded to the length unit, exceed the segment length setting.
	 * Example: with a setting of 500 and groups of 400 and 800, the 400 group is dropped and 800
	 * is reported.
	 */
	private void checkUncoveredXY( SSpace space, SpaceProblems problems )
	{
		double tolerance = cpTolerance.getDoubleValue();
		double maxSepDist = Math.max( 500.0, cpTolerance.getDoubleValue() * 2.0 );
		// Must come before the search, since the shared filter compares against the space set
		// here.
		HORIZONTALLY_BOUNDING_FILTER.set( space );

		Collection nearComponents =
			getNearComponents( space, HORIZONTALLY_BOUNDING_FILTER, maxSepDist, 0.0 );

		Point[][] alignedSegments =
			GeomUtils.findSegmentsNotCoveredByComponents( space, nearComponents, tolerance, tolerance );
		Point[][] alignedHoleSegments =
			GeomUtils.findHoleSegmentsNotCoveredByComponents( space, nearComponents, tolerance, tolerance );
		setBottomElevation( alignedSegments, space );
		setBottomElevation( alignedHoleSegments, space );

		ArrayList segmentGroups = new ArrayList();
		ArrayList holeSegmentGroups = new ArrayList();

		double simpleLen = getSegmentGroups( alignedSegments, segmentGroups,
			cpSegmentLength.getDoubleValue() );
		double holeLen =
			getSegmentGroups( alignedHoleSegments, holeSegmentGroups,
				cpSegmentLength.getDoubleValue() );

		double totalLen =
			UnitSettingPlugin.getInstance().getLengthFormat().getUnitType()
				.getRoundedInternalValue( simpleLen + holeLen );
		if ( totalLen > cpSegmentLength.getDoubleValue() )
		{
			ArrayList segGroups = new ArrayList();
			segGroups.addAll( segmentGroups );
			segGroups.addAll( holeSegmentGroups );

			Set<SEntity> infoComponents = new TreeSet<SEntity>();
			// Components are looked up along all uncovered segments, including those whose groups
			// were dropped as too short.
			infoComponents.addAll( findComponentsAlongSegments( space, alignedSegments, maxSepDist ) );
			infoComponents.addAll( findComponentsAlongSegments( space, alignedHoleSegments, maxSepDist ) );

			problems.addProblem( new UncoveredXYProblem( space, infoComponents, segGroups, totalLen ) );
		}
	}


	/**
	 * @param aSpace the space
	 * @param aProblems the problem container of the space
	 * @param aTop check the top surface if true, the bottom surface otherwise
	 */
	private void checkUncoveredTopOrBottom( SSpace aSpace, SpaceProblems aProblems, boolean aTop )
	{
		double tolerance = cpTolerance.getDoubleValue();
		// The tolerance is passed as both the allowed gap and the tolerance, so both margins in
		// collectCoveredArea are equal.
		double gap = cpTolerance.getDoubleValue();

		try
		{
			Set<SEntity> infoComponents = new TreeSet<SEntity>();
			// A failed footprint gives -1 here, which makes the ratio negative and puts the space
			// in the not-touching class.
			double area = getWholeArea( aSpace, areaCache );
			double coveredArea =
				getCoveredArea( aSpace, infoComponents, tolerance, gap,
					aTop, topSurfaceFilter, areaCache );

			double areaRatio = coveredArea / area;
			// Classes by covered share: 98 % or more passes, below 1 % is type 0 (MAJOR), up to 15
			// % is type 1 (NORMAL), and anything else is type 2 (MINOR); e.g. 3 of 10 covered
			// gives 0.3 and type 2.
			if ( areaRatio >= 0.98 )
			{
				return;
			}

			// A second, wider pass with margins near 1000 and 5000 finds the smallest gap to any
			// facing surface, and may add more components to the information set.
			double minDistance =
				computeCoveredArea( aSpace, infoComponents, aTop, topSurfaceFilter, areaCache );
			if ( areaRatio < 0.01 )
			{
				aProblems.addProblem( new UncoveredTopOrBottomProblem(
					aSpace, 0, infoComponents, aTop, minDistance, coveredArea, area ) );
			}
			else if ( areaRatio <= 0.15 )
			{
				aProblems.addProblem( new UncoveredTopOrBottomProblem(
					aSpace, 1, infoComponents, aTop, minDistance, coveredArea, area ) );
			}
			else
			{
				aProblems.addProblem( new UncoveredTopOrBottomProblem(
					aSpace, 2, infoComponents, aTop, minDistance, coveredArea, area ) );
			}
		}
		catch ( Exception e )
		{
			// Failures are printed, and the space then gets no coverage problem for this side.
			e.printStackTrace();
		}
	}


	/**
	 * Searches for model geometries that intersect the given space and creates a space problem if
	 * any intersections are found. The space problem is added to the given problem container.
	 * 
	 * @param aSpace the space
	 */
	private void checkIntersections(
		SSpace aSpace,
		Collection nearComponents,
		SpaceProblems problems )
	{
		double intersectingArea = 0.0;
		double componentsInsideArea = 0.0;
		// Intersections of 0.01 or less, rounded to the area unit, are ignored.
		double minArea =
			UnitSettingPlugin.getInstance().getAreaFormat().getUnitType()
				.getRoundedInternalValue( 0.01 );

		// intersecting components
		double tolerance = cpTolerance.getDoubleValue();

		ArrayList<SEntity> intersections = new ArrayList<SEntity>();
		ArrayList<SEntity> componentsInside = new ArrayList<SEntity>();
		ArrayList<SEntity> similarSpaces = new ArrayList<SEntity>();

		double spaceArea = aSpace.area.getDoubleValue();
		boolean spaceIncluded = false;
		boolean spaceIncludedInsideComponents = false;

		// checking for near intersecting spaces and components
		for ( Iterator iter = nearComponents.iterator(); iter.hasNext(); )
		{
			SEntity otherComponent = (SEntity) iter.next();

			// The polygons are first measured with no tolerance. If they cover more than 90 % of
			// the other component's footprint, it counts as fully inside; otherwise the area is
			// measured again, dropping slivers thinner than the tolerance.
			Point[][] zeroAreas = GeomUtils.findIntersectingPolygons( aSpace, otherComponent );
			double totalArea =
				LayoutPlugin.getArea( LayoutPlugin.getArea( otherComponent ) );
			double intArea = getAreaAboveTolerance( zeroAreas, 0.0 );

			boolean fullyInside = true;
			if ( totalArea * 0.9 >= intArea )
			{
				fullyInside = false;
				intArea = getAreaAboveTolerance( zeroAreas, tolerance );
			}

			// Fully inside components are considered even when their area is tiny.
			if ( intArea > minArea || fullyInside )
			{
				double height = getIntersectionHeight( aSpace, otherComponent );
				// Only overlaps more than 5 high count, so components that merely touch above or
				// below are ignored.
				if ( height > 5.0 )
				{
					// Two spaces have the same shape when the overlap exceeds 99 % of both
					// footprints and their areas differ by less than 1 % of the space area; e.g.
					// areas 20 and 20.1 with an overlap of 19.9 give 19.899 < 19.9, 19.8 < 19.9
					// and 0.1 < 0.2, so they match.
					if ( otherComponent instanceof SSpace && totalArea * 0.99 < intArea &&
						spaceArea * 0.99 < intArea &&
						Math.abs( totalArea - spaceArea ) < spaceArea * 0.01 )
					{
						SSpace otherSpace = (SSpace) otherComponent;
						// nearly identical spaces at about the same elevation are duplicates
						double z1 = QtoUtils.getBottomElevation( aSpace, false );
						double z2 = QtoUtils.getBottomElevation( otherSpace, false );

						// Matching shapes whose bottoms lie within 500 of each other are
						// duplicates; otherwise they are ordinary intersections.
						if ( Math.abs( z1 - z2 ) < 500.0 )
						{
							similarSpaces.add( otherComponent );
						}
						else
						{
							intersections.add( otherComponent );
							intersectingArea += intArea;
						}

						spaceIncluded = true;
					}
					else if ( fullyInside &&
						QtoUtils.getHeight( otherComponent ) * 0.7 < height )
					{
						// Reached when the component is fully inside in plan and the shared height
						// exceeds 70 % of its own height, e.g. 2200 of a 3000 high column.
						componentsInside.add( otherComponent );
						componentsInsideArea += intArea;

						spaceIncludedInsideComponents |= otherComponent instanceof SSpace;
					}
					else
					{
						intersections.add( otherComponent );
						intersectingArea += intArea;
						spaceIncluded |= otherComponent instanceof SSpace;
					}
				}
			}
		}

		// check total area intersections of the space
		// total area intersection problem
		intersectingArea =
			UnitSettingPlugin.getInstance().getAreaFormat().getUnitType()
				.getRoundedInternalValue( intersectingArea );
		// The summed area is rounded to the area unit before it is compared with the same minimum.
		if ( intersectingArea > minArea )
		{
			problems.addProblem( new IntersectionProblem( aSpace, intersections,
				intersectingArea, false, spaceIncluded ) );
		}

		// space inside components problem
		if ( !componentsInside.isEmpty() )
		{
			// Components inside are reported apart from crossing ones; when both problems get the
			// same code, the holder keeps only the first.
			problems.addProblem( new IntersectionProblem( aSpace, componentsInside,
				componentsInsideArea, true, spaceIncludedInsideComponents ) );
		}

		// space covers another space
		if ( !similarSpaces.isEmpty() )
		{
			problems.addProblem( new DuplicateProblem( aSpace, similarSpaces ) );
		}
	}


	/**
	 * Returns the vertical extent of the overlap from the interference detector, or 0 when it
	 * reports none. For two spaces both lower than 1, bottoms within 5 of each other give a fixed
	 * 10, which passes the more-than-5 test in checkIntersections.
	 */
	private double getIntersectionHeight( SSpace aSpace, SEntity otherComponent )
	{
		double hi = 0.0;
		if ( otherComponent instanceof SSpace &&
			aSpace.height.getDoubleValue() < 1.0 &&
			( (SSpace) otherComponent ).height.getDoubleValue() < 1.0 )
		{
			// heights are so low that normal algorithm won't find any
			// intersections
			// condition when spaces at same bottom elevation
			Point pt = new Point();

			ModelSearchTreePlugin.getInstance().getBounds( aSpace, pt, null );
			double z1 = pt.z;

			ModelSearchTreePlugin.getInstance().getBounds( otherComponent, pt, null );
			double z2 = pt.z;

			if ( Math.abs( z1 - z2 ) < 5.0 )
			{
				// spaces at the same elevation, and so much close that they
				// deemed to be intersecting
				hi = 10.0;
			}
		}
		else
		{
			IntersectionInformation ii =
				Java3dInterface.getInstance().getInterferenceDetector().getIntersectionInfo(
					aSpace.getGeometry(),
					otherComponent.getGeometry() );
			if ( ii != null )
			{
				hi = ii.getHeight();
			}
		}
		return hi;
	}


	/**
	 * Sums, without tolerance, the plan areas the component shares with each entity of the
	 * collection.
	 */
	public static double getIntersectionTotalArea( SEntity component, Collection components )
	{
		double area = 0.0;
		for ( Iterator iter = components.iterator(); iter.hasNext(); )
		{
			SEntity object = (SEntity) iter.next();
			Point[][] secs = GeomUtils.findIntersectingPolygons( component, object );
			area += getAreaAboveTolerance( secs, 0.0 );
		}

		return area;
	}


	/**
	 * Returns the area covered by the given polygons, ignoring polygons that are too small or too
	 * narrow for the given tolerance.
	 * 
	 * @param polygons
	 * @param tolerance the minimum size of a polygon that will be included in the area
	 * @return the surface area of all the included polygons
	 */
	private static double getAreaAboveTolerance( Point[][] polygons, double tolerance )
	{
		double toleranceArea = tolerance * tolerance;
		double totalArea = 0.0;

		for ( int i = 0; i < polygons.length; i++ )
		{
			double polygonArea = GeomUtils2D.polygonArea( polygons[i] );
			if ( polygonArea > toleranceArea )
			{
				// Polygons under 100000 are also tested for shape: the short side of their minimum
				// bounding box must exceed the tolerance, and the area must exceed the tolerance
				// times short plus long side. With tolerance 100, a 50 × 1900 strip fails on its
				// 50 side, while a 200 × 400 piece passes since 80000 > 600 × 100.
				if ( polygonArea < 100000.0 && tolerance > 0.0 )
				{
					Point[] boundingBox = RotatingCalipers.minimumAreaBoundingBox2D( polygons[i] );
					Point[] segBB = RotatingCalipers.getShorterBoundingBoxSegment( boundingBox );

					double bbArea = segBB[0].distanceSquared( segBB[1] );
					if ( bbArea > toleranceArea )
					{
						segBB = RotatingCalipers.getLongerBoundingBoxSegment( boundingBox );

						double bbPerimeter =
							Math.sqrt( segBB[0].distanceSquared( segBB[1] ) ) + Math.sqrt( bbArea );

						if ( polygonArea > bbPerimeter * tolerance )
						{
							// Areas are converted from square millimetres to the internal area
							// unit before summing.
							totalArea += AreaUnitType.SQUARE_MILLIMETER.getInternalValue( polygonArea );
						}

					}

				}
				else
				{
					// the area of this polygon is bigger then the tolerance
					// then add it to the area
					totalArea += AreaUnitType.SQUARE_MILLIMETER.getInternalValue( polygonArea );
				}

			}
		}
		return totalArea;
	}


	/**
	 * Returns the entities that the search tree finds within range of the component and that the
	 * filter accepts, as a sorted set without the component itself.
	 */
	public static Collection getNearComponents(
		SEntity component,
		EntityFilterInterface filter,
		double range,
		double elevationFilteringHint )
	{
		Set nearComponents = new TreeSet();
		ModelSearchTreePlugin.getInstance().search(
			component, filter, range, elevationFilteringHint, nearComponents );
		nearComponents.remove( component );
		return nearComponents;
	}


	/**
	 * Draws an arrow at elevation z pointing to (x, y) from the direction of the space's center.
	 */
	private static void drawArrow(
		VisualizationInterface vi,
		Color3f color,
		SSpace space,
		double x,
		double y,
		double z )
	{
		// get the space center
		Point minPt = new Point();
		Point maxPt = new Point();
		ModelSearchTreePlugin.getInstance().getBounds( space, minPt, maxPt );

		Point center = new Point();
		Point arrowPoint = new Point( x, y, 0.0 );
		center.interpolate( minPt, maxPt, 0.5 );

		Vector3d v = new Vector3d();
		v.sub( arrowPoint, center );
		v.z = 0.0;
		double len = v.length();
		// When the point is at the space centre, the arrow points along -X.
		if ( len == 0.0 )
		{
			v.set( -1.0, 0.0, 0.0 ); // - X axis
		}
		else
		{
			v.scale( 1.0 / len );
		}

		// shorten the positions so that the arrow points to the
		// center of the problem
		center.scaleAdd( -2000.0, v, arrowPoint );
		arrowPoint.scaleAdd( -500.0, v, arrowPoint );

		// The head wings are a tenth of the shaft turned by ±45°: for a 1500 shaft along +X, d1 is
		// 150 and d2 is 0, so the wings end at (-150, -150) and (-150, 150) from the tip.
		double d1 = 0.1 * ( arrowPoint.x - center.x );
		double d2 = 0.1 * ( arrowPoint.y - center.y );

		// lineBuffer is shared by all calls, so it is filled and handed over under one lock.
		synchronized ( lineBuffer )
		{
			lineBuffer[0][0].set( center.x, center.y, z );
			lineBuffer[0][1].set( arrowPoint.x, arrowPoint.y, z );

			lineBuffer[1][0].set( arrowPoint.x, arrowPoint.y, z );
			lineBuffer[1][1].set( arrowPoint.x + d2 - d1, arrowPoint.y - d1 - d2, z );

			lineBuffer[2][0].set( arrowPoint.x, arrowPoint.y, z );
			lineBuffer[2][1].set( arrowPoint.x - d2 - d1, arrowPoint.y + d1 - d2, z );

			vi.addLines( lineBuffer, color, 0.0f, 3.0f );
		}
	}


	/**
	 * Scratch buffer of three two-point lines: the shaft and the two head wings.
	 */
	private static final Point[][] lineBuffer = new Point[][] {
		{ new Point(), new Point() }, { new Point(), new Point() },
		{ new Point(), new Point() }, };

	/**
	 * Two segments touch when any pair of endpoints agrees within 2 in every coordinate.
	 */
	private static boolean sharesEndpoint( Point[][] segGroup, int i, int j )
	{
		return segGroup[j][0].epsilonEquals( segGroup[i][0], 2.0 ) ||
			segGroup[j][0].epsilonEquals( segGroup[i][1], 2.0 ) ||
			segGroup[j][1].epsilonEquals( segGroup[i][0], 2.0 ) ||
			segGroup[j][1].epsilonEquals( segGroup[i][1], 2.0 );
	}


	/**
	 * Returns the cached footprint, or builds and caches it; a build failure yields null and
	 * caches nothing, so the next call tries again.
	 */
	private static EntityFootprint getFootprint( SEntity component, HashMap cache )
	{
		EntityFootprint footprint = (EntityFootprint) cache.get( component );
		if ( footprint == null )
		{
			try
			{
				footprint = new EntityFootprint( component );
				cache.put( component, footprint );
			}
			catch ( Exception e )
			{
				// something (probably a model error) caused an exception
			}
		}
		return footprint;
	}


	/**
	 * Plan area of the component's footprint, or -1 when no footprint could be built.
	 */
	public static double getWholeArea( SEntity component, HashMap cache )
	{
		EntityFootprint footprint = getFootprint( component, cache );
		if ( footprint != null )
		{
			return footprint.getArea();
		}
		else
		{
			return -1.0;
		}
	}


	/**
	 * Collects into a fresh area the parts of the component's top or bottom that facing surfaces
	 * cover within the margins, and returns the size of that area; the covering entities are added
	 * to infoComponents.
	 */
	public static double getCoveredArea(
		SEntity component,
		Set infoComponents,
		double allowedGap, // vertical distance when not touching the
		// component
		double tolerance,
		boolean topSurface,
		EntityFilterInterface filter,
		HashMap cache )
	{
		Area coveredArea = new Area();
		collectCoveredArea( component, infoComponents, allowedGap, tolerance, topSurface, filter,
			cache, coveredArea );
		return LayoutPlugin.getArea( coveredArea );
	}


	static void collectCoveredArea(
		SEntity component,
		Set infoComponents,
		double allowedGap,
		double tolerance,
		boolean topSurface,
		EntityFilterInterface filter,
		HashMap cache,
		Area coveredArea )
	{
		// For a top, the allowed drop below the surface is the tolerance and the rise above it is
		// the allowed gap; for a bottom they swap. Each margin is widened by 0.01, so a tolerance
		// of 50 gives 50.01.
		double maximumErrorMargin = ( topSurface ? tolerance : allowedGap ) + 0.01;
		double maximumCorrectMargin = ( topSurface ? allowedGap : tolerance ) + 0.01;
		accumulateCoverage( component, infoComponents, maximumErrorMargin, maximumCorrectMargin,
			topSurface, coveredArea, filter, cache );
	}


	/**
	 * Computes a minimum distance by which the top or bottom surface of the component fails to
	 * touch the components above or below it.
	 * 
	 * @param component The component to be queried.
	 * @param infoComponents The components covering the target object.
	 * @param topSurface Do the tests on top if true, or on the bottom when false.
	 * @param filter Specifies which components are of interest.
	 * @param cache A cache for storing geometric descriptions.
	 * @return The minimum distance in millimetres or
	 *         <code>Double.MAX_VALUE</code>
	 *         if no overlapping components are found.
	 */
	static double computeCoveredArea(
		SEntity component,
		Set infoComponents,
		boolean topSurface,
		EntityFilterInterface filter,
		HashMap cache )
	{
		// Wide fixed margins of 1000 and 5000, plus 0.01; only the returned distance is used, and
		// the collected area is discarded.
		double maximumErrorMargin = ( topSurface ? 1000.0 : 5000.0 ) + 0.01;
		double maximumCorrectMargin = ( topSurface ? 5000.0 : 1000.0 ) + 0.01;
		Area dummyArea = new Area();
		return accumulateCoverage( component, infoComponents, maximumErrorMargin, maximumCorrectMargin,
			topSurface, dummyArea, filter, cache );
	}


	/**
	 * @param component
	 * @param infoComponents
	 * @param maximumErrorMargin
	 * @param maximumCorrectMargin
	 * @param topSurface
	 * @param coveredArea
	 * @param filter
	 * @param cache
	 * @return minimal distance between component's relevant surface and surface of any overlapping
	 *         component (voids cutting into any part <b>not</b> covering component's relevant
	 *         surface are not taken into account).
	 */
	private static double accumulateCoverage(
		SEntity component,
		Set infoComponents,
		double maximumErrorMargin,
		double maximumCorrectMargin,
		boolean topSurface,
		Area coveredArea,
		EntityFilterInterface filter,
		HashMap cache )
	{
		// Double.MAX_VALUE remains when no covering surface is found.
		double gapDistance = Double.MAX_VALUE;
		EntityFootprint original = getFootprint( component, cache );
		ArrayList<SEntity> overlappingComponents =
			findCandidateEntities( component, maximumErrorMargin, maximumCorrectMargin,
				topSurface, filter, cache );
		// The count is taken before the loop, so parts appended during it are not expanded again.
		int overlappingCount = overlappingComponents.size();

		for ( int i = 0; i < overlappingCount; ++i )
		{
			// add components related to the overlapping component by
			// aggregation.
			overlappingComponents.addAll(
				overlappingComponents.get( i )
					.getRelated( SDecomposes.class, true, SEntity.class ) );
		}

		for ( SEntity nearEntity : overlappingComponents )
		{
			EntityFootprint nearFootprint = getFootprint( nearEntity, cache );
			// Takes the surface facing the component: the bottom of an entity above when checking
			// a top, and the top of an entity below when checking a bottom.
			HorizontalSurface surface = nearFootprint.getSurface( !topSurface );
			if ( surface == null )
			{
				continue; // ignore non-horizontal overlapping components
			}

			Area nearArea = nearFootprint.getFootprint();
			if ( nearArea.isEmpty() )
			{
				continue;
			}

			Area coverage = new Area();
			double measuredDistance =
				surface.getMinDistance( original, maximumErrorMargin, maximumCorrectMargin, coverage );

			// A wall or column next to a wall that gives no coverage may still be covered through
			// that wall's openings: each opening's surface on the same side is measured, and only
			// the part within the opening's plan area counts.
			if ( ( component instanceof SWall || component instanceof SColumn ) &&
				nearEntity instanceof SWall && coverage.isEmpty() )
			{
				// No coverage found: check the openings of the nearby wall.
				SortedSet openings = nearEntity.getRelated( SVoids.class, false, SOpening.class );
				nearEntity.getRelated( SPartiallyVoids.class, false, SOpening.class, 1, openings );

				for ( Iterator openingIter = openings.iterator(); openingIter.hasNext(); )
				{
					SOpening opening = (SOpening) openingIter.next();
					HorizontalSurface openingSurface = getFootprint( opening, cache ).getSurface(
						topSurface );
					if ( openingSurface != null )
					{
						Area openingCoverage = new Area();
						// The normal is flipped only for this measurement and restored right
						// after, because the surface object stays cached in the footprint.
						openingSurface.surfaceNormal.negate();
						double openingDistance = openingSurface.getMinDistance( original,
							maximumErrorMargin, maximumCorrectMargin, openingCoverage );
						openingSurface.surfaceNormal.negate();

						openingCoverage.intersect( LayoutPlugin.getArea( opening ) );
						if ( !openingCoverage.isEmpty() )
						{
							gapDistance = Math.min( gapDistance, openingDistance );
							coverage.add( openingCoverage );
						}
					}
				}
			}

			if ( !coverage.isEmpty() )
			{
				// For a wall, coverage of the surface over the wall's own voiding openings is
				// added as well.
				if ( component instanceof SWall )
				{
					// Add the coverage measured for the voids of the wall
					// currently investigated.
					Iterator openingIter =
						component.getRelated( SVoids.class, false, SOpening.class ).iterator();
					while ( openingIter.hasNext() )
					{
						SOpening opening = (SOpening) openingIter.next();
						EntityFootprint openingFootprint = getFootprint( opening, cache );
						Area correctionArea = new Area();
						double openingDistance =
							surface.getMinDistance( openingFootprint, maximumErrorMargin,
								maximumCorrectMargin, correctionArea );
						if ( !correctionArea.isEmpty() )
						{
							gapDistance = Math.min( gapDistance, openingDistance );
							coverage.add( correctionArea );
						}
					}
				}

				// Do not take into account possible overhanging parts of the
				// overlapping component
				coverage.intersect( nearArea );

				// Coverage is clipped to the covering entity's plan footprint, so overhangs do not
				// count; only then are its distance and the entity recorded.
				if ( !coverage.isEmpty() )
				{
					gapDistance = Math.min( gapDistance, measuredDistance );
					coveredArea.add( coverage );
					infoComponents.add( nearEntity );
				}
			}
		}
		return gapDistance;
	}


	/**
	 * Rethrows the given throwable without wrapping it.
	 */
	@SuppressWarnings( "unchecked" )
	static private <T extends Throwable> RuntimeException rethrow( final Throwable e ) throws T
	{
		// The cast to T is erased at run time, so the original throwable propagates as it is; the
		// return type lets callers write throw rethrow(e), although this line never returns.
		throw (T) e;
	}


	/**
	 * Finds entities that may overlap or touch the given component, sorted by the difference
	 * between the top or bottom of the component and the proximate surface of the sorted entity.
	 * 
	 * @param entity The component which is used as a basis for finding entities situated near by.
	 * @param lowerTolerance The allowed gap below the component in millimetres.
	 * @param upperTolerance The allowed gap above the component in millimetres.
	 * @param topSurface boolean Should the top or bottom surface be used as a basis for sorting.
	 * @param filter an additional filter for filtering out unwanted components
	 * @param entityFootprints A cache for storing geometric descriptions.
	 * @return Overlapping components sorted in the order of vertical gap.
	 */
	private static ArrayList<SEntity> findCandidateEntities(
		final SEntity entity,
		final double lowerTolerance,
		final double upperTolerance,
		final boolean topSurface,
		final EntityFilterInterface filter,
		final HashMap entityFootprints )
	{
		final EntityFootprint entDesc = getFootprint( entity, entityFootprints );
		// The reference height is the component's top or bottom bound.
		final double targetZ = topSurface ? entDesc.getUpperZ() : entDesc.getLowerZ();

		EntityFilterInterface itemFilter = new EntityFilterInterface()
		{

			private static final long serialVersionUID = 1L;


			@Override
			public boolean accept( Entity genericItem )
			{
				if ( genericItem instanceof SSpace && ( (SSpace) genericItem ).isSpaceGroup() )
				{
					return false;
				}

				// A candidate must differ from the entity, pass the filter, have an overlapping
				// plan bounding rectangle, and overlap vertically within the tolerances.
				if ( genericItem != entity && filter.accept( genericItem ) )
				{
					SEntity item = (SEntity) genericItem;
					EntityFootprint itemDesc = getFootprint( item, entityFootprints );
					if ( entDesc.overlapsXY( itemDesc ) &&
						entDesc.overlapsVertically( itemDesc, lowerTolerance, upperTolerance ) )
					{
						return true;
					}
				}
				return false;
			}
		};

		// Sort the overlapping entities by the distance between the target z
		// and the facing side of each entity.
		Comparator sorter = new Comparator()
		{
			public int compare( Object candidate1, Object candidate2 )
			{
				EntityFootprint entityDesc1 = getFootprint( (SEntity) candidate1, entityFootprints );
				EntityFootprint entityDesc2 = getFootprint( (SEntity) candidate2, entityFootprints );

				// Sort key is the distance from the reference height to the candidate's facing
				// side, its bottom when checking a top; e.g. with a top at 3000, candidates with
				// bottoms at 3000 and 3200 sort as 0 and 200.
				double gapDiff1 =
					Math.abs( targetZ -
						( topSurface ? entityDesc1.getLowerZ() : entityDesc1.getUpperZ() ) );
				double gapDiff2 =
					Math.abs( targetZ -
						( topSurface ? entityDesc2.getLowerZ() : entityDesc2.getUpperZ() ) );

				return Double.compare( gapDiff1, gapDiff2 );
			}
		};

		final SModel model =
			ProductModelHandlingPlugin.getInstance().getCurrentModel();
		// Elements and spaces are gathered in separate queries and joined before sorting.
		Enumeration overlappingList =
			model.getEntities( SElement.class, itemFilter );
		Enumeration virtualOverlappingList =
			model.getEntities( SSpace.class, itemFilter );
		ArrayList<SEntity> resultList = Collections.list( overlappingList );
		resultList.addAll( Collections.list( virtualOverlappingList ) );
		Collections.sort( resultList, sorter );
		return resultList;
	}


	/**
	 * True only when the component has no CSG geometry and has a plain extrusion without cuts,
	 * voids or partial voids, whose two-point route runs vertically upward after toRoot and whose
	 * profile lies at z 0. When the route has two points they are written, transformed, into
	 * route, which must hold at least two slots.
	 */
	protected static boolean hasSimpleXYExtrusion(
		SEntity component,
		Transform3D toRoot,
		Point[] route )
	{
		CSGSolid csgGeom = (CSGSolid) GeomUtils.getGeometry( component, CSGSolid.class );
		Extrusion geom = (Extrusion) GeomUtils.getGeometry( component, Extrusion.class );

		if ( csgGeom != null || !( geom != null && geom.getRelated( Cuts.class, false ).isEmpty() &&
			component.getRelated( SVoids.class, false ).isEmpty() &&
			component.getRelated( SPartiallyVoids.class, false ).isEmpty() ) )
		{
			return false;
		}

		Point[] center = geom.route.getOuterCurve();
		if ( center.length == 2 )
		{
			for ( int i = 0; i < center.length; i++ )
			{
				route[i] = new Point( center[i] );
				toRoot.transform( route[i] );
			}
			Vector3d height = new Vector3d( route[1] );
			height.sub( route[0] );
			if ( Math.abs( height.x ) < PLANE_TOLERANCE &&
				Math.abs( height.y ) < PLANE_TOLERANCE && height.z > PLANE_TOLERANCE )
			{
				Point[] vertices = geom.profile.getOuterCurve();
				for ( int i = 0; i < vertices.length; i++ )
				{
					if ( Math.abs( vertices[i].z ) > PLANE_TOLERANCE )
					{
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * A plane through a point with a normal, identified by its normalized equation and carrying
	 * the summed area of the triangles on it; compareTo puts heavier planes first.
	 */
	private static class WeightedPlane implements Comparable
	{
		private final Point3d point;
		private final Vector3d normal;
		private final Point4d planeEquation;
		private final int hash;
		private double weight = 0.0;
		/**
		 * Shared scratch tuple, used only while the constructor computes the hash.
		 */
		private static final Point4i hashPoint = new Point4i();


		private WeightedPlane( Point3d point, Vector3d normal )
		{
			this.point = point;
			this.normal = normal;
			// d is the plane offset n·p, and the equation (n, -d) is divided by d unless the plane
			// passes through the origin, so one plane reached from different points gets one
			// equation. E.g. normal (0, 0, 1) through z 3000 gives d 3000 and the equation (0, 0,
			// 1/3000, -1).
			double d = point.x * normal.x + point.y * normal.y + point.z * normal.z;
			if ( Math.abs( d ) < 1.0e-9 )
			{
				d = 0.0;
			}

			planeEquation = new Point4d( normal.x, normal.y, normal.z, -d );
			if ( d != 0.0 )
			{
				planeEquation.scale( 1.0 / d );
			}
			// The hash uses the equation scaled by 1e9 and truncated, while equals compares within
			// 1e-9.
			hashPoint.set( (int) ( planeEquation.x * 1.0e9 ), (int) ( planeEquation.y * 1.0e9 ),
				(int) ( planeEquation.z * 1.0e9 ), (int) ( planeEquation.w * 1.0e9 ) );
			hash = hashPoint.hashCode();
		}


		private Vector3d getNormal()
		{
			return normal;
		}


		private Point3d getPoint()
		{
			return point;
		}


		@Override
		public int hashCode()
		{
			return hash;
		}


		@Override
		public boolean equals( Object other )
		{
			if ( this == other )
			{
				return true;
			}
			if ( other == null )
			{
				return false;
			}
			if ( getClass() != other.getClass() )
			{
				return false;
			}
			final WeightedPlane otherObj = (WeightedPlane) other;
			if ( planeEquation == null )
			{
				if ( otherObj.planeEquation != null )
				{
					return false;
				}
			}
			else if ( !planeEquation.epsilonEquals( otherObj.planeEquation, 1.0e-9 ) )
			{
				return false;
			}
			return true;
		}


		@Override
		public int compareTo( Object other )
		{
			if ( other instanceof WeightedPlane )
			{
				// Swapping the arguments gives descending weight order.
				return Double.compare( ( (WeightedPlane) other ).weight, weight );
			}
			else
			{
				return 0;
			}
		}


		/**
		 * Groups the component's non-vertical triangles into planes and returns them heaviest
		 * first; throws when the component has no triangles at all.
		 */
		private static WeightedPlane[] collectPlanes( SEntity component )
		{
			TriangleIterator iterator =
				Java3dPlugin.getInstance().getSceneModel()
					.getTriangleIterator( component );
			if ( !iterator.hasNext() )
			{
				throw new IllegalArgumentException( "Component doesn't have geometry" );
			}

			Vector3d edge1 = new Vector3d();
			Vector3d edge2 = new Vector3d();
			Vector3d normal = new Vector3d();
			Point3d apex = new Point3d();
			Point3d p1 = new Point3d();
			Point3d p2 = new Point3d();

			HashMap<WeightedPlane, WeightedPlane> planes =
				new HashMap<WeightedPlane, WeightedPlane>( 31 );
			while ( iterator.hasNext() )
			{
				iterator.next( apex, p1, p2 );
				edge1.sub( p1, apex );
				edge2.sub( p2, apex );
				normal.cross( edge1, edge2 );
				double squaredArea = normal.lengthSquared();
				// Triangles with a squared cross product of 10000 or less, that is an area of 50
				// or less, are skipped.
				if ( squaredArea > 10000 )
				{
					normal.normalize();
					// Normals are turned upward, so the top and bottom faces of a slab give planes
					// with the same orientation; only faces with an upward component above
					// PLANE_TOLERANCE stay, so vertical faces drop out.
					if ( normal.z < 0.0 )
					{
						normal.negate();
					}
					if ( normal.z > PLANE_TOLERANCE )
					{
						WeightedPlane plane = new WeightedPlane( new Point( apex ), new Vector3d( normal ) );
						WeightedPlane stored = planes.get( plane );
						if ( stored != null )
						{
							plane = stored;
						}
						else
						{
							planes.put( plane, plane );
						}
						// Half the cross product length is the triangle area, which is added to
						// the plane's weight.
						double area = 0.5 * Math.sqrt( squaredArea );
						plane.weight += area;
					}
				}
			}

			Collection planeList = planes.values();
			WeightedPlane[] planeCollection =
				(WeightedPlane[]) planeList.toArray( new WeightedPlane[planeList.size()] );
			Arrays.sort( planeCollection );
			return planeCollection;
		}
	}

	/**
	 * The dominant top or bottom plane of a component, used to measure how far faces of another
	 * component lie from it.
	 */
	private static class HorizontalSurface
	{
		// cosine of pi minus one degree
		private final static double maxAngleCos =
			Math.cos( 3.12413936106985 );

		private final Point3d surfacePoint;
		private final Vector3d surfaceNormal;


		/**
		 * Starting from the heaviest plane, moves on to each later plane with at least 1 % of that
		 * weight that lies more than 0.01 further along the current plane's normal for a top, or
		 * against it for a bottom; the first lighter plane ends the scan. The normal is then
		 * turned up for a top and down for a bottom.
		 */
		HorizontalSurface( SEntity component, boolean topSurface )
		{
			WeightedPlane[] planes = WeightedPlane.collectPlanes( component );
			int index = 0;
			// No upward-facing plane means no top or bottom; getSurface turns this into null.
			if ( planes.length == 0 )
				throw new IllegalArgumentException( "Component doesn't have horizontal triangles" );

			if ( planes.length > 1 )
			{
				/*
				 * Among the planes with at least a hundredth of the weight of the heaviest one,
				 * pick the topmost (or bottommost) plane.
				 */
				final double minWeight = planes[0].weight / 100.0;
				Vector3d connectingVector = new Vector3d();

				for ( int i = 1; i < planes.length; ++i )
				{
					if ( planes[i].weight < minWeight )
					{
						break; // uncommon surface
					}
					connectingVector.sub( planes[i].getPoint(), planes[index].getPoint() );
					double dotProduct = connectingVector.dot( planes[index].getNormal() );
					if ( ( topSurface && dotProduct > 0.01 ) ||
						( !topSurface && dotProduct < -0.01 ) )
					{
						index = i;
					}
				}
			}
			surfacePoint = planes[index].getPoint();
			surfaceNormal = planes[index].getNormal();
			if ( ( topSurface && surfaceNormal.z < 0.0 ) || ( !topSurface && surfaceNormal.z > 0.0 ) )
			{
				surfaceNormal.negate();
			}
		}


		private boolean isHorizontal()
		{
			return Math.abs( surfaceNormal.x ) < 0.0001 && Math.abs( surfaceNormal.y ) < 0.0001;
		}


		/**
		 * Computes the approximate smallest distance between the surface and any bounding polygon
		 * of the given component.
		 */
		double getMinDistance(
			EntityFootprint original,
			double maximumErrorMargin,
			double maximumCorrectMargin,
			Area coveredArea )
		{
			double minimumDistance = Double.MAX_VALUE;
			SEntity component = original.getEntity();
			if ( isHorizontal() )
			{
				// horizontal surfaces are measured like any other
			}
			// Decomposed parts are measured first and the component itself last, all feeding the
			// same covered area and running minimum.
			SortedSet related = component.getRelated( SDecomposes.class, true, SEntity.class );
			for ( Iterator iter = related.iterator(); iter.hasNext(); )
			{
				SEntity part = (SEntity) iter.next();
				minimumDistance =
					measureEntity( part, minimumDistance, maximumErrorMargin,
						maximumCorrectMargin, coveredArea );
			}
			minimumDistance =
				measureEntity( component, minimumDistance, maximumErrorMargin,
					maximumCorrectMargin, coveredArea );
			return minimumDistance;
		}


		/**
		 * Goes over the component's triangles and keeps those parallel to and facing this surface.
		 * It tracks the smallest absolute distance to the surface plane, and unites into
		 * coveredArea the plan areas of triangles whose signed distance lies between
		 * -maximumErrorMargin and maximumCorrectMargin.
		 */
		private double measureEntity(
			SEntity component,
			double originalDistance,
			double maximumErrorMargin,
			double maximumCorrectMargin,
			Area coveredArea )
		{
			double shortestDistance = originalDistance;
			TriangleIterator iterator =
				Java3dPlugin.getInstance().getSceneModel()
					.getTriangleIterator( component );
			// A component without triangles leaves the distance unchanged.
			if ( iterator.size() == 0 )
			{
				return shortestDistance;
			}

			component.getGlobalTransformation();

			Vector3d edge1 = new Vector3d();
			Vector3d edge2 = new Vector3d();
			Vector3d triangleNormal = new Vector3d();
			Vector3d connectingVector = new Vector3d();
			Point3d apex = new Point3d();
			Point3d p1 = new Point3d();
			Point3d p2 = new Point3d();
			ModelSearchTreePlugin.getInstance().getBounds( component, apex, p1 );
			double bottomZ = apex.z;
			double topZ = p1.z;

			final int initialSize = 256;
			ArrayList<Area> relevantAreas = new ArrayList<Area>( initialSize );
			while ( iterator.hasNext() )
			{
				// Investigate the triangles; the areas are united in one step at the end.
				iterator.next( apex, p1, p2 );
				edge1.sub( p1, apex );
				edge2.sub( p2, apex );
				triangleNormal.cross( edge1, edge2 );
				if ( triangleNormal.lengthSquared() > 1e-4 )
				{
					triangleNormal.normalize();
					// Upward faces at the bottom bound and downward faces at the top bound are
					// flipped, so bottom faces point down and top faces point up.
					if ( ( triangleNormal.z > 0.99 && Math.abs( bottomZ - apex.z ) < 0.5 ) ||
						( triangleNormal.z < -0.99 && Math.abs( topZ - apex.z ) < 0.5 ) )
					{
						triangleNormal.negate();
					}

					// Only triangles parallel to the surface and facing it are measured.
					connectingVector.cross( surfaceNormal, triangleNormal );
					// Parallel means a cross product with squared length below 1e-4; facing means
					// the normals are opposite within one degree.
					if ( connectingVector.lengthSquared() < 1e-4 &&
						surfaceNormal.dot( triangleNormal ) < maxAngleCos )
					{
						connectingVector.sub( surfacePoint, apex );
						double distance = connectingVector.dot( surfaceNormal );

						if ( Math.abs( distance ) < shortestDistance )
						{
							shortestDistance = Math.abs( distance );
						}
						// After this, for a horizontal surface of either orientation, the distance
						// is the surface height minus the triangle height; e.g. a surface at 3000
						// and a triangle at 2990 give 10.
						if ( surfaceNormal.z < 0.0 )
						{
							distance = -distance;
						}

						// With both margins at 50.01, a face 10 below the surface counts and one
						// 80 below does not.
						if ( distance >= -maximumErrorMargin && distance <= maximumCorrectMargin )
						{
							// only take projections into account when
							// sufficiently close
							// to the plane of the surface polygon
							relevantAreas.add( LayoutPlugin.polygonToArea( new Point3d[] { apex, p1, p2 } ) );
						}
					}
				}
			}
			// All collected triangles are united in one call at the end.
			LayoutPlugin.areaUnion( coveredArea, relevantAreas );
			return shortestDistance;
		}
	}


	/**
	 * Has the location and extent of an entity and some possibly heavyweight geometric
	 * representations derived from them.
	 */
	private static class EntityFootprint
	{
		private SEntity entity = null;

		private Area footprint = null;

		/**
		 * -1 marks the area as not yet computed.
		 */
		private double area = -1.0;

		private Point lowerPoint = new Point();

		private Point upperPoint = new Point();

		private Rectangle2D.Double bounds2D = null;

		/**
		 * Both surfaces are built on first request by getSurface.
		 */
		private HorizontalSurface topSurface = null;

		private HorizontalSurface bottomSurface = null;


		/**
		 * Takes the 3D bounds from the scene model and derives the plan bounding rectangle from
		 * them.
		 */
		EntityFootprint( SEntity source )
		{
			this.entity = source;
			Java3dPlugin.getInstance().getSceneModel().getBounds(
				source, lowerPoint, upperPoint );
			bounds2D =
				new Rectangle2D.Double( lowerPoint.x, lowerPoint.y, upperPoint.x
					- lowerPoint.x, upperPoint.y
					- lowerPoint.y );
		}


		SEntity getEntity()
		{
			return entity;
		}


		/**
		 * False when this entity, extended down by the lowering gap, sits at or above the other's
		 * top, or, extended up by the raising gap, sits at or below the other's bottom. E.g. a
		 * space from 0 to 3000 with a raising gap of 50.01 overlaps a slab from 3000 to 3200,
		 * since 3050.01 > 3000.
		 */
		boolean overlapsVertically( EntityFootprint other, double allowedLoweringGap,
			double allowedRaisingGap )
		{
			if ( lowerPoint.z - allowedLoweringGap >= other.getUpperZ() ||
				upperPoint.z + allowedRaisingGap <= other.getLowerZ() )
			{
				return false;
			}
			return true;
		}


		boolean overlapsXY( EntityFootprint other )
		{
			return bounds2D.intersects( other.getBounds2D() );
		}


		Rectangle2D.Double getBounds2D()
		{
			return bounds2D;
		}


		/**
		 * Built lazily: an extrusion, also one behind a mapped geometry, uses the layout area;
		 * anything else uses the union of its non-vertical triangles plus those of its decomposed
		 * parts.
		 */
		Area getFootprint()
		{
			if ( footprint == null )
			{
				GEntity part = entity.getGeometry();
				if ( part instanceof MappedGeometry )
				{
					part = ( (MappedGeometry) part ).getSource();
				}
				if ( part instanceof Extrusion )
				{
					footprint = LayoutPlugin.getArea( entity );
				}
				else
				{
					footprint = buildFootprint( entity );

					SortedSet inheritableParts =
						entity.getRelated( SDecomposes.class, true, SEntity.class );
					for ( Iterator iter = inheritableParts.iterator(); iter.hasNext(); )
					{
						SEntity subComponent = (SEntity) iter.next();
						footprint.add( buildFootprint( subComponent ) );
					}
				}
			}
			return footprint;
		}


		private static Area buildFootprint( SEntity component )
		{
			TriangleIterator iterator =
				Java3dPlugin.getInstance().getSceneModel().getTriangleIterator( component );

			Area partFootprint = new Area();
			if ( iterator.hasNext() )
			{
				Vector3d edge1 = new Vector3d();
				Vector3d edge2 = new Vector3d();
				Vector3d normal = new Vector3d();
				Vector3d verticalNormal = new Vector3d( 0.0, 0.0, 1.0 );
				Point3d apex = new Point3d();
				Point3d p1 = new Point3d();
				Point3d p2 = new Point3d();
				ArrayList<Area> triangles = new ArrayList<Area>( 256 );
				while ( iterator.hasNext() )
				{
					// collect the non-vertical triangles
					iterator.next( apex, p1, p2 );
					edge1.sub( p1, apex );
					edge2.sub( p2, apex );
					normal.cross( edge1, edge2 );
					// The unnormalised normal must be non-degenerate and must not lie in the
					// horizontal plane, so vertical faces, which add no plan area, are skipped.
					if ( normal.lengthSquared() > PLANE_TOLERANCE &&
						Math.abs( verticalNormal.dot( normal ) ) > PLANE_TOLERANCE )
					{
						triangles.add( LayoutPlugin.polygonToArea( new Point3d[] { apex, p1, p2 } ) );
					}
				}
				LayoutPlugin.areaUnion( partFootprint, triangles );
			}

			return partFootprint;
		}


		double getArea()
		{
			if ( area < 0.0 )
			{
				area = LayoutPlugin.getArea( getFootprint() );
			}
			return area;
		}


		double getLowerZ()
		{
			return lowerPoint.z;
		}


		double getUpperZ()
		{
			return upperPoint.z;
		}


		/**
		 * Returns the top or bottom surface of the entity, or null if none can be determined from
		 * its geometry.
		 */
		HorizontalSurface getSurface( boolean topSurface )
		{
			// A failed build leaves the field null, so the next request tries again.
			try
			{
				if ( topSurface )
				{
					if ( this.topSurface == null )
					{
						this.topSurface = new HorizontalSurface( entity, true );
					}
					return this.topSurface;
				}
				else
				{
					if ( bottomSurface == null )
					{
						bottomSurface =
							new HorizontalSurface( entity, false );
					}
					return bottomSurface;
				}
			}
			catch ( IllegalArgumentException e )
			{
				// no suitable surface
			}
			return null;
		}

	}

	/**
	 * Visualizes the space problems bound to an issue.
	 */
	private static class ProblemVisualization extends VisualizationTask
	{
		/**
		 * Set by configure and cleared at the end of visualize, so every visualize needs a
		 * configure just before it.
		 */
		private SpaceValidationCheck check = null;

		private Collection entities = null;

		private Problem problem = null;


		private void configure(
			SpaceValidationCheck configCheck,
			Problem configProblem,
			Collection configEntities )
		{
			this.check = configCheck;
			this.problem = configProblem;
			this.entities = configEntities;
		}


		/**
		 * Called by the visualization system.
		 */
		public void visualize( VisualizationInterface vi )
		{
			// Entities involved only as information are removed before colouring.
			Collection allEntities = problem.getAllInvolvedEntities();

			for ( Iterator iter = allEntities.iterator(); iter.hasNext(); )
			{
				Entity entity = (Entity) iter.next();
				if ( problem.getDecisionState( entity ) == DecisionState.INFORMATION )
				{
					iter.remove();
				}
			}

			Color3f color3f = new Color3f();
			// Each remaining entity keeps its material colour but with a transparency of at least
			// 0.8.
			for ( Iterator iter = allEntities.iterator(); iter.hasNext(); )
			{
				SEntity problemComponent = (SEntity) iter.next();
				MaterialInfo clr =
					problemComponent.getGeometry().material.getValue();
				if ( clr != null )
				{
					clr.getColor( color3f );
					vi.setColor( problemComponent, color3f, Math.max( clr.transparency, 0.8f ) );
				}
			}

			// Each problem then adds its own drawing.
			for ( Iterator probIter = entities.iterator(); probIter.hasNext(); )
			{
				SpaceProblem spaceProblem = (SpaceProblem) probIter.next();
				spaceProblem.visualizeProblem( check, vi );
			}

			check = null;
			entities = null;
			problem = null;
		}
	}

	/**
	 * Carries the measured and the required height; it has no info components.
	 */
	private static class LowSpaceProblem extends SpaceProblem
	{
		private static final long serialVersionUID = -8708714470089775162L;
		private final Double height;
		private final Double requiredHeight;


		public LowSpaceProblem( SSpace aSpace, Double aHeight, Double aRequiredHeight )
		{
			super( aSpace, Collections.EMPTY_LIST );
			height = aHeight;
			requiredHeight = aRequiredHeight;
		}


		@Override
		void visualizeProblem( SpaceValidationCheck check, VisualizationInterface vi )
		{

		}


		@Override
		String getCode()
		{
			return "5_LOW";
		}


		@Override
		String getCategoryName()
		{
			return getCheck().getString( "heightString" );
		}


		@Override
		String getComment()
		{
			return getCheck().getString( "tooLowSpace", new Object[] {
				UnitSettingPlugin.getInstance().getLengthFormat().format( height ),
				UnitSettingPlugin.getInstance().getLengthFormat().format( requiredHeight ) } );
		}


		/**
		 * With 2500 required, a height of 2300 is MINOR (above 2250), 1200 is MAJOR (below 1250)
		 * and 2000 is NORMAL.
		 */
		@Override
		IssueSeverity getSeverity( SpaceValidationCheck aCheck )
		{
			if ( height > 0.9 * requiredHeight )
			{
				return IssueSeverity.MINOR;
			}
			else if ( height < 0.5 * requiredHeight )
			{
				return IssueSeverity.MAJOR;
			}
			return IssueSeverity.NORMAL;
		}

	}

	/**
	 * type is the coverage class from checkUncoveredTopOrBottom: 0 below 1 %, 1 up to 15 %, and 2
	 * above that.
	 */
	private static class UncoveredTopOrBottomProblem extends SpaceProblem
	{
		private static final long serialVersionUID = -7251545885980600659L;
		private final boolean isTop;
		private final int type;
		private final double coveredArea;
		private final double wholeArea;


		UncoveredTopOrBottomProblem(
			SSpace aSpace, int atype,
			Collection infoComponents,
			boolean atop,
			double minDistance,
			double acoveredArea,
			double awholeArea )
		{
			super( aSpace, infoComponents );
			type = atype;
			isTop = atop;
			coveredArea = acoveredArea;
			wholeArea = awholeArea;
		}


		@Override
		void visualizeProblem( SpaceValidationCheck check, VisualizationInterface vi )
		{

		}


		@Override
		String getCode()
		{
			return isTop ? "4_UNCOV_TOP" : "4_UNCOV_BOTTOM";
		}


		@Override
		String getComment()
		{
			// The comment shows the side, the covered area and its share of the whole area; types
			// 1 and 2 use the same text.
			String commentText = "";
			double areaRatio =
				coveredArea / wholeArea;

			Object[] argsDescr =
				new Object[] { getCheck().getString( isTop ? "above" : "below" ),
					UnitSettingPlugin.getInstance().getAreaFormat().format( coveredArea ),
					UnitSettingPlugin.getInstance().getPercentFormat().format( areaRatio ) };

			switch ( type )
			{
			case 0:
				commentText = getCheck().getString( "notTouchingAtAll", argsDescr );
				break;
			case 1:
				commentText = getCheck().getString( "partiallyTouching", argsDescr );
				break;
			case 2:
				commentText = getCheck().getString( "partiallyTouching", argsDescr );
				break;
			default:
				commentText = getCode();
				break;
			}

			return commentText;
		}


		@Override
		String getCategoryName()
		{
			return getCheck().getString( isTop ? "top" : "bottom" );
		}


		@Override
		IssueSeverity getSeverity( SpaceValidationCheck aCheck )
		{
			IssueSeverity errorLevel = IssueSeverity.NORMAL;
			switch ( type )
			{
			case 0:
				errorLevel = IssueSeverity.MAJOR;
				break;
			case 1:
				errorLevel = IssueSeverity.NORMAL;
				break;
			case 2:
				errorLevel = IssueSeverity.MINOR;
				break;
			default:
				errorLevel = IssueSeverity.NORMAL;
				break;
			}
			return errorLevel;
		}

	}

	/**
	 * Holds the kept segment groups as Point[][] arrays and their total length.
	 */
	private static class UncoveredXYProblem extends SpaceProblem
	{
		private static final long serialVersionUID = 7348121254373860630L;
		private final static Color3f redColor = new Color3f( Color.RED );
		private final ArrayList segmentGroups;
		private final double totalLength;


		UncoveredXYProblem(
			SSpace aSpace,
			Collection infoComponents,
			ArrayList aSegmentGroups,
			double atotalLength )
		{
			super( aSpace, infoComponents );
			totalLength = atotalLength;
			segmentGroups = aSegmentGroups;
		}


		@Override
		String getCode()
		{
			return "4_UNCOV_XY";
		}


		@Override
		String getComment()
		{
			String lengthStr =
				UnitSettingPlugin.getInstance().getLengthFormat().format( totalLength );
			return getCheck().getString( "uncoveredXY", new Object[] { lengthStr } );
		}


		@Override
		String getCategoryName()
		{
			return getCheck().getString( "boundary" );
		}


		/**
		 * With a tolerance of 100, a length below 200 is MINOR, above 1000 MAJOR, and anything
		 * between NORMAL.
		 */
		@Override
		IssueSeverity getSeverity( SpaceValidationCheck aCheck )
		{
			final double tolerance = aCheck.cpTolerance.getDoubleValue();
			final IssueSeverity severity;
			if ( totalLength < tolerance * 2.0 )
			{
				severity = IssueSeverity.MINOR;
			}
			else if ( totalLength > tolerance * 10.0 )
			{
				severity = IssueSeverity.MAJOR;
			}
			else
			{
				severity = IssueSeverity.NORMAL;
			}
			return severity;
		}


		@Override
		void visualizeProblem( SpaceValidationCheck check, VisualizationInterface vi )
		{
			if ( !segmentGroups.isEmpty() )
			{
				for ( Iterator iter = segmentGroups.iterator(); iter.hasNext(); )
				{
					Point[][] segArray = (Point[][]) iter.next();

					vi.addLines( segArray, redColor, 0.0f, 3.0f );
					if ( check.cpUseVisualizationArrows.getBooleanValue() )
					{
						drawArrows( segArray, vi );
					}
				}
			}
		}


		/**
		 * The arrow points at the mean of the segment midpoints, 2 above the space's bottom.
		 */
		private void drawArrows( Point[][] segmentGroup, VisualizationInterface vi )
		{
			Point centerPt = new Point();

			// put the arrow at the position of gravity of a group
			for ( int i = 0; i < segmentGroup.length; ++i )
			{
				centerPt.x +=
					0.5 * ( segmentGroup[i][0].x + segmentGroup[i][1].x );
				centerPt.y +=
					0.5 * ( segmentGroup[i][0].y + segmentGroup[i][1].y );
			}
			centerPt.scale( 1.0 / segmentGroup.length );

			ModelSearchTreePlugin searchTree = ModelSearchTreePlugin.getInstance();

			Point minPt = new Point();
			searchTree.getBounds( space, minPt, null );
			double z = minPt.z + 2.0;
			drawArrow( vi, UncoveredXYProblem.redColor, space, centerPt.x, centerPt.y, z );
		}
	}

	/**
	 * Lists the other spaces of nearly the same shape and bottom elevation.
	 */
	private static class DuplicateProblem extends SpaceProblem
	{
		private static final long serialVersionUID = 3258415036430301236L;


		DuplicateProblem( SSpace aSpace, Collection involvedSpaces )
		{
			super( aSpace, involvedSpaces );
		}


		@Override
		void visualizeProblem( SpaceValidationCheck check, VisualizationInterface vi )
		{

		}


		@Override
		String getCode()
		{
			return "1_DUPL";
		}


		/**
		 * Key from the code and the sorted ids of this space and the others, e.g. "1_DUPL[17, 42,
		 * 99]", so every space of a duplicate set yields the same key.
		 */
		@Override
		String getIssueKey( boolean showHeightConstraint )
		{
			int[] ids = new int[infoComponents.size() + 1];
			ids[0] = space.getId();
			int i = 1;
			for ( Iterator iter = infoComponents.iterator(); iter.hasNext(); )
			{
				ids[i++] = ( (Entity) iter.next() ).getId();
			}
			Arrays.sort( ids );
			return getCode() + Arrays.toString( ids );
		}


		@Override
		String getComment()
		{
			// Picks the singular or the plural message by the number of other spaces.
			if ( getInfoComponents().size() > 1 )
			{
				return getCheck().getString(
					"duplicateSpaces", new Object[] { ConstraintUtils
						.collectionToString( getInfoComponents(), false ) } );

			}
			return getCheck().getString(
				"duplicateSpace",
				new Object[] { ConstraintUtils.collectionToString( getInfoComponents(), false ) } );
		}


		@Override
		String getCategoryName()
		{
			return getCheck().getString( "duplicate" );
		}


		@Override
		IssueSeverity getSeverity( SpaceValidationCheck aCheck )
		{
			return IssueSeverity.MAJOR;
		}
	}

	/**
	 * Covers components crossing the space and components lying inside it; its code and category
	 * follow componentsInside and spaceIncluded.
	 */
	private static class IntersectionProblem extends SpaceProblem
	{
		private static final long serialVersionUID = 4432950129970820274L;
		private final static Color3f magentaColor = new Color3f( Color.MAGENTA );
		private final static Color3f cyanColor = new Color3f( Color.CYAN );
		private final double intersectingArea;
		private final boolean componentsInside;
		private final boolean spaceIncluded;


		IntersectionProblem(
			SSpace aSpace, Collection intersections, double totalIntersectArea,
			boolean fullInside,
			boolean otherSpaceIncluded )
		{
			super( aSpace, intersections );
			intersectingArea = totalIntersectArea;
			// Components inside that include a space are treated as an intersection, which gives
			// the code 3_INT1.
			if ( fullInside && otherSpaceIncluded )
			{
				fullInside = false;
			}

			componentsInside = fullInside;
			spaceIncluded = otherSpaceIncluded;
		}


		/**
		 * Inside components are drawn as their whole plan area in cyan, and crossing ones as each
		 * intersection polygon in magenta, just above the higher of the two bottoms.
		 */
		@Override
		void visualizeProblem( SpaceValidationCheck check, VisualizationInterface vi )
		{
			ModelSearchTreePlugin searchTree = ModelSearchTreePlugin.getInstance();
			Point minPt = new Point();

			searchTree.getBounds( space, minPt, null );
			double z1 = minPt.z;

			if ( componentsInside )
			{
				for ( Iterator iter = getInfoComponents().iterator(); iter.hasNext(); )
				{
					SEntity problemComponent = (SEntity) iter.next();

					searchTree.getBounds( problemComponent, minPt, null );
					double labelZ = Math.max( z1, minPt.z ) + 2.0;

					Area area = LayoutPlugin.getArea( problemComponent );
					vi.addArea( area, labelZ, cyanColor, 0.2f );

					if ( check.cpUseVisualizationArrows.getBooleanValue() )
					{
						Rectangle2D g2d = area.getBounds2D();
						drawArrow( vi, cyanColor, space, g2d.getCenterX(),
							g2d.getCenterY(), labelZ );
					}
				}
			}
			else
			{
				for ( Iterator iter = getInfoComponents().iterator(); iter.hasNext(); )
				{
					SEntity problemComponent = (SEntity) iter.next();

					searchTree.getBounds( problemComponent, minPt, null );
					double labelZ = Math.max( z1, minPt.z ) + 2.0;

					Point[][] intersectionPolygons =
						GeomUtils.findIntersectingPolygons( space, problemComponent );
					double spaceArea = space.area.getDoubleValue();

					for ( int i = 0; i < intersectionPolygons.length; ++i )
					{
						final Area area = LayoutPlugin.polygonToArea( intersectionPolygons[i] );
						vi.addArea( area, labelZ, magentaColor, 0.2f );

						double polygonArea = GeomUtils2D.polygonArea( intersectionPolygons[i] );
						// Scaled down by 1e6 before comparison with the space area; arrows are
						// drawn only for polygons under 70 % of it.
						polygonArea = polygonArea / 1e6;
						if ( check.cpUseVisualizationArrows.getBooleanValue() &&
							polygonArea < spaceArea * 0.7 )
						{
							Rectangle2D g2d = area.getBounds2D();
							drawArrow( vi, magentaColor, space, g2d.getCenterX(),
								g2d.getCenterY(), labelZ );
						}
					}
				}
			}
		}


		@Override
		String getCode()
		{
			String pfx = null;
			if ( componentsInside )
			{
				pfx = "2_INS";
			}
			else if ( spaceIncluded )
			{
				pfx = "3_INT1";
			}
			else
			{
				pfx = "3_INT2";
			}
			return pfx;
		}


		@Override
		String getIssueKey( boolean showHeightConstraint )
		{
			// Same sorted-id scheme as the duplicate key, so the key does not depend on which
			// space raised it.
			int[] ids = new int[infoComponents.size() + 1];
			ids[0] = space.getId();
			int i = 1;
			for ( Iterator iter = infoComponents.iterator(); iter.hasNext(); )
			{
				ids[i++] = ( (Entity) iter.next() ).getId();
			}
			Arrays.sort( ids );
			return getCode() + Arrays.toString( ids );
		}


		@Override
		String getComment()
		{
			String areaNumber = UnitSettingPlugin.getInstance().getAreaFormat().format(
				intersectingArea );
			String descrKey = componentsInside ? "insideXY" : "intersectsXY";

			return getCheck().getString(
				descrKey,
				new Object[] { ConstraintUtils.collectionToString( getInfoComponents(), false ),
					areaNumber } );
		}


		@Override
		String getCategoryName()
		{
			String catName = null;
			if ( componentsInside )
			{
				catName = getCheck().getString( "inside" );
			}
			else if ( spaceIncluded )
			{
				catName = getCheck().getString( "spaceIntersection" );
			}
			else
			{
				catName = getCheck().getString( "intersection" );
			}

			return catName;
		}


		/**
		 * Thresholds on the summed area: under 0.05 is MINOR, over 1.0 MAJOR, and anything between
		 * NORMAL.
		 */
		@Override
		IssueSeverity getSeverity( SpaceValidationCheck aCheck )
		{
			if ( intersectingArea < 0.05 )
			{
				return IssueSeverity.MINOR;
			}
			else if ( intersectingArea > 1.0 )
			{
				return IssueSeverity.MAJOR;
			}
			else
			{
				return IssueSeverity.NORMAL;
			}
		}
	}

	/**
	 * Base of the problem kinds, holding the space, the other entities involved, and the check
	 * used for strings and settings. Problems order by code, so a sorted set of them holds at most
	 * one problem per code.
	 */
	private static abstract class SpaceProblem implements Serializable, Comparable
	{
		private final static Color3f highlightColor =
			new Color3f( 0.8f, 0.4f, 0.4f );
		private static final long serialVersionUID = -6607297264669412923L;
		/**
		 * Depends on serializability of the contained items.
		 */
		protected final Collection infoComponents;
		protected SSpace space;
		/**
		 * Not serialized; set by SpaceProblems.addProblem and restored by attachCheck after
		 * reading.
		 */
		private transient SpaceValidationCheck check = null;


		SpaceProblem( SSpace aSpace, Collection infoComps )
		{
			super();
			this.infoComponents = infoComps;
			space = aSpace;
		}


		protected Collection getInfoComponents()
		{
			return infoComponents;
		}


		/**
		 * The default drawing tints the space; subclasses may replace it.
		 */
		void visualizeProblem( SpaceValidationCheck check, VisualizationInterface vi )
		{
			vi.setColor( space, highlightColor, 0.8f );
		}


		abstract String getCode();


		/**
		 * Default key from the code, space name, display name and, when asked, the formatted
		 * height.
		 */
		String getIssueKey( boolean showHeightConstraint )
		{
			LengthFormat format = UnitSettingPlugin.getInstance().getLengthFormat();

			String spaceHeightString =
				showHeightConstraint ? ", " + format.format( space.height.getDoubleValue() ) : "";
			String spaceName = ConstraintUtils.getSpaceName( space );

			return getCode() + spaceName + space.getDisplayName() + spaceHeightString;
		}


		abstract String getComment();


		abstract String getCategoryName();


		abstract IssueSeverity getSeverity( SpaceValidationCheck aCheck );


		/**
		 * Objects that are not problems compare as equal.
		 */
		public int compareTo( Object o )
		{
			if ( o instanceof SpaceProblem )
			{
				SpaceProblem other = (SpaceProblem) o;

				return getCode().compareTo( other.getCode() );
			}

			return 0;
		}


		protected SpaceValidationCheck getCheck()
		{
			return check;
		}


		protected void setCheck( SpaceValidationCheck check )
		{
			this.check = check;
		}

	}

	/**
	 * Accepts entities of the given classes whose vertical overlap with the given elevation range
	 * exceeds 1000 mm.
	 */
	private final static class ClassAndZFilter implements EntityFilterInterface
	{
		private final static long serialVersionUID = 1L;
		private final double zMin, zMax;
		/**
		 * Scratch points reused on every accept call.
		 */
		private final Point3d lower = new Point3d();
		private final Point3d upper = new Point3d();
		private final Class[] acceptableClasses;


		private ClassAndZFilter( Class[] component_classes, double minZ, double maxZ )
		{
			acceptableClasses = component_classes;
			zMin = minZ;
			zMax = maxZ;
		}


		@Override
		public boolean accept( Entity genericItem )
		{
			for ( int i = 0; i < acceptableClasses.length; ++i )
			{
				if ( acceptableClasses[i].isInstance( genericItem ) )
				{
					ModelSearchTreePlugin.getInstance().getBounds( genericItem, lower, upper );
					// Overlap is the shared part of the two z ranges: with a range of 0 to 3000, a
					// wall from 2500 to 6000 shares 500 and is rejected, while a wall from 0 to
					// 3000 shares 3000 and is accepted.
					return Math.min( zMax, upper.z ) - Math.max( zMin, lower.z ) > 1000.0;
				}
			}
			// Entities of none of the classes are rejected.
			return false;
		}
	}

	/**
	 * Accepts near component classes whose vertical extent overlaps the extent of the space given
	 * to {@link #set(SSpace)} sufficiently.
	 */
	public final static class HorizontallyBoundingFilter implements EntityFilterInterface
	{
		private final static long serialVersionUID = 1L;
		private final static EntityFilterInterface nearClassFilter =
			ConstraintUtils.getClassFilter( nearComponentClasses );
		private final Point3d lower = new Point3d();
		private final Point3d upper = new Point3d();
		private double zMin, zMax;


		/** Records the vertical extent of the space. */
		public void set( SSpace space )
		{
			ModelSearchTreePlugin.getInstance().getBounds( space, lower, upper );
			zMin = lower.z;
			zMax = upper.z;
		}


		@Override
		public boolean accept( Entity genericItem )
		{
			if ( nearClassFilter.accept( genericItem ) )
			{
				ModelSearchTreePlugin.getInstance().getBounds( genericItem, lower, upper );
				// The required overlap is 300 or three quarters of the shorter height, whichever
				// is less. For a space from 0 to 2800, a railing from 0 to 1000 overlaps 1000 and
				// is accepted, a column from 2700 to 5000 overlaps only 100 and is rejected, and a
				// 200 high item at the floor needs only 150.
				return Math.min( zMax, upper.z ) - Math.max( zMin, lower.z ) > Math.min(
					300.0, Math.min( zMax - zMin, upper.z - lower.z ) * 0.75 );
			}
			return false;
		}
	}

	/**
	 * Collects the plan area of a storey's spaces and finds enclosed gaps that no space fills.
	 * Only the holes and their areas are serialized; the transient geometry exists only in the run
	 * that built it.
	 */
	private final static class StoreyArea implements Serializable
	{
		private final static long serialVersionUID = -3966289984407839515L;
		private final transient String storeyName;
		private final ArrayList<Point[][]> holes = new ArrayList<Point[][]>();
		private ArrayList<Double> holeAreas = new ArrayList<Double>();
		private final transient Area spaceArea = new Area();

		private final transient Point3d lowerBound =
			new Point3d( Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE );
		private final transient Point3d upperBound =
			new Point3d( -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE );
		private final transient HashMap<Double, Integer> lowerZCounts =
			new HashMap<Double, Integer>();

		private final transient HashMap<Double, Integer> upperZCounts =
			new HashMap<Double, Integer>();

		private final transient BoundingBox boundingBox = new BoundingBox( lowerBound, upperBound );


		private StoreyArea( String name )
		{
			storeyName = name;
		}


		/**
		 * Counts values rounded to whole numbers; e.g. 2999.6 and 3000.4 both count towards 3000.
		 */
		private static void countRoundedValue( HashMap<Double, Integer> counter, double value )
		{
			Double key = Math.floor( value + .5 );
			Integer othercount = counter.get( key );
			if ( othercount == null )
			{
				counter.put( key, 1 );
			}
			else
			{
				counter.put( key, othercount.intValue() + 1 );
			}
		}


		/**
		 * Returns the value with the highest count; a tie goes to the first value met in map
		 * order, and an empty map gives 0.
		 */
		private double mostFrequentValue( HashMap<Double, Integer> dhash )
		{
			double likeliest = 0.0;
			int likelihood = 0;
			for ( Iterator i = dhash.keySet().iterator(); i.hasNext(); )
			{
				Double value = (Double) i.next();
				Integer count = dhash.get( value );
				if ( count.intValue() > likelihood )
				{
					likelihood = count.intValue();
					likeliest = value.doubleValue();
				}
			}
			return likeliest;
		}


		/**
		 * Grows the storey's box, counts the rounded bottom and top of the space, and adds the
		 * space's plan area grown by 20 to the union; getHoles grows the bounding elements by the
		 * same 20.
		 */
		private void addSpace( SSpace space )
		{
			ModelSearchTreePlugin.getInstance().getBounds( space, lowerBound, upperBound );
			boundingBox.combine( lowerBound );
			boundingBox.combine( upperBound );

			countRoundedValue( lowerZCounts, lowerBound.z );
			countRoundedValue( upperZCounts, upperBound.z );

			Area original = LayoutPlugin.getAreaCopy( space );
			LayoutPlugin.resizeArea( original, 20.0 );
			spaceArea.add( original );
		}


		/**
		 * Subtracts from the hole the plan areas of slabs, roofs and other objects found between
		 * 1500 and 300000 above the storey bottom, and stops as soon as nothing remains. The hole
		 * counts as covered when the uncovered rest is under 30 % of its area; e.g. 2 left of 10
		 * passes since 3 > 2.
		 */
		private boolean isCoveredByStructure( Point[] hole )
		{
			Point3d lower = new Point3d( Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE );
			Point3d upper = new Point3d( -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE );
			GeomUtils.getBoundingBox( hole, lower, upper );
			/*
			 * Only include entities from 1500 mm to 300 m above the lower bound.
			 */
			lower.z = lowerBound.z + 1500.0;
			upper.z = lowerBound.z + 300000.0;
			ModelSearchTreePlugin searchTree = ModelSearchTreePlugin.getInstance();

			Area covered = LayoutPlugin.polygonToArea( hole );

			IComponent[] slab = searchTree.search( lower, upper, SSlab.class, 0.0 );
			for ( int i = 0; i < slab.length; ++i )
			{
				covered.subtract( LayoutPlugin.getArea( slab[i] ) );
				if ( covered.isEmpty() )
				{
					return true;
				}
			}

			IComponent[] roof = searchTree.search( lower, upper, SRoof.class, 0.0 );
			for ( int i = 0; i < roof.length; ++i )
			{
				covered.subtract( LayoutPlugin.getArea( roof[i] ) );
				if ( covered.isEmpty() )
				{
					return true;
				}
			}

			IComponent[] objs = searchTree.search( lower, upper, SObject.class, 0.0 );
			for ( int i = 0; i < objs.length; ++i )
			{
				covered.subtract( LayoutPlugin.getArea( objs[i] ) );
				if ( covered.isEmpty() )
				{
					return true;
				}
			}

			double area = AreaUnitType.SQUARE_MILLIMETER.getInternalValue(
				GeomUtils2D.polygonArea( hole ) );
			return area * .3 > LayoutPlugin.getArea( covered );
		}


		/**
		 * Computed once and cached while holes exist. Walls, columns and voided walls around the
		 * storey, grown by 20, are added to the union of the spaces, and the inner rings of that
		 * union are the candidate gaps. A gap is kept when its area after removing the union
		 * reaches the limit and structure covers it; it is stored as its outer polygons, largest
		 * first, then its inner polygons, all at the storey bottom, with its area in holeAreas at
		 * the same index.
		 */
		private synchronized Collection getHoles( double areaLimit )
		{
			if ( holes.isEmpty() )
			{
				HashSet<SEntity> holeEntities = findHoleEntities();

				Area allHoles = new Area();
				ArrayList<Area> singleHoles = new ArrayList<Area>( holeEntities.size() );
				for ( Iterator<SEntity> i = holeEntities.iterator(); i.hasNext(); )
				{
					Area oneHole = LayoutPlugin.getAreaCopy( i.next() );
					LayoutPlugin.resizeArea( oneHole, 20.0 );
					singleHoles.add( oneHole );
				}
				LayoutPlugin.areaUnion( allHoles, singleHoles );

				spaceArea.add( allHoles );

				ArrayList<Point[]> outers = new ArrayList<Point[]>();
				ArrayList<Point[]> inners = new ArrayList<Point[]>();
				LayoutPlugin.areaToPolygons( spaceArea, outers, inners );

				// keep only the inner polygons that are at least as large as the limit
				// and are covered by structure above
				ArrayList<Point[]> outer = new ArrayList<Point[]>();
				ArrayList<Point[]> inner = new ArrayList<Point[]>();
				holes.clear();
				holeAreas.clear();

				ListIterator holeIter = inners.listIterator();
				while ( holeIter.hasNext() )
				{
					Point[] hole = (Point[]) holeIter.next();
					Area holeArea = LayoutPlugin.polygonToArea( hole );
					holeArea.subtract( spaceArea );
					double area = LayoutPlugin.getArea( holeArea );
					// Only strictly smaller areas are dropped, so a gap equal to the limit is
					// kept.
					if ( area < areaLimit || !isCoveredByStructure( hole ) )
					{
						holeIter.remove();
					}
					else
					{
						outer.clear();
						inner.clear();
						LayoutPlugin.areaToPolygons( holeArea, outer, inner );
						// order the outer polygons so that the largest is the first
						Collections.sort( outer, new PolygonAreaComparator() );
						holeAreas.add( Double.valueOf( area ) );
						Point[][] newHole = new Point[outer.size() + inner.size()][];
						int hi = 0;
						double holeZ = lowerBound.z;
						for ( Iterator iter = outer.iterator(); iter.hasNext(); )
						{
							Point[] outerPoly = (Point[]) iter.next();
							setPointsZ( outerPoly, holeZ );
							newHole[hi++] = outerPoly;
						}
						for ( Iterator iter = inner.iterator(); iter.hasNext(); )
						{
							Point[] innerPoly = (Point[]) iter.next();
							setPointsZ( innerPoly, holeZ );
							newHole[hi++] = innerPoly;
						}
						holes.add( newHole );
					}
				}
			}

			return holes;
		}


		/**
		 * Sets the storey z range to the most common space bottom and top, and finds doors,
		 * windows and openings that overlap it by more than 1000. Doors and windows are replaced
		 * by the openings they fill, when any, and openings by the walls they void. Walls and
		 * columns overlapping the range are added as well.
		 */
		private HashSet findHoleEntities()
		{
			final HashSet<SEntity> holeEntities = new HashSet<SEntity>();
			// Writing into lowerBound and upperBound here also sets the bounds that
			// isCoveredByStructure and getHoles use afterwards.
			boundingBox.getLower( lowerBound );
			boundingBox.getUpper( upperBound );
			/*
			 * Use the most common bottom and top elevations of the spaces.
			 */
			lowerBound.z = mostFrequentValue( lowerZCounts );
			upperBound.z = mostFrequentValue( upperZCounts );

			final ClassAndZFilter holeClassFilter =
				new ClassAndZFilter(
					new Class[] { SDoor.class, SWindow.class, SOpening.class },
					lowerBound.z, upperBound.z );
			ModelSearchTreePlugin.getInstance()
				.search(
					lowerBound, upperBound,
					holeClassFilter, 1000000.0, 0.0, holeEntities );
			final HashSet<SEntity> boundingEntities = new HashSet<SEntity>();
			if ( !holeEntities.isEmpty() )
			{
				/*
				 * replace doors and windows with the openings they fill; elements without an
				 * opening are taken as such
				 */
				HashSet<SOpening> openings = new HashSet<SOpening>();
				HashSet related = new HashSet();
				for ( Iterator<SEntity> iter = holeEntities.iterator(); iter.hasNext(); )
				{
					SElement entity = (SElement) iter.next();
					if ( entity instanceof SOpening )
					{
						openings.add( (SOpening) entity );
					}
					else
					{
						related.clear();
						entity.getRelated( SFills.class, true, SOpening.class, 1, related );
						if ( related.isEmpty() )
						{
							boundingEntities.add( entity );
						}
						else
						{
							openings.addAll( related );
						}
					}
				}
				if ( !openings.isEmpty() )
				{
					HashSet<SWall> movedwalls = new HashSet<SWall>();
					for ( Iterator<SOpening> iter = openings.iterator(); iter.hasNext(); )
					{
						SOpening opening = iter.next();
						movedwalls.clear();
						// take the walls voided by the opening
						opening.getRelated( SVoids.class, true, SWall.class, 1, movedwalls );
						boundingEntities.addAll( movedwalls );
					}
				}
			}

			/*
			 * Add walls and columns within the elevation range
			 * where holes are searched
			 */
			final ClassAndZFilter guardClassFilter =
				new ClassAndZFilter( new Class[] { SWall.class, SColumn.class }, lowerBound.z,
					upperBound.z );
			ModelSearchTreePlugin.getInstance()
				.search(
					lowerBound, upperBound,
					guardClassFilter, 1000000.0, 0.0, boundingEntities );
			return boundingEntities;
		}


		/**
		 * Prefers the area stored with the hole; otherwise computes the first polygon minus every
		 * later one.
		 */
		private Double getHoleArea( int holeIndex, Point[][] hole )
		{
			// Hole areas are calculated along with holes.
			if ( holeAreas.size() > holeIndex )
			{
				return holeAreas.get( holeIndex );
			}
			else
			{
				// compute the area from the polygons: the first one minus the others
				Area holeArea = LayoutPlugin.polygonToArea( hole[0] );
				if ( hole.length > 1 )
				{
					for ( int hi = 1; hi < hole.length; ++hi )
					{
						holeArea.subtract( LayoutPlugin.polygonToArea( hole[hi] ) );
					}
				}
				return LayoutPlugin.getArea( holeArea );
			}
		}


		/**
		 * Draws the hole in magenta, keeping only inner polygons larger than both 1/100 of the
		 * outer one and 500000, and writes its net area at the outer polygon's centroid, 10 above
		 * it. An index outside the list draws nothing.
		 */
		public void visualizeHole( VisualizerInterface vi, int hole_index )
		{
			Vector3d textPlaneNormal = new Vector3d( 0, 1, 0 );
			Vector3d textDirection = new Vector3d( 0, 0, 1 );
			Color3f areaColor = new Color3f( Color.MAGENTA );
			Color3f textColor = new Color3f( Color.BLACK );
			Font textFont = new Font( "Dialog", Font.BOLD, 76 );

			AreaFormat areaFormat = UnitSettingPlugin.getInstance().getAreaFormat();
			if ( holes.size() > hole_index )
			{
				Point[][] polygon = holes.get( hole_index );
				double netArea = getHoleArea( hole_index, polygon );
				ArrayList<Point[]> holes = new ArrayList<Point[]>();
				if ( polygon.length > 1 )
				{
					double borderArea = Math.max( GeomUtils2D.polygonArea( polygon[0] ) / 100,
						500000.0 );
					for ( int i = 1; i < polygon.length; ++i )
					{
						if ( GeomUtils2D.polygonArea( polygon[i] ) > borderArea )
						{
							holes.add( polygon[i] );
						}
					}
				}

				Point[][] exterior = new Point[][] { polygon[0] };
				PolygonEntity interior =
					new PolygonEntity( exterior, new ArrayList[] { holes },
						areaColor, 0.0f, 1.0f );
				// The font grows with the square root of the area, with at least 100; e.g. a net
				// area of 4000000 gives 2000 × 0.1 = 200.
				double fontSize = Math.max( 100, Math.sqrt( netArea ) * .1 );
				String areaNumber = areaFormat.format( netArea );
				Vector3d textTopLeft = new Vector3d();
				GeomUtils2D.polygonCentroid( exterior[0], textTopLeft );
				textTopLeft.z = exterior[0][0].z + 10.0;
				TextEntity darea =
					new TextEntity( areaNumber, textFont, textColor, fontSize, 0.0f,
						textDirection, textPlaneNormal, textTopLeft );
				vi.visualize( new VisualizationEntityTask( interior ) );
				vi.visualize( new VisualizationEntityTask( darea ) );
			}
		}


		private void setPointsZ( Point[] newOuter, double aZ )
		{
			for ( int pi = 0; pi < newOuter.length; ++pi )
			{
				newOuter[pi].z = aZ;
			}
		}


		private void visualizeAllHoles( VisualizerInterface vi )
		{
			for ( int hi = 0; hi < holes.size(); ++hi )
			{
				visualizeHole( vi, hi );
			}
		}


		/**
		 * Older streams stored each hole as a single Point[]; these become one-polygon holes. A
		 * missing holeAreas list is replaced by an empty one, so getHoleArea computes the areas
		 * instead.
		 */
		private void readObject( ObjectInputStream boin ) throws IOException,
			ClassNotFoundException
		{
			boin.defaultReadObject();
			if ( holes != null )
			{
				ListIterator holeIter = holes.listIterator();
				while ( holeIter.hasNext() )
				{
					Object obj = holeIter.next();
					if ( obj instanceof Point[] )
					{
						holeIter.set( new Point[][] { (Point[]) obj } );
					}
				}
			}
			if ( holeAreas == null )
			{
				holeAreas = new ArrayList<Double>();
			}
		}

		/**
		 * Sorts polygons by area, largest first; e.g. areas 5 and 8 give a difference of -3, so 8
		 * comes first.
		 */
		private static final class PolygonAreaComparator implements Comparator<Point[]>
		{
			/**
			 * Descending order by area.
			 * */
			public int compareArea( Point[] c1, Point[] c2 )
			{
				double areaDiff = GeomUtils2D.polygonArea( c1 ) - GeomUtils2D.polygonArea( c2 );
				if ( areaDiff == 0.0 )
				{
					return 0;
				}
				else
				{
					return areaDiff < 0.0 ? 1 : -1;
				}
			}


			@Override
			public int compare( Point[] arg0, Point[] arg1 )
			{
				return compareArea( arg0, arg1 );
			}
		}
	}

	/**
	 * Per-space holder of problems ordered by code, plus the flag telling that the space has
	 * already been reported.
	 */
	private static class SpaceProblems implements Serializable
	{
		private static final long serialVersionUID = 3978705103702472500L;
		private final SSpace space;
		/**
		 * Ordered by SpaceProblem.compareTo, so adding a problem whose code is already present
		 * leaves the set unchanged.
		 */
		private final TreeSet myProblems = new TreeSet();
		/**
		 * Set when an issue has been created for this space, so that it is not reported again.
		 */
		private boolean issueCreated = false;
		private final transient SpaceValidationCheck check;


		SpaceProblems( SSpace aSpace, SpaceValidationCheck aCheck )
		{
			space = aSpace;
			check = aCheck;
		}


		public boolean hasNoProblems()
		{
			return myProblems.isEmpty();
		}


		/**
		 * Also hands the check to the problem, which needs it for strings and settings.
		 */
		private void addProblem( SpaceProblem prob )
		{
			myProblems.add( prob );
			prob.setCheck( check );
		}


		private Collection getProblems()
		{
			return myProblems;
		}


		/**
		 * Concatenates the codes in order, skipping a repeat of the previous code.
		 */
		private String getCategoryKeys()
		{
			String lastId = null;
			StringBuilder ids = new StringBuilder();
			for ( Iterator iter = myProblems.iterator(); iter.hasNext(); )
			{
				SpaceProblem problem = (SpaceProblem) iter.next();
				String thisId = problem.getCode();
				if ( !thisId.equals( lastId ) )
				{
					ids.append( thisId );
					lastId = thisId;
				}
			}
			return ids.toString();
		}


		private String getCategoryNames()
		{
			String lastId = null;
			StringBuilder ids = new StringBuilder();
			for ( Iterator iter = myProblems.iterator(); iter.hasNext(); )
			{
				SpaceProblem problem = (SpaceProblem) iter.next();
				String thisId = problem.getCode();
				if ( !thisId.equals( lastId ) )
				{
					if ( lastId != null )
					{
						ids.append( " & " );
					}
					ids.append( problem.getCategoryName() );
					lastId = thisId;
				}
			}
			return ids.toString();
		}


		/**
		 * One line per code, each starting with "- ".
		 */
		private String getDescriptions()
		{
			String lastId = null;
			StringBuilder descr = new StringBuilder();
			for ( Iterator iter = myProblems.iterator(); iter.hasNext(); )
			{
				SpaceProblem problem = (SpaceProblem) iter.next();
				String thisId = problem.getCode();
				if ( !thisId.equals( lastId ) )
				{
					descr.append( "- " ).append( problem.getComment() ).append( "\n" );
					lastId = thisId;
				}
			}
			return descr.toString();
		}


		/**
		 * Starts at MINOR and switches to any problem level with a smaller priority number, ending
		 * with the most severe level found.
		 */
		private IssueSeverity getSeverity( SpaceValidationCheck check )
		{
			IssueSeverity errorLevel = IssueSeverity.MINOR;

			for ( Iterator iter = myProblems.iterator(); iter.hasNext(); )
			{
				SpaceProblem problem = (SpaceProblem) iter.next();

				IssueSeverity problemLevel = problem.getSeverity( check );
				if ( problemLevel.getPriority() < errorLevel.getPriority() )
				{
					errorLevel = problemLevel;
				}
			}

			return errorLevel;
		}
	}
}
