package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.saf.plugins.filteringplugin.ui.PropertyComboBoxPanelCellEditor;

import java.util.Collection;
import java.util.HashSet;

import javax.swing.JTable;

/**
 * Edits the compared properties of {@link ModelComparisonRule}. When the component filter
 * selects exactly one class, that class's properties are offered; otherwise those of every entity.
 */
class ComparedPropertyConstraintCellEditor
    extends PropertyComboBoxPanelCellEditor
{
    private static final long serialVersionUID = 1L;

    private final FilterParameter componentFilter;

    ComparedPropertyConstraintCellEditor(FilterParameter componentFilter)
    {
        this.componentFilter = componentFilter;
    }

    @Override
    protected Class<? extends Entity> getEntityClass(JTable table, int rowIndex, int vColIndex)
    {
        Collection<Class<? extends Entity>> classes =
            new HashSet<Class<? extends Entity>>(componentFilter.getComponentClasses());
        if (classes.size() == 1) {
            return classes.iterator().next();
        }
        return Entity.class;
    }
}
