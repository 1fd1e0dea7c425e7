/*
 * Collects the languages to import and three folders: a ruleset folder, a properties folder and a
 * folder for the localized rulesets. Each folder button has its own ChooseFolderAction holding the
 * last approved directory, and the getters return these, or null if none was approved. Language
 * selection and folder choices both recompute OK through updateOkButton, which needs the actions
 * created by getCustomComponent, so the panel must be built before either can fire.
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
public final class ImportStringsDialog
    extends OkCancelDialog
    implements ListSelectionListener
{
    private static final long serialVersionUID = -6813073146476301739L;

    private JList languageList;
    private ChooseFolderAction choosePropertiesFolderAction;
    private ChooseFolderAction chooseRulesetFolderAction;
    private ChooseFolderAction chooseTargetFolderAction;

    public ImportStringsDialog()
    {
        super(CSM.getResources().getString("ImportStringsDialog.Title"));
        // Stays disabled until updateOkButton finds a language and all three folders.
        getOkButton().setEnabled(false);
        initialize();
    }

    private JList getLanguageList()
    {
        // Built lazily on first use; the null check keeps a single list and a single listener
        // registration.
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
        // All conditions must hold; for example two languages with only the ruleset and properties
        // folders set still leaves OK disabled.
        boolean enabled = selectedValues != null &&
            selectedValues.length > 0 &&
            chooseRulesetFolderAction.selectedFolder != null &&
            choosePropertiesFolderAction.selectedFolder != null &&
            chooseTargetFolderAction.selectedFolder != null;
        getOkButton().setEnabled(enabled);
    }

    protected JComponent getCustomComponent()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        // Only the list row has vertical weight 1.0, so extra height goes to it; each row keeps 5
        // pixels below.
        GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0);
        panel.add(new JScrollPane(getLanguageList()), gbc);

        chooseRulesetFolderAction = new ChooseFolderAction("ImportStringsDialog.ChooseRulesetFolderAction");
        JButton chooseRulesetFolderButton = new JButton(chooseRulesetFolderAction);
        gbc.gridy = 1;
        // weighty drops to 0 from this row on; GridBagLayout copies the shared constraints object
        // on each add, so earlier rows keep their values.
        gbc.weighty = 0;
        panel.add(chooseRulesetFolderButton, gbc);

        choosePropertiesFolderAction = new ChooseFolderAction("ImportStringsDialog.ChoosePropertiesFolderAction");
        JButton choosePropertiesFolderButton = new JButton(choosePropertiesFolderAction);
        gbc.gridy = 2;
        panel.add(choosePropertiesFolderButton, gbc);

        // This localized-ruleset folder is what getTargetFolder returns.
        chooseTargetFolderAction = new ChooseFolderAction("ImportStringsDialog.ChooseLocalizedRuleSetFolderAction");
        JButton chooseTargetFolderButton = new JButton(chooseTargetFolderAction);
        gbc.gridy = 3;
        panel.add(chooseTargetFolderButton, gbc);

        return panel;
    }

    public String[] getLanguages()
    {
        // Maps the selected indices to their elements in ascending index order; an empty selection
        // gives an empty array, and a non-String element would fail the cast.
        int[] indices = languageList.getSelectedIndices();
        String[] array = new String[indices.length];
        for (int i = 0; i < indices.length; i++) {
            array[i] = (String)languageList.getModel().getElementAt(indices[i]);
        }
        return array;
    }

    public File getPropertiesFolder()
    {
        // Null until the properties chooser has been approved once.
        return choosePropertiesFolderAction.selectedFolder;
    }

    public File getTargetFolder()
    {
        return chooseTargetFolderAction.selectedFolder;
    }

    public File getRulesetFolder()
    {
        return chooseRulesetFolderAction.selectedFolder;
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
            JFileChooser folderChooser = new JFileChooser(commonDocDir);
            String actionName = (String)this.getValue(NAME);
            // Drops a trailing ... from the action name before using it as the chooser title, e.g.
            // Select folder... gives Select folder.
            if (actionName.endsWith("...")) {
                actionName = actionName.substring(0, actionName.length() - 3);
            }
            folderChooser.setDialogTitle(actionName);
            // Reopens at the last chosen folder, or at the user data directory the first time.
            folderChooser.setCurrentDirectory((selectedFolder == null) ? commonDocDir : selectedFolder);
            folderChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            int result = folderChooser.showOpenDialog(ImportStringsDialog.this);

            // Only an approved choice replaces the earlier one, and the OK state is recomputed.
            if (result == JFileChooser.APPROVE_OPTION) {
                selectedFolder = folderChooser.getSelectedFile();
            }
            updateOkButton();
        }
    }
}
