package com.renlerex.saf.plugins.checkingplugin.actions;

import com.renlerex.resource.Resource;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.actions.OpenModelAction;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;

/**
 * This action opens selected rule set files and adds the resulting constraint
 * sets to the current product model.
 *
 * @see OpenModelAction
 */
@ExtensionInterface
public final class OpenRuleSetAction extends OpenModelAction<ConstraintModel>
{
	private static final long serialVersionUID = 1L;


	/**
	 * Creates an action for opening a model.
	 *
	 * @param plugin The plugin where the model opened by the action is handled.
	 */
	public OpenRuleSetAction(CheckingPlugin plugin)
	{
		super(plugin);
		// Lets several rule set files be chosen in one go; each one goes through openModel.
		isMultiSelection = true;
		// Disabled until reactToPluginEvent finds a current product model.
		setEnabled(false);
	}


	/**
	 * Loads the given file as a constraint set, adds it to the current product
	 * model if there is one that is not deleted, and marks the product model modified.
	 *
	 * @see com.renlerex.saf.plugins.modelhandling.actions.OpenModelAction#openModel(java.io.File, boolean)
	 */
	@Override
	public ConstraintModel openModel(File file, boolean createDiff)
	{
		ConstraintModel newCset = super.openModel(file, createDiff);

		SModel product = ProductModelHandlingPlugin.getInstance().getCurrentModel();

		// The new set is added only to a live product model, but it is returned to the caller
		// either way.
		if (product != null && !product.isDeleted())
		{
			product.add(newCset);
		}

		// Runs whether or not the set was added to a product model.
		ProductModelHandlingPlugin.getInstance().setModelModified(true);

		return newCset;
	}


	/**
	 * Loads the given resource as a constraint set, adds it to the current product
	 * model if there is one that is not deleted, and marks the product model modified.
	 *
	 * @see com.renlerex.saf.plugins.modelhandling.actions.OpenModelAction#openModel(com.renlerex.resource.Resource, boolean)
	 */
	@Override
	public ConstraintModel openModel(Resource ruleSetResource, boolean createDiff)
	{
		ConstraintModel newCset = super.openModel(ruleSetResource, createDiff);

		SModel product = ProductModelHandlingPlugin.getInstance().getCurrentModel();

		// Same rule as the file variant: a deleted or missing product model does not receive the
		// set.
		if (product != null && !product.isDeleted())
		{
			product.add(newCset);
		}

		ProductModelHandlingPlugin.getInstance().setModelModified(true);

		return newCset;
	}


	@Override
	public void reactToPluginEvent(PluginStateChangedEvent event)
	{
		super.reactToPluginEvent(event);

		if (isEnabled())
		{
			SModel currentModel = ProductModelHandlingPlugin.getInstance().getCurrentModel();
			// This only narrows the superclass state, and additionally requires a current product
			// model to add sets to.
			setEnabled(currentModel != null);
		}
	}
}
