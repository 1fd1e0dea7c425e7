/*
 * Narrows the enabled state that the generic open-recommended-files action computes, for rule
 * sets. reactToPluginEvent can only turn the action off, and only after the superclass has left it
 * enabled. For a user for whom isSMCMainUser is true, a current product model is required. Other
 * users need either recommended files or, when a model exists, at least one valid role while no
 * role is active.
 */
package com.renlerex.saf.plugins.checkingplugin.actions;

import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.actions.OpenRecommendedFilesAction;
import com.renlerex.saf.plugins.roleplugin.RolePlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.List;

@ExtensionInterface
public final class OpenRecommendedRuleSetsAction extends OpenRecommendedFilesAction<ConstraintModel>
{

	private static final long serialVersionUID = 1L;


	public OpenRecommendedRuleSetsAction(CheckingPlugin checkingPlugin)
	{
		super(checkingPlugin);
	}


	@Override
	public void reactToPluginEvent(PluginStateChangedEvent event)
	{
		super.reactToPluginEvent(event);
		// A disabled result from the superclass is kept as it is.
		if (isEnabled())
		{
			if (DefaultPlugIn.isSMCMainUser())
			{
				setEnabled(ProductModelHandlingPlugin.getInstance().getCurrentModel() != null);
			}
			else
			{
				boolean model = ProductModelHandlingPlugin.getInstance().isModel();
				boolean containsFiles = false;
				// containsFiles is only computed when a product model exists; otherwise it stays
				// false.
				if (model)
				{
					// The plugin given to the constructor is cast to ModelHandlingPlugin here, so
					// it must be one.
					ModelHandlingPlugin modelHandling = (ModelHandlingPlugin) getPlugin();

					containsFiles = !modelHandling.getOpenRecommendedAction().findRecommendedFiles(false).isEmpty();
				}

				if (ProductModelHandlingPlugin.getInstance().isModel())
				{
					RolePlugin rolePlugin = RolePlugin.getInstance();
					List validRoles = rolePlugin.getValidRoles((ModelHandlingPlugin) getPlugin());
					// Enabled when a model exists, no role is set and at least one valid role is
					// available, or when recommended files are found. For example, a model with no
					// role set and two valid roles enables the action even with no recommended
					// files.
					setEnabled((model && !rolePlugin.isRole() && validRoles.size() > 0) || !((ModelHandlingPlugin) getPlugin()).getOpenRecommendedAction()
						.findRecommendedFiles(false).isEmpty());
				}
				else
				{
					// Without a model, containsFiles is false, so this branch always disables the
					// action.
					setEnabled(containsFiles);
				}
			}
		}
	}
}
