/*
 * Builds the settings form for a door rule as a single column of six sub-panels, each laid out
 * from the name and value components of the rule's parameter setting panels. The constructor
 * places the sub-panels in rows 0 to 5, then registers this panel as change listener on every
 * control parameter's setting panel. Each create method builds its panel once, stores it in a
 * field and returns that same instance on later calls. setEditable pushes one enabled state down
 * to the direct children and to every control parameter panel.
 */
package com.renlerex.rules.accessibility;

import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.DefaultConstraintSettingsPanel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * The Settings panel for the door rule.
 */
@ExtensionInterface
public class DoorRuleSettingsPanel extends DefaultConstraintSettingsPanel
{
	private static final long serialVersionUID = 1L;
	/**
	 * Kept as DoorRule so the create methods can read the rule's parameter fields directly;
	 * setEditable reaches the rule through the inherited constraint field instead.
	 */
	private final DoorRule rule;
	/**
	 * Each of these six fields stays null until its create method runs; the constructor calls
	 * every create method once.
	 */
	private JPanel spaceClassificationAndDoorRequirementsPanel = null;
	private JPanel doorClassificationAndDimensions = null;
	private JPanel rampClassificationPanel = null;
	private JPanel propertyParameterPanel = null;
	private JPanel defaultPropertyParameterPanel = null;
	private JPanel revolvingDoorCheckBoxPanel = null;

	/**
	 * Rows 0 to 4 get weighty 0.0 and a bottom inset of 0; the last row differs, see below.
	 */
	public DoorRuleSettingsPanel(DoorRule rule, boolean testMode)
	{
		super(rule, testMode);
		this.rule = rule;

		add(createSpaceClassificationPanel(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10),
				0, 0));

