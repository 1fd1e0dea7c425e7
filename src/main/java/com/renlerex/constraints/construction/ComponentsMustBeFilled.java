/*
 * Checks a building model for elements that should be filled by other elements, such as openings
 * that should hold a filler, and for filler elements that fill nothing, fill the wrong thing or
 * fill too little. A four-column table sets which class and construction type may fill which.
 * preCheck validates the domain choices and the table, and initEntityFilter builds the two
 * intersection filters. check then measures each accepted element's overlap with its counterparts
 * through the interference detector and files categorised problems. postCheck clears the static
 * sets that getFillingInformation reuses under a lock, and the inner settings panel edits the four
 * parameters.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.cad.IntersectionInformation;
import com.renlerex.sae.cad.Java3dInterface;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.MappedGeometry;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintParameterSettingPanel;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.DefaultConstraintSettingsPanel;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.RatioParameter;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.sae.ui.ParameterChangedListener;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.unitsettingplugin.LengthUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.PercentFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Area;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableModel;
import javax.vecmath.Color3f;

/**
 * Each table row pairs a filled side (class in column 0, construction type in column 1) with a
 * filling side (class in column 2, construction type in column 3). An element is checked in one
 * role or the other, and the filled role wins when both match.
 */
public final class ComponentsMustBeFilled
	extends DefaultRule
	implements EntityFilterInterface {

	private static final long serialVersionUID = -2646359875741741030L;

	/**
	 * Prefixes for category and problem keys; class name and construction type are appended to
	 * build the sub-category keys.
	 */
	private static final String NOT_FILLED_KEY = "NOT_FILLED";
	private static final String PARTIALLY_FILLING_KEY = "PARTIALLY_FILLING";

	/**
	 * The four column names match the FILLED/FILL column constants below, so column order must
	 * stay 0 to 3.
	 */
	private TableParameter cpFilledComponentTypes = new TableParameter(this,
			"filledComponentTypes", new String[] { "first", "second", "third", "fourth" });

	/**
	 * Held as a fraction: check compares it in whole percent, and the issue text formats it with
	 * the percent format.
	 */
	private RatioParameter cpMinimumVolume = new RatioParameter(this, "minimumVolume");
	/**
	 * Domain a filled element's model must have; ANY disables the domain test.
	 */
	private EnumerationParameter cpFilledDomains = new EnumerationParameter(this,
			"filledDomains", ConstraintUtils.getDisciplines(true));

	/**
	 * Domain a filling element's model must have; ANY disables the domain test.
	 */
	private EnumerationParameter cpFillDomains = new EnumerationParameter(this,
			"fillDomains", ConstraintUtils.getDisciplines(true));



	/**
	 * Constant for the table column of class of filled component in the table
	 * parameter.
	 */
	private static final int FILLEDCOMPONENTTYPECOLUMN = 0;


	/** Constant for the table column of construction type of filled component in
	 * the table parameter.
	 */
	private static final int FILLEDCONSTRUCTIONTYPECOLUMN = 1;

	/**
	 * Constant for the table column of class of filling component in the table
	 * parameter.
	 */
	private static final int FILLCOMPONENTTYPECOLUMN = 2;


	/** Constant for the table column of construction type of filling component
	 * in the table parameter.
	 */
	private static final int FILLCONSTRUCTIONTYPECOLUMN = 3;

	/**
	 * Built by initEntityFilter and handed to the interference detector, so getFillingInformation
	 * needs initEntityFilter to have run first; both stay null until then and after
	 * deserialization.
	 */
	private transient InstanceOfClassesFilter filledClassesFilter = null;
	private transient InstanceOfClassesFilter fillClassesFilter = null;
	/**
	 * Static scratch sets shared by every instance. getFillingInformation clears and fills them
	 * while holding the lock on intersections, then returns copies.
	 */
	private static HashSet<IntersectionInformation> intersections = new HashSet<IntersectionInformation>();
	private static final HashSet wrongComponents = new HashSet();
	private static final HashSet components = new HashSet();
	/**
	 * Set by canBeChecked; while false, accept rejects every entity, so nothing is checked when a
	 * selected domain has no model.
	 */
	transient boolean isCheckeable = false;

	/**
	 * Defaults pair architecture elements to be filled with structural elements that fill them.
	 */
	public ComponentsMustBeFilled() {
		cpFilledDomains.getEnumValue().setSelectedItem(BuildingIndustryDomains.ARCHITECTURE);
		cpFillDomains.getEnumValue().setSelectedItem(BuildingIndustryDomains.STRUCTURAL_ELEMENTS);
		cpFilledComponentTypes.setDataSourceRequirement(DataSourceRequirements.FILLED_COMPONENETS_TYPE_LIST);
	}

	@Override
	protected Class<? extends Entity> getCheckedClass() {
		return SElement.class;
	}

	@Override
	public EntityFilterInterface getEntityFilter() {
		return this;
	}


	/**
	 * Initializes the filter.
	 */
	@Override
	public void initEntityFilter() {
		// canBeChecked runs first so that accept already sees the domain result. Rows with an
		// empty class cell add nothing to either filter.
		canBeChecked();
		HashSet<Class<? extends Entity>> filledClasses = new HashSet<Class<? extends Entity>>();
		HashSet<Class<? extends Entity>> fillClasses = new HashSet<Class<? extends Entity>>();

		TableModel tm = cpFilledComponentTypes.getTableModel();

		for (int i = 0; i < tm.getRowCount(); i++) {
			Class<? extends Entity> filledClass = (Class<? extends Entity>)tm.getValueAt(i,0);
			if (filledClass != null) filledClasses.add(filledClass);
			Class<? extends Entity> fillClass = (Class<? extends Entity>)tm.getValueAt(i,2);
			if (fillClass != null) fillClasses.add(fillClass);
		}


		filledClassesFilter = new InstanceOfClassesFilter(filledClasses,true);
		fillClassesFilter = new InstanceOfClassesFilter(fillClasses,false);
	}


	/**
	 * Checks if an entity should be checked.
	 * @param entity to be checked
	 * @return true if the entity should be checked
	 */
	@Override
	public boolean accept(Entity entity) {
		// The cast relies on getCheckedClass returning SElement, so only elements reach this
		// filter.
		return isCheckeable && (isFilledComponent((SElement)entity) || isFillComponent((SElement)entity));
	}


	/**
	 * After default deserialization the domain parameters are recreated if absent and their
	 * discipline lists refreshed, and the data source requirement is set again as in the
	 * constructor.
	 */
	private void readObject(ObjectInputStream ois)
			throws ClassNotFoundException, IOException {
		ois.defaultReadObject();

		if (cpFillDomains == null) {
			cpFillDomains = new EnumerationParameter(this,"fillDomains", ConstraintUtils.getDisciplines(true));
		}
		ConstraintUtils.updateDisciplineParameter(cpFillDomains,true);


		if (cpFilledDomains == null) {
			cpFilledDomains = new EnumerationParameter(this,"filledDomains", ConstraintUtils.getDisciplines(true));
		}
		ConstraintUtils.updateDisciplineParameter(cpFillDomains,true);
		ConstraintUtils.updateDisciplineParameter(cpFilledDomains,true);
		cpFilledComponentTypes.setDataSourceRequirement(DataSourceRequirements.FILLED_COMPONENETS_TYPE_LIST);
	}


	@Override
	protected void initUiComponents() {
		TableParameterSettingPanel pan = (TableParameterSettingPanel)cpFilledComponentTypes.getSettingParameterPanel();
		JTable myTable = pan.getTable();
		DefaultTableParameterModel tableModel = (DefaultTableParameterModel)myTable.getModel();

		// Columns 1 and 3 get different classes (String and SType) so that each gets its own
		// construction type editor below, each bound to the class column on its left.
		tableModel.setColumnClass(0,Class.class);
		tableModel.setColumnClass(1,String.class);
		tableModel.setColumnClass(2,Class.class);
		tableModel.setColumnClass(3,SType.class);

		// Both class columns share one class editor and renderer because they share the Class
		// column type.
		myTable.setDefaultEditor(Class.class,ConstraintUtils.getDefaultClassTableCellEditor(false));
		myTable.setDefaultEditor(String.class,ConstraintUtils.getConstructionTypeCellEditor(tableModel,0));
		myTable.setDefaultEditor(SType.class,ConstraintUtils.getConstructionTypeCellEditor(tableModel,2));
		myTable.setDefaultRenderer(Class.class,ConstraintUtils.getDefaultClassTableCellRenderer());

		cpFilledDomains.setRenderer(Ui.getDomainListCellRenderer());
		cpFillDomains.setRenderer(Ui.getDomainListCellRenderer());


	}


	/**
	 * ANY matches every model; otherwise the element's model domain must equal the selected domain
	 * exactly.
	 */
	private boolean isInFilledDomain(SElement ent) {
		Object selected = cpFilledDomains.getEnumValue().getSelectedItem();
		if (BuildingIndustryDomains.ANY.equals(selected)) return true;
		BuildingIndustryDomains dom = ent.getModel().getDomain();
		return selected.equals(dom);
	}


	private boolean isInFillDomain(SElement ent) {
		Object selected = cpFillDomains.getEnumValue().getSelectedItem();
		if (BuildingIndustryDomains.ANY.equals(selected)) return true;
		BuildingIndustryDomains dom = ent.getModel().getDomain();
		return selected.equals(dom);
	}



	private boolean isFilledComponent(SElement ent) {
		if(!isInFilledDomain(ent)) return false;
		return isInTableComponent(ent,FILLEDCOMPONENTTYPECOLUMN,FILLEDCONSTRUCTIONTYPECOLUMN);
	}

	private boolean isFillComponent(SElement fillComponent) {
		if(!isInFillDomain(fillComponent)) return false;
		return isInTableComponent(fillComponent,FILLCOMPONENTTYPECOLUMN,FILLCONSTRUCTIONTYPECOLUMN);
	}

	/**
	 * Scans the rows for one whose class cell in typeColumn the element is an instance of. A null,
	 * blank or "*" type cell in constTypeColumn accepts any construction type; otherwise
	 * ConstraintUtils.isValueIncluded decides against the element's own type. The first row that
	 * matches returns true.
	 */
	private boolean isInTableComponent(SElement ent, int typeColumn, int constTypeColumn )  {

		TableModel tm = cpFilledComponentTypes.getTableModel();

		String myType =  ent.getType(true);

		for (int i = 0; i < tm.getRowCount(); i++) {

			Class<?> clazz = (Class<?>)tm.getValueAt(i,typeColumn);
			// Rows with no class in this column never match, even if they name a construction
			// type.
			if (clazz != null && clazz.isInstance(ent)){

				String typ = (String)tm.getValueAt(i,constTypeColumn);
				if (typ == null) return true;
				typ = typ.trim();
				if (typ.equals("") || typ.equals("*") || ConstraintUtils.isValueIncluded(typ,myType,false)) return true;

			}
		}
		return false;
	}


	/**
	 * Union of the classes from both class columns across every row, without duplicates; empty
	 * cells are skipped.
	 */
	private Class<? extends Entity>[] getCheckedClasses() {
		DefaultTableParameterModel tm = cpFilledComponentTypes.getTableModel();
		HashSet<Class<? extends Entity>> classes = new HashSet<Class<? extends Entity>>();
		for (int i = 0; i < tm.getRowCount(); i++) {
			Class<? extends Entity> fillRowClass = (Class<? extends Entity>)tm.getValueAt(i,FILLCOMPONENTTYPECOLUMN);
			if (fillRowClass != null) classes.add(fillRowClass);
			Class<? extends Entity> filledRowClass = (Class<? extends Entity>)tm.getValueAt(i,FILLEDCOMPONENTTYPECOLUMN);
			if (filledRowClass != null) classes.add(filledRowClass);
		}
		return (Class<? extends Entity>[])classes.toArray(new Class[classes.size()]);
	}

	/**
	 * @see com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule#isEvaluationPossible()
	 */
	@Override
	public boolean isEvaluationPossible() {
		Class<? extends Entity>[] checkedClasses =  getCheckedClasses();

		// Evaluation is possible as soon as the target model has at least one component of any
		// configured class; an empty table gives an empty array and so false.
		for(int i=0; i < checkedClasses.length ;i++) {
			if (getTargetModel().getComponentCount(checkedClasses[i],true) > 0) return true;
		}

		return false;
	}


	/**
	 * @see com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule#getIrrelevantComment()
	 */
	@Override
	public String getIrrelevantComment() {
		// Built from the same class union as isEvaluationPossible, so the comment names exactly
		// the classes that were looked for.
		return ConstraintUtils.getCommonIrrelevantComment(getCheckedClasses());
	}


	/**
	 * @see com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule#hasSettingsPanel()
	 */
	@Override
	public boolean hasSettingsPanel() {
		return true;
	}

	@Override
	protected ConstraintSettingsPanel createSettingsPanel() {
		return new ComponentsMustBeFilledSettingsPanel(this);
	}


	/**
	 * For each of the two domains, ANY passes at once; otherwise every SModel found from the
	 * target model is searched for one with that domain. Each domain that is missing gets its own
	 * issue, and both must be present for isCheckeable to become true. It is called from both
	 * preCheck and initEntityFilter.
	 */
	private boolean canBeChecked(){
		boolean filledStatus = false;
		boolean fillStatus = false;

		// filled domain
		Object selected = cpFilledDomains.getEnumValue().getSelectedItem();
		// The selection is cast to BuildingIndustryDomains only after ANY is ruled out.
		if (!(BuildingIndustryDomains.ANY).equals(selected)) {
			BuildingIndustryDomains dom = (BuildingIndustryDomains)selected;
			SModel mod = (SModel)getTargetModel();
			SModel allMods[] = mod.findAll(SModel.class);
			for(int i=0; i<allMods.length;i++){
				 if(allMods[i].getDomain().equals(dom)){
					filledStatus = true;
					break;
				}
			}
		}

		else
				filledStatus = true;

		// Filling domain

		Object selectedFillDomain = cpFillDomains.getEnumValue().getSelectedItem();

		if (!(BuildingIndustryDomains.ANY).equals(selectedFillDomain)) {
			BuildingIndustryDomains dom = (BuildingIndustryDomains)selectedFillDomain;
			SModel mod = (SModel)getTargetModel();
			SModel allMods[] = mod.findAll(SModel.class);
			for(int i=0; i < allMods.length;i++){
				if(allMods[i].getDomain().equals(dom)){
					fillStatus = true;
					break;
				}
			}
		}

		else
				fillStatus = true;

			// The flag passed is whether the missing domain is the filling one, so a missing
			// filled domain passes false.
			if(filledStatus == false){
				createNonExistingDomainIssue(false);
			}
			if(fillStatus == false){
				createNonExistingDomainIssue(true);
			}

			isCheckeable = filledStatus && fillStatus ;
			return isCheckeable;


	}






	/**
	 * Colours the entities involved in a problem: rejected ones in REJECTED_COLOR, others in their
	 * own material colour, or grey when no material is found.
	 */
	private static class FillingProblemVisualizationTask extends VisualizationTask {
		private Problem problem;
		public void setPoblem(Problem problem) {
			this.problem = problem;
		}

		/**
		 * Transparency is never set below DEFAULT_TRANSPARENCY: material values lower than 0.6 are
		 * raised to it.
		 */
		private static final Color3f REJECTED_COLOR = new Color3f(255, 0, 0);
		private static final Color3f DEFAULT_COLOR = new Color3f(150f/255f, 150f/255f, 150f/255f);
		private static final float DEFAULT_TRANSPARENCY = 0.6f;

		@Override
		public void visualize(VisualizationInterface v) {
			Collection<Entity> components = problem.getAllInvolvedEntities();
			for (Iterator<?> iter = components.iterator(); iter.hasNext();) {
				Object object = iter.next();
				if (!(object instanceof SEntity)) continue;
				SEntity entity = (SEntity)object;

				// Only entities with decision state REJECTED get the highlight colour; every other
				// state keeps its material colour.
				DecisionState decisionState = problem.getDecisionState(entity);
				float transparency = DEFAULT_TRANSPARENCY;
				Color3f color = DEFAULT_COLOR;
				if (DecisionState.REJECTED == decisionState) {
					color = REJECTED_COLOR;
				}
				else {
					GEntity geometry = entity.getGeometry();
					MaterialInfo material = null;
					if (geometry == null) {
						// An element without its own geometry borrows the material of the first
						// decomposed part that has geometry; if none has any, DEFAULT_COLOR is
						// used.
						SortedSet decomposed = entity.getRelated(SDecomposes.class);
						for (Iterator<?> iterator = decomposed.iterator(); iterator.hasNext();) {
							SEntity element = (SEntity)iterator.next();
							geometry = element.getGeometry();
							if(geometry != null) {
								break;
							}
						}
					}
					if (geometry != null) {
						// The material is read from the entity's own geometry, or else from the first decomposed part that has one.
						material = geometry.material.getValue();
					}
					if (material != null) {
						color = new Color3f();
						material.getColor(color);
						// Example: a material with transparency 0.2 is drawn at 0.6, one with 0.8
						// stays at 0.8.
						transparency = Math.max(material.transparency, DEFAULT_TRANSPARENCY);
					}
				}
				v.setColor(entity, color, transparency);
			}
		}
	}
	/**
	 * A single shared task instance: visualize below sets the problem, runs it and then clears the
	 * problem again.
	 */
	private static final FillingProblemVisualizationTask PROBLEM_VISUALIZATION_TASK = new FillingProblemVisualizationTask();


	@Override
	public void visualize(Problem problem, VisualizerInterface visualizer) {
		PROBLEM_VISUALIZATION_TASK.setPoblem(problem);
		visualizer.visualize(PROBLEM_VISUALIZATION_TASK);
		// Clearing drops the reference to the problem once drawing is done, since the task
		// instance is static.
		PROBLEM_VISUALIZATION_TASK.setPoblem(null);
	}


    @Override
	public void preCheck(){
    	// A missing domain has already produced its issue in canBeChecked, so the table is not
    	// validated then.
    	if(!canBeChecked()) return;
    	TableModel tm = cpFilledComponentTypes.getTableModel();

		HashSet<Class<?>> filledClasses = new HashSet<Class<?>>();
		HashSet<Class<?>> fillClasses = new HashSet<Class<?>>();
		boolean hasValues = false;
		for (int i = 0; i < tm.getRowCount(); i++) {
			Class<?> filledClass = (Class<?>)tm.getValueAt(i,FILLEDCOMPONENTTYPECOLUMN);
			if (filledClass != null) filledClasses.add(filledClass);
			Class<?> fillClass = (Class<?>)tm.getValueAt(i,FILLCOMPONENTTYPECOLUMN);
			if (fillClass != null) fillClasses.add(fillClass);
			String filledType = (String)tm.getValueAt(i,FILLEDCONSTRUCTIONTYPECOLUMN);
			// Blank construction type cells are treated like empty ones, so a row of whitespace
			// only counts as no values.
			if(filledType != null && filledType.trim().equals("")) filledType = null;
			String fillType = (String)tm.getValueAt(i,FILLCONSTRUCTIONTYPECOLUMN);
			if(fillType != null && fillType.trim().equals("")) fillType = null;
			if (filledClass != null || fillClass != null || filledType != null || fillType != null) {
				hasValues = true;
			}
			// Any row that names something but lacks either class gets an issue. Example: filled
			// class set, fill type set, fill class empty gives an issue for that row index; a row
			// with both classes and no types passes.
			if ((filledClass != null || filledType != null || fillClass != null || fillType != null)
					&& (filledClass == null || fillClass == null)) {
				createNoValueInRowIssue (i,filledClass,filledType,fillClass,fillType);
			}
		}
		// One issue covers a table where every row is empty or has no rows at all.
		if (!hasValues) {
			createNoDataIssue();
		}

	}

	@Override
	public void check(Entity ent) {
		SElement entity = (SElement)ent;
		// Filled role is tested first, so an element matching both roles is only checked as
		// filled.
		if (isFilledComponent(entity)) {
			FillingInformation info = getFillingComponents(entity);
			// Ratios are compared in whole percent. Example with minimum 0.9: a ratio of 0.894
			// rounds to 89 and is reported; 0.896 rounds to 90 and passes. A null result is
			// reported as having no fill components.
			if (info == null || Math.round(info.ratio*100.0) < Math.round(cpMinimumVolume.getDoubleValue()*100.0)) {
				createIssues(entity, info);
			}
		}
		else if (isFillComponent(entity)) {
			FillingInformation filledComponents = getFilledComponents(entity);
			// Order of the branches: no counterparts at all, then any wrong counterpart, and only
			// then an insufficient ratio; wrong counterparts hide a low ratio.
			if (filledComponents == null || (filledComponents.components.size() == 0 && filledComponents.wrongComponents.size() == 0)) {
				createNotFillingIssue(entity);
			}
			else if(filledComponents.wrongComponents.size()>0){
				createWrongFillingComponentsIssue(entity, filledComponents);
			}
			else if (Math.round(filledComponents.ratio*100.0) < Math.round(cpMinimumVolume.getDoubleValue()*100.0)) {
				createPartiallyFillingComponentsIssue(entity, filledComponents);
			}
		}
	}


	@Override
	public void postCheck() {
		// The static scratch sets are emptied after the run so they hold no elements between
		// checks.
		super.postCheck();
		intersections.clear();
		components.clear();
		wrongComponents.clear();
	}

	/**
	 * Argument order is filling side first, then filled side; callers swap their own element and
	 * the intersected one to fit. Unlike isInTableComponent, a "*" type cell gets no special case
	 * here and is handed to isValueIncluded.
	 */
	private boolean isAcceptableFilledComponent(Class<? extends Entity> fillClass, String fillType, Class filledClass , String filledType) {
		TableModel tm = cpFilledComponentTypes.getTableModel();
		for (int i = 0; i < tm.getRowCount(); i++){
			Class fillClassInRow = (Class)tm.getValueAt(i,FILLCOMPONENTTYPECOLUMN);
			// A null cell matches any class. Otherwise a row matches only when the element's class
			// is assignable to the row's class. The first row that matches on all four cells
			// wins.
			if (fillClassInRow != null && !fillClassInRow.isAssignableFrom(fillClass)) continue;
			Class filledClassInRow = (Class)tm.getValueAt(i,FILLEDCOMPONENTTYPECOLUMN);
			if (filledClassInRow != null && !filledClassInRow.isAssignableFrom(filledClass)) continue;
			String fillingTypeInRow = (String)tm.getValueAt(i,FILLCONSTRUCTIONTYPECOLUMN);
			// A null or blank type cell accepts any construction type on that side.
			if(fillingTypeInRow != null ){
				if(!(fillingTypeInRow.trim().length() <= 0 || ConstraintUtils.isValueIncluded(fillingTypeInRow,fillType,false)))
						continue;
			}
			String filledTypeInRow = (String)tm.getValueAt(i,FILLEDCONSTRUCTIONTYPECOLUMN);
			if (filledTypeInRow != null){
				if(!(  filledTypeInRow.trim().length() <= 0  ||
					ConstraintUtils.isValueIncluded(filledTypeInRow,filledType,false)))
				continue;
			}
			return true;
		}
		return false;
	}

	/**
	 * Result of getFillingInformation: the accepted counterparts, the counterparts found to be
	 * wrong, and the accepted and wrong volumes each divided by the volume of the element being
	 * measured.
	 */
	static class FillingInformation {
		final TreeSet components;
		final double ratio;
		final TreeSet wrongComponents;
		final double wrongRatio;

		FillingInformation(TreeSet fillingComponents,TreeSet wrongFillingComponents, double fillRatio,double wrongFilledRatio) {
			this.components = fillingComponents;
			this.wrongComponents = wrongFillingComponents;
			this.ratio = fillRatio;
			this.wrongRatio = wrongFilledRatio;
		}
	}


	/**
	 * Filter for the interference detector: geometry entities are replaced by their parent, and an
	 * element passes when it is an instance of any listed class and its model is in the filled or
	 * filling domain, as chosen by the flag.
	 */
	private class InstanceOfClassesFilter implements EntityFilterInterface {

		private static final long serialVersionUID = 1L;
		private final Collection<Class<? extends Entity>> classes;
		private final boolean filled;

		InstanceOfClassesFilter(Collection<Class<? extends Entity>> classes,boolean isFilled) {
			this.classes = classes;
			filled = isFilled;
		}

		@Override
		public boolean accept(Entity entity){
			boolean result = false;
			// A GEntity is judged by its parent, so geometry hits count for the element that owns
			// them.
			if (entity instanceof GEntity) {
				entity = entity.getParent();
			}
			if (entity instanceof SElement) {
				SElement element = (SElement)entity;

				boolean classOK = false;
				for (Iterator<?> iterator = classes.iterator(); iterator.hasNext();) {
					Class<? extends Entity> clazz = (Class<? extends Entity>)iterator.next();
					if (clazz.isInstance(entity)) {
						classOK = true;
						break;
					}
				}
				// The flag picks which domain parameter of the enclosing rule applies.
				if (classOK ){
					if(filled)
						return isInFilledDomain(element);
					result =  isInFillDomain(element);
				}
			}
			return result;
		}
	}

	/**
	 * Called for a filling element; measures the filled elements it intersects.
	 */
	FillingInformation getFilledComponents(SElement fillingComponent){
		return getFillingInformation((SEntity)fillingComponent,false);
	}

	FillingInformation getFillingComponents(SEntity ent) {
			return getFillingInformation(ent,true);
	}

	/**
	 * isFilling true means component is a filled element whose fillers are sought; false means
	 * component is a filler whose filled elements are sought. The whole computation runs under the
	 * lock on the static intersections set because the detector writes into it and the component
	 * sets are shared by all instances.
	 */
	private FillingInformation getFillingInformation(SEntity component, boolean isFilling) {

		synchronized (intersections) {

			intersections.clear();
			wrongComponents.clear();
			components.clear();
			// Returns null when the element does not play the requested role, which check treats
			// as no counterparts.
			if(isFilling){
				if (!isFilledComponent((SElement)component)) return null;
			}
			else
				if (!isFillComponent((SElement)component)) return null;
			// The filter picks the opposite role: fillers when measuring a filled element, filled
			// elements when measuring a filler.
			EntityFilterInterface filter = isFilling?fillClassesFilter:filledClassesFilter;
			Java3dInterface.getInstance().getInterferenceDetector().getIntersections(component, filter, intersections);
			double volumeToFill = QtoUtils.getVolume(component);
			double filledVolume = 0.0;
			double wrongFilledVolume = 0.0;
			Class componentClass = component.getClass();
			String componentType = component.getType(true);
			// Footprints are collected only when measuring a filled element, to compute the filled
			// volume from their union below.
			Area fillArea = isFilling ? new Area() : null;

			// Start values make the first counted intersection set both bounds; with no counted
			// intersection upper minus lower stays negative.
			double lower = Double.MAX_VALUE;
			double upper = -Double.MAX_VALUE;
			for (Iterator iter = intersections.iterator(); iter.hasNext(); ) {
				IntersectionInformation intersection = (IntersectionInformation) iter.next();
				double intersectionVolume = intersection.getVolume(IntersectionInformation.VOLUME_POLYHEDRON);
				GEntity[] intersectedArray = intersection.getIntersected(component);
				for(int i=0;i<intersectedArray.length;i++){
					GEntity intersected = intersectedArray[i];
					SElement intersectedComponent = (SElement)intersected.getParent();
					double intersectedVolume = intersected.getVolume();
					String intersectedType = intersectedComponent.getType(true);
					Class intersectedClass = intersectedComponent.getClass();
					// Accepted means the table pairs the two elements' classes and types, with the
					// filling side always passed first.
					boolean accepted = isFilling ? isAcceptableFilledComponent(intersectedClass,intersectedType,componentClass, componentType):
							isAcceptableFilledComponent(componentClass,componentType,intersectedClass,intersectedType);
					// An intersection counts if it exceeds 1 percent of the filled element's
					// volume or 20 percent of the filler's volume, whichever role component has.
					// Example: filled volume 10, filler volume 0.3, intersection 0.08: 0.08 is
					// below 0.1 but above 0.06, so it counts.
					if (intersectionVolume > 0.01 * (isFilling ? volumeToFill : intersectedVolume) ||
							intersectionVolume > 0.2 * (isFilling ? intersectedVolume : volumeToFill)) {
						// Ignore very small intersections
						double bottomElevation = intersection.getBottomElevation(component);
						double topElevation = bottomElevation + intersection.getHeight();
						// The vertical span covers every counted intersection, accepted or not,
						// and is used as the height for the footprint volume.
						lower = Math.min(lower, bottomElevation);
						upper = Math.max(upper, topElevation);
						if (accepted) {
							if (isFilling) {
								fillArea.add(LayoutPlugin.polygonToArea(intersection.getConvexHullPoints(component)));
							}
							filledVolume += intersectionVolume;
							components.add(intersectedComponent);
						} else {
							// An unaccepted counterpart is only wrong when it does not itself play
							// the role of component; two filled elements or two fillers touching
							// each other are ignored.
							if((isFilling && !isFilledComponent(intersectedComponent))
										||(!isFilling &&  !isFillComponent(intersectedComponent)))
							{
								wrongFilledVolume += intersectionVolume;
								wrongComponents.add(intersectedComponent);
							}
						}
					}
				}
			}
			double dist = LengthUnitType.METER.getExternalValue(upper - lower);
			// For a filled element the summed intersection volumes are replaced by the area of the
			// union of the fillers' convex hull footprints times the height span, so overlapping
			// fillers are not counted twice. Example: hulls of 2 and 2 overlapping to a union of
			// 3, span 2.5, gives 7.5.
			if (isFilling && dist > 0) {
				filledVolume = LayoutPlugin.getArea(fillArea) * dist;
			}
			// Capping at volumeToFill keeps the ratio at most 1; a zero volumeToFill gives a NaN
			// ratio, which Math.round in check turns into 0.
			filledVolume = Math.min(filledVolume, volumeToFill);
			// The static sets are copied into new TreeSets while the lock is still held, so the
			// returned sets are unaffected by the next clear.
			return new FillingInformation(new TreeSet(components), new TreeSet(wrongComponents), filledVolume / volumeToFill,wrongFilledVolume / volumeToFill);
		}
	}

	/**
	 * An element with no accepted filler, or a null result, is reported as not filled at all;
	 * otherwise it is reported as partly filled.
	 */
	private void createIssues(SElement entity, FillingInformation info) {
		if (info == null || info.components.size() == 0) createNoFillComponentsIssue(entity);
		else createPartiallyFilledComponentIssue(entity, info);
	}

	/**
	 * Key for grouping problems: mapped geometries resolve to their source, so elements sharing
	 * one source geometry get the same id. Without geometry, the ids of the decomposed parts are
	 * gathered recursively, sorted as strings and joined with commas.
	 */
	private String getSourceGeometryId(SEntity entity) {
		GEntity geometry = entity.getGeometry();
		String returnString = null;
		if (geometry != null) {
			if (geometry instanceof MappedGeometry) {
				MappedGeometry mapped = (MappedGeometry)geometry;
				geometry = mapped.getSource();
			}
			returnString = Integer.toString(geometry.getId());
		} else {
		// An element with neither geometry nor decomposed parts yields an empty string.
		SortedSet decomposed = entity.getRelated(SDecomposes.class);
		String ids[] = new String[decomposed.size()];
		int i = 0;
		for (Iterator iter = decomposed.iterator(); iter.hasNext(); ) {
			SEntity component = (SEntity) iter.next();
			ids[i++] = getSourceGeometryId(component);
		}
		// Sorting makes the key independent of set order; string order puts "12" before "7",
		// giving "12,7".
		Arrays.sort(ids);
		StringBuilder buffer = new StringBuilder();
		for(int j=0;j<ids.length;j++){
			buffer.append(ids[j]);
			if(j<ids.length - 1) buffer.append(',');
		}
		returnString = buffer.toString();
		}
		return returnString;
	}

	/**
	 *
	 *	Creates Error issues.
	 */
	private void createNotFillingIssue(SEntity entity){
		Object args[] = new Object[3];
        args[0] = entity.getLocalizedClassName();
		args[1] = entity.getType(true);
		args[2] = entity.getDisplayName();
		// Categories nest as root, then class, then class plus construction type; keys are built
		// by plain concatenation of those values.
		ProblemCategory rootCategory = getCategory("NOT_FILLING");
		rootCategory.setName(getString("mainCatUnfilling"));
        ProblemCategory mainCategory = getCategory("NOT_FILLING"+args[0]);
		mainCategory.setName(getString("catNotFilling",args));
		rootCategory.addSubCategory(mainCategory);
        ProblemCategory subCategory = getCategory("NOT_FILLING" + args[0] + args[1]);
		subCategory.setName(getString("catConstType",args));
		mainCategory.addSubCategory(subCategory);

		// Keyed by source geometry id, so elements sharing geometry map to the same problem key.
		Problem problem = createProblem("NOT_FILLING" + getSourceGeometryId(entity), IssueSeverity.MAJOR);
		// A problem that already lists entities is renamed after the construction type and given
		// the wording for similar elements.
		if (problem.getInvolvedEntities().isEmpty()) {
			problem.setName(getString("probCompName",args));
			problem.setGeneratedComment(getString("probDontFillAnything",args));
		} else {
			problem.setName((String)args[1]);
			problem.setGeneratedComment(getString("probDontFillAnythingSimilar",args));
		}
		problem.addEntity(entity);
		subCategory.addIssue(problem);
	}


	/**
	 *
	 *	Creates severity issues.
	 *
	 */
	private void createPartiallyFilledComponentIssue(SElement entity, FillingInformation info) {
		PercentFormat nf = UnitSettingPlugin.getInstance().getPercentFormat();
		String formattedRatio = nf.format(info.ratio);
		String formattedMinRatio = nf.format(cpMinimumVolume.getDoubleValue());
		Object args[] = {entity.getLocalizedClassName(), entity.getType(true), entity.getDisplayName(), formattedRatio, formattedMinRatio};
		ProblemCategory rootCategory = getCategory("PARTIALLY_FILLED");
		rootCategory.setName(getString("mainCatPartiallyFilled"));
        ProblemCategory mainCategory = getCategory("PARTIALLY_FILLED" + args[0]);
		mainCategory.setName(getString("catPartiallyFilled",args));
		rootCategory.addSubCategory(mainCategory);
        ProblemCategory subCategory = getCategory("PARTIALLY_FILLED" + args[0] + args[1]);
		subCategory.setName(getString("catConstType",args));
		mainCategory.addSubCategory(subCategory);

		Problem problem = createProblem("PARTIALLY_FILLED" + entity.getId(), IssueSeverity.MAJOR);
		// Severity drops with how close the ratio is to the minimum. Example with minimum 0.9:
		// 0.86 is at least 0.855 and becomes MINOR, 0.75 is at least 0.72 and becomes NORMAL, 0.70
		// stays MAJOR.
		if (info.ratio >= 0.95*cpMinimumVolume.getDoubleValue()) problem.setSeverity(IssueSeverity.MINOR);
		else if (info.ratio >= 0.8*cpMinimumVolume.getDoubleValue()) problem.setSeverity(IssueSeverity.NORMAL);
		String description = getString("probPartiallyFilledDesc",args);
		// Less filled elements get larger sorter keys: a ratio of 0.3 gives 0.7.
		problem.setSorterKey(new Double(1.0 - info.ratio));
		problem.setGeneratedComment(description);
		problem.setName(entity.getDisplayName() + ", " + args[3]);
		problem.addEntity(entity);
		problem.addInvolvedEntities(info.components, DecisionState.INFORMATION);
		subCategory.addIssue(problem);
	}


	/**
	 *
	 * Creates errors issues
	 */
	private void createWrongFillingComponentsIssue(SElement entity, FillingInformation info) {
		String rootKey = "WRONGLY_FILLED";
		ProblemCategory rootCategory = getCategory(rootKey);
		rootCategory.setName(getString("mainCatWrongFilled"));
		// Category keys combine the two class names and then the two construction types, so each
		// pairing of kinds gets its own sub-category.
		for (Iterator iter = info.wrongComponents.iterator(); iter.hasNext(); ) {
			SEntity filledElement = (SEntity)iter.next();
			String key = rootKey +
					entity.getClass().toString() +
					filledElement.getClass().toString();
			ProblemCategory mainCategory = getCategory(key);
			rootCategory.addSubCategory(mainCategory);
			Object args[] = {filledElement.getLocalizedClassName(), entity.getLocalizedClassName()};
			mainCategory.setName(getString("catWronglyFilled", args));

			key += entity.getType(true) + filledElement.getType(true);
			ProblemCategory subCategory = getCategory(key);
			Object args2[] = {filledElement.getType(true),entity.getType(true) , entity.getDisplayName()};
			String subCatName = getString("subCatWronglyFilled",args2);
			subCategory.setName(subCatName);
			mainCategory.addSubCategory(subCategory);
			// The problem key depends only on the filling element's id, so every loop pass passes
			// the same key while adding a different wrong component.
			Problem problem = createProblem(rootKey + entity.getId(), IssueSeverity.MAJOR);
			problem.setName(entity.getDisplayName());
			String description = getString("probWronglyFilledDesc",args2);
			problem.setGeneratedComment(description);
			problem.addEntity(entity);
			problem.addEntity(filledElement);
			problem.assignDecisionState(filledElement, DecisionState.INFORMATION);
			subCategory.addIssue(problem);
		}
	}

	/**
	 *
	 *	Creates Error issues.
	 */
	private void createNoFillComponentsIssue(SElement entity) {
		Object args[] = new Object[3];
        args[0] = entity.getLocalizedClassName();
        args[1] = entity.getType(true);
		args[2] = entity.getDisplayName();
		ProblemCategory rootCategory = getCategory(NOT_FILLED_KEY);
        rootCategory.setName(getString("mainCatUnfilled"));
        ProblemCategory mainCategory = getCategory(NOT_FILLED_KEY + args[0]);
		mainCategory.setName(getString("catUnfilled",args));
		rootCategory.addSubCategory(mainCategory);
        ProblemCategory subCategory = getCategory(NOT_FILLED_KEY + args[0] + args[1]);
		subCategory.setName(getString("catConstType",args));
		mainCategory.addSubCategory(subCategory);
		// Same grouping by source geometry id as createNotFillingIssue, with the matching
		// similar-element wording.
		Problem problem = createProblem(NOT_FILLED_KEY + getSourceGeometryId(entity), IssueSeverity.MAJOR);
		if (problem.getInvolvedEntities().isEmpty()) {
			problem.setGeneratedComment(getString("probUnfilledDesc",args));
			problem.setName(entity.getDisplayName());
		} else {
			problem.setName((String)args[1]);
			problem.setGeneratedComment(getString("probUnfilledDescSimilar",args));
		}
		problem.addEntity(entity);
		subCategory.addIssue(problem);
	}


	/**
	 *
	 *	Creates severity issues.
	 */
	private void createPartiallyFillingComponentsIssue(SElement entity, FillingInformation filledComponents) {
		PercentFormat pf = UnitSettingPlugin.getInstance().getPercentFormat();
		String formattedRatio = pf.format(filledComponents.ratio);
		Object args[] = {entity.getLocalizedClassName(), entity.getType(true), entity.getDisplayName(), formattedRatio};
		ProblemCategory rootCategory = getCategory(PARTIALLY_FILLING_KEY);
		rootCategory.setName(getString("mainCatPartiallyFilling"));
        ProblemCategory mainCategory = getCategory(PARTIALLY_FILLING_KEY + args[0]);
		mainCategory.setName(getString("catPartiallyFilling",args));
		rootCategory.addSubCategory(mainCategory);
        ProblemCategory subCategory = getCategory(PARTIALLY_FILLING_KEY + args[0] + args[1]);
		subCategory.setName(getString("catConstType",args));
		mainCategory.addSubCategory(subCategory);
		// Unlike the partly filled case, severity stays MAJOR whatever the ratio.
		Problem problem = createProblem(PARTIALLY_FILLING_KEY + entity.getId(), IssueSeverity.MAJOR);
		problem.setGeneratedComment(getString("probPartiallyFillingDesc",args));
		problem.setName(entity.getDisplayName() + ", " + formattedRatio);
		problem.setSorterKey(new Double(1.0 - filledComponents.ratio));
		problem.addInvolvedEntities(filledComponents.components, DecisionState.INFORMATION);
		problem.addEntity(entity);
		subCategory.addIssue(problem);
	}




	/**
	 * The row index i is zero-based and is both part of the key, giving one problem per row, and
	 * the third message argument.
	 */
	private void createNoValueInRowIssue(int i,Class filledClass, String filledType, Class fillClass , String fillType) {
		String probKey = "NoDataInRow" + String.valueOf(i);
		Object args[] = new String[3];

		// When the filled side is complete the row is missing its filling class, so the message
		// describes the filled side; otherwise it describes the filling side.
		if(filledClass != null && filledType != null) {
			if (filledClass == null) args[0] = null;
			else args[0] = SEntity.getLocalizedClassName(filledClass);
			args[1] = filledType;
		}
		else{
			if (fillClass == null) args[0] = null;
			else args[0] = SEntity.getLocalizedClassName(fillClass);
			args[1] = fillType;
		}

		args[2] = String.valueOf(i);

		Problem prob = createProblem(probKey,IssueSeverity.NORMAL);
		if(filledClass != null && filledType != null) {
			prob.setName(getString("issueNoFillCompDataName",args));
			prob.setGeneratedComment(getString("issueNoFillCompDataDesc",args));
		}
		else {
			prob.setName(getString("issueNoFillingCompDataName",args));
			prob.setGeneratedComment(getString("issueNoFillingCompDataDesc",args));
		}

		// The problem is attached to the product model because no single element is at fault.
		prob.addEntity(ProductModelFactory.getInstance().getModel());

		ProblemCategory probCat = getCategory("InadequateInformation");
		probCat.addIssue(prob);
		probCat.setName(getString("catInadequateInfo"));
	}

	/**
	 * Fixed key, so at most one such problem per run.
	 */
	private void createNoDataIssue() {
		String probKey = "NoData";

		Problem prob = createProblem(probKey,IssueSeverity.NORMAL);
		prob.setName(getString("issueNoDataName"));
		prob.setGeneratedComment(getString("issueNoDataDesc"));

		ProblemCategory probCat = getCategory("InadequateInformation");
		probCat.addIssue(prob);
		probCat.setName(getString("catInadequateInfo"));
	}


    /**
     * Fills the table parameter from an external table of strings in the same column order. Blank
     * class cells and a blank filled type repeat the previous row's value, so grouped source rows
     * expand. Example: rows (Wall, W1, Door, D1) and ("", "", "", D2) give (Wall, W1, Door, D1)
     * and (Wall, W1, Door, D2). The target is emptied first.
     */
    @Override
	public void convertDataSourceSolution(DataSourceSolution solution, TableParameter parameter){
    	DefaultTableParameterModel sourceModel = solution.getTableModel();
    	DefaultTableParameterModel targetModel = parameter.getTableModel();
    	targetModel.setRowCount(0);
    	Class oldClass1 = null;
    	String oldType1 = null;
    	Class oldClass2 = null;
    	for(int i=0;i<sourceModel.getRowCount();i++){
    		String class1 = (String)sourceModel.getValueAt(i,FILLEDCOMPONENTTYPECOLUMN);
    		String type1 = (String)sourceModel.getValueAt(i,FILLEDCONSTRUCTIONTYPECOLUMN);
    		String class2 = (String)sourceModel.getValueAt(i,FILLCOMPONENTTYPECOLUMN);
    		String type2 = (String)sourceModel.getValueAt(i,FILLCONSTRUCTIONTYPECOLUMN);
    		Class realClass1 = null;
    		// Class names are resolved to classes; a name that resolves to null becomes the
    		// carried value too, so blank rows after it are dropped.
    		if  (class1 != null && !class1.trim().equals(""))
				realClass1 = ConstraintUtils.getClassFromString(class1);
    		else realClass1 = oldClass1;
    		// The filling type is not carried over; a row with a blank filling type is skipped.
    		if(type1 == null || type1.trim().equals("")){
    			if(oldType1 != null)
    				type1 = oldType1;
    		}
    		Class realClass2 = null;
    		if  (class2 != null && !class2.trim().equals(""))
				realClass2 = ConstraintUtils.getClassFromString(class2);
    		else realClass2 = oldClass2;
    		// Carried values are taken after resolving, so a row that is skipped still passes its
    		// values on.
    		oldClass1 = realClass1;
    		oldType1 = type1;
    		oldClass2 = realClass2;
    		// A row is added only when both types are non-blank and both classes resolved.
    		if ((type1!= null && !type1.trim().equals("")) && (type2 != null && !type2.trim().equals("")))
    		if(realClass1 != null && realClass2  != null){
    			Vector row = new Vector();
    			// Vector.add with an index works here only because the column constants are 0 to 3
    			// and are inserted in ascending order.
    			row.add(FILLEDCOMPONENTTYPECOLUMN,realClass1);
    			row.add(FILLEDCONSTRUCTIONTYPECOLUMN,type1);
    			row.add(FILLCOMPONENTTYPECOLUMN,realClass2);
    			row.add(FILLCONSTRUCTIONTYPECOLUMN,type2);
    			targetModel.addRow(row);
    		}

    	}
    }

	/*
	*	Creates an issue for a filled or filling domain that no model has.
	*/

	private void createNonExistingDomainIssue(boolean fillDomain){

		// Key ends in true or false, so each domain gets one problem of its own.
		String probKey = "NO_DOMAIN" + fillDomain;
		Problem prob = createProblem(probKey,IssueSeverity.NORMAL);
		if(fillDomain)
			prob.setName(getString("issueNoFillDomainName"));
		else
			prob.setName(getString("issueNoFilledDomainName"));

		SModel mod = (SModel)getTargetModel();
		SModel allMods[] = mod.findAll(SModel.class);
		// For a missing filling domain each model whose domain differs from the selected filled
		// domain is attached, and for a missing filled domain each model differing from the
		// selected filling domain.
		for(int i=0;i<allMods.length;i++){
			BuildingIndustryDomains modDom =allMods[i].getDomain();
			if(fillDomain){
				// filling domain
				if(!modDom.equals(cpFilledDomains.getEnumValue().getSelectedItem()))
					prob.addEntity(allMods[i]);
			}
			else {
				// filled domain
				if(!modDom.equals(cpFillDomains.getEnumValue().getSelectedItem()))
					prob.addEntity(allMods[i]);
			}
		}
		// Falls back to the first model so the problem always has an entity when any model exists.
		if(prob.getInvolvedEntities().isEmpty() && allMods.length > 0 )
			prob.addEntity(allMods[0]);

		// The message names the selected domain that is missing; both cases use the same text key.
		Object[] args ={cpFilledDomains.getEnumValue().getSelectedItem().toString()};
		if(fillDomain)
			args[0] = cpFillDomains.getEnumValue().getSelectedItem().toString();
		prob.setGeneratedComment(getString("issueNoFillDomainDesc", args));
		String catKey = "NO_DOMAIN";
		ProblemCategory cat = getCategory(catKey);
		cat.addIssue(prob);
		cat.setName(getString("catNoDomainName"));
	}




	/**
	 * Lays out the two domain selectors on top, the pairing table in the middle and the minimum
	 * ratio below, and listens to each parameter panel.
	 */
	public class ComponentsMustBeFilledSettingsPanel extends DefaultConstraintSettingsPanel implements ActionListener, ParameterChangedListener {

		private static final long serialVersionUID = 1L;

		private ComponentsMustBeFilled constraint = null;
		private JPanel northPanel = null;
		private JPanel southPanel = null;




		public ComponentsMustBeFilledSettingsPanel(ComponentsMustBeFilled cons) {
			super(cons,true);
			this.constraint = cons;
			try {
				initialize();
			} catch(Exception e){
				e.printStackTrace();
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {

			// Any action resets the rule's checked state before announcing that a parameter
			// changed.
			constraint.resetChecked();
			super.notifyParameterChange();
		}


		/**
		 * Row 1 of the grid gets all vertical weight, so only the table grows when the panel is
		 * resized.
		 */
		private void initialize() {
			this.setLayout(new GridBagLayout());
			this.add(getNorthPanel(),
					new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0,
							GridBagConstraints.CENTER, GridBagConstraints.BOTH,
							new Insets(5, 5, 5, 5), 0, 0));


			ConstraintParameterSettingPanel tablePanel = constraint.cpFilledComponentTypes.getSettingParameterPanel();
			tablePanel.addConstraintParameterChangedListener(this);
			this.add(tablePanel.getValueComponent(),
					new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0,
							GridBagConstraints.CENTER, GridBagConstraints.BOTH,
							new Insets(5, 5, 5, 5), 0, 0));

			this.add(getSouthPanel(),
					new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0,
							GridBagConstraints.CENTER, GridBagConstraints.BOTH,
							new Insets(5, 5, 5, 5), 0, 0));

		}

		/**
		 * This method initializes northPanel
		 *
		 * @return javax.swing.JPanel
		 */
		private JPanel getNorthPanel() {
			// Built once on first call; later calls return the same panel, so the listeners are
			// not added twice.
			if (northPanel == null) {
				northPanel = new JPanel();
				northPanel.setLayout (new GridBagLayout());
				ConstraintParameterSettingPanel conPanel1 = constraint.cpFilledDomains.getSettingParameterPanel();
				ConstraintParameterSettingPanel conPanel2 = constraint.cpFillDomains.getSettingParameterPanel();
				JLabel filledLabel = new JLabel();
				filledLabel.setText(ComponentsMustBeFilled.this.getString("filledDomains.NAME"));
				filledLabel.setToolTipText(ComponentsMustBeFilled.this.getString("filledDomains.DESCRIPTION"));
				JLabel fillLabel = new JLabel();
				fillLabel.setText(ComponentsMustBeFilled.this.getString("fillDomains.NAME"));
				fillLabel.setToolTipText(ComponentsMustBeFilled.this.getString("fillDomains.DESCRIPTION"));
				northPanel.add(filledLabel ,
						new GridBagConstraints(0, 0, 1, 1, 0.25, 1.0,
								GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
								new Insets(5, 5, 5, 5), 0, 0));
				northPanel.add(conPanel1.getValueComponent(),
						new GridBagConstraints(1, 0, 1, 1, 0.25, 1.0,
								GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
								new Insets(5, 5, 5, 5), 0, 0));

				northPanel.add(fillLabel ,
						new GridBagConstraints(2, 0, 1, 1, 0.25, 1.0,
								GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
								new Insets(5, 15, 5, 5), 0, 0));
				northPanel.add(conPanel2.getValueComponent(),
						new GridBagConstraints(3, 0, 1, 1, 0.25, 1.0,
								GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
								new Insets(5, 5, 5, 5), 0, 0));
				// Listens to both domain selectors, since each changes which elements are checked.
				conPanel1.addConstraintParameterChangedListener(this);
				conPanel2.addConstraintParameterChangedListener(this);
			}
			return northPanel;
		}


		private JPanel getSouthPanel() {
			if (southPanel == null) {
				southPanel = new JPanel();
				southPanel.setLayout (new GridBagLayout());
				ConstraintParameterSettingPanel conPanel1 = constraint.cpMinimumVolume.getSettingParameterPanel();

				JLabel label = new JLabel();
				label.setText(ComponentsMustBeFilled.this.getString("minimumVolume.NAME"));
				label.setToolTipText(ComponentsMustBeFilled.this.getString("minimumVolume.DESCRIPTION"));
				southPanel.add(label ,
						new GridBagConstraints(0, 0, 1, 1, 0.25, 1.0,
								GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
								new Insets(5, 5, 5, 5), 0, 0));

				southPanel.add(conPanel1.getValueComponent(),
						new GridBagConstraints(1, 0, 1, 1, 0.25, 1.0,
								GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
								new Insets(5, 5, 5, 5), 0, 0));


				conPanel1.addConstraintParameterChangedListener(this);
			}
			return southPanel;
		}

		@Override
		public void setEditable(boolean editable) {
			// Enabling follows the rule's control parameters, not the north and south panels built
			// here.
			ConstraintParameter[] controlParameters = constraint.getControlParameters();
			for (int i = 0; i < controlParameters.length; i++) {
				controlParameters[i].getSettingParameterPanel().setEnabled(editable);
			}
		}
	}


}
