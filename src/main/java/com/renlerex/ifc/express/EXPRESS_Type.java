/*
 * Models an EXPRESS type declaration: an underlying type string, member items, aggregate kind and
 * bounds, rules, and a reproduced EXPRESS text. Items may be enumerations, entities, simple data
 * types or other types. The typed addItem overloads limit what this class adds, but getItems
 * returns the live vector, so callers can add any EXPRESS_GenericEntity. setIsAggregate is the
 * only way to mark a type aggregate, and it also records the aggregate kind in the same call.
 */
package com.renlerex.ifc.express;

import java.util.Vector;

public class EXPRESS_Type extends EXPRESS_NamedDataType
{	
	private String type;
	private Vector<EXPRESS_GenericEntity> items = new Vector<>();
	private String reproEXPRESS = "";
	/**
	 * Becomes true only through setIsAggregate and is never reset.
	 */
	private boolean isAggregate = false;
	private String aggregateType = "";
	private String botLimit = "";
	private String topLimit = "";
	private EXPRESS_Rule_Vector typeRules = new EXPRESS_Rule_Vector();

	static final long serialVersionUID = 7152836447733760415L;
	
	public EXPRESS_Type()
	{
		super();
	}

	public EXPRESS_Type(String nameOfNewType_)
	{	
		super();
		name = nameOfNewType_;
	}

	/**
	 *
	 * @return Type name
	 */
	@Override
	public String toString()
	{
		// A type built with the no-argument constructor has no name, so a placeholder text is
		// shown instead of "null".
		return (name != null ? name : "-UNNAMED-TYPE-");
	}

	public void setType(String type_)
	{
		type = type_;
	}

	public String getType()
	{
		return(type);
	}
	
	public void addItem(EXPRESS_Enumeration newEnumerator_)
	{
		items.addElement(newEnumerator_);
	}

	public void addItem(EXPRESS_Entity newEntity_)
	{
		items.addElement(newEntity_);
	}
	
	public void addItem(EXPRESS_SimpleDataType newEntity_)
	{
		items.addElement(newEntity_);
	}

	public void addItem(EXPRESS_Type newEntity_)
	{
		items.addElement(newEntity_);
	}

	public Vector<EXPRESS_GenericEntity> getItems()
	{
		return(items);
	}

	public void setReproEXPRESS(String reproEXPRESS_)
	{
		reproEXPRESS = reproEXPRESS_;
	}

	public String getReproEXPRESS()
	{
		return(reproEXPRESS);
	}	
	
	public void setIsAggregate(String aggregateType_)
	{
		aggregateType = aggregateType_;
		isAggregate = true;
	}
			
	public boolean getIsAggregate()
	{
		return(isAggregate);
	}	
	
	public String getAggregateType()
	{
		return(aggregateType);
	}		

	public void setBotLimit(String limit_)
	{
		botLimit = limit_;
	}
			
	public String getBotLimit()
	{
		return(botLimit);
	}	

	public void setTopLimit(String limit_)
	{
		topLimit = limit_;
	}
			
	public String getTopLimit()
	{
		return(topLimit);
	}	
	
	public EXPRESS_Rule_Vector getRules()
	{				
		return(typeRules);
	}

	public String getNameJavaString()
	{
		String itemNameJavaString = getName();
		// For example, "IfcLabel" becomes "IFCLABEL"; a null name throws NullPointerException.
		itemNameJavaString = itemNameJavaString.toUpperCase();
		
		return (itemNameJavaString);
	}
}
