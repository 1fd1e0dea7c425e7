/*
 * Turns a declarative tree of UIContainer and UIComponent descriptions into nested Swing panels
 * for a rule's settings. build() recursively creates one GridBagLayout panel per container and
 * picks a layout from the container's kind and contents. Leaf components come from ComponentCache,
 * which reuses one Swing component per description and takes parameter name and value components
 * from the rule state. While building, the cache records every AbstractButton used for a
 * parameter. Once the whole tree exists, linkEnablers ties each component that has an enabler to
 * that enabler's button, so it has to run after building.
 */
package com.renlerex.sae.greenox;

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
 * Builds the Swing GUI for a rule settings panel from the declarative {@link UIContainer}.
 */
@ExtensionInterface
public class RuleParameterUIBuilder
{
    private final UIContainer rootContainer;
    private final RuleSerializedState ruleState;
    /**
     * Built components and buttons pile up here during the whole build, and linkEnablers reads
     * them afterwards.
     */
    private final ComponentCache componentCache;

    public RuleParameterUIBuilder(final UIContainer rootContainer, final RuleSerializedState ruleState)
    {
        this.rootContainer = rootContainer;
        this.ruleState = ruleState;
        this.componentCache = new ComponentCache();
    }

    /**
     * Creates and returns a ConstraintSettingsPanel for the rule
     */
    public ConstraintSettingsPanel build()
    {
        ConstraintSettingsPanel panel = new DefaultConstraintSettingsPanel(ruleState);
        panel.setLayout(new BorderLayout());
        panel.add(buildContainer(rootContainer), BorderLayout.CENTER);
        // Runs only after the full tree is built, because enablers look up buttons and components
        // that may be created anywhere in the tree.
        componentCache.linkEnablers();
        return panel;
    }

    /**
     * Horizontal containers become a row. A non-empty vertical list of plain parameters becomes a
     * name column and a value column. A non-empty list of only boolean parameters puts the value
     * first. Any other vertical container is a plain column. A container of any other kind gets
     * its bordered panel with no children.
     */
    private JPanel buildContainer(final UIContainer container)
    {
        JPanel panel = componentCache.createContainerPanel(container);
        if (container instanceof UIContainerHorizontal) {
            layoutHorizontal(panel, (UIContainerHorizontal) container);
        } else if (container instanceof UIContainerVertical) {
            UIContainerVertical verticalContainer = (UIContainerVertical) container;
            if (isPlainParameterList(verticalContainer)) {
                layoutNameFirst(panel, verticalContainer);
            } else if (isBooleanParameterList(verticalContainer)) {
                layoutValueFirst(panel, verticalContainer);
            } else {
                layoutVertical(panel, verticalContainer);
            }
        }
        return panel;
    }

    /**
     * Places children left to right at increasing gridx in a single row with weighty 1. Nested
     * panels get weightx 1 and share the spare width, while other components keep their preferred
     * width.
     */
    private void layoutHorizontal(final JPanel panel, final UIContainerHorizontal container)
    {
        GridBagConstraints constraints = createConstraints(0, 1);
        constraints.insets = containerInsets(container);
        Iterator<UIComponent> iterator = container.iterator();
        while (iterator.hasNext()) {
            UIComponent component = iterator.next();
            Component subPanel;
            if (component instanceof UIContainer) {
                subPanel = buildContainer((UIContainer) component);
            } else {
                subPanel = componentCache.createComponent(component);
            }
            // Only the last child loses the trailing gap. For a titled container with three
            // children the right insets are 5, 5, 0. Because GridBagLayout copies the constraints
            // when a component is added, earlier children keep their own values.
            if (!iterator.hasNext()) {
                constraints.insets.right = 0;
            }
            if (subPanel instanceof JPanel) {
                constraints.weightx = 1;
            } else {
                constraints.weightx = 0;
            }
            panel.add(subPanel, constraints);
            constraints.gridx++;
        }
    }

