/*
 * Adds a collection supplied by a subclass to the shared selection held by the SelectionPlugin
 * singleton. Subclasses provide only getIncrement. The label, description and icon come from the
 * plugin's resource bundle. performAction passes the increment to addToSelection on the calling
 * thread.
 */
package com.renlerex.saf.plugins.selectionplugin.actions;

import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.util.Collection;

@ExtensionInterface
public abstract class AddToSelectionAction extends AbstractSafAction
{

	private static final long serialVersionUID = 1L;

	protected AddToSelectionAction(int modifiers)
	{
		super(
			"AddToSelectionAction.NAME",
			"AddToSelectionAction.DESCRIPTION",
			"AddToSelectionAction.ICON",
			SelectionPlugin.getInstance().getResources(),
			modifiers);
	}

	public AddToSelectionAction()
	{
		this(0);
	}

	public abstract Collection getIncrement();

	public void performAction(ActionEvent event)
	{
		SelectionPlugin selectionPlugin = SelectionPlugin.getInstance();
		// getIncrement is called each time the action fires, so the subclass reports the items as
		// they are at that moment.
		selectionPlugin.addToSelection(getIncrement());
	}
}
