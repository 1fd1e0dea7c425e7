/*
 * Named rule holding a type string, its text, and the attributes it constrains. getName returns
 * ruleName, not the inherited name field, so setName does not change what getName reports.
 */
package com.renlerex.ifc.express;

public class EXPRESS_Rule extends EXPRESS_NamedDataType
{
	private String ruleName;
	private String ruleType;
	private String ruleString;
	private EXPRESS_Attribute_Vector ruledAttributes = new EXPRESS_Attribute_Vector();

	private static final long serialVersionUID = 3789036237781457603L;
	
	public EXPRESS_Rule()
	{
		super();
	}

	/**
	 * Leaves the inherited name field null; only ruleName is used for lookup.
	 */
	public EXPRESS_Rule(String ruleName_, String ruleType_)
	{
		this.ruleName = ruleName_;
		this.ruleType = ruleType_;
	}

	public void addRuledAttribute(EXPRESS_Attribute attribute_)
	{
		ruledAttributes.addElement(attribute_);
	}
	
	@Override
	public String getName()
	{
		return (ruleName);
	}

	public String getType()
	{
		return (ruleType);
	}

	public EXPRESS_Attribute_Vector getRuledAttributes()
	{
		return (ruledAttributes);
	}

	public void setRule(String rule_)
	{
		ruleString = rule_;
	}

	public String getRule()
	{
		return (ruleString);
	}
}