    /**
     * Stacks children down one column, each filling the full width, with a 5-pixel gap under every
     * child except the last. A filler row is added at the end.
     */
    private void layoutVertical(final JPanel panel, final UIContainerVertical container)
    {
        GridBagConstraints constraints = createConstraints(1, 0);
        constraints.insets = containerInsets(container);
        Iterator<UIComponent> iterator = container.iterator();
        while (iterator.hasNext()) {
            UIComponent component = iterator.next();
            Component subPanel;
            if (component instanceof UIContainer) {
                subPanel = buildContainer((UIContainer) component);
            } else {
                subPanel = componentCache.createComponent(component);
            }
            if (!iterator.hasNext()) {
                constraints.insets.bottom = 0;
            }
            panel.add(subPanel, constraints);
            constraints.gridy++;
        }
        addFiller(panel, constraints);
    }

    /**
     * Builds a two-column grid: the name at gridx 0 and the value at gridx 1, both with weightx 1
     * and insets (10,10,0,10).
     */
    private void layoutNameFirst(final JPanel panel, final UIContainerVertical container)
    {
        GridBagConstraints constraints = createConstraints(1, 0);
        Insets insets = new Insets(10, 10, 0, 10);
        constraints.insets = insets;
        Iterator<UIComponent> iterator = container.iterator();
        while (iterator.hasNext()) {
            UIComponent component = iterator.next();
            constraints.gridx = 0;
            UIRuleParameter parameter = (UIRuleParameter) component;
            Component subPanel = componentCache.createNameComponent(parameter);
            // Set before either cell of the row is added, so both the name and the value in the
            // final row get the 10-pixel bottom margin.
            if (!iterator.hasNext()) {
                insets.bottom = 10;
            }
            panel.add(subPanel, constraints);
            constraints.gridx = 1;
            Component valueComponent = componentCache.createValueComponent(parameter);
            // Registers the bare value component under the parameter so that linkEnablers can
            // enable or disable it. Name components in this layout are not stored.
            componentCache.store(parameter, valueComponent);
            panel.add(valueComponent, constraints);
            constraints.gridy++;
        }
        addFiller(panel, constraints);
    }

    /**
     * Mirror of layoutNameFirst: the value goes in column 0 with weightx 0 and keeps its preferred
     * width, and the name goes in column 1 with weightx 1 and takes the rest of the row.
     */
    private void layoutValueFirst(final JPanel panel, final UIContainerVertical container)
    {
        GridBagConstraints constraints = createConstraints(0, 0);
        constraints.insets = new Insets(10, 0, 0, 10);
        Iterator<UIComponent> iterator = container.iterator();
        while (iterator.hasNext()) {
            UIComponent component = iterator.next();
            constraints.gridx = 0;
            constraints.weightx = 0;
            UIRuleParameter parameter = (UIRuleParameter) component;
            Component subPanel = componentCache.createValueComponent(parameter);
            componentCache.store(parameter, subPanel);
            if (!iterator.hasNext()) {
                constraints.insets.bottom = 10;
            }
            panel.add(subPanel, constraints);
            constraints.gridx = 1;
            constraints.weightx = 1;
            panel.add(componentCache.createNameComponent(parameter), constraints);
            constraints.gridy++;
        }
        addFiller(panel, constraints);
    }

    /**
     * Adds an empty panel in the row after the last child, which the loop has already advanced
     * gridy to. Its weighty of 1 absorbs all spare height so the real rows stay packed at the top.
     */
    private void addFiller(final JPanel panel, final GridBagConstraints constraints)
    {
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.weighty = 1;
        panel.add(new JPanel(), constraints);
    }

    /**
     * A margin of 10 applies only when the container shows a title or a non-NONE border, and 0
     * otherwise. The 5-pixel gap goes to the bottom for vertical containers and to the right for
     * others. For example, an untitled borderless vertical container gives (0,0,5,0).
     */
    private Insets containerInsets(final UIContainer container)
    {
        boolean showBorder = !container.getTitle().isEmpty() || container.getBorderType() != UIContainer.BorderType.NONE;
        int m = showBorder ? 10 : 0;
        Insets insets;
        if (container instanceof UIContainerVertical) {
            insets = new Insets(m, m, 5, m);
        } else {
            insets = new Insets(m, m, m, 5);
        }
        return insets;
    }

