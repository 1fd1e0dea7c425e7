/*
 * Per-component presentation record used by the model tree's mesh and group entries, adding
 * visibility, material, transform and detach handling to location data; build drops entries once
 * isStale reports true.
 */
package com.renlerex.saf.plugins.java3dplugin.ardor3d;

import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.saf.plugins.java3dplugin.Box;
import com.renlerex.saf.plugins.java3dplugin.ModelLocationData;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IModel;

import javax.media.j3d.Transform3D;

interface NodeData extends ModelLocationData {
  public boolean isStale();

  public boolean isVisible();

  public void setVisible(boolean visible);

  void resetAppearance();

  @Override
  public Box getBox();

  @Override
  public IModel getModel();

  public Transform3D getGlobalTransform();

  public IComponent getComponent();

  public void setMaterialInfo(MaterialInfo materialInfo);

  public MaterialInfo getMaterialInfo();

  void detach();

  /**
   * Can be null; the model tree checks for null before using it.
   */
  EntityMesh getMeshNode();
}
