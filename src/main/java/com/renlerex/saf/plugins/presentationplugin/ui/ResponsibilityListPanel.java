/*
 * Shows one toggle button per responsibility and lets the user add or remove a responsibility on a
 * whole set of problems at once. setProblemStateInterface stores the problems and calls refreshUI.
 * refreshUI builds the sorted union of the known responsibilities and those on the problems, and
 * reuses buttons kept by name in a map. A button is selected when any problem holds its
 * responsibility, and it gets a border only when every problem does. A button toggle or the add
 * dialog writes to each problem's source coordination, propagates it, updates the shared list,
 * rebuilds the panel and fires a slide data change.
 */
package com.renlerex.saf.plugins.presentationplugin.ui;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.ToolBarButton;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.saf.plugins.presentationplugin.PresentationUtils;

import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.metal.MetalToggleButtonUI;

public class ResponsibilityListPanel
    extends JPanel
{
    private static final long serialVersionUID = 1L;

    /**
     * Opens the add dialog, and refreshUI always re-adds it as the last component.
     */
    private ToolBarButton addResponsibilityButton = new ToolBarButton(new AddPartyAction(this));

    /**
     * Must be set before refreshUI runs, because the loops read its length and iterate it.
     */
    private ProblemStateInterface[] psis;

    /**
     * Keyed by full responsibility name, so a button and its listeners survive each rebuild.
     */
    private HashMap<String, ResponsibilitiesToggleButton> buttons;

    /**
     * Only buttons created after setFocusListener receive it.
     */
    private FocusListener focuslistener;

    ResponsibilityListPanel()
    {
        addResponsibilityButton.setFocusable(true);
        buttons = new HashMap<String, ResponsibilityListPanel.ResponsibilitiesToggleButton>();
    }

    /**
     * Entry point: replaces the problem set and rebuilds the buttons to match it.
     */
    public void setProblemStateInterface(ProblemStateInterface[] problems)
    {
        psis = problems;
        refreshUI();
    }

    private void refreshUI()
    {
        List<String> allResponsibilities = Arrays
                .asList(PresentationUtils.getAllResponsibilities());

        Multiset<String> multiset = HashMultiset.create();
        for (ProblemStateInterface psi : psis)
        {
            // Counts how many problems hold each name; with three problems and "QA" on two, the
            // count for "QA" is 2.
            multiset.addAll(Problem.getSourceProblem(psi).getCoordination().getResponsibilities());
        }

        // The TreeSet drops duplicates and keeps the names in sorted order.
        TreeSet<String> responsibilityList = new TreeSet<String>(allResponsibilities);
        responsibilityList.addAll(multiset);
        setLayout(new FlowLayout(FlowLayout.LEADING, 4, 0));

        // eventful is cleared around each programmatic change so the item listener does not call
        // removeResponsibility.
        for (ResponsibilitiesToggleButton b : buttons.values())
        {
            b.eventful = false;
            b.setSelected(false);
            b.eventful = true;
        }

        // Uses the iterator's remove so the map can be pruned during the loop without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<String, ResponsibilitiesToggleButton>> it = buttons.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String, ResponsibilitiesToggleButton> pair = it.next();
            if (!responsibilityList.contains(pair.getKey()))
            {
                remove(pair.getValue());
                it.remove();
            }
        }

        for (String r : responsibilityList)
        {
            ResponsibilitiesToggleButton button = buttons.get(r);
            if (button == null)
            {
                button = new ResponsibilitiesToggleButton(r, false, false);
                if (focuslistener != null)
                {
                    button.addFocusListener(focuslistener);
                }

                buttons.put(r, button);
                add(button);

                button.requestFocus();
            }
            else
            {
                // Adding a component already in this panel moves it to the end, so the final order
                // follows the sorted set.
                add(button);
            }

            // Selection here mirrors the data, so the listener must not write it back.
            button.eventful = false;
            if (multiset.contains(r))
            {
                button.setSelected(true);
            }
            else
            {
                button.setSelected(false);
            }

            button.eventful = true;
            // With the "QA" count of 2 out of three problems, the button is selected but not
            // completely selected. It then shows no border, and a click does not deselect it.
            if (multiset.count(r) == psis.length)
            {
                button.setCompletelySelected(true);
            }
            else
            {
                button.setCompletelySelected(false);
            }
        }

        add(addResponsibilityButton);

        // The child list changed, so the layout has to be recomputed.
        revalidate();
        repaint();
    }

    /**
     * Adds the name to each problem that does not already hold it, ignoring case, then refreshes
     * everything.
     */
    private void addResponsibility(final String text)
    {
        for (ProblemStateInterface psi : psis)
        {
            List<String> responsibilities =
                new ArrayList<String>(
                    Problem.getSourceProblem(psi).getCoordination().getResponsibilities());

            // Blank text returns on the first pass, before any problem is changed and before any
            // refresh.
            if (text.trim().isEmpty())
            {
                return;
            }

            if (responsibilityFoundInList(text, responsibilities) == false)
            {
                List<String> allResponsibilities =
                    Arrays.asList(PresentationUtils.getAllResponsibilities());

                // Takes the casing of a known name, so typed "qa" is stored as "QA" if "QA"
                // already exists.
                String newText = text;
                for (String r : allResponsibilities)
                {
                    if (r.toLowerCase().equals(newText.toLowerCase()))
                    {
                        newText = r;
                        break;
                    }
                }

                responsibilities.add(newText);
                ProblemStateInterface source = Problem.getSourceProblem(psi);
                source.getCoordination().setResponsibilities(responsibilities);
                source.getCoordination().setModifiedDate(new Date());
                source.getCoordination().setModifiedAuthor(Utils.getCurrentUser());
                // Each change goes to the source problem and is then propagated forward from it.
                Problem.propagateForward(source);
            }
        }

        // Updates the shared list first so refreshUI sees a newly added name.
        PresentationUtils.updateAllResponsibilities();

        refreshUI();
        PresentationUtils.fireSlideDataChanged(
            PresentationPlugin.getInstance().getIssueDetailsView());
    }

    private boolean responsibilityFoundInList(String text, List<String> responsibilities)
    {
        for (String r : responsibilities)
        {
            if (r.equalsIgnoreCase(text))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Matching is case-sensitive. Only the first occurrence is removed, and every problem gets a
     * new modified date and author even if it lacked the name.
     */
    private void removeResponsibility(String text)
    {
        for (ProblemStateInterface psi : psis)
        {
            List<String> responsibilities =
                new ArrayList<String>(
                    Problem.getSourceProblem(psi).getCoordination().getResponsibilities());

            if (responsibilities.contains(text))
                responsibilities.remove(text);

            ProblemStateInterface source = Problem.getSourceProblem(psi);
            source.getCoordination().setResponsibilities(responsibilities);
            source.getCoordination().setModifiedDate(new Date());
            source.getCoordination().setModifiedAuthor(Utils.getCurrentUser());
            Problem.propagateForward(source);
        }

        PresentationUtils.updateAllResponsibilities();

        refreshUI();
        PresentationUtils.fireSlideDataChanged(
            PresentationPlugin.getInstance().getIssueDetailsView());
    }

    /**
     * Uses the low 24 bits of the string's hash as RGB, so a hash of 0x12345678 gives "#345678".
     * The same name always gets the same colour.
     */
    static Color getColorForString(String s)
    {
        int i = s.hashCode();
        String hexColor = String.format("#%06X", (0xFFFFFF & i));
        return Color.decode(hexColor);
    }

    class ResponsibilitiesToggleButton
        extends JToggleButton
    {
        private static final long serialVersionUID = 1L;

        /**
         * True when every problem holds this responsibility. It controls both the border and
         * whether a deselect is reversed.
         */
        private boolean completelySelected = false;

        /**
         * Set to false by refreshUI while it changes the selection in code.
         */
        public boolean eventful = true;

        public ResponsibilitiesToggleButton(final String party,
                boolean selected,
                boolean completelySelected)
        {
            super(Utils.createAbbreviation(party), null, selected);

            this.completelySelected = completelySelected;

            addItemListener(new ItemListener()
            {
                @Override
                public void itemStateChanged(ItemEvent e)
                {
                    // A partially selected button gets selected for all problems instead of deselected
                    if (eventful && ResponsibilitiesToggleButton.this.completelySelected == false
                            && e.getStateChange() == ItemEvent.DESELECTED)
                    {
                        // This setSelected fires a SELECTED event while eventful is true, so the
                        // code below calls addResponsibility and the name is added to every
                        // problem.
                        ResponsibilitiesToggleButton.this.setSelected(true);
                        return;
                    }

                    if (eventful)
                    {
                        // Both calls rebuild the panel through refreshUI.
                        if (e.getStateChange() == ItemEvent.SELECTED)
                            addResponsibility(party);
                        else if (e.getStateChange() == ItemEvent.DESELECTED)
                            removeResponsibility(party);
                    }
                }
            });

            // The selected fill colour comes from the name's hash, so each responsibility keeps a
            // stable colour.
            setUI(new MetalToggleButtonUI()
            {
                @Override
                protected Color getSelectColor()
                {
                    return ResponsibilityListPanel.getColorForString(party);
                }

                @Override
                protected Color getFocusColor()
                {
                    return Color.GRAY;
                }
            });
            setForeground(Color.WHITE);
            setBackground(Color.LIGHT_GRAY);
            CompoundBorder border = new CompoundBorder(new LineBorder(Color.BLACK, 2),
                new EmptyBorder(2, 4, 2, 4));
            setBorder(border);
            setFocusPainted(true);

            setToolTipText(party);
            setFont(getFont().deriveFont(Font.BOLD));
        }

        public void setCompletelySelected(boolean c)
        {
            completelySelected = c;
        }

        @Override
        public void paint(Graphics g)
        {
            // Decided at each paint, so a button that is selected but not completely selected is
            // drawn without its black border.
            setBorderPainted(isSelected() && completelySelected);

            super.paint(g);
        }
    }

    final class AddPartyAction
        extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        /**
         * The container the dialog is centred over.
         */
        private Container panel;

        public AddPartyAction(Container p)
        {
            super("CoordinationPanel.AddPartyAction",
                PresentationPlugin.getInstance().getResources(), 1);
            panel = p;
            setEnabled(true);
        }

        @Override
        public void actionPerformed(ActionEvent event)
        {
            AddResponsibilitiesDialog dialog = new AddResponsibilitiesDialog();
            Ui.centerInContainer(dialog, panel);
            dialog.setVisible(true);
        }

        private class AddResponsibilitiesDialog
            extends OkCancelDialog
        {
            private static final long serialVersionUID = 1L;

            private final JTextField text = new JTextField();

            public AddResponsibilitiesDialog()
            {
                super((String)AddPartyAction.this.getValue(Action.SHORT_DESCRIPTION));
                initialize();
                text.setColumns(15);
                // Pressing Enter in the field acts like OK.
                text.addActionListener(new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        okPressed();
                    }
                });
                setFocusComponent(text);
            }

            @Override
            protected JComponent getCustomComponent()
            {
                return text;
            }

            @Override
            protected void okPressed()
            {
                // The text is trimmed here, and addResponsibility ignores it if it is empty.
                super.okPressed();
                addResponsibility(text.getText().trim());
            }
        }
    }

    /**
     * Call this before setProblemStateInterface so the first buttons also receive the listener.
     */
    void setFocusListener(FocusListener focuslistener)
    {
        this.focuslistener = focuslistener;
        addResponsibilityButton.addFocusListener(focuslistener);
    }
}