    /**
     * Returns a fresh constraint object for cell (0,0) with zero insets, fill BOTH and a NORTHWEST
     * anchor, so callers can change it without affecting one another.
     */
    private GridBagConstraints createConstraints(final double weightX, final double weightY)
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
     * True only when the container has at least one child and every child is a UIRuleParameter
     * that is neither boolean nor filter/table. An empty container passes the loop but returns
     * false at the final hasNext check.
     */
    private boolean isPlainParameterList(final UIContainerVertical container)
    {
        for (UIComponent component : container) {
            if (!(component instanceof UIRuleParameter)) {
                return false;
            }
            UIRuleParameter parameter = (UIRuleParameter) component;
            if (componentCache.isFilterOrTableParameter(parameter.getRuleParameter())) {
                return false;
            }
            if (componentCache.isBooleanParameter(parameter.getRuleParameter())) {
                return false;
            }
        }
        return container.iterator().hasNext();
    }

    /**
     * True only for a non-empty container whose children are all UIRuleParameters wrapping
     * BooleanParameters. An empty container returns false, just as in isPlainParameterList.
     */
    private boolean isBooleanParameterList(final UIContainerVertical container)
    {
        for (UIComponent component : container) {
            if (!(component instanceof UIRuleParameter)) {
                return false;
            }
            UIRuleParameter parameter = (UIRuleParameter) component;
            if (!((Object) parameter.getRuleParameter() instanceof BooleanParameter)) {
                return false;
            }
        }
        return container.iterator().hasNext();
    }

    /**
     * Creates Swing components on demand and reuses them. It keys them by the UIComponent
     * description in a HashMap, so reuse depends on how UIComponent defines equality.
     */
    private class ComponentCache
    {
        /**
         * Holds container panels, labels, image panels, parameter panels, and the bare value
         * components that the list layouts store.
         */
        private final Map<UIComponent, Component> builtComponents = new HashMap<>();
        /**
         * Keyed by parameter. When both the name and the value of a parameter are buttons, the one
         * fetched last replaces the earlier entry.
         */
        private final Map<UIComponent, AbstractButton> buttons = new HashMap<>();

        /**
         * Returns null for any description that is not a label, an image or a rule parameter.
         */
        Component createComponent(final UIComponent component)
        {
            if (component instanceof UILabel) {
                return createLabel((UILabel) component);
            } else if (component instanceof UIImage) {
                return createImagePanel((UIImage) component);
            } else if (component instanceof UIRuleParameter) {
                return createParameterPanel((UIRuleParameter) component);
            } else {
                return null;
            }
        }

        /**
         * Filter and table parameters stack the name above the value in a full-width column with
         * no insets. Other parameters sit in one row, with the value first for booleans. The
         * second cell of that row drops its left inset and takes weightx 1. The panel is cached,
         * so repeated calls return the same instance.
         */
        JPanel createParameterPanel(final UIRuleParameter parameter)
        {
            if (!builtComponents.containsKey(parameter)) {
                RuleParameter<?> ruleParameter = parameter.getRuleParameter();
                JPanel panel = new JPanel(new GridBagLayout());
                if (isFilterOrTableParameter(ruleParameter)) {
                    GridBagConstraints constraints = createConstraints(1, 0);
                    panel.add(createNameComponent(parameter), constraints);
                    constraints.gridy++;
                    panel.add(createValueComponent(parameter), constraints);
                } else {
                    Component nameComponent = isBooleanParameter(ruleParameter) ? createValueComponent(parameter) : createNameComponent(parameter);
                    Component valueComponent = isBooleanParameter(ruleParameter) ? createNameComponent(parameter) : createValueComponent(parameter);
                    GridBagConstraints constraints = createConstraints(0, 0);
                    constraints.insets = new Insets(10, 10, 0, 10);
                    panel.add(nameComponent, constraints);
                    constraints.insets.left = 0;
                    constraints.weightx = 1;
                    constraints.gridx++;
                    panel.add(valueComponent, constraints);
                }
                store(parameter, panel);
            }
            return (JPanel) builtComponents.get(parameter);
        }

        /**
         * Each call fetches the name component again from the rule state's control parameter,
         * found by the parameter's id. A button result is recorded so that it can serve as an
         * enabler.
         */
        Component createNameComponent(final UIRuleParameter parameter)
        {
            Component comp = ruleState.getControlParameter(parameter.getRuleParameter().getId()).
                getSettingParameterPanel().getNameComponent();
            if (comp instanceof AbstractButton) {
                buttons.put(parameter, (AbstractButton) comp);
            }
            return comp;
        }

