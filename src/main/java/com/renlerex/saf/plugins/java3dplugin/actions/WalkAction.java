package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.icons.Icons;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.java3dplugin.Camera;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * {@code WalkAction} implements the walk-in-building movement for the camera:
 * <ul>
 * <li>Movement: W,S or up/down arrow keys, or press left mouse button down and move mouse</li>
 * <li>Turning: A,D or left/right arrow keys, or press left mouse button down and move mouse</li>
 * <li>Looking up and down: Alt+up/down arrow keys or Alt+drag</li>
 * <li>Moving faster: Ctrl</li>
 * </ul>
 */
@ExtensionInterface
final class WalkAction extends NavigationBehaviorAction
{
  private static final long serialVersionUID = 1L;

  private long    pressedTime      = 0;

  // Modifier keys
  private boolean isCtrlDown          = false;
  private boolean isShiftDown         = false;
  private boolean isAltDown           = false;

  private boolean isMouseLeftButtonDown = false;
  private boolean isUpKeyDown         = false;
  private boolean isDownKeyDown       = false;
  private boolean isLeftKeyDown       = false;
  private boolean isRightKeyDown      = false;

  private final String info;

  /**
   * All four cursors use a 32x32 image with the hotspot at (16,16), its centre.
   */
  private final static Cursor forwardCursor;
  private final static Cursor backwardCursor;
  private final static Cursor turnLeftCursor;
  private final static Cursor turnRightCursor;

  static {
    final ImageIcon cursorIcon = Icons.getIcon("/icons/3d/move_forward_cursor_32x32.png");
    forwardCursor =
        Toolkit.getDefaultToolkit().createCustomCursor(cursorIcon.getImage(), new Point(16, 16),
                                                       "forwardCursor");
  }

  static {
    final ImageIcon cursorIcon = Icons.getIcon("/icons/3d/move_backward_cursor_32x32.png");
    backwardCursor =
        Toolkit.getDefaultToolkit().createCustomCursor(cursorIcon.getImage(), new Point(16, 16),
                                                       "backwardCursor");
  }

  static {
    final ImageIcon cursorIcon = Icons.getIcon("/icons/3d/turn_left_cursor_32x32.png");
    turnLeftCursor =
        Toolkit.getDefaultToolkit().createCustomCursor(cursorIcon.getImage(), new Point(16, 16),
                                                       "turnLeftCursor");
  }

  static {
    final ImageIcon cursorIcon = Icons.getIcon("/icons/3d/turn_right_cursor_32x32.png");
    turnRightCursor =
        Toolkit.getDefaultToolkit().createCustomCursor(cursorIcon.getImage(), new Point(16, 16),
                                                       "turnRightCursor");
  }

