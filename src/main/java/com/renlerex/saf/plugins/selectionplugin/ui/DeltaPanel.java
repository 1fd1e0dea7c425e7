/*
 * Builds a Swing panel where the user enters a translation and a rotation about a pivot in the XY
 * plane. updateDeltaTransformation combines these into one delta matrix and sets it on every
 * model/transformation pair. Fields and sub-panels are created lazily by their getters and reused,
 * so layout code and value code share the same instances. With exactly one pair, a read-only block
 * also shows that pair's current translation and Z rotation. The pick-points button starts the 3D
 * view's dimension action and registers this panel as listener, and the finished dimension's
 * start-to-end vector fills the move fields.
 */
package com.renlerex.saf.plugins.selectionplugin.ui;

import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.PlugInStateChangedListener;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.Java3dPluginStateChangedEvent;
import com.renlerex.saf.plugins.java3dplugin.dimensioning.Dimension;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.media.j3d.Transform3D;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.vecmath.Vector3d;

/**
 * Panel implementation for the elements (i.e. the text fields and buttons) belonging to one of the transformation panels.
 */
@ExtensionInterface
final class DeltaPanel extends JPanel implements PlugInStateChangedListener
{
	private static final long serialVersionUID = 1L;
	/**
	 * Sub-panels cached by their build methods, so each is created once however often the builder
	 * runs.
	 */
	private JPanel currentPanel = null;
	private JPanel translationPanel = null;
	private JPanel rotationPanel = null;
	/**
	 * Editable translation deltas along X, Y and Z, all starting at 0.
	 */
	private JFormattedTextField moveXTextField = null;
	private JFormattedTextField moveYTextField = null;
	private JFormattedTextField moveZTextField = null;
	/**
	 * Editable rotation delta, read with the angle format; the two fields after it hold the pivot
	 * X and Y in the length format.
	 */
	private JFormattedTextField rotateTextField = null;	
	private JFormattedTextField rotationOriginXTextField = null;
	private JFormattedTextField rotationOriginYTextField = null;	
	/**
	 * Read-only display of the current translation and rotation; these four are created only when
	 * the panel serves a single pair.
	 */
	private JFormattedTextField xTextField = null;
	private JFormattedTextField yTextField = null;
	private JFormattedTextField zTextField = null;
	private JFormattedTextField rotationTextField = null;
	/**
	 * The same computed delta is set on each of these pairs.
	 */
	private final TransformDialog.ModelAndTransformation[] modelAndTransformations;
	/**
	 * Constructor for objects of the class {@link DeltaPanel}.
	 *
	 * @param modelAndTransformations The pairs of models and their transformations this panel applies to.
	 */
	DeltaPanel(TransformDialog.ModelAndTransformation[] modelAndTransformations)
	{
		super(new GridBagLayout());
		this.modelAndTransformations = modelAndTransformations;
		// One constraints object is mutated as rows are added, so each gridy++ moves the next
		// sub-panel one row down in column 0.
		GridBagConstraints gridBagConstraints = new GridBagConstraints(
			0,
			0,
			1,
			1,
			1,
			0.0,
			GridBagConstraints.NORTHWEST,
			GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 10, 0),
			0,
			0);
		// The current-origin block only makes sense for one model, so with several pairs it is
		// left out and its fields stay null.
		if (modelAndTransformations.length == 1)
		{
			add(buildCurrentPanel(), gridBagConstraints);
			gridBagConstraints.gridy++;
		}
		add(buildTranslationPanel(), gridBagConstraints);
		gridBagConstraints.gridy++;
		// Only the last real sub-panel drops the 10-pixel bottom gap.
		gridBagConstraints.insets.bottom = 0;
		add(buildRotationPanel(), gridBagConstraints);
		// The empty filler row takes all extra height, keeping the real sub-panels packed at the
		// top instead of spread out.
		gridBagConstraints.weighty = 1;
		gridBagConstraints.gridy++;
		add(new JPanel(), gridBagConstraints);
		if (modelAndTransformations.length == 1)
			updateFromTransform(modelAndTransformations[0].getTransform());
	}
	/**
	 * Fills the read-only fields from a Transform3D: its translation part and the angle of its
	 * rotation about Z.
	 */
	private void updateFromTransform(Transform3D transform)
	{
		Vector3d t = new Vector3d();
		transform.get(t);
		xField().setValue(new Double(t.x));
		yField().setValue(new Double(t.y));
		zField().setValue(new Double(t.z));
		// Transforming a Vector3d ignores translation, so the image of the unit X axis gives the
		// rotation. For a 90° turn about Z it maps to (0, 1, 0), and atan2(1, 0) gives π/2;
		// results lie in (-π, π].
		Vector3d v = new Vector3d(1, 0, 0);
		transform.transform(v);
		double angle = Math.atan2(v.y, v.x);
		rotationField().setValue(new Double(angle));
	}
	/**
	 * Puts into matrix a rotation by angle about the point (x, y, 0); a zero angle leaves matrix
	 * untouched.
	 */
	private static void rotateAbout(TransformationMatrix matrix, double angle, double x, double y)
	{
		if (angle != 0)
		{
			// With the pivot at the origin no shifting is needed, so a plain Z rotation is enough.
			if (x == 0 && y == 0)
				matrix.rotZ(angle);
			else
			{
				// Shifts the pivot to the origin, rotates, then shifts back, so points at the
				// pivot stay fixed.
				TransformationMatrix m = new TransformationMatrix();
				m.set(new Vector3d(-x, -y, 0));
				matrix.mul(m, matrix);
				m.rotZ(angle);
				matrix.mul(m, matrix);
				m.set(new Vector3d(x, y, 0));
				matrix.mul(m, matrix);
			}
		}
	}
	/**
	 * Updates the delta transformations for the transformation pairs received in the constructor.
	 */
	void updateDeltaTransformation()
	{
		// Each call starts from fresh matrices, so the result depends only on the current field
		// values, not on earlier calls.
		TransformationMatrix rotationMatrix = new TransformationMatrix();
		TransformationMatrix moveMatrix = new TransformationMatrix();
		TransformationMatrix deltaTransformation = new TransformationMatrix();
		// Values are cast to Number. The fields start as Double, and commitEdits keeps the last
		// valid value when parsing fails.
		double xTranslation = ((Number) moveXField().getValue()).doubleValue();
		double yTranslation = ((Number) moveYField().getValue()).doubleValue();
		double zTranslation = ((Number) moveZField().getValue()).doubleValue();
		moveMatrix.setTranslation(new Vector3d(xTranslation, yTranslation, zTranslation));
		double angle = ((Number) rotateField().getValue()).doubleValue();
		double firstPickX = ((Number) rotationOriginXField().getValue()).doubleValue();
		double firstPickY = ((Number) rotationOriginYField().getValue()).doubleValue();
		rotateAbout(rotationMatrix, angle, firstPickX, firstPickY);
		// The delta is the move matrix times the rotation about the pivot; both parts are always
		// combined, even when one is zero.
		deltaTransformation.mul(moveMatrix, rotationMatrix);
		for (TransformDialog.ModelAndTransformation modelAndTransformation : modelAndTransformations)
			modelAndTransformation.setDeltaTransformation(deltaTransformation);
	}
	private JPanel buildCurrentPanel()
	{
		if (currentPanel == null)
		{
			// Labels go in column 0 with no horizontal weight, and fields go in column 1 with
			// weight 1, so only the fields stretch.
			GridBagConstraints label = new GridBagConstraints(
				0,
				0,
				1,
				1,
				0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5),
				0,
				0);
			GridBagConstraints text = new GridBagConstraints(
				1,
				0,
				1,
				1,
				1,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5),
				0,
				0);
			currentPanel = new JPanel(new GridBagLayout());
			String currentOriginText = SelectionPlugin.getInstance().getString(
				"TransformDialog.CURRENT_ORIGIN");
			currentPanel.setBorder(BorderFactory.createTitledBorder(currentOriginText));
			currentPanel.add(new JLabel("X:"), label);
			label.gridy++;
			currentPanel.add(new JLabel("Y:"), label);
			label.gridy++;
			currentPanel.add(new JLabel("Z:"), label);
			label.gridy++;
			// The last row gets a bottom inset of 5 so it does not touch the titled border.
			label.insets.bottom = 5;
			String rotationText = SelectionPlugin.getInstance().getString(
				"TransformDialog.ROTATION");
			currentPanel.add(new JLabel(rotationText + ":"), label);
			currentPanel.add(xField(), text);
			text.gridy++;
			currentPanel.add(yField(), text);
			text.gridy++;
			currentPanel.add(zField(), text);
			text.gridy++;
			text.insets.bottom = 5;
			currentPanel.add(rotationField(), text);
		}
		return currentPanel;
	}
	private JPanel buildTranslationPanel()
	{
		if (translationPanel == null)
		{
			GridBagConstraints label = new GridBagConstraints(
				0,
				0,
				1,
				1,
				0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5),
				0,
				0);
			GridBagConstraints text = new GridBagConstraints(
				1,
				0,
				1,
				1,
				1,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5),
				0,
				0);
			translationPanel = new JPanel(new GridBagLayout());
			// The title switches between singular and plural keys depending on the number of
			// pairs.
			String key = modelAndTransformations.length > 1
									 ? "TransformDialog.MOVE_MODELS"
									 : "TransformDialog.MOVE_MODEL";
			String originText = SelectionPlugin.getInstance().getString(key);
			translationPanel.setBorder(BorderFactory.createTitledBorder(originText));
			translationPanel.add(new JLabel("\u2206 X:"), label);
			label.gridy++;
			translationPanel.add(new JLabel("\u2206 Y:"), label);
			label.gridy++;
			translationPanel.add(new JLabel("\u2206 Z:"), label);
			// Fields are added after all labels; each shares a row with its label because the text
			// constraints keep their own gridy count.
			translationPanel.add(moveXField(), text);
			text.gridy++;
			translationPanel.add(moveYField(), text);
			text.gridy++;
			text.insets.bottom = 5;
			translationPanel.add(moveZField(), text);
			// The button goes on its own row under ΔZ, anchored right at its natural size.
			text.gridy++;
			text.insets.bottom = 5;
			text.gridwidth = 2;
			text.fill = GridBagConstraints.NONE;
			text.anchor = GridBagConstraints.EAST;
			translationPanel.add(new JButton(new PickPointsAction()), text);
		}
		return translationPanel;
	}
	private JPanel buildRotationPanel()
	{
		if (rotationPanel == null)
		{
			GridBagConstraints label = new GridBagConstraints(
				0,
				0,
				1,
				1,
				0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5),
				0,
				0);
			GridBagConstraints text = new GridBagConstraints(
				1,
				0,
				1,
				1,
				1,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5),
				0,
				0);
			rotationPanel = new JPanel(new GridBagLayout());
			// The rotation title also switches between singular and plural keys depending on the
			// number of pairs.
			String
				key =
				modelAndTransformations.length > 1
				? "TransformDialog.ROTATE_MODELS"
				: "TransformDialog.ROTATE_MODEL";
			String rotationOriginText = SelectionPlugin.getInstance().getString(key);
			rotationPanel.setBorder(BorderFactory.createTitledBorder(rotationOriginText));
			String rotationText = SelectionPlugin.getInstance().getString(
				"TransformDialog.ROTATION");
			rotationPanel.add(new JLabel("\u2206 " + rotationText + ":"), label);
			String pivotText = SelectionPlugin.getInstance().getString("TransformDialog.PIVOT_POINT");
			label.gridy++;
			// The pivot label is a heading row with no field beside it.
			rotationPanel.add(new JLabel(pivotText + ":"), label);
			label.gridy++;
			rotationPanel.add(new JLabel("X:"), label);
			label.gridy++;
			label.insets.bottom = 5;
			rotationPanel.add(new JLabel("Y:"), label);
			rotationPanel.add(rotateField(), text);
			// Skips two rows so the pivot X field lines up with its "X:" label past the pivot
			// heading.
			text.gridy += 2;
			rotationPanel.add(rotationOriginXField(), text);
			text.gridy++;
			text.insets.bottom = 5;
			rotationPanel.add(rotationOriginYField(), text);
		}
		return rotationPanel;
	}
	/**
	 * Commits the text being edited in each field, so that its value holds what is shown, and
	 * turns the values into the delta transformations. A text that does not parse keeps the last
	 * valid value.
	 */
	void commitEdits()
	{
		// The current-origin fields are included but may be null when several pairs are shown,
		// hence the null check below.
		JFormattedTextField[] fields = { moveXTextField, moveYTextField, moveZTextField, rotateTextField,
			rotationOriginXTextField, rotationOriginYTextField, xTextField, yTextField, zTextField,
			rotationTextField };
		for (JFormattedTextField field : fields)
		{
			if (field != null)
			{
				try
				{
					field.commitEdit();
				}
				catch (java.text.ParseException e)
				{
					// Setting the value back onto itself redraws the text from the last valid
					// value, discarding the unparseable input.
					field.setValue(field.getValue());
				}
			}
		}
		// The matrices are rebuilt only after every field has committed, so a half-edited field
		// cannot feed a stale value in.
		updateDeltaTransformation();
	}

	private JFormattedTextField moveXField()
	{
		if (moveXTextField == null)
		{
			moveXTextField = new JFormattedTextField(UnitSettingPlugin.getInstance().getLengthFormat());
			moveXTextField.setValue(new Double(0));
			// Only the X field sets columns. Since all three move fields share column 1 of the
			// same grid, this width sets the column's minimum for all of them.
			moveXTextField.setColumns(20);
		}
		return moveXTextField;
	}
	private JFormattedTextField moveYField()
	{
		if (moveYTextField == null)
		{
			moveYTextField = new JFormattedTextField(
				UnitSettingPlugin.getInstance().getLengthFormat());
			moveYTextField.setValue(new Double(0));
		}
		return moveYTextField;
	}
	private JFormattedTextField moveZField()
	{
		if (moveZTextField == null)
		{
			moveZTextField = new JFormattedTextField(UnitSettingPlugin.getInstance().getLengthFormat());
			moveZTextField.setValue(new Double(0));
		}
		return moveZTextField;
	}
	private JFormattedTextField rotateField()
	{
		if (rotateTextField == null)
		{
			rotateTextField = new JFormattedTextField(UnitSettingPlugin.getInstance().getAngleFormat());
			rotateTextField.setValue(new Double(0));
		}
		return rotateTextField;
	}
	private JFormattedTextField rotationOriginXField()
	{
		if (rotationOriginXTextField == null)
		{
			rotationOriginXTextField = new JFormattedTextField(
				UnitSettingPlugin.getInstance().getLengthFormat());
			rotationOriginXTextField.setValue(new Double(0));
		}
		return rotationOriginXTextField;
	}
	private JFormattedTextField rotationOriginYField()
	{
		if (rotationOriginYTextField == null)
		{
			rotationOriginYTextField = new JFormattedTextField(
				UnitSettingPlugin.getInstance().getLengthFormat());
			rotationOriginYTextField.setValue(new Double(0));
		}
		return rotationOriginYTextField;
	}
	private JFormattedTextField xField()
	{
		if (xTextField == null)
		{
			xTextField = new JFormattedTextField(UnitSettingPlugin.getInstance().getLengthFormat());
			// The current-origin fields are display-only; updateFromTransform is what sets their
			// values.
			xTextField.setEditable(false);
			xTextField.setValue(new Double(0));
		}
		return xTextField;
	}
	private JFormattedTextField yField()
	{
		if (yTextField == null)
		{
			yTextField = new JFormattedTextField(UnitSettingPlugin.getInstance().getLengthFormat());
			yTextField.setEditable(false);
			yTextField.setValue(new Double(0));
		}
		return yTextField;
	}
	private JFormattedTextField zField()
	{
		if (zTextField == null)
		{
			zTextField = new JFormattedTextField(UnitSettingPlugin.getInstance().getLengthFormat());
			zTextField.setEditable(false);
			zTextField.setValue(new Double(0));
		}
		return zTextField;
	}
	private JFormattedTextField rotationField()
	{
		if (rotationTextField == null)
		{
			rotationTextField = new JFormattedTextField(UnitSettingPlugin.getInstance().getAngleFormat());
			rotationTextField.setEditable(false);
			rotationTextField.setValue(new Double(0));
		}
		return rotationTextField;
	}
	/**
	 * Reacts only to DimensionDone events from the 3D plugin. Their source is taken as a list of
	 * dimensions, and the last entry is used as the newest; an empty list would throw.
	 */
	@Override
	public void plugInChanged(PluginStateChangedEvent state)
	{
		if (state instanceof Java3dPluginStateChangedEvent
			&& ((Java3dPluginStateChangedEvent) state).getType()
				 == Java3dPluginStateChangedEvent.Type.DimensionDone)
		{
			List<?> list = (List<?>) state.getSource();
			applyDimension((Dimension) list.get(list.size() - 1));
		}
	}
	/**
	 * Clears the dimension's temporary drawing and copies its end-minus-start vector into the move
	 * fields. For example, start (1, 2, 0) and end (4, 6, 0) gives ΔX 3, ΔY 4, ΔZ 0. The deltas
	 * are not recomputed here; that waits for updateDeltaTransformation.
	 */
	private void applyDimension(Dimension dimension)
	{
		if (dimension != null)
		{
			Java3dPlugin j3dPlugin = Java3dPlugin.getInstance();
			j3dPlugin.getSceneModel().removeTemporaryVisualization(dimension.getKey());
			moveXField().setValue(new Double(dimension.getEnd().x - dimension.getStart().x));
			moveYField().setValue(new Double(dimension.getEnd().y - dimension.getStart().y));
			moveZField().setValue(new Double(dimension.getEnd().z - dimension.getStart().z));
		}
	}
	/**
	 * Button action that lets the user pick two points in the 3D view to set the translation.
	 */
	private final class PickPointsAction extends AbstractSafAction
	{
		private static final long serialVersionUID = 1L;
		private PickPointsAction()
		{
			super("PickPointsAction", SelectionPlugin.getInstance().getResources(), 1);
			setEnabled(true);
		}
		@Override
		public void performAction(ActionEvent e)
		{
			Java3dPlugin j3dPlugin = Java3dPlugin.getInstance();
			j3dPlugin.getThreeDView().getThreeDViewToolbar().getDimensionAction().actionPerformed(e);
			j3dPlugin.addPlugInStateChangedListener(DeltaPanel.this);
		}
	}
}
