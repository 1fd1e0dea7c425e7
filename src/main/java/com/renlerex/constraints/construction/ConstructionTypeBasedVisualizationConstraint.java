package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.CancelParametersSupport;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.ConstraintToolsPanel;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SRoof;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.ui.ComponentParameter;
import com.renlerex.sae.renlerex.res.Res;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * A base class that can be used to implement constraints that visualize
 * data stored in the check results based on construction types. The
 * visualization data can be updated dynamically with the ConstructionTypeBasedVisualizationToolsPanel.
 *
 */
public class ConstructionTypeBasedVisualizationConstraint extends DefaultRule
	implements VisualizationInfoInterface {
	static final long serialVersionUID = 8777227657571315473L;

	TableParameter cpComponentTypes =
		new TableParameter(
			this,
			"componentTypes",
			new String[]{"components"});
	EnumerationParameter cpUsedKeyType =
		new EnumerationParameter(this, "usedKeyType", new Object[]{"Type", "Name", "Number"});
	BooleanParameter cpIncludeSpaceGroups = new BooleanParameter(this, "cpIncludeSpaceGroups");
	/**
	 * Serialized, so user settings survive saving. Each row is a Vector [Class, code String,
	 * Boolean, Color], as built in getTypesToTableVector. The transient fields below are rebuilt
	 * lazily after loading.
	 */
	private Vector visualizationInfo = null;
	private transient Vector selectedStories = null;
	private transient ConstructionTypeBasedVisualizationToolsPanel toolsPanel = null;
	private transient Vector visualizedClasses = null;
	private transient CancelParametersSupport cancelSupport = null;
	final static int CLASSCOLUMN = 0;

	/**
	 * 0 means the stream had no such field, 1 means a class plus Boolean selection table, 2 means
	 * the current single class column. readObject always leaves it at 2.
	 */
	public int versionInStream = 2;

	/**
	 * A new constraint starts with one SWall row and spaces keyed by name.
	 */
	public ConstructionTypeBasedVisualizationConstraint() {
		DefaultTableParameterModel tm = cpComponentTypes.getTableModel();
		Vector rowVector = new Vector(1);
		rowVector.add(SWall.class);
		tm.addRow(rowVector);
		cpUsedKeyType.getEnumValue().setSelectedItem("Name");
	}

	protected Class getCheckedClass() {
		return SEntity.class;
	}

	/**
	 * Custom deserialization that upgrades older stream layouts in place. A stream without
	 * versionInStream reads as 0 and passes through both conversion steps below, first to 1 and
	 * then to 2.
	 */
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		ObjectInputStream.GetField gf = ois.readFields();
		ObjectStreamClass osc = gf.getObjectStreamClass();

		versionInStream = gf.get("versionInStream", 0);
		// Version 0 held a single ComponentParameter "cpComponentType1". When that field is
		// absent, SRoof is taken as the selected class.
		if (versionInStream == 0) {
			Class selClass = SRoof.class;
			if (osc.getField("cpComponentType1") != null) {
				Object test = gf.get("cpComponentType1", null);
				selClass = (Class)((ComponentParameter)test).getEnumValue().getSelectedItem();
				removeControlParameter((ComponentParameter)test);
			}
			visualizationInfo = (Vector)gf.get("visualizationInfo", null);
			if (visualizationInfo != null) {
				Enumeration enu = visualizationInfo.elements();
				Vector newVisInfo = new Vector();
				while (enu.hasMoreElements()) {
					Vector row = (Vector)enu.nextElement();
					// Each old visualization row gets the selected class inserted at index
					// 0, so the rows gain a leading class column.
					row.add(0, selClass);
					newVisInfo.add(row);
				}
				visualizationInfo = newVisInfo;
			}
			cpComponentTypes =
				new TableParameter(
					this,
					"componentTypes",
					new String[]{"components"});
			// Rebuilds the version 1 layout: one row per domain class with a Boolean selection
			// column, true only for the old selected class.
			DefaultTableParameterModel tm = cpComponentTypes.getTableModel();
			Class[] allClasses = BuildingIndustryDomains.getAllClasses();
			for (int i = 0; i < allClasses.length; i++) {
				Vector rowVector = new Vector();
				rowVector.add(allClasses[i]);
				if (allClasses[i].equals(selClass)) {
					rowVector.add(Boolean.TRUE);
				} else {
					rowVector.add(Boolean.FALSE);
				}
				tm.addRow(rowVector);
			}
			setEntityClass(SEntity.class);
			// Setting 1 here lets the next block turn the rebuilt table into the single-column
			// form.
			versionInStream = 1;
		} else {
			visualizationInfo = (Vector)gf.get("visualizationInfo", null);
			cpComponentTypes = (TableParameter)gf.get("cpComponentTypes", null);
		}
		// Version 1 tables have class and Boolean columns; only rows with a non-null class marked
		// true are kept. For example, rows (SWall, true) and (SRoof, false) become a one-column
		// table holding only SWall.
		if (versionInStream == 1) {
			DefaultTableParameterModel tm = cpComponentTypes.getTableModel();
			
			int rows = tm.getRowCount();
			Vector newDataVector = new Vector();
			for (int i = 0; i < rows; i++) {
				Class clazz = (Class) tm.getValueAt(i, CLASSCOLUMN);
				Boolean selected = (Boolean) tm.getValueAt(i, 1);
				if (clazz != null && selected != null && selected.booleanValue()) {
					Vector rowVector = new Vector(1);
					rowVector.add(clazz);
					newDataVector.add(rowVector);
				}
			}
			tm.setDataVector(newDataVector);
			tm.setColumnCount(1);
			tm.setColumnIdentifiers(new String[]{"components"});
			versionInStream = 2;
		}
		cpUsedKeyType = (EnumerationParameter)gf.get("cpUsedKeyType", null);
		// Streams written before this field existed get a newly built parameter.
		if (osc.getField("cpUsedKeyType") == null) {
			cpUsedKeyType =
				new EnumerationParameter(this, "usedKeyType", new Object[]{"Type", "Name", "Number"});
		} else {
			 cpUsedKeyType =
				(EnumerationParameter)gf.get("cpUsedKeyType", null);
		}
		
		// Same for the space group option: old streams get a new parameter.
		if (osc.getField("cpIncludeSpaceGroups") == null)
			cpIncludeSpaceGroups = new BooleanParameter(this, "cpIncludeSpaceGroups");
		else
			cpIncludeSpaceGroups = (BooleanParameter)gf.get("cpIncludeSpaceGroups", null);
	}

	/**
	 * can be used to save the start stories and related boolean value
	 * to constraints settings so user visits same levels as in previous use
	 */
	public void saveSelectedStories(Vector selStories) {
		selectedStories = selStories;
	}

	/**
	 * Method for initializing constraints special uis (like table parameter editors)
	 * (rendering / editing). The default implementation adds the default editor and renderer
	 * for class parameters of the <code>ComponentParameter</code> to a <code>JTable</code>
	 * object
	 * that is created for a the <code>TableParameter</code> created in <code>createTableParameter</code>
	 * method.
	 * This method is called while the constraint is created (When a new one is added to project
	 * tree,loaded from file etc.)
	 */
	protected void initUiComponents() {
		TableParameterSettingPanel panel =
			ConstraintUtils.setComponentTableParameterSettingsPanel(
				cpComponentTypes,
				CLASSCOLUMN,
				new Object[] { SWall.class },
				false);
		JTable myTable = panel.getTable();
		DefaultTableParameterModel tableModel = (DefaultTableParameterModel)myTable.getModel();
		// JTable picks editors and renderers by the model's column class, so this must hold Class
		// for the two defaults registered below to apply.
		tableModel.setColumnClass(CLASSCOLUMN, Class.class);
		myTable.setDefaultEditor(
			Class.class,
			ConstraintUtils.getDefaultClassTableCellEditor(false));
		myTable.setDefaultRenderer(
			Class.class,
			ConstraintUtils.getDefaultClassTableCellRenderer());
//		Listen table to check that spaceSettings are aligned correctly
		TableModelListener list = new TableModelListener() {
			public void tableChanged(TableModelEvent event) {
				if (event.getType() == TableModelEvent.DELETE)
					((ConstructionTypeBasedVisualizationSettingsPanel) getSettingsPanel()).
					showSpaceValues(hasSpace());
				else if (event.getColumn() == CLASSCOLUMN) {
					Class clazz = (Class)tableModel.getValueAt(event.getFirstRow(), CLASSCOLUMN);
					if (clazz != null && 
							SSpace.class.isAssignableFrom(clazz)) {
						((ConstructionTypeBasedVisualizationSettingsPanel) getSettingsPanel()).
							showSpaceValues(true);
					} else {
						((ConstructionTypeBasedVisualizationSettingsPanel) getSettingsPanel()).
							showSpaceValues(hasSpace());
					}
				}
			}
		};
		tableModel.addTableModelListener(list);
	}

	/**
     * Creates a settings panel for this constraint.
     * This is the panel shown for constraint in Constraint Manager to edit
     * constraints settings.
     * Implement your own settings panel by extending {@link ConstraintSettingsPanel}
     * to create more advanced
     * settings UI and override this method to avoid the default UI that shows all
     * parameter setting components of this constraint.
     * Cancel mechanism should be restored or copied to the new UI if overridden.
     *
     * @return The constraint settings panel.
     */
    protected ConstraintSettingsPanel createSettingsPanel() {
    	// Must run before cancelParameterValues, which dereferences cancelSupport.
    	cancelSupport = new CancelParametersSupport(this);
    	return new ConstructionTypeBasedVisualizationSettingsPanel(this);
    }
	
    void cancelParameterValues() {
    	cancelSupport.cancel();
    }
	
	/**
	 * Returns whether or not this constraint has embedded tools panel.
	 * This boolean must be true if <code>getToolsPanel</code> returns something 
	 * different than null. Override this method if you's like to have a tools
	 * panel for the cosntraint.
	 *
	 * @return 'true' if constarint has reserved a part of the UI for
	 * showing special tools panel.
	 */
	public boolean hasToolsPanel() {
		// isEvaluationPossible queries the target model, so the null check has to come first.
		if (getTargetModel() == null)
			return false;
		if (isChecked()&isEvaluationPossible())
			return true;
		else
			return false;
	}
	
	boolean hasSpace() {
		DefaultTableParameterModel mod = cpComponentTypes.getTableModel();
		for (int i = 0; i < mod.getRowCount(); i++) {
			Object cellObject = mod.getValueAt(i, CLASSCOLUMN);
			if (cellObject != null && cellObject.equals(SSpace.class))
				return true;
		}
		return false;
	}
	
	/**
	 * Returns whether or not this constraint can be evaluated with the current settings, 
	 * even though evaluation did produce a result. This method makes the evaluation to fail (fatal error 
	 * message) if it needs to for the chosen settings, even though doCheck would have still produced some
	 * results. Can be used by e.g. constraints that use element selector parameters to evaluate, in which 
	 * case the evaluation fails if the model does not contain the needed components. Some constraints use
	 * these selectors only in <code>query</code> to find elements to fill lists with etc, in which case 
	 * the default implementation (true) can be used.
	 * 
	 * @return True if the evaluation with current values is possible, false if evaluation is not possible
	 * for the current target model. 
	 */
	public boolean isEvaluationPossible() {
		// An empty table is never evaluable. Otherwise every non-null class row needs at least one
		// entity in the target model, and the loop stops at the first class with none.
		if (ConstraintUtils.isEmpty(cpComponentTypes))
			return false;
		DefaultTableParameterModel tableModel = cpComponentTypes.getTableModel();
		boolean result = true;
		for (int row = 0; result && row < tableModel.getRowCount(); row++) {
			Class clazz = (Class)tableModel.getValueAt(row, CLASSCOLUMN);
			if (clazz == null)
				continue;
			result = (getTargetModel().find(clazz) != null);
		}
		return result;
	}
	
	/**
     * Returns the comment string that explains why this constraint is not evaluated if isChecked
     * method returns false.
     * Override this method to define a comment that explains why constraint is not to be 
     * evaluated for the current selections.
     * The same comment is shown both in constraint manager and constraint tools panel.
     * 
     * @return The comment that explains the content.
     */
    public String getIrrelevantComment() {
		if (ConstraintUtils.isEmpty(cpComponentTypes))
			return ConstraintUtils.getCommonIrrelevantComment(cpComponentTypes);
		DefaultTableParameterModel tableModel = cpComponentTypes.getTableModel();
		// The set drops null cells and duplicate class rows before the comment is built.
		HashSet classes = new HashSet();
		for (int row = 0; row < tableModel.getRowCount(); row++) {
			Object clazz = tableModel.getValueAt(row, CLASSCOLUMN);
			if (clazz == null)
				continue;
			classes.add(clazz);
		}
		Class[] classesArray = (Class[])classes.toArray(new Class[classes.size()]);
		return ConstraintUtils.getCommonIrrelevantComment(classesArray);
    }

    /**
     * Clone the constraint for an evaluation session.
     */
    public Object clone() {
		ConstructionTypeBasedVisualizationConstraint visClone = null;
		try {
			visClone = (ConstructionTypeBasedVisualizationConstraint) super.clone();
			// The clone shares the same visualizationInfo Vector, so row edits made through either
			// object are visible in both.
			visClone.visualizationInfo = visualizationInfo;
		} catch (Exception esx) {
			esx.printStackTrace();
		}
		return visClone;
    }
    
    /**
	 * Optional method. To use the method you need to extend a DefaultRule. With this you can prepare
	 * some data for checking all components. This method is called always, even if this constraint has been 
	 * set to be not checked. Therefore no user interface should be build in this method.
	 */
	public void preCheck() {
		// Rebuilt from non-null class cells, duplicates kept. The field is transient and null
		// after loading, so readers call preCheck lazily when it is missing.
		visualizedClasses = new Vector();
		DefaultTableParameterModel mod = cpComponentTypes.getTableModel();
		for (int i = 0; i < mod.getRowCount(); i++) {
			Object clazz = mod.getValueAt(i, CLASSCOLUMN);
			if (clazz != null) {
				visualizedClasses.add(clazz);
			}
		}
	}
    
    
	public void check(Entity entity) {
	}
	
	/**
     * Returns a tools panel that is shown next to constraint input panel when
     * constraint is highlighted from constraint manager list.
     *
     * @return the tools panel
     */
    public ConstraintToolsPanel getToolsPanel() {
		// New rows are merged into visualizationInfo before the panel reads it. The panel is
		// created once and reused.
		updateVisualizationVector(getTypesToTableVector());
		if (toolsPanel == null) {
			toolsPanel = new ConstructionTypeBasedVisualizationToolsPanel(this);
		}
		toolsPanel.updateTableUI();
		return toolsPanel;
	}
    
    /**
     * When this is subclassed for space handling use method instead of getTypeCOde
     */
    public boolean isItemTypeOk(SEntity item) {
		// For spaces the key follows the selected identification, name or number. The result is
		// false only when that key is null.
		String entType = item.getType(false);
		if (item instanceof SSpace) {
			String usedProp = (String)cpUsedKeyType.getEnumValue().getSelectedItem();
			if (usedProp.equals("Name"))
				entType = ((SSpace)item).name.getStringValue();
			else if (usedProp.equals("Number"))
				entType = ((SSpace)item).spaceNumber.getStringValue();  
		}
		if (entType == null)
			return false;
		return true;
    }
    
    /**
     * Returns types as vectors. The second value in filled first.
     * This is method for updating visualization. This is dependendant
     * on what is the property where we get information to reject or
     * not to reject. If this is subclassed please check this again.
     * @return Vector
     */
    private synchronized Vector getTypesToTableVector() {
		Color[] colors = ConstraintUtils.getColorPalette(false);
		Color[] spacecolors = ConstraintUtils.getColorPalette(true);
		ArrayList visRows = new ArrayList();
		ArrayList visComps = new ArrayList();
		if (visualizedClasses == null)
			preCheck();
		Enumeration enu = visualizedClasses.elements();
		while (enu.hasMoreElements()) {
			Enumeration enu2 = getTargetModel().getEntities((Class) enu.nextElement());
			while (enu2.hasMoreElements()) {
				SEntity comp = (SEntity) enu2.nextElement();
				// Space groups are left out unless the include option is set.
				if (comp instanceof SSpace && !cpIncludeSpaceGroups.getBooleanValue() && ((SSpace)comp).isSpaceGroup())
					continue;
				visComps.add(comp);
			}
		}
		Iterator ite = visComps.iterator();
		String typecode;
		VisualizationRow vr;
		int i = 0;
		while (ite.hasNext()) {
			SEntity item = (SEntity) ite.next();
			typecode = item.getType(true);
			if (item instanceof SSpace) {
				String usedProp = (String)cpUsedKeyType.getEnumValue().getSelectedItem();
				if (usedProp.equals("Name"))
					typecode = ((SSpace) item).name.getStringValue();
				else if (usedProp.equals("Number"))
					typecode = ((SSpace) item).spaceNumber.getStringValue();
			}
			// A missing key becomes an empty code so rows can be compared and sorted. isEntityOk
			// maps null the same way, so these entities still match their row.
			if (typecode == null)
				typecode = "";
			boolean status = false;
			Iterator ite2 = visRows.iterator();
			while (ite2.hasNext()) {
				vr = (VisualizationRow) ite2.next();
				// A row is unique per exact entity class and code. Subclasses get separate rows,
				// and the search is linear over the rows found so far.
				if (item.getClass().equals(vr.getMyClass()) && typecode.equals(vr.getCode())) {
					status = true;
					break;
				}
			}
			if (!status) {
				vr = new VisualizationRow(item.getClass(), typecode);
				visRows.add(vr);
			}
		}
		VisualizationRow vrs[] = new VisualizationRow[visRows.size()];
		vrs = (VisualizationRow[]) visRows.toArray(vrs);
		// Sorted by localized class name, then by code.
		Arrays.sort(vrs, new VisualizationRowComparator());
		Vector returnedvec = new Vector();
		for (int j = 0; j < vrs.length; j++) {
			// i starts at 0 and cycles through 0..49, so both palettes need at least 50 colours.
			// For example, the 51st row (j = 50) reuses colour index 0.
			if (i > 49)
				i -= 50;
			Vector aVecInside = new Vector();
			aVecInside.add(vrs[j].getMyClass());
			aVecInside.add(vrs[j].getCode());
			aVecInside.add(Boolean.TRUE);
			// Space rows take colours from the separate space palette.
			if (SSpace.class.isAssignableFrom(vrs[j].getMyClass())) {
				aVecInside.add(spacecolors[i]);
			} else
				aVecInside.add(colors[i]);
			returnedvec.add(aVecInside);
			i++;
		}
		return returnedvec;
	}
    
    /**
     * returns the name for the type column
     * @see getTypeColumnName() if this is changed
     * @return columnname
     */
    public String getFirstColumnName() {
		return getString("rpType");
    }
    
	/**
	 * When some one wants to subclass this, do not forget to check what
	 * there can be used as a keys for this kind of type string.
	 */
	public String getTypeColumnName() {
		// Header example: walls and spaces keyed by Number give consType + " / " + spaceNumber. A
		// single space class gives just the key name, and the Type key gives consType alone.
		boolean hasSpace = false;
		if (visualizedClasses == null)
			preCheck();
		Enumeration enu = visualizedClasses.elements();
		while (enu.hasMoreElements()) {
			Class clazz = (Class)enu.nextElement();
			if (SSpace.class.isAssignableFrom(clazz)) {
				hasSpace = true;
				break;
			}
		}
		if (hasSpace) {
			String spaceProp = (String) cpUsedKeyType.getEnumValue().getSelectedItem();
			String propName = getString("consType");
			if (spaceProp.equals("Name"))
				propName = getString("spaceName");
			else if (spaceProp.equals("Number"))
				propName = getString("spaceNumber");
			if (visualizedClasses.size() == 1)
				return propName;
			else if (propName.equals(getString("consType")))
				return propName;
			else
				return getString("consType") + " / " + propName;
		} else
			return getString("consType");
	}

	/**
	 * Updates visualizationVector with another vector
	 * that contains all programParameters that will be visualized.
	 * This only updates the active filter, but the values that
	 * user has possibly set will not be replace. To reset them
	 * leaving the visualizationInfo null will do. This should be
	 * used when components to be checked parameter is changed.
	 * This add, remove and update the visualizationInfo.
	 */
	private synchronized void updateVisualizationVector(Vector newTypes) {
		// Rows match on element 0 (class) and element 1 (code). Matched rows are kept with the
		// user's visibility and colour, and rows missing from newTypes are dropped. Example:
		// existing [A, B] and new [B, C] give [B with its old settings, C]. newTypes is modified.
		if (visualizationInfo == null) {
			visualizationInfo = newTypes;
			return;
		}
		Vector typesToRemove = new Vector();
		for (int i = 0; i < visualizationInfo.size(); i++) {
			Vector vecToCheck = (Vector) visualizationInfo.get(i);
			// assume this is not exist
			boolean isExist = false;
			for (int j = 0; j < newTypes.size(); j++) {
				Vector visVect = (Vector)	newTypes.get(j);
				if (visVect.get(0).equals(vecToCheck.get(0)) && ((String) visVect.get(1)).equals((String) vecToCheck
					.get(1))) {
					//this is allready added to visualizationInfo
					isExist = true;
					//remove properties that do not need to be added later
					newTypes.remove(visVect);
					// The break right after the removal keeps the index loop over newTypes valid.
					break;
				}
			}
			if (!isExist) {
				// no matches, delete the properties
				typesToRemove.add(vecToCheck);
			}
		}
		visualizationInfo.removeAll(typesToRemove);
		visualizationInfo.addAll(newTypes);
	}
	
	/**
	 * Returns a vector containing information for visualizing the 
	 * classes for the constraint.
	 * 
	 * @return Vector containing visualization information.
	 */
	public Vector getVisualizationInfo() {
		// Built lazily on first request. Later refreshes happen in getToolsPanel.
		if (visualizationInfo == null) {
			updateVisualizationVector(getTypesToTableVector());
		}
		return visualizationInfo;
	}
	
	/**
	 * Checks if the entity is of type and thus to be visualized.
	 * 
	 * @param ent
	 * @param currentType
	 * @return True if type of ent is same as in parameter
	 */
	public boolean isEntityOk(SEntity ent, String currentType) {
		// Codes must be derived exactly as in getTypesToTableVector, using getType(true), the same
		// space key and null mapped to "", or entities would not match their rows.
		String entType = ent.getType(true);
		if (ent instanceof SSpace) {
			String usedProp = (String) cpUsedKeyType.getEnumValue().getSelectedItem();
			if (usedProp.equals("Name"))
				entType = ((SSpace) ent).name.getStringValue();
			else if (usedProp.equals("Number"))
				entType = ((SSpace) ent).spaceNumber.getStringValue();
		}
		// missing values are listed as empty codes in the visualization table
		if (entType == null)
			entType = "";
		return entType.equals(currentType);
	}
	
	/**
	 * Returns the selected storeys for the model stored in constraint settings.
	 * This is not dependent on the current selection in store panel.
	 *
	 * @return Vector containing the selected storeys
	 */
	public Vector getSelectedStories() {
		// Defaults to every storey in the target model. The field is transient, so after loading
		// it returns to this default until saveSelectedStories is called.
		if (selectedStories == null) {
			selectedStories = new Vector();
			Enumeration enu = getTargetModel().getEntities(SBuildingStorey.class);
			while (enu.hasMoreElements()) {
				selectedStories.add(enu.nextElement());
			}
		}
		return selectedStories;
	}
	
	/**
	 * Returns the list of classes that are visualized by this constraint.
	 * @return the visualized classes
	 */
	public Vector getVisualizedClasses() {
		// Null until preCheck has run.
		return visualizedClasses;
	}
	
