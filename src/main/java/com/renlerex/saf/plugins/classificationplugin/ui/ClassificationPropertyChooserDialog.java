package com.renlerex.saf.plugins.classificationplugin.ui;

import com.renlerex.sae.redox.Entity;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationClassificationColumn;
import com.renlerex.saf.plugins.classificationplugin.ClassificationColumn;
import com.renlerex.saf.plugins.classificationplugin.ComponentClassificationColumn;
import com.renlerex.saf.plugins.classificationplugin.PropertyClassificationColumn;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.ClassificationPropertyReference;
import com.renlerex.saf.plugins.filteringplugin.ui.AbstractPropertyChooserPanel;
import com.renlerex.saf.plugins.filteringplugin.ui.PropertyChooserDialog;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Arrays;
import java.util.List;

/**
 * Chooses the property a new classification column reads: the component class, another
 * classification's names or a property of the classified components.
 */
@ExtensionInterface
public class ClassificationPropertyChooserDialog extends PropertyChooserDialog
{
    private static final long serialVersionUID = 1L;

    private final Classification classification;

    private final ClassificationColumn column;

    /**
     * @param title the dialog title
     * @param classification the classification the column is for
     * @param column the column shown first
     */
    public ClassificationPropertyChooserDialog(String title, Classification classification, ClassificationColumn column)
    {
        super(Application.getApplication().getFrame(), title, true, false);
        setTitle(title);
        this.classification = classification;
        this.column = column;
    }

    /**
     * Lists the properties of the classification's classes and selects the column's one.
     */
    public void prepare()
    {
        List<Class<? extends Entity>> classes = Arrays.asList(classification.getClassificationClasses());
        PropertyReference preSelect = column instanceof ComponentClassificationColumn ? null : column.getPropertyReference();
        setClass(classes, preSelect);
    }

    /**
     * @return the column built from the choice, or null if nothing usable is chosen
     */
    public ClassificationColumn getChosenColumn()
    {
        AbstractPropertyChooserPanel panel = getSelectedPanel();
        if (panel instanceof ComponentPanel) {
            return new ComponentClassificationColumn();
        }
        PropertyReference reference = panel.getPropertyReference();
        if (reference == null) {
            return null;
        }
        ClassificationColumn chosen;
        if (reference instanceof ClassificationPropertyReference) {
            chosen = new ClassificationClassificationColumn(((ClassificationPropertyReference) reference).getName());
        }
        else {
            chosen = new PropertyClassificationColumn(reference);
        }
        String name = panel.getNameFieldText();
        if (!name.isEmpty()) {
            chosen.setName(name);
        }
        return chosen;
    }
}
