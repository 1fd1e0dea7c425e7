/*
 * Root of the EXPRESS model classes; it makes every subclass serializable and gives it a public
 * shallow clone.
 */
package com.renlerex.ifc.express;

import java.io.Serializable;

public abstract class EXPRESS_GenericEntity implements Cloneable, Serializable
{
    private static final long serialVersionUID = 2329520674141729408L;

    @Override
    public Object clone()
    {
        try {
            final EXPRESS_GenericEntity genEntity = (EXPRESS_GenericEntity) super.clone();

            return(genEntity);
        }
        catch (CloneNotSupportedException e) {
            // Unreachable in practice: this class implements Cloneable, so the catch only
            // satisfies the checked exception.
            throw new InternalError();
        }
    }
}
