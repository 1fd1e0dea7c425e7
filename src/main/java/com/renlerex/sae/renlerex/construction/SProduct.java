package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.Relation;
import com.renlerex.sae.redox.StringProperty;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SRelatesToSpaces;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.saf.plugins.locationsplugin.LocationsPlugin;
import com.renlerex.saf.plugins.userdefinedrelationsplugin.UserDefinedRelations;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IDoubleCalculator;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Set;
import java.util.SortedSet;

import lombok.SneakyThrows;

/**
 * A serializable Product entity for Renlerex Model Checker purposes. Included
 * properties: bottom/top elevation
 */
@ExtensionInterface
public class SProduct extends SEntity {
  /**
   * Keep this value unchanged, or previously serialized streams will fail to deserialize with an
   * InvalidClassException.
   */
  static final long serialVersionUID = 3569205047338433085L;
  /**
   * Shared by all instances. It casts its argument to SProduct, so it may only be attached to
   * properties of an SProduct.
   */
  private static final IDoubleCalculator bottomElevationCalculator = new IDoubleCalculator() {
    @Override
    public double calculateValue(IComponent aElement) {
      return QtoUtils.getBottomElevation((SProduct)aElement, true);
    }
  };
  private static final IDoubleCalculator topElevationCalculator = new IDoubleCalculator() {
    @Override
    public double calculateValue(IComponent aElement) {
      return QtoUtils.getTopElevation((SProduct)aElement, true);
    }
  };
  /**
   * These fields are not final because readObject and setCalculators may replace them, and
   * writeObject briefly sets them to null.
   */
  public DoubleProperty bottomElevation = new DoubleProperty(this);
  public DoubleProperty topElevation = new DoubleProperty(this);
  public String bimToolId = null;
  /**
   * Flags for lazy population. They are serialized and restored in readObject, where a missing
   * field reads as false.
   */
  private boolean nearestSpacesPopulated = false;
  private boolean federatedFloorPopulated = false;

  public SProduct() {
    super();
    // Both elevations get quantity type 1. readObject runs this again after it may have created
    // fresh properties.
    initQuantityTypes();
  }

  private void initQuantityTypes() {
    bottomElevation.setQuantityType(1);
    topElevation.setQuantityType(1);
  }

  @Override
  public SortedSet<Item> getRelated(Enum<?> relation) {
    // The NearestSpaces relation is redirected to the SRelatesToSpaces class lookup, so the lazy
    // fill and the merge in that override apply.
    if (UserDefinedRelations.NearestSpaces.equals(relation)) {
      return getRelated(SRelatesToSpaces.class);
    }
    return super.getRelated(relation);
  }

  @Override
  public SortedSet<Item> getRelated(Enum<?> relation, boolean recursive) {
    if (UserDefinedRelations.NearestSpaces.equals(relation)) {
      return getRelated(SRelatesToSpaces.class, recursive);
    }
    // Federated floors are filled only by a non-recursive request. A recursive request never
    // triggers the lookup.
    if (!recursive && UserDefinedRelations.FederatedFloors.equals(relation)
        && !isFederatedFloorPopulated()) {
      populateFederatedFloors();
    }
    return super.getRelated(relation, recursive);
  }

  @Override
  public <T> SortedSet<T> getRelated(Enum<?> relation, boolean recursive,
      Class<? extends T> filter) {
    if (UserDefinedRelations.NearestSpaces.equals(relation)) {
      return getRelated(SRelatesToSpaces.class, recursive, filter);
    }
    if (!recursive && UserDefinedRelations.FederatedFloors.equals(relation)
        && !isFederatedFloorPopulated()) {
      populateFederatedFloors();
    }
    return super.getRelated(relation, recursive, filter);
  }

  /**
   * The relation is made from the floor to this product. The flag is set even when no floor is
   * found, or for a building or site, so the lookup runs at most once until resetLogicalFloors.
   */
  private void populateFederatedFloors() {
    // A building or a site is not placed on a logical floor, so no floor is looked up for them
    if (!(this instanceof SBuilding) && !(this instanceof SSite)) {
      SBuildingStorey logicalFloor =
          LocationsPlugin.getInstance().getLogicalFloorSearcher().getLogicalFloor(this);
      if (logicalFloor != null) {
        logicalFloor.relate(UserDefinedRelations.FederatedFloors, this);
      }
    }
    federatedFloorPopulated = true;
  }

  @Override
  public void relate(Enum<?> relation, Item subject) {
    if (UserDefinedRelations.NearestSpaces.equals(relation)) {
      relate(SRelatesToSpaces.class, subject);
    } else {
      super.relate(relation, subject);
    }
  }

