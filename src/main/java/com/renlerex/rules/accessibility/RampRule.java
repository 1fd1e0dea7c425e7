/*
 * Checks ramp elements of a building model against configurable accessibility limits and reports
 * each failed limit as a problem under a category for the element type. accept decides which
 * elements are checked, using a lazily built ramp classification filter, indoor and outdoor
 * switches and a table of space classifications. check fetches the ramp's flights and landings
 * from RoutePlugin, then runs the space, landing, width, clearance, slope or gradient, additional
 * stair and handrail checks, and each one reports through shared helpers that build keys from a
 * message key, the type name and usually the element id. visualize picks a branch by the problem
 * key prefix and reruns the same check methods with a non-null visualizer, which makes them draw
 * instead of report. The two layout requirement objects are shared state whose depth each user
 * sets before use, because the landing check overwrites it.
 */
package com.renlerex.rules.accessibility;

import com.google.common.annotations.VisibleForTesting;
import com.renlerex.geometry.primitive3d.Segment3d;
import com.renlerex.constraints.construction.ConstraintUtils;
import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.rules.accessibility.clearance.ClearanceUtils;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.PolygonBrep;
import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.ClassificationParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.LengthMeasureParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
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
import com.renlerex.sae.renlerex.construction.SRamp;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SStair;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.sae.ui.ParameterChangedListener;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.LayoutRequirement;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.RequirementViolation;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ViolatingComponent;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ramp.RampBeginningRectangleRequirement;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ramp.RampEndRectangleRequirement;
import com.renlerex.saf.plugins.accessibilityplugin.visualizations.AreaVisualizationTask;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.checkingplugin.rule.problems.ProblemFactory;
import com.renlerex.saf.plugins.checkingplugin.rule.utils.classification.ClassificationParameterFilter;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.routeplugin.HandrailElement;
import com.renlerex.saf.plugins.routeplugin.RoutePlugin;
import com.renlerex.saf.plugins.routeplugin.VerticalAccessElement;
import com.renlerex.saf.plugins.routeplugin.VerticalAccessElementLanding;
import com.renlerex.saf.plugins.routeplugin.ramp.RampFlight;
import com.renlerex.saf.plugins.routeplugin.ramp.RampProperties;
import com.renlerex.saf.plugins.routeplugin.ramp.RampPropertiesVisualizationTask;
import com.renlerex.saf.plugins.routeplugin.stair.StairFlight;
import com.renlerex.saf.plugins.routeplugin.stair.StairProperties;
import com.renlerex.saf.plugins.unitsettingplugin.FormattedTableCellRenderer;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.LengthUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.PercentFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPluginUtils;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.saf.plugins.visualizationplugin.entities.TextEntity;
import com.renlerex.saf.plugins.visualizationplugin.tasks.ComponentVisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.tasks.DimensionVisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.tasks.TransparentVisualizationTask;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.smc.api.buildingelement.HandrailInfo;
import com.renlerex.util.extensions.ExtensionInterface;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.Color;
import java.awt.Component;
import java.awt.geom.Area;
import java.io.ObjectInputStream;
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
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Ramp Rule
 *
 * <p>
 * This class describes the Rule "Accessibility - Ramp Rule"
 * </p>
 */
@ExtensionInterface
@SuppressFBWarnings(
    value = {
        "CLI_CONSTANT_LIST_INDEX",
        "OCP_OVERLY_CONCRETE_PARAMETER",
        "ITC_INHERITANCE_TYPE_CHECKING"})
