package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.icons.Icons;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.multitouch.TouchGesture;
import com.renlerex.saf.plugins.java3dplugin.Camera;
import com.renlerex.saf.plugins.java3dplugin.ClipPlane;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.nodes.ModelClipNode;
import com.renlerex.saf.plugins.java3dplugin.ui.CanvasPanel;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.tasks.HighlightComponentsTask;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Superclass for toggle actions that can be used with a pointing device.
 * <ul>
 *   <li>{@code HideComponentAction} for toggling the visibility of the picked component.</li>
 *   <li>{@code MakeComponentTransparentAction} for toggling the transparency of the
 *       picked component.</li>
 * </ul>
 */
@ExtensionInterface
public class PointingBehaviorAction extends BehaviorToggleAction
{
	private static final long serialVersionUID = 1L;
	/**
	 * The hotspot (16, 16) is the center of the 32x32 cursor image.
	 */
	private final static Cursor rectangleCursor;

	static
	{
		ImageIcon icon = Icons.getIcon("/icons/3d/rectangle_32x32.png");
		Image cursorImage = icon.getImage();
		Point hotspot = new Point(16, 16);
		rectangleCursor = Toolkit.getDefaultToolkit().createCustomCursor(cursorImage, hotspot, "rectangleCursor");
	}

	/** Used to store the old clip planes before an edit. */
	protected final ArrayList<ClipPlane> oldPlanes = new ArrayList<ClipPlane>();
	/** Used to store the new clip planes after an edit. */
	protected final ArrayList<ClipPlane> newPlanes = new ArrayList<ClipPlane>();
	/** A section edit (like moving section plane) to maybe being updated. */
	protected UndoableSectionEdit lastSectionEdit = null;

	private long holdingTime = 0;
	private boolean isHolding = false;
	private boolean isResizingRectangle = false;
	private int dragCounter = 0;
	private final Point rectangleOperationStart = new Point();
	private final ArrayList<ClipPlane> selectedPlanes = new ArrayList<ClipPlane>(6);
	private double distanceToPlane = 1000;

	/**
	 * Static state, shared by all instances, because isClickEvent is static.
	 */
	private static long lastClickTime = 0;
	private static int lastClickX = 0;
	private static int lastClickY = 0;
	private static boolean dragged = false;

	/**
	 * Constructs a new pointing behavior action.
	 * @param view The view for the action.
	 * @param actionName The name of the action.
	 * @param modules The necessary modules bitmask.
	 * @param group Determines the group to which the action belongs.
	 */
	protected PointingBehaviorAction(ThreeDView view, String actionName, int modules, ToggleActionGroup group)
	{
		super(view, actionName, Java3dPlugin.getInstance().getResources(), modules, group);
	}

	/**
	 * Called when a key event has occurred in the view's canvas when an instance of this class is
	 * the active action behavior. Handles the shift and escape keys and the clip plane keys.
	 * 
	 * @param keyEvent The occurred key event.
	 * @param previous The previous detected key event.
	 */
	@Override
	public void processKeyEvent(KeyEvent keyEvent, KeyEvent previous)
	{
		int code = keyEvent.getKeyCode();
		if(keyEvent.getID() == KeyEvent.KEY_RELEASED)
		{
			// Releasing Shift ends the current merged move, so the next move starts a new undo
			// entry.
			if(code == KeyEvent.VK_SHIFT)
				lastSectionEdit = null;
			else if(code == KeyEvent.VK_ESCAPE)
				cancelRectangleOperation();
		}
		handleModelClipKey(keyEvent, previous);
		super.processKeyEvent(keyEvent, previous);
	}

