/*
 * Saves the modified rule sets selected in the checking view on a background SwingWorker.
 * performAction captures the window from the event. The worker then reads the selection and calls
 * saveModels, which saves each model through the inherited saveModel and stops at the first
 * failure. reactToPluginEvent keeps the action enabled only when the superclass allows it and only
 * root entries are selected. isModelEnabled replaces the superclass's model check with one based
 * on the plugin's current model.
 */
package com.renlerex.saf.plugins.checkingplugin.actions;

import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.ui.SwingWorker;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.checkingplugin.ui.CheckingViewPanel;
import com.renlerex.saf.plugins.modelhandling.actions.SaveModelAction;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Iterator;

/**
 * An action for saving selected rulesets.
 *
 * @see SaveModelAction
 */
@ExtensionInterface
public class SaveMultipleCsetsAction extends SaveModelAction<ConstraintModel>
{
	private static final long serialVersionUID = 1L;


	public SaveMultipleCsetsAction(CheckingPlugin plugin)
	{
		super(plugin, true);
	}


	@Override
	public void performAction(ActionEvent e)
	{
		// The window is resolved on the calling thread before the worker starts, so the worker
		// only uses this captured reference.
		final Window window = getWindowComponentFromEvent(e);

		// Save the selected rulesets in a SwingWorker.
		SwingWorker closeWorker = new SwingWorker("Close models")
		{
			@Override
			public Object construct()
			{
				CheckingViewPanel checkingViewPanel =
					(CheckingViewPanel) CheckingPlugin.getInstance().getCheckingView().getViewPanel();

				// The selection is read when the worker runs, not when the action fires.
				Collection<ConstraintModel> models = checkingViewPanel.getSelectedRulesets();

				saveModels(window, models);
				return null;
			}
		};

		// Run in a SwingWorker.
		closeWorker.start();
	}


	/**
	 * Saves each of the given rulesets that has been modified, stopping at the first one that is not saved.
	 */
	private void saveModels(Component component, Collection<ConstraintModel> models)
	{
		Iterator<ConstraintModel> iterator = models.iterator();
		while (iterator.hasNext())
		{
			ConstraintModel model = iterator.next();
			// Unmodified models are skipped silently and never count as a failure.
			if (model.isModified(true))
			{
				// A false result stops the loop, so later models in the collection's iteration
				// order stay unsaved. For example, with three selected models, if the second fails
				// the third is never attempted.
				if (!super.saveModel(model, component))
				{
					//There was something wrong, stop saving other models
					return;
				}
			}
		}
	}


	@Override
	public void reactToPluginEvent(PluginStateChangedEvent event)
	{
		super.reactToPluginEvent(event);

		if (isEnabled())
		{

			CheckingViewPanel checkingViewPanel =
				(CheckingViewPanel) CheckingPlugin.getInstance().getCheckingView().getViewPanel();
			// The superclass result is narrowed to the case where only roots are selected in the
			// checking view.
			setEnabled(checkingViewPanel.isOnlyRootsSelected());
		}
	}


	@Override
	protected boolean isModelEnabled()
	{
		ConstraintModel currentModel = plugin.getCurrentModel();
		// Enabled only for a savable current model with modified parameters while the plugin is
		// not busy; a null current model disables it.
		boolean enabled =
			currentModel != null && currentModel.isSavable()
				&& currentModel.isParametersModified(true)
				&& !plugin.isBusy();

		return enabled;
	}

}
