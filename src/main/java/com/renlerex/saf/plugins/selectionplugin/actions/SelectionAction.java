/*
 * Runs a subclass's actionPerformed on a SwingWorker thread, passing it the SelectionPlugin's
 * current selection. Subclasses implement only actionPerformed and pass their own resource keys,
 * bundle and accelerator modifiers through the constructor.
 */
package com.renlerex.saf.plugins.selectionplugin.actions;

import com.renlerex.sae.ui.SwingWorker;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.ResourceBundle;

@ExtensionInterface
public abstract class SelectionAction extends AbstractSafAction
{

	protected SelectionAction(
		String nameId,
		String infoId,
		String iconId,
		ResourceBundle bundle,
		int acceleratorModifiers)
	{
		super(nameId, infoId, iconId, bundle, acceleratorModifiers);
	}

	public void performAction(final ActionEvent event)
	{
		new SwingWorker("Selection")
		{
			@Override
			public Object construct()
			{
				// The selection is read inside the worker, not when the event fired, and handed
				// over as the entities argument.
				Collection selection = SelectionPlugin.getInstance().getSelection();
				actionPerformed(event, selection);
				return null;
			}
		}.start();
	}

	/**
	 * Action performed with the current selection. Executed in a new thread.
	 */
	public abstract void actionPerformed(ActionEvent event, Collection entities);
}