	/**
	 * Handle key events for possibly modifying the existing clip plane(s).
	 * @param event The current key event.
	 * @param previous The previous key event.
	 */
	private void handleModelClipKey(KeyEvent event, KeyEvent previous)
	{
		if(event.getID() == KeyEvent.KEY_PRESSED)
		{
			ModelClipNode node = Java3dPlugin.getInstance().getSceneModel().getModelClipNode();
			// Holding Ctrl gives a fine step: 10 instead of 100 per key press.
			final double amount = event.isControlDown() ? 10.0 : 100.0;
			// PI/90 is 2 degrees per key press. Alt reverses the rotation direction.
			double dAngle = event.isAltDown() ? Math.PI/90.0 : -Math.PI/90.0;
			// This snapshot is taken before the node is changed, so the undo edit holds the
			// pre-edit planes.
			node.getPlanes(oldPlanes);
			int oldSelectedPlane = node.getSelectedPlane();

			boolean handled = true;
			UndoableSectionEdit.EditType editType = null;

			switch(event.getKeyChar())
			{
				case '<':
					node.moveSelected(this, +amount);
					editType = UndoableSectionEdit.EditType.Move;
					break;
				case '>':
					node.moveSelected(this, -amount);
					editType = UndoableSectionEdit.EditType.Move;
					break;
				default:
					handled = false;
			}

			// Only unmodified or Alt-modified keys are handled here. Other modifiers fall through
			// to the superclass.
			if(!handled && (event.getModifiers() == 0 || event.isAltDown()))
			{
				handled = true;
				switch(event.getKeyCode())
				{
					case KeyEvent.VK_BACK_SPACE:
						node.flipSelected(this);
						editType = UndoableSectionEdit.EditType.Flip;
						break;

					case KeyEvent.VK_SPACE:
						node.select(event.isControlDown());
						editType = UndoableSectionEdit.EditType.Select;
						break;

					case KeyEvent.VK_X:
						node.rotateSelected(this, +dAngle, 0);
						editType = UndoableSectionEdit.EditType.Rotate;
						break;

					case KeyEvent.VK_Y:
						node.rotateSelected(this, 0, +dAngle);
						editType = UndoableSectionEdit.EditType.Rotate;
						break;

					case KeyEvent.VK_DELETE:
						node.disableSelected(this);
						editType = UndoableSectionEdit.EditType.Delete;
						break;

					case KeyEvent.VK_T:
						// Toggling visibility records no undo edit, because editType stays null.
						node.setPlanesVisible(!node.isPlanesVisible());
						handled = false;
						break;

					default:
						handled = false;
				}
			}

			if(handled && editType != null)
			{
				node.getPlanes(newPlanes);
				// While the last edit is a move, later edits are folded into that undo entry. This
				// lasts until lastSectionEdit is cleared by a Shift release or a mouse release.
				if(lastSectionEdit != null && lastSectionEdit.getEditType() == UndoableSectionEdit.EditType.Move)
					lastSectionEdit.update(newPlanes, node.getSelectedPlane());
				else
				{
					lastSectionEdit = new UndoableSectionEdit(this, editType, oldPlanes, oldSelectedPlane, newPlanes, node.getSelectedPlane());
					view.undoableEditHappened(lastSectionEdit);
				}
			}
		}
	}

