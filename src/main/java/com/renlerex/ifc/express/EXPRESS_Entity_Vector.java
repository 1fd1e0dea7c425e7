/*
 * Holds entities with case-insensitive name lookup: getEntity returns a match or appends an
 * undefined placeholder, and checkEntity only searches, returning null on a miss.
 */
package com.renlerex.ifc.express;

import java.util.Vector;

public class EXPRESS_Entity_Vector extends Vector<EXPRESS_Entity>
{
    private static final long serialVersionUID = -7282361067316555837L;

    public EXPRESS_Entity getEntity (String token) {

        for (int i = 0; i < this.size(); i++) {
            final EXPRESS_Entity entity = this.elementAt(i);
            // Every element needs a non-null name; the first case-insensitive match wins.
            if (entity.getName().equalsIgnoreCase(token)) return (entity);
        }

        // Appended at the end, so a later getEntity with the same name finds this object.
        EXPRESS_Entity entity = new EXPRESS_Entity (token, false);
        addElement(entity);

        return(entity);
    }

    public EXPRESS_Entity checkEntity (String token) {
        EXPRESS_Entity entity = null;

        for (int i = 0; i < this.size(); i++) {
            entity = this.elementAt(i);
            if (entity.getName().equalsIgnoreCase(token))
                return (entity);
        }

        return (null);
    }
}
