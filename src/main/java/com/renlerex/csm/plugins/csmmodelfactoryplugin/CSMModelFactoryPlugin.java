package com.renlerex.csm.plugins.csmmodelfactoryplugin;

import com.renlerex.saf.plugins.csetfactoryplugin.CsetFactoryPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Model factory of the ruleset manager. It creates rulesets as the checker's factory does; being a
 * plugin of its own, it is found by its class and its events are told apart from the checker's.
 */
@ExtensionInterface
public class CSMModelFactoryPlugin extends CsetFactoryPlugin
{
}
