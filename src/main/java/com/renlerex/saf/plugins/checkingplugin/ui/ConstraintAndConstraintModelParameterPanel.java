/*
 * Switches a parameter view between three cards according to the selected item: a constraint's
 * parameter editor, a plugin task editor for a constraint model, or an empty panel. set picks the
 * card and decides whether the view shows the constraint editor's toolbar. The task editor writes
 * task edits into its current constraint model and announces them through CheckingPlugin as
 * parameter changes. Commit and cancel calls are passed on to the constraint parameter panel.
 */
package com.renlerex.saf.plugins.checkingplugin.ui;

import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintControlInterface;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.redox.Session;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.core.ViewPanel;
import com.renlerex.saf.core.ui.PluginTaskEditorPanel;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.checkingplugin.CheckingPluginStateChangedEvent;
import com.renlerex.saf.plugins.checkingplugin.CheckingPluginStateEventTypes;
import com.renlerex.saf.plugins.checkingplugin.ConstraintParametersView;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JToolBar;

@ExtensionInterface
public final class ConstraintAndConstraintModelParameterPanel
    extends ViewPanel
{

    private static final long serialVersionUID = 1L;

    /**
     * Card names are the enum constants' toString values, used both to add and to show each card.
     */
    private enum Cards
    {
        CONSTRAINT,
        CONSTRAINT_MODEL,
        EMPTY_PANEL
    }

    private final ConstraintParameterPanel constraintParameterPanel = new ConstraintParameterPanel();
    private final ConstraintModelPluginTaskEditorPanel pluginTaskEditorPanel =
        new ConstraintModelPluginTaskEditorPanel();
    /**
     * When false, selecting a constraint model always shows the empty card.
     */
    private final boolean showRuleSetTasks;

    /**
     * Starts with the constraint editor's toolbar on the view; each call to set replaces it.
     */
    public ConstraintAndConstraintModelParameterPanel(ConstraintParametersView view, boolean editable, boolean showRuleSetPluginTasks)
    {
        super(view);

        showRuleSetTasks = showRuleSetPluginTasks;
        view.setToolBar(constraintParameterPanel.getToolBar());
        addCard(constraintParameterPanel, Cards.CONSTRAINT.toString());
        addCard(pluginTaskEditorPanel, Cards.CONSTRAINT_MODEL.toString());
        addCard(new JPanel(), Cards.EMPTY_PANEL.toString());
    }

    /**
     * Editing is turned off in viewer sessions. A constraint model gets the task card only when
     * rule-set tasks are shown and its own model is not itself a ConstraintModel; otherwise it
     * gets the empty card. The toolbar stays only for an editable constraint. Every other
     * selection clears it, including types matched by no branch, which also keep the current card.
     */
    public void set(ConstraintControlInterface sel, boolean editable)
    {
        JToolBar panel = null;
        editable &= !Session.isViewer();
        if (sel instanceof Constraint) {
            showCard(Cards.CONSTRAINT.toString());
            panel = constraintParameterPanel.getToolBar();
            Constraint constraint = (Constraint) sel;
            constraintParameterPanel.setConstraint(constraint);
            constraintParameterPanel.setEditable(editable);
        }
        else if (sel instanceof ConstraintModel) {
            String key = Cards.EMPTY_PANEL.toString();
            if (showRuleSetTasks) {
                ConstraintModel constraintModel = (ConstraintModel) sel;
                if (!(constraintModel.getModel() instanceof ConstraintModel)) {
                    setTasks(constraintModel, editable);
                    key = Cards.CONSTRAINT_MODEL.toString();
                }
            }
            showCard(key);
        }
        else if (sel == null) {
            showCard(Cards.EMPTY_PANEL.toString());
        }
        if (!editable) {
            panel = null;
        }
        ((ConstraintParametersView) getView()).setToolBar(panel);
    }

    public void setTasks(ConstraintModel constraintModel, boolean editable)
    {
        pluginTaskEditorPanel.applyModel(constraintModel, editable);
    }

    public void cancelParameters()
    {
        constraintParameterPanel.cancelConstraintValues();
    }

    public ConstraintParameterPanel getConstraintParameterPanel()
    {
        return constraintParameterPanel;
    }

    public void commitParameterValues()
    {
        constraintParameterPanel.saveConstraintValues();
    }


    /**
     * Holds the constraint model applied last; task edits are ignored until one is set.
     */
    private final class ConstraintModelPluginTaskEditorPanel
        extends PluginTaskEditorPanel
    {
        private static final long serialVersionUID = 1L;
        private ConstraintModel cm;


        /**
         * A replaced task list is stored on the model, while a change inside one task only marks
         * the parameters as modified. Both fire PARAMETERS_CHANGED so that CheckingPlugin's
         * listeners update.
         */
        protected void tasksChanged(List<PluginTask> tasks)
        {
            if (cm != null) {
                cm.setPluginTasks(tasks);
                CheckingPlugin checkingPlugin = CheckingPlugin.getInstance();
                checkingPlugin.firePlugInStateChangedEvent(new CheckingPluginStateChangedEvent(this,
                                                                                               checkingPlugin,
                                                                                               cm,
                                                                                               CheckingPluginStateEventTypes.PARAMETERS_CHANGED));
            }
        }

        protected void taskChanged(PluginTask task)
        {
            if (cm != null) {
                CheckingPlugin checkingPlugin = CheckingPlugin.getInstance();
                cm.setParametersModified(true);
                checkingPlugin.firePlugInStateChangedEvent(new CheckingPluginStateChangedEvent(this,
                                                                                               checkingPlugin,
                                                                                               cm,
                                                                                               CheckingPluginStateEventTypes.PARAMETERS_CHANGED));

            }
        }

        /**
         * getDefaultPluginTasks fills the passed set, and those defaults go to the editor
         * alongside the model's tasks. A null model shows an empty list for both.
         */
        private void applyModel(ConstraintModel constraintModel, boolean editable)
        {
            cm = constraintModel;
            if (constraintModel != null) {
                HashSet<PluginTask> defaultPluginTasks = new HashSet<PluginTask>();
                constraintModel.getDefaultPluginTasks(defaultPluginTasks);
                setTasks(constraintModel.getPluginTasks(), defaultPluginTasks, editable);
            }
            else {
                List<PluginTask> emptyList = Collections.emptyList();
                setTasks(emptyList, emptyList, editable);
            }
        }
    }
}
