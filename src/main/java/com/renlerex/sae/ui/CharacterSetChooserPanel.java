package com.renlerex.sae.ui;

import com.renlerex.sae.res.SaeRes;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

/**
 * A combo box of values with a button that opens a list to pick a value from, for example the
 * character sets of a report or the names of spaces.
 */
@ExtensionInterface
public class CharacterSetChooserPanel extends ComboBoxPanel
{
    private static final long serialVersionUID = 1L;

    private final ListModel dialogModel;

    private JList list = null;

    /**
     * @param model the values of the combo box, also listed in the dialog
     * @param editable whether other values can be typed
     */
    public CharacterSetChooserPanel(ListModel model, boolean editable)
    {
        this(model, model, editable);
    }

    /**
     * @param model the values of the combo box
     * @param dialogModel the values listed in the dialog
     * @param editable whether other values can be typed
     */
    @SuppressWarnings("unchecked")
    public CharacterSetChooserPanel(ListModel model, ListModel dialogModel, boolean editable)
    {
        super(editable);
        this.dialogModel = dialogModel;
        for (int i = 0; i < model.getSize(); i++)
        {
            getJComboBox().addItem(model.getElementAt(i));
        }
    }

    @Override
    protected OkCancelDialog createDialog()
    {
        OkCancelDialog dialog = new OkCancelDialog(SaeRes.getString("CharacterSetChooserPanel.Title"))
        {
            private static final long serialVersionUID = 1L;

            @Override
            @SuppressWarnings("unchecked")
            protected JComponent getCustomComponent()
            {
                list = new JList(dialogModel);
                list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                list.setSelectedValue(getSelectedItem(), true);
                JComponent pane = new JScrollPane(list);
                pane.setPreferredSize(new Dimension(250, 300));
                return pane;
            }
        };
        dialog.initialize();
        return dialog;
    }

    @Override
    protected void dialogOkPressed()
    {
        if (list != null && list.getSelectedValue() != null)
        {
            getJComboBox().setSelectedItem(list.getSelectedValue());
        }
    }
}
