package com.renlerex.smc.services.checking.ui;

import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.DefaultConstraintSettingsPanel;
import com.renlerex.saf.core.ui.Theme;
import com.renlerex.saf.plugins.checkingplugin.rule.RuleSerializedState;
import com.renlerex.smc.api.rule.BooleanParameter;
import com.renlerex.smc.api.rule.FilterParameter;
import com.renlerex.smc.api.rule.RuleParameter;
import com.renlerex.smc.api.rule.TableParameter;
import com.renlerex.smc.api.ui.UIComponent;
import com.renlerex.smc.api.ui.UIContainer;
import com.renlerex.smc.api.ui.UIContainerHorizontal;
import com.renlerex.smc.api.ui.UIContainerVertical;
import com.renlerex.smc.api.ui.UIImage;
import com.renlerex.smc.api.ui.UILabel;
import com.renlerex.smc.api.ui.UIRadioButtonPanel;
import com.renlerex.smc.api.ui.UIRuleParameter;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Builds the rule parameter ui presentations to the returned {@link ConstraintSettingsPanel} based
 * on the provided {@link UIContainer} and {@link RuleSerializedState}.
 */
@ExtensionInterface
public class RuleParameterUIBuilder
{
	private final UIContainer rootContainer;
	private final RuleSerializedState ruleState;
	private final ComponentCache componentCache;

	/**
	 * Creates a new RuleParameterUIBuilder.
	 *
	 * @param rootContainer the root container to display. Must not be {@code null}
	 * @param ruleState the rule state of the rule using this UI. Must not be {@code null}.
	 */
	public RuleParameterUIBuilder(UIContainer rootContainer, RuleSerializedState ruleState)
	{
		this.rootContainer = rootContainer;
		this.ruleState = ruleState;
		this.componentCache = new ComponentCache();
	}

	/**
	 * Builds a swing component which represents the rule parameters configured with this builder.
	 *
	 * @return representation of the rule parameters
	 */
	public ConstraintSettingsPanel build()
	{
		ConstraintSettingsPanel panel = new DefaultConstraintSettingsPanel(ruleState);
		panel.setLayout(new BorderLayout());
		panel.add(buildContainerPanel(rootContainer), BorderLayout.CENTER);

		// Must run after the whole tree is laid out: enabler buttons are only registered when
		// nameComponentOf or valueComponentOf is called during layout, and a panel's affected
		// children are read from the panel as it is at this point.
		componentCache.applyEnablers();
		return panel;
	}

	/**
	 * Builds a JPanel representing the provided {@link UIContainer}.
	 *
	 * @param container the container to display
	 * @return the container as a JPanel
	 */
	private JPanel buildContainerPanel(UIContainer container)
	{
		JPanel panel = componentCache.createContainerPanel(container);

		if (container instanceof UIContainerHorizontal) {
			layoutHorizontal(panel, (UIContainerHorizontal) container);
		}
		else if (container instanceof UIContainerVertical) {
			UIContainerVertical vertical = (UIContainerVertical) container;

			// The boolean check must come first, since an all-boolean container also passes
			// containsOnlyParameters and would then get name-first rows.
			if (containsOnlyBooleanParameters(vertical)) {
				layoutParameterRowsValueFirst(panel, vertical);
			}
			else if (containsOnlyParameters(vertical)) {
				layoutParameterRowsNameFirst(panel, vertical);
			}
			else {
				layoutVertical(panel, vertical);
			}
		}

		return panel;
	}

	/**
	 * Adds any components in the provided container as columns to the provided panel.
	 *
	 * @param panel the panel on which the components are added
	 * @param horizontal container providing components to add
	 */
	private void layoutHorizontal(JPanel panel, UIContainerHorizontal horizontal)
	{
		// Columns stretch to the full height (weighty 1). The per-column weightx is set inside the
		// loop.
		GridBagConstraints constraints = createConstraints(0.0, 1.0);
		constraints.insets = createContainerInsets(horizontal);

		Iterator<UIComponent> iterator = horizontal.iterator();
		while (iterator.hasNext()) {
			UIComponent component = iterator.next();

			Component parameterComponent;
			if (component instanceof UIContainer) {
				parameterComponent = buildContainerPanel((UIContainer) component);
			}
			else {
				parameterComponent = componentCache.createComponent(component);
			}

			// GridBagLayout clones the constraints, insets included, on each add. Changing the
			// shared Insets therefore only affects this and later components. The last column
			// loses its 5px trailing gap.
			if (!iterator.hasNext()) {
				constraints.insets.right = 0;
			}

			// Panels (nested containers, parameter panels, images) take spare width. Labels keep
			// their preferred width.
			if (parameterComponent instanceof JPanel) {
				constraints.weightx = 1.0;
			}
			else {
				constraints.weightx = 0.0;
			}

			panel.add(parameterComponent, constraints);

			constraints.gridx += 1;
		}
	}

