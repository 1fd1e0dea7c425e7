/*
 * Decides which spaces fall outside an agreed list of space types, names and numbers, reports each
 * as a problem, and builds a summary table of the spaces found. accept narrows the spaces to the
 * chosen scope (ordinary spaces, space groups or both) and keeps only those that no row of the
 * allowed table matches. preCheck decides whether problems are keyed by space name or by space
 * type, and check reads that choice, so preCheck has to run before check. readObject turns older
 * saved layouts into the current parameters, and convertDataSourceSolution refills the allowed
 * table from an external data source.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.spacegroupingplugin.SpaceGroupingPluginTask;

import java.awt.Component;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Tests are spaces of agreed types only.
 *
 * 1) Space is unit type different from allowed types
 * a) Space group is unit type different from allowed space group types 
 * 
 * 2) Space is unit name different from allowed names
 * a) Space group is unit name different from allowed space group names
 * 
 * 3) Space is unit number different from allowed numbers
 * a) Space group is unit number different from allowed space group numbers
 * 
 * Can be run on space types, space names, space numbers
 * or any combination of them.
 */
public final class SpaceTypesFromAgreedListConstraint extends DefaultRule implements EntityFilterInterface {

    static final long serialVersionUID = 638497089125853768L;
    /**
     * These three strings are the choices of the space group scope parameter; the code compares
     * the selected item with them using equals.
     */
    private static final String ALSO_SPACEGROUPS = "ALSO_SPACEGROUPS";
    private static final String NO_SPACE_GROUPS =  "NO_SPACE_GROUPS";
    private static final String ONLY_SPACEGROUPS = "ONLY_SPACEGROUPS";

    /**
     * The column order here must match COL_SPACE_TYPE, COL_SPACE_NAME and COL_SPACE_NUMBER, and
     * readObject rebuilds the table with the same three names.
     */
    private TableParameter cpAllowedSpaceTypes = new TableParameter(
            this, "spaceTypeList", new String[] { 
                    "spaceType", "spaceName", "spaceNumber" });    
    
    /**
     * Whether the comparison is case sensitive or not.
     */
    private BooleanParameter cpCaseSensitiveness = new BooleanParameter(this, "caseSensitiveness");

    /**
     * readObject reuses this array when it has to create the scope parameter for a state saved
     * without one.
     */
    private static Object [] alternatives = new Object [] {NO_SPACE_GROUPS,
                                                    ALSO_SPACEGROUPS, ONLY_SPACEGROUPS};
    private EnumerationParameter cpSpaceGroupsCheck = 
         new EnumerationParameter(this, "spaceGroupsCheck",  alternatives);

    /**
     * Its value is passed as the trim flag to ConstraintUtils.getMatchingRow, so it controls
     * whether surrounding white space is ignored when matching.
     */
    private BooleanParameter cpAllowWhiteSpaces = new BooleanParameter(this, "cpAllowWhiteSpaces");    
    
    /**
     * Each of these keys serves as a problem category key and as the prefix of the resource keys
     * read in check, with "Cat", "Name" and "Desc" appended.
     */
    private static final String UNKNOWN_SPACE = "UnknownSpace";
    private static final String UNKNOWN_SPACEGROUP = "UnknownSpaceGroup";
    
    /**
     * true if name is used as key
     */
    transient boolean nameIsKey = false;
    
    /**
     * Column indexes into the allowed table and into data source tables; they must follow the
     * column order of the table parameter.
     */
    private static final int COL_SPACE_TYPE = 0;
    private static final int COL_SPACE_NAME = 1;
    private static final int COL_SPACE_NUMBER = 2;    
    
    /**
     * Constructor
     *
     */
    public SpaceTypesFromAgreedListConstraint() { 
        // Deserialization does not run this constructor, so readObject sets the same data source
        // requirement again at its end.
        cpAllowedSpaceTypes.setDataSourceRequirement(
                DataSourceRequirements.ALLOWED_SPACE_TYPES_AND_NAMES);
    }
    
