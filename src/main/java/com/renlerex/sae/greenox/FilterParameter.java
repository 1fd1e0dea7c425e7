package com.renlerex.sae.greenox;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.util.LocalizedString;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.filteringplugin.TotalFilter;
import com.renlerex.saf.plugins.filteringplugin.properties.ClassificationPropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.IdentificationPropertyReference;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Vector;

import javax.swing.table.TableModel;

/**
 * A parameter that selects the components a rule handles with a list of class and property
 * filters, as the filtering view makes them. Include filters of one class must all accept a
 * component; the classes are alternatives; exclude filters take components out.
 * The value is a {@code Vector<ClassAndPropertyFilter>}.
 */
@ExtensionInterface
public class FilterParameter extends ConstraintParameter
{
    static final long serialVersionUID = 4613092734578104513L;

    public FilterParameter(Constraint rule, String nameID)
    {
        super(rule, nameID);
    }

    public FilterParameter(String nameID, LocalizedString displayName,
        LocalizedString displayDescription, Object value)
    {
        super(nameID, displayName, displayDescription, value);
    }

    /**
     * @return an empty filter list
     */
    public Object getDefaultValue()
    {
        return new Vector<ClassAndPropertyFilter>();
    }

    /**
     * Adds the filters of this parameter to the collection.
     */
    @SuppressWarnings("unchecked")
    public void getFilters(Collection filters)
    {
        Object value = getValue();
        if (value instanceof Collection) {
            filters.addAll((Collection) value);
        }
    }

    private Vector<ClassAndPropertyFilter> getFilterList()
    {
        Vector<ClassAndPropertyFilter> filters = new Vector<ClassAndPropertyFilter>();
        getFilters(filters);
        return filters;
    }

    /**
     * @return whether the parameter holds no filters
     */
    public boolean isEmpty()
    {
        return getFilterList().isEmpty();
    }

    /**
     * @return the entity filter made of the filters; with no filters it accepts nothing
     */
    public EntityFilterInterface getFilter()
    {
        return new TotalFilter(getFilterList());
    }

    /**
     * @return the classes that the include filters select
     */
    public Collection<Class<? extends Entity>> getComponentClasses()
    {
        Collection<Class<? extends Entity>> classes = new LinkedHashSet<Class<? extends Entity>>();
        for (ClassAndPropertyFilter filter : getFilterList()) {
            if (filter.getFilterState() == ClassAndPropertyFilter.FilterState.include && filter.getClazz() != null) {
                classes.add(filter.getClazz());
            }
        }
        return classes;
    }

    /**
     * @return the building industry domains that the include filters require
     */
    public Collection<BuildingIndustryDomains> getDomains()
    {
        Collection<BuildingIndustryDomains> domains = new LinkedHashSet<BuildingIndustryDomains>();
        for (ClassAndPropertyFilter filter : getFilterList()) {
            if (filter.getFilterState() == ClassAndPropertyFilter.FilterState.include
                && filter.getPropertyReference() instanceof IdentificationPropertyReference
                && ((IdentificationPropertyReference) filter.getPropertyReference()).getType() == IdentificationType.DOMAIN
                && filter.getOperator() != Operators.NOT_EQUALS && filter.getOperator() != Operators.NONE_OF) {
                Collection<BuildingIndustryDomains> converted = BuildingIndustryDomains.convert(filter.getTargetValue());
                if (converted != null) {
                    domains.addAll(converted);
                }
            }
        }
        return domains;
    }

    /**
     * Sets the value to one filter per class, each requiring one of the domains.
     */
    public void setDefaultClassesWithDisciplines(Class<?>[] classes, BuildingIndustryDomains[] domains)
    {
        Vector<ClassAndPropertyFilter> filters = new Vector<ClassAndPropertyFilter>(classes.length);
        for (Class<?> c : classes) {
            filters.add(createFilter(c, Arrays.asList(domains), null));
        }
        setValue(filters);
    }

    /**
     * Sets the value to one filter that selects the components of the domains.
     */
    public void setDefaulDiscipline(BuildingIndustryDomains[] domains)
    {
        Vector<ClassAndPropertyFilter> filters = new Vector<ClassAndPropertyFilter>(1);
        filters.add(createFilter(Entity.class, Arrays.asList(domains), null));
        setValue(filters);
    }

