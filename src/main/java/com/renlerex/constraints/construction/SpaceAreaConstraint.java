package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.ClassificationParameter;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.DefaultConstraintSettingsPanel;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.checkingplugin.rule.problems.ProblemFactory;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.saf.plugins.unitsettingplugin.AreaFormat;
import com.renlerex.saf.plugins.unitsettingplugin.AreaUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * This constraint checks the areas of spaces (rooms) against the minimum and maximum limits
 * specified for them. The specified limits are checked against the SSpace.area value of the space.
 * <p/>
 * The spaces are identified based on their classification, space type, name and/or number.
 * <p>
 * Space groups are checked only when the corresponding parameter is set.
 * 
 */
@ExtensionInterface
public class SpaceAreaConstraint extends DefaultRule implements EntityFilterInterface 
{
   /**
    * Must stay unchanged so that stored instances still deserialize and reach the migration in
    * readObject.
    */
   @SuppressWarnings("unused")
   static final long serialVersionUID = 2574180489994959121L;
   
   /**
    * The mapping between the space names, numbers and/or types and their minimum and maximum areas.
    */
   private TableParameter cpSpaceAreas;

   private BooleanParameter cpCheckSpaceGroups;
   
   private ClassificationParameter rpClassification;

   /**
    * Creates and initializes a new instance of SpaceAreaConstraint.
    */
   public SpaceAreaConstraint()
   {
      super();
      // Column order is positional: 0 classification, 1 type, 2 name, 3 number, 4 min area, 5 max
      // area. check, preCheck, convertDataSourceSolution, initUiComponents and both rebuilds in
      // readObject all rely on it.
      this.cpSpaceAreas = new TableParameter(this, "spaceAreaList", new String[]{ "spaceClassi",
                                                                                  "spaceType",
                                                                                  "spaceName",
                                                                                  "spaceNumber",
                                                                                  "minArea",
                                                                                  "maxArea" });
      this.cpCheckSpaceGroups = new BooleanParameter(this, "checkSpaceGroups");
      this.rpClassification = new ClassificationParameter(this, "rpClassification");
      this.cpSpaceAreas.setDataSourceRequirement(DataSourceRequirements.SPACE_LIMIT_AREAS);
   }

   /**
    * 
    * @return The class that is checked in this constraint.
    */
   protected Class< ? extends Entity> getCheckedClass()
   {
      return SSpace.class;
   }

   /**
    * Implements the EntityFilterInterface. To get the Entities set as checked the setting of the
    * cpCheckSpaceGroups is assessed.
    */
   @Override
   public EntityFilterInterface getEntityFilter()
   {
      return this;
   }

   /**
    * Implements the EntityFilterInterface. To get the Entities set as checked the setting of the
    * cpCheckSpaceGroups is assessed.
    * 
    * @param entity guaranteed to be of class SSpace
    * @return true if the space is not a space group or the constraint checks space groups.
    */
   @Override
   public boolean accept(Entity entity)
   {
      return !((SSpace) entity).isSpaceGroup() || this.cpCheckSpaceGroups.getBooleanValue();
   }

