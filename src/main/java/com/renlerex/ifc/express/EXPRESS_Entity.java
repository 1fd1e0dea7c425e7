/*
 * Holds one EXPRESS entity declaration: its name, its supertype and subtype lists, its attributes
 * and rules, flags for abstract, defined, simple and having an id, and a reproduced EXPRESS text.
 * Each collection is created once per instance and handed out directly by its getter, so callers
 * fill it in place.
 */
package com.renlerex.ifc.express;

public class EXPRESS_Entity extends EXPRESS_NamedDataType 
{	
	private EXPRESS_Entity_Vector superEntity = new EXPRESS_Entity_Vector();
	private EXPRESS_Entity_Vector subEntity = new EXPRESS_Entity_Vector();
	private EXPRESS_Attribute_Vector attributes = new EXPRESS_Attribute_Vector();
	private EXPRESS_Rule_Vector entityRules = new EXPRESS_Rule_Vector();
	/**
	 * No initializer, so it starts false until setIsAbstract is called.
	 */
	private boolean isAbstract;
	private boolean isDefined = false;
	private boolean simple = false;
	/**
	 * Starts true, unlike the other flags, so an entity reports an id until setHasId(false).
	 */
	private boolean hasId = true;
	private String reproEXPRESS = "";
	
	static final long serialVersionUID = -4636588570938868257L;
	
	public EXPRESS_Entity()
	{
		super();
	}

	/**
	 * Passing false gives the undefined form that EXPRESS_Entity_Vector.getEntity appends for a
	 * name it does not find.
	 */
	public EXPRESS_Entity(String nameOfNewEntity_, boolean isDefined_)
	{	
		super();
		name = nameOfNewEntity_;
		isDefined = isDefined_;
	}

	/**
	 *
	 * @return Entity name
	 */
	@Override
	public String toString()
	{
		return (name);
	}

	public boolean isAbstract()
	{
		return(isAbstract);
	}

	public void setIsAbstract(boolean isAbstract_)
	{
		isAbstract = isAbstract_;
	}
	
	public EXPRESS_Entity_Vector getSuperEntity()
	{
		return (superEntity);
	}
	
	public EXPRESS_Entity_Vector getSubEntity()
	{
		return (subEntity);
	}
	
	public EXPRESS_Attribute_Vector getAttributes()
	{
		return (attributes);
	}

	public EXPRESS_Rule_Vector getRules()
	{
		return (entityRules);
	}

	/**
	 * One-way: nothing here resets isDefined to false.
	 */
	public void setIsDefined()
	{
		isDefined = true;
	}

	public boolean isDefined()
	{
		return(isDefined);
	}

	public void setSimple(boolean simple_)
	{
		simple = simple_;
	}
		
	public boolean isSimple()
	{
		return(simple);
	}	
	
	public void setReproEXPRESS(String reproEXPRESS_)
	{
		reproEXPRESS = reproEXPRESS_;
	}

	public String getReproEXPRESS()
	{
		return(reproEXPRESS);
	}	

	public void setHasId(boolean hasId_)
	{
		hasId = hasId_;
	}

	public boolean getHasId()
	{
		return(hasId);
	}	
}
