package com.renlerex.saf.plugins.classificationplugin.ui;

import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.classificationplugin.ClassificationReference;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Editor of classification names for classifications whose components may have several names:
 * the names are chosen from a list (several at a time) in a dialog and written joined by ';'.
 */
@ExtensionInterface
public class MultiClassificationTableCellEditor extends AbstractCellEditor implements ClassificationTableCellEditorInterface
{
    private static final long serialVersionUID = 1L;

    private final Classification classification;

    private final JButton button = new JButton();

    private String value = "";

    public MultiClassificationTableCellEditor(Classification classification)
    {
        this.classification = classification;
        button.setHorizontalAlignment(JButton.LEADING);
        button.addActionListener(e -> {
            NameDialog dialog = showNameDialog(
                ClassificationPlugin.getInstance().getString("ClassificationSettingsDialog.NameSettingDialog.Multi.Title"),
                value, e);
            if (dialog.getButton() == OkCancelDialog.OK) {
                stopCellEditing();
            }
            else {
                cancelCellEditing();
            }
        });
    }

    /**
     * Shows the name dialog; when it ends with OK the chosen names are the editor's value.
     *
     * @param title the dialog title
     * @param names the current names, joined by ';'
     * @param event the event that opened it, to place the dialog
     * @return the closed dialog, whose button tells how it ended
     */
    public NameDialog showNameDialog(String title, String names, EventObject event)
    {
        Component anchor = event != null && event.getSource() instanceof Component ? (Component) event.getSource() : null;
        NameDialog dialog = new NameDialog(anchor != null ? SwingUtilities.getWindowAncestor(anchor) : null, title, names);
        Ui.centerInContainer(dialog, anchor instanceof Container ? (Container) anchor : null);
        dialog.setVisible(true);
        if (dialog.getButton() == OkCancelDialog.OK) {
            value = dialog.getNames();
        }
        return dialog;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object cellValue, boolean isSelected, int row, int column)
    {
        value = cellValue == null ? "" : ClassificationReference.changeSeparators(cellValue.toString(), true);
        button.setText(value);
        return button;
    }

    @Override
    public Object getCellEditorValue()
    {
        return value;
    }

    @Override
    public void refreshDefaults()
    {
    }

    /**
     * Dialog listing the names of the classification; the chosen ones and any typed one make
     * the value.
     */
    public final class NameDialog extends OkCancelDialog
    {
        private static final long serialVersionUID = 1L;

        private final JList<String> list;

        private final JTextField extra = new JTextField();

        private NameDialog(Window owner, String title, String names)
        {
            super(owner, title);
            ClassificationListModel model = new ClassificationListModel(classification,
                ClassificationTableCellEditor.defaultNames(classification));
            list = new JList<>(model);
            List<String> current = new ArrayList<>();
            for (String name : (names == null ? "" : names).split(String.valueOf(ClassificationReference.RENDERER_SEPARATOR))) {
                if (!name.trim().isEmpty()) {
                    current.add(name.trim());
                }
            }
            for (int i = 0; i < model.getSize(); i++) {
                if (current.remove(model.getElementAt(i))) {
                    list.addSelectionInterval(i, i);
                }
            }
            extra.setText(String.join(String.valueOf(ClassificationReference.RENDERER_SEPARATOR), current));
            initialize();
        }

        @Override
        protected JComponent getCustomComponent()
        {
            JPanel panel = new JPanel(new BorderLayout(5, 5));
            panel.add(new JScrollPane(list), BorderLayout.CENTER);
            panel.add(extra, BorderLayout.SOUTH);
            return panel;
        }

        /**
         * @return the chosen names, joined by ';'
         */
        public String getNames()
        {
            List<String> names = new ArrayList<>(list.getSelectedValuesList());
            for (String name : extra.getText().split(String.valueOf(ClassificationReference.RENDERER_SEPARATOR))) {
                if (!name.trim().isEmpty() && !names.contains(name.trim())) {
                    names.add(name.trim());
                }
            }
            return String.join(String.valueOf(ClassificationReference.RENDERER_SEPARATOR), names);
        }
    }
}