	/**
	 * Called when a mouse event has occurred in the view's canvas when an instance of this class is
	 * the active action behavior. Handles the rectangle operation, double clicks and the
	 * picking and dragging of clip planes, then calls the super class' implementation.
	 *
	 * @param mouseEvent The occurred mouse event.
	 * @param previous The previous detected mouse event.
	 */
	@Override
	public void processMouseEvent(MouseEvent mouseEvent, MouseEvent previous)
	{
		if(mouseEvent.isPopupTrigger())
			showPopupMenu(mouseEvent);
		else if(SwingUtilities.isLeftMouseButton(mouseEvent))
		{
			// Accumulate the distance dragged since the last non-drag event
			if(mouseEvent.getID() == MouseEvent.MOUSE_DRAGGED && previous != null)
			{
				// This is a Manhattan distance. A drag step of (3, -4) adds 7. Any non-drag event
				// resets it to 0.
				dragCounter += Math.abs(mouseEvent.getX() - previous.getX());
				dragCounter += Math.abs(mouseEvent.getY() - previous.getY());
			}
			else
				dragCounter = 0;

			boolean toggleRectangleDialog = ! (view.getThreeDViewToolbar().getActiveNavigationAction() instanceof WalkAction);
			// Press events and small drags (under 50 px in total) restart the hold timer at the
			// current point. Shift is left for clip plane picking, and walk navigation disables
			// the rectangle.
			if(toggleRectangleDialog && dragCounter < 50 && !mouseEvent.isShiftDown() && (mouseEvent.getID() == MouseEvent.MOUSE_PRESSED || (!isResizingRectangle && mouseEvent.getID() == MouseEvent.MOUSE_DRAGGED)))
			{
				holdingTime = System.currentTimeMillis();
				rectangleOperationStart.setLocation(mouseEvent.getX(), mouseEvent.getY());
				isHolding = true;
			}
			else
				isHolding = false;

			// A rectangle operation is in progress
			if(toggleRectangleDialog && isResizingRectangle)
			{
				if(mouseEvent.getID() == MouseEvent.MOUSE_DRAGGED)
				{
					// The group stays active while the rectangle is being dragged and is
					// deactivated when the operation ends.
					getGroup().setActive(true);
					updateRectangleDialog(mouseEvent);
				}
				else if(mouseEvent.getID() == MouseEvent.MOUSE_EXITED || mouseEvent.getID() == MouseEvent.MOUSE_ENTERED)
				{
					// Entering or leaving the canvas does not end the operation
				}
				else
				{
					// Only a release applies the operation. Any other ending event just closes the
					// dialog.
					if(mouseEvent.getID() == MouseEvent.MOUSE_RELEASED)
						applyRectangleOperation(getRectangleComponents(mouseEvent), mouseEvent);
					if(RectangleDialog.activeDialog != null)
						RectangleDialog.activeDialog.setVisible(false);
					getGroup().setActive(false);
					isResizingRectangle = false;
				}
				// The cursor is reset on every event handled while resizing the rectangle.
				setCursor(Cursor.getDefaultCursor());
			}
			// On a double click, show the properties of the component
			else if(mouseEvent.getID() == MouseEvent.MOUSE_CLICKED && mouseEvent.getClickCount() == 2)
				ShowComponentPropertiesAction.viewComponentAt(view, mouseEvent);
			// Moving a selected clip plane
			else if(mouseEvent.getID() == MouseEvent.MOUSE_DRAGGED && previous != null && previous.getID() == MouseEvent.MOUSE_DRAGGED &&
					SwingUtilities.isLeftMouseButton(previous) && mouseEvent.isShiftDown() && !selectedPlanes.isEmpty())
			{
				getGroup().setActive(true);
				dragClipPlanes(mouseEvent, previous);
			}
			else if(mouseEvent.getID() == MouseEvent.MOUSE_PRESSED && mouseEvent.isShiftDown())
				pickClipPlanes(mouseEvent);
			else if(mouseEvent.getID() == MouseEvent.MOUSE_RELEASED)
			{
				getGroup().setActive(false);
				lastSectionEdit = null;
			}
		}

		// The superclass always receives the event, whichever branch ran.
		super.processMouseEvent(mouseEvent, previous);
	}

	/**
	 * Selects the given components, or toggles them in the selection for a multi-select
	 * event, and highlights the selection.
	 *
	 * @param components The components to apply the operation on.
	 * @param event The mouse event providing the mouse button information.
	 */
	protected void apply(Collection<IComponent> components, MouseEvent event)
	{
		SelectionPlugin selectionPlugin = SelectionPlugin.getInstance();
		if(Utils.isMultiSelectEvent(event))
		{
			// The selection is toggled as a whole: only when every component is already selected
			// are they all removed. A partial overlap adds them all.
			if(selectionPlugin.getSelection().containsAll(components))
				selectionPlugin.removeFromSelection(components, false);
			else
				selectionPlugin.addToSelection(components);
		}
		else
		{
			selectionPlugin.clearSelection();
			// An empty pick without multi-select just clears the selection.
			if(!components.isEmpty())
				selectionPlugin.addToSelection(components);
		}

		Set<IComponent> selection = selectionPlugin.getSelection();
		// The whole resulting selection is highlighted, not just the components passed in.
		HighlightComponentsTask highlight = new HighlightComponentsTask(selection);
		highlight.setColor(Color.BLUE);
		VisualizationPlugin.getInstance().getVisualizer().visualize(highlight);
	}

