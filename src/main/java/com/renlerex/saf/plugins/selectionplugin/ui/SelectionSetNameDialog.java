/*
 * Edits a selection set name in an OK/Cancel dialog and checks the OK button again on every change
 * to the text field. The names of the other sets are copied at construction, and the edited name
 * is dropped from that copy so that keeping the current name stays allowed. Callers read the
 * trimmed result through getSelectionSetName.
 */
package com.renlerex.saf.plugins.selectionplugin.ui;

import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.sae.redox.SelectionSet;
import com.renlerex.sai.pmi.IComponent;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Asks for the name of a selection set. OK is enabled only for a name that is not empty and not
 * taken by another set.
 */
class SelectionSetNameDialog extends OkCancelDialog
{
    private static final long serialVersionUID = 1L;

    private final JTextField nameField = new JTextField(25);

    private final Collection<String> takenNames;

    SelectionSetNameDialog(String name, String title, Collection<String> takenNames)
    {
        super(Application.getApplication().getFrame(), title);
        // The copy keeps the remove below from changing the caller's collection.
        this.takenNames = new ArrayList<>(takenNames);
        // Renaming "Walls" among sets "Walls" and "Doors" leaves only "Doors" taken, so "Walls"
        // stays valid. This removes one occurrence only, so a name listed twice stays blocked.
        this.takenNames.remove(name);
        nameField.setText(name);
        // All three callbacks call updateOk, so typing, deleting and attribute changes all check
        // the name again.
        nameField.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void insertUpdate(DocumentEvent e)
            {
                updateOk();
            }

            @Override
            public void removeUpdate(DocumentEvent e)
            {
                updateOk();
            }

            @Override
            public void changedUpdate(DocumentEvent e)
            {
                updateOk();
            }
        });
        initialize();
        // This first check runs after initialize, so the starting name decides the OK state before
        // any typing.
        updateOk();
    }

    SelectionSetNameDialog(String name, String title, SelectionSet<IComponent>[] sets)
    {
        this(name, title, names(sets));
    }

    private static Collection<String> names(SelectionSet<IComponent>[] sets)
    {
        Collection<String> names = new ArrayList<>();
        for (SelectionSet<IComponent> set : sets) {
            names.add(set.getName());
        }
        return names;
    }

    private void updateOk()
    {
        String name = getSelectionSetName();
        // The trimmed text is checked: "  " is empty and " Doors " becomes "Doors", so both
        // disable OK. contains compares with String.equals, so "doors" is not taken when "Doors"
        // is.
        getOkButton().setEnabled(!name.isEmpty() && !takenNames.contains(name));
    }

    @Override
    protected JComponent getCustomComponent()
    {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.add(new JLabel(SelectionPlugin.getInstance().getString("SelectionSetNameDialog.Name")), BorderLayout.WEST);
        panel.add(nameField, BorderLayout.CENTER);
        return panel;
    }

    /**
     * @return the entered name, trimmed
     */
    String getSelectionSetName()
    {
        return nameField.getText().trim();
    }
}
