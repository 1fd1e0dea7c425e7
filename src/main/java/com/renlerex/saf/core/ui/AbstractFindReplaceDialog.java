/*
 * Provides a dialog base whose subclasses do the actual searching of their own content through
 * find, replace and replaceAll. The constructor flags decide which action buttons are built and
 * which input rows getCustomComponent lays out, and a close button is always added last. Each
 * action reads the shared find and replace combo boxes and the match-case checkbox, then appends
 * the entered text to the combo lists. It then calls the matching abstract method.
 * getReplacedString gives subclasses a literal, optionally case-insensitive replacement driven by
 * the same inputs.
 */
package com.renlerex.saf.core.ui;

import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Class AbstractFindReplaceDialog is a find and replace dialog supporting up to three
 * operations -- find, replace and replace all. Which of these operations are offered is
 * specified by the constructor.
 */
@ExtensionInterface
public abstract class AbstractFindReplaceDialog extends OkCancelDialog
{
    private static final long serialVersionUID = 1L;

    private final CloseAction closeAction = new CloseAction();
    private final FindAction findAction = new FindAction();
    private final ReplaceAction replaceAction = new ReplaceAction();
    private final ReplaceAllAction replaceAllAction = new ReplaceAllAction();

    /**
     * Fixed at construction; together they decide both which buttons exist and which input rows
     * getCustomComponent adds.
     */
    private final boolean hasFind;
    private final boolean hasReplace;
    private final boolean hasReplaceAll;

    /**
     * Buttons in display order: find, replace and replace all, each only if its flag is set, then
     * close, which is always present.
     */
    private final Vector<JButton> buttons = new Vector<JButton>();

    /**
     * Shared by all actions and by getReplacedString; protected, so subclasses can read the
     * current inputs directly.
     */
    protected final JComboBox findComboBox = new JComboBox();
    protected final JComboBox replaceComboBox = new JComboBox();
    protected final JCheckBox matchCaseCheckBox = new JCheckBox();

    public AbstractFindReplaceDialog(String title, boolean hasFind,
            boolean hasReplace, boolean hasReplaceAll)
    {
        super(title);

        this.hasFind = hasFind;
        this.hasReplace = hasReplace;
        this.hasReplaceAll = hasReplaceAll;

        // Editable, so the user can type new text; getSelectedItem then returns the typed string,
        // which the actions cast to String.
        findComboBox.setEditable(true);
        replaceComboBox.setEditable(true);

        if (hasFind) {
            buttons.add(new JButton(findAction));
        }
        if (hasReplace) {
            buttons.add(new JButton(replaceAction));
        }
        if (hasReplaceAll) {
            buttons.add(new JButton(replaceAllAction));
        }
        buttons.add(new JButton(closeAction));

        // Runs after the flags and the buttons vector are set, so anything initialize reaches
        // through getButtons or getCustomComponent sees the final configuration.
        initialize();
    }

    protected abstract void find(String searchText, boolean matchCase);

    protected abstract void replace(String searchText, String replacementText,
            boolean matchCase);

    /**
     * Returns the number of replacements made; ReplaceAllAction shows this count to the user.
     */
    protected abstract int replaceAll(String searchText,
            String replacementText, boolean matchCase);

    protected String getReplacedString(String original)
    {
        // With no search text selected, Pattern.compile receives null and throws
        // NullPointerException.
        String searchText = (String) findComboBox.getSelectedItem();
        String replacement = (String) replaceComboBox.getSelectedItem();
        // LITERAL makes characters such as . or * in the search text match only themselves, and
        // CASE_INSENSITIVE is added only when Match case is unchecked. Example: searching a.b in
        // "a.b A.B axb" with the box unchecked and replacement x gives "x x axb".
        int flags = (matchCaseCheckBox.isSelected() ? 0 : Pattern.CASE_INSENSITIVE) | Pattern.LITERAL;
        Pattern searchPattern = Pattern.compile(searchText, flags);
        Matcher matcher = searchPattern.matcher(original);
        // quoteReplacement stops $ and backslash in the replacement from being read as group
        // references, so they are inserted as typed.
        return matcher.replaceAll(Matcher.quoteReplacement(replacement));
    }

