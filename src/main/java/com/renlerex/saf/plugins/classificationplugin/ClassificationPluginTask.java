/*
 * Tracks, as a checking-tree task, whether one named classification is applied to the current
 * product model. checkIsComplete marks the task complete when the model's classifiable entities
 * meet the chosen rule (every entity classified, or at least one) and, if ensureClassification is
 * on, the classification is also verified. The rule lives in allComponents. It is read lazily from
 * the classification's show-unclassified setting until the editor panel's commit overwrites it.
 * actionPerformed opens a wizard whose buttons either add or create the classification or open its
 * settings. The settings button marks the classification verified and posts a
 * ClassificationPluginStateChangedEvent, and plugInChanged rechecks the task on that event type.
 */
package com.renlerex.saf.plugins.classificationplugin;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.ui.CommitablePanel;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.core.ui.HtmlEditorPanel;
import com.renlerex.saf.plugins.classificationplugin.ui.ClassificationSettingsDialog;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;

/**
 * This class is the representation of ClassificationPlugin in checking tree.
 */
@ExtensionInterface
public class ClassificationPluginTask extends PluginTask {

    private static final long serialVersionUID = -1511555616889027662L;
    private final String classification;
    private final String[] classificationNames;
    /**
     * When true, completion also needs the classification's isVerified flag. The editor panel's
     * checkbox sets it.
     */
    private boolean ensureClassification = true;
    /**
     * Values are 1 (every classifiable entity must be classified) and 2 (one classified entity is
     * enough). isAllComponents fills this in on first use, and commit overwrites it.
     */
    private byte allComponents = 0; // 0 means not initialized

    public ClassificationPluginTask(String classification) {
        this(classification, null);
    }

