/*
 * Column whose value is either a property read through a lazily built
 * PropertySetPropertyReference, or the result of a JavaScript function when the property set name
 * is SCRIPTED_PS_NAME. In that case propertyName holds the script in encrypted form. Changing the
 * set name, the property name or the column class clears the cached reference, so it is rebuilt on
 * next use. The compiled script getter is cached until propertyName changes to different text.
 * Both caches are transient, so they are null after deserialization and are rebuilt on demand.
 */
package com.renlerex.saf.plugins.itoplugin.data;

import com.renlerex.sae.redox.Entity;
import com.renlerex.saf.core.javascript.JavaScriptUtils;
import com.renlerex.saf.plugins.filteringplugin.properties.PropertySetPropertyReference;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collection;

import javax.script.ScriptException;

/**
 * Column that shows the value of a single property reference.
 *
 */
@ExtensionInterface
public final class PropertySetColumn
    extends ItoColumn
{
    /**
     * Marker set name that switches the column into scripted mode; isScripted compares against it.
     */
    final public static String SCRIPTED_PS_NAME = "__SCRIPT:JS";
    private static final long serialVersionUID = 1768549079864653547L;

    /** Pset name or SCRIPTED_PS_NAME */
    private String propertySetName;
    private String propertyName;
    private Class<?> columnClass;
    /**
     * Built on demand by getPsetRef from the three fields, and cleared by every setter that
     * changes one of them.
     */
    private transient PropertySetPropertyReference psetReference;

    /**
     * Compiled form of the script in propertyName, created on the first scripted getValue call.
     */
    private transient ValueGetter scriptGetter = null;

    /**
     * Creates a new PropertySet column.
     *
     * @param propertySetName
     *            Property set name or SCRIPTED_PS_NAME.
     * @param propertyName
     *            Property name or encrypted JavaScript code.
     * @param columnClass
     *            Column class
     */
    public PropertySetColumn(String propertySetName, String propertyName, Class<?> columnClass)
    {
        // A scripted column gets an empty name; otherwise the name joins set and property, so set
        // "Pset_WallCommon" and property "FireRating" give "Pset_WallCommon.FireRating".
        super(SCRIPTED_PS_NAME.equals(propertySetName) ? "" : (propertySetName + '.' + propertyName));

        this.propertySetName = propertySetName;
        this.propertyName = propertyName;
        this.columnClass = columnClass;
        setGrouping(false);
    }

    @Override
    protected ItoColumn createCopy()
    {
        PropertySetColumn column = new PropertySetColumn(propertySetName, propertyName, columnClass);
        copyTo(column);
        return column;
    }

    @Override
    public boolean isScripted()
    {
        return SCRIPTED_PS_NAME.equals(propertySetName);
    }

    public String getPropertySetName()
    {
        return propertySetName;
    }

    public void setPropertySetName(String propertySetName)
    {
        this.propertySetName = propertySetName;
        this.psetReference = null;
    }

    public String getPropertyName()
    {
        return propertyName;
    }

    public void setPropertyName(String propertyName)
    {
        // The getter is only discarded when the script text actually changes, so setting the same
        // text keeps the compiled script.
        if ((scriptGetter != null) && (this.propertyName != null)
            && !this.propertyName.equals(propertyName))
        {
            scriptGetter = null;
        }
        this.propertyName = propertyName;
        this.psetReference = null;
    }

    @Override
    public Class<?> getColumnClass()
    {
        return columnClass;
    }

    public void setColumnClass(Class<?> columnClass)
    {
        this.columnClass = columnClass;
        this.psetReference = null;
    }

    public PropertySetPropertyReference getPsetRef()
    {
        if (psetReference == null)
        {
            psetReference = new PropertySetPropertyReference(propertySetName, propertyName,
                columnClass);
        }
        return psetReference;
    }

    @Override
    public Object getValue(IComponent component)
    {
        // Values of non-text, non-boolean classes come back as raw values: none gives null, one
        // gives that value alone, and two or more give the whole collection. String and Boolean
        // columns use the reference's string form instead.
        if (!getColumnClass().equals(String.class) && !getColumnClass().equals(Boolean.class))
        {
            // The component is cast to Entity, so this path requires every component passed in to
            // be an Entity.
            Collection values = getPsetRef().getValues((Entity)component);
            if (values.size() == 0)
                return null;
            if (values.size() == 1)
                return values.iterator().next();
            return values;
        }
        return getPsetRef().getStringValue(component);
    }

    public interface ValueGetter
    {
        public Object getValue(ItoRow row, ArrayList<IComponent> components);
    }

    @Override
    public Object getValue(ItoColumn column, ItoRow row) throws ScriptException
    {
        if (isScripted())
        {
            // The script sees the row together with the components that getReferredComponents
            // derives from the row's own components.
            ArrayList components = getReferredComponents(column, row, row.getComponents());
            try
            {
                return getScriptValueGetter().getValue(row, components);
            }
            catch (Throwable e)
            {
                // The failure is printed and then rethrown unchanged, so callers still receive the
                // original exception.
                e.printStackTrace();
                throw e;
            }
        }
        else
        {
            // Unscripted columns use the inherited row-level evaluation.
            return super.getValue(column, row);
        }
    }

    private ValueGetter getScriptValueGetter() throws ScriptException
    {
        if (scriptGetter == null)
        {
            // The stored text is decrypted before compiling, and the script must define
            // getValue(row, components) to satisfy the ValueGetter interface.
            String s = JavaScriptUtils.decryptJavaScript(propertyName);
            scriptGetter = JavaScriptUtils
                .getInterface(
                    ValueGetter.class,
                    s,
                    "function getValue(row, components)");
        }
        return scriptGetter;
    }
}
