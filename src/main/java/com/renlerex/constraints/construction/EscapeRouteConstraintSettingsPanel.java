/*
 * Builds the settings form for an escape-route constraint: the constructor stacks six titled
 * sub-panels in one grid column, and each sub-panel places the name and value components of
 * parameters held by the rule. Table parameters get their own setting panels whose addRow inserts
 * prefilled rows, and custom editors and renderers show stored codes as localized text from
 * rule.getString. The panel listens to every control parameter; each change is forwarded through
 * notifyParameterChange and then re-decides whether the stair vertical multiplier is enabled,
 * which needs the stair length method to be "Manhattan" and its panel to be enabled. The fire zone
 * table edits through a combo whose list holds the sorted use classes of the model's fire
 * compartments, reloaded each time the list model's actionPerformed runs.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintParameterSettingPanel;
import com.renlerex.sae.greenox.DefaultConstraintSettingsPanel;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.renlerex.construction.SFireCompartment;
import com.renlerex.sae.ui.ComboBoxPanelCellEditor;
import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.sae.ui.ParameterChangedListener;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.routeplugin.RoutePlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Package-private and final, built only from an EscapeRouteConstraint whose parameter objects
 * supply every component shown here.
 */
@ExtensionInterface
final class EscapeRouteConstraintSettingsPanel extends DefaultConstraintSettingsPanel
	implements ParameterChangedListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Default cell values used by the static row factories below when a user adds a table row.
	 */
	private static final Double DEFAULT_DOOR_WIDTH = new Double(10);
	private static final Integer DEFAULT_DOOR_COUNT = new Integer(1);
	private static final Double DEFAULT_MAX_AREA = new Double(30000);
	private static final Double DEFAULT_PASSAGE_WIDTH_LARGE = new Double(1200);
	private static final Double DEFAULT_PASSAGE_WIDTH_SMALL = new Double(900);
	private static final Integer DEFAULT_PASSAGE_LENGTH = new Integer(120);

	/**
	 * Source of all parameters, resource strings and icons; every sub-panel getter and inner
	 * renderer reads from it.
	 */
	private final EscapeRouteConstraint rule;

	/**
	 * Table setting panels, created on first request by their getters and cached so each is built
	 * and installed on its parameter once.
	 */
	private TableParameterSettingPanel spaceUsagePanel = null;
	private TableParameterSettingPanel passagewayWidthPanel = null;
	private TableParameterSettingPanel verticalAccessStairNamesPanel = null;
	private TableParameterSettingPanel exitClassificationNamesPanel = null;

	/**
	 * Titled sub-panels, built lazily; after the first call each getter returns the same instance.
	 */
	private JPanel generalPanel = null;
	private JPanel routePanel = null;
	private JPanel exitPanel = null;
	private JPanel verticalAccessPanel = null;
	private JPanel passageWayPanel = null;
	private JPanel fireZonePanel = null;

	EscapeRouteConstraintSettingsPanel(EscapeRouteConstraint theRule) {
		super(theRule, true);
		// Must be set before the getters below run, since every getter dereferences rule.
		this.rule = theRule;
		// gridy is post-incremented, so the six sub-panels land in rows 0 to 5; only the general
		// panel has weighty 1.0, so it takes any extra height, and the last three have weightx
		// 0.0.
		int gridy = 0;
		add(getGeneralPanel(), new GridBagConstraints(0, gridy++, 1, 1, 1.0, 1.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
		add(getRoutePanel(), new GridBagConstraints(0, gridy++, 1, 1, 1.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
		add(getExitPanel(), new GridBagConstraints(0, gridy++, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
			GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
		add(getFireZonePanel(), new GridBagConstraints(0, gridy++, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		add(getVerticalAccessPanel(), new GridBagConstraints(0, gridy++, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		add(getPassageWayPanel(), new GridBagConstraints(0, gridy++, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		// Both combos show icons instead of text for their choices.
		rule.cpRouteGenerator.setRenderer(new RouteGeneratorComboBoxRenderer());
		rule.rpStairLengthMethod.setRenderer(new StairMethodComboBoxRenderer());

		// Runs after all sub-panels are built, so the listener is added to the setting panels the
		// getters installed on the table parameters.
		ConstraintParameter[] parameters = rule.getControlParameters();
		for (ConstraintParameter constraintParameter : parameters) {
			constraintParameter.getSettingParameterPanel().addConstraintParameterChangedListener(this);
		}
		// Sets the multiplier's starting enabled state from the current stair method selection.
		updateStairVerticalMultiplierEnabled();
	}

	@Override
	public void cancelParameterValues() {
		// Asks every control parameter's panel to cancel its pending edit; no other state is
		// touched.
		ConstraintParameter[] p = rule.getControlParameters();
		for (int i = 0; i < p.length; i++) {
			p[i].getSettingParameterPanel().cancel();
		}
	}

	@Override
	public void setEditable(boolean isEditable) {
		// Enables or disables every parameter panel, including the stair vertical multiplier.
		ConstraintParameter[] p = rule.getControlParameters();
		for (int i = 0; i < p.length; i++) {
			p[i].getSettingParameterPanel().setEnabled(isEditable);
		}
		// Re-applied after the loop, because the loop enables the multiplier even when the stair
		// method is not "Manhattan".
		updateStairVerticalMultiplierEnabled();
	}

	/**
	 * Example: method "Manhattan" with an enabled method panel gives true; any other method, or a
	 * non-editable form, gives false.
	 */
	private void updateStairVerticalMultiplierEnabled() {
		// The literal is the receiver of equals, so a null selected item yields false instead of
		// throwing.
		boolean isEnabled = "Manhattan".equals(rule.rpStairLengthMethod.getEnumValue().getSelectedItem())
			&& rule.rpStairLengthMethod.getSettingParameterPanel().isEnabled();
		ConstraintParameterSettingPanel panel = rule.rpStairVerticalRouteMultiplier.getSettingParameterPanel();
		// setEnabled is called only when the state actually differs.
		if (panel.isEnabled() != isEnabled) {
			panel.setEnabled(isEnabled);
		}
	}

	private JPanel getGeneralPanel() {
		if (generalPanel == null) {
			generalPanel = new JPanel(new GridBagLayout());
			generalPanel.setBorder(new TitledBorder(rule.getString("generalPanel.TITLE")));
			// cl places labels in column 0 with no horizontal weight; cc places values in column 1
			// with weightx 1.0 so they take the spare width.
			GridBagConstraints cl = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0), 0, 0);
			GridBagConstraints cc = new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0);
			generalPanel.add(rule.rpSpaceClassification.getSettingParameterPanel().getNameComponent(), cl);
			generalPanel.add(rule.rpSpaceClassification.getSettingParameterPanel().getValueComponent(), cc);
			// cl is reused for row 1: the table spans both columns and gets weighty 1.0 and fill
			// BOTH so it grows with the panel.
			cl.gridy++;
			cl.weighty = 1.0;
			cl.insets = new Insets(10, 10, 10, 10);
			cl.gridwidth = 2;
			cl.fill = GridBagConstraints.BOTH;
			// Calling the getter creates and installs the space usage panel on first use, so the
			// value component added next is that table.
			rule.cpSpaceUsageTable.setSettingParameterPanel(getSpaceUsagePanel());
			generalPanel.add(rule.cpSpaceUsageTable.getSettingParameterPanel().getValueComponent(), cl);
		}
		return generalPanel;
	}

	private JPanel getRoutePanel() {
		if (routePanel == null) {
			routePanel = new JPanel(new GridBagLayout());
			routePanel.setBorder(new TitledBorder(rule.getString("routePanel.TITLE")));
			// Four-column grid holding two parameters per row: row 0 route generator and stair
			// method, row 1 shared multiplier and stair vertical multiplier, row 2 door opening
			// check.
			GridBagConstraints cl = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0), 0, 0);
			GridBagConstraints cc = new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0);
			routePanel.add(rule.cpRouteGenerator.getSettingParameterPanel().getNameComponent(), cl);
			routePanel.add(rule.cpRouteGenerator.getSettingParameterPanel().getValueComponent(), cc);
			cl.gridx = 2;
			cc.gridx = 3;
			routePanel.add(rule.rpStairLengthMethod.getSettingParameterPanel().getNameComponent(), cl);
			routePanel.add(rule.rpStairLengthMethod.getSettingParameterPanel().getValueComponent(), cc);
			// Back to the left-hand column pair and down one row before the next pair.
			cl.gridx = 0;
			cc.gridx = 1;
			cl.gridy++;
			cc.gridy++;
			routePanel.add(rule.rpSharedRouteMultiplier.getSettingParameterPanel().getNameComponent(), cl);
			routePanel.add(rule.rpSharedRouteMultiplier.getSettingParameterPanel().getValueComponent(), cc);
			cl.gridx = 2;
			cc.gridx = 3;
			routePanel.add(rule.rpStairVerticalRouteMultiplier.getSettingParameterPanel().getNameComponent(), cl);
			routePanel.add(rule.rpStairVerticalRouteMultiplier.getSettingParameterPanel().getValueComponent(), cc);
			cl.gridx = 0;
			cc.gridx = 1;
			cl.gridy++;
			cc.gridy++;
			// The last row gets a 10-pixel bottom inset to pad the panel's lower edge.
			cl.insets = new Insets(10, 10, 10, 0);
			cc.insets = new Insets(10, 10, 10, 10);
			routePanel.add(rule.rpCheckDoorOpeningDirections.getSettingParameterPanel().getNameComponent(), cl);
			routePanel.add(rule.rpCheckDoorOpeningDirections.getSettingParameterPanel().getValueComponent(), cc);
		}
		return routePanel;
	}

	private JPanel getExitPanel() {
		if (exitPanel == null) {
			exitPanel = new JPanel(new GridBagLayout());
			exitPanel.setBorder(new TitledBorder(rule.getString("exitPanel.TITLE")));
			GridBagConstraints cl = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0), 0, 0);
			GridBagConstraints cc = new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0);
			exitPanel.add(rule.rpExitClassification.getSettingParameterPanel().getNameComponent(), cl);
			exitPanel.add(rule.rpExitClassification.getSettingParameterPanel().getValueComponent(), cc);
			// Same layout as the general panel: a label and value row, then a two-column table
			// that takes the spare height.
			cl.gridy++;
			cl.weighty = 1.0;
			cl.insets = new Insets(10, 10, 10, 10);
			cl.gridwidth = 2;
			cl.fill = GridBagConstraints.BOTH;
			rule.rpExitClassificationNames.setSettingParameterPanel(getExitClassificationNamesPanel());
			exitPanel.add(rule.rpExitClassificationNames.getSettingParameterPanel().getValueComponent(), cl);
		}
		return exitPanel;
	}

	private JPanel getFireZonePanel() {
		if (fireZonePanel == null) {
			fireZonePanel = new JPanel(new GridBagLayout());
			fireZonePanel.setBorder(new TitledBorder(rule.getString("fireZones.TITLE")));
			GridBagConstraints cc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 10, 10, 10), 0, 0);
			fireZonePanel.add(rule.rpFireZones.getSettingParameterPanel().getValueComponent(), cc);

			// String cells get row-numbered rendering and a combo editor fed by a fresh
			// FireZoneListModel; the header row is removed.
			JTable table = rule.rpFireZones.getTable();
			table.setDefaultRenderer(String.class, new FireZoneRenderer());
			FireZoneListModel model = new FireZoneListModel();
			// The same model instance is passed as both of the editor's first two arguments.
			table.setDefaultEditor(String.class, new ComboBoxPanelCellEditor(model, model, true));
			table.setTableHeader(null);
		}
		return fireZonePanel;
	}

	private JPanel getVerticalAccessPanel() {
		if (verticalAccessPanel == null) {
			verticalAccessPanel = new JPanel(new GridBagLayout());
			verticalAccessPanel.setBorder(new TitledBorder(rule.getString("verticalAccessPanel.TITLE")));
			GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0), 0, 0);
			GridBagConstraints c2 = new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0);
			verticalAccessPanel.add(rule.rpVerticalAccessClassification.getSettingParameterPanel()
				.getNameComponent(), c);
			verticalAccessPanel.add(rule.rpVerticalAccessClassification.getSettingParameterPanel()
				.getValueComponent(), c2);
			// Row 1 holds the stair names table spanning both columns with full weight in both
			// directions.
			c.gridy++;
			c2.gridy++;
			c.weighty = 1;
			c.weightx = 1;
			c.insets = new Insets(10, 10, 10, 10);
			c.gridwidth = 2;
			rule.rpVerticalAccessStairNames.setSettingParameterPanel(getVerticalAccessStairNamesPanel());
			verticalAccessPanel.add(rule.rpVerticalAccessStairNames.getSettingParameterPanel().getValueComponent(), c);
		}
		return verticalAccessPanel;
	}

	private JPanel getPassageWayPanel() {
		if (passageWayPanel == null) {
			passageWayPanel = new JPanel(new GridBagLayout());
			passageWayPanel.setBorder(new TitledBorder(rule.getString("passageWayPanel.TITLE")));
			GridBagConstraints cl = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0), 0, 0);
			GridBagConstraints cc = new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0);
			passageWayPanel.add(rule.cpMinPassagewayHeight.getSettingParameterPanel().getNameComponent(), cl);
			passageWayPanel.add(rule.cpMinPassagewayHeight.getSettingParameterPanel().getValueComponent(), cc);
			// Row 1 holds the width table spanning both columns with weight 1 in both directions.
			cl.gridy++;
			cc.gridy++;
			cl.weighty = 1;
			cl.weightx = 1;
			cl.insets = new Insets(10, 10, 10, 10);
			cl.gridwidth = 2;
			rule.cpMinPassagewayWidthTable.setSettingParameterPanel(getPassagewayWidthPanel());
			passageWayPanel.add(rule.cpMinPassagewayWidthTable.getSettingParameterPanel().getValueComponent(), cl);
		}
		return passageWayPanel;
	}

	/**
	 * Always returns true; nothing from this panel is written at this point.
	 */
	@Override
	public boolean setConstraintValues() {
		return true;
	}

	/**
	 * Five-column space usage row: "*", maximum area 30000, door width 10, door count 1, route
	 * start "DOOR". The route start renderer shows the door name for "DOOR" because only "CORNER"
	 * maps to the corner name.
	 */
	static Vector<Object> createSpaceUsageRow() {
		Vector<Object> newRow = new Vector<Object>(5);
		newRow.add(0, "*");
		newRow.add(1, DEFAULT_MAX_AREA);
		newRow.add(2, DEFAULT_DOOR_WIDTH);
		newRow.add(3, DEFAULT_DOOR_COUNT);
		newRow.add(4, "DOOR");
		return newRow;
	}

	/**
	 * Five-column passageway row: length 120, then two large widths of 1200 followed by two small
	 * widths of 900.
	 */
	static Vector<Object> createPassagewayWidthRow() {
		Vector<Object> newRow = new Vector<Object>(5);
		newRow.add(0, DEFAULT_PASSAGE_LENGTH);
		newRow.add(1, DEFAULT_PASSAGE_WIDTH_LARGE);
		newRow.add(2, DEFAULT_PASSAGE_WIDTH_LARGE);
		newRow.add(3, DEFAULT_PASSAGE_WIDTH_SMALL);
		newRow.add(4, DEFAULT_PASSAGE_WIDTH_SMALL);
		return newRow;
	}

	/**
	 * Two cells, "*" and "Exit Door"; the exit type renderers show "Exit Door" with the
	 * ExitType.Exit text because it matches neither of the other two exit codes.
	 */
	static Vector<Object> createExitClassificationRow() {
		Vector<Object> newRow = new Vector<Object>(1);
		newRow.add("*");
		newRow.add("Exit Door");
		return newRow;
	}

	private TableParameterSettingPanel getSpaceUsagePanel() {
		if (this.spaceUsagePanel == null) {
			// The anonymous subclass overrides addRow so every new row starts from
			// createSpaceUsageRow instead of whatever the base class would add.
			this.spaceUsagePanel = new TableParameterSettingPanel(rule.cpSpaceUsageTable) {

				@Override
				public void addRow() {
					super.addRow(createSpaceUsageRow());
				}
			};
			rule.cpSpaceUsageTable.setSettingParameterPanel(this.spaceUsagePanel);
			JTable table = this.spaceUsagePanel.getTable();
			// Classification cells use the space classification's editor; String cells, the route
			// start column, use a combo of route start types and a renderer that shows localized
			// names.
			table.setDefaultEditor(Classification.class, rule.rpSpaceClassification
				.getClassificationTableCellEditor());
			table.setDefaultEditor(String.class, new RouteStartPointEditor());
			table.setDefaultRenderer(String.class, new RouteStartPointRenderer());
			// Starts enabled; setEditable can change this later through the parameter loop.
			rule.cpSpaceUsageTable.getSettingParameterPanel().setEnabled(true);
		}
		return this.spaceUsagePanel;
	}

	private TableParameterSettingPanel getExitClassificationNamesPanel() {
		if (this.exitClassificationNamesPanel == null) {
			// New rows come from createExitClassificationRow.
			this.exitClassificationNamesPanel = new TableParameterSettingPanel(rule.rpExitClassificationNames) {

				@Override
				public void addRow() {
					super.addRow(createExitClassificationRow());
				}
			};
			rule.rpExitClassificationNames.setSettingParameterPanel(this.exitClassificationNamesPanel);
			JTable table = this.exitClassificationNamesPanel.getTable();
			table.setDefaultEditor(Classification.class, rule.rpExitClassification
				.getClassificationTableCellEditor());
			table.setDefaultEditor(String.class, new RouteStartPointEditor());
			// String cells are edited through the exit type combo and shown with localized exit
			// type names.
			table.setDefaultEditor(String.class, new ExitTypeEditor());
			table.setDefaultRenderer(String.class, new ExitTypeRenderer());
			rule.rpExitClassificationNames.getSettingParameterPanel().setEnabled(true);
		}
		return this.exitClassificationNamesPanel;
	}

	private TableParameterSettingPanel getVerticalAccessStairNamesPanel() {
		if (this.verticalAccessStairNamesPanel == null) {
			this.verticalAccessStairNamesPanel = new TableParameterSettingPanel(rule.rpVerticalAccessStairNames) {

				@Override
				public void addRow() {
					// The new row's only cell takes the first name of the current vertical access
					// classification; with no classification or an empty name list it stays "*".
					String stairClass = "*";
					Classification classification = rule.rpVerticalAccessClassification.getClassification();
					if (classification != null) {
						String[] classes = classification.getAllClassifications();
						if (classes.length > 0) {
							stairClass = classes[0];
						}
					}
					Vector<Object> newRow = new Vector<Object>(1);
					newRow.add(stairClass);
					super.addRow(newRow);
				}
			};
			rule.rpVerticalAccessStairNames.setSettingParameterPanel(this.verticalAccessStairNamesPanel);
			JTable table = this.verticalAccessStairNamesPanel.getTable();
			table.setDefaultEditor(Classification.class, rule.rpVerticalAccessClassification
				.getClassificationTableCellEditor());
			// Single-column table shown without a header.
			table.setTableHeader(null);
			rule.rpVerticalAccessStairNames.getSettingParameterPanel().setEnabled(true);
		}
		return this.verticalAccessStairNamesPanel;
	}

	private TableParameterSettingPanel getPassagewayWidthPanel() {
		if (this.passagewayWidthPanel == null) {
			this.passagewayWidthPanel = new TableParameterSettingPanel(rule.cpMinPassagewayWidthTable) {

				@Override
				public void addRow() {
					// Adds the default row straight to the parameter's table model and then calls
					// notifyParameterChange itself, instead of going through super.addRow.
					Vector<Object> newRow = createPassagewayWidthRow();
					parameter.getTableModel().addRow(newRow);
					notifyParameterChange();
				}
			};
			this.rule.cpMinPassagewayWidthTable.setSettingParameterPanel(this.passagewayWidthPanel);
			rule.cpMinPassagewayWidthTable.getSettingParameterPanel().setEnabled(true);
		}
		return this.passagewayWidthPanel;
	}

	@Override
	public void parameterChanged(ParameterChangedEvent e) {
		// Forwards the change first, then re-evaluates the multiplier, since the change may be a
		// new stair method selection or an enabled-state change.
		notifyParameterChange();
		updateStairVerticalMultiplierEnabled();
	}

	/**
	 * @return sorted, non-blank use class names of all fire compartments in the model
	 */
	private String[] findFireCompartmentUseClasses() {
		// A TreeSet sorts names and drops duplicates; each stored value is kept untrimmed.
		// Example: use classes "B", "A", "  " and "A" give ["A", "B"]; a model without fire
		// compartments gives an empty array.
		TreeSet<String> useClasses = new TreeSet<String>();
		SFireCompartment[] fireCompartments = rule.getTargetModel().findAll(SFireCompartment.class);
		for (SFireCompartment compartment : fireCompartments) {
			String value = compartment.useClass.getStringValue();
			if (value != null && value.trim().length() > 0) {
				useClasses.add(value);
			}
		}
		return useClasses.toArray(new String[useClasses.size()]);
	}

	/**
	 * Combo list model for fire zone cells; it also acts as an ActionListener that reloads its
	 * names from the target model.
	 */
	private final class FireZoneListModel extends AbstractListModel implements ActionListener {
		private static final long serialVersionUID = 1L;

		/**
		 * Starts empty, so the list has no entries until actionPerformed first runs.
		 */
		private String[] currect = new String[0];

		private String[] loadFireZoneNames() {
			return findFireCompartmentUseClasses();
		}

		@Override
		public int getSize() {
			return currect.length;
		}

		@Override
		public Object getElementAt(int index) {
			return currect[index];
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The guards skip events on an empty list, where the last index would be -1. The array
			// is swapped first, then removal is fired for the old range and addition for the new
			// range, so listeners reading the model during either event see the new contents.
			int oldLength = currect.length;
			currect = loadFireZoneNames();
			if (oldLength > 0) {
				fireIntervalRemoved(this, 0, oldLength - 1);
			}
			if (currect.length > 0) {
				fireIntervalAdded(this, 0, currect.length - 1);
			}
		}
	}

	/**
	 * Prefixes each fire zone name with its 1-based row number.
	 */
	private class FireZoneRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
			// Only String values get the prefix; other values reach the base renderer unchanged.
			// Example: row 0 holding "A" renders as "1. A".
			if (value instanceof String) {
				String name = (String) value;
				value = row + 1 + ". " + name;
			}
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
	}

	private class RouteStartPointEditor extends DefaultCellEditor {
		private static final long serialVersionUID = 1L;

		private RouteStartPointEditor() {
			// The combo holds the raw route start codes; the list renderer below only changes the
			// text shown for each code.
			super(new JComboBox(EscapeRouteConstraint.routeStartTypes));
			((JComboBox) getComponent()).setRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				public Component getListCellRendererComponent(JList list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
					String val;
					// "CORNER" shows the corner name; any other value, null included, shows the
					// door name.
					if ("CORNER".equals(value)) {
						val = rule.getString("routeStartCornerName");
					} else {
						val = rule.getString("routeStartDoorName");
					}
					return super.getListCellRendererComponent(list, val, index, isSelected, cellHasFocus);
				}
			});
		}
	}

	private final class ExitTypeEditor extends DefaultCellEditor {
		private static final long serialVersionUID = 1L;

		private ExitTypeEditor() {
			// The combo holds the raw exit type strings; the list renderer swaps in localized
			// text.
			super(new JComboBox(EscapeRouteConstraint.exitTypeNames));
			((JComboBox) getComponent()).setRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				public Component getListCellRendererComponent(JList list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
					String val;
					// "Not Used for Escape" and "Secondary Exit" get their own texts; every other
					// value, null included, shows the ExitType.Exit text.
					if ("Not Used for Escape".equals(value)) {
						val = rule.getString("ExitType.Not_Exit");
					} else if ("Secondary Exit".equals(value)) {
						val = rule.getString("ExitType.Secondary_Exit");
					} else {
						val = rule.getString("ExitType.Exit");
					}
					return super.getListCellRendererComponent(list, val, index, isSelected, cellHasFocus);
				}
			});
		}
	}

	private class RouteStartPointRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
			String val;
			// Uses the same mapping as the route start combo, so a cell and its drop-down show the
			// same text for a code.
			if ("CORNER".equals(value)) {
				val = rule.getString("routeStartCornerName");
			} else {
				val = rule.getString("routeStartDoorName");
			}
			return super.getTableCellRendererComponent(table, val, isSelected, hasFocus, row, column);
		}
	}

	private final class ExitTypeRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
			String val;
			// Same three-way mapping as ExitTypeEditor's list renderer.
			if ("Not Used for Escape".equals(value)) {
				val = rule.getString("ExitType.Not_Exit");
			} else if ("Secondary Exit".equals(value)) {
				val = rule.getString("ExitType.Secondary_Exit");
			} else {
				val = rule.getString("ExitType.Exit");
			}
			return super.getTableCellRendererComponent(table, val, isSelected, hasFocus, row, column);
		}
	}

	private final class StairMethodComboBoxRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 1L;

		/**
		 * Icons are loaded through the rule each time this renderer is constructed.
		 */
		private final Icon MANHATTAN_ICON = rule.getIcon("stairDimension1.gif");
		private final Icon DEFAULT_ICON = rule.getIcon("stairDimension2.gif");

		private StairMethodComboBoxRenderer() {
			// Every cell is sized to the default icon's dimensions.
			setPreferredSize(new Dimension(DEFAULT_ICON.getIconWidth(), DEFAULT_ICON.getIconHeight()));
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
			// Passing null as the value leaves the cell without text, so only the icon set below
			// is shown; setIcon acts on this renderer, the component that super returns.
			Component label = super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
			if ("Manhattan".equals(value)) {
				setIcon(MANHATTAN_ICON);
			} else {
				setIcon(DEFAULT_ICON);
			}
			return label;
		}
	}

	private static final class RouteGeneratorComboBoxRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 1L;
		/**
		 * Static, so both icons are fetched from the RoutePlugin instance once, when the class is
		 * first initialized.
		 */
		private static final Icon DEFAULT_ROUTE_ICON = RoutePlugin.getInstance().getIcon(
			"defaultRouteGenerator.gif");
		private static final Icon METRIC_ROUTE_ICON = RoutePlugin
			.getInstance()
			.getIcon("metricRouteGenerator.gif");

		private RouteGeneratorComboBoxRenderer() {
			// Every cell is sized to the default route icon.
			setPreferredSize(new Dimension(DEFAULT_ROUTE_ICON.getIconWidth(), DEFAULT_ROUTE_ICON
				.getIconHeight()));
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
			Component label = super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
			// "Metric" shows the metric icon; every other value, null included, shows the default
			// icon, and the cell text is left empty.
			if ("Metric".equals(value)) {
				setIcon(METRIC_ROUTE_ICON);
			} else {
				setIcon(DEFAULT_ROUTE_ICON);
			}
			return label;
		}
	}
}
