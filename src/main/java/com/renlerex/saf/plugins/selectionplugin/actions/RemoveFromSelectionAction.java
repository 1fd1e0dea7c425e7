/*
 * Removes a collection supplied by a subclass from the shared selection held by the
 * SelectionPlugin singleton. Subclasses implement only getIncrement. The name, description and
 * icon come from the plugin's resource bundle. The removal runs synchronously on the thread that
 * fires the action.
 */
package com.renlerex.saf.plugins.selectionplugin.actions;

import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.util.Collection;

@ExtensionInterface
public abstract class RemoveFromSelectionAction extends AbstractSafAction
{
	private static final long serialVersionUID = 1L;

	protected RemoveFromSelectionAction(int modifiers)
	{
		super(
			"RemoveFromSelectionAction.NAME",
			"RemoveFromSelectionAction.DESCRIPTION",
			"RemoveFromSelectionAction.ICON",
			SelectionPlugin.getInstance().getResources(),
			modifiers);
	}

	public RemoveFromSelectionAction()
	{
		this(0);
	}

	public abstract Collection getIncrement();

	public void performAction(ActionEvent e)
	{
		SelectionPlugin selectionPlugin = SelectionPlugin.getInstance();
		// The increment is fetched at action time, so it reflects whatever the subclass reports
		// when the action fires.
		selectionPlugin.removeFromSelection(getIncrement());
	}
}
