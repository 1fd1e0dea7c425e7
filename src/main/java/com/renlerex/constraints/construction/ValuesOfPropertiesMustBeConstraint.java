/*
 * Checks model entities against a table of numeric criteria and records a problem for each entity
 * that fails one or more of them. Each table row holds a component class, a numeric property, an
 * operator, a target value and an optional type. Entities first pass accept, which applies the
 * discipline, component and type, and space or space-group options, and skips filled openings and
 * thin voided walls, slabs and roofs. preCheck must run before check: it groups the rows into one
 * AND filter per class and type, and loads message formats and category options. check then
 * collects every failed row with the entity's actual value, and createProblems files problems
 * under nested categories with a severity taken from the deviation; readObject upgrades serialized
 * state by versionOnStream.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.EnumerationParameterSettingPanel;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.AndFilter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Refers;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.SRoof;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.sae.ui.ParameterChangedListener;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.checkingplugin.rule.utils.ComponentTypeAndClassificationFilter;
import com.renlerex.saf.plugins.checkingplugin.rule.utils.DisciplineFilter;
import com.renlerex.saf.plugins.checkingplugin.rule.utils.typefilter.AbstractTypeFilter;
import com.renlerex.saf.plugins.checkingplugin.rule.utils.typefilter.DefaultTypeFilter;
import com.renlerex.saf.plugins.checkingplugin.rule.utils.typefilter.SpaceTypeFilter;
import com.renlerex.saf.plugins.checkingplugin.rule.utils.typefilter.TypeCellEditor;
import com.renlerex.saf.plugins.externaldataplugin.ColumnReference;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;
import com.renlerex.saf.plugins.filteringplugin.OperatorInterface;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.DoublePropertyReference;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.unitsettingplugin.AreaFormat;
import com.renlerex.saf.plugins.unitsettingplugin.FormattedTableCellRenderer;
import com.renlerex.saf.plugins.unitsettingplugin.VolumeFormat;

import java.awt.Component;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.text.FieldPosition;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * This is the value of properties constraint.
 */