        /**
         * Works like createNameComponent but takes the value component from the same setting
         * panel.
         */
        Component createValueComponent(final UIRuleParameter parameter)
        {
            Component comp = ruleState.getControlParameter(parameter.getRuleParameter().getId()).
                getSettingParameterPanel().getValueComponent();
            if (comp instanceof AbstractButton) {
                buttons.put(parameter, (AbstractButton) comp);
            }
            return comp;
        }

        boolean isBooleanParameter(final RuleParameter<?> parameter)
        {
            return (Object) parameter instanceof BooleanParameter;
        }

        boolean isFilterOrTableParameter(final RuleParameter<?> parameter)
        {
            return (Object) parameter instanceof FilterParameter
                || (Object) parameter instanceof TableParameter;
        }

        /**
         * Each container gets one GridBagLayout panel with its border, created on first request.
         * Later calls return the cached panel.
         */
        JPanel createContainerPanel(final UIContainer container)
        {
            if (!builtComponents.containsKey(container)) {
                JPanel panel = new JPanel(new GridBagLayout());
                panel.setBorder(createBorder(container));
                store(container, panel);
            }
            return (JPanel) builtComponents.get(container);
        }

        /**
         * A non-empty title wins over the border type, so a titled container with LINE gets only a
         * titled border. LINE without a title draws a line in the theme's view border colour, and
         * anything else gets an empty border.
         */
        Border createBorder(final UIContainer container)
        {
            if (!container.getTitle().isEmpty()) {
                return BorderFactory.createTitledBorder(container.getTitle());
            } else if (container.getBorderType() == UIContainer.BorderType.LINE) {
                return BorderFactory.createLineBorder(Theme.VIEW_BORDER_COLOR);
            }
            return BorderFactory.createEmptyBorder();
        }

        JLabel createLabel(final UILabel uiLabel)
        {
            if (!builtComponents.containsKey(uiLabel)) {
                store(uiLabel, new JLabel(uiLabel.getText()));
            }
            return (JLabel) builtComponents.get(uiLabel);
        }

        JPanel createImagePanel(final UIImage uiImage)
        {
            if (!builtComponents.containsKey(uiImage)) {
                JPanel panel = new JPanel(new GridBagLayout());
                ImageIcon icon = new ImageIcon(uiImage.getImageUrl());
                panel.add(new JLabel(icon), createConstraints(0, 0));
                store(uiImage, panel);
            }
            return (JPanel) builtComponents.get(uiImage);
        }

        /**
         * Replaces any earlier entry for the same description.
         */
        void store(final UIComponent component, final Component panel)
        {
            builtComponents.put(component, panel);
        }

        /**
         * For every built component whose enabler is present, it looks up the button recorded for
         * that enabler. The affected components are the direct children of a panel, or the
         * component itself when it is not a panel. Deeper descendants are not toggled.
         */
        void linkEnablers()
        {
            for (UIComponent component : builtComponents.keySet()) {
                Optional<?> enabler = component.getEnabler();
                if (enabler.isPresent()) {
                    AbstractButton button = buttons.get(enabler.get());
                    Component subPanel = builtComponents.get(component);
                    List<Component> components = new ArrayList<>();
                    if (subPanel instanceof JPanel) {
                        JPanel panel = (JPanel) subPanel;
                        for (int i = 0; i < panel.getComponentCount(); i++) {
                            components.add(panel.getComponent(i));
                        }
                    } else {
                        components.add(subPanel);
                    }
                    // Responds only to events whose source is this button, and copies the button's
                    // selected state onto every affected component.
                    button.addActionListener(event -> {
                        if (event.getSource() == button) {
                            for (Component comp : components) {
                                comp.setEnabled(button.isSelected());
                            }
                        }
                    });
                    // Applies the current selection once right away, so an unselected enabler
                    // starts with its dependent components disabled.
                    for (Component comp : components) {
                        comp.setEnabled(button.isSelected());
                    }
                }
            }
        }
    }
}
