package com.renlerex.saf.plugins.checkingplugin.rule.utils;

import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.table.TableModel;

/**
 * Accepts the entities of the classes a rule checks: classes given directly, or the classes (or
 * class names) in one column of a table parameter, read when the filter is created.
 */
@ExtensionInterface
public class CheckedClassesFilter implements EntityFilterInterface
{
    private static final long serialVersionUID = 1L;

    private final Set<Class<?>> classes = new LinkedHashSet<>();

    public CheckedClassesFilter(Class<?>[] classes)
    {
        this.classes.addAll(Arrays.asList(classes));
    }

    public CheckedClassesFilter(Collection<? extends Class<?>> classes)
    {
        this.classes.addAll(classes);
    }

    /**
     * @param table the table parameter
     * @param column the column holding the classes
     */
    public CheckedClassesFilter(TableParameter table, int column)
    {
        TableModel model = table.getTableModel();
        for (int row = 0; row < model.getRowCount(); row++) {
            Object value = model.getValueAt(row, column);
            if (value instanceof Class) {
                classes.add((Class<?>) value);
            }
            else if (value instanceof String) {
                Class<?> clazz = BuildingIndustryDomains.getClass((String) value);
                if (clazz != null) {
                    classes.add(clazz);
                }
            }
        }
    }

    /**
     * @return the accepted classes
     */
    public Set<Class<?>> getClasses()
    {
        return Collections.unmodifiableSet(classes);
    }

    @Override
    public boolean accept(Entity entity)
    {
        for (Class<?> clazz : classes) {
            if (clazz.isInstance(entity)) {
                return true;
            }
        }
        return false;
    }
}
