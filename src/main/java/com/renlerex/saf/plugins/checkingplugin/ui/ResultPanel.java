/*
 * A Swing panel for editing one checking result (a ProblemStateInterface), optionally applied to a
 * multi-selection of results. The constructor lays out a ViewPointPanel, a group of four decision
 * radio buttons, a comments panel, an editable location text area and a "use in presentation"
 * check box, filling each from the result's current state. Nothing is written back until commit(),
 * which hands the location text to the ViewPointPanel, turns the radio selection into a
 * DecisionState and writes it with the presentation flag to every selected result, or to the
 * single result when there is no selection. The location text area and the clear-location action
 * share state: the action's enabled flag tracks whether the text is non-blank.
 */
package com.renlerex.saf.plugins.checkingplugin.ui;

import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.IssueViewpoint;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.greenox.RelatedProblems;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.ui.CommitablePanel;
import com.renlerex.sae.ui.ToolBarButton;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.checkingplugin.DefaultDescriptionUtils;
import com.renlerex.saf.plugins.checkingplugin.rule.LocationUtils;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.presentationplugin.TitleAndDescriptionPanel;
import com.renlerex.saf.plugins.presentationplugin.ui.CommentSupportUI;
import com.renlerex.saf.plugins.presentationplugin.ui.ViewPointPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.ResourceBundle;
import java.util.SortedSet;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.AncestorEvent;

/**
 * A panel for adding and editing data belonging to a result. Includes a ViewPointPanel, and the Checking decision.
 */
public final class ResultPanel extends CommitablePanel {

    private static final long serialVersionUID = 1L;
    private final JCheckBox presentationCheckBox;
    private final JRadioButton acceptedRadioButton;
    private final JRadioButton rejectedRadioButton;
    private final JRadioButton unmarkedRadioButton;
    private final JRadioButton dontChangeRadioButton;
    private final ViewPointPanel viewpointPanel;
    /**
     * Declared before clearLocationAction so it already exists when that action's constructor
     * reads its text; field initializers run in textual order.
     */
    private final JTextArea locationTextArea = new JTextArea();
    private final ProblemStateInterface psi;
    private final ClearLocationAction clearLocationAction = new ClearLocationAction();
    /**
     * Set only in the constructor; must be non-null by then because getLocationText calls size()
     * on it directly.
     */
    private Collection<ProblemStateInterface> selectedPsis;

    public ResultPanel(final ProblemStateInterface resultPsi, final Collection<ProblemStateInterface> selectedPsis,
            boolean createNewViewPoint, boolean lastSnapshotCanBeRemoved) {
        this.selectedPsis = selectedPsis;
        setName(CheckingPlugin.getInstance().getString("ResultPanel.TITLE"));

        psi = resultPsi;
        // Runs before the ViewPointPanel is built and before getLocationText reads
        // psi.getLocation().
        psi.initializeEmptyLocation();

        setLayout(new GridBagLayout());
        // The viewpoint panel sits in column 0, three rows high, and takes all extra horizontal
        // space (weightx 1); the right column gets none.
        GridBagConstraints leftConstraints = new GridBagConstraints(0, 0, 1, 3, 1, 0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 0);
        GridBagConstraints rightConstraints = new GridBagConstraints(1, 0, 1, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 5, 10), 0, 0);
        ResourceBundle res = CheckingPlugin.getInstance().getResources();
        // One flag drives both the enabled state of all four decision buttons and whether the
        // location text can be edited.
        boolean isChecker = Session.MODULES > 0;

        viewpointPanel = new ViewPointPanel(psi, lastSnapshotCanBeRemoved, createNewViewPoint);
        add(viewpointPanel, leftConstraints);

        add(viewpointPanel.getViewPointButtonPanel(), rightConstraints);
        // The button panel takes row 0 on the right; the decision panel goes to row 1 with weighty
        // 1 so it absorbs the right column's vertical slack.
        rightConstraints.gridy++;
        rightConstraints.weighty = 1;

        // Four rows, one per decision button, including "don't change".
        JPanel decisionPanel = new JPanel(new GridLayout(4, 1, 5, 5));
        String text = res.getString("ResultDetailsDialog.CheckingDecision");
        decisionPanel.setBorder(BorderFactory.createTitledBorder(text));
        ButtonGroup decisionGroup = new ButtonGroup();
        DecisionState decisionState = psi.getDecisionState();

