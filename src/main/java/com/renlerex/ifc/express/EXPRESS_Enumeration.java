/*
 * One enumeration item of an EXPRESS type, identified only by its name.
 */
package com.renlerex.ifc.express;

public class EXPRESS_Enumeration extends EXPRESS_NamedDataType
{
	
	private static final long serialVersionUID = -1043610464713369110L;

	public EXPRESS_Enumeration()
	{
		super();
	}

	public EXPRESS_Enumeration(String enumerator_)
	{
		super();
		this.name = enumerator_;
	}
}