	/**
	 * Called when a mouse wheel event has occurred in the view's canvas when an instance of
	 * this class is the active action behavior. Moves the clip planes when shift is held
	 * down, then calls the super class' implementation.
	 *
	 * @param mouseEvent The occurred mouse wheel event.
	 */
	@Override
	public void processMouseWheelEvent(MouseWheelEvent mouseEvent)
	{
		if(mouseEvent.getWheelRotation() != 0 && mouseEvent.isShiftDown())
		{
			int rotations = mouseEvent.getWheelRotation();
			ModelClipNode node = Java3dPlugin.getInstance().getSceneModel().getModelClipNode();
			// This reuses selectedPlanes, so the planes picked for dragging are replaced by the
			// wheel's set.
			node.getPlanes(selectedPlanes, false);
			node.getPlanes(oldPlanes);
			int oldSelectedPlane = node.getSelectedPlane();
			// -50 per wheel notch: a rotation of -2 moves the planes by +100.
			node.movePlanes(this, selectedPlanes, -50.0*rotations);
			node.getPlanes(newPlanes);
			if(lastSectionEdit != null && lastSectionEdit.getEditType() == UndoableSectionEdit.EditType.Move)
				lastSectionEdit.update(newPlanes, node.getSelectedPlane());
			else
			{
				// The selected plane index is left unchanged by a wheel move.
				lastSectionEdit = new UndoableSectionEdit(this, UndoableSectionEdit.EditType.Move, oldPlanes, oldSelectedPlane, newPlanes, oldSelectedPlane);
				view.undoableEditHappened(lastSectionEdit);
			}
		}

		super.processMouseWheelEvent(mouseEvent);
	}

	/**
	 * Called when a multi-touch gesture was detected in the view's canvas when an instance of
	 * this class is the active action behavior. Gestures are ignored.
	 *
	 * @param touchGesture The occurred multi-touch gesture.
	 */
	@Override
	public void processTouchGesture(TouchGesture touchGesture)
	{
		// Do nothing
	}

	/**
	 * Called when elapsed time has occurred. Starts the rectangle operation when the mouse
	 * has been held still long enough.
	 *
	 * @param elapsedTime The elapsed time.
	 * @param lastEvent The last mouse event.
	 */
	@Override
	public void processElapsedTime(long elapsedTime, MouseEvent lastEvent)
	{
		// Rectangle mode starts only after 800 ms with the pointer exactly at the recorded start.
		// isHolding is cleared either way, so each hold is tested once.
		if(isHolding && (System.currentTimeMillis() - holdingTime) > 800)
		{
			if(rectangleOperationStart.x == lastEvent.getX() && rectangleOperationStart.y == lastEvent.getY())
			{
				isResizingRectangle = true;
				setCursor(rectangleCursor);
			}
			isHolding = false;
		}
	}

