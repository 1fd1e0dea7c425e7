/*
 * A Swing panel that shows and edits the title and description held in a problem's coordination
 * data. Document listeners on the title field and the description area save every edit into the
 * source problem's coordination, mark it modified when the trimmed text differs, propagate it, and
 * then notify either the slide view or the model handler. setProblemStateInterface loads text into
 * both editors with propagateEvents switched off, so loading never counts as an edit. updatePanel
 * reloads the same problem. A button under the description label runs an inner action that fills
 * the description with default text built from the problem's constraint, and that text is saved
 * through the description listener.
 */
package com.renlerex.saf.plugins.presentationplugin.ui;

import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.redox.IssueCoordination;
import com.renlerex.sae.ui.ToolBarButton;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.checkingplugin.DefaultDescriptionUtils;
import com.renlerex.saf.plugins.checkingplugin.ui.CheckingPluginUI;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.saf.plugins.presentationplugin.PresentationUtils;
import com.renlerex.saf.plugins.presentationplugin.Slide;
import com.renlerex.util.extensions.ExtensionInterface;
import com.renlerex.util.string.StringUtils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.FocusListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Panel for showing and editing the title and description of the issue.
 * <p>
 * Issue title and description text areas are placed in a GridBagLayout. Listeners are also
 * registered on title and description for updating whenever there is change in them.
 */
