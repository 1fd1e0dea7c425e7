/*
 * Asks the user for one or more languages, a ruleset folder and a target folder, and exposes the
 * choices through getters. getCustomComponent builds the language list and two folder buttons,
 * each backed by a ChooseFolderAction that stores its own folder. List selection changes and
 * folder choices both call updateOkButton, which keeps OK disabled until at least one language and
 * both folders are set; it reads fields created in getCustomComponent, so that method must run
 * first.
 */
package com.renlerex.csm.ui;

import com.renlerex.csm.CSM;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

@ExtensionInterface
public final class ExportStringsDialog
    extends OkCancelDialog
    implements ListSelectionListener
{
    private static final long serialVersionUID = 1978795915157049118L;

    private JList languageList;

    private ChooseFolderAction chooseRulesetFolderAction;
    private ChooseFolderAction chooseTargetFolderAction;

    public ExportStringsDialog()
    {
        super(CSM.getResources().getString("ExportStringsDialog.Title"));
        // OK starts disabled because no language or folder has been chosen yet.
        getOkButton().setEnabled(false);
        initialize();
    }

    private JList getLanguageList()
    {
        // Created once, so the dialog is registered as listener only once even if this is called
        // again.
        if (languageList == null) {
            languageList = new JList(Application.getLanguages());
            languageList.addListSelectionListener(this);
        }
        return languageList;
    }

    @Override
    public void valueChanged(ListSelectionEvent e)
    {
        updateOkButton();
    }

    private void updateOkButton()
    {
        Object[] selectedValues = languageList.getSelectedValues();
        // Both folder fields start null and are set only by an approved chooser result, so OK
        // stays off until both buttons were used successfully.
        boolean enabled = selectedValues != null &&
            selectedValues.length > 0 &&
            chooseRulesetFolderAction.selectedFolder != null &&
            chooseTargetFolderAction.selectedFolder != null;
        getOkButton().setEnabled(enabled);
    }

    protected JComponent getCustomComponent()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        // Row 0 gets all the vertical weight, so the language list grows with the dialog; the
        // bottom inset of 5 spaces the rows.
        GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0);
        panel.add(new JScrollPane(getLanguageList()), gbc);

        chooseRulesetFolderAction = new ChooseFolderAction("ExportStringsDialog.ChooseRulesetsFolderAction");
        JButton chooseRulesetFolderButton = new JButton(chooseRulesetFolderAction);
        // The same constraints object is reused; GridBagLayout stores a copy per component, so
        // later changes leave rows already added untouched. weighty 0 keeps the buttons at their
        // natural height and stays 0 for row 2.
        gbc.gridy = 1;
        gbc.weighty = 0;
        panel.add(chooseRulesetFolderButton, gbc);

        chooseTargetFolderAction = new ChooseFolderAction("ExportStringsDialog.ChooseTargetFolderAction");
        JButton chooseTargetFolderButton = new JButton(chooseTargetFolderAction);
        gbc.gridy = 2;
        panel.add(chooseTargetFolderButton, gbc);

        return panel;
    }

    public String[] getLanguages()
    {
        // Returns the selected entries in list order, or an empty array when nothing is selected;
        // each model element must be a String for the cast.
        int[] indices = languageList.getSelectedIndices();
        String[] array = new String[indices.length];
        for (int i = 0; i < indices.length; i++) {
            array[i] = (String)languageList.getModel().getElementAt(indices[i]);
        }
        return array;
    }

    public File getRulesetFolder()
    {
        // Null until a folder has been approved in the chooser.
        return chooseRulesetFolderAction.selectedFolder;
    }

    public File getTargetFolder()
    {
        return chooseTargetFolderAction.selectedFolder;
    }

    private class ChooseFolderAction
        extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;
        private File selectedFolder = null;

        protected ChooseFolderAction(String key)
        {
            super(key, CSM.getResources(), 1);
            setEnabled(true);
        }

        public void performAction(ActionEvent event)
        {
            File commonDocDir = Application.getUserDataDirectory();
            // The chooser opens at the user data directory each time, not at a previously chosen
            // folder.
            JFileChooser folderChooser = new JFileChooser(commonDocDir);
            String actionName = (String)this.getValue(NAME);
            // Strips a trailing ellipsis for the chooser title, e.g. Choose folder... becomes
            // Choose folder.
            if (actionName.endsWith("...")) {
                actionName = actionName.substring(0, actionName.length() - 3);
            }
            folderChooser.setDialogTitle(actionName);
            folderChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            int result = folderChooser.showOpenDialog(ExportStringsDialog.this);

            // Only an approved choice replaces the earlier one, and the OK state is recomputed.
            if (result == JFileChooser.APPROVE_OPTION) {
                selectedFolder = folderChooser.getSelectedFile();
            }
            updateOkButton();
        }
    }
}
