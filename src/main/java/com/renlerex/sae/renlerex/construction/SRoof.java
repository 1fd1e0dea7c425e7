/*
 * Models a roof with computed area, gross area, perimeter and thickness. Area uses
 * RoofAreaCalculator, while gross area uses the generic QtoUtils area, so the two can differ.
 * Thickness tries several sources in turn. readObject reads fields by name so that streams lacking
 * some fields still load.
 */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.geometry.Extrusion;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RoofAreaCalculator;
import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IDoubleCalculator;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * A serializable Roof Entity for Renlerex Model Checker purposes.
 */
@ExtensionInterface
public class SRoof extends SElement {
  static final long serialVersionUID = -7375873081634042200L;
  private static final IDoubleCalculator areaCalculator = new RoofAreaCalculator();
  private static final IDoubleCalculator perimeterCalculator = new IDoubleCalculator() {
    @Override
    public double calculateValue(IComponent aElement) {
      return QtoUtils.getPerimeter((SRoof)aElement);
    }
  };
  private static final IDoubleCalculator thicknessCalculator = new IDoubleCalculator() {
    @Override
    public double calculateValue(IComponent aElement) {
      return ((SRoof)aElement).calculateThickness();
    }
  };
  private static final IDoubleCalculator grossAreaCalculator = new IDoubleCalculator() {
    @Override
    public double calculateValue(IComponent aElement) {
      return QtoUtils.getArea((SRoof)aElement);
    }
  };

  public DoubleProperty area = new DoubleProperty(this);
  public DoubleProperty grossArea = new DoubleProperty(this);
  public DoubleProperty angle = new DoubleProperty(this);
  public DoubleProperty perimeter = new DoubleProperty(this);
  public DoubleProperty thickness = new DoubleProperty(this);

  public SRoof() {
    super();
    initQuantityTypes();
  }

  @Override
  public void setCalculators() {
    super.setCalculators();
    area.setDoubleCalculator(areaCalculator);
    perimeter.setDoubleCalculator(perimeterCalculator);
    grossArea.setDoubleCalculator(grossAreaCalculator);
    thickness.setDoubleCalculator(thicknessCalculator);
  }

  /**
   * A result of 0.0 counts as failure at each step, which passes control to the next source.
   */
  private double calculateThickness() {
    double height = 0.0;
    // First try to check the extrusion depth.
    Extrusion geom = getGeometry(Extrusion.class);

    if (geom != null) {
      // Thickness is the distance between the first and last points of the extrusion route's outer
      // curve; for example, points at z=0 and z=0.3 give 0.3. A curve with fewer than two points
      // leaves the height at 0.0.
      Point[] pts = geom.route.getOuterCurve();
      if (pts.length > 1) {
        height = pts[0].distance(pts[pts.length - 1]);
      }
    }

    // If failed, check the material layer set
    if (height == 0.0) {
      height = QtoUtils.getThicknessFromMaterial(material);
    }
    // If both of these failed, try the base quantity
    if (height == 0.0) {
      height = QtoUtils.getVerticalThickness(this);
    }
    return height;
  }

  private void initQuantityTypes() {
    area.setQuantityType(2);
    perimeter.setQuantityType(1);
    thickness.setQuantityType(1);
  }

  /**
   * Fields are read individually, so any absent field other than grossArea comes back null rather
   * than keeping its initializer.
   */
  private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    ObjectInputStream.GetField fields = ois.readFields();
    angle = (DoubleProperty)fields.get("angle", null);
    area = (DoubleProperty)fields.get("area", null);
    perimeter = (DoubleProperty)fields.get("perimeter", null);
    thickness = (DoubleProperty)fields.get("thickness", null);
    ObjectStreamClass streamDesc = fields.getObjectStreamClass();
    // Volume is only overwritten when the stream declares it; otherwise the value set during
    // construction is kept.
    if (streamDesc.getField("volume") != null) {
      volume = (DoubleProperty)fields.get("volume", null);
    }
    // Older streams have no grossArea, so a new empty property is created for them.
    if (streamDesc.getField("grossArea") != null) {
      grossArea = (DoubleProperty)fields.get("grossArea", null);
    } else {
      grossArea = new DoubleProperty(this);
    }
    initQuantityTypes();
  }
}
