package com.renlerex.saf.plugins.visualizationplugin.tasks;

import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.entities.LineArrayEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.TextEntity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Font;
import java.util.ArrayList;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * Visualization task used for visualizing dimension lines.
 */
@ExtensionInterface
public class DimensionVisualizationTask extends VisualizationTask
{
  /**
   * Whether dimension lines are drawn without depth testing, read from the
   * "show-dimensions-always" system property. Default is false.
   */
  private final static boolean showDimensionsAlways =
      Boolean.getBoolean("show-dimensions-always");

  /**
   * Default key used for visualization.
   */
  public static final String DEFAULT_VISUALIZATION_KEY = "Dimension";

  /**
   * Font used when visualizing text.
   */
  private final static Font font = new Font("Dialog", Font.BOLD, 76);

  /**
   * Default dimension line color.
   */
  private final Color3f lineColor = new Color3f(Java3dPlugin.getInstance().dimensionLineColor.getValue());

  /**
   * Default dimension text color.
   */
  private final Color3f textColor = new Color3f(Java3dPlugin.getInstance().dimensionTextColor.getValue());

  /**
   * Dimension line thickness.
   */
  private float lineThickness = Java3dPlugin.getInstance().dimensionLineThickness.getValue().intValue();

  /**
   * Configurable dimension line minimum text size in 3D scene units.
   */
  private final double textSizeMin = Java3dPlugin.getInstance().dimensionTextSizeMin.getValue().doubleValue();

  /**
   * Configurable dimension line maximum text size in 3D scene units.
   */
  private final double textSizeMax = Java3dPlugin.getInstance().dimensionTextSizeMax.getValue().doubleValue();

  /**
   * Start point of the dimension line.
   */
  private final Point3d start;

  /**
   * End point of the dimension line.
   */
  private final Point3d end;

  /**
   * Up vector.
   */
  private final Vector3d up;

  /**
   * Normal vector.
   */
  private final Vector3d normal;

  /**
   * Key, set as user data of the visualized entities.
   */
  private String key;

  /**
   * True if dimension ends should be visualized.
   */
  private boolean showDimensionEnds = true;

  /**
   * True if dimension texts should be visualized.
   */
  private boolean showText = true;

  /**
   * Creates new dimension visualization task from start point and normal vector.
   * Only a line from the start point along the normal is drawn.
   * <p>
   * <b> NOTE: No text is drawn for this kind of dimension visualization.
   * <b> NOTE: {@link #key} is set from the argument.
   *
   * @param start
   * @param normal
   * @param key
   */
  public DimensionVisualizationTask(Tuple3d start, Tuple3d normal, String key)
  {
    // End and up stay null, so visualize draws only the fixed-length line along the normal.
    this.start = new Point3d(start);
    this.end = null;
    this.normal = new Vector3d(normal);
    this.normal.normalize();
    this.up = null;
    this.key = key;
  }

  /**
   * Creates new dimension visualization task from start point, end point, normal vector and up
   * vector.
   * <p>
   * <b> NOTE: {@link #key} is always set to {@link #DEFAULT_VISUALIZATION_KEY}.
   *
   * @param start Start point of the line to be visualized. Cannot be null.
   * @param end End point of the line to be visualized. Cannot be null.
   * @param normal Normal vector. Cannot be null.
   * @param upVector Up vector. Cannot be null.
   */
  public DimensionVisualizationTask(Tuple3d start, Tuple3d end, Tuple3d normal, Tuple3d upVector)
  {
    this.start = new Point3d(start);
    this.end = new Point3d(end);
    this.normal = new Vector3d(normal);
    this.normal.normalize();
    // Both vectors are made unit length, but up is not forced to be perpendicular to the normal.
    this.up = new Vector3d(upVector);
    this.up.normalize();
    this.key = DEFAULT_VISUALIZATION_KEY;
  }

