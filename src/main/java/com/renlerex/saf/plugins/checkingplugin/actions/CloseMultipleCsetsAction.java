package com.renlerex.saf.plugins.checkingplugin.actions;

import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.ui.SwingWorker;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.checkingplugin.ui.CheckingViewPanel;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.actions.CloseModelAction;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Handles closing of the rule sets selected in the checking view. Asks for confirmation when
 * checked rule sets are closed and offers to save modified files.
 * 
 */
@ExtensionInterface
public class CloseMultipleCsetsAction extends CloseModelAction<ConstraintModel>
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Constructor.
     * 
     * @param checkingPlugin checking plugin instance
     */
    public CloseMultipleCsetsAction(CheckingPlugin checkingPlugin)
    {
        super(checkingPlugin, 1);
    }
    
    @Override
    public void performAction(final ActionEvent event)
    {
        // Taken from the event before the worker starts and used as the parent of the dialogs.
        final Window windowComponent = getWindowComponentFromEvent(event);
        SwingWorker worker = new SwingWorker("Close models") {
            @Override
            public Object construct()
            {
                CheckingViewPanel panel = (CheckingViewPanel) CheckingPlugin.getInstance()
                        .getCheckingView().getViewPanel();
                // The selection is read when the worker runs, not when the action fires.
                Collection<ConstraintModel> models = panel.getSelectedRulesets();
                closeModelsAfterConfirm(windowComponent, models);
                return null;
            }
        };
        worker.start();
    }
    
    /**
     * Closes the given models, after checking and confirmation from the user if necessary.
     * 
     * @param parent the parent window
     * @param modelsToClose the models that will be closed
     */
    private void closeModelsAfterConfirm(Component parent,
                                         Collection<ConstraintModel> modelsToClose)
    {
        // Check which of these models are currently checked
        Vector<ConstraintModel> checkedModels = filterCheckedModels(modelsToClose);
        // check which files are currently modified so we can suggest to save these before
        // closing
        Vector modifiedFiles = ((ModelHandlingPlugin) plugin).getModifiedFiles();
        // When any selected rule set is checked, that confirmation is asked first and the save
        // dialog is offered only if the user proceeds.
        boolean proceedWithClose = true;
        if (checkedModels.size() > 0) {
            proceedWithClose = confirmCloseChecked(parent, checkedModels);
        }
        if (proceedWithClose && modifiedFiles.size() > 0) {
            // Save any previously modified files, if the user wants to save them
            proceedWithClose = ((ModelHandlingPlugin) plugin).launchSavingDialog(modifiedFiles,
                    parent);
        }
        if (proceedWithClose) {
            // All given models are closed, not only the checked ones.
            super.closeModels(modelsToClose.toArray(new ConstraintModel[modelsToClose.size()]));
        }
    }
    
    /**
     * Asks the user whether to proceed with closing even though some models are checked.
     * 
     * @param parent the parent component
     * @param checkedModels Vector containing the currently checked models
     * @return true if user wants to proceed and close all models even though some of them are
     *         checked
     */
    private boolean confirmCloseChecked(Component parent, Vector<ConstraintModel> checkedModels)
    {
        ResourceBundle rb = getPlugin().getResources();
        String title = null, message = null;
        // One checked rule set gets a message with its name; several get the name list below.
        if (checkedModels.size() == 1) {
            message = MessageFormat.format(rb.getString("CloseModelAction.RULE_SET_IS_CHECKED"),
                    checkedModels.get(0).getDisplayName());
            title = rb.getString("CloseModelAction.RULE_SET_IS_CHECKED_TITLE");
        }
        else {
            String pattern = rb.getString("CloseModelAction.CHECKED_RULESETS");
            
            String checkedModelNames = buildCheckedModelNames(checkedModels);
            
            // The formatted name list is followed by a separate resource text.
            message =
                    MessageFormat.format(pattern, checkedModelNames)
                            + rb.getString("CloseModelAction.RULE_SETS_ARE_CHECKED");
            title = rb.getString("CloseModelAction.RULE_SETS_ARE_CHECKED_TITLE");
        }
        
        final int result =
                JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.WARNING_MESSAGE);
        // Only OK proceeds; Cancel or closing the dialog keeps the models open.
        return result == JOptionPane.OK_OPTION;
    }
    
    /**
     * Builds a String containing the sorted names of the given models, one name per line.
     * If there are more than 15 models, only the first 15 are returned followed by <code>...</code>
     * 
     * @param models the models whose names to return
     * @return the name of the given models, separated by newlines
     */
    private String buildCheckedModelNames(Vector<ConstraintModel> models)
    {
        // Names are collected first, so the list is sorted by display name.
        ArrayList<String> checkedModelNames = new ArrayList<String>();
        for (ConstraintModel model : models) {
            checkedModelNames.add(model.getDisplayName());
        }
        
        // Natural String order, so the sort is case-sensitive.
        Collections.sort(checkedModelNames);
        StringBuilder checkedModelNamesText = new StringBuilder();
        int shownComponents = 0;
        for (String modelName : checkedModelNames) {
            // Each name is preceded by "\n", so the text begins with a newline. With 16 or more
            // names, the first 15 are shown and then "...". With exactly 15, no "..." is added.
            if (shownComponents < 15) {
                checkedModelNamesText.append("\n" + modelName);
            }
            else if (shownComponents == 15) {
                checkedModelNamesText.append("\n...");
                break;
            }
            shownComponents++;
        }
        
        return checkedModelNamesText.toString();
    }
    
    /**
     * Returns a Vector containing all currently checked models in the given collection of models.
     * 
     * @param models the collection of models
     * @return checked subset of the collection
     */
    private Vector<ConstraintModel> filterCheckedModels(Collection<ConstraintModel> models)
    {
        // Keeps the order of the given collection.
        Vector<ConstraintModel> checkedRulesets = new Vector<ConstraintModel>();
        // Collect the models that are checked
        for (ConstraintModel ruleset : models) {
            if (ruleset.isChecked()) {
                checkedRulesets.add(ruleset);
            }
        }
        return checkedRulesets;
    }
    
    @Override
    public void reactToPluginEvent(PluginStateChangedEvent event)
    {
        // The super call always runs first; this method can only narrow its result.
        super.reactToPluginEvent(event); // The super implementation is always executed.
        if (!isEnabled()) {
            return;
        }
        // Enabled only while the checking view reports that only root rows are selected.
        setEnabled(((CheckingViewPanel) CheckingPlugin.getInstance().getCheckingView()
                .getViewPanel()).isOnlyRootsSelected());
    }
}
