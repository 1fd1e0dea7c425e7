/*
 * Checks building elements classified as stairs against configurable accessibility limits, reports
 * each miss as a categorized problem, and later draws the geometry behind a selected problem. The
 * accept method picks the innermost classified element that lies in an enabled indoor or outdoor
 * context. Then check asks the route plugin for the stair's flights and landings and runs a fixed
 * sequence of geometric and count checks. Most measured values pass through addMeasureProblem or
 * addCountProblem, which compare raw and display-rounded values and choose a severity. Several
 * check methods take a visualizer: with null they add problems, and visualize calls them again
 * with one so they draw instead.
 */
package com.renlerex.rules.accessibility;

import com.renlerex.constraints.construction.ConstraintUtils;
import com.renlerex.geometry.primitive2d.MArea;
import com.renlerex.geometry.primitive2d.MPolygon2d;
import com.renlerex.geometry.primitive3d.MSegment3d;
import com.renlerex.geometry.primitive3d.Segment3d;
import com.renlerex.rules.accessibility.clearance.ClearanceUtils;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.GeometryFactory;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.PolygonBrep;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.ClassificationParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.IntegerParameter;
import com.renlerex.sae.greenox.LengthMeasureParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.RealParameter;
import com.renlerex.sae.greenox.RealParameterSettingPanel;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SCovering;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SRailing;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SStair;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.sae.ui.ParameterChangedListener;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.LayoutRequirement;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.RequirementViolation;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.stair.StairBeginningRectangleRequirement;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.stair.StairEndRectangleRequirement;
import com.renlerex.saf.plugins.accessibilityplugin.visualizations.AreaVisualizationTask;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.checkingplugin.rule.utils.classification.ClassificationParameterFilter;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.TriangleIterator;
import com.renlerex.saf.plugins.java3dplugin.java3d.Java3dTriangleIterator;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.routeplugin.HandrailElement;
import com.renlerex.saf.plugins.routeplugin.RoutePlugin;
import com.renlerex.saf.plugins.routeplugin.VerticalAccessElement;
import com.renlerex.saf.plugins.routeplugin.VerticalAccessElementLanding;
import com.renlerex.saf.plugins.routeplugin.stair.StairFlight;
import com.renlerex.saf.plugins.routeplugin.stair.StairProperties;
import com.renlerex.saf.plugins.routeplugin.stair.StairStep;
import com.renlerex.saf.plugins.routeplugin.stair.StairUtils;
import com.renlerex.saf.plugins.unitsettingplugin.AngleFormat;
import com.renlerex.saf.plugins.unitsettingplugin.AreaUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.LengthUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.saf.plugins.visualizationplugin.tasks.DimensionVisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.tasks.TransparentVisualizationTask;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.smc.api.buildingelement.HandrailInfo;
import com.renlerex.util.extensions.ExtensionInterface;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.Color;
import java.awt.Component;
import java.awt.geom.Area;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.media.j3d.GeometryArray;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * Acts as both rule and entity filter: getEntityFilter returns this, so the accept logic that
 * selects stairs for checking also decides which involved entities the visualization methods treat
 * as the stair of a problem.
 */
