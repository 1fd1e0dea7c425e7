/*
 * Raw vector of rules searched by exact, case-sensitive name. getRule casts every element, so only
 * EXPRESS_Rule objects may be stored.
 */
package com.renlerex.ifc.express;

import java.util.Vector;

public class EXPRESS_Rule_Vector extends Vector
{
	
	private static final long serialVersionUID = 2594859094992305467L;

	public EXPRESS_Rule getRule (String token)
	{
		boolean notFound = true;		
		EXPRESS_Rule rule = null;

		for(int i = 0;i < size();i++)
		{ 
			rule = ((EXPRESS_Rule)elementAt(i));
			if(rule.getName().equals(token))
			{
				// ends the loop, keeping the matching rule
				i = size();
				notFound = false;
			}
		}
		// On a miss, rule would still hold the last element examined, so it is reset to null after
		// the message is printed to stdout.
		if (notFound == true)
		{
			System.out.println("Error: GetRule: Rule " + token + " not found ");	
			rule = null;	
		}

		return (rule);
	}
}