   /**
    * Initializes a SpaceAreaConstraint from an ObjectInputStream.
    *
    * @param inputStream The ObjectInputStream providing the serialized data of the original
    *        constraint instance.
    */
   @SuppressWarnings("deprecation")
   private void readObject(ObjectInputStream inputStream)
   {
      // The constructor does not run on deserialization, so every field is restored or recreated
      // here, and parameters from older stream layouts are dropped or converted.
      try
      {
         ObjectInputStream.GetField fields = inputStream.readFields();
   
         ObjectStreamClass descriptor = fields.getObjectStreamClass();
         
         // The stream descriptor is checked first because these fields no longer exist in this
         // class. GetField.get throws IllegalArgumentException for a name found neither in the
         // stream nor in the class.
         if (descriptor.getField("cpCaseSensitiveCheck") != null)
            this.removeControlParameter((BooleanParameter) fields.get("cpCaseSensitiveCheck", null));
   
         // A field that exists in this class but is absent from the stream reads as null, so it is
         // recreated below.
         this.rpClassification = (ClassificationParameter) fields.get("rpClassification", null);
         if (this.rpClassification == null)
            this.rpClassification = new ClassificationParameter(this, "rpClassification");
   
         if (descriptor.getField("cpSpaceTypeKey") != null)
            this.removeControlParameter((EnumerationParameter) fields.get("cpSpaceTypeKey", null));
         
         if (descriptor.getField("cpUsedKeyType") != null) 
            this.removeControlParameter((EnumerationParameter) fields.get("cpUsedKeyType", null));

         this.cpSpaceAreas = (TableParameter) fields.get("cpSpaceAreas", null);
         if (this.cpSpaceAreas == null)
          {
             this.cpSpaceAreas = new TableParameter(this, "spaceAreaList", new String[]{ "spaceClassi",
                                                                                         "spaceType",
                                                                                         "spaceName",
                                                                                         "spaceNumber",
                                                                                         "minArea",
                                                                                         "maxArea" });
          }
         else if (this.cpSpaceAreas.getTableModel()
                  .getColumnCount() < 6)
         {
            ArrayList<Vector<Object>> data = new ArrayList<Vector<Object>>();
   
            // first copy the old table.
            for (int i = 0; i < this.cpSpaceAreas.getTableModel()
                  .getRowCount(); i++)
            {
               Vector<Object> oldTableData = new Vector<Object>();
               // Index 0 becomes the classification column, and old columns 0 to 4 move to indexes
               // 1 to 5.
               oldTableData.add(0, "*");
               oldTableData.add(1, this.cpSpaceAreas.getTableModel()
                     .getValueAt(i, 0));
               oldTableData.add(2, this.cpSpaceAreas.getTableModel()
                     .getValueAt(i, 1));
               oldTableData.add(3, this.cpSpaceAreas.getTableModel()
                     .getValueAt(i, 2));
               oldTableData.add(4, this.cpSpaceAreas.getTableModel()
                     .getValueAt(i, 3));
               oldTableData.add(5, this.cpSpaceAreas.getTableModel()
                     .getValueAt(i, 4));
               data.add(oldTableData);
            }
   
            // then swap the tables of the old and the new version.
            this.removeControlParameter(this.cpSpaceAreas);
            this.cpSpaceAreas = new TableParameter(this, "spaceAreaList", new String[]{ "spaceClassi",
                                                                                        "spaceType",
                                                                                        "spaceName",
                                                                                        "spaceNumber",
                                                                                        "minArea",
                                                                                        "maxArea" });
            DefaultTableParameterModel table = this.cpSpaceAreas.getTableModel();
            // add the rows.
            for (int i = 0; i < data.size(); i++)
               table.addRow(data.get(i));
         }
   
         this.cpCheckSpaceGroups = (BooleanParameter) fields.get("cpCheckSpaceGroups", null);
         if (this.cpCheckSpaceGroups == null)
            this.cpCheckSpaceGroups = new BooleanParameter(this, "checkSpaceGroups");
         // This runs for both a restored and a recreated table, because the constructor that
         // normally sets it was skipped.
         this.cpSpaceAreas.setDataSourceRequirement(DataSourceRequirements.SPACE_LIMIT_AREAS);
      }
      catch (Throwable t)
      {
         // Rethrows checked exceptions such as IOException unchanged, even though readObject
         // declares none.
         throw rethrow(t);
      }
   }

   /**
    * Rethrows the given throwable without declaring it.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
   {
      // The unchecked cast is erased at runtime, so the original throwable propagates as is. The
      // return type only lets callers write "throw rethrow(t)".
      throw (T) thrown;
   }

   /**
    * The empty marker classes serve only as column class keys, so that the JTable picks a
    * dedicated cell editor for each of columns 1 to 3.
    */
   private static class SpaceNameClass
   {
   }

   private static class SpaceTypeClass
   {
   }
   
   private static class SpaceNumberClass
   {
   }

