/*
 * Deletes models and entities supplied by a subclass from the current product model after
 * confirmation, working on a SwingWorker thread. When the collection names exactly the models
 * present, the whole current model is closed instead of edited. Otherwise models are deleted first
 * and then the remaining entities, with 3D rendering paused. After that the model handling plugin
 * is told the model changed, the model is closed if no root SModel survives, and the deleted items
 * leave the selection.
 */
package com.renlerex.saf.plugins.selectionplugin.actions;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.ui.SwingWorker;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PerspectiveStatus;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JOptionPane;

@ExtensionInterface
public abstract class RemoveFromModelAction extends AbstractSafAction
{
	private static final long serialVersionUID = 1L;

	private final Component parent;
	/**
	 * Resolved once in the constructor so that starting and ending the progress entry use the same
	 * name.
	 */
	private final String removeProgressName;

	public RemoveFromModelAction(Component parent)
	{
		super(
			"RemoveFromModelAction.NAME",
			"RemoveFromModelAction.DESCRIPTION",
			"RemoveFromModelAction.ICON",
			SelectionPlugin.getInstance().getResources(),
			1);
		this.parent = parent;
		removeProgressName =
			SelectionPlugin.getInstance().getString("RemoveFromModelAction.ProgressName");
	}

	public abstract Collection getIncrement();

	@Override
	public void performAction(ActionEvent event)
	{
		// isEnoughModules is inherited; when it returns false the action does nothing.
		if (isEnoughModules()) {
			removeFromModel();
		}
	}

	private void removeFromModel()
	{
		new SwingWorker("Remove from model")
		{
			@Override
			public Object construct()
			{
				// The increment is fetched once inside the worker, and every later step reuses
				// that same collection.
				Collection increment = getIncrement();
				PerspectiveStatus status = Application.getApplication().getStatus();
				List selectedModels = new ArrayList();
				for (Object x : increment) {
					if (x instanceof SModel) {
						selectedModels.add((SModel) x);
					}
				}
				SModel currentModel = ProductModelHandlingPlugin.getInstance().getCurrentModel();
				if (!selectedModels.isEmpty()) {
					// Gathers all SModel entities of the current model to compare with the
					// selected models.
					Set existingModels = new HashSet();
					Enumeration modelElems = currentModel.getEntities(SModel.class);
					while (modelElems.hasMoreElements()) {
						existingModels.add(modelElems.nextElement());
					}
					// The whole model is closed, with no confirmation dialog, only when the two
					// counts are equal and every selected model exists. For example, selecting
					// both of two models closes the model, while selecting one of two goes on to
					// the delete path.
					if ((existingModels.size() == selectedModels.size())
						&& (existingModels.containsAll(selectedModels))) {
						ProductModelHandlingPlugin.getInstance().getCloseAction().closeModel(
							parent,
							currentModel,
							false);
						return this;
					}
				}
				ResourceBundle bundle = SelectionPlugin.getInstance().getResources();
				String title = bundle.getString("RemoveFromModelAction.DESCRIPTION");
				String message;
				// The prompt text differs when the increment contains models.
				if (!selectedModels.isEmpty()) {
					message = bundle.getString("RemoveFromModelAction.MODEL_CONFIRMATION");
				}
				else {
					message = bundle.getString("RemoveFromModelAction.CONFIRMATION");
				}
				// An empty increment returns without a dialog or any change. Only the OK answer
				// from showConfirmDialog goes on to delete.
				if ((!increment.isEmpty())
					&& (JOptionPane.showConfirmDialog(parent, message, title,
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION)) {
					try {
						// Progress starts with a total of 0. It is ended only after the finally
						// block, on the delete path.
						status.startProgress(removeProgressName, 0);
						Java3dPlugin.getInstance().stopRendering();
						boolean productModelEdited = false;
						// Models are deleted in their own pass before any other entity is touched.
						for (Object x : increment) {
							if (x instanceof SModel) {
								((SModel) x).delete();
								productModelEdited = true;
							}
						}
						for (Object x : increment) {
							if (!(x instanceof Entity)) {
								continue;
							}
							Entity entity = (Entity) x;
							Model model = entity.getModel();
							// Items that already report themselves deleted are skipped rather than
							// deleted a second time.
							if (!entity.isDeleted()) {
								// An SEntity that belongs to an SModel is removed through
								// deleteImportedEntity; any other entity uses its own delete.
								if ((model instanceof SModel) && (entity instanceof SEntity)) {
									((SModel) model).deleteImportedEntity(
										(SEntity) entity,
										true);
								}
								else {
									entity.delete();
								}
								productModelEdited = true;
							}
						}
						if (productModelEdited) {
							SModel root = currentModel.find(SModel.class);
							if (root != null) {
								root.setModified();
							}
						}
					}
					catch (Exception ex) {
						// The failure is printed and not rethrown, so the finally block and the
						// selection update below still run.
						ex.printStackTrace();
					}
					finally {
						// The current model is fetched again here rather than reusing
						// currentModel. It is marked modified and updated even when nothing was
						// deleted.
						SModel updatedModel =
							ProductModelHandlingPlugin.getInstance().getCurrentModel();
						ProductModelHandlingPlugin.getInstance().setModelModified(true);
						ProductModelHandlingPlugin.getInstance().updateModel(
							updatedModel,
							this);

						SModel root = updatedModel.find(SModel.class);
						// When no SModel root remains, the model is closed and rendering is not
						// restarted. Otherwise the root is marked modified and rendering resumes.
						if (root == null) {
							ProductModelHandlingPlugin.getInstance().getCloseAction().closeModel(
								parent,
								updatedModel,
								true);
						}
						else {
							root.setModified();
							Java3dPlugin.getInstance().startRendering();
						}
						Java3dPlugin.getInstance().getGeometryCache().removeDeletedEntries();
					}
					SelectionPlugin.getInstance().removeFromSelection(increment);
				}
				else {
					// Reached when the increment is empty or the dialog is not confirmed, so the
					// selection update and endProgress are skipped.
					return this;
				}

				status.endProgress(removeProgressName);

				return null;
			}
		}.start();
	}
}