  @Override
  public void userRelate(Enum<?> aRelation, Item aItem) {
    if (UserDefinedRelations.NearestSpaces.equals(aRelation)) {
      Collection<Item> nearestSpaces = getRelated(SRelatesToSpaces.class);
      if (nearestSpaces.contains(aItem)) {
        // Do not create user relation as it would just overide the
        // nearest space relation
        return;
      }
    }
    super.userRelate(aRelation, aItem);
  }

  /**
   * This implementation fills the nearest spaces if they have not been filled before. If nearest
   * spaces are already filled, they will contain the nearest spaces. All other requests will be
   * forwarded to the superclass.
   */
  @Override
  public <T extends Item> SortedSet<T> getRelated(Class<? extends Relation> filter,
      boolean recursive) {
    // The spaces are filled lazily only on a recursive request. Any SRelatesToSpaces result is
    // then merged with NearestSpaces and stripped of user-unrelated items.
    boolean shouldGetNearestSpaces = SRelatesToSpaces.class.equals(filter);
    SortedSet<T> result;
    if (recursive && !isPopulatedNearestSpaces() && shouldGetNearestSpaces) {
      fillNearestSpaces();
      result = super.getRelated(filter, recursive);
    } else {
      result = super.getRelated(filter, recursive);
    }

    if (shouldGetNearestSpaces) {
      mergeNearestSpaces(result, recursive);
    }
    return result;
  }

  private void mergeNearestSpaces(Collection result, boolean recursive) {
    // Spaces are added before the removal, so a user-unrelated space is dropped even if it is also
    // a nearest space.
    SortedSet<Item> nearestSpaces = super.getRelated(UserDefinedRelations.NearestSpaces, recursive);
    SortedSet<Item> userUnrelated =
        super.getUserUnrelated(UserDefinedRelations.NearestSpaces, recursive);

    // Nearest spaces should always be included
    result.addAll(nearestSpaces);

    // Remove user unrelated SRelatesToSpaces
    result.removeAll(userUnrelated);
  }

  @Override
  public <T> void getRelated(Enum<?> relation, boolean recursive, Class<?> filter,
      int depth, Collection<T> result) {
    // The FederatedFloors handling matches the three-argument overload: it populates only on
    // non-recursive requests.
    if (UserDefinedRelations.NearestSpaces.equals(relation)) {
      getRelated(SRelatesToSpaces.class, recursive, filter, depth, result);
    } else if (!recursive && UserDefinedRelations.FederatedFloors.equals(relation)
        && !isFederatedFloorPopulated()) {
      populateFederatedFloors();
      super.getRelated(relation, recursive, filter, depth, result);
    } else {
      super.getRelated(relation, recursive, filter, depth, result);
    }
  }

  @Override
  public <T> void getRelated(Class<? extends Relation> filter, boolean recursive,
      Class<?> filter2, int depth, Collection<T> result) {
    boolean shouldGetNearestSpaces = SRelatesToSpaces.class.equals(filter);
    // The fill runs first so that the traversal below sees the spaces.
    if (recursive && !isPopulatedNearestSpaces() && shouldGetNearestSpaces) {
      fillNearestSpaces();
    }
    if (shouldGetNearestSpaces) {
      // SRelatesToSpaces need special logic in order to
      // use the override of getRelated in this class
      getRecursiveRelatesToSpacesRelated(recursive, filter2, depth, result);
    } else {
      super.getRelated(filter, recursive, filter2, depth, result);
    }
  }

  /**
   * Get entities related to this component via the {@link SRelatesToSpaces} relation
   * recursively.
   *
   * @param <T> Item type
   * @param aRecursive true if the recursive result should be returned, false for direct result
   * @param aFilter Filter the returned entities by the class
   * @param aDepth Maximum depth in the data structure
   * @param aResult Results of related entities, filtered by the type in aFilter
   */
  protected <T> void getRecursiveRelatesToSpacesRelated(boolean aRecursive,
      Class<?> aFilter, int aDepth, Collection<T> aResult) {
    // Each level lowers the depth by one. For example, depth 2 collects the directly related
    // products and the products related to them. Depth 0 or less adds nothing.
    if (aDepth <= 0) {
      return;
    }
    Collection<?> relatesToSpaces =
        getRelated(SRelatesToSpaces.class, aRecursive, aFilter);
    for (Object relate : relatesToSpaces) {
      // Entities that are not products are neither added nor traversed.
      if (!(relate instanceof SProduct)) {
        continue; // Skip non-product related entities
      }
      // Set.add returns false for an item already found, which stops cycles and repeated visits.
      if (aResult.add((T)relate)) {
        // The related entity is not previously found, so we need to make a recursive call
        ((SProduct)relate).getRecursiveRelatesToSpacesRelated(aRecursive, aFilter, aDepth - 1,
            aResult);
      }
    }
  }