public class ValuesOfPropertiesMustBeConstraint
    extends DefaultRule
    implements EntityFilterInterface
{

  // Definition of an ID which is returned by categorization options table

  private static final String COMPONENT_CATEGORY = "COMPONENT"; // NOI18N

  /**
   * Each ID is also appended to "categorizationOptions." to build the resource key of its label in
   * CategorizationOptionsRenderer, and createCategories compares the selected options against
   * these IDs.
   */
  private static final String PROPERTY_CATEGORY = "PROPERTY"; // NOI18N

  private static final String LOCATION_CATEGORY = "LOCATION"; // NOI18N

  private static final String TYPE_CATEGORY = "TYPE"; // NOI18N

  private static final long serialVersionUID = -2056454957783883256L;
  /**
   * Serialized format number; readObject reads it as 0 when the stream lacks it, applies every
   * upgrade step the number calls for, then sets it to 4, which is also the value a newly
   * constructed rule starts with.
   */
  private int versionOnStream = 4;

  /**
   * Column indices of the criteria table, in the same order as the five column IDs in the
   * constructor and initUiComponents; WithTypeFilterTableModel maps each index to a getter or
   * setter of the row's single WithTypeFilter.
   */
  private static final int COMPONENT_COLUMN = 0;

  private static final int PROPERTY_COLUMN = 1;

  private static final int OPERATOR_COLUMN = 2;

  private static final int VALUE_COLUMN = 3;

  private static final int TYPE_COLUMN = 4;

  /**
   * Column count that WithTypeFilterTableModel reports whatever column names it was built with.
   */
  private static final int N_COLUMNS = 5;

  // + PersistentFields =====================================================

  /**
   * This is the only discipline option.
   */
  private EnumerationParameter cpDomain;

  /**
   * Chooses whether spaces, space groups or both are checked; accept compares its selected item
   * with the literal option strings, and its setting panel can only be enabled while some table
   * row targets SSpace.
   */
  private EnumerationParameter cpSpaceCheckingOptions;

  /**
   * Criteria table; every row keeps one WithTypeFilter in its first data cell, read by preCheck,
   * hasCheckableComponents, getIrrelevantComment and the component filter in initEntityFilter.
   */
  private PropertiesTableParameter propertyList;

  /**
   * Parameter for selecting which attributes should be used in categorizing this rule's problems.
   */
  private TableParameter cpCategorizingOptions;

  // - PersistentFields ====================================================

  transient private AndFilter andFilter;

  /**
   * IDs of the categorization rows whose 'use' cell is TRUE, in table order; rebuilt by preCheck
   * and walked in that order by createCategories, so the first enabled option becomes the top
   * category level.
   */
  transient private ArrayList categoryOptions;

  /**
   * When true, createProblems makes one problem per failed criterion instead of one combined
   * problem per entity.
   */
  private boolean isDiscreteProperties; // if the discrete properties category is selected

  /**
   * CriteriaAndValue entries for the entity currently being checked; cleared in preCheck and again
   * before each checkCriteria call so failures never carry over between entities.
   */
  transient private ArrayList failedCriteriaAndValues;

  /**
   * Rows grouped by component class and type target, rebuilt by each preCheck from the current
   * table contents.
   */
  transient private TotalFilter totalFilter;

  /**
   * Loaded from the rule's resources in preCheck; the two value-list formats take property name,
   * operator with limit, and formatted actual value, and the two problem formats take component
   * type, name list and description list.
   */
  transient private MessageFormat valueListForNameFormat;

  transient private MessageFormat valueListForCommentFormat;

  transient private MessageFormat problemNameFormat;

  transient private MessageFormat problemDescFormat;

  // + Constructors ====================================================

  public ValuesOfPropertiesMustBeConstraint()
  {

    // The discipline list comes from ConstraintUtils.getDisciplines(true); readObject creates the
    // same parameter when the stream has none.
    cpDomain =
        new EnumerationParameter(this, "cpDomain", ConstraintUtils.getDisciplines(true));
    // accept and readObject compare against these literal strings, so the options here, the ones
    // rebuilt in readObject and the ones tested in accept must stay identical.
    cpSpaceCheckingOptions =
        new EnumerationParameter(this,
                                 "cpSpaceCheckingOptions",
                                 new Object[] {"ONLY_SPACES", //NOT_I18N
                                               "ONLY_SPACE_GROUPS", //NOI18N
                                               "SPACES_AND_SPACE_GROUPS"}); //NOI18N$

    // Column IDs are listed again in initUiComponents and readObject; their order must match the
    // *_COLUMN indices used by the table model and the editors.
    propertyList =
        new PropertiesTableParameter(this,
                                     "PropertyList",
                                     new String[] {"Component", "Property",
                                                   "Operator", "Value", "Type"}); //NOI18N$ //NOI18N

    cpCategorizingOptions =
        new TableParameter(this, "cpCategorizingOptions", new String[] {"use", "category"}); //NOI18N$ //NOI18N

    // Both this and getCheckedClass use SEntity, so check accepts every SEntity and the casts to
    // SEntity in checkCriteria and createProblems hold.
    setEntityClass(SEntity.class);

    // Adds the four default categorization rows, but only while that table is empty.
    initCategorizationOptions();

    // Binds the table to the COMPONENT_DIMENSIONS data source; convertDataSourceSolution reads
    // source rows through that requirement's column references.
    propertyList.setDataSourceRequirement(DataSourceRequirements.COMPONENT_DIMENSIONS);

  }

  // - Constructors ====================================================


  /**
   * {@inheritDoc}
   */
  @Override
  public ConstraintParameter[] getControlParameters()
  {

    // The four parameters the rule exposes for setting: discipline, criteria table, space option
    // and categorization table.
    return new ConstraintParameter[] {cpDomain, propertyList, cpSpaceCheckingOptions,
      cpCategorizingOptions};
  }

  @Override
  public EntityFilterInterface getEntityFilter()
  {

    // The rule acts as its own entity filter, so accept below decides which entities are passed on
    // to check.
    return this;
  }

  @Override
  protected Class<? extends Entity> getCheckedClass()
  {

    return SEntity.class;
  }

  @Override
  public void initEntityFilter()
  {

    // Rebuilt on each call so it reflects the current discipline and table rows; it must run
    // before accept because andFilter is transient and starts null.
    andFilter = new AndFilter();
    andFilter.addFilter(new DisciplineFilter(cpDomain));
    // Matches entities against the component class and type columns of the criteria table.
    andFilter.addFilter(new ComponentTypeAndClassificationFilter(propertyList, null, COMPONENT_COLUMN, TYPE_COLUMN, -1));
  }

  @Override
  public boolean accept(Entity entity)
  {

    // For example, with ONLY_SPACES selected a space group makes skipSpaceGroups true and is
    // rejected, while with SPACES_AND_SPACE_GROUPS neither flag can be true, so spaces and space
    // groups both go on to andFilter.
    if (entity instanceof SSpace) {
      boolean spaceGroup = ((SSpace)entity).isSpaceGroup();
      Object selectedOption = cpSpaceCheckingOptions.getEnumValue().getSelectedItem();
      boolean skipSpaceGroups =
          (spaceGroup && "ONLY_SPACES".equals(selectedOption)); //NOI18N

      boolean skipSpaces =
          (!spaceGroup && "ONLY_SPACE_GROUPS".equals(selectedOption)); //NOI18N

      if (skipSpaceGroups || skipSpaces) {

        return false;
      }
    } else if (entity instanceof SOpening &&
        ((SOpening)entity).getRelated(SFills.class, false).size() > 0) {

      return false; // filter out the filled opening elements
    } else if (entity instanceof SWall || entity instanceof SSlab || entity instanceof SRoof) {
      // A wall, slab or roof counts as voided when it has at least one SVoids relation; only
      // voided elements have their scene bounds measured.
      boolean voided = !entity.getRelated(SVoids.class, false).isEmpty();
      if (voided) {
        // Skip voided elements whose bounds are thinner than 0.1 in any direction.
        Point lower = new Point();
        Point upper = new Point();
        Java3dPlugin.getInstance().getSceneModel().getBounds(entity, lower, upper);
        // Extents are taken per axis from the two corners of the bounding box; for example,
        // corners (0,0,0) and (3,0.05,2.5) give depth 0.05 and the element is dropped before
        // andFilter runs.
        double length = upper.x - lower.x;
        double depth = upper.y - lower.y;
        double height = upper.z - lower.z;
        if (length < 0.1 || depth < 0.1 || height < 0.1) {
          return false;
        }
      }
    }

    // Every entity not rejected above still has to pass the discipline filter and the component
    // and type filter.
    return andFilter.accept(entity);
  }

  /**
   * Sets up the Swing side of the parameters; the column classes set here decide which of the
   * renderers and editors registered below JTable uses for each criteria column.
   */
  @Override
  protected void initUiComponents()
  {

    cpDomain.setRenderer(Ui.getDomainListCellRenderer());
    cpSpaceCheckingOptions.setSettingParameterPanel(new SpaceCheckingOptionsSettingPanel(cpSpaceCheckingOptions));
    propertyList.setColumnIDs(new String[] {"Component", "Property", "Operator",
      "Value", "Type"}); //NOI18N$ //NOI18N

    TableParameterSettingPanel pan =
      (TableParameterSettingPanel)propertyList.getSettingParameterPanel();

    JTable myTable = pan.getTable();
    DefaultTableParameterModel tableModel =
        (DefaultTableParameterModel)myTable.getModel();

    // Each column class needs a matching setDefaultRenderer and setDefaultEditor call below,
    // otherwise JTable falls back to its generic handling for that column.
    tableModel.setColumnClass(COMPONENT_COLUMN, Class.class);

    tableModel.setColumnClass(PROPERTY_COLUMN, PropertyReference.class);
    tableModel.setColumnClass(OPERATOR_COLUMN, OperatorInterface.class);
    tableModel.setColumnClass(VALUE_COLUMN, Double.class);
    tableModel.setColumnClass(TYPE_COLUMN, AbstractTypeFilter.class);

    // Ensure that cpSpaceCheckingOptions parameter is properly disabled
    if (checkSpaceGroupsEnabledListener == null) {
      // Created only once and reused when initUiComponents runs again, so the same listener
      // instance is registered each time.
      checkSpaceGroupsEnabledListener = new CheckSpaceGroupsEnabledListener();
    }
    propertyList.getSettingParameterPanel().addConstraintParameterChangedListener(checkSpaceGroupsEnabledListener);
    // Calling it once with null applies the current enabled state right away, before any table
    // edit fires the listener; the listener ignores its event argument.
    checkSpaceGroupsEnabledListener.parameterChanged(null);

    // One plain renderer shows the toString of property, operator and type cells.
    DefaultTableCellRenderer defaultRenderer = new DefaultTableCellRenderer();
    myTable.setDefaultRenderer(PropertyReference.class, defaultRenderer);
    myTable.setDefaultRenderer(OperatorInterface.class, defaultRenderer);
    myTable.setDefaultRenderer(AbstractTypeFilter.class, defaultRenderer);
    myTable.setDefaultRenderer(Class.class, ConstraintUtils.getDefaultClassTableCellRenderer());
    // Values are drawn through the row's property reference so they appear in that property's unit
    // format.
    myTable.setDefaultRenderer(Double.class, VALUE_CELL_RENDERER);

    myTable.setDefaultEditor(Class.class, ConstraintUtils.getDefaultClassTableCellEditor(true));
    myTable.setDefaultEditor(PropertyReference.class, PROPERTY_CELL_EDITOR);
    myTable.setDefaultEditor(OperatorInterface.class, OPERATOR_CELL_EDITOR);
    myTable.setDefaultEditor(Double.class, VALUE_CELL_EDITOR);
    myTable.setDefaultEditor(AbstractTypeFilter.class, TYPE_CELL_EDITOR);

    //Categorization options
    CategorizationOptionsRenderer categoryOptionRenderer =
        new CategorizationOptionsRenderer();

    TableParameterSettingPanel settingPanel =
        (TableParameterSettingPanel)cpCategorizingOptions.getSettingParameterPanel();

    // The categorization table holds a fixed set of option rows; users only switch the 'use'
    // cells.
    settingPanel.setAddRemoveRowsEnabled(false);
    // COMPONENT_COLUMN is 0, which here is the 'use' column of this two-column table, not the
    // component column of the criteria table.
    cpCategorizingOptions.getTableModel().setColumnClass(COMPONENT_COLUMN, Boolean.class);
    // Column 1 is declared as ProblemCategory so that the renderer registered next is chosen for
    // it; its cells hold the option ID strings.
    cpCategorizingOptions.getTableModel().setColumnClass(1, ProblemCategory.class);

    cpCategorizingOptions.getTable().setDefaultRenderer(ProblemCategory.class, categoryOptionRenderer);
  }

  // - UI related methods ===========================================

  private static void fillNumericProperties(Class clazz, Collection numericProperties)
  {

    // Refills the collection with the DoublePropertyReference entries the filtering plugin lists
    // for the class; clearing first means a reused collection never keeps the previous class's
    // properties, and a null class leaves it empty.
    numericProperties.clear();
    if (clazz != null) {
      PropertyReference[] properties =
          FilteringPlugin.getInstance().getPropertiesForClass(clazz);
      for (int i = 0; i < properties.length; i++) {
        // Only numeric properties are offered, because every criterion compares against a Double
        // target.
        if (properties[i] instanceof DoublePropertyReference) {
          numericProperties.add(properties[i]);
        }
      }
    }
  }

  @Override
  public void convertDataSourceSolution(DataSourceSolution solution, TableParameter parameter)
  {

    // Replaces the criteria table with rows built from an external data source; each source row
    // names a component type, property, operator, length, area, volume and construction type.
    DefaultTableParameterModel sourceModel = solution.getTableModel();
    DefaultTableParameterModel targetModel = parameter.getTableModel();

    Vector datas = targetModel.getDataVector();
    // Existing criteria are dropped by clearing the target's data vector in place.
    datas.clear();

    ColumnReference[] columnReferences =
        DataSourceRequirements.COMPONENT_DIMENSIONS.getColumnReferences();

    // -1 marks a column whose reference name is not found among the column references.
    int srcComponentColumn = -1;
    int srcPropertyColumn = -1;
    int srcOperatorColumn = -1;
    int srcLengthColumn = -1;
    int srcAreaColumn = -1;
    int srcVolumeColumn = -1;

    int srcTypeColumn = -1;

    // Maps each known reference name to the source column index it points at; names not listed
    // here are ignored.
    for (int i = 0; i < columnReferences.length; i++) {
      if (columnReferences[i].getReferenceName().equals("ComponentType")) { //NOI18N
        srcComponentColumn = columnReferences[i].getSourceColumn();
      } else if (columnReferences[i].getReferenceName().equals("PropertyName")) { //NOI18N
        srcPropertyColumn = columnReferences[i].getSourceColumn();
      } else if (columnReferences[i].getReferenceName().equals("Operator")) { //NOI18N
        srcOperatorColumn = columnReferences[i].getSourceColumn();
      } else if (columnReferences[i].getReferenceName().equals("Length")) { //NOI18N
        srcLengthColumn = columnReferences[i].getSourceColumn();
      } else if (columnReferences[i].getReferenceName().equals("Area")) { //NOI18N
        srcAreaColumn = columnReferences[i].getSourceColumn();
      } else if (columnReferences[i].getReferenceName().equals("Volume")) { //NOI18N
        srcVolumeColumn = columnReferences[i].getSourceColumn();
      } else if (columnReferences[i].getReferenceName().equals("ConstructionType")) { //NOI18N
        srcTypeColumn = columnReferences[i].getSourceColumn();
      }
    }

    // Reused for every source row; fillNumericProperties empties it each time.
    ArrayList numericProperties = new ArrayList();

    for (int i = 0; i < sourceModel.getRowCount(); i++) {
      String componentType = (String)sourceModel.getValueAt(i, srcComponentColumn);
      String propName = (String)sourceModel.getValueAt(i, srcPropertyColumn);
      String operatorName = (String)sourceModel.getValueAt(i, srcOperatorColumn);

      // Rows whose component type does not resolve to a class, or that lack property or operator
      // text, are skipped.
      Class compClass = BuildingIndustryDomains.getClass(componentType);
      if (compClass != null && propName != null && operatorName != null) {

        // Read the property reference
        DoublePropertyReference propertyRef = null;
        // The property is matched by its toString against the source text; if none matches,
        // propertyRef stays null and the row is not copied.
        fillNumericProperties(compClass, numericProperties);
        Iterator iter = numericProperties.iterator();
        while (iter.hasNext()) {
          DoublePropertyReference property = (DoublePropertyReference)iter.next();
          if (property.toString().equals(propName)) {
            propertyRef = property;
            break;
          }
        }

        // Read the operator
        OperatorInterface operator;
        // Trimmed text is matched first against symbols, then against the operators' own toString;
        // for example ' >= ' becomes AT_LEAST, while text matching nothing becomes EQUALS.
        operatorName = operatorName.trim();
        if ("<".equals(operatorName)) {

          operator = Operators.SMALLER;
        } else if (">".equals(operatorName)) {

          operator = Operators.GREATER;
        } else if ("<=".equals(operatorName) ||
            Operators.AT_MOST.toString().equals(operatorName)) {

          operator = Operators.AT_MOST;
        } else if (">=".equals(operatorName) ||
            Operators.AT_LEAST.toString().equals(operatorName)) {

          operator = Operators.AT_LEAST;
        } else {

          if (Operators.SMALLER.toString().equals(operatorName)) {
            operator = Operators.SMALLER;
          } else if (Operators.GREATER.toString().equals(operatorName)) {
            operator = Operators.GREATER;
          } else {

            operator = Operators.EQUALS;
          }
        }

        if (operator != null && propertyRef != null) {
          int quantityColumn = -1;
          // The property's quantity type picks the target's source column: area properties read
          // the Area column, volume properties the Volume column, and every other property the
          // Length column.
          Class<?> quantityType = propertyRef.getQuantityType();
          if (quantityType == AreaFormat.class) {

            quantityColumn = srcAreaColumn;
          } else if (quantityType == VolumeFormat.class) {

            quantityColumn = srcVolumeColumn;
          } else {

            quantityColumn = srcLengthColumn;
          }

          // The cell is cast to Double, so the source model must hold numbers in the quantity
          // columns.
          Double targetValue = (Double)sourceModel.getValueAt(i, quantityColumn);

          // Each target row holds only this one cell; WithTypeFilterTableModel derives all five
          // visible columns from it.
          WithTypeFilter wtf = new WithTypeFilter();
          wtf.setClazz(compClass);
          wtf.setOperator(operator);
          wtf.setPropertyReference(propertyRef);
          wtf.setTargetValue(targetValue);

          // Without a construction type the filter has no type restriction and applies to every
          // entity of the class.
          String type = (String)sourceModel.getValueAt(i, srcTypeColumn);
          if (type != null) {
            wtf.setTypeFilter(new DefaultTypeFilter(type));
          }

          Vector rowVector = new Vector(1);
          rowVector.add(wtf);
          datas.add(rowVector);
        }
      }
    }

    // A structure change is fired because the whole data vector was replaced.
    targetModel.fireTableStructureChanged();
  }

  boolean checkCriteria(SEntity ent)
  {

    // Runs each criterion group whose class equals the entity's exact class, or whose class is
    // Entity when the filtering plugin supports the entity's class, and returns false if any
    // single criterion fails. Because the class test uses equals, a row set to a superclass of the
    // entity does not apply here.
    boolean returnStatus = true;

    Iterator iter = totalFilter.andFilters.keySet().iterator();
    while (iter.hasNext()) {

      TotalFilter.FilterKey key = (TotalFilter.FilterKey)iter.next();
      // For example, rows for SWall apply to an SWall instance, while rows set to Entity apply to
      // any class the filtering plugin supports.
      if (key.filter.getClazz().equals(ent.getClass()) ||
          (key.filter.getClazz() == Entity.class &&
          FilteringPlugin.getInstance().isSupportedClass(ent.getClass()))) {

        AndFilter filter = (AndFilter)totalFilter.andFilters.get(key);

        List filters = filter.getFilters();
        Iterator iterator = filters.iterator();
        while (iterator.hasNext()) {

          WithTypeFilter singleFilter = (WithTypeFilter)iterator.next();
          // Every failing filter is recorded with the entity's actual value, so createProblems can
          // report all failures together. The caller must clear the list first.
          if (!singleFilter.accept(ent)) {

            returnStatus = false;
            // The actual value is read through the same property reference that the failed filter
            // compared.
            failedCriteriaAndValues.add(new CriteriaAndValue(singleFilter, singleFilter.getPropertyReference().getValue(
                ent)));
          }
        }
      }
    }

    return returnStatus;
  }


  /**
   * The value is the entity's actual property value when the filter failed. createProblems reads it
   * as a Double.
   */
  private static class CriteriaAndValue
  {

    private final Object value;

    private final WithTypeFilter filter;

    public CriteriaAndValue(WithTypeFilter filter, Object value)
    {
      this.filter = filter;
      this.value = value;
    }

  }

  @Override
  public void preCheck()
  {

    // Builds all per-run state before any entity is checked: clears failures, regroups the table
    // rows into totalFilter, loads the message formats and collects the enabled category IDs.
    if (failedCriteriaAndValues == null) {

      failedCriteriaAndValues = new ArrayList();
    }
    failedCriteriaAndValues.clear();
    // Rebuilt every run so table edits made since the last run take effect.
    totalFilter = new TotalFilter();
    WithTypeFilterTableModel model =
        (WithTypeFilterTableModel)propertyList.getTableModel();

    // Rows with the same class and type target share one AndFilter in totalFilter.
    for (int i = 0; i < model.getRowCount(); i++) {
      totalFilter.addFilter(model.getFilterAt(i));
    }

    valueListForNameFormat = new MessageFormat(getString("valueListForName")); //NO18N
    valueListForCommentFormat = new MessageFormat(getString("valueListForComment")); //NOI18N
    problemNameFormat = new MessageFormat(getString("problemName")); //NOI18N
    problemDescFormat = new MessageFormat(getString("problemDesc")); //NOI18N

    DefaultTableParameterModel tm =
        cpCategorizingOptions.getTableModel();
    categoryOptions = new ArrayList();
    for (int row = 0; row < tm.getRowCount(); row++) {

      // Boolean.TRUE.equals treats a null 'use' cell as not selected.
      if (Boolean.TRUE.equals(tm.getValueAt(row, 0))) {

        categoryOptions.add(tm.getValueAt(row, 1));
      }

    }
    // With the default rows (component and type on, location and property off), categoryOptions is
    // [COMPONENT, TYPE] and this flag is false.
    isDiscreteProperties = categoryOptions.contains("PROPERTY");
  }

  @Override
  public void check(Entity entity)
  {

    // The class test matches setEntityClass(SEntity), so the cast below holds; a problem is
    // created only when at least one criterion failed.
    if (getEntityClass().isAssignableFrom(entity.getClass())) {

      failedCriteriaAndValues.clear();
      if (!checkCriteria((SEntity)entity)) {

        createProblems(entity);
      }
    }
  }


  private Object[] createCategories(SEntity entity, CriteriaAndValue cav)
  {

    // Builds a chain of nested categories with one level for each enabled option, and returns the
    // deepest category together with the combined key. An option that gives no name for this
    // entity, such as LOCATION when no storey is found, is skipped, and if no option gives a name
    // the category returned is null.
    ProblemCategory previousCategory = null;
    // The key grows by ';ID;name' per level, so each level's key includes all of its parents; for
    // example, COMPONENT then TYPE gives ';COMPONENT;Wall;TYPE;W1' for the second level.
    String categoryKey = "";

    Iterator iterator = categoryOptions.iterator();

    while (iterator.hasNext()) {

      Object selected = iterator.next();
      ProblemCategory nextCat = null;
      String name = null;
      if (selected != null) {
        if (COMPONENT_CATEGORY.equals(selected)) {

          name = SEntity.getLocalizedClassName(entity.getClass());
        } else if (TYPE_CATEGORY.equals(selected)) {

          name = entity.getType(true);
        } else if (LOCATION_CATEGORY.equals(selected)) {

          // The location level uses the display name of the nearest storey and is left out when
          // there is none.
          SBuildingStorey storey = ConstructionUtils.getNearestStorey((SProduct)entity);
          if (storey != null) {
            name = storey.getDisplayName();
          }
        } else if (PROPERTY_CATEGORY.equals(selected)) {

          // The property option uses the failed criterion passed in. This is why createProblems
          // calls this method once per problem.
          name = cav.filter.getPropertyReference().toString();
        }
      }

      if (name != null) {

        categoryKey += (';' + selected.toString() + ';' + name);
        // Categories are requested by the full key, so the same path for different entities asks
        // for the same key.
        nextCat = getCategory(categoryKey);
        nextCat.setName(name);
        if (previousCategory != null) {

          // Each later level is attached under the level created just before it.
          previousCategory.addSubCategory(nextCat);
        } else { // first category is always the root category

          // The first level is detached from every parent it refers to through Refers, which keeps
          // it at the top of the chain.
          SortedSet related = nextCat.getRelated(Refers.class, false);
          Iterator parents = related.iterator();
          while (parents.hasNext()) {

            ProblemCategory parent = (ProblemCategory)parents.next();
            nextCat.unrelate(Refers.class, parent, false);
          }
        }
        previousCategory = nextCat;
      }

    }

    // Index 0 holds the deepest category or null, and index 1 holds the combined key.
    return new Object[] {previousCategory, categoryKey};
  }

  /**
   * Creates a new problem.
   *
   * @param entity the component which violates the criterion.
   */
  private void createProblems(Entity entity)
  {

    // args is reused twice: first for the value-list formats of each criterion, then for the
    // problem name and description formats.
    Object[] args = new Object[3];

    // probKey starts as the entity type followed by '_', gains 'property value_' for each failed
    // criterion, and is then prefixed with the category key, so it differs by class, type, failing
    // properties and their values.
    String compType = ((SEntity)entity).getType(true);
    StringBuilder probKey = new StringBuilder(compType).append("_");
    StringBuffer criteriasForName = new StringBuffer(30);
    StringBuffer criteriasForDesc = new StringBuffer(40);

    StringBuilder setOfCriteria = new StringBuilder(20); // all properties separated by comma
    Iterator iter = failedCriteriaAndValues.iterator();
    // Sums the absolute differences of the criteria processed so far; the sum becomes the
    // problem's sorter key.
    double distance = 0d;
    while (iter.hasNext()) {

      CriteriaAndValue cav = (CriteriaAndValue)iter.next();
      WithTypeFilter filter = cav.filter;
      String propertyName = filter.getPropertyReference().toString();
      // cav.value was read through the property reference in checkCriteria and is cast to Double
      // here.
      Double currentValue = (Double)cav.value;
      double targetValue = (Double)filter.getTargetValue();
      double dcurrentValue = currentValue.doubleValue();
      // For example, target 2.4 and actual 2.0 give diff 0.4.
      double diff = Math.abs(targetValue - dcurrentValue);
      // A problem takes the severity of the last criterion processed before it is created.
      IssueSeverity severity = getSeverity(filter.getOperator(), targetValue, dcurrentValue);
      distance += diff;
      String operatorAndLimit = filter.toString();
      probKey.append(propertyName).append(currentValue).append("_");

      args[0] = propertyName;
      args[1] = operatorAndLimit;
      args[2] = filter.getFormattedValue(currentValue);
      setOfCriteria.append(propertyName).append(iter.hasNext() ? ", " : "");
      // format appends to the buffer at its current end; the separator is only added while more
      // criteria follow.
      valueListForNameFormat.format(args, criteriasForName, new FieldPosition(criteriasForName.length()));
      criteriasForName.append(iter.hasNext() ? ", " : "");
      valueListForCommentFormat.format(args, criteriasForDesc, new FieldPosition(criteriasForDesc.length()));
      criteriasForDesc.append(iter.hasNext() ? ", " : "");
      // With three failures and isDiscreteProperties false, the name and description lists grow
      // over all three and a single problem is created after the last. With it true, each pass
      // creates its own problem and then empties the buffers.
      if (isDiscreteProperties || !iter.hasNext()) { // one problem per failed criterion if categorized by property, otherwise one for all

        Object[] categoryAndKey = createCategories((SEntity)entity, cav);
        ProblemCategory category = (ProblemCategory)categoryAndKey[0];
        String key = (String)categoryAndKey[1];

        probKey.insert(0, key); // Must be unique for problems of different classes and having different properties
        Problem prob = createProblem(probKey.toString(), severity);
        // Because distance keeps accumulating, with discrete properties the second problem of an
        // entity gets the sum of the first two differences as its sorter key.
        prob.setSorterKey(new Double(distance));
        if (category != null) {
          category.addIssue(prob);
        }

        // args now feeds problemNameFormat and problemDescFormat; the buffers are passed as
        // objects and are formatted with their current text.
        args[0] = compType;
        args[1] = criteriasForName;
        args[2] = criteriasForDesc;
        prob.setName(problemNameFormat.format(args));
        prob.addEntity(entity);
        String probComment = problemDescFormat.format(args);
        prob.setGeneratedComment(probComment);
        // Empties the key and both lists so the next discrete problem starts fresh; distance is
        // not reset.
        probKey.delete(0, probKey.length());
        criteriasForName.delete(0, criteriasForName.length());
        criteriasForDesc.delete(0, criteriasForDesc.length());
      }
    }
  }

  private IssueSeverity getSeverity(OperatorInterface operator, double targetValue, double currentValue)
  {

    // Grades by deviation relative to the target: under 1% is MINOR; for GREATER, AT_LEAST and
    // EQUALS a value below half the target is MAJOR; for SMALLER and AT_MOST a value above twice
    // the target is MAJOR; anything else is NORMAL. For example, target 2.0 with current 0.9 under
    // AT_LEAST gives diff 0.55 and MAJOR, while current 1.99 gives diff 0.005 and MINOR.
    double diff = Math.abs(currentValue - targetValue) / targetValue;
    IssueSeverity severity;
    if (diff < 0.01) {

      severity = IssueSeverity.MINOR;
    }
    // The value must not be below the target
    else if ((operator == Operators.GREATER ||
        operator == Operators.AT_LEAST ||
        operator == Operators.EQUALS)) {
      // Major if the current value is less than half of the target value

      if (currentValue < targetValue / 2) {

        severity = IssueSeverity.MAJOR;
      } else {

        severity = IssueSeverity.NORMAL;
      }
    }
    // The value must not be above the target
    else if ((operator == Operators.SMALLER ||
        operator == Operators.AT_MOST ||
        operator == Operators.EQUALS)) {

      if (currentValue > targetValue * 2) {

        severity = IssueSeverity.MAJOR;
      } else {

        severity = IssueSeverity.NORMAL;
      }
    } else {

      severity = IssueSeverity.NORMAL;
    }

    return severity;
  }

  /**
   * Verify that the model has components that can be checked. Components can be checkable
   * when the selected classes are in the model and they accept the selected types.
   *
   * @param model the model to check
   * @return true if the model has components that can be checked
   */
  private boolean hasCheckableComponents(SModel model)
  {

    // Returns true at the first entity of a row's class that the row's type filter accepts, or at
    // any entity of that class when the row has no type filter; a null model or an empty table
    // gives false.
    TableModel tm = propertyList.getTableModel();

    if (model != null && tm.getRowCount() > 0) {
      for (int i = 0; i < tm.getRowCount(); i++) {

        Class clazz = (Class)tm.getValueAt(i, COMPONENT_COLUMN);
        AbstractTypeFilter filter =
          (AbstractTypeFilter)tm.getValueAt(i, TYPE_COLUMN);
        Enumeration<?> enu = model.getEntities(clazz);
        while (enu.hasMoreElements()) {

          Object element = enu.nextElement();
          if (filter == null || (element instanceof Entity && filter.accept((Entity)element))) {
            return true;
          }
        }
      }
    }

    return false;
  }

  @Override
  public boolean isEvaluationPossible()
  {

    // Evaluation needs both conditions: the loaded model has the chosen discipline, and at least
    // one row finds a matching entity. getIrrelevantComment reports which condition failed.
    Object checkDomain = cpDomain.getEnumValue().getSelectedItem();
    SModel model = ProductModelFactory.getInstance().getModel();
    return ConstraintUtils.hasDomain(model, checkDomain) &&
        hasCheckableComponents(model);
  }

  @Override
  public String getIrrelevantComment()
  {

    // Reports the first unmet condition: missing discipline, then an empty table, and otherwise
    // lists the distinct class and type pairs whose rows found no entity.
    Object checkDomain =
        cpDomain.getEnumValue().getSelectedItem();
    SModel model = ProductModelFactory.getInstance().getModel();
    if (!ConstraintUtils.hasDomain(model, checkDomain)) {

      Object[] args = new Object[] {checkDomain};
      return getString("irrelevantCommentNoModel", args); //NOI18N
    } else {

      TableModel tm = propertyList.getTableModel();

      if (tm.getRowCount() == 0) {

        Object[] args = new Object[] {propertyList.getName()};
        return getString("irrelevantCommentNoRows", args); //NOI18N
      } else {

        // The TreeSet sorts the lines and drops duplicates, so two rows for 'Wall : W1' give a
        // single line.
        TreeSet<String> classesAndTypes = new TreeSet<String>();
        StringBuilder comment = new StringBuilder(30);
        for (int row = 0; row < tm.getRowCount(); row++) {

          Class<?> clazz = (Class<?>)tm.getValueAt(row, COMPONENT_COLUMN);
          AbstractTypeFilter filter =
              (AbstractTypeFilter)tm.getValueAt(row, TYPE_COLUMN);
          String classAndType = SEntity.getLocalizedClassName(clazz);
          // The type is only appended when its text is non-empty, so a row with an empty type
          // filter lists the class alone.
          if (filter != null && filter.toString().length() > 0) {

            classAndType += (" : " + filter);
          }
          classesAndTypes.add(classAndType);
        }
        for (String string : classesAndTypes) {
          comment.append("\n- ").append(string);
        }

        // Each entry appears on its own line after '- ', following the localized heading and a
        // colon.
        return getString("irrelevantCommentNoComps") + ':' + comment;
      }
    }
  }

  private WithTypeFilterTableModel converTableModel(DefaultTableParameterModel oldModel, Class oldClass)
  {

    // Builds the five-column model from a table laid out as property field name, integer operator
    // code and value, applying the single class read in readObject to every row.
    WithTypeFilterTableModel newModel =
        new WithTypeFilterTableModel(propertyList.getColumnNames());
    // Integer operator codes of that layout, mapped to Operators in the switch below; an unknown
    // code leaves the operator unset.
    final int LESSTHAN = 0;
    final int LESSOREQUALTO = 1;
    final int EQUALTO = 2;
    final int EQUALORMORETO = 3;
    final int MORETHAN = 4;

    PropertyReference[] propertyReferences = FilteringPlugin.getInstance().getPropertiesForClass(oldClass);
    for (int i = 0; i < oldModel.getRowCount(); i++) {
      // addRow creates the row's WithTypeFilter, which is then filled in place through
      // getFilterAt.
      newModel.addRow();
      WithTypeFilter wtf = newModel.getFilterAt(i);
      wtf.setClazz(oldClass);
      String property = (String)oldModel.getValueAt(i, 0);
      int operator = ((Integer)oldModel.getValueAt(i, 1)).intValue();
      Object val = oldModel.getValueAt(i, 2);
      Double value;

      // Values stored as text are parsed into Double, and a non-numeric string throws
      // NumberFormatException.
      if (val instanceof String) {
        value = new Double(val.toString());
      } else {
        value = (Double)val;
      }
      for (int j = 0; j < propertyReferences.length; j++) {
        // Only references whose class is exactly DoublePropertyReference are matched, by field
        // name; if none matches, the property stays unset.
        if (propertyReferences[j] != null && propertyReferences[j].getClass().equals(DoublePropertyReference.class)
            && ((DoublePropertyReference)propertyReferences[j]).getFieldName().equals(property)) {
          wtf.setPropertyReference(propertyReferences[j]);
          break;
        }
      }

      switch (operator) {
        case LESSTHAN:
          wtf.setOperator(Operators.SMALLER);
          break;
        case LESSOREQUALTO:
          wtf.setOperator(Operators.AT_MOST);
          break;
        case EQUALTO:
          wtf.setOperator(Operators.EQUALS);
          break;
        case EQUALORMORETO:
          wtf.setOperator(Operators.AT_LEAST);
          break;
        case MORETHAN:
          wtf.setOperator(Operators.GREATER);
          break;
        default:break;
      }
      wtf.setTargetValue(value);
    }
    return newModel;
  }

  private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException
  {

    // Reads fields by name so that streams with different field sets still load, then upgrades the
    // state step by step by versionOnStream and attaches the parameters to this rule again.
    ObjectInputStream.GetField fields = ois.readFields();
    // A stream without this field reads as 0 and goes through every conversion below.
    versionOnStream = fields.get("versionOnStream", 0);
    propertyList = (PropertiesTableParameter)fields.get("propertyList", null);

    cpDomain = (EnumerationParameter)fields.get("cpDomain", null);
    // A missing discipline parameter is recreated with the default list; updateDisciplineParameter
    // is then applied whichever way it was obtained.
    if (cpDomain == null) {

      cpDomain =
          new EnumerationParameter(this, "cpDomain", ConstraintUtils.getDisciplines(true));
    }
    ConstraintUtils.updateDisciplineParameter(cpDomain, true);

    BooleanParameter cpCheckSpaceGroups = null;

    ObjectStreamClass objectStreamClass = fields.getObjectStreamClass();
    // getField tells whether the stream declares a field before it is read, so absent fields are
    // never requested.
    if (objectStreamClass.getField("cpCheckSpaceGroups") != null) {

      // parameter is only available in older streams
      cpCheckSpaceGroups = (BooleanParameter)fields.get("cpCheckSpaceGroups", null);
    }
    if (objectStreamClass.getField("cpSpaceCheckingOptions") != null) {

      cpSpaceCheckingOptions =
          (EnumerationParameter)fields.get("cpSpaceCheckingOptions", null);
    }
    // Fields absent from the stream stay null here: cpSpaceCheckingOptions is rebuilt below for
    // versions under 4, and initCategorizationOptions creates the categorization table when it is
    // missing.
    if (objectStreamClass.getField("cpCategorizingOptions") != null) {

      cpCategorizingOptions =
          (TableParameter)fields.get("cpCategorizingOptions", null);
    }

    // At version 0, string values in column 3 become Doubles; rows with three or fewer cells are
    // left as they are.
    if (versionOnStream == 0) {
      // Convert strings to Doubles for quantities

      DefaultTableModel model = propertyList.getTableModel();
      Vector<?> data = model.getDataVector();

      for (int i = 0; i < data.size(); i++) {
        Vector<?> row = (Vector)data.get(i);
        if (row.size() > 3) {
          Object value = row.get(3);
          if (value instanceof String) {
            value = new Double((String)value);
            model.setValueAt(value, i, 3);
          }
        }
      }
    }

    // Below version 2 the table is rebuilt with types, using the class held in Constraint's
    // private entityClass field, which is read by reflection.
    if (versionOnStream < 2) {
      // Convert the old rule model into the new one with types.

      Class oldClass = getEntityClass();
      try {

        // If reflection fails, the stack trace is printed and oldClass keeps the value from
        // getEntityClass().
        Field entityClassField = Constraint.class.getDeclaredField("entityClass");
        entityClassField.setAccessible(true);
        oldClass = (Class)entityClassField.get(this);
      } catch (NoSuchFieldException e) {

        e.printStackTrace();
      } catch (SecurityException e) {

        e.printStackTrace();
      } catch (IllegalArgumentException e) {

        e.printStackTrace();
      } catch (IllegalAccessException e) {

        e.printStackTrace();
      }
      PropertiesTableParameter oldPropertyList = propertyList;

      DefaultTableParameterModel oldModel =
          oldPropertyList.getTableModel();
      WithTypeFilterTableModel newModel = converTableModel(oldModel, oldClass);

      // A new parameter replaces the one just read and receives the converted model.
      propertyList =
          new PropertiesTableParameter(this,
                                       "PropertyList",
                                       new String[] {"Component", "Property", "Operator", "Value", "Type"}); //NOI18N$ //NOI18N
      propertyList.setTableModel(newModel);

      // Each parameter that getControlParameters returns at this point is removed from the rule.
      ConstraintParameter[] oldControlParameters = getControlParameters();

      for (int i = 0; i < oldControlParameters.length; i++) {
        removeControlParameter(oldControlParameters[i]);
      }
    } else if (getControlParameters().length == 1) {
    }

    // At version 2, a type cell holding a DefaultTypeFilter whose targetType is itself a type
    // filter is replaced by that inner filter, and text in cell 1 becomes the target of a row's
    // SpaceTypeFilter.
    if (versionOnStream == 2) {
      DefaultTableParameterModel model =
          propertyList.getTableModel();
      Vector vector = model.getDataVector();
      for (int i = 0; i < model.getRowCount(); i++) {
        Object value = model.getValueAt(i, 4);
        if (value instanceof DefaultTypeFilter) {
          if (((DefaultTypeFilter)value).targetType instanceof AbstractTypeFilter) {
            model.setValueAt(((DefaultTypeFilter)value).targetType, i, 4);
          }
        }
        Vector row = (Vector)vector.get(i);
        if (row.get(1) != null) {
          String type = (String)row.get(1);
          WithTypeFilter filter = (WithTypeFilter)row.get(0);
          if (filter.typeFilter instanceof SpaceTypeFilter) {
            ((SpaceTypeFilter)filter.typeFilter).targetType = new DefaultTypeFilter(type);
          }
        }
      }
    }
    // Below version 4 the space option parameter is built anew; ONLY_SPACES is selected when
    // cpCheckSpaceGroups was false and SPACES_AND_SPACE_GROUPS when it was true, and without that
    // field no item is set here.
    if (versionOnStream < 4) {

      // create the space checking options parameter and configure it based on cpCheckSpaceGroups param
      cpSpaceCheckingOptions =
          new EnumerationParameter(this,
                                   "cpSpaceCheckingOptions",
                                   new Object[] {"ONLY_SPACES",
                                                 "ONLY_SPACE_GROUPS", //NOI18N
                                                 "SPACES_AND_SPACE_GROUPS"}); //NOI18N$
      if (cpCheckSpaceGroups != null) {

        String selectedOption;
        if (cpCheckSpaceGroups.getBooleanValue()) {
          selectedOption = "SPACES_AND_SPACE_GROUPS";
        } else {

          selectedOption = "ONLY_SPACES";
        }
        cpSpaceCheckingOptions.getEnumValue().setSelectedItem(selectedOption);
      }
    }

    // Fills default categorization rows only when the stream supplied none or an empty table.
    initCategorizationOptions();

    // Marks the state as current, so a later write stores 4.
    versionOnStream = 4;

    // The parameters are linked to this rule again after reading, and the data source binding is
    // restored as in the constructor.
    propertyList.setRule(this);
    cpDomain.setRule(this);
    cpSpaceCheckingOptions.setRule(this);
    propertyList.setDataSourceRequirement(DataSourceRequirements.COMPONENT_DIMENSIONS);
  }

  private void initCategorizationOptions()
  {

    // Creates the table when missing and adds the four default rows only when it is empty, so
    // saved choices are kept; component and type start on, location and property off.
    if (cpCategorizingOptions == null) {

      cpCategorizingOptions =
          new TableParameter(this, "cpCategorizingOptions", new String[] {"use", "category"}); //NOI18N$ //NOI18N
    }

    if (cpCategorizingOptions.getTableModel().getRowCount() == 0) {

      Object[] dataArray =
          new Object[] {new Vector(Arrays.asList(Boolean.TRUE, COMPONENT_CATEGORY)), // use, component option
            new Vector(Arrays.asList(Boolean.TRUE, TYPE_CATEGORY)), // use, type option
            new Vector(Arrays.asList(Boolean.FALSE, LOCATION_CATEGORY)), // use, location option
            new Vector(Arrays.asList(Boolean.FALSE, PROPERTY_CATEGORY)), //use, property option
          };

      Vector data = new Vector(Arrays.asList(dataArray));

      cpCategorizingOptions.setValue(data);
    }
  }

  /**
   * Cell renderer showing the localized names of the categorization options.
   */
  private class CategorizationOptionsRenderer extends DefaultTableCellRenderer
  {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row,
                                                   int column)
    {

      // value is the stored ID, so TYPE is shown through the resource key
      // 'categorizationOptions.TYPE'.
      value = getString("categorizationOptions." + value.toString()); //NOI18N

      return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }
  }

  private class SpaceCheckingOptionsRenderer extends DefaultListCellRenderer
  {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getListCellRendererComponent(JList list,
                                                  Object value,
                                                  int index,
                                                  boolean isSelected,
                                                  boolean cellHasFocus)
    {

      // Each option string is shown through the resource key 'cpSpaceCheckingOptions.' plus the
      // option, for example 'cpSpaceCheckingOptions.ONLY_SPACES'.
      value = getString("cpSpaceCheckingOptions." + value.toString()); //NOI18N

      return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }
  }

  private class SpaceCheckingOptionsSettingPanel extends EnumerationParameterSettingPanel
  {

    public SpaceCheckingOptionsSettingPanel(EnumerationParameter parameter)
    {
      super(parameter);
      // Installs the localized list renderer on the parameter while its panel is built.
      parameter.setRenderer(new SpaceCheckingOptionsRenderer());
    }

    @Override
    public void setEnabled(boolean enabled)
    {

      // A request to enable is granted only if some row's column 0 is exactly SSpace.class; a
      // request to disable always passes through.
      if (enabled) {

        enabled = false;
        DefaultTableParameterModel m = propertyList.getTableModel();
        for (int i = 0; i < m.getRowCount() && !enabled; i++) {

          // For example, with rows SWall and SSpace the loop stops after the second row with
          // enabled true.
          enabled = SSpace.class == m.getValueAt(i, 0);
        }
      }

      super.setEnabled(enabled);
    }
  }

  /**
   * Created in initUiComponents on first use; transient, so it is never written with the rule.
   */
  private transient CheckSpaceGroupsEnabledListener checkSpaceGroupsEnabledListener =
      null;

  private class CheckSpaceGroupsEnabledListener implements ParameterChangedListener
  {

    public void parameterChanged(ParameterChangedEvent e)
    {

      // Always asks to enable; the panel's setEnabled narrows that to tables containing an SSpace
      // row.
      cpSpaceCheckingOptions.getSettingParameterPanel().setEnabled(true);
    }
  }

  // - Inner classes ===========================================

  // + Inner Class ===========================================
  static class WithTypeFilter extends ClassAndPropertyFilter
  {

    private static final long serialVersionUID = 7443166404077618106L;

    /**
     * Optional type restriction; null means every entity of the class is compared.
     */
    AbstractTypeFilter typeFilter = null;

    public AbstractTypeFilter getTypeFilter()
    {

      return typeFilter;
    }

    public void setTypeFilter(AbstractTypeFilter typeFilter)
    {

      this.typeFilter = typeFilter;
    }

    @Override
    public boolean accept(Entity entity)
    {

      // An entity outside the type filter counts as passing and so never causes a failure; only
      // entities matching the type go through the class and property comparison.
      boolean typeMatches = true;
      if (typeFilter != null) {

        typeMatches = typeFilter.accept(entity);
      }
      return typeMatches ? super.accept(entity) : true;
    }

    /**
     * Get the String representation of the value using the format identified by the property reference.
     *
     * @param value the Double value to format
     * @return the formatted value as String
     */
    String getFormattedValue(Double value)
    {

      // Casts assume the property is a DoublePropertyReference whose renderer delegate is a
      // FormattedTableCellRenderer; the value is formatted with that renderer's unit format.
      FormattedTableCellRenderer renderer = (FormattedTableCellRenderer)((DoublePropertyReference)getPropertyReference()).getRendererDelegate();
      return renderer.getFormat().format(value);
    }

    /**
     * Gives a string description of this filter containing
     * the operator, followed by the formatted target value.
     *
     * @return string description of this filter
     */
    @Override
    public String toString()
    {

      // For example, AT_LEAST with target 2.4 gives the operator's toString, a space, then 2.4
      // formatted by the property's format; createProblems uses this as the operator-and-limit
      // text.
      return getOperator().toString() + " " + getFormattedValue((Double)getTargetValue());
    }
  }

  private static class TotalFilter
  {

    /**
     * Maps a class-and-type FilterKey to the AndFilter that collects every row with that key.
     */
    HashMap andFilters = new HashMap();


    static class FilterKey
    {

      private final WithTypeFilter filter;

      /**
       * Cached hash, computed on first use; -1 means not yet computed.
       */
      int code = -1;


      FilterKey(WithTypeFilter filter)
      {

        this.filter = filter;
      }

      @Override
      public int hashCode()
      {

        if (code < 0) {

          // For example, class SWall with a type target T hashes the class name followed by T,
          // while a row without a type filter hashes the class name alone.
          String id =
              filter.getClazz().getName() + (filter.getTypeFilter() != null ? filter.getTypeFilter().getTargetType() : "");
          code = id.hashCode();
        }
        return code;
      }

      @Override
      public boolean equals(Object obj)
      {

        if (obj instanceof FilterKey) {

          FilterKey other = (FilterKey)obj;
          // Keys compare by their cached hash values, which are derived from class name and type
          // target.
          return other.hashCode() == hashCode();
        }
        return super.equals(obj);
      }
    }

    private void addFilter(WithTypeFilter filter)
    {

      // A new key is made per row; rows with equal keys are added to the same AndFilter.
      FilterKey key = new FilterKey(filter);
      AndFilter andFilter = (AndFilter)andFilters.get(key);

      if (andFilter == null) {

        andFilter = new AndFilter();
        andFilters.put(key, andFilter);
      }

      andFilter.addFilter(filter);
    }


  }

  static class WithTypeFilterTableModel extends DefaultTableParameterModel
  {

    /**
     * Stores each row as a one-element Vector holding a WithTypeFilter; the five visible columns
     * are views of that filter's fields.
     */
    private static final long serialVersionUID = 3257008773825703990L;

    public WithTypeFilterTableModel(String[] columnNames)
    {
      super(columnNames);
    }

    private WithTypeFilter getFilterAt(int row)
    {

      return (WithTypeFilter)dataVector.get(row).get(0);
    }

    void addRow()
    {

      // The empty Vector is cleared and filled with a new filter by insertRow.
      addRow(new Vector(1));
    }

    @Override
    public void addRow(Vector rowData)
    {

      this.insertRow(getRowCount(), rowData);
    }

    @Override
    public void insertRow(int row, Vector rowData)
    {

      // The passed row contents are replaced by a fresh WithTypeFilter whose class is copied from
      // the last row; if the class is Entity at this point, SWall is used instead.
      WithTypeFilter newFilter = new WithTypeFilter();
      if (getRowCount() > 0) { // take value from the last row

        newFilter.setClazz(getFilterAt(getRowCount() - 1).getClazz());
      }
      if (newFilter.getClazz().equals(Entity.class)) {

        newFilter.setClazz(SWall.class);
      }

      rowData.clear();
      rowData.add(newFilter);
      // The row is inserted only when the index lies within the vector's size.
      if (row <= dataVector.size()) {
        dataVector.add(row, rowData);
      }

      fireTableRowsInserted(row, row);
    }

    @Override
    public int getColumnCount()
    {

      // Always five, whatever column names were passed to the constructor.
      return N_COLUMNS;
    }

    @Override
    public String getColumnName(int column)
    {

      return super.getColumnName(column);
    }

    @Override
    public Object getValueAt(int row, int column)
    {

      // The filter sits in cell 0, which equals COMPONENT_COLUMN; a row without a filter reads as
      // null in every column, and an unknown column throws.
      WithTypeFilter filter = (WithTypeFilter)dataVector.get(row).get(COMPONENT_COLUMN);
      Object value = null;
      if (filter != null) {

        switch (column) {

          case COMPONENT_COLUMN:

            value = filter.getClazz();
            break;
          case PROPERTY_COLUMN:

            value = filter.getPropertyReference();
            break;
          case OPERATOR_COLUMN:

            value = filter.getOperator();
            break;
          case VALUE_COLUMN:

            value = filter.getTargetValue();
            break;
          case TYPE_COLUMN:

            value = filter.getTypeFilter();
            break;
          default:

            value = null;
            throw new IllegalArgumentException("Wrong column number: " + column);
        }
      }
      return value;
    }

    @Override
    public void setValueAt(Object aValue, int row, int column)
    {

      // Each edit writes straight into the row's filter, so preCheck and the component filter see
      // it on their next read.
      WithTypeFilter filter = (WithTypeFilter)dataVector.get(row).get(COMPONENT_COLUMN);

      if (filter != null) {

        switch (column) {

          case COMPONENT_COLUMN:

            filter.setClazz((Class)aValue);
            break;
          case PROPERTY_COLUMN:

            filter.setPropertyReference((PropertyReference)aValue);
            break;
          case OPERATOR_COLUMN:

            filter.setOperator((OperatorInterface)aValue);
            break;
          case VALUE_COLUMN:

            filter.setTargetValue(aValue);
            break;
          case TYPE_COLUMN:

            filter.setTypeFilter((AbstractTypeFilter)aValue);
            break;
          default:

            throw new IllegalArgumentException("Wrong column number: " + column);
        }
        // Signals an update of the whole row, because operator and value editability depend on
        // other cells of it.
        fireTableChanged(new TableModelEvent(this, row));
      }
    }

    @Override
    public boolean isCellEditable(int row, int column)
    {

      // Cells unlock from left to right: the operator only after a property is chosen, the value
      // only after an operator.
      boolean editable = true;
      switch (column) {

        case OPERATOR_COLUMN:

          editable = (getValueAt(row, PROPERTY_COLUMN) != null);
          break;
        case VALUE_COLUMN:

          editable = (getValueAt(row, OPERATOR_COLUMN) != null);
          break;
        case COMPONENT_COLUMN:
        case PROPERTY_COLUMN:
        case TYPE_COLUMN:
        default:

          editable = true;
      }
      return editable;
    }
  }

  // Define the cell renderer for the Values column.
  private static final TableCellRenderer VALUE_CELL_RENDERER =
      new DefaultTableCellRenderer()
      {

        private static final long serialVersionUID = 1L;

        @Override
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column)
        {

          // Delegates to the row's property reference so values appear in that property's format;
          // with no property the cell is drawn empty.
          PropertyReference ref = (PropertyReference)table.getValueAt(row, PROPERTY_COLUMN);
          if (ref == null) {

            return super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
          } else {

            return ref.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
          }
        }
      };

  private static final TypeCellEditor TYPE_CELL_EDITOR = new TypeCellEditor(0);

  private static final ValueCellEditor VALUE_CELL_EDITOR = new ValueCellEditor();

  private static class ValueCellEditor extends AbstractCellEditor implements
      TableCellEditor
  {

    private static final long serialVersionUID = 1L;

    /**
     * Editor of the cell last opened; getCellEditorValue reads from it, so
     * getTableCellEditorComponent must have set it first.
     */
    TableCellEditor editor = null;

    @Override
    public Object getCellEditorValue()
    {

      return editor.getCellEditorValue();
    }

    @Override
    public Component getTableCellEditorComponent(JTable table,
                                                 Object value,
                                                 boolean isSelected,
                                                 int row,
                                                 int column)
    {

      PropertyReference ref = (PropertyReference)table.getValueAt(row, PROPERTY_COLUMN);
      Class clazz = (Class)table.getValueAt(row, COMPONENT_COLUMN);
      OperatorInterface operator = (OperatorInterface)table.getValueAt(row, OPERATOR_COLUMN);
      // The property reference supplies an editor suited to the row's class and operator, and that
      // editor's component is what the table shows.
      editor = ref.getTableCellEditor(clazz, operator);
      return editor.getTableCellEditorComponent(table, value, isSelected, row, column);
    }
  }

  private static final TableCellEditor OPERATOR_CELL_EDITOR =
      new DefaultCellEditor(new JComboBox())
      {

        private static final long serialVersionUID = 1L;

        @Override
        public Component getTableCellEditorComponent(JTable table,
                                                     Object value,
                                                     boolean isSelected,
                                                     int row,
                                                     int column)
        {

          JComboBox cb = (JComboBox)getComponent();
          PropertyReference ref = (PropertyReference)table.getValueAt(row, PROPERTY_COLUMN);
          // Offers only the operators of the row's property, and an empty list when none is
          // chosen.
          Object[] operators = (ref != null ? ref.getOperators() : new Object[0]);
          cb.setModel(new DefaultComboBoxModel(operators));
          return super.getTableCellEditorComponent(table, value, isSelected, row, column);
        }
      };

  private static final TableCellEditor PROPERTY_CELL_EDITOR =
      new DefaultCellEditor(new JComboBox())
      {

        private static final long serialVersionUID = 1L;

        // Shared list refilled for each edit with the numeric properties of the row's class.
        private Vector numericProperties = new Vector();

        private JTable table;

        @Override
        public Component getTableCellEditorComponent(JTable table,
                                                     Object value,
                                                     boolean isSelected,
                                                     int row,
                                                     int column)
        {

          // The table is kept so stopCellEditing can repaint it, since a new property changes how
          // the operator and value cells render.
          this.table = table;
          JComboBox cb = (JComboBox)getComponent();
          Class clazz = (Class)table.getValueAt(row, COMPONENT_COLUMN);
          fillNumericProperties(clazz, numericProperties);
          cb.setModel(new DefaultComboBoxModel(numericProperties));
          return super.getTableCellEditorComponent(table, value, isSelected, row, column);
        }

        @Override
        public boolean stopCellEditing()
        {

          boolean returnValue = super.stopCellEditing();
          if (table != null) {

            table.repaint();
          }
          return returnValue;
        }
      };
}
