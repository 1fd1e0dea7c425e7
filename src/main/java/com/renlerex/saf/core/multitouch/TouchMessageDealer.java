/*
 * Forwards touch messages, passed as text to dispatchMsg, to registered listeners on the Swing
 * event thread. A static initializer loads the 32- or 64-bit native library only on Windows and
 * records whether that worked; if it failed, no listener is ever registered. The shared instance
 * is a thread whose run method opens a uniquely titled ApplicationFrame and then calls the native
 * startListening.
 */
package com.renlerex.saf.core.multitouch;

import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.ApplicationFrame;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Vector;

import javax.swing.SwingUtilities;

@ExtensionInterface
public final class TouchMessageDealer extends Thread
{
  private static volatile TouchMessageDealer instance;

  private static final Object lock = new Object();

  private static final boolean available;

  private static final boolean logTouch = Boolean.getBoolean("logtouch");

  static
  {
    // Any load failure, including a missing library, is caught as a Throwable, so class loading
    // still succeeds and available stays false.
    boolean bAvailable = false;
    try
    {
      if (Utils.isWindows)
      {
        if (Utils.is64BitVM)
        {
          System.loadLibrary("Touch64");
        }
        else
        {
          System.loadLibrary("Touch32");
        }
        bAvailable = true;
      }
    }
    catch (Throwable e)
    {
      System.err.println("Failed to initialize multi touch interface: " + e.getMessage());
    }
    available = bAvailable;
    if (available)
    {
      System.out.println("Multi touch interface initialized.");
      if (logTouch)
      {
        System.out.println("Logging multi touch messages.");
      }
    }
  }

  /**
   * Get the shared instance of {@link TouchMessageDealer}. If there is no instance, a new one will be created.
   * 
   * @return The instance.
   */
  public static TouchMessageDealer getInstance()
  {
    // Double-checked locking: because instance is volatile, a thread that sees it non-null also
    // sees a fully built object, and the lock makes creation happen once.
    if (instance == null)
    {
      synchronized (lock)
      {
        if (instance == null)
        {
          instance = new TouchMessageDealer();
        }
      }
    }
    return instance;
  }

  public static boolean isAvailable()
  {
    return available;
  }

  private final Vector<MultiTouchEventListener> listeners = new Vector<MultiTouchEventListener>();

  private static final String windowTitle;
  static
  {
    // The timestamp makes the title differ between runs, and run passes this title to the native
    // listener.
    windowTitle = "RenlerexModelChecker" + System.currentTimeMillis();
  }

  private TouchMessageDealer()
  {
    super("TouchMessageDealer");
  }

  public void addMultiTouchEventListener(
    MultiTouchEventListener listener)
  {
    if (available && !listeners.contains(listener))
    {
      listeners.add(listener);
    }
  }

  private ApplicationFrame frame;

  public ApplicationFrame getApplicationFrame()
  {
    return frame;
  }

  public void dispatchMsg(
    final String message)
  {
    if (logTouch)
    {
      System.out.println(message);
    }
    SwingUtilities.invokeLater(new DispatchTask(message));
  }

  private final class DispatchTask implements Runnable
  {
    private final String message;

    private DispatchTask(
      final String message)
    {
      this.message = message;
    }

    @Override
    public void run()
    {
      TouchGesture gesture = parseGesture(message);
      if (gesture != null)
      {
        // Iterates from the last listener to the first, so the most recently added listener is
        // notified first.
        for (int i = listeners.size() - 1; i >= 0; --i)
        {
          listeners.get(i).onTouchEvent(gesture);
        }
      }
    }
  }

  private TouchGesture parseGesture(
    final String data)
  {
    if (Utils.isWindows)
    {
      try
      {
        return new JsonTouchGesture(data);
      }
      catch (Exception e)
      {
        return null;
      }
    }
    return null;
  }

  public void dispatchError(
    String msg)
  {
    System.err.println("Error:" + msg);
  }

  public native void startListening(
    String windowName,
    String windowClass);

  @Override
  public void run()
  {
    frame = new ApplicationFrame();
    frame.setTitle(windowTitle);
    frame.pack();
    // Wakes one thread waiting on this instance, after frame has been set and packed.
    synchronized (this)
    {
      notify();
    }
    startListening(windowTitle, "SunAwtFrame");
  }

}