    /**
     * Makes the filters from the parameters of older rule versions, which chose components with
     * disciplines (an enumeration parameter, or a table parameter with one discipline a row), a
     * classification and a table of classes, disciplines and classification names. Each table row
     * becomes one filter; a column index of -1 means the table has no such column. Without table
     * rows, one filter on the selected disciplines is made. Any of the parameters may be null.
     */
    public void convertFilterValue(ConstraintParameter disciplines, ClassificationParameter classification,
        TableParameter table, int classColumn, int disciplineColumn, int classificationNameColumn)
    {
        Collection<BuildingIndustryDomains> selectedDomains = new ArrayList<BuildingIndustryDomains>();
        if (disciplines != null) {
            Object value = disciplines;
            if (disciplines instanceof EnumerationParameter) {
                value = ((EnumerationParameter) disciplines).getSelectedItems();
            }
            else if (disciplines instanceof TableParameter) {
                TableModel rows = ((TableParameter) disciplines).getTableModel();
                Collection<Object> cells = new ArrayList<Object>();
                for (int row = 0; row < rows.getRowCount(); row++) {
                    cells.add(rows.getValueAt(row, 0));
                }
                value = cells;
            }
            Collection<BuildingIndustryDomains> converted = BuildingIndustryDomains.convert(value);
            if (converted != null && !converted.contains(BuildingIndustryDomains.ANY)) {
                selectedDomains.addAll(converted);
            }
        }
        String classificationName = classification != null && !classification.isNotRequiredValue()
            ? classification.getClassificationName() : null;

        Vector<ClassAndPropertyFilter> filters = new Vector<ClassAndPropertyFilter>();
        TableModel model = table != null ? table.getTableModel() : null;
        int rows = model != null ? model.getRowCount() : 0;
        for (int row = 0; row < rows; row++) {
            Object c = classColumn >= 0 ? model.getValueAt(row, classColumn) : Entity.class;
            if (!(c instanceof Class)) {
                continue;
            }
            Collection<BuildingIndustryDomains> domains = selectedDomains;
            if (disciplineColumn >= 0) {
                Collection<BuildingIndustryDomains> rowDomains =
                    BuildingIndustryDomains.convert(model.getValueAt(row, disciplineColumn));
                if (rowDomains != null && !rowDomains.contains(BuildingIndustryDomains.ANY)) {
                    domains = rowDomains;
                }
            }
            filters.add(createFilter((Class<?>) c, domains, null));
            if (classificationNameColumn >= 0 && classificationName != null) {
                Object name = model.getValueAt(row, classificationNameColumn);
                if (name != null && name.toString().length() > 0) {
                    filters.lastElement().setPropertyReference(new ClassificationPropertyReference(classificationName));
                    filters.lastElement().setOperator(Operators.EQUALS);
                    filters.lastElement().setTargetValue(name.toString());
                    if (!domains.isEmpty()) {
                        filters.add(createFilter((Class<?>) c, domains, null));
                    }
                }
            }
        }
        if (filters.isEmpty() && !selectedDomains.isEmpty()) {
            filters.add(createFilter(Entity.class, selectedDomains, null));
        }
        setValue(filters);
    }

    @SuppressWarnings("unchecked")
    private static ClassAndPropertyFilter createFilter(Class<?> c, Collection<BuildingIndustryDomains> domains,
        ClassAndPropertyFilter.FilterState state)
    {
        ClassAndPropertyFilter filter = new ClassAndPropertyFilter();
        filter.setClazz((Class<? extends Entity>) c);
        if (state != null) {
            filter.setFilterState(state);
        }
        if (!domains.isEmpty()) {
            filter.setPropertyReference(new IdentificationPropertyReference(IdentificationType.DOMAIN));
            filter.setOperator(Operators.ONE_OF);
            filter.setTargetValue(new Vector<BuildingIndustryDomains>(domains));
        }
        return filter;
    }

    @Override
    public ConstraintParameterSettingPanel<FilterParameter> getSettingParameterPanel()
    {
        if (settingPanel == null) {
            settingPanel = new FilterParameterSettingPanel(this);
        }
        return settingPanel;
    }

    public void setSettingParameterPanel(FilterParameterSettingPanel settingPanel)
    {
        this.settingPanel = settingPanel;
    }

    @Override
    public ConstraintParameterTypeEnumeration getType()
    {
        return ConstraintParameterTypeEnumeration.ENTITY_CLASS;
    }

    @Override
    public String getValueAsString()
    {
        StringBuilder text = new StringBuilder();
        for (ClassAndPropertyFilter filter : getFilterList()) {
            if (text.length() > 0) {
                text.append("; ");
            }
            text.append(filter.toString());
        }
        return text.toString();
    }

    /**
     * @return a list of copies of the filters
     */
    @Override
    public Object cloneValue()
    {
        Vector<ClassAndPropertyFilter> copy = new Vector<ClassAndPropertyFilter>();
        for (ClassAndPropertyFilter filter : getFilterList()) {
            copy.add(new ClassAndPropertyFilter(filter));
        }
        return copy;
    }
}
