/*
 * Adapts one JSON touch message to the TouchGesture interface. The constructor parses the text
 * with Gson into a GestureMessage holding a location, a numeric type and a nested GestureDetails,
 * and the getters read those objects. When parsing failed or details are absent, the getters fall
 * back to neutral values. Parse errors are not thrown: the stack trace and raw text go to stderr
 * and the fields stay null.
 */
package com.renlerex.saf.core.multitouch;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Point;

@ExtensionInterface
final class JsonTouchGesture implements TouchGesture
{
  private static final Gson gson = new GsonBuilder().create();

  GestureMessage message = null;

  GestureDetails details = null;

  /**
   * Gson returns null for empty input, so both fields can stay null, and details is only read from
   * a non-null message.
   */
  public JsonTouchGesture(
    String rawData)
  {
    try
    {
      message = gson.fromJson(rawData, GestureMessage.class);
      details = message == null ? null : message.getDetails();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      System.err.println(rawData);
    }
  }

  @Override
  public Point getLocation()
  {
    return message == null ? null : message.getLocation();
  }

  @Override
  public Point getDelta()
  {
    return details == null ? new Point(0, 0) : details.getDelta();
  }

  @Override
  public double getZoomFactor()
  {
    return details == null ? 1.0 : details.getZoomFactor();
  }

  @Override
  public double getRotationAngle()
  {
    // Without details the angle is 2π, the same value GestureDetails reports for a raw angle of 0,
    // since it adds 2π.
    return details == null ? 2 * Math.PI : details.getRotationAngle();
  }

  @Override
  public GestureType getGestureType()
  {
    return message == null ? GestureType.Unknown : message.getGestureType();
  }

  @Override
  public GestureState getGestureState()
  {
    return details == null ? GestureState.Unknown : details.getGestureState();
  }

  private static class PointData
  {
    int locationX;

    int locationY;

    private Point getPoint()
    {
      return new Point(locationX, locationY);
    }
  }

  private static class GestureMessage
  {
    PointData location;

    int type;

    GestureDetails details;

    private Point getLocation()
    {
      return location.getPoint();
    }

    private GestureType getGestureType()
    {
      return toGestureType(type);
    }

    private GestureDetails getDetails()
    {
      return details;
    }

    /**
     * Type codes map as 3 Zoom, 4 Pan, 5 Rotate, 6 TwoFingerTap and 7 PressAndTap; any other code,
     * including 0 when the field is missing, gives Unknown.
     */
    private GestureType toGestureType(
      int i)
    {
      switch (i)
      {
        case 3:
          return GestureType.Zoom;
        case 4:
          return GestureType.Pan;
        case 5:
          return GestureType.Rotate;
        case 6:
          return GestureType.TwoFingerTap;
        case 7:
          return GestureType.PressAndTap;
        default:
          return GestureType.Unknown;
      }
    }
  }

  private static class GestureDetails
  {
    int x;

    int y;

    double zoomFactor;

    double rotationAngle;

    String state;

    private Point getDelta()
    {
      return new Point(x, y);
    }

    private double getZoomFactor()
    {
      return zoomFactor;
    }

    private double getRotationAngle()
    {
      return rotationAngle + 2 * Math.PI;
    }

    private GestureState getGestureState()
    {
      return parseState(state);
    }

    /**
     * Matching is exact and case-sensitive, so a null or unrecognised state gives Unknown.
     */
    private GestureState parseState(
      String state)
    {
      if ("Begin".equals(state))
      {
        return GestureState.Begin;
      }
      if ("End".equals(state))
      {
        return GestureState.End;
      }
      if ("Inertia".equals(state))
      {
        return GestureState.Inertia;
      }
      if ("Ongoing".equals(state))
      {
        return GestureState.Ongoing;
      }

      return GestureState.Unknown;
    }
  }
}