	/**
	 * Move selected clip planes (e.g. drag the plane).
	 * @param current The current mouse event.
	 * @param previous The previous mouse event.
	 */
	private void dragClipPlanes(MouseEvent current, MouseEvent previous)
	{
		int dx = current.getX() - previous.getX();
		// Negated because screen y grows downward while the camera "up" vector points up.
		int dy = -(current.getY() - previous.getY());

		// Is there something to do
		if(dx == 0 && dy == 0)
			return;

		// Is there a clip planes - nothing to select if not
		ModelClipNode node = Java3dPlugin.getInstance().getSceneModel().getModelClipNode();
		if(!node.isAnyPlaneEnabled())
			return;

		// Define camera
		Camera camera = view.getCanvasPanel().getCamera();

		// Camera direction
		Vector3d camDir = new Vector3d();
		camera.getDirection(camDir);

		// Camera "up" vector
		Vector3d upDir = new Vector3d();
		camera.getUpVector(upDir);

		// Camera "right" vector (in the same plane with up)
		Vector3d rightDir = new Vector3d();
		rightDir.cross(camDir, upDir);

		// Average normal of selected planes:
		Vector3d avgNormal = new Vector3d();
		for(ClipPlane plane: selectedPlanes)
		{
			// camDir is reused here as scratch space for each plane normal. This is only safe
			// because rightDir is already computed from it.
			plane.get(null, camDir);
			avgNormal.add(camDir);
		}
		// Normals that cancel each other, such as two opposite planes, leave no direction to move
		// along.
		if(avgNormal.length() == 0)
			return;
		avgNormal.normalize();

		// How the mouse movement affects the "right" and "up" directions in world coordinates
		double vertical = avgNormal.dot(upDir);
		double horizont = avgNormal.dot(rightDir);
		double absSum = Math.abs(vertical) + Math.abs(horizont);
		// A zero sum means the normal is parallel to the view direction. Both weights become 1, so
		// any mouse motion still moves the planes.
		if(absSum == 0)
		{
			vertical = 1.0;
			horizont = 1.0;
		}
		else
		{
			vertical /= absSum;
			horizont /= absSum;
		}

		// Compute movement
		node.getPlanes(oldPlanes);
		int oldSelectedPlane = node.getSelectedPlane();

		// The pick distance is clamped to [2000, 500000] and scaled by 1/1000. The default 1000 is
		// clamped to 2000, which gives scale 2. A distance of 10000 gives scale 10. A multi-select
		// event divides the scale by 10 for finer steps.
		double distance = distanceToPlane;
		distance = Math.min(distance, 500000);
		distance = Math.max(distance, 2000);
		double scale = distance * 0.001;
		if(Utils.isMultiSelectEvent(current))
			scale *= 0.1;

		// The sign flip and the division by absSum keep |vertical| + |horizont| = 1. With a normal
		// along "up", vertical = 1 and horizont = 0, so only vertical mouse motion moves the
		// plane. At scale 10, a 5 px upward drag gives amount = -50.
		double amount = -scale * (vertical * dy + horizont * dx);
		node.movePlanes(this, selectedPlanes, amount);

		// Updating or creating a user edit
		node.getPlanes(newPlanes);
		if(lastSectionEdit != null && lastSectionEdit.getEditType() == UndoableSectionEdit.EditType.Move)
			lastSectionEdit.update(newPlanes, node.getSelectedPlane());
		else
		{
			lastSectionEdit = new UndoableSectionEdit(this, UndoableSectionEdit.EditType.Move, oldPlanes, oldSelectedPlane, newPlanes, oldSelectedPlane);
			view.undoableEditHappened(lastSectionEdit);
		}

		// The group stays active for the whole drag until the mouse release deactivates it.
		getGroup().setActive(true);

		// Change the selected plane if needed
		if(selectedPlanes.size() == 1)
			node.select(selectedPlanes.get(0));
		else
			node.select(null);

		setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
	}

	/**
	 * Select current clip plane(s) (e.g. pick a plane).
	 * @param mouseEvent The current mouse event.
	 */
	private void pickClipPlanes(MouseEvent mouseEvent)
	{
		// Cleared first, so a failed pick leaves nothing to drag.
		selectedPlanes.clear();

		int x = mouseEvent.getX();
		int y = mouseEvent.getY();

		// Is there a clip planes - nothing to select if not
		ModelClipNode node = Java3dPlugin.getInstance().getSceneModel().getModelClipNode();
		if(!node.isAnyPlaneEnabled())
			return;

		Point3d point = new Point3d();
		Vector3d normal = new Vector3d();
		if(Java3dPlugin.getInstance().getSceneModel().getPickedClipPlane(x, y, point, normal))
		{
			// The pick tolerance grows with the distance from the camera
			Point3d oldPoint = new Point3d();
			view.getCanvasPanel().getCamera().getPosition(oldPoint);
			// Kept for dragClipPlanes, which scales plane movement by this distance.
			distanceToPlane = point.distance(oldPoint);
			// The pick tolerance is 1/50 of the camera distance, clamped to [20, 100]. A distance
			// of 2500 gives 50.
			double maxDistance = Math.min(100, distanceToPlane/50.0);
			maxDistance = Math.max(20, maxDistance);
			Point3d pickedPoint = point;
			node.getPlanes(pickedPoint, maxDistance, selectedPlanes);
			// At most the first three planes found are kept.
			if(selectedPlanes.size() > 3)
				for(int i = selectedPlanes.size() - 1; i > 2; i--)
					selectedPlanes.remove(i);
		}
	}

