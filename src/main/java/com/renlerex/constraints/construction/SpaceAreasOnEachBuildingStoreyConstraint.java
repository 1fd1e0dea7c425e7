/*
 * Checks that the summed area of the non-group spaces on each building storey lies between a
 * minimum and a maximum set per storey-name pattern in a three-column limit table. preCheck
 * matches each table row against the model's storeys and fills limitsByStorey. accept then lets
 * through only storeys that have limits or contain spaces. check adds each storey to
 * checkedStoreys and raises a no-limit, too-low or too-high problem. postCheck reports rows that
 * matched no checked storey and empties both collections, so preCheck must run before any check.
 * getReportParameters separately builds a per-storey area table with a total row.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.util.SBuildingStoreyByElevationComparator;
import com.renlerex.sae.ui.AbstractComboBoxPanelModel;
import com.renlerex.sae.ui.ComboBoxPanelCellEditor;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.unitsettingplugin.AreaFormat;
import com.renlerex.saf.plugins.unitsettingplugin.AreaUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.SortedSet;
import java.util.Vector;

import javax.swing.JTable;

@ExtensionInterface
public final class SpaceAreasOnEachBuildingStoreyConstraint
    extends DefaultRule
    implements EntityFilterInterface
{
  /**
   * Returning this makes initEntityFilter and accept below the filter that decides which storeys
   * reach check.
   */
  @Override
  public EntityFilterInterface getEntityFilter()
  {
    return this;
  }

  @Override
  protected Class<?> getCheckedClass()
  {
    // Always check SBuildingStories
    return SBuildingStorey.class;
  }

  @Override
  public void initEntityFilter()
  {
    // limitsByStorey is transient, so it is null only after deserialization (its initializer runs
    // only on construction); a freshly built rule keeps its empty table and does not call preCheck
    // here.
    if (limitsByStorey == null)
      preCheck();
  }

  /**
   * Storeys with neither limits nor spaces are rejected, which is what lets check assume a storey
   * without limits has spaces.
   */
  @Override
  public boolean accept(Entity entity)
  {
    // accept if it is in table or it contains a space
    return limitsByStorey.get(entity) != null ||
        entity.getRelated(SContains.class, true, SSpace.class).size() > 0;
  }

  /**
   * Combo model for the storey column, showing each storey by its storeyName.
   */
  private static class StoreyListModel
      extends AbstractComboBoxPanelModel
  {
    private static final long serialVersionUID = 1L;

    @Override
    protected Class<SBuildingStorey> getInfoClass()
    {
      return SBuildingStorey.class;
    }

    @Override
    protected Object getInfoValue(Object value)
    {
      return ((SBuildingStorey) value).storeyName();
    }
  }

  protected void initUiComponents()
  {
    // Column 0 gets the storey combo editor registered below; columns 1 and 2 hold the minimum and
    // maximum as area values.
    cpLimitValues.getTableModel().setColumnClass(0, SBuildingStorey.class);
    cpLimitValues.getTableModel().setColumnClass(1, AreaFormat.class);
    cpLimitValues.getTableModel().setColumnClass(2, AreaFormat.class);

    JTable tbl = ((TableParameterSettingPanel) cpLimitValues.getSettingParameterPanel()).getTable();
    StoreyListModel comboModel = new StoreyListModel();
    tbl.setDefaultEditor(SBuildingStorey.class, new ComboBoxPanelCellEditor(comboModel, comboModel, true));
  }

  static final long serialVersionUID = 8817671326297135618L;

  /**
   * Columns are read by index elsewhere: 0 is the storey-name pattern, 1 the minimum area, 2 the
   * maximum area.
   */
  private TableParameter cpLimitValues =
      new TableParameter(this,
                         "limitValues",
                         new String[] { "BuildingStorey", "SpaceAreaMin", "SpaceAreaMax" });
  /**
   * Maps each matched storey to a two-element vector: index 0 is the minimum, index 1 the maximum.
   */
  private transient Hashtable<SBuildingStorey, Vector<Double>> limitsByStorey =
      new Hashtable<SBuildingStorey, Vector<Double>>();
  /**
   * Storeys handed to check in the current run; it stays null until preCheck creates it.
   */
  private transient Vector<SBuildingStorey> checkedStoreys = null;

  public SpaceAreasOnEachBuildingStoreyConstraint()
  {
    cpLimitValues.setDataSourceRequirement(DataSourceRequirements.SPACE_AREAS_IN_BUILDING_STOREYS);
  }

  private void readObject(ObjectInputStream in)
  {
    try
    {
      in.defaultReadObject();

      // Deserialization does not run this class's constructor, so the data source requirement set
      // there is applied again here.
      cpLimitValues.setDataSourceRequirement(DataSourceRequirements.SPACE_AREAS_IN_BUILDING_STOREYS);
    }
    catch (Throwable runtimeException)
    {
      // Any failure, including the checked IOException or ClassNotFoundException, propagates
      // unchanged even though readObject declares no exceptions.
      throw sneakyRethrow(runtimeException);
    }
  }

  /**
   * Rethrows the given throwable without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T
  {
    // The cast to T is erased at runtime, so the original throwable is thrown as-is; the
    // RuntimeException return type only lets callers write throw.
    throw (T) thrown;
  }

  /**
   * Rows with a null name, or with a missing or non-Double limit, add nothing. When several rows
   * match one storey, put keeps the limits of the last matching row.
   */
  @Override
  public void preCheck()
  {
    // considers only items having well defined name
    limitsByStorey = new Hashtable<SBuildingStorey, Vector<Double>>();
    checkedStoreys = new Vector<SBuildingStorey>();
    DefaultTableParameterModel tbl = cpLimitValues.getTableModel();
    Model model = getTargetModel();
    for (int i = 0; i < tbl.getRowCount(); i++)
    {
      String tokenCandidate = (String) tbl.getValueAt(i, 0);
      if (tokenCandidate != null)
      {
        tokenCandidate = tokenCandidate.trim();
        // The enumeration is fetched again for every row, so each row pattern is tested against
        // all storeys in the model.
        Enumeration storeys = model.getEntities(SBuildingStorey.class);
        while (storeys.hasMoreElements())
        {
          SBuildingStorey storey = (SBuildingStorey) storeys.nextElement();
          if (Operators.MATCHES.accept(storey.storeyName(), tokenCandidate))
          {
            if (storey != null)
            {
              Double minLimit = null;
              Double maxLimit = null;
              // A cell that is not a Double fails the cast. The exception is printed and at least
              // one limit stays null, so the row is skipped for this storey.
              try
              {
                // gets the limit
                minLimit = (Double) tbl.getValueAt(i, 1);
                maxLimit = (Double) tbl.getValueAt(i, 2);
              }
              catch (Exception e)
              {
                e.printStackTrace();
              }
              if ((minLimit != null) && (maxLimit != null))
              {
                // This order (minimum first, then maximum) is the one check reads back with get(0)
                // and get(1).
                Vector<Double> storeyLimit = new Vector<Double>(2);
                storeyLimit.add(0, minLimit);
                storeyLimit.add(1, maxLimit);
                limitsByStorey.put(storey, storeyLimit);
              }
            }
          }
        }
      }
    }
  }

  /**
   * A row whose pattern matches no storey that went through check gets a missing-storey problem,
   * for example a pattern naming a storey absent from the model.
   */
  @Override
  public void postCheck()
  {
    DefaultTableParameterModel tbl = cpLimitValues.getTableModel();
    for (int i = 0; i < tbl.getRowCount(); i++)
    {
      String tokenCandidate = (String) tbl.getValueAt(i, 0);
      if (tokenCandidate != null)
      {
        tokenCandidate = tokenCandidate.trim();
        SBuildingStorey foundStorey = null;
        for (SBuildingStorey storey : checkedStoreys)
          if (Operators.MATCHES.accept(storey.storeyName(), tokenCandidate)) {
            foundStorey = storey;
            break;
          }
        if (foundStorey == null)
          addMissingStoreyProblem(tokenCandidate);
      } // if tokenCandidate != null
    } // for all token candidates

    // Both collections are emptied, not set to null, so initEntityFilter will not trigger preCheck
    // again from this state.
    limitsByStorey.clear();
    checkedStoreys.clear();
  }

  private void addMissingStoreyProblem(String tokenCandidate)
  {
    // The problem is attached to the model's building because no matching storey exists to attach
    // it to.
    Entity root = getTargetModel().find(SBuilding.class);
    Problem failedCheck =
        createProblem("notChecked" + tokenCandidate, IssueSeverity.NORMAL);

    String[] rn = new String[] { tokenCandidate };
    failedCheck.setName(getString("missingBuildingStoreyIssueName", rn));
    failedCheck.addEntity(root);
    failedCheck.setGeneratedComment(getString("missingBuildingStoreyIssueComment", rn));

    ProblemCategory category = getCategory("NON_CHECKED_ROW");
    category.addIssue(failedCheck);
    category.setName(getString("missingStoriesCategory"));
  }

  /**
   * Three outcomes: no limits with spaces gives a minor no-limit problem, a sum below the minimum
   * or above the maximum gives a deviation problem, and a sum in range gives nothing.
   * checkedStoreys must already exist, so preCheck has to run first.
   */
  public void check(Entity entity)
  {
    SBuildingStorey storey = (SBuildingStorey) entity;
    checkedStoreys.add(storey);

    AreaFormat formatter = UnitSettingPlugin.getInstance().getAreaFormat();

    if (limitsByStorey.get(storey) == null &&
        storey.getRelated(SContains.class, true, SSpace.class).size() > 0)
    {
      Problem noLimitProblem = createProblem("noLimit" + storey.toString(), IssueSeverity.MINOR);

      String[] results = new String[] { storey.storeyName() };
      noLimitProblem.setName(getString("buildingStoreyIssue", results));
      noLimitProblem.addEntity(storey);
      noLimitProblem.setGeneratedComment(getString("missingSpaceAreaIssueComment", results));

      ProblemCategory category = getCategory("NO_LIMIT_VALUES");
      category.addIssue(noLimitProblem);
      category.setName(getString("missingLimitSpecificationCategory"));
    }
    else
    {
      // The else branch relies on accept: a storey reaching here without limits would have no
      // spaces and was filtered out, so storeyLimit is non-null.
      Vector<?> storeyLimit = (Vector<?>) limitsByStorey.get(storey);
      double lowerLimit =
          ((Double) storeyLimit.get(0)).doubleValue();
      double upperLimit =
          ((Double) storeyLimit.get(1)).doubleValue();

      // Calculate the sum of spaces
      double result = 0; //m2
      // Space groups are skipped, and each area is rounded through SQUARE_METER before adding; for
      // example, spaces of 60 and 30 give a result of 90.
      for (SSpace space : (SortedSet<SSpace>) (SortedSet) storey.getRelated(SContains.class, true, SSpace.class))
      {
        if (!space.isSpaceGroup())
          result += AreaUnitType.SQUARE_METER.getRoundedInternalValue(space.area.getDoubleValue());
      }

      Double resultObj = new Double(result);

      // With limits 100 to 200 and a result of 90, this branch fires with a relative deviation of
      // 10/100 = 0.10, giving NORMAL severity.
      if (result < lowerLimit)
      {
        Problem actualArea =
            createProblem("too_low" + storey.toString(), severityForDeviation(result, lowerLimit));

        // The area is negated for too-low issues, so 90 m2 gives a sorter key of -90, while
        // too-high issues use the positive area.
        actualArea.setSorterKey(new Double(-result));

        // more detail
        String[] results = new String[] { storey.storeyName(),
                                         formatter.format(lowerLimit - result),
                                         formatter.format(result),
                                         formatter.format(lowerLimit) };
        // The message arguments are the storey name, the deviation, the actual area and the limit;
        // the actual area (results[2]) is also appended to the name in parentheses.
        actualArea.setName(getString("buildingStoreyIssue", results) + " (" + results[2] + ")");
        actualArea.addEntity(storey);
        // Each non-group space on the storey is attached to the problem in the INFORMATION
        // decision state.
        for (SSpace space : (SortedSet<SSpace>) (SortedSet) storey.getRelated(SContains.class, true, SSpace.class))
        {
          if (!space.isSpaceGroup())
            actualArea.assignDecisionState(space, DecisionState.INFORMATION);
        }
        actualArea.setGeneratedComment(getString("areaFallsBelowMinimumIssueComment", results));

        ProblemCategory category = getCategory("SPACE_AREA_FALLS_BELOW");
        category.addIssue(actualArea);
        category.setName(getString("spaceAreaFallsBelowLimitCategory"));
      }
      else if (result > upperLimit)
      {
        Problem actualArea =
            createProblem("tooBig" + storey.toString(), severityForDeviation(result, upperLimit));

        // With an upper limit of 200 and a result of 250, the deviation shown is 50 and severity
        // is MAJOR (0.25).
        actualArea.setSorterKey(resultObj);

        // detail
        String[] results = new String[] { storey.storeyName(),
                                         formatter.format(result - upperLimit),
                                         formatter.format(result),
                                         formatter.format(upperLimit) };
        actualArea.setName(getString("buildingStoreyIssue", results) + " (" + results[2] + ")");
        actualArea.addEntity(storey);
        for (SSpace space : (SortedSet<SSpace>) (SortedSet) storey.getRelated(SContains.class, true, SSpace.class))
        {
          if (!space.isSpaceGroup())
            actualArea.assignDecisionState(space, DecisionState.INFORMATION);
        }
        actualArea.setGeneratedComment(getString("areaExceedsMaximumIssueComment", results));

        ProblemCategory category = getCategory("SPACE_AREA_EXCEEDS");
        category.addIssue(actualArea);
        category.setName(getString("spaceAreaExceedsLimitCategory"));
      }
    }
  }

  /**
   * The relative deviation |actual − planned| / planned is graded: below 0.05 gives MINOR, below
   * 0.20 gives NORMAL, otherwise MAJOR. A zero upper limit with a positive area makes the ratio
   * infinite, which falls through to MAJOR.
   */
  private static IssueSeverity severityForDeviation(double actualLimit, double plannedLimit)
  {
    IssueSeverity result;
    double deviation = Math.abs(actualLimit - plannedLimit) / plannedLimit;
    if (deviation < 0.05)
      result = IssueSeverity.MINOR;
    else if (deviation < 0.20)
      result = IssueSeverity.NORMAL;
    else
      result = IssueSeverity.MAJOR;

    return result;
  }

  @Override
  public boolean isEvaluationPossible()
  {
    return getIrrelevantComment().isEmpty();
  }

  /**
   * Returns why the check cannot apply (no storeys, or no spaces); an empty string means the model
   * is relevant.
   */
  public String getIrrelevantComment()
  {
    Model tracker = getTargetModel();
    // Check that there are SBuildingStorey in the model
    if (tracker.getComponentCount(getEntityClass(), true) == 0)
      return getString("irrelevantCommentNoStoreys");

    // Check that there are some SSpace in the model
    if (tracker.getComponentCount(SSpace.class, true) == 0)
      return ConstraintUtils.getCommonIrrelevantComment(false, new Class[] { SSpace.class });

    return "";
  }

  /**
   * Replaces every row of the limit table; the column names are resource keys, in the same order
   * as the constructor's columns.
   */
  public void setData(Object[][] data)
  {
    cpLimitValues.getTableModel().setDataVector(
        data,
        new String[] {
                      "limitValues.BuildingStorey.COLUMN_NAME",
                      "limitValues.SpaceAreaMin.COLUMN_NAME",
                      "limitValues.SpaceAreaMax.COLUMN_NAME" });
  }

  @Override
  public String getTableName()
  {
    return getString("cpLimitValueName");
  }

  /**
   * Only after a check with a target model: one row per storey in elevation order with its summed
   * non-group space area (rounded as in check), plus a TOTAL row. For example, storeys of 120 and
   * 80 give a total of 200. Otherwise it returns null.
   */
  @Override
  public ConstraintParameter[] getReportParameters()
  {
    if (isChecked() && getTargetModel() != null)
    {
      // create table with storeys as rows and area a last column
      SBuildingStorey[] storeys =
          getTargetModel().findAll(SBuildingStorey.class);
      Arrays.sort(storeys, new SBuildingStoreyByElevationComparator());

      // The extra row (index storeys.length) holds the total.
      Object[][] spaceAreas = new Object[storeys.length + 1][2];
      double totalSum = 0.0d;
      for (int i = 0; i < storeys.length; i++)
      {
        // calculate the sum of space areas on a storey
        double spaceSum = 0.0d;
        for (SSpace space : (SortedSet<SSpace>) (SortedSet) storeys[i].getRelated(SContains.class, true, SSpace.class))
        {
          if (space.isSpaceGroup())
            continue;
          spaceSum += AreaUnitType.SQUARE_METER.getRoundedInternalValue(space.area.getDoubleValue());
        }
        spaceAreas[i][0] = storeys[i].storeyName();
        spaceAreas[i][1] = new Double(spaceSum);
        totalSum += spaceSum;
      }
      // Add the total
      spaceAreas[storeys.length][0] = getString("TOTAL");
      spaceAreas[storeys.length][1] = new Double(totalSum);

      TableParameter reportParam =
          new TableParameter(this,
                             "reportTable",
                             new String[] { "buildingStorey", "spaceArea" });
      DefaultTableParameterModel newTable =
          reportParam.getTableModel();
      newTable.setDataVector(spaceAreas, reportParam.getColumnNames());
      newTable.setColumnClass(1, AreaFormat.class);
      // The report table is built with this rule as owner and then taken out of its control
      // parameters; it is returned only as a report parameter.
      removeControlParameter(reportParam);
      ((TableParameterSettingPanel) reportParam.getSettingParameterPanel()).getTable()
          .setDefaultRenderer(AreaFormat.class, new FormattedReportTableCellRenderer(UnitSettingPlugin.getInstance()
              .getAreaFormat()));

      return new ConstraintParameter[] { reportParam };
    }
    else
      return null;
  }

  /**
   * The target table is cleared first, then only rows with a non-empty name and both limits are
   * copied. A row ("", 10.0, 20.0) is dropped, while a name of only spaces is kept because isEmpty
   * does not trim.
   */
  public void convertDataSourceSolution(DataSourceSolution dataSourceSolution,
                                        TableParameter targetTableParameter)
  {
    DefaultTableParameterModel table = dataSourceSolution.getTableModel();
    DefaultTableParameterModel targetTableModel = targetTableParameter.getTableModel();
    targetTableModel.setRowCount(0);

    for (int i = 0; i < table.getRowCount(); i++)
    {
      String valueStoreyName = (String) table.getValueAt(i, 0);
      Double valueSpaceAreaMin = (Double) table.getValueAt(i, 1);
      Double valueSpaceAreaMax = (Double) table.getValueAt(i, 2);

      if (valueStoreyName != null && valueStoreyName.isEmpty())
        valueStoreyName = null;
      if (valueStoreyName != null && valueSpaceAreaMin != null && valueSpaceAreaMax != null)
      {
        Vector<Object> rowData = new Vector<Object>();
        rowData.add(0, valueStoreyName);
        rowData.add(1, valueSpaceAreaMin);
        rowData.add(2, valueSpaceAreaMax);
        targetTableModel.addRow(rowData);
      }
    }
  }
}
