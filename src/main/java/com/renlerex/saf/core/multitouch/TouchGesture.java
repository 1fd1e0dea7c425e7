/*
 * Read-only view of one multi-touch gesture: where it happened, its movement, zoom and rotation
 * values, and its kind and phase.
 */
package com.renlerex.saf.core.multitouch;

import java.awt.Point;

public interface TouchGesture
{
  Point getLocation();

  Point getDelta();

  double getZoomFactor();

  double getRotationAngle();

  GestureType getGestureType();

  GestureState getGestureState();

  public static enum GestureType
  {
    Pan, Zoom, Rotate, PressAndTap, TwoFingerTap, Unknown
  }

  public static enum GestureState
  {
    Begin, Ongoing, End, Inertia, Unknown
  }

}