	/**
	 * Adds any components in the provided container as rows to the provided panel.
	 *
	 * @param panel the panel on which the components are added
	 * @param vertical container providing components to add
	 */
	private void layoutVertical(JPanel panel, UIContainerVertical vertical)
	{
		// Rows stretch to the full width. weighty stays 0 so that spare height goes to the filler
		// row.
		GridBagConstraints constraints = createConstraints(1.0, 0.0);
		constraints.insets = createContainerInsets(vertical);

		Iterator<UIComponent> iterator = vertical.iterator();
		while (iterator.hasNext()) {
			UIComponent component = iterator.next();

			Component parameterComponent;
			if (component instanceof UIContainer) {
				parameterComponent = buildContainerPanel((UIContainer) component);
			}
			else {
				parameterComponent = componentCache.createComponent(component);
			}

			// The last row drops its 5px bottom gap. Earlier rows keep it, because their
			// constraints were cloned on add.
			if (!iterator.hasNext()) {
				constraints.insets.bottom = 0;
			}

			panel.add(parameterComponent, constraints);

			constraints.gridy += 1;
		}

		// The filler lands on gridy = row count, one row below the last component.
		addFillerPanel(panel, constraints);
	}

	/**
	 * Adds the name and value component of each parameter in the provided container as a row to the
	 * provided panel. The name is left and the value is to the right of the name.
	 *
	 * @param panel the panel on which the components are added
	 * @param vertical container providing components to add
	 */
	private void layoutParameterRowsNameFirst(JPanel panel, UIContainerVertical vertical)
	{
		GridBagConstraints constraints = createConstraints(1.0, 0.0);
		// This Insets object is shared across iterations. The change to bottom at the last row
		// only affects components added after it, so both cells of the last row get 10.
		Insets insets = new Insets(10, 10, 0, 10);
		constraints.insets = insets;

		Iterator<UIComponent> iterator = vertical.iterator();
		while (iterator.hasNext()) {
			UIComponent component = iterator.next();

			constraints.gridx = 0;
			// The cast holds because the caller only chooses this layout when
			// containsOnlyParameters is true.
			UIRuleParameter ruleParameter = (UIRuleParameter) component;
			Component nameComponent = componentCache.nameComponentOf(ruleParameter);
			componentCache.putComponent(ruleParameter, nameComponent);
			if (!iterator.hasNext()) {
				insets.bottom = 10;
			}
			panel.add(nameComponent, constraints);

			constraints.gridx = 1;
			panel.add(componentCache.valueComponentOf(ruleParameter), constraints);

			constraints.gridy += 1;
		}

		addFillerPanel(panel, constraints);
	}

	/**
	 * Adds the value and name component of each parameter in the provided container as a row to the
	 * provided panel. The value is to the left and the name is to the right of the value.
	 *
	 * @param panel     the panel on which the components are added
	 * @param vertical container providing components to add
	 */
	private void layoutParameterRowsValueFirst(JPanel panel, UIContainerVertical vertical)
	{
		// Column 0 (the value, e.g. a check box) stays at preferred width. Column 1 (the name)
		// takes all spare width.
		GridBagConstraints constraints = createConstraints(0.0, 0.0);
		constraints.insets = new Insets(10, 0, 0, 10);

		Iterator<UIComponent> iterator = vertical.iterator();
		while (iterator.hasNext()) {
			UIComponent component = iterator.next();

			constraints.gridx = 0;
			constraints.weightx = 0.0;
			UIRuleParameter ruleParameter = (UIRuleParameter) component;
			Component valueComponent = componentCache.valueComponentOf(ruleParameter);
			if (!iterator.hasNext()) {
				constraints.insets.bottom = 10;
			}
			panel.add(valueComponent, constraints);

			constraints.gridx = 1;
			constraints.weightx = 1.0;
			Component nameComponent = componentCache.nameComponentOf(ruleParameter);
			componentCache.putComponent(ruleParameter, nameComponent);
			panel.add(nameComponent, constraints);

			constraints.gridy += 1;
		}

		addFillerPanel(panel, constraints);
	}

