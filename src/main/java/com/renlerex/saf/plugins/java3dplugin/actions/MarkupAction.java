/*
 * Lets the user draw markups over a 3D view. Freehand strokes, arrows, lines, ellipses and clouds
 * are dragged on a picked plane, text and images are placed by clicking, and stamps show a picked
 * point's coordinates or a picked component's properties. processMouseEvent routes each event by
 * the current Type: a press picks the drawing plane into planePoint and planeNormal, drags append
 * to points and redraw a preview under the temporary key, and a release turns the points into a
 * keyed, undoable visualization. Clicks for stamps, images and text set up a plane and hand the
 * dialog or geometry work to the event queue. The floating ToolbarDialog's toggles set
 * currentType, and a static selected entity lets a finished markup be dragged elsewhere or
 * deleted.
 */
package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.icons.Icons;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.GlobalCoordinateSettings;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.ui.AbstractToggleAction;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.settings.Setting;
import com.renlerex.saf.core.settings.SettingChangeListener;
import com.renlerex.saf.core.ui.Grip;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.java3dplugin.Camera;
import com.renlerex.saf.plugins.java3dplugin.ClipPlane;
import com.renlerex.saf.plugins.java3dplugin.J3DUtils;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.SceneModel;
import com.renlerex.saf.plugins.java3dplugin.dimensioning.SnappingEdge;
import com.renlerex.saf.plugins.java3dplugin.dimensioning.SnappingObject;
import com.renlerex.saf.plugins.java3dplugin.dimensioning.SnappingPoint;
import com.renlerex.saf.plugins.java3dplugin.dimensioning.SnappingPointOnEdge;
import com.renlerex.saf.plugins.java3dplugin.ui.CanvasPanel;
import com.renlerex.saf.plugins.java3dplugin.ui.ImageDialog;
import com.renlerex.saf.plugins.java3dplugin.ui.InfoPopupData;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.entities.LineArrayEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.PolygonEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.TextEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.VisualizationEntity;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.media.j3d.Transform3D;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Each finished markup is a visualization whose user data is its key; undo, Delete and remove-all
 * take markups out of the scene model by that key or by its prefix.
 */
@ExtensionInterface
public final class MarkupAction extends PointingBehaviorAction {
	private static final long serialVersionUID = 1L;
	/**
	 * Starts in select mode; ChangeMarkupAction toggles overwrite it, and processMouseEvent
	 * branches on it for every event.
	 */
	private MarkupAction.Type currentType = MarkupAction.Type.SelectMarkup;
	/**
	 * Shared between the toolbar and the context menu built in addMenuActions.
	 */
	private final MarkupAction.RemoveAllMarkupsAction removeAllMarkupsAction =
			new MarkupAction.RemoveAllMarkupsAction();
	private final MarkupAction.CancelMarkupAction cancelMarkupAction =
			new MarkupAction.CancelMarkupAction();
	/**
	 * Toggles for toolbar group 1, in Type declaration order, so index 0 is FreeHand.
	 */
	private final MarkupAction.ChangeMarkupAction[] changeMarkupActions;
	/**
	 * Toggles for toolbar group 2: CStamp, PStamp and Image, in that order.
	 */
	private final MarkupAction.ChangeMarkupAction[] stampActions;
	/**
	 * Drawing plane chosen by pickDrawingPlane on a press or a text click; strokes and text are
	 * placed on it and lifted along its normal, which is turned to face the camera.
	 */
	private final Point3d planePoint = new Point3d();
	private final Vector3d planeNormal = new Vector3d();
	/**
	 * Second plane, filled by findPickedPoint, pickClipPlane or a selected markup's getPlane;
	 * stamps, images and moves of a selected markup use it instead of the drawing plane.
	 * findPickedPoint returns this very instance.
	 */
	private final Point3d tempPlanePoint = new Point3d();
	private final Vector3d tempPlaneNormal = new Vector3d();
	/**
	 * Stroke points in segment-pair order: after the first two, each new point is preceded by a
	 * copy of the previous one, so p0, p1, p2 are stored as p0, p1, p1, p2.
	 */
	private final ArrayList<Point3d> points = new ArrayList();
	/**
	 * Set by the first successful pickDrawingPlane and reset only by stopSmartBoardMarkup; drags
	 * and releases are ignored until it is true.
	 */
	private boolean planeSelected = false;
	private final String choosePlaneInfo =
			Java3dPlugin.getInstance().getString("MarkupAction.Info1");
	private final String startMarkupInfo =
			Java3dPlugin.getInstance().getString("MarkupAction.Info2");
	private final String placeMarkupInfo =
			Java3dPlugin.getInstance().getString("MarkupAction.Info3");
	/**
	 * Key for previews, snapping highlights and the selection outline; the code passes the same
	 * literal directly, so removing it clears all of them at once.
	 */
	public static final String TEMPORARY_KEY = "TemporaryKey";
	/**
	 * Built lazily by updateToolbarDialog and rebuilt when the canvas sits in another window;
	 * processMouseEvent and the pick-for-edit paths use it directly, so it must exist before mouse
	 * events arrive.
	 */
	private MarkupAction.ToolbarDialog toolbarDialog = null;
	/**
	 * Static, so the selection is shared by all MarkupAction instances and cleared through the
	 * static clearMarkupSelection.
	 */
	private static VisualizationEntity selectedEntity = null;
	/**
	 * Hidden toggle for select mode; selectToggleAction switches to it after a markup is created
	 * or picked.
	 */
	private final MarkupAction.ChangeMarkupAction selectMarkupAction =
			new MarkupAction.ChangeMarkupAction(MarkupAction.Type.SelectMarkup);
	/**
	 * Set to the FreeHand toggle only when a ToolbarDialog is built; startSmartBoardMarkup depends
	 * on that.
	 */
	private MarkupAction.ChangeMarkupAction freehandAction = null;
	/**
	 * While true, only the freehand toggle stays enabled, and both picking markups for edit and
	 * the select-mode fallback in ChangeMarkupAction are skipped.
	 */
	private boolean smartBoardMarkup = false;

