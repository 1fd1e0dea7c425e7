package com.renlerex.saf.plugins.checkingplugin.rule;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * A parameter of a rule, named by an identifier that also keys its texts in the rule's bundle.
 */
@ExtensionInterface
public interface RuleParameter
{
    /**
     * @return the identifier of the parameter
     */
    String getNameID();

    /**
     * @param postfix the part of the key after the identifier, such as "NAME"
     * @return the localized text of the parameter for the postfix
     */
    String getString(String postfix);
}