	/**
	 * Adds a filler panel as the last row of the provided panel.
	 *
	 * @param panel to add the filler panel
	 * @param constraints from a previous layout operation
	 */
	private void addFillerPanel(JPanel panel, GridBagConstraints constraints)
	{
		// weighty 1 makes the filler absorb leftover height, so the real rows stay packed at the
		// top.
		constraints.insets = new Insets(0, 0, 0, 0);
		constraints.weighty = 1.0;
		panel.add(new JPanel(), constraints);
	}

	/**
	 * Returns the insets used by the given container.
	 *
	 * @param container to check if any insets should be override.
	 * @return the insets for the components of the container
	 */
	private Insets createContainerInsets(UIContainer container)
	{
		// Indent by 10 only when the container draws a title or border, so untitled, borderless
		// nesting adds no offset. Example: a titled vertical container gives (10,10,5,10), and a
		// plain horizontal one gives (0,0,0,5).
		int inset = container.getTitle().isEmpty() && container.getBorderType() == UIContainer.BorderType.NONE ? 0 : 10;
		if (container instanceof UIContainerVertical) {
			// The 5 is the gap between siblings: below each row in a vertical container, right of
			// each column in a horizontal one.
			return new Insets(inset, inset, 5, inset); // upper, left, lower, right
		}
		else {
			return new Insets(inset, inset, inset, 5);
		}
	}

	/**
	 * Returns constraints initialized with the provided weights.
	 *
	 * @param weightX used to initialized GridBagConstraints.weightx
	 * @param weightY used to initialized GridBagConstraints.weighty
	 * @return the newly created constraints
	 */
	private GridBagConstraints createConstraints(double weightX, double weightY)
	{
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.weightx = weightX;
		constraints.weighty = weightY;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.insets = new Insets(0, 0, 0, 0);
		return constraints;
	}

	/**
	 * Returns true if the provided container only contains UIRuleParameters with no nested
	 * containers.
	 *
	 * @param vertical container to check
	 * @return true if the container only holds a list of rule parameters
	 */
	private boolean containsOnlyParameters(UIContainerVertical vertical)
	{
		for (Iterator<UIComponent> iterator = vertical.iterator(); iterator.hasNext();) {
			UIComponent uiComponent = iterator.next();
			if (!(uiComponent instanceof UIRuleParameter)) {
				return false;
			}

			UIRuleParameter ruleParameter = (UIRuleParameter) uiComponent;

			// Radio button panels are laid out as one whole panel and cannot be split into name
			// and value cells.
			if (ruleParameter instanceof UIRadioButtonPanel) {
				return false;
			}

			// Filter and table parameters stack the name above the value at full width, so they
			// can't share a two-column row.
			if (componentCache.isFilterOrTableParameter(ruleParameter.getRuleParameter())) {
				return false;
			}
		}

		// An empty container yields false here and is laid out by layoutVertical, which then adds
		// only the filler.
		return vertical.iterator().hasNext();
	}

	/**
	 * Returns true if the provided container only contains boolean UIRuleParameters with no nested
	 * containers.
	 *
	 * @param vertical container to check
	 * @return true if the container only holds a list of boolean rule parameters
	 */
	private boolean containsOnlyBooleanParameters(UIContainerVertical vertical)
	{
		for (Iterator<UIComponent> iterator = vertical.iterator(); iterator.hasNext();) {
			UIComponent uiComponent = iterator.next();
			if (!(uiComponent instanceof UIRuleParameter)) {
				return false;
			}

			UIRuleParameter ruleParameter = (UIRuleParameter) uiComponent;

			if (!(ruleParameter.getRuleParameter() instanceof BooleanParameter)) {
				return false;
			}
		}

		// As above, an empty container is not treated as boolean-only.
		return vertical.iterator().hasNext();

	}

	/**
	 * Caches created UIComponents as Swing components and adds enablers for enabling/disabling
	 * UIComponents.
	 */
	private class ComponentCache
	{
		/**
		 * Each UIComponent maps to one Swing component, so repeated requests return the same
		 * instance. The keys are also the set that applyEnablers walks.
		 */
		private final Map<UIComponent, Component> componentsByParameter;
		/**
		 * Holds the check box or button of each parameter whose name or value component is an
		 * AbstractButton. A later registration for the same parameter replaces the earlier one.
		 */
		private final Map<UIComponent, AbstractButton> buttonsByParameter;

