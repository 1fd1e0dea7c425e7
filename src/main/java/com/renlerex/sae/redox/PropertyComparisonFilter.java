package com.renlerex.sae.redox;

import com.renlerex.util.extensions.ExtensionInterface;

import java.lang.reflect.Field;

/**
 * Superclass for Entity filters that compare the value of a property.
 */
@ExtensionInterface
public abstract class PropertyComparisonFilter
        extends WithClassFilter<Entity>
        implements EntityFilterInterface
{
    static final long serialVersionUID = 8654927134146733276L;

    private String propertyName;
    protected Object value;
    protected boolean calculateValue = false;
    private transient Field cachedField = null;
    private Property property = null;
    
    /**
     * Creates a filter on the "index" property with the value 1,
     * using calculated values.
     */
    public PropertyComparisonFilter()
    {
        super(Entity.class);
        this.propertyName = "index";
        this.value = new Integer(1);
        this.calculateValue = true;
    }
    
    /**
     * Creates filter with custom values.
     * @param propName Property name that the filter will target.
     * @param value Property value for the filter.
     * @param calc True, if the property value should be calculated.
     */
    public PropertyComparisonFilter(String propName, Object value,
                                    boolean calc)
    {
        super(Entity.class);
        this.propertyName = propName;
        this.value = value;
        this.calculateValue = calc;
    }
    
    /**
     * Finds the first field of the entity class whose name matches propertyName and caches it. A
     * miss returns null and is not cached, so the search repeats on every call. The cache is
     * transient and is rebuilt after deserialization.
     */
    protected Field getPropertyField()
    {
        if (this.cachedField == null)
        {
            Field[] fields = Entity.getItemFields(getEntityClass(), true);
            for (int n = 0 ; n < fields.length ; ++n)
            {
                if (fields[n].getName().equals(this.propertyName))
                {
                    this.cachedField = fields[n];
                    break;
                }
            }
        }
        return this.cachedField;
    }
    
    /**
     * The caches are reset only when the name actually changes. propertyName must not be null
     * here.
     */
    public void setProperty(String property)
    {
        if (!this.propertyName.equals(property))
        {
            this.propertyName = property;
            this.cachedField = null;
            this.property = null;
        }
    }
    
    public String getProperty()
    {
        return propertyName;
    }
    
    public void setValue(Object value)
    {
        this.value = value;
    }
    
    public String getValue()
    {
        // value must not be null.
        return this.value.toString();
    }
    
    @Override
    public void setEntityClass(Class c)
    {
        // The cached field and property belong to the previous class, so both are dropped.
        super.setEntityClass(c);
        this.cachedField = null;
        this.property = null;
    }
    
}
