/*
 * Accepts an entity when at least one row of a table parameter describes it, reading the table
 * model again on every call, so rows edited after the filter is built take effect at once. accept
 * scans the rows in order and stops at the first row whose class cell holds a Class the entity is
 * an instance of, and for which typeMatches and classificationMatches both hold. The type cell may
 * hold an AbstractTypeFilter, which decides on its own, or a text matched against the entity's
 * type. The classification cell is matched against the entity's name in the classification
 * selected in the parameter.
 */
package com.renlerex.saf.plugins.checkingplugin.rule.utils;

import com.renlerex.constraints.construction.ConstraintUtils;
import com.renlerex.sae.greenox.ClassificationParameter;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.checkingplugin.rule.utils.typefilter.AbstractTypeFilter;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.swing.table.TableModel;

/**
 * Accepts an entity that meets one row of a table parameter: it is of the row's class, has the
 * row's type and, when a classification column is given, the row's classification name. A
 * column index below zero leaves that condition out.
 */
@ExtensionInterface
public class ComponentTypeAndClassificationFilter implements EntityFilterInterface
{
    private static final long serialVersionUID = 1L;

    private final TableParameter table;
    private final ClassificationParameter classification;
    private final int classColumn;
    private final int typeColumn;
    private final int classificationColumn;

    public ComponentTypeAndClassificationFilter(TableParameter table, ClassificationParameter classification,
        int classColumn, int typeColumn, int classificationColumn)
    {
        this.table = table;
        this.classification = classification;
        this.classColumn = classColumn;
        this.typeColumn = typeColumn;
        this.classificationColumn = classificationColumn;
    }

    @Override
    public boolean accept(Entity entity)
    {
        TableModel model = table.getTableModel();
        // A table with no rows rejects every entity, and a row whose class cell holds no Class
        // object, such as a class name as text, never matches.
        for (int row = 0; row < model.getRowCount(); row++) {
            Object clazz = model.getValueAt(row, classColumn);
            // The class test comes first, so the type and classification lookups run only for rows
            // of the entity's class.
            if (clazz instanceof Class && ((Class<?>) clazz).isInstance(entity)
                && typeMatches(model, row, entity) && classificationMatches(model, row, entity)) {
                return true;
            }
        }
        return false;
    }

    private boolean typeMatches(TableModel model, int row, Entity entity)
    {
        if (typeColumn < 0) {
            return true;
        }
        Object type = model.getValueAt(row, typeColumn);
        // A filter object in the cell, such as a SpaceTypeFilter made by TypeCellEditor, decides
        // alone, and text matching is skipped.
        if (type instanceof AbstractTypeFilter) {
            return ((AbstractTypeFilter) type).accept(entity);
        }
        if (ConstraintUtils.isMatchAnyString(type)) {
            return true;
        }
        // A concrete type text rejects any entity that is not an SEntity; otherwise it is matched,
        // ignoring case, against the type read with getType(false).
        return entity instanceof SEntity
            && ConstraintUtils.isValueIncluded(type.toString(), ((SEntity) entity).getType(false), false);
    }

    private boolean classificationMatches(TableModel model, int row, Entity entity)
    {
        // A null classification parameter turns this condition off, just as a negative column
        // does.
        if (classificationColumn < 0 || classification == null) {
            return true;
        }
        Object name = model.getValueAt(row, classificationColumn);
        if (ConstraintUtils.isMatchAnyString(name)) {
            return true;
        }
        Classification used = classification.getClassification();
        // A row that names a concrete classification fails when the parameter has no
        // classification selected.
        return used != null && ConstraintUtils.isValueIncluded(name.toString(), used.getClassification(entity), false);
    }
}
