/*
 * Non-modal dialog that collects move deltas for one or more models through a DeltaPanel and hands
 * them to TranslateModelAction. Each ModelAndTransformation pairs a model with its transform and a
 * delta matrix that the panel fills. okPressed commits the panel's edits, closes the dialog and
 * runs the translation through a SwingWorker. The panel is detached as a Java3dPlugin state
 * listener both on OK and whenever the dialog is hidden.
 */
package com.renlerex.saf.plugins.selectionplugin.ui;

import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.SwingWorker;
import com.renlerex.saf.core.TipManager;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.saf.plugins.selectionplugin.actions.TranslateModelAction;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;

/**
 * Dialog that provides a user interface for transform operations
 * controlled by the SafActions, such as Translate and Rotate actions.
 * 
 */
@ExtensionInterface
public final class TransformDialog extends OkCancelDialog
{
	private final static long serialVersionUID = 1L;

	private final ModelAndTransformation[] modelAndTransformations;
	private DeltaPanel panel;
	private final TranslateModelAction translateModelAction;

	/**
	 * Holds one model, its transform and a delta matrix owned by this object.
	 */
	public static final class ModelAndTransformation
	{
		private final SModel model;
		private final TransformationMatrix transform;
		private final TransformationMatrix deltaTransformation;

		public
			ModelAndTransformation( SModel theModel, TransformationMatrix transformation )
		{
			model = theModel;
			transform = transformation;
			deltaTransformation = new TransformationMatrix();
		}

		public SModel
			getModel()
		{
			return model;
		}

		public TransformationMatrix
			getTransform()
		{
			return transform;
		}

		public void
			setDeltaTransformation( TransformationMatrix deltaTransformation )
		{
			// Writes into the matrix created in the constructor, so the reference returned by
			// getDeltaTransformation never changes.
			this.deltaTransformation.set( deltaTransformation );
		}

		public TransformationMatrix
			getDeltaTransformation()
		{
			return deltaTransformation;
		}
	}

	public
		TransformDialog( TranslateModelAction translateModelAction,
			ModelAndTransformation[] modelAndTransformations )
	{
		// Plural title when more than one model is moved.
		super( modelAndTransformations.length > 1 ? SelectionPlugin.getInstance().getString(
			"TransformDialog.MOVE_MODELS_TITLE" ) : SelectionPlugin.getInstance().getString(
			"TransformDialog.MOVE_MODEL_TITLE" ) );

		this.translateModelAction = translateModelAction;
		this.modelAndTransformations = modelAndTransformations;

		initialize();
		// Non-modal, so the rest of the UI stays usable while the dialog is open.
		setModal( false );

		addWindowListener( new WindowAdapter()
		{
			@Override
			public void
				windowOpened( WindowEvent evt )
			{
				TipManager.showNextCallout( TransformDialog.this, false );
			}
		} );
	}

	@Override
	protected JComponent
		getCustomComponent()
	{
		// Kept in a field so okPressed and setVisible can commit its edits and detach it as a
		// listener.
		panel = new DeltaPanel( modelAndTransformations );

		return panel;
	}

	@Override
	protected void
		okPressed()
	{
		// Edits are committed before the dialog closes, so the deltas are in place when translate
		// runs.
		panel.commitEdits();
		super.okPressed();

		Java3dPlugin.getInstance().removePlugInStateChangedListener( panel );

		SwingWorker perform = new SwingWorker( "Translate model" )
		{
			@Override
			public Object
				construct()
			{
				// Passes the same array whose deltas the panel edited, with null as the second
				// argument.
				translateModelAction.translate( modelAndTransformations, null );
				return null;
			}
		};
		perform.start();
	}

	@Override
	public void
		setVisible( boolean visible )
	{
		super.setVisible( visible );
		if ( visible == false )
		{
			// Hiding the dialog by any means, including Cancel, detaches the panel from
			// Java3dPlugin state changes.
			Java3dPlugin.getInstance().removePlugInStateChangedListener( panel );
		}
	}
}
