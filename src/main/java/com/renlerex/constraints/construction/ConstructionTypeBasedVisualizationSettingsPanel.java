/*
 * Swing panel that edits the constraint's settings: the component table editor sits on top, and a
 * titled group with the space key combo box and the space-group check box sits below it. Combo box
 * and check box actions, plus changes reported by the table editor, all pass through
 * actionPerformed, which writes the control values back into the constraint's parameters. The
 * holdUpdateActions flag blocks that write-back while controls are filled from code. The space
 * group is shown only while the component table lists the space class.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.ConstraintParameterSettingPanel;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.sae.ui.ParameterChangedListener;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Settings panel for ConstructionTypeBasedVisualizationConstraint: the component
 * table and the space identification options.
 */
public final class ConstructionTypeBasedVisualizationSettingsPanel extends ConstraintSettingsPanel 
																		implements ActionListener, ParameterChangedListener {
	private static final long serialVersionUID = 1L;
	private final ConstructionTypeBasedVisualizationConstraint constraint;
	/**
	 * Set while controls are filled from code, because JComboBox.setSelectedItem fires an
	 * ActionEvent that would otherwise reset the check result and write values back mid-update.
	 */
	private boolean holdUpdateActions = false;
	final private JPanel centerPanel = new JPanel();
	final private JComboBox spaceTypeKeyComboBox = new JComboBox();
	final private JCheckBox includeSpaceGroupsCheckBox = new JCheckBox();
	final private JLabel spaceTypeLabel = new JLabel();
	
	public ConstructionTypeBasedVisualizationSettingsPanel(
		ConstructionTypeBasedVisualizationConstraint cons) {
		super();
		constraint = cons;
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Order: reset the check result, copy control values into the constraint, then notify
	 * listeners.
	 */
	public void actionPerformed(ActionEvent e) {
		// The event itself is never read, so parameterChanged can pass null.
		if (holdUpdateActions)
			return;
		constraint.resetChecked();
		setConstraintValues();
		super.notifyParameterChange();
	}
	/**
	 * Editing the table may add or remove the space class, so visibility is refreshed first;
	 * setConstraintValues then writes the space settings only if the group is still visible.
	 */
	public void parameterChanged(ParameterChangedEvent e) {
		showSpaceValues(constraint.hasSpace());
		actionPerformed(null);
	}

	/**
	 * The constraint's cancel support restores the parameter values, then the controls are
	 * reloaded from them without triggering write-back.
	 */
	public void cancelParameterValues() {
		constraint.cancelParameterValues();
		setValues();
	}
	
	private void jbInit() throws Exception {
		// Kept set for the whole build, so that the layout and item additions cause no parameter
		// writes or change notifications.
		holdUpdateActions = true;
		this.setLayout(new GridBagLayout());
		centerPanel.setLayout(new GridBagLayout());
		spaceTypeKeyComboBox.setToolTipText(constraint.getString("usedKeyType.DESCRIPTION"));
		spaceTypeKeyComboBox.addActionListener(this);
		includeSpaceGroupsCheckBox.setText(constraint.getString("cpIncludeSpaceGroups.NAME"));
		includeSpaceGroupsCheckBox.setToolTipText(constraint.getString("cpIncludeSpaceGroups.DESCRIPTION"));
		includeSpaceGroupsCheckBox.addActionListener(this);
		spaceTypeLabel.setToolTipText(constraint.getString("usedKeyType.DESCRIPTION"));
		spaceTypeLabel.setText(constraint.getString("usedKeyType.NAME"));
		centerPanel.setBorder(
			BorderFactory.createTitledBorder(constraint.getString("spacesString")));
		
		ConstraintParameterSettingPanel compPan = constraint.cpComponentTypes.getSettingParameterPanel();
		this.add(
				compPan.getValueComponent(),
				new GridBagConstraints(
					0,
					0,
					1,
					1,
					1.0,
					1.0,
					GridBagConstraints.CENTER,
					GridBagConstraints.BOTH,
					new Insets(5, 10, 5, 10),
					0,
					0));
	    this.add(
	    	centerPanel,
			new GridBagConstraints(
				0,
				1,
				1,
				1,
				1.0,
				0,
				GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(5, 10, 5, 10),
				0,
				0));
	    centerPanel.add(spaceTypeLabel,
			new GridBagConstraints(
				0,
				0,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE,
				new Insets(5, 10, 5, 0),
				0,
				0));
		centerPanel.add(spaceTypeKeyComboBox,
					new GridBagConstraints(
						1,
						0,
						1,
						1,
						1.0,
						0.0,
						GridBagConstraints.NORTHWEST,
						GridBagConstraints.NONE,
						new Insets(5, 5, 5, 5),
						0,
						0));
		centerPanel.add(includeSpaceGroupsCheckBox,
					new GridBagConstraints(
						0,
						1,
						2,
						1,
						0.0,
						0.0,
						GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL,
						new Insets(5, 5, 5, 5),
						0,
						0));
	    // The first addItem on an empty combo box selects "Type" and fires an action; the hold
	    // flag keeps that from overwriting the stored key type, and setValues then selects the
	    // stored value.
	    setCombos();
		setValues();
		// Registered only after the controls hold the stored values, so building the panel never
		// reaches parameterChanged.
		compPan.addConstraintParameterChangedListener(this);
		holdUpdateActions = false; 
	}
	
	private void setCombos() {
		// These strings match the constraint's enumeration values, so setSelectedItem in setValues
		// and the write-back in setConstraintValues match by equals.
		spaceTypeKeyComboBox.addItem("Type");
		spaceTypeKeyComboBox.addItem("Name");
		spaceTypeKeyComboBox.addItem("Number");
		spaceTypeKeyComboBox.setRenderer(new SpaceIdentificationTypeComboBoxRenderer());
	}
	
	void showSpaceValues(boolean status) {
		spaceTypeKeyComboBox.setVisible(status);
		spaceTypeLabel.setVisible(status);
		includeSpaceGroupsCheckBox.setVisible(status);
		centerPanel.setVisible(status);
	}
	
	void setValues() {
		holdUpdateActions = true;
		spaceTypeKeyComboBox.setSelectedItem(constraint.cpUsedKeyType.getEnumValue().getSelectedItem());
		includeSpaceGroupsCheckBox.setSelected(constraint.cpIncludeSpaceGroups.getBooleanValue());
		showSpaceValues(constraint.hasSpace());
		holdUpdateActions = false;
	}
	
	public boolean setConstraintValues() {
		// Hidden controls may hold stale values, so nothing is written while the space group is
		// hidden; the method returns true in both cases.
		if (spaceTypeKeyComboBox.isVisible()) {
			constraint.cpUsedKeyType.getEnumValue().setSelectedItem(spaceTypeKeyComboBox.getSelectedItem());
			constraint.cpIncludeSpaceGroups.setValue(includeSpaceGroupsCheckBox.isSelected());
		}
		return true;
	}

	public void setEditable(boolean editable)
	{
		spaceTypeKeyComboBox.setEnabled(editable);
		includeSpaceGroupsCheckBox.setEnabled(editable);
		// Also locks the table parameter editor, so a read-only panel stops component table edits
		// too.
		constraint.cpComponentTypes.getSettingParameterPanel().setEnabled(editable);
	}
}
