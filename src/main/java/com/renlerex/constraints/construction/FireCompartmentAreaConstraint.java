package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SFireCompartment;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.compartmentationplugin.CompartmentationPluginTask;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.saf.plugins.unitsettingplugin.AreaFormat;
import com.renlerex.saf.plugins.unitsettingplugin.AreaUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.SortedSet;
import java.util.Vector;

/**
 * Constraint that checks areal limitations of construction fire compartments.
 * Takes into account the use type and the sprinklering of the compartment.
 * 
 */
@ExtensionInterface
public class FireCompartmentAreaConstraint
    extends DefaultRule
    implements EntityFilterInterface
{
    static final long serialVersionUID = 5547072851799497194L;

    /** Priority keys used for ordering the issues in Result Dialog. */
    private static final Double priorityKeyHigh = new Double( 50 );
    private static final Double priorityKeyMedium = new Double( 40 );
    private static final Double priorityKeyLow = new Double( 30 );
    private static final Double priorityKeyLowest = new Double( 10 );

    /**
     * The table containing the area limits of fire compartments for different fire
     * compartment types, building fire classes and sprinklering.
     * Columns: building fire class, fire compartment type, non-sprinklered limit
     * and sprinklered limit.
     */
    TableParameter cpFireCompartmentAreas =
        new TableParameter( this, "fireCompartmentAreas",
            new String[] { "buildingFileClass", "fireCompartmentType", "notSprinklered",
                "sprinklered" } );

    /** True if the target model has fire compartments. Set in initEntityFilter and preCheck. */
    transient boolean hasFireCompartments;

    /**
     * These indices must follow the column order given to cpFireCompartmentAreas in its
     * constructor.
     */
    private static int buildingFileClassColumn = 0;
    private static int fireCompartmentTypeColumn = 1;
    private static int notSprinkleredColumn = 2;
    private static int sprinkleredColumn = 3;

    public FireCompartmentAreaConstraint()
    {
        cpFireCompartmentAreas.setDataSourceRequirement( DataSourceRequirements.FIRE_COMPARTMENT_AREAS );
    }

    /**
     * Restores the data source requirement after deserialization.
     */
    private void readObject( ObjectInputStream in )
        throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // The constructor does not run when an instance is deserialized, so the data source
        // requirement set there is applied again here after the fields are read.
        cpFireCompartmentAreas.setDataSourceRequirement( DataSourceRequirements.FIRE_COMPARTMENT_AREAS );
    }

    /**
     * {@inheritDoc}
     */
    public EntityFilterInterface getEntityFilter()
    {
        return this;
    }

    /**
     * {@inheritDoc}
     */
    protected Class<? extends Entity> getCheckedClass()
    {
        return SBuildingStorey.class;
    }

    /**
     * {@inheritDoc}
     */
    public void initEntityFilter()
    {
        // accept relies on this flag, so this must run before storeys are filtered. preCheck sets
        // the same flag again.
        if ( ( getTargetModel().getComponentCount( SFireCompartment.class, true ) == 0 ) ) {
            hasFireCompartments = false;
        }
        else {
            hasFireCompartments = true;
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean accept( Entity e )
    {
        // only performs the steps when it finds fire compartments and Building fire classification is set
        if ( hasFireCompartments ) {
            // Storeys are skipped while the building has no fire class. preCheck reports that case
            // once instead.
            String buildingFireRating = getBuildingFireRating();
            if ( ( buildingFireRating == null ) || buildingFireRating.trim().isEmpty() ) {
                return false;
            }
            SBuildingStorey storey = ( SBuildingStorey )e;
            // Storeys that contain no walls are not checked.
            Collection<?> walls = storey.getRelated( SContains.class, true, SWall.class );
            return !walls.isEmpty();
        }
        else {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    public Collection<Entity> getComponentsWithProblems( DecisionState decState,
        IssueSeverity severity )
    {
        Collection<Problem> problems = getProblems();
        HashSet<Entity> entities = new HashSet<Entity>();
        for ( Problem problem : problems ) {
            // A null severity accepts problems of every severity.
            if ( ( severity != null ) && ( severity != problem.getSeverity() ) ) {
                // not the sought severity
                continue;
            }
            Collection<Entity> problemEntities;
            // A null state takes every entity except those marked INFORMATION.
            if ( decState != null ) {
                problemEntities = problem.getEntitiesWithState( decState );
            }
            else {
                // just issue that do not have only information status
                problemEntities = problem.getEntitiesWithoutState( DecisionState.INFORMATION );
            }
            // for instances of SFireCompartment, add its containing storey.
            for ( Entity compartment : problemEntities ) {
                // Only fire compartments are mapped to their containing storeys. Other entities
                // attached to a problem, such as a building or a storey, add nothing to the
                // result.
                if ( compartment instanceof SFireCompartment ) {
                    entities.addAll( compartment.getRelated( SContains.class, false,
                        SBuildingStorey.class ) );
                }
            }
        }
        return entities;
    }

    /**
     * {@inheritDoc}
     */
    protected void initUiComponents()
    {
        // Only the two limit columns are shown with the area format. The class and type columns
        // keep their default class.
        cpFireCompartmentAreas.getTableModel().setColumnClass( notSprinkleredColumn,
            AreaFormat.class );
        cpFireCompartmentAreas.getTableModel().setColumnClass( sprinkleredColumn,
            AreaFormat.class );
    }

    /**
     * {@inheritDoc}
     */
    public void getDefaultPluginTasks( Collection<PluginTask> tasks )
    {
        // The parent's tasks are kept, and the fire-compartment compartmentation task is added to
        // them.
        super.getDefaultPluginTasks( tasks );

        // Construction fire compartments
        CompartmentationPluginTask task =
            new CompartmentationPluginTask( CompartmentationPluginTask.Type.FireCompartment );
        tasks.add( task );
    }

    /**
     * {@inheritDoc}
     */
    public void convertDataSourceSolution( DataSourceSolution solution, TableParameter cp )
    {
        DefaultTableParameterModel solModel = solution.getTableModel();
        DefaultTableParameterModel cpModel = cp.getTableModel();
        // Drop any current data.
        cpModel.setRowCount( 0 );

        // Only a null cell counts as not given, so an empty string replaces the carried class.
        // Rows before the first given class are dropped. Example: ("A", "X", 800, null) then
        // (null, "Y", 1600, 3200) store (A, X, 800, 800) and (A, Y, 1600, 3200).
        String buildingFileClass = null;
        for ( int i = 0; i < solModel.getRowCount(); i++ ) {
            if ( solModel.getValueAt( i, buildingFileClassColumn ) != null ) {
                // The user might not always repeat the Building File Class.  Keep the
                // last given value so it is used for the following rows that have it empty.
                buildingFileClass =
                    ( String )solModel
                        .getValueAt( i, FireCompartmentAreaConstraint.buildingFileClassColumn );
            }
            String fireCompartmentType =
                ( String )solModel
                    .getValueAt( i, FireCompartmentAreaConstraint.fireCompartmentTypeColumn );
            Double notSprinklered =
                ( Double )solModel.getValueAt( i, FireCompartmentAreaConstraint.notSprinkleredColumn );
            Double sprinklered =
                ( Double )solModel.getValueAt( i, FireCompartmentAreaConstraint.sprinkleredColumn );

            if ( sprinklered == null ) {
                // Use the non sprinklered value for them both, the sprinklered area might be optional!
                sprinklered = notSprinklered;
            }
            // Because a missing sprinklered value was just copied from the unsprinklered one, a
            // row is kept when either limit is given. A row with only a sprinklered limit keeps a
            // null unsprinklered cell, so unsprinklered lookups for that pair return -1.
            if ( ( fireCompartmentType != null ) && ( notSprinklered != null || sprinklered != null )
                && buildingFileClass != null ) {
                // Vector.add(index, value) only accepts an index up to the current size, so the
                // four cells must be added in ascending column order (0, 1, 2, 3); reordering
                // these calls throws IndexOutOfBoundsException.
                Vector row = new Vector();
                row.add( FireCompartmentAreaConstraint.buildingFileClassColumn,
                    buildingFileClass );
                row.add( FireCompartmentAreaConstraint.fireCompartmentTypeColumn,
                    fireCompartmentType );
                row.add( FireCompartmentAreaConstraint.notSprinkleredColumn, notSprinklered );
                row.add( FireCompartmentAreaConstraint.sprinkleredColumn, sprinklered );
                cpModel.addRow( row );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isEvaluationPossible()
    {
        // if we have no walls, then disable this rule.
        int wallCount = getTargetModel().getComponentCount( SWall.class, true );
        // The rule can be evaluated only when the target model has at least one wall.
        if ( wallCount > 0 ) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public String getIrrelevantComment()
    {
        return ConstraintUtils.getCommonIrrelevantComment( false, new Class[] { SWall.class } );
    }

    /**
     * @return true, there is settings panel for this constraint
     */
    public boolean hasSettingsPanel()
    {
        return true;
    }

    /**
     * @return fire rating from instance of {@link SBuilding} or an empty string.
     */
    public String getBuildingFireRating()
    {
        String currentRating = "";
        // The rating is read from the ProductModelFactory model, not from getTargetModel(). The
        // first building with a non-blank, trimmed rating wins. Example: ratings " " then "P1"
        // give "P1". With no model or no rated building the result is "", never null.
        Model model = ( Model )( Object )ProductModelFactory.getInstance().getModel();
        if ( model != null ) {
            Enumeration e = model.getEntities( SBuilding.class );
            while ( e.hasMoreElements() ) {
                String rating = ( ( SBuilding )e.nextElement() ).fireRating.getStringValue();
                currentRating = rating == null ? "" : rating.trim();
                if ( !currentRating.isEmpty() ) {
                    break;
                }
            }
        }
        return currentRating;
    }

    /**
     * Reports missing fire compartments or a missing building fire class before checking.
     */
    @Override
    public void preCheck()
    {
        // without fire compartments there is nothing to check
        if ( ( getTargetModel().getComponentCount( SFireCompartment.class, true ) == 0 ) ) {
            // no need to check further
            reportStoreyWithoutFireCompartments( null );
            // This single building-level issue stands in for all storeys. Clearing the flag makes
            // accept reject every storey, so check does not repeat the report per storey.
            hasFireCompartments = false;
            return;
        }
        else {
            hasFireCompartments = true;
        }

        // proceed further only if fire compartments found and Building fire classification is set
        String currentRating = getBuildingFireRating();
        // accept rejects every storey while the rating is blank, so check only runs with a
        // non-blank rating.
        if ( ( currentRating == null ) || currentRating.trim().isEmpty() ) {
            // report NO_FIRE_CLASS and skip the rest of the checking
            reportNoBuildingFireClass();
            return;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void check( Entity e )
    {
        SBuildingStorey storey = ( SBuildingStorey )e;
        SortedSet<SFireCompartment> compartments =
            ( SortedSet<SFireCompartment> )( SortedSet )storey.getRelated( SContains.class, true,
                SFireCompartment.class );
        // check we have fire compartments in whole storey.
        if ( compartments.size() == 0 ) {
            // report
            reportStoreyWithoutFireCompartments( storey );
            // no need to check further
            return;
        }

        // get Building fire class.
        String currentRating = getBuildingFireRating();

        // check all compartments in this storey
        for ( SFireCompartment compartment : compartments ) {
            String useClass = compartment.useClass.getStringValue();
            if ( useClass == null || useClass.trim().isEmpty() ) {
                // report compartment w/o usage type
                reportCompartmentWithoutUsageType( compartment );
                // no need to check further
            }
            else {
                // A sprinklered compartment is looked up in the sprinklered column and any other
                // in the unsprinklered one.
                boolean sprinklered = compartment.sprinklered.getBooleanValue();
                double limit = lookupAreaLimit( useClass, currentRating,
                    sprinklered );
                // -1 is the not-found result of lookupAreaLimit, so the compartment is reported as
                // lacking a limit instead of being compared.
                if ( limit == -1 ) {
                    // report limit missing, and do not perform the actual comparison
                    reportMissingAreaLimit( useClass, currentRating, compartment );
                    continue;
                }
                // The area is passed through the square-metre rounding before the comparison, so
                // the value compared is also the one reported. The test is strict: with a limit of
                // 800, an area of 800 passes.
                double area =
                    AreaUnitType.SQUARE_METER.getRoundedInternalValue( compartment.area.getDoubleValue() );
                if ( area > limit ) {
                    // report area too large
                    reportTooLargeFireCompartment( compartment, area, limit );
                }
            }
        }

    }

    /**
     * Looks for limit for useClass in cpFireCompartmentAreas table.
     * The last matching row wins.
     * @param useClass is fire compartment use class which limit is searched.
     * @param buildingFireClass   is the {@link SBuilding} fireRating attribute
     * @param sprinklersView   true to look up the sprinklered limit
     * @return area limit, or -1 if area limit is not found.
     */
    private double lookupAreaLimit( String useClass, String buildingFireClass,
        boolean sprinklersView )
    {
        DefaultTableParameterModel tableModel = cpFireCompartmentAreas.getTableModel();
        double areaLimit = -1;
        // Every row is scanned and the last matching row wins, but a later match whose cell is not
        // a Number leaves the earlier value. Example: rows (A, X, 800, 1600) and (a, x, 1000,
        // null) give 1000 unsprinklered and 1600 sprinklered for class "A" and type "X".
        for ( int i = 0; i < tableModel.getRowCount(); i++ ) {
            String tableFireClass = ( String )tableModel.getValueAt( i, buildingFileClassColumn );
            String tableUseClass = ( String )tableModel.getValueAt( i, fireCompartmentTypeColumn );
            // Both keys match case-insensitively, and a row with a null class or type never
            // matches. buildingFireClass and useClass must be non-null, or this throws
            // NullPointerException.
            if ( buildingFireClass.equalsIgnoreCase( tableFireClass )
                && useClass.equalsIgnoreCase( tableUseClass ) ) {
                if ( sprinklersView ) {
                    Object sprinklered = tableModel.getValueAt( i, sprinkleredColumn );
                    if ( sprinklered instanceof Number ) {
                        areaLimit = ( ( Number )sprinklered ).doubleValue();
                    }
                }
                else {
                    Object notSprinklered = tableModel.getValueAt( i, notSprinkleredColumn );
                    if ( notSprinklered instanceof Number ) {
                        areaLimit = ( ( Number )notSprinklered ).doubleValue();
                    }
                }
            }
        }
        return areaLimit;
    }

    /**
     * reports issue that building fire class is invalid or not set when some
     * fire compartments are found in target model.
     */
    private void reportNoBuildingFireClass()
    {
        Problem issue = createProblem( "NO_FIRE_CLASS", IssueSeverity.NORMAL );
        issue.setName( getString( "issueNoBuildingFireClassName" ) );
        // When the model has no building, the issue is created without an entity.
        SBuilding building = getTargetModel().find( SBuilding.class );
        if ( building != null ) {
            issue.addEntity( building );
        }
        issue.setGeneratedComment( getString( "issueNoBuildingFireClassDesc" ) );
        ProblemCategory rootCategory = getCategory( "Inadequate_information" );
        rootCategory.setSorterKey( priorityKeyHigh );
        rootCategory.addIssue( issue );
        rootCategory.setName( getString( "catInadequateInformation" ) );
    }

    /**
     * Report storey without fire compartments, or, when no storey is given, that the
     * target model has no fire compartments at all.
     * @param storey for which the issue is reported. If null, then the issue is related to the building.
     */
    private void reportStoreyWithoutFireCompartments( SBuildingStorey storey )
    {
        String issueId = "NOT_FIRE_COMPARTMENT_AT_ALL";
        if ( storey != null ) {
            // Including the storey in the id gives each storey its own issue. The model-wide case
            // uses one fixed id.
            issueId = "NOT_FIRE_COMPARTMENT" + storey.toString();
        }
        Problem issue = createProblem( issueId, IssueSeverity.NORMAL );
        if ( storey == null ) {
            issue.setName( getString( "issueNoFireCompartmentsAtAllName" ) );
            SBuilding building = getTargetModel().find( SBuilding.class );
            // if there is no building, then no use to add it
            if ( building != null ) {
                issue.addEntity( building );
            }
            issue.setGeneratedComment( getString( "issueNoFireCompartmentsAtAllDesc" ) );
        }
        else {
            Object[] storeyName = new Object[] {storey.getDisplayName()};
            issue.setName( getString( "issueNoFireCompartmentsInStoreyName", storeyName ) );
            issue.addEntity( storey );
            issue.setGeneratedComment( getString( "issueNoFireCompartmentsInStoreyDesc",
                storeyName ) );
        }
        String catID = "NOT_FIRE_COMPARTMENT";
        ProblemCategory parent = getCategory( "Inadequate_information" );
        ProblemCategory category = getSubCategory( catID, parent );
        category.setSorterKey( priorityKeyMedium );
        category.addIssue( issue );
        category.setName( getString( "catNoFireCompartments" ) );
        parent.setName( getString( "catInadequateInformation" ) );
    }

    /**
     * Report fire compartment without use type.
     * @param compartment which does not have use type set
     */
    private void reportCompartmentWithoutUsageType( SFireCompartment compartment )
    {
        Problem issue = createProblem( "NOUSAGETYPE", IssueSeverity.NORMAL );
        issue.setName( getString( "issueFireCompartmentsWithoutTypeName" ) );
        issue.addEntity( compartment );
        issue.setGeneratedComment( getString( "issueFireCompartmentsWithoutTypeDesc" ) );
        String catID = "NO_USAGETYPE_CAT";
        ProblemCategory parent = getCategory( "Inadequate_information" );
        ProblemCategory category = getSubCategory( catID, parent );
        category.setSorterKey( priorityKeyLow );
        category.addIssue( issue );
        category.setName( getString( "catNoUsageTypes" ) );
        parent.setName( getString( "catInadequateInformation" ) );
    }

    /**
     * Report missing limit for the compartment. In other words, there is
     * no limit specified for the given usage type and building fire class.
     * @param useClass    is fire compartment use class
     * @param fireCompartment   is the compartment that has no limit.
     * @param buildingFireClass of the Building
     */
    private void reportMissingAreaLimit( String useClass, String buildingFireClass,
        SFireCompartment fireCompartment )
    {
        // The id combines fire class and use class, so compartments sharing both get the same id.
        Problem issue = createProblem( "NOLIMITAREA" + buildingFireClass + useClass, IssueSeverity.NORMAL );
        Object[] arguments = new Object[] {buildingFireClass, useClass};
        issue.setName( getString( "issueMissingAreaLimitsName", arguments ) );
        issue.addEntity( fireCompartment );
        issue.setGeneratedComment( getString( "issueMissingAreaLimitsDesc", arguments ) );
        ProblemCategory category = getCategory( "Inadequate_information" );
        category.setSorterKey( priorityKeyHigh );
        category.addIssue( issue );
        category.setName( getString( "catInadequateInformation" ) );
    }

    /**
     * Report too large compartment.
     * @param fireCompartment is the compartment that is larger than admitted.
     * @param area value (m2) of compartments
     * @param limit value (m2) of compartment
     */
    private void reportTooLargeFireCompartment( SFireCompartment fireCompartment,
        double area, double limit )
    {
        AreaFormat areaFormatter = UnitSettingPlugin.getInstance().getAreaFormat();
        String areaStr = areaFormatter.format( area );
        String usageType = fireCompartment.useClass.getStringValue();
        Problem issue =
            createProblem( "TOOLARGEFIRECOMPARTMENT_" + usageType + areaStr, IssueSeverity.MAJOR );
        Object[] arguments = new Object[] {areaStr, usageType, areaFormatter.format( limit )};
        issue.setName( getString( "issueTooLargeFireCompartmentName", arguments ) );
        issue.addEntity( fireCompartment );
        String description = getString( "issueTooLargeFireCompartmentDesc", arguments );
        // add description for sprinklered if not sprinklered and sprinklered
        // limit >= compartment area
        if ( !fireCompartment.sprinklered.getBooleanValue()
            && lookupAreaLimit( usageType, getBuildingFireRating(), true ) >= area ) {
            // Add text for sprinklers in this case, otherwise it doesn't make any sense
            description += " " + getString( "issueTooLargeFireCompartmentSprinkleredAddDesc" );
        }
        issue.setGeneratedComment( description );
        // Within the too-large category, issues are ordered by compartment area.
        issue.setSorterKey( new Double( area ) );
        ProblemCategory category = getCategory( "TOO_LARGE" );
        // The too-large category gets the lowest key (10), below the information categories (50,
        // 40, 30).
        category.setSorterKey( priorityKeyLowest );
        category.addIssue( issue );
        category.setName( getString( "catTooLargeFireCompartments" ) );
    }

}
