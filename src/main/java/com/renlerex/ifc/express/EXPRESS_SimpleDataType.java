/*
 * Name-only model item that keeps its own private name and extends the root class directly.
 */
package com.renlerex.ifc.express;

public class EXPRESS_SimpleDataType extends EXPRESS_GenericEntity
{
	private static final long serialVersionUID = 2747374633014639998L;
	
	private String name;
	
	public EXPRESS_SimpleDataType()
	{
		super();
	}

	public EXPRESS_SimpleDataType(String enumerator_)
	{
		super();
		this.name = enumerator_;
	}

	public String getName()
	{
		return name;
	}
}
