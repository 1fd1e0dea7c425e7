/*
 * Models one attribute of an EXPRESS entity: its role flags (inverse, optional, self, derive,
 * unique, redefined), its aggregate kind, bounds and parameter, an optional derive rule, the
 * referenced type, and an optional inverse partner and overloaded entity. The type-name accessors
 * build an upper-case name from the referenced type and keep it in transient caches. Changing the
 * type after a first call therefore still returns the old name. isAggregate decides whether the
 * "_VECTOR" suffix is added.
 */
package com.renlerex.ifc.express;

public class EXPRESS_Attribute extends EXPRESS_NamedDataType
{
    private static final long serialVersionUID = 3626848514552030069L;

    private boolean inverse = false;
    private boolean optional = false;
    private boolean self = false;
    private boolean derive = false;
    private boolean unique = false;
    private boolean redefined = false;
    /**
     * Bounds are kept as raw strings; an empty string means no bound was set.
     */
    private String botLimit = "";
    private String topLimit = "";
    /**
     * A non-empty aggregateType or aggregateParameter is what makes isAggregate return true.
     */
    private String aggregateType = "";
    private String deriveRule = "";
    private EXPRESS_Entity overloadedEntity = null;
    private EXPRESS_NamedDataType attributeType = null;
    private EXPRESS_Attribute inverseAttribute = null;
    private String aggregateParameter = "";
    /**
     * False for placeholders that EXPRESS_Attribute_Vector.getAttribute creates for a name it did
     * not find.
     */
    private boolean defined = false;

    /**
     * Null until the first type-name call fills them; being transient, they are not serialized and
     * are rebuilt after deserialization.
     */
    private transient String cachedAttributeType = null;
    private transient String cachedVectorAttributeType = null;

    public EXPRESS_Attribute ()
    {
        super ();
    }

    /**
     * Relies on the implicit super() call and sets the protected name field directly.
     */
    public EXPRESS_Attribute (String name_, boolean isDefined_)
    {
        name = name_;
        defined = isDefined_;
    }

    @Override
    public Object clone()
    {
        // super.clone makes a field-by-field copy, so the type, inverse attribute and overloaded
        // entity stay shared with the original rather than duplicated.
        EXPRESS_Attribute attribute = (EXPRESS_Attribute) super.clone();

        attribute.setName (this.getName());

        if (this.isInherited())
            attribute.setInherited (this.isInherited());

        if (this.isInverse())
            attribute.setInverse();

        if (this.isOptional())
            attribute.setOptional();

        if (this.isSelf())
            attribute.setSelf();

        if (this.isDerive())
            attribute.setDerive();

        attribute.setAggregateType (this.getAggregateType());

        attribute.setBotLimit (this.getBotLimit());

        attribute.setTopLimit (this.getTopLimit());

        attribute.setType (this.getType());

        attribute.setInverseAttribute (this.getInverseAttribute());

        attribute.setAggregateParameter (this.getAggregateParameter());

        attribute.setDefined (this.isDefined());

        attribute.setOverloadedEntity(this.getOverloadedEntity());

        return attribute;
    }

    /**
     *
     * @return Atribute name
     */
    @Override
    public String toString ()
    {
        return(name);
    }

    /**
     * These flag setters only switch a flag on; no method in this class switches one back off.
     */
    public void setInverse ()
    {
        inverse = true;
    }

    public boolean isInverse ()
    {
        return(inverse);
    }

    public void setOptional ()
    {
        optional = true;
    }

    public boolean isOptional ()
    {
        return(optional);
    }

    public void setUnique ()
    {
        unique = true;
    }

    public boolean isUnique ()
    {
        return(unique);
    }

    public void setRedefined ()
    {
        redefined = true;
    }

    public boolean isRedefined ()
    {
        return(redefined);
    }

    public void setSelf ()
    {
        self = true;
    }

    public boolean isSelf ()
    {
        return(self);
    }

    public void setDerive ()
    {
        derive = true;
    }

    public boolean isDerive ()
    {
        return(derive);
    }

    public void setAggregateType (String type_)
    {
        aggregateType = type_;
    }

    public String getAggregateType()
    {
        return (aggregateType);
    }

    public void setBotLimit (String limit_)
    {
        botLimit = limit_;
    }

    public String getBotLimit()
    {
        return (botLimit);
    }

    public void setTopLimit (String limit_)
    {
        topLimit = limit_;
    }

    public String getTopLimit()
    {
        return (topLimit);
    }

    public void setDeriveRule (String deriveRule_)
    {
        deriveRule = deriveRule_;
    }

    public String getDeriveRule()
    {
        return (deriveRule);
    }

    public void setType (EXPRESS_NamedDataType type_)
    {
        attributeType = type_;
    }

    public EXPRESS_NamedDataType getType ()
    {
        return (attributeType);
    }

    public void setInverseAttribute (EXPRESS_Attribute type_)
    {
        inverseAttribute = type_;
    }

    public EXPRESS_Attribute getInverseAttribute ()
    {
        return (inverseAttribute);
    }

    public void setAggregateParameter (String aggregateParameter_)
    {
        aggregateParameter = aggregateParameter_;
    }

    public String getAggregateParameter ()
    {
        return (aggregateParameter);
    }

    public void setDefined (boolean isDefined_)
    {
        defined = isDefined_;
    }

    public boolean isDefined ()
    {
        return(defined);
    }

    public void setOverloadedEntity(EXPRESS_Entity entity_)
    {
        overloadedEntity = entity_;
    }

    public EXPRESS_Entity getOverloadedEntity()
    {
        return(overloadedEntity);
    }

    // Without generics, aggregate attributes use the "_VECTOR" type name.
    public String getAttributeType(boolean useGenerics)
    {
        // Example: type named "IfcLabel" with aggregateType "LIST" gives "IFCLABEL_VECTOR" when
        // useGenerics is false and "IFCLABEL" when it is true; non-aggregates always get the plain
        // name.
        if (!useGenerics && isAggregate()) {
            if (cachedVectorAttributeType == null) {
                String type = getAttributeType();
                cachedVectorAttributeType = type + "_VECTOR";
            }
            return cachedVectorAttributeType;
        } else {
            return getAttributeType();
        }
    }

    // Upper-case name of the attribute's type, cached after the first call.
    public String getAttributeType()
    {
        // getType() and its name must be non-null on the first call, or this throws
        // NullPointerException; later calls return the cache without reading the type again.
        if (cachedAttributeType == null) {
            EXPRESS_NamedDataType attributeEntity = getType();
            String attributeTypeName = attributeEntity.getName();
            cachedAttributeType = attributeTypeName.toUpperCase ();
        }
        return cachedAttributeType;
    }

    /**
     * Check the properties of this attribute, if it could contain an array,
     * AGGREGATE, LIST, etc..
     *
     * @return Return <code>true</code> if this attribute contains multiple values,
     * <code>false</code> otherwise.
     */
    public boolean isAggregate()
    {
        // && binds tighter than ||, so either field alone being non-null and non-empty is enough;
        // for example aggregateParameter "" with aggregateType "SET" gives true.
        return (aggregateParameter != null && !aggregateParameter.isEmpty() || aggregateType != null
            && !aggregateType.isEmpty());
    }

}
