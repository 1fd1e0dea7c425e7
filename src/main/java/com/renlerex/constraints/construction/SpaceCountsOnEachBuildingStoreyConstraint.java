/*
 * Checks that every building storey holds the required number of spaces by matching its spaces
 * against a table of storey, classification, type, name and number requirements. preCheck turns
 * the table rows into merged entries in requiredCounts. check runs once per storey: it files each
 * space under the first entry it fits, compares group sizes with the required counts and reports
 * too many, too few, none or extra spaces. postCheck rewrites the extra-space comments and clears
 * the entries so the next run rebuilds them. readObject upgrades tables and space-group settings
 * stored in older layouts, and getReportParameters builds a separate per-storey count table over
 * the whole model, with columns chosen by the useSpaceType and useSpaceName flags that
 * parameterChanged resets.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.ClassificationParameter;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Category;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.ui.AbstractComboBoxPanelModel;
import com.renlerex.sae.ui.ComboBoxPanelCellEditor;
import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.sae.ui.ParameterChangedListener;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.checkingplugin.rule.problems.ProblemFactory;
import com.renlerex.saf.plugins.checkingplugin.rule.ui.SpaceNameListModel;
import com.renlerex.saf.plugins.checkingplugin.rule.ui.SpaceNumberListModel;
import com.renlerex.saf.plugins.checkingplugin.rule.ui.SpaceTypeListModel;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

@ExtensionInterface
public final class SpaceCountsOnEachBuildingStoreyConstraint extends DefaultRule implements EntityFilterInterface,
    ParameterChangedListener {
  /**
   * Kept fixed so that streams written earlier still deserialize into this class; readObject then
   * converts older field layouts.
   */
  static final long serialVersionUID = -520828974388839565L;
  /**
   * Required counts, one row per storey, classification, type, name and number.
   */
  private transient Vector<Vector<Object>> requiredCounts;
  /**
   * Whether the report shows a space type column.
   */
  private transient boolean useSpaceType = false;
  /**
   * Whether the report shows a space name column.
   */
  private transient boolean useSpaceName = false;
  /**
   * Version of the serialized format.
   */
  public int versionInStream = 1;

  /**
   * The six columns are addressed by index 0 to 5 in preCheck, readObject,
   * convertDataSourceSolution and initUiComponents, so their order must not change.
   */
  private TableParameter cpReqValues = 
      new TableParameter(this, "requiredValues", new String[] { "buildingStorey", "spaceClassi", "spaceType",
          "spaceName", "spaceNumber", "count" });

  /**
   * check and getReportParameters compare the selected item against these exact strings, and the
   * renderer looks up their display names under spaceGroupsCheck.<option>.NAME.
   */
  private static Object[] spaceGroupOptions = 
      new Object[] { "NO_SPACE_GROUPS", "ALSO_SPACEGROUPS", "ONLY_SPACEGROUPS" };
  /**
   * Should space groups be included in the check or not?<br>
   *   NO_SPACE_GROUPS<br>
   *   ALSO_SPACEGROUPS<br>
   *   ONLY_SPACEGROUPS
   */
  private EnumerationParameter cpSpaceGroupsCheck = 
      new EnumerationParameter(this, "spaceGroupsCheck", spaceGroupOptions);

  /**
   * Used in check to classify each space and in initUiComponents to edit column 1. When it is
   * unset, spaces count as "Undefined", and preCheck reports a missing classification if any row
   * names a specific one.
   */
  private ClassificationParameter rpClassification = new ClassificationParameter(this, "rpClassification");

	/**
	 * Constructor
	 */
	public SpaceCountsOnEachBuildingStoreyConstraint() {
		super();
		// Set here and again in readObject, because deserialization does not run this constructor.
		cpReqValues.setDataSourceRequirement(DataSourceRequirements.SPACE_LIST);
	}

	// returns the checked class
	protected Class<?> getCheckedClass() {
		// check casts each entity it receives to SBuildingStorey, so the checked class must stay
		// the storey type.
		return SBuildingStorey.class;
	}

	/**
   * Returns the entity filter for the rule.
   * 
   * @return The EntityFilterInterface
   */
	@Override
	public EntityFilterInterface getEntityFilter() {
		// Return this class for the entity filter that is used to choose which
		// components to pass to this rule for checking
		return this;
	}

	/**
	 * Accepts every component in this rule.
	 * 
	 * @param entity The component to be evaluated
	 * 
	 * @return True if the given component is accepted, false otherwise
	 */
	@Override
	public boolean accept(Entity entity) {
		return true;
	}

	/**
	 * Reads the serialized rule and converts parameters stored by older versions.
	 * 
	 * @param in The <CODE>ObjectInputStream</CODE> from which the 
	 * serialized object is read
	 */
	private void readObject(java.io.ObjectInputStream in) {
	  ObjectInputStream.GetField fields;
	  ObjectStreamClass objectStreamClass;
    try {
      // Fields are read by name so that streams with older or missing fields still load. Field
      // initializers and the constructor do not run during deserialization, so every parameter
      // must be restored or recreated here.
      fields = in.readFields();
      objectStreamClass = fields.getObjectStreamClass();
      rpClassification = (ClassificationParameter) fields.get("rpClassification", null);

      // Streams without this field get a fresh, unset classification parameter.
      if (rpClassification == null) rpClassification = new ClassificationParameter(this, "rpClassification");

      cpReqValues = (TableParameter)fields.get("cpReqValues", null);
      // A stream without versionInStream yields 0, which marks the oldest layout.
      versionInStream = fields.get("versionInStream", 0);

      // Oldest layout: the table is rebuilt with the six current columns and the same row count,
      // and only the old column 2 is copied, into column 3. The version is then raised to 1.
      if (versionInStream < 1) {
        DefaultTableParameterModel dtpm = null;
        dtpm = cpReqValues.getTableModel();
        // The old parameter is detached before its replacement is created under the same name
        // "requiredValues".
        this.removeControlParameter(cpReqValues);
        cpReqValues = new TableParameter(this, "requiredValues", new String[] 
            { "buildingStorey", "spaceClassi","spaceType", "spaceName", "spaceNumber", "count" });
        DefaultTableParameterModel dtpm2 = cpReqValues.getTableModel();
        dtpm2.setRowCount(dtpm.getRowCount());
        for (int i=0;i<dtpm.getRowCount();i++) {
          dtpm2.setValueAt(dtpm.getValueAt(i,2), i, 3);
        }
        versionInStream = 1;
      }

      if (cpReqValues == null) cpReqValues = (TableParameter)fields.get("cpReqValues", null);

      // A null table gets an empty one. A table with fewer than six columns predates the
      // classification column: each row is rebuilt with "*" inserted at index 1 and old columns 1
      // to 4 shifted to 2 to 5, so [F1, a, b, c, 4] becomes [F1, *, a, b, c, 4].
      if (cpReqValues == null) {
        cpReqValues = new TableParameter(this, "requiredValues", new String[] 
            { "buildingStorey", "spaceClassi", "spaceType", "spaceName", "spaceNumber", "count" });
      } else if (cpReqValues.getTableModel().getColumnCount() < 6) {
        ArrayList<Vector<Object>> oldData = new ArrayList<Vector<Object>>();
        for (int i = 0; i < cpReqValues.getTableModel().getRowCount(); i++) {
          Vector<Object> row = new Vector<Object>();
          row.add(0, cpReqValues.getTableModel().getValueAt(i, 0));
          row.add(1, "*");
          row.add(2, cpReqValues.getTableModel().getValueAt(i, 1));
          row.add(3, cpReqValues.getTableModel().getValueAt(i, 2));
          row.add(4, cpReqValues.getTableModel().getValueAt(i, 3));
          row.add(5, cpReqValues.getTableModel().getValueAt(i, 4));
          oldData.add(row);
        }
        // Rows are buffered first because the old parameter is removed before the new table is
        // filled.
        this.removeControlParameter(cpReqValues);
        cpReqValues = new TableParameter(this, "requiredValues", new String[] 
            { "buildingStorey", "spaceClassi", "spaceType", "spaceName", "spaceNumber", "count" });
        DefaultTableParameterModel dtpm2 = cpReqValues.getTableModel();
        for (int i = 0; i < oldData.size(); i++) {
          dtpm2.addRow(oldData.get(i));
        }
      }

      // Default when the stream carries no boolean setting: space groups are checked.
      boolean checkSpaceGroups = true;

      // Older streams store the boolean cpCheckSpaceGroups. Its value is carried over, and the old
      // parameter is detached from the rule.
      if (objectStreamClass.getField("cpCheckSpaceGroups") != null) {
        BooleanParameter cpCheckSpaceGroups = (BooleanParameter) fields.get("cpCheckSpaceGroups", null);
        checkSpaceGroups = cpCheckSpaceGroups.getBooleanValue();
        this.removeControlParameter(cpCheckSpaceGroups);
      }

      // A stored enumeration is kept as is. Otherwise a new one is made and set to NO_SPACE_GROUPS
      // only when the boolean said false; in every other case its default selection is left.
      if (objectStreamClass.getField("cpSpaceGroupsCheck") != null) {
        cpSpaceGroupsCheck = (EnumerationParameter) fields.get("cpSpaceGroupsCheck", null);
      } else {
        cpSpaceGroupsCheck = new EnumerationParameter(this, "spaceGroupsCheck", spaceGroupOptions);
        if (!checkSpaceGroups) cpSpaceGroupsCheck.getEnumValue().setSelectedItem("NO_SPACE_GROUPS");
      }

      // Reapplied for the same reason as in the constructor.
      cpReqValues.setDataSourceRequirement(DataSourceRequirements.SPACE_LIST);
    } catch (Throwable e) {
      // readObject declares no checked exceptions, so any failure, including an IOException from
      // readFields, is rethrown unchanged through sneakyThrow.
      throw sneakyThrow(e);
    }
	}

	/**
	 * Initializes the UI components of the rule
	 */
	protected void initUiComponents() {
	  // The column classes select the default editors registered below by class. That gives column
	  // 0 a storey combo, column 1 the classification editor and columns 2 to 4 the type, name and
	  // number list editors, while the count column keeps the table's handling of Integer.
	  cpReqValues.getTableModel().setColumnClass(0, SBuildingStorey.class);
	  cpReqValues.getTableModel().setColumnClass(1, Classification.class);
	  cpReqValues.getTableModel().setColumnClass(2, SpaceTypeListModel.class);
	  cpReqValues.getTableModel().setColumnClass(3, SpaceNameListModel.class);
	  cpReqValues.getTableModel().setColumnClass(4, SpaceNumberListModel.class);
	  cpReqValues.getTableModel().setColumnClass(5, Integer.class);
	  
	  // The cast requires the parameter's setting panel to be a TableParameterSettingPanel.
	  JTable table = ((TableParameterSettingPanel) cpReqValues.getSettingParameterPanel()).getTable();
	  
	  // The same model instance is passed as both model arguments of the combo editor.
	  StoreyListModel slm = new StoreyListModel();
	  TableCellEditor editClassification = rpClassification.getClassificationTableCellEditor();
	  table.setDefaultEditor(Classification.class, editClassification);
	  
	  table.setDefaultEditor(SpaceTypeListModel.class, 
	      ConstraintUtils.getSpaceTypeCellEditor());
    table.setDefaultEditor(SpaceNameListModel.class, 
        ConstraintUtils.getSpaceNameCellEditor());
    table.setDefaultEditor(SpaceNumberListModel.class, 
        ConstraintUtils.getSpaceNumberCellEditor());
    table.setDefaultEditor(SBuildingStorey.class, new ComboBoxPanelCellEditor(slm, 
        slm, true));
    
		// Shows each option through its localized text, looked up under
		// spaceGroupsCheck.<option>.NAME, instead of the raw option string.
		cpSpaceGroupsCheck.setRenderer (new DefaultListCellRenderer() {
      private static final long serialVersionUID = 1L;

      @Override
      public Component getListCellRendererComponent(JList list,
                                                    Object value,
                                                    int index,
                                                    boolean isSelected,
                                                    boolean cellHasFocus) {
        return super.getListCellRendererComponent (list, getString ("spaceGroupsCheck." + value + ".NAME"),
                                                   index, isSelected, cellHasFocus);
      }
    });

	}
	
	/**
	 * Any parameter change resets both column flags. preCheck and getReportParameters set them
	 * again from the current table rows.
	 */
	public void parameterChanged(ParameterChangedEvent event) {
    useSpaceName = false;
    useSpaceType = false;
  }
	
	/**
	 * Collects the required counts from the requirement table. Each entry is a vector of
	 * storey name, classification, type, name, number (Strings) and count (Integer).
	 */
	@Override
	public void preCheck() {
    // requiredCounts is transient and postCheck only clears it, so it is created on first use,
    // including after deserialization.
    if (requiredCounts == null) {
      requiredCounts = new Vector<>();
    }
    // When no classification scheme is set, one row whose classification is not a match-any value
    // is enough to report a missing-classification problem. The loop stops at the first such row,
    // so at most one problem is created.
    if (rpClassification.getClassification() == null) {
      DefaultTableParameterModel dtpm = cpReqValues.getTableModel();
      for (int i = 0; i < dtpm.getRowCount(); i++) {
        if (! ConstraintUtils.isMatchAnyString((String)dtpm.getValueAt(i,1))) {
          ProblemFactory.createMissingClassificationProblem(this, rpClassification);
          break;
        }
      }
    }
    
    Model model = getTargetModel();
    SBuildingStorey store = null;
    
    String classificationString = null;
    String typeString = null;
    String nameString = null;
    
    String numberString = null;
    
    Integer count = null;
    
    DefaultTableParameterModel dtpm = cpReqValues.getTableModel();
    // All per-row values are reset at the start of each row, so a row that fails part-way cannot
    // reuse values from the previous row.
    for (int i = 0; i < dtpm.getRowCount(); i++) {
      store = null;
      classificationString = null;
      typeString = null;
      nameString = null;
      numberString = null;
      count = null;
      // The trimmed storey cell is stored as the entry key, so check later re-matches this text
      // against each storey rather than using the storey found here.
      String currentStoreFullName = (String) dtpm.getValueAt(i, 0);
      if (currentStoreFullName != null) {
        currentStoreFullName = currentStoreFullName.trim();
      }
      // This search only decides whether the text matches at least one storey in the target model;
      // rows that match none are dropped.
      Enumeration buildingStoreys = model.getEntities(SBuildingStorey.class);
      while (buildingStoreys.hasMoreElements()) {
        SBuildingStorey currentStore = (SBuildingStorey) buildingStoreys.nextElement();
        if (matchesStoreyName (currentStore, currentStoreFullName))
        {
          store = currentStore;
          break;
        }
      }
      
      if (store != null) {
        boolean relevantInput = false;
        // Any exception, such as a non-numeric count string, is printed, and the row is then
        // judged by whatever values were set before the failure.
        try {
          classificationString = (String)dtpm.getValueAt(i, 1);
          typeString = (String)dtpm.getValueAt(i, 2);
          nameString = (String)dtpm.getValueAt(i, 3);
          numberString = (String)dtpm.getValueAt(i, 4);
          
          if (classificationString == null) classificationString = "";
          if (typeString == null) typeString = "";
          if (nameString == null) nameString = "";
          if (numberString == null) numberString = "";
          
          // A row counts only if at least one of the four descriptive cells is non-empty before
          // trimming.
          if (! classificationString.isEmpty()) relevantInput = true;
          if (! typeString.isEmpty()) relevantInput = true;
          if (! nameString.isEmpty()) relevantInput = true;
          if (! numberString.isEmpty()) relevantInput = true;
          
          // Non-blank type or name text switches on the matching report column.
          if (! typeString.trim().isEmpty()) {
            useSpaceType = true;
          }
          if (! nameString.trim().isEmpty()) {
            useSpaceName = true;
          }
          
          // The value -1 stays when the count cell is neither Integer nor String, or when it fails
          // to parse, so the row is discarded by the count test below. For example "3" becomes 3,
          // while "x" leaves -1.
          count = -1;
          if (dtpm.getValueAt(i, 5) instanceof Integer) count = (Integer)dtpm.getValueAt(i, 5);
          else if (dtpm.getValueAt(i, 5) instanceof String) count = 
                  Integer.parseInt((String)dtpm.getValueAt(i, 5));  
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        // Rows with a count of 0 or less are ignored. Values are trimmed before storing, so check
        // compares trimmed requirements with trimmed space data.
        if (relevantInput && (count != null) && (count.intValue() > 0)) {
          addRequiredCount(currentStoreFullName, classificationString.trim(), typeString.trim(), nameString.trim(), 
              numberString.trim(), count);
        }
      }
    }
	}
	
	/**
	 * Uses the storey's name attribute, falling back to its display name when that is null. The
	 * requirement text is passed as the second argument to Operators.MATCHES, so the result
	 * follows that operator's semantics.
	 */
	private boolean matchesStoreyName (SBuildingStorey store, String name)
  {
    String storeyName = store.name.getStringValue ();
    if (storeyName == null)
      storeyName = store.getDisplayName ();
    
    return Operators.MATCHES.accept (storeyName, name);
  }

	/**
	 * Adds the required count from the parameter
	 * @param store The name of the storey.
	 * @param classification The classification of the space.
	 * @param type The type of the space.
	 * @param name The name of the space.
	 * @param number The number of the space.
	 * @param count The amount of spaces required.
	 */
	private void addRequiredCount(String store, String classification, String type, String name, String number, Integer count) {
		// Loop through the list of required counts
		Enumeration enumer = requiredCounts.elements();
		Vector<Object> vect = null;
		boolean dataFound = false;
		// Looks for an existing entry with the same storey key whose four descriptive fields are
		// each empty or equal to the new values; the first such entry absorbs the new count. An
		// empty field in the existing entry matches anything, but not the reverse: [F1, "", "",
		// Office, "", 2] followed by [F1, A, "", Office, "", 3] gives one entry of 5, while the
		// same rows in the opposite order stay two entries.
		while (enumer.hasMoreElements()) {
			vect = (Vector<Object>) enumer.nextElement();
			// Storey keys are compared as exact text, so "F1" and "f1" stay separate entries even
			// if both match the same storey.
			if (! vect.get(0).equals(store)) continue;
			
			boolean conditionMatch = false;
			
			boolean occur = false;
			if (vect.get(1).equals("")) occur = true;
			else if (vect.get(1).equals(classification)) occur = true;
      if (occur) conditionMatch = true;
      else continue;

      occur = false;
      if (vect.get(2).equals("")) occur = true;
      else if (vect.get(2).equals(type)) occur = true;
      if (occur) conditionMatch = true;
      else continue;
      
      occur = false;
      if (vect.get(3).equals("")) occur = true;
      else if (vect.get(3).equals(name)) occur = true;
      if (occur) conditionMatch = true;
      else continue;
      
      occur = false;
      if (vect.get(4).equals("")) occur = true;
      else if (vect.get(4).equals(number)) occur = true;
      if (occur) conditionMatch = true;
      else continue;
      
      // Reached only when all four fields passed, because each mismatch continues with the next
      // entry.
      if (conditionMatch) {
        int existingCount = ((Integer)vect.get(5)).intValue();
        existingCount += count.intValue();
        vect.set(5, new Integer (existingCount));
        dataFound = true;
        break;
      }
		}
		
		// No compatible entry was found, so the requirement becomes a new entry with fields in the
		// fixed order storey, classification, type, name, number, count.
		if (!dataFound) {
			vect = new Vector<Object>();
			vect.add(0, store);
			vect.add(1, classification);
      vect.add(2, type);
      vect.add(3, name);
			vect.add(4, number);
			vect.add(5, count);
			requiredCounts.add(vect);
		}
	}

	/**
	 * Adds the additional cautions to the problem category
	 */
	@Override
	public void postCheck() {
    // Clearing here makes the next preCheck rebuild the entries from the current table instead of
    // merging into old counts.
    requiredCounts.clear ();
    Collection<Category> categories = getCategories ();
    Iterator<Category> iterator = categories.iterator();
    
    // In each top-level category, only the first sub-category whose name equals the plain
    // extraSpacesSubCat text is visited. Every problem in it gets a new comment built from the
    // category name, the number of involved entities minus one, and the problem name.
    while (iterator.hasNext ()) {
      Category category = iterator.next();
      Set<Category> subCategories = category.getSubCategories ();
      Iterator<Category> subCategoryIterator = subCategories.iterator();
      while (subCategoryIterator.hasNext ()) {
        Category subCategory = subCategoryIterator.next();
        if (subCategory.getName ().equals (getString ("extraSpacesSubCat"))) {
          Set<Problem> problems = subCategory.getIssues ();
          Iterator<Problem> problemIterator = problems.iterator();
          while (problemIterator.hasNext ()) {
            Problem problem = problemIterator.next();
            // The minus one leaves out the storey, which each extra-space problem carries in
            // addition to its space.
            problem.setGeneratedComment (getString ("extraSpacesDesc",
                new Object[] { category.getName(), 
              String.valueOf (problem.getAllInvolvedEntities().size() - 1), problem.getName(), "" }));
          }
          break;
        }
      }
    }
	}

	/**
	 * Determines whether the rule can be evaluated.
	 * 
	 * @return True if there is no irrelevance comment, i.e. the model has building storeys
	 * and spaces and the requirement table has rows
	 */
	@Override
	public boolean isEvaluationPossible() {
		// Evaluation depends only on getIrrelevantComment, so any condition added there also
		// blocks evaluation.
		String comment = getIrrelevantComment();
		return comment.isEmpty();
	}
	
	/**
   * Generates the irrelevance comment of the constraint: no building storeys, no spaces
   * or no rows in the requirement table.
   * 
   * @return String comment if there is a problem, otherwise an empty string
   */
  public String getIrrelevantComment() {
    String comment = "";
    // The checks run in this order and only the first failing one produces the comment: no
    // storeys, then no spaces, then an empty requirement table.
    if (getTargetModel().getComponentCount(SBuildingStorey.class, true) == 0) {
      comment = getString("IRRELEVANT.NoStoreys");
    } else if (getTargetModel().getComponentCount(SSpace.class, true) == 0) {
      comment = ConstraintUtils.getCommonIrrelevantComment(false, 
          new Class[] {SSpace.class});
    }  else if (this.cpReqValues.getTableModel().getRowCount() == 0) {
      // No rows in the specified requirement values, something is wrong.
      comment = getString("IRRELEVANT.NoRows");
    }
    return comment;
  }

	/**
	 * Checks, if  the amounts of spaces for a Building Storey were ok. Otherwise,
	 * a problem is generated
	 * 
	 * @param component The component to be checked.
	 */
	public void check(Entity component) {
		// Each call handles one storey and compares its contained spaces with the entries preCheck
		// built; preCheck must run first, since requiredCounts is created there.
		SBuildingStorey storey = (SBuildingStorey)component;
		
		// List to hold found type of spaces
		ArrayList<StoreySpaceGroup> groups = new ArrayList<StoreySpaceGroup>();
		// List to hold type of spaces not found from required counts
		ArrayList<SSpace> extraSpaces = new ArrayList<SSpace>();
		
		// NO_SPACE_GROUPS drops group spaces, ONLY_SPACEGROUPS drops ordinary spaces, and
		// ALSO_SPACEGROUPS keeps both.
		boolean countGroups = true;
		if (cpSpaceGroupsCheck.getEnumValue ().getSelectedItem ().equals ("NO_SPACE_GROUPS"))
		  countGroups = false;
		boolean countNonGroups = true;
		if (cpSpaceGroupsCheck.getEnumValue ().getSelectedItem ().equals ("ONLY_SPACEGROUPS"))
		  countNonGroups = false;
		// Each contained space that passes the filter is either counted toward exactly one
		// requirement or collected as an extra space.
		for (SSpace space: storey.<SSpace>getRelated (SContains.class, true, SSpace.class))
    {
		  boolean countedSpace = false;
		  boolean isGroup = space.isSpaceGroup ();
		  if ((isGroup && (! countGroups)) || ((! isGroup) && (! countNonGroups)))
		    continue;
		  //Structure of vector: (0) storey, (1) classification, (2) type, (3) name, (4) number, (5) count
      Classification classification = rpClassification.getClassification();
      String spaceClassification = null;
      if (classification != null)
        spaceClassification = classification.getClassification(space);
      // A space gets "Undefined" when no scheme is set or the scheme yields no value, so a
      // required classification then matches only if isValueIncluded accepts it against that text.
      if (spaceClassification == null) 
        spaceClassification = "Undefined";
      String spaceType = space.getType(true);
		  String spaceName = space.name.getStringValue();
      String spaceNumber = space.spaceNumber.getStringValue();
		  
		  // Missing values become empty and present ones are trimmed, in line with the trimmed
		  // requirement fields.
		  if (spaceType == null) spaceType = "";
		  else spaceType = spaceType.trim();
		  
		  if (spaceName == null) spaceName = "";
		  else spaceName = spaceName.trim();
		  
		  if (spaceNumber == null) spaceNumber = "";
		  else spaceNumber = spaceNumber.trim();

		  // These hold the fields of the entry being tested and, after the loop, of the entry that
		  // matched. They are used only when countedSpace is true.
		  String requiredClassification = "";
      String requiredType = "";
      String requiredName = "";
      String requiredNumber = "";
		  // Entries are tried in requiredCounts order and the first full match wins, so a space
		  // that fits several requirements is counted only for the earliest one.
		  for (Vector<Object> entry : requiredCounts)
      {
        if (! matchesStoreyName (storey, (String)entry.get (0))) // Storey not matching
          continue;
        
        requiredClassification = (String)entry.get (1);
        requiredType = (String) entry.get (2);
        requiredName = (String) entry.get (3);
        requiredNumber = (String) entry.get (4);
        
        // These four flags test, in order, classification, type, name and number. An empty
        // required field matches any space value; otherwise ConstraintUtils.isValueIncluded
        // decides.
        boolean hasMatchingType =(ConstraintUtils.isValueIncluded(requiredClassification, spaceClassification, false));
        if (requiredClassification.isEmpty()) hasMatchingType = true;
        boolean hasMatchingName = (ConstraintUtils.isValueIncluded(requiredType, spaceType, false));
        if (requiredType.isEmpty()) hasMatchingName = true;
        boolean hasMatchingNumber = (ConstraintUtils.isValueIncluded(requiredName, spaceName, false)); 
        if (requiredName.isEmpty()) hasMatchingNumber = true;
        boolean hasMatchingProperty = (ConstraintUtils.isValueIncluded(requiredNumber, spaceNumber, false));
        if (requiredNumber.isEmpty()) hasMatchingProperty = true;
        
        if (hasMatchingType && hasMatchingName && hasMatchingNumber && hasMatchingProperty)
        {
          countedSpace = true;
          break;
        }
      }
        
		  // Spaces are grouped by storey plus the matched entry's four fields, so each group
		  // corresponds to one requirement entry.
		  if (countedSpace)
		  {
  			// Compare found type of spaces against required ones
  		  boolean found = false;
  		  StoreySpaceGroup foundGroup = null;
  		  for (StoreySpaceGroup group : groups)
  		  {
  		    if (group.matches (storey, requiredClassification, requiredType, requiredName, requiredNumber))
  			  {
  			    group.addSpace (space);
  			    found = true;
  			    foundGroup = group;
  					break;
  				}
  			}
			
  			// If no group for the requirement exists yet, start a new one with this space
  			if (!found) 
  			  foundGroup = new StoreySpaceGroup(storey, requiredClassification, requiredType, 
  		      requiredName, requiredNumber, space);
  		    
  			// A new group is created only when no existing group matches, and it already holds the
  			// space passed to its constructor.
  			if (!found) groups.add (foundGroup);
  	  } 
		  else extraSpaces.add(space);
		}
		
		
		// Loop through counted spaces
		// Compare found counts to the required ones to determine if there were too few
		// or too many spaces
		for (Vector<Object> t : requiredCounts)
		{
		  // Second pass: for each entry whose storey text matches this storey, the group with the
		  // same fields gives the found count, which is 0 when no group formed.
		  String requiredClassification = (String)t.get (1);
      String requiredType = (String) t.get (2);
      String requiredName = (String) t.get (3);
      String requiredNumber = (String) t.get (4);
      int originalRequiredCount = ((Integer) t.get (5)).intValue();
      
      int foundSpaces = 0;
		  if (!matchesStoreyName (storey, (String)(t.get (0))))
		    continue;
		    
		  // For example, with 3 required: 5 found reports too many, 0 found reports none, 2 found
		  // reports too few, and 3 found reports nothing.
		  StoreySpaceGroup foundGroup = null;
		  for (StoreySpaceGroup group : groups)
      {
        if (group.matches (storey, requiredClassification, requiredType, requiredName, requiredNumber))
        {
          foundSpaces = group.getSpaceCount ();
          foundGroup = group;
          break;
        }
      }
		  
		  // An empty set is used when no group exists, so the report methods can iterate without a
		  // null test.
		  HashSet<SSpace> spaces = new HashSet<SSpace> ();
      if (foundGroup != null)
        spaces = foundGroup.getSpaces ();
      
    	// Report problems. First report too many spaces.
		  if (foundSpaces > originalRequiredCount)
		    reportTooManySpaces(requiredClassification, storey, requiredType, requiredName, requiredNumber, 
          foundSpaces, originalRequiredCount, spaces);
      
      // Then report missing or too few spaces.
      if ((foundSpaces < originalRequiredCount) && (foundSpaces == 0))
        reportNoSpaces(requiredClassification, storey, requiredType, requiredName, requiredNumber, 
            foundSpaces, originalRequiredCount, spaces);
      else if (foundSpaces < originalRequiredCount)
        reportTooFewSpaces(requiredClassification, storey, requiredType, requiredName, requiredNumber, 
            foundSpaces, originalRequiredCount, spaces);
		  
			spaces = null;
		} 

		// Report the extra spaces that were not found in the required counts list.
		for (SSpace aExtra :extraSpaces)
			reportExtraSpace(storey, aExtra);
	}

	// Report that there were too many spaces on a storey
	private void reportTooManySpaces(String classification, SBuildingStorey storey, String type, String name, String number, int foundCount, int requiredCount, HashSet<?> spaces) {
		ProblemCategory category;
		Problem problem;
		
		String referenceString = spaceLabel (type, name, number, classification);
		
		// Arguments 0 to 4 are the storey display name, required count, space label, found count
		// and classification, used as placeholders by the localized texts.
		Object[] arguments = { storey.getDisplayName(), String.valueOf(requiredCount),
				referenceString, String.valueOf(foundCount), classification};

		// Add problem category of storey
		category = getCategory(storey.toString());
		// The storey category is looked up by storey.toString() and shared with the other report
		// methods, so its name is overwritten by whichever report runs last for that storey.
		category.setName(getString("tooManySpacesCat", arguments));

		// Add problem sub category for space.
		ProblemCategory subCategory = getCategory("tooManySpaces" + storey.toString());
		// The sub-category key combines the report kind with the storey, so all too-many problems
		// of a storey collect under one sub-category.
		subCategory.setName(getString("tooManySpacesSubCat", arguments));
		category.addSubCategory(subCategory);
		
		// Create the actual problem.
		problem = createProblem("tooManySpaces" + arguments[0] + referenceString, IssueSeverity.MAJOR);
		// The problem identity was built from the kind, the storey display name and the label.
		problem.setName(getString("tooManySpacesName", arguments));
		problem.setGeneratedComment(getString("tooManySpacesDesc", arguments));

		// The storey is added first, and the grouped spaces follow as information-only entities.
		problem.addEntity(storey);
		
		Iterator<?> iterator = spaces.iterator();
		SSpace current = null;
    while (iterator.hasNext ()) {
      current = (SSpace)iterator.next ();
      problem.addEntity (current);
      problem.assignDecisionState (current, DecisionState.INFORMATION);
    }
		subCategory.addIssue(problem);
		
	}
	
	// Report that there were too few spaces on a storey
	private void reportTooFewSpaces (String classification, SBuildingStorey storey, String type, String name, 
	    String number, int foundCount, int requiredCount, HashSet<?> spaces) {
	  
		ProblemCategory category;
		Problem problem;
		
		String referenceString = spaceLabel (type, name, number, classification);
		
		Object[] arguments = { storey.getDisplayName(), String.valueOf(requiredCount),
				referenceString, String.valueOf(foundCount), classification};

		// Add problem category of storey
		category = getCategory(storey.toString());
		// Same layout as reportTooManySpaces with the tooFew texts; the tooFewSpaces prefix keeps
		// these problems apart from too-many problems with the same label.
		category.setName(getString("tooFewSpacesCat", arguments));

		// Add problem sub category for space.
		ProblemCategory subCategory = getCategory("tooFewSpaces" + storey.toString());
		subCategory.setName(getString("tooFewSpacesSubCat", arguments));
		category.addSubCategory(subCategory);
		
		// Create the actual problem.
		problem = createProblem("tooFewSpaces" + arguments[0] + referenceString, IssueSeverity.MAJOR);
		problem.setName(getString("tooFewSpacesName", arguments));
		problem.setGeneratedComment(getString("tooFewSpacesDesc", 
		    arguments));

		// The fewer-than-required spaces that were found are attached for reference, each with an
		// information decision state.
		problem.addEntity(storey);
		
		Iterator<?> iterator = spaces.iterator();
		SSpace current = null;
    while (iterator.hasNext ()) 
    {
      current = (SSpace)iterator.next ();
      problem.addEntity (current);
      problem.assignDecisionState (current, DecisionState.INFORMATION);
    }
		subCategory.addIssue(problem);
		
	}
	
	// Report that there were no required spaces on a storey
private void reportNoSpaces (String classification, SBuildingStorey storey, String type, String name, 
	    String number, int foundCount, int requiredCount, HashSet<?> spaces) {
	  
		ProblemCategory category;
		Problem problem;
		
		String referenceString = spaceLabel (type, name, number, classification);
		
		Object[] arguments = { storey.getDisplayName(), String.valueOf(requiredCount),
				referenceString, String.valueOf(foundCount), classification};
		
		// Add problem category of storey
		category = getCategory(storey.toString());
		// Called with foundCount 0. spaces is then empty, since any group holds at least one
		// space, so the problem carries only the storey.
		category.setName(getString("noSpacesCat", arguments));

		// Add problem sub category for space.
		ProblemCategory subCategory = getCategory("noSpaces" + storey.toString());
		subCategory.setName(getString("noSpacesSubCat", arguments));
		category.addSubCategory(subCategory);
		
		// Create the actual problem.
		problem = createProblem("noSpaces" + arguments[0] + referenceString, IssueSeverity.MAJOR);
		problem.setName(getString("noSpacesName", arguments));
		problem.setGeneratedComment(getString("noSpacesDesc", 
		    arguments));

		problem.addEntity(storey);
		
		Iterator<?> iterator = spaces.iterator();
		SSpace current = null;
    while (iterator.hasNext ()) 
    {
      current = (SSpace)iterator.next ();
      problem.addEntity (current);
      problem.assignDecisionState (current, DecisionState.INFORMATION);
    }
		subCategory.addIssue(problem);
		
	}

	// Report that a space is on a storey although no rules for that space type exist
	private void reportExtraSpace (SBuildingStorey storey, SSpace space) {
		ProblemCategory category;
		Problem problem;
		// The label uses the space's own type and its name from ConstraintUtils.getSpaceName, not
		// any requirement fields.
		String type = space.getType(true);
		String name = ConstraintUtils.getSpaceName(space);
		
		
		String referenceString = spaceLabel (type, name, "", "");
		
		// There are only four arguments; the required and found count slots are empty because no
		// requirement applies.
		Object[] arguments = { storey.getDisplayName(), "",
				referenceString, ""};

		// Add problem category of storey
		category = getCategory(storey.toString());
		category.setName(getString("extraSpacesCat", arguments));

		// Add problem sub category, space type as name
		ProblemCategory subCategory = getCategory("extraSpaces" + storey.toString());
		subCategory.setName(getString("extraSpacesSubCat", arguments));
		category.addSubCategory(subCategory);
		
		// Create the actual problem.
		problem = createProblem("extraSpaces" + arguments[0] + referenceString, IssueSeverity.MAJOR);
		problem.setName(getString("extraSpacesName", arguments));
		problem.setGeneratedComment(getString("extraSpacesDesc",
		    arguments));
				
		// Storey first, then the space; postCheck counts on this pair when it reports involved
		// entities minus one.
		problem.addEntity(storey);
		problem.addEntity(space);
		subCategory.addIssue(problem);
	}
	
	
	
	/**
	 * Picks the first usable text: a name that is non-empty after trimming, then a non-empty type,
	 * then a non-empty number, then the classification unless it is a match-any value, and finally
	 * the undefined-type text. For example type "Office", name " " and number "101" give "Office".
	 */
	private String spaceLabel (String type, String name, String number, String classification) {
	  String referenceString = "";
	  if ((name != null) && (name.trim().length() > 0)) referenceString = name;
	  else if ((type != null) && (type.length() > 0)) referenceString = type;  
	  else if ((number != null) && (number.length() > 0)) referenceString = number;
	  if ((referenceString.length() == 0) && (! ConstraintUtils.isMatchAnyString (classification)))
	    referenceString = classification;
	  if (referenceString.length() == 0) referenceString = ConstraintUtils.getUndefinedType();
	  return referenceString;
	}
	
	/**
	 * Builds header names for 3 or 4 columns: Storey first, Count last, and the type and/or name
	 * column in between as the flags decide. With neither flag, column 1 is SpaceType, and with
	 * both the order is Storey, SpaceType, SpaceName, Count. The second array holds column classes
	 * and stays all null.
	 */
	private Vector<String[]> buildReportHeaders (int columns) {
	  String[] columnNames = new String[columns];
	  String[] classes = new String[columns];
	    if (useSpaceType) {
	      columnNames[1] = "SpaceType";
	      if (useSpaceName) columnNames[2] = "SpaceName";
	    }
	    else if (useSpaceName) {
	      columnNames[1] = "SpaceName";
      }
	    else columnNames[1] = "SpaceType";
	  columnNames[0] = "Storey";
	  columnNames[columns - 1] = "Count";
	  Vector<String[]> headers = new Vector<String[]>();
	  headers.add (0, columnNames);
	  headers.add (1, classes);
	  return headers;
	}
	
	/**
   * Returns the report parameters of the rule.
   * @return ConstraintParameters defining report content, or null if the rule has not been
   * checked or there is no target model.
   */
  public ConstraintParameter [] getReportParameters() {
    ConstraintParameter[] result = null;
    // Returns null before a check has run or when there is no target model.
    if (isChecked() && (getTargetModel() != null)) {
      // The storey and count columns are always present and each flag adds one; with no flags a
      // third column is still added for the type.
      int columnCount = 2;
      DefaultTableParameterModel dtpm = cpReqValues.getTableModel();
      int rowCount = dtpm.getRowCount();
      String typeString = null;
      String nameString = null;
      // Flags already set by preCheck stay set. The loop only adds flags from the current rows and
      // stops once both are set.
      for (int i = 0; i < rowCount; i++) {
        typeString = (String)dtpm.getValueAt(i, 2);
        nameString = (String)dtpm.getValueAt(i, 3);
        if ((typeString != null) && (! typeString.trim().isEmpty())) useSpaceType = true;
        if ((nameString != null) && (! nameString.trim().isEmpty())) useSpaceName = true;
        if (useSpaceType && useSpaceName) break;
      }
      if (useSpaceType) columnCount ++;
      if (useSpaceName) columnCount ++;
      
      if (columnCount == 2) columnCount = 3;
      
      String[] columnNames = buildReportHeaders(columnCount).get(0);
      
      // Groups are built over every space in the model, not only over spaces that match
      // requirements.
      ArrayList<StoreySpaceGroup> groups = new ArrayList<StoreySpaceGroup>();
      Enumeration spaceEnum = getTargetModel ().getEntities (SSpace.class);
      while (spaceEnum.hasMoreElements ())
      {
        SSpace space = (SSpace) spaceEnum.nextElement ();
        boolean countGroups = true;
        boolean isGroup = space.isSpaceGroup ();
        // Applies the same space-group filter as check.
        if ("NO_SPACE_GROUPS".equals (cpSpaceGroupsCheck.getEnumValue ().getSelectedItem ()))
          countGroups = false;
        boolean countNonGroups = true;
        if ("ONLY_SPACEGROUPS".equals (cpSpaceGroupsCheck.getEnumValue ().getSelectedItem ()))
          countNonGroups = false;
        if ((isGroup && (! countGroups)) || ((! isGroup) && (! countNonGroups)))
          continue;      
        
        // typeString receives the space name and nameString the type. The matches call below
        // passes them in the type and name positions respectively, so groups are keyed by type and
        // name. The value of a disabled column is blanked, so spaces that differ only there share
        // a group.
        typeString = ConstraintUtils.getSpaceName(space); 
        nameString = space.getType(true);
        
        if (!useSpaceType) nameString = "";
        if (!useSpaceName) typeString = "";
        
        SBuildingStorey parent = null;
        // The first related storey is taken as the parent; spaces with no containing storey are
        // left out of the report.
        if (space.getRelated(SContains.class, false, SBuildingStorey.class).size() > 0) {
          parent = space.getRelated(SContains.class, false, SBuildingStorey.class).first();    
        }
        if (parent == null) continue;

        boolean found = false;

        StoreySpaceGroup foundGroup = null;
        for (StoreySpaceGroup group : groups) {
          if (group.matches (parent, "", nameString, typeString, "")) {
                group.addSpace (space);
                found = true;
                foundGroup = group;
            break;
          }
        }
        
        if (! found) 
          groups.add (new StoreySpaceGroup (parent, "", nameString, typeString, "", space));
      }
      StoreySpaceGroup[] groupArray = new StoreySpaceGroup[groups.size ()];
      groupArray = groups.toArray (groupArray);
      // A subtotal row is emitted whenever the storey display name differs between consecutive
      // sorted groups.
      Arrays.sort(groupArray, new ReportRowComparator ());
      
      ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>> ();
      String lastStoreyName = "";
      String currentStoreyName = "";
      int currentStoreyTotalCount = 0;
      int buildingTotalCount = 0;
      // For example, storey A with groups of 2 and 3, then storey B with 1, gives the rows A 2,
      // blank 3, total 5, B 1, total 1, building total 6.
      for (int i = 0; i < groupArray.length; i++) {
        currentStoreyName = groupArray[i].getStorey().getDisplayName();
        if (!lastStoreyName.isEmpty() && !currentStoreyName.equals(lastStoreyName)) {
          ArrayList<Object> totalRow = new ArrayList<Object> ();
          totalRow.add(0, getString ("repTotal"));
          totalRow.add(1, "");
          // A third blank cell is needed only in the four-column layout, so that the count lands
          // in the last column.
          if (columnCount == 4) {
            totalRow.add(2, "");
          }
          totalRow.add(columnCount - 1, new Integer(currentStoreyTotalCount));
          rows.add(totalRow);
          buildingTotalCount += currentStoreyTotalCount;
          currentStoreyTotalCount = 0;
        }
        ArrayList<Object> row = new ArrayList<Object> ();
        // The storey subtotal is 0 only for the first group of a storey, since every group holds
        // at least one space, so the storey name appears once per block.
        if (currentStoreyTotalCount == 0) {
          row.add (0, currentStoreyName);
        } else {
          row.add (0, " ");
        }
        if (useSpaceType) {
          row.add (1, groupArray[i].getSpaceType());
          if (useSpaceName) row.add (2, groupArray[i].getSpaceName());
        } else {
          if (useSpaceName) row.add (1, groupArray[i].getSpaceName ());
          else row.add (1, groupArray[i].getSpaceType());
        }
        row.add (columnCount - 1, new Integer (groupArray[i].getSpaceCount()));
        currentStoreyTotalCount += groupArray[i].getSpaceCount();
        rows.add (row);
        lastStoreyName = currentStoreyName;
      }
      
      // The last storey's subtotal is added after the loop, followed by the building total. With
      // no groups these are two rows of 0.
      ArrayList<Object> totalRow = new ArrayList<Object> ();
      totalRow.add(0, getString ("repTotal"));
      totalRow.add(1, "");
      if (columnCount == 4) {
        totalRow.add(2, "");
      }
      totalRow.add(columnCount - 1, new Integer(currentStoreyTotalCount));
      rows.add(totalRow);
      buildingTotalCount += currentStoreyTotalCount;
      
      ArrayList<Object> buildingTotal = new ArrayList<Object> ();
      buildingTotal.add(0, getString ("repBuildingTotal"));
      buildingTotal.add(1, " ");
      if (columnCount == 4) {
        buildingTotal.add(2, "");
      }
      buildingTotal.add(columnCount - 1, new Integer(buildingTotalCount));
      rows.add(buildingTotal);
      
      // By construction each row list has exactly columnCount entries, which this copy relies on.
      Object[][] tableContents = new Object[rows.size()][columnCount];
      for (int i = 0; i < tableContents.length; i++) {
        ArrayList<Object> row = rows.get(i);
        for (int j = 0; j < columnCount; j++) {
          tableContents[i][j] = row.get(j);
        }
      }
      
      TableParameter reportTable = new TableParameter(this, "report", columnNames);
      
      // Populate the table parameter.
      reportTable.getTableModel().setDataVector(tableContents, reportTable.getColumnNames());
      // Detaches the report table from the rule's control parameters; it is returned only through
      // the result array.
      removeControlParameter(reportTable);
      result = new ConstraintParameter[] {reportTable};
    }
    return result;
  }

  /**
   * Copies the rows of the provided data source solution into the given table parameter.
   * An empty storey cell repeats the previous storey; rows without a storey or without
   * type, name and number are skipped.
   * 
   * @param solution Data source input.
   * @param reportTable Table to fill.
   */
  public void convertDataSourceSolution(DataSourceSolution solution, TableParameter reportTable) {
    DefaultTableParameterModel inTable = solution.getTableModel();
    DefaultTableParameterModel outTable = reportTable.getTableModel();
    // The target is emptied first, so the data source replaces the whole table.
    outTable.setRowCount(0);
    
    String lastStoreName = null;
    String storeName = null;
    Integer count = null;
    String classification = null;
    String type = null;
    String name = null;
    String number = null;
    

    Object input = null;
    for (int r = 0; r < inTable.getRowCount(); r++) {
      input = inTable.getValueAt(r, 0);
      storeName = null;
      // An empty storey cell repeats the storey of the last kept row. A non-String storey value
      // gives null and drops the row.
      if (input == null || input.equals("")) {
        storeName = lastStoreName;
      }
      else if (input instanceof String) {
        storeName = (String)input;
      }
      classification = (String)inTable.getValueAt(r, 1);
      type = (String)inTable.getValueAt(r, 2);
      name = (String) inTable.getValueAt(r, 3);
      number = (String) inTable.getValueAt(r, 4);
      count = (Integer)inTable.getValueAt(r, 5);
      
      if (classification == null) classification = "";
      
      if (type == null) type = "";
      if (name == null) name = "";
      if (number == null) number = "";
      
      // Rows are kept only when they have a storey and at least one of type, name or number; a
      // classification alone is not enough. For example ["", "", "Office", "", "", 2] after a kept
      // F1 row becomes [F1, "", Office, "", "", 2].
      if (storeName == null || storeName.trim().isEmpty()
              || (type.trim().isEmpty() && name.trim().isEmpty() && number.trim().isEmpty())) {

      }
      else {
        Vector<Object> row = new Vector<Object>();
        row.add(0, storeName);
        row.add(1, classification);
        row.add(2, type);
        row.add(3, name);
        row.add(4, number);
        // The count is copied as is, including null; preCheck later drops rows whose count is not
        // a positive number.
        row.add(5, count);

        outTable.addRow(row);
        // Only kept rows update the remembered storey.
        lastStoreName = storeName;
      }
    }
  }

  /**
   * @return The control parameters which will be shown on a Constraint Creation Page.
   * @see com.renlerex.sae.greenox.ConstraintParameter
   */
  @Override
  public ConstraintParameter [] getControlParameters() {
    // The order in which the parameters appear on the creation page.
    return new ConstraintParameter [] {cpSpaceGroupsCheck, rpClassification, cpReqValues};
  }

  // Rethrows any throwable without wrapping or declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so the original throwable propagates unchanged. The
    // return type only lets callers write throw sneakyThrow(e).
    throw (T) thrown;
  }

  /**
   * Supplies the combo editor for the storey column, listing SBuildingStorey entities by their
   * display name.
   */
  private static class StoreyListModel extends AbstractComboBoxPanelModel {

    private static final long serialVersionUID = 1L;
    
    protected Class<?> getInfoClass() { return SBuildingStorey.class; };
    protected Object getInfoValue(Object entity) { return ((SBuildingStorey)entity).getDisplayName(); }

 }

}
