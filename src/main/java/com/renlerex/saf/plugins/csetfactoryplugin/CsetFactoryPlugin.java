package com.renlerex.saf.plugins.csetfactoryplugin;

import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.modelfactory.ModelFactoryPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Model factory of the checking plugin: it creates the rulesets (constraint sets, .cset).
 */
@ExtensionInterface
public class CsetFactoryPlugin extends ModelFactoryPlugin<ConstraintModel>
{
	/**
	 * Every call returns a new, empty ruleset.
	 */
	@Override
	public ConstraintModel createModel()
	{
		return new ConstraintModel();
	}

	/**
	 * Rulesets have no calculated values.
	 */
	@Override
	public void setCalculators(IComponent targetComponent)
	{
	}

	@Override
	public void exit()
	{
	}

	@Override
	public void update(PluginStateChangedEvent event)
	{
	}
}
