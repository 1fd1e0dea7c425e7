/*
 * Supplies an editable combo box for the name column of a classification's rules, filled with the
 * names in the first column of the classification's default data through a
 * ClassificationListModel. The table editor gets its model once, when it is constructed. A
 * separate combo box for use outside a table is built on first request and cached; refreshDefaults
 * drops that cache so the next getComboBox call reads the default data again.
 */
package com.renlerex.saf.plugins.classificationplugin.ui;

import com.renlerex.sae.ui.ComboBoxPanelCellEditor;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * Editable combo box editor of classification names, offering the names in use.
 */
@ExtensionInterface
public class ClassificationTableCellEditor extends ComboBoxPanelCellEditor implements ClassificationTableCellEditorInterface
{
    private static final long serialVersionUID = 1L;

    private final Classification classification;

    private JComboBox<String> comboBox;

    public ClassificationTableCellEditor(Classification classification)
    {
        // The names are read here, once, so rows added to the default data later are not offered
        // by this table editor.
        this(classification, new ClassificationListModel(classification, defaultNames(classification)));
    }

    private ClassificationTableCellEditor(Classification classification, ClassificationListModel model)
    {
        super(model, model, true);
        this.classification = classification;
    }

    /**
     * Skips rows that are empty or whose first cell is null, e.g. rows ["A", …], [], [null, …],
     * ["B"] give {"A", "B"}; MultiClassificationTableCellEditor reuses it for its name list.
     */
    static String[] defaultNames(Classification classification)
    {
        Vector<String> names = new Vector<>();
        for (Vector<Object> row : classification.getDefaultData()) {
            if (row.size() > 0 && row.get(0) != null) {
                names.add(row.get(0).toString());
            }
        }
        return names.toArray(new String[names.size()]);
    }

    @Override
    public void refreshDefaults()
    {
        // Clearing the cache is the whole refresh: the combo box is rebuilt lazily on the next
        // call.
        comboBox = null;
    }

    /**
     * @return a combo box with the names, for choosing a name outside a table
     */
    public JComponent getComboBox()
    {
        if (comboBox == null) {
            ClassificationListModel model = new ClassificationListModel(classification, defaultNames(classification));
            Vector<String> names = new Vector<>();
            // The combo box gets a copy of the model's entries taken at build time, not the model
            // itself.
            for (int i = 0; i < model.getSize(); i++) {
                names.add(model.getElementAt(i));
            }
            comboBox = new JComboBox<>(names);
            comboBox.setEditable(true);
        }
        return comboBox;
    }
}
