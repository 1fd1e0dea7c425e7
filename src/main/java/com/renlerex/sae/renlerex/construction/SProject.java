package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.StringProperty;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * A serializable Project entity for Renlerex Model Checker purposes. Included properties: project
 * name and phase.
 */
@ExtensionInterface
public class SProject extends SProduct {
  /**
   * Keep this value unchanged, or previously serialized streams will fail to deserialize.
   */
  static final long serialVersionUID = 8624596461074598280L;
  public StringProperty name = new StringProperty(this, "");
  public StringProperty phase = new StringProperty(this, "");

  public SProject() {}

  @Override
  public void setCalculators() {
    super.setCalculators();
  }

  @Override
  public String getDisplayName() {
    if (isDeleted()) {
      return "Deleted! :" + toString();
    }

    // Once computed, the display name is cached and returned as is.
    if (displayName != null) {
      return displayName;
    }

    // Project display name should indicate whether the project is related to a sub model,
    // but the parent name is not included.
    String lab = getLabel();
    // A null, empty or "Undefined" label falls back to the class name and index, e.g. the sub
    // model indicator + class name + ".3".
    if (lab == null || lab.length() <= 0 || "Undefined".equals(lab)) {
      displayName = getSubModelIndicator() + getLocalizedClassName() + "." + getIndex().getValue();
    } else {
      displayName = getSubModelIndicator() + getLabel();
    }
    return displayName;
  }

  private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    ois.defaultReadObject();
    // A stream without a phase leaves it null, so an empty one is created.
    if (phase == null) {
      phase = new StringProperty(this, "");
    }
  }
}