  /**
   * Creates new dimension visualization task from start point and end point.
   * The normal vector is derived from the line direction and the camera direction, and the up
   * vector is the cross product of the line direction and the normal.
   * <p>
   * <b> NOTE: {@link #key} is always set to {@link #DEFAULT_VISUALIZATION_KEY}.
   *
   * @param start Start point of the line to be visualized. Cannot be null.
   * @param end End point of the line to be visualized. Cannot be null.
   */
  public DimensionVisualizationTask(Tuple3d start, Tuple3d end)
  {
    this.start = new Point3d(start);
    this.end = new Point3d(end);
    this.key = DEFAULT_VISUALIZATION_KEY;

    Vector3d diff = new Vector3d();
    diff.sub(end, start);
    diff.normalize();

    normal = new Vector3d();
    // A unit direction with |z| < 0.01 slopes less than about 0.6 degrees, so it is treated as
    // horizontal.
    if(Math.abs(diff.z) < 0.01) {
      // The line is nearly horizontal. Normal is vertical.
      normal.set(0, 0, 1.0);
    }
    else {
      // The line has a decent slope. Normal is derived from camera direction with normal.z = 0.
      Java3dPlugin.getInstance().getThreeDView().getCanvasPanel().getCamera().getDirection(normal);
      // Above 0.99 the camera is within about 8 degrees of vertical. The horizontal part of the
      // direction would then be too short to normalize reliably.
      if(Math.abs(normal.z) > 0.99) {
        // Camera is looking either downward or upward. Make the normal along the X axis.
        normal.set(1.0, 0, 0);
      }
      else {
        // Make the normal horizontal.
        normal.z = 0;
        normal.normalize();
        // After negating, the normal points back toward the camera, against the view direction.
        normal.negate();
      }
    }

    this.up = new Vector3d();
    // Up is perpendicular to both the line and the normal. For diff (1,0,0) and normal (0,0,1), up
    // is (0,-1,0). It is not normalized, so it is shorter than 1 when diff and normal are not
    // perpendicular.
    this.up.cross(diff, normal);
  }

  /**
   * Creates visualization entities.
   *
   * @param vi Visualization interface receiving the entities.
   */
  @Override
  public void visualize(VisualizationInterface vi)
  {
    // Only the two-point and four-argument constructors set both end and up. The other constructor
    // always takes the normal-only branch.
    if((start != null) && (end != null) && (up != null)) {

      // Visualize a full dimension line.

      Vector3d diff = new Vector3d();
      diff.sub(end, start);
      diff.normalize();
      double length = start.distance(end);
      String text = UnitSettingPlugin.getInstance().getLengthFormat().format(length);

      // Text size, clamped to the configured range; also sets the text offset from the line
      double textHeight = Math.min(Math.max(length * 0.08, textSizeMin), textSizeMax);
      Vector3d textPos = new Vector3d();
      textPos.interpolate(start, end, 0.5);
      // The text sits at the midpoint, lifted by 0.75 of the text height along up so it clears the
      // line.
      textPos.scaleAdd(textHeight * 0.75, up, textPos);

      vi.setColor(lineColor);
      vi.setFont(font);

      ArrayList points = new ArrayList();

      // Main line
      points.add(start);
      points.add(end);

      if(showDimensionEnds) {
        // The end mark size is 8% of the length, clamped to 20..2000. Length 100 gives 20, 10000
        // gives 800, and 50000 gives 2000.
        double dim = Math.min(Math.max(length * 0.08, 20), 2000);
        addEndMarks(points, start, diff, up, dim, dim);
        // The negative offset makes the slanted marks at the end point back along the line,
        // mirroring those at the start.
        addEndMarks(points, end, diff, up, -dim, dim);
      }

      // Points are read as segment pairs: the main line plus 3 segments per end, which is 14
      // points with end marks.
      Point3d[] array = (Point3d[])points.toArray(new Point3d[points.size()]);
      LineArrayEntity entity = new LineArrayEntity(array, lineColor, 0, lineThickness);
      entity.setUserData(key);
      // When the system property is set, depth testing is off, so the line shows through geometry
      // in front of it.
      entity.setNoZBufferTest(showDimensionsAlways);
      vi.visualize(entity);

      // No text is drawn if the clamped height is not positive, for example when the configured
      // maximum is 0.
      if(showText && (textHeight > 0)) {
        TextEntity textEntity = new TextEntity(text, font, textColor, textHeight, 0, normal, up,
            textPos);
        textEntity.setUserData(key);
        vi.visualize(textEntity);
      }
    }
    else if((start != null) && (normal != null)) {

      // Visualize only normal vector as a line of fixed length.
      final double length = 500;

      Point3d startPoint = new Point3d(start);
      Point3d endPoint = new Point3d(normal);
      // The end point is start + 500 × normal. The normal is unit length, so the line is always
      // 500 units long.
      endPoint.scaleAdd(length, start);
      Point3d[] array = {startPoint, endPoint};

      LineArrayEntity entity = new LineArrayEntity(array, lineColor, 0, lineThickness);
      entity.setNoZBufferTest(showDimensionsAlways);
      entity.setUserData(key);
      vi.visualize(entity);
    }
  }