    /**
     * 
     * {@inheritDoc}<br>
     */
    @Override
    public ConstraintParameter[] getControlParameters() {
       // The array order is the order in which the parameters are handed to the caller.
       return new ConstraintParameter[] {cpCaseSensitiveness, 
    		                             cpAllowWhiteSpaces,
    		                             cpSpaceGroupsCheck,
    		                             cpAllowedSpaceTypes};
    }    

    /**
     * {@inheritDoc} <br>
     */
    protected Class<? extends Entity> getCheckedClass() {
        return SSpace.class;
    }

    /**
     * {@inheritDoc} <br>
     */
    @Override
    public void getDefaultPluginTasks(Collection<PluginTask> newTasks) {
	    	// The grouping task is added for ONLY_SPACEGROUPS and ALSO_SPACEGROUPS, not for NO_SPACE_GROUPS.
	    	if (!cpSpaceGroupsCheck.getEnumValue().getSelectedItem().equals(SpaceTypesFromAgreedListConstraint.NO_SPACE_GROUPS))
	    		newTasks.add(new SpaceGroupingPluginTask());
	        super.getDefaultPluginTasks(newTasks);  
    }    

	public EntityFilterInterface getEntityFilter() {
		return this;
	}  
	
	/**
	 * Returns true only when the space is in the selected scope and no row of the allowed table
	 * matches it. With ONLY_SPACEGROUPS only groups are in scope, with NO_SPACE_GROUPS only
	 * non-group spaces, and with ALSO_SPACEGROUPS every space. For example, with NO_SPACE_GROUPS a
	 * space group is rejected before the table is searched.
	 */
	public boolean accept(Entity entity) {
		SSpace space = (SSpace)entity;
		
	    boolean isGroup = space.isSpaceGroup();
	    Object selectedItem = cpSpaceGroupsCheck.getEnumValue().getSelectedItem();
	    boolean checkGroups = selectedItem.equals(SpaceTypesFromAgreedListConstraint.ONLY_SPACEGROUPS);
	    boolean checkNormalSpaces = selectedItem.equals(SpaceTypesFromAgreedListConstraint.NO_SPACE_GROUPS);
	    boolean checkAll = selectedItem.equals(SpaceTypesFromAgreedListConstraint.ALSO_SPACEGROUPS);	    
	    boolean caseSensitive = cpCaseSensitiveness.getBooleanValue();
	    boolean trim = cpAllowWhiteSpaces.getBooleanValue();
	    
	    // A result of -1 from getMatchingRow means no allowed row matches, so only spaces missing
	    // from the list pass the filter. The && keeps the table search from running for spaces
	    // outside the scope.
	    return (
	    		(checkAll || (isGroup && checkGroups) || (!isGroup && checkNormalSpaces))
	    	    &&
	    	    ConstraintUtils.getMatchingRow(space, 
	    				cpAllowedSpaceTypes.getTableModel(), 
	    				COL_SPACE_TYPE, COL_SPACE_NAME, COL_SPACE_NUMBER, caseSensitive, trim
	    				) == -1);
	}