   /**
    * Initializes the UI components of a SpaceAreaConstraint.
    */
   protected void initUiComponents()
   {
      this.cpSpaceAreas.getTableModel().setColumnClass(0, Classification.class);
      this.cpSpaceAreas.getTableModel().setColumnClass(1, SpaceTypeClass.class);
      this.cpSpaceAreas.getTableModel().setColumnClass(2, SpaceNameClass.class);
      this.cpSpaceAreas.getTableModel().setColumnClass(3, SpaceNumberClass.class);
      this.cpSpaceAreas.getTableModel().setColumnClass(4, AreaFormat.class);
      this.cpSpaceAreas.getTableModel().setColumnClass(5, AreaFormat.class);
      // The cast goes through Object, so a different panel type fails only at runtime with
      // ClassCastException.
      TableParameterSettingPanel sp = (TableParameterSettingPanel) (Object) this.cpSpaceAreas.getSettingParameterPanel();
      JTable jTable = sp.getTable();
      
      TableCellEditor classificationTableEditor = this.rpClassification.getClassificationTableCellEditor();
      jTable.setDefaultEditor(Classification.class, classificationTableEditor);
      jTable.setDefaultEditor(SpaceTypeClass.class, ConstraintUtils.getSpaceTypeCellEditor());
      jTable.setDefaultEditor(SpaceNameClass.class, ConstraintUtils.getSpaceNameCellEditor());
      jTable.setDefaultEditor(SpaceNumberClass.class, ConstraintUtils.getSpaceNumberCellEditor());
   }

   /**
    * Returns whether the evaluation is possible.
    */
   @Override
   public boolean isEvaluationPossible()
   {
      // Evaluation needs at least one checked component and at least one limit row.
      if (this.getCheckedComponents().isEmpty())
         return false;
      if (this.cpSpaceAreas.getTableModel()
            .getRowCount() < 1)
         return false;
      return true;
   }
   
   /**
    * Returns the comment explaining why the constraint is irrelevant.
    *
    * @return The irrelevance comment of the constraint.
    */
   public String getIrrelevantComment()
   {
      if (this.cpSpaceAreas.getTableModel()
            .getRowCount() < 1)
         return getString("IRRELEVANT.NoRows");
      else
         return ConstraintUtils.getCommonIrrelevantComment(new Class< ? >[]{SSpace.class});
   }

   /**
    * Returns the control parameters of a SpaceAreaConstraint.
    *
    * @return The control parameters of a SpaceAreaConstraint.
    */
   @Override
   public ConstraintParameter[] getControlParameters()
   {
      return new ConstraintParameter[]{ this.rpClassification, this.cpSpaceAreas,
                                        this.cpCheckSpaceGroups };
   }

   /**
    * Creates the settings panel of a SpaceAreaConstraint.
    *
    * @return The settings panel of a SpaceAreaConstraint.
    */
   @Override
   protected ConstraintSettingsPanel createSettingsPanel()
   {
      DefaultConstraintSettingsPanel panel = new DefaultConstraintSettingsPanel(this);
      panel.addParameter(this.rpClassification, 0, 2, false);
      panel.addParameter(this.cpSpaceAreas, 0, 2, false);
      panel.addParameter(this.cpCheckSpaceGroups, 0, 1, false);
      return panel;
   }

   /**
    * Performs the pre-check for the SpaceAreaConstraint.
    */
   @Override
   public void preCheck()
   {
      // Without a selected classification, any row whose classification cell is not a match-any
      // string cannot be resolved. Column 0 is read as a String.
      if (this.rpClassification.getClassification() == null)
      {
         DefaultTableParameterModel model = this.cpSpaceAreas.getTableModel();
         for (int i = 0; i < model.getRowCount(); i++)
         {
            String className = (String) model.getValueAt(i, 0);
            if (!ConstraintUtils.isMatchAnyString(className))
            {
               ProblemFactory.createMissingClassificationProblem(this, this.rpClassification);
               // Returning after the first such row reports the missing classification only once.
               return;
            }   
         }
      }
   }