    /**
     * The array is stored as passed. Only clone makes a copy of it.
     */
    public ClassificationPluginTask(String classification, String[] classificationNames) {
        this.classification = classification;
        this.classificationNames = classificationNames;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.renlerex.saf.core.PluginTask#clone(java.util.Map)
     */
    @Override
    public PluginTask clone(Map<Entity, Entity> m) {
        // Copies the names array so the clone and the original don't share one array.
        String[] cn =
            this.classificationNames != null ? Arrays.copyOf(this.classificationNames,
                    this.classificationNames.length) : null;
        ClassificationPluginTask task = new ClassificationPluginTask(this.classification, cn);
        task.set(this);
        // The task's own settings are copied after set(this). A still-unresolved allComponents of
        // 0 stays 0 in the clone and resolves lazily there.
        task.ensureClassification = this.ensureClassification;
        task.allComponents = this.allComponents;
        return task;
    }

    @Override
    public CommitablePanel getCustomPanel() {
        // A new panel is built on each call. It reads this task's fields when constructed and
        // writes them back only in commit.
        return new ClassificationTaskEditorPanel();
    }

    @Override
    public void plugInChanged(PluginStateChangedEvent event) {
        // Other event types are ignored, so only classification changes trigger a recheck.
        if (event instanceof ClassificationPluginStateChangedEvent) {
            checkIsComplete();
        }
    }

    public String getClassification() {
        return this.classification;
    }

    /**
     *
     * @see com.renlerex.saf.core.PluginTask#checkIsComplete()
     */
    @Override
    public void checkIsComplete() {
        // Uses a non-short-circuit &, so the model scan runs even when verification fails. With
        // ensureClassification off, the right side is simply true. Example: satisfied and ensure
        // on but not verified gives true & false, so the task is incomplete.
        setComplete(isClassificationSatisfied() & (this.ensureClassification
            ? isClassificationComplete() : true));
    }

    private boolean isClassificationComplete() {
        Classification cls = ClassificationPlugin.getInstance().getClassification(this.classification);
        // A classification that can't be found counts as not verified.
        return cls != null ? cls.isVerified() : false;
    }

    /**
     * Returns false when the classification or the current model is missing. Otherwise it counts
     * classified and unclassified entities of each classification class, passed through the
     * classification's filter. It stops as soon as the result is known: at the first unclassified
     * entity in all-components mode, or at the first classified one otherwise.
     */
    private boolean isClassificationSatisfied() {
        Classification cls = ClassificationPlugin.getInstance().getClassification(this.classification);
        boolean complete = false;
        SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        if (cls != null && model != null) {
            // Cleared together with the inner break, so the outer loop over classes also stops.
            boolean checkJump = true;
            int classified = 0;
            int unclassified = 0;
            Class[] classificationClasses = cls.getClassificationClasses();
            // Resolved once, before the scan, so the mode can't change midway.
            boolean allComponents = isAllComponents();
            for (int c = 0; c < classificationClasses.length && checkJump; c++) {
                Enumeration classifiable =
                    model.getEntities(classificationClasses[c], cls.getFilter());
                while (classifiable.hasMoreElements()) {
                    Entity entity = (Entity) classifiable.nextElement();
                    if (cls.getClassification(entity) != null) {
                        classified++;
                        if (!allComponents) {
                            checkJump = false;
                            break;
                        }
                    }
                    else {
                        unclassified++;
                        if (allComponents) {
                            checkJump = false;
                            break;
                        }
                    }
                }
            }
            if (allComponents) {
                // Example in all-components mode: entities A (classified) then B (unclassified).
                // The scan stops at B with unclassified 1, so the result is false.
                complete = unclassified == 0;
            }
            else {
                // A model with no classifiable entities counts as satisfied in both modes. In
                // at-least-one mode, 3 unclassified and 0 classified gives false.
                complete = (classified > 0) || (unclassified == 0);
            }
        }
        return complete;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.renlerex.saf.core.PluginTask#getIcon()
     */
    @Override
    public Icon getIcon() {
        return ClassificationPlugin.getInstance().getView().getIcon();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.renlerex.saf.core.PluginTask#getDefaultName()
     */
    @Override
    protected String getDefaultName() {
        boolean isComplete = false;
        // Only the satisfied check decides the VERIFYNAME key here. The verified flag is not
        // consulted.
        if (this.ensureClassification && isClassificationSatisfied()) {
            isComplete = true;
        }
        // The localized name is passed as the argument of the chosen message.
        String localizedClassificationName = Classification.getLocalizedName(this.classification);
        String nameKey =
            isComplete ? "ClassificationPluginTask.VERIFYNAME"
                    : "ClassificationPluginTask.NAME";
        return ClassificationPlugin.getInstance().getString(nameKey, localizedClassificationName);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.renlerex.saf.core.PluginTask#getDefaultDescription()
     */
    @Override
    protected String getDefaultDescription() {
        Classification cls =
            ClassificationPlugin.getInstance().getClassification(this.classification);
        // Falls back to a generic message built from the raw name when the classification isn't
        // found.
        if (cls != null) {
            return cls.getDescription();
        }
        return ClassificationPlugin.getInstance().getString("ClassificationPluginTask.SHORT_DESCRIPTION",
            this.classification);
    }

    /**
     * @return the classificationNames
     */
    public String[] getClassificationNames() {
        // Returns the stored array itself, not a copy.
        return this.classificationNames;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.renlerex.saf.core.PluginTask#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // cls may be null. The dialog then shows the missing-classification message and its
        // add/automatic buttons.
        Classification cls = ClassificationPlugin.getInstance().getClassification(this.classification);
        ClassificationWizardDialog dialog = new ClassificationWizardDialog(this.classification, cls);
        Ui.setLocationRelativeToComponent(dialog, Application.getApplication().getFrame(), 0.5,
            0.5, true);
        dialog.setVisible(true);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.renlerex.saf.core.PluginTask#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes only the classification name, in line with equals.
        result = prime * result + ((this.classification == null) ? 0 : this.classification.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.renlerex.saf.core.PluginTask#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so a subclass instance never equals this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Tasks are equal when their classification names match, with two nulls counting as a
        // match. The names array and both settings are ignored.
        ClassificationPluginTask other = (ClassificationPluginTask) obj;
        if (this.classification == null) {
            if (other.classification != null) {
                return false;
            }
        }
        else if (!this.classification.equals(other.classification)) {
            return false;
        }
        return true;
    }

    /**
     * @see com.renlerex.saf.core.PluginTask#isEditable()
     */
    @Override
    public boolean isEditable() {
        return true;
    }

    /**
     * @see com.renlerex.saf.core.PluginTask#getDefaultSortPriority()
     */
    @Override
    protected int getDefaultSortPriority() {
        return 2000;
    }

    /**
     * @see com.renlerex.saf.core.PluginTask#getType()
     */
    @Override
    public String getType() {
        return ClassificationPlugin.getInstance().getString("ClassificationPluginTask.TYPE");
    }

    /*
     * De-serialize.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        // Restores the non-transient fields, including ensureClassification and allComponents as
        // saved.
        stream.defaultReadObject();
        setName(null);
    }

    private boolean isAllComponents() {
        // When the classification isn't found, the value stays 0 and false is returned, so
        // at-least-one behaviour applies. A later call tries the lookup again.
        if (this.allComponents == 0) {
            Classification cls = ClassificationPlugin.getInstance().getClassification(this.classification);
            if (cls != null) {
                // Example: a classification that shows unclassified entities stores 1, which means
                // every entity must be classified.
                if (cls.isShowUnclassified()) {
                    this.allComponents = 1;
                }
                else {
                    this.allComponents = 2;
                }
            }
        }
        return this.allComponents == 1 ? true : false;
    }

    /**
     * Lets the user pick the completion rule and the verification requirement. Changes reach the
     * task only through commit.
     */
    private class ClassificationTaskEditorPanel extends CommitablePanel {

        private static final long serialVersionUID = 1L;

        JRadioButton allComponentsRadio = new JRadioButton();
        JRadioButton atLeastOneComponentRadio = new JRadioButton();
        JCheckBox ensureClassificationCheck = new JCheckBox();

        /**
         * Default constructor
         */
        public ClassificationTaskEditorPanel() {

            // Read settings
            this.ensureClassificationCheck
                .setSelected(ClassificationPluginTask.this.ensureClassification);
            // The group keeps the two radio buttons mutually exclusive.
            final ButtonGroup group = new ButtonGroup();
            group.add(this.allComponentsRadio);
            group.add(this.atLeastOneComponentRadio);
            // May resolve and store the lazy allComponents value as a side effect.
            final boolean allComponents = isAllComponents();
            this.allComponentsRadio.setSelected(allComponents);
            this.atLeastOneComponentRadio.setSelected(!allComponents);

            // Default behaviour choice
            setLayout(new GridBagLayout());
            // Builds a two-column grid: labels in column 0 and their controls in column 1, on rows
            // 0 to 2.
            GridBagConstraints constraints =
                new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0);
            final ClassificationPlugin plugin = ClassificationPlugin.getInstance();
            JLabel all =
                new JLabel(plugin.getString("ClassificationTaskEditorPanel.AllComponents"));
            all.setToolTipText(plugin.getString("ClassificationTaskEditorPanel.AllComponents.Tooltip"));
            add(all, constraints);
            constraints.gridy++;
            JLabel atLeastOne =
                new JLabel(plugin.getString("ClassificationTaskEditorPanel.AtLeastOneComponent"));
            atLeastOne
                .setToolTipText(plugin.getString("ClassificationTaskEditorPanel.AtLeastOneComponent.Tooltip"));
            add(atLeastOne, constraints);
            constraints.gridy++;
            // On the last row, weighty 1 takes up the spare height so the rows stay at the top.
            // The larger top inset sets the checkbox row apart.
            constraints.weighty = 1;
            constraints.insets.top = 20;
            JLabel ensureClassification =
                new JLabel(plugin.getString("ClassificationTaskEditorPanel.EnsureClassification"));
            ensureClassification
                .setToolTipText(plugin.getString("ClassificationTaskEditorPanel.EnsureClassification.Tooltip"));
            add(ensureClassification, constraints);
            // Switches to column 1 and resets the row and vertical weight. weightx 1 lets the
            // controls take the spare width.
            constraints.gridx++;
            constraints.gridy = 0;
            constraints.weightx = 1;
            constraints.weighty = 0;
            constraints.insets.top = 0;
            add(this.allComponentsRadio, constraints);
            constraints.gridy++;
            add(this.atLeastOneComponentRadio, constraints);
            constraints.gridy++;
            constraints.weighty = 1;
            constraints.insets.top = 15;
            add(this.ensureClassificationCheck, constraints);
        }

        @Override
        public void cancel() {
        }

        @Override
        public boolean commit() {
            ClassificationPluginTask.this.ensureClassification =
                this.ensureClassificationCheck.isSelected();
            // Always stores 1 or 2. After a commit, the classification's show-unclassified setting
            // no longer decides the mode.
            ClassificationPluginTask.this.allComponents =
                this.allComponentsRadio.isSelected() ? (byte) 1
                        : (byte) 2;
            return true;
        }
    }

    ;

    /**
     * Asks the user how to continue with the classification. Its message and buttons depend on
     * whether the classification exists.
     */
    private final class ClassificationWizardDialog extends OkCancelDialog {

        private static final long serialVersionUID = 1L;
        private final String classificationName;
        private final Classification classification;

        public ClassificationWizardDialog(String classificationName, Classification classification) {
            super(ClassificationPlugin.getInstance().getString("ClassificationWizardDialog.TITLE"));
            this.classificationName = classificationName;
            this.classification = classification;
            initialize();
        }

        /**
         * @see com.renlerex.sae.ui.OkCancelDialog#getCustomComponent()
         */
        @Override
        protected JComponent getCustomComponent() {
            JPanel panel = new JPanel(new GridBagLayout());
            GridBagConstraints constraints =
                new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0);
            // The header row shows the task's icon and name.
            JLabel nameLabel =
                new JLabel(ClassificationPluginTask.this.getIcon(), SwingConstants.LEFT);
            nameLabel.setText(ClassificationPluginTask.this.getName());
            panel.add(nameLabel, constraints);
            // The description row is added only when the classification exists.
            if (this.classification != null) {
                constraints.gridy++;
                HtmlEditorPanel descriptionPanel = new HtmlEditorPanel(false, true);
                descriptionPanel.setText(this.classification.getDescription());
                panel.add(descriptionPanel, constraints);
            }
            constraints.insets = new Insets(5, 0, 5, 0);
            constraints.gridy++;
            constraints.fill = GridBagConstraints.BOTH;
            JTextPane messageText = new JTextPane();
            String key = null;
            // Chooses the message: Message when the classification is missing,
            // ClassificationIncompleteEnsure when it is satisfied, and otherwise Some or None
            // depending on the completion rule. Example: an existing classification that isn't
            // satisfied, in all-components mode, gets ClassificationIncompleteSome.
            if (this.classification == null) {
                key = "ClassificationWizardDialog.Message";
            }
            else if (isClassificationSatisfied()) {
                key = "ClassificationWizardDialog.ClassificationIncompleteEnsure";
            }
            else {
                if (ClassificationPluginTask.this.isAllComponents()) {
                    key = "ClassificationWizardDialog.ClassificationIncompleteSome";
                }
                else {
                    key = "ClassificationWizardDialog.ClassificationIncompleteNone";
                }
            }
            constraints.weighty = 1;
            String text =
                ClassificationPlugin.getInstance().getString(key, this.classificationName);

            messageText.setEditable(false);
            Font font = messageText.getFont();
            font = font.deriveFont(Font.BOLD);
            messageText.setFont(font);
            messageText.setOpaque(false);
            panel.add(messageText, constraints);

            // Check preferred size
            messageText.setPreferredSize(getPreferredTextSize(500, messageText.getFontMetrics(font),
                text));
            messageText.setText(text);
            messageText.revalidate();
            return panel;
        }

        /**
         * Estimates the height from the text's single-line pixel width. Example: 1200 px of text
         * at width 500 gives 1200/500 + 1 = 3 rows, and with a 16 px line height, 3*16 + 7 = 55.
         * Empty text gives height 0.
         */
        private Dimension getPreferredTextSize(int width, FontMetrics metrics, String text) {
            int ypadding = 7;
            int height = 0;
            int rowCount = 0;
            if (text.length() > 0) {
                int rowWidth = metrics.stringWidth(text);
                rowCount = rowWidth / width + 1;
                height = rowCount * metrics.getHeight() + ypadding;
            }

            return new Dimension(width, height);
        }

        @Override
        protected Vector<JButton> getButtons() {
            Vector<JButton> buttons = new Vector<JButton>();

            if (this.classification == null) {
                buttons.add(new JButton(new AddClassificationsAction()));
                buttons.add(new JButton(new AutomaticAction()));
            }
            else {
                buttons.add(new JButton(new OpenClassificationSettingsAction()));
            }

            // Cancel is always added last. getButtonPanel relies on that position, and it also
            // keeps the list non-empty.
            buttons.add(getCancelButton());

            return buttons;
        }

        @Override
        protected JPanel getButtonPanel() {
            Vector<JButton> buttons = getButtons();
            GridBagConstraints constraints =
                new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0);
            JPanel p1 = new JPanel(new GridBagLayout());
            // Don't add cancel button
            for (int i = 0; i < buttons.size() - 1; i++) {
                p1.add((Component) buttons.get(i), constraints);
                constraints.gridx++;
            }
            JPanel p2 = new JPanel(new BorderLayout());
            p2.add(p1, BorderLayout.WEST);
            // Add cancel button to separate panel
            p2.add((Component) buttons.get(buttons.size() - 1), BorderLayout.EAST);
            return p2;
        }

        /**
         * Hides the wizard and opens the settings for a new Classification built from the name.
         * The General tab is shown first, with all tabs offered.
         */
        private final class AutomaticAction extends AbstractSafAction {

            private static final long serialVersionUID = 1L;

            private AutomaticAction() {
                super("ClassificationWizardDialog.AutomaticAction",
                    ClassificationPlugin.getResources(ClassificationPlugin.class),
                    1);
                setEnabled(true);
            }

            @Override
            public void performAction(ActionEvent event) {
                ClassificationWizardDialog.this.setVisible(false);

                ClassificationPlugin.getInstance().showSettings(event,
                    new Classification(ClassificationWizardDialog.this.classificationName),
                    ClassificationSettingsDialog.Tabs.General,
                    ClassificationSettingsDialog.Tabs.values(), false);
            }
        }

        /**
         * Hides the wizard, brings up the classification view, then runs the
         * recommended-classifications action with the same event.
         */
        private final class AddClassificationsAction extends AbstractSafAction {

            private static final long serialVersionUID = 1L;

            private AddClassificationsAction() {
                super("ClassificationWizardDialog.AddClassificationsAction",
                    ClassificationPlugin.getResources(ClassificationPlugin.class),
                    1);
                setEnabled(true);
            }

            @Override
            public void performAction(ActionEvent event) {
                ClassificationWizardDialog.this.setVisible(false);

                ClassificationPlugin classificationPlugin = ClassificationPlugin.getInstance();
                Application.getApplication().getPerspective()
                    .showView(classificationPlugin.getView());
                classificationPlugin.getOpenRecommendedClassificationsAction().actionPerformed(
                    event);

            }
        }

        /**
         * Offered only when the classification exists, so the classification field is non-null
         * here.
         */
        private final class OpenClassificationSettingsAction extends AbstractSafAction {

            private static final long serialVersionUID = 1L;

            private OpenClassificationSettingsAction() {
                super("ClassificationWizardDialog.OpenClassificationSettingsAction",
                    ClassificationPlugin.getResources(ClassificationPlugin.class),
                    1);
                setEnabled(true);
            }

            @Override
            public void performAction(ActionEvent event) {
                ClassificationWizardDialog.this.setVisible(false);

                // Marks the classification verified before the settings and the event, so a
                // recheck of isClassificationComplete reads it as verified.
                ClassificationWizardDialog.this.classification.setVerified(true);
                // Opens on the Classified tab when the model is satisfied, and on the Unclassified
                // tab otherwise.
                ClassificationSettingsDialog.Tabs mainTab = isClassificationSatisfied()
                    ? ClassificationSettingsDialog.Tabs.Classified : ClassificationSettingsDialog.Tabs.Unclassified;
                ClassificationPlugin.getInstance().showSettings(event,
                    ClassificationWizardDialog.this.classification, mainTab,
                    ClassificationSettingsDialog.Tabs.values(), false);

                // Posted through the perspective's updatePluginTasks. This is the event type that
                // makes plugInChanged rerun checkIsComplete.
                ClassificationPluginStateChangedEvent classificationEvent =
                    new ClassificationPluginStateChangedEvent(event, ClassificationPlugin
                        .getInstance(), 5,
                        ClassificationWizardDialog.this.classification);
                Application.getApplication().getPerspective().updatePluginTasks(classificationEvent);
            }
        }
    }
}
