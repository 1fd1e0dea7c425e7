/*
 * Named rule attached to a type, holding its kind and text. It keeps the name in the inherited
 * field, so getName and setName agree.
 */
package com.renlerex.ifc.express;

public class EXPRESS_Type_Rule extends EXPRESS_NamedDataType
{
    private static final long serialVersionUID = -8781439949693136294L;

    private String ruleType;
    private String ruleString;

    public EXPRESS_Type_Rule()
    {
        super();
    }

    public EXPRESS_Type_Rule(String ruleName_, String ruleType_)
    {
        name = ruleName_;
        ruleType = ruleType_;
    }

    public String getType()
    {
        return (ruleType);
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
