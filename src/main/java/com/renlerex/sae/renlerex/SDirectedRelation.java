package com.renlerex.sae.renlerex;

import com.renlerex.sae.redox.DirectedRelation;
import com.renlerex.sae.renlerex.res.Res;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.MissingResourceException;

/**
 * Relation that has two entities. There is definite source and target of
 * relation. Name of the relation comes from verb describing action from source
 * to target.
 */
@ExtensionInterface
public class SDirectedRelation extends DirectedRelation {

	/**
	 * Fixed so that stored relations deserialize; changing it breaks reading them.
	 */
	static final long serialVersionUID = 5798672114988563059L;

	/**
	 * Returns the class simple name used to log the relation on screen,
	 * localized when a resource for it exists.
	 * 
	 * @return The localized name of the relation.
	 */
	protected String getLocalizedClassName()
	{
    	String className = getClass().getName();
		// Keeps the text after the last dot, so com.renlerex.sae.renlerex.SCosts gives SCosts; a
		// name with no dot is kept whole.
		String locName = className.substring( Math.max( 0, className.lastIndexOf( "." ) + 1 ) );
        
        // Attempt to get localized version of locName
        String localizedLocName = null;
        try
        {
        	// The simple class name is the resource key; a missing key is ignored and the
        	// unlocalized name is used.
        	localizedLocName = Res.getString( locName );
        }
        catch (MissingResourceException e) { }
        
        // A null from the resource lookup also falls back to the simple class name.
        if (localizedLocName != null)
        	return localizedLocName;
    	else
			return locName;
	}

	/**
	 * Returns display name of relation. To log on screen.
	 */
	@Override
    public String getDisplayName()
    {
		return getLocalizedClassName();
    }
}
