/*
 * Models a railing whose height and bottom area are computed rather than stored. setCalculators
 * attaches one shared static calculator to each property. initQuantityTypes gives both properties
 * their quantity types, and it runs both in the constructor and after deserialization.
 */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IDoubleCalculator;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * A serializable Railing entity for Renlerex Model Checker purposes. Contains properties for Height
 * and Bottom Area.
 */
@ExtensionInterface
public class SRailing extends SElement {
  private static final long serialVersionUID = 3763101847137039922L;
  /**
   * Height is the difference of the inherited elevation properties, so it follows whatever
   * calculators those elevations use; for example, a top of 3.1 and a bottom of 2.0 give 1.1.
   */
  private static final IDoubleCalculator heightCalculator = new IDoubleCalculator() {
    @Override
    public double calculateValue(IComponent aElement) {
      SRailing railing = (SRailing)aElement;
      return railing.topElevation.getDoubleValue() - railing.bottomElevation.getDoubleValue();
    }
  };
  /**
   * Reuses the shared bottom-area routine from QtoUtils for this element.
   */
  private static final IDoubleCalculator bottomAreaCalculator = new IDoubleCalculator() {
    @Override
    public double calculateValue(IComponent aElement) {
      return QtoUtils.getBottomArea((SEntity)aElement);
    }
  };

  public DoubleProperty bottomArea = new DoubleProperty(this);
  public DoubleProperty height = new DoubleProperty(this);

  public SRailing() {
    super();
    initQuantityTypes();
  }

  /**
   * The superclass calculators are set first, then the railing-specific ones.
   */
  @Override
  public void setCalculators() {
    super.setCalculators();
    height.setDoubleCalculator(heightCalculator);
    bottomArea.setDoubleCalculator(bottomAreaCalculator);
  }

  private void initQuantityTypes() {
    height.setQuantityType(1);
    bottomArea.setQuantityType(2);
  }

  /**
   * A stream without bottomArea leaves it null, so a fresh property is created before
   * initQuantityTypes dereferences it.
   */
  private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    ois.defaultReadObject();
    if (bottomArea == null) {
      bottomArea = new DoubleProperty(this);
    }
    initQuantityTypes();
  }
}