	/**
	 * Builds the drawing and stamp toggles once; every ToolbarDialog built later adds these same
	 * instances.
	 */
	MarkupAction(
			ThreeDView viewIn, ToggleActionGroup toggleActionGroup) {
		super(viewIn, "MarkupAction", 0, toggleActionGroup);
		// The 8 key is the accelerator, and the third KeyStroke argument makes it fire on key
		// release.
		putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_8, 0, true));
		changeMarkupActions = createChangeActions(1);
		stampActions = createChangeActions(2);
	}

	/**
	 * Creates a toggle for every Type and keeps those whose group equals type; for example, type 2
	 * yields CStamp, PStamp and Image in that order. Toggles made for other types are dropped.
	 */
	private MarkupAction.ChangeMarkupAction[] createChangeActions(int type) {
		ArrayList l = new ArrayList();

		for (MarkupAction.Type t : MarkupAction.Type.values()) {
			MarkupAction.ChangeMarkupAction action =
					new MarkupAction.ChangeMarkupAction(t);

			if (t.hasType(type)) {
				action.setEnabled(true);
				l.add(action);
			}
		}

		return (MarkupAction.ChangeMarkupAction[]) l.toArray(
				new MarkupAction.ChangeMarkupAction[l.size()]);
	}

	private static void setActionsEnabled(AbstractSafAction[] actions, boolean enabled) {
		for (AbstractSafAction action : actions) {
			action.setEnabled(enabled);
		}

	}

	/**
	 * After the superclass handling, shows the toolbar, keeps it inside the canvas and sets the
	 * status hint.
	 */
	@Override
	public void performAction(ActionEvent e) {
		super.performAction(e);
		updateToolbarDialog();
		updateInfoText();
	}

	/**
	 * Image and CStamp get the place hint; every other type, PStamp included, gets the start hint.
	 */
	private void updateInfoText() {
		if (currentType != MarkupAction.Type.Image && currentType != MarkupAction.Type.CStamp) {
			Application.getApplication().getStatus().setInfoText(startMarkupInfo);
		} else {
			Application.getApplication().getStatus().setInfoText(placeMarkupInfo);
		}

	}

	/**
	 * Switches into freehand-only mode. toolbarDialog and freehandAction are used right after
	 * actionPerformed, and they exist only once updateToolbarDialog has built a dialog. The
	 * freehand toggle is enabled again after the bulk disable because it is one of
	 * changeMarkupActions.
	 */
	public void startSmartBoardMarkup() {
		smartBoardMarkup = true;
		actionPerformed(null);
		toolbarDialog.selectToggleAction(freehandAction);
		setActionsEnabled(stampActions, false);
		setActionsEnabled(changeMarkupActions, false);
		freehandAction.setEnabled(true);
	}

	/**
	 * Leaves freehand-only mode: selects the hidden select toggle, hides the toolbar, drops the
	 * stroke and previews, and re-enables all toggles. It also forgets the drawing plane, so the
	 * next drag needs a new plane pick.
	 */
	public void stopSmartBoardMarkup() {
		if (toolbarDialog != null) {
			toolbarDialog.selectToggleAction(selectMarkupAction);
		}

		cancelMarkup(false);
		setActionsEnabled(changeMarkupActions, true);
		setActionsEnabled(stampActions, true);
		smartBoardMarkup = false;
		planeSelected = false;
	}

	/**
	 * Drops the current stroke, hides the toolbar and removes everything under the temporary key,
	 * the selection outline included; selectedEntity itself is kept.
	 */
	private void cancelMarkup(boolean enabled) {
		points.clear();
		if (toolbarDialog != null) {
			toolbarDialog.setVisible(false);
		}

		Java3dPlugin.getInstance().getSceneModel()
				.removeTemporaryVisualization("TemporaryKey");
	}

	/**
	 * Any change of the listener abandons an unfinished markup.
	 */
	@Override
	public void listenerChanged() {
		super.listenerChanged();
		cancelMarkup(false);
	}

	/**
	 * Replaces the previous highlight by keying the snapping object under the cursor and colouring
	 * it yellow. It is not drawn here; the move handler in processMouseEvent looks it up again and
	 * visualizes it.
	 */
	private void highlightSnappingObject(MouseEvent e) {
		Java3dPlugin.getInstance().getSceneModel()
				.removeTemporaryVisualization("TemporaryKey");
		SnappingObject visual = J3DUtils.getSnappingObject(e, view);
		if (visual != null) {
			visual.setVisualizationKey("TemporaryKey");
			visual.setVisualizationColor(new Color3f(Color.YELLOW));
		}
	}

	/**
	 * Cross product of the camera's left vector with the drawing plane normal, or with the temp
	 * plane normal when lastPoint is true, normalized; callers use it as the left direction of
	 * text and images.
	 */
	private Vector3d computeHorizontalNormal(boolean lastPoint) {
		Vector3d left = new Vector3d();
		view.getCanvasPanel().getCamera().getLeftVector(left);
		Vector3d normal = new Vector3d();
		normal.cross(left, lastPoint ? tempPlaneNormal : planeNormal);
		normal.normalize();
		return normal;
	}

	@Override
	public void processElapsedTime(long elapsedTimeIn, MouseEvent e) {
		super.processElapsedTime(elapsedTimeIn, e);
	}

	/**
	 * Fills the temp plane from the first source that hits: a snapped edge or point, then a clip
	 * plane when usePlanesAndFootprint is set, then picked geometry, then the visible footprint.
	 */
	private Point3d findPickedPoint(MouseEvent e, boolean usePlanesAndFootprint) {
		boolean planeFound = false;
		SnappingObject visual = J3DUtils.getSnappingObject(e, view);
		if (visual != null
				&& (visual instanceof SnappingEdge || visual instanceof SnappingPoint)) {
			tempPlanePoint.set(visual.getSnappingPoint());
			tempPlaneNormal.set(visual.getNormal());
			planeFound = true;
		}

		int x = e.getX();
		int y = e.getY();
		SceneModel sceneModel = Java3dPlugin.getInstance().getSceneModel();
		if (!planeFound && usePlanesAndFootprint) {
			planeFound = pickClipPlane(x, y, sceneModel);
		}

		if (!planeFound) {
			planeFound = J3DUtils.getPickedPoint(view, e, tempPlanePoint, tempPlaneNormal);
		}

		if (!planeFound && sceneModel.getFootPrintNode().isVisible()) {
			Point3d tmp = new Point3d();
			planeFound =
					sceneModel.getPickedLine(x, y, tmp, new Point3d(), new Point3d());
			if (planeFound) {
				tempPlanePoint.set(tmp);
				// A footprint hit gets a fixed +Z normal, so that plane is horizontal.
				tempPlaneNormal.set(0.0D, 0.0D, 1.0D);
			}
		}

		// Turns the normal toward the camera. With the camera at (0,0,100), the point at the
		// origin and the normal (0,0,-1), distance is (0,0,-100) and the dot product is 100, so
		// the normal becomes (0,0,1).
		if (planeFound) {
			Point3d position = new Point3d();
			view.getCanvasPanel().getCamera().getPosition(position);
			Vector3d distance = new Vector3d();
			distance.sub(tempPlanePoint, position);
			if (tempPlaneNormal.dot(distance) > 0.0D) {
				tempPlaneNormal.negate();
			}

			// Clears any snapping highlight once a plane is found.
			sceneModel.removeTemporaryVisualization("TemporaryKey");
		}

		// Returns the tempPlanePoint field itself, not a copy, or null when nothing is picked.
		// When nothing is picked the field keeps its earlier value.
		return planeFound ? tempPlanePoint : null;
	}

	/**
	 * Copies a picked clip plane into the temp plane and moves its point 30 units against the
	 * normal (p - 30n); the caller then turns the normal toward the camera.
	 */
	private boolean pickClipPlane(int x, int y, SceneModel sceneModel) {
		Object userData = sceneModel.getPickedObject(x, y);
		if (userData instanceof ClipPlane) {
			((ClipPlane) userData).get(tempPlanePoint, tempPlaneNormal);
			tempPlanePoint.scaleAdd(-30.0D, tempPlaneNormal, tempPlanePoint);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Runs the same search as findPickedPoint without snapping, but writes the drawing plane. On
	 * success the stroke restarts and previews go away; on failure the earlier plane and
	 * planeSelected stay as they were.
	 */
	private void pickDrawingPlane(MouseEvent e) {
		boolean planeFound = false;
		int x = e.getX();
		int y = e.getY();
		SceneModel sceneModel = Java3dPlugin.getInstance().getSceneModel();
		Object userData = sceneModel.getPickedObject(x, y);
		if (userData instanceof ClipPlane) {
			((ClipPlane) userData).get(planePoint, planeNormal);
			planePoint.scaleAdd(-30.0D, planeNormal, planePoint);
			planeFound = true;
		}

		if (!planeFound) {
			planeFound = J3DUtils.getPickedPoint(view, e, planePoint, planeNormal);
		}

		if (!planeFound && sceneModel.getFootPrintNode().isVisible()) {
			Point3d tmp = new Point3d();
			planeFound = sceneModel.getPickedLine(x, y, tmp, new Point3d(), new Point3d());
			if (planeFound) {
				planePoint.set(tmp);
				planeNormal.set(0.0D, 0.0D, 1.0D);
			}
		}

		if (planeFound) {
			Point3d position = new Point3d();
			view.getCanvasPanel().getCamera().getPosition(position);
			Vector3d distance = new Vector3d();
			distance.sub(planePoint, position);
			if (planeNormal.dot(distance) > 0.0D) {
				planeNormal.negate();
			}

			points.clear();
			updateInfoText();
			sceneModel.removeTemporaryVisualization("TemporaryKey");
		}

		if (!planeSelected && planeFound) {
			planeSelected = true;
		}

	}

	/**
	 * Keys start with Markup, which selectMarkupForEdit and the Markup* pattern of
	 * RemoveAllMarkupsAction rely on; two calls within the same millisecond return the same key.
	 */
	public static String createMarkupKey() {
		return "Markup" + System.currentTimeMillis();
	}

	/**
	 * Static so that undo, redo and toggle changes can clear the selection; removing the temporary
	 * key also removes the selection outline.
	 */
	static void clearMarkupSelection() {
		selectedEntity = null;
		Java3dPlugin.getInstance().getSceneModel()
				.removeTemporaryVisualization("TemporaryKey");
	}

	/**
	 * For a click in select mode: resets to the select toggle, drops the old selection and selects
	 * the markup under the cursor, if there is one. Skipped in freehand-only mode.
	 */
	private void pickMarkupForEdit(MouseEvent e) {
		if (!smartBoardMarkup) {
			toolbarDialog.selectToggleAction(selectMarkupAction);
			clearMarkupSelection();
			int x = e.getX();
			int y = e.getY();
			SceneModel sceneModel = Java3dPlugin.getInstance().getSceneModel();
			Object userData = sceneModel.getPickedObject(x, y);
			if (userData instanceof VisualizationEntity) {
				VisualizationEntity entity = (VisualizationEntity) userData;
				selectMarkupForEdit(entity);
			}
		}
	}

	/**
	 * A markup is editable only if its key starts with Markup and lacks the _NOEDIT_ that stamps
	 * carry, and getPlane fills the temp plane. The key is the user data, or the entity itself
	 * when the user data is null. That plane is where a later drag moves the markup; the outline
	 * is shown under the temporary key.
	 */
	private void selectMarkupForEdit(VisualizationEntity entity) {
		Object entityKey = entity.getUserData() != null ? entity.getUserData() : entity;
		String key = entityKey != null ? entityKey.toString() : null;
		if (key != null && key.startsWith("Markup") && !key.contains(
				"_NOEDIT_") && entity.getPlane(tempPlanePoint, tempPlaneNormal)) {
			VisualizationEntity resolvedEntity =
					ComponentResolver.createSelectionVisualization(entity, "TemporaryKey");
			if (resolvedEntity != null) {
				selectedEntity = entity;
				VisualizationPlugin.getInstance().getVisualizer().visualize(resolvedEntity);
			}
		}

	}

	/**
	 * Selects a newly created markup so it can be moved at once, and switches back to select mode.
	 */
	private void editSelectedMarkup(VisualizationEntity entity) {
		if (!smartBoardMarkup) {
			toolbarDialog.selectToggleAction(selectMarkupAction);
			clearMarkupSelection();
			selectMarkupForEdit(entity);
		}
	}

	/**
	 * With the left button, a click while the toolbar is hidden only shows it again. Otherwise
	 * clicks for click-placed types go to the click branch, and other left events for drag types
	 * or a selected markup go to the stroke branch. Moves without a button highlight snapping
	 * objects for PStamp. Every event is then passed to the superclass.
	 */
	public void processMouseEvent(MouseEvent mouseEvent, MouseEvent lastMouseEventIn) {
		if (SwingUtilities.isLeftMouseButton(mouseEvent)) {
			if (!toolbarDialog.isVisible() && this.isClickEvent(mouseEvent)) {
				toolbarDialog.setVisible(true);
			} else {
				final Point3d position;
				final Window window;
				// Types with option bit 2 handle clicks here: SelectMarkup, Text, CStamp, PStamp
				// and Image. For example, Image's 7 & 2 is 2.
				if (this.isClickEvent(mouseEvent) && currentType.supportsOptions(2)) {
					window = AbstractSafAction.getWindowComponentFromEvent(mouseEvent);
					if (currentType == MarkupAction.Type.SelectMarkup) {
						pickMarkupForEdit(mouseEvent);
					} else if (currentType == MarkupAction.Type.Image && toolbarDialog
							.isVisible()) {
						// Only its effect on the temp plane is used; when nothing is hit, the
						// plane from an earlier pick stays.
						findPickedPoint(mouseEvent, true);
						position = computePointOnPlane(mouseEvent, true);
						if (position != null) {
							Point screenPoint = mouseEvent.getLocationOnScreen();
							SwingUtilities
									.invokeLater(new MarkupAction.ImageMarkupTask(position,
											window, screenPoint));
						}
					} else if (currentType.hasType(2) && toolbarDialog.isVisible()) {
						// This is the temp plane point itself; the task keeps the reference and
						// runs later on the event queue.
						final Point3d pickedPoint = findPickedPoint(mouseEvent, false);
						if (pickedPoint != null) {
							if (currentType == MarkupAction.Type.PStamp) {
								SwingUtilities
										.invokeLater(new MarkupAction.StampTextTask(currentType,
												pickedPoint));
							} else {
								Object pickedComponent = Java3dPlugin.getInstance()
										.getSceneModel().getPickedComponent(mouseEvent.getX(),
												mouseEvent.getY());
								if (pickedComponent instanceof SEntity) {
									// Shift keeps the exact picked entity; otherwise it is first
									// passed through ComponentResolver.resolve.
									if (!mouseEvent.isShiftDown()) {
										pickedComponent = ComponentResolver
												.resolve((SEntity) pickedComponent);
									}

									SwingUtilities
											.invokeLater(new MarkupAction.StampTextTask(currentType,
													pickedPoint, (IComponent) pickedComponent));
								}
							}
						}
					} else if (currentType == MarkupAction.Type.Text) {
						// Text uses the drawing plane, so a text click also picks that plane again
						// and restarts any stroke.
						pickDrawingPlane(mouseEvent);
						position = computePointOnPlane(mouseEvent, false);
						if (position != null) {
							final Point screenPoint = mouseEvent.getLocationOnScreen();
							// Deferred to the event queue; the dialog opens 10 pixels right of and
							// below the click.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									MarkupAction.TextDialog dialog =
											new MarkupAction.TextDialog(window);
									screenPoint.translate(10, 10);
									dialog.setLocation(screenPoint);
									dialog.setVisible(true);
									// Only OK with text that is non-empty after trimming and the
									// 40 character cap creates a markup.
									if (dialog.getButton() == OkCancelDialog.OK && dialog.getTrimmedText()
											.length() > 0) {
										Vector3d leftVector = computeHorizontalNormal(false);
										Vector3d textPosition = new Vector3d(position);
										Vector3d textNormal = new Vector3d(planeNormal);
										// The text sits 20 units in front of the plane, along its
										// camera-facing normal.
										textPosition.scaleAdd(20.0D, planeNormal, textPosition);
										Camera cameraSettings =
												view.getCanvasPanel().getCamera();
										// Scale reference: twice the ortho scale in orthographic
										// mode, otherwise the camera's distance to the plane
										// point.
										double viewScale;
										if (cameraSettings.isOrthogonalMode()) {
											viewScale = 2.0D * cameraSettings.getOrthoScale();
										} else {
											Point3d cameraPosition = new Point3d();
											cameraSettings.getPosition(cameraPosition);
											viewScale = cameraPosition.distance(planePoint);
										}

										Java3dPlugin plugin = Java3dPlugin.getInstance();
										double minSize = plugin.markupTextSizeMin.getValue()
												.doubleValue();
										double maxSize = plugin.markupTextSizeMax.getValue()
												.doubleValue();
										// 0.025 of the view scale, clamped. With min 10 and max
										// 100, a distance of 2000 gives 50 and 8000 gives 100; if
										// min exceeds max, max wins.
										double textSize = Math.min(Math
												.max(minSize, 0.025D * viewScale), maxSize);
										java.awt.Color color = plugin.markupTextColor.getValue();
										if (textSize > 0.0D) {
											TextEntity textEntity = new TextEntity(dialog
													.getTrimmedText(), TextEntity.DEFAULT_FONT,
													new Color3f(color), textSize, 0.0F,
													textNormal, leftVector, textPosition);
											textEntity.setUserData(createMarkupKey());
											VisualizationPlugin.getInstance().getVisualizer()
													.visualize(textEntity);
											// Registered for undo, then selected so it can be
											// dragged straight away.
											view.undoableEditHappened(new MarkupAction.UndoableMarkup(
													MarkupAction.this, textEntity));
											editSelectedMarkup(textEntity);
										}
									}

								}
							});
						}
					}
				} else if (currentType.supportsOptions(1) || currentType
						.supportsOptions(8) && selectedEntity != null) {
					// A press with nothing selected picks the drawing plane; with a selection the
					// press does nothing here and later drags move the markup.
					if (mouseEvent.getID() == MouseEvent.MOUSE_PRESSED && selectedEntity == null) {
						pickDrawingPlane(mouseEvent);
					} else {
						SceneModel sceneModel;
						if (mouseEvent.getID() == MouseEvent.MOUSE_DRAGGED && planeSelected) {
							sceneModel = Java3dPlugin.getInstance().getSceneModel();
							sceneModel.setModified();
							this.getGroup().setDragging(true);
							// Text builds no stroke, and drags outside the canvas add no point.
							if (currentType != MarkupAction.Type.Text && view.getCanvasPanel()
									.contains(mouseEvent.getX(), mouseEvent.getY())) {
								// Moving a selection works on the plane that getPlane gave the
								// selected markup; other types use the drawing plane.
								position = computePointOnPlane(mouseEvent,
										currentType == MarkupAction.Type.SelectMarkup);
								if (position != null) {
									// Lifted 10 units off the plane, toward the camera.
									position.scaleAdd(10.0D, planeNormal, position);
									// A point is taken only if some coordinate moved more than 1
									// unit from the last one; the previous end is repeated so the
									// list stays in segment pairs.
									if (points.size() == 0 || !points.get(points.size() - 1)
											.epsilonEquals(position, 1.0D)) {
										if (points.size() > 1) {
											points.add(points.get(points.size() - 1));
										}

										points.add(position);
										sceneModel.removeTemporaryVisualization("TemporaryKey");
										// Redraws the whole preview under the temporary key,
										// without an undo entry.
										finishMarkup("TemporaryKey", false);
									}
								}
							}
						} else if (mouseEvent.getID() == MouseEvent.MOUSE_RELEASED && planeSelected) {
							sceneModel = Java3dPlugin.getInstance().getSceneModel();
							this.getGroup().setDragging(false);
							sceneModel.removeTemporaryVisualization("TemporaryKey");
							finishMarkup(createMarkupKey(), true);
							points.clear();
						}
					}
				}
			}
		} else if (mouseEvent.getID() == MouseEvent.MOUSE_MOVED && currentType == MarkupAction.Type.PStamp) {
			highlightSnappingObject(mouseEvent);
			if (mouseEvent.getID() == MouseEvent.MOUSE_MOVED) {
				SceneModel sceneModel = Java3dPlugin.getInstance().getSceneModel();
				sceneModel.setModified();
				SnappingObject visual = J3DUtils.getSnappingObject(mouseEvent, view);
				// An edge hit becomes a point on that edge, so the preview marks a single spot.
				if (visual instanceof SnappingEdge) {
					visual = new SnappingPointOnEdge((SnappingEdge) visual);
				}

				sceneModel.removeTemporaryVisualization("TemporaryKey");
				if (visual != null) {
					visual.setVisualizationKey("TemporaryKey");
					visual.setVisualizationColor(new Color3f(Color.YELLOW));
					VisualizationPlugin.getInstance().getVisualizer().visualize(visual);
				}
			}
		}

		super.processMouseEvent(mouseEvent, lastMouseEventIn);
	}

	/**
	 * Needs at least two points. On release in select mode with a selection, it copies the
	 * selected markup moved from the first to the last point, removes the old one by its key and
	 * selects the copy. If no outline can be made, the selection is dropped instead. Otherwise
	 * every type but Text gets line geometry from the stroke.
	 */
	private void finishMarkup(String key, boolean viewUpdate) {
		if (points.size() > 1) {
			if (viewUpdate && currentType == MarkupAction.Type.SelectMarkup
					&& selectedEntity != null) {
				Transform3D move = ComponentResolver.createMoveTransform(selectedEntity, points.get(0),
						points.get(points.size() - 1));
				VisualizationEntity moved = selectedEntity.copy(move);
				Java3dPlugin.getInstance().getSceneModel()
						.removeTemporaryVisualization(selectedEntity.getUserData());
				VisualizationPlugin.getInstance().getVisualizer().visualize(moved);
				VisualizationEntity resolvedEntity = ComponentResolver
						.createSelectionVisualization(moved, "TemporaryKey");
				if (resolvedEntity != null) {
					selectedEntity = moved;
					VisualizationPlugin.getInstance().getVisualizer().visualize(resolvedEntity);
				} else {
					selectedEntity = null;
				}
			} else if (currentType != MarkupAction.Type.Text) {
				Vector3d horizontal = computeHorizontalNormal(false);
				Point3d[] markup = computeMarkupPoints(currentType, planeNormal, horizontal,
						points);
				if (markup != null) {
					java.awt.Color awtColor = Java3dPlugin.getInstance().markupTextColor
							.getValue();
					int lineWidth = Java3dPlugin.getInstance().markupLineThickness.getValue()
							.intValue();
					// The select-mode preview of a move is drawn green at width 2, not in the
					// markup style.
					if (currentType == MarkupAction.Type.SelectMarkup) {
						awtColor = java.awt.Color.GREEN;
						lineWidth = 2;
					}

					LineArrayEntity visual =
							new LineArrayEntity(markup, new Color3f(awtColor), 0.0F, lineWidth);
					visual.setUserData(key);
					VisualizationPlugin.getInstance().getVisualizer().visualize(visual);
					// Only the release call records undo and selects the result; drag previews
					// stay under the temporary key.
					if (viewUpdate) {
						view.undoableEditHappened(new MarkupAction.UndoableMarkup(this, visual));
						editSelectedMarkup(visual);
					}
				}
			}

		}
	}

	/**
	 * Maps the stroke to line geometry per type. FreeHand uses every point; the other cases use
	 * the first and last point. Types without a case, such as Text, the stamps and Image, yield
	 * null, and finishMarkup then draws nothing.
	 */
	private Point3d[] computeMarkupPoints(
			MarkupAction.Type type, Vector3d normal, Vector3d left, ArrayList<Point3d> markupPoints) {
		Point3d start = markupPoints.get(0);
		Point3d end = markupPoints.get(markupPoints.size() - 1);
		switch (type) {
			case SelectMarkup:
				// Preview of the selection moved from start to end; null when nothing is selected.
				return selectedEntity != null ? ComponentResolver
						.createMovePreviewPoints(selectedEntity, start, end, 50.0D) : null;
			case FreeHand:
				return ComponentResolver.createFreeHandPoints(markupPoints);
			case Arrow:
				return ComponentResolver.createArrowPoints(normal, start, end);
			case Line:
				return ComponentResolver.createLinePoints(start, end);
			case Ellipse:
				return ComponentResolver.createEllipsePoints(normal, left, start, end);
			case Cloud:
				return ComponentResolver.createCloudPoints(normal, left, start, end);
			default:
				return null;
		}
	}

	/**
	 * Casts the pick ray through the cursor and intersects it with the temp plane when isSnapped,
	 * otherwise with the drawing plane. The ray starts at the unprojected screen point in
	 * orthographic mode and at the camera otherwise. Callers treat null as no hit.
	 */
	private Point3d computePointOnPlane(MouseEvent e, boolean isSnapped) {
		Camera camera = view.getCanvasPanel().getCamera();
		Vector3d pickVector = new Vector3d();
		Point3d cameraPosition = new Point3d();
		camera.getPickDirection(pickVector, e.getX(), e.getY());
		if (camera.isOrthogonalMode()) {
			camera.convertScreenCoordinates(e.getX(), e.getY(), cameraPosition);
		} else {
			camera.getPosition(cameraPosition);
		}

		return isSnapped ? GeomUtils
				.linePlaneIntersect3d(tempPlanePoint, tempPlaneNormal, cameraPosition, pickVector)
				: GeomUtils
						.linePlaneIntersect3d(planePoint, planeNormal, cameraPosition, pickVector);
	}

	/**
	 * Escape clears a selection first and cancels the markup only when nothing is selected. Delete
	 * in select mode removes the selected markup by its key and keeps the event from the
	 * superclass.
	 */
	public void processKeyEvent(KeyEvent e, KeyEvent lastKeyEvent) {
		if (e.getID() == KeyEvent.KEY_PRESSED) {
			switch (e.getKeyCode()) {
				case KeyEvent.VK_ESCAPE:
					if (selectedEntity != null) {
						clearMarkupSelection();
					} else {
						cancelMarkup(true);
					}
					break;
				case KeyEvent.VK_DELETE:
					if (currentType == MarkupAction.Type.SelectMarkup
							&& selectedEntity != null) {
						Java3dPlugin.getInstance().getSceneModel()
								.removeTemporaryVisualization(selectedEntity.getUserData());
						clearMarkupSelection();
						return;
					}
			}
		}

		super.processKeyEvent(e, lastKeyEvent);
	}

	/**
	 * Adds cancel and remove-all to the view's context menu.
	 */
	protected void addMenuActions(ThreeDView menuView, MouseEvent e, JPopupMenu menu) {
		menu.addSeparator();
		menu.add(cancelMarkupAction);
		menu.add(removeAllMarkupsAction);
	}

	/**
	 * Creates the dialog once, then ties it to the canvas. It is hidden while the canvas is not
	 * showing and rebuilt when the canvas now sits in another window. Otherwise it is shown and
	 * clamped inside the canvas by moveWithinCanvas(0, 0).
	 */
	private void updateToolbarDialog() {
		if (toolbarDialog == null) {
			toolbarDialog = new MarkupAction.ToolbarDialog();
			toolbarDialog.moveWithinCanvas(0, 0);
		}

		if (!view.getCanvasPanel().isShowing()) {
			toolbarDialog.setVisible(false);
		} else if (toolbarDialog.getParent() != getOwnerWindow()) {
			// A JDialog's owner is fixed at construction, so the old dialog is hidden and a new
			// one is made for the new window.
			toolbarDialog.setVisible(false);
			toolbarDialog = new MarkupAction.ToolbarDialog();
			toolbarDialog.setVisible(true);
			toolbarDialog.moveWithinCanvas(0, 0);
		} else if (!toolbarDialog.isVisible()) {
			toolbarDialog.setVisible(true);
			toolbarDialog.moveWithinCanvas(0, 0);
		} else {
			toolbarDialog.moveWithinCanvas(0, 0);
		}

	}

	/**
	 * Falls back to the application frame when the canvas has no window ancestor.
	 */
	private Window getOwnerWindow() {
		Window window = SwingUtilities.getWindowAncestor(view.getCanvasPanel());
		if (window == null) {
			window = Application.getApplication().getFrame();
		}

		return window;
	}

	/**
	 * Toolbar and menu item that abandons the current stroke; its Escape accelerator fires on key
	 * release.
	 */
	private final class CancelMarkupAction extends AbstractSafAction {
		private static final long serialVersionUID = 1L;

		private CancelMarkupAction() {
			super("MarkupAction.CancelMarkupAction",
					Java3dPlugin.getInstance().getResources(), 0);
			putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true));
			Ui.addAcceleratorToTooltip(this);
			setEnabled(true);
		}

		@Override
		public void performAction(ActionEvent e) {
			cancelMarkup(true);
		}
	}

	/**
	 * Removes the temporary visualizations matching the Markup* pattern, the prefix that every
	 * createMarkupKey key has.
	 */
	private final class RemoveAllMarkupsAction extends AbstractSafAction {
		private static final long serialVersionUID = 1L;

		private RemoveAllMarkupsAction() {
			super("MarkupAction.RemoveAllMarkupsAction",
					Java3dPlugin.getInstance().getResources(), 0);
			setEnabled(true);
		}

		@Override
		public void performAction(ActionEvent e) {
			Java3dPlugin.getInstance().getSceneModel()
					.removeTemporaryVisualizationWithPattern("Markup*");
		}
	}

	/**
	 * Undecorated floating toolbar inside the canvas, holding the mode toggles, a colour button, a
	 * line thickness combo, the markup settings action and cancel. It listens to the thickness and
	 * colour settings to keep its controls current.
	 */
	final class ToolbarDialog extends JDialog implements SettingChangeListener {
		private final MarkupAction.LineThicknessIcon[] lineIcons =
				new MarkupAction.LineThicknessIcon[]{new MarkupAction.LineThicknessIcon(1),
						new MarkupAction.LineThicknessIcon(2), new MarkupAction.LineThicknessIcon(3),
						new MarkupAction.LineThicknessIcon(4), new MarkupAction.LineThicknessIcon(5)};
		private static final long serialVersionUID = 1L;
		private final DefaultViewToolBar toolbar;
		private final JButton colorButton;

		@SuppressWarnings("unchecked")
		private final MarkupAction.ToolbarDialog.CustomComboBox lineSizeComboBox;

		private ToolbarDialog() {
			super(MarkupAction.this.getOwnerWindow(),
					(String) MarkupAction.this.getValue("Name"));
			// A group whose selected button can be deselected again
			this.toolbar = new DefaultViewToolBar(null, new ButtonGroup() {
				// A plain ButtonGroup ignores deselection; here deselecting clears the group, so
				// no toggle stays selected.
				public void setSelected(ButtonModel model, boolean selected) {
					if (selected) {
						super.setSelected(model, selected);
					} else {
						clearSelection();
					}

				}
			});
			this.colorButton = new JButton(new MarkupAction.SetColorAction(
					new MarkupAction.ColorSwatchIcon(), 0));
			this.lineSizeComboBox = new MarkupAction.ToolbarDialog.CustomComboBox(lineIcons);
			Grip grip = new Grip();
			grip.setText("       ");
			this.toolbar.add(grip);
			this.toolbar.addSeparator();
			MarkupAction.this.selectMarkupAction.setEnabled(true);
			// Hidden, but part of the group, so selectToggleAction can switch to select mode.
			this.toolbar.addToggle(MarkupAction.this.selectMarkupAction, true).setVisible(false);
			this.toolbar.addToggles(MarkupAction.this.changeMarkupActions);
			// changeMarkupActions follows Type order, and FreeHand is the first group 1 entry.
			MarkupAction.this.freehandAction = MarkupAction.this.changeMarkupActions[0];
			this.toolbar.addSeparator();
			this.toolbar.addToggles(MarkupAction.this.stampActions);
			this.toolbar.addSeparator();
			this.colorButton.setFocusable(false);
			this.toolbar.add(this.colorButton);
			this.toolbar.add(this.lineSizeComboBox);
			this.toolbar.add(
					Java3dPlugin.getInstance().getShowMarkupSettingsAction()).setIcon(
					Icons.getIcon((
							Java3dPlugin.getInstance().getString("ShowSettingsAction.Markup.ToolBar_ICON"))));
			this.toolbar.addSeparator();
			this.toolbar.add(MarkupAction.this.cancelMarkupAction).setFocusable(false);
			this.toolbar.setBorder(new CompoundBorder(BorderFactory.createBevelBorder(0),
					BorderFactory.createEmptyBorder(5, 5, 5, 5)));
			this.setUndecorated(true);
			this.getContentPane().setLayout(new BorderLayout());
			this.getContentPane().add(this.toolbar, "Center");
			// Sized once by pack and not resizable, so moveWithinCanvas clamps with a fixed width
			// and height.
			this.pack();
			this.setResizable(false);
			// Lets the undecorated dialog be dragged by its toolbar
			MouseAdapter mouseAdapter = new MouseAdapter() {
				private final Point lastPressPoint = new Point();

				// Event points are relative to the toolbar, which moves with the dialog, so the
				// offset from the press point is the step of each drag event.
				public void mouseDragged(MouseEvent e) {
					ToolbarDialog.this.moveWithinCanvas(
							e.getX() - this.lastPressPoint.x,
							e.getY() - this.lastPressPoint.y);
				}

				public void mousePressed(MouseEvent e) {
					this.lastPressPoint.setLocation(e.getPoint());
				}
			};
			this.toolbar.addMouseMotionListener(mouseAdapter);
			this.toolbar.addMouseListener(mouseAdapter);
			// Registered for each dialog built; valueCommited repaints the swatch and syncs the
			// combo.
			Java3dPlugin.getInstance().markupLineThickness.addSettingChangeListener(this);
			Java3dPlugin.getInstance().markupTextColor.addSettingChangeListener(this);
		}

		/**
		 * Selects through the button group, so the other toggles are deselected, the button bound
		 * to the given action.
		 */
		public void selectToggleAction(MarkupAction.ChangeMarkupAction action) {
			ButtonGroup group = toolbar.getButtonGroup();
			Enumeration<?> elements = group.getElements();
			AbstractButton nextElement;
			for (nextElement = (AbstractButton) elements
					.nextElement(); elements.hasMoreElements(); nextElement =
					(AbstractButton) elements.nextElement()) {
				if (nextElement.getAction().equals(action)) {
					group.setSelected(nextElement.getModel(), true);
				}
			}

		}

		/**
		 * Repaints the colour button on every show or hide, so the swatch reflects the current
		 * setting.
		 */
		public void setVisible(boolean b) {
			super.setVisible(b);
			this.colorButton.repaint();
		}

		/**
		 * Adds each parent's location up to and including the first Window; a top-level window's
		 * location is on screen, so the sum is the canvas's screen position.
		 */
		private Point getCanvasLocation(CanvasPanel canvasPanelIn) {
			Point location = canvasPanelIn.getLocation();

			for (Container container = canvasPanelIn
					.getParent(); container != null; container = container.getParent()) {
				location.x += container.getLocation().x;
				location.y += container.getLocation().y;
				if (container instanceof Window) {
					break;
				}
			}

			return location;
		}

		/**
		 * Moves by (dx, dy) while keeping the dialog inside the canvas, but only when both show in
		 * the same window. Example: canvas at x 100, width 800, dialog width 300, target x 700;
		 * 700 + 300 exceeds 900, so x becomes 600. A dialog wider than the canvas ends up aligned
		 * to its right edge.
		 */
		private void moveWithinCanvas(int dx, int dy) {
			CanvasPanel canvasPanel = Java3dPlugin.getInstance().getCanvasPanel();
			if (canvasPanel.isShowing() && this.isShowing()
					&& SwingUtilities.getWindowAncestor(canvasPanel) == SwingUtilities
							.getWindowAncestor(this)) {
				Point canvasLocation = getCanvasLocation(canvasPanel);
				Point newLocation = this.getLocation();
				newLocation.translate(dx, dy);
				newLocation.x = Math.max(newLocation.x, canvasLocation.x);
				newLocation.y = Math.max(newLocation.y, canvasLocation.y);
				if (newLocation.x < canvasLocation.x) {
					newLocation.x = canvasLocation.x;
				} else if (newLocation.x + this.getWidth() > canvasLocation.x + canvasPanel
						.getWidth()) {
					newLocation.x = canvasLocation.x + canvasPanel.getWidth() - this.getWidth();
				}

				if (newLocation.y < canvasLocation.y) {
					newLocation.y = canvasLocation.y;
				} else if (newLocation.y + this.getHeight() > canvasLocation.y + canvasPanel
						.getHeight()) {
					newLocation.y = canvasLocation.y + canvasPanel.getHeight() - this.getHeight();
				}

				// Skips setLocation when the position is unchanged.
				if (!this.getLocation().equals(newLocation)) {
					this.setLocation(newLocation);
				}

			}
		}

		/**
		 * Combo indexes 0 to 4 stand for thicknesses 1 to 5, so the setting minus one selects the
		 * entry.
		 */
		public void valueCommited(Setting setting) {
			this.colorButton.repaint();
			this.lineSizeComboBox.setSelectedIndex(
					Java3dPlugin.getInstance().markupLineThickness.getValue().intValue() - 1);
		}

		public void valueReseted(Setting setting) {
		}

		public void valueEdited(Setting setting) {
		}

		/**
		 * Icon-only combo for line thickness; choosing entry i stores thickness i + 1.
		 */
		class CustomComboBox extends JComboBox {
			private static final long serialVersionUID = 1L;

			public CustomComboBox(MarkupAction.LineThicknessIcon[] lineIcons) {
				super(lineIcons);
				this.setFocusable(false);
				final Java3dPlugin plugin = Java3dPlugin.getInstance();
				this.setToolTipText(plugin.getString(
						"Settings.markup-line-thickness.SHORT_DESCRIPTION"));
				this.setSelectedIndex(plugin.markupLineThickness.getValue().intValue() - 1);
				// Hides the arrow button and the selected value background
				this.setUI(new BasicComboBoxUI() {
					// A zero-width arrow button leaves only the icon visible.
					protected JButton createArrowButton() {
						return new JButton() {
							private static final long serialVersionUID = 1L;

							public int getWidth() {
								return 0;
							}
						};
					}

					public void paintCurrentValueBackground(Graphics g, Rectangle bounds,
					                                        boolean hasFocus) {
					}
				});
				this.setOpaque(false);
				this.setPreferredSize(new Dimension(31, 16));
				this.setBorder(BorderFactory.createEmptyBorder());
				this.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						plugin.markupLineThickness.setValue(lineSizeComboBox.getSelectedIndex()
								+ 1);
					}
				});
				((JComponent) this.getRenderer()).setOpaque(false);
			}
		}
	}

	/**
	 * Draws a black bar of the given thickness in a 24 by 16 icon, centred near y + 8 with integer
	 * halving; for example, thickness 3 fills rows y + 7 to y + 9.
	 */
	static class LineThicknessIcon implements Icon {
		private final int thickness;

		public LineThicknessIcon(int thickness) {
			this.thickness = thickness;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(java.awt.Color.BLACK);
			g.fillRect(x + 1, y + 8 - this.thickness / 2, 24 - 1, this.thickness);
		}

		@Override
		public int getIconWidth() {
			return 24;
		}

		@Override
		public int getIconHeight() {
			return 16;
		}
	}

	/**
	 * Markup modes: the first constructor argument is the toolbar group and the second the option
	 * bits. SelectMarkup has group 0, so it is in neither createChangeActions list and gets its
	 * own hidden toggle.
	 */
	private static enum Type {
		SelectMarkup(0, 10),
		FreeHand(1, 5),
		Text(1, 6),
		Arrow(1, 5),
		Line(1, 5),
		Ellipse(1, 5),
		Cloud(1, 5),
		CStamp(2, 6),
		PStamp(2, 6),
		Image(2, 7);

		// Bit flags: 1 = drawn by dragging, 2 = placed by clicking, 8 = dragging a selected markup
		private final int options;
		// Toolbar group: 1 = drawing actions, 2 = stamp actions
		private final int type;

		private Type(int type, int options) {
			this.type = type;
			this.options = options;
		}

		/**
		 * True only if all requested bits are set. Text's 6 supports 2 but not 1, so Text is
		 * placed by clicks and skips the stroke branch.
		 */
		private boolean supportsOptions(int options) {
			return (this.options & options) == options;
		}

		private boolean hasType(int type) {
			return this.type == type;
		}
	}

	/**
	 * Toolbar toggle that sets currentType whenever its button state changes.
	 */
	private final class ChangeMarkupAction extends AbstractToggleAction {
		private static final long serialVersionUID = 1L;
		private final MarkupAction.Type type;

		private ChangeMarkupAction(MarkupAction.Type type) {
			super("MarkupAction.ChangeMarkupAction." + type.name(),
					Java3dPlugin.getInstance().getResources(), 0);
			this.type = type;
			this.setEnabled(true);
		}

		/**
		 * Outside freehand-only mode, selecting a drawing or stamp type drops any markup
		 * selection, and deselecting it falls back to select mode, since the group can end up with
		 * no toggle selected.
		 */
		@Override
		public void buttonSelectedStateChanged(boolean selected) {
			currentType = this.type;
			if (!smartBoardMarkup && this.type != MarkupAction.Type.SelectMarkup) {
				if (selected) {
					MarkupAction.clearMarkupSelection();
				} else {
					currentType = MarkupAction.Type.SelectMarkup;
				}
			}

			updateInfoText();
		}
	}

	/**
	 * Undo entry for one markup, or for all entities of a stamp, which share one key.
	 */
	private static final class UndoableMarkup extends Undoable3dEdit {
		private static final long serialVersionUID = 1L;
		private final ArrayList<VisualizationEntity> visualizations;

		private UndoableMarkup(
				AbstractSafAction actionIn, VisualizationEntity visual) {
			super(actionIn);
			this.visualizations = new ArrayList(1);
			this.visualizations.add(visual);
		}

		private UndoableMarkup(
				AbstractSafAction action, ArrayList<VisualizationEntity> visualizationsIn) {
			super(action);
			this.visualizations = visualizationsIn;
		}

		/**
		 * Drops any selection, then removes each entity's visualization by its key.
		 */
		@Override
		public void undo() {
			super.undo();
			MarkupAction.clearMarkupSelection();
			SceneModel sceneModel = Java3dPlugin.getInstance().getSceneModel();

			for (VisualizationEntity entity : this.visualizations) {
				sceneModel.removeTemporaryVisualization(entity.getUserData());
			}

		}

		/**
		 * Shows the same entities again, with their original keys.
		 */
		@Override
		public void redo() {
			super.redo();
			MarkupAction.clearMarkupSelection();

			for (VisualizationEntity entity : this.visualizations) {
				VisualizationPlugin.getInstance().visualize(entity);
			}

		}

		@Override
		public boolean isValid() {
			return true;
		}
	}

	/**
	 * Colour button action; its chooser dialog is built once and reused.
	 */
	private final class SetColorAction extends AbstractSafAction {
		private static final long serialVersionUID = 1L;

		private final CustomColorChooser chooser = new CustomColorChooser();
		private JComponent source;

		public SetColorAction(Icon icon, int options) {
			this(null, Java3dPlugin.getInstance()
							.getString("Settings.markup-text-color.SHORT_DESCRIPTION"),
					icon, options);
		}

		protected SetColorAction(String name, String description, Icon icon,
		                         int options) {
			super(name, description, icon, options);
			this.setEnabled(true);
		}

		/**
		 * Remembers the pressed button, which the chooser listener repaints, and opens the chooser
		 * placed relative to it.
		 */
		@Override
		public void performAction(ActionEvent e) {
			this.source = (JComponent) e.getSource();
			Ui.setLocationRelativeToComponent(this.chooser, this.source, 0.0, 1.0, false);
			this.chooser.setVisible(true);
		}

		/**
		 * Undecorated picker with only the first chooser panel and an empty preview; picking any
		 * colour stores it in the markup colour setting and closes the picker.
		 */
		private final class CustomColorChooser extends JDialog {
			private static final long serialVersionUID = 1L;
			private final JColorChooser colorChooser;

			public CustomColorChooser() {
				this.setUndecorated(true);
				// Starts from the colour set when the action was built.
				this.colorChooser = new JColorChooser(
						Java3dPlugin.getInstance().markupTextColor.getValue());
				this.setContentPane(this.colorChooser);
				this.colorChooser.setPreviewPanel(new JPanel());
				AbstractColorChooserPanel[] panels =
						this.colorChooser.getChooserPanels();

				// Keep only the first chooser panel
				for (int i = 1; i < panels.length; ++i) {
					this.colorChooser.removeChooserPanel(panels[i]);
				}

				this.colorChooser.getSelectionModel().addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent e) {
						java.awt.Color color = CustomColorChooser.this.colorChooser.getColor();
						Java3dPlugin.getInstance().markupTextColor.setValue(color);
						SetColorAction.this.source.repaint();
						SetColorAction.this.chooser.setVisible(false);
					}
				});
				this.pack();
			}
		}
	}

	/**
	 * Reads the setting on every paint, so a repaint after a colour change is enough to update the
	 * swatch.
	 */
	private static final class ColorSwatchIcon implements Icon {
		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(Java3dPlugin.getInstance().markupTextColor.getValue());
			g.fill3DRect(x + 1, y + 1, 14, 14, true);
		}

		public int getIconWidth() {
			return 16;
		}

		public int getIconHeight() {
			return 16;
		}
	}

	/**
	 * Text entry for a text markup; the last accepted text is kept statically and prefilled the
	 * next time.
	 */
	private static final class TextDialog extends OkCancelDialog {
		private static final long serialVersionUID = 1L;
		private static final String dialogTitle =
				Java3dPlugin.getInstance().getString("MarkupAction.ChangeMarkupAction.Text.Title");
		private static String lastText =
				Java3dPlugin.getInstance().getString("MarkupAction.ChangeMarkupAction.Text.NAME");
		private final JTextField textField;

		private TextDialog(Window windowIn) {
			super(windowIn, dialogTitle);
			this.textField = new JTextField(TextDialog.lastText);
			this.initialize();
			// At least 200 pixels wide.
			this.setSize(new Dimension(Math.max(this.getWidth(), 200), this.getHeight()));
			this.setResizable(false);
		}

		protected JComponent getCustomComponent() {
			JPanel panel = new JPanel(new BorderLayout());
			panel.add(this.textField, "North");
			panel.add(new JLabel(), "Center");
			return panel;
		}

		protected void okPressed() {
			TextDialog.lastText = this.getTrimmedText();
			super.okPressed();
		}

		/**
		 * Trims, then caps at 40 characters; "  Room A  " becomes "Room A".
		 */
		private String getTrimmedText() {
			String trimmedText = this.textField.getText().trim();
			trimmedText = trimmedText.substring(0, Math.min(trimmedText.length(), 40));
			return trimmedText;
		}
	}

	/**
	 * Builds a stamp at a picked point on the event queue. CStamp lists the properties of a
	 * component; PStamp shows the point's coordinates with a cross, a leader line and a box. All
	 * entities of one stamp share one key ending in _NOEDIT_ and go into one undo entry.
	 */
	private final class StampTextTask implements Runnable {
		private final Point3d position;
		private final IComponent component;
		private final MarkupAction.Type stampType;

		private StampTextTask(
				MarkupAction.Type type, Point3d pointIn, IComponent component) {
			this.position = pointIn;
			this.component = component;
			this.stampType = type;
		}

		public StampTextTask(MarkupAction.Type type, Point3d point) {
			this(type, point, (IComponent) null);
		}

		public void run() {
			String[] lines = this.getDisplayStrings();
			// Nothing is drawn when there are no lines, for example a component that accepts no
			// info items.
			if (lines.length != 0) {
				Point3d linePoint = this.position;
				Vector3d leftVector = MarkupAction.this.computeHorizontalNormal(true);
				Vector3d textPosition = new Vector3d(linePoint);
				// The temp plane is read when the task runs, not when the click was handled.
				Vector3d tmp = new Vector3d(MarkupAction.this.tempPlaneNormal);
				// The text plane lies 5 units in front of the picked surface.
				textPosition.scaleAdd(5.0D, MarkupAction.this.tempPlaneNormal, textPosition);
				Camera cameraSettings = MarkupAction.this.view.getCanvasPanel().getCamera();
				double cameraDistance;
				if (cameraSettings.isOrthogonalMode()) {
					cameraDistance = 2.0D * cameraSettings.getOrthoScale();
				} else {
					Point3d cameraPosition = new Point3d();
					cameraSettings.getPosition(cameraPosition);
					cameraDistance = cameraPosition
							.distance(MarkupAction.this.tempPlanePoint);
				}

				Java3dPlugin plugin = Java3dPlugin.getInstance();
				double minSize = plugin.markupTextSizeMin.getValue().doubleValue();
				double maxSize = plugin.markupTextSizeMax.getValue().doubleValue();
				// The same clamp as for text markups, but on the distance to the temp plane point.
				double textSize = Math.min(Math.max(minSize, 0.025D * cameraDistance), maxSize);
				java.awt.Color color = plugin.markupTextColor.getValue();
				Integer thickness = plugin.markupLineThickness.getValue();
				ArrayList<VisualizationEntity> lineEntities = new ArrayList();
				if (textSize > 0.0D) {
					String stampKey = MarkupAction.createMarkupKey();
					Vector3d upDirection = new Vector3d();
					// Second in-plane axis: left crossed with the normal.
					upDirection.cross(leftVector, tmp);
					upDirection.normalize();
					double[] textLenghts =
							TextEntity.getTextLenghts(TextEntity.DEFAULT_FONT, textSize, lines);
					// Longest line length, at least 1.
					double textMaxLenght = 1.0D;

					for (double textLength : textLenghts) {
						textMaxLenght = Math.max(textMaxLenght, textLength);
					}

					int i = 0;
					double margin = 0.15D * textSize;
					// Extent of the stacked lines: one size per line plus a gap of 0.15 size
					// between lines; 3 lines of size 10 give 30 + 3 = 33.
					double textLenght = textSize * (double) lines.length +
							0.15D * textSize * (double) (lines.length - 1);
					LineArrayEntity entity;
					// Both stamp types get _NOEDIT_, so selectMarkupForEdit will not pick them up
					// for moving.
					if (this.stampType == MarkupAction.Type.CStamp) {
						stampKey = stampKey + "_NOEDIT_";
					} else if (this.stampType == MarkupAction.Type.PStamp) {
						stampKey = stampKey + "_NOEDIT_";
						// Cross marking the stamped point
						Point3d[] top =
								new Point3d[]{new Point3d(textPosition), new Point3d(textPosition)};
						Point3d[] bottom =
								new Point3d[]{new Point3d(textPosition), new Point3d(textPosition)};
						// The cross's half-size is the margin, 0.15 of the text size; in left and
						// up units its diagonals run from (+m,+m) to (-m,-m) and from (-m,+m) to
						// (+m,-m).
						double offset = margin;
						top[0].scaleAdd(margin, leftVector, top[0]);
						top[1].scaleAdd(-offset, leftVector, top[1]);
						bottom[0].scaleAdd(-offset, leftVector, bottom[0]);
						bottom[1].scaleAdd(offset, leftVector, bottom[1]);
						top[0].scaleAdd(offset, upDirection, top[0]);
						top[1].scaleAdd(-offset, upDirection, top[1]);
						bottom[0].scaleAdd(offset, upDirection, bottom[0]);
						bottom[1].scaleAdd(-offset, upDirection, bottom[1]);
						entity = new LineArrayEntity(top, (Point3d[][]) null, new Color3f(color),
								0.0F, thickness.intValue());
						entity.setUserData(stampKey);
						VisualizationPlugin.getInstance().getVisualizer().visualize(entity);
						lineEntities.add(entity);
						entity = new LineArrayEntity(bottom, (Point3d[][]) null, new Color3f(color),
								0.0F, thickness.intValue());
						entity.setUserData(stampKey);
						VisualizationPlugin.getInstance().getVisualizer().visualize(entity);
						lineEntities.add(entity);
						// Leader line from the point to the text box
						Point3d[] bottomLeftPoints = new Point3d[]{null, null};
						bottomLeftPoints[0] = new Point3d(textPosition);
						// The leader runs 3 text sizes along up; its end, then moved half the
						// stack extent along left, becomes the box's anchor corner.
						textPosition.scaleAdd(3.0D * textSize, upDirection, textPosition);
						bottomLeftPoints[1] = new Point3d(textPosition);
						textPosition.scaleAdd(0.5D * textLenght, leftVector, textPosition);
						entity = new LineArrayEntity(bottomLeftPoints, (Point3d[][]) null,
								new Color3f(color), 0.0F, thickness.intValue());
						entity.setUserData(stampKey);
						VisualizationPlugin.getInstance().getVisualizer().visualize(entity);
						lineEntities.add(entity);
						// Box around the text
						Point3d[] rectanglePoints = new Point3d[]{new Point3d(textPosition),
								new Point3d(textPosition), new Point3d(textPosition),
								new Point3d(textPosition)};
						// Box corners: the anchor; the anchor minus stack extent plus margins
						// along left; that corner plus longest line plus margins along up; and the
						// anchor plus that same up offset.
						double marginAndLenght = textLenght + 2.0D * margin;
						double marginAndTextMaxLenght = textMaxLenght + 2.0D * margin;
						rectanglePoints[1].scaleAdd(-marginAndLenght, leftVector, rectanglePoints[1]);
						rectanglePoints[2].scaleAdd(-marginAndLenght, leftVector, rectanglePoints[2]);
						rectanglePoints[2].scaleAdd(marginAndTextMaxLenght, upDirection, rectanglePoints[2]);
						rectanglePoints[3].scaleAdd(marginAndTextMaxLenght, upDirection, rectanglePoints[3]);
						entity = new LineArrayEntity(rectanglePoints, (Point3d[][]) null,
								new Color3f(color), 0.0F, thickness.intValue());
						entity.setUserData(stampKey);
						VisualizationPlugin.getInstance().getVisualizer().visualize(entity);
						lineEntities.add(entity);
					}

					for (String line : lines) {
						Vector3d textStartPoint = new Vector3d();
						if (this.stampType == MarkupAction.Type.CStamp) {
							// CStamp lines step along left by size plus margin from a start half
							// the stack extent away. Shorter lines shift along up by half their
							// difference to the longest, for example 5 for lengths 40 and 30.
							textStartPoint.scaleAdd(0.5D * textLenght - 0.5D * textSize - (double) i * (textSize + margin), leftVector, textPosition);
							textStartPoint.scaleAdd(-margin - 0.5D * (textMaxLenght - textLenghts[i]), upDirection, textStartPoint);
						} else if (this.stampType == MarkupAction.Type.PStamp) {
							// PStamp lines step the same way from the box corner and are placed
							// inside the box along up.
							textStartPoint.scaleAdd(-(double) i * textSize - 0.5D * textSize - (double) i * margin, leftVector, textPosition);
							textStartPoint.scaleAdd(0.5D * textMaxLenght + margin - 0.5D * (textMaxLenght - textLenghts[i]), upDirection, textStartPoint);
						}

						TextEntity textEntity = new TextEntity(line, TextEntity.DEFAULT_FONT, new Color3f(color), textSize, 0.0F, tmp, leftVector, textStartPoint);
						textEntity.setUserData(stampKey);
						VisualizationPlugin.getInstance().getVisualizer().visualize(textEntity);
						lineEntities.add(textEntity);
						++i;
					}

					// One undo entry covers every part of the stamp.
					MarkupAction.this.view.undoableEditHappened(new MarkupAction.UndoableMarkup(MarkupAction.this, lineEntities));
				}

			}
		}

		/**
		 * Default items when the stamp settings are empty: name and type for any entity, and
		 * number only for spaces; a null entity gets none.
		 */
		private void addDefaultInfo(SEntity entity, ArrayList<InfoPopupData> info) {
			if (entity != null) {
				info.add(new InfoPopupData(IdentificationType.NAME));
				info.add(new InfoPopupData(IdentificationType.TYPE));
			}

			if (entity instanceof SSpace) {
				info.add(new InfoPopupData(IdentificationType.NUMBER));
			}

		}

		/**
		 * CStamp shows properties; PStamp shows coordinates.
		 */
		private String[] getDisplayStrings() {
			return this.stampType == MarkupAction.Type.CStamp ? this.getPropertyStrings()
					: this.getCoordinateStrings();
		}

		/**
		 * Three lines, X, Y and Z, in the user's length format; the point is first transformed
		 * into global coordinates when the model's settings enable them.
		 */
		private String[] getCoordinateStrings() {
			Point3d displayPoint = new Point3d(this.position);
			GlobalCoordinateSettings settings = ProductModelHandlingPlugin.getInstance()
					.getCurrentModel().getGlobalCoordinateSettings();
			if (settings != null && settings.isUseGlobal()) {
				settings.getTransformation().transform(displayPoint);
			}

			LengthFormat lengthFormat = UnitSettingPlugin.getInstance().getLengthFormat();
			return new String[]{"X: " + lengthFormat.format(displayPoint.x),
					"Y: " + lengthFormat.format(displayPoint.y),
					"Z: " + lengthFormat.format(displayPoint.z)};
		}

		/**
		 * Uses the items from the stamp settings, or the defaults when there are none. Each item
		 * the entity accepts becomes "name: value", with the not-available text when the value is
		 * missing or empty.
		 */
		private String[] getPropertyStrings() {
			SEntity entity = (SEntity) this.component;
			Java3dPlugin plugin = Java3dPlugin.getInstance();
			ArrayList<InfoPopupData> selectedItems =
					InfoPopupData.readFromXml(plugin.stampSettings.getValue());
			if (selectedItems.isEmpty()) {
				this.addDefaultInfo(entity, selectedItems);
			}

			ArrayList<String> infoList = new ArrayList();

			for (InfoPopupData data : selectedItems) {
				if (data.accept(entity)) {
					StringBuilder builder = new StringBuilder();
					String html = (String) data.getDisplayName();
					if (html != null) {
						builder.append(html + ": ");
					}

					Object value = data.getPropertyReference().getStringValue(entity);
					if (value instanceof String && !((String) value).isEmpty()) {
						builder.append(value);
					} else {
						builder.append(plugin.getString("InfoPopup.NotAvailable"));
					}

					if (builder.length() > 0) {
						infoList.add(builder.toString());
					}
				}
			}

			return infoList.toArray(new String[infoList.size()]);
		}
	}

	/**
	 * Places an image markup once the image dialog is confirmed; runs on the event queue with a
	 * point on the temp plane.
	 */
	private final class ImageMarkupTask implements Runnable {
		private final Point3d position;
		private final Window owner;
		private final Point screenLocation;

		private ImageMarkupTask(final Point3d position, final Window owner,
		                        final Point screenLocation) {
			this.position = position;
			this.owner = owner;
			this.screenLocation = screenLocation;
		}

		public void run() {
			ImageDialog dialog = new ImageDialog(owner);
			this.screenLocation.translate(10, 10);
			Ui.centerInContainer(dialog, view.getCanvasPanel());
			dialog.setVisible(true);
			if (dialog.getButton() == OkCancelDialog.OK) {
				Vector3d leftVector = MarkupAction.this.computeHorizontalNormal(true);
				Vector3d upDirection = new Vector3d();
				upDirection.cross(leftVector, tempPlaneNormal);
				Vector3d imagePosition = new Vector3d();
				// 20 units in front of the plane, like text markups; the size follows the height
				// chosen in the dialog.
				imagePosition.scaleAdd(20.0D, tempPlaneNormal, this.position);
				if (dialog.getImage() != null) {
					PolygonEntity imageEntity = PolygonEntity
							.createImageEntity(dialog.getImage(), imagePosition, leftVector,
									upDirection, dialog.getImageHeight());
					imageEntity.setUserData(MarkupAction.createMarkupKey());
					VisualizationPlugin.getInstance().getVisualizer().visualize(imageEntity);
					view.undoableEditHappened(new MarkupAction.UndoableMarkup(MarkupAction.this, imageEntity));
					// Selected afterwards so it can be moved at once.
					editSelectedMarkup(imageEntity);
				}
			}

		}
	}
}