//	Some comparators for sorting results
	public class TypeComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			String name1 = (String) o1;
			String name2 = (String) o2;
			String testValue;
			// The localized UNDEFINED string sorts after every other name.
			testValue = Res.getString("UNDEFINED");
			if (name1.equals(testValue))
				return 1;
			if (name2.equals(testValue))
				return -1;
			return name1.compareTo(name2);
		}

	}
	
//	Some comparators for sorting results
	public class VisualizationRowComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			// Objects that are not VisualizationRow compare as equal.
			if (o1 instanceof VisualizationRow && o2 instanceof VisualizationRow) {
				String classname1 = SEntity.getLocalizedClassName(((VisualizationRow) o1).getMyClass());
				String classname2 = SEntity.getLocalizedClassName(((VisualizationRow) o2).getMyClass());
				if (classname1.equals(classname2)) {
					String type1 = ((VisualizationRow) o1).getCode();
					String type2 = ((VisualizationRow) o2).getCode();
					return type1.compareTo(type2);
				} else {
					return classname1.compareTo(classname2);
				}
			} else
				return 0;
		}
	}
	
	/**
	 * The (class, code) pair that identifies one visualization row.
	 */
	class VisualizationRow {
		private Class clazz;
		private String code;
		VisualizationRow(Class aClass, String typecode) {
			clazz = aClass;
			code = typecode;
		}
		Class getMyClass() {
			return clazz;
		}
		String getCode() {
			return code;
		}
	}
}