		ComponentCache()
		{
			componentsByParameter = new HashMap<>();
			buttonsByParameter = new HashMap<>();
		}

		Component createComponent(UIComponent component)
		{
			if (component instanceof UILabel) {
				return createLabel((UILabel) component);
			}
			else if (component instanceof UIImage) {
				return createImagePanel((UIImage) component);
			}
			else if (component instanceof UIRuleParameter) {
				return createParameterPanel((UIRuleParameter) component);
			}
			// Unrecognised component types produce null.
			return null;
		}

		/**
		 * Creates a new Swing component from the given {@link UIRuleParameter}. The parameter name
		 * is expected to be in one column of the {@code GridBagLayout} on the left side and the
		 * component is the other column on the right side. Note that the returned component is not
		 * the value component of the {@code ControlParameter}, that can be retrieved using the
		 * {@code ControlParameter} directly.
		 *
		 * @param uiRuleParameter The parameter to create the component for.
		 * @return Component that is shown on the View
		 */
		JPanel createParameterPanel(UIRuleParameter uiRuleParameter)
		{
			if (!componentsByParameter.containsKey(uiRuleParameter)) {
				JPanel altPanel;

				// If the UIParameter is a UIRadioButtonPanel, return the panel
				// with buttons as its own.
				if (uiRuleParameter instanceof UIRadioButtonPanel) {
					UIRadioButtonPanel panel = (UIRadioButtonPanel) uiRuleParameter;
					altPanel = new RadioButtonPanelBuilder(panel, ruleState).buildPanel();
				}
				else {
					altPanel = buildParameterPanel(uiRuleParameter);
				}

				putComponent(uiRuleParameter, altPanel);
			}

			return (JPanel) componentsByParameter.get(uiRuleParameter);
		}

		private JPanel buildParameterPanel(UIRuleParameter uiRuleParameter)
		{
			JPanel newPanel;
			RuleParameter ruleParameter = uiRuleParameter.getRuleParameter();
			newPanel = new JPanel(new GridBagLayout());
			GridBagConstraints constraints;
			// Filter and table parameters put the name above the value, both stretched to the
			// panel's width.
			if (isFilterOrTableParameter(ruleParameter)) {
				constraints = createConstraints(1.0, 0.0);
				newPanel.add(nameComponentOf(uiRuleParameter), constraints);
				constraints.gridy += 1;
				newPanel.add(valueComponentOf(uiRuleParameter), constraints);
			}
			else {
				// Boolean parameters show the value (the toggle) on the left and the name on the
				// right. All other parameters show name then value.
				Component left = isBooleanParameter(ruleParameter) ?
						valueComponentOf(uiRuleParameter) :
						nameComponentOf(uiRuleParameter);
				Component right = isBooleanParameter(ruleParameter) ?
						nameComponentOf(uiRuleParameter) :
						valueComponentOf(uiRuleParameter);
				constraints = createConstraints(0.0, 0.0);
				constraints.insets = new Insets(10, 10, 0, 10);
				newPanel.add(left, constraints);
				// The left cell's right inset of 10 already separates the cells. The right cell
				// takes the remaining width.
				constraints.insets.left = 0;
				constraints.weightx = 1.0;
				constraints.gridx += 1;
				newPanel.add(right, constraints);
			}
			return newPanel;
		}

		Component nameComponentOf(UIRuleParameter uiRuleParameter)
		{
			// Every call registers the returned button, so only parameters fetched during layout
			// can act as enablers.
			Component nameComponent = ruleState.getControlParameter(uiRuleParameter.getRuleParameter().getId())
					.getSettingParameterPanel()
					.getNameComponent();
			if (nameComponent instanceof AbstractButton) {
				buttonsByParameter.put(uiRuleParameter, (AbstractButton) nameComponent);
			}

			return nameComponent;
		}

		Component valueComponentOf(UIRuleParameter uiRuleParameter)
		{
			Component valueComponent = ruleState.getControlParameter(uiRuleParameter.getRuleParameter().getId())
					.getSettingParameterPanel()
					.getValueComponent();
			if (valueComponent instanceof AbstractButton) {
				buttonsByParameter.put(uiRuleParameter, (AbstractButton) valueComponent);
			}

			return valueComponent;
		}

