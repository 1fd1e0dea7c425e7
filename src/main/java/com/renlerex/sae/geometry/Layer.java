package com.renlerex.sae.geometry;

import com.renlerex.sae.redox.Group;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * An object representing a layer in a multi-layered object. For example, a wall composed of several
 * different materials would be layered so that each material would be modeled as a <b>Layer</b>.
 */
@ExtensionInterface
public class Layer extends Group {

  /**
   * Layer adds no members to Group; the explicit serialVersionUID fixes its serialized identity.
   */
  static final long serialVersionUID = -2112718665191533169L;

}
