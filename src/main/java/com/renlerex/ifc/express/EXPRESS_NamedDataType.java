/*
 * Adds a name and inheritance marks to the model root. Subclasses write the protected name field
 * directly. clone keeps these values on the copy, so subclasses can build on it.
 */
package com.renlerex.ifc.express;

public class EXPRESS_NamedDataType extends EXPRESS_GenericEntity
{

    private static final long serialVersionUID = -8435052909958731789L;
    protected String name;
    private boolean inherited = false;
    /**
     * No explicit copy in clone, but the shallow copy from super.clone keeps the same reference.
     */
    private EXPRESS_Entity inheritedFrom = null;

    @Override
    public Object clone()
    {
        final EXPRESS_NamedDataType datatype = (EXPRESS_NamedDataType) super.clone();

        datatype.setName(getName());
        datatype.setInherited(isInherited());

        return datatype;
    }

    public String getName()
    {
        return (name);
    }

    public String getNameTitleCase()
    {
        // Upper-cases only the first character, so "ifcWall" becomes "IfcWall"; an empty or null
        // name throws.
        return Character.toUpperCase(getName().charAt(0)) + getName().substring(1);
    }

    public void setName(String name_)
    {
        name = name_;
    }

    public void setInherited(boolean inherited_)
    {
        inherited = inherited_;
    }

    public boolean isInherited()
    {
        return (inherited);
    }

    public void setInheritedFrom(EXPRESS_Entity inheritedFrom_)
    {
        inheritedFrom = inheritedFrom_;
    }

    public EXPRESS_Entity getInheritedFrom()
    {
        return (inheritedFrom);
    }
}
