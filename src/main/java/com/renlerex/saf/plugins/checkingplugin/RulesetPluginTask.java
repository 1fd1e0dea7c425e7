/*
 * Tracks one rule-set file as a task that counts as complete unless the rule set is missing,
 * unchecked, has undefined major or normal issues, or has a blocked constraint. checkRuleSet turns
 * the loaded model's check result into a RuleSetStatus that holds a severity, a localized message
 * and sometimes the constraint to show. checkIsComplete treats a null severity as complete.
 * plugInChanged reruns it after model open, close, delete or save-as, and after checking ends or a
 * decision changes. actionPerformed opens a dialog that builds the same status and offers one
 * action to open, check or show the rule set, each ending in the checking view.
 */
package com.renlerex.saf.plugins.checkingplugin;

import com.renlerex.resource.Resource;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintControlInterface;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.greenox.ConstraintResultsEnumeration;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PlugInInterface;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.core.ui.HtmlEditorPanel;
import com.renlerex.saf.plugins.checkingplugin.ui.CheckingViewPanel;
import com.renlerex.saf.plugins.itoplugin.report.ExpectedRuleSets;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.saf.plugins.modelhandling.actions.OpenRecommendedFilesAction;
import com.renlerex.saf.plugins.roleplugin.RolePlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Plugin task for a ruleset
 *
 */
@ExtensionInterface
public class RulesetPluginTask extends PluginTask
{
    private static final long serialVersionUID = 7766541332085280029L;

    /**
     * File name only, matched against the names of loaded models' files; equals and hashCode use
     * this field alone.
     */
    private String rulesetFileName;

    /**
     * Display name put into the default name and description strings.
     */
    private String rulesetName;

    public RulesetPluginTask(Resource file)
    {
        // The display name comes from opening the model when the file exists; a missing file uses
        // its file name instead.
        this(file.getName(), resolveRulesetName(file));
    }

