package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.ClassificationParameter;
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
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SFireCompartment;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.checkingplugin.rule.problems.ProblemFactory;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.compartmentationplugin.CompartmentationPlugin;
import com.renlerex.saf.plugins.compartmentationplugin.CompartmentationPluginTask;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Checks storeys. Every non-group space on a storey must lie in a fire compartment unless it
 * matches a skipped-spaces row.
 */
@ExtensionInterface
public final class SpacesMustBeInFireCompartments extends DefaultRule
    implements EntityFilterInterface{
	
	static final long serialVersionUID = -6797155720950815841L;

	private TableParameter cpSkippedSpaces;
	private ClassificationParameter rpClassification;
	
	/**
	 * Not serialised, so it is false after deserialisation until preCheck or initEntityFilter sets
	 * it.
	 */
	transient boolean hasFireCompartments;
	
	// index in the table controlparameters
	private static int CLASSIFICATION_COLUMN = 0; // classification
	/**
	 * These indices must follow the column name order given to every TableParameter built in this
	 * class.
	 */
	private static int SPACE_TYPE_COLUMN = 1;     // space type
	private static int SPACE_NAME_COLUMN = 2;     // space name
	private static int SPACE_NUMBER_COLUMN = 3;   // space number
	
	public SpacesMustBeInFireCompartments() {
		super();
		cpSkippedSpaces = new TableParameter(this, 
                "skippedSpaces", 
                new String[] {"spaceClassi",
                              "spaceType",
                              "spaceName",
                              "spaceNumber",
                });
		rpClassification = new ClassificationParameter(this, "rpClassification");
		cpSkippedSpaces.setDataSourceRequirement(DataSourceRequirements.IGNORED_SPACES);
	}
	
	/**
	 * Only storeys are checked directly; their spaces are added in
	 * collectComponentsFromModelWithFilter.
	 */
	protected Class<?> getCheckedClass() {
		return SBuildingStorey.class;
	}

	@Override
  public EntityFilterInterface getEntityFilter() {
		return this;
	}
	
	@Override
  public void getDefaultPluginTasks(Collection<PluginTask> pluginTasks) {
		super.getDefaultPluginTasks(pluginTasks);
		pluginTasks.add(new CompartmentationPluginTask(CompartmentationPluginTask.Type.FireCompartment));
	}
	
	
	/**
	 * Restores the parameters of older serialised versions of this rule.
	 * <p>
	 * <ul>
	 * <li>Creates the classification parameter if it is missing</li>
	 * <li>Converts an old three column skipped spaces table to the four column format</li>
	 * </ul>
	 *
	 * @param in  Object input stream as for normal deserialisation operation.
	 */
	private void readObject(ObjectInputStream in) {
		// readObject declares no checked exceptions, so all failures are rethrown unchanged
		// through sneakyThrow.
		try {
			ObjectInputStream.GetField fields = in.readFields();

			// restore rpClassification, creating it if missing
			rpClassification = (ClassificationParameter) fields.get("rpClassification", null);
			if (rpClassification == null) {
				rpClassification = new ClassificationParameter(this, "rpClassification");
			}

			cpSkippedSpaces = (TableParameter) fields.get("cpSkippedSpaces", null);

			// spaceGroupTypes does not exist, creating it.
			if (cpSkippedSpaces == null) {
				// A missing table gets the four-column format here, so the conversion below
				// is not applied to it.
				cpSkippedSpaces = new TableParameter(this,
				        "skippedSpaces",
				        new String[] {"spaceClassi",
				                      "spaceType",
				                      "spaceName",
				                      "spaceNumber",
				        });
			}

			// there is a spaceGroupType, but not enough column. adding a column to get the new table format.
			else if (cpSkippedSpaces.getTableModel().getColumnCount() < 4) {
				// Rows are copied out first because the old parameter is removed and the new model
				// starts empty.
				ArrayList<Object> dataBackup = new ArrayList<Object>();
				DefaultTableParameterModel model = cpSkippedSpaces.getTableModel();

				// convert the data from 3 column table to 4 column format
				for (int i = 0; i < cpSkippedSpaces.getTableModel().getRowCount(); i++) {
					Vector row = new Vector();

					// Vector.add(index, ...) must run in ascending index order; an index beyond
					// the current size throws.
					row.add(CLASSIFICATION_COLUMN, "*");
					row.add(SPACE_TYPE_COLUMN, model.getValueAt(i, 0));
					row.add(SPACE_NAME_COLUMN, model.getColumnCount() > 1 ? model.getValueAt(i, 1) : null);
					row.add(SPACE_NUMBER_COLUMN, model.getColumnCount() > 2 ? model.getValueAt(i, 2) : null);

					dataBackup.add(row);
				}

				// remove the old spaceGroupType
				removeControlParameter(cpSkippedSpaces);

				// rebuild the skipped spaces table parameter.
				cpSkippedSpaces = new TableParameter(this,
				        "skippedSpaces",
				        new String[] {"spaceClassi",
				                      "spaceType",
				                      "spaceName",
				                      "spaceNumber",
				        });

				// add rows with converted value.
				DefaultTableParameterModel modelNew = cpSkippedSpaces.getTableModel();
				for (int i = 0; i < dataBackup.size(); i++) {
					modelNew.addRow((Vector) dataBackup.get(i)); // add row to the new model.
				}
			}

			// Set on every path, including tables rebuilt above.
			cpSkippedSpaces.setDataSourceRequirement(
			        DataSourceRequirements.IGNORED_SPACES);
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked at runtime, so checked exceptions escape. The return type lets
		// callers write "throw sneakyThrow(t)".
		throw (T) thrown;
	}

	@Override
	public ConstraintParameter[] getControlParameters() {
		return new ConstraintParameter[]{rpClassification, cpSkippedSpaces};
	}
	
	/**
	 * JTable picks editors by column class, so each marker class gives its column its own editor.
	 */
	protected void initUiComponents(){
		DefaultTableParameterModel pModel = cpSkippedSpaces.getTableModel();
		pModel.setColumnClass(CLASSIFICATION_COLUMN, Classification.class);
		pModel.setColumnClass(SPACE_TYPE_COLUMN, SpaceTypeKey.class);
		pModel.setColumnClass(SPACE_NAME_COLUMN, SpaceNameKey.class);
		pModel.setColumnClass(SPACE_NUMBER_COLUMN, SpaceNumberKey.class);

		TableCellEditor classificationE = rpClassification.getClassificationTableCellEditor();

		cpSkippedSpaces.setSettingParameterPanel(new SkippedSpacesSettingPanel(cpSkippedSpaces));

		JTable table = cpSkippedSpaces.getTable();
		table.setDefaultEditor(SpaceTypeKey.class, ConstraintUtils.getSpaceTypeCellEditor());
		table.setDefaultEditor(SpaceNameKey.class, ConstraintUtils.getSpaceNameCellEditor());
		table.setDefaultEditor(SpaceNumberKey.class, ConstraintUtils.getSpaceNumberCellEditor());
		table.setDefaultEditor(Classification.class, classificationE);
	}


	/**
	 * Setting panel for the skipped spaces table.
	 */
	private final class SkippedSpacesSettingPanel extends TableParameterSettingPanel {

		private SkippedSpacesSettingPanel(TableParameter param) {
			super(param);
		}

		public void addRow() {
			// Only the classification cell is filled, with "*".
			String defaultValue = "*";
			DefaultTableParameterModel pModel = cpSkippedSpaces.getTableModel();
			Vector values = new Vector(1);
			values.add(defaultValue);
			pModel.addRow(values);
			notifyParameterChange();
		}

	}


	/**
	 * Marker class used as a column class, so that a cell editor
	 * can be associated with the column.
	 */
	private class SpaceTypeKey { /* dummy*/ }

	private class SpaceNameKey { /* dummy*/ }

	private class SpaceNumberKey { /*dummy*/ }
	
	public void convertDataSourceSolution(DataSourceSolution dataSourceSolution, TableParameter toTableParameter)	{
		DefaultTableParameterModel model = dataSourceSolution.getTableModel();
		DefaultTableParameterModel pModel = toTableParameter.getTableModel();
		// Cleared first, so the target holds only the converted source rows.
		pModel.setRowCount(0);
		for (int i=0;i<model.getRowCount();i++){
			// The source must use the same four-column order. A non-String cell throws
			// ClassCastException.
			String classification = (String)model.getValueAt(i, CLASSIFICATION_COLUMN);
			String spaceType = (String)model.getValueAt(i, SPACE_TYPE_COLUMN);
			String spaceName = (String)model.getValueAt(i, SPACE_NAME_COLUMN);
			String spaceNumber = (String)model.getValueAt(i, SPACE_NUMBER_COLUMN);
			
			// Whitespace-only counts as empty, but kept rows store their original untrimmed or
			// null values.
			boolean classificationIsNull = classification == null || classification.trim().isEmpty();
			boolean spaceTypeIsNull = spaceType == null || spaceType.trim().isEmpty();
			boolean spaceNameIsNull = spaceName == null || spaceName.trim().isEmpty();
			boolean spaceNumberIsNull = spaceNumber == null || spaceNumber.trim().isEmpty();
			
			// skip rows in which every column is empty.
			if (classificationIsNull && spaceTypeIsNull && spaceNameIsNull && spaceNumberIsNull){
				continue;
			}
			
			Vector<String> row = new Vector<String>();
			row.add(CLASSIFICATION_COLUMN, classification);
			row.add(SPACE_TYPE_COLUMN, spaceType);
			row.add(SPACE_NAME_COLUMN, spaceName);
			row.add(SPACE_NUMBER_COLUMN, spaceNumber);
			pModel.addRow(row);
		}
	}
	
	@Override
	public boolean isEvaluationPossible() {
		// Evaluation needs at least one space among the checked components.
		return ConstraintUtils.getComponentCount(getCheckedComponents(), SSpace.class) > 0;
	}

	public String getIrrelevantComment(){
		return ConstraintUtils.getCommonIrrelevantComment(new Class[] {SSpace.class});
	}

	public boolean hasSettingsPanel() {
		return true;
	}

	@Override
	public void preCheck() {
		// without any fire compartments in the model, report it once and skip the checks
		if (getTargetModel().getComponentCount(SFireCompartment.class, true) == 0){
			reportNoFireCompartments();
			hasFireCompartments = false;
		}
		else{
			hasFireCompartments= true;
			
			Classification fireClassification = rpClassification.getClassification();
			// With no classification chosen, one missing-classification problem is reported for
			// the first row whose classification is not match-any; later rows are not examined.
			if (fireClassification == null){
				DefaultTableParameterModel pModel = cpSkippedSpaces.getTableModel();
				
				for (int row = 0; row < pModel.getRowCount(); row++) {
					String classificiation = (String) pModel.getValueAt(row, CLASSIFICATION_COLUMN);

					if (!ConstraintUtils.isMatchAnyString(classificiation)) {
						ProblemFactory.createMissingClassificationProblem(this,this.rpClassification);
						return;
					}
				}
			}
		}
	}
	
	@Override
	protected void collectComponentsFromModelWithFilter(Collection<Entity> components) {
		super.collectComponentsFromModelWithFilter(components);
		//storey's spaces are checked too
		Set<SSpace> spaces = new HashSet<SSpace>();
		for(Entity entity : components ){
			if (entity instanceof SBuildingStorey){
				SortedSet<SSpace> related = (SortedSet<SSpace>) (SortedSet) entity.getRelated(SContains.class, true, SSpace.class);
				for(SSpace space : related){
					if(!space.isSpaceGroup()) {
						spaces.add(space);
					}	
				}
			}
		}
		components.addAll(spaces);
	}
	
	@Override
	public Collection<Entity> getComponentsWithProblems(DecisionState state, IssueSeverity severity) {
		// A set, so a space or storey named by several problems appears once.
		Collection<Entity> retColl = new HashSet<Entity>();
		Collection<Problem> problems = (Collection<Problem>) (Collection) getProblems();
		for(Problem problem : problems) {
			// A null severity accepts every severity.
			if(severity != null && severity != problem.getSeverity()){
				continue;
			}
			Collection entities;
			if(state != null){
				entities = problem.getEntitiesWithState(state);
			}
			else {
				// A null state returns all entities except those marked INFORMATION.
				entities = problem.getEntitiesWithoutState(DecisionState.INFORMATION);
			}
			for(Entity entity : (Collection<Entity>) entities){
				if (entity instanceof SSpace) {
					retColl.add(entity);
					// Each problem space also brings in the storeys containing it.
					retColl.addAll(entity.getRelated(SContains.class, false, SBuildingStorey.class));
				}
			}
			
		}
		return retColl;
	}
	
	@Override
	public void initEntityFilter() {
		// Same test as preCheck, but without reporting.
		if (getTargetModel().getComponentCount(SFireCompartment.class, true) == 0){
			hasFireCompartments = false;
		} else {
			hasFireCompartments = true;
		}
	}


	@Override
	public boolean accept(Entity entity) {
		
		// The cast relies on only storeys being offered. Storeys without spaces are filtered out.
		return !((SBuildingStorey)entity).getRelated(SContains.class, true, SSpace.class).isEmpty();
	}


	public void check(Entity entity) {
		// preCheck has already reported the model-wide problem, so nothing is reported per storey.
		if (!hasFireCompartments){
			return;
		}
		SBuildingStorey storey = (SBuildingStorey)entity;
		SortedSet<SSpace> spaces = (SortedSet<SSpace>) (SortedSet) storey.getRelated(SContains.class, true, SSpace.class);
		SortedSet comps = storey.getRelated(SContains.class, true, SFireCompartment.class);
		// A storey without fire compartments gets one storey-level problem, and its spaces are not
		// checked one by one.
		if (comps.isEmpty()){
			reportStoreyMissingFireComp(storey);
		}
		else{
			for(SSpace space  : spaces) {
				// getMatchingRow returns -1 when no skipped-spaces row matches; only then is the
				// space checked.
				if(!space.isSpaceGroup() && 
					ConstraintUtils.getMatchingRow(rpClassification.getClassification(), 
					          space, cpSkippedSpaces.getTableModel(), CLASSIFICATION_COLUMN,
					          SPACE_TYPE_COLUMN, SPACE_NAME_COLUMN,
					          SPACE_NUMBER_COLUMN, false) == -1) {
					reportSpaceOutsideFireComp(space);
				}
			}
		}
	}
	
	//==============================================================================
	// Problems
	//==============================================================================
	private void reportNoFireCompartments(){
		ProblemCategory pc = getCategory("noFireCompAtAll");
		pc.setName(getString("noFireCompAtAllCat"));
		Problem problem = createProblem("noFireCompAtAll", IssueSeverity.NORMAL);
		problem.setName(getString("noFireCompAtAllName"));
		problem.setGeneratedComment(getString("noFireCompAtAllDesc"));
		// The single model-wide problem is attached to every building.
		SBuilding[] buildings = getTargetModel().findAll(SBuilding.class);
		for (int i = 0; i < buildings.length; i++) {
			problem.addEntity(buildings[i]);
		}
		pc.addIssue(problem);
	}

	private void reportStoreyMissingFireComp(SBuildingStorey storey){
		Object[] args = new Object[]{storey.getDisplayName()};
		ProblemCategory pc = getCategory("noFireCompInStorey");
		pc.setName(getString("noFireCompInStoreyCat", args));
		// storey.toString() in the id gives each storey its own problem.
		Problem problem = createProblem("noFireCompInStorey" + storey.toString(), IssueSeverity.NORMAL);
		problem.setName(getString("noFireCompInStoreyName", args));
		problem.setGeneratedComment(getString("noFireCompInStoreyDesc", args));
		problem.addEntity(storey);
		pc.addIssue(problem);
		// sort the categories by descending storey number
		pc.setSorterKey(new Integer(-1 * storey.number.getIntValue()));
	}

	private void reportSpaceOutsideFireComp(SSpace space){
		// no problem if the space intersects a fire compartment
		if (CompartmentationPlugin.getInstance().
	      	getIntersectionCompartments(space, SFireCompartment.class, 0.9).size() > 0){
			return;
		}

		String spaceName = ConstraintUtils.getSpaceName(space);
		Object[] sName = new Object[]{spaceName};
		ProblemCategory pc = getCategory("notInFireComp");
		pc.setName(getString("notInFireCompCat", sName));
		// The id is keyed by the space name, so spaces with equal names share an id.
		Problem problem = createProblem("notInFireComp" + spaceName, IssueSeverity.NORMAL);
		problem.setName(getString("notInFireCompName", sName));
		problem.setGeneratedComment(getString("notInFireCompDesc", sName));
		problem.addEntity(space);
		pc.addIssue(problem);
	}
}