   /**
    * Converts the data source solution data into data for the given control parameter of a
    * SpaceAreaConstraint.
    *
    * @param solution the data source solution data.
    * @param param the control parameter.
    */
   public void convertDataSourceSolution(DataSourceSolution solution, TableParameter param)
   {
      DefaultTableParameterModel originalTable = solution.getTableModel();
      DefaultTableParameterModel targetTable = param.getTableModel();
      // The target is cleared first, so the solution replaces the rows rather than appending to
      // them.
      targetTable.setRowCount(0);
      // convert the data to table cell data.
      for (int i = 0; i < originalTable.getRowCount(); i++)
      {
         // first extract the cell data.
         String classi = (String) originalTable.getValueAt(i, 0);
         
         String spaceType = (String) originalTable.getValueAt(i, 1);
         String spaceName = (String) originalTable.getValueAt(i, 2);
         String spaceNumber = (String) originalTable.getValueAt(i, 3);
         // The source must hold Double or null in columns 4 and 5; any other type throws
         // ClassCastException.
         Double minArea = (Double) originalTable.getValueAt(i, 4);
         Double maxArea = (Double) originalTable.getValueAt(i, 5);

         // A row is skipped when all four identifier cells are null or blank, or when both limits
         // are null. For example, ("", " ", null, "", 20.0, null) is skipped, and so is ("A", "",
         // "", "", null, null).
         if (((classi == null || classi.trim().isEmpty()) && (spaceType == null || spaceType.trim().isEmpty())
               && (spaceName == null || spaceName.trim().isEmpty()) && (spaceNumber == null || spaceNumber.trim().isEmpty()))
               || (minArea == null && maxArea == null))
            continue; // skip empty rows.

         // add the row.
         Vector<Object> rowData = new Vector<Object>();
         rowData.add(0, classi);
         rowData.add(1, spaceType);
         rowData.add(2, spaceName);
         rowData.add(3, spaceNumber);
         rowData.add(4, minArea);
         rowData.add(5, maxArea);
         targetTable.addRow(rowData);
      }
   }

   /**
    * Checks the SpaceAreaConstraint based on the given entity.
    *
    * The check for a single room is performed.
    *
    * @param entity The spatial structure element that is checked.
    */
   public void check(Entity entity)
   {
      SSpace space = (SSpace) entity;
      
      // Columns 0 to 3 identify the space. A negative index means no row matched.
      int index = ConstraintUtils.getMatchingRow(this.rpClassification.getClassification(),
            space, this.cpSpaceAreas.getTableModel(), 0, 1, 2, 3, false);

      if (index < 0)
      {
         // no matching row found for the space.
         this.addNoLimitProblem(space);
      }
      else
      {
         double area = space.area.getDoubleValue();
         // The rounded value is the one compared and reported, so limits are tested against the
         // rounded area.
         area = AreaUnitType.SQUARE_METER.getRoundedInternalValue(area);
         Double minArea = (Double) this.cpSpaceAreas.getTableModel().getValueAt(index, 4);
         Double maxArea = (Double) this.cpSpaceAreas.getTableModel().getValueAt(index, 5);
         // A matching row with no limits is reported the same way as a space with no matching row.
         if (minArea == null && maxArea == null)
            this.addNoLimitProblem(space);
         else
         {
            // A missing minimum means no lower bound and a missing maximum means no upper bound.
            // Both bounds are inclusive, so an area equal to a limit passes.
            if (minArea == null)
               minArea = new Double(0.0);
            if (maxArea == null)
               maxArea = new Double(Double.MAX_VALUE);
            // The minimum is tested first. If min exceeds max, an area below min is reported only
            // as too small.
            if (area < minArea.doubleValue())
               this.addTooSmallProblem(space, area, minArea.doubleValue());
            else if (area > maxArea.doubleValue())
               this.addTooLargeProblem(space, area, maxArea.doubleValue());
         }
      }
   }

