/*
 * Column of a classification rule table that matches components by their Java class. A component's
 * value is its runtime class, and a rule value that is a class matches that class and every
 * subclass of it. A null rule value or Entity.class acts as a wildcard that matches anything. The
 * complexity of a rule value counts the superclass steps from its class up to Entity.
 */
package com.renlerex.saf.plugins.classificationplugin;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.classificationplugin.listmodels.InfoClassGetter;
import com.renlerex.saf.plugins.externaldataplugin.ColumnDataTypes;
import com.renlerex.saf.plugins.externaldataplugin.ColumnReference;
import com.renlerex.saf.plugins.externaldataplugin.DefaultColumnReference;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.swing.table.TableCellEditor;

/**
 * The component class column of a classification: a rule applies to the components of its
 * class and its subclasses.
 */
@ExtensionInterface
public class ComponentClassificationColumn extends ClassificationColumn
{
    private static final long serialVersionUID = 1L;

    public ComponentClassificationColumn()
    {
        // The display name is read from the plugin's resource strings.
        setName(ClassificationPlugin.getInstance().getString("ComponentClassificationColumn.NAME"));
    }

    /**
     * The class column is edited with the class combo box of the settings dialog.
     */
    @Override
    public TableCellEditor getCellEditor(Classification classification, InfoClassGetter infoClassGetter)
    {
        return null;
    }

    @Override
    public boolean matchesValue(Object object, Object value)
    {
        // A missing rule value or the Entity wildcard accepts any component, even one whose value
        // is not a Class.
        if (value == null || value == Entity.class) {
            return true;
        }
        // Both sides must be classes, and the rule class must be the object's class or one of its
        // supertypes, so a rule on a superclass also matches its subclasses but not the reverse.
        return value instanceof Class && object instanceof Class && ((Class<?>) value).isAssignableFrom((Class<?>) object);
    }

    @Override
    Object getWildcardValue()
    {
        // matchesValue treats this value as matching everything.
        return Entity.class;
    }

    @Override
    public Class<?> getColumnClass()
    {
        return Class.class;
    }

    @Override
    public Object getValue(SEntity entity)
    {
        // The value compared against rules is the runtime class, so an instance of a subclass
        // reports the subclass.
        return entity.getClass();
    }

    /**
     * A subclass is more specific than its superclass.
     */
    @Override
    public int getComplexity(Object value)
    {
        int depth = 0;
        if (value instanceof Class) {
            for (Class<?> c = (Class<?>) value; c != null && c != Entity.class; c = c.getSuperclass()) {
                depth++;
            }
        }
        return depth;
    }

    @Override
    public ColumnReference getColumnReference(int index)
    {
        // The reference describes the column as string data under the key ComponentType, with the
        // column's display name and the given index.
        return new DefaultColumnReference(ColumnDataTypes.STRING, getName(), "ComponentType", index, null);
    }
}
