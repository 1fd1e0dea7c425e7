/*
 * Defines an actor subtype whose role is one of a fixed set of occupant kinds, held in a property
 * bound to the owning instance. Each kind renders itself as localized text rather than its
 * constant name.
 */
package com.renlerex.sae.renlerex;

import com.renlerex.sae.redox.ObjectProperty;
import com.renlerex.sae.renlerex.construction.res.ConstructionRes;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class SOccupant
    extends SActor
{
    //CHECKSTYLE:OFF
    private static final long serialVersionUID = -4460070715354388102L;
    //CHECKSTYLE:ON
    
    //////////////////////////////////////////////////////////////////////////////////////
    /**
     * type constants
     */
    //////////////////////////////////////////////////////////////////////////////////////
    public enum OccupantType
    {
        ASSIGNEE,
        ASSIGNOR,
        LESSEE,
        LESSOR,
        LETTINGAGENT,
        OWNER,
        TENANT,
        USERDEFINED,
        NOTDEFINED;

        @Override
        public String toString()
        {
            // The resource key is built from the constant name, e.g. TENANT looks up
            // "SOccupant.OccupantType.TENANT", so each constant maps to its own key.
            return ConstructionRes.getString("SOccupant.OccupantType." + name());
        }
    }
    
    public ObjectProperty<OccupantType> occupantType = new ObjectProperty<OccupantType>(this);
}