	/**
	 * Utility function for determining whether or not this mouse event was a click event.
	 *
	 * @param event The mouse event.
	 * @return true if the event is considered to be a click event.
	 */
	protected final static boolean isClickEvent(MouseEvent event)
	{
		boolean isClickEvent = false;

		int eventID = event.getID();
		if(eventID == MouseEvent.MOUSE_DRAGGED)
			dragged = true;
		else if(eventID != MouseEvent.MOUSE_MOVED && (eventID != MouseEvent.MOUSE_CLICKED || event.getClickCount() <= 1))
		{
			if(eventID == MouseEvent.MOUSE_CLICKED)
			{
				isClickEvent = true;
				lastClickTime = 0;
				dragged = false;
			}
			else if(eventID == MouseEvent.MOUSE_PRESSED)
			{
				lastClickTime = System.currentTimeMillis();
				lastClickX = event.getX();
				lastClickY = event.getY();
				dragged = false;
			}
			// Identify a mouse button release after a small and quick drag as a click event
			else if(eventID == MouseEvent.MOUSE_RELEASED && dragged)
			{
				int xDiff = Math.abs(event.getX() - lastClickX);
				int yDiff = Math.abs(event.getY() - lastClickY);
				long timeDiff = System.currentTimeMillis() - lastClickTime;

				// A release after a drag of under 2 px within 500 ms, or under 5 px within 200 ms,
				// still counts as a click.
				if(xDiff < 2 && yDiff < 2 && timeDiff < 500)
					isClickEvent = true;
				// A quicker release allows slightly more movement
				if(xDiff < 5 && yDiff < 5 && timeDiff < 200)
					isClickEvent = true;
			}
		}
		return isClickEvent;
	}

	/** The keyboard listener for the rectangle dialog used in the rectangle select operations. */
	private final KeyAdapter rectangleDialogKeyListener = new KeyAdapter()
	{
		@Override
		public void keyReleased(KeyEvent event)
		{
			if(event.getKeyCode() == KeyEvent.VK_ESCAPE)
				cancelRectangleOperation();
		}
	};

	/**
	 * Cancel the rectangle operation and close the dialog.
	 */
	private void cancelRectangleOperation()
	{
		isHolding = false;
		isResizingRectangle = false;
		if(RectangleDialog.activeDialog != null && RectangleDialog.activeDialog.isVisible())
			RectangleDialog.activeDialog.setVisible(false);
	}

	/**
	 * Opens or updates the semitransparent rectangle dialog covering the rectangle
	 * defined by the mouse event.
	 * @param e The mouse event providing the information about the rectangle selection.
	 */
	private void updateRectangleDialog(MouseEvent e)
	{
		Point start = rectangleOperationStart;
		Point end = e.getPoint();
		int width = end.x - start.x;
		int height = end.y - start.y;
		int w = Math.abs(width);
		int h = Math.abs(height);
		if(w > 0 && h > 0)
		{
			// Create, hide and show the dialog
			CanvasPanel canvasPanel = view.getCanvasPanel();
			Point location = getLocationInWindow(canvasPanel);
			int x = location.x + Math.min(start.x, end.x);
			int y = location.y + Math.min(start.y, end.y);
			Window owner = SwingUtilities.getWindowAncestor(canvasPanel);
			// The single shared dialog is recreated when the canvas now lives in another window,
			// and the old one is hidden.
			if(RectangleDialog.activeDialog == null || RectangleDialog.activeDialog.getParent() != owner)
			{
				if(RectangleDialog.activeDialog != null)
					RectangleDialog.activeDialog.setVisible(false);
				RectangleDialog.activeDialog = new RectangleDialog(owner);
			}
			for(KeyListener listener : RectangleDialog.activeDialog.getKeyListeners())
				RectangleDialog.activeDialog.removeKeyListener(listener);
			RectangleDialog.activeDialog.addKeyListener(rectangleDialogKeyListener);
			// width > 0 means the rectangle was dragged to the right.
			RectangleDialog.activeDialog.showAt(this, x, y, w, h, width > 0);
		}
	}

