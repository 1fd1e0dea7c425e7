/*
 * Opens a dialog to edit the short name of the model selected in the given containment tree.
 */
package com.renlerex.saf.plugins.selectionplugin.actions;

import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.saf.plugins.selectionplugin.ui.ContainmentTree;
import com.renlerex.saf.plugins.selectionplugin.ui.SetShortNameDialog;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.util.Collection;

/**
 * Action that shows a dialog for setting a model's short name.
 */
@ExtensionInterface
public class SetShortNameAction extends AbstractSafAction
{
	private static final long serialVersionUID = 1L;

	private final ContainmentTree tree;

	public SetShortNameAction(final ContainmentTree tree)
	{
		super("SetShortNameAction", SelectionPlugin.getInstance().getResources(), 1);
		this.tree = tree;
	}

	public void performAction(ActionEvent event)
	{
		// Only SModel user objects are requested from the tree; with none selected, the action
		// returns without showing a dialog.
		Collection selection = tree.getSelectedUserObjects(false, SModel.class);
		if (selection.isEmpty()) {
			return;
		}
		// When several models are selected, only the first one returned by the collection's
		// iterator is edited.
		SModel selectedModel = (SModel) selection.iterator().next();
		SetShortNameDialog dialog =
			new SetShortNameDialog(selectedModel.getShortName(), tree);
		Ui.centerInContainer(dialog, tree);
		dialog.setVisible(true);
	}

}
