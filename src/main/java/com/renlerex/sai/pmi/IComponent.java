package com.renlerex.sai.pmi;

import com.renlerex.smc.api.model.Entity;

import java.util.Iterator;
import java.util.UUID;

/**
 * Implementers must satisfy both the IObject and the Entity contracts.
 */
public interface IComponent extends IObject, Entity
{
  IProperty getExtensionProperty(String propertyName);

  Iterator getExtensionProperties();

  void addExtensionProperty(String propName, IProperty cp);

  IModel getIModel();

  /**
   * Returns the numeric ID of the component.
   */
  int getId();

  /**
   * Returns the UUID of the component.
   */
  UUID getUUID();

}
