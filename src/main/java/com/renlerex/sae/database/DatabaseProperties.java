/*
 * Entity for database properties, found from another entity through a HasDatabaseProperties
 * relation, where the first match is taken.
 */
package com.renlerex.sae.database;

import com.renlerex.sae.redox.Entity;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Properties for the database model
 * 
 */
@ExtensionInterface
public class DatabaseProperties extends Entity
{
    static final long serialVersionUID = 8230811542426494724L;


    @Override
    public void setCalculators()
    {
        // Adds no calculators of its own beyond the superclass's.
        super.setCalculators();
        
    }
}
