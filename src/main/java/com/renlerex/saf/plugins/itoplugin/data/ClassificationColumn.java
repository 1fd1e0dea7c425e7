/*
 * Supplies a table column that shows the name or names a component has in a classification, which
 * is found by key through the classification plugin. The header is the classification's localized
 * name if it exists at construction, and the raw key otherwise. Values and the cell editor are
 * looked up on each call, so a classification that becomes available later is used without
 * rebuilding the column. The header is not updated in that case.
 */
package com.renlerex.saf.plugins.itoplugin.data;

import com.renlerex.sae.redox.Entity;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.itoplugin.ItoPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Arrays;

import javax.swing.table.TableCellEditor;

/**
 * An ItoColumn that allows the user to view classifications.
 *
 */
@ExtensionInterface
public final class ClassificationColumn extends ItoColumn
{
    private static final long serialVersionUID = 1L;

    private String classification;
    /**
     * createCopy copies this explicitly, because copyTo only transfers the base-class fields.
     */
    private boolean valuesToOneRow = true;

    private static String toDisplayName(String classification)
    {
        Classification classificationPointer =
            ClassificationPlugin.getInstance().getClassification(classification);
        if (classificationPointer != null) {
            return classificationPointer.getLocalizedName();
        }
        return classification;
    }

    public ClassificationColumn(String classification)
    {
        // The header is fixed here; setClassification later changes the lookup key but not the
        // name.
        super(toDisplayName(classification));
        this.classification = classification;
    }

    @Override
    protected ItoColumn createCopy()
    {
        ClassificationColumn copy = new ClassificationColumn(classification);
        copy.valuesToOneRow = valuesToOneRow;
        copyTo(copy);
        return copy;
    }

    public boolean isValuesToOneRow()
    {
        return valuesToOneRow;
    }

    public void setValuesToOneRow(boolean valuesToOneRow)
    {
        this.valuesToOneRow = valuesToOneRow;
    }

    public String getClassification()
    {
        return classification;
    }

    public void setClassification(String classification)
    {
        this.classification = classification;
    }

    @Override
    public Object getValue(IComponent component)
    {
        Classification classificationPointer =
            ClassificationPlugin.getInstance().getClassification(classification);
        if (classificationPointer != null) {
            if (classificationPointer.isMultiName()) {
                // For multi-name classifications, no names gives the localized Unclassified text
                // and one name gives the bare String. Two or more names give a List, which the
                // base computeValue merges into its value set when it combines a row's components.
                String[] names = classificationPointer.getClassifications((Entity)component);
                if ((names == null) || (names.length == 0)) {
                    return ItoPlugin.getInstance().getString("ClassificationColumn.Unclassified");
                }
                if (names.length == 1) {
                    return names[0];
                }
                return Arrays.asList(names);
            }
            else {
                String name = classificationPointer.getClassification((Entity)component);
                return name != null ? name : ItoPlugin.getInstance().getString(
                    "ClassificationColumn.Unclassified");
            }
        }
        else if ((classification != null) && (classification.length() > 0)) {
            return ItoPlugin.getInstance().getString("ClassificationColumn.NotAvailable",
                classification);
        }
        return null;
    }

    @Override
    public Class<?> getColumnClass()
    {
        return Classification.class;
    }

    @Override
    public TableCellEditor getTableCellEditor()
    {
        Classification classificationPointer =
            ClassificationPlugin.getInstance().getClassification(classification);
        // Without a classification this falls back to the base editor, which returns null and so
        // means the default editor for the column class.
        if (classificationPointer != null) {
            return classificationPointer.getClassificationTableCellEditor();
        }
        return super.getTableCellEditor();
    }
}
