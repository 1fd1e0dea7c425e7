/*
 * Defines a fixed, serializable set of space group type constants, each with a resource key, a
 * localized display name from the plugin's resource bundle, and a flag saying whether it groups
 * spaces. Each constructor registers its constant in a lookup keyed by display name and numbers it
 * in declaration order. Deserialization maps the stored number back onto the shared constant.
 */
package com.renlerex.saf.plugins.spacegroupingplugin;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

@ExtensionInterface
public final class SpaceGroupTypes implements Serializable, Comparable {

  private static final long serialVersionUID = -541121223262093952L;
  /**
   * Keyed by the localized display name, not by the key, and declared before the constants so it
   * exists when their constructors run.
   */
  private static final HashMap<String, SpaceGroupTypes> typesByName = new HashMap<>();
  private static int nextOrdinal = 0;

  public static final SpaceGroupTypes SPACE_GROUP = new SpaceGroupTypes("SPACE_GROUP", true);
  public static final SpaceGroupTypes BLOCK  = new SpaceGroupTypes("BLOCK", true);
  public static final SpaceGroupTypes GROSS_AREA = new SpaceGroupTypes("GROSS_AREA", true);
  public static final SpaceGroupTypes USABLE_AREA = new SpaceGroupTypes("USABLE_AREA", true);
  public static final SpaceGroupTypes OTHER = new SpaceGroupTypes("OTHER", true);
  public static final SpaceGroupTypes NOT_SPACE_GROUP = new SpaceGroupTypes("NOT_SPACE_GROUP", false);
  public static final SpaceGroupTypes APARTMENT = new SpaceGroupTypes("APARTMENT", true);

  public static final SpaceGroupTypes[] ALL_VALUES = new SpaceGroupTypes[]{SPACE_GROUP, BLOCK, GROSS_AREA, USABLE_AREA, OTHER, NOT_SPACE_GROUP, APARTMENT};
  public static final String[] ALL_KEYS = new String[ALL_VALUES.length];

  static {
    for (int i = 0; i < ALL_VALUES.length; ++i) {
      ALL_KEYS[i] = ALL_VALUES[i].getKey();
    }
  }

  // transient:s are needed for correct serialization/deserialization
  private final transient String key;
  private final transient String displayName;
  private final transient boolean groupingType;
  /**
   * Numbered in declaration order, from SPACE_GROUP 0 through APARTMENT 6, which matches the order
   * of ALL_VALUES; this is the only instance field that is serialized.
   */
  private final int ordinal = nextOrdinal++;

  /**
   * Returns the constant whose display name equals str, otherwise str itself when it is non-empty,
   * and null for null or an empty unmatched string.
   */
  public static Object getType(String str) {
    Object result = typesByName.get(str);
    if (result == null && str != null && str.length() > 0) {
      result = str;
    }
    return result;
  }

  private SpaceGroupTypes(String key, boolean groupingType) {
    this.key = key;
    this.groupingType = groupingType;

    ResourceBundle resourceBundle = SpaceGroupingPlugin.getResources(SpaceGroupingPlugin.class);

    displayName = resourceBundle.getString("SpaceGroupTypes." + key);
    typesByName.put(displayName, this);
  }

  public static List getAllValues() {
    return Collections.unmodifiableList(Arrays.asList(ALL_VALUES));
  }

  public boolean isGroupingType() {
    return groupingType;
  }

  /**
   * Replaces a deserialized copy with the shared constant, so a stored ordinal of 3 gives
   * USABLE_AREA; an ordinal of 7 or more falls back to OTHER.
   */
  private Object readResolve() {
    return ordinal < ALL_VALUES.length ? ALL_VALUES[ordinal] : OTHER;
  }

  @Override
  public String toString() {
    return displayName;
  }

  public String getKey() {
    return key;
  }

  /**
   * Orders by display name against the other object's toString, so any non-null object can be
   * compared.
   */
  @Override
  public int compareTo(Object object) {
    return this.toString().compareTo(object.toString());
  }
}
