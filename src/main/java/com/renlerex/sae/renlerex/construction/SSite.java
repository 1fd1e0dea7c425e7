/*
 * Models a site with elevation, perimeter, area, geographic coordinates, an address and a number.
 * Most of these are plain stored properties; setCalculators only delegates to the superclass.
 * readObject recreates properties that older streams lack. getDisplayName builds a label once and
 * caches it in displayName.
 */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.ObjectProperty;
import com.renlerex.sae.redox.StringProperty;
import com.renlerex.sae.renlerex.SAddress;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * A serializable Site entity for Renlerex Model Checker purposes. Included properties: elevation,
 * perimeter, area, latitude, longitude, address and number.
 */
@ExtensionInterface
public class SSite extends SProduct {
  static final long serialVersionUID = 2379300591719687967L;
  /**
   * Elevation and perimeter are built with 1 and area with 2, the same numbers readObject passes
   * to setQuantityType.
   */
  public DoubleProperty elevation = new DoubleProperty(this, 0.0, 1);
  public DoubleProperty perimeter = new DoubleProperty(this, 0.0, 1);
  public DoubleProperty area = new DoubleProperty(this, 0.0, 2);
  public ObjectProperty<SAngleMeasure> latitude = new ObjectProperty<>(this);
  public ObjectProperty<SAngleMeasure> longitude = new ObjectProperty<>(this);
  public ObjectProperty<SAddress> address = new ObjectProperty<>(this);
  public StringProperty number = new StringProperty(this);

  @Override
  public void setCalculators() {
    super.setCalculators();
  }

  /**
   * The object-valued properties and number may be missing from older streams, so each is
   * recreated when it is null.
   */
  private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    ois.defaultReadObject();
    if (latitude == null) {
      latitude = new ObjectProperty<>(this);
    }
    if (longitude == null) {
      longitude = new ObjectProperty<>(this);
    }
    if (address == null) {
      address = new ObjectProperty<>(this);
    }
    if (number == null) {
      number = new StringProperty(this);
    }
    // set indexes
    elevation.setQuantityType(1);
    perimeter.setQuantityType(1);
    area.setQuantityType(2);
  }

  /**
   * A deleted site returns a fresh string that is not cached. Otherwise the first computed name is
   * kept in displayName and reused.
   */
  @Override
  public String getDisplayName() {
    if (isDeleted()) {
      return "Deleted! :" + toString();
    }

    if (displayName != null) {
      return displayName;
    }

    String lab = getLabel();
    // An empty, null or "Undefined" label falls back to the localized class name plus the index.
    // For example, a label of "Undefined" with index 3 yields the sub-model indicator, the class
    // name and ".3".
    if (lab == null || lab.length() <= 0 || "Undefined".equals(lab)) {
      displayName = getSubModelIndicator() + getLocalizedClassName() + "." + getIndex().getValue();
    } else {
      displayName = getSubModelIndicator() + getLabel();
    }
    return displayName;
  }

}
