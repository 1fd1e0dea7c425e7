package com.renlerex.saf.plugins.checkingplugin.rule.utils.classification;

import com.renlerex.constraints.construction.ConstraintUtils;
import com.renlerex.sae.greenox.ClassificationParameter;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.swing.table.TableModel;

/**
 * Accepts the entities of the given classes whose name in the classification of a parameter is
 * listed in a column of a table parameter. Without a classification or with no listed names,
 * every entity of the classes is accepted.
 */
@ExtensionInterface
public class ClassificationParameterFilter implements EntityFilterInterface
{
    private static final long serialVersionUID = 1L;

    private final Class<?>[] classes;
    private final ClassificationParameter classification;
    private final TableParameter names;
    private final int column;

    public ClassificationParameterFilter(Class<?> clazz, ClassificationParameter classification, TableParameter names)
    {
        this(new Class<?>[] { clazz }, classification, names, 0);
    }

    /**
     * @param classes the accepted classes
     * @param classification the parameter of the classification
     * @param names the table parameter listing the classification names
     * @param column the column of the names
     */
    public ClassificationParameterFilter(Class<?>[] classes, ClassificationParameter classification,
        TableParameter names, int column)
    {
        this.classes = classes;
        this.classification = classification;
        this.names = names;
        this.column = column;
    }

    @Override
    public boolean accept(Entity entity)
    {
        boolean ofClass = false;
        for (Class<?> clazz : classes) {
            ofClass |= clazz.isInstance(entity);
        }
        if (!ofClass) {
            return false;
        }
        Classification used = classification != null ? classification.getClassification() : null;
        TableModel model = names != null ? names.getTableModel() : null;
        if (used == null || model == null || model.getRowCount() == 0) {
            return true;
        }
        String name = used.getClassification(entity);
        for (int row = 0; row < model.getRowCount(); row++) {
            Object pattern = model.getValueAt(row, column);
            if (pattern != null && ConstraintUtils.isValueIncluded(pattern.toString(), name, false)) {
                return true;
            }
        }
        return false;
    }
}