@ExtensionInterface
public final class TitleAndDescriptionPanel
    extends JPanel
{
    private static final long serialVersionUID = 1;

    /**
     * Holds the problem being edited. It is null until setProblemStateInterface is called, and
     * while it is null both save methods do nothing.
     */
    private ProblemStateInterface psi;
    private final JTextField titleField;
    private final JTextArea descriptionTextArea;
    private final AddDefaultCommentAction setDefaultDescriptionAction;
    private final ToolBarButton defaultDescriptionButton;
    /**
     * When this is false, both save methods ignore document events. It is cleared only around
     * programmatic setText calls, so text loaded from a problem is not written back, does not mark
     * the problem modified and does not fire change notifications.
     */
    private boolean propagateEvents = true;

    private DocumentListener titleDocListener;
    private DocumentListener descDocListener;

    /**
     * Constructor.
     */
    public TitleAndDescriptionPanel()
    {
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder());

        // Create title and description components
        String titleText = "";
        String descriptionText = "";
        if (psi != null) {
            IssueCoordination coordination = Problem.getSourceProblem(psi).getCoordination();
            titleText = coordination.getTitle();
            descriptionText = coordination.getDescription();
        }

        titleField = new JTextField(titleText, 20);
        titleField.setEditable(true);
        // Every document change, including each keystroke, saves the whole current text of the
        // field rather than the changed fragment.
        titleDocListener = new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e)
            {
                saveTitle(titleField.getText());
            }

            @Override
            public void removeUpdate(DocumentEvent e)
            {
                saveTitle(titleField.getText());
            }

            @Override
            public void insertUpdate(DocumentEvent e)
            {
                saveTitle(titleField.getText());
            }
        };
        titleField.getDocument().addDocumentListener(titleDocListener);

        descriptionTextArea = new JTextArea(descriptionText);
        // Gives the description the font a plain JLabel gets, so it matches the surrounding labels
        // instead of the text area's own default font.
        descriptionTextArea.setFont(new JLabel().getFont());
        descriptionTextArea.setLineWrap(true);
        descriptionTextArea.setWrapStyleWord(true);
        // Null traversal keys make the area inherit its container's focus keys, so Tab moves focus
        // away instead of inserting a tab character.
        descriptionTextArea.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
        descriptionTextArea.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
        
        descDocListener = new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e)
            {
                saveDescription(descriptionTextArea.getText());
            }

            @Override
            public void removeUpdate(DocumentEvent e)
            {
                saveDescription(descriptionTextArea.getText());
            }

            @Override
            public void insertUpdate(DocumentEvent e)
            {
                saveDescription(descriptionTextArea.getText());
            }
        };
        descriptionTextArea.getDocument().addDocumentListener(descDocListener);

        // The action keeps a reference to this panel so that performAction can write the generated
        // text into the description area.
        setDefaultDescriptionAction = new AddDefaultCommentAction();
        setDefaultDescriptionAction.setTitleAndDescriptionPanel(this);

        String sliceTitle = PresentationPlugin.getInstance().getResources().getString("Slide.TITLE");

        int topMargin = 5;
        int descriptionLabelTopMargin = 5;
        // Column 0 holds the labels at their natural size, and column 1 holds the editors, which
        // take all extra width (weightx 1.0). Row 0 is the title and row 1 the description. Labels
        // get 5-pixel top, left and bottom insets and a 10-pixel gap on the right.
        GridBagConstraints labelConstraints = new GridBagConstraints(0, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(topMargin,
                        topMargin, topMargin, 10), 0, 0);
        GridBagConstraints componentConstraints = new GridBagConstraints(1, 0, 1, 1, 1.0,
                0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(topMargin,
                        0, topMargin, topMargin), 0, 0);

        add(new JLabel(sliceTitle), labelConstraints);
        labelConstraints.gridy++;
        labelConstraints.weighty = 0.0;
        labelConstraints.insets.top = descriptionLabelTopMargin;
        // A nested panel stacks the description label above the default-description button, so
        // both sit in the label column beside the description editor.
        JPanel descriptionLabelPanel = new JPanel(new GridBagLayout());
        String descriptionLabelText = PresentationPlugin.getInstance().getString("Slide.DESCRIPTION");
        GridBagConstraints descriptionLabelConstraints = new GridBagConstraints(0, 0, 1, 1, 1.0,
                0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
        descriptionLabelPanel.add(new JLabel(descriptionLabelText), descriptionLabelConstraints);
        descriptionLabelConstraints.gridy++;
        descriptionLabelConstraints.weightx = 0.0;
        descriptionLabelConstraints.insets = new Insets(descriptionLabelTopMargin, 0, 0, 0);
        // The button's visibility is set later in setProblemStateInterface, depending on whether a
        // constraint was found for the problem.
        defaultDescriptionButton = new ToolBarButton(setDefaultDescriptionAction, false, true);
        descriptionLabelPanel.add(defaultDescriptionButton, descriptionLabelConstraints);
        add(descriptionLabelPanel, labelConstraints);

        componentConstraints.weighty = 0.0;
        add(titleField, componentConstraints);
        JScrollPane descScrollPane = new JScrollPane(descriptionTextArea);
        descScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Words wrap, so horizontal scrolling is disabled, and the 80x60 preferred size keeps the
        // initial height of the description small.
        descScrollPane.setPreferredSize(new Dimension(80, 60));
        componentConstraints.gridy++;
        add(descScrollPane, componentConstraints);
    }

    /**
     * Sets issue title with the given value.
     *
     * @param title the issue title
     */
    private void saveTitle(String title)
    {
        // Edits are written to the source problem returned by Problem.getSourceProblem, not
        // necessarily to the problem shown in the panel.
        if (psi != null && propagateEvents && title != null) {
            ProblemStateInterface sourceProblem = Problem.getSourceProblem(psi);
            IssueCoordination coordination = sourceProblem.getCoordination();
            // The comparison ignores surrounding whitespace. For example, stored "Crash" and typed
            // "Crash " compare equal, so nothing is marked modified, yet setTitle("Crash") and
            // propagation still run.
            if (!StringUtils.equalsWithTrim(coordination.getTitle(), title)) {
                Problem.markProblemModified(sourceProblem);
            }
            coordination.setTitle(title.trim());
            Problem.propagateCoordination(sourceProblem);
            notifyProblemChanged();
        }
    }

    /**
     * Sets issue description with the given value.
     *
     * @param description the issue description
     */
    private void saveDescription(String description)
    {
        if (psi != null && propagateEvents && description != null) {
            ProblemStateInterface sourceProblem = Problem.getSourceProblem(psi);
            IssueCoordination coordination = sourceProblem.getCoordination();
            // Follows the same trimmed comparison as the title. A change that only adds or removes
            // outer whitespace is stored trimmed and propagated, but is not marked as a
            // modification.
            if (!StringUtils.equalsWithTrim(coordination.getDescription(), description)) {
                Problem.markProblemModified(sourceProblem);
            }
            coordination.setDescription(description.trim());
            Problem.propagateCoordination(sourceProblem);
            notifyProblemChanged();
        }
    }

    /**
     * Sets a value for the description.
     *
     * @param value The value to set.
     */
    public void setDescriptionValue(String value)
    {
        descriptionTextArea.setText(value);
    }

    /**
     * Sets a problem state interface for examination
     *
     */
    public void setProblemStateInterface(ProblemStateInterface psi)
    {
        // Passing the same non-null problem again returns early without reloading the editors.
        // updatePanel clears psi first to get past this check.
        if (psi != null && psi.equals(this.psi)) {
            return;
        }
        this.psi = psi;
        if (this.psi != null) {
            // Update issue info.
            ProblemStateInterface source = null;
            String title = "";
            String description = "";
            Constraint rule = null;

            // For a slide, the constraint is looked up on the slide's source when one exists. If
            // the slide's own title is empty, the title is taken from the source instead. For
            // example, a slide with title "" and source title "Overlap" shows "Overlap". The
            // description is always read from the slide itself.
            if (this.psi instanceof Slide) {
                source = ((Slide) this.psi).getSource();
                rule = CheckingPluginUI.getConstraint(source != null ? source : this.psi);
                title = this.psi.getCoordination().getTitle();
                if (title.isEmpty() && source != null && source.getCoordination() != null) {
                    title = source.getCoordination().getTitle();
                }
            } else {
                rule = CheckingPluginUI.getConstraint(this.psi);
                title = this.psi.getCoordination().getTitle();
            }
            setDefaultDescriptionAction.setRule(rule);
            // The default-description button is shown only when a constraint exists, and setRule
            // enables the action under the same condition.
            defaultDescriptionButton.setVisible(rule != null);
            // While propagation is off, the loaded text, including a title borrowed from the
            // source, is not saved until the user edits a field.
            propagateEvents = false;
            titleField.setText(title);
            descriptionTextArea.setText(this.psi.getCoordination().getDescription());
            propagateEvents = true;
        }
        else {
            // Clearing the editors for a null problem is guarded in the same way. The saves would
            // return anyway because psi is null.
            propagateEvents = false;
            titleField.setText("");
            descriptionTextArea.setText("");
            propagateEvents = true;
        }
    }
    
    /**
     * Forces a reload from the current problem by clearing psi, so the equality shortcut in
     * setProblemStateInterface is skipped.
     */
    public void updatePanel() {
        ProblemStateInterface current = psi;
        psi = null;
        setProblemStateInterface(current);
    }

    private void notifyProblemChanged()
    {
        // Slide edits fire a slide-data-changed event on the issue details view. Any other problem
        // calls setModelModified(false) on the model handling plugin.
        if (psi instanceof Slide) {
            // Fire slide changed event.
            PresentationUtils.fireSlideDataChanged(PresentationPlugin.getInstance().getIssueDetailsView());
        } else {
            ProductModelHandlingPlugin.getInstance().setModelModified(false);
        }
    }

    /**
     * Forwards the listener to both editors, so callers see focus changes of the title and
     * description rather than of the panel itself.
     */
    @Override
    public void addFocusListener(FocusListener l)
    {
        titleField.addFocusListener(l);
        descriptionTextArea.addFocusListener(l);
    }

    private final class AddDefaultCommentAction
        extends AbstractSafAction
    {
        private static final long serialVersionUID = 1;

        private Constraint rule;

        private TitleAndDescriptionPanel titleAndDescriptionPanel;

        private AddDefaultCommentAction()
        {
            // The label and other settings come from the checking plugin's resources under this
            // key. The action starts disabled until setRule supplies a constraint.
            super("ResultDetailsDialog.AddDefaultCommentAction", CheckingPlugin.getInstance().getResources(),
                    1);
            setEnabled(false);
        }

        public void setRule(Constraint rule)
        {
            this.rule = rule;
            setEnabled(rule != null);
        }

        void setTitleAndDescriptionPanel(TitleAndDescriptionPanel titleAndDescriptionPanel)
        {
            this.titleAndDescriptionPanel = titleAndDescriptionPanel;
        }

        @Override
        public void performAction(ActionEvent e)
        {
            // Builds the default text from the constraint and a one-element list holding the
            // source problem. Setting it into the description area fires the description listener,
            // which saves the text when a problem is set and propagation is on.
            if (rule != null) {
                List<ProblemStateInterface> psis = Arrays.asList(Problem.getSourceProblem(
                        TitleAndDescriptionPanel.this.psi));
                String description = DefaultDescriptionUtils.getDefaultProblemDescription(rule, psis);
                titleAndDescriptionPanel.setDescriptionValue(description);
            }
        }
    }
}