	/**
     * 
     * {@inheritDoc}
     */
    protected void initUiComponents() {
        
        // The marker classes give each column a different column class, which lets
        // setDefaultEditor attach a separate editor to each column.
        DefaultTableParameterModel requirementModel = cpAllowedSpaceTypes.getTableModel();
        
        requirementModel.setColumnClass(COL_SPACE_TYPE, TypeString.class);
        requirementModel.setColumnClass(COL_SPACE_NAME, NameString.class);
        requirementModel.setColumnClass(COL_SPACE_NUMBER, NumberString.class);
        
        // Replaces the default setting panel so that new rows start with a wildcard instead of
        // being empty.
        cpAllowedSpaceTypes.setSettingParameterPanel(new ClassificationNameTableParameterSettingPanel(cpAllowedSpaceTypes));
        cpAllowedSpaceTypes.getTable().setDefaultEditor(TypeString.class, ConstraintUtils.getSpaceTypeCellEditor());
        cpAllowedSpaceTypes.getTable().setDefaultEditor(NameString.class, ConstraintUtils.getSpaceNameCellEditor());
        cpAllowedSpaceTypes.getTable().setDefaultEditor(NumberString.class, ConstraintUtils.getSpaceNumberCellEditor());

        // The renderer shows a localized label for each scope value, looked up under the key
        // "spaceGroupsCheck.<value>.NAME", while the selected item stays the raw constant that
        // accept and the report compare against.
        cpSpaceGroupsCheck.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent
            (JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
               value = getString("spaceGroupsCheck." + value + ".NAME");
               return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
          }
        );
}



	/**
     * Column class marker for the space type column.
     */
    private class TypeString { }
    
    /**
     * Column class marker for the space name column.
     */
    private class NameString { }    

    /**
     * Column class marker for the space number column.
     */
    private class NumberString { }    
    
    /**
     * Setting panel that adds new rows with a wildcard value.
     */
    private final class ClassificationNameTableParameterSettingPanel
                                                extends TableParameterSettingPanel {
        
        /**
         * Constructor. 
         * 
         * @param initParameter table parameter to be edited with this panel. 
         */
        private ClassificationNameTableParameterSettingPanel(TableParameter initParameter) { 
            super(initParameter);
        }
       
        /**
         * 
         * {@inheritDoc}<br>
         */
        public void addRow() {
            // The new row holds one cell, "*", in the type column; this method sets nothing for
            // the name or number cells.
            String value = "*";
            DefaultTableParameterModel dp = cpAllowedSpaceTypes.getTableModel();
            Vector<Object> newRow = new Vector<Object>(1);
            newRow.add(value);
            dp.addRow(newRow);
            // Tells listeners that the parameter changed after the row has been added to the
            // model.
            notifyParameterChange(); 
        }
    }    
    
    /**
     * Reads the serialized state and converts older parameter layouts,
     * including the former boolean space group parameter.
     */
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
      // Deserialization does not run this class's field initializers, so every parameter field is
      // assigned on each path below, either from the stream or as a new instance.
      ObjectInputStream.GetField gf = ois.readFields();
      ObjectStreamClass osc = gf.getObjectStreamClass();
      // A state saved with the case sensitivity parameter under its older field name has that
      // parameter removed from the control parameters; its value is not carried over.
      if (osc.getField("cpCaseSensitiveCheck") != null) {
        Object test = gf.get("cpCaseSensitiveCheck", null);
        removeControlParameter((BooleanParameter) test);
      }
      this.cpAllowedSpaceTypes = ((TableParameter)gf.get("cpAllowedSpaceTypes", null));
      // States saved without the table get an empty three-column table.
      if (this.cpAllowedSpaceTypes == null) {
        this.cpAllowedSpaceTypes = new TableParameter(this, "spaceTypeList", new String[] { "spaceType", "spaceName", "spaceNumber" });
      } else if (this.cpAllowedSpaceTypes.getTableModel().getColumnCount() == 1) {
        // A table saved with a single column is rebuilt as the three-column table, and each old
        // value is copied into the type column. For example, two old rows "Office" and "Storage"
        // become two rows with the type set and nothing else set by this code.
        ArrayList<Vector<Object>> rows = new ArrayList<Vector<Object>>();
        for (int i = 0; i < this.cpAllowedSpaceTypes.getTableModel().getRowCount(); i++) {
          Vector<Object> row = new Vector<Object>();
          row.add(0, this.cpAllowedSpaceTypes.getTableModel().getValueAt(i, 0));
          rows.add(row);
        }
        // The old one-column parameter is removed before its three-column replacement is created,
        // so the two are not both registered.
        removeControlParameter(this.cpAllowedSpaceTypes);
        this.cpAllowedSpaceTypes = new TableParameter(this, "spaceTypeList", new String[] { "spaceType", "spaceName", "spaceNumber" });
        
        DefaultTableParameterModel mod = this.cpAllowedSpaceTypes.getTableModel();
        for (int i = 0; i < rows.size(); i++) {
          mod.addRow(rows.get(i));
        }
      }
      // When the stream has no case sensitivity or white space field, a new parameter is created
      // with whatever default that class gives.
      if (gf.getObjectStreamClass().getField("cpCaseSensitiveness") != null) {
        this.cpCaseSensitiveness = ((BooleanParameter)gf.get("cpCaseSensitiveness", null));
      } else {
        this.cpCaseSensitiveness = new BooleanParameter(this, "caseSensitiveness");
      }
      if (gf.getObjectStreamClass().getField("cpAllowWhiteSpaces") != null) {
        this.cpAllowWhiteSpaces = ((BooleanParameter)gf.get("cpAllowWhiteSpaces", null));
      } else {
        this.cpAllowWhiteSpaces = new BooleanParameter(this, "cpAllowWhiteSpaces");
      }
      // Starts as true, so a state that has neither the old boolean nor the new scope field keeps
      // the new parameter's default selection.
      boolean checkSpaceGroups = true;
      // An older state may hold a boolean "check space groups" parameter. Its value is read and
      // the parameter is removed; below, false becomes NO_SPACE_GROUPS.
      if (osc.getField("cpCheckSpaceGroups") != null) {
    	  BooleanParameter remove = (BooleanParameter)gf.get("cpCheckSpaceGroups", null);
    	  checkSpaceGroups = remove.getBooleanValue();
    	  removeControlParameter(remove);
      }
      if (osc.getField("cpSpaceGroupsCheck") != null)
    	  this.cpSpaceGroupsCheck = ((EnumerationParameter)gf.get("cpSpaceGroupsCheck", null));
      else {
          // Only when no scope parameter was saved is the old boolean mapped onto the new choices;
          // a saved scope parameter is used as it stands.
          this.cpSpaceGroupsCheck = new EnumerationParameter(this, "spaceGroupsCheck",  alternatives);	  
          if (!checkSpaceGroups)
        	  this.cpSpaceGroupsCheck.getEnumValue().setSelectedItem(SpaceTypesFromAgreedListConstraint.NO_SPACE_GROUPS);
      }        
      
      this.cpAllowedSpaceTypes.setDataSourceRequirement(DataSourceRequirements.ALLOWED_SPACE_TYPES_AND_NAMES);
    }
    
    /**
     * {@inheritDoc} <br>
     */
    public void convertDataSourceSolution(DataSourceSolution solution, TableParameter parameter) {
      // Clears the target table, then copies each source row that has text in at least one of the
      // three columns, keeping the values untrimmed. For example, ("Office", "", null) is copied,
      // while (null, "  ", "") is skipped. Source cells are cast to String, so any other cell type
      // throws ClassCastException.
      DefaultTableParameterModel sourceModel = solution.getTableModel();
      DefaultTableParameterModel targetModel = parameter.getTableModel();
      
      // Always overwrite existing rows with new ones from the data source.
      targetModel.setRowCount(0);
      for (int i = 0; i < sourceModel.getRowCount(); i++) {
        
        String type = (String)sourceModel.getValueAt(i, COL_SPACE_TYPE);
        String name = (String)sourceModel.getValueAt(i, COL_SPACE_NAME);
        String number = (String)sourceModel.getValueAt(i, COL_SPACE_NUMBER);

        boolean hasType = true;
        if ( type == null || type.trim().equals("")) hasType = false;
        boolean hasName = true;
        if ( name == null || name.trim().equals("")) hasName = false;
        boolean hasNumber = true;
        if ( number == null || number.trim().equals("")) hasNumber = false;
        
        if (hasType || hasName ||hasNumber) {
          Vector<Object> row = new Vector<Object>();
          row.add(COL_SPACE_TYPE, type);
          row.add(COL_SPACE_NAME, name);
          row.add(COL_SPACE_NUMBER, number);
          targetModel.addRow(row);
        }
      }
    }

  /**
   * Returns false when the target model contains no components of the checked entity class,
   * otherwise true.
   */
  public boolean isEvaluationPossible() {
    Model model = getTargetModel();
    int count = model.getComponentCount(getEntityClass(), true);
    if (count == 0) return false;

    return true;
  }

	/**
	 * The comment is built for the space class only.
	 */
	public String getIrrelevantComment() {
    Class<?>[] classes = {SSpace.class};
    return ConstraintUtils.getCommonIrrelevantComment(classes);
  }

    /**
     * {@inheritDoc} <br>
     * Uses the space name as the problem key if any allowed name
     * is longer than one character.
     */    
    public void preCheck() {
        // Reset on every run so that a list from an earlier run cannot leave name keying switched
        // on.
        nameIsKey = false;
        DefaultTableParameterModel tm = cpAllowedSpaceTypes.getTableModel();
        // Names of at most one character (for example "*" or "A") keep type keying; the first
        // longer name, such as "Office", switches to name keying and ends the scan.
        for ( int i = 0; i<tm.getRowCount(); i++ ) {
	      String name = (String) tm.getValueAt(i, COL_SPACE_NAME);  
          if (name != null && name.length() > 1) {
	        nameIsKey = true;
	        break;
          }
        }
    }

    /**
     * {@inheritDoc} <br>
     */
    public void check(Entity entity) {
        SSpace aSpace = (SSpace) entity;
        String type;

        // Space groups and ordinary spaces go into separate categories.
        String catKey = aSpace.isSpaceGroup() ? UNKNOWN_SPACEGROUP : UNKNOWN_SPACE;
        ProblemCategory category = getCategory(catKey);
        category.setName(getString(catKey + "Cat"));

        if (nameIsKey) {
          type = ConstraintUtils.getSpaceName(aSpace);
        } else {
          type = aSpace.getType(true);
        }
        // The value is quoted so that the problem key, name and description show it quoted. For
        // example, an ordinary space of type Office with type keying gets the key
        // "UnknownSpace'Office'".
        type = "'"+type+"'";
        String problemKey = catKey+type;
        // The quoted value and the localized "categorySpaceName" text are the arguments of both
        // the name and description resources.
        Object[] args = new Object[] {type, getString("categorySpaceName")};
        Problem problem = createProblem(problemKey, IssueSeverity.MAJOR);
        problem.setSorterKey(problemKey);
        problem.setName(getString(catKey+"Name", args));
        problem.setGeneratedComment(getString(catKey+"Desc", args));
        problem.addEntity(entity);
        category.addIssue(problem);
    }

    /**
     * {@inheritDoc} <br>
     */
	public ConstraintParameter[] getReportParameters() {
		
		// A column counts as used when at least one row has non-blank text in it. The scan stops
		// early once all three are found.
		boolean typesUsed = false;
		boolean namesUsed = false;
		boolean numbersUsed = false;
		
		DefaultTableParameterModel mod = this.cpAllowedSpaceTypes.getTableModel();
		for (int i = 0; i < mod.getRowCount(); i++)
		{
			String val = (String)mod.getValueAt(i, COL_SPACE_TYPE);
			if (val != null && !val.trim().equals("")) typesUsed = true;
			val = (String)mod.getValueAt(i, COL_SPACE_NAME);
			if (val != null && !val.trim().equals("")) namesUsed = true;
			val = (String)mod.getValueAt(i, COL_SPACE_NUMBER);
			if (val != null && !val.trim().equals("")) numbersUsed = true;
			if (typesUsed && namesUsed && numbersUsed) break;
		}
		
		// Fall back to names when no column is in use.
		if (!typesUsed && !namesUsed && !numbersUsed) namesUsed = true;
		
		// One column for each used field plus the count column. For example, with types and
		// numbers used, columnCount is 3 and the columns are Type, Number and Count.
		int columnCount = 1;
		if (typesUsed) columnCount++;
		if (namesUsed) columnCount++;
		if (numbersUsed) columnCount++;
		
		String[] columnNames = getReportColumnNames(columnCount, typesUsed, namesUsed, numbersUsed);
		
		// Find out the space count.
		Enumeration<SSpace> enu = (getTargetModel().getEntities(SSpace.class));
		ArrayList<Object> repObjects = new ArrayList<Object>();
		while (enu.hasMoreElements()) {
			SSpace aSpace = enu.nextElement();

		    boolean isGroup = aSpace.isSpaceGroup();
		    // This applies the same scope as accept: NO_SPACE_GROUPS skips groups,
		    // ONLY_SPACEGROUPS skips ordinary spaces, and ALSO_SPACEGROUPS keeps both.
		    boolean checkGroups = true;
		    if (cpSpaceGroupsCheck.getEnumValue().getSelectedItem().equals(SpaceTypesFromAgreedListConstraint.NO_SPACE_GROUPS))
		    	checkGroups = false;
		    boolean checkNormalSpaces = true;
		    if (cpSpaceGroupsCheck.getEnumValue().getSelectedItem().equals(SpaceTypesFromAgreedListConstraint.ONLY_SPACEGROUPS))		    	
		    	checkNormalSpaces = false;

		    //Add only the desired ones: spaces and/or space groups
		    if ((isGroup && !checkGroups) || (!isGroup && !checkNormalSpaces))
		    	continue;
		    
		    // Unused fields stay as empty strings, so they do not split the groups. Spaces that
		    // differ only in an unused field are counted together.
		    String type = "";
		    if (typesUsed)
		    	type = aSpace.getType(true);
		    
		    String name = "";
		    if (namesUsed)
		    	name = ConstraintUtils.getSpaceName(aSpace);
		    
		    String number = "";
		    if (numbersUsed)
		    	number = aSpace.spaceNumber.getStringValue();
		    // Only the number is trimmed; type and name are compared as returned.
		    if (number!=null) number = number.trim();
		    
		    ReportedSpaceObject ob = null;
		    // Searches the existing groups one by one for an equal type, name and number; a match
		    // adds the space to that group.
		    Iterator<Object> ite = repObjects.iterator();
		    while(ite.hasNext()) {
		    	ReportedSpaceObject test = (ReportedSpaceObject)ite.next();
		    	if (test.isSimilar(type, name, number)) {
		    		ob = test;
		    		ob.addEntity(aSpace);
		    		break;
		    	}
		    } // End of inner loop
		    
		    if (ob == null) {
		    	ob = new ReportedSpaceObject(type, name, number, aSpace);
		    	repObjects.add(ob);
		    }
		}

		// Rows are ordered by type, then name, then number, using plain String.compareTo.
		ReportedSpaceObject[] arr = repObjects.toArray(new ReportedSpaceObject[repObjects.size()]);
		Arrays.sort(arr, new ReportedSpaceObjectComparator());
		
		Vector<Object> dataVector = new Vector<Object>();
		for (int i = 0; i < arr.length; i++) {
			
			Vector<Object> rowVector = new Vector<Object>();
			// The nested branches add the cells in the same order that getReportColumnNames lays
			// out the headers, so each value falls under its own header.
			if (typesUsed) {
				rowVector.add(arr[i].getType());
				if (namesUsed) {
					rowVector.add(arr[i].getName());
					if (numbersUsed) {
						rowVector.add(arr[i].getNumber());
					}
				} else if (numbersUsed) {
					rowVector.add(arr[i].getNumber());
				}
			} else if (namesUsed) {
				rowVector.add(arr[i].getName());
				if (numbersUsed) {
					rowVector.add(arr[i].getNumber());
				}
			} else if (numbersUsed) {
				rowVector.add(arr[i].getNumber());
			}
			// The count cell is always last, matching the "Count" header and the Integer column
			// class set below.
			rowVector.add(new Integer(arr[i].getComponentCount()));
			dataVector.add(rowVector);
		}
		
		TableParameter par = new TableParameter(this, "spaceReport", columnNames);
		DefaultTableParameterModel mod2 = par.getTableModel();
		
		mod2.setDataVector(dataVector);
		mod2.setColumnClass(columnCount-1, Integer.class);
		
		ConstraintParameter[] conPar = new ConstraintParameter[1];
		conPar[0] = par;
		return conPar;
	}
	
	/**
	 * Get columns of report table.
	 * 
	 */
	private String[] getReportColumnNames(int columnCount, 
			boolean typesUsed, boolean namesUsed, boolean numbersUsed) {

		
		// Columns are filled from the left for each used field in the order Type, Name, Number,
		// and "Count" takes the last index. For example, with names and numbers used and
		// columnCount 3, the result is Name, Number, Count.
		String[] tableColumnNames = new String[columnCount];
		if (typesUsed) {
			tableColumnNames[0] =  "Type";
			if (namesUsed) {
				tableColumnNames[1] = "Name";
				if (numbersUsed) {
					tableColumnNames[2] = "Number";
				}
			} else if (numbersUsed) {
				tableColumnNames[1] = "Number";
			}
		} else if (namesUsed) {
			tableColumnNames[0] = "Name";
			if (numbersUsed) {
				tableColumnNames[1] = "Number";
			}
		} else if (numbersUsed) {
			tableColumnNames[0] = "Number";
		}
		tableColumnNames[columnCount-1] =  "Count";
		
		return tableColumnNames;
	}

	/**
	 * Space object to be counted and compared
	 */
	class ReportedSpaceObject {
		
		private String type;
		private String name;
		private String number;
		private HashSet<SSpace> entities;
		
		ReportedSpaceObject(String typ, String nam, String num, SSpace ent) {
			// Null values are stored as empty strings, so the getters and the comparator never
			// return or receive null from this object.
			if (typ == null) typ = "";
			if (nam == null) nam = "";
			if (num == null) num = "";
			type = typ;
			name = nam;
			number = num;
			entities = new HashSet<SSpace>();
			entities.add(ent);
		}
		
		String getName() {return name;}
		String getType() {return type;}
		String getNumber() {return number;}
		
		/**
		 * An exact, case-sensitive match on all three stored values.
		 */
		boolean isSimilar(String typ, String nam, String num) {
			if (type.equals(typ) && name.equals(nam) && number.equals(num)) 
				return true;
			return false;
		}
		
		/**
		 * The set counts each space only once, even if it is added more than once.
		 */
		int getComponentCount() { return entities.size(); }
		
		void addEntity(SSpace aSpace) {entities.add(aSpace); }
		
	}

	/**
	 * Comparator for ReportedSpaceObjects
	 */
	class ReportedSpaceObjectComparator implements Comparator<Object> {

		@Override
		public int compare(Object o1, Object o2) {
			// Objects of other types are ordered by their toString values.
			if (o1 instanceof ReportedSpaceObject && o2 instanceof ReportedSpaceObject) {
				String type1 = ((ReportedSpaceObject)o1).getType();
				String type2 = ((ReportedSpaceObject)o2).getType();				
				String name1 = ((ReportedSpaceObject)o1).getName();
				String name2 = ((ReportedSpaceObject)o2).getName();
				String number1 = ((ReportedSpaceObject)o1).getNumber();
				String number2 = ((ReportedSpaceObject)o2).getNumber();
				// Type decides the order first; name is compared only when types are equal, and
				// number only when both type and name are equal.
				if (type1.equals(type2)) {
					if (name1.equals(name2)) {
						return number1.compareTo(number2);
					} else {
						return name1.compareTo(name2);
					}
				} else {
					return type1.compareTo(type2);
				}
			} else {
				return o1.toString().compareTo(o2.toString());
			}
		}
	}
    
}