  WalkAction(final ThreeDView cPanel, final ToggleActionGroup navigationGroup)
  {
    super(cPanel, "WalkAction", 0, navigationGroup);
    // The shortcut is the plain 3 key, and it fires on release.
    this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_3, 0, true));
    info = Java3dPlugin.getInstance().getResources().getString("WalkAction.INFO");
  }


  /**
   * Performs the action, that is called when the corresponding menu item is
   * clicked or the shortcut key is pressed
   *
   * @param event Event that executes the action.
   */
  @Override
  public void performAction(final ActionEvent event)
  {
    super.performAction(event);

    resetHorison(true);

    showSpaces(false);
    Application.getApplication().getStatus().setInfoText(info);

    // Set orthogonal mode into off.
    view.getCanvasPanel().getCamera().setOrthogonalMode(false);
  }


  /**
   * Processes any other mouse events than mouse moved.
   *
   * @param event Mouse event
   * @param originalEventCanvas Original event got from the canvas, has intact coordinates
   */
  @Override
  public void processMouseEvent(final MouseEvent event, final MouseEvent originalEventCanvas)
  {
    // A press records the time for the 200 ms drag delay, and a release restores the default
    // cursor. Modifiers are read from the mouse event.
    if (SwingUtilities.isLeftMouseButton(event)) {
      if (event.getID() == MouseEvent.MOUSE_PRESSED) {
        isMouseLeftButtonDown = true;
        pressedTime = System.currentTimeMillis();
      } else if (event.getID() == MouseEvent.MOUSE_RELEASED) {
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        isMouseLeftButtonDown = false;
      }
      isShiftDown = event.isShiftDown();
      isCtrlDown = event.isControlDown();
      isAltDown = event.isAltDown();

      // Direction keys are cleared on left-button events, so a key whose release was missed cannot
      // keep the camera moving.
      isRightKeyDown = false;
      isLeftKeyDown = false;
      isDownKeyDown = false;
      isUpKeyDown = false;
    } else {
      super.processMouseEvent(event, originalEventCanvas);
    }
  }


  /**
   * Processes any other key events than key typed.
   *
   * @param event Key event
   * @param originalEventCanvas Original event got from the canvas (= event)
   */
  @Override
  public void processKeyEvent(final KeyEvent event, final KeyEvent originalEventCanvas)
  {
    // KEY_TYPED is ignored because it carries no key code to track.
    if (event.getID() == KeyEvent.KEY_TYPED) {
      return;
    }

    // Accumulate key states.
    isCtrlDown = event.isControlDown();
    isShiftDown = event.isShiftDown();
    isAltDown = event.isAltDown();
    final boolean isPressed = (event.getID() == KeyEvent.KEY_PRESSED);
    switch (event.getKeyCode()) {
    case KeyEvent.VK_SHIFT:
      isShiftDown = isShiftDown | isPressed;
      break;
    case KeyEvent.VK_CONTROL:
      isCtrlDown = isCtrlDown | isPressed;
      break;
    case KeyEvent.VK_ALT:
      isAltDown = isAltDown | isPressed;
      break;
    case KeyEvent.VK_LEFT:
      isLeftKeyDown = isPressed;
      break;
    case KeyEvent.VK_UP:
      isUpKeyDown = isPressed;
      break;
    case KeyEvent.VK_RIGHT:
      isRightKeyDown = isPressed;
      break;
    case KeyEvent.VK_DOWN:
      isDownKeyDown = isPressed;
      break;
    case KeyEvent.VK_A:
      // WASD is ignored while Alt is held, so only the arrow keys pitch the view. Releasing a key
      // clears its flag whether or not Alt is held.
      isLeftKeyDown = isPressed && !isAltDown;
      break;
    case KeyEvent.VK_D:
      isRightKeyDown = isPressed && !isAltDown;
      break;
    case KeyEvent.VK_S:
      isDownKeyDown = isPressed && !isAltDown;
      break;
    case KeyEvent.VK_W:
      isUpKeyDown = isPressed && !isAltDown;
      break;
    default:
      break;
    }

    // Cursor priority is left, right, forward, backward. The event reaches the superclass only
    // when no direction key and no modifier is active.
    if (isLeftKeyDown) {
      setCursor(turnLeftCursor);
    } else if (isRightKeyDown) {
      setCursor(turnRightCursor);
    } else if (isUpKeyDown) {
      setCursor(forwardCursor);
    } else if (isDownKeyDown) {
      setCursor(backwardCursor);
    } else if (!(isShiftDown || isAltDown || isCtrlDown)) {
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      super.processKeyEvent(event, originalEventCanvas);
    }
  }

  private static double applyDeadZone(final double input, final double deadZone)
  {
    // Treat values close to the center as zero (dead zone)
    double p = input;

    // Values below the dead zone become 0, values beyond ±1 are clamped, and the rest are rescaled
    // so output rises from 0 to 1. With a dead zone of 0.1, an input of 0.55 gives 0.45/0.9 = 0.5.
    if (Math.abs(p) < deadZone) {
      return 0;
    } else if (p < -1) {
      return -1;
    } else if (p > 1) {
      return 1;
    } else if (p < 0) {
      p = (p + deadZone) / (1 - deadZone);
    } else if (p > 0) {
      p = (p - deadZone) / (1 - deadZone);
    }
    return p;
  }

  /**
   * Moves camera as specified in the class description for the given elapsed time and mouse event.
   */
  @Override
  public void processElapsedTime(final long elapsedTime, final MouseEvent event)
  {
    // Movement speeds
    double moveSpeed = 4;
    // Speeds are per millisecond of elapsed time. Ctrl triples movement and doubles rotation, so a
    // 16 ms frame moves 64 units, or 192 with Ctrl.
    double rotateSpeed = 0.35;

    if (isCtrlDown) { // Faster movement for Ctrl
      moveSpeed *= 3;
      rotateSpeed *= 2;
    }
    moveSpeed *= elapsedTime;
    rotateSpeed *= elapsedTime;

    // if mouse down was recognized only 200 ms ago, no movement takes place
    final boolean dragging = isMouseLeftButtonDown && (System.currentTimeMillis() - pressedTime) > 200;

    final Camera camera = view.getCanvasPanel().getCamera();

    // Shift turns off mouse-driven motion, though the key states below still apply.
    if (dragging && (event != null) && !isShiftDown) { // process only with the left mouse button
      // getWidth and getHeight return ints, so the halving is integer division. A width of 801
      // gives 400.
      final double halfWidth = view.getCanvasPanel().getWidth() / 2;
      final double halfHeight = view.getCanvasPanel().getHeight() / 2;
      final double x = event.getX() - halfWidth;
      final double y = event.getY() - halfHeight;

      // The pointer offset from the canvas centre becomes -1..1. Above the centre means negative
      // py, which moves forward.
      final double px = applyDeadZone(x / halfWidth, 0.1);
      final double py = applyDeadZone(y / halfHeight, 0.1);

      // Alt+drag -> Rotate view up and down
      if (isAltDown) {
        // Alt-drag only pitches and does not move, though the yaw below is still applied.
        camera.rotate(-py * rotateSpeed, 0, 0);
      } else { // Drag -> Move forward or backward
        resetHorison(false);
        camera.move(0, 0, py * moveSpeed, true);
        // Collision is checked after every forward or backward step.
        collisionCheck();
      }
      // Always rotate view left and right as well as move forward or backward
      if (px < 0) {
        setCursor(turnLeftCursor);
      } else if (px > 0) {
        setCursor(turnRightCursor);
      } else if (py < 0) {
        setCursor(forwardCursor);
      } else if (py > 0) {
        setCursor(backwardCursor);
      } else {
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
      // Yaw comes from the horizontal offset, so dragging turns and moves at the same time.
      camera.rotate(0, -px * rotateSpeed, 0);
    }
    // Apply key states.
    if (isUpKeyDown) {
      if (isAltDown) {
        camera.rotate(rotateSpeed, 0, 0);
      } else {
        camera.move(0, 0, -moveSpeed, true);
        collisionCheck();
      }
    }
    if (isDownKeyDown) {
      if (isAltDown) {
        camera.rotate(-rotateSpeed, 0, 0);
      } else {
        camera.move(0, 0, moveSpeed, true);
        collisionCheck();
      }
    }
    if (isLeftKeyDown) {
      camera.rotate(0, rotateSpeed, 0);
    }
    if (isRightKeyDown) {
      camera.rotate(0, -rotateSpeed, 0);
    }

    // The superclass handling runs after this class has applied its own camera changes.
    super.processElapsedTime(elapsedTime, event);
  }
}
