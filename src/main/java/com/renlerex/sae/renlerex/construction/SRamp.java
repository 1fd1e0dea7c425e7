/*
 * Models a ramp whose bottom area, height and angle are all computed on demand. Height and angle
 * come from the ramp properties that the route plugin resolves for the element. Bottom area comes
 * from QtoUtils. setCalculators attaches the three shared calculators. Quantity types are applied
 * after construction and again after deserialization.
 */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.saf.plugins.routeplugin.RoutePlugin;
import com.renlerex.saf.plugins.routeplugin.VerticalAccessElement;
import com.renlerex.saf.plugins.routeplugin.ramp.RampFlight;
import com.renlerex.saf.plugins.routeplugin.ramp.RampProperties;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IDoubleCalculator;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * A serializable Ramp entity for Renlerex Model Checker purposes.
 */
@ExtensionInterface
public class SRamp extends SElement {
  private static final long serialVersionUID = -1695975119453412352L;
  private static final IDoubleCalculator bottomAreaCalculator = new IDoubleCalculator() {
    @Override
    public double calculateValue(IComponent aElement) {
      return QtoUtils.getBottomArea((SRamp)aElement);
    }
  };
  /**
   * Height spans from the bottom of the bottom flight to the top of the top flight, so
   * intermediate flights and landings do not matter. Math.abs keeps the result positive if the
   * elevations are reversed; for example, 0.0 and 1.2 give 1.2. The result is 0.0 when properties
   * or either flight are missing.
   */
  private static final IDoubleCalculator heightCalculator = new IDoubleCalculator() {
    @Override
    public double calculateValue(IComponent aElement) {
      RampProperties rampProperties =
          RoutePlugin.getInstance().getRampProperties(aElement);
      if (rampProperties != null) {
        RampFlight bottomFlight = rampProperties.getBottomFlight();
        RampFlight topFlight = rampProperties.getTopFlight();
        if (bottomFlight != null && topFlight != null) {
          return Math.abs(topFlight.getTopElevation() - bottomFlight.getBottomElevation());
        }
      }
      return 0.0;
    }
  };
  /**
   * The angle is the steepest slope among the flights, and non-flight elements are ignored. The
   * maximum starts at 0.0, so slopes of 0.05 and 0.08 give 0.08. With no flights, or only negative
   * slopes, the result is 0.0.
   */
  private static final IDoubleCalculator angleCalculator = new IDoubleCalculator() {
    @Override
    public double calculateValue(IComponent aElement) {
      RampProperties rampProperties =
          RoutePlugin.getInstance().getRampProperties(aElement);
      if (rampProperties != null) {
        double maxSlope = 0.0;
        for (VerticalAccessElement element : rampProperties.getElements()) {
          if (element instanceof RampFlight) {
            maxSlope = Math.max(((RampFlight)element).getSlope(), maxSlope);
          }
        }
        return maxSlope;
      }
      return 0.0;
    }
  };

  public DoubleProperty bottomArea = new DoubleProperty(this);
  public DoubleProperty height = new DoubleProperty(this);
  public DoubleProperty angle = new DoubleProperty(this);

  public SRamp() {
    super();
    initQuantityTypes();
  }

  @Override
  public void setCalculators() {
    super.setCalculators();
    bottomArea.setDoubleCalculator(bottomAreaCalculator);
    height.setDoubleCalculator(heightCalculator);
    angle.setDoubleCalculator(angleCalculator);
  }

  private void initQuantityTypes() {
    bottomArea.setQuantityType(2);
    height.setQuantityType(1);
    angle.setQuantityType(4);
  }

  /**
   * Streams written without height or angle leave those fields null. They are recreated here so
   * that initQuantityTypes and setCalculators can dereference them.
   */
  private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    ois.defaultReadObject();
    if (height == null) {
      height = new DoubleProperty(this);
    }
    if (angle == null) {
      angle = new DoubleProperty(this);
    }
    initQuantityTypes();
  }
}
