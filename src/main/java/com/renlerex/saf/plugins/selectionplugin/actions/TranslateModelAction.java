/*
 * Moves whole models by editing their root coordinate system through a TransformDialog.
 * performAction builds one entry per model from getModels, each with a matrix set from the model's
 * current coordinate system, and opens one dialog. translate applies each non-identity delta with
 * 3D rendering stopped, restarts rendering, and refreshes the model and its 3D presentation only
 * when something changed. The dialog field persists between calls, so a second trigger refocuses
 * the open dialog.
 */
package com.renlerex.saf.plugins.selectionplugin.actions;

import com.renlerex.sae.cad.Java3dInterface;
import com.renlerex.sae.geometry.CoordinateSystem;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.saf.plugins.selectionplugin.ui.ContainmentTree;
import com.renlerex.saf.plugins.selectionplugin.ui.TransformDialog;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;

@ExtensionInterface
public abstract class TranslateModelAction extends AbstractSafAction
{
	private static final long serialVersionUID = 1L;

	/**
	 * Keeps the last dialog opened; isVisible decides whether it is reused.
	 */
	private TransformDialog dialog = null;
	private final ContainmentTree parent;

	public TranslateModelAction(final ContainmentTree parent)
	{
		super("TranslateModelAction", SelectionPlugin.getInstance().getResources(), 1);
		this.parent = parent;
	}

	public void performAction(ActionEvent e)
	{
		if ((dialog != null) && dialog.isVisible()) {
			dialog.requestFocus();
			return;
		}

		TransformDialog.ModelAndTransformation[] transformations = createTransformations();

		// An empty model array opens no dialog and leaves any earlier dialog reference in place.
		if (transformations.length > 0) {
			dialog = new TransformDialog(this, transformations);
			Ui.centerInContainer(dialog, parent);
			dialog.setVisible(true);
		}
	}

	public abstract SModel[] getModels();

	private TransformDialog.ModelAndTransformation[] createTransformations()
	{
		SModel[] models = getModels();
		TransformDialog.ModelAndTransformation[] transformations =
			new TransformDialog.ModelAndTransformation[models.length];

		for (int i = 0; i < models.length; i++) {
			TransformationMatrix matrix = new TransformationMatrix();
			CoordinateSystem cs = models[i].getCoordinateSystem();
			// A model without a coordinate system keeps the matrix as newly constructed.
			if (cs != null) {
				matrix.set(cs.getTransformation());
			}

			transformations[i] = new TransformDialog.ModelAndTransformation(models[i], matrix);
		}

		return transformations;
	}

	public void translate(TransformDialog.ModelAndTransformation[] modelAndTransformations, ActionEvent event)
	{
		boolean edited = false;
		try {
			Java3dPlugin.getInstance().stopRendering();

			for (int i = 0; i < modelAndTransformations.length; i++) {

				TransformationMatrix m =
					modelAndTransformations[i].getDeltaTransformation();

				// Identity deltas are skipped, so an unmoved model is neither transformed nor
				// marked modified.
				if (!m.isIdentity()) {

					SModel model = modelAndTransformations[i].getModel();
					// Called first because createTransformations allows a model whose coordinate
					// system is null.
					model.ensureOneRootCoordinateSystem();
					model.getCoordinateSystem().transform(m);
					edited = true;
					model.setModified();
				}
			}
		}
		finally {

			// If a transform throws, edited still reflects the models already moved.
			if (edited) {
				ProductModelHandlingPlugin phPlugin = ProductModelHandlingPlugin.getInstance();
				phPlugin.setModelModified(true);
				SModel currentModel =
					ProductModelHandlingPlugin.getInstance().getCurrentModel();
				phPlugin.updateModel(currentModel, this);
				// The 3D view presents the moved geometry anew, as after an import.
				Java3dInterface.getInstance().createPresentations(Application.getApplication().getFrame(),
					currentModel, GEntity.class);
				Java3dPlugin.getInstance().getGeometryCache().removeDeletedEntries();
			}

			// Outside the edited check, so rendering resumes even when nothing moved or an
			// exception is propagating.
			Java3dPlugin.getInstance().startRendering();
			SelectionPlugin selectionPlugin = SelectionPlugin.getInstance();
			selectionPlugin.showModelLocationDialogIfNeeded(event);
		}
	}
}