    private static String resolveRulesetName(Resource file)
    {
        String name = "";
        if (file.exists()) {
            // If opening fails, including a ClassCastException when the file holds another model
            // type, the exception is printed and the name stays empty.
            try {
                ConstraintModel model = (ConstraintModel) Model.openModel(file, false);
                if (model != null) {
                    name = model.getDisplayName();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            name = file.getName();
        }

        return name;
    }

    /**
     * Used by clone so a copy takes both names directly instead of reopening the file.
     */
    private RulesetPluginTask(String rulesetFileName, String rulesetName)
    {
        this.rulesetFileName = rulesetFileName;
        this.rulesetName = rulesetName;
    }

    @Override
    public PluginTask clone(Map<Entity, Entity> map)
    {
        // Only the two names go to the new task; the entity map is not consulted.
        RulesetPluginTask task = new RulesetPluginTask(rulesetFileName, rulesetName);
        task.set(this);
        return task;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The dialog computes its status when it is built, so it shows the rule set's state at the
        // moment it opens.
        RulesetTaskWizard wizard = new RulesetTaskWizard();
        Ui.centerInContainer(wizard, Application.getApplication().getFrame());
        wizard.setVisible(true);
    }

    @Override
    public void checkIsComplete()
    {
        // A null severity covers minor-only issues, rejected-only issues and a passed rule set, so
        // all three count as complete.
        RuleSetStatus status = checkRuleSet(rulesetFileName);
        setComplete(status.severity == null);
    }

    private ConstraintModel findModel()
    {
        // Searches the CheckingPlugin's loaded models by file name and returns the first match. It
        // returns null when the name is null or nothing matches; checkRuleSet uses
        // ExpectedRuleSets instead.
        if (rulesetFileName != null) {
            for (ConstraintModel model : CheckingPlugin.getInstance().getModels()) {
                if ((model.getFile() != null) && (rulesetFileName.equals(model.getFile().getName()))) {
                    return model;
                }
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // Two tasks for the same file name are equal even when their display names differ, in line
        // with hashCode.
        RulesetPluginTask other = (RulesetPluginTask) obj;
        if (rulesetFileName == null) {
            if (other.rulesetFileName != null)
                return false;
        } else if (!rulesetFileName.equals(other.rulesetFileName))
            return false;
        return true;
    }

    @Override
    protected String getDefaultDescription()
    {
        // A loaded model supplies its own description; otherwise a localized text built from the
        // stored ruleset name is used.
        ConstraintModel model = findModel();
        if (model != null) {
            return model.getDescription();
        }
        return CheckingPlugin.getInstance().getString("RulesetPluginTask.Description", rulesetName);
    }

    @Override
    protected String getDefaultName()
    {
        return CheckingPlugin.getInstance().getString("RulesetPluginTask.Name", rulesetName);
    }

    private void showInCheckingView(final ConstraintControlInterface control)
    {
        final CheckingView checkingView = CheckingPlugin.getInstance().getCheckingView();
        final String viewId = checkingView.getUniqueId();
        // The layout holding the checking view is brought up first. Selection is queued with
        // invokeLater so it runs on the event thread after the events already pending, such as
        // those from the layout switch.
        Application.getApplication().getPerspective().getPerspectivePanel()
                .switchToLayoutContainingView(viewId, false);
        // A null control only switches the view.
        if (control != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    CheckingViewPanel viewPanel = (CheckingViewPanel) checkingView.getViewPanel();
                    viewPanel.select(control);
                }
            });
        }
    }

    /**
     * Classifies the rule set in order: not loaded, not checked, issues or closed gate, blocked;
     * anything else, or a case that matches nothing, ends as passed.
     */
    private RuleSetStatus checkRuleSet(String fileName)
    {
        RuleSetStatus status = null;

        ConstraintModel model = ExpectedRuleSets.findRuleSet(fileName);
        // Message parameters are the file name and the display name; the display name is empty
        // when the rule set is not found.
        Object[] args = { fileName, (model != null ? model.getDisplayName() : "") };
        if (model == null) {
            // Rule set not loaded
            status = new RuleSetStatus(IssueSeverity.MAJOR, null, "RuleSetNotLoaded", args);
        } else {

            // A null result is read as never checked.
            ConstraintResultsEnumeration result = model.getResult();
            if (result == null) {
                // Rule set not checked
                status = new RuleSetStatus(IssueSeverity.MAJOR, result, "RuleSetNotChecked", args);
            } else if (result == ConstraintResultsEnumeration.ISSUES
                    || result == ConstraintResultsEnumeration.GATE_CLOSED) {
                // Rule set has issues
                if (model.hasState(IssueSeverity.MAJOR, DecisionState.UNDEFINED)) {
                    // Rule set has major issues
                    status = new RuleSetStatus(IssueSeverity.MAJOR, result, "RuleSetHasMajorIssues", args);
                    // The constraint is attached so the dialog's actions can select it in the
                    // checking view.
                    status.setConstraint(findConstraintWithState(model,
                                                                 IssueSeverity.MAJOR,
                                                                 DecisionState.UNDEFINED));
                } else if (model.hasState(IssueSeverity.NORMAL, DecisionState.UNDEFINED)) {
                    // Rule set has normal issues
                    status = new RuleSetStatus(IssueSeverity.NORMAL, result, "RuleSetHasNormalIssues", args);
                    status.setConstraint(findConstraintWithState(model,
                                                                 IssueSeverity.NORMAL,
                                                                 DecisionState.UNDEFINED));
                } else if (model.hasState(IssueSeverity.MINOR, DecisionState.UNDEFINED)) {
                    // Rule set has minor issues
                    status = new RuleSetStatus(null, result, "RuleSetHasMinorIssues", args);
                } else if (model.hasState(null, DecisionState.REJECTED)) {
                    // Rule set has other rejected issues
                    status = new RuleSetStatus(null,
                                               ConstraintResultsEnumeration.REJECTED,
                                               "RuleSetHasRejectedIssues",
                                               args);
                }
            } else if (result == ConstraintResultsEnumeration.BLOCKED) {
                // Takes the first constraint whose own result is BLOCKED; if none is found, status
                // stays null and the rule set is reported as passed.
                Constraint blocker = null;

                Enumeration e = model.getEntities(Constraint.class);
                while (e.hasMoreElements()) {
                    Constraint constraint = (Constraint) e.nextElement();
                    if (constraint.getResult() == ConstraintResultsEnumeration.BLOCKED) {
                        blocker = constraint;
                        break;
                    }
                }

                if (blocker != null) {
                    // Rule set has dependencies
                    Object[] args2 = { args[0], args[1], blocker.getDisplayName() };
                    status = new RuleSetStatus(IssueSeverity.MAJOR, result, "RuleSetHasDependencies", args2);
                    status.setConstraint(blocker);
                }
            }
        }
        // Rule set passed
        if (status == null) {
            // Reached for results such as PASSED and for the fall-through cases above.
            status = new RuleSetStatus(null, ConstraintResultsEnumeration.PASSED, "RuleSetPassed", args);
        }
        return status;
    }

    /**
     * Returns the first constraint, in the model's enumeration order, that has both the given
     * severity and the given state, or null.
     */
    private Constraint findConstraintWithState(ConstraintModel model,
                                               IssueSeverity severity,
                                               DecisionState state)
    {
        Enumeration e = model.getEntities(Constraint.class);
        while (e.hasMoreElements()) {
            Constraint constraint = (Constraint) e.nextElement();
            if (constraint.hasState(severity, state)) {
                return constraint;
            }
        }

        return null;
    }

    @Override
    public Icon getIcon()
    {
        return CheckingPlugin.getInstance().getCheckingView().getIcon();
    }

    public String getRulesetFileName()
    {
        return rulesetFileName;
    }

    @Override
    protected int getDefaultSortPriority()
    {
        return 7000;
    }

    @Override
    public String getType()
    {
        return CheckingPlugin.getInstance().getString("RulesetPluginTask.TYPE");
    }

    @Override
    public int hashCode()
    {
        // Hashes only the file name, matching equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((rulesetFileName == null) ? 0 : rulesetFileName.hashCode());
        return result;
    }

    @Override
    public void plugInChanged(PluginStateChangedEvent event)
    {
        // Model lifecycle events can change whether ExpectedRuleSets finds the rule set; checking
        // events change its results and decisions. Other events are ignored.
        if (event instanceof ModelHandlingPluginStateChangedEvent) {
            ModelHandlingPluginStateEventTypes type = ((ModelHandlingPluginStateChangedEvent) event).getType();
            if (type == ModelHandlingPluginStateEventTypes.MODEL_OPENED
                    || type == ModelHandlingPluginStateEventTypes.MODEL_CLOSED
                    || type == ModelHandlingPluginStateEventTypes.MODEL_DELETED
                    || type == ModelHandlingPluginStateEventTypes.MODEL_SAVED_AS) {
                checkIsComplete();
            }
        } else if (event instanceof CheckingPluginStateChangedEvent) {
            CheckingPluginStateEventTypes type = ((CheckingPluginStateChangedEvent) event).getType();
            if (type == CheckingPluginStateEventTypes.DECISION_CHANGED
                    || type == CheckingPluginStateEventTypes.CHECKING_ENDED) {
                checkIsComplete();
            }
        }
    }

    /**
     * Holds the outcome of one classification. The message is resolved when the object is built,
     * and only the constraint can change afterwards.
     */
    @SuppressWarnings("boxing")
    private static final class RuleSetStatus implements Serializable
    {
        private static final long serialVersionUID = 5073361945213506060L;

        /**
         * Null means the task counts as complete.
         */
        private final IssueSeverity severity;

        private final String status;

        /**
         * Result behind this status; for rejected-only issues it is REJECTED, and for a passed
         * rule set it is PASSED.
         */
        private final ConstraintResultsEnumeration result;

        /**
         * Transient, so it is not serialized, and getConstraint returns null after
         * deserialization.
         */
        private transient Constraint constraint;

        private RuleSetStatus(IssueSeverity severity,
                              ConstraintResultsEnumeration result,
                              String statusKey,
                              Object[] args)
        {
            this.severity = severity;
            this.result = result;
            // The key is prefixed, e.g. RuleSetNotLoaded becomes
            // RulesetPluginTask.Status.RuleSetNotLoaded, and filled with args.
            status = CheckingPlugin.getInstance().getString("RulesetPluginTask.Status." + statusKey, args);
        }

        @Override
        public String toString()
        {
            return status;
        }

        @SuppressWarnings("javadoc")
        public String getStatus()
        {
            return status;
        }

        private void setConstraint(Constraint constraint)
        {
            this.constraint = constraint;
        }

        private Constraint getConstraint()
        {
            return constraint;
        }
    }

    /**
     * Wizard for a ruleset task
     *
     */
    private final class RulesetTaskWizard extends OkCancelDialog implements ActionListener
    {
        private static final long serialVersionUID = 1L;

        /**
         * Built lazily by getActionButton, so repeated calls reuse one button and one listener.
         */
        private JButton actionButton = null;

        /**
         * Computed once in the constructor, so the dialog does not update while it is open.
         */
        private final RuleSetStatus status;

        @SuppressWarnings("boxing")
        public RulesetTaskWizard()
        {
            super(Application.getApplication().getFrame(),
                    CheckingPlugin.getInstance().getString("RulesetWizard.TITLE"));
            status = checkRuleSet(rulesetFileName);
            initialize();
            pack();
            setResizable(false);
        }

        @Override
        protected Vector<JButton> getButtons()
        {
            Vector<JButton> result = new Vector<JButton>();
            // A complete task gets only OK; otherwise the status action button and Cancel are
            // offered.
            if (isComplete()) {
                result.add(getOkButton());
            } else {
                result.add(getActionButton());
                result.add(getCancelButton());
            }
            return result;
        }

        @Override
        protected JComponent getCustomComponent()
        {
            // Rows from top: task name with icon, the rule set description when a model is loaded,
            // then the status details.
            JPanel panel = new JPanel(new GridBagLayout());

            // Task name
            GridBagConstraints gbc = new GridBagConstraints(0,
                    0,
                    1,
                    1,
                    1,
                    0,
                    GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL,
                    new Insets(5, 0, 0, 0),
                    0,
                    0);
            JLabel label = new JLabel(getIcon(), SwingConstants.LEFT);
            label.setText(RulesetPluginTask.this.getName());
            panel.add(label, gbc);

            // The description row appears only when the CheckingPlugin has the model loaded; the
            // wider insets then set the details row apart.
            if (findModel() != null) {
                // Rule set description
                gbc.gridy++;
                HtmlEditorPanel editor = new HtmlEditorPanel(false, true);
                editor.setText(getDescription());
                panel.add(editor, gbc);
                gbc.insets = new Insets(5, 0, 5, 0);
            }

            // Details
            gbc.gridy++;
            // The details row fills both directions, unlike the rows above.
            gbc.fill = GridBagConstraints.BOTH;
            JTextPane text = new JTextPane();
            String details = status.getStatus();
            text.setEditable(false);
            Font font = text.getFont();
            font = font.deriveFont(Font.BOLD);
            text.setFont(font);
            text.setOpaque(false);
            panel.add(text, gbc);
            // Height is estimated from the bold font's metrics at a fixed width of 500 pixels
            // before the text is set.
            text.setPreferredSize(computePreferredSize(500,
                                                       text.getFontMetrics(font),
                                                       details));
            text.setText(details);
            text.revalidate();

            return panel;
        }

        /**
         * Estimates wrapped lines as the full string width divided by the desired width, plus one,
         * times the line height, plus 7. For example, a 1200-pixel string at 500 gives 1200/500 =
         * 2, plus 1 = 3 lines; at a line height of 16 that is 3*16+7 = 55. Empty text gives height
         * 0. Word breaks are ignored, so the result is an estimate.
         */
        private Dimension computePreferredSize(int desiredWidth, FontMetrics metrics, String text)
        {
            int height = 0;
            int textWidth = 0;
            if (text.length() > 0) {
                // Calculate the number of wrapping lines in the message and viewing it
                textWidth = metrics.stringWidth(text);
                height = ((textWidth / desiredWidth) + 1) * metrics.getHeight() + 7;
            }
            return new Dimension(desiredWidth, height);
        }

        /**
         * This method initializes button
         *
         * @return javax.swing.JButton
         */
        private JButton getActionButton()
        {
            if (actionButton == null) {
                actionButton = new JButton(createStatusAction());
                // The dialog's own listener hides the dialog when the button is pressed, in
                // addition to the action bound to the button.
                actionButton.addActionListener(this);
            }
            return actionButton;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            setVisible(false);
        }

        /**
         * Without a loaded rule set: unless a role plugin is in role mode and a matching file was
         * found, the plugin's shared open-recommended action is wrapped, with the found file
         * preset if there is one; otherwise the found file is opened directly. With a loaded rule
         * set: an unchecked one gets a check action and one with a non-null severity gets a
         * results action. Otherwise null is returned.
         */
        private Action createStatusAction()
        {
            ConstraintModel model = ExpectedRuleSets.findRuleSet(rulesetFileName);

            if (model == null) {
                Resource recommendedResource = CheckingPlugin.getInstance()
                        .findRulesetWithFileName(rulesetFileName);
                if (RolePlugin.getInstance() == null || !RolePlugin.getInstance().isRole() || recommendedResource == null) {
                    final OpenRecommendedFilesAction action = CheckingPlugin.getInstance()
                            .getOpenRecommendedAction();
                    Action result = new AbstractAction() {
                        private static final long serialVersionUID = 1L;

                        public void actionPerformed(ActionEvent e)
                        {
                            // Delegates to the shared action when pressed, so it uses whatever
                            // recommended files that action holds at that time.
                            action.actionPerformed(e);

                        }
                    };
                    if (recommendedResource != null) {
                        // Sets the files on the shared action instance when this wrapper is
                        // created, not when the button is pressed.
                        action.setRecommendedFiles(recommendedResource);
                    }
                    result.putValue(Action.NAME,
                                    CheckingPlugin.getInstance()
                                            .getString("RulesetPluginTask.OpenFoundRulesetAction.NAME"));
                    result.putValue(Action.SHORT_DESCRIPTION,
                                    CheckingPlugin.getInstance()
                                            .getString("RulesetPluginTask.OpenFoundRulesetAction.SHORT_NAME"));
                    return result;
                }
                if (recommendedResource != null) {
                    return new OpenFoundRulesetAction(recommendedResource);
                }
            } else {
                // Uses isChecked here, while checkRuleSet tests for a null result.
                if (!model.isChecked()) {
                    return new CheckAction(CheckingPlugin.getInstance().getCheckDesignAction());
                }
                // A non-null severity here means undefined major or normal issues, or a blocked
                // dependency.
                if (status.severity != null) {
                    return new ShowResultsViewAction();
                }
            }
            return null;
        }

        private class OpenFoundRulesetAction extends AbstractSafAction
        {
            private static final long serialVersionUID = 1L;

            private final Resource resource;

            protected OpenFoundRulesetAction(Resource resource)
            {
                super("RulesetPluginTask.OpenFoundRulesetAction",
                      CheckingPlugin.getInstance().getResources(),
                      1);
                this.resource = resource;
                setEnabled(true);
            }

            @Override
            public void performAction(ActionEvent e)
            {
                // The opened model is passed to showInCheckingView as the control to select; a
                // null model only switches the view.
                ConstraintModel model = CheckingPlugin.getInstance()
                        .getOpenAction()
                        .openModel(resource);
                showInCheckingView(model);
            }
        }

        private class CheckAction extends AbstractSafAction
        {
            private static final long serialVersionUID = 1L;

            private final AbstractSafAction checkDesignAction;

            CheckAction(AbstractSafAction checkDesignAction)
            {
                // Copies the name, tooltip and icon of the plugin's check action so the button
                // looks the same.
                super((String) checkDesignAction.getValue(Action.NAME),
                        (String) checkDesignAction.getValue(Action.SHORT_DESCRIPTION),
                        (Icon) checkDesignAction.getValue(Action.SMALL_ICON),
                        1);
                this.checkDesignAction = checkDesignAction;
                setEnabled(true);
            }

            @Override
            public void performAction(ActionEvent e)
            {
                // Switches to the checking view before starting the check; an unchecked status
                // carries no constraint, so nothing is selected.
                showInCheckingView(status.getConstraint());
                checkDesignAction.actionPerformed(e);
            }
        }

        private class ShowResultsViewAction extends AbstractPluginAction<PlugInInterface>
        {
            private static final long serialVersionUID = 1L;

            protected ShowResultsViewAction()
            {
                super(CheckingPlugin.getInstance(), "ShowResultsViewAction", 1);
                setEnabled(true);
            }

            /**
             * Plugin events are ignored, and the action stays enabled.
             */
            @Override
            public void reactToPluginEvent(PluginStateChangedEvent event)
            {
            }

            @Override
            public void performAction(ActionEvent e)
            {
                // Hides the dialog before switching to the checking view.
                setVisible(false);
                showInCheckingView(status.getConstraint());
            }
        }
    }
}
