/*
 * First-person game navigation over the 3D view. performAction or the G key enters game mode. In
 * that mode movement keys set flags that processElapsedTime turns into camera moves on each tick,
 * and pointer motion becomes camera rotation under a hidden cursor. The pointer is read from the
 * screen and put back at the canvas centre with a Robot. A non-middle mouse press, Escape or G
 * leaves the mode, and F toggles fly mode, which also switches collision mode off. The key, mouse
 * and tick handlers all share the instance flags.
 */
package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.java3dplugin.Camera;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.AWTException;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.MemoryImageSource;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

@ExtensionInterface
final class GameAction
    extends NavigationBehaviorAction
{
  private static final long serialVersionUID = 1L;
  
  private boolean isGameMode = false;
  private boolean isUpKeyDown = false;
  private boolean isDownKeyDown = false;
  private boolean isLeftKeyDown = false;
  private boolean isRightKeyDown = false;
  private boolean isShiftDown = false;
  private boolean isCtrlDown = false;
  private boolean isFlyMode = false;
  private Robot robot = null;
  
  /**
   * Built from a 16x16 image whose pixels are all zero, which is fully transparent under the
   * default ARGB color model; it is set on every tick while game mode is on.
   */
  private final static Cursor transparentCursor;
  static
  {
    Image emptyImage = Toolkit.getDefaultToolkit().createImage(
        new MemoryImageSource(16, 16, new int[16 * 16], 0, 16));
    transparentCursor = Toolkit.getDefaultToolkit().createCustomCursor(emptyImage, new Point(0, 0), "transparentCursor");
  }
  
  private final String info;
  private final String gameModeOn;
  private final String gameModeOff;
  private final String flyModeOn;
  private final String flyModeOff;
  
  /**
   * Screen position of the pointer at the previous game-mode tick; rotation comes from the
   * difference to the current position.
   */
  private Point lasGameEvent = new Point();
  /**
   * Elapsed time summed over game-mode ticks since the view last requested focus.
   */
  private long lastFocusCheck = 0;

  GameAction(ThreeDView view, ToggleActionGroup group)
  {
    super(view, "GameAction", KeyEvent.VK_UNDEFINED, group);
    // The 4 key triggers the action on release, because the last getKeyStroke argument is
    // onKeyRelease.
    this.putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
        KeyEvent.VK_4, 0, true));
    
    try
    {
      // centerMouse uses this to move the pointer. If the platform does not allow low-level input
      // control, the trace is printed and robot stays null.
      robot = new Robot();
    } catch (AWTException e1)
    {
      e1.printStackTrace();
    }
    
    Java3dPlugin plugin = Java3dPlugin.getInstance();

    this.info = plugin.getResources().getString("GameAction.INFO");
    this.gameModeOn = plugin.getResources().getString("GameAction.gameModeOn.INFO");
    this.gameModeOff = plugin.getResources().getString("GameAction.gameModeOff.INFO");
    this.flyModeOn = plugin.getResources().getString("GameAction.flyModeOn.INFO");
    this.flyModeOff = plugin.getResources().getString("GameAction.flyModeOff.INFO");
  }

  @Override
  public void performAction(ActionEvent e)
  {
    super.performAction(e);
    
    resetHorison(true);

    showSpaces(false);

    Application.getApplication().getStatus().setInfoText(info);

    // Game mode always runs with a perspective camera.
    this.view.getCanvasPanel().getCamera().setOrthogonalMode(false);
    // Set mode on
    isGameMode = true;
    
    centerMouse();
  }

  @Override
  public void processMouseEvent(MouseEvent e, MouseEvent originalEvent)
  {

    boolean isMiddleButton = SwingUtilities.isMiddleMouseButton(e);
    // Any press except the middle button leaves game mode, and the event still goes on to the base
    // navigation.
    if (isGameMode && e.getID() == MouseEvent.MOUSE_PRESSED && !isMiddleButton)
    { 
      exitGameMode();
    }
    
    super.processMouseEvent(e, originalEvent);
  }

  private void centerMouse()
  {
    int x = this.view.getCanvasPanel().getWidth() / 2;
    int y = this.view.getCanvasPanel().getHeight() / 2;
    
    Point p = new Point(x, y);
    SwingUtilities.convertPointToScreen(p, this.view.getCanvasPanel());
    robot.mouseMove(p.x, p.y);
  }
  
  @Override
  public void processKeyEvent(KeyEvent e, KeyEvent originalEvent)
  {

    // Typed events and events with Alt held are dropped entirely, so the base class never sees
    // them either.
    if (e.getID() != KeyEvent.KEY_TYPED && !e.isAltDown())
    {
      boolean isPressed = e.getID() == KeyEvent.KEY_PRESSED;

      switch (e.getKeyCode())
      {
        case KeyEvent.VK_W:
        case KeyEvent.VK_UP:
          // Movement flags can only become true in game mode, and any release of the key clears
          // them.
          isUpKeyDown = isGameMode && isPressed;
          break;
        case KeyEvent.VK_S:
        case KeyEvent.VK_DOWN:
          isDownKeyDown = isGameMode && isPressed;
          break;
        case KeyEvent.VK_A:
        case KeyEvent.VK_LEFT:
          isLeftKeyDown = isGameMode && isPressed;
          break;
        case KeyEvent.VK_D:
        case KeyEvent.VK_RIGHT:

          isRightKeyDown = isGameMode && isPressed;
          break;

        case KeyEvent.VK_SHIFT:
          isShiftDown = isPressed;
          break;
        case KeyEvent.VK_CONTROL:
          // Ctrl triples the step in processElapsedTime; Shift and Ctrl are tracked in and out of
          // game mode.
          isCtrlDown = isPressed;
          break;

        case KeyEvent.VK_G:
          if (isPressed)
            toggleGameMode();
          break;

        case KeyEvent.VK_F:
          if (isPressed)
            toggleFlyMode();
          break;

        case KeyEvent.VK_ESCAPE:
          if (isGameMode && isPressed)
          {
            exitGameMode();
          }
          break;

      }

      // While any movement key is held, events stop here so the base navigation does not also act
      // on them. E.g. releasing W in game mode clears isUpKeyDown, and that release is passed on
      // if no other movement key is down.
      if (!isUpKeyDown && !isDownKeyDown && !isLeftKeyDown && !isRightKeyDown)
        super.processKeyEvent(e, originalEvent);
    }
  }

  private void exitGameMode()
  {
    // Clearing the flags first stops processElapsedTime from moving the camera once the mode ends.
    isRightKeyDown = false;
    isLeftKeyDown = false;
    isDownKeyDown = false;
    isUpKeyDown = false;
    if (isGameMode)
      Application.getApplication().getStatus().setInfoText(gameModeOff);
    isGameMode = false;
    setCursor(Cursor.getDefaultCursor());
  }

  private void toggleGameMode()
  {

    isGameMode = !isGameMode;
    if (isGameMode)
    {
      centerMouse();
      Application.getApplication().getStatus().setInfoText(gameModeOn);

    } else
    {
      Application.getApplication().getStatus().setInfoText(gameModeOff);
      setCursor(Cursor.getDefaultCursor());
    }
  }

  private void toggleFlyMode()
  {
    isFlyMode = !isFlyMode;
    if (isFlyMode)
    {
      // Turning fly mode off again does not restore collision mode.
      isCollisionMode = false;
      Application.getApplication().getStatus().setInfoText(flyModeOn + " " + collisionOff);
    } else
    {
      Application.getApplication().getStatus().setInfoText(flyModeOff);
    }
  }

  @Override
  public void processElapsedTime(long elapsedTime, MouseEvent e)
  {
    // The step is 4 times elapsedTime, e.g. an elapsedTime of 20 gives 80, or 240 with Ctrl held.
    long speed = 4;

    double frameStep = speed * elapsedTime;

    if (isCtrlDown)
      frameStep = 3 * frameStep;

    Camera camera = this.view.getCanvasPanel().getCamera();

    if (isUpKeyDown)
    {
      // Forward is negative z, backward positive z and sideways along x. The last argument is true
      // unless fly mode is on, and each move is followed by a collision check.
      camera.move(0, 0, -frameStep, !isFlyMode);
      collisionCheck();
    }

    if (isDownKeyDown)
    {
      camera.move(0, 0, frameStep, !isFlyMode);
      collisionCheck();
    }

    if (isLeftKeyDown)
    {
      camera.move(-frameStep, 0, 0, !isFlyMode);
      collisionCheck();
    }

    if (isRightKeyDown)
    {
      camera.move(frameStep, 0, 0, !isFlyMode);
      collisionCheck();
    }
    
    if (isGameMode)
    {
      setCursor(transparentCursor);
    }
    
    if (isGameMode)
    {
      // Once more than 1000 of summed elapsed time has passed, the view requests focus again and
      // the sum restarts at zero.
      lastFocusCheck += elapsedTime;
      if (lastFocusCheck > 1000)
      {
        lastFocusCheck = 0;
        this.view.requestFocus();
      }
      Point currentGameEvent = MouseInfo.getPointerInfo().getLocation();
      double dx = lasGameEvent.x - currentGameEvent.getX();
      double dy = lasGameEvent.y - currentGameEvent.getY();
      
      // Deltas of 50 pixels or more on either axis are skipped, such as the jump after centerMouse
      // or the first sample from (0, 0). E.g. a move from (500, 300) to (510, 296) gives dx = -10,
      // dy = 4 and rotates by (2, -5, 0).
      if (Math.abs(dx) < 50 && Math.abs(dy) < 50)
      {
        double screenSensitivity = 0.5;
        this.view.getCanvasPanel().getCamera().rotate(screenSensitivity * dy, screenSensitivity * dx, 0.0);
      }
      
      lasGameEvent.setLocation(currentGameEvent);
      
    
      int width  = this.view.getCanvasPanel().getWidth() / 2;
      int height = this.view.getCanvasPanel().getHeight() / 2;
      
             
      Point p = new Point(width, height);
      SwingUtilities.convertPointToScreen(p, this.view.getCanvasPanel());
      // Check if mouse has reached screen borders and needs re-centering
      boolean reenter = !(Math.abs(currentGameEvent.x - p.x) < width && Math.abs(currentGameEvent.y - p.y) < height);
      if (reenter)
      {
        centerMouse();
      }
    }

    // The base-class tick runs whether or not game mode is on.
    super.processElapsedTime(elapsedTime, e);
  }

}
