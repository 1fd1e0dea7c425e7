/*
 * Grid-bag panel for editing a classification's name, HTML description and component filters, with
 * each label in column 0 and its editor in column 1. setClassification fills the description and
 * filters from a classification but does not touch the name field. setName switches what is
 * editable and whether the name label has an icon. Every change to the name text calls
 * nameListener, an empty protected hook that subclasses may override.
 */
package com.renlerex.saf.plugins.classificationplugin.ui;

import com.renlerex.icons.Icons;
import com.renlerex.sae.greenox.FilterTablePanel;
import com.renlerex.saf.core.ui.HtmlEditorPanel;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The general parameters of a classification in its settings dialog: name, description and the
 * filters that select the classified components. The dialog adds its own controls from row 5
 * of column 1 and from column 2 on.
 */
@ExtensionInterface
public class ClassificationParametersPanel extends JPanel
{
    private static final long serialVersionUID = 1L;

    private final JLabel nameLabel;

    private final JTextField textField = new JTextField(30);

    private final HtmlEditorPanel descriptionPanel = new HtmlEditorPanel(true, true);

    /**
     * The filter table starts with an empty filter list; setClassification replaces it.
     */
    private final FilterTablePanel filterPanel = new FilterTablePanel(new Vector<ClassAndPropertyFilter>(), null);

    public ClassificationParametersPanel()
    {
        super(new GridBagLayout());
        ClassificationPlugin plugin = ClassificationPlugin.getInstance();
        nameLabel = new JLabel(plugin.getString("ClassificationParametersPanel.Name"));
        // All cells share insets of 5 pixels on the top and left only, so the right and bottom
        // edges get no gap.
        Insets insets = new Insets(5, 5, 0, 0);
        add(nameLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, insets, 0, 0));
        // Only column 1 gets horizontal weight, so the editors widen with the panel while the
        // labels keep their size.
        add(textField, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, insets, 0, 0));
        add(new JLabel(plugin.getString("ClassificationParametersPanel.Description")),
            new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insets, 0, 0));
        descriptionPanel.setPreferredSize(new Dimension(300, 80));
        // The description spans rows 1–2 and the filters span rows 3–4. Their vertical weights of
        // 0.3 and 0.7 split extra height roughly 30 to 70.
        add(descriptionPanel, new GridBagConstraints(1, 1, 1, 2, 1, 0.3, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, insets, 0, 0));
        add(new JLabel(plugin.getString("ClassificationParametersPanel.Filters")),
            new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insets, 0, 0));
        add(filterPanel, new GridBagConstraints(1, 3, 1, 2, 1, 0.7, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, insets, 0, 0));
        // Insert, remove and attribute changes all go to the same hook, so nameListener runs on
        // every keystroke and on setText, which may remove and then insert and so call it twice.
        textField.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void insertUpdate(DocumentEvent e)
            {
                nameListener();
            }

            @Override
            public void removeUpdate(DocumentEvent e)
            {
                nameListener();
            }

            @Override
            public void changedUpdate(DocumentEvent e)
            {
                nameListener();
            }
        });
    }

    /**
     * Called whenever the name changes.
     */
    protected void nameListener()
    {
    }

    /**
     * The name text is read and written through this field directly; setName below sets
     * editability and the icon, not the text.
     */
    public JTextField getTextField()
    {
        return textField;
    }

    public HtmlEditorPanel getDescriptionConditionsJSP()
    {
        return descriptionPanel;
    }

    public FilterTablePanel getFilterPanel()
    {
        return filterPanel;
    }

    /**
     * Shows the description and filters of a classification.
     */
    public void setClassification(Classification classification)
    {
        String description = classification.getDescription();
        // A null description is shown as empty text.
        descriptionPanel.setText(description == null ? "" : description);
        // The table gets a new Vector holding the same filter objects, not the classification's
        // own vector.
        filterPanel.setFilters(new Vector<>(classification.getFilters()));
    }

    /**
     * Sets what can be edited.
     *
     * @param enabled whether the name can be edited
     * @param fileIcon whether the name is shown with the classification file icon
     * @param enableCheckBox whether the description and filters can be edited
     */
    public void setName(boolean enabled, boolean fileIcon, boolean enableCheckBox)
    {
        textField.setEditable(enabled);
        // Without a file icon, the label's icon is cleared.
        nameLabel.setIcon(fileIcon ? Icons.getIcon("/icons/file/classification_16x16.png") : null);
        descriptionPanel.setEditable(enableCheckBox);
        // The filter panel stays enabled only if it already was and enableCheckBox is true, so
        // once it is disabled, a later call with true does not enable it again.
        filterPanel.setEnabled(filterPanel.isEnabled() && enableCheckBox);
    }
}
