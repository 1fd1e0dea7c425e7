/*
 * Checks each space against a requirements table, whose rows give space class, type, name and
 * number patterns, then a component class pattern and a minimum and maximum count. A space passes
 * through accept when at least one row matches it, and check then counts, for every matching row,
 * the entities related to the space through the NearestSpaces relation. Each count outside its
 * row's min–max range becomes a problem, filed under storey, space description and space
 * categories. preCheck must run before check, because check does nothing unless the
 * componentCheckPassed flag that preCheck sets is true. readObject widens stored four-column
 * tables to the seven-column layout.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.ClassificationParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.DefaultConstraintSettingsPanel;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.LengthMeasureParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.checkingplugin.rule.LocationUtils;
import com.renlerex.saf.plugins.checkingplugin.rule.problems.ProblemFactory;
import com.renlerex.saf.plugins.checkingplugin.rule.ui.SpaceNameListModel;
import com.renlerex.saf.plugins.checkingplugin.rule.ui.SpaceNumberListModel;
import com.renlerex.saf.plugins.checkingplugin.rule.ui.SpaceTypeListModel;
import com.renlerex.saf.plugins.checkingplugin.rule.utils.classification.ClassificationParameterFilter;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.userdefinedrelationsplugin.UserDefinedRelations;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.TableModel;

@ExtensionInterface
public final class NumberOfComponentsInSpace
    extends DefaultRule
    implements EntityFilterInterface
{
	private static final long serialVersionUID = 1209774429421567063L;

	private ClassificationParameter cpSpaceClassification = new ClassificationParameter(this, "cpSpaceClassification");
	private ClassificationParameter cpComponentClassification
	    = new ClassificationParameter(this, "cpComponentClassification");
	/**
	 * Positions in this array are the column indexes used throughout: 0–3 are the space criteria,
	 * 4 is the component class pattern, and 5 and 6 are the min and max counts.
	 */
	private static final String[] columnIds =
	    new String[] { "SpaceClass", "SpaceType", "SpaceName", "SpaceNumber", "Component", "Min", "Max" };
	private TableParameter cpRequirements
	    = new TableParameter(this, "cpRequirements", NumberOfComponentsInSpace.columnIds);
	private LengthMeasureParameter cpVerticalTolerance = new LengthMeasureParameter(this, "cpVerticalTolerance");
	private LengthMeasureParameter cpHorizontalTolerance
	    = new LengthMeasureParameter(this, "cpHorizontalTolerance");

	/**
	 * Created lazily by initEntityFilter. Because the field is transient, it is null again after
	 * deserialization until that method runs.
	 */
	private transient ClassificationParameterFilter spaceFilter = null;
	/**
	 * Gates every call to check. It is transient, so it is false after deserialization until
	 * preCheck sets it. When the space classification is unset, preCheck leaves it unchanged.
	 */
	private transient boolean componentCheckPassed;

	public NumberOfComponentsInSpace()
	{
		cpRequirements.setDataSourceRequirement(DataSourceRequirements.REQUIRED_COMPONENTS_IN_SPACE);
	}

	private void readObject(final ObjectInputStream stream)
	{
		try {
			stream.defaultReadObject();

			DefaultTableParameterModel tableModel = cpRequirements.getTableModel();
			// A stored table with four columns gets three null cells inserted at index 1 on each
			// row. Its last three cells therefore move to 4–6, e.g. [Office, Desk, 2, 5] becomes
			// [Office, null, null, null, Desk, 2, 5]. The null cells act as wildcards in
			// matchesAny.
			if (tableModel.getColumnCount() == 4) {
				final Vector data = tableModel.getDataVector();

				for (int i = 0; i < tableModel.getRowCount(); ++i) {
					final Vector content = (Vector) data.get(i);
					content.insertElementAt(null, 1);
					content.insertElementAt(null, 2);
					content.insertElementAt(null, 3);
				}

				cpRequirements.setColumnIDs(NumberOfComponentsInSpace.columnIds);
			}

			// Deserialization does not run this class's constructor, so the data source
			// requirement set there is applied again here.
			cpRequirements.setDataSourceRequirement(DataSourceRequirements.REQUIRED_COMPONENTS_IN_SPACE);
		} catch (final Throwable rethrown_exception) {
			// rethrow never returns. The throw keyword only satisfies the compiler that this path
			// ends.
			throw rethrow(rethrown_exception);
		}
	}

	protected void initUiComponents()
	{

		// The column classes pick which default editor the JTable below uses for each column.
		final DefaultTableParameterModel model = cpRequirements.getTableModel();
		model.setColumnClass(0, SSpace.class);
		model.setColumnClass(1, SpaceTypeListModel.class);
		model.setColumnClass(2, SpaceNameListModel.class);
		model.setColumnClass(3, SpaceNumberListModel.class);
		model.setColumnClass(4, IComponent.class);
		model.setColumnClass(5, Integer.class);
		model.setColumnClass(6, Integer.class);

		final JTable table = cpRequirements.getTable();
		table.setDefaultEditor(SSpace.class, cpSpaceClassification.getClassificationTableCellEditor());
		table.setDefaultEditor(SpaceTypeListModel.class, ConstraintUtils.getSpaceTypeCellEditor());
		table.setDefaultEditor(SpaceNameListModel.class, ConstraintUtils.getSpaceNameCellEditor());
		table.setDefaultEditor(SpaceNumberListModel.class, ConstraintUtils.getSpaceNumberCellEditor());
		table.setDefaultEditor(IComponent.class, cpComponentClassification.getClassificationTableCellEditor());
	}

	protected Class< ? extends Entity> getCheckedClass()
	{
		return SSpace.class;
	}

	@Override
	public void initEntityFilter()
	{
		if (spaceFilter == null) {
			// The filter is given column 0 of the requirements table, the space class column.
			spaceFilter = new ClassificationParameterFilter(new Class[] { SSpace.class },
			    cpSpaceClassification, cpRequirements, 0);
		}
	}

	@Override
	public boolean accept(final Entity entity)
	{
		// Both classifications must be set. With either one null, no space is accepted, which is
		// the same condition check uses.
		final SSpace space = (SSpace) entity;
		final Classification spaceClassification = cpSpaceClassification.getClassificationValue();
		final Classification componentClassification = cpComponentClassification.getClassificationValue();
		if (componentClassification != null && spaceClassification != null) {
			return findMatchingRows(spaceClassification.getClassifications(space), space.getType(false),
			    space.name.getStringValue(), space.spaceNumber.getStringValue()).length > 0;
		}
		return false;
	}

	@Override
	public EntityFilterInterface getEntityFilter()
	{
		// The rule acts as its own entity filter through accept.
		return this;
	}

	@Override
	public boolean isEvaluationPossible()
	{
		// Both the checked spaces and the requirements table must be non-empty.
		// getIrrelevantComment explains whichever one fails.
		return !getCheckedComponents().isEmpty() && !ConstraintUtils.isEmpty(cpRequirements);
	}

	public String getIrrelevantComment()
	{
		// Stays empty when evaluation is possible. An empty requirements table is reported ahead
		// of missing spaces.
		String result = "";
		if (ConstraintUtils.isEmpty(cpRequirements)) {
			result = ConstraintUtils.getCommonIrrelevantComment(cpRequirements);
		} else if (getCheckedComponents().isEmpty()) {
			result = ConstraintUtils.getCommonIrrelevantComment(new Class[] { SSpace.class });
		}
		return result;
	}

	@Override
	public void preCheck()
	{
		super.preCheck();
		if (cpComponentClassification.getClassificationValue() == null) {
			// Classification not defined in component classification parameter.
			ProblemFactory.createMissingClassificationProblem(this, cpComponentClassification);
		}
		// Only with a space classification set is componentCheckPassed recomputed from the
		// components pre-check.
		if (cpSpaceClassification.getClassificationValue() != null) {
			componentCheckPassed = preCheckCommponents(this,
			    getString("NoComponents.ProblemComment",
			        new Object[] { cpSpaceClassification.getClassificationValue(),
			                       cpSpaceClassification.getName() }));

		}
	}

	private int[] findMatchingRows(final String[] classes, final String type, final String name,
	                               final String number)
	{
		// A row matches only when all four space criteria match. For example, the row [Office, *,
		// null, 1*] accepts any space classed Office whose number matches 1*, whatever its type
		// and name.
		final List<Integer> rowIndices = new ArrayList<Integer>();
		final TableModel model = cpRequirements.getTableModel();
		final int rowCount = model.getRowCount();
		for (int i = 0; i < rowCount; ++i) {
			if (matchesAny(model.getValueAt(i, 0), classes) && matchesAny(model.getValueAt(i, 1), type)
			    && matchesAny(model.getValueAt(i, 2), name) && matchesAny(model.getValueAt(i, 3), number)) {
				rowIndices.add(new Integer(i));
			}
		}

		final int[] rows = new int[rowIndices.size()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = rowIndices.get(i);
		}
		return rows;
	}

	private static boolean matchesAny(final Object requirement, final String... values)
	{

		// The requirement is trimmed, so a cell holding only blanks, or " * ", is a wildcard.
		final String req = requirement != null ? requirement.toString().trim() : null;
		if (req == null || req.isEmpty() || "*".equals(req)) {
			return true;

		}

		boolean matches;
		// A null values array never matches a non-wildcard requirement. Otherwise one matching
		// value among several is enough, as when a space has multiple classifications.
		if (values != null) {
			matches = false;

			for (final String val : values) {
				if (Operators.MATCHES.accept(val, req)) {
					matches = true;
					break;
				}
			}
		} else {
			matches = false;
		}
		return matches;
	}

	public void check(final Entity entity)
	{
		if (componentCheckPassed) {
			final SSpace space = (SSpace) entity;
			final Classification spaceClassification = cpSpaceClassification.getClassificationValue();
			final Classification componentClassification = cpComponentClassification.getClassificationValue();
			if (componentClassification != null && spaceClassification != null) {
				final int[] requirements =
				    findMatchingRows(spaceClassification.getClassifications(space),
				        space.getType(false), space.name.getStringValue(),
				        space.spaceNumber.getStringValue());

				Number minCount;
				Number maxCount;
				int min;
				int max;

				for (int i = 0; i < requirements.length; ++i) {
					final String componentClassName = (String) cpRequirements.getValueAt(requirements[i], 4);
					minCount = (Number) cpRequirements.getValueAt(requirements[i], 5);
					maxCount = (Number) cpRequirements.getValueAt(requirements[i], 6);
					// A missing min means 0 and a missing max means Integer.MAX_VALUE. Math.abs
					// turns a negative entry into its positive, e.g. -3 becomes 3.
					min = Math.abs(minCount != null ? minCount.intValue() : 0);
					max = Math.abs(maxCount != null ? maxCount.intValue() : Integer.MAX_VALUE);

					// Each matching row recounts from the relation, so one space can be reported
					// once per violated row.
					final Set<SEntity> components = filterNearestComponents(space, componentClassName);

					if (components.size() < min || components.size() > max) {
						reportProblem(space, describeRequirement(requirements[i]), components, componentClassName, min,
						    max);
					}
				}
			}
		}
	}

	@Override
	protected ConstraintSettingsPanel createSettingsPanel()
	{
		// Only the two classifications and the requirements table are put on the panel.
		final DefaultConstraintSettingsPanel panel = new DefaultConstraintSettingsPanel(this, true);
		panel.addParameter(cpSpaceClassification, false);
		panel.addParameter(cpComponentClassification, false);
		panel.addParameter(cpRequirements, false);
		return panel;
	}

	private String describeRequirement(final int index)
	{
		// Joins the non-wildcard space criteria of a row with ", ". For example, class Office,
		// type null, name *, number 101 gives "Office, 101", and an all-wildcard row gives an
		// empty string.
		final String spaceClassName = (String) cpRequirements.getValueAt(index, 0);
		final String spaceType = (String) cpRequirements.getValueAt(index, 1);
		final String spaceName = (String) cpRequirements.getValueAt(index, 2);
		final String spaceNumber = (String) cpRequirements.getValueAt(index, 3);
		final StringBuilder sb = new StringBuilder();
		if (spaceClassName != null && spaceClassName.trim().length() > 0 && !"*".equals(spaceClassName)) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(spaceClassName.trim());
		}
		if (spaceType != null && spaceType.trim().length() > 0 && !"*".equals(spaceType)) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(spaceType.trim());
		}
		if (spaceName != null && spaceName.trim().length() > 0 && !"*".equals(spaceName)) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(spaceName.trim());
		}
		if (spaceNumber != null && spaceNumber.trim().length() > 0 && !"*".equals(spaceNumber)) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(spaceNumber.trim());
		}
		return sb.toString();
	}

	private Set<SEntity> filterNearestComponents(final SSpace space, final String componentClassName)
	{
		final Classification componentClassification = cpComponentClassification.getClassificationValue();

		// The set returned by getRelated is narrowed in place through its iterator. When the
		// pattern is null, blank or "*", every related entity is counted.
		final Set<SEntity> nearestComponents =
		    space.getRelated(UserDefinedRelations.NearestSpaces, false, SEntity.class);

		final String requestedValue = componentClassName != null ? componentClassName.trim() : null;
		if (requestedValue != null && !requestedValue.isEmpty() && !"*".equals(requestedValue)) {
			String[] componentClasses;
			boolean found;
			for (final Iterator<SEntity> it = nearestComponents.iterator(); it.hasNext();) {
				componentClasses = componentClassification.getClassifications(it.next());
				found = false;
				// An entity with no classifications never matches and is removed.
				if (componentClasses != null) {
					for (final String cls : componentClasses) {
						if (Operators.MATCHES.accept(cls, requestedValue)) {
							found = true;
							break;
						}
					}
				}
				if (!found) {
					// Remove items that do not have the requested
					// component class from the set of involved components.
					it.remove();
				}
			}
		}

		return nearestComponents;
	}

	private void reportProblem(final SSpace space, final String spaceDescription, final Set<SEntity> nearestComponents,
	                           final String componentClassName, final int min, final int max)
	{
		// Categories nest storey, then space description, then space. keyPart accumulates each
		// level's name, so the key stays unique per path. For example, storey "Level 2",
		// description "Office" and space "Room 5" give the key "Level 2OfficeRoom 5".
		ProblemCategory category = null;
		String keyPart = "";
		String location = "";
		final SEntity storey = ConstructionUtils.getStoreyObject(space);
		if (storey != null) {
			keyPart += storey.getDisplayName();
			category = getCategory(keyPart);
			category.setName(storey.getDisplayName());
			location += storey.getDisplayName() + "\n";
		}
		if (spaceDescription != null && !spaceDescription.isEmpty() && !"*".equals(spaceDescription)) {
			keyPart += spaceDescription;
			if (category == null) {
				category = getCategory(keyPart);
			} else {
				category = getSubCategory(keyPart, category);
			}
			category.setName(spaceDescription);
		}
		keyPart += space.getDisplayName();
		if (category == null) {
			category = getCategory(keyPart);
		} else {
			category = getSubCategory(keyPart, category);
		}
		category.setName(space.getDisplayName());

		// check only calls this method for counts outside the range, so one of the branches below
		// always replaces this value.
		String msg = keyPart;
		IssueSeverity severity = IssueSeverity.NORMAL;
		// Shortfall severity, with min 4: a count of 0 is MAJOR (NotAtAll), 3 is MINOR (one
		// short), and 2 is MAJOR since 2 <= 4/2. With min 5 and a count of 3 it stays NORMAL.
		if (nearestComponents.size() < min) {
			if (nearestComponents.size() == 0) {
				msg = "NotAtAllProblem";
				severity = IssueSeverity.MAJOR;
			} else {
				msg = "NotEnoughProblem";
				if (min - nearestComponents.size() == 1) {
					severity = IssueSeverity.MINOR;
				} else if (nearestComponents.size() <= (min / 2)) {
					severity = IssueSeverity.MAJOR;
				}
			}
		} else if (nearestComponents.size() > max) {
			// Excess severity: max 0 is always MAJOR. With max 3, a count of 4 is MINOR, 6 is
			// MAJOR since 6 >= 2*3, and 5 stays NORMAL.
			if (max == 0) {
				msg = "ShouldNotHaveProblem";
				severity = IssueSeverity.MAJOR;
			} else {
				msg = "TooManyProblem";
				if (nearestComponents.size() - max == 1) {
					severity = IssueSeverity.MINOR;
				} else if (nearestComponents.size() >= (2 * max)) {
					severity = IssueSeverity.MAJOR;
				}
			}
		}

		final String componentClassificationName =
		    componentClassName != null ? componentClassName : "*";
		// These are passed as message arguments in this order: space, description, component
		// class, count, min, max.
		final Object[] data =
		    new Object[] { space.getDisplayName(), spaceDescription,
		                   componentClassificationName, Integer.toString(nearestComponents.size()),
		                   Integer.toString(min), Integer.toString(max), };
		// Count, min and max are part of the problem key, so each distinct result for a space and
		// component class gets its own key.
		final Problem problem = createProblem(keyPart + msg + "." + componentClassificationName + "."
		                                      + nearestComponents.size() + "." + min + "." + max, severity);
		// Sorting groups problems by kind, then by the count found.
		problem.setSorterKey(msg + "." + nearestComponents.size());
		problem.setName(getString(msg + ".ProblemName", data));
		problem.setGeneratedComment(getString(msg + ".ProblemComment", data));
		Set<Entity> locations;

		// The location is the storey name on its own line, when there is one, then the space name.
		problem.setLocation(location + space.getDisplayName());
		locations = new HashSet<Entity>(1);
		locations.add(space);
		LocationUtils.createRelationsBetweenProblemAndLocations(problem, locations);

		// The space is the problem's own entity, while the counted components are added as
		// involved entities.
		problem.addEntity(space);
		problem.addInvolvedEntities(nearestComponents);

		category.addIssue(problem);
	}

	public void convertDataSourceSolution(final DataSourceSolution dataSourceSolution,
	                                      final TableParameter parameter)
	{
		// Only the requirements parameter is converted; any other parameter is left alone. Its
		// rows are replaced by the solution's rows, copied cell for cell in the seven-column
		// layout, and the casts expect strings in columns 0–4 and integers in 5–6.
		if (parameter.equals(cpRequirements)) {
			final DefaultTableParameterModel solutionContent = dataSourceSolution.getTableModel();
			final DefaultTableParameterModel tpContent = parameter.getTableModel();
			tpContent.setRowCount(0);

			for (int k = 0; k < solutionContent.getRowCount(); ++k) {
				final String spaceClassName = (String) solutionContent.getValueAt(k, 0);
				final String spaceType = (String) solutionContent.getValueAt(k, 1);
				final String spaceName = (String) solutionContent.getValueAt(k, 2);
				final String spaceNumber = (String) solutionContent.getValueAt(k, 3);
				final String component = (String) solutionContent.getValueAt(k, 4);
				final Integer min = (Integer) solutionContent.getValueAt(k, 5);
				final Integer max = (Integer) solutionContent.getValueAt(k, 6);
				final Vector<Object> rowData = new Vector<Object>(NumberOfComponentsInSpace.columnIds.length);
				rowData.add(0, spaceClassName);
				rowData.add(1, spaceType);
				rowData.add(2, spaceName);
				rowData.add(3, spaceNumber);
				rowData.add(4, component);
				rowData.add(5, min);
				rowData.add(6, max);
				tpContent.addRow(rowData);
			}
		}
	}

	// Rethrows any throwable unchecked, so readObject needs no throws clause.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T
	{
		// T is inferred as an unchecked type at the call site, and the cast is unchecked after
		// erasure. So a checked exception passes through with no throws clause.
		throw (T) thrown;
	}
}
