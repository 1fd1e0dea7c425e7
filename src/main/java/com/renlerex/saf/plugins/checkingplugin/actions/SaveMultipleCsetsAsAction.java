/*
 * Saves each rule set selected in the checking view to a new file, running the inherited
 * saveAsModel on a SwingWorker. While the worker runs, the perspective panel shows a wait cursor.
 * The finally block restores the default cursor even if reading the selection or a save throws.
 * saveModelsAs goes through the selection in iteration order and stops at the first save that
 * returns false. reactToPluginEvent narrows the superclass's enabled state to times when only
 * roots are selected.
 */
package com.renlerex.saf.plugins.checkingplugin.actions;

import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.ui.SwingWorker;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.ui.PerspectivePanel;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.checkingplugin.ui.CheckingViewPanel;
import com.renlerex.saf.plugins.modelhandling.actions.SaveAsModelAction;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Collection;

/**
 * An action for saving the selected rulesets to other files.
 *
 * @see SaveAsModelAction
 */
@ExtensionInterface
public class SaveMultipleCsetsAsAction extends SaveAsModelAction<ConstraintModel>
{
	private static final long serialVersionUID = 1L;


	public SaveMultipleCsetsAsAction(CheckingPlugin plugin)
	{
		super(plugin);
	}


	@Override
	public void performAction(ActionEvent e)
	{
		SwingWorker saveAsWorker = new SwingWorker("Save Models as")
		{
			@Override
			public Object construct()
			{
				PerspectivePanel view = Application.getApplication().getPerspective().getPerspectivePanel();

				view.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

				try
				{
					CheckingViewPanel checkingViewPanel =
						(CheckingViewPanel) CheckingPlugin.getInstance().getCheckingView().getViewPanel();

					Collection<ConstraintModel> models = checkingViewPanel.getSelectedRulesets();
					// The window is derived from the event inside the worker's construct method,
					// not before the worker starts.
					saveModelsAs(models, AbstractSafAction.getWindowComponentFromEvent(e));
				}
				finally
				{
					view.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
				return null;
			}
		};

		// Run in a SwingWorker.
		saveAsWorker.start();
	}


	private void saveModelsAs(Collection<ConstraintModel> models, Window window)
	{
		boolean success = true;

		// Unlike the plain save action, every selected model is offered for saving, whether
		// modified or not.
		for (ConstraintModel model : models)
		{
			success = super.saveAsModel(model, window);

			// A false result leaves all later models unsaved. For example, if the first of three
			// fails, none of the other two is offered.
			if (!success)
			{
				return;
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
			// The action is only left enabled when nothing but root entries is selected in the
			// checking view.
			setEnabled(checkingViewPanel.isOnlyRootsSelected());
		}
	}

}
