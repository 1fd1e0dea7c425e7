/*
 * Edits the filter list of a filter parameter in a filter table panel. The panel is filled with
 * copies of the parameter's filters. Each table change writes a new vector of the panel's filters
 * back into the parameter and notifies listeners. updateValue and cancel push copies the other
 * way, so the panel always works on its own filter objects, not on those in the parameter value.
 */
package com.renlerex.sae.greenox;

import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.saf.plugins.modelhandling.ui.ClassSelectionDialog;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.util.Collection;
import java.util.Vector;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * A panel to set the filters of a {@link FilterParameter}: a {@link FilterTablePanel} whose
 * edits are written back into the parameter.
 */
@ExtensionInterface
public class FilterParameterSettingPanel extends ConstraintParameterSettingPanel<FilterParameter>
{
    private FilterTablePanel filterTablePanel;

    /** Whether type classes can be chosen in the filters. */
    private boolean includeType = false;

    public FilterParameterSettingPanel(FilterParameter parameter)
    {
        super(parameter);
    }

    /**
     * Lets type classes be chosen as well; call it before the value component is shown.
     */
    public void setIncludeType(boolean includeType)
    {
        // Read only in createValueComponent, so a change made after the component exists has no
        // effect on it.
        this.includeType = includeType;
    }

    public FilterTablePanel getFilterTablePanel()
    {
        // The cast relies on createValueComponent having returned the filter table panel as the
        // value component.
        return (FilterTablePanel) getValueComponent();
    }

    @Override
    protected Component createValueComponent()
    {
        filterTablePanel = new FilterTablePanel(copyFilters(parameter.getValue()), null,
            ClassSelectionDialog.ContainerOption.All_Containers, includeType);
        filterTablePanel.addTableModelListener(new TableModelListener()
        {
            @Override
            public void tableChanged(TableModelEvent e)
            {
                parameter.setValue(new Vector<ClassAndPropertyFilter>(filterTablePanel.getFilters()));
                notifyParameterChange();
            }
        });
        return filterTablePanel;
    }

    @Override
    protected void updateValue(Object newValue)
    {
        // filterTablePanel is set only once createValueComponent has run, so this must not be
        // reached before then.
        filterTablePanel.setFilters(copyFilters(newValue));
    }

    @Override
    public void cancel()
    {
        super.cancel();
        // After the base cancel, reloads the panel from the parameter's current value, which drops
        // the edits shown in the table.
        updateValue(parameter.getValue());
    }

    @Override
    public int getLayoutFillPolicy()
    {
        return GridBagConstraints.BOTH;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        if (filterTablePanel != null) {
            filterTablePanel.setEnabled(enabled);
        }
    }

    private static Vector<ClassAndPropertyFilter> copyFilters(Object value)
    {
        Vector<ClassAndPropertyFilter> filters = new Vector<ClassAndPropertyFilter>();
        if (value instanceof Collection) {
            for (Object filter : (Collection<?>) value) {
                // Each element must be a ClassAndPropertyFilter for the cast. A value that is not
                // a collection, null included, gives an empty list.
                filters.add(new ClassAndPropertyFilter((ClassAndPropertyFilter) filter));
            }
        }
        return filters;
    }
}
