package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.StringProperty;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * A serializable Secure Compartment entity for Renlerex Model Checker purposes.
 */
@ExtensionInterface
public class  SSecureCompartment extends SCompartment {
  static final long serialVersionUID = 1440421765447383471L;
  /**
   * Compartment type.
   */
  private StringProperty type = new StringProperty(this);

  /**
   * Gets the stored secure compartment type.
   */
  public StringProperty getStringProperty() {
    // Returns the property itself, so a value set through it changes this compartment's type.
    return type;
  }

}