		boolean isBooleanParameter(RuleParameter<?> ruleParameter)
		{
			return ruleParameter instanceof BooleanParameter;
		}

		boolean isFilterOrTableParameter(RuleParameter<?> ruleParameter)
		{
			return ruleParameter instanceof FilterParameter || ruleParameter instanceof TableParameter;
		}

		JPanel createContainerPanel(UIContainer uiContainer)
		{
			// Containers are cached as well, so a container can itself be switched by an enabler.
			if (!componentsByParameter.containsKey(uiContainer)) {
				JPanel altPanel = new JPanel(new GridBagLayout());
				altPanel.setBorder(createContainerBorder(uiContainer));
				putComponent(uiContainer, altPanel);
			}

			return (JPanel) componentsByParameter.get(uiContainer);
		}

		Border createContainerBorder(UIContainer uiContainer)
		{
			// A non-empty title wins over the LINE border type.
			if (!uiContainer.getTitle().isEmpty()) {
				return BorderFactory.createTitledBorder(uiContainer.getTitle());
			}
			else if (uiContainer.getBorderType() == UIContainer.BorderType.LINE) {
				return BorderFactory.createLineBorder(Theme.VIEW_BORDER_COLOR);
			}
			else {
				return BorderFactory.createEmptyBorder();
			}

		}

		JLabel createLabel(UILabel uiLabel)
		{
			if (!componentsByParameter.containsKey(uiLabel)) {
				putComponent(uiLabel, new JLabel(uiLabel.getText()));
			}

			return (JLabel) componentsByParameter.get(uiLabel);
		}

		JPanel createImagePanel(UIImage uiImage)
		{
			if (!componentsByParameter.containsKey(uiImage)) {
				JPanel altPanel = new JPanel(new GridBagLayout());
				ImageIcon icon = new ImageIcon(uiImage.getImageUrl());
				altPanel.add(new JLabel(icon), createConstraints(0.0, 0.0));
				putComponent(uiImage, altPanel);
			}

			return (JPanel) componentsByParameter.get(uiImage);
		}

		void putComponent(UIComponent uiComponent, Component swingComponent)
		{
			componentsByParameter.put(uiComponent, swingComponent);
		}

		/**
		 * Goes through all the {@link UIComponent}s. If a UIComponent is enabled by another UIComponent
		 * of type {@link UIRuleParameter}, adds an {@code ActionListener} to the {@link AbstractButton}
		 * of that other UIComponent to enable/disable the UIComponent.
		 */
		void applyEnablers()
		{
			// Walks every cached component: parameters, containers, labels and images.
			for (UIComponent enabledComponent : componentsByParameter.keySet()) {
				Optional<UIRuleParameter> enablerParameter = enabledComponent.getEnabler();
				if (enablerParameter.isPresent()) {
					// Enabler buttons are registered in nameComponentOf() and valueComponentOf().
					AbstractButton enabler = buttonsByParameter.get(enablerParameter.get());

					// Collect all the components that are affected by the enabler.
					Component enabledComponentPanel = componentsByParameter.get(enabledComponent);
					List<Component> affectedComponents = new ArrayList<>();
					// For a panel, only its direct children are toggled, not the panel itself or
					// deeper descendants.
					if (enabledComponentPanel instanceof JPanel) {
						JPanel rulePanel = (JPanel) enabledComponentPanel;
						for (int i = 0; i < rulePanel.getComponentCount(); i++) {
							affectedComponents.add(rulePanel.getComponent(i));
						}
					}
					else {
						affectedComponents.add(enabledComponentPanel);
						// A parameter laid out as a name/value row is cached by its name cell, so its value
						// cell is toggled along with it.
						if (enabledComponent instanceof UIRuleParameter) {
							affectedComponents.add(valueComponentOf((UIRuleParameter) enabledComponent));
						}
					}

					enabler.addActionListener(e -> {
						if (e.getSource() == enabler) {
							for (Component component : affectedComponents) {
								component.setEnabled(enabler.isSelected());
							}
						}
					});

					// And based on the initial state of the enabler also initially enable/disable affected
					// components.
					for (Component affectedComponent : affectedComponents) {
						// The listener only fires on later clicks, so the current selection is
						// applied once here.
						affectedComponent.setEnabled(enabler.isSelected());
					}
				}
			}
		}
	}
}