        text = res.getString("ResultDetailsDialog.Accepted");
        acceptedRadioButton = new JRadioButton(text);
        acceptedRadioButton.setSelected(decisionState == DecisionState.ACCEPTED);
        decisionGroup.add(acceptedRadioButton);
        decisionPanel.add(Ui.createBundledIcon(acceptedRadioButton, DecisionState.ACCEPTED.getIcon()));
        acceptedRadioButton.setEnabled(isChecker);

        text = res.getString("ResultDetailsDialog.Rejected");
        rejectedRadioButton = new JRadioButton(text);
        // An undefined state preselects Unmarked. Committing without touching the buttons
        // therefore keeps UNDEFINED.
        rejectedRadioButton.setSelected(decisionState == DecisionState.REJECTED);
        decisionGroup.add(rejectedRadioButton);
        decisionPanel.add(Ui.createBundledIcon(rejectedRadioButton, DecisionState.REJECTED.getIcon()));
        rejectedRadioButton.setEnabled(isChecker);

        text = res.getString("ResultDetailsDialog.Undefined");
        unmarkedRadioButton = new JRadioButton(text);
        unmarkedRadioButton.setSelected(decisionState == DecisionState.UNDEFINED);
        decisionGroup.add(unmarkedRadioButton);
        decisionPanel.add(Ui.createBundledIcon(unmarkedRadioButton, DecisionState.UNDEFINED.getIcon()));
        unmarkedRadioButton.setEnabled(isChecker);

        text = res.getString("ResultDetailsDialog.DontChange");
        dontChangeRadioButton = new JRadioButton(text);
        // "Don't change" is never preselected. If the current state matches none of Accepted,
        // Rejected or Unmarked, no button starts selected and commit resolves the choice to
        // UNDEFINED.
        dontChangeRadioButton.setSelected(false);
        decisionGroup.add(dontChangeRadioButton);
        decisionPanel.add(dontChangeRadioButton);
        dontChangeRadioButton.setEnabled(isChecker);

        add(decisionPanel, rightConstraints);

        // Advances the right column to row 2 and puts the comments panel there, spanning both
        // columns and two rows.
        leftConstraints.gridy = ++rightConstraints.gridy;
        leftConstraints.gridheight = 2;
        leftConstraints.gridwidth = 2;
        leftConstraints.weightx = 0;
        leftConstraints.weighty = 1;
        leftConstraints.fill = GridBagConstraints.BOTH;
        leftConstraints.anchor = GridBagConstraints.NORTHWEST;
        leftConstraints.insets.right = 10;
        add(createCommentsPanel(), leftConstraints);

        // The location panel takes rows 4 and 5 and, with weighty 0, keeps its preferred height.
        leftConstraints.gridy = 4;
        leftConstraints.weighty = 0;
        add(createLocationPanel(), leftConstraints);

        // The check box sits alone in row 6, unstretched, at the top left of its cell.
        leftConstraints.gridy = 6;
        leftConstraints.gridwidth = 1;
        leftConstraints.gridheight = 1;
        leftConstraints.fill = GridBagConstraints.NONE;
        leftConstraints.anchor = GridBagConstraints.NORTHWEST;

        text = res.getString("ResultDetailsDialog.UseInPresentation");
        presentationCheckBox = new JCheckBox(text);

        IssueViewpoint issueViewpoint = viewpointPanel.getIssueViewpoint();
        // The stored presentation flag is shown only when the viewpoint has a snapshot; otherwise
        // the box stays unticked and commit writes false.
        if (issueViewpoint != null && issueViewpoint.getSnapshot() != null) {
            presentationCheckBox.setSelected(psi.isUsedInPresentation());
        }

