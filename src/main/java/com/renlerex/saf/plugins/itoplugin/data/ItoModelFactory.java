/*
 * Supplies the model factory with new, empty ItoSettings instances; the calculator, exit and
 * state-change hooks have empty bodies, so createModel is the only behaviour this factory adds.
 */
package com.renlerex.saf.plugins.itoplugin.data;

import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.modelfactory.ModelFactoryPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Defines a plugin to create ItoSettings models.
 * 
 */
@ExtensionInterface
public class ItoModelFactory extends ModelFactoryPlugin<ItoSettings>
{
	@Override
	public ItoSettings createModel()
	{
		return new ItoSettings();
	}

	@Override
	public void setCalculators(IComponent targetComponent)
	{
		// Does nothing
	}

	@Override
	public void exit()
	{
		// Does nothing
	}

	@Override
	public void update(PluginStateChangedEvent event)
	{
		// Does nothing
	}
}
