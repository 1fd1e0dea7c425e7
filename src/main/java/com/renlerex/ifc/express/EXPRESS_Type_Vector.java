/*
 * Holds types with case-insensitive lookup that returns the first match or null; unlike entity
 * lookup, it never creates an entry.
 */
package com.renlerex.ifc.express;

import java.util.Vector;

public class EXPRESS_Type_Vector extends Vector<EXPRESS_Type>
{
    private static final long serialVersionUID = -686796288343849907L;

    public EXPRESS_Type checkType(String token)
    {
        EXPRESS_Type type = null;

        for (int i = 0; i < size(); i++)
        {
            type = elementAt(i);
            // Every stored type needs a non-null name, or this comparison throws.
            if (type.getName().equalsIgnoreCase(token))
            {
                return (type);
            }
        }

        return (null);
    }
}