   /**
    * Adds a problem concerning the room being too small.
    *
    * @param space The space.
    * @param actualArea The actual area of the space.
    * @param minArea The minimum area for the space.
    */
   private void addTooSmallProblem(SSpace space, double actualArea, double minArea)
   {
      // If the real numeric difference is less than 1 m2
      // then create a MINOR issue. If the difference is about > 10 m2
      // then create MAJOR issue. Otherwise it's NORMAL issue.
      AreaFormat format = UnitSettingPlugin.getInstance().getAreaFormat();
      Object[] params = new Object[]{ ConstraintUtils.getSpaceName(space),
                                      format.format(actualArea), format.format(minArea) };

      ProblemCategory cat = getCategory("tooSmallSpaces");
      cat.setName(getString("tooSmallSpacesCat"));
      // There is one subcategory per space name. The problem key adds the formatted actual area,
      // so two spaces with the same name and the same formatted area share a key.
      ProblemCategory subcat = getCategory("tooSmallSpaces" + params[0]);
      subcat.setName(MessageFormat.format(getString("tooSmallSpacesSubCat"), params));
      cat.addSubCategory(subcat);

      Problem problem = createProblem("tooSmallSpaces" + params[0] + params[1],
            IssueSeverity.NORMAL);
      problem.setName(MessageFormat.format(getString("tooSmallSpacesName"), params));
      problem.setGeneratedComment(MessageFormat.format(getString("tooSmallSpacesDesc"), params));
      problem.addEntity(space);

      // Worked example for min 20: an area of 19.5 gives a difference of 0.5 and MINOR, 15 gives 5
      // and stays NORMAL, and 8 gives 12 and MAJOR. A difference of exactly 10 stays NORMAL.
      double dif = minArea - actualArea;
      if (dif < 1)
         problem.setSeverity(IssueSeverity.MINOR);
      else if (dif > 10)
         problem.setSeverity(IssueSeverity.MAJOR);
      // The difference is the sort key, so larger deviations sort apart from near misses.
      problem.setSorterKey(new Double(dif));

      subcat.addIssue(problem);
   }

   /**
    * Adds a problem concerning the room being too large.
    *
    * @param space The space.
    * @param actualArea The actual area of the space.
    * @param maxArea The maximum area for the space.
    */
   private void addTooLargeProblem(SSpace space, double actualArea, double maxArea)
   {
      AreaFormat format = UnitSettingPlugin.getInstance().getAreaFormat();
      Object[] params = new Object[]{ ConstraintUtils.getSpaceName(space),
                                      format.format(actualArea), format.format(maxArea) };

      ProblemCategory cat = getCategory("tooLargeSpaces");
      cat.setName(getString("tooLargeSpacesCat"));
      ProblemCategory subcat = getCategory("tooLargeSpaces" + params[0]);
      subcat.setName(MessageFormat.format(getString("tooLargeSpacesSubCat"), params));
      cat.addSubCategory(subcat);

      Problem problem = createProblem("tooLargeSpaces" + params[0] + params[1],
            IssueSeverity.NORMAL);
      problem.setName(MessageFormat.format(getString("tooLargeSpacesName"), params));
      problem.setGeneratedComment(MessageFormat.format(getString("tooLargeSpacesDesc"), params));
      problem.addEntity(space);

      // The same thresholds apply as for too small spaces. For max 50, an area of 50.4 is MINOR,
      // 55 is NORMAL and 61 is MAJOR.
      double dif = actualArea - maxArea;
      if (dif < 1)
         problem.setSeverity(IssueSeverity.MINOR);
      else if (dif > 10)
         problem.setSeverity(IssueSeverity.MAJOR);
      problem.setSorterKey(new Double(dif));

      subcat.addIssue(problem);
   }

