package com.renlerex.saf.plugins.accessibilityplugin.requirements.door;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.saf.plugins.accessibilityplugin.AccessibilityPlugin;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ui.AccessibilityRequirementEditorPanel;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Dimension;
import java.awt.geom.Area;
import java.text.MessageFormat;

import javax.vecmath.Vector3d;

/**
 * A functional rectangle requirement on the front of a door.
 *
 */
@ExtensionInterface
public class FrontDoorRectangleRequirement
  extends DoorRectangleRequirement
{
  private static final long serialVersionUID = -3704923624449715685L;

  private boolean useDoorWidth;
  /**
   * Not serialized. After deserialization it is null until setDimensionGetter is called.
   * getRequirementFootPrint needs it whenever useDoorWidth is true or depthSum is above zero.
   */
  private transient AccessibleDoorDimensionGetter dimensionGetter;
  /**
   * Zero or less means no second area is added to the footprint.
   */
  private double depthSum = 0.0;


  /**
   * Constructs a new FrontDoorRectangleRequirement.
   */
  public FrontDoorRectangleRequirement()
  {
    super();
    // Default rectangle is 1000 by 1000.
    setDepth(1000.0);
    setWidth(1000.0);
  }


  /**
   * Copy-constructor
   *
   * @param req The requirement to instantiate from.
   */
  public FrontDoorRectangleRequirement(FrontDoorRectangleRequirement req)
  {
    super(req);
    this.useDoorWidth = req.useDoorWidth;
    this.depthSum = req.depthSum;
    // The copy shares the same getter instance rather than a new one.
    this.dimensionGetter = req.dimensionGetter;
  }


  @Override
  public ImmutableArea getRequirementFootPrint(IComponent comp)
  {
    // comp must be an SEntity; any other type fails the cast with a ClassCastException.
    SEntity door = (SEntity) comp;
    Vector3d direction = ConstructionUtils.getDoorGlobalDirection(door);
    Point[] points = ConstructionUtils.getDoorCornerPoints(door, direction);

    double depth = getDepth();
    double width;
    // With the door-width rule, the door's clear width replaces the entered width.
    if (useDoorWidth) {
      width = dimensionGetter.getClearWidth(door);
    }
    else {
      width = getWidth();
    }
    Area rectangleArea = LayoutPlugin.polygonToArea(
      getRectangleFootprint(points[0], points[1],
        width, depth, 0.0, direction));

    // Adds a second rectangle on the same baseline, as wide as the clear width and depthSum minus
    // that width deep, clamped at zero. For example, sum 2500 and clear width 900 give a 900 by
    // 1600 area, joined to the main rectangle. Sum 800 gives depth 0.
    if (depthSum > 0.0) {
      double theClearWidth = dimensionGetter.getClearWidth(door);
      double theDepth = Math.max(0.0, getDepthSum() - theClearWidth);

      Area areaB = LayoutPlugin.polygonToArea(
        getRectangleFootprint(points[0], points[1],
          theClearWidth, theDepth, 0.0, direction));

      rectangleArea.add(areaB);
    }
    return new ImmutableArea(rectangleArea);
  }

  @Override
  public Point[][] getMeasurementBaselines(IComponent comp)
  {
    SEntity door = (SEntity) comp;
    Vector3d direction = ConstructionUtils.getDoorGlobalDirection(door);
    Point[] points = ConstructionUtils.getDoorCornerPoints(door, direction);
    // A single baseline made of the door's corner points.
    return new Point[][] {points};
  }


  @Override
  public AccessibilityRequirementEditorPanel getEditorInterface()
  {
    // The editor works on a copy, so edits change only that copy, which the panel's getRequirement
    // returns.
    return new DoorRectangleRequirementEditorPanel(new FrontDoorRectangleRequirement(this));
  }

  @Override
  public String getName()
  {
    return AccessibilityPlugin.getInstance().getResources().getString("FrontDoorRectangleRequirement.NAME");
  }


  @Override
	public String toString()
  {
    LengthFormat format = UnitSettingPlugin.getInstance().getLengthFormat();
    // Only width and depth are shown. The door-width rule and the depth sum are not shown.
    Object[] arguments = {
      format.format(getWidth()),
      format.format(getDepth())
    };
    return MessageFormat.format(AccessibilityPlugin.getInstance().getResources().getString(
      "FrontDoorRectangleRequirement.TO_STRING"), arguments);
  }


  @Override
  protected String createViolationDescription(IComponent comp)
  {
    Object[] arguments = { comp.getDisplayName() };
    return MessageFormat.format(AccessibilityPlugin.getInstance().getResources().getString(
      "FrontDoorRectangleRequirement.VIOLATION_DESCRIPTION"), arguments);
  }


  /**
   * Sets the instance used for getting the door dimensions.
   *
   * @param dimensionGetter the instance used for getting the door dimensions
   * @category SetterMethod
   */
  public void setDimensionGetter(AccessibleDoorDimensionGetter dimensionGetter)
  {
    this.dimensionGetter = dimensionGetter;
  }


  /**
   * Returns the preferred size.
   *
   * @return Dimension of size 300 x 150
   */
  public Dimension getPreferredSize()
  {
    return new Dimension(300, 150);
  }


  @Override
  public double getDepth()
  {
    return super.getDepth();
  }


  @Override
  public double getWidth()
  {
    return super.getWidth();
  }


  /**
   * Sets whether the door's opening clear width should be used.
   *
   * @param useDoorWidth true if the door's opening clear width should be used,
   *        false otherwise
   * @category SetterMethod
   */
  public void setUseDoorWidth(boolean useDoorWidth)
  {
    this.useDoorWidth = useDoorWidth;
  }


  /**
   * Returns whether the door's opening clear width is used.
   *
   * @return Returns the use door width.
   */
  public boolean getUseDoorWidth()
  {
    return useDoorWidth;
  }


  /**
   * Sets the sum of width plus depth.
   *
   * @param depthSum the sum of width plus depth
   * @category SetterMethod
   */
  public void setDepthSum(double depthSum)
  {
    this.depthSum = depthSum;
  }


  /**
   * Gets the sum of width plus depth.
   *
   * @return the sum of width plus depth
   * @category GetterMethod
   */
  public double getDepthSum()
  {
    return depthSum;
  }

}
