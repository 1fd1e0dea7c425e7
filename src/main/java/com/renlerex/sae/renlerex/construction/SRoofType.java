/*
 * A roof type carrying a fire rating, with deserialization repairing a missing rating property.
 */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.StringProperty;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * A serializable Roof Type Entity for Renlerex Model Checker purposes.
 */
@ExtensionInterface
public class SRoofType extends SType {
  static final long serialVersionUID = 6837206161101664075L;

  public StringProperty fireRating = new StringProperty(this);

  /**
   * A stream without fireRating leaves it null, so an empty property is created in its place.
   */
  private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    ois.defaultReadObject();
    if (fireRating == null) {
      fireRating = new StringProperty(this);
    }
  }
}
