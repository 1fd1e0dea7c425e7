/*
 * Directed relation that links an entity to its DatabaseProperties; its relation name is the name
 * passed to the constructor.
 */
package com.renlerex.sae.database;

import com.renlerex.sae.redox.DirectedRelation;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class HasDatabaseProperties extends DirectedRelation
{
    static final long serialVersionUID = 2921785188534259227L;

    public HasDatabaseProperties(String name)
    {
        setName( name );
    }

    public String getRelationName() { return getName(); }
}