   /**
    * Adds a problem concerning the fact that no limit values exist for a space.
    *
    * @param space The space.
    */
   private void addNoLimitProblem(SSpace space)
   {
      Object[] params = new Object[]{ ConstraintUtils.getSpaceName(space) };

      ProblemCategory cat = getCategory("noLimitValues");
      cat.setName(getString("noLimitValuesCat"));
      // All spaces without limits share a single subcategory, and each problem is keyed by space
      // name only.
      ProblemCategory subcat = getCategory("noLimitValuesNoLimits");
      subcat.setName(getString("noLimitValuesSubCat"));
      cat.addSubCategory(subcat);

      // A missing limit is always MINOR, and its severity is never adjusted.
      Problem problem = createProblem("noLimitValuesNoLimits" + params[0], IssueSeverity.MINOR);
      problem.setName(MessageFormat.format(getString("noLimitValuesName"), params));
      problem.setGeneratedComment(MessageFormat.format(getString("noLimitValuesDesc"), params));
      problem.addEntity(space);

      subcat.addIssue(problem);
   }

   /**
    * Returns the report value parameters of a SpaceAreaConstraint.
    *
    * @return The report value parameters of a SpaceAreaConstraint, or null if no model is available.
    */
   public ConstraintParameter[] getReportParameters()
   {
      // Without a loaded model no report is built, and callers receive null.
      if (ProductModelFactory.getInstance().getModel() == null)
         return null;

      Enumeration< ? > en = this.getTargetModel().getEntities(SSpace.class);
      // build list of space groups
      ArrayList<SpaceAreaGroup> groups = new ArrayList<SpaceAreaGroup>();
      while (en.hasMoreElements())
      {
         SSpace space = (SSpace) en.nextElement();
         // spaceType and spaceNumber are never assigned, so they are always passed as null to
         // matches and to the group constructor.
         String spaceType = null;
         String spaceNumber = null;
         double area = 0;
         String spaceName = null;
         SpaceAreaGroup theGroup = null;

         // This is the same space-group exclusion as in accept, so the report covers exactly the
         // checked spaces.
         if (space.isSpaceGroup() && !this.cpCheckSpaceGroups.getBooleanValue())
            continue;

         spaceName = ConstraintUtils.getSpaceName(space);
         // The area is rounded the same way as in check, so grouping uses the compared values.
         area = AreaUnitType.SQUARE_METER.getRoundedInternalValue(space.area.getDoubleValue());

         // Check if a matching group already exists.
         for (Iterator< ? > it = groups.iterator(); it.hasNext();)
         {
            SpaceAreaGroup group = (SpaceAreaGroup) it.next();
            // The first matching group in insertion order takes the space. The linear scan makes
            // grouping quadratic in the number of spaces.
            if (group.matches(spaceType, spaceName, spaceNumber, area))
            {
               theGroup = group;
               theGroup.addSpace(space);
               break;
            }
         }

         if (theGroup == null)
            groups.add(new SpaceAreaGroup(spaceType, spaceName, spaceNumber, area, space));
      }
      SpaceAreaGroup[] sortedGroups = groups.toArray(new SpaceAreaGroup[groups.size()]);
      // Rows appear in the order defined by SpaceAreaGroupComparator, not in model order.
      Arrays.sort(sortedGroups, new SpaceAreaGroupComparator());

      Vector<Object> data = new Vector<Object>();
      for (int i = 0; i < sortedGroups.length; i++)
      {
         String spaceName = sortedGroups[i].getName();
         double totalArea = sortedGroups[i].getArea();
         int spaceCount = sortedGroups[i].getCount();

         Vector<Object> row = new Vector<Object>();
         row.add(0, spaceName);
         // Each row holds the group's name, area and space count at indexes 0, 1 and 2, matching
         // the column names below.
         row.add(1, new Double(totalArea));
         row.add(2, new Integer(spaceCount));
         data.add(row);
      }

      TableParameter param = new TableParameter(this, "areaReport", new String[]{ "spaceName",
                                                                                  "area", "count" });
      DefaultTableParameterModel model = param.getTableModel();
      model.setDataVector(data);
      // The column classes make count render as an integer and area use the configured area
      // format.
      model.setColumnClass(2, Integer.class);
      model.setColumnClass(1, AreaFormat.class);
      ConstraintParameter[] params = new ConstraintParameter[1];
      params[0] = param;
      return params;
   }
}