	/**
	 * Given a component it returns its location relative to its top level window.
	 * @param component The component whose location to return.
	 * @return The component's location relative to its top level window.
	 */
	private Point getLocationInWindow(Component component)
	{
		// The loop adds the location of the first Window too. For a top-level window the result is
		// therefore in screen coordinates, which is what the dialog bounds use.
		Point result = component.getLocation();
		for(Container parent = component.getParent(); parent != null; parent = parent.getParent())
		{
			Point p = parent.getLocation();
			result.x += p.x;
			result.y += p.y;
			if(parent instanceof Window)
				break;
		}
		return result;
	}

	/**
	 * Returns the components that are inside the rectangle defined by the given
	 * mouse event.
	 * @param e The mouse event for the rectangle.
	 * @return A collection of components.
	 */
	private final Collection<IComponent> getRectangleComponents(MouseEvent e)
	{
		Point start = rectangleOperationStart;
		Point end = e.getPoint();
		int w = Math.abs(end.x - start.x);
		int h = Math.abs(end.y - start.y);
		if(w > 0 && h > 0)
		{
			boolean leftToRight = isLeftToRight(e);
			int x = Math.min(start.x, end.x);
			int y = Math.min(start.y, end.y);
			ArrayList<IComponent> components = new ArrayList<IComponent>();
			Java3dPlugin.getInstance().getSceneModel().getPickedComponents(x, y, x + w, y + h, leftToRight, components);
			return components;
		}
		return Collections.emptyList();
	}

	/**
	 * Returns true if the end point of the rectangle defined by the mouse event lies
	 * left of its start point.
	 * @param e The mouse event for the rectangle.
	 * @return True if the rectangle was dragged to the left.
	 */
	private final boolean isLeftToRight(MouseEvent e)
	{
		return e.getPoint().x - rectangleOperationStart.x < 0;
	}

	/**
	 * Applies this operation to the given collection of components.
	 * @param components The collection of components to apply the operation to. Typically the
	 *                   collection is the set of rectangle picked components.
	 * @param event The mouse event providing the mouse button information.
	 */
	protected void applyRectangleOperation(Collection<IComponent> components, MouseEvent event)
	{
		// A set, so a hosting entity reached from several parts is applied once.
		HashSet<IComponent> entities = new HashSet<IComponent>();
		if(event.isShiftDown())
			addTopLevelEntities(components, entities);
		else
			addEntitiesOrRelated(components, entities, isLeftToRight(event));
		apply(entities, event);
	}

	/**
	 * Adds each entity without related decomposing entities to the set, and follows the
	 * decomposition relation recursively for the others.
	 * @param componentsToApply The components to apply the operation to.
	 * @param targetSet The set to store the found entities.
	 */
	private static void addTopLevelEntities(Collection<? extends IComponent> componentsToApply,
		HashSet<IComponent> targetSet)
	{
		for(IComponent component : componentsToApply)
		{
			// All components are expected to be entities
			if(component instanceof SEntity)
			{
				SEntity entity = (SEntity)component;
				// The search descends until it reaches entities with no related decomposing
				// entities. Components that are not SEntity are skipped.
				Collection<SEntity> decomposedBy = entity.getRelated(SDecomposes.class, true, SEntity.class, 1);
				if(decomposedBy.isEmpty())
					targetSet.add(entity);
				else
					addTopLevelEntities(decomposedBy, targetSet);
			}
		}
	}