		add(createPropertyParameterPanel(), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10),
				0, 0));

		add(createDoorClassificationPanel(), new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10),
				0, 0));

		add(createDefaultPropertyPanel(), new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10),
				0, 0));

		add(createRevolvingDoorPanel(), new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10),
				0, 0));

		// Only this last row has weighty 1.0 and a bottom inset of 10, so any spare vertical
		// height goes to its cell. With fill HORIZONTAL and anchor NORTHWEST, the ramp panel keeps
		// its preferred height and sits at the top of that cell.
		add(createRampClassificationPanel(), new GridBagConstraints(0, 5, 1, 1, 1.0, 1.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(10, 10, 10, 10), 0, 0));

		/*
		 * add panel as listener to all control parameter panels
		 */
		ConstraintParameter[] cps = rule.getControlParameters();
		// Runs after every sub-panel is built, so each control parameter panel that notifies a
		// change reaches a fully assembled form.
		for (ConstraintParameter constraintParameter : cps) {
			constraintParameter.getSettingParameterPanel().addConstraintParameterChangedListener(
					this);
		}
	}

	private JPanel createSpaceClassificationPanel()
	{
		if (spaceClassificationAndDoorRequirementsPanel == null) {
			spaceClassificationAndDoorRequirementsPanel = new JPanel(new GridBagLayout());
			spaceClassificationAndDoorRequirementsPanel.setBorder(new TitledBorder(rule
					.getString("spaceClassificationAndDoorRequirementsPanel.TITLE")));

			// Column 0, with no horizontal weight, holds labels; column 1, with weightx 1.0, takes
			// any extra width. Both constraint objects are changed and reused after each add. This
			// is sound because GridBagLayout stores a clone of the constraints it is given,
			// including their Insets.
			GridBagConstraints gbcName =
					new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0), 0, 0);
			GridBagConstraints gbcParameter =
					new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0);

			spaceClassificationAndDoorRequirementsPanel.add(rule.rpSpaceClassification
					.getSettingParameterPanel().getNameComponent(), gbcName);
			spaceClassificationAndDoorRequirementsPanel
					.add(rule.rpSpaceClassification.getSettingParameterPanel()
							.getValueComponent(), gbcParameter);

			// Row 1: the door requirements component spans both columns (gridwidth 2) and fills in
			// both directions with weighty 1.
			gbcName.gridy++;

			gbcName.weighty = 1;
			gbcName.insets = new Insets(10, 10, 10, 10);
			gbcName.gridwidth = 2;
			gbcName.fill = GridBagConstraints.BOTH;
			spaceClassificationAndDoorRequirementsPanel.add(rule.cpDoorRequirements
					.getSettingParameterPanel().getValueComponent(), gbcName);

			// Both panels are enabled here whatever the editable state is; a later setEditable
			// call overrides this.
			rule.rpSpaceClassification.getSettingParameterPanel().setEnabled(true);
			rule.cpDoorRequirements.getSettingParameterPanel().setEnabled(true);

			// gbcParameter is still at row 0, so adding 2 moves it to row 2. That matches gbcName
			// after its next increment from 1 to 2, which puts the widest-panel label and its
			// value on the same row.
			gbcParameter.gridy += 2;
			gbcParameter.weighty = 1;
			gbcParameter.insets = new Insets(0, 10, 5, 10);
			gbcParameter.fill = GridBagConstraints.HORIZONTAL;

			gbcName.gridy++;
			// The top inset drops to 0 and the bottom becomes 5 because this row follows the
			// full-width component directly.
			gbcName.insets = new Insets(0, 10, 5, 0);
			gbcName.gridwidth = 1;
			gbcName.fill = GridBagConstraints.HORIZONTAL;

			spaceClassificationAndDoorRequirementsPanel.add(rule.cpUseWidestPanelWidthAsDoorWidth
					.getSettingParameterPanel().getNameComponent(), gbcName);
			spaceClassificationAndDoorRequirementsPanel.add(rule.cpUseWidestPanelWidthAsDoorWidth
					.getSettingParameterPanel().getValueComponent(), gbcParameter);

			// Row 3: the ignore-area component again spans both columns with fill BOTH and weighty
			// 1, like the door requirements row.
			gbcName.gridy++;
			gbcName.weighty = 1;
			gbcName.insets = new Insets(10, 10, 10, 10);
			gbcName.gridwidth = 2;
			gbcName.fill = GridBagConstraints.BOTH;

			spaceClassificationAndDoorRequirementsPanel.add(rule.rpIgnoreAreaViolator
					.getSettingParameterPanel().getValueComponent(), gbcName);

		}
		return spaceClassificationAndDoorRequirementsPanel;
	}

	private JPanel createPropertyParameterPanel()
	{
		if (propertyParameterPanel == null) {
			propertyParameterPanel = new JPanel(new GridBagLayout());
			propertyParameterPanel.setBorder(new TitledBorder(rule
					.getString("propertyParameterPanel.TITLE")));

			GridBagConstraints gbcName =
					new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0), 0, 0);
			GridBagConstraints gbcParameter =
					new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0);

			propertyParameterPanel.add(rule.cpCheckedPropertyFrameThickness
					.getSettingParameterPanel().getNameComponent(), gbcName);
			propertyParameterPanel.add(rule.cpCheckedPropertyFrameThickness
					.getSettingParameterPanel().getValueComponent(), gbcParameter);

			// Names and values move down together, so the four property parameters fill rows 0 to
			// 3 with the label and value on the same row.
			gbcName.gridy++;
			gbcParameter.gridy++;

			propertyParameterPanel.add(rule.cpCheckedPropertyPanelThickness
					.getSettingParameterPanel().getNameComponent(), gbcName);
			propertyParameterPanel.add(rule.cpCheckedPropertyPanelThickness
					.getSettingParameterPanel().getValueComponent(), gbcParameter);

			gbcName.gridy++;
			gbcParameter.gridy++;

			propertyParameterPanel.add(rule.cpCheckedPropertyThresholdHeight
					.getSettingParameterPanel().getNameComponent(), gbcName);
			propertyParameterPanel.add(rule.cpCheckedPropertyThresholdHeight
					.getSettingParameterPanel().getValueComponent(), gbcParameter);

			gbcName.gridy++;
			gbcParameter.gridy++;
			// Only the last row gets a bottom margin of 10. Earlier rows keep 0 because the layout
			// holds its own copies of the Insets, so changing the shared object affects later adds
			// only.
			gbcName.insets.bottom = 10;
			gbcParameter.insets.bottom = 10;

			propertyParameterPanel.add(rule.cpCheckedPropertyGlazingRatio
					.getSettingParameterPanel().getNameComponent(), gbcName);
			propertyParameterPanel.add(rule.cpCheckedPropertyGlazingRatio
					.getSettingParameterPanel().getValueComponent(), gbcParameter);

		}
		return propertyParameterPanel;
	}

	private JPanel createDoorClassificationPanel()
	{
		if (doorClassificationAndDimensions == null) {
			doorClassificationAndDimensions = new JPanel(new GridBagLayout());
			doorClassificationAndDimensions.setBorder(new TitledBorder(rule
					.getString("doorClassificationAndDimensions.TITLE")));

			GridBagConstraints gbcName =
					new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0), 0, 0);
			GridBagConstraints gbcParameter =
					new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0);

			// Same shape as the space panel: row 0 holds the classification name and value, and
			// row 1 holds a full-width dimensions component with weighty 1.
			doorClassificationAndDimensions.add(rule.rpDoorClassification.getSettingParameterPanel()
					.getNameComponent(), gbcName);
			doorClassificationAndDimensions.add(rule.rpDoorClassification.getSettingParameterPanel()
					.getValueComponent(), gbcParameter);

			gbcName.gridy++;

			gbcName.weighty = 1;
			gbcName.insets = new Insets(10, 10, 10, 10);
			gbcName.gridwidth = 2;
			gbcName.fill = GridBagConstraints.BOTH;

			doorClassificationAndDimensions.add(rule.cpDoorDimensions.getSettingParameterPanel()
					.getValueComponent(), gbcName);

			// Enabled here whatever the editable state is; setEditable later applies the actual
			// state.
			rule.rpDoorClassification.getSettingParameterPanel().setEnabled(true);
			rule.cpDoorDimensions.getSettingParameterPanel().setEnabled(true);

		}
		return doorClassificationAndDimensions;
	}

	private JPanel createDefaultPropertyPanel()
	{
		if (defaultPropertyParameterPanel == null) {
			defaultPropertyParameterPanel = new JPanel(new GridBagLayout());
			defaultPropertyParameterPanel.setBorder(new TitledBorder(rule
					.getString("defaultPropertyParameterPanel.TITLE")));

			GridBagConstraints gbcName =
					new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0), 0, 0);
			GridBagConstraints gbcParameter =
					new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0);

			// Three rows of frame thickness, panel thickness and threshold height. As in the
			// property panel, only the last row gets a bottom inset of 10.
			defaultPropertyParameterPanel.add(rule.cpDefaultFrameThickness.getSettingParameterPanel()
					.getNameComponent(), gbcName);
			defaultPropertyParameterPanel.add(
					rule.cpDefaultFrameThickness.getSettingParameterPanel().getValueComponent(),
					gbcParameter);

			gbcName.gridy++;
			gbcParameter.gridy++;

			defaultPropertyParameterPanel.add(rule.cpDefaultPanelThickness.getSettingParameterPanel()
					.getNameComponent(), gbcName);
			defaultPropertyParameterPanel.add(
					rule.cpDefaultPanelThickness.getSettingParameterPanel().getValueComponent(),
					gbcParameter);

			gbcName.gridy++;
			gbcParameter.gridy++;
			gbcName.insets.bottom = 10;
			gbcParameter.insets.bottom = 10;

			defaultPropertyParameterPanel.add(rule.cpDefaultThresholdHeight.getSettingParameterPanel()
					.getNameComponent(), gbcName);
			defaultPropertyParameterPanel.add(
					rule.cpDefaultThresholdHeight.getSettingParameterPanel().getValueComponent(),
					gbcParameter);

		}
		return defaultPropertyParameterPanel;
	}

	private JPanel createRevolvingDoorPanel()
	{
		// This single-row panel has no titled border. Its top and bottom insets of 10 are set from
		// the start, so no insets need changing later.
		if (revolvingDoorCheckBoxPanel == null) {
			revolvingDoorCheckBoxPanel = new JPanel(new GridBagLayout());
			GridBagConstraints gbcName =
					new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 0), 0, 0);
			GridBagConstraints gbcParameter =
					new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0);

			revolvingDoorCheckBoxPanel.add(rule.cpRevolvingAccompaniedBySwing
					.getSettingParameterPanel().getNameComponent(), gbcName);
			revolvingDoorCheckBoxPanel.add(rule.cpRevolvingAccompaniedBySwing
					.getSettingParameterPanel().getValueComponent(), gbcParameter);

		}
		return revolvingDoorCheckBoxPanel;
	}

	private JPanel createRampClassificationPanel()
	{
		// Row 0 holds the ramp classification name and value. Row 1 holds a full-width
		// requirements component that takes the panel's spare height.
		if (rampClassificationPanel == null) {
			rampClassificationPanel = new JPanel(new GridBagLayout());
			rampClassificationPanel.setBorder(new TitledBorder(rule
					.getString("rampClassificationPanel.TITLE")));

			GridBagConstraints gbcName =
					new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0), 0, 0);
			GridBagConstraints gbcParameter =
					new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0);

			rampClassificationPanel.add(rule.rpRampClassification.getSettingParameterPanel()
					.getNameComponent(), gbcName);
			rampClassificationPanel.add(rule.rpRampClassification.getSettingParameterPanel()
					.getValueComponent(), gbcParameter);

			gbcName.gridy++;

			gbcName.weighty = 1;
			gbcName.insets = new Insets(10, 10, 10, 10);
			gbcName.gridwidth = 2;
			gbcName.fill = GridBagConstraints.BOTH;

			rampClassificationPanel.add(rule.rpRampRequirements.getSettingParameterPanel()
					.getValueComponent(), gbcName);

			// Enabled here whatever the editable state is; setEditable later applies the actual
			// state.
			rule.rpRampClassification.getSettingParameterPanel().setEnabled(true);
			rule.rpRampRequirements.getSettingParameterPanel().setEnabled(true);

		}
		return rampClassificationPanel;
	}

	/**
	 * super.setEditable runs first, then this method applies the state to the direct children and
	 * to each control parameter panel.
	 */
	@Override
	public void setEditable(boolean editable)
	{
		super.setEditable(editable);

		/*
		 * Enable or disable the sub-panels and all control parameter panels explicitly.
		 */
		Component[] editableComponents = this.getComponents();
		// These are the sub-panels added in the constructor. In Swing, disabling a JPanel does not
		// disable the components inside it, which is why the parameter panels are handled
		// separately below.
		for (Component component : editableComponents) {
			component.setEnabled(editable);
		}

		// The cast requires the inherited constraint field to hold a DoorRule; any other
		// constraint type would raise ClassCastException here.
		ConstraintParameter[] cps = ((DoorRule) constraint).getControlParameters();
		for (int i = 0; i < cps.length; i++) {
			cps[i].getSettingParameterPanel().setEnabled(editable);
		}
	}
}
