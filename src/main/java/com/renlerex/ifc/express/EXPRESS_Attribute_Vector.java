package com.renlerex.ifc.express;

import java.util.Vector;

/**
 * Name lookups ignore case and scan from the first element.
 */
public class EXPRESS_Attribute_Vector extends Vector<EXPRESS_Attribute>
{
    private static final long serialVersionUID = -7890643997033504737L;

    /**
     * Positional view built on the first getNthAttribute call. Attributes added later do not
     * appear in it.
     */
    private transient EXPRESS_Attribute[] pfAttributes = null;

  public EXPRESS_Attribute_Vector ()
    {
        super();
    }

    /**
     * Returns the attribute with the given name (case-insensitive),
     * adding a new undefined one if none exists.
     */
    public EXPRESS_Attribute
            getAttribute (String token)
    {
        EXPRESS_Attribute attribute;

        for (int i = 0; i < this.size(); i++)
        {
            attribute = this.elementAt(i);
            if (attribute.getName().equalsIgnoreCase(token))
                return (attribute);
        }

        // No match, so an undefined placeholder is appended. This method therefore never returns
        // null.
        attribute = new EXPRESS_Attribute (token, false);

        this.addElement (attribute);

        return (attribute);
    }

    /**
     * Properly fill cached array of EXPRESS Attributes.
     * Return only those attributes staring with low indexes, skipping
     * the attributes that are both derived and inherited.
     *
     */
    private void initPfAttributes () {

        final int max = size();
        // The array is sized to the full list, so skipped attributes leave null slots at the end.
        // For example, 5 attributes with 2 both derived and inherited fill slots 0 to 2; slots 3
        // and 4 stay null.
        pfAttributes = new EXPRESS_Attribute[max];

        int count = 0;

        for (int i = 0; i < max; i++) {
            final EXPRESS_Attribute attr = this.elementAt(i);
            final boolean derived = attr.isDerive();
            final boolean inherited = attr.isInherited();

            if (derived && inherited) continue;

            pfAttributes[count++] = attr;
        }
    }

    /**
     * n counts kept attributes only. An n at or past size() throws ArrayIndexOutOfBoundsException.
     */
    public EXPRESS_Attribute getNthAttribute (int n) {
        if (pfAttributes == null) initPfAttributes();
        return (pfAttributes[n]);
    }

    /**
     * Same case-insensitive lookup as getAttribute, but it never adds; returns null when absent.
     */
    public EXPRESS_Attribute
            checkAttribute (String token)
    {
        EXPRESS_Attribute attribute;

        for (int i = 0; i < this.size(); i++)
        {
            attribute = this.elementAt(i);
            if (attribute.getName().equalsIgnoreCase(token))
                return (attribute);
        }

        return (null);
    }
}
