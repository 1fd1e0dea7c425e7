/*
 * Removes paint from either the current selection or every visible component in the 3D view, the
 * source being fixed at construction. When that source holds no components, it shows an
 * information message instead of calling MaterialPaintActions.removePaint.
 */
package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

@ExtensionInterface
final class RemovePaintAction extends ThreeDViewAction
{
	private static final long serialVersionUID = 1L;

	/**
	 * Chooses both the action's resource name in the constructor and, in performAction, whether
	 * components come from the selection or from the scene's visible set.
	 */
	private final boolean selected;

	RemovePaintAction(ThreeDView view, boolean selected)
	{
		super(
			view,
			selected ? "RemovePaintFromSelectedAction" : "RemovePaintFromVisibleAction",
			1);
		this.selected = selected;
	}

	/**
	 * Removes the paint from selected or visible components.
	 *
	 * @param e The action event.
	 */
	@Override
	public void performAction(ActionEvent e)
	{
		Collection<IComponent> components;
		if(selected)
			components = SelectionPlugin.getInstance().getSelection();
		else
		{
			// Visible components are collected into a new list that the scene model fills.
			components = new ArrayList<IComponent>();
			Java3dPlugin.getInstance().getSceneModel().getVisible(components, true);
		}
		if(components.isEmpty())
		{
			// The modal message is queued with invokeLater, so performAction returns before the
			// dialog blocks.
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					String title = (String)getValue(Action.SHORT_DESCRIPTION);
					// The message key follows the same flag, so the text names the empty source.
					String messageID = selected ?
					"PaintNothingSelected.MESSAGE" : "PaintNothingVisible.MESSAGE";
					String message = Java3dPlugin.getInstance().getString(messageID);
					JOptionPane.showMessageDialog(view.getCanvasPanel(), message, title,
						JOptionPane.INFORMATION_MESSAGE);
				}
			});
		}
		else
			MaterialPaintActions.removePaint(components);
	}
}