public final class RampRule
    extends DefaultRule
    implements EntityFilterInterface
{
  // Serialization id for the stored rule; readObject fills any parameter field that the stream
  // leaves null.
  private static final long serialVersionUID = 4935136433394023324L;

  // Single-column header for the stair name table; rows hold classification values matched by the
  // stair filter.
  private static final String[] stairNames = new String[] {"StairNames"};

  // Single-column header for the ramp name table; rows hold classification values matched by the
  // ramp filter.
  private static final String[] rampNames = new String[] {"RampNames"};

  // Single-column header for the table of space classifications that limit which indoor ramps are
  // checked.
  private static final String[] spaceClassificationColumns = new String[] {"spaceClassification"};

  // Column 0 is a maximum rise length and columns 1 and 2 are the numerator and denominator of the
  // allowed gradient; initUiComponents sets these classes and the gradient code reads the cells by
  // these positions.
  private static final String[] gradientColumns = new String[] {"maxRise", "numerator", "denominator"};

  // These values double as resource keys: the list renderer and reportInsufficientHandrails
  // localize them with getString, and checkHandrailSides compares the selected item against the
  // literal strings.
  private static final String[] handrailSides = new String[] {"NOT_REQUIRED", "AT_LEAST_ONE_SIDE", "BOTH_SIDES"};

  // Column 0 is a slope as a fraction shown with PercentFormat and column 1 a maximum flight
  // length; a blank or zero length means unlimited, both in the renderer and in findSlopeLimit.
  TableParameter cpRampRequirements =
      new TableParameter(this, "cpRampRequirements", new String[] {"slope", "maximumLength"});

  // Compared against the narrower of the bottom flight's two end widths; a zero limit never
  // reports.
  private LengthMeasureParameter cpMinimumRampWidth =
      new LengthMeasureParameter(this, "cpMinimumRampWidth");

  // Minimum free width beside the flights; checkClearWidth does nothing unless this is above zero.
  private LengthMeasureParameter cpMinimumClearWidth =
      new LengthMeasureParameter(this, "cpMinimumClearWidth");

  // Depth given to the beginning rectangle requirement; zero or less skips that check.
  private LengthMeasureParameter cpMinimumSpaceBeginning =
      new LengthMeasureParameter(this, "cpMinimumSpaceBeginning");

  // Depth given to the end rectangle requirement; zero or less skips that check.
  private LengthMeasureParameter cpMinimumSpaceEnd =
      new LengthMeasureParameter(this, "cpMinimumSpaceEnd");

  // Required free height above flights and landings; checkHeadClearance skips any value at or
  // below 1300.0.
  private LengthMeasureParameter cpMinimumHeadClearanceAbove =
      new LengthMeasureParameter(this, "cpMinimumHeadClearanceAbove");

  // Required landing length between consecutive flights; zero or less skips checkLandingLength
  // during checking.
  private LengthMeasureParameter cpMinimumLandingLength =
      new LengthMeasureParameter(this, "cpMinimumLandingLength");
  
  // Turns on the search for a stair near the bottom of a ramp chain.
  private BooleanParameter cpAdditionalStairRequired =
      new BooleanParameter(this, "cpAdditionalStairRequired");
  
  // Both the limit and the horizontal search threshold used when looking for nearby stairs and
  // connected ramps.
  private LengthMeasureParameter cpMaximumDistanceToStair =
      new LengthMeasureParameter(this, "cpMaximumDistanceToStair");

  // When on, ramps inside a space are checked, possibly narrowed by cpCheckOnly.
  private BooleanParameter cpCheckIndoors = new BooleanParameter(this, "cpCheckIndoors");

  // When on, ramps that have no related space are checked.
  private BooleanParameter cpCheckOutdoors = new BooleanParameter(this, "cpCheckOutdoors");

  // Space classifications that an indoor ramp's space must match; an empty table accepts every
  // space.
  private TableParameter cpCheckOnly = new TableParameter(this, "cpCheckOnly", spaceClassificationColumns);

  // Classification used to read a space's value for matching against cpCheckOnly.
  private ClassificationParameter rpSpaceClassification =
      new ClassificationParameter(this, "rpSpaceClassification");

  // One classification shared by both the ramp and the stair name tables.
  private ClassificationParameter rpVerticalAccessClassification =
      new ClassificationParameter(this, "rpVerticalAccessClassification");

  private TableParameter rpVerticalAccessRampNames =
      new TableParameter(this, "rpVerticalAccessRampNames", rampNames);

  private TableParameter rpVerticalAccessStairNames =
      new TableParameter(this, "rpVerticalAccessStairNames", stairNames);

  // Selects the gradient table check instead of the slope table check, and ratio labels instead of
  // percentages when drawing.
  private BooleanParameter rpEnterInGradients =
      new BooleanParameter(this, "rpEnterInGradients");

  // Rows hold a maximum rise and an allowed ratio; the row with the smallest maximum rise above a
  // flight's rise applies.
  private TableParameter rpGradientRequirements =
      new TableParameter(this, "rpGradientRequirements", gradientColumns);

  // Master switch for every handrail check; its listener enables or disables the handrail
  // settings.
  private BooleanParameter cpCheckHandrails = new BooleanParameter(this, "cpCheckHandrails");

  // Exactly one selected value is needed for checkHandrailSides to do anything.
  private EnumerationParameter cpHandrailSide = new EnumerationParameter(this, "cpHandrailSide", handrailSides);

  // Upper handrail height limit; zero or less disables it, and a minimum above a positive maximum
  // is treated as zero.
  private LengthMeasureParameter cpMaximumHandrailHeight =
      new LengthMeasureParameter(this, "cpMaximumHandrailHeight");

  private LengthMeasureParameter cpMinimumHandrailHeight =
      new LengthMeasureParameter(this, "cpMinimumHandrailHeight");

  // Required handrail extension; zero or less skips checkHandrailExtension.
  private LengthMeasureParameter cpMinimumHandrailExtension =
      new LengthMeasureParameter(this, "cpMinimumHandrailExtension");

  private BooleanParameter cpCheckContinuousHandrails =
      new BooleanParameter(this, "cpCheckContinuousHandrails");

  // Built on demand by initEntityFilter; transient, so it is null again after deserialization
  // until accept runs.
  private transient EntityFilterInterface rampFilter = null;

  // Built together with rampFilter; collectStairs reads this field directly, so initEntityFilter
  // must have run before it.
  private transient EntityFilterInterface stairFilter = null;

  // Created lazily; its depth is overwritten by check, readObject, checkLandingLength and
  // visualize, so every user sets the depth first.
  private transient RampBeginningRectangleRequirement beginningRequirement = null;

  // Created lazily and shared like beginningRequirement; its depth is reset before each use.
  private transient RampEndRectangleRequirement endRequirement = null;

  // Reads the default fields, then replaces each parameter left null by the stream with a fresh
  // default so later code never meets a null parameter. Any failure is rethrown unchanged through
  // rethrowUnchecked, because the method declares no checked exceptions.
  private void readObject(ObjectInputStream ois) {
    try {
      ois.defaultReadObject();
      if (rpSpaceClassification == null) {
        rpSpaceClassification =
            new ClassificationParameter(this, "rpSpaceClassification");
      }

      if (rpVerticalAccessClassification == null) {
        rpVerticalAccessClassification =
            new ClassificationParameter(this, "rpVerticalAccessClassification");
      }
  
      if (rpVerticalAccessRampNames == null) {
        rpVerticalAccessRampNames = new TableParameter(
            this,
            "rpVerticalAccessRampNames",
            rampNames);
        // A new name table gets one default row with the localized "ramp" text so the filter has a
        // value to match.
        Vector<String> v = new Vector<String>(1);
        v.add(getString("ramp"));
        rpVerticalAccessRampNames.getTableModel().addRow(v);
      }
  
      if (rpVerticalAccessStairNames == null) {
        rpVerticalAccessStairNames = new TableParameter(
            this,
            "rpVerticalAccessStairNames",
            stairNames);
        // Same default row for the stair table, using the localized "stair" text.
        Vector<String> v = new Vector<String>(1);
        v.add(getString("stair"));
        rpVerticalAccessStairNames.getTableModel().addRow(v);
      }

      if (cpMinimumSpaceBeginning == null) {
        cpMinimumSpaceBeginning = new LengthMeasureParameter(this, "cpMinimumSpaceBeginning");
      }
  
      if (cpMinimumSpaceEnd == null) {
        cpMinimumSpaceEnd = new LengthMeasureParameter(this, "cpMinimumSpaceEnd");
      }

      if (cpMinimumHeadClearanceAbove == null) {
        cpMinimumHeadClearanceAbove =
            new LengthMeasureParameter(this, "cpMinimumHeadClearanceAbove");
      }

      if (cpMinimumLandingLength == null) {
        cpMinimumLandingLength =
            new LengthMeasureParameter(this, "cpMinimumLandingLength");
      }

      if (cpMinimumClearWidth == null) {
        cpMinimumClearWidth = new LengthMeasureParameter(this, "cpMinimumClearWidth");
      }
      
      if (cpAdditionalStairRequired == null) {
        cpAdditionalStairRequired = new BooleanParameter(this, "cpAdditionalStairRequired");
      }

      if (cpMaximumDistanceToStair == null) {
        cpMaximumDistanceToStair = new LengthMeasureParameter(this, "cpMaximumDistanceToStair");
      }
  
      if (cpCheckIndoors == null) {
        cpCheckIndoors = new BooleanParameter(this, "cpCheckIndoors");
      }
  
      if (cpCheckOutdoors == null) {
        cpCheckOutdoors = new BooleanParameter(this, "cpCheckOutdoors");
      }

      if (cpCheckOnly == null) {
        cpCheckOnly = new TableParameter(this, "cpCheckOnly", spaceClassificationColumns);
      }

      if (rpEnterInGradients == null) {
        rpEnterInGradients = new BooleanParameter(this, "rpEnterInGradients");
      }

      if (rpGradientRequirements == null) {
        rpGradientRequirements = new TableParameter(this, "rpGradientRequirements", gradientColumns);
      }

      // Pushes a positive stored depth into the transient requirement; check sets the depth again
      // before using it.
      double value = cpMinimumSpaceBeginning.getDoubleValue();
      if (value > 0.0) {
        getBeginningRequirement().setDepth(value);
      }
      value = cpMinimumSpaceEnd.getDoubleValue();
      if (value > 0.0) {
        getEndRequirement().setDepth(value);
      }

      if (cpCheckHandrails == null) {
        cpCheckHandrails = new BooleanParameter(this, "cpCheckHandrails");
      }

      if (cpHandrailSide == null) {
        cpHandrailSide = new EnumerationParameter(this, "cpHandrailSide", handrailSides);
      }
  
      if (cpMaximumHandrailHeight == null) {
        cpMaximumHandrailHeight = new LengthMeasureParameter(this, "cpMaximumHandrailHeight");
      }

      if (cpMinimumHandrailHeight == null) {
        cpMinimumHandrailHeight = new LengthMeasureParameter(this, "cpMinimumHandrailHeight");
      }

      if (cpMinimumHandrailExtension == null) {
        cpMinimumHandrailExtension =
            new LengthMeasureParameter(this, "cpMinimumHandrailExtension");
      }

      if (cpCheckContinuousHandrails == null) {
        cpCheckContinuousHandrails = new BooleanParameter(this, "cpCheckContinuousHandrails");
      }
    } catch (Throwable thrown) {
      // Wraps nothing: the original throwable, checked or not, leaves this method as it was
      // thrown.
      throw rethrowUnchecked(thrown);
    }
  }

  @Override
  protected ConstraintSettingsPanel createSettingsPanel() {
    return new RampRuleSettingsPanel(this, true);
  }

  @Override
  protected void initUiComponents() {
    // Column classes choose the cell format, percent for the slope and length for the maximum
    // length.
    DefaultTableParameterModel reqsModel = cpRampRequirements.getTableModel();
    reqsModel.setColumnClass(0, PercentFormat.class);
    reqsModel.setColumnClass(1, LengthFormat.class);
    // Renderer for the length column of the slope table; it is installed at the setDefaultRenderer
    // call below for LengthFormat cells only.
    FormattedTableCellRenderer renderer = new FormattedTableCellRenderer(
        UnitSettingPlugin.getInstance().getLengthFormat())
    {
      private static final long serialVersionUID = 1L;

      private final String unlimited = RampRule.this.getString("unlimited");

      @Override
      public Component getTableCellRendererComponent(
          JTable table,
          Object value,
          boolean isSelected,
          boolean hasFocus,
          int row,
          int column)
      {
        Object objValue = value;
        // A blank or zero maximum length is shown as the localized "unlimited" text, matching
        // findSlopeLimit, which treats such cells as no limit; any other value is cast to Number.
        if (value == null || ((Number)objValue).doubleValue() == 0.0) {
          objValue = unlimited;
        }

        return super.getTableCellRendererComponent(table, objValue, isSelected, hasFocus, row, column);
      }
    };

    // Maximum rise is a length and the ratio parts are integers; reportTooSteepGradient and
    // visualizeGradientText cast those cells to Integer.
    DefaultTableParameterModel gradModel = rpGradientRequirements.getTableModel();
    gradModel.setColumnClass(0, LengthFormat.class);
    gradModel.setColumnClass(1, Integer.class);
    gradModel.setColumnClass(2, Integer.class);

    // The ramp name table edits its cells with the shared classification's editor, and its panel
    // seeds new rows through ClassificationRowPanel.
    TableCellEditor classificationEditor =
        rpVerticalAccessClassification.getClassificationTableCellEditor();
    TableParameterSettingPanel panel = new ClassificationRowPanel(
        rpVerticalAccessRampNames, rpVerticalAccessClassification);
    rpVerticalAccessRampNames.setSettingParameterPanel(panel);
    rpVerticalAccessRampNames.getTableModel().setColumnClass(0, Classification.class);
    rpVerticalAccessRampNames.getTable().setDefaultEditor(Classification.class, classificationEditor);

    classificationEditor = rpVerticalAccessClassification.getClassificationTableCellEditor();
    panel = new ClassificationRowPanel(rpVerticalAccessStairNames, rpVerticalAccessClassification);
    rpVerticalAccessStairNames.setSettingParameterPanel(panel);
    rpVerticalAccessStairNames.getTableModel().setColumnClass(0, Classification.class);
    rpVerticalAccessStairNames.getTable().setDefaultEditor(Classification.class, classificationEditor);
    
    cpRampRequirements.getTable().setDefaultRenderer(LengthFormat.class, renderer);
    cpCheckOnly.getTableModel().setColumnClass(0, Classification.class);
    cpCheckOnly.getTable().setDefaultEditor(Classification.class,
        rpSpaceClassification.getClassificationTableCellEditor());
    // The space filter table has a single obvious column, so its header is dropped.
    cpCheckOnly.getTable().setTableHeader(null);

    // Space filter settings are only editable while indoor checking is on.
    cpCheckIndoors.getSettingParameterPanel().addConstraintParameterChangedListener(
        new ParameterChangedListener()
    {
      @Override
      public void parameterChanged(ParameterChangedEvent evt) {
        boolean checkIndoors = cpCheckIndoors.getBooleanValue();
        cpCheckOnly.getSettingParameterPanel().setEnabled(checkIndoors);
        rpSpaceClassification.getSettingParameterPanel().setEnabled(checkIndoors);
      }
    });

    // The distance limit is only editable while an additional stair is required.
    cpAdditionalStairRequired.getSettingParameterPanel().addConstraintParameterChangedListener(
        new ParameterChangedListener()
    {
      @Override
      public void parameterChanged(ParameterChangedEvent evt) {
        boolean areStairsRequired = cpAdditionalStairRequired.getBooleanValue();
        cpMaximumDistanceToStair.getSettingParameterPanel().setEnabled(areStairsRequired);
      }
    });

    cpCheckHandrails.getSettingParameterPanel().addConstraintParameterChangedListener(
        new ParameterChangedListener()
    {
      @Override
      public void parameterChanged(ParameterChangedEvent evt) {
        // Reacts only to events from the handrail switch itself, then enables or disables all five
        // handrail settings together.
        if (evt.getParameter() == cpCheckHandrails) {
          boolean checkHandrails = cpCheckHandrails.getBooleanValue();
          cpHandrailSide.getSettingParameterPanel().setEnabled(checkHandrails);
          cpMinimumHandrailHeight.getSettingParameterPanel().setEnabled(checkHandrails);
          cpMaximumHandrailHeight.getSettingParameterPanel().setEnabled(checkHandrails);
          cpMinimumHandrailExtension.getSettingParameterPanel().setEnabled(checkHandrails);
          cpCheckContinuousHandrails.getSettingParameterPanel().setEnabled(checkHandrails);
        }
      }
    });

    cpHandrailSide.getSettingParameterPanel();
    // Shows each enumeration value by its localized text, using the value's string form as the
    // resource key; the value is assumed non-null.
    cpHandrailSide.setRenderer(new DefaultListCellRenderer() {
      private static final long serialVersionUID = 1L;

      @Override
      public Component getListCellRendererComponent(
          JList<?> list,
          Object value,
          int index,
          boolean isSelected,
          boolean cellHasFocus)
      {
        return super.getListCellRendererComponent(
            list,
            getString(value.toString()),
            index,
            isSelected,
            cellHasFocus);
      }
    });
  }

  /**
   * Initialize entity filters.
   */
  public void initEntityFilter() {
    // Each filter is built once and matches its element class against the shared vertical access
    // classification and its own name table; later edits to those tables are read through the same
    // parameter objects.
    if (rampFilter == null) {
      rampFilter = new ClassificationParameterFilter(SRamp.class,
          rpVerticalAccessClassification, rpVerticalAccessRampNames);
    }
    if (stairFilter == null) {
      stairFilter = new ClassificationParameterFilter(SStair.class,
          rpVerticalAccessClassification, rpVerticalAccessStairNames);
    }
  }

  @Override
  public EntityFilterInterface getEntityFilter() {
    // The rule acts as its own filter, so getEntityFilter().accept below is this class's accept.
    return this;
  }

  @Override
  protected Class<? extends Entity> getCheckedClass() {
    // Every SElement is offered to the rule; accept narrows the set to ramps.
    return SElement.class;
  }

  @Override
  public String getIrrelevantComment() {
    // Elements not accepted are described by the common comment for SRamp.
    return ConstraintUtils.getCommonIrrelevantComment(new Class[] { SRamp.class });
  }

  private RampBeginningRectangleRequirement getBeginningRequirement() {
    if (beginningRequirement == null) {
      beginningRequirement = new RampBeginningRectangleRequirement();
    }
    return beginningRequirement;
  }

  private RampEndRectangleRequirement getEndRequirement() {
    if (endRequirement == null) {
      endRequirement = new RampEndRectangleRequirement();
    }
    return endRequirement;
  }

  @Override
  public void preCheck() {
    // A missing space classification is a problem only if some cpCheckOnly row is not the
    // match-any value; a table holding only wildcards needs no classification.
    if (rpSpaceClassification.getClassification() == null) {
      DefaultTableParameterModel model = cpCheckOnly.getTableModel();
      for (int i = 0; i < model.getRowCount(); i++) {
        if (!ConstraintUtils.isMatchAnyString((String)model.getValueAt(i, 0))) {
          ProblemFactory.createMissingClassificationProblem(this, rpSpaceClassification);
          break;
        }
      }
    }

    // Same test for the vertical access classification; only the ramp name table is scanned here.
    if (rpVerticalAccessClassification.getClassification() == null) {
      DefaultTableParameterModel model = rpVerticalAccessRampNames.getTableModel();
      for (int i = 0; i < model.getRowCount(); i++) {
        if (!ConstraintUtils.isMatchAnyString((String)model.getValueAt(i, 0))) {
          ProblemFactory.createMissingClassificationProblem(this, rpVerticalAccessClassification);
          break;
        }
      }
    }
  }

  /**
   * Determines whether the given entity is on the defined category for the given constraint. The
   * entity is on the defined category if it is relevant to the given constraint.
   * 
   * @param e entity to check
   * @return <code>true</code> if constraint is relevant to entity, <code>false</code> otherwise
   */
  @Override
  public boolean accept(Entity e) {
    // Builds the filters on first use so every later filter test can rely on them.
    initEntityFilter();

    // The element must match the ramp filter first. With both switches on and an empty space table
    // every such ramp passes without a space lookup; otherwise a ramp with no related space passes
    // only when outdoors is on, and one with a space passes only when indoors is on and the table
    // is empty or holds a row matching the space's class.
    if (e instanceof SElement && rampFilter.accept(e)) {
      boolean checkOutdoors = cpCheckOutdoors.getBooleanValue();
      boolean checkIndoors = cpCheckIndoors.getBooleanValue();
      // The row count is read from the table itself and decides whether any space restriction
      // exists.
      int indoorCount = cpCheckOnly.getTable().getRowCount();
      if (checkIndoors && checkOutdoors && indoorCount == 0) {
        return true;
      }
  
      SSpace space = ConstructionUtils.findRelatedSpace((SElement)e);
      if (space == null) {
        if (checkOutdoors) {
          return true;
        }
      } else if (checkIndoors) {
        if (indoorCount == 0) {
          return true;
        }
        Classification classification = rpSpaceClassification.getClassification();
        // With no classification set the null class goes to getMatchingRow, so only rows that
        // match a null value accept the space.
        String spaceClass = classification != null ? classification.getClassification(space) : null;
        if (cpCheckOnly.getMatchingRow(spaceClass, 0) >= 0) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public void check(Entity e) {
    // Safe cast in practice because getCheckedClass limits checked entities to SElement.
    SElement ramp = (SElement)e;

    // Only the first element of the sorted related set is tested; when it passes accept this ramp
    // produces no problems of its own.
    SortedSet<SElement> references = ramp.getRelated(SDecomposes.class, false, SElement.class);
    if (!references.isEmpty() && accept(references.first()))
      return; // If the parent is also on the category, then skip to avoid duplicate problems.

    RampProperties props = RoutePlugin.getInstance().getRampProperties(ramp);
    // Without properties or a bottom flight nothing can be measured, so a single cannotCheck
    // problem is reported and the later steps can rely on a bottom flight.
    if (props == null || props.getBottomFlight() == null) {
      reportProblem(ramp, "cannotCheck", new Object[] { ramp.getDisplayName() },
          IssueSeverity.NORMAL);
      return;
    }

    double minBeginningSpace = cpMinimumSpaceBeginning.getDoubleValue();
    double minEndSpace = cpMinimumSpaceEnd.getDoubleValue();
    // The depth is set again here because checkLandingLength and visualize overwrite it on the
    // shared requirement.
    if (minBeginningSpace > 0.0) {
      getBeginningRequirement().setDepth(minBeginningSpace);
      RequirementViolation vi = getBeginningRequirement().check(ramp);
      if (vi != null) {
        reportLayoutViolation(ramp, vi, "notEnoughBeginningSpace");
      }
    }

    if (minEndSpace > 0.0) {
      getEndRequirement().setDepth(minEndSpace);
      RequirementViolation vi = getEndRequirement().check(ramp);
      if (vi != null) {
        reportLayoutViolation(ramp, vi, "notEnoughEndSpace");
      }
    }

    // Runs in report mode, since the visualizer argument is null.
    double minLandingLength = cpMinimumLandingLength.getDoubleValue();
    if (minLandingLength > 0.0) {
      checkLandingLength(ramp, props, minLandingLength, null);
    }

    RampFlight flight = props.getBottomFlight();
    if (flight != null) {
      double length = flight.getLength();
      // The narrower end decides the width, so a flight tapering from 1300 to 1100 is measured as
      // 1100.
      double width =
          Math.min(flight.getBottomWidth(), flight.getTopWidth());

      // The flight length rounded in the display unit is what the slope table limit is compared
      // with, so a length shown equal to the limit is not reported.
      double rlength = UnitSettingPlugin.getInstance().getLengthFormat().getUnitType()
          .getRoundedInternalValue(length);

      double minWidth = cpMinimumRampWidth.getDoubleValue();

      // A minimum check with no involved components; with a zero limit no positive width falls
      // below it.
      reportOutOfRange(
          ramp,
          Collections.emptyList(),
          width,
          minWidth,
          "tooNarrowRamp",
          true);

      checkClearWidth(ramp, props);

      checkHeadClearance(ramp, props, null);

      // Exactly one of the two slope checks runs, chosen by the gradient switch.
      if (rpEnterInGradients.getBooleanValue()) {
        checkRampGradient(ramp, flight, length);
      } else {
        checkRampSlope(ramp, flight, length, rlength);
      }

      checkAdditionalStairs(ramp, props);

      // All handrail checks run in report mode and only when the handrail switch is on.
      if (cpCheckHandrails.getBooleanValue()) {
        checkHandrailSides(ramp, props);

        checkHandrailHeights(ramp, props, null, null);

        double minimumExtension = cpMinimumHandrailExtension.getDoubleValue();
        checkHandrailExtension(ramp, props, minimumExtension, null);

        checkContinuousHandrails(ramp, props);
      }
    }
  }

  @VisibleForTesting
  static String formatRatio(int denominator, double rise, double run) {
    // Scales rise over run to the given denominator and rounds the numerator; with denominator 20,
    // rise 800 and run 10000 it gives 0.08 times 20, which is 1.6, rounded to 2, so "2:20".
    int numerator = (int)Math.round(rise / run * denominator);
    return formatPair(numerator, denominator);
  }

  @VisibleForTesting
  static String formatPair(int numerator, int denominator) {
    // Joins the two integers with a colon, for example 1 and 12 give "1:12".
    return numerator + ":" + denominator;
  }

  private void checkRampSlope(SElement ramp, RampFlight flight,  double length, double roundedLength) {
    // The slope is truncated to whole percent before the lookup, so 0.0678 becomes 0.06. With rows
    // (0.05, 9000) and (0.08, 6000) that picks the 0.08 row, and a rounded length of 7000 is too
    // long; a slope of 0.09 finds no row and is reported as steeper than the largest table slope,
    // 0.08. An empty table gives two nulls and no report.
    double slope = flight.getSlope();
    double minSlope = 0.01 * (int)(100.0 * slope);
    Number maxLens = findSlopeLimit(minSlope);
    Number maxMinSlope = findMaxSlope();

    if (maxLens == null && maxMinSlope != null) {
      reportTooSteepRamp(ramp, slope, maxMinSlope.doubleValue());
    } else if (maxLens != null) {
      double slopeLimit = maxLens.doubleValue();
      if (roundedLength > slopeLimit) {
        reportTooLongRamp(ramp, slope, length, slopeLimit);
      }
    }
  }

  private void checkRampGradient(SElement ramp, RampFlight flight, double length) {
    // An empty gradient table disables the gradient check entirely.
    if (rpGradientRequirements.getTableModel().getRowCount() == 0) {
      return;
    }

    // The rise is the elevation difference of the bottom flight. With rows (500, 1, 12) and (1000,
    // 1, 20) a rise of 800 selects the 1000 row, so the limit is 0.05, and 800 over a length of
    // 10000 is 0.08, which is too steep. A rise of 1200 has no row above it, so the index is -1
    // and cannotCheckGradient is reported; the same happens when the row's ratio cells are not
    // numbers.
    double rise = flight.getTopElevation() - flight.getBottomElevation();
    int idx = findGradientRowIndex(rise);
    Number rGradient = gradientRatio(idx);
    if (rGradient != null) {
      if (rise / length > rGradient.doubleValue()) {
        reportTooSteepGradient(ramp, idx, rise, length);
      }
    } else {
      reportCannotCheckGradient(ramp, rise);
    }
  }

  private void reportTooSteepGradient(
      SElement ramp,
      int idx,
      double rise,
      double length)
  {
    // The problem key joins the message key, the type name, the measured ratio and the table ratio
    // instead of the ramp id.
    String typeName = ramp.getType(true);    
    ProblemCategory category = getElementCategory(ramp, typeName);

    String keyName = "tooSteepRampGradient" + typeName;
    ProblemCategory sub = getSubCategory(keyName, category);
    sub.setName(getString("tooSteepRampGradient"));

    DefaultTableParameterModel model = rpGradientRequirements.getTableModel();
    // The casts rely on the Integer column classes set in initUiComponents.
    int num = (Integer)model.getValueAt(idx, 1);
    int den = (Integer)model.getValueAt(idx, 2);
    String existingRatio = formatPair(num, den);
    // The measured slope is expressed over the row's own denominator so the two ratios can be
    // compared side by side.
    String slope = formatRatio(den, rise, length);

    Problem problem = createProblem(keyName + slope + existingRatio, IssueSeverity.NORMAL);
    problem.setName(getString("tooSteepRampGradientIssue", new Object[] { slope } ));

    LengthFormat df = UnitSettingPlugin.getInstance().getLengthFormat();
    problem.setGeneratedComment(
        MessageFormat.format(
            getString("tooSteepRampGradientDescription"),
            ramp.getDisplayName(),
            df.format(rise),
            df.format(length),
            slope,
            existingRatio));
    problem.addEntity(ramp);
    sub.addIssue(problem);
  }

  // Reported when no gradient row covers the rise; the key uses the ramp id and the message shows
  // the rise in the current length format.
  private void reportCannotCheckGradient(SElement ramp, double rise) {
    String typeName = ramp.getType(true);
    ProblemCategory category = getElementCategory(ramp, typeName);

    String keyName = "cannotCheckGradient" + typeName;
    ProblemCategory sub = getSubCategory(keyName, category);
    sub.setName(getString("cannotCheckGradient"));

    Problem problem = createProblem(keyName + ramp.getId(), IssueSeverity.NORMAL);
    problem.setName(ramp.getDisplayName());
    problem.setGeneratedComment(
        MessageFormat.format(
            getString("cannotCheckGradientComment"),
            ramp.getDisplayName(),
            UnitSettingPlugin.getInstance().getLengthFormat().format(rise)));
    problem.addEntity(ramp);
    sub.addIssue(problem);
  }

  @Override
  public void postCheck() {
    AccessibilityRuleUtils.checkTableContent(this, cpRampRequirements);
  }

  // Orders the two segment points so that the cross product of the segment and the given
  // direction does not point downwards.
  private static Point[] orderSegmentPoints(Point[] segmentPoints, Vector3d brepDirection) {
    // The z sign of the cross product of segment and direction decides the order. For the segment
    // (0,0) to (1,0) and direction (0,1,0) the cross product is (0,0,1), so the order is kept; for
    // direction (0,-1,0) it is (0,0,-1), so the points are swapped.
    Point[] properOrder = new Point[2];
    Vector3d segmentDirection = new Vector3d();
    segmentDirection.sub(segmentPoints[1], segmentPoints[0]);
    segmentDirection.cross(segmentDirection, brepDirection);    
    if (segmentDirection.z < 0.0) {
      properOrder[1] = segmentPoints[0];
      properOrder[0] = segmentPoints[1];
    } else {
      properOrder[0] = segmentPoints[0];
      properOrder[1] = segmentPoints[1];
    }
    return properOrder;
  }

  // Measures the smallest gap found beside any ramp flight and reports it against the minimum
  // clear width; with no ramp flights the gap stays at Double.MAX_VALUE and nothing is reported.
  private void checkClearWidth(SElement ramp,  RampProperties props) {
    double minClearWidth = cpMinimumClearWidth.getDoubleValue();
    if (minClearWidth > 0.0) {
      double distance = Double.MAX_VALUE;
      Point callPoint1 = new Point(0.0, 0.0, 500.0);
      Point callPoint2 = new Point(0.0, 0.0, 1500.0);
      // Holds the two fixed points at heights 500.0 and 1500.0; they are copied in again before
      // each flight's call.
      Point[] dummy = new Point[] { new Point(), new Point() };
      VerticalAccessElement[] flights = props.getElements();

      Point bb1 = new Point();
      Point bb2 = new Point();
      // Everything except openings inside the ramp's bounding box, plus the ramp itself, is passed
      // to minimumGapDistance as relatedRamps.
      ModelSearchTreePlugin.getInstance().getBounds(ramp, bb1, bb2);
      IComponent[] comps = ModelSearchTreePlugin.getInstance().search(bb1, bb2, 0.0);

      Set<SElement> relatedRamps = new HashSet<SElement>();
      relatedRamps.add(ramp);
      for (int i = 0; i < comps.length; i++) {
        if (comps[i] instanceof SElement && !(comps[i] instanceof SOpening)) {
          relatedRamps.add((SElement)comps[i]);
        }
      }
      Set<IComponent> relatives = new HashSet<IComponent>();
      for (int i = 0; i < flights.length; i++) {
        if (flights[i] instanceof RampFlight) {
          RampFlight flight = (RampFlight)flights[i];
          double elevation1 = flight.getBottomElevation();
          double elevation2 = flight.getTopElevation();
          dummy[0].set(callPoint1);
          dummy[1].set(callPoint2);
          // Both end segments are ordered the same way against their directions, so p1 to p4 form
          // a quadrilateral with the bottom edge at the bottom elevation and the top edge at the
          // top elevation.
          Point[] pnts1 = orderSegmentPoints(flight.getBottomSegmentPoints(), flight.getBottomDir());
          Point[] pnts2 = orderSegmentPoints(flight.getTopSegmentPoints(), flight.getTopDir());
          Point p1 = new Point(pnts1[0].x, pnts1[0].y, elevation1);
          Point p2 = new Point(pnts1[1].x, pnts1[1].y, elevation1);
          Point p3 = new Point(pnts2[0].x, pnts2[0].y, elevation2);
          Point p4 = new Point(pnts2[1].x, pnts2[1].y, elevation2);
          double d =
              AccessibilityRuleUtils.minimumGapDistance(dummy,
                  new Point[] { p1, p2, p3, p4 }, relatedRamps, true, relatives);
          // Only the smallest gap over all flights is kept.
          distance = Math.min(d, distance);
        }
      }
      // The components collected by minimumGapDistance become the problem's involved entities,
      // without the ramp itself.
      relatives.remove(ramp);
      reportOutOfRange(ramp, relatives, distance, minClearWidth, "tooLowClearWidth", true);
    }
  }

  private void checkHeadClearance(
      SElement ramp,
      RampProperties props,
      VisualizerInterface vi)
  {
    double requiredHeight = cpMinimumHeadClearanceAbove.getDoubleValue();
    // Required heights at or below 1300.0 skip the check; the same 1300.0 is passed as the first
    // argument to collectClearanceSegments.
    if (requiredHeight <= 1300.0) {
      return;
    }

    // Candidates are searched in the ramp's bounds raised by the required height.
    Set<SElement> relatedSet = findObstructingElements(ramp, requiredHeight);

    List<VerticalAccessElement> relatedFlights = Arrays.asList(props.getElements());
    Map<SElement, Segment3d> colliders = new HashMap<>();
    // Ramp flights use a shrunk footprint with per-point elevations, and landings use StairRule's
    // footprint at the landing elevation; any other element type is skipped.
    for (VerticalAccessElement flight : relatedFlights) {
      Point[] poly = null;
      if (flight instanceof RampFlight) {
        poly = computeRampFootprint((RampFlight)flight);
      } else if (flight instanceof VerticalAccessElementLanding) {
        VerticalAccessElementLanding landing = (VerticalAccessElementLanding)flight;
        poly = StairRule.getLandingFootprint(landing, landing.getElevation());
      }

      if (poly != null && poly.length > 0) {
        StairRule.collectClearanceSegments(1300.0, requiredHeight, poly, relatedSet, colliders);
      }
    }

    // Similar segments are merged before drawing or reporting, so the returned map keys are the
    // obstructing elements.
    Map<SElement, Segment3d> collisionSegs = ClearanceUtils.filterSimilarSegments(colliders);
    if (!collisionSegs.isEmpty()) {
      // During checking the visualizer is null, and only the returned largest violation is used,
      // as the reported value; a visualization only draws.
      double maxHeightViolation =
          ClearanceUtils.visualizeClearanceViolations(
              vi,
              ClearanceUtils.DEFAULT_TASK_SUPPLIER,
              requiredHeight,
              collisionSegs);

      // Only in check mode is a problem reported, with the largest violation as the value and the
      // obstructing elements as involved components.
      if (vi == null) {
        reportOutOfRange(
            ramp,
            collisionSegs.keySet(),
            maxHeightViolation,
            requiredHeight,
            "notEnoughClearSpaceAbove",
            true);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private Set<SElement> findObstructingElements(SElement ramp, double requiredHeight) {
    // Searches the ramp's bounding box, raised by the required height, and returns every element
    // there that counts as a head obstruction.
    Point bb1 = new Point();
    Point bb2 = new Point();
    ModelSearchTreePlugin mstp = ModelSearchTreePlugin.getInstance();
    mstp.getBounds(ramp, bb1, bb2);
    // Raises only the top of the box, so anything up to the required height above the ramp's
    // highest point is found.
    bb2.setZ(bb2.getZ() + requiredHeight);
    // Elements related through SDecomposes at any depth are excluded, except slabs, ramps and
    // coverings, which stay eligible as obstructions.
    Set<IComponent> relatedSet = ramp.getRelated(SDecomposes.class, true, SElement.class, Integer.MAX_VALUE).stream()
        .filter(
            e -> !(e instanceof SSlab) && !(e instanceof SRamp) && !(e instanceof SCovering))
        .map(IComponent.class::cast)
        .collect(Collectors.toCollection(HashSet::new));
    return Arrays.stream(mstp.search(bb1, bb2, 0.0))
        .filter(o -> isHeadObstruction(o, relatedSet))
        .map(o -> (SElement)o)
        .collect(Collectors.toCollection(HashSet::new));
  }

  private boolean isHeadObstruction(IComponent obstruction, Set<IComponent> relatedSet) {
    // Excluded related elements and anything that is not an SElement never obstruct.
    if (relatedSet.contains(obstruction) || !(obstruction instanceof SElement))
      return false;

    // Railings and openings never count as head obstructions.
    if ( (obstruction instanceof SRailing)
        || (obstruction instanceof SOpening) ) {
      return false;
    }
    return true;
  }

  // Builds a 2D polygon for the flight from both end segments and gives each corner the elevation
  // of the nearer end.
  private Point[] computeRampFootprint(RampFlight flight) {
    Point[] bottomSegmentPoints = flight.getBottomSegmentPoints();
    Point[] topSegmentPoints = flight.getTopSegmentPoints();
    // Copies are taken so the hull, and the fallback to it, work on points that do not belong to
    // the flight.
    Point[] segmentPoints = new Point[bottomSegmentPoints.length + topSegmentPoints.length];
    for (int i = 0; i < bottomSegmentPoints.length; i++) {
      segmentPoints[i] = new Point(bottomSegmentPoints[i]);
    }
    for (int i = 0; i < topSegmentPoints.length; i++) {
      segmentPoints[bottomSegmentPoints.length + i] = new Point(topSegmentPoints[i]);
    }

    // Shrink the convex hull of the flight end segments and clean out small holes.
    Point[] points = GeomUtils.convexHull2d(segmentPoints);
    Area main = LayoutPlugin.polygonToArea(points);
    LayoutPlugin.resizeArea(main, -100.0);
    LayoutPlugin.cleanArea(main, 1.0);

    // If shrinking leaves no polygon, the unshrunk hull is used instead.
    Point[] result = LayoutPlugin.getLargestPolygon(main, 10000.0);
    if (result == null) {
      result = points;
    }

    // Compute the elevation of each point based on which edge is closer.
    for (Point p : result) {
      double elevation;
      double d1 = GeomUtils.pointSegmentDistanceSqr(
          p,
          bottomSegmentPoints[0],
          bottomSegmentPoints[1],
          new Point());
      double d2 = GeomUtils.pointSegmentDistanceSqr(
          p,
          topSegmentPoints[0],
          topSegmentPoints[1],
          new Point());
      // Squared distances are compared, and a tie goes to the top. For a flight from elevation 0
      // to 600, a corner nearer the bottom segment gets z 0.
      if (d1 < d2) {
        elevation = flight.getBottomElevation();
      } else {
        elevation = flight.getTopElevation();
      }
      p.setZ(elevation);
    }

    return result;
  }

  // Reports when a value breaks its limit: the value rdistance must not fall below the limit
  // distance when minCheck is true, nor exceed it when minCheck is false.
  private void reportOutOfRange(
      SElement ramp,
      Collection<? extends IComponent> distances,
      double rdistance,
      double distance,
      String messageKey,
      boolean minCheck)
  {
    if ((minCheck && rdistance < distance) || (!minCheck && rdistance > distance)) {
      LengthUnitType ut = UnitSettingPlugin.getInstance().getLengthFormat().getUnitType();
      double roundedValue = ut.getRoundedInternalValue(rdistance);
      double roundedLimit = ut.getRoundedInternalValue(distance);
      // Both the raw and the display-rounded values must break the limit, so with millimetre
      // rounding a width of 1199.7 against 1200 is not reported.
      if ((minCheck && roundedValue < roundedLimit) || (!minCheck && roundedValue > roundedLimit)) {
        LengthFormat df = UnitSettingPlugin.getInstance().getLengthFormat();
        // The sort key grows as the violation worsens in both modes, because for minimum checks
        // the value is negated.
        Double key = new Double(minCheck ? -rdistance : rdistance);
        // Severity follows the relative miss: 1100 against 1200 is about 0.083 and stays NORMAL,
        // 1160 is about 0.033 and becomes MINOR, and 500 is about 0.58 and becomes MAJOR.
        double rel = Math.abs(rdistance - distance) / distance;
        IssueSeverity severity = IssueSeverity.NORMAL;
        if (rel < 0.05) {
          severity = IssueSeverity.MINOR;
        } else if (rel > 0.5) {
          severity = IssueSeverity.MAJOR;
        }
        reportWithSorter(
            ramp,
            distances,
            messageKey,
            df.format(rdistance),
            df.format(distance),
            key,
            severity);
      }
    }
  }

  // Walks the elements, pairing each bottom flight, landing and next flight. The end footprint of
  // the lower flight and the beginning footprint of the upper one, both sized to the required
  // landing length, must fit inside the landing grown by 5.0. In report mode a failing pair gives
  // a tooShortLanding problem, and with a visualizer it is drawn instead. A required length of
  // 1500 on a landing 1200 deep leaves a 300 strip outside the landing, so it fails.
  private void checkLandingLength(
      SElement ramp,
      RampProperties props,
      double requiredLength,
      VisualizerInterface vi)
  {
    if (vi != null) {
      // Show the ramp transparent so that the landing areas are visible.
      vi.visualize(new TransparentVisualizationTask(ramp));
    }

    // Use the required landing length as the depth of both requirements
    RampFlight bottomFlight = null;
    RampFlight topFlight = null;
    VerticalAccessElementLanding landing = null;
    // Overwrites the shared requirement depths; check and visualize set them again before their
    // own use.
    getEndRequirement().setDepth(requiredLength);
    getBeginningRequirement().setDepth(requiredLength);

    VerticalAccessElement[] flights = props.getElements();

    for (VerticalAccessElement flight : flights) {
      // Collect flights
      if (bottomFlight == null && flight instanceof RampFlight) {
        bottomFlight = (RampFlight)flight;
      } else if (topFlight == null && flight instanceof RampFlight) {
        topFlight = (RampFlight)flight;
      } else if (landing == null && flight instanceof VerticalAccessElementLanding) {
        landing = (VerticalAccessElementLanding)flight;
      }

      if (bottomFlight != null && topFlight != null && landing != null) {
        ImmutableArea rampReq = getEndRequirement().createRequirementFootPrint(bottomFlight);
        ImmutableArea goodLandingReq =
            getBeginningRequirement().createRequirementFootPrint(topFlight);

        Point[] landingPoints = landing.getFootprintPoints();
        Area landArea = LayoutPlugin.polygonToArea(landingPoints);
        // Growing the landing by 5.0 keeps a footprint that only touches its edge from leaving a
        // thin remainder.
        LayoutPlugin.resizeArea(landArea, 5.0);

        Area rampArea = new Area(rampReq);
        Area goodLandingArea = new Area(goodLandingReq);
        rampArea.subtract(landArea);
        goodLandingArea.subtract(landArea);

        // A non-empty remainder means the requirement rectangle sticks out past the landing.
        boolean rampCheck = !rampArea.isEmpty();
        boolean landingCheck = !goodLandingArea.isEmpty();

        if (rampCheck || landingCheck) {
          if (vi != null) {
            AreaVisualizationTask tsk = new AreaVisualizationTask();
            double elevation = landing.getElevation() + 10.0;
            tsk.setElevation(elevation);
            tsk.addPolygonAndColor(landingPoints, new Color3f(Color.GREEN), 3.0f);
            tsk.addAreaAndColor(landArea, new Color3f(1.0f, .25f, .25f));
            if (rampCheck) {
              tsk.addAreaAndColor(rampArea, new Color3f(Color.RED));
              tsk.addMeasuresToAreas(rampArea, new Point[0][], vi, elevation);
            }
            if (landingCheck) {
              tsk.addAreaAndColor(goodLandingArea, new Color3f(Color.RED));
              tsk.addMeasuresToAreas(goodLandingArea, new Point[0][], vi, elevation);
            }
            vi.visualize(tsk);
          } else {
            LengthFormat df = UnitSettingPlugin.getInstance().getLengthFormat();

            String details =
                getString(
                    "tooShortLandingComment",
                    new Object[] { "", df.format(0.0), df.format(requiredLength) });

            reportLayoutViolation(
                ramp,
                new RequirementViolation(ramp, Collections.<ViolatingComponent> emptyList(), details),
                "tooShortLanding");
          }
        }
        // The upper flight becomes the next lower flight, so a flight, landing, flight, landing,
        // flight chain yields two pairs.
        bottomFlight = topFlight;
        topFlight = null;
        landing = null;
      }
    }
  }

  @SuppressWarnings("unchecked")
  private void checkHandrailSides(SElement ramp, RampProperties props) {
    boolean bothSides = false;
    Vector<?> items = cpHandrailSide.getSelectedItems();
    if (items.size() != 1) {
      return;
    }

    Object item = items.get(0);
    if ("NOT_REQUIRED".equals(item)) {
      return;
    } else if ("BOTH_SIDES".equals(item)) {
      bothSides = true;
    }

    VerticalAccessElement[] elements = props.getElements();
    for (VerticalAccessElement e : elements) {
      if (e instanceof RampFlight) {
        RampFlight flight = (RampFlight)e;
        boolean hasLeftHandrail = false;
        boolean hasRightHandrail = false;
        // Recasts through List<?> because the element list's declared type is not HandrailElement.
        List<HandrailElement> hrlist = (List<HandrailElement>)(List<?>)flight.getHandrailElements();
        for (HandrailElement he : hrlist) {
          switch (he.getHandrailSide()) {
            // Handrails of any other side count for neither side.
            case Left: hasLeftHandrail = true; break;
            case Right: hasRightHandrail = true; break;
            default: break;
          }
        }

        if (bothSides && (!hasLeftHandrail || !hasRightHandrail)) {
          reportInsufficientHandrails(ramp, item);
          return;
        }

        if (!hasLeftHandrail && !hasRightHandrail) {
          reportInsufficientHandrails(ramp, item);
          return;
        }
      }
    }
  }

  // The selected value is localized through getString and placed in the message next to the ramp
  // name.
  private void reportInsufficientHandrails(SElement ramp, Object side) {
    String stringSide = getString(side.toString());
    reportProblem(
        ramp,
        "insufficientHandrails",
        new Object[] { ramp.getDisplayName(), stringSide },
        IssueSeverity.NORMAL);
  }

  private void checkHandrailHeights(
      SElement ramp,
      RampProperties props,
      VisualizerInterface vi,
      String messageKey)
  {
    // Skipped when neither limit is set; otherwise ramp flights and landings are measured, and
    // both the reporting and drawing modes pass through here.
    double minHeight = cpMinimumHandrailHeight.getDoubleValue();
    double maxHeight = cpMaximumHandrailHeight.getDoubleValue();
    if (minHeight <= 0.0 && maxHeight <= 0.0) {
      return;
    }

    VerticalAccessElement[] elements = props.getElements();
    for (VerticalAccessElement e : elements) {
      if (e instanceof RampFlight) {
        checkFlightHandrails(ramp, (RampFlight)e, vi, messageKey);
      } else if (e instanceof VerticalAccessElementLanding) {
        checkLandingHandrails(props, ramp, (VerticalAccessElementLanding)e, vi, messageKey);
      }
    }
  }

  private void checkContinuousHandrails(SElement ramp, RampProperties props) {
    if (!cpCheckContinuousHandrails.getBooleanValue()) {
      return;
    }

    // Rectangles around the bottom edge of the lowest flight and the top edge of the highest
    // flight; each side needs a handrail that HandrailUtils finds overlapping both areas.
    Area bottomArea = HandrailUtils.segmentRectangleArea(props.getBottomFlight().getBottomSegmentPoints());
    Area topArea = HandrailUtils.segmentRectangleArea(props.getTopFlight().getTopSegmentPoints());

    boolean hasContinuousLeftHandrail = HandrailUtils.hasHandrailOverlap(
        props, bottomArea, topArea, HandrailInfo.HandrailSide.Left);
    boolean hasContinuousRightHandrail = HandrailUtils.hasHandrailOverlap(
        props, bottomArea, topArea, HandrailInfo.HandrailSide.Right);

    // A missing continuous handrail on either side gives a single problem for the ramp.
    if (!hasContinuousLeftHandrail || !hasContinuousRightHandrail) {
      reportNotContinuousHandrail(ramp);
    }
  }

  @SuppressWarnings("unchecked")
  private void checkLandingHandrails(
      RampProperties props,
      SElement ramp,
      VerticalAccessElementLanding landing,
      VisualizerInterface vi,
      String messageKey)
  {
    // Landing footprint adjusted to the neighboring ramp flights.
    Point[] footprintPoints = HandrailUtils.getAdjustedLandingFootprint(props.getElements(), landing);

    for (HandrailElement handrail : (List<HandrailElement>)(List<?>)landing.getHandrailElements()) {
      // The topmost point where the handrail meets the adjusted landing footprint; handrails with
      // no such point are skipped.
      Point3d p = HandrailUtils.getTopIntersectionPoint(footprintPoints, handrail.getPolygonBrep());
      if (p != null) {
        double maxHeight = cpMaximumHandrailHeight.getDoubleValue();
        double minHeight = cpMinimumHandrailHeight.getDoubleValue();
        // Contradictory limits, for example a minimum of 1000 with a maximum of 900, drop the
        // minimum to zero.
        if (maxHeight > 0.0 && minHeight > maxHeight) {
          minHeight = 0.0;
        }

        double elevation = landing.getElevation();
        // Height above the landing elevation, rounded to the display unit before comparing.
        double delta = p.getZ() - elevation;
        delta = roundLength(delta);
        // The maximum is tested first, so a handrail over the maximum is not tested against the
        // minimum. With a visualizer, a dimension from the point down to the landing is drawn only
        // for the problem key being shown.
        if (maxHeight > 0.0 && delta > maxHeight) {
          if (vi == null) {
            reportHandrailLimit(ramp, delta, maxHeight, "tooHighHandrail");
          } else if ("tooHighHandrail".equals(messageKey)) {
            Point3d t = new Point3d(p.getX(), p.getY(), elevation);
            vi.visualize(new DimensionVisualizationTask(p, t));
          }
        } else if (delta < minHeight) {
          if (vi == null) {
            reportHandrailLimit(ramp, delta, minHeight, "tooLowHandrail");
          } else if ("tooLowHandrail".equals(messageKey)) {
            Point3d t = new Point3d(p.getX(), p.getY(), elevation);
            vi.visualize(new DimensionVisualizationTask(p, t));
          }
        }
      }
    }
  }

  @SuppressWarnings("unchecked")
  private void checkFlightHandrails(
      SElement ramp,
      RampFlight flight,
      VisualizerInterface vi,
      String messageKey)
  {
    // The bottom direction orients the cutting plane, and slopeDir runs from the bottom centre to
    // the top centre, elevations included, so samples climb with the ramp.
    Vector3d rampDir = flight.getBottomDir();
    Vector3d up = new Vector3d(0, 0, 1);
    Point bp1 = new Point(flight.getBottomCenter());
    Point bp2 = new Point(flight.getTopCenter());
    bp1.setZ(flight.getBottomElevation());
    bp2.setZ(flight.getTopElevation());
    Vector3d slopeDir = new Vector3d();
    slopeDir.sub(bp2, bp1);
    slopeDir.normalize();
    // The cutting rectangle reaches at least 2000, or the maximum height plus 500 if that is
    // larger: a maximum of 900 gives 2000, and one of 1800 gives 2300.
    double maxCheckDist =
        Math.max(cpMaximumHandrailHeight.getDoubleValue() + 500, 2000);
    double rampLength = bp1.distance(bp2);

    for (HandrailElement he : (List<HandrailElement>)(List<?>)flight.getHandrailElements()) {
      // Handrails with an undefined side are not measured.
      if (he.getHandrailSide() == HandrailInfo.HandrailSide.Undefined)
        continue;

      // A fresh deep copy per handrail is needed because checkHandrailSamples moves the rectangle
      // in place.
      Point[] bottomEdge = GeomUtils.deepCopy(flight.getBottomSegmentPoints());
      bottomEdge[0].setZ(flight.getBottomElevation());
      bottomEdge[1].setZ(flight.getBottomElevation());
      Point[] cuttingRect =
          HandrailUtils.buildExtensionRectangle(bottomEdge, up, maxCheckDist, 100.0);

      checkHandrailSamples(ramp, rampDir, slopeDir, cuttingRect, he.getPolygonBrep(), rampLength, vi, messageKey);
    }
  }

  private void checkHandrailSamples(
      SElement ramp,
      Vector3d rampDir,
      Vector3d slopeDir,
      Point[] cuttingRect,
      PolygonBrep heBrep,
      double rampLength,
      VisualizerInterface vi,
      String messageKey)
  {
    // Sample every 10 cm along the ramp.
    double sampleSizeAlongRamp = 100.0;
    // The loop runs while i is below length over 100, so a 1050 long ramp takes 11 samples; each
    // sample first moves the rectangle 100 up the slope, so the first is 100 from the bottom.
    double sampleCount = rampLength / sampleSizeAlongRamp;
    Point maxPoint = null, minPoint = null;
    double dummy1 = 0.0, dummy2 = 0.0;
    for (double i = 0.0; i < sampleCount; ++i) {
      GeomUtils.movePolygon(cuttingRect, sampleSizeAlongRamp, slopeDir);
      List<Point> pieces =
          GeomUtils.getBrepPlaneIntersectionPoints(
              heBrep, new Point3d(cuttingRect[0]), rampDir);

      // The highest cut point inside the current rectangle is kept as the sample, and the highest
      // and lowest samples over the run are tracked.
      Point p = findTopmostPoint(cuttingRect, pieces);
      if (p != null) {
        if (maxPoint == null || maxPoint.getZ() < p.getZ()) {
          maxPoint = p;
          // dummy1 and dummy2 keep the z of the rectangle's first corner at the sample where each
          // extreme was found, and serve as the base for the height.
          dummy1 = cuttingRect[0].getZ();
        }
        if (minPoint == null || minPoint.getZ() > p.getZ()) {
          minPoint = p;
          dummy2 = cuttingRect[0].getZ();
        }
      }
    }

    reportHandrailHeights(ramp, vi, messageKey, maxPoint, minPoint, dummy1, dummy2);
  }

  // The highest sample is tested against the maximum and the lowest against the minimum, each on
  // its own, so one handrail can break both limits; contradictory limits drop the minimum to zero
  // as for landings.
  private void reportHandrailHeights(
      SElement ramp,
      VisualizerInterface vi,
      String messageKey,
      Point maxPoint,
      Point minPoint,
      double dummy1,
      double dummy2)
  {
    double minHeight = cpMinimumHandrailHeight.getDoubleValue();
    double maxHeight = cpMaximumHandrailHeight.getDoubleValue();
    if (maxHeight > 0.0 && minHeight > maxHeight) {
      minHeight = 0.0;
    }
    if (maxPoint != null) {
      double delta = maxPoint.getZ() - dummy1;
      delta = roundLength(delta);

      if (maxHeight > 0.0 && delta > maxHeight) {
        if (vi == null) {
          reportHandrailLimit(ramp, delta, maxHeight, "tooHighHandrail");
        } else if ("tooHighHandrail".equals(messageKey)) {
          Point3d t = new Point3d(maxPoint.getX(), maxPoint.getY(), dummy1);
          vi.visualize(new DimensionVisualizationTask(maxPoint, t));
        }
      }
    }

    if (minPoint != null) {
      double delta = minPoint.getZ() - dummy2;
      delta = roundLength(delta);
      if (delta < minHeight) {
        if (vi == null) {
          reportHandrailLimit(ramp, delta, minHeight, "tooLowHandrail");
        } else if ("tooLowHandrail".equals(messageKey)) {
          Point3d t = new Point3d(minPoint.getX(), minPoint.getY(), dummy2);
          vi.visualize(new DimensionVisualizationTask(minPoint, t));
        }
      }
    }
  }

  // Returns the highest point inside the box from corner 0 to corner 2 of the rectangle, with a
  // tolerance of 100.0, or null when no point falls inside.
  private static Point findTopmostPoint(Point[] xy, List<Point> points) {
    double zthres = 100.0;
    Point result = null;
    for (Point p : points) {
      if (GeomUtils.pointBoxIntersects(p, xy[0], xy[2], zthres)) {
        if (result == null || result.getZ() < p.getZ()) {
          result = p;
        }
      }
    }
    return result;
  }

  // Rounds to the current display unit so a height that displays equal to a limit compares equal.
  private static double roundLength(double length) {
    return UnitSettingPlugin.getInstance().getLengthFormat().getUnitType()
        .getRoundedInternalValue(length);
  }

  // Formats the measured height and the limit into the message for the given problem key.
  private void reportHandrailLimit(
      SElement ramp,
      double height,
      double requiredHeight,
      String problemName)
  {
    LengthFormat df = UnitSettingPlugin.getInstance().getLengthFormat();
    reportProblem(
        ramp,
        problemName,
        new Object[] { df.format(height), df.format(requiredHeight) },
        IssueSeverity.NORMAL);
  }

  // Each ramp flight's left and right handrails pass through clampHandrailExtension, which takes
  // the running value, starting at the required extension, and returns the next one. A problem is
  // reported only in check mode and only when the rounded result is below the rounded requirement.
  private void checkHandrailExtension(
      SElement ramp,
      RampProperties props,
      double minHandrailExtension,
      VisualizerInterface vi)
  {
    if (minHandrailExtension <= 0.0) {
      return;
    }
    double minExtension = minHandrailExtension;

    VerticalAccessElement[] elements = props.getElements();
    for (VerticalAccessElement e : elements) {
      if (e instanceof RampFlight) {
        RampFlight flight = (RampFlight)e;
        minExtension =
            HandrailUtils.clampHandrailExtension(
                minHandrailExtension,
                minExtension,
                flight,
                HandrailInfo.HandrailSide.Left,
                vi);
        minExtension =
            HandrailUtils.clampHandrailExtension(
                minHandrailExtension,
                minExtension,
                flight,
                HandrailInfo.HandrailSide.Right,
                vi);
      }
    }

    LengthFormat df = UnitSettingPlugin.getInstance().getLengthFormat();
    double r1 = df.getRoundedInternalValue(minExtension);
    double r2 = df.getRoundedInternalValue(minHandrailExtension);
    if (vi == null && r1 < r2) {
      reportProblem(
          ramp,
          "notExtendedHandrail",
          new Object[] { ramp.getDisplayName(), df.format(minExtension), df.format(minHandrailExtension) },
          IssueSeverity.NORMAL);
    }
  }

  // One problem per ramp, keyed by the type name and the ramp id.
  private void reportNotContinuousHandrail(SElement ramp) {
    String key = "notContinuousHandrail";
    String typeName = ramp.getType(true);
    ProblemCategory category = getElementCategory(ramp, typeName);

    String keyName = key + typeName;
    ProblemCategory sub = getSubCategory(keyName, category);
    sub.setName(getString(key));

    Object[] args = new Object[] { ramp.getDisplayName() };
    Problem problem = createProblem(keyName + ramp.getId(), IssueSeverity.NORMAL);
    problem.setName(ramp.getDisplayName());
    problem.setGeneratedComment(getString(key + "Comment", args));
    problem.addEntity(ramp);
    sub.addIssue(problem);
  }

  // One category per type name, labelled with the localized class name and the type.
  private ProblemCategory getElementCategory(SElement component, String typeName) {
    ProblemCategory category = getCategory(typeName);
    category.setName(SEntity.getLocalizedClassName(component.getClass()) + ": " + typeName);
    return category;
  }

  // The violation text becomes the comment; the violation's own components are added as undecided,
  // and the violating and info components for information.
  private void reportLayoutViolation(SElement ramp, RequirementViolation vi, String baseKey) {
    String typeName = ramp.getType(true);
    ProblemCategory category = getElementCategory(ramp, typeName);

    String keyName = baseKey + typeName;
    ProblemCategory sub = getSubCategory(keyName, category);
    sub.setName(getString(baseKey));

    Problem problem = createProblem(keyName + ramp.getId(), IssueSeverity.NORMAL);
    problem.setName(ramp.getDisplayName());
    problem.setGeneratedComment(vi.toString());
    problem.addEntity(ramp);
    problem.addInvolvedEntities(Arrays.asList(vi.getComponents()), DecisionState.UNDEFINED);

    ArrayList<IComponent> violators = new ArrayList<IComponent>();
    vi.getViolatingComponents(violators);
    problem.addInvolvedEntities(violators, DecisionState.INFORMATION);

    problem.addInvolvedEntities(Arrays.asList(vi.getInfoComponents()), DecisionState.INFORMATION);
    sub.addIssue(problem);
  }

  // Formats both slopes as percentages; the key joins the type name and both formatted values.
  private void reportTooSteepRamp(SElement ramp, double slope, double requiredSlope) {
    PercentFormat pf = UnitSettingPlugin.getInstance().getPercentFormat();
    String ss = pf.format(slope);
    String sa = pf.format(requiredSlope);

    String typeName = ramp.getType(true);
    ProblemCategory category = getElementCategory(ramp, typeName);

    String keyName = "tooSteepRamp" + typeName;
    ProblemCategory sub = getSubCategory(keyName, category);
    sub.setName(getString("tooSteepRamp"));

    Problem problem = createProblem(keyName + ss + sa, IssueSeverity.NORMAL);
    problem.setName(getString("tooSteepRamp") + ": " + ss);
    problem.setGeneratedComment(
        MessageFormat.format(
            getString("tooSteepRampComment"),
            ramp.getDisplayName(),
            ss,
            sa));
    problem.addEntity(ramp);
    sub.addIssue(problem);
  }

  // The key begins with the type name, not the message key, and ends with the display name instead
  // of the id.
  private void reportTooLongRamp(
      SElement ramp,
      double slope,
      double length,
      double requiredLength)
  {
    PercentFormat pf = UnitSettingPlugin.getInstance().getPercentFormat();
    LengthFormat ldf = UnitSettingPlugin.getInstance().getLengthFormat();
    String sl = ldf.format(length);
    String ss = pf.format(slope);
    String sa = ldf.format(requiredLength);

    String typeName = ramp.getType(true);
    ProblemCategory category = getElementCategory(ramp, typeName);

    String baseKey = typeName + "tooLongRamp";
    ProblemCategory sub = getSubCategory(baseKey, category);
    sub.setName(getString("tooLongRamp"));

    Problem problem =
        createProblem(baseKey + ramp.getDisplayName(), IssueSeverity.NORMAL);
    problem.setName(ramp.getDisplayName() + ": " + sl);
    problem.setGeneratedComment(
        MessageFormat.format(
            getString("tooLongRampComment"),
            ramp.getDisplayName(),
            sl,
            ss,
            sa));
    problem.addEntity(ramp);
    sub.addIssue(problem);
  }

  // The value and limit arrive already formatted and fill the comment after the element name; the
  // given components become information entities, and the sort key and severity come from the
  // caller.
  private void reportWithSorter(
      SElement e,
      Collection<? extends IComponent> distances,
      String baseKey,
      Object value,
      Object limit,
      Comparable<?> key,
      IssueSeverity severity)
  {
    String typeName = e.getType(true);
    ProblemCategory category = getElementCategory(e, typeName);

    String keyName = baseKey + typeName;
    ProblemCategory sub = getSubCategory(keyName, category);
    sub.setName(getString(baseKey));

    Object[] args = new Object[] { e.getDisplayName(), value, limit };
    Problem problem = createProblem(keyName + e.getId(), severity);
    problem.setName(e.getDisplayName() + ": " + value);
    problem.setGeneratedComment(MessageFormat.format(getString(baseKey + "Comment"), args));
    problem.addEntity(e);
    problem.addInvolvedEntities(distances, DecisionState.INFORMATION);
    problem.setSorterKey(key);
    sub.addIssue(problem);
  }

  // The caller's arguments fill the resource text named baseKey plus "Comment"; the problem key
  // joins baseKey, the type name and the ramp id.
  private void reportProblem(
      SElement ramp,
      String baseKey,
      Object[] args,
      IssueSeverity severity)
  {
    String typeName = ramp.getType(true);
    ProblemCategory category = getElementCategory(ramp, typeName);

    String keyName = baseKey + typeName;
    ProblemCategory sub = getSubCategory(keyName, category);
    sub.setName(getString(baseKey));

    Problem problem = createProblem(keyName + ramp.getId(), severity);
    problem.setName(ramp.getDisplayName());
    problem.setGeneratedComment(MessageFormat.format(getString(baseKey + "Comment"), args));
    problem.addEntity(ramp);
    sub.addIssue(problem);
  }

  // Returns the row with the smallest maximum rise above the given rise, or -1 if there is none.
  private int findGradientRowIndex(double rise) {
    // Cells that are not Double are skipped. Rows with a maximum rise at or below the rise keep a
    // difference of Double.MAX_VALUE and never win, because the test is strictly less. With rows
    // 500 and 1000, a rise of 600 or exactly 500 selects the 1000 row.
    DefaultTableParameterModel gradients = rpGradientRequirements.getTableModel();

    double minDiff = Double.MAX_VALUE;
    int targetIdx = -1;

    for (int i = 0; i < gradients.getRowCount(); i++) {
      Object o = gradients.getValueAt(i, 0);
      if (o instanceof Double) {
        double maxRise = (Double)o;
        double diff = Double.MAX_VALUE;

        if (rise < maxRise) {
          diff = maxRise - rise;
        }

        if (diff < minDiff) {
          minDiff = diff;
          targetIdx = i;
        }
      }
    }
    return targetIdx;
  }

  // Divides numerator by denominator as doubles, so 1 and 20 give 0.05; it returns null for a
  // negative row or for cells that are not numbers.
  private Number gradientRatio(int row) {
    DefaultTableParameterModel gradients = rpGradientRequirements.getTableModel();
    Double v = null;

    if (row >= 0) {
      Object num = gradients.getValueAt(row, 1);
      Object den = gradients.getValueAt(row, 2);
      if (num instanceof Number && den instanceof Number) {
        v = ((Number)num).doubleValue() / ((Number)den).doubleValue();
      }
    }
    return v;
  }

  // Returns the maximum length of the row with the smallest slope at or above the value, for
  // example 6000 from rows 0.05 and 0.08 for a value of 0.06. A blank or zero length becomes
  // Double.MAX_VALUE, a tie keeps the first row, and null means no row is steep enough.
  private Number findSlopeLimit(double value) {
    DefaultTableParameterModel model = cpRampRequirements.getTableModel();
    Number result = null;
    double minSlope = Double.MAX_VALUE;
    for (int i = 0; i < model.getRowCount(); i++) {
      Number n = (Number)model.getValueAt(i, 0);
      if (n != null) {
        double slopeLimit = n.doubleValue();
        if (value <= slopeLimit && slopeLimit < minSlope) {
          result = (Number)model.getValueAt(i, 1);
          if (result == null || result.doubleValue() == 0.0) {
            result = new Double(Double.MAX_VALUE);
          }
          minSlope = slopeLimit;
        }
      }
    }
    return result;
  }

  // Returns the largest slope cell, not a length; a tie keeps the last row, negative slopes are
  // never picked, and an empty table gives null.
  private Number findMaxSlope() {
    DefaultTableParameterModel model = cpRampRequirements.getTableModel();
    Number result = null;
    double maxSlope = 0.0;
    for (int i = 0; i < model.getRowCount(); i++) {
      Number n = (Number)model.getValueAt(i, 0);
      if (n != null) {
        double slopeLimit = n.doubleValue();
        if (maxSlope <= slopeLimit) {
          result = n;
          maxSlope = slopeLimit;
        }
      }
    }
    return result;
  }

  // Runs only from the lowest ramp of a group, so a chain is judged once. Stairs near its bottom
  // are collected with their top elevations; none at all gives one problem for this ramp.
  // Otherwise the connected ramps are collected with their top elevations and merged with the
  // stairs in elevation order.
  private void checkAdditionalStairs(SElement ramp, RampProperties props) {
    if (!cpAdditionalStairRequired.getBooleanValue()) {
      return;
    }

    double maxDistance = cpMaximumDistanceToStair.getDoubleValue();
    if (maxDistance > 0.0 && isBottomMostFlight(ramp, props)) {
      SortedSet<ElevationEntry> topStairs = new TreeSet<ElevationEntry>();
      collectStairs(ramp, props, topStairs);

      if (topStairs.isEmpty()) {
        // No stair found, no need to search for additional flights
        reportProblem(ramp, "noAdditionalStair", new Object[] { ramp.getDisplayName() },
            IssueSeverity.NORMAL);
      } else {
        // Stairs found, collect the connected ramps
        SortedSet<ElevationEntry> flights = new TreeSet<ElevationEntry>();
        Collection<IComponent> removeList = new HashSet<IComponent>();
        collectConnectedRamps(ramp, props, removeList, flights);

        SortedSet<ElevationEntry> entries = new TreeSet<ElevationEntry>(topStairs);
        entries.addAll(flights);

        // Report the ramps that lie above the highest stair.
        Set<SElement> entitiesToReport = new HashSet<SElement>();
        // Walking upward, each stair entry clears the ramps gathered below it, so only ramps above
        // the highest stair are reported. With a stair topping out at 1000 and ramps topping out
        // at 1000 and 2000, the ramp at 1000 equals the stair's elevation and is not added to the
        // set, so only the 2000 ramp is reported.
        for (ElevationEntry entry : entries) {
          if (!getEntityFilter().accept(entry.element)) {
            // A stair reaches this elevation, so the ramps below it need no report.
            entitiesToReport.clear();
          } else {
            entitiesToReport.add(entry.element);
          }
        }

        // Report problem
        for (SElement element : entitiesToReport) {
          reportProblem(element, "noAdditionalStair", new Object[] { element.getDisplayName() },
              IssueSeverity.NORMAL);
        }
      }
    }
  }

  // Searches for accepted elements within 300.0 above or below this ramp's lowest elevation,
  // horizontally within the stair distance. Another ramp whose bottom flight starts lower makes
  // this one not the bottom-most, and the loop stops at the first such ramp.
  private boolean isBottomMostFlight(SElement ramp, RampProperties props) {
    boolean isBottomMost = true;

    RampFlight bottomMostFlight = props.getBottomFlight();
    Point bb1 = new Point();
    Point bb2 = new Point();
    ModelSearchTreePlugin mstp = ModelSearchTreePlugin.getInstance();
    mstp.getBounds(ramp, bb1, bb2);
    bb1.z = bottomMostFlight.getBottomElevation() - 300.0;
    bb2.z = bottomMostFlight.getBottomElevation() + 300.0;
    double horizontalThreshold = cpMaximumDistanceToStair.getDoubleValue();
    double verticalThreshold = 300.0;
    Set<IComponent> objects = new HashSet<IComponent>();

    mstp.search(bb1, bb2, getEntityFilter(), horizontalThreshold, verticalThreshold, objects);
    objects.remove(ramp);

    for (Iterator<IComponent> iter = objects.iterator(); iter.hasNext() && isBottomMost;) {
      IComponent object = iter.next();
      if (object instanceof SElement) {
        SElement element = (SElement)object;

        RampProperties rampProps = RoutePlugin.getInstance().getRampProperties(element);
        if (rampProps != null) {
          RampFlight flight = rampProps.getBottomFlight();
          if (flight != null && flight.getBottomElevation() < bottomMostFlight.getBottomElevation()) {
            isBottomMost = false;
          }
        }
      }
    }

    return isBottomMost;
  }

  /**
   * Collects all the stairs near the bottom of this ramp, into the given Set of elevation entries.
   * 
   * @param ramp the ramp whose surroundings are searched
   * @param props the properties of the ramp
   * @param stairs receives the found stairs with the top elevation of their top flight
   */
  private void collectStairs(SElement ramp, RampProperties props, SortedSet<ElevationEntry> stairs) {

    // Relies on the bottom flight that check guaranteed before this is reached.
    RampFlight bottomFlight = props.getBottomFlight();

    // Search around the bottom elevation of the ramp, +-300 mm.
    Point bb1 = new Point();
    Point bb2 = new Point();
    ModelSearchTreePlugin mstp = ModelSearchTreePlugin.getInstance();
    mstp.getBounds(ramp, bb1, bb2);
    bb1.z = bottomFlight.getBottomElevation() - 300.0;
    bb2.z = bottomFlight.getBottomElevation() + 300.0;
    double horizontalThreshold = cpMaximumDistanceToStair.getDoubleValue();
    double verticalThreshold = 300.0;
    Set<IComponent> objects = new HashSet<IComponent>();

    // Uses stairFilter directly, so only elements matching the stair classification are found.
    mstp.search(bb1, bb2, stairFilter, horizontalThreshold, verticalThreshold, objects);

    for (IComponent object : objects) {
      if (object instanceof SElement) {
        SElement stair = (SElement)object;
        StairProperties stairProps = RoutePlugin.getInstance().getStairProperties(stair);
        if (stairProps != null) {
          StairFlight topFlight = stairProps.getTopFlight();
          if (topFlight != null) {
            // Each stair is recorded at the top elevation of its top flight; stairs without
            // properties or a top flight are ignored.
            stairs.add(new ElevationEntry(stair, topFlight.getTopElevation()));
          }
        }
      }
    }

  }

  private void collectConnectedRamps(
      SElement ramp,
      RampProperties props,
      Collection<IComponent> ignoreList,
      SortedSet<ElevationEntry> flights)
  {

    // The ramp is added to ignoreList before searching, so it cannot find itself and no ramp is
    // visited twice in the recursion.
    ignoreList.add(ramp);

    RampFlight topFlight = props.getTopFlight();

    if (topFlight != null) {
      // Search for ramps connected to the top of this ramp
      Point[] topSegmentPoints = topFlight.getTopSegmentPoints();
      Point middlePoint = new Point();
      middlePoint.interpolate(topSegmentPoints[0], topSegmentPoints[1], 0.5);
      double elevation = topFlight.getTopElevation();
      middlePoint.z = elevation;

      flights.add(new ElevationEntry(ramp, elevation));

      double horizontalThreshold = cpMaximumDistanceToStair.getDoubleValue();
      double verticalThreshold = 300.0;
      Set<IComponent> objects = new HashSet<IComponent>();
      ModelSearchTreePlugin.getInstance().search(
          middlePoint,
          middlePoint,
          getEntityFilter(),
          horizontalThreshold,
          verticalThreshold,
          objects);

      // Remove already found objects
      objects.removeAll(ignoreList);

      // Recurse into the connected ramps
      for (IComponent object : objects) {
        if (object instanceof SElement) {
          SElement element = (SElement)object;

          RampProperties rampProps = RoutePlugin.getInstance().getRampProperties(element);
          if (rampProps != null) {
            collectConnectedRamps(element, rampProps, ignoreList, flights);
          }
        }
      }

    }

  }

  @Override
  public void visualize(Problem problem, VisualizerInterface vi) {
    // Non-information involved entities that pass accept become the ramps to redraw. The branches
    // rerun the matching check with a non-null visualizer, which makes them draw instead of
    // report.
    super.visualize(problem, vi);
    Collection<Entity> invol = problem.getAllInvolvedEntities();
    Set<?> info = problem.getForInformationEntities();
    invol.removeAll(info);

    List<SElement> relevants = new ArrayList<SElement>();
    for (Entity e  : invol) {
      if (e instanceof SElement && getEntityFilter().accept(e)) {
        relevants.add((SElement)e);
      }
    }

    String key = problem.getKey().toString();
    // Prefixes match the message key at the start of the problem keys. tooLongRamp keys start with
    // the type name, so those problems, like cannotCheck, tooNarrowRamp, noAdditionalStair and
    // notContinuousHandrail, get only the common drawing at the end.
    if (key.startsWith("notEnoughBeginningSpace")) {
      // The depth is restored from the parameter because checkLandingLength may have overwritten
      // it.
      getBeginningRequirement().setDepth(cpMinimumSpaceBeginning.getDoubleValue());
      visualizeRequirement(problem, getBeginningRequirement(), vi);

    } else if (key.startsWith("notEnoughEndSpace")) {
      getEndRequirement().setDepth(cpMinimumSpaceEnd.getDoubleValue());
      visualizeRequirement(problem, getEndRequirement(), vi);

    } else if (key.startsWith("tooLowClearWidth")) {
      // Shows the neighbouring components collected by checkClearWidth as transparent.
      vi.visualize(new TransparentVisualizationTask(info));

    } else if (key.startsWith("tooShortLanding")) {
      double len = cpMinimumLandingLength.getDoubleValue();
      for (SElement e : relevants) {
        checkLandingLength(e, RoutePlugin.getInstance().getRampProperties(e), len, vi);
      }

    } else if (key.startsWith("insufficientHandrails")) {
      vi.visualize(new ComponentVisualizationTask(invol));

    } else if (key.startsWith("tooHighHandrail") || key.startsWith("tooLowHandrail")) {
      for (SElement e : relevants) {
        checkHandrailHeights(
            e,
            RoutePlugin.getInstance().getRampProperties(e),
            vi,
            ((key).startsWith("tooHighHandrail") ? "tooHighHandrail" : "tooLowHandrail"));
      }

    } else if (key.startsWith("notExtendedHandrail")) {
      double extension = cpMinimumHandrailExtension.getDoubleValue();
      for (SElement e : relevants) {
        checkHandrailExtension(e, RoutePlugin.getInstance().getRampProperties(e), extension, vi);
      }

    } else if (key.startsWith("notEnoughClearSpaceAbove")) {
      for (SElement e : relevants) {
        checkHeadClearance(e, RoutePlugin.getInstance().getRampProperties(e), vi);
      }

    } else if (key.startsWith("tooSteepRampGradient")
        || key.startsWith("tooSteepRamp")) {
      for (SElement e : relevants) {
        visualizeSlopes(RoutePlugin.getInstance().getRampProperties(e), vi);
      }
    }

    // Every relevant ramp also gets its properties drawn, whichever branch ran.
    for (SElement e : relevants) {
      RampProperties props = RoutePlugin.getInstance().getRampProperties(e);
      if (props != null) {
        vi.visualize(new RampPropertiesVisualizationTask(props));
      }
    }
  }

  @SuppressWarnings("unchecked")
  private void visualizeRequirement(Problem problem, LayoutRequirement requirement, VisualizerInterface vi) {
    // Draws the requirement footprint for each accepted ramp among the non-information entities,
    // then marks in red each information entity that rises above the footprint's elevation but
    // covers less than 90% of it. The method stops without drawing if any involved or information
    // entity is of the wrong type.
    Collection<Entity> invol = problem.getAllInvolvedEntities();
    Set<?> info = problem.getForInformationEntities();
    invol.removeAll(info);

    AreaVisualizationTask tsk = new AreaVisualizationTask();
    ImmutableArea requirementFootprint = null;
    SElement dummyRamp = null;
    double elevation = 0.0;
    for (Entity e : invol) {
      if (e instanceof SElement) {
        if (!getEntityFilter().accept(e)) {
          continue;
        }

        // When several ramps qualify, the last one's footprint, elevation and baselines are used
        // for the red marks and the measures.
        dummyRamp = (SElement)e;
        requirementFootprint = requirement.getRequirementFootPrint(dummyRamp);
        elevation = requirement.getGlobalBottomElevation(dummyRamp) + requirement.getBottomTolerance();
        tsk.setElevation(elevation);
        tsk.addAreaAndColor(requirementFootprint, AreaVisualizationTask.DEFAULT_COLOR);
      } else return;
    }
    if (requirementFootprint == null || dummyRamp == null) {
      vi.visualize(tsk);
      return; // nothing to check
    }

    Color3f clr = new Color3f(Color.RED);
    double area0 = LayoutPlugin.getArea(requirementFootprint);
    for (Entity e : (Set<Entity>)info) {
      if (e instanceof SEntity) {
        SEntity infoEntity = (SEntity)e;
        double entityTopElevation = QtoUtils.getTopElevation(infoEntity, false);
        if (entityTopElevation > elevation) {
          Area entityFootprintArea = LayoutPlugin.getAreaCopy(infoEntity);
          entityFootprintArea.intersect(requirementFootprint);
          // Example: an entity whose footprint overlaps 50 of a 100 area requirement has a ratio
          // of 0.5 and is drawn red.
          if (LayoutPlugin.getArea(entityFootprintArea) / area0 < 0.9) {
            tsk.addAreaAndColor(entityFootprintArea, clr);
          }
        }
      } else return;
    }

    tsk.addMeasuresToAreas(requirementFootprint, requirement.getMeasurementBaselines(dummyRamp), vi, elevation + 10.0);
    vi.visualize(tsk);
  }

  // For each ramp flight, sets the end edges to their elevations and draws height dimensions and
  // gradient labels; a null visualizer does nothing.
  private void visualizeSlopes(RampProperties props, VisualizerInterface vi) {
    if (vi == null) {
      return;
    }

    List<VerticalAccessElement> relatedFlights = Arrays.asList(props.getElements());
    for (VerticalAccessElement flight : relatedFlights) {
      if (flight instanceof RampFlight) {
        RampFlight rflight = (RampFlight)flight;
        Point[] side1 = rflight.getBottomSegmentPoints();
        double elevation1 = rflight.getBottomElevation();
        Arrays.stream(side1).forEach(p -> p.setZ(elevation1));

        Point[] side2 = rflight.getTopSegmentPoints();
        double elevation2 = rflight.getTopElevation();
        Arrays.stream(side2).forEach(p -> p.setZ(elevation2));

        // Measures sit farther in from the edge ends, at 150.0 instead of 85.0, when the flight
        // has handrails.
        double measuresOffset = rflight.getHandrailElements().isEmpty() ? 85.0 : 150.0;
        visualizeHandrailDimensions(side1, side2, vi, elevation2, elevation1, measuresOffset);
      }
    }
  }

  private void visualizeHandrailDimensions(
      Point[] side1,
      Point[] side2,
      VisualizerInterface vi,
      double elevation2,
      double elevation1,
      double measuresOffset)
  {
    // The negated offset moves the second point of each edge back towards the first, so both
    // points move inwards.
    double myoff = -1.0 * measuresOffset;
    MVector3d side1p1 = side1[0].to3dVector();
    MVector3d side1p2 = side1[1].to3dVector();
    MVector3d side2p1 = side2[0].to3dVector();
    MVector3d side2p2 = side2[1].to3dVector();

    // Points moved inwards along the end edges, at the elevations of the edges.
    Point s1p1 = new Point(side1[0]);
    s1p1.add(new Point(offsetAlongEdge(side1p1, side1p2, measuresOffset)));
    Point s1p2 = new Point(side1[1]);
    s1p2.add(new Point(offsetAlongEdge(side1p1, side1p2, myoff)));
    Point s2p1 = new Point(side2[0]);
    s2p1.add(new Point(offsetAlongEdge(side2p1, side2p2, measuresOffset)));
    Point s2p2 = new Point(side2[1]);
    s2p2.add(new Point(offsetAlongEdge(side2p1, side2p2, myoff)));

    // Points above the bottom-edge points at the top elevation form the heights that are drawn.
    Point h1p1 = new Point(s1p1), h1p2 = new Point(s1p2);
    h1p1.setZ(elevation2);
    h1p2.setZ(elevation2);

    vi.visualize(new DimensionVisualizationTask(s1p1, h1p1));
    vi.visualize(new DimensionVisualizationTask(s1p2, h1p2));
    vi.visualize(new DimensionVisualizationTask(s2p1, h1p1));
    vi.visualize(new DimensionVisualizationTask(s2p2, h1p2));

    visualizeGradientText(vi, s1p1, s1p2, s2p1, h1p1);
    visualizeGradientText(vi, s1p2, s1p1, s2p2, h1p2);
  }

  private void visualizeGradientText(
      VisualizerInterface vi,
      Point firstPoint,
      Point cornerPoint,
      Point endPoint,
      Point heightPoint)
  {
    // The height is vertical from the bottom point to the height point, and the length is
    // horizontal from the top point to that same height point.
    double height = firstPoint.distance(heightPoint);
    double length = endPoint.distance(heightPoint);
    double gradient = height / length;

    String labelString = null;
    DefaultTableParameterModel gradients = rpGradientRequirements.getTableModel();

    // Ratio labels use the denominator of the gradient row chosen for the height; without the
    // gradient switch or a matching row the label is a percentage.
    if (rpEnterInGradients.getBooleanValue() && findGradientRowIndex(height) >= 0) {
      int row = findGradientRowIndex(height);
      int denominator = (Integer)gradients.getValueAt(row, 2);
      labelString = formatRatio(denominator, height, length);
    } else {
      labelString = UnitSettingPlugin.getInstance().getPercentFormat().format(gradient);
    }

    final Java3dPlugin jp = Java3dPlugin.getInstance();
    final double textSizeMin = jp.dimensionTextSizeMin.getValue();
    final double textSizeMax = jp.dimensionTextSizeMax.getValue();
    // The text is 8% of the length, kept between the plugin's limits: a 5000 length gives 400
    // unless the maximum is smaller.
    final double textSize = Math.min(Math.max(length * 0.08, textSizeMin), textSizeMax);

    final double textOffset = height / 3.0;
    final double textPosition = 0.25;
    Vector3d point = new Vector3d();
    // The text sits a quarter of the way from the bottom point to the top point, raised by a third
    // of the height.
    point.interpolate(firstPoint, endPoint, textPosition);
    point.z += (textOffset);

    Vector3d up = new Vector3d(0.0, 0.0, 1.0);
    Vector3d edgeDir = new Vector3d();
    edgeDir.sub(firstPoint, cornerPoint);
    edgeDir.normalize();
    // Add the text itself to both sides of the dimension. This way it should be readable from
    // either side.
    Vector3d negatedEdge = new Vector3d(edgeDir);
    negatedEdge.negate();

    vi.visualize(new TextEntity(labelString, textSize, edgeDir, up, point));
    vi.visualize(new TextEntity(labelString, textSize, negatedEdge, up, point));
  }

  private MVector3d offsetAlongEdge(MVector3d mp1, MVector3d mp2, double offset) {
    // Returns the unit vector from mp1 to mp2 scaled by the offset; a negative offset points back
    // towards mp1.
    MVector3d delta = mp2.getDifference(mp1);
    delta.normalize();
    delta.scale(offset);
    return delta;
  }

  // Accessors for the rule parameters.
  TableParameter getRampRequirements() {
    return cpRampRequirements;
  }

  LengthMeasureParameter getMinimumRampWidth() {
    return cpMinimumRampWidth;
  }

  LengthMeasureParameter getMinimumClearWidth() {
    return cpMinimumClearWidth;
  }

  LengthMeasureParameter getMinimumSpaceBeginning() {
    return cpMinimumSpaceBeginning;
  }

  LengthMeasureParameter getMinimumSpaceEnd() {
    return cpMinimumSpaceEnd;
  }

  LengthMeasureParameter getMinimumHeadClearanceAbove() {
    return cpMinimumHeadClearanceAbove;
  }

  LengthMeasureParameter getMinimumLandingLength() {
    return cpMinimumLandingLength;
  }

  BooleanParameter getAdditionalStairRequired() {
    return cpAdditionalStairRequired;
  }

  LengthMeasureParameter getMaximumDistanceToStair() {
    return cpMaximumDistanceToStair;
  }

  BooleanParameter getCheckIndoors() {
    return cpCheckIndoors;
  }

  BooleanParameter getCheckOutdoors() {
    return cpCheckOutdoors;
  }

  TableParameter getCheckOnly() {
    return cpCheckOnly;
  }

  BooleanParameter getCheckHandrails() {
    return cpCheckHandrails;
  }

  EnumerationParameter getHandrailSide() {
    return cpHandrailSide;
  }

  LengthMeasureParameter getMaximumHandrailHeight() {
    return cpMaximumHandrailHeight;
  }

  LengthMeasureParameter getMinimumHandrailHeight() {
    return cpMinimumHandrailHeight;
  }

  LengthMeasureParameter getMinimumHandrailExtension() {
    return cpMinimumHandrailExtension;
  }

  BooleanParameter getCheckContinuousHandrails() {
    return cpCheckContinuousHandrails;
  }

  ClassificationParameter getSpaceClassification() {
    return rpSpaceClassification;
  }

  ClassificationParameter getVerticalAccessClassification() {
    return rpVerticalAccessClassification;
  }

  TableParameter getVerticalAccessRampNames() {
    return rpVerticalAccessRampNames;
  }

  TableParameter getVerticalAccessStairNames() {
    return rpVerticalAccessStairNames;
  }

  BooleanParameter getEnterInGradients() {
    return rpEnterInGradients;
  }

  TableParameter getGradientRequirements() {
    return rpGradientRequirements;
  }

  // The settings panel reads the parameters by their place in its layout.

  BooleanParameter getHandrailCheckParameter() {
    return cpCheckHandrails;
  }

  EnumerationParameter getHandrailTopRightParameter() {
    return cpHandrailSide;
  }

  LengthMeasureParameter getHandrailMiddleLeftParameter() {
    return cpMinimumHandrailHeight;
  }

  LengthMeasureParameter getHandrailMiddleRightParameter() {
    return cpMaximumHandrailHeight;
  }

  LengthMeasureParameter getHandrailBottomLeftParameter() {
    return cpMinimumHandrailExtension;
  }

  BooleanParameter getHandrailBottomRightParameter() {
    return cpCheckContinuousHandrails;
  }

  ClassificationParameter getSpaceClassificationParameter() {
    return rpSpaceClassification;
  }

  TableParameter getSpaceFilterParameter() {
    return cpCheckOnly;
  }

  BooleanParameter getSpaceCheckParameter() {
    return cpCheckIndoors;
  }

  ClassificationParameter getVerticalAccessClassificationParameter() {
    return rpVerticalAccessClassification;
  }

  TableParameter getVerticalAccessLeftParameter() {
    return rpVerticalAccessRampNames;
  }

  TableParameter getVerticalAccessRightParameter() {
    return rpVerticalAccessStairNames;
  }

  TableParameter getSlopeTableParameter() {
    return cpRampRequirements;
  }

  TableParameter getGradientTableParameter() {
    return rpGradientRequirements;
  }

  BooleanParameter getEnterInGradientParameter() {
    return rpEnterInGradients;
  }

  LengthMeasureParameter getRampFirstRowLeftParameter() {
    return cpMinimumRampWidth;
  }

  LengthMeasureParameter getRampFirstRowRightParameter() {
    return cpMinimumClearWidth;
  }

  LengthMeasureParameter getRampSecondRowLeftParameter() {
    return cpMinimumSpaceBeginning;
  }

  LengthMeasureParameter getRampSecondRowRightParameter() {
    return cpMinimumSpaceEnd;
  }

  LengthMeasureParameter getRampThirdRowLeftParameter() {
    return cpMinimumLandingLength;
  }

  BooleanParameter getRampToggleParameter() {
    return cpAdditionalStairRequired;
  }

  LengthMeasureParameter getRampToggledParameter() {
    return cpMaximumDistanceToStair;
  }

  LengthMeasureParameter getRampFourthRowRightParameter() {
    return cpMinimumHeadClearanceAbove;
  }

  BooleanParameter getRampLastRowRightParameter() {
    return cpCheckOutdoors;
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    // The cast is erased, so the original throwable is thrown as is. T is inferred as an unchecked
    // type at the call site, so no checked exception has to be declared, and the return type lets
    // callers write throw before the call.
    throw (T)thrown;
  }

  // Pairs a ramp or stair with an elevation rounded by UnitSettingPluginUtils.round with argument
  // -2. compareTo looks only at that rounded elevation, so a TreeSet keeps one entry per rounded
  // elevation and drops later entries that compare equal.
  private static class ElevationEntry implements Comparable {
    private final SElement element;

    private final Double elevation;

    private ElevationEntry(SElement e, double elevation) {
      this.element = e;
      this.elevation = new Double(UnitSettingPluginUtils.round(elevation, -2));
    }

    public int compareByElevation(ElevationEntry other) {
      return elevation.compareTo(other.elevation);
    }

    @Override
    public boolean equals(Object obj) {
      ElevationEntry other = (ElevationEntry)obj;
      // Equality needs the same element instance and the same rounded elevation; the argument is
      // cast without a type test.
      return other == this || (other.element == element && other.elevation.equals(elevation));
    }

    @Override
    public String toString() {
      return elevation + " " + element.getDisplayName();
    }

    @Override
    public int compareTo(Object o) {
      return compareByElevation((ElevationEntry)o);
    }
  }

  private static final class ClassificationRowPanel extends TableParameterSettingPanel {
    private final ClassificationParameter classification;

    private ClassificationRowPanel(
        TableParameter table,
        ClassificationParameter classification)
    {
      super(table);
      this.classification = classification;
    }

    @Override
    public void addRow() {
      // A new row starts with the classification's first value, or "*" when no classification is
      // set or it has no values.
      String cls = "*";
      Classification tmp = classification.getClassification();
      if (tmp != null) {
        String[] classs = tmp.getAllClassifications();
        if (classs.length > 0) {
          cls = classs[0];
        }
      }
      Vector<String> v = new Vector<String>(1);
      v.add(cls);
      super.addRow(v);
    }
  }
}