@ExtensionInterface
@SuppressFBWarnings( { "CLI_CONSTANT_LIST_INDEX", "OCP_OVERLY_CONCRETE_PARAMETER" })
public class StairRule
    extends DefaultRule
    implements EntityFilterInterface
{
    private static final long serialVersionUID = 3829872816543668967L;
    // Default column name of the table of accepted stair classification values; the constructor
    // seeds it with one row holding the localized "stair" string.
    private static final String[] defaultStairClassificationNames = { "verticalAccessClassification" };
    // Column name of the table of space classification values that restricts indoor checking in
    // accept.
    private static final String[] defaultCheckOnlyNames = { "spaceClassification" };
    // Column name of the categorization table whose rows getCategoryPath turns into the nested
    // group path of each problem.
    private static final String[] defaultCategorizationNames = { "categorization" };
    // Option keys of cpHandrailSide; checkHandrailSides compares the selection against these exact
    // strings, and the list renderer shows them localized through getString.
    private static final String[] handrailSideOptions = new String[] { "NOT_REQUIRED", "AT_LEAST_ONE_SIDE",
        "BOTH_SIDES" };

    // Upward unit vector handed to checkHandrailStepHeights; it is static and mutable, so a change
    // made in place would be seen by every rule instance.
    private static final Vector3d upDirection = new Vector3d(0.0, 0.0, 1.0);

    // Each parameter registers itself with this rule under its field name. Most check methods test
    // a length limit for being greater than zero before running, so an unset value switches its
    // check off rather than failing every stair.
    LengthMeasureParameter cpMinimumSpaceBeginning = new LengthMeasureParameter(this, "cpMinimumSpaceBeginning");
    LengthMeasureParameter cpMinimumSpaceEnd = new LengthMeasureParameter(this, "cpMinimumSpaceEnd");
    LengthMeasureParameter cpMinimumTotalWidth = new LengthMeasureParameter(this, "cpMinimumTotalWidth");
    LengthMeasureParameter cpMinimumClearWidth = new LengthMeasureParameter(this, "cpMinimumClearWidth");
    LengthMeasureParameter cpMinimumLandingClearWidth = new LengthMeasureParameter(this,
        "cpMinimumLandingClearWidth");
    LengthMeasureParameter cpMinimumLandingLength = new LengthMeasureParameter(this, "cpMinimumLandingLength");
    // Step-count limits; checkFlightSteps compares the shortest flight against the minimum and
    // checkMaximumFlightSteps the longest flight against the maximum.
    IntegerParameter cpMinimumStairFlightSteps = new IntegerParameter(this, "cpMinimumStairFlightSteps");
    IntegerParameter cpMaximumStairFlightSteps = new IntegerParameter(this, "cpMaximumStairFlightSteps");
    LengthMeasureParameter cpMinimumRiserHeight = new LengthMeasureParameter(this, "cpMinimumRiserHeight");
    LengthMeasureParameter cpMaximumRiserHeight = new LengthMeasureParameter(this, "cpMaximumRiserHeight");
    LengthMeasureParameter cpMinimumTreadLength = new LengthMeasureParameter(this, "cpMinimumTreadLength");
    LengthMeasureParameter cpMaximumTreadLength = new LengthMeasureParameter(this, "cpMaximumTreadLength");
    // When set, checkRiserAndTread and visualizeStairTreads measure treads along a line at
    // cpTreadDistance; checkHeadClearanceAbove switches to that tread line only when the distance
    // is also positive.
    BooleanParameter cpUseTreadDistance = new BooleanParameter(this, "cpUseTreadDistance");
    LengthMeasureParameter cpTreadDistance = new LengthMeasureParameter(this, "cpTreadDistance");
    // Limits on the tread length plus twice the riser height, computed per flight in
    // checkRiserAndTread.
    LengthMeasureParameter cpMinimumTreadAndRiserSum = new LengthMeasureParameter(this, "cpMinimumTreadAndRiserSum");
    LengthMeasureParameter cpMaximumTreadAndRiserSum = new LengthMeasureParameter(this, "cpMaximumTreadAndRiserSum");
    // Head clearance above is checked only when its value exceeds 1300, because
    // collectClearanceSegments keeps distances from 1300 up to the required clearance, and a
    // smaller clearance leaves that range empty.
    LengthMeasureParameter cpMinimumHeadClearanceAbove = new LengthMeasureParameter(this,
        "cpMinimumHeadClearanceAbove");
    LengthMeasureParameter cpMinimumHeadClearanceUnder = new LengthMeasureParameter(this,
        "cpMinimumHeadClearanceUnder");
    LengthMeasureParameter cpMaximumNosingLength = new LengthMeasureParameter(this, "cpMaximumNosingLength");

    // Limits on the largest rise between consecutive distinct levels and on the total rise from
    // the lowest to the highest level, both evaluated in checkFlightHeights.
    LengthMeasureParameter cpMaximumFlightHeight = new LengthMeasureParameter(this, "cpMaximumFlightHeight");
    LengthMeasureParameter cpMaximumStairHeight = new LengthMeasureParameter(this, "cpMaximumStairHeight");
    // When set, checkOpenRisers does nothing; the two flags below drive the slab checks, and the
    // uniform riser test runs wherever a slab connection exists, independent of
    // cpCheckSlabConnections.
    BooleanParameter cpAllowOpenRisers = new BooleanParameter(this, "cpAllowOpenRisers");
    BooleanParameter cpCheckSlabConnections = new BooleanParameter(this, "cpCheckSlabConnections");
    BooleanParameter cpCheckUniformRiserHeights = new BooleanParameter(this, "cpCheckUniformRiserHeights");
    // The space classification supplies the value matched against cpCheckOnly; the stair
    // classification feeds the entity filter together with cpStairClassificationNames.
    ClassificationParameter rpSpaceClassification = new ClassificationParameter(this, "rpSpaceClassification");
    ClassificationParameter rpStairClassification = new ClassificationParameter(this, "rpStairClassification");
    BooleanParameter cpCheckIndoors = new BooleanParameter(this, "cpCheckIndoors");
    BooleanParameter cpCheckOutdoors = new BooleanParameter(this, "cpCheckOutdoors");
    // When this table has rows, an indoor element is accepted only if its space's classification
    // matches one of them; its panel is enabled only while cpCheckIndoors is set.
    TableParameter cpCheckOnly = new TableParameter(this, "cpCheckOnly", defaultCheckOnlyNames);

    // Rows hold IdentificationType values or the string "Problem_Type"; their order is the order
    // of nesting levels in the problem tree.
    TableParameter cpCategorization = new TableParameter(this, "cpCategorization", defaultCategorizationNames);
    TableParameter cpStairClassificationNames = new TableParameter(this, "cpStairClassificationNames",
        defaultStairClassificationNames);
    // Registered as the severity parameter; when set, measure, count, slab connection and
    // clearance-under problems get MINOR or MAJOR depending on how far they miss, instead of
    // NORMAL.
    BooleanParameter spUseAutomaticSeverities = new BooleanParameter(this, "spUseAutomaticSeverities");

    // Master switch for the four handrail checks in check; the UI listener enables the handrail
    // sub-parameter panels only while it is set.
    BooleanParameter cpCheckHandrails = new BooleanParameter(this, "cpCheckHandrails");
    EnumerationParameter cpHandrailSide = new EnumerationParameter(this, "cpHandrailSide", handrailSideOptions);
    LengthMeasureParameter cpMaximumHandrailHeight = new LengthMeasureParameter(this, "cpMaximumHandrailHeight");
    LengthMeasureParameter cpMinimumHandrailHeight = new LengthMeasureParameter(this, "cpMinimumHandrailHeight");
    LengthMeasureParameter cpMinimumHandrailExtension = new LengthMeasureParameter(this, "cpMinimumHandrailExtension");
    BooleanParameter cpCheckContinuousHandrails = new BooleanParameter(this, "cpCheckContinuousHandrails");

    // Winder angle limits in internal angle units, edited through panels that use the current
    // angle format and compared after rounding in that format.
    RealParameter cpMinimumWinderAngle = new RealParameter(this, "cpMinimumWinderAngle");
    RealParameter cpMaximumWinderAngle = new RealParameter(this, "cpMaximumWinderAngle");

    // Cached layout requirements built lazily with the clear width current at creation; being
    // transient they are null after deserialization, and preCheck clears them before each run.
    private transient StairBeginningRectangleRequirement beginningRectangleRequirement = null;
    private transient StairEndRectangleRequirement endRectangleRequirement = null;

    // Classification filter built lazily by initEntityFilter; being transient it is rebuilt on the
    // first accept after deserialization.
    private transient EntityFilterInterface entityFilter = null;

    /** Default constructor. */
    public StairRule()
    {
        // Seeds the stair classification table so a new rule starts with the localized "stair"
        // value as its accepted classification.
        cpStairClassificationNames.getTableModel().addRow(new Object[] { getString( "stair" ) } );
        // Registers the flag that switches automatic severities on and off.
        addSeverityParameter(spUseAutomaticSeverities);
    }

    /** {@inheritDoc} */
    @Override
    protected ConstraintSettingsPanel createSettingsPanel()
    {
        return new StairRuleSettingsPanel(this, true);
    }

    /** {@inheritDoc} */
    @Override
    protected void initUiComponents()
    {
        // Winder angles are plain reals, so their panels get the user's angle format to show and
        // parse values in the selected angle unit.
        AngleFormat angleFormat = UnitSettingPlugin.getInstance().getAngleFormat();
        cpMinimumWinderAngle.setSettingParameterPanel(new RealParameterSettingPanel(cpMinimumWinderAngle, angleFormat));
        cpMaximumWinderAngle.setSettingParameterPanel(new RealParameterSettingPanel(cpMaximumWinderAngle, angleFormat));

        // Typing the single column as Classification lets the space classification editor handle
        // its cells; the header is hidden because there is only that one column.
        cpCheckOnly.getTableModel().setColumnClass( 0, Classification.class );
        TableCellEditor classificationTableCellEditor = rpSpaceClassification.getClassificationTableCellEditor();
        cpCheckOnly.getTable().setDefaultEditor( Classification.class, classificationTableCellEditor );
        cpCheckOnly.getTable().setTableHeader( null );
        // Keeps the Check only table enabled exactly while indoor checking is on; the call after
        // registering the listener applies the current state at setup, before any change event.
        cpCheckIndoors.getSettingParameterPanel().addConstraintParameterChangedListener( new ParameterChangedListener()
        {
            @Override
            public void parameterChanged( ParameterChangedEvent event )
            {
                cpCheckOnly.getSettingParameterPanel().setEnabled( cpCheckIndoors.getBooleanValue() );
            }
        } );
        cpCheckOnly.getSettingParameterPanel().setEnabled( cpCheckIndoors.getBooleanValue() );

        cpCategorization.setSettingParameterPanel(new TableParameterSettingPanel(cpCategorization)
        {
            @Override
            public void addRow()
            {
                // New categorization rows default to IdentificationType.TYPE and are inserted
                // above the selected row, or appended when nothing is selected and getSelectedRow
                // gives -1.
                Vector newRow = new Vector<Object>( 1 );
                newRow.add( IdentificationType.TYPE );
                int row = getTable().getSelectedRow();
                DefaultTableParameterModel model = (DefaultTableParameterModel)getTable().getModel();
                if ( row != -1 )
                {
                    model.insertRow( row, newRow );
                }
                else
                {
                    model.addRow( newRow );
                }
            }
        });
        JTable table = cpCategorization.getTable();
        // The cell editor offers "Problem_Type" alongside identification types, and the renderer
        // shows cell values localized by this rule.
        table.setDefaultEditor(Object.class,
                ConstraintUtils.getCategorizationCellEditor(new String[]{ "Problem_Type" }, this));
        table.setDefaultRenderer(Object.class, new ConstraintUtils.LocalizedStringRenderer(this));

        // Same single-column Classification setup as the Check only table, using the stair
        // classification editor.
        cpStairClassificationNames.getTableModel().setColumnClass(0, Classification.class);
        TableCellEditor stairClassificationTableCellEditor = rpStairClassification.getClassificationTableCellEditor();
        cpStairClassificationNames.getTable().setDefaultEditor(Classification.class,
                stairClassificationTableCellEditor);
        cpStairClassificationNames.getTable().setTableHeader(null);

        cpCheckHandrails.getSettingParameterPanel().addConstraintParameterChangedListener(
                new ParameterChangedListener()
        {
            @Override
            public void parameterChanged(ParameterChangedEvent event)
            {
                // Only the master handrail flag toggles the five dependent handrail panels; events
                // for other parameters are ignored.
                if (event.getParameter() == cpCheckHandrails)
                {
                    boolean enabled = cpCheckHandrails.getBooleanValue();
                    cpHandrailSide.getSettingParameterPanel().setEnabled(enabled);
                    cpMinimumHandrailHeight.getSettingParameterPanel().setEnabled(enabled);
                    cpMaximumHandrailHeight.getSettingParameterPanel().setEnabled(enabled);
                    cpMinimumHandrailExtension.getSettingParameterPanel().setEnabled(enabled);
                    cpCheckContinuousHandrails.getSettingParameterPanel().setEnabled(enabled);
                }
            }
        });

        cpHandrailSide.setRenderer(new DefaultListCellRenderer()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus)
            {
                // Shows each option key, such as "BOTH_SIDES", through getString, while the stored
                // selection stays the raw key that checkHandrailSides compares.
                return super.getListCellRendererComponent(list, StairRule.this.getString(value.toString()), index,
                                                          isSelected, cellHasFocus);
            }
        } );
    }

    // Restores a serialized rule, then recreates each of the parameter fields listed below that
    // came back null because the stream held no value for it, so later code can read them without
    // null checks.
    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();

        if ( cpMaximumFlightHeight == null )
        {
            cpMaximumFlightHeight = new LengthMeasureParameter( this, "cpMaximumFlightHeight" );
        }
        if ( cpMaximumStairHeight == null )
        {
            cpMaximumStairHeight = new LengthMeasureParameter( this, "cpMaximumStairHeight" );
        }
        if ( cpMinimumHeadClearanceAbove == null )
        {
            cpMinimumHeadClearanceAbove = new LengthMeasureParameter( this, "cpMinimumHeadClearanceAbove" );
        }
        if ( cpMinimumHeadClearanceUnder == null )
        {
            cpMinimumHeadClearanceUnder = new LengthMeasureParameter( this, "cpMinimumHeadClearanceUnder" );
        }
        if ( cpMinimumClearWidth == null )
        {
            cpMinimumClearWidth = new LengthMeasureParameter( this, "cpMinimumClearWidth" );
        }
        if ( cpMinimumLandingClearWidth == null )
        {
            cpMinimumLandingClearWidth = new LengthMeasureParameter( this, "cpMinimumLandingClearWidth" );
        }
        if ( cpMaximumNosingLength == null )
        {
            cpMaximumNosingLength = new LengthMeasureParameter( this, "cpMaximumNosingLength" );
        }
        if ( cpAllowOpenRisers == null )
        {
            cpAllowOpenRisers = new BooleanParameter( this, "cpAllowOpenRisers" );
        }
        if ( cpCheckSlabConnections == null )
        {
            cpCheckSlabConnections = new BooleanParameter( this, "cpCheckSlabConnections" );
        }
        if ( cpCheckUniformRiserHeights == null )
        {
            cpCheckUniformRiserHeights = new BooleanParameter( this, "cpCheckUniformRiserHeights" );
            // The new flag copies the slab connection flag, which the block just above has already
            // made non-null; this block depends on that order.
            cpCheckUniformRiserHeights.setValue( cpCheckSlabConnections.getBooleanValue() );
        }
        if ( cpUseTreadDistance == null )
        {
            cpUseTreadDistance = new BooleanParameter( this, "cpUseTreadDistance" );
        }
        if ( cpTreadDistance == null )
        {
            cpTreadDistance = new LengthMeasureParameter( this, "cpTreadDistance" );
        }
        if ( cpCheckIndoors == null )
        {
            cpCheckIndoors = new BooleanParameter( this, "cpCheckIndoors" );
        }
        if ( cpCheckOutdoors == null )
        {
            cpCheckOutdoors = new BooleanParameter( this, "cpCheckOutdoors" );
        }
        if ( cpCheckOnly == null )
        {
            cpCheckOnly = new TableParameter( this, "cpCheckOnly", StairRule.defaultCheckOnlyNames );
        }
        if( cpStairClassificationNames == null )
        {
            cpStairClassificationNames = new TableParameter( this, "cpStairClassificationNames",
                                                             defaultStairClassificationNames );
            // A recreated stair classification table gets the same default row the constructor
            // adds.
            cpStairClassificationNames.getTableModel().addRow( new Object[]{ getString( "stair" ) } );
        }
        if( rpSpaceClassification == null )
        {
            rpSpaceClassification = new ClassificationParameter( this, "rpSpaceClassification" );
        }
        if( rpStairClassification == null )
        {
            rpStairClassification = new ClassificationParameter( this, "rpStairClassification" );
        }
        // A recreated categorization table gets three default levels, in this order: type, display
        // name, then problem type, as later read by getCategoryPath.
        if( cpCategorization == null )
        {
            cpCategorization = new TableParameter( this, "cpCategorization", defaultCategorizationNames );
            DefaultTableParameterModel tableModel = cpCategorization.getTableModel();
            Vector newRow = new Vector<Object>( 1 );
            newRow.add( IdentificationType.TYPE );
            tableModel.addRow( newRow );
            newRow = new Vector<Object>( 1 );
            newRow.add( IdentificationType.DISPLAY_NAME );
            tableModel.addRow( newRow );
            newRow = new Vector<Object>( 1 );
            newRow.add( "Problem_Type" );
            tableModel.addRow( newRow );
        }
        if( spUseAutomaticSeverities == null )
        {
            spUseAutomaticSeverities = new BooleanParameter( this, "spUseAutomaticSeverities" );
            // A recreated severity flag must be registered again, as the constructor does for a
            // new rule.
            addSeverityParameter( spUseAutomaticSeverities );
        }
        // The requirement objects are transient, so positive depths are reapplied here; building
        // them reads cpMinimumClearWidth, which the earlier block has already ensured is non-null.
        double beginningDepth = cpMinimumSpaceBeginning.getDoubleValue();
        if ( beginningDepth > 0.0 )
        {
            getBeginningRectangleRequirement().setDepth( beginningDepth );
        }
        double endDepth = cpMinimumSpaceEnd.getDoubleValue();
        if ( endDepth > 0.0 )
        {
            getEndRectangleRequirement().setDepth( endDepth );
        }
        if( cpCheckHandrails == null )
        {
            cpCheckHandrails = new BooleanParameter( this, "cpCheckHandrails" );
        }
        if ( cpHandrailSide == null )
        {
            cpHandrailSide = new EnumerationParameter( this, "cpHandrailSide", handrailSideOptions );
        }
        if ( cpMaximumHandrailHeight == null )
        {
            cpMaximumHandrailHeight = new LengthMeasureParameter( this, "cpMaximumHandrailHeight" );
        }
        if ( cpMinimumHandrailHeight == null )
        {
            cpMinimumHandrailHeight = new LengthMeasureParameter( this, "cpMinimumHandrailHeight" );
        }
        if ( cpMinimumHandrailExtension == null )
        {
            cpMinimumHandrailExtension = new LengthMeasureParameter( this, "cpMinimumHandrailExtension" );
        }
        if ( cpCheckContinuousHandrails == null )
        {
            cpCheckContinuousHandrails = new BooleanParameter( this, "cpCheckContinuousHandrails" );
        }
        if ( cpMinimumWinderAngle == null )
        {
            cpMinimumWinderAngle = new RealParameter( this, "cpMinimumWinderAngle" );
        }
        if ( cpMaximumWinderAngle == null )
        {
            cpMaximumWinderAngle = new RealParameter( this, "cpMaximumWinderAngle" );
        }
        if ( cpMinimumStairFlightSteps == null )
        {
            cpMinimumStairFlightSteps = new IntegerParameter( this, "cpMinimumStairFlightSteps" );
        }
        if ( cpMaximumStairFlightSteps == null )
        {
            cpMaximumStairFlightSteps = new IntegerParameter( this, "cpMaximumStairFlightSteps" );
        }
    }

    // Candidates are any SElement; accept narrows them to classified stairs, which is why accept
    // tests the type itself.
    @Override
    protected Class<?> getCheckedClass()
    {
        return SElement.class;
    }

    @Override
    public String getIrrelevantComment()
    {
        return ConstraintUtils.getCommonIrrelevantComment( new Class<?>[] {SStair.class} );
    }

    // Built on first use with the clear width read at that moment; the width is not updated
    // afterwards, which is why preCheck drops the cache before each run.
    private StairBeginningRectangleRequirement getBeginningRectangleRequirement()
    {
        if ( beginningRectangleRequirement == null )
        {
            beginningRectangleRequirement = new StairBeginningRectangleRequirement();
            beginningRectangleRequirement.setWidth( cpMinimumClearWidth.getDoubleValue() );
        }
        return beginningRectangleRequirement;
    }

    // Same lazy build as the beginning requirement, for the required area at the stair's end.
    private StairEndRectangleRequirement getEndRectangleRequirement()
    {
        if ( endRectangleRequirement == null )
        {
            endRectangleRequirement = new StairEndRectangleRequirement();
            endRectangleRequirement.setWidth( cpMinimumClearWidth.getDoubleValue() );
        }
        return endRectangleRequirement;
    }

    /** {@inheritDoc} */
    @Override
    public boolean accept( Entity entity )
    {
        // The filter must exist before use, since the transient field is null after
        // deserialization.
        initEntityFilter();
        if( entity instanceof SElement && entityFilter.accept( entity ) )
        {
            // Be sure we do not also check sub-elements
            Collection<?> subElements = entity.getRelated( SDecomposes.class, false, SElement.class,
                                                           Integer.MAX_VALUE );
            // Because of the recursion, an element is rejected when any decomposed sub-element at
            // any depth passes accept, so in a nested stair only the innermost matching elements
            // are checked; for example, a stair whose flights are themselves classified as stairs
            // is skipped while the flights are checked.
            for( Iterator<?> iter = subElements.iterator(); iter.hasNext(); )
            {
                SElement subElement = (SElement)iter.next();
                if( accept( subElement ) )
                {
                    return false;
                }
            }

            // Both contexts on with an empty Check only table accepts every filtered element.
            // Otherwise an element with no related space is accepted only when outdoors is on, and
            // one with a space only when indoors is on and the table is empty or holds the space's
            // classification. Example: indoors on, outdoors off, empty table: an element without a
            // space is rejected.
            boolean checkOutdoors = cpCheckOutdoors.getBooleanValue();
            boolean checkIndoors = cpCheckIndoors.getBooleanValue();
            int stairSpaces = cpCheckOnly.getTable().getRowCount();
            if ( checkIndoors && checkOutdoors && stairSpaces == 0)
            {
                return true;
            }

            // Detect if the stair is outdoors (does not belong to any space)
            SSpace space = ConstructionUtils.findRelatedSpace( (SElement)entity );
            if ( space == null && checkOutdoors )
            {
                return true;
            }
            // Or if the space is in the "Check only" list
            if ( space != null && checkIndoors )
            {
                if ( stairSpaces == 0 )
                {
                    return true;
                }

                // Without a classification system, spaceCl is null, and null is what
                // getMatchingRow is asked to find.
                Classification classification = rpSpaceClassification.getClassification();
                String spaceCl = classification != null ? classification.getClassification( space ) : null;
                if ( cpCheckOnly.getMatchingRow( spaceCl, 0 ) >= 0 )
                {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public void preCheck()
    {
        // Drops the cached requirements so the next getter rebuilds them with the clear width
        // current for this run.
        beginningRectangleRequirement = null;
        endRectangleRequirement = null;
        super.preCheck();
    }

    /** {@inheritDoc} */
    @Override
    public void check( Entity entity )
    {
        SElement stair = (SElement)entity;
        // The properties decompose the stair into flights and landings that every sub-check reads;
        // when they are null, a single cannotCheck problem is added instead.
        StairProperties stairProperties = RoutePlugin.getInstance().getStairProperties( stair );
        if( stairProperties != null )
        {
            // Checks run in this fixed order, each adding its own problems; null visualizers and
            // keys make the shared methods report rather than draw.
            checkBeginningSpace( stair );
            checkEndSpace( stair );
            checkFlightHeights( stair, stairProperties );
            checkTotalWidth( stair, stairProperties );
            checkClearWidth( stair, stairProperties );
            checkLandingClearWidth( stair, stairProperties );
            checkLandingLength( stair, stairProperties );
            checkFlightSteps( stair, stairProperties );
            checkMaximumFlightSteps( stair, stairProperties );
            checkRiserAndTread( stair, stairProperties );
            checkSlabConnections( stair, stairProperties );
            checkHeadClearanceAbove( stair, stairProperties, null );
            checkHeadClearanceUnder( stair, stairProperties );
            checkNosing( stair, stairProperties );
            checkOpenRisers( stair, stairProperties );
            checkWinderAngles(stair, stairProperties, null, null);
            // Handrail checks run only under the master switch, and each also has its own enabling
            // condition inside.
            if ( cpCheckHandrails.getBooleanValue() )
            {
                checkHandrailSides(stair, stairProperties);
                checkHandrailExtensions(stair, stairProperties, null);
                checkContinuousHandrails(stair, stairProperties);
                checkHandrailHeights(stair, stairProperties, null, null);
            }
        }
        else // Some stairs can be returned with null properties by the route plugin
        {
            createElementProblem(stair, "cannotCheck", new Object[] { stair.getDisplayName() }, IssueSeverity.NORMAL);
        }
    }

    private void checkWinderAngles(SElement stair, StairProperties properties, VisualizerInterface vi, String key)
    {
        // Skips when neither limit is positive, or when the minimum exceeds the maximum. For
        // example, minimum 0 with maximum 30 is checked, while minimum 20 with maximum 0 is
        // skipped as an inverted range.
        if ( cpMinimumWinderAngle.getDoubleValue() <= 0.0 && cpMaximumWinderAngle.getDoubleValue() <= 0.0 ||
                cpMinimumWinderAngle.getDoubleValue() > cpMaximumWinderAngle.getDoubleValue() )
        {
            return;
        }
        // Only flights hold steps; landings are skipped here.
        for (VerticalAccessElement e : properties.getElements())
        {
            if (e instanceof StairFlight)
            {
                checkFlightWinderAngles(stair, (StairFlight) e, vi, key);
            }
        }
    }

    private void checkFlightWinderAngles(SElement stair, StairFlight flight, VisualizerInterface vi, String key)
    {
        double minimumAngle = cpMinimumWinderAngle.getDoubleValue();
        double maximumAngle = cpMaximumWinderAngle.getDoubleValue();
        AngleFormat format = UnitSettingPlugin.getInstance().getAngleFormat();
        // Limits and step angles are both rounded in the user's angle format before comparing, so
        // an angle that misses only below display precision passes.
        double roundedMinimum = format.getRoundedInternalValue(minimumAngle);
        double roundedMaximum = format.getRoundedInternalValue(maximumAngle);

        for (StairStep step : flight.getStepsAsArray())
        {
            // Only winder steps are examined.
            if (step.isWinder())
            {
                double angle = step.getAngle();
                double roundedAngle = format.getRoundedInternalValue(angle);
                if (roundedAngle < roundedMinimum || roundedAngle > roundedMaximum)
                {
                    // Report mode adds an angle problem for each out-of-range winder; visualize
                    // mode instead paints that step's uncovered footprint red, 5 above the step's
                    // elevation.
                    if (vi == null)
                    {
                        addAngleProblem(stair, angle, "incorrectWinderAngle", minimumAngle, maximumAngle);
                    }
                    else
                    {
                        Area area = LayoutPlugin.polygonToArea(step.getNotCoveredFootprint());
                        AreaVisualizationTask areaTask = new AreaVisualizationTask();
                        areaTask.setElevation(step.getElevation() + 5.0);
                        areaTask.addAreaAndColor(area, new Color3f(Color.RED));
                        vi.visualize(areaTask);
                    }
                }
            }
        }
    }

    // Files the problem under the category from getElementCategory, in a subgroup keyed by problem
    // type plus type name, with a problem key that also appends the element id. The comment
    // template receives the name, the actual value, the minimum and the maximum, all formatted as
    // angles.
    private void addAngleProblem(SElement stair, double actual, String type, double min, double max)
    {
        AngleFormat format = UnitSettingPlugin.getInstance().getAngleFormat();
        Object[] args = { stair.getDisplayName(), format.format(actual), format.format(min), format.format(max) };
        IssueSeverity severity = IssueSeverity.NORMAL;

        String stairClassName = stair.getType(true);
        ProblemCategory category = getElementCategory(stair, stairClassName);
        String problemKey = type + stairClassName;
        ProblemCategory issueGroup = getSubCategory(problemKey, category);
        issueGroup.setName(getString(type));
        Problem problem = createProblem(problemKey + stair.getId(), severity);
        problem.setName(stair.getDisplayName());
        problem.setGeneratedComment(MessageFormat.format(getString(type + "Comment"), args));
        problem.addEntity(stair);
        issueGroup.addIssue(problem);
    }

    private void checkHandrailHeights(SElement stair, StairProperties properties, VisualizerInterface vi, String key)
    {
        // Skips only when neither limit is positive; one positive limit is enough to check every
        // flight and landing.
        if (cpMinimumHandrailHeight.getDoubleValue() <= 0.0 &&
                cpMaximumHandrailHeight.getDoubleValue() <= 0.0)
        {
            return;
        }
        VerticalAccessElement[] elements = properties.getElements();
        for (VerticalAccessElement e : elements)
        {
            if (e instanceof StairFlight)
            {
                checkFlightHandrailHeights(stair, (StairFlight)e, vi, key);
            }
            else if (e instanceof VerticalAccessElementLanding)
            {
                checkLandingHandrailHeights(properties, stair, (VerticalAccessElementLanding)e, vi, key);
            }
        }
    }

    private void checkFlightHandrailHeights(SElement stair, StairFlight flight, VisualizerInterface vi, String key)
    {
        StairStep[] steps = flight.getStepsAsArray();
        // Step edge segments are located relative to the flight's bottom center, raised to the
        // flight's bottom elevation.
        Vector3d flightBottomDir = flight.getBottomDir();
        Vector3d upDir = upDirection;
        Point stepStartCenter = new Point(flight.getBottomCenter());
        stepStartCenter.setZ(flight.getBottomElevation());
        for (HandrailElement handrail : flight.getHandrailElements())
        {
            HandrailInfo.HandrailSide side = handrail.getHandrailSide();
            // Handrails with an undefined side are skipped; every other handrail is measured over
            // all steps of the flight.
            if (side != HandrailInfo.HandrailSide.Undefined)
            {
                PolygonBrep handrailBrep = handrail.getPolygonBrep();
                checkHandrailStepHeights(stair, steps, flightBottomDir, stepStartCenter, upDir,
                        handrailBrep, vi, key);
            }
        }
    }

    private void checkHandrailStepHeights(SElement stair, StairStep[] steps, Vector3d flightBottomDir,
            Point stepStartCenter, Vector3d upDir, PolygonBrep handrailBrep, VisualizerInterface vi, String key)
    {
        // Vertical band handed to the intersection helper: from 400 up to 500 above the maximum
        // allowed height, but at least 2000. Example: a maximum of 1000 gives max(1500, 2000) =
        // 2000, and a maximum of 1600 gives 2100.
        double minimumHeight = 400.0;
        double maximumHeight = Math.max(cpMaximumHandrailHeight.getDoubleValue() + 500.0, 2000.0);
        Point endTop = null;
        Point startTop = null;
        double startElevation = 0.0;
        double endElevation = 0.0;
        for (StairStep step : steps)
        {
            // For each step, a rectangle is built on its edge segment with sizes 1.0 and 50, set
            // to the step's elevation, and handed to the helper to find the handrail point above
            // it.
            Point[] stepEdgeSegment = StairUtils.getStepEdgeSegment(step, stepStartCenter);
            Point[] stepEdgeRect = new Point[] { new Point(), new Point(), new Point(), new Point() };
            double measureHalfWidth = 50.0;
            GeomUtils2D.getSegmentRectangle(stepEdgeSegment[0], stepEdgeSegment[1], 1.0, measureHalfWidth, stepEdgeRect);
            for (int i = 0; i < stepEdgeRect.length; ++i)
            {
                Point p = stepEdgeRect[i];
                p.setZ(step.getElevation());
            }

            Point intersectionPoint = HandrailUtils.getTopIntersectionPoint(stepEdgeRect, minimumHeight, maximumHeight, handrailBrep);
            if (intersectionPoint != null)
            {
                // startTop keeps the highest intersection and endTop the lowest, each paired with
                // the elevation of the step it was found over. Example: hits at 1900 over a step
                // at 1000 and at 1200 over a step at 400 give heights 900 and 800.
                if (startTop == null || startTop.getZ() < intersectionPoint.getZ())
                {
                    startTop = intersectionPoint;
                    startElevation = stepEdgeRect[0].getZ();
                }
                if (endTop == null || endTop.getZ() > intersectionPoint.getZ())
                {
                    endTop = intersectionPoint;
                    endElevation = stepEdgeRect[0].getZ();
                }
            }
        }
        // When no intersection is found, both points stay null and neither limit is checked.
        checkHandrailHeightLimits(stair, vi, key, startTop, endTop, startElevation, endElevation);
    }

    private void checkHandrailHeightLimits(SElement stair, VisualizerInterface vi, String key, Point startTop,
            Point endTop, double startElevation, double endElevation)
    {
        double min = cpMinimumHandrailHeight.getDoubleValue();
        double max = cpMaximumHandrailHeight.getDoubleValue();
        // If a positive maximum lies below the minimum, the minimum drops to 0 so only the upper
        // limit applies; for example, minimum 900 with maximum 850 checks only the 850 ceiling.
        if (max > 0.0 && min > max)
        {
            min = 0.0;
        }

        if (startTop != null)
        {
            // Only the highest point is tested against the maximum and only the lowest against the
            // minimum; both heights are first rounded to the display unit.
            double startHeight = roundToLengthUnit(startTop.getZ() - startElevation);
            if (max > 0.0 && startHeight > max)
            {
                // In visualize mode, only the dimension matching the requested key is drawn, from
                // the handrail point straight down to the step elevation.
                if (vi == null)
                {
                    addLengthProblem(stair, startHeight, max, "tooHighHandrail");
                }
                else if ("tooHighHandrail".equals(key))
                {
                    Point3d bottom = new Point3d(startTop.getX(), startTop.getY(), startElevation);
                    vi.visualize(new DimensionVisualizationTask(startTop, bottom));
                }
            }
        }

        if (endTop != null)
        {
            double endHeight = roundToLengthUnit(endTop.getZ() - endElevation);
            if (endHeight < min)
            {
                if (vi == null)
                {
                    addLengthProblem(stair, endHeight, min, "tooLowHandrail");
                }
                else if ("tooLowHandrail".equals(key))
                {
                    Point3d bottom = new Point3d(endTop.getX(), endTop.getY(), endElevation);
                    vi.visualize(new DimensionVisualizationTask(endTop, bottom));
                }
            }
        }
    }

    // Rounds a length to the precision of the current length unit, so comparisons match what the
    // user sees.
    private static double roundToLengthUnit(double v)
    {
        return UnitSettingPlugin.getInstance().getLengthFormat().getUnitType().getRoundedInternalValue(v);
    }

    // Same filing scheme as addAngleProblem, with the length-formatted actual and required values
    // as the only two template arguments.
    private void addLengthProblem(SElement stair, double actual, double required, String type)
    {
        LengthFormat format = UnitSettingPlugin.getInstance().getLengthFormat();
        Object[] args = { format.format(actual), format.format(required) };
        IssueSeverity severity = IssueSeverity.NORMAL;

        String stairClassName = stair.getType(true);
        ProblemCategory category = getElementCategory(stair, stairClassName);
        String problemKey = type + stairClassName;
        ProblemCategory issueGroup = getSubCategory(problemKey, category);
        issueGroup.setName(getString(type));
        Problem problem = createProblem(problemKey + stair.getId(), severity);
        problem.setName(stair.getDisplayName());
        problem.setGeneratedComment(MessageFormat.format(getString(type + "Comment"), args));
        problem.addEntity(stair);
        issueGroup.addIssue(problem);
    }

    private void checkLandingHandrailHeights(StairProperties properties, SElement stair,
            VerticalAccessElementLanding landing, VisualizerInterface vi, String key)
    {
        VerticalAccessElement[] elements = properties.getElements();
        // The landing footprint is adjusted by HandrailUtils using the neighbouring elements, and
        // each handrail is measured from the landing's elevation.
        Point[] adjustedFootprint = HandrailUtils.getAdjustedLandingFootprint(elements, landing);
        double lowestElevation = landing.getElevation();
        for (HandrailElement handrail : landing.getHandrailElements())
        {
            checkLandingHandrailHeight(stair, vi, key, adjustedFootprint, lowestElevation, handrail);
        }
    }

    private void checkLandingHandrailHeight(SElement stair, VisualizerInterface vi, String key, Point[] adjustedFootprint,
            double lowestElevation, HandrailElement handrail)
    {
        PolygonBrep handrailBrep = handrail.getPolygonBrep();
        // One intersection point per handrail; its height above the landing is tested against the
        // maximum first, and against the minimum only if the maximum passes.
        Point3d intersectionPoint = HandrailUtils.getTopIntersectionPoint(adjustedFootprint, handrailBrep);
        if (intersectionPoint != null)
        {
            double max = cpMaximumHandrailHeight.getDoubleValue();
            double min = cpMinimumHandrailHeight.getDoubleValue();
            // Same inverted-range rule as in checkHandrailHeightLimits.
            if (max > 0.0 && min > max)
            {
                min = 0.0;
            }

            double high = roundToLengthUnit(intersectionPoint.getZ() - lowestElevation);
            if (max > 0.0 && high > max)
            {
                if (vi == null)
                {
                    addLengthProblem(stair, high, max, "tooHighHandrail");
                }
                else if ("tooHighHandrail".equals(key))
                {
                    Point3d bottom = new Point3d(intersectionPoint.getX(), intersectionPoint.getY(), lowestElevation);
                    vi.visualize(new DimensionVisualizationTask(intersectionPoint, bottom));
                }
            }
            else if (high < min)
            {
                if (vi == null)
                {
                    addLengthProblem(stair, high, min, "tooLowHandrail");
                }
                else if ("tooLowHandrail".equals(key))
                {
                    Point3d bottom = new Point3d(intersectionPoint.getX(), intersectionPoint.getY(), lowestElevation);
                    vi.visualize(new DimensionVisualizationTask(intersectionPoint, bottom));
                }
            }
        }
    }

    private void checkHandrailExtensions(SElement stair, StairProperties properties, VisualizerInterface vi)
    {
        double minimum = cpMinimumHandrailExtension.getDoubleValue();
        if (minimum <= 0.0)
        {
            return;
        }

        // The running value starts at the minimum and is threaded through clampHandrailExtension
        // for the left and then the right side of each flight in order; the last returned value is
        // what gets compared below.
        double actual = minimum;
        for (VerticalAccessElement ve : properties.getElements())
        {
            if (ve instanceof StairFlight)
            {
                StairFlight stairFlight = (StairFlight)ve;
                actual = HandrailUtils.clampHandrailExtension(minimum, actual, stairFlight,
                        HandrailInfo.HandrailSide.Left, vi);
                actual = HandrailUtils.clampHandrailExtension(minimum, actual, stairFlight,
                        HandrailInfo.HandrailSide.Right, vi);
            }
        }
        LengthFormat lengthFormat = UnitSettingPlugin.getInstance().getLengthFormat();
        // Only report mode adds a problem, and only when the value is still shorter than the
        // minimum after both are rounded in the length format; in visualize mode the visualizer is
        // only passed into the clamp calls.
        if (vi == null && lengthFormat.getRoundedInternalValue(actual) < lengthFormat.getRoundedInternalValue(minimum))
        {
            createElementProblem(stair, "notExtendedHandrail", new Object[] { stair.getDisplayName(),
                lengthFormat.format(actual), lengthFormat.format(minimum) }, IssueSeverity.NORMAL);
        }
    }

    private void checkHandrailSides(SElement stair, StairProperties properties)
    {
        boolean bothSidesRequired = false;
        // Exactly one option must be selected; none or several skip the check, as does
        // NOT_REQUIRED.
        Vector selectedItems = cpHandrailSide.getSelectedItems();
        if (selectedItems.size() != 1)
        {
            return;
        }
        Object side = selectedItems.get(0);
        if ("NOT_REQUIRED".equals(side))
        {
            return;
        }
        // BOTH_SIDES requires a left and a right handrail on every flight; AT_LEAST_ONE_SIDE
        // requires either one.
        if ("BOTH_SIDES".equals(side))
        {
            bothSidesRequired = true;
        }

        // Landings are not examined here, and handrails with an undefined side count for neither
        // side.
        VerticalAccessElement[] elements = properties.getElements();
        for (VerticalAccessElement e : elements)
        {
            if (e instanceof StairFlight)
            {
                StairFlight flight = (StairFlight)e;
                boolean hasLeftHandrail = false;
                boolean hasRightHandrail = false;
                for (HandrailElement handrail : flight.getHandrailElements())
                {
                    if (handrail.getHandrailSide() == HandrailInfo.HandrailSide.Left)
                    {
                        hasLeftHandrail = true;
                    }
                    else if (handrail.getHandrailSide() == HandrailInfo.HandrailSide.Right)
                    {
                        hasRightHandrail = true;
                    }
                }
                // At most one problem per stair, because the loop stops at the first failing
                // flight; for example, with BOTH_SIDES a flight with only a left handrail fails.
                if (bothSidesRequired && (!hasLeftHandrail || !hasRightHandrail))
                {
                    addInsufficientHandrailProblem(stair, side);
                    break;
                }
                else if (!hasLeftHandrail && !hasRightHandrail)
                {
                    addInsufficientHandrailProblem(stair, side);
                    break;
                }
            }
        }

    }

    private void addInsufficientHandrailProblem(SElement stair, Object side)
    {
        // The comment names the required option, localized.
        createElementProblem(stair, "insufficientHandrails", new Object[] { getString( side.toString()) },
            IssueSeverity.NORMAL);
    }

    private void checkContinuousHandrails(SElement stair, StairProperties properties)
    {
        if (!cpCheckContinuousHandrails.getBooleanValue())
        {
            return;
        }

        // Builds rectangles around the bottom edge of the lowest flight and the top edge of the
        // highest flight; a problem is added unless HandrailUtils reports an overlap for both the
        // left side and the right side.
        Area bottomFlightArea = HandrailUtils.segmentRectangleArea(properties.getBottomFlight().getBottomSegmentPoints());
        Area topFlightArea = HandrailUtils.segmentRectangleArea(properties.getTopFlight().getTopSegmentPoints());

        if ( !HandrailUtils.hasHandrailOverlap( properties, bottomFlightArea, topFlightArea, HandrailInfo.HandrailSide.Left )
             || !HandrailUtils.hasHandrailOverlap( properties, bottomFlightArea, topFlightArea, HandrailInfo.HandrailSide.Right ) )
        {
            addContinuousHandrailProblem(stair);
        }
    }

    private void addContinuousHandrailProblem(SElement stair)
    {
        String type = "notContinuousHandrail";
        Object[] args = { stair.getDisplayName() };
        IssueSeverity severity = IssueSeverity.NORMAL;

        String stairClassName = stair.getType(true);
        ProblemCategory category = getElementCategory( stair, stairClassName );
        String problemKey = type + stairClassName;
        ProblemCategory issueGroup = getSubCategory( problemKey, category );
        issueGroup.setName( getString( type ) );
        Problem problem = createProblem( problemKey + stair.getId(), severity );
        problem.setName( stair.getDisplayName() );
        problem.setGeneratedComment( getString(type + "Comment", args) );
        problem.addEntity( stair );
        issueGroup.addIssue( problem );
    }

    private ProblemCategory getElementCategory(SElement stair, String stairClassName)
    {
        // The category is keyed by the element's type name, and its display name joins the
        // localized Java class name with that type name, for example "Stair: Main".
        ProblemCategory category = getCategory( stairClassName );
        category.setName( SEntity.getLocalizedClassName( stair.getClass() ) + ": " + stairClassName );
        return category;
    }

    private void checkBeginningSpace( SElement stair )
    {
        double minimumBeginningSpace = cpMinimumSpaceBeginning.getDoubleValue();
        if ( minimumBeginningSpace > 0.0 )
        {
            // The depth is set on every call because the parameter can change between runs while
            // the cached requirement keeps the width it was built with.
            StairBeginningRectangleRequirement requirement = getBeginningRectangleRequirement();
            requirement.setDepth( minimumBeginningSpace );
            RequirementViolation violation = requirement.check( stair );
            if (violation != null)
            {
                addViolationProblem(stair, violation, "notEnoughBeginningSpace");
            }
        }
    }

    private void checkEndSpace( SElement stair )
    {
        double minimumEndSpace = cpMinimumSpaceEnd.getDoubleValue();
        if ( minimumEndSpace > 0.0 )
        {
            StairEndRectangleRequirement requirement = getEndRectangleRequirement();
            requirement.setDepth( minimumEndSpace );
            RequirementViolation violation = requirement.check( stair );
            if ( violation != null )
            {
                addViolationProblem(stair, violation, "notEnoughEndSpace");
            }
        }
    }

    private void checkFlightHeights(SElement stair, StairProperties properties)
    {
        double maximumFlightHeight = cpMaximumFlightHeight.getDoubleValue();
        double maximumStairHeight = cpMaximumStairHeight.getDoubleValue();
        if ( maximumFlightHeight > 0.0 || maximumStairHeight > 0.0 )
        {
            // Sorted set of level elevations: every landing elevation plus the bottom of the first
            // flight and the top of the last flight; equal elevations collapse into one entry.
            TreeSet<Double> stepElevations = new TreeSet<Double>();
            VerticalAccessElement[] elements = properties.getElements();
            StairFlight firstFlight = null;
            StairFlight lastFlight = null;
            for ( int i = 0; i < elements.length; i++ )
            {
                VerticalAccessElement element = elements[ i ];
                if ( element instanceof StairFlight )
                {
                    StairFlight flight = (StairFlight)element;
                    lastFlight = flight;
                    if ( firstFlight == null )
                    {
                        firstFlight = flight;
                    }
                }
                else if ( element instanceof VerticalAccessElementLanding )
                {
                    VerticalAccessElementLanding landing = (VerticalAccessElementLanding)element;
                    double elevation = landing.getElevation();
                    stepElevations.add( elevation );
                }
            }
            if ( firstFlight != null )
            {
                stepElevations.add( firstFlight.getBottomElevation() );
            }
            if ( lastFlight != null )
            {
                stepElevations.add( lastFlight.getTopElevation() );
            }

            // Flight height is the largest gap between consecutive distinct levels, which needs at
            // least two levels. For levels 0, 1500, 1800 and 3000, the gaps are 1500, 300 and
            // 1200, so 1500 is compared with the maximum.
            if ( maximumFlightHeight > 0.0 && stepElevations.size() > 1 )
            {
                double maximumHeight = 0.0;
                Double previous = null;
                for ( Iterator<Double> iterator = stepElevations.iterator(); iterator.hasNext(); )
                {
                    Double elevation = iterator.next();
                    if ( previous != null )
                    {
                        double height = Math.abs( elevation - previous );
                        maximumHeight = Math.max( maximumHeight, height );
                    }
                    previous = elevation;
                }
                addMeasureProblem( stair, Collections.<IComponent>emptyList(),
                                   maximumHeight, maximumFlightHeight, "tooHighFlightHeight", false );
            }

            if ( maximumStairHeight > 0.0 )
            {
                // Stair height is the span from the lowest to the highest level; in the example
                // above, 3000.
                double stairHeight = Math.abs( stepElevations.last() - stepElevations.first() );
                addMeasureProblem( stair, Collections.<IComponent>emptyList(),
                                   stairHeight, maximumStairHeight, "tooHighStairHeight", false );
            }
        }
    }

    private void checkTotalWidth(SElement stair, StairProperties properties)
    {
        double minimumTotalWidth = cpMinimumTotalWidth.getDoubleValue();
        if ( minimumTotalWidth > 0.0 )
        {
            // Smallest value over all flight bottom and top widths and landing maximum widths;
            // with no flights or landings it stays Double.MAX_VALUE and nothing is reported.
            double totalWidth = Double.MAX_VALUE;
            VerticalAccessElement[] elements = properties.getElements();
            for ( int i = 0; i < elements.length; i++ )
            {
                if ( elements[ i ] instanceof StairFlight )
                {
                    StairFlight flight = (StairFlight)elements[ i ];
                    totalWidth = Math.min( Math.min( totalWidth, flight.getBottomWidth() ), flight.getTopWidth() );
                }
                else if ( elements[ i ] instanceof VerticalAccessElementLanding )
                {
                    VerticalAccessElementLanding landing = (VerticalAccessElementLanding)elements[ i ];
                    totalWidth = Math.min( totalWidth, landing.getMaxWidth() );
                }
            }
            addMeasureProblem( stair, Collections.<IComponent>emptyList(),
                               totalWidth, minimumTotalWidth, "tooLowTotalWidth", true );
        }
    }

    private void checkLandingLength(SElement stair, StairProperties properties)
    {
        double minimumLandingLength = cpMinimumLandingLength.getDoubleValue();
        if ( minimumLandingLength > 0.0 )
        {
            // The smallest maximum width among landings is compared with the minimum landing
            // length; with no landings the value stays Double.MAX_VALUE and nothing is reported.
            double totalWidth = Double.MAX_VALUE;
            VerticalAccessElement[] elements = properties.getElements();
            for ( int i = 0; i < elements.length; i++ )
            {
                if ( elements[ i ] instanceof VerticalAccessElementLanding )
                {
                    VerticalAccessElementLanding landing = (VerticalAccessElementLanding)elements[ i ];
                    totalWidth = Math.min( totalWidth, landing.getMaxWidth() );
                }
            }
            addMeasureProblem( stair, Collections.<IComponent>emptyList(),
                               totalWidth, minimumLandingLength, "tooShortLanding", true );
        }
    }

    private boolean isElevationWithin(VerticalAccessElementLanding prevLanding,
            VerticalAccessElementLanding currLanding, double tolerance)
    {
        // True when the two landing elevations differ by at most the tolerance; checkFlightSteps
        // passes 1.0.
        return Math.abs(currLanding.getElevation() - prevLanding.getElevation()) <= tolerance;
    }

    private void checkFlightSteps( SElement stair, StairProperties properties )
    {
        int minimumFlightSteps = cpMinimumStairFlightSteps.getIntValue();
        if ( minimumFlightSteps <= 0 )
        {
            return;
        }
        VerticalAccessElement[] elements = properties.getElements();
        // Starting at Integer.MAX_VALUE means a stair without flights never fails the minimum in
        // addCountProblem.
        int steps = Integer.MAX_VALUE;
        VerticalAccessElement prevEntry = null;

        for ( VerticalAccessElement entry : elements )
        {
            if ( entry instanceof StairFlight )
            {
                steps = Math.min( ((StairFlight)entry).getStepsAsArray().length, steps );
            }
            else if ( entry instanceof VerticalAccessElementLanding
                    && prevEntry instanceof VerticalAccessElementLanding
                    && !isElevationWithin((VerticalAccessElementLanding)prevEntry, (VerticalAccessElementLanding)entry, 1.0 ) )
            {
                // Two landings adjacent in the element list whose elevations differ by more than
                // 1.0, with no flight between them, produce a separate problem; its inspected
                // argument is a localized title and its required argument is empty.
                addProblemWithSorter(stair, Collections.<IComponent>emptyList(), "noStepBetweenElevatedLandings",
                                     getString("noStepBetweenElevatedLandingsProblemTitle"), "", null,
                                     IssueSeverity.NORMAL);
            }

            prevEntry = entry;
        }
        // Reports when the shortest flight has too few steps; for example, flights of 2 and 8
        // steps with a minimum of 3 compare 2 against 3.
        addCountProblem( stair, steps, minimumFlightSteps, "tooFewStepsInFlight", true );
    }

    private void checkMaximumFlightSteps( SElement stair, StairProperties properties )
    {
        // Read through Number; starting at -Integer.MAX_VALUE means a stair without flights never
        // exceeds the maximum.
        int maximumFlightSteps = ((Number)cpMaximumStairFlightSteps.getValue()).intValue();
        if ( maximumFlightSteps > 0 )
        {
            int steps = -Integer.MAX_VALUE;
            VerticalAccessElement[] elements = properties.getElements();
            for ( int i = 0; i < elements.length; i++ )
            {
                if ( elements[ i ] instanceof StairFlight )
                {
                    StairFlight stairFlight = (StairFlight)elements[i];
                    steps = Math.max( steps, stairFlight.getStepsAsArray().length );
                }
            }
            // Compares the longest flight; for example, flights of 12 and 18 steps with a maximum
            // of 15 compare 18 against 15 and report.
            addCountProblem( stair, steps, maximumFlightSteps, "tooHighFlight", false );
        }
    }

    private void checkSlabConnections( SElement stair, StairProperties properties )
    {
        // The bottom end is handled before the top, and each end independently.
        checkBottomSlabConnection( stair, properties );
        checkTopSlabConnection( stair, properties );
    }

    private void checkTopSlabConnection( SElement stair, StairProperties properties )
    {
        StairFlight topFlight = properties.getTopFlight();
        if ( topFlight != null )
        {
            IComponent[] topSlabs = topFlight.getTopSlabs();
            // A missing slab is reported only with cpCheckSlabConnections; found slabs lead to the
            // riser comparison only with cpCheckUniformRiserHeights.
            if ( topSlabs.length == 0 )
            {
                if ( cpCheckSlabConnections.getBooleanValue() )
                {
                    addSlabConnectionProblem( stair, "noSlabConnectionEnd" );
                }
            }
            else if ( cpCheckUniformRiserHeights.getBooleanValue() )
            {
                checkUniformRisers( stair, topFlight, topSlabs, "nonUniformStepsEnd" );
            }
        }
    }

    private void checkBottomSlabConnection( SElement stair, StairProperties properties )
    {
        StairFlight bottomFlight = properties.getBottomFlight();
        if ( bottomFlight != null )
        {
            IComponent[] bottomSlabs = bottomFlight.getBottomSlabs();
            if ( bottomSlabs.length == 0 )
            {
                if ( cpCheckSlabConnections.getBooleanValue() )
                {
                    addSlabConnectionProblem( stair, "noSlabConnectionBegin" );
                }
            }
            else if ( cpCheckUniformRiserHeights.getBooleanValue() )
            {
                checkUniformRisers( stair, bottomFlight, bottomSlabs, "nonUniformStepsBegin" );
            }
        }
    }

    private void checkUniformRisers( SElement stair, StairFlight flight, IComponent[] involvedComponents, String problemType )
    {
        StairStep[] steps = flight.getStepsAsArray();
        if ( steps.length > 0 )
        {
            // The problem type chooses the end: the beginning compares the flight bottom with the
            // first step's elevation, and the end compares the flight top with the last step's;
            // the slabs become involved components.
            double slabElevation = 0.0;
            double firstRiserElevation = 0.0;

            if ( "nonUniformStepsBegin".equals( problemType ) )
            {
                slabElevation = flight.getBottomElevation();
                firstRiserElevation = steps[0].getElevation();
            }
            if ( "nonUniformStepsEnd".equals( problemType ) )
            {
                slabElevation = flight.getTopElevation();
                firstRiserElevation = steps[steps.length - 1].getElevation();
            }

            double height = Math.abs( firstRiserElevation - slabElevation );
            // When the rise exceeds 20, it is compared with the flight's nominal riser height, and
            // higherIsBetter is chosen so that either side counts as a miss. With a nominal 175, a
            // rise of 150 is reported as too small and 200 as too large, while exactly 175 is not
            // reported.
            if ( height > 20.0 ) // Tolerance
            {
                double nominal = flight.getRiserHeight();
                addMeasureProblem( stair, Arrays.asList( involvedComponents ), height,
                                   nominal, problemType, height < nominal );
            }
        }
    }

    private void addSlabConnectionProblem(SElement stair, String key)
    {
        // Missing slab connections become MAJOR under automatic severities, otherwise NORMAL.
        createElementProblem(stair, key, new Object[] { stair.getDisplayName() },
            spUseAutomaticSeverities.getBooleanValue() ? IssueSeverity.MAJOR : IssueSeverity.NORMAL);
    }

    private void checkClearWidth(SElement stair, StairProperties properties)
    {
        double minRequirement = cpMinimumClearWidth.getDoubleValue();
        if ( minRequirement > 0.0 )
        {
            // Takes the minimum gap over three sampled steps per flight. Each step is probed with
            // a height range from 500 to 1500 above it and its footprint's minimum-area bounding
            // box; the stair itself goes into the obstacle set handed to the helper.
            double clearWidth = Double.MAX_VALUE;
            HashSet<SElement> obstacles = new HashSet<SElement>();
            obstacles.add( stair );
            Point[] rayDirection = new Point[] { new Point(), new Point() };
            VerticalAccessElement[] elements = properties.getElements();
            for ( int i = 0; i < elements.length; i++ )
            {
                if ( elements[ i ] instanceof StairFlight )
                {
                    StairFlight flight = (StairFlight)elements[ i ];
                    StairStep[] steps = flight.getStepsAsArray();
                    for ( int sample = 0; sample < 3; sample++ )
                    {
                        // Sample indexes are 0, n/3 and 2n/3 in integer arithmetic, wrapped by n;
                        // 10 steps give 0, 3 and 6, and 2 steps give 0, 0 and 1.
                        StairStep step = steps[ ( sample * steps.length / 3 ) % steps.length ];
                        Point[] footprint = step.getNotCoveredFootprint();
                        double elevation = step.getElevation();
                        // Only the z values of the two reused points change per sample; both stay
                        // at x and y 0.
                        rayDirection[ 0 ].set( 0.0, 0.0, elevation + 500.0 );
                        rayDirection[ 1 ].set( 0.0, 0.0, elevation + 1500.0 );
                        double currentClearWidth = AccessibilityRuleUtils.minimumGapDistance( rayDirection,
                            GeomUtils.minimumAreaBoundingBox2d( footprint ), obstacles, false, new ArrayList<>() );
                        clearWidth = Math.min( currentClearWidth, clearWidth );
                    }
                }
            }
            // With no flights, clearWidth stays Double.MAX_VALUE and nothing is reported.
            addMeasureProblem( stair, Collections.<IComponent>emptyList(), clearWidth,
                    minRequirement, "tooLowClearWidth", true );
        }
    }

    private void checkLandingClearWidth(SElement stair, StairProperties properties)
    {
        double minimumLandingClearWidth = cpMinimumLandingClearWidth.getDoubleValue();
        if (minimumLandingClearWidth > 0.0)
        {
            // Every landing is checked on its own and may add its own problem.
            Arrays.stream( properties.getElements() )
                  .filter( VerticalAccessElementLanding.class::isInstance )
                  .map( VerticalAccessElementLanding.class::cast )
                  .forEach( landing -> checkLandingArea( stair, minimumLandingClearWidth, landing ) );
        }
    }

    private void checkLandingArea( SElement stair, double minimumLandingClearWidth, VerticalAccessElementLanding landing )
    {
        Area landingFreeArea = getLandingFreeArea( landing, stair );
        // A landing fails when nothing stays free after subtracting obstructing components, or
        // when the free shape is too narrow for the required width, tested with a cleaning
        // tolerance of 1.0.
        boolean isLandingTooSmall = landingFreeArea.isEmpty()
                || isClearSpaceInsufficient( landingFreeArea, minimumLandingClearWidth, 1.0 );

        if (isLandingTooSmall)
        {
            LengthFormat format = UnitSettingPlugin.getInstance().getLengthFormat();
            // The template receives the stair object and the formatted required width, not a
            // measured value.
            createElementProblem( stair, "tooLowLandingClearWidth", new Object[] { stair, format.format( minimumLandingClearWidth ) }, IssueSeverity.NORMAL );
        }
    }

    // Tests in three steps whether the largest free polygon can hold a passage of the given width.
    // It fails when its minimum bounding rectangle is narrower than the width. It also fails when
    // shrinking by half the width leaves anything but one polygon of area 100 or more, or when
    // growing back changes the area by more than 4 percent.
    private static boolean isClearSpaceInsufficient( Area clearArea, double minimumClearWidth, double tolerance )
    {
        MArea a = com.renlerex.geometry.primitive2d.Area.create( clearArea ).getLargestPolygon().toArea();
        a.clean( tolerance );
        // The size is taken after cleaning and before any resizing, as the reference for the final
        // ratio.
        double size = a.getSize();
        if ( !a.isEmpty() && a.getMinimumBoundingRectangle().getShorterRectangleSegmentLength() < minimumClearWidth )
        {
            return true;
        }

        // Shrinking by half the width removes every part narrower than the full width; a narrow
        // neck therefore splits the shape or empties it, which isNotSinglePolygon detects.
        // Example: a width of 1200 shrinks by 600, so a 1000-wide neck vanishes.
        a.resize( -minimumClearWidth / 2, false );
        if ( isNotSinglePolygon( a ) )
        {
            return true;
        }

        // Growing back by the same amount restores wide parts almost exactly but not removed
        // narrow strips or sharp corners. A ratio above 1.04 fails; for example, sizes 10.0 and
        // 9.5 give about 1.053.
        a.resize( minimumClearWidth / 2, false );
        double resizedSize = a.getSize();
        return ( Math.max( resizedSize, size ) / Math.min( resizedSize, size ) ) > 1.04;
    }

    // Counts only polygons of area 100 or more, so small slivers left by resizing are ignored;
    // zero or several such polygons both count as not single.
    private static boolean isNotSinglePolygon( MArea a )
    {
        int n = 0;
        for ( MPolygon2d p : a.getPolygons() )
        {
            if ( p.getArea() >= 100.0 )
            {
                ++n;
            }
        }
        return n != 1;
    }

    // The landing footprint's plan area minus the plan areas of the components found by
    // findClearanceComponents.
    private static Area getLandingFreeArea(VerticalAccessElementLanding landing, SElement stair)
    {
        Area clearArea = LayoutPlugin.polygonToArea( landing.getFootprintPoints() );
        findClearanceComponents( stair, landing, clearArea )
                .forEach( i -> clearArea.subtract( LayoutPlugin.getAreaCopy( i ) ) );
        return clearArea;
    }

    private static List<IComponent> findClearanceComponents( SElement stair, VerticalAccessElementLanding landing, Area clearArea )
    {
        Point lower = new Point();
        Point upper = new Point();
        // Search box: the stair's plan bounds, from the landing elevation up to 2000 above it.
        ModelSearchTreePlugin.getInstance().getBounds( stair, lower, upper );
        lower.setZ( landing.getElevation() );
        upper.setZ( landing.getElevation() + 2000.0 );

        // The footprint area is converted from square millimetres to internal units, to compare
        // with LayoutPlugin areas in the filter below.
        double clearAreaA = AreaUnitType.SQUARE_MILLIMETER.getInternalValue( GeomUtils2D.polygonArea( landing.getFootprintPoints() ) );

        // The intersection cast makes the lambda serializable. The filter reads clearArea while
        // the search runs, before getLandingFreeArea subtracts anything from it.
        EntityFilterInterface efi = (EntityFilterInterface & Serializable) i -> {
            // The stair itself, any other stair, spaces and openings are never treated as
            // obstacles on a landing.
            if ( i == stair || i instanceof SStair || i instanceof SSpace || i instanceof SOpening )
            {
                return false;
            }

            // Components whose plan area does not overlap the landing are dropped.
            Area intersection = LayoutPlugin.getAreaCopy( i );
            intersection.intersect( clearArea );
            if ( intersection.isEmpty() )
            {
                return false;
            }

            // A component whose own plan area and whose overlap both equal the landing area within
            // 1.0E-4 coincides with the landing and is not treated as an obstacle; anything
            // covering it only partly is.
            if ( Math.abs( LayoutPlugin.getArea( LayoutPlugin.getArea( i ) ) - clearAreaA ) < 1.0E-4D
                && Math.abs( LayoutPlugin.getArea( intersection ) - clearAreaA ) < 1.0E-4D )
            {
                return false;
            }

            return true;
        };
        List<IComponent> clearanceComponents = new ArrayList<>();
        // Search tolerances of 0.0 are passed, and matches are collected into the list.
        ModelSearchTreePlugin.getInstance().search( lower, upper, efi, 0.0, 0.0, clearanceComponents );
        return clearanceComponents;
    }

    private void checkNosing(SElement stair, StairProperties properties)
    {
        double maximumNosingLength = cpMaximumNosingLength.getDoubleValue();
        if ( maximumNosingLength > 0.0 )
        {
            // The stair's scene triangles are scanned once per sample and reset afterwards; a
            // stair without triangles is skipped.
            TriangleIterator it = Java3dPlugin.getInstance().getSceneModel().getTriangleIterator( stair );
            if( it.hasNext() )
            {
                VerticalAccessElement[] elements = properties.getElements();
                Point center1 = new Point();
                Point center2 = new Point();
                Vector3d rayVector = new Vector3d();
                Point ip = new Point();
                Point a = new Point();
                Point b = new Point();
                Point c = new Point();
                double minimumNosing = Double.MAX_VALUE;
                // Both loops stop once the smallest squared nosing found is 0.1 or less.
                for( int i = 0; i < elements.length && minimumNosing > 0.1; i++ )
                {
                    if( elements[ i ] instanceof StairFlight )
                    {
                        StairFlight flight = (StairFlight)elements[ i ];
                        StairStep[] steps = flight.getStepsAsArray();
                        // Samples the step pairs (0,1), (3,4), (6,7) and so on; a flight with
                        // fewer than two steps gives none.
                        for( int j = 1; steps.length > 1 && j < steps.length && minimumNosing > 0.1; j = j + 3 )
                        {
                            StairStep currentStep = steps[ j - 1 ];
                            StairStep nextStep = steps[ j ];
                            Point[] currentStepFP = currentStep.getFootprintPoints();
                            Point[] nextStepFP = nextStep.getFootprintPoints();
                            GeomUtils2D.polygonCentroid( currentStepFP, center1 );
                            GeomUtils2D.polygonCentroid( nextStepFP, center2 );

                            // A horizontal ray 10 above the lower step runs from its centroid
                            // toward the next step's centroid; among triangles for which the
                            // intersection call returns 'i', the one closest to the start gives
                            // the first point.
                            double height = currentStep.getElevation() + 10.0;
                            center2.z = height;
                            center1.z = height;
                            rayVector.sub( center2, center1 );
                            rayVector.normalize();

                            // Check horizontal ray through steps
                            Point3d foundIP = null;
                            double minDistance = Double.MAX_VALUE;
                            while( it.hasNext() )
                            {
                                it.next( a, b, c );
                                if( GeomUtils.rayTriangleIntersection(
                                        center1, rayVector, a, b, c, ip, true ) == 'i' )
                                {
                                    double dist = center1.distanceSquared( ip );
                                    if( dist < minDistance )
                                    {
                                        if( foundIP == null )
                                        {
                                            foundIP = new Point( ip );
                                        }
                                        else
                                        {
                                            foundIP.set( ip );
                                        }
                                        minDistance = dist;
                                    }
                                }
                            }
                            // Resetting is required because the scan exhausted the shared
                            // iterator, and the next sample must start from its beginning.
                            it.reset();

                            // Nearest foot print intersections
                            center2.z = 0.0;
                            // Both centroids are flattened to height 0 for the plan intersections
                            // below.
                            center1.z = 0.0;
                            int footPrintExists = 0;
                            // Without a ray hit, the crossing of the centroid line with the lower
                            // step's footprint edges, detected by the return code 'e', is used
                            // instead; footPrintExists counts how many of the two end points were
                            // found.
                            if( foundIP == null )
                            {
                                foundIP = new Point3d();
                                for( int k = 0; k < currentStepFP.length; k++ )
                                {
                                    if( GeomUtils.segmentSegmentIntersection2d( center1, center2,
                                        currentStepFP[ k ], currentStepFP[ ( k + 1 ) % currentStepFP.length ], foundIP )
                                        == 'e' )
                                    {
                                        footPrintExists++;
                                        break;
                                    }
                                }
                            }
                            else
                            {
                                footPrintExists++;
                            }
                            Point3d foundIP2 = new Point3d();
                            // The second point is where the centroid line crosses the upper step's
                            // footprint; the nosing is the plan distance between the two points
                            // and is taken only when both were found.
                            for( int k = 0; k < nextStepFP.length; k++ )
                            {
                                if( GeomUtils.segmentSegmentIntersection2d( center1, center2,
                                    nextStepFP[ k ], nextStepFP[ ( k + 1 ) % nextStepFP.length ], foundIP2 )
                                    == 'e' )
                                {
                                    footPrintExists++;
                                    break;
                                }
                            }
                            if( footPrintExists == 2 )
                            {
                                minimumNosing = Math.min( minimumNosing, GeomUtils2D.lengthSquared( foundIP, foundIP2 ) );
                            }
                        }
                    }
                }
                // The square root is taken once at the end, and only the smallest sampled nosing
                // is compared, so a stair is reported only when even that exceeds the maximum; for
                // example, a squared minimum of 900 gives 30 against a maximum of 25.
                if ( minimumNosing < Double.MAX_VALUE )
                {
                    minimumNosing = Math.sqrt( minimumNosing );
                    addMeasureProblem(stair, Collections.<IComponent>emptyList(),
                            minimumNosing, maximumNosingLength, "tooLongNosing", false );
                }
            }
        }
    }

    private void checkOpenRisers(SElement stair, StairProperties properties)
    {
        // Open risers are searched for only when they are not allowed.
        if ( !cpAllowOpenRisers.getBooleanValue() )
        {
            TriangleIterator it = Java3dPlugin.getInstance().getSceneModel().getTriangleIterator( stair );
            if( it.hasNext() )
            {
                VerticalAccessElement[] elements = properties.getElements();
                Point center1 = new Point();
                Point center2 = new Point();
                Point ip = new Point();
                Vector3d rayVector = new Vector3d();
                boolean openRiserFound = false;
                Point a = new Point();
                Point b = new Point();
                Point c = new Point();
                for( int i = 0; i < elements.length && !openRiserFound; i++ )
                {
                    if( elements[ i ] instanceof StairFlight )
                    {
                        StairFlight flight = (StairFlight)elements[ i ];
                        StairStep[] steps = flight.getStepsAsArray();
                        // Same step-pair sampling as checkNosing; the search ends at the first
                        // pair whose ray hits nothing.
                        for( int j = 1; steps.length > 1 && j < steps.length && !openRiserFound; j = j + 3 )
                        {
                            StairStep currentStep = steps[ j - 1 ];
                            StairStep nextStep = steps[ j ];
                            Point[] currentStepFP = currentStep.getFootprintPoints();
                            Point[] nextStepFP = nextStep.getFootprintPoints();
                            GeomUtils2D.polygonCentroid( currentStepFP, center1 );
                            GeomUtils2D.polygonCentroid( nextStepFP, center2 );

                            // The ray runs horizontally at the mid height between the two steps,
                            // from the lower centroid toward the upper one.
                            double height = 0.5 * ( currentStep.getElevation() + nextStep.getElevation() );
                            center1.z = height;
                            center2.z = height;
                            rayVector.sub( center2, center1 );
                            rayVector.normalize();

                            // The pair counts as open until any triangle of the stair is hit; one
                            // hit closes it and ends the scan.
                            openRiserFound = true;
                            while( it.hasNext() && openRiserFound )
                            {
                                it.next( a, b, c );
                                if( GeomUtils.rayTriangleIntersection(
                                        center1, rayVector, a, b, c, ip, true ) == 'i' )
                                {
                                    openRiserFound = false;
                                }
                            }
                            it.reset();
                        }
                    }
                }
                // A stair gets at most one open riser problem; when no pair is sampled the flag
                // stays false.
                if ( openRiserFound )
                {
                    createElementProblem( stair, "openRisers", new Object[] { stair.getDisplayName() }, IssueSeverity.NORMAL );
                }
            }
        }
    }

    // Shrinks a landing footprint by 100, cleans it with tolerance 1.0 and keeps the largest
    // remaining polygon, passing 10000 to getLargestPolygon. When none is returned, the unshrunk
    // footprint is used. Each returned point is set to the given elevation.
    static Point[] getLandingFootprint(VerticalAccessElementLanding landing, double baseElevation)
    {
        Point[] footprint = landing.getFootprintPoints();
        Area a = LayoutPlugin.polygonToArea(footprint);
        LayoutPlugin.resizeArea(a, -100.0);
        LayoutPlugin.cleanArea(a, 1.0);
        Point[] landingFootprint = LayoutPlugin.getLargestPolygon(a, 10000.0);
        if (landingFootprint == null)
        {
            landingFootprint = footprint;
        }
        Arrays.stream(landingFootprint).forEach(point -> point.setZ(baseElevation));
        return landingFootprint;
    }

    // Trims a step's uncovered footprint near both short sides of its minimum-area bounding box by
    // subtracting rectangles with both dimensions 100, then keeps the largest polygon after
    // cleaning, falling back to the untrimmed footprint. Points are placed at the given elevation,
    // which checkHeadClearanceUnder sets to the slab top instead of the step's.
    private static Point[] getStepFootprint(StairStep step, double baseElevation)
    {
        Point[] stepFootprint = step.getNotCoveredFootprint();
        Area stepArea = LayoutPlugin.polygonToArea(stepFootprint);
        Point[] stepPolygon = RotatingCalipers.minimumAreaBoundingBox2D(stepFootprint);
        Point[][] stepDirections = RotatingCalipers.getShortSegmentsFromBoundingBox(stepPolygon);
        Point[] stepRectangle = new Point[] { new Point(), new Point(), new Point(), new Point() };
        double dimension = 100.0;

        GeomUtils2D.getSegmentRectangle(stepDirections[0][0], stepDirections[0][1], dimension, dimension,
                                        stepRectangle);
        stepArea.subtract(LayoutPlugin.polygonToArea(stepRectangle));
        GeomUtils2D.getSegmentRectangle(stepDirections[1][0], stepDirections[1][1], dimension, dimension,
                                        stepRectangle);
        stepArea.subtract(LayoutPlugin.polygonToArea(stepRectangle));
        LayoutPlugin.cleanArea(stepArea, 1.0);
        Point[] largestPolygon = LayoutPlugin.getLargestPolygon(stepArea, 10000.0);
        if (largestPolygon != null)
        {
            stepFootprint = largestPolygon;
        }
        Arrays.stream(stepFootprint).forEach(point -> point.setZ(baseElevation));
        return stepFootprint;
    }

    // A rectangle of dimension 0.1 along the tread line measured at the given distance, at the
    // step's elevation; returns null when no tread length is found, which callers test for.
    private static Point[] getTreadFootprint(StairStep step, double treadDistance)
    {
        Point[] stepRectangle = null;
        Point treadStart = new Point();
        Point treadEnd = new Point();
        double length = step.calculateTreadLengthWithDistance(treadDistance, treadStart, treadEnd);
        if (length > 0)
        {
            double dimension = 0.1;
            stepRectangle = new Point[] { new Point(), new Point(), new Point(), new Point() };
            GeomUtils2D.getSegmentRectangle(treadStart, treadEnd, dimension, stepRectangle);
            double elevation = step.getElevation();
            for (Point point : stepRectangle)
            {
                point.setZ(elevation);
            }
        }
        return stepRectangle;
    }

    // Looks for low obstacles between the slabs near the stair's bottom and the stair above them.
    // Step and landing footprints over those slabs are placed at the highest slab top and measured
    // upward against the stair's own slabs, stairs and coverings.
    private void checkHeadClearanceUnder(SElement stair, StairProperties properties)
    {
        double minimumClearance = cpMinimumHeadClearanceUnder.getDoubleValue();
        if ( minimumClearance - 30.0 > 0.0 ) // Look at least 30 mm over
        {
            Point min = new Point();
            Point max = new Point();
            // The bounds are read before min and max are changed, so slabs are searched in the
            // stair's plan bounds from 1000 below to 1000 above its lowest point.
            ModelSearchTreePlugin.getInstance().getBounds( stair, min, max );
            max.z = min.z + 1000.0;
            min.z -= 1000.0;
            IComponent[] slabs = ModelSearchTreePlugin.getInstance().search( min, max, SSlab.class, 0.0 );
            if ( slabs.length == 0 )
            {
                return;
            }

            // Builds the plan union of the found slabs and their highest top; min and max are
            // reused for each slab's bounds, which works only because the search above has already
            // run.
            Area slabArea = new Area();
            double maximumSlabElevation = -Double.MAX_VALUE;
            for ( IComponent slab : slabs )
            {
                slabArea.add( LayoutPlugin.getArea( slab ) );
                ModelSearchTreePlugin.getInstance().getBounds( slab, min, max );
                maximumSlabElevation = Math.max( maximumSlabElevation, max.z );
            }

            Map<SElement, Segment3d> result = new HashMap<SElement, Segment3d>();
            HashSet<SElement> obstacles = new HashSet<SElement>();
            obstacles.add( stair );
            // Decomposed sub-elements that are slabs, stairs or coverings join the stair itself as
            // the components measured against.
            for ( SElement sub : stair.getRelated( SDecomposes.class, true, SElement.class, Integer.MAX_VALUE ) )
            {
                if ( sub instanceof SSlab || sub instanceof SStair || sub instanceof SCovering )
                {
                    obstacles.add( sub );
                }
            }

            for ( VerticalAccessElement entry : properties.getElements() )
            {
                Point[] adjustedFootprint = null;
                if( entry instanceof StairFlight )
                {
                    StairFlight flight = (StairFlight)entry;
                    StairStep[] steps = flight.getStepsAsArray();
                    for ( StairStep step : steps )
                    {
                        // Only footprints overlapping the slab union in plan are measured; parts
                        // of the stair over open space are skipped.
                        adjustedFootprint = getStepFootprint( step, maximumSlabElevation );
                        if( adjustedFootprint != null && adjustedFootprint.length > 0 )
                        {
                            Area stepArea = LayoutPlugin.polygonToArea( adjustedFootprint );
                            stepArea.intersect( slabArea );
                            if ( !stepArea.isEmpty() )
                            {
                                // Records, per component, the shortest vertical gap from 1300 up
                                // to but not including the required clearance.
                                collectClearanceSegments( 1300.0, minimumClearance, adjustedFootprint, obstacles, result );
                            }
                        }
                    }
                }
                else if ( entry instanceof VerticalAccessElementLanding )
                {
                    adjustedFootprint = getLandingFootprint( (VerticalAccessElementLanding)entry, maximumSlabElevation );
                    if ( adjustedFootprint != null && adjustedFootprint.length > 0 )
                    {
                        Area landingArea = LayoutPlugin.polygonToArea( adjustedFootprint );
                        landingArea.intersect( slabArea );
                        if ( !landingArea.isEmpty() )
                        {
                            collectClearanceSegments( 1300.0, minimumClearance, adjustedFootprint, obstacles, result );
                        }
                    }
                }
            }
            if ( !result.isEmpty() )
            {
                Object[] args = { stair.getDisplayName() };

                IssueSeverity severity = IssueSeverity.NORMAL;
                // Under automatic severities this problem becomes MINOR; the slabs are attached as
                // information entities.
                if ( spUseAutomaticSeverities.getBooleanValue() )
                {
                    severity = IssueSeverity.MINOR;
                }

                createElementProblem( stair, "notEnoughClearSpaceUnder", args, severity )
                    .addInvolvedEntities( Arrays.asList( slabs ), DecisionState.INFORMATION );
            }
        }
    }

    // Measures the head room above each step and landing. Components in the stair's bounding box,
    // extended upward by the required clearance, are tested against each footprint. Those above by
    // at least 1300 but less than the clearance are reported, or drawn when a visualizer is given.
    private void checkHeadClearanceAbove( SElement stair, StairProperties properties, VisualizerInterface vi )
    {
        double minimumClearance = cpMinimumHeadClearanceAbove.getDoubleValue();
        if ( minimumClearance > 1300.0 )
        {
            VerticalAccessElement[] elements = properties.getElements();
            Point min = new Point();
            Point max = new Point();
            ModelSearchTreePlugin.getInstance().getBounds( stair, min, max );
            // Only the top is raised; the box still starts at the stair's own lower bound.
            max.z += minimumClearance;

            IComponent[] components = ModelSearchTreePlugin.getInstance().search( min, max, 0.0 );

            // Exclude the stair and its sub-elements other than slabs, stairs and coverings
            HashSet<SElement> obstacles = new HashSet<SElement>();
            obstacles.add( stair );
            // The exclusion set holds the stair and its sub-elements except slabs, stairs and
            // coverings, so the stair's own nested slabs, stairs and coverings can still count as
            // obstructions.
            for ( SElement sub : stair.getRelated( SDecomposes.class, true, SElement.class, Integer.MAX_VALUE ) )
            {
                if ( !( sub instanceof SSlab ) && !( sub instanceof SStair )
                     && !( sub instanceof SCovering ) )
                {
                    obstacles.add(sub);
                }
            }
            HashSet<SElement> searchedComponents = new HashSet<SElement>();
            for ( int i = 0; i < components.length; i++ )
            {
                IComponent component = components[ i ];
                // Railings, openings and excluded elements never count as obstructions.
                if ( component instanceof SElement && !( component instanceof SRailing )
                      && !( component instanceof SOpening ) && !obstacles.contains( (SElement)component ) )
                {
                    searchedComponents.add( (SElement)component );
                }
            }

            boolean useTreadDistance = cpUseTreadDistance.getBooleanValue();
            double treadDistance = cpTreadDistance.getDoubleValue();

            Map<SElement, Segment3d> result = new HashMap<SElement, Segment3d>();
            for ( int i = 0; i < elements.length; i++ )
            {
                StairStep[] steps;
                if( elements[ i ] instanceof StairFlight )
                {
                    StairFlight flight = (StairFlight)elements[ i ];
                    steps = flight.getStepsAsArray();
                    for ( StairStep step : steps )
                    {
                        Point[] adjustedFootprint = null;
                        // The tread-line footprint is used only when the option is set and the
                        // distance is positive; otherwise the trimmed step footprint at the step's
                        // own elevation is used.
                        if ( useTreadDistance && treadDistance > 0.0 )
                        {
                            adjustedFootprint = getTreadFootprint( step, treadDistance );
                        }
                        else
                        {
                            adjustedFootprint = getStepFootprint( step, step.getElevation() );
                        }
                        if( adjustedFootprint != null && adjustedFootprint.length > 0 )
                        {
                            collectClearanceSegments( 1300.0, minimumClearance, adjustedFootprint, searchedComponents, result );
                        }
                    }
                }
                else if ( elements[ i ] instanceof VerticalAccessElementLanding )
                {
                    VerticalAccessElementLanding landing = (VerticalAccessElementLanding)elements[ i ];
                    double baseElevation = landing.getElevation();
                    // Landings use the shrunk footprint at their own elevation.
                    Point[] adjustedFootprint = getLandingFootprint( landing, baseElevation );
                    if( adjustedFootprint != null && adjustedFootprint.length > 0 )
                    {
                        collectClearanceSegments( 1300.0, minimumClearance, adjustedFootprint, searchedComponents, result );
                    }
                }
            }
            // ClearanceUtils merges similar segments before drawing or reporting; an empty result
            // means no violation.
            Map<SElement, Segment3d> segmentsToVisualize = ClearanceUtils.filterSimilarSegments(result);
            if ( !segmentsToVisualize.isEmpty() )
            {
                // Called in both modes; the returned smallest distance becomes the inspected value
                // in report mode, with the affected components as involved entities.
                double min3dDistance = ClearanceUtils.visualizeClearanceViolations(vi,
                    ClearanceUtils.DEFAULT_TASK_SUPPLIER, minimumClearance, segmentsToVisualize);
                if ( vi == null )
                {
                    addMeasureProblem(stair, segmentsToVisualize.keySet(), min3dDistance, minimumClearance,
                            "notEnoughClearSpaceAbove", true);
                }
            }
        }
    }

    // For each candidate, measures the vertical distance between the footprint polygon and the
    // component's triangles, counting only cases where the component is above. Distances in
    // [minimumDistance, maximumDistance) are kept, the shortest per component. Example with 1300
    // and 2100: 1250 and 2100 are ignored, 1900 is stored, and a later 1600 replaces it.
    static void collectClearanceSegments( double minimumDistance, double maximumDistance, Point[] adjustedFootprint,
        Set<SElement> hitComponents, Map<SElement, Segment3d> result )
    {
        GeometryArray adjustedFootprintPolygon = GeometryFactory.getInstance().createPolygon( adjustedFootprint, null, null );
        for ( SElement hitComponent : hitComponents )
        {
            TriangleIterator componentIterator = Java3dPlugin.getInstance().getSceneModel().getTriangleIterator( hitComponent );
            GeomUtils.VerticalDistanceInfo di = GeomUtils.verticalDistance( new Java3dTriangleIterator( adjustedFootprintPolygon, null ), componentIterator );
            if ( di != null && di.getOrder() == GeomUtils.VerticalDistanceOrder.SecondAbove )
            {
                double distance = di.getAbsDist();
                if ( distance >= minimumDistance && distance < maximumDistance )
                {
                    Segment3d seg3d = result.get( hitComponent );
                    // The stored segment's length stands for that component's shortest distance so
                    // far.
                    if ( seg3d == null || distance < seg3d.length() )
                    {
                        Tuple3d p1 = di.getP1();
                        com.renlerex.geometry.linearalgebra.Vector3d v1 =
                            com.renlerex.geometry.linearalgebra.Vector3d.create( p1.getX(), p1.getY(), p1.getZ() );
                        Tuple3d p2 = di.getP2();
                        com.renlerex.geometry.linearalgebra.Vector3d v2 =
                            com.renlerex.geometry.linearalgebra.Vector3d.create( p2.getX(), p2.getY(), p2.getZ() );
                        result.put( hitComponent, MSegment3d.create( v1, v2 ) );
                    }
                }
            }
        }
    }

    // Collects the riser height, tread length and combined measure of each flight, keeping the
    // minimum and maximum of each across flights; the six limits are then checked, each only when
    // positive.
    private void checkRiserAndTread(SElement stair, StairProperties properties)
    {
        // Extremes start at opposite ends of the double range, so the first measured flight sets
        // both.
        double minimumRiserHeight = Double.MAX_VALUE;
        double minimumTreadLength = Double.MAX_VALUE;
        double minimumRiserTreadSum = Double.MAX_VALUE;
        double maximumRiserHeight = -Double.MAX_VALUE;
        double maximumTreadLength = -Double.MAX_VALUE;
        double maximumRiserTreadSum = -Double.MAX_VALUE;
        boolean useTreadDistance = cpUseTreadDistance.getBooleanValue();
        double treadDistance = cpTreadDistance.getDoubleValue();
        VerticalAccessElement[] elements = properties.getElements();
        int flights = 0;
        for ( int i = 0; i < elements.length; i++ )
        {
            if ( elements[ i ] instanceof StairFlight )
            {
                StairFlight stairFlight = (StairFlight)elements[ i ];
                double riserHeight = stairFlight.getRiserHeight();
                double treadLength;
                if ( useTreadDistance )
                {
                    treadLength = stairFlight.getTreadLength( treadDistance );
                }
                else
                {
                    treadLength = stairFlight.getTreadLength();
                }
                // Flights without a measurable tread are skipped
                if ( treadLength > 0 )
                {
                    flights++;
                    // Tread length plus two riser heights
                    double riserTreadSum = treadLength + 2 * riserHeight;
                    minimumRiserHeight = Math.min( minimumRiserHeight, riserHeight );
                    minimumTreadLength = Math.min( minimumTreadLength, treadLength );
                    minimumRiserTreadSum = Math.min( minimumRiserTreadSum, riserTreadSum );
                    maximumRiserHeight = Math.max( maximumRiserHeight, riserHeight );
                    maximumTreadLength = Math.max( maximumTreadLength, treadLength );
                    maximumRiserTreadSum = Math.max( maximumRiserTreadSum, riserTreadSum );
                }
            }
        }

        // Without a measurable flight, the extremes still hold their start values, so nothing is
        // compared.
        if (flights == 0)
        {
            return;
        }

        double minimumRiserHeightRequirement = cpMinimumRiserHeight.getDoubleValue();
        if ( minimumRiserHeightRequirement > 0.0 )
        {
            addMeasureProblem( stair, Collections.<IComponent>emptyList(),
                               minimumRiserHeight, minimumRiserHeightRequirement, "tooLowRiser", true );
        }

        double maximumRiserHeightRequirement = cpMaximumRiserHeight.getDoubleValue();
        if ( maximumRiserHeightRequirement > 0.0 )
        {
            addMeasureProblem( stair, Collections.<IComponent>emptyList(),
                               maximumRiserHeight, maximumRiserHeightRequirement, "tooHighRiser", false );
        }

        double minimumTreadLengthRequirement = cpMinimumTreadLength.getDoubleValue();
        if ( minimumTreadLengthRequirement > 0.0 )
        {
            addMeasureProblem( stair, Collections.<IComponent>emptyList(),
                               minimumTreadLength, minimumTreadLengthRequirement, "tooShortTread", true );
        }

        double maximumTreadLengthRequirement = cpMaximumTreadLength.getDoubleValue();
        if ( maximumTreadLengthRequirement > 0.0 )
        {
            addMeasureProblem( stair, Collections.<IComponent>emptyList(),
                               maximumTreadLength, maximumTreadLengthRequirement, "tooLongTread", false );
        }

        // The sum is the tread plus two risers; for example, tread 280 with riser 170 gives 620.
        double minimumTreadAndRiserSumRequirement = cpMinimumTreadAndRiserSum.getDoubleValue();
        if ( minimumTreadAndRiserSumRequirement > 0.0 )
        {
            addMeasureProblem( stair, Collections.<IComponent>emptyList(),
                               minimumRiserTreadSum, minimumTreadAndRiserSumRequirement, "tooLowSumTreadRiser", true );
        }

        double maximumTreadAndRiserSumRequirement = cpMaximumTreadAndRiserSum.getDoubleValue();
        if ( maximumTreadAndRiserSumRequirement > 0.0 )
        {
            addMeasureProblem( stair, Collections.<IComponent>emptyList(),
                               maximumRiserTreadSum, maximumTreadAndRiserSumRequirement, "tooHighSumTreadRiser", false );
        }
    }

    // Reports a length that misses its limit, where higherIsBetter marks a minimum and otherwise a
    // maximum. The test is repeated on values rounded to the display unit, so a miss that vanishes
    // after rounding is not reported; if values round to multiples of 10, 897 against a minimum of
    // 900 becomes 900 and passes.
    private void addMeasureProblem(SElement stair, Collection<? extends IComponent> involvedComponents,
            double inspected, double required, String key, boolean higherIsBetter)
    {
        if ( ( higherIsBetter && inspected < required ) || ( !higherIsBetter && inspected > required ) )
        {
            LengthUnitType draw = UnitSettingPlugin.getInstance().getLengthFormat().getUnitType();
            double roundedInspected = draw.getRoundedInternalValue( inspected );
            double roundedRequired = draw.getRoundedInternalValue( required );
            if ( ( higherIsBetter && roundedInspected < roundedRequired )
                 || ( !higherIsBetter && roundedInspected > roundedRequired ) )
            {
                LengthFormat lengthFormat = UnitSettingPlugin.getInstance().getLengthFormat();
                // The sorter key is the negated value for minimums and the value itself for
                // maximums, so a worse result always gets the larger key; a tread of 250 gets
                // -250, above -260 for 260.
                Double sorterKey = new Double( -inspected );
                if ( !higherIsBetter )
                {
                    sorterKey = new Double( inspected );
                }
                double difference = inspected - required;

                // errorRatio is relative to the requirement; under automatic severities, below
                // 0.05 is MINOR and above 0.5 is MAJOR. Example: required 1000 with 960 gives
                // 0.04, MINOR; 400 gives 0.6, MAJOR; 800 stays NORMAL.
                double errorRatio = Math.abs( difference ) / required;
                IssueSeverity severity = IssueSeverity.NORMAL;
                if ( spUseAutomaticSeverities.getBooleanValue() )
                {
                    if ( errorRatio < 0.05 )
                    {
                        severity = IssueSeverity.MINOR;
                    }
                    else if ( errorRatio > 0.5 )
                    {
                        severity = IssueSeverity.MAJOR;
                    }
                }

                // Both values are formatted in the current length unit for the problem name and
                // comment.
                addProblemWithSorter(stair, involvedComponents, key, lengthFormat.format(inspected),
                                     lengthFormat.format(required), sorterKey, severity);
            }
        }
    }

    // Integer counterpart without rounding. Under automatic severities, a difference of 1 is MINOR
    // and a relative difference above 0.5 is MAJOR; for example, a minimum of 3 with 1 step gives
    // ratio 0.67 and MAJOR, and with 2 steps gives MINOR.
    private void addCountProblem( SElement stair, int inspected, int required, String key, boolean higherIsBetter )
    {
        if ( ( higherIsBetter && inspected < required ) || ( !higherIsBetter && inspected > required ) )
        {
            Integer sorterKey = new Integer( -inspected );
            if( !higherIsBetter )
            {
                sorterKey = new Integer( inspected );
            }
            int difference = Math.abs( inspected - required );
            double differenceRatio = (double)difference / required;

            IssueSeverity severity = IssueSeverity.NORMAL;
            if ( spUseAutomaticSeverities.getBooleanValue() )
            {
                if ( difference == 1 )
                {
                    severity = IssueSeverity.MINOR;
                }
                else if ( differenceRatio > 0.5 )
                {
                    severity = IssueSeverity.MAJOR;
                }
            }

            addProblemWithSorter(stair, Collections.<IComponent>emptyList(), key, Integer.toString(inspected),
                                 Integer.toString(required), sorterKey, severity);
        }
    }

    // Keys the problem by type key, element type name and id, takes its comment from the localized
    // key + "Comment" template, and files it through categorizeProblem; the problem is returned so
    // callers can attach more entities.
    private Problem createElementProblem(SElement stair, String key, Object[] args, IssueSeverity severity)
    {
        String stairClassName = stair.getType(true);
        Problem problem = createProblem(key + stairClassName + stair.getId(), severity);
        problem.setName(stair.getDisplayName());
        problem.setGeneratedComment(MessageFormat.format(getString(key + "Comment"), args));
        problem.addEntity(stair);
        categorizeProblem(stair, problem, key);
        return problem;
    }

    // Like createElementProblem, except that the name also shows the inspected value, the comment
    // gets name, inspected and required, involved components are attached as information, and the
    // sorter key orders the issue list.
    private void addProblemWithSorter(SElement stair, Collection<? extends IComponent> involvedComponents, String key,
                                      Object inspected, Object required, Comparable<? extends Number> sorter,
                                      IssueSeverity severity)
    {
        String stairClassName = stair.getType(true);
        String problemKey = key + stairClassName + stair.getId();
        Object[] args = { stair.getDisplayName(), inspected, required };
        Problem problem = createProblem(problemKey, severity);
        problem.setName(stair.getDisplayName() + ": " + inspected);
        problem.setGeneratedComment(MessageFormat.format(getString(key + "Comment"), args));
        problem.addEntity(stair);
        problem.addInvolvedEntities(involvedComponents, DecisionState.INFORMATION);
        problem.setSorterKey(sorter);
        categorizeProblem(stair, problem, key);
    }

    // Uses the violation's own text as the comment; its components are attached as undefined
    // decisions, and its violating and info components as information.
    private void addViolationProblem(SElement stair, RequirementViolation violation, String key)
    {
        String stairClassName = stair.getType(true);
        Problem problem = createProblem(key + stairClassName + stair.getId(), IssueSeverity.NORMAL);
        problem.setName(stair.getDisplayName());
        problem.setGeneratedComment(violation.toString());
        problem.addEntity(stair);
        problem.addInvolvedEntities(Arrays.asList(violation.getComponents()), DecisionState.UNDEFINED);
        List<IComponent> violatingComponents = new ArrayList<IComponent>();
        violation.getViolatingComponents(violatingComponents);
        problem.addInvolvedEntities(violatingComponents, DecisionState.INFORMATION);
        problem.addInvolvedEntities(Arrays.asList(violation.getInfoComponents()), DecisionState.INFORMATION);
        categorizeProblem(stair, problem, key);
    }

    /** {@inheritDoc} */
    @Override
    public void visualize(Problem problem, VisualizerInterface visualizer)
    {
        // The base drawing comes first; information entities are then removed, so the loops below
        // see only the main involved entities.
        super.visualize(problem, visualizer);

        Collection<Entity> involvedComponents = problem.getAllInvolvedEntities();
        Set<Entity> infoComponents = problem.getForInformationEntities();
        involvedComponents.removeAll(infoComponents);
        List<SElement> involvedElementComponents = new ArrayList<SElement>();
        for( Iterator<Entity> iter = involvedComponents.iterator(); iter.hasNext(); )
        {
            Entity next = iter.next();
            // Elements are kept only when this rule's own accept passes, so sub-elements and
            // unclassified components are skipped.
            if( next instanceof SElement && getEntityFilter().accept( next ) )
            {
                involvedElementComponents.add( (SElement)next );
            }
        }

        String problemKey = problem.getKey().toString();
        // Problem keys built in this class start with the problem type, which these prefix tests
        // rely on; the listed types get no generic stair overlay.
        if ( !problemKey.startsWith( "noSlabConnectionBegin" ) && !problemKey.startsWith( "noSlabConnectionEnd" ) &&
             !problemKey.startsWith( "notEnoughClearSpaceAbove" ) && !problemKey.startsWith( "notEnoughClearSpaceUnder" ) &&
             !problemKey.startsWith( "notEnoughBeginningSpace" ) && !problemKey.startsWith( "notEnoughEndSpace" ) &&
             !problemKey.startsWith( "cannotCheck" ) )
        {
            for ( Iterator<?> iterator = involvedComponents.iterator(); iterator.hasNext(); )
            {
                Entity entity = (Entity)iterator.next();
                if ( entity instanceof SStair && getEntityFilter().accept( entity ) )
                {
                    SStair stair = (SStair)entity;
                    StairProperties stairProperties = RoutePlugin.getInstance().getStairProperties( stair );
                    // Generic drawing: the stair properties overlay plus the stair itself shown
                    // transparent.
                    visualizer.visualize( new StairPropertiesVisualizationTask( stairProperties ) );
                    visualizer.visualize( new TransparentVisualizationTask( stair ) );
                }
            }
        }

        // Problem specific visualization
        if ( problemKey.startsWith( "tooShortTread" ) || problemKey.startsWith( "tooLongTread" ) )
        {
            // Tread problems draw dimension lines per step, and space problems draw the
            // requirement areas.
            visualizeStairTreads( problem, visualizer );
        }
        else if ( problemKey.startsWith( "notEnoughBeginningSpace" ) )
        {
            visualizeRequirementArea( problem, getBeginningRectangleRequirement(), visualizer );
        }
        else if ( problemKey.startsWith( "notEnoughEndSpace" ) )
        {
            visualizeRequirementArea( problem, getEndRectangleRequirement(), visualizer );
        }
        else if (problemKey.startsWith("notExtendedHandrail"))
        {
            for (SElement element : involvedElementComponents)
            {
                // Reruns the check with a non-null visualizer, which makes it draw instead of
                // adding problems; the handrail height case also passes a key so only the matching
                // direction is drawn.
                checkHandrailExtensions(element, RoutePlugin.getInstance().getStairProperties(element), visualizer);
            }
        }
        else if (problemKey.startsWith("tooHighHandrail") || problemKey.startsWith("tooLowHandrail"))
        {
            for (SElement element : involvedElementComponents)
            {
                checkHandrailHeights(element, RoutePlugin.getInstance().getStairProperties(element), visualizer,
                        problemKey.startsWith("tooHighHandrail") ? "tooHighHandrail" : "tooLowHandrail");
            }
        }
        else if (problemKey.startsWith("incorrectWinderAngle"))
        {
            for (SElement element : involvedElementComponents)
            {
                checkWinderAngles(element, RoutePlugin.getInstance().getStairProperties(element), visualizer, "incorrectWinderAngle");
            }
        }
        else if ( problemKey.startsWith( "notEnoughClearSpaceAbove" ) )
        {
            for ( SElement stair : involvedElementComponents )
            {
                checkHeadClearanceAbove( stair, RoutePlugin.getInstance().getStairProperties( stair ), visualizer );
            }
        }

        // Information entities are drawn transparent last.
        visualizer.visualize( new TransparentVisualizationTask( infoComponents ) );
    }

    // Draws one dimension line per step of every flight, along the tread line the check used: at
    // cpTreadDistance when the option is set, otherwise from the step center. Steps without a
    // measurable tread are skipped.
    private void visualizeStairTreads( Problem problem, VisualizerInterface visualizer )
    {
        Collection<Entity> involvedComponents = problem.getAllInvolvedEntities();
        Set<Entity> infoComponents = problem.getForInformationEntities();
        involvedComponents.removeAll( infoComponents );
        // If several accepted entities are involved, the last one iterated becomes the stair.
        SElement stair = null;
        for ( Iterator<Entity> iterator = involvedComponents.iterator(); iterator.hasNext(); )
        {
            Object first = iterator.next();
            if( first instanceof SEntity )
            {
                SEntity next = (SEntity)first;
                if( getEntityFilter().accept( next ) )
                {
                    stair = (SElement)next;
                }
            }
        }
        if( stair != null )
        {
            double treadDistance = cpTreadDistance.getDoubleValue();
            StairProperties properties = RoutePlugin.getInstance().getStairProperties( stair );
            VerticalAccessElement[] elements = properties.getElements();
            for ( int i = 0; i < elements.length; i++ )
            {
                if( elements[ i ] instanceof StairFlight )
                {
                    StairFlight stairFlight = (StairFlight)elements[ i ];
                    StairStep[] steps = stairFlight.getStepsAsArray();
                    for ( int j = 0; j < steps.length; j++ )
                    {
                        StairStep step = steps[ j ];
                        Point p1 = new Point();
                        Point p2 = new Point();
                        double length = 0.0;
                        if ( cpUseTreadDistance.getBooleanValue() )
                        {
                            length = step.calculateTreadLengthWithDistance( treadDistance, p1, p2 );
                        }
                        else
                        {
                            length = step.calculateTreadLengthFromCenter( p1, p2 );
                        }
                        if ( length > 0.0 )
                        {
                            // Both ends are lifted to the step's elevation so the dimension lies
                            // on the tread.
                            p1.z = p2.z = step.getElevation();
                            visualizer.visualize( new DimensionVisualizationTask( p1, p2 ) );
                        }
                    }
                }
            }
        }
    }

    private void visualizeRequirementArea( Problem problem, LayoutRequirement requirement, VisualizerInterface visualizer )
    {
        Collection<?> involvedComponents = problem.getAllInvolvedEntities();
        Set<Entity> infoComponents = problem.getForInformationEntities();
        involvedComponents.removeAll( infoComponents );
        AreaVisualizationTask areaTask = new AreaVisualizationTask();
        ImmutableArea area = null;
        SElement stair = null;
        double elevation = 0.0;
        for ( Iterator<?> iterator = involvedComponents.iterator(); iterator.hasNext(); )
        {
            Object first = iterator.next();
            if( first instanceof SEntity )
            {
                SEntity next = (SEntity)first;
                if( getEntityFilter().accept( next ) )
                {
                    stair = (SElement)next;
                    // Area and elevation are overwritten for each accepted entity; only the last
                    // ones are used for shading and measures.
                    area = requirement.getRequirementFootPrint(stair);
                    elevation = requirement.getGlobalBottomElevation(stair) +
                                requirement.getBottomTolerance();
                    areaTask.setElevation( elevation );
                    areaTask.addAreaAndColor( area, AreaVisualizationTask.DEFAULT_COLOR );
                }
            }
        }
        if ( area != null && stair != null )
        {
            Color3f color3f = new Color3f( Color.RED );
            double areaSize = LayoutPlugin.getArea( area );
            for ( Iterator<?> iterator = infoComponents.iterator(); iterator.hasNext(); )
            {
                Object first = iterator.next();
                if ( first instanceof Entity )
                {
                    Entity entity = (Entity)first;
                    Area entityArea = LayoutPlugin.getAreaCopy( entity );
                    entityArea.intersect( area );
                    double intersectedArea = LayoutPlugin.getArea( entityArea );
                    // Example: a requirement area of 2.0 with a component covering 1.5 of it gives
                    // 0.75, below 0.9, so the overlap is shaded; one covering 1.9 gives 0.95 and
                    // is not.
                    if ( intersectedArea / areaSize < 0.9 ) // Tolerance
                    {
                        areaTask.addAreaAndColor(entityArea, color3f);
                    }
                }
            }

            areaTask.addMeasuresToAreas( area,
                requirement.getMeasurementBaselines(stair), visualizer, elevation + 10.0 );
        }
        visualizer.visualize( areaTask );
    }

    // Returning this routes filtering through accept, including its sub-element and indoor/outdoor
    // tests.
    @Override
    public EntityFilterInterface getEntityFilter()
    {
        return this;
    }

    // Built only on the first call, with SStair, the stair classification parameter and the names
    // table; later calls keep the existing filter.
    public void initEntityFilter()
    {
        if ( entityFilter == null )
        {
            entityFilter = new ClassificationParameterFilter( SStair.class, rpStairClassification, cpStairClassificationNames );
        }
    }

    // Walks the category path, fetching or creating one nested category per level, with keys
    // accumulated by '$'. For example, the path ["Stair", "Main", "Too high riser"] uses "Stair",
    // "Stair$Main" and "Stair$Main$Too high riser". The problem goes into the deepest level.
    private void categorizeProblem( Entity entity, Problem problem, String categoryName )
    {
        String[] groups = getCategoryPath( entity, categoryName );
        StringBuilder builder = new StringBuilder();
        ProblemCategory current = null;
        for ( int i = 0; i < groups.length; i++ )
        {
            builder.append( groups[i] );
            String key = builder.toString();
            if (current == null)
            {
                current = getCategory( key );
            }
            else
            {
                current = getSubCategory( key, current );
            }
            current.setName( groups[ i ] );
            builder.append( '$' );
        }
        // current is not null here because getCategoryPath always returns at least one entry.
        current.addIssue( problem );
    }

    // Turns each categorization row into one level: identification rows give the entity's value
    // for that type, and the "Problem_Type" row gives the localized problem key. Null or empty
    // values are skipped.
    private String[] getCategoryPath( Entity entity, String categoryName )
    {
        // Add group paths
        DefaultTableParameterModel model = cpCategorization.getTableModel();
        ArrayList<String> categories = new ArrayList<String>( model.getRowCount() );
        for ( int i = 0; i < model.getRowCount(); i++ )
        {
            Object dataObject = model.getValueAt( i, 0 );
            if ( dataObject instanceof IdentificationType )
            {
                IdentificationType idType = (IdentificationType)dataObject;
                String value = idType.getStringValue( entity );
                if ( value != null && value.length() > 0 )
                {
                    categories.add( value );
                }
            }
            else if ( dataObject != null && dataObject.equals( "Problem_Type" ) )
            {
                String groupName = getString( categoryName );
                if ( groupName != null && groupName.length() > 0 )
                {
                    categories.add( groupName );
                }
            }
        }
        if ( categories.isEmpty() ) // Fall back to the localized class name
        {
            // The fallback guarantees a non-empty path, which categorizeProblem needs.
            categories.add( SEntity.getLocalizedClassName( entity.getClass() ));
        }
        return categories.toArray( new String[categories.size()] );
    }
}