  /**
   * After this, the next recursive request fills the nearest spaces again.
   */
  public void resetNearestSpaces() {
    unrelateAll(SRelatesToSpaces.class);
    nearestSpacesPopulated = false;
  }

  /**
   * The relations are removed in both directions: from the floor's side first, then from this
   * product to its related elements. The flag is cleared in any case.
   */
  public void resetLogicalFloors() {
    if (federatedFloorPopulated) {
      // related logical floor
      for (Item rel : getRelated(UserDefinedRelations.FederatedFloors, false)) {
        rel.unrelate(UserDefinedRelations.FederatedFloors, this);
      }
      // related elements
      for (Item rel : getRelated(UserDefinedRelations.FederatedFloors, true)) {
        unrelate(UserDefinedRelations.FederatedFloors, rel);
      }
    }
    federatedFloorPopulated = false;
  }

  /**
   * Marks whether the nearest spaces have been populated, to avoid re-calculation.
   *
   * @param nearestSpacesPopulated Status of nearest spaces
   */
  void setNearestSpacesPopulated(boolean nearestSpacesPopulated) {
    this.nearestSpacesPopulated = nearestSpacesPopulated;
  }

  public boolean isPopulatedNearestSpaces() {
    return nearestSpacesPopulated;
  }

  /**
   * Fill nearest spaces. This should only be called when we need to use the nearest spaces.
   */
  protected void fillNearestSpaces() {
    // The flag is set even for an empty result, so an empty lookup is not repeated.
    final Collection<SSpace> nearestSpaces =
        LocationsPlugin.getInstance().getNearSpaces(this);
    if (!nearestSpaces.isEmpty()) {
      for (SSpace space : nearestSpaces) {
        relate(SRelatesToSpaces.class, space);
      }
    }
    nearestSpacesPopulated = true;
  }

  public boolean isFederatedFloorPopulated() {
    return federatedFloorPopulated;
  }

  void setFederatedFloorPopulated(boolean flag) {
    federatedFloorPopulated = flag;
  }

  /**
   * Fields are read one by one so that fields renamed in or absent from a stream can be handled.
   */
  private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    ObjectInputStream.GetField fields = ois.readFields();

    // An older stream may carry the component id, which is then used as the label
    if (fields.getObjectStreamClass().getField("cadComponentID") != null) {
      StringProperty p = (StringProperty)fields.get("cadComponentID", null);
      if (p != null) {
        String cadComponentID = p.getStringValue();
        if (cadComponentID != null && cadComponentID.length() > 0) {
          // A non-empty id becomes the label, but only when no label is set yet.
          if (label.checkValue() == null) {
            label.setValue(cadComponentID);
          }
        }
      }
    }
    // This is null when writeObject left it out or the stream lacks it. A fresh property is
    // created, and its calculator is attached in setCalculators.
    bottomElevation = (DoubleProperty)fields.get("bottomElevation", bottomElevation);
    if (bottomElevation == null) {
      bottomElevation = new DoubleProperty(this);
    }
    topElevation = (DoubleProperty)fields.get("topElevation", topElevation);
    if (topElevation == null) {
      topElevation = new DoubleProperty(this);
    }
    bimToolId = (String)fields.get("bimToolId", null);
    nearestSpacesPopulated = fields.get("nearestSpacesPopulated", false);
    federatedFloorPopulated = fields.get("federatedFloorPopulated", false);
    initQuantityTypes();
  }

  /**
   * Elevations that need not be written are left out of the stream. They can
   * always be retrieved as the calculators will resolve them.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    // The fields are nulled only around defaultWriteObject and then restored, so the object in
    // memory keeps its properties.
    DoubleProperty savedBottomElevation = bottomElevation;
    DoubleProperty savedTopElevation = topElevation;
    if (!shouldWriteProperty(bottomElevation)) {
      bottomElevation = null;
    }
    if (!shouldWriteProperty(topElevation)) {
      topElevation = null;
    }
    try {
      out.defaultWriteObject();
    } finally {
      bottomElevation = savedBottomElevation;
      topElevation = savedTopElevation;
    }
  }

  @Override
  public void setCalculators() {
    super.setCalculators();
    // Guard against null before calculators are attached.
    if (bottomElevation == null) {
      bottomElevation = new DoubleProperty(this);
    }
    if (topElevation == null) {
      topElevation = new DoubleProperty(this);
    }
    bottomElevation.setDoubleCalculator(bottomElevationCalculator);
    topElevation.setDoubleCalculator(topElevationCalculator);
  }

  @SneakyThrows
  protected boolean readRenamedFields(ObjectInputStream.GetField fields) {
    boolean found = false;
    if (fields.getObjectStreamClass().getField("comparativeElevation") != null) {
      bottomElevation = (DoubleProperty)fields.get("comparativeElevation", bottomElevation);
      found = true;
    }
    return found;
  }
}
