/*
 * A check box that toggles a set of registered components: selecting it enables them and
 * unselecting disables them. It can also mirror its state into one linked check box. While it has
 * focus, its enabled registered components that implement Highlightable are highlighted. That
 * highlight is cleared on focus loss or when the box is unselected. Registered components are kept
 * in a list without duplicates.
 */
package com.renlerex.saf.plugins.accessibilityplugin.requirements.door;

import com.renlerex.saf.plugins.accessibilityplugin.requirements.ui.DoorRuleVizualisationPanel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

@ExtensionInterface
public class PanelToggleCheckBox
    extends JCheckBox
    implements FocusListener,
    ItemListener
{
    private static final long serialVersionUID = 1L;
    ArrayList<JComponent> components;
    JCheckBox linkedCheckBox;
    DoorRuleVizualisationPanel drvPanel;

    /**
     * Designed for using with both a real checkbox and a graphical checkbox.
     * Makes it possible to e.g. enable or disable a whole section of UI components based on one
     * graphical checkbox. Also disables or enables automatically highlighting.
     * <p>
     * If only one checkbox at most is required to be used, just use JCheckBox.
     */
    public PanelToggleCheckBox() {
        super();
        // The box listens to its own item and focus events, and these drive the enabling and the
        // highlighting.
        this.addItemListener(this);
        this.setFocusable(true);
        this.addFocusListener(this);
        // Non-opaque, so the container's background shows through behind the box.
        this.setOpaque(false);
        components = new ArrayList<>();
    }

    public PanelToggleCheckBox(DoorRuleVizualisationPanel drvPanel) {
        this();
        this.drvPanel = drvPanel;
    }

    public void addComponentToEnableOrDisable(JComponent c) {
        // contains compares with equals, so registering a component twice keeps one entry and it
        // is toggled once.
        if (!components.contains(c)) {
            components.add(c);
        }
    }

    public void addComponentsToEnableOrDisable(ArrayList<JComponent> c) {
        for (JComponent com : c) {
            addComponentToEnableOrDisable(com);
        }
    }

    public void setLinkedCheckBox(JCheckBox checkBox) {
        linkedCheckBox = checkBox;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Mirrors the state before touching components. Swing fires no item event when setSelected
        // leaves the state unchanged, so two boxes linked to each other stop after one round.
        if (linkedCheckBox != null)
            linkedCheckBox.setSelected(isSelected());
        for (JComponent component : components) {
            if (component != null) {
                // Every registered component follows the box's state; null entries are skipped
                // here.
                component.setEnabled(isSelected());
                if (!isSelected()) {
                    if (component instanceof Highlightable) {
                        ((Highlightable) component).setHighlighted(false);
                    }
                } else {
                    // On selection a highlight is added only while this box has focus, so a change
                    // made in code while another component has focus only enables.
                    if (hasFocus()) {
                        if (component instanceof Highlightable) {
                            ((Highlightable) component).setHighlighted(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void focusGained(FocusEvent e) {
        for (JComponent component : components) {
            // Disabled components are left without a highlight even while the box has focus.
            if (component.isEnabled()) {
                if (component instanceof Highlightable) {
                    ((Highlightable) component).setHighlighted(true);
                }
            }
        }
    }

    @Override
    public void focusLost(FocusEvent e) {
        // Clears the highlight on every Highlightable component, enabled or not.
        for (JComponent component : components) {
            if (component instanceof Highlightable) {
                ((Highlightable) component).setHighlighted(false);
            }
        }
    }

    /**
     * Returns the live list, so changes a caller makes to it change which components are toggled.
     */
    public ArrayList<JComponent> getComponentsToDisableOrEnable() {
        return components;
    }

    public DoorRuleVizualisationPanel getDrvPanel() {
        return drvPanel;
    }

    public void setDrvPanel(DoorRuleVizualisationPanel drvPanel) {
        this.drvPanel = drvPanel;
    }
}