	/**
	 * If a component was picked directly, place the component to the target set.
	 * For component that is part of an entity, haven't been directly picked,
	 * place the hosting entity to the target set either if (i) partially covered
	 * components count or if (ii) all components for the hosting
	 * entity were picked.
	 *
	 * @param componentsToApply The components to apply the operation to.
	 * @param targetSet The set to store the hosting component.
	 * @param leftToRight True if a partially picked hosting entity is added as well.
	 */
	private static void addEntitiesOrRelated(Collection<IComponent> componentsToApply,
		HashSet<IComponent> targetSet,
		boolean leftToRight)
	{
		// Copied to a set so that each containsAll check uses hash lookups.
		HashSet<IComponent> componentsInArea = new HashSet<IComponent>(componentsToApply);

		for(IComponent component : componentsToApply)
		{
			// All components are expected to be entities
			if(component instanceof SEntity)
			{
				SEntity entity = ComponentResolver.resolve((SEntity)component);
				// Add the entity to the set if it was directly picked
				if(entity == component)
					targetSet.add(component);
				else
				{
					// Partially picked hosting entities are added
					if(leftToRight)
						targetSet.add(entity);
					// Otherwise only hosting entities whose components were all picked
					else
					{
						Collection<?> components = entity.getRelated(SDecomposes.class, true, SEntity.class, Integer.MAX_VALUE);
						if(componentsInArea.containsAll(components))
							targetSet.add(entity);
					}
				}
			}
		}
	}

	/**
	 * A special dialog shown for covering the rectangle picked components.
	 */
	private static final class RectangleDialog extends JDialog
	{
		private static final long serialVersionUID = 1L;
		/**
		 * One dialog is shared by every pointing action.
		 */
		private static RectangleDialog activeDialog = null;
		private final static BasicStroke dashedStroke = new BasicStroke(2, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10, new float[]{10,10}, 0);
		private final static BasicStroke solidStroke = new BasicStroke(2, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10, null, 0);
		private final Font font = getFont().deriveFont(Font.BOLD);
		private final Color bgColor = new Color(0.5f, 0.5f, 1.0f, 0.5f);
		private final String completely = Java3dPlugin.getInstance().getString("PointingBehaviorAction.RectangleDialog.Completely");
		private final String completelyOrPartially = Java3dPlugin.getInstance().getString("PointingBehaviorAction.RectangleDialog.CompletelyOrPartially");
		private boolean leftToRight;
		private String text = "";

		private RectangleDialog(Window owner)
		{
			super(owner);
			setUndecorated(true);
			setBackground(bgColor);
			try
			{
				// The opacity call may be unavailable on some platforms. A failure is only logged
				// and the dialog is still shown.
				setOpacity(0.5f);
			}
			catch(Throwable t)
			{
				System.err.println("Transparent windoes are not supported");
			}
		}

		private void showAt(PointingBehaviorAction action, int x, int y, int w, int h, boolean leftToRight)
		{
			this.leftToRight = leftToRight;
			if(action instanceof HideComponentAction || action instanceof MakeComponentTransparentAction)
				text = (String)action.getValue(Action.NAME);
			else
				text = Java3dPlugin.getInstance().getString("SelectComponentAction.NAME");
			if(leftToRight)
				text += " - " + completely;
			else
				text += " - " + completelyOrPartially;
			// The dialog is inset by 1 px on each side. This needs w and h of at least 2 to stay
			// non-negative.
			setBounds(x + 1, y + 1, w - 2, h - 2);
			setVisible(true);
		}

		@Override
		public void paint(Graphics g)
		{
			super.paint(g);
			Graphics2D g2 = (Graphics2D) g;
			int w = getWidth();
			int h = getHeight();
			g2.setColor(new Color(0.5f, 0.5f, 1.0f, 0.5f));
			g2.fillRect(0, 0, w - 1, h - 1);
			// The label is drawn only when the dialog is larger than 20 px in both directions.
			if(h > 20 && w > 20)
			{
				g2.setFont(font);
				g2.setColor(Color.BLACK);
				g2.drawString(text, 10, 20);
			}
			// A solid border for one drag direction and a dashed one for the other, matching the
			// text chosen in showAt.
			g2.setStroke(leftToRight ? solidStroke : dashedStroke);
			g2.setColor(Color.BLUE);
			g2.drawRect(1, 1, w - 2, h - 2);
		}
   }
}
