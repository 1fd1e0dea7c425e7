/*
 * Shows every known responsibility, plus those already on the problem, as sorted toggle buttons
 * that the user can switch on or off, and lets the user type new ones. Choices go into a working
 * set copied from the source problem's coordination. Each change that alters the set rebuilds the
 * whole button row from that set and the list of all known names. The add button opens a small
 * text dialog, and its OK adds the typed name through the same path as a toggle.
 */
package com.renlerex.saf.plugins.presentationplugin.ui;

import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.ToolBarButton;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.saf.plugins.presentationplugin.PresentationUtils;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.metal.MetalToggleButtonUI;

import org.jdesktop.swingx.WrapLayout;

/**
 * Edits a working copy of the source problem's responsibilities. Nothing is written back here;
 * callers read the result through getResponsibilities.
 */
@ExtensionInterface
public final class EditResponsibilitiesDialog extends OkCancelDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Source problem of the one passed in; stays null when null is given.
     */
    ProblemStateInterface psi;

    /**
     * Working set of chosen names; membership is by exact string, but additions are checked
     * ignoring case.
     */
    HashSet<String> responsibilities = new HashSet<String>();

    /**
     * Sorted union of known and chosen names, rebuilt on each refresh; it also supplies the known
     * casing for a typed name.
     */
    TreeSet<String> responsibilityList = new TreeSet<String>();

    /**
     * Field initializers run before the constructor body, so the action gets this dialog as the
     * container it centers its input dialog on.
     */
    ToolBarButton addResponsibilityButton = new ToolBarButton(new AddPartyAction(this));

    JPanel panel = new JPanel();

    public EditResponsibilitiesDialog(ProblemStateInterface psi) {
        super(PresentationPlugin.getInstance().getResources().getString(
                "ResponsiblesEditDialogBox.TITLE"));
        if (psi != null) {
            this.psi = Problem.getSourceProblem(psi);
        }
        // Elements are copied into this set, so toggling here does not touch the problem's own
        // list.
        responsibilities.addAll(Problem.getSourceProblem(psi).getCoordination()
                                       .getResponsibilities());

        initialize();
    }

    @Override
    protected JComponent getCustomComponent() {
        addResponsibilityButton.setFocusable(true);
        refreshResponsibilityButtons();
        return panel;
    }

    /**
     * Rebuilds from scratch: each name in sorted order becomes a toggle that starts selected when
     * it is in the working set, and the add button always comes last. TreeSet order is
     * case-sensitive, so "Beta" sorts before "alpha".
     */
    private void refreshResponsibilityButtons() {
        panel.removeAll();
        List<String> allResponsibilities = Arrays.asList(PresentationUtils.getAllResponsibilities());
        responsibilityList.clear();
        responsibilityList.addAll(allResponsibilities);
        responsibilityList.addAll(responsibilities);
        panel.setLayout(new WrapLayout(FlowLayout.LEADING, 4, 4));

        for (final String responsibility : responsibilityList) {
            if (responsibilities.contains(responsibility)) {
                panel.add(new SimpleResponsibilitiesToggleButton(responsibility, true));
            } else {
                panel.add(new SimpleResponsibilitiesToggleButton(responsibility, false));
            }
        }
        panel.add(addResponsibilityButton);
        panel.revalidate();
        pack();
        panel.setSize(new Dimension(300, 1));
    }

    /**
     * With "Architect" known and "architect" typed, the set gets "Architect"; typing "ARCHITECT"
     * once it is chosen does nothing; blank input is dropped; an unknown name keeps its typed
     * form. The early returns skip the rebuild.
     */
    private void addResponsibility(String responsibility) {
        // Don't add empty responsibilities
        if (responsibility.trim().isEmpty()) {
            return;
        }

        // Don't add what we have, ignoring case
        if (containsIgnoreCase(responsibility, responsibilities)) {
            return;
        }
        // Reuse the casing of a known responsibility
        for (String knownResponsibility : responsibilityList) {
            if (knownResponsibility.toLowerCase().equals(responsibility.toLowerCase())) {
                responsibility = knownResponsibility;
                break;
            }
        }
        responsibilities.add(responsibility);
        refreshResponsibilityButtons();
    }

    private boolean containsIgnoreCase(String responsibility, Collection<String> responsibilities) {
        for (String existing : responsibilities) {
            if (existing.equalsIgnoreCase(responsibility)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the exact string only, then rebuilds even when nothing was removed.
     */
    private void removeResponsibility(String responsibility) {
        if (responsibilities.contains(responsibility)) {
            responsibilities.remove(responsibility);
        }
        refreshResponsibilityButtons();
    }

    /**
     * The order follows HashSet iteration, not sorted order.
     */
    List<String> getResponsibilities() {
        // Return temporary list
        return new ArrayList<String>(responsibilities);
    }

    /**
     * Shows an abbreviation with the full name as tooltip; selecting adds the name and deselecting
     * removes it, and any change to the set rebuilds the panel and replaces this button.
     */
    class SimpleResponsibilitiesToggleButton extends JToggleButton {

        private static final long serialVersionUID = 1L;

        public SimpleResponsibilitiesToggleButton(final String responsibility, boolean selected) {
            super(Utils.createAbbreviation(responsibility), null, selected);
            addItemListener(new ItemListener() {

                @Override
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        addResponsibility(responsibility);
                        // Keeps the border drawn only while selected, as set up in the
                        // constructor.
                        setBorderPainted(true);
                    } else if (e.getStateChange() == ItemEvent.DESELECTED) {
                        removeResponsibility(responsibility);
                        setBorderPainted(false);
                    }
                }
            });
            setUI(new MetalToggleButtonUI() {

                @Override
                protected Color getSelectColor() {
                    // A selected button is filled with the colour assigned to this responsibility.
                    return ResponsibilitiesAndLabelsPanel.colorFor(responsibility);
                }

                @Override
                protected Color getFocusColor() {
                    return Color.GRAY;
                }

            });
            setForeground(Color.WHITE);
            setBackground(Color.LIGHT_GRAY);
            setBorder(new CompoundBorder(new LineBorder(Color.BLACK, 2), new EmptyBorder(2, 4, 2, 4)));
            setFocusPainted(true);
            setBorderPainted(isSelected());
            setToolTipText(responsibility);
            setFont(getFont().deriveFont(Font.BOLD));
        }

    }

    /**
     * Opens a text dialog centered on the given container; the typed name goes to the enclosing
     * dialog's addResponsibility.
     */
    final class AddPartyAction extends AbstractSafAction {

        private static final long serialVersionUID = 1L;
        private Container panel;

        public AddPartyAction(Container panel) {
            super("CoordinationPanel.AddPartyAction",
                  PresentationPlugin.getInstance().getResources(),
                  1);

            this.panel = panel;
            setEnabled(true);
        }

        @Override
        public void performAction(ActionEvent e) {
            AddResponsibilitiesDialog addResponsibilitiesDialog = new AddResponsibilitiesDialog();
            Ui.centerInContainer(addResponsibilitiesDialog, panel);
            addResponsibilitiesDialog.setVisible(true);
        }

        private class AddResponsibilitiesDialog extends OkCancelDialog {

            private static final long serialVersionUID = 1L;
            private final JTextField text = new JTextField();

            public AddResponsibilitiesDialog() {
                super((String) AddPartyAction.this.getValue(AddPartyAction.SHORT_DESCRIPTION));
                initialize();
                text.setColumns(15);
                setFocusComponent(text);
                // Pressing Enter in the field acts like the OK button.
                text.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        okPressed();
                    }
                });
            }

            @Override
            protected JComponent getCustomComponent() {
                return text;
            }

            @Override
            protected void okPressed() {
                super.okPressed();
                // Runs after the base OK handling; trimming keeps surrounding spaces out of the
                // set, and blank input is then dropped by addResponsibility.
                addResponsibility(text.getText().trim());
            }
        }

    }

}