        leftConstraints.insets.bottom = 0;
        leftConstraints.insets.top = 0;
        leftConstraints.weightx = 0;
        add(presentationCheckBox, leftConstraints);
    }

    private JPanel createCommentsPanel() {
        ResourceBundle res = CheckingPlugin.getInstance().getResources();
        JPanel panel = new JPanel(new GridBagLayout());
        String text = res.getString("ViewpointPanel.COMMENTS");
        panel.setBorder(BorderFactory.createTitledBorder(text));

        // The comment list fills column 0; its buttons sit in column 1 with no extra width, pinned
        // to the top right.
        GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0);
        panel.add(viewpointPanel.getCommentSupportUI().getCommentPanel(), gbc);

        gbc.gridx = 1;
        gbc.weightx = 0;
        gbc.anchor = GridBagConstraints.NORTHEAST;
        gbc.insets.right = 0;
        panel.add(viewpointPanel.getCommentSupportUI().getButtonPanel(), gbc);
        return panel;
    }

    private JPanel createLocationPanel() {
        String location = getLocationText();
        // Borrows a JLabel's font so the text area matches the surrounding labels rather than
        // using the text area's own default font.
        locationTextArea.setFont(new JLabel().getFont());
        locationTextArea.setLineWrap(true);
        locationTextArea.setWrapStyleWord(true);
        locationTextArea.setText(location);
        // Puts the caret at the start so a long wrapped location is shown from its first line.
        locationTextArea.setCaretPosition(0);
        locationTextArea.setEditable(Session.MODULES > 0);
        locationTextArea.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                // Only key releases re-evaluate the clear button, so typing into an empty field
                // enables it and deleting everything disables it.
                clearLocationAction.setEnabled(locationTextArea.getText().trim().length() > 0);
            }
        });

        ResourceBundle res = CheckingPlugin.getInstance().getResources();
        // The variable is reused for the border title once the location text has been placed in
        // the area.
        location = res.getString("ResultDetailsDialog.Location");

        GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 2, 1, 1, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0);
        JScrollPane scrollPane = new JScrollPane(locationTextArea);
        scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 0));
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setPreferredSize(new Dimension(200, 80));
        scrollPane.setOpaque(false);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder(location));
        panel.add(scrollPane, gbc);

        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.NORTHEAST;
        gbc.weightx = 0;
        gbc.weighty = 0;
        // A gridheight of 0 is GridBagConstraints.REMAINDER, making the button the last component
        // in its column.
        gbc.gridheight = 0;
        // Initial state from the loaded text: "   " trims to empty and leaves the button disabled.
        clearLocationAction.setEnabled(locationTextArea.getText().trim().length() > 0);
        ToolBarButton clearLocationButton = new ToolBarButton(clearLocationAction);
        clearLocationButton.setBorderPainted(true);
        panel.add(clearLocationButton, gbc);
        return panel;
    }

    /**
     * @return The text for the location panel.
     */
    private String getLocationText() {
        // With zero or one selected result the panel's own result supplies the location.
        boolean usePsiLocation = selectedPsis.size() <= 1;

        if (!usePsiLocation) {
            SortedSet<Item> related = ((Item) psi).getRelated(RelatedProblems.class);
            // The combined location is used only when the selection is exactly this result's
            // RelatedProblems set. With related {A,B,C}, selecting {A,B,C} gives the combined
            // text, while selecting {A,B} fails the size test and falls back to psi.getLocation().
            usePsiLocation = (selectedPsis.size() != related.size() || !related.containsAll(selectedPsis));
        }

        return usePsiLocation ? psi.getLocation() : LocationUtils.getLocationFromPsis(selectedPsis);
    }

    public TitleAndDescriptionPanel createTitleAndDescriptionPanel() {
        Constraint rule = CheckingPluginUI.getConstraint(psi);
        // The action is built first because the panel's constructor needs it. The back-reference
        // is set right after, and it must be set before the action fires, since actionPerformed
        // writes into that panel.
        AddDefaultCommentAction addDefaultAction = new AddDefaultCommentAction(rule, selectedPsis);
        TitleAndDescriptionPanel panel = new TitleAndDescriptionPanel(psi, addDefaultAction);
        addDefaultAction.setTitleAndDescriptionPanel(panel);
        return panel;
    }

    public void ancestorMoved(AncestorEvent event) {}

    public void ancestorRemoved(AncestorEvent event) {}

    /**
     * Add and remove follow the flag directly, while edit also needs exactly one selected comment
     * row, e.g. two selected rows keep edit disabled even when the flag is true.
     */
    void updateSlideActionButtons(boolean isEnabled) {
        CommentSupportUI commentSupportUI = viewpointPanel.getCommentSupportUI();
        commentSupportUI.getAddCommentAction().setEnabled(isEnabled);
        commentSupportUI.getEditCommentAction().setEnabled(
                isEnabled && commentSupportUI.getTable().getSelectedRows().length == 1);
        commentSupportUI.getRemoveCommentAction().setEnabled(isEnabled);
    }

    @Override
    public void cancel() {}

    @Override
    public boolean commit() {
        viewpointPanel.commit(locationTextArea.getText(), psi);

        // "Don't change" also resolves to UNDEFINED here, but setDecisionState then skips the
        // write, so the value is never applied.
        DecisionState state = acceptedRadioButton.isSelected() ? DecisionState.ACCEPTED
                : rejectedRadioButton.isSelected() ? DecisionState.REJECTED : DecisionState.UNDEFINED;

        boolean usedInPresentation = presentationCheckBox.isSelected();

        // With a selection, only the selected results are updated; psi receives the decision and
        // flag only if it is itself in the collection.
        if (selectedPsis != null && !selectedPsis.isEmpty()) {
            for (ProblemStateInterface currentPsi : selectedPsis) {
                setDecisionState(currentPsi, state);

                currentPsi.setUsedInPresentation(usedInPresentation);
            }
        } else {

            setDecisionState(psi, state);

            psi.setUsedInPresentation(usedInPresentation);
        }

        // Runs after all decision states are written, so it sees the new values.
        Problem.propagateCoordination(psi);
        ProductModelHandlingPlugin.getInstance().setModelModified(false);
        // Always reports success.
        return true;
    }

    /**
     * Sets the decision state unless the result is informational or "don't change" is selected.
     */
    private void setDecisionState(ProblemStateInterface currentPsi, DecisionState state) {
        // An INFORMATION result keeps its state whatever is chosen, e.g. choosing Rejected for a
        // selection of one INFORMATION result and one ACCEPTED result changes only the second.
        if (DecisionState.INFORMATION != currentPsi.getDecisionState() && !dontChangeRadioButton.isSelected()) {
            currentPsi.setDecisionState(state);
        }
    }

    boolean getPresentationFlagState() {
        return presentationCheckBox.isSelected();
    }

    /**
     * Fills the description field of a TitleAndDescriptionPanel with a default text generated from
     * the constraint and the results it was given.
     */
    private static final class AddDefaultCommentAction extends AbstractSafAction {

        private static final long serialVersionUID = 1L;
        /**
         * Holds the same collection the ResultPanel was built with, not a snapshot of it.
         */
        private final Collection<ProblemStateInterface> psis;
        private Constraint rule;
        private TitleAndDescriptionPanel titleAndDescriptionPanel;

        private AddDefaultCommentAction(Constraint rule, Collection<ProblemStateInterface> psis) {
            super("ResultDetailsDialog.AddDefaultCommentAction", CheckingPlugin.getInstance().getResources(),
                    1);

            this.rule = rule;
            this.psis = psis;
            setEnabled(true);
        }

        void setTitleAndDescriptionPanel(TitleAndDescriptionPanel titleAndDescriptionPanel) {
            this.titleAndDescriptionPanel = titleAndDescriptionPanel;
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // Replaces whatever description is currently in the panel rather than appending to it.
            String desc = DefaultDescriptionUtils.getDefaultProblemDescription(rule, psis);
            titleAndDescriptionPanel.setDescriptionValue(desc);
        }
    }

    /**
     * Action for removing the location name from the dialog.
     */
    private final class ClearLocationAction extends AbstractSafAction {

        private static final long serialVersionUID = 1L;

        private ClearLocationAction() {
            super("ResultDetailsDialog.ClearLocationAction.NAME",
                    "ResultDetailsDialog.ClearLocationAction.SHORT_DESCRIPTION",
                    "ResultDetailsDialog.ClearLocationAction.ICON", CheckingPlugin.getInstance().getResources(),
                    1);
            // Runs while ResultPanel's fields are being initialized; locationTextArea exists but
            // is still empty, so the action starts disabled until createLocationPanel sets the
            // real state.
            setEnabled(locationTextArea.getText().trim().length() > 0);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            locationTextArea.setText("");
            // After clearing, the trimmed length is 0, so the action disables itself until the
            // user types again.
            clearLocationAction.setEnabled(locationTextArea.getText().trim().length() > 0);
            locationTextArea.requestFocusInWindow();
        }
    }
}