    @Override
    protected JComponent getCustomComponent()
    {
        JPanel panel = new JPanel(new GridBagLayout());

        GridBagConstraints labelConstraints = new GridBagConstraints();
        labelConstraints.anchor = GridBagConstraints.NORTHWEST;
        labelConstraints.fill = GridBagConstraints.HORIZONTAL;
        labelConstraints.insets = new Insets(0, 0, 0, 0);
        labelConstraints.gridx = 0;
        labelConstraints.gridy = 0;

        GridBagConstraints fieldConstraints = new GridBagConstraints();
        fieldConstraints.anchor = GridBagConstraints.NORTHWEST;
        fieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        fieldConstraints.insets = new Insets(0, 5, 0, 0);
        fieldConstraints.weightx = 1;
        fieldConstraints.gridx = 1;
        fieldConstraints.gridy = 0;

        // Add the "Find" box.
        if (hasFind || hasReplace || hasReplaceAll) {
            String findString = Application.getResources().getString("AbstractFindReplaceDialog.Find");		
            panel.add(new JLabel(findString), labelConstraints);
            panel.add(findComboBox, fieldConstraints);
            // GridBagLayout keeps its own copy of the constraints passed to add, so bumping gridy
            // and setting the top inset to 5 here affects only later rows, giving them a gap below
            // the first.
            labelConstraints.gridy++;
            fieldConstraints.gridy++;
            labelConstraints.insets.top = 5;
            fieldConstraints.insets.top = 5;
        }
        // Add the "Replace with..." box.
        if (hasReplace || hasReplaceAll) {
            String replaceString = Application.getResources().getString("AbstractFindReplaceDialog.Replace");	
            panel.add(new JLabel(replaceString), labelConstraints);
            panel.add(replaceComboBox, fieldConstraints);
            labelConstraints.gridy++;
            fieldConstraints.gridy++;
        }
        // Add the "Match case" checkbox.
        String matchCaseString = Application.getResources().getString("AbstractFindReplaceDialog.MatchCase");	
        matchCaseCheckBox.setText(matchCaseString);
        // The checkbox spans both columns and takes all spare vertical space. For example, with
        // only find enabled it lands on gridy 1, and with replace also enabled it lands on gridy
        // 2.
        labelConstraints.gridwidth = 2;
        labelConstraints.weightx = 1;
        labelConstraints.weighty = 1;
        labelConstraints.insets = new Insets(10, 0, 0, 0);
        panel.add(matchCaseCheckBox, labelConstraints);

        return panel;
    }

    @Override
    protected Vector getButtons()
    {
        // Returns the live vector, not a copy.
        return buttons;
    }

    private final class FindAction extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        protected FindAction()
        {
            super("AbstractFindReplaceDialog.FindAction", Application.getResources(), 0);
            setEnabled(true);
        }

        public void performAction(ActionEvent event)
        {
            String text = (String) findComboBox.getSelectedItem();
            // Null or empty search text is ignored. Otherwise the text is added to the combo's
            // item list before find runs, so it shows in the drop-down afterwards.
            if ((text != null) && text.length() > 0) {
                findComboBox.addItem(text);
                find(text, matchCaseCheckBox.isSelected());
            }
        }
    }

    private final class ReplaceAction extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        protected ReplaceAction()
        {
            super("AbstractFindReplaceDialog.ReplaceAction", Application.getResources(), 0);
            setEnabled(true);
        }

        public void performAction(ActionEvent event)
        {
            String from = (String) findComboBox.getSelectedItem();
            String to = (String) replaceComboBox.getSelectedItem();
            // Runs only when both search and replacement text are non-empty; otherwise the press
            // does nothing.
            if ((from != null) && from.length() > 0 && (to != null) && to.length() > 0) {
                findComboBox.addItem(from);
                replaceComboBox.addItem(to);
                replace(from, to, matchCaseCheckBox.isSelected());
            }
        }
    }

    private final class ReplaceAllAction extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        protected ReplaceAllAction()
        {
            super("AbstractFindReplaceDialog.ReplaceAllAction", Application.getResources(), 0);
            setEnabled(true);
        }

        public void performAction(ActionEvent event)
        {
            String from = (String) findComboBox.getSelectedItem();
            String to = (String) replaceComboBox.getSelectedItem();
            // Same non-empty rule as ReplaceAction.
            if ((from != null) && from.length() > 0 && (to != null) && to.length() > 0) {
                findComboBox.addItem(from);
                replaceComboBox.addItem(to);
                int occurrences = replaceAll(from, to, matchCaseCheckBox.isSelected());
                // The message box takes this action's NAME value as its title and shows the count
                // returned by the subclass's replaceAll. It is modal and owned by this dialog.
                String title = (String) getValue(Action.NAME);
                String message = occurrences + " occurences were replaced.";

                // Show the user how many replacements were made.
                JOptionPane.showMessageDialog(AbstractFindReplaceDialog.this,
                        message, title, JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    private final class CloseAction extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        protected CloseAction()
        {
            super("AbstractFindReplaceDialog.CloseAction", Application.getResources(), 0);
            setEnabled(true);
        }

        public void performAction(ActionEvent event)
        {
            // Hides rather than disposes, so the dialog and its combo-box history can be shown
            // again.
            AbstractFindReplaceDialog.this.setVisible(false);
        }
    }
}