  public void setKey(String key)
  {
    this.key = key;
  }

  public String getKey()
  {
    return key;
  }

  public void setShowDimensionEnds(boolean showDimensionEnds)
  {
    this.showDimensionEnds = showDimensionEnds;
  }

  public void setShowText(boolean showText)
  {
    this.showText = showText;
  }

  /**
   * Update the line color
   *
   * @param lineColor
   */
  public void setColor(Color3f lineColor)
  {
    // The values are copied into the existing color, so later changes to the argument have no
    // effect.
    this.lineColor.set(lineColor);
  }

  /**
   * Update the text color
   *
   * @param textColor
   */
  public void setTextColor(Color3f textColor)
  {
    this.textColor.set(textColor);
  }

  public void setLineThickness(float lineThickness)
  {
    this.lineThickness = lineThickness;
  }

  /**
   * The getters return the internal objects themselves, so changing them changes what this task
   * draws.
   */
  public Point3d getEnd()
  {
    return end;
  }

  public Point3d getStart()
  {
    return start;
  }

  public Vector3d getNormal()
  {
    return normal;
  }

  public Vector3d getUp()
  {
    return up;
  }

  /**
   * Adds the end mark lines at the given point: a cross line along the up vector and two
   * lines from the point to the offset ends of the cross line.
   *
   * @param points ArrayList of Point3d to which the marks are added, guaranteed to be non null
   * @param start Point where the marks are drawn. Cannot be null.
   * @param diff Direction of the line being drawn. Cannot be null.
   * @param up Up vector of the line being drawn. Cannot be null.
   * @param offsetDiff Offset in diff direction for the direction of lines.
   * @param offsetUp Offset in up direction for the length of lines.
   */
  private void addEndMarks(ArrayList<Point3d> points, Point3d start, Vector3d diff, Vector3d up,
      double offsetDiff, double offsetUp)
  {
    Point3d p1 = new Point3d(start);
    Point3d p2 = new Point3d(start);

    // p1 and p2 lie offsetUp on either side of the point along up and form the cross line.
    p1.scaleAdd(offsetUp, up, p1);
    p2.scaleAdd(-offsetUp, up, p2);

    points.add(p1);
    points.add(p2);

    Point3d p3 = new Point3d(p1);
    Point3d p4 = new Point3d(p2);

    // p3 and p4 are shifted by offsetDiff along the line direction. The two segments from the
    // point to them form the slanted marks.
    p3.scaleAdd(offsetDiff, diff, p3);
    p4.scaleAdd(offsetDiff, diff, p4);

    points.add(start);
    points.add(p3);
    points.add(start);
    points.add(p4);
  }

}
