/*
 * Turns an enumeration rule parameter into a Swing panel of radio buttons that drive the
 * parameter's existing combo box. The constructor checks the parameter and component types and
 * captures the combo box, orientation and option images. buildPanel then places one option per
 * grid cell, down a column when vertical or across a row otherwise. Clicking a radio button pushes
 * its option string into the combo box, and options that have an image at the same index are
 * wrapped together with that image.
 */
package com.renlerex.smc.services.checking.ui;

import com.renlerex.saf.plugins.checkingplugin.rule.RuleSerializedState;
import com.renlerex.smc.api.rule.EnumerationParameter;
import com.renlerex.smc.api.rule.RuleParameter;
import com.renlerex.smc.api.ui.UIImage;
import com.renlerex.smc.api.ui.UIRadioButtonPanel;
import com.renlerex.smc.api.ui.UIRadioButtonPanelVertical;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

/**
 * Takes care of creating a swing component from a {@link UIRadioButtonPanel} based on the provided
 * options. The options can be images, and the presentation can be vertical or horizontal.
 */
final class RadioButtonPanelBuilder
{
	private final RuleSerializedState state;
	private final boolean vertical;
	private final EnumerationParameter enumerationParameter;
	/**
	 * Value component of the parameter's setting panel; the radio buttons select items on it
	 * rather than setting the parameter directly.
	 */
	private final JComboBox<?> comboBox;
	/**
	 * Matched to options by index and may be shorter than the option list.
	 */
	private final List<UIImage> optionImages;

	/**
	 * Creates a new RadioButtonPanelBuilder instance.
	 *
	 * @param uiRadioButtonPanel panel which is used to present the radio buttons for an {@link EnumerationParameter}
	 * @param ruleState SMC Rule state, used to retrieve information for the radio buttons.
	 */
	RadioButtonPanelBuilder(UIRadioButtonPanel uiRadioButtonPanel, RuleSerializedState ruleState) 
	{
		RuleParameter ruleParameter = uiRadioButtonPanel.getRuleParameter();
		boolean vertical = uiRadioButtonPanel instanceof UIRadioButtonPanelVertical;
		// Checked before anything is read from the rule state, so an unsupported parameter fails
		// here instead of at the cast below.
		if (!(ruleParameter instanceof EnumerationParameter)) {
			throw new IllegalArgumentException("Cannot create a RadioButtonBuilder from RuleParameter of type "
											   + ruleParameter.getClass().getName());
		}

		this.enumerationParameter = (EnumerationParameter) ruleParameter;
		this.state = ruleState;
		Component valueComponent = state.getControlParameter(enumerationParameter.getId())
										.getSettingParameterPanel()
										.getValueComponent();

		// The radio buttons select combo items by option string, so any other kind of value
		// component is rejected.
		if (!(valueComponent instanceof JComboBox)) {
			throw new IllegalArgumentException(
					"Cannot get the combo box component from parameter, incorrect type of parameter for radio button: "
							+ valueComponent.getClass().getName()
			);
		}

		this.comboBox = (JComboBox) valueComponent;
		this.vertical = vertical;
		this.optionImages = uiRadioButtonPanel.getOptionImages();
	}

	/**
	 * Builds the panel holding one radio button per option of the enumeration parameter.
	 */
	JPanel buildPanel()
	{
		// Vertical panels give rows weighty 1 so they share extra height; horizontal panels give
		// columns weightx 1 so they share extra width.
		if (vertical) {
			return buildOptionsPanel(new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.WEST,
															GridBagConstraints.BOTH, new Insets(5, 5, 5, 5),
															0, 0
			));
		}
		else {
			return buildOptionsPanel(new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
															GridBagConstraints.BOTH, new Insets(5, 5, 5, 5),
															0, 0
			));
		}
	}

	private JPanel buildOptionsPanel(GridBagConstraints gridBagConstraints)
	{
		JPanel panel = new JPanel(new GridBagLayout());
		String parameterDescription =
				state.getControlParameter(enumerationParameter.getId()).getDescription();
		String currentValue = enumerationParameter.getValue();

		// Groups the buttons so that selecting one option deselects the others.
		ButtonGroup group = new ButtonGroup();
		List<String> options = enumerationParameter.getOptions();
		for (int i = 0; i < options.size(); i++) {
			JComponent optionComponent =
					createOptionComponent(i, group, parameterDescription, options.get(i), currentValue);
			panel.add(optionComponent, gridBagConstraints);
			// The same constraints object is reused for every option, so advancing gridy or gridx
			// is what moves the next option to a new cell; three vertical options land at gridy 0,
			// 1 and 2.
			if (vertical) {
				gridBagConstraints.gridy++;
			}
			else {
				gridBagConstraints.gridx++;
			}
		}

		return panel;
	}

	private JComponent createOptionComponent(int buttonIndex, ButtonGroup group, String parameterDescription,
											 String option,
											 String currentValue)
	{
		JRadioButton radio = createRadioButton(parameterDescription, option, currentValue);
		group.add(radio);

		// Options without a matching image stay plain radio buttons; with three options and two
		// images, index 2 fails this check and gets no image.
		if (buttonIndex >= optionImages.size()) {
			return radio;
		}

		return createImageOption(buttonIndex, radio);
	}

	private JRadioButton createRadioButton(String parameterDescription, String option, String currentValue)
	{
		// The label is looked up through the rule state, while the action command keeps the raw
		// option string that the combo box receives.
		JRadioButton radio = new JRadioButton(state.getString(option));
		// Only the option equal to the current value starts selected; if none matches, no button
		// is selected.
		radio.setSelected(option.equals(currentValue));
		radio.setActionCommand(option);
		radio.setToolTipText(parameterDescription);
		radio.setVerticalTextPosition(SwingConstants.TOP);
		radio.addActionListener(e -> comboBox.setSelectedItem(e.getActionCommand()));
		return radio;
	}

	private GridBagConstraints createOptionConstraints()
	{
		if (vertical) {
			return new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
										new Insets(0, 5, 0, 5), 0, 0);
		}
		else {
			return new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTH,
										GridBagConstraints.BOTH, new Insets(5, 0, 5, 0), 0, 0);
		}
	}

	private JComponent createImageOption(int buttonIndex, JRadioButton radio)
	{
		GridBagConstraints constraints = createOptionConstraints();
		JPanel imagePanel = new JPanel(new GridBagLayout());
		UIImage uiImage = optionImages.get(buttonIndex);
		ImageIcon image = new ImageIcon(uiImage.getImageUrl());
		// Vertical puts radio, a stretching filler and the image in one row, pushing the image to
		// the right; horizontal stacks image, filler and radio in one column.
		if (vertical) {
			imagePanel.add(radio, constraints);
			constraints.gridx = 1;
			constraints.weightx = 1;
			imagePanel.add(new JPanel(), constraints);
			constraints.gridx = 2;
			constraints.weightx = 0;
			imagePanel.add(new JLabel(image), constraints);
		}
		else {
			imagePanel.add(new JLabel(image), constraints);
			constraints.gridy = 1;
			constraints.weighty = 1;
			imagePanel.add(new JPanel(), constraints);
			constraints.gridy = 2;
			constraints.weighty = 0;
			imagePanel.add(radio, constraints);
		}
		return imagePanel;
	}
}
