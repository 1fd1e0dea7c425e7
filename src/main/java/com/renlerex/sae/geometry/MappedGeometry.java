package com.renlerex.sae.geometry;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sai.geometry.IBrep;
import com.renlerex.sai.geometry.ISolid;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.SortedSet;

import javax.media.j3d.GeometryArray;

/**
 * Geometry that reuses the geometry of a source entity it is mapped to.
 */
@ExtensionInterface
public class MappedGeometry extends GEntity implements ISolid {

  private static final long serialVersionUID = 4965482702536042252L;

  /**
   * Create a mapped geometry that is mapped to the reference geometry.
   *
   * @param model
   *          Entity whose model will contain this <code>MappedGeometry</code>.
   * @param reference
   *          The geometry to which this geometry is mapped to.
   */
  public MappedGeometry(Entity model, GEntity reference) {
    super(model, "mapped");
    // model must be non-null; this is added to its model before being related to the source.
    model.getModel().add(this);

    setSource(reference);
    setImportedMaterialInfo(reference.getImportedMaterialInfo());
  }

  /**
   * Sets the source (reference) geometry for mapped geometry to reference
   *
   * @param reference
   *          Geometry, to which this geometry is mapped
   */
  public void setSource(GEntity reference) {
    // Mapping onto a mapped geometry is flattened to that geometry's source. One step is enough
    // while every source is set through this method.
    if (reference instanceof MappedGeometry) {
      reference = ((MappedGeometry) reference).getSource();
    }
    boolean replaceMapping = false;
    // The relation is replaced only when the source differs; setting the same source again leaves
    // the relation and hash untouched.
    SortedSet<GEntity> list = getRelated(IsMappedBy.class, false, GEntity.class);
    if (!list.isEmpty()) {
      GEntity e = list.first();
      if (e != reference) {
        e.unrelate(IsMappedBy.class, this);
        replaceMapping = true;
      }
    } else {
      replaceMapping = true;
    }
    if (replaceMapping) {
      reference.relate(IsMappedBy.class, this);
      resetGeometryHashValue();
    }
  }

  /**
   * Returns the source (reference) geometry, to which this <code>MappedGeometry</code> is mapped
   * to.
   *
   * @return The source of this <code>MappedGeometry</code>. Returns null if it has no source.
   */
  public GEntity getSource() {
    SortedSet<GEntity> list = getRelated(IsMappedBy.class, false, GEntity.class);
    return list.isEmpty() ? null : list.first();
  }

  @Override
  public IBrep getBrep() {
    return null;
  }

  @Override
  protected GeometryArray createGeometryArray() {
    GEntity source = getSource();
    return source != null ? source.createGeometryArray() : null;
  }

  @Override
  public double getVolume() {
    // This, the hash and the geometry data all require a source, because getSource returns null
    // when nothing is mapped.
    return this.getSource().getVolume();
  }

  @Override
  public boolean isSimilar(Object o) {
    return false;
  }

  @Override
  protected long calculateGeometryHashValue() {
    return getSource().calculateGeometryHashValue();
  }

  @Override
  public String getGeometryData() {
    return getSource().getGeometryData();
  }

  private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
    // The class declares no fields, so a "source" field found in the stream is turned into an
    // IsMappedBy relation. A missing or null value leaves the mapping unset.
    java.io.ObjectInputStream.GetField get = in.readFields();
    if (get.getObjectStreamClass().getField("source") != null) {
      GEntity source = (GEntity) get.get("source", null);
      if (source != null) {
        setSource(source);
      }
    }
  }

  @Override
  public boolean isValid() {
    GEntity source = getSource();
    // A geometry mapped to itself is reported invalid.
    return source != null && source != this && source.isValid();
  }

  @Override
  public boolean geometryEquals(GEntity obj) {
    if (!super.geometryEquals(obj)) {
      return false;
    }
    if (isDeleted() && obj.isDeleted()) {
      return true;
    }
    final MappedGeometry o = (MappedGeometry) obj;
    if (!objectsEqual(this.getSource(), o.getSource())) {
      return false;
    }
    return true;
  }
}
