/*
 * Replaces the shared selection with a collection supplied by a subclass. Subclasses implement
 * only getIncrement, and resources come from the SelectionPlugin bundle.
 */
package com.renlerex.saf.plugins.selectionplugin.actions;

import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.util.Collection;

@ExtensionInterface
public abstract class SetToSelectionAction extends AbstractSafAction
{

	private static final long serialVersionUID = 1L;

	protected SetToSelectionAction(int acceleratorScreenMask)
	{
		super(
			"SetToSelectionAction.NAME",
			"SetToSelectionAction.DESCRIPTION",
			"SetToSelectionAction.ICON",
			SelectionPlugin.getInstance().getResources(),
			acceleratorScreenMask);
	}

	public SetToSelectionAction()
	{
		this(0);
	}

	public abstract Collection getIncrement();

	public void performAction(ActionEvent event)
	{
		SelectionPlugin selectionPlugin = SelectionPlugin.getInstance();
		// Replaces rather than merges: items outside the increment leave the selection.
		selectionPlugin.setSelection(getIncrement());
	}
}
