/*
 * Shows the settings panel of the currently selected constraint inside a scroll pane and keeps its
 * edited values in step with the constraint. setConstraint swaps the displayed settings panel,
 * saving the previous constraint's values first, and registers this panel as a parameter listener
 * so each edit resets the constraint's checked state and fires a PARAMETERS_CHANGED plugin event.
 * A lazily built toolbar holds a nested action that opens a dialog for the severity filter and
 * severity parameters. During an edit in that dialog, both this panel and the action listen for
 * changes, and the action reverts them if the dialog is cancelled.
 */
package com.renlerex.saf.plugins.checkingplugin.ui;

import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.DefaultConstraintSettingsPanel;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.sae.ui.ParameterChangedListener;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.ui.Theme;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.checkingplugin.CheckingPluginStateChangedEvent;
import com.renlerex.saf.plugins.checkingplugin.CheckingPluginStateEventTypes;
import com.renlerex.saf.plugins.checkingplugin.rule.RuleParameter;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

/**
 * The {@code ConstraintParameterPanel} shows the parameters of a selected constraint if a
 * ConstraintSettingPanel has been available.
 * <p>
 * It also adds a filter option to filter issues by severity.
 */
@ExtensionInterface
public class ConstraintParameterPanel
    extends JPanel
    implements ParameterChangedListener
{

    private static final long serialVersionUID = 1L;

    /**
     * Currently displayed constraint; null means nothing is shown and the severity action is
     * disabled.
     */
    private Constraint constraint = null;
    /**
     * Reused for every constraint; its viewport holds at most the one settings panel that
     * setConstraint put there.
     */
    private final JScrollPane scrollSettingPanel = new JScrollPane();
    private JToolBar toolBar = null;
    /**
     * Created with the panel so its enabled state can follow setConstraint even before the toolbar
     * exists.
     */
    private final ShowSeverityParametersAction showSeverityParametersAction = new ShowSeverityParametersAction();

    public ConstraintParameterPanel()
    {
        super(new BorderLayout());

        // Half the theme padding on every side, e.g. a padding of 8 gives a 4-pixel empty border.
        int borderSize = Theme.getPadding() / 2;
        setBorder(BorderFactory.createEmptyBorder(borderSize, borderSize, borderSize, borderSize));
        scrollSettingPanel.getVerticalScrollBar().setUnitIncrement(10);
        scrollSettingPanel.setBorder(null);
        // Leaving the panel writes the edited values back to the constraint, so edits persist
        // without an explicit save.
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent event)
            {
                saveConstraintValues();
            }
        });
    }

    /**
     * Assigns a constraint for the parameter panel to display.
     */
    public synchronized void setConstraint(Constraint constraint)
    {
        // Values must be written back before the field is replaced, because the outgoing settings
        // panel is still the viewport's child at this point.
        if (this.constraint != null && this.constraint.hasSettingsPanel()) {
            // Make sure parameter values for current constraint are saved
            saveConstraintValues();
        }

        this.constraint = constraint;
        showSeverityParametersAction.setEnabled(constraint != null);

        if (this.constraint != null && this.constraint.hasSettingsPanel()) {
            ConstraintSettingsPanel settingPanel = this.constraint.getSettingsPanel();
            // From here on, each edit in the settings panel calls parameterChanged below, which
            // invalidates the constraint's check result.
            settingPanel.addConstraintParameterChangedListener(this);
            // Adding the scroll pane again for each constraint keeps it at CENTER even after an
            // earlier call took the else branch and removed it.
            add(scrollSettingPanel, BorderLayout.CENTER);
            // Clearing the viewport first ensures only the new settings panel is component 0,
            // which saveConstraintValues and setEditable read.
            scrollSettingPanel.getViewport().removeAll();
            scrollSettingPanel.getViewport().add(settingPanel, null);
        } else {
            scrollSettingPanel.getViewport().removeAll();
            // With no settings panel, every child of this panel is removed so it renders empty.
            removeAll();
        }
        // The component tree changed, so layout and painting must be refreshed explicitly.
        revalidate();
        repaint();
    }

    /**
     * Sets back the parameter values of constraints.
     */
    void saveConstraintValues()
    {
        // A no-op when the viewport is empty, i.e. when no constraint with a settings panel is
        // shown.
        if (scrollSettingPanel.getViewport().getComponentCount() > 0) {
            ConstraintSettingsPanel constraintSettingsPanel =
                (ConstraintSettingsPanel) scrollSettingPanel.getViewport().getComponent(0);
            if (constraintSettingsPanel != null) {
                constraintSettingsPanel.setConstraintValues();
            }
        }
    }

    /**
     * Reverts unsaved edits in the main settings panel and, if the severity dialog has been opened
     * at least once, in its settings panel too.
     */
    void cancelConstraintValues()
    {
        ConstraintSettingsPanel constraintSettingsPanel =
            (ConstraintSettingsPanel) scrollSettingPanel.getViewport().getComponent(0);
        if (constraintSettingsPanel != null) {
            constraintSettingsPanel.cancelParameterValues();
            if (showSeverityParametersAction.dialog != null) {
                showSeverityParametersAction.dialog.settingPanel.cancelParameterValues();
            }
        }
    }

    /**
     * Invoked when a change occurs to a parameter.
     * 
     * @param event the event object
     */
    @Override
    public void parameterChanged(ParameterChangedEvent event)
    {
        // Edits are ignored when no constraint or no model is attached, because the event needs
        // the model.
        if (this.constraint != null && this.constraint.getModel() != null) {
            // Clearing the checked state and flagging the model as modified marks the previous
            // check result as stale, so a new check is needed.
            constraint.resetChecked();
            ((ConstraintModel) constraint.getModel()).setParametersModified(true);
            CheckingPlugin.getInstance().firePlugInStateChangedEvent(
                new CheckingPluginStateChangedEvent(this, CheckingPlugin.getInstance(),
                    (ConstraintModel) this.constraint.getModel(),
                    CheckingPluginStateEventTypes.PARAMETERS_CHANGED));
        }
    }

    /**
     * Built lazily and cached, so every caller gets the same toolbar instance holding the single
     * severity action.
     */
    public JToolBar getToolBar()
    {
        if (toolBar == null) {
            String toolBarName = CheckingPlugin.getInstance().getResources().getString("ConstraintParametersView.NAME");
            toolBar = new DefaultViewToolBar(toolBarName);
            toolBar.add(showSeverityParametersAction);
        }
        return toolBar;
    }

    /**
     * Forwards to the displayed settings panel; does nothing when none is shown.
     */
    public void setEditable(boolean editable)
    {
        if (scrollSettingPanel.getViewport().getComponentCount() > 0) {
            ((ConstraintSettingsPanel) scrollSettingPanel.getViewport().getComponent(0)).setEditable(editable);
        }
    }

    /**
     * Toolbar action that edits the constraint's severity filters and severity parameters in a
     * modal-style OK/Cancel dialog.
     */
    private final class ShowSeverityParametersAction
        extends AbstractPluginAction<CheckingPlugin>
        implements ParameterChangedListener
    {

        private static final long serialVersionUID = 1L;

        /**
         * Replaced by a new dialog on every performAction; cancelConstraintValues reaches the last
         * one through this field.
         */
        private SeverityParametersDialog dialog;

        /**
         * Set by parameterChanged while the dialog is open, so the cancel branch only reverts when
         * something was actually edited.
         */
        private boolean parametersChanged;

        private ShowSeverityParametersAction()
        {
            super(CheckingPlugin.getInstance(), "ConstraintParameterPanel.ShowSeverityParametersAction",
                1);
        }

        /**
         * @see com.renlerex.saf.core.AbstractPluginAction#performAction(java.awt.event.ActionEvent)
         */
        @Override
        public void performAction(ActionEvent event)
        {
            // A new dialog is built for every invocation, so the parameter list always reflects
            // the current constraint.
            Window window = getWindowComponentFromEvent(event);
            dialog = new SeverityParametersDialog(window);
            // Centers the dialog on the invoking window (0.5 horizontally and vertically).
            Ui.setLocationRelativeToComponent(dialog, window, 0.5, 0.5, true);
            parametersChanged = false;
            // The outer panel listens so edits fire PARAMETERS_CHANGED events as they happen; this
            // action listens only to set parametersChanged.
            dialog.settingPanel.addConstraintParameterChangedListener(ConstraintParameterPanel.this);
            dialog.settingPanel.addConstraintParameterChangedListener(this);
            dialog.settingPanel.setEditable(true);
            dialog.setVisible(true);
            // Both listeners are removed once setVisible returns, so a dialog closed earlier stays
            // detached from both.
            dialog.settingPanel.removeConstraintParameterChangedListener(ConstraintParameterPanel.this);
            dialog.settingPanel.removeConstraintParameterChangedListener(this);
            // Revert parameter changes when cancel was pressed
            if (parametersChanged && dialog.getButton() == OkCancelDialog.CANCEL) {
                dialog.settingPanel.cancelParameterValues();
            } else {
                ConstraintParameterPanel.this.constraint.resetChecked();
            }
        }

        /**
         * @see com.renlerex.saf.core.AbstractPluginAction#reactToPluginEvent(com.renlerex.saf.core.PluginStateChangedEvent)
         */
        @Override
        public void reactToPluginEvent(PluginStateChangedEvent pluginEvent)
        {
        }

        /**
         * Records only that an edit happened; the event contents are not used.
         */
        @Override
        public void parameterChanged(ParameterChangedEvent event)
        {
            parametersChanged = true;
        }

        private final class SeverityParametersDialog
            extends OkCancelDialog
        {

            private static final long serialVersionUID = 1L;

            /**
             * Only assigned in getCustomComponent; performAction reads it right after the
             * constructor runs initialize().
             */
            private DefaultConstraintSettingsPanel settingPanel;

            public SeverityParametersDialog(Window owner)
            {
                super(owner, CheckingPlugin.getInstance().getString(
                    "ConstraintParameterPanel.SeverityParametersDialog.Title"));
                initialize();
            }

            @Override
            protected JComponent getCustomComponent()
            {
                // Rows are added in a fixed order: major severity filter, minor severity filter,
                // then each severity parameter.
                settingPanel = new DefaultConstraintSettingsPanel(constraint, true);
                RuleParameter[] severityParameters = constraint.getSeverityParameters();
                settingPanel.addParameter(constraint.getMajorSeverityFilter(), false);
                // The second argument is true only for the last row added: the minor filter when
                // there are no severity parameters, otherwise the final severity parameter (index
                // 2 of 3, for example).
                settingPanel.addParameter(constraint.getMinorSeverityFilter(), severityParameters.length == 0);
                for (int i = 0; i < severityParameters.length; i++) {
                    ConstraintParameter parameter = (ConstraintParameter) severityParameters[i];
                    settingPanel.addParameter(parameter, i == severityParameters.length - 1);
                }
                return settingPanel;
            }

        }

    }

}
